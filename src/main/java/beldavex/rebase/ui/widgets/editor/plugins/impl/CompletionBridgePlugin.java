/*
 * Forwards editor events to a code completion controller. Every text change reports a buffer
 * change, key presses reach the controller first, and Ctrl+Space triggers completion manually.
 */
package beldavex.rebase.ui.widgets.editor.plugins.impl;

import beldavex.rebase.ui.screens.editor.completion.CodeCompletionController;
import beldavex.rebase.ui.widgets.editor.plugins.EditorPlugin;
import beldavex.rescreen.ui.core.ScreenManager;

public record CompletionBridgePlugin(CodeCompletionController controller) implements EditorPlugin {

    @Override
    public void onTextChanged(String text) {
        controller.onBufferChanged();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // If the controller consumes the key, the manual trigger check is skipped.
        if (controller.handleKeyPressed(keyCode, modifiers)) return true;
        // Ctrl+Space (key code 32) triggers completion manually
        if (hasControlDown(modifiers) && keyCode == 32) {
            controller.manualTrigger();
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        // Swallows the space character that comes with Ctrl+Space so it is not inserted as text.
        if (chr == ' ' && hasControlDown(modifiers)) return true;
        return false;
    }

    @Override
    public int getOrder() {
        return 1;
    }

    private boolean hasControlDown(int modifiers) {
        // bit 2 is the control modifier
        return (modifiers & 2) != 0
                || (ScreenManager.currentScreen != null && ScreenManager.currentScreen.hasControlDown());
    }
}
