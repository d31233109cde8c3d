/*
 * Immutable snapshot of editor state for one completion request. It is built by the controller
 * from the file context, cursor position, current line and the word before the cursor, which is
 * stored as "" when there is none.
 */
package beldavex.rebase.ui.screens.editor.completion;

import java.nio.file.Path;

import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.ui.widgets.editor.CodeEditorWidget;

public record CompletionContext(
        CodeEditorWidget editor,
        Path filePath,
        FileSystemProvider provider,
        String language,
        String prefix,
        String lineText,
        int cursorLine,
        int cursorCol,
        boolean manual,
        Path workspaceRoot,
        Instance instance) {

    /**
     * Shorter form for callers without a workspace. It leaves workspaceRoot and instance null.
     */
    public CompletionContext(
            CodeEditorWidget editor,
            Path filePath,
            FileSystemProvider provider,
            String language,
            String prefix,
            String lineText,
            int cursorLine,
            int cursorCol,
            boolean manual
    ) {
        this(editor, filePath, provider, language, prefix, lineText, cursorLine, cursorCol, manual, null, null);
    }
}
