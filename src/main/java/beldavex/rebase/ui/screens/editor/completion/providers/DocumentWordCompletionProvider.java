/*
 * Offers every distinct identifier-like word already in the editor text as a completion, computed
 * inside supplyAsync. The whole text is rescanned on each request, and the typed prefix filters
 * the words case-insensitively.
 */
package beldavex.rebase.ui.screens.editor.completion.providers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import beldavex.rebase.ui.screens.editor.completion.CodeCompletionProvider;
import beldavex.rebase.ui.screens.editor.completion.CompletionContext;
import beldavex.rebase.ui.screens.editor.completion.CompletionItem;

public class DocumentWordCompletionProvider implements CodeCompletionProvider {
    /**
     * At least two characters are required, so one-letter names such as i are never offered; a
     * leading digit is skipped, so 9abc yields abc.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]+");

    @Override
    public boolean supports(CompletionContext ctx) {
        return true;
    } // fallback

    @Override
    public CompletableFuture<List<CompletionItem>> complete(CompletionContext ctx) {
        return CompletableFuture.supplyAsync(() -> {
            String text = ctx.editor().getText();
            Matcher m = TOKEN.matcher(text);
            // LinkedHashSet drops repeats while keeping first-occurrence order, which becomes the
            // order of the returned items.
            LinkedHashSet<String> set = new LinkedHashSet<String>();
            while (m.find()) {
                String w = m.group();
                set.add(w);
            }
            String prefix = ctx.prefix();
            List<CompletionItem> out = new ArrayList<>();
            for (String w : set) {
                // Prefix fo offers both foo and Foo, but a word equal to the prefix with the same
                // case is left out because it is already typed.
                if ((prefix == null || prefix.isEmpty() || w.toLowerCase().startsWith(prefix.toLowerCase())) && !w.equals(prefix))
                    out.add(new CompletionItem(w, w, "Document", CompletionItem.Kind.IDENTIFIER, 5));
            }
            return out;
        });
    }

    @Override
    public int getOrder() {
        return 50;
    }
}
