/*
 * Turns one line of Skript source into colour spans. Each regex adds one span per match with its
 * own priority. A catalog phrase is added only when the line contains a common keyword, and
 * everything from the first # gets a priority-100 comment span. Spans may overlap, and the list
 * comes back sorted by priority, then start. Colours come from the theme, with a fixed fallback
 * when the lookup throws.
 */
package beldavex.rebase.ui.screens.editor.completion.skript;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import beldavex.rebase.ui.widgets.editor.plugins.SyntaxHighlighter;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

public final class SkriptSyntaxHighlighter {
    private static final Pattern STRING = Pattern.compile("\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*'");
    private static final Pattern NUMBER = Pattern.compile("\\b-?(?:0|[1-9]\\d*)(?:\\.\\d+)?\\b");
    private static final Pattern BOOLEAN = Pattern.compile("\\b(true|false|yes|no|on|off)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern VARIABLE = Pattern.compile("\\{_?[A-Za-z0-9.:\\-*]+}");
    private static final Pattern OPTION = Pattern.compile("\\{@[A-Za-z0-9_.-]+}");
    private static final Pattern EXPRESSION_MARKER = Pattern.compile("%[^%]*%");
    private static final Pattern FUNCTION_CALL = Pattern.compile("\\b[A-Za-z_][A-Za-z0-9_]*(?=\\s*\\()");
    private static final Pattern SECTION = Pattern.compile("^\\s*[^#]+:\\s*$");
    /**
     * Gate for catalog highlighting. Each entry is matched as a substring anywhere in the
     * lowercased line, not only at its start.
     */
    private static final List<String> COMMON_HEADS = List.of(
            "on ", "command", "function", "options", "trigger", "if ", "else", "loop", "while",
            "set ", "add ", "remove ", "delete ", "send ", "broadcast", "cancel event",
            "wait ", "execute ", "give ", "teleport ", "stop", "return", "chance"
    );

    private SkriptSyntaxHighlighter() {}

    public static List<SyntaxHighlighter.ColorSpan> highlight(String line) {
        List<SyntaxHighlighter.ColorSpan> spans = new ArrayList<>();
        if (line == null || line.isEmpty()) return spans;

        // Priorities rank option (36) above variable (35), string (30), expression marker (25),
        // function call (22), number and boolean (20), section (18) and catalog phrase (15).
        add(spans, line, STRING, color(ThemeColor.syntaxString, 0x6A9955), 30);
        add(spans, line, NUMBER, color(ThemeColor.syntaxNumber, 0xB5CEA8), 20);
        add(spans, line, BOOLEAN, color(ThemeColor.syntaxBoolean, 0x569CD6), 20);
        add(spans, line, VARIABLE, color(ThemeColor.syntaxGlobalVar, 0x9CDCFE), 35);
        add(spans, line, OPTION, color(ThemeColor.syntaxKey, 0xC586C0), 36);
        add(spans, line, EXPRESSION_MARKER, color(ThemeColor.syntaxBoolean, 0x569CD6), 25);
        add(spans, line, FUNCTION_CALL, color(ThemeColor.syntaxLocalVar, 0xDCDCAA), 22);
        // SECTION covers the whole line when it ends in a colon and has no # before it.
        add(spans, line, SECTION, color(ThemeColor.syntaxKeyword, 0xC586C0), 18);
        addCatalog(spans, line);

        // The comment span starts at the first # even if that # sits inside a string match.
        int comment = line.indexOf('#');
        if (comment >= 0) {
            spans.add(new SyntaxHighlighter.ColorSpan(
                    comment,
                    line.length(),
                    color(ThemeColor.syntaxComment, 0x6A9955),
                    100
            ));
        }
        // Ascending order puts the highest priorities, such as the comment span, last in the list.
        spans.sort(Comparator
                .comparingInt(SyntaxHighlighter.ColorSpan::priority)
                .thenComparingInt(SyntaxHighlighter.ColorSpan::start));
        return spans;
    }

    private static void addCatalog(List<SyntaxHighlighter.ColorSpan> spans, String line) {
        // For example, "Set {x} to 5" lowercases to a line containing "set ", so catalog phrases
        // are searched.
        String lower = line.toLowerCase(Locale.ROOT);
        boolean likelySyntax = false;
        for (String head : COMMON_HEADS) {
            if (lower.contains(head)) {
                likelySyntax = true;
                break;
            }
        }
        if (!likelySyntax) return;

        // Only the first matching catalog phrase is highlighted.
        for (String phrase : SkriptCatalog.highlightPhrases()) {
            // Only the first occurrence of the phrase in the line is marked.
            int start = lower.indexOf(phrase);
            if (start >= 0) {
                spans.add(new SyntaxHighlighter.ColorSpan(
                        start,
                        start + phrase.length(),
                        color(ThemeColor.syntaxKeyword, 0xC586C0),
                        15
                ));
                return;
            }
        }
    }

    /**
     * A theme lookup that throws any RuntimeException yields the given fixed RGB value instead.
     */
    private static int color(ThemeColor token, int fallback) {
        try {
            return ThemeManager.getColor(token);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Adds one span per non-overlapping match, using the matcher's start and end offsets.
     */
    private static void add(List<SyntaxHighlighter.ColorSpan> spans, String line, Pattern pattern, int color, int priority) {
        Matcher matcher = pattern.matcher(line);
        while (matcher.find()) {
            spans.add(new SyntaxHighlighter.ColorSpan(matcher.start(), matcher.end(), color, priority));
        }
    }
}
