/*
 * Completion source that forwards requests to the language-server session attached to the editor,
 * if there is one. supports and complete check the same null chain, so complete hands back an
 * already finished empty list rather than failing when it is called without a session.
 */
package beldavex.rebase.ui.screens.editor.lsp;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.ui.screens.editor.completion.CodeCompletionProvider;
import beldavex.rebase.ui.screens.editor.completion.CompletionContext;
import beldavex.rebase.ui.screens.editor.completion.CompletionItem;

public class LspCompletionProvider implements CodeCompletionProvider {
    @Override
    public boolean supports(CompletionContext context) {
        return context != null && context.editor() != null && context.editor().getLspSession() != null;
    }

    @Override
    public CompletableFuture<List<CompletionItem>> complete(CompletionContext context) {
        if (context == null || context.editor() == null || context.editor().getLspSession() == null) {
            return CompletableFuture.completedFuture(List.of());
        }
        return context.editor().getLspSession().complete(context);
    }

    @Override
    public int getOrder() {
        // Fixed ordering value that places this provider among the other completion providers.
        return -200;
    }
}
