/*
 * A popup panel with one row per configuration option, able to apply or inspect the pending edits
 * of all its options at once. The Builder adds each option as a 30-pixel row whose entry widget
 * comes from SettingWidgetFactory. build copies the builder's popup geometry, title and rows into
 * a new Setting.
 */
package beldavex.rescreen.ui.settings;

import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.settings.options.ConfigOption;
import beldavex.rescreen.ui.widgets.PopupWidget;

public class Setting extends PopupWidget {

    /**
     * Copies position, size, title and the row list from the built popup, and forces
     * collapseOnClose on whatever the base popup's flag was.
     */
    private Setting(PopupWidget base) {
        super(base.getX(), base.getY(), base.getWidth(), base.getHeight(), base.getTitle());
        this.rows.addAll(base.rows);
        this.collapseOnClose = true;
    }

    /**
     * Calls apply on the option of each SettingEntryWidget across all rows and skips widgets of
     * any other type.
     */
    public void applyChanges() {
        for (PopupRow row : rows) {
            for (Widget widget : row.widgets) {
                if (widget instanceof SettingEntryWidget entryWidget) {
                    entryWidget.getOption().apply();
                }
            }
        }
    }

    /**
     * Returns at the first option that reports isModified, so the options after it are not
     * checked.
     */
    public boolean hasPendingChanges() {
        for (PopupRow row : rows) {
            for (Widget widget : row.widgets) {
                if (widget instanceof SettingEntryWidget entryWidget) {
                    if (entryWidget.getOption().isModified()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static class Builder extends PopupWidget.Builder {
        public Builder(String title) {
            super(title);
            this.enableCollapseOnClose(true);
            this.setExpandWithDropdowns(true);
        }

        public Builder addOption(ConfigOption<?> option) {
            SettingEntryWidget entry = SettingWidgetFactory.createWidget(option);
            entry.setHeight(30);
            addRow("", true, 30, entry);
            return this;
        }

        @Override
        public Setting build() {
            return new Setting(widget);
        }
    }
}
