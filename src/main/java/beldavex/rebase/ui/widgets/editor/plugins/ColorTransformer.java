/*
 * Editor plugin that rewrites a line's per-character color array in place.
 */
package beldavex.rebase.ui.widgets.editor.plugins;

public interface ColorTransformer extends EditorPlugin {
    void transformColors(String line, int lineIndex, int[] chColors);
}
