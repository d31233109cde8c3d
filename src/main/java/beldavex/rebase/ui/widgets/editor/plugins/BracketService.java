/*
 * Bracket-aware color transformer whose built index answers base-depth and bracket-mate queries
 * and tracks the cursor.
 */
package beldavex.rebase.ui.widgets.editor.plugins;

import java.util.List;

public interface BracketService extends ColorTransformer {
    void setEnabled(boolean enabled);

    void markDirty();

    void ensureBuilt(List<String> visibleLines);

    int baseDepthForLine(int lineIndex);

    int[] findMate(int lineIndex, int col);

    void setCursor(int lineIndex, int col);
}
