/*
 * Static facade over the active ITextRenderer. Every draw, width and trim call goes through getTr.
 * getTr switches to the LWJGL renderer once an OpenGL context can give capabilities, and otherwise
 * uses a no-op renderer that draws nothing and measures 6 pixels per character.
 */
package beldavex.rescreen.render;

import org.lwjgl.opengl.GL;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.ITextRenderer;
import beldavex.rescreen.platform.lwjgl.TextRendererLwjgl;

public class TextRenderer {
    public static ITextRenderer tr = null;
    private static final ITextRenderer fallback = new NoopTextRenderer();

    public static void ensureLwjglRenderer() {
        // The no-op fallback is retried and replaced as soon as LWJGL becomes usable, while an
        // adapter set by a caller is kept.
        if (tr == null || tr instanceof NoopTextRenderer) {
            if (canUseLwjgl()) {
                tr = new TextRendererLwjgl();
            } else if (tr == null) {
                tr = fallback;
            }
        }
    }

    public enum FontStyle {
        REGULAR,
        BOLD,
        ITALIC,
        BOLD_ITALIC
    }

    public static void setTextRendererAdapter(ITextRenderer adapter) {
        if (adapter != null) tr = adapter;
    }

    public static ITextRenderer getTr() {
        if (tr == null || tr instanceof NoopTextRenderer) {
            ensureLwjglRenderer();
        }
        // After ensureLwjglRenderer, tr is non-null; the null check returns the fallback
        // regardless.
        return tr == null ? fallback : tr;
    }

    private static boolean canUseLwjgl() {
        try {
            // Creates capabilities for the current thread's GL context if none exist. Any
            // Throwable, such as having no current context, reports false.
            if (GL.getCapabilities() == null) {
                GL.createCapabilities();
            }
            return GL.getCapabilities() != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static class NoopTextRenderer implements ITextRenderer {
        @Override
        public void draw(IDrawContext ctx, String text, int x, int y, int color, boolean shadow) {
        }

        @Override
        public void draw(String text, int x, int y, int color, boolean shadow) {
        }

        @Override
        public int getWidth(String text) {
            // Estimates 6 pixels per character, so "abc" measures 18 and null measures 0.
            return text == null ? 0 : text.length() * 6;
        }

        @Override
        public int getWidth(String text, FontStyle fontStyle) {
            return getWidth(text);
        }

        @Override
        public String trimToWidth(String text, int maxWidth) {
            if (text == null || maxWidth <= 0) return "";
            // Keeps whole 6-pixel characters only; a maxWidth of 20 keeps 3.
            int maxChars = Math.max(0, maxWidth / 6);
            if (text.length() <= maxChars) return text;
            return text.substring(0, Math.min(text.length(), maxChars));
        }
    }

    public static void draw(IDrawContext ctx, String text, int x, int y, int color, boolean shadow) {
        getTr().draw(ctx, text, x, y, color, shadow);
    }

    public static void drawStyled(IDrawContext ctx, Object text, int x, int y, int color, boolean shadow) {
        getTr().drawStyled(ctx, text, x, y, color, shadow);
    }

    public static int getWidth(String text) {
        return getTr().getWidth(text);
    }

    public static String trimToWidth(String text, int maxWidth) {
        return getTr().trimToWidth(text, maxWidth);
    }
}
