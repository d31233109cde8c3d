package beldavex.rebase.ui.widgets.editor.plugins;

import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rescreen.platform.IDrawContext;

/** A hook into a {@link TextAreaWidget}; plugins run in ascending {@link #getOrder()}. */
public interface EditorPlugin {
    default void onAttach(TextAreaWidget editor) {
    }

    /**
     * Counterpart of onAttach; no hook is called here by default.
     */
    default void onRemoved() {
    }

    default void onTextChanged(String text) {
    }

    /** Offered before the editor handles the key; returning true consumes it. */
    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** Offered before the editor inserts the character; returning true consumes it. */
    default boolean charTyped(char chr, int modifiers) {
        return false;
    }

    default int getOrder() {
        // Plugins that keep this default of 100 run after any plugin returning a lower value.
        return 100;
    }

    default void beforeDraw(IDrawContext ctx, int mouseX, int mouseY, float delta) {
    }

    default void afterDraw(IDrawContext ctx, int mouseX, int mouseY, float delta) {
    }
}
