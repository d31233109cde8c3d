/*
 * Serves fixed trigger-to-body snippets from two static tables, one keyed by language name and one
 * shared by all languages, seeded with a few defaults at class load. The register methods add to
 * these tables, and complete filters both by case-insensitive trigger prefix, ranking language
 * snippets above global ones.
 */
package beldavex.rebase.ui.screens.editor.completion.providers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.ui.screens.editor.completion.CodeCompletionProvider;
import beldavex.rebase.ui.screens.editor.completion.CompletionContext;
import beldavex.rebase.ui.screens.editor.completion.CompletionItem;

public class SnippetCompletionProvider implements CodeCompletionProvider {
    private static final Map<String, Map<String, String>> LANGUAGE_SNIPPETS = new HashMap<>();
    private static final Map<String, String> GLOBAL_SNIPPETS = new HashMap<>();

    static {
        // Example Java snippets
        Map<String, String> java = new HashMap<>();
        java.put("psvm", "public static void main(String[] args) {\n    \n}");
        java.put("sout", "System.out.println($1);");
        java.put("serr", "System.err.println($1);");
        java.put("fori", "for (int i = 0; i < $1; i++) {\n    \n}");
        LANGUAGE_SNIPPETS.put("java", java);
        // Example JS snippets
        Map<String, String> js = new HashMap<>();
        js.put("fn", "function name(args) {\n    \n}");
        js.put("cl", "console.log($1);");
        LANGUAGE_SNIPPETS.put("javascript", js);
        Map<String, String> ts = new HashMap<>();
        ts.put("fn", "function name(args): void {\n    \n}");
        LANGUAGE_SNIPPETS.put("typescript", ts);
        GLOBAL_SNIPPETS.put("todo", "// TODO: ");
    }

    public static void registerLanguageSnippet(String language, String trigger, String body) {
        // Creates the language table on first use; registering an existing trigger again replaces
        // its body.
        LANGUAGE_SNIPPETS.computeIfAbsent(language, k -> new HashMap<>()).put(trigger, body);
    }

    public static void registerGlobalSnippet(String trigger, String body) {
        // A repeated trigger replaces the earlier body.
        GLOBAL_SNIPPETS.put(trigger, body);
    }

    @Override
    public boolean supports(CompletionContext ctx) {
        return true;
    }

    @Override
    public CompletableFuture<List<CompletionItem>> complete(CompletionContext ctx) {
        return CompletableFuture.supplyAsync(() -> {
            String lang = ctx.language();
            // Lookup uses the exact language string, so an unregistered language gets only the
            // global snippets.
            Map<String, String> langSnips = LANGUAGE_SNIPPETS.getOrDefault(lang, Map.of());
            List<CompletionItem> out = new ArrayList<>();

            String prefix = ctx.prefix() == null ? "" : ctx.prefix();
            // Language specific
            for (Map.Entry<String, String> e : langSnips.entrySet()) {
                String trig = e.getKey();
                // Unlike the document-word provider, a trigger equal to the prefix is kept, so
                // typing sout still offers sout.
                if (!prefix.isEmpty() && !trig.toLowerCase().startsWith(prefix.toLowerCase())) continue;
                // Detail is the language name, and priority 20 keeps these above global snippets
                // at 15.
                out.add(new CompletionItem(trig, e.getValue(), lang, CompletionItem.Kind.SNIPPET, 20));
            }
            // Global snippets
            for (Map.Entry<String, String> e : GLOBAL_SNIPPETS.entrySet()) {
                String trig = e.getKey();
                if (!prefix.isEmpty() && !trig.toLowerCase().startsWith(prefix.toLowerCase())) continue;
                out.add(new CompletionItem(trig, e.getValue(), "snippet", CompletionItem.Kind.SNIPPET, 15));
            }
            return out;
        });
    }

    @Override
    public int getOrder() {
        return 5;
    }
}
