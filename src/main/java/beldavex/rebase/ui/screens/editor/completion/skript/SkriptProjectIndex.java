/*
 * Keeps a cache of Skript completion data (syntax entries, functions, options, variables and
 * commands) for each workspace and instance, and rebuilds it in the background. snapshot returns
 * whatever is cached straight away. On first use it seeds the cache with core entries, and it
 * calls refresh when the entry is idle and five seconds have passed since the last refresh.
 * refresh marks the cached snapshot as indexing. build then runs on a single worker thread and
 * reads the Skript docs folder, every .sk file under the scripts folder and each jar directly in
 * plugins, and its result replaces the cache entry. CACHE and LAST_REFRESH share the key built
 * from the absolute workspace path and the instance id.
 */
package beldavex.rebase.ui.screens.editor.completion.skript;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import beldavex.rebase.instance.Instance;

public final class SkriptProjectIndex {
    /**
     * One daemon worker runs every build, so rebuilds for all keys queue one after another and
     * never keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor((runnable) -> {
        Thread thread = new Thread(runnable, "Rebase Skript Indexer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Written from caller threads and from the worker's completion callback, hence the concurrent
     * maps.
     */
    private static final Map<String, Snapshot> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Long> LAST_REFRESH = new ConcurrentHashMap<>();
    /**
     * Minimum gap in milliseconds between automatic refreshes of one key, enforced by
     * shouldRefresh.
     */
    private static final long REFRESH_INTERVAL_MS = 5000L;

    private static final Pattern OPTION =
            Pattern.compile("^\\s*([A-Za-z0-9_.-]+)\\s*:");
    private static final Pattern FUNCTION =
            Pattern.compile(
                    "^\\s*function\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*\\(([^)]*)\\)\\s*:",
                    Pattern.CASE_INSENSITIVE
            );
    private static final Pattern COMMAND =
            Pattern.compile("^\\s*command\\s+(/[^\\s:]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern VARIABLE =
            Pattern.compile("\\{[_A-Za-z0-9.:\\-*]+}");
    private static final Pattern CUSTOM_SYNTAX =
            Pattern.compile(
                    "^\\s*(effect|condition|expression|event|section)\\s+(.+)$",
                    Pattern.CASE_INSENSITIVE
            );

    private SkriptProjectIndex() {}

    /**
     * Never waits for indexing. On the first call it returns the core-only placeholder it just
     * stored, even though refresh at once replaces the cache entry with an indexing copy.
     */
    public static Snapshot snapshot(Path workspaceRoot, Instance instance) {
        String key = key(workspaceRoot, instance);
        Snapshot existing = CACHE.get(key);
        if (existing == null) {
            existing = new Snapshot(
                    SkriptCatalog.coreEntries(),
                    List.of(),
                    List.of(),
                    List.of(),
                    List.of(),
                    false
            );
            CACHE.put(key, existing);
            refresh(workspaceRoot, instance);
        } else if (!existing.indexing() && shouldRefresh(key)) {
            refresh(workspaceRoot, instance);
        }
        return existing;
    }

    public static CompletableFuture<Snapshot> refresh(Path workspaceRoot, Instance instance) {
        String key = key(workspaceRoot, instance);
        Snapshot current = CACHE.get(key);
        // While a build runs for this key, callers get the current snapshot back instead of
        // queuing a second build.
        if (current != null && current.indexing()) {
            return CompletableFuture.completedFuture(current);
        }
        // The time is stamped before the build starts, so the five-second throttle counts from the
        // start of indexing.
        LAST_REFRESH.put(key, System.currentTimeMillis());
        Snapshot indexing = current == null
                ? new Snapshot(SkriptCatalog.coreEntries(), List.of(), List.of(), List.of(), List.of(), true)
                : current.withIndexing(true);
        CACHE.put(key, indexing);
        return CompletableFuture.supplyAsync(() -> build(workspaceRoot), EXECUTOR)
                .whenComplete((snapshot, error) -> {
                    if (snapshot != null) {
                        CACHE.put(key, snapshot);
                    } else if (current != null) {
                        CACHE.put(key, current.withIndexing(false));
                    }
                });
    }

    private static boolean shouldRefresh(String key) {
        long now = System.currentTimeMillis();
        long last = LAST_REFRESH.getOrDefault(key, 0L);
        // For example, last = 1000 and now = 4000 gives 3000 < 5000, so no refresh and no new
        // timestamp. At now = 6000 it returns true and stores 6000.
        if (now - last < REFRESH_INTERVAL_MS) {
            return false;
        }
        LAST_REFRESH.put(key, now);
        return true;
    }

    private static Snapshot build(Path workspaceRoot) {
        // Core entries come first, so distinctSyntax, which keeps the first entry for each kind
        // and pattern, prefers them over duplicates from docs, scripts or jars.
        List<SkriptSyntaxEntry> syntax = new ArrayList<>(SkriptCatalog.coreEntries());
        List<String> functions = new ArrayList<>();
        List<String> options = new ArrayList<>();
        List<String> variables = new ArrayList<>();
        List<String> commands = new ArrayList<>();

        if (workspaceRoot != null && Files.isDirectory(workspaceRoot)) {
            indexDocs(workspaceRoot.resolve("plugins").resolve("Skript").resolve("docs"), syntax);
            Path scripts = workspaceRoot.resolve("plugins").resolve("Skript").resolve("scripts");
            if (Files.isDirectory(scripts)) {
                // IO errors are swallowed, leaving whatever was collected before the failure.
                try (Stream<Path> paths = Files.walk(scripts)) {
                    paths.filter((path) -> path.toString().toLowerCase(Locale.ROOT).endsWith(".sk"))
                            .forEach((path) -> indexScript(path, syntax, functions, options, variables, commands));
                } catch (IOException ignored) {}
            }
            Path plugins = workspaceRoot.resolve("plugins");
            if (Files.isDirectory(plugins)) {
                // Files.list does not descend, so only jars sitting directly in plugins are read.
                try (Stream<Path> paths = Files.list(plugins)) {
                    paths.filter((path) -> path.toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                            .forEach((path) -> syntax.addAll(SkriptAddonJarIndexer.index(path)));
                } catch (IOException ignored) {}
            }
        }

        return new Snapshot(
                distinctSyntax(syntax),
                distinct(functions),
                distinct(options),
                distinct(variables),
                distinct(commands),
                false
        );
    }

    private static void indexDocs(Path docs, List<SkriptSyntaxEntry> syntax) {
        if (!Files.isDirectory(docs)) return;
        try (Stream<Path> paths = Files.walk(docs)) {
            paths.filter(Files::isRegularFile)
                    .filter((path) -> {
                        String n = path.getFileName().toString().toLowerCase(Locale.ROOT);
                        return n.endsWith(".html") || n.endsWith(".md") || n.endsWith(".txt") || n.endsWith(".json");
                    })
                    .forEach((path) -> {
                        try {
                            String content = Files.readString(path);
                            extractQuotedPatterns(content, syntax, "Generated Docs");
                        } catch (IOException ignored) {}
                    });
        } catch (IOException ignored) {}
    }

    private static void extractQuotedPatterns(String content, List<SkriptSyntaxEntry> syntax, String source) {
        // Finds each double-quoted run of 4 to 140 non-quote characters. A literal backslash-n
        // inside it becomes a real newline before the syntax test.
        Matcher matcher = Pattern.compile("\"([^\"]{4,140})\"").matcher(content);
        while (matcher.find()) {
            String value = matcher.group(1).replace("\\n", "\n").trim();
            if (looksLikeSyntax(value)) {
                syntax.add(new SkriptSyntaxEntry(labelFromPattern(value), value, guessKind(value), source));
            }
        }
    }

    private static void indexScript(
            Path path,
            List<SkriptSyntaxEntry> syntax,
            List<String> functions,
            List<String> options,
            List<String> variables,
            List<String> commands
    ) {
        try {
            List<String> lines = Files.readAllLines(path);
            // Set by a line reading exactly options: (in any case) and cleared by the next line
            // that starts at column zero.
            boolean inOptions = false;
            for (String line : lines) {
                String stripped = stripComment(line);
                String trimmed = stripped.trim();
                if (trimmed.isEmpty()) continue;
                if (trimmed.equalsIgnoreCase("options:")) {
                    inOptions = true;
                    continue;
                }
                if (!Character.isWhitespace(stripped.charAt(0)) && !trimmed.equalsIgnoreCase("options:")) {
                    inOptions = false;
                }

                // The matchers below run independently, so one line can feed several lists. For
                // example, "function heal(p: player):" adds "heal(p: player)" to functions and a
                // FUNCTION entry with pattern "heal(%arguments%)".
                Matcher function = FUNCTION.matcher(stripped);
                if (function.find()) {
                    functions.add(function.group(1) + "(" + function.group(2).trim() + ")");
                    syntax.add(new SkriptSyntaxEntry(
                            function.group(1),
                            function.group(1) + "(%arguments%)",
                            SkriptSyntaxKind.FUNCTION,
                            "Script"
                    ));
                }

                Matcher command = COMMAND.matcher(stripped);
                // For example, "command /spawn:" adds "/spawn".
                if (command.find()) commands.add(command.group(1));

                if (inOptions) {
                    Matcher option = OPTION.matcher(stripped);
                    // For example, "prefix: &6" inside the options block adds "{@prefix}".
                    if (option.find()) options.add("{@" + option.group(1) + "}");
                }

                Matcher variable = VARIABLE.matcher(stripped);
                while (variable.find()) variables.add(variable.group());

                Matcher custom = CUSTOM_SYNTAX.matcher(stripped);
                if (custom.find()) {
                    // The kind comes from the leading keyword alone. For example, "condition
                    // %player% is cool" gives pattern "%player% is cool" and kind CONDITION.
                    String pattern = custom.group(2).trim();
                    syntax.add(new SkriptSyntaxEntry(
                            labelFromPattern(pattern),
                            pattern,
                            guessKind(custom.group(1)),
                            "Script"
                    ));
                }
            }
        } catch (IOException ignored) {}
    }

    /**
     * Everything from the first # on is dropped, wherever it sits in the line.
     */
    private static String stripComment(String line) {
        int comment = line.indexOf('#');
        return comment >= 0 ? line.substring(0, comment) : line;
    }

    /**
     * Test for quoted doc strings: a % placeholder, one of a few leading words, or a trailing
     * colon.
     */
    private static boolean looksLikeSyntax(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        return value.contains("%")
                || lower.startsWith("on ")
                || lower.startsWith("set ")
                || lower.startsWith("send ")
                || lower.startsWith("if ")
                || lower.endsWith(":");
    }

    /**
     * Order decides ties. A value containing "event" becomes EVENT before any other test runs.
     * "send %text%" matches none of the tests and falls through to EFFECT.
     */
    private static SkriptSyntaxKind guessKind(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.contains("event") || lower.startsWith("on ")) return SkriptSyntaxKind.EVENT;
        if (lower.contains("condition") || lower.startsWith("if ")) return SkriptSyntaxKind.CONDITION;
        if (lower.contains("expression")) return SkriptSyntaxKind.EXPRESSION;
        if (lower.contains("section") || lower.endsWith(":")) return SkriptSyntaxKind.STRUCTURE;
        return SkriptSyntaxKind.EFFECT;
    }

    private static String labelFromPattern(String pattern) {
        // Placeholders, bracketed optional parts and colons are removed, then each word is
        // title-cased. For example, "give %itemtype% to %player%" becomes "give  to", which gives
        // "Give To".
        String cleaned = pattern
                .replaceAll("%[^%]+%", "")
                .replaceAll("\\[[^]]*]", "")
                .replace(":", "")
                .trim();
        // A pattern made only of placeholders, such as "%object%", keeps its raw text as the
        // label.
        if (cleaned.isBlank()) return pattern;
        String[] parts = cleaned.split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0)))
                    .append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }

    /**
     * Duplicates are removed after trimming but compared case-sensitively, so "Foo" and "foo" both
     * stay. The result is sorted without regard to case.
     */
    private static List<String> distinct(List<String> values) {
        return values.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter((value) -> !value.isBlank())
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    private static List<SkriptSyntaxEntry> distinctSyntax(List<SkriptSyntaxEntry> values) {
        Map<String, SkriptSyntaxEntry> out = new ConcurrentHashMap<>();
        for (SkriptSyntaxEntry entry : values) {
            // The key joins the kind with the lowercased pattern, so entries that differ only in
            // case collapse to the first one seen.
            out.putIfAbsent(entry.kind() + ":" + entry.normalizedPattern().toLowerCase(Locale.ROOT), entry);
        }
        return out.values().stream()
                .sorted((a, b) -> a.label().compareToIgnoreCase(b.label()))
                .toList();
    }

    private static String key(Path workspaceRoot, Instance instance) {
        // With both arguments null the key is "none|local".
        String workspace = workspaceRoot == null ? "none" : workspaceRoot.toAbsolutePath().normalize().toString();
        String instanceKey = instance == null ? "local" : instance.getInstanceId();
        return workspace + "|" + instanceKey;
    }

    public record Snapshot(
            List<SkriptSyntaxEntry> syntax,
            List<String> functions,
            List<String> options,
            List<String> variables,
            List<String> commands,
            boolean indexing
    ) {
        /**
         * Lets refresh flip the flag while reusing the same lists.
         */
        Snapshot withIndexing(boolean indexing) {
            return new Snapshot(syntax, functions, options, variables, commands, indexing);
        }
    }
}
