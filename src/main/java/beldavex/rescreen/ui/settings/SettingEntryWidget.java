/*
 * A row button for one configuration option that mounts a reset-to-default button and, when one is
 * given, the option's input control. Each tick re-reads the option. A change in availability
 * enables or disables the row, its control and the reset button together. The hidden text shows
 * the default value while the option differs from it. Drag and release events go to the control
 * before the row itself.
 */
package beldavex.rescreen.ui.settings;

import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.settings.options.ConfigOption;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;

public class SettingEntryWidget extends MountableButtonWidget {
    private final ConfigOption<?> option;
    private final AnimatedWidget controlWidget;
    private final SquareButtonWidget resetButton;
    /**
     * Starts true, so an option that is available at construction changes nothing, while an
     * unavailable one turns everything off on the first updateState.
     */
    private boolean wasAvailable = true;

    public SettingEntryWidget(ConfigOption<?> option, AnimatedWidget controlWidget) {
        super(option.getName(), "", option.getDescription(),
                new CopyOnWriteArrayList<>(), null);

        this.option = option;
        this.controlWidget = controlWidget;
        this.xOffset = 3;

        this.resetButton = new SquareButtonWidget.Builder()
                .imagePath("reload.png")
                .size(18, 18)
                .hint("Reset to Default")
                .accentType(ThemeManager.getAccent("calm"))
                .onClick(this::reset)
                .build();

        addMountedWidget(resetButton);

        if (controlWidget != null) {
            addMountedWidget(controlWidget);
        }

        // Runs once here so the reset button's visibility and the hidden text are correct before
        // the first tick.
        updateState();
    }

    /**
     * Refreshes right after resetting instead of waiting for the next tick.
     */
    private void reset() {
        option.reset();
        updateState();
    }

    @Override
    public void tick() {
        super.tick();
        updateState();
    }

    private void updateState() {
        boolean available = option.isAvailable();

        // Acts only on a transition, so the active flags and the Disabled text are written once
        // per change rather than on every tick.
        if (available != wasAvailable) {
            active = available;
            setHiddenText(available ? "" : "Disabled");

            if (controlWidget != null) {
                controlWidget.active = available;
            }
            resetButton.active = available;
            wasAvailable = available;
        }

        boolean isDefault = option.isDefault();
        // The reset button shows only when the option is resettable, differs from its default and
        // is available.
        resetButton.setVisible(option.isResettable() && !isDefault && available);

        // A default value clears the hidden text even while unavailable, which replaces the
        // Disabled text. A non-default unavailable option keeps Disabled. A non-default available
        // option shows its default cut to ten characters, e.g. a default of abcdefghijklm shows
        // Default: abcdefghij...
        if (isDefault) {
            setHiddenText(null);
        } else if (available) {
            Object defVal = option.getDefaultValue();
            String defStr = String.valueOf(defVal);
            if (defStr.length() > 10) defStr = defStr.substring(0, 10) + "...";
            setHiddenText("Default: " + defStr);
        }
    }

    public ConfigOption<?> getOption() {
        return option;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // A visible, active control gets the drag first, and the row handles it only when the
        // control declines.
        if (controlWidget != null && controlWidget.isVisible() && controlWidget.isActive()) {
            if (controlWidget.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean handled = false;
        // Follows the same order as dragging: because of the short-circuit, super.mouseReleased is
        // skipped when the control handled the release.
        if (controlWidget != null && controlWidget.isVisible() && controlWidget.isActive()) {
            handled = controlWidget.mouseReleased(mouseX, mouseY, button);
        }
        return handled || super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        super.onRelease(mouseX, mouseY);
        // The control gets onRelease whenever it exists, without the visible and active checks
        // used for the mouse events above.
        if (controlWidget != null) {
            controlWidget.onRelease(mouseX, mouseY);
        }
    }
}
