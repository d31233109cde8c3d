/*
 * Contract for one completion source: the registry calls complete only when supports accepts the
 * context, and orders sources by getOrder, lowest first.
 */
package beldavex.rebase.ui.screens.editor.completion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface CodeCompletionProvider {
    boolean supports(CompletionContext ctx);
    CompletableFuture<List<CompletionItem>> complete(CompletionContext ctx);

    default int getOrder() {
        return 0;
    }
}
