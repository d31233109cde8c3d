/*
 * Wraps an OpenGL framebuffer that has a linear-filtered RGB colour texture and a combined
 * depth-stencil renderbuffer, so scenes can be rendered offscreen and sampled afterwards. bind
 * redirects drawing into it and sets the viewport to its size, and unbind returns to the default
 * framebuffer. resize rebuilds every GL object when the size changes, and cleanup releases them.
 */
package beldavex.rescreen.platform.lwjgl.shader;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class Framebuffer {
    private int fboId;
    private int textureId;
    private int depthRenderBufferId;
    private int width;
    private int height;

    public Framebuffer(int width, int height) {
        this.width = width;
        this.height = height;
        initialize();
    }

    private void initialize() {
        // Create FBO
        fboId = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fboId);

        // Create Texture
        textureId = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        // A zero pointer allocates storage without uploading any initial pixels.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB, width, height, 0, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, 0L);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, textureId, 0);

        // Create Depth RenderBuffer
        depthRenderBufferId = GL30.glGenRenderbuffers();
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depthRenderBufferId);
        GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL30.GL_DEPTH24_STENCIL8, width, height);
        GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL30.GL_RENDERBUFFER, depthRenderBufferId);

        // Check Status
        if(GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
            // An incomplete framebuffer is only logged; the object is still constructed and
            // usable.
            System.err.println("Framebuffer is not complete: " + GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER));
        }

        // Unbind
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public void bind() {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0); // Unbind texture before binding FBO
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fboId);
        GL11.glViewport(0, 0, width, height);
    }

    public void unbind() {
        // The viewport is not restored here, so callers must reset it for the default framebuffer.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public void resize(int newWidth, int newHeight) {
        // Recreation creates new GL ids, so any texture id fetched earlier becomes stale. Equal
        // sizes do nothing.
        if (this.width != newWidth || this.height != newHeight) {
            this.width = newWidth;
            this.height = newHeight;
            cleanup();
            initialize();
        }
    }

    /**
     * The ids are not reset after deletion, so calling bind afterwards refers to deleted objects.
     */
    public void cleanup() {
        GL30.glDeleteFramebuffers(fboId);
        GL11.glDeleteTextures(textureId);
        GL30.glDeleteRenderbuffers(depthRenderBufferId);
    }

    public int getTextureId() {
        return textureId;
    }
}
