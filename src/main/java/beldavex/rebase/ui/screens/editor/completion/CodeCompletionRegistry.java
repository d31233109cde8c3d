/*
 * Static registry that sends a completion request to every provider whose supports method accepts
 * the context, then merges their results. On first use, a lazy one-time initialisation registers
 * the built-in providers plus any found through ServiceLoader, sorted by getOrder. complete
 * collects each provider's future and turns a thrown exception or failed future into an empty
 * list, so one broken provider cannot fail the whole request. The merged items are sorted by
 * priority, highest first, then by label ignoring case. Only the first item per label is kept.
 */
package beldavex.rebase.ui.screens.editor.completion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rebase.ui.screens.editor.completion.providers.DocumentWordCompletionProvider;
import beldavex.rebase.ui.screens.editor.completion.providers.LanguageKeywordCompletionProvider;
import beldavex.rebase.ui.screens.editor.completion.providers.SkriptCompletionProvider;
import beldavex.rebase.ui.screens.editor.completion.providers.SnippetCompletionProvider;
import beldavex.rebase.ui.screens.editor.lsp.LspCompletionProvider;

public class CodeCompletionRegistry {
    /**
     * A copy-on-write list lets complete iterate while register or unregister modify it.
     */
    private static final List<CodeCompletionProvider> providers = new CopyOnWriteArrayList<>();
    private static volatile boolean initialized = false;

    public static void register(CodeCompletionProvider provider) {
        ensureInit();
        providers.add(provider);
        // Re-sorted on every registration. The sort is stable, so providers with equal order keep
        // their registration order.
        providers.sort(Comparator.comparingInt(CodeCompletionProvider::getOrder));
    }

    public static void unregister(CodeCompletionProvider provider) {
        providers.remove(provider);
    }

    /**
     * Returns a snapshot copy, so callers cannot change the registry through it.
     */
    public static List<CodeCompletionProvider> getProviders() {
        ensureInit();
        return new ArrayList<>(providers);
    }

    public static CompletableFuture<List<CompletionItem>> complete(CompletionContext ctx) {
        ensureInit();

        // A provider whose supports throws is treated as not supporting the context.
        List<CodeCompletionProvider> active = providers.stream()
                .filter(p -> {
                    try {
                        return p.supports(ctx);
                    } catch (Throwable e) {
                        return false;
                    }
                })
                .toList();

        List<CompletableFuture<List<CompletionItem>>> futures = new ArrayList<>();
        for (CodeCompletionProvider p : active) {
            try {
                // A provider whose complete throws, or returns a future that fails, contributes an
                // empty list.
                futures.add(p.complete(ctx).exceptionally(e -> List.of()));
            } catch (Throwable t) {
                futures.add(CompletableFuture.completedFuture(List.of()));
            }
        }

        // Every future has already been made failure-free, so allOf completes once all providers
        // finish. getNow can then read each one without blocking. With no active providers, the
        // result is an empty list right away.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(v -> {
                    List<CompletionItem> all = new ArrayList<>();
                    for (CompletableFuture<List<CompletionItem>> f : futures) {
                        List<CompletionItem> r = f.getNow(List.of());
                        if (r != null) all.addAll(r);
                    }

                    all.sort((a, b) -> {
                        int pr = Integer.compare(b.getPriority(), a.getPriority());
                        if (pr != 0) return pr;
                        return a.getLabel().compareToIgnoreCase(b.getLabel());
                    });

                    // Keep only the highest-priority item per label
                    List<CompletionItem> dedup = new ArrayList<>();
                    HashSet<String> seen = new HashSet<>();
                    for (CompletionItem ci : all) {
                        if (seen.add(ci.getLabel())) dedup.add(ci);
                    }
                    return dedup;
                });
    }

    /**
     * Double-checked locking. The flag is set only after every provider is added and sorted, so
     * callers either wait on the lock or see the complete list.
     */
    private static void ensureInit() {
        if (initialized) return;
        synchronized (CodeCompletionRegistry.class) {
            if (initialized) return;

            providers.add(new LspCompletionProvider());
            providers.add(new SnippetCompletionProvider());
            providers.add(new SkriptCompletionProvider());
            providers.add(new LanguageKeywordCompletionProvider());
            providers.add(new DocumentWordCompletionProvider());

            for (CodeCompletionProvider p : ServiceLoader.load(CodeCompletionProvider.class)) {
                providers.add(p);
            }

            providers.sort(Comparator.comparingInt(CodeCompletionProvider::getOrder));
            initialized = true;
        }
    }
}
