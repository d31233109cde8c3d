/*
 * Shows its options as a row of IconButtons, one per option, with the one at currentIndex marked
 * selected. The Builder only fills fields; build calls recreateButtons, which creates the buttons
 * and copies the look and entrance settings from this widget, so those must be set before build or
 * a later recreateButtons call. Layout is recomputed before every draw and click, so moves and
 * resizes of the widget reach the segments. A left click finds the segment under the mouse and
 * goes through handleTabClick, which updates the buttons and calls onChange with the index.
 */
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import beldavex.rescreen.platform.IDrawContext;

/** A row of segment buttons of which one is current; in icon mode the options are icon file names. */
public class TabSwitchWidget extends AnimatedWidget {

    public static class Builder extends AnimatedWidget.Builder<TabSwitchWidget, Builder> {
        public Builder() {
            super(new TabSwitchWidget(0, 0, 100, 20));
        }

        public Builder options(List<String> options) {
            widget.options.clear();
            if (options != null) widget.options.addAll(options);
            return this;
        }

        public Builder optionsHints(List<String> hints) {
            widget.hints.clear();
            if (hints != null) widget.hints.addAll(hints);
            return this;
        }

        public Builder currentIndex(int index) {
            // Not range-checked; an out-of-range index leaves no segment selected and
            // getSelectedIndices empty.
            widget.currentIndex = index;
            return this;
        }

        public Builder selectedIndices(List<Integer> indices) {
            // Only the first index is used; null or an empty list leaves the current index
            // unchanged.
            if (indices != null && !indices.isEmpty()) widget.currentIndex = indices.getFirst();
            return this;
        }

        public Builder iconMode(boolean iconMode) {
            widget.iconMode = iconMode;
            return this;
        }

        public Builder onChange(Runnable onChange) {
            // Both onChange overloads write the same field, so whichever is called last wins.
            widget.setOnChange(onChange);
            return this;
        }

        public Builder onChange(IntConsumer onChange) {
            widget.onChange = onChange;
            return this;
        }

        @Override
        public TabSwitchWidget build() {
            // Buttons exist only after this; until then drawContent has nothing to render.
            widget.recreateButtons();
            return widget;
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    private static final int GAP = 1;

    private final List<String> options = new ArrayList<>();
    private final List<String> hints = new ArrayList<>();
    private final List<IconButton> buttons = new ArrayList<>();
    private int currentIndex = 0;
    private boolean iconMode = false;
    private IntConsumer onChange;

    private TabSwitchWidget(int x, int y, int width, int height) {
        super(x, y, width, height, "");
        this.animateElevation = false;
        this.enableHoverColors = false;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public List<Integer> getSelectedIndices() {
        List<Integer> selected = new ArrayList<>();
        // Holds zero or one index, matching the list form the Builder's selectedIndices accepts.
        if (currentIndex >= 0 && currentIndex < options.size()) selected.add(currentIndex);
        return selected;
    }

    /** Makes {@code index} current and calls onChange, as a click on that segment does. */
    public void handleTabClick(int index) {
        // Out-of-range indices are ignored with no onChange call; clicking the already current
        // segment still calls onChange.
        if (index < 0 || index >= options.size()) return;
        currentIndex = index;
        for (int i = 0; i < buttons.size(); i++) buttons.get(i).setSelected(i == index);
        if (onChange != null) onChange.accept(index);
    }

    public void setOnChange(Runnable onChange) {
        // Wraps the Runnable so both setter forms share one IntConsumer field; null clears it.
        this.onChange = onChange == null ? null : i -> onChange.run();
    }

    /** Rebuilds the segment buttons from the options, taking over this widget's entrance animation settings. */
    public void recreateButtons() {
        // Old buttons are discarded and new ones built, each with its entrance animation reset
        // below.
        buttons.clear();
        for (int i = 0; i < options.size(); i++) {
            String option = options.get(i);
            IconButton.Builder b = new IconButton.Builder().centered(true);
            if (iconMode) {
                b.imagePath(option);
            } else {
                b.label(option);
            }
            IconButton button = b.build();
            button.scissorText = false;
            // These settings are copied once here; later changes on this widget reach the segments
            // only through another recreateButtons call.
            button.entranceAnimationEnabled = entranceAnimationEnabled;
            button.entranceAnimationStrength = entranceAnimationStrength;
            button.setEntranceCorner(entranceCorner);
            button.accentType = accentType;
            button.flat = flat;
            button.selectable = true;
            button.setSelected(i == currentIndex);
            // Hints pair with options by position; options past the end of the hints list get
            // none.
            if (i < hints.size()) button.hint = hints.get(i);
            button.resetEntranceAnimation();
            buttons.add(button);
        }
        layoutButtons();
    }

    private void layoutButtons() {
        int n = buttons.size();
        if (n == 0) return;
        // Splits the width minus the 1 px gaps evenly; width 100 with 3 segments gives (100 - 2) /
        // 3 = 32 each.
        int segment = Math.max(1, (getWidth() - GAP * (n - 1)) / n);
        int x = getX();
        for (int i = 0; i < n; i++) {
            IconButton button = buttons.get(i);
            // The last segment takes what is left up to the right edge, absorbing the division
            // remainder: in that example x is 66 here, so it is 34 wide.
            int w = i == n - 1 ? getX() + getWidth() - x : segment;
            button.setPosition(x, getY());
            button.setSize(Math.max(1, w), getHeight());
            if (iconMode) {
                // Icon size is the height minus 2, capped at 16, and the padding roughly centres
                // it in the segment width.
                button.iconSize = Math.max(1, Math.min(16, getHeight() - 2));
                button.iconPadding = (w - button.iconSize) / 2 + 1;
            }
            x += segment + GAP;
        }
    }

    /** The segments play the entrance animation themselves. */
    @Override
    public float getEntranceElevationOffset() {
        return 0f;
    }

    @Override
    protected void drawBackground(IDrawContext ctx) {
    }

    @Override
    protected void drawBorder(IDrawContext ctx) {
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        // Laid out every frame so position or size changes made since the last frame apply before
        // drawing.
        layoutButtons();
        for (IconButton button : buttons) button.render(ctx, mouseX, mouseY, 0f);
    }

    @Override
    public void renderHintOverlay(IDrawContext ctx) {
        // The widget's own hint goes first, then each segment's, so segment hints draw on top.
        super.renderHintOverlay(ctx);
        if (!visible) return;
        for (IconButton button : buttons) button.renderHintOverlay(ctx);
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (button != 0) return;
        // Re-laid out so hit testing uses current bounds; a click on a 1 px gap hits no button and
        // does nothing.
        layoutButtons();
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).isMouseOver(mouseX, mouseY)) {
                handleTabClick(i);
                return;
            }
        }
    }
}
