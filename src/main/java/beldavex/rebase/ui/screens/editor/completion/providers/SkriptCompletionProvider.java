/*
 * Builds Skript completions from the text left of the cursor and a per-workspace project index.
 * position classifies the cursor as inside a %…% slot, on an if line, at zero indent or in a body,
 * and picks the column where replacement starts; that record then decides which catalog values,
 * syntax entries and replace ranges are produced. Catalog values are added first, then fitting
 * syntax entries, then functions, options, variables and commands filtered by the typed prefix.
 * All of this runs inside supplyAsync, so the index snapshot is read off the calling thread.
 */
package beldavex.rebase.ui.screens.editor.completion.providers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.ui.screens.editor.completion.CodeCompletionProvider;
import beldavex.rebase.ui.screens.editor.completion.CompletionContext;
import beldavex.rebase.ui.screens.editor.completion.CompletionItem;
import beldavex.rebase.ui.screens.editor.completion.skript.SkriptMinecraftCatalog;
import beldavex.rebase.ui.screens.editor.completion.skript.SkriptMinecraftValue;
import beldavex.rebase.ui.screens.editor.completion.skript.SkriptProjectIndex;
import beldavex.rebase.ui.screens.editor.completion.skript.SkriptSyntaxEntry;
import beldavex.rebase.ui.screens.editor.completion.skript.SkriptSyntaxKind;

public class SkriptCompletionProvider implements CodeCompletionProvider {
    @Override
    public boolean supports(CompletionContext ctx) {
        return "skript".equals(ctx.language());
    }

    @Override
    public CompletableFuture<List<CompletionItem>> complete(CompletionContext ctx) {
        return CompletableFuture.supplyAsync(() -> {
            SkriptProjectIndex.Snapshot snapshot = SkriptProjectIndex.snapshot(ctx.workspaceRoot(), ctx.instance());
            SkriptPosition position = position(ctx);
            List<CompletionItem> out = new ArrayList<>();
            addMinecraftValues(out, ctx, position);
            for (SkriptSyntaxEntry entry : snapshot.syntax()) {
                if (!fitsPosition(entry, position)) continue;
                addSyntax(out, ctx, entry, position);
            }
            // Fixed priorities rank functions over options, variables and commands, all below
            // syntax entries, which get 74 to 90.
            addNamed(out, ctx, snapshot.functions(), CompletionItem.Kind.FUNCTION, "Function", 72);
            addNamed(out, ctx, snapshot.options(), CompletionItem.Kind.VARIABLE, "Option", 70);
            addNamed(out, ctx, snapshot.variables(), CompletionItem.Kind.VARIABLE, "Variable", 68);
            addNamed(out, ctx, snapshot.commands(), CompletionItem.Kind.OTHER, "Command", 66);
            return out;
        });
    }

    private static void addMinecraftValues(List<CompletionItem> out, CompletionContext ctx, SkriptPosition position) {
        Set<SkriptMinecraftValue.Category> categories = valueCategories(ctx, position);
        if (categories.isEmpty()) return;
        String prefix = valuePrefix(ctx, position);
        for (SkriptMinecraftValue value : SkriptMinecraftCatalog.complete(categories, prefix, 36)) {
            // Priority is 95 plus an integer share of the value's own priority, e.g. 100 gives 100
            // and 39 gives 96; the range runs from replaceStart to the cursor on the cursor line,
            // so typed value text is replaced.
            out.add(new CompletionItem(
                    value.label(),
                    value.insertText(),
                    value.detail(),
                    CompletionItem.Kind.IDENTIFIER,
                    95 + value.priority() / 20,
                    false,
                    ctx.cursorLine(),
                    position.replaceStart(),
                    ctx.cursorLine(),
                    ctx.cursorCol()
            ));
        }
    }

    private static String valuePrefix(CompletionContext ctx, SkriptPosition position) {
        String prefix = fragment(ctx, position);
        // Inside a slot the text after % is itself the slot name, so the editor prefix is used
        // only when it differs from that name; quotes are stripped so "stone" and stone filter
        // alike.
        if (position.expression() && ctx.prefix() != null && !ctx.prefix().isBlank() && !ctx.prefix().equalsIgnoreCase(position.slotName())) {
            prefix = ctx.prefix();
        }
        return prefix.replace("\"", "").replace("'", "");
    }

    private static Set<SkriptMinecraftValue.Category> valueCategories(CompletionContext ctx, SkriptPosition position) {
        // A recognized slot name decides the categories; otherwise they are inferred from the text
        // before the cursor, and an empty result means no catalog values are added.
        if (position.expression()) {
            Set<SkriptMinecraftValue.Category> slotCategories = SkriptMinecraftCatalog.categoriesForSlot(position.slotName());
            if (!slotCategories.isEmpty()) return slotCategories;
        }
        String line = ctx.lineText() == null ? "" : ctx.lineText();
        // The column is clamped to the line length so substring cannot throw when the cursor
        // column runs past the line text.
        int col = Math.min(ctx.cursorCol(), line.length());
        return SkriptMinecraftCatalog.inferCategories(line.substring(0, col));
    }

    private static boolean fitsPosition(SkriptSyntaxEntry entry, SkriptPosition position) {
        // Checks run in this order, so a slot wins over an if line and an if line wins over zero
        // indent; any other indented line gets only effects, conditions, structures and custom
        // entries.
        if (position.expression()) {
            return entry.kind() == SkriptSyntaxKind.EXPRESSION
                    || entry.kind() == SkriptSyntaxKind.FUNCTION
                    || entry.kind() == SkriptSyntaxKind.VARIABLE
                    || entry.kind() == SkriptSyntaxKind.OPTION;
        }
        if (position.ifCondition()) {
            return entry.kind() == SkriptSyntaxKind.CONDITION
                    || entry.kind() == SkriptSyntaxKind.EXPRESSION
                    || entry.kind() == SkriptSyntaxKind.FUNCTION
                    || entry.kind() == SkriptSyntaxKind.VARIABLE;
        }
        if (position.topLevel()) {
            return entry.kind() == SkriptSyntaxKind.EVENT
                    || entry.kind() == SkriptSyntaxKind.STRUCTURE
                    || entry.kind() == SkriptSyntaxKind.COMMAND
                    || entry.kind() == SkriptSyntaxKind.CUSTOM;
        }
        return entry.kind() == SkriptSyntaxKind.EFFECT
                || entry.kind() == SkriptSyntaxKind.CONDITION
                || entry.kind() == SkriptSyntaxKind.STRUCTURE
                || entry.kind() == SkriptSyntaxKind.CUSTOM;
    }

    private static void addSyntax(List<CompletionItem> out, CompletionContext ctx, SkriptSyntaxEntry entry, SkriptPosition position) {
        String fragment = fragment(ctx, position);
        String pattern = entry.normalizedPattern();
        // Entries whose patterns contain either of these raw fragments are never offered.
        if (isConfusingRawPattern(pattern)) return;
        // The fragment is the trimmed text from replaceStart to the cursor; an empty fragment lets
        // every fitting entry through.
        if (!matches(fragment, entry.label(), pattern)) return;
        // Top-level declarations rank highest, then effects, conditions and expressions; every
        // other kind falls to 74.
        int priority = switch (entry.kind()) {
            case EVENT, STRUCTURE -> 90;
            case EFFECT -> 84;
            case CONDITION -> 82;
            case EXPRESSION -> 78;
            default -> 74;
        };
        // The detail joins the entry source with its lower-case kind name, and like catalog values
        // the item replaces from replaceStart to the cursor.
        out.add(new CompletionItem(
                entry.label(),
                snippet(pattern),
                entry.source() + " " + entry.kind().name().toLowerCase(Locale.ROOT),
                CompletionItem.Kind.SNIPPET,
                priority,
                true,
                ctx.cursorLine(),
                position.replaceStart(),
                ctx.cursorLine(),
                ctx.cursorCol()
        ));
    }

    private static boolean isConfusingRawPattern(String pattern) {
        String lower = pattern == null ? "" : pattern.toLowerCase(Locale.ROOT);
        return lower.contains("(spawn|summon)")
                || lower.contains("%entity types/entity snapshots%");
    }

    private static void addNamed(List<CompletionItem> out, CompletionContext ctx, List<String> values, CompletionItem.Kind kind, String detail, int priority) {
        // Matching is a case-insensitive substring test, not a prefix test, so play also offers
        // replay; a null or blank prefix offers every name.
        String prefix = ctx.prefix() == null ? "" : ctx.prefix().toLowerCase(Locale.ROOT);
        for (String value : values) {
            if (!prefix.isBlank() && !value.toLowerCase(Locale.ROOT).contains(prefix)) continue;
            out.add(new CompletionItem(value, value, detail, kind, priority));
        }
    }

    private static SkriptPosition position(CompletionContext ctx) {
        String line = ctx.lineText() == null ? "" : ctx.lineText();
        int col = Math.min(ctx.cursorCol(), line.length());
        String before = line.substring(0, col);
        // An odd count of % before the cursor means an open slot: send %pla has one and is inside,
        // send %player% to has two and is not.
        boolean expression = before.chars().filter(ch -> ch == '%').count() % 2 == 1;
        String trimmed = before.trim().toLowerCase(Locale.ROOT);
        // Leading whitespace is counted as indent; zero indent marks a top-level line.
        int indent = before.length() - before.stripLeading().length();
        boolean ifCondition = trimmed.startsWith("if ") || trimmed.startsWith("else if ");
        // In a slot the replacement starts just after the last %; otherwise valueReplaceStart
        // overwrites this with a marker-based column, falling back to the indent.
        int replaceStart = expression ? before.lastIndexOf('%') + 1 : indent;
        String slotName = expression ? slotName(before) : "";
        if (!expression) replaceStart = valueReplaceStart(before, indent);
        return new SkriptPosition(indent == 0, ifCondition, expression, replaceStart, slotName);
    }

    private static int valueReplaceStart(String before, int fallback) {
        String lower = before.toLowerCase(Locale.ROOT);
        // A set block line replaces from after the last to, e.g. "  set block at player to stone"
        // starts at stone; with no to the markers below are tried.
        int start = afterLast(lower, " set block ");
        if (start >= 0) {
            int to = lower.lastIndexOf(" to ");
            if (to >= 0) return to + 4;
        }
        // Markers are tried in list order and the first one present wins even if a later marker
        // sits nearer the cursor; each search finds that marker's last occurrence.
        for (String marker : List.of("play sound ", "stop sound ", "spawn particle ", "show particle ", "play particle ",
                " with ", " is ", "gamerule ", "gamemode ", "game mode ", "difficulty ")) {
            start = lower.lastIndexOf(marker);
            if (start >= 0) return start + marker.length();
        }
        // After spawn, summon, give or drop a count and the spaces after it are skipped, e.g. give
        // 5 diamond starts the replacement at diamond.
        for (String marker : List.of("spawn ", "summon ", "give ", "drop ")) {
            start = lower.lastIndexOf(marker);
            if (start >= 0) {
                int valueStart = start + marker.length();
                while (valueStart < before.length() && Character.isDigit(before.charAt(valueStart))) valueStart++;
                while (valueStart < before.length() && Character.isWhitespace(before.charAt(valueStart))) valueStart++;
                return valueStart;
            }
        }
        return fallback;
    }

    private static int afterLast(String value, String marker) {
        int index = value.lastIndexOf(marker);
        return index < 0 ? -1 : index + marker.length();
    }

    /**
     * Returns the trimmed text after the last %, or empty when there is no % or it is the final
     * character.
     */
    private static String slotName(String before) {
        int start = before.lastIndexOf('%');
        if (start < 0 || start + 1 >= before.length()) return "";
        return before.substring(start + 1).trim();
    }

    private static String fragment(CompletionContext ctx, SkriptPosition position) {
        String line = ctx.lineText() == null ? "" : ctx.lineText();
        int col = Math.min(ctx.cursorCol(), line.length());
        // The start is clamped into 0..col, so a start past the cursor yields an empty fragment
        // instead of an exception.
        int start = Math.max(0, Math.min(position.replaceStart(), col));
        return line.substring(start, col).trim();
    }

    private static boolean matches(String fragment, String label, String pattern) {
        if (fragment == null || fragment.isBlank()) return true;
        String lower = fragment.toLowerCase(Locale.ROOT);
        return label.toLowerCase(Locale.ROOT).contains(lower)
                || pattern.toLowerCase(Locale.ROOT).contains(lower);
    }

    private static String snippet(String pattern) {
        // Patterns that already hold ${ placeholders are passed through unchanged.
        if (pattern != null && pattern.contains("${")) return pattern;
        StringBuilder out = new StringBuilder();
        int placeholder = 1;
        // Each %type% becomes a numbered tab stop and brackets are dropped while their text stays,
        // e.g. give %item% to [the] %player% becomes give ${1:item} to the ${2:player}$0; a % with
        // no closing partner is copied as text.
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            if (ch == '%') {
                int end = pattern.indexOf('%', i + 1);
                if (end > i) {
                    String name = placeholderName(pattern.substring(i + 1, end));
                    out.append("${").append(placeholder++).append(':').append(name.isBlank() ? "value" : name).append('}');
                    i = end;
                    continue;
                }
            }
            if (ch == '[') continue;
            if (ch == ']') continue;
            out.append(ch);
        }
        // A final $0 stop is appended unless one is already present.
        if (!out.toString().contains("$0")) out.append("$0");
        return out.toString();
    }

    private static String placeholderName(String raw) {
        // Keeps the part before the first /, turns other punctuation into spaces and drops a
        // trailing s from names longer than three characters, e.g. entity types/entity snapshots
        // gives entity type; a blank result becomes value in snippet.
        String first = raw.split("/")[0];
        first = first.replaceAll("[^A-Za-z0-9_ -]", " ").replaceAll("\\s+", " ").trim();
        if (first.endsWith("s") && first.length() > 3) first = first.substring(0, first.length() - 1);
        return first;
    }

    @Override
    public int getOrder() {
        // Returns 4, against 5 for the snippet provider and 50 for the document-word provider.
        return 4;
    }

    /**
     * Built once per request by position and read by every later step; replaceStart is a column in
     * the cursor line and slotName is empty outside a slot.
     */
    private record SkriptPosition(boolean topLevel, boolean ifCondition, boolean expression, int replaceStart, String slotName) {
    }
}
