/*
 * Connects the clipboard interface to the GLFW clipboard of one window handle, and turns null into
 * the empty string in both directions.
 */
package beldavex.rescreen.platform.lwjgl;

import org.lwjgl.glfw.GLFW;

import beldavex.rescreen.platform.ClipboardHandler;

public class GlfwClipboardHandler implements ClipboardHandler {
    private final long window;

    public GlfwClipboardHandler(long window) {
        this.window = window;
    }

    @Override
    public void setClipboard(String text) {
        GLFW.glfwSetClipboardString(window, text == null ? "" : text);
    }

    @Override
    public String getClipboard() {
        String text = GLFW.glfwGetClipboardString(window);
        // GLFW returns null when the clipboard is empty or holds no text, so callers get an empty
        // string instead.
        return text == null ? "" : text;
    }
}
