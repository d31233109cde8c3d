/*
 * Editor plugin returning colored, prioritized character spans for one line in a given language.
 */
package beldavex.rebase.ui.widgets.editor.plugins;

import java.util.List;

public interface SyntaxHighlighter extends EditorPlugin {
    List<ColorSpan> highlight(String line, int lineIndex, String language);

    record ColorSpan(int start, int end, int color, int priority) {}
}
