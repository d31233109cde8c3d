/*
 * Shows toast notifications stacked in the bottom-right of the desktop work area. A static
 * copy-on-write list holds every toast on screen. The constructor or a committed Updater adds a
 * toast to that list, and tickAll removes it once it has slid fully out. tickAll advances each
 * toast's slide, age and spinner and then sets its position, which renderAll draws. renderAll sets
 * the hover flag, and the next tick reads it to pause the countdown. The mouse handlers only set
 * the press and drag state or call dismiss, which flags the toast as closing so that later ticks
 * animate its exit.
 */
package beldavex.rescreen.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.MouseCursor;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

/**
 * A toast in the bottom-right corner. Constructing one shows it at once; it slides in, stays a few seconds
 * (paused while hovered) and slides out, unless it is loading or auto slide-out is off. {@code active} is true
 * while it is on screen. A click runs its action, or dismisses it when it has none.
 */
public class Notification extends AnimatedWidget {

    /**
     * Each constant pairs an icon file name with the name of an accent looked up in the current
     * theme at draw time.
     */
    public enum Type {
        INFO("info.png", "calm"),
        SUCCESS("checkmark.png", "nice"),
        WARN("report.png", "default"),
        ERROR("close.png", "danger");

        private final String icon;
        private final String accent;

        Type(String icon, String accent) {
            this.icon = icon;
            this.accent = accent;
        }

        /**
         * Uses the theme's default accent when the current theme has no accent of this name, so
         * draw always gets a non-null accent.
         */
        private Accent accent() {
            Accent found = ThemeManager.getCurrentTheme().getAccent(accent);
            return found != null ? found : ThemeManager.getDefaultAccent();
        }
    }

    /**
     * Copy-on-write, so tickAll can remove entries while it iterates and new toasts can be added
     * during a loop. Insertion order is stack order: the last toast in the list sits lowest on
     * screen.
     */
    private static final List<Notification> ACTIVE = new CopyOnWriteArrayList<>();
    private static final int WIDTH = 200;
    private static final int MARGIN = 6;
    private static final int SPACING = 4;
    private static final int PAD = 5;
    private static final int ICON = 10;
    private static final int LINE = 10;
    private static final int MAX_LINES = 4;
    /**
     * At this rate slide goes from 0 to 1, or back, in a quarter of a second. MAX_TICK caps one
     * tick at half a second, so a stalled frame cannot finish a whole animation or countdown in
     * one step.
     */
    private static final float SLIDE_SPEED = 4f;
    private static final float MAX_TICK = 0.5f;

    private String description;
    private Type type;
    private Runnable action;
    private Runnable undo;
    private boolean loading;
    private boolean autoSlideOut;
    /**
     * Both are -1 unless given. A progress bar is shown only when progressTotal is above 0.
     */
    private int progress;
    private int progressTotal;

    private final List<String> lines = new ArrayList<>();
    private int lineScroll;
    /**
     * age holds the seconds spent on screen while not hovered. slide runs from 0 (off screen to
     * the right) to 1 (fully in), and spin is the elapsed time that drives the loading spinner.
     */
    private float age;
    private float slide;
    private float spin;
    private boolean closing;
    /**
     * NaN means the toast has no stack position yet, so the first tick places it directly instead
     * of easing from 0.
     */
    private float stackY = Float.NaN;
    /**
     * The distance in pixels the toast has been swiped to the right. It is never negative.
     */
    private float dragOffset;
    private boolean pressed;

    public Notification(String message, Type type) {
        this(message, null, type, null);
    }

    public Notification(String message, String description, Type type) {
        this(message, description, type, null);
    }

    public Notification(String message, String description, Type type, Runnable undo) {
        this(message, description, type, undo, null, false, true, -1, -1);
    }

    /**
     * Every public constructor and the Builder end here. Public constructors pass no action, not
     * loading, auto slide-out on and no progress, while the Builder passes no undo. measure runs
     * before reveal so the height is known before the first tick stacks the toast.
     */
    private Notification(String message, String description, Type type, Runnable undo, Runnable action,
                         boolean loading, boolean autoSlideOut, int progress, int progressTotal) {
        // The height of 0 is replaced by measure a few lines below. A null message becomes an
        // empty title.
        super(0, 0, WIDTH, 0, message == null ? "" : message);
        this.description = description;
        this.type = type == null ? Type.INFO : type;
        this.undo = undo;
        this.action = action;
        this.loading = loading;
        this.autoSlideOut = autoSlideOut;
        this.progress = progress;
        this.progressTotal = progressTotal;
        setCursorHoverReactive(true);
        measure();
        reveal();
    }

    // --- Static list ---

    public static List<Notification> getActiveNotifications() {
        // A read-only view of the live list, not a copy, so it changes as toasts come and go.
        return Collections.unmodifiableList(ACTIVE);
    }

    public static void tickAll(float delta) {
        // Negative deltas become 0, and anything above MAX_TICK becomes 0.5.
        float dt = Math.max(0f, Math.min(delta, MAX_TICK));
        // First pass: advance every toast and drop those whose exit slide has reached 0, clearing
        // their active flag.
        for (Notification n : ACTIVE) {
            n.advance(dt);
            if (n.closing && n.slide <= 0f) {
                ACTIVE.remove(n);
                n.active = false;
            }
        }
        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
        int right = area.x() + area.width();
        float bottom = area.y() + area.height() - MARGIN;
        // The fraction of the remaining distance to the target slot covered this tick, capped at 1
        // so it never overshoots. For example, a speed of 10 and a dt of 0.05 give t = 0.5, so a
        // toast moves halfway to its slot each tick.
        float t = Math.min(1f, Config.globalExpandSpeed * dt);
        // Lays out from the newest, lowest toast upward. Each toast takes its own height plus
        // SPACING above the one below it.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            Notification n = ACTIVE.get(i);
            bottom -= n.getHeight();
            // Snaps to the slot on first placement or when animations are off, and otherwise eases
            // toward it by t.
            n.stackY = Float.isNaN(n.stackY) || !Config.animationsEnabled ? bottom : n.stackY + (bottom - n.stackY) * t;
            // Quadratic ease-out of slide: a slide of 0.5 gives 0.75.
            float eased = 1f - (1f - n.slide) * (1f - n.slide);
            // With eased at 0, x = right - 6 - 200 + 206 = right, just past the edge. With eased
            // at 1, x = right - 206, so the toast sits MARGIN inside. A swipe then shifts it right
            // by dragOffset.
            int x = Math.round(right - MARGIN - WIDTH + (1f - eased) * (WIDTH + MARGIN) + n.dragOffset);
            n.setPosition(x, Math.round(n.stackY));
            bottom -= SPACING;
        }
    }

    public static void renderAll(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        for (Notification n : ACTIVE) {
            // Hover is worked out here and stored on the toast, so the next advance call stops
            // counting age while the pointer rests on it.
            n.hovered = n.isMouseOver(mouseX, mouseY);
            if (n.hovered) {
                MouseCursor.reportInteractiveHover(n);
                MouseCursor.reportResizeMode(MouseCursor.ResizeMode.NONE, Integer.MAX_VALUE);
            }
            n.draw(ctx, mouseX, mouseY);
        }
    }

    // --- Lifetime ---

    private void reveal() {
        // The timer restarts and any closing flag is cleared even for a toast already in the list.
        // Only a toast that is not in the list starts sliding in from 0 and snaps to its slot. A
        // toast that is sliding out when updated therefore slides back in from where it is and
        // keeps its place in the stack.
        age = 0f;
        closing = false;
        active = true;
        if (!ACTIVE.contains(this)) {
            slide = 0f;
            stackY = Float.NaN;
            dragOffset = 0f;
            ACTIVE.add(this);
        }
    }

    /**
     * Only flags the toast. tickAll removes it after the exit slide ends. Clearing pressed stops a
     * release that is still pending from running the action.
     */
    private void dismiss() {
        closing = true;
        pressed = false;
    }

    /**
     * Toasts with an undo button stay 8 seconds, warnings and errors 6, and others 4.
     */
    private float displayTime() {
        if (undo != null) return 8f;
        return type == Type.WARN || type == Type.ERROR ? 6f : 4f;
    }

    /**
     * While closing, slide only decreases. Otherwise it rises toward 1 and age counts up unless
     * the toast is hovered. With animations off, slide jumps straight to 0 or 1.
     */
    private void advance(float dt) {
        spin += dt;
        if (closing) {
            slide = Config.animationsEnabled ? Math.max(0f, slide - dt * SLIDE_SPEED) : 0f;
            return;
        }
        slide = Config.animationsEnabled ? Math.min(1f, slide + dt * SLIDE_SPEED) : 1f;
        if (!hovered) age += dt;
        // Loading toasts and those with auto slide-out off are never dismissed by time. They stay
        // until clicked, swiped or updated.
        if (autoSlideOut && !loading && age >= displayTime()) dismiss();
    }

    // --- Content ---

    private void measure() {
        // Rewraps the description and recomputes the height. Text may use 200 - 15 - 10 = 175
        // pixels, the width left after the padding and the icon.
        lines.clear();
        int textWidth = WIDTH - PAD * 3 - ICON;
        if (description != null && !description.isBlank()) {
            for (String paragraph : description.split("\n")) {
                wrap(paragraph, textWidth);
            }
        }
        // Keeps the scroll position valid after a change. With 6 lines it may go up to 2, and with
        // 4 or fewer it is forced to 0.
        lineScroll = Math.max(0, Math.min(lineScroll, lines.size() - MAX_LINES));
        // The title row is 9 pixels high, and at most MAX_LINES description lines count. For
        // example, 2 lines with no progress give 5 + 9 + 20 + 5 = 39. Six lines with progress give
        // 5 + 9 + 40 + 6 + 5 = 65.
        int height = PAD + 9 + Math.min(lines.size(), MAX_LINES) * LINE + (hasProgress() ? 6 : 0) + PAD;
        setSize(WIDTH, height);
    }

    /**
     * Greedy word wrap that adds words while the line fits. A word wider than maxWidth still gets
     * a line of its own, since an empty line always accepts the next word, and draw trims it. An
     * empty paragraph adds one empty line.
     */
    private void wrap(String paragraph, int maxWidth) {
        StringBuilder line = new StringBuilder();
        for (String word : paragraph.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (TextRenderer.getTr().getWidth(candidate) <= maxWidth || line.isEmpty()) {
                line.setLength(0);
                line.append(candidate);
            } else {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        lines.add(line.toString());
    }

    private boolean hasProgress() {
        return progressTotal > 0;
    }

    /**
     * The undo button as {x, y, width, height}: 12 pixels high, right-aligned in the title row,
     * and 8 pixels wider than its label.
     */
    private int[] undoBounds() {
        String label = "Undo";
        int w = TextRenderer.getTr().getWidth(label) + 8;
        return new int[]{getX() + getWidth() - PAD - w, getY() + PAD - 2, w, 12};
    }

    private boolean overUndo(double mouseX, double mouseY) {
        if (undo == null) return false;
        int[] b = undoBounds();
        return mouseX >= b[0] && mouseX < b[0] + b[2] && mouseY >= b[1] && mouseY < b[1] + b[3];
    }

    private void draw(IDrawContext ctx, int mouseX, int mouseY) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        // The accent colours the left strip, the spinner, the progress bar, the undo button and
        // the countdown line.
        Accent accent = type.accent();
        int accentColor = accent.getAccentColor();
        // A 1-pixel outer border outside the box, then the background, the inner border and a
        // 2-pixel accent strip on the left edge.
        ctx.fill(x - 1, y - 1, x + w + 1, y + h + 1, ThemeManager.getColor(ThemeColor.globalOuterBorder));
        ctx.fill(x, y, x + w, y + h, ThemeManager.getColor(hovered ? ThemeColor.elementHoverBackground : ThemeColor.innerBackground));
        ctx.fillBorder(x, y, x + w, y + h, 1, ThemeManager.getColor(ThemeColor.innerBorder));
        ctx.fill(x, y, x + 2, y + h, accentColor);

        int iconX = x + PAD + 1;
        int iconY = y + PAD;
        if (loading) {
            drawSpinner(ctx, iconX + ICON / 2, iconY + ICON / 2, accentColor);
        } else {
            ctx.drawPixelArt(Identifier.icon(type.icon), iconX, iconY, ICON, ICON);
        }

        int textX = iconX + ICON + PAD;
        // When an undo button is shown, the title gives up the button's width plus a 4-pixel gap.
        int titleRoom = x + w - PAD - textX - (undo != null ? undoBounds()[2] + 4 : 0);
        ctx.drawText(TextRenderer.getTr().trimToWidth(getMessage(), titleRoom), textX, y + PAD + 1,
                ThemeManager.getColor(ThemeColor.text), Config.shadow);
        if (undo != null) {
            int[] b = undoBounds();
            boolean over = overUndo(mouseX, mouseY);
            ctx.fill(b[0], b[1], b[0] + b[2], b[1] + b[3], over ? accent.getAccentHoverColor() : accent.getAccentDarkColor());
            ctx.drawText("Undo", b[0] + 4, b[1] + 2, over ? ThemeManager.getColor(ThemeColor.background) : accentColor, false);
        }

        int textColor = ThemeManager.getColor(ThemeColor.textDark);
        // Description lines start 2 pixels below the 9-pixel title row and step down by LINE. Only
        // the MAX_LINES window starting at lineScroll is drawn.
        int ly = y + PAD + 9 + 2;
        for (int i = lineScroll; i < Math.min(lines.size(), lineScroll + MAX_LINES); i++) {
            ctx.drawText(TextRenderer.getTr().trimToWidth(lines.get(i), x + w - PAD - textX), textX, ly, textColor, Config.shadow);
            ly += LINE;
        }

        if (hasProgress()) {
            int barY = y + h - PAD - 3;
            int barX2 = x + w - PAD;
            // Clamped, so a value below 0 or above the total draws an empty or full bar. For
            // example, 3 of 4 fills 75% of the track.
            float fraction = Math.max(0f, Math.min(1f, progress / (float) progressTotal));
            ctx.fill(textX, barY, barX2, barY + 3, ThemeManager.getColor(ThemeColor.inClickableBackground));
            ctx.fill(textX, barY, textX + Math.round((barX2 - textX) * fraction), barY + 3, accentColor);
        }

        // A countdown line along the bottom edge at 60% opacity. It shrinks from full width to
        // nothing as age reaches displayTime and is hidden while the toast is closing or loading.
        if (autoSlideOut && !loading && !closing) {
            float remaining = Math.max(0f, 1f - age / displayTime());
            ctx.fill(x + 2, y + h - 1, x + 2 + Math.round((w - 2) * remaining), y + h, applyAlpha(accentColor, 0.6f));
        }
    }

    /**
     * Eight dots sit on a circle of radius 4 around (cx, cy). The dot whose index equals spin × 8
     * mod 8 has full alpha, and the others dim the further they are behind it, so the bright head
     * moves eight dots per second. The double modulo keeps phase non-negative.
     */
    private void drawSpinner(IDrawContext ctx, int cx, int cy, int color) {
        int dots = 8;
        for (int i = 0; i < dots; i++) {
            double angle = Math.PI * 2 * i / dots;
            int dx = (int) Math.round(Math.cos(angle) * 4);
            int dy = (int) Math.round(Math.sin(angle) * 4);
            float phase = ((spin * 8f - i) % dots + dots) % dots;
            ctx.fill(cx + dx - 1, cy + dy - 1, cx + dx + 1, cy + dy + 1, applyAlpha(color, 1f - phase / dots));
        }
    }

    // --- Input ---

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Closing toasts and clicks outside the box are ignored, so they fall through to whatever
        // lies below.
        if (closing || !isMouseOver(mouseX, mouseY)) return false;
        // The undo callback is cleared and the toast dismissed before the callback runs, so a
        // second click cannot run it again.
        if (button == 0 && overUndo(mouseX, mouseY)) {
            Runnable r = undo;
            undo = null;
            dismiss();
            r.run();
        } else if (button == 0) {
            // A left press elsewhere on the toast only arms it. The release decides between
            // running the action and a swipe. Any other button dismisses at once.
            pressed = true;
            dragOffset = 0f;
        } else {
            dismiss();
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!pressed) return false;
        pressed = false;
        // A swipe of more than a third of the width, about 67 pixels, dismisses without running
        // the action.
        if (dragOffset > WIDTH / 3f) {
            dismiss();
        } else if (isMouseOver(mouseX, mouseY)) {
            Runnable r = action;
            // A toast that has an action and is loading stays up after the action runs. In every
            // other case it is dismissed before the action runs.
            if (r == null || !loading) dismiss();
            if (r != null) r.run();
        }
        dragOffset = 0f;
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Only a drag that started with a left press on this toast moves it. Leftward motion stops
        // at 0, so the toast never moves left of its slot.
        if (!pressed) return false;
        // Swiping a toast to the right throws it away on release
        dragOffset = (float) Math.max(0, dragOffset + deltaX);
        return true;
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        if (closing || !isMouseOver(mouseX, mouseY) || lines.size() <= MAX_LINES) return false;
        // Each event moves one line whatever the amount's size. A positive amount scrolls toward
        // earlier lines.
        lineScroll = Math.max(0, Math.min(lines.size() - MAX_LINES, lineScroll - (int) Math.signum(amount)));
        return true;
    }

    // --- Changes ---

    public Updater update() {
        // The Updater copies the current fields when it is created, and nothing changes until
        // commit.
        return new Updater();
    }

    public void updateProgress(String description, int current, int total) {
        // Keeps the title, type and other settings, and replaces only the description and the
        // progress numbers.
        update().description(description).progress(current, total).commit();
    }

    /**
     * undo is assigned directly because Updater carries no undo field. Passing null removes the
     * undo button and shortens the display time.
     */
    public void change(String message, String description, Type type, Runnable undo) {
        this.undo = undo;
        update().message(message).description(description).type(type).commit();
    }

    public final class Updater {
        private String message = getMessage();
        private String description = Notification.this.description;
        private Type type = Notification.this.type;
        private Runnable action = Notification.this.action;
        private boolean loading = Notification.this.loading;
        private boolean autoSlideOut = Notification.this.autoSlideOut;
        private int progress = Notification.this.progress;
        private int progressTotal = Notification.this.progressTotal;

        public Updater message(String message) {
            this.message = message == null ? "" : message;
            return this;
        }

        public Updater description(String description) {
            this.description = description;
            return this;
        }

        public Updater type(Type type) {
            this.type = type == null ? Type.INFO : type;
            return this;
        }

        public Updater action(Runnable action) {
            this.action = action;
            return this;
        }

        public Updater loading(boolean loading) {
            this.loading = loading;
            return this;
        }

        public Updater autoSlideOut(boolean autoSlideOut) {
            this.autoSlideOut = autoSlideOut;
            return this;
        }

        public Updater progress(int current, int total) {
            this.progress = current;
            this.progressTotal = total;
            return this;
        }

        /** Applies the changes; a notification that had already gone is shown again. */
        public void commit() {
            // Writes every field, then measure rewraps the text and resizes for the new
            // description and progress, and reveal restarts the countdown and shows the toast
            // again if it had left the list.
            Notification n = Notification.this;
            n.setMessage(message);
            n.description = description;
            n.type = type;
            n.action = action;
            n.loading = loading;
            n.autoSlideOut = autoSlideOut;
            n.progress = progress;
            n.progressTotal = progressTotal;
            n.measure();
            n.reveal();
        }
    }

    /**
     * The only way to create a toast with an action, loading state, auto slide-out setting or
     * progress bar. build() shows the toast at once because the constructor calls reveal. A null
     * message or type is handled by the constructor.
     */
    public static class Builder {
        private String message = "";
        private String description;
        private Type type = Type.INFO;
        private Runnable action;
        private boolean loading;
        private boolean autoSlideOut = true;
        private int progress = -1;
        private int progressTotal = -1;

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder action(Runnable action) {
            this.action = action;
            return this;
        }

        public Builder loading(boolean loading) {
            this.loading = loading;
            return this;
        }

        public Builder autoSlideOut(boolean autoSlideOut) {
            this.autoSlideOut = autoSlideOut;
            return this;
        }

        public Builder progress(int current, int total) {
            this.progress = current;
            this.progressTotal = total;
            return this;
        }

        public Notification build() {
            return new Notification(message, description, type, null, action, loading, autoSlideOut, progress, progressTotal);
        }
    }
}
