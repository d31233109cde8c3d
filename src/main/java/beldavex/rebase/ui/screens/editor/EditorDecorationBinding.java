package beldavex.rebase.ui.screens.editor;

import java.nio.file.Path;

import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.ui.widgets.editor.CodeEditorWidget;

/** What a decoration binder needs to decorate one opened editor tab. */
public record EditorDecorationBinding(
        Instance instance,
        FileSystemProvider provider,
        Path workspaceRoot,
        Path path,
        String language,
        CodeEditorWidget editor
) {
}
