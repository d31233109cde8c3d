/*
 * Turns the highlighter's keyword list for the context's language into completion items that start
 * with the typed prefix, ignoring case. The completion machinery asks supports first, then
 * complete, and uses getOrder to place this provider among the others.
 */
package beldavex.rebase.ui.screens.editor.completion.providers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.ui.screens.editor.completion.CodeCompletionProvider;
import beldavex.rebase.ui.screens.editor.completion.CompletionContext;
import beldavex.rebase.ui.screens.editor.completion.CompletionItem;
import beldavex.rebase.ui.widgets.editor.plugins.impl.StandardSyntaxHighlighter;

/** Offers the keywords the syntax highlighter knows for the file's language. */
public class LanguageKeywordCompletionProvider implements CodeCompletionProvider {

    @Override
    public boolean supports(CompletionContext ctx) {
        return !StandardSyntaxHighlighter.keywordsFor(ctx.language()).isEmpty();
    }

    @Override
    public CompletableFuture<List<CompletionItem>> complete(CompletionContext ctx) {
        // A null prefix counts as empty, so every keyword of the language is offered.
        String prefix = ctx.prefix() == null ? "" : ctx.prefix();
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<CompletionItem> out = new ArrayList<>();
        // The LinkedHashSet drops duplicate keywords but keeps the highlighter's order; a keyword
        // typed exactly as it is, such as prefix "for" with keyword "for", is skipped, while
        // "foreach" still matches.
        for (String keyword : new LinkedHashSet<>(StandardSyntaxHighlighter.keywordsFor(ctx.language()))) {
            if (keyword.equals(prefix) || !keyword.toLowerCase(Locale.ROOT).startsWith(lower)) continue;
            out.add(new CompletionItem(keyword, keyword, ctx.language() + " keyword", CompletionItem.Kind.KEYWORD, 10));
        }
        return CompletableFuture.completedFuture(out);
    }

    @Override
    public int getOrder() {
        return 40;
    }
}
