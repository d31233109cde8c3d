/*
 * Draws and animates the base themed widget: each frame renderWidget calls tick, which pulls
 * colours from ThemeManager for the hover, selection and active state and steps elevation, hover
 * time, entrance, layout and closing progress, then draws background, border and content shifted
 * by those offsets. Layout setters record a target and, once a frame has rendered with layout
 * animation on, leave the animated values to chase it in tick. The closing animation shrinks the
 * real width toward one side and marks the widget inactive. A self-typed Builder sets fields on
 * one instance and returns it.
 */
package beldavex.rescreen.ui.widgets;

import java.util.HashMap;
import java.util.Map;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;

/**
 * Base of the themed widgets: colours that follow hover and selection, an elevation that lifts on hover,
 * an entrance animation, animated layout moves, a closing animation and a delayed hint tooltip.
 * Subclasses draw their content in {@link #drawContent}.
 */
public class AnimatedWidget extends Widget {

    public enum EntranceCorner {
        TOP_LEFT,
        TOP_RIGHT,
        CENTER
    }

    public enum ClosingAnchor {
        LEFT,
        RIGHT
    }

    public Accent accentType;
    public boolean animateElevation = true;
    public boolean animateLayout = false;
    public boolean enableHoverColors = true;
    public boolean entranceAnimationEnabled = true;
    public boolean flat = false;
    public boolean roundedCorners = false;
    public boolean transparent = false;
    public boolean selectable = false;
    public boolean selected = false;
    public boolean enableGradient = false;
    public boolean elevateOnFocused = true;
    /**
     * Set after the first rendered frame; until then setters and tick snap animated values to
     * their targets, so the first placement is never animated.
     */
    public boolean layoutInitialized = false;

    public float roundness = 4f;
    public float entranceAnimationStrength = 1f;
    public float entranceAnimationSpeed = 1f;
    /**
     * Hover time, summed from Config.deltaTime, that must pass before renderHintOverlay shows the
     * hint.
     */
    public float hintDelay = 0.6f;
    /**
     * Vertical draw offset in pixels, easing toward -1 (one pixel up) when raised and back toward
     * 0 otherwise.
     */
    public float elevation = 0f;
    public String hint;

    /**
     * Recomputed in every tick, so values written here directly last only until the next frame.
     */
    public int bgColor;
    public int borderColor;
    public int outerBorderColor;
    public int bottomColor;
    public int textColor;

    /**
     * Targets hold the latest values given to the setters; the animated values are what layout
     * animation moves toward them.
     */
    public float targetX, targetY, targetWidth, targetHeight;
    public float animatedX, animatedY, animatedWidth, animatedHeight;

    /**
     * Shared by all instances and written every tick with each widget's elevation, keyed by
     * hashCode.
     */
    public static final Map<Integer, Float> elevationOffsets = new HashMap<>();

    protected EntranceCorner entranceCorner = EntranceCorner.TOP_LEFT;
    private float entranceProgress = 0f;
    private float hoverTime = 0f;

    private boolean closing = false;
    private ClosingAnchor closingAnchor = ClosingAnchor.LEFT;
    private float closingSpeed = 1f;
    private float closingProgress = 0f;
    /**
     * Captured when closing starts; each closing frame computes from these rather than from the
     * shrinking current bounds.
     */
    private int closingStartX;
    private int closingStartWidth;

    public AnimatedWidget(int x, int y, int width, int height, String message) {
        super(x, y, width, height, message);
        // Starting animated values at the initial bounds keeps the widget from sliding in from
        // zero.
        this.targetX = this.animatedX = x;
        this.targetY = this.animatedY = y;
        this.targetWidth = this.animatedWidth = width;
        this.targetHeight = this.animatedHeight = height;
    }

    // --- Rendering ---

    @Override
    public void renderWidget(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        // tick runs even while hidden, so colours, timers and closing progress keep advancing.
        tick();
        if (!visible) return;
        // x already holds the new layout, so only the drawing is shifted: animatedX 40 with x 100
        // draws 60 pixels left, less each frame.
        float offsetX = animateLayout && layoutInitialized ? animatedX - x : 0f;
        // Elevation and entrance offsets stack on top of the layout shift.
        float offsetY = (animateLayout && layoutInitialized ? animatedY - y : 0f) + elevation + getEntranceElevationOffset();
        // Clipping applies only when a region is set and not ignored; pushing the state lets the
        // enclosing clip return afterwards.
        boolean scissor = hasScissorRegion && !ignoreScissorRegion;
        if (scissor) {
            ctx.pushScissorState();
            ctx.enableScissor(scissorX1, scissorY1, scissorX2, scissorY2);
        }
        ctx.getMatrices().push();
        ctx.getMatrices().translate(offsetX, offsetY, 0);
        // The finally block pops the matrix and scissor even if a subclass draw throws, so later
        // widgets are not left shifted or clipped.
        try {
            drawBackground(ctx);
            drawBorder(ctx);
            drawContent(ctx, mouseX, mouseY);
        } finally {
            ctx.getMatrices().pop();
            if (scissor) {
                ctx.popScissorState();
            }
        }
        // Layout animation starts only after the widget has been drawn once at a real position.
        layoutInitialized = true;
    }

    protected void drawBackground(IDrawContext ctx) {
        if (transparent) return;
        int x1 = getX(), y1 = getY(), x2 = getX() + getWidth(), y2 = getY() + getHeight();
        if (roundedCorners) {
            // Rounded widgets get both borders from this one call, which is why drawBorder returns
            // early for them.
            ctx.fillRoundedRectWithBorders(x1, y1, getWidth(), getHeight(), roundness, bgColor, borderColor, outerBorderColor);
            return;
        }
        if (enableGradient) {
            ctx.fillGradient(x1, y1, x2, y2, bgColor, bottomColor);
        } else {
            ctx.fill(x1, y1, x2, y2, bgColor);
        }
        // A 1-pixel bottom line one pixel above the lower edge; skipped for flat widgets and
        // heights of 4 or less.
        if (!flat && getHeight() > 4) {
            ctx.fill(x1 + 1, y2 - 2, x2 - 1, y2 - 1, bottomColor);
        }
    }

    protected void drawBorder(IDrawContext ctx) {
        if (transparent || roundedCorners) return;
        int x1 = getX(), y1 = getY(), x2 = getX() + getWidth(), y2 = getY() + getHeight();
        ctx.fillBorder(x1, y1, x2, y2, 1, borderColor);
        if (!flat) {
            // The outer border lies one pixel outside the bounds, so a non-flat widget paints a
            // pixel beyond its size on every side.
            ctx.fillBorder(x1 - 1, y1 - 1, x2 + 1, y2 + 1, 1, outerBorderColor);
        }
    }

    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        if (message != null && !message.isEmpty()) {
            int tw = TextRenderer.getTr().getWidth(message);
            // Centres text with an 8-pixel line height: height 20 draws at y + 6.
            ctx.drawText(message, getX() + (getWidth() - tw) / 2, getY() + (getHeight() - 8) / 2, textColor, Config.shadow);
        }
    }

    public void renderHintOverlay(IDrawContext ctx) {
        if (hint == null || hint.isEmpty() || !visible || !hovered || hoverTime < hintDelay) return;
        int tw = TextRenderer.getTr().getWidth(hint);
        int hx = getX();
        int hy = getY() + getHeight() + 4;
        // No room below (a widget on a bottom taskbar): the hint goes above
        if (hy + 13 > ScreenManager.getInstance().getScaledHeight()) hy = getY() - 17;
        ctx.getMatrices().push();
        // A z of 400 lifts the hint above content drawn at lower depth.
        ctx.getMatrices().translate(0, 0, 400);
        // The outer fill is one pixel larger on each side, framing the text box padded 3 pixels.
        ctx.fill(hx - 1, hy - 1, hx + tw + 7, hy + 13, ThemeManager.getColor(ThemeColor.globalOuterBorder));
        ctx.fill(hx, hy, hx + tw + 6, hy + 12, ThemeManager.getColor(ThemeColor.innerBackground));
        ctx.drawText(hint, hx + 3, hy + 2, ThemeManager.getColor(ThemeColor.text), Config.shadow);
        ctx.getMatrices().pop();
    }

    // --- Animation ---

    public void tick() {
        float dt = Config.deltaTime;
        // The identity hash names this instance to ThemeManager regardless of any hashCode
        // override.
        int id = System.identityHashCode(this);
        // Hover colours need hover colours enabled, the pointer over the widget and the widget
        // active.
        boolean hover = enableHoverColors && hovered && active;
        bgColor = ThemeManager.getElementBackgroundColor(id, hover, selected, active, accentType);
        borderColor = ThemeManager.getElementBorderColor(id, hover, selected, active, accentType);
        outerBorderColor = ThemeManager.getOuterBorderColor(id, hover, selected, active, accentType);
        bottomColor = ThemeManager.getElementBottomColor(id, hover, selected, active, accentType);
        textColor = ThemeManager.getTextColor(id, hover, selected, active, accentType);

        float targetElevation = 0f;
        // Raised only while active and either hovered or, with elevateOnFocused, focused.
        if (animateElevation && active && (hovered || (elevateOnFocused && focused))) {
            targetElevation = -1f;
        }
        elevation = approach(elevation, targetElevation, Config.globalExpandSpeed * dt);
        elevationOffsets.put(hashCode(), elevation);
        // Hover time resets as soon as the pointer leaves, so the hint delay restarts on every new
        // hover.
        hoverTime = hovered ? hoverTime + dt : 0f;

        if (entranceAnimationEnabled && Config.animationsEnabled) {
            // At speed 1 each frame adds 3·dt: dt 0.05 adds 0.15, finishing in 7 frames.
            entranceProgress = Math.min(1f, entranceProgress + dt * 3f * entranceAnimationSpeed);
        } else {
            entranceProgress = 1f;
        }

        if (animateLayout && layoutInitialized && Config.animationsEnabled) {
            // One factor for all four values, capped at 1 so a large dt snaps to the target
            // instead of overshooting.
            float t = Math.min(1f, Config.globalExpandSpeed * dt);
            animatedX = approach(animatedX, targetX, t);
            animatedY = approach(animatedY, targetY, t);
            animatedWidth = approach(animatedWidth, targetWidth, t);
            animatedHeight = approach(animatedHeight, targetHeight, t);
        } else {
            // Without animation, or before the first frame, the drawn layout jumps straight to the
            // target.
            animatedX = targetX;
            animatedY = targetY;
            animatedWidth = targetWidth;
            animatedHeight = targetHeight;
        }

        if (closing && closingProgress < 1f) {
            // At speed 1 closing takes a quarter of the time unit; with animations off it ends at
            // once.
            closingProgress = Config.animationsEnabled ? Math.min(1f, closingProgress + dt * 4f * closingSpeed) : 1f;
            // Example: start x 50, width 100, progress 0.25 give w 75; anchored RIGHT x becomes 75
            // so the right edge stays at 150, anchored LEFT x stays 50.
            int w = Math.round(closingStartWidth * (1f - closingProgress));
            // The super setters change the real bounds without moving the layout targets or
            // animated values.
            super.setWidth(w);
            super.setX(closingAnchor == ClosingAnchor.RIGHT ? closingStartX + closingStartWidth - w : closingStartX);
        }
    }

    private static float approach(float current, float target, float t) {
        // Moves a fraction t of the remaining gap and snaps within 0.01 so values settle exactly:
        // 0 toward -1 at t 0.3 gives -0.3, then -0.51.
        float next = current + (target - current) * Math.min(1f, t);
        return Math.abs(target - next) < 0.01f ? target : next;
    }

    public float getEntranceElevationOffset() {
        if (entranceProgress >= 1f) return 0f;
        float remaining = 1f - entranceProgress;
        // Cubic ease-out: at progress 0.5 the remaining 0.5 cubes to 0.125, a 1-pixel offset at
        // strength 1.
        float eased = remaining * remaining * remaining;
        float distance = 8f * entranceAnimationStrength * eased;
        // CENTER starts below and rises into place; any other corner starts above and drops in.
        return entranceCorner == EntranceCorner.CENTER ? distance : -distance;
    }

    public void resetEntranceAnimation() {
        entranceProgress = 0f;
    }

    public void setEntranceCorner(EntranceCorner corner) {
        this.entranceCorner = corner;
    }

    public void startClosingAnimation(ClosingAnchor anchor, float speed) {
        closing = true;
        closingAnchor = anchor;
        closingSpeed = speed;
        closingProgress = 0f;
        closingStartX = getX();
        closingStartWidth = getWidth();
        // Inactive means no hover colours, no elevation and, unless ClickableWhenInactive, no
        // clicks while it shrinks.
        active = false;
    }

    /**
     * Neither state is true before startClosingAnimation; progress reaching 1 switches the widget
     * from active to finished.
     */
    public boolean isClosingAnimationActive() {
        return closing && closingProgress < 1f;
    }

    public boolean isClosingAnimationFinished() {
        return closing && closingProgress >= 1f;
    }

    public int applyAlpha(int color, float alpha) {
        // Scales the existing alpha byte with alpha clamped to 0..1: 0x80FFFFFF at 0.5 gives alpha
        // 64.
        int a = Math.round(((color >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, alpha)));
        return (a << 24) | (color & 0x00FFFFFF);
    }

    // --- Layout ---

    @Override
    public void setX(int x) {
        targetX = x;
        // The target always moves; the animated value jumps too unless layout animation is on and
        // a frame has been drawn, letting tick glide it instead.
        if (!animateLayout || !layoutInitialized) animatedX = x;
        super.setX(x);
    }

    @Override
    public void setY(int y) {
        targetY = y;
        if (!animateLayout || !layoutInitialized) animatedY = y;
        super.setY(y);
    }

    @Override
    public void setPosition(int x, int y) {
        targetX = x;
        targetY = y;
        if (!animateLayout || !layoutInitialized) {
            animatedX = x;
            animatedY = y;
        }
        super.setPosition(x, y);
    }

    @Override
    public void setWidth(int width) {
        targetWidth = width;
        if (!animateLayout || !layoutInitialized) animatedWidth = width;
        super.setWidth(width);
    }

    @Override
    public void setHeight(int height) {
        targetHeight = height;
        if (!animateLayout || !layoutInitialized) animatedHeight = height;
        super.setHeight(height);
    }

    @Override
    public void setSize(int width, int height) {
        // Routed through both overrides so targets and animated sizes update along with the real
        // size.
        setWidth(width);
        setHeight(height);
    }

    public void setAnimateLayout(boolean animateLayout) {
        this.animateLayout = animateLayout;
    }

    public void setLayer(int layer) {
        // The layer maps straight onto the base widget's priority.
        setPriority(layer);
    }

    // --- State ---

    public void setAccent(Accent accent) {
        this.accentType = accent;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    /**
     * Clears pointer state so a reused widget shows no stale hover, focus or hint timer.
     */
    public void cleanup() {
        hovered = false;
        focused = false;
        hoverTime = 0f;
    }

    // --- Input ---

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Consumes the click only when visible, under the pointer, and active or
        // ClickableWhenInactive, returning true whatever onClick does.
        if (!visible || (!active && !ClickableWhenInactive) || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        onClick(mouseX, mouseY, button);
        return true;
    }

    /**
     * Empty here, so a plain widget swallows qualifying clicks with no effect.
     */
    public void onClick(double mouseX, double mouseY, int button) {
    }

    /**
     * Self-typed so chained calls keep the subclass builder; every call edits the one widget given
     * to the constructor, and build returns that same instance each time.
     */
    public abstract static class Builder<T extends AnimatedWidget, B extends Builder<T, B>> {
        protected T widget;

        protected Builder(T widget) {
            this.widget = widget;
        }

        protected abstract B self();

        public T build() {
            return widget;
        }

        public B size(int width, int height) {
            // Goes through setSize so layout targets follow the new size.
            widget.setSize(width, height);
            return self();
        }

        public B pos(int x, int y) {
            widget.setPosition(x, y);
            return self();
        }

        public B hint(String hint) {
            // These setters write fields directly, bypassing the widget's own setters.
            widget.hint = hint;
            return self();
        }

        public B accentType(Accent accent) {
            widget.accentType = accent;
            return self();
        }

        public B active(boolean active) {
            widget.active = active;
            return self();
        }

        public B visible(boolean visible) {
            widget.visible = visible;
            return self();
        }

        public B transparent(boolean transparent) {
            widget.transparent = transparent;
            return self();
        }

        public B flat(boolean flat) {
            widget.flat = flat;
            return self();
        }

        public B animateElevation(boolean animate) {
            widget.animateElevation = animate;
            return self();
        }

        public B animateLayout(boolean animate) {
            widget.animateLayout = animate;
            return self();
        }

        public B entranceAnimation(boolean enabled) {
            widget.entranceAnimationEnabled = enabled;
            return self();
        }

        public B entranceAnimationStrength(float strength) {
            widget.entranceAnimationStrength = strength;
            return self();
        }

        public B entranceAnimationSpeed(float speed) {
            widget.entranceAnimationSpeed = speed;
            return self();
        }

        public B entranceCorner(EntranceCorner corner) {
            widget.entranceCorner = corner;
            return self();
        }

        public B roundedCorners(boolean rounded) {
            widget.roundedCorners = rounded;
            return self();
        }

        public B roundness(float roundness) {
            widget.roundness = roundness;
            return self();
        }

        public B enableGradient(boolean enabled) {
            widget.enableGradient = enabled;
            return self();
        }

        public B elevateOnFocused(boolean elevate) {
            widget.elevateOnFocused = elevate;
            return self();
        }

        public B setSelectable(boolean selectable) {
            widget.selectable = selectable;
            return self();
        }
    }
}
