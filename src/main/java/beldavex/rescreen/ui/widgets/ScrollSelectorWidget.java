/*
 * Keeps a list of text options and one selected index, and draws the selected option centred
 * between two arrow glyphs. Clicks, wheel scrolls and arrow keys all go through step, which wraps
 * the index, sets a slide offset and then calls onChange; setSelectedIndex only clamps and never
 * notifies. tick decays the slide toward zero and, when an animation key is set, stores it in a
 * static map shared by every selector, so setAnimationKey on a newly built instance picks up the
 * offset the previous one left.
 */
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import org.lwjgl.glfw.GLFW;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;

/**
 * Picks one of several options with arrows: a click on the left or right part, the mouse wheel or the arrow keys
 * step through them (wrapping around), and the new option slides in.
 */
public class ScrollSelectorWidget extends AnimatedWidget {

    public static class Builder extends AnimatedWidget.Builder<ScrollSelectorWidget, Builder> {
        public Builder() {
            super(new ScrollSelectorWidget(0, 0, 100, 14));
        }

        public Builder options(List<String> options) {
            widget.options.clear();
            if (options != null) widget.options.addAll(options);
            // Re-clamps the current index against the new list, so index 4 with three new options
            // becomes 2.
            widget.setSelectedIndex(widget.selectedIndex);
            return this;
        }

        public Builder selectedIndex(int index) {
            widget.setSelectedIndex(index);
            return this;
        }

        public Builder onChange(IntConsumer onChange) {
            widget.onChange = onChange;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * Starting pixel offset of the label after a step; stepping forward gives +12, so the new text
     * starts right of centre and slides left to it.
     */
    private static final float SLIDE_DISTANCE = 12f;
    /** Slide offsets by animation key, so a rebuilt selector continues the slide of the one it replaces. */
    private static final Map<String, Float> sharedSlides = new HashMap<>();

    private final List<String> options = new ArrayList<>();
    private int selectedIndex = 0;
    private IntConsumer onChange;
    private float slide = 0f;
    /**
     * While blank, the shared slide map is neither read nor written.
     */
    private String animationKey = "";

    private ScrollSelectorWidget(int x, int y, int width, int height) {
        super(x, y, width, height, "");
        setCursorHoverReactive(true);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** Selects {@code index} (clamped to the options) without calling onChange. */
    public void setSelectedIndex(int index) {
        // An empty list keeps index 0, so code that indexes options must check for emptiness
        // first, as drawContent does.
        selectedIndex = options.isEmpty() ? 0 : Math.max(0, Math.min(options.size() - 1, index));
    }

    public void setAnimationKey(String key) {
        animationKey = key == null ? "" : key;
        // A blank key never reads the map, and a key with no entry leaves the current slide
        // unchanged.
        Float shared = animationKey.isBlank() ? null : sharedSlides.get(animationKey);
        if (shared != null) slide = shared;
    }

    private void step(int direction) {
        // With fewer than two options there is nothing to step to, so neither the slide nor
        // onChange fires.
        if (options.size() < 2 || direction == 0) return;
        // floorMod wraps both ways: with 3 options, index 0 stepped by -1 gives 2, and 2 stepped
        // by +1 gives 0.
        selectedIndex = Math.floorMod(selectedIndex + direction, options.size());
        slide = direction * SLIDE_DISTANCE;
        if (onChange != null) onChange.accept(selectedIndex);
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (button != 0) return;
        // The left third steps back and the rest steps forward; with width 100 at x 0, a click at
        // 33 goes back and one at 34 goes forward.
        step(mouseX < getX() + getWidth() / 3.0 ? -1 : 1);
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        // Returns false when ignored, leaving the scroll unhandled; a positive amount selects the
        // previous option.
        if (!visible || !active || amount == 0 || !isMouseOver(mouseX, mouseY)) return false;
        step(amount > 0 ? -1 : 1);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scancode, int mods) {
        // Arrow keys are only taken while focused, active and visible; any other key, or any key
        // otherwise, goes to the base handler.
        if (focused && active && visible) {
            if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_UP) {
                step(-1);
                return true;
            }
            if (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_DOWN) {
                step(1);
                return true;
            }
        }
        return super.keyPressed(key, scancode, mods);
    }

    @Override
    public void tick() {
        super.tick();
        if (Config.animationsEnabled) {
            // Each tick removes the fraction speed × deltaTime of the offset, capped at 1 so it
            // cannot pass zero; with a factor of 0.25, 12 becomes 9, then 6.75.
            slide -= slide * Math.min(1f, Config.globalMovementSpeed * Config.deltaTime);
            if (Math.abs(slide) < 0.05f) slide = 0f;
        } else {
            slide = 0f;
        }
        // Stored each tick so a selector created later under the same key resumes from this
        // offset.
        if (!animationKey.isBlank()) sharedSlides.put(animationKey, slide);
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int ty = getY() + (getHeight() - 9) / 2 + 1;
        int arrowWidth = TextRenderer.getTr().getWidth("<");
        boolean arrows = options.size() > 1;
        if (arrows) {
            ctx.drawText("<", getX() + 4, ty, textColor, Config.shadow);
            ctx.drawText(">", getX() + getWidth() - 4 - TextRenderer.getTr().getWidth(">"), ty, textColor, Config.shadow);
        }
        if (options.isEmpty()) return;
        // The text area sits inside the arrows (4 px margin, the glyph, a 4 px gap) or 2 px from
        // each edge when no arrows are drawn.
        int left = getX() + (arrows ? 8 + arrowWidth : 2);
        int right = getX() + getWidth() - (arrows ? 8 + arrowWidth : 2);
        // The max guards against a negative width on a widget narrower than its arrows.
        String text = TextRenderer.getTr().trimToWidth(options.get(selectedIndex), Math.max(0, right - left));
        int tw = TextRenderer.getTr().getWidth(text);
        // Clips the sliding text to the space between the arrows so a 12 px offset never draws
        // over them; finally restores the scissor state even if drawing throws.
        ctx.pushScissorState();
        ctx.enableScissor(left, getY(), right, getY() + getHeight());
        try {
            ctx.drawText(text, left + (right - left - tw) / 2 + Math.round(slide), ty, textColor, Config.shadow);
        } finally {
            ctx.popScissorState();
        }
    }
}
