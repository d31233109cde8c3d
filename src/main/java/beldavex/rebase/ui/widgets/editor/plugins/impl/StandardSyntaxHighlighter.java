/*
 * Colours one line of text by running a fixed series of regular-expression passes chosen by the
 * language name, each pass adding ColorSpan ranges with a colour and a priority. highlight reloads
 * the theme colours into shared static fields on every call, so the helper methods see the current
 * colours and a theme change shows up on the next call. Spans are never merged or trimmed, so they
 * can overlap. After each pass the whole list is re-sorted by priority and then by start, which
 * puts comment-priority spans after all the others. Skript text is handed to a separate
 * highlighter, and keywordsFor exposes the keyword lists used here.
 */
package beldavex.rebase.ui.widgets.editor.plugins.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import beldavex.rebase.ui.screens.editor.completion.skript.SkriptSyntaxHighlighter;
import beldavex.rebase.ui.widgets.editor.plugins.SyntaxHighlighter;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

public class StandardSyntaxHighlighter implements SyntaxHighlighter {

    /**
     * Theme colours that highlight fills in before any pass runs; they are static, so every
     * instance shares them and overwrites them.
     */
    private static int COL_STRING, COL_NUMBER, COL_BOOL_NULL, COL_KEYWORD, COL_COMMENT, COL_TAG, COL_ATTR, COL_PUNCT;
    /**
     * Priority for each span whose colour is not the comment colour; comment spans get PRI_COMMENT
     * and so sort after these.
     */
    private static final int PRI_LOW = 10;
    private static final int PRI_COMMENT = 100;
    private static final String[] C_LIKE_KEYWORDS = {"class","interface","enum","extends","implements","public","private","protected","static","final","abstract","new","return","if","else","for","while","do","switch","case","default","break","continue","try","catch","finally","throw","throws","import","package","var","let","const","function","this","super","true","false","null","void","fun","val","when","object","is","in","data","sealed","open","internal","companion","typealias","suspend","inline","crossinline","noinline","reified","vararg","by","where","constructor","init"};
    private static final String[] PYTHON_KEYWORDS = {"def","class","import","from","as","return","if","elif","else","for","while","try","except","finally","with","lambda","pass","break","continue","and","or","not","in","is","None","True","False"};
    private static final String[] SHELL_KEYWORDS = {"if","fi","then","else","elif","for","in","do","done","case","esac","while","until","function","return","break","continue","echo","exit","export"};

    /** The keywords this highlighter colours for a language; empty when it colours none. */
    public static List<String> keywordsFor(String language) {
        if (language == null) return List.of();
        // Covers the same language names as the keyword passes in highlight; skript, markdown,
        // json and the other languages get an empty list, though highlight still colours them with
        // other patterns.
        return switch (language) {
            case "javascript", "typescript", "java", "kotlin" -> List.of(C_LIKE_KEYWORDS);
            case "python" -> List.of(PYTHON_KEYWORDS);
            case "shell", "sh", "batch" -> List.of(SHELL_KEYWORDS);
            default -> List.of();
        };
    }

    /**
     * Returns an empty list for null or empty text. A null language becomes "plain", which no case
     * names, so it gets the default passes, which colour only double-quoted strings and numbers.
     */
    @Override
    public List<ColorSpan> highlight(String text, int line, String language) {
        List<ColorSpan> spans = new ArrayList<>();
        if (text == null || text.isEmpty()) return spans;
        if (language == null) language = "plain";

        // The colours must be loaded before the passes run, because the four-argument addAll picks
        // the comment priority by comparing a colour with COL_COMMENT.
        COL_STRING = ThemeManager.getColor(ThemeColor.syntaxString);
        COL_NUMBER = ThemeManager.getColor(ThemeColor.syntaxNumber);
        COL_BOOL_NULL = ThemeManager.getColor(ThemeColor.syntaxBoolean);
        COL_KEYWORD = ThemeManager.getColor(ThemeColor.syntaxKeyword);
        COL_COMMENT = ThemeManager.getColor(ThemeColor.syntaxComment);
        COL_TAG = ThemeManager.getColor(ThemeColor.syntaxGlobalVar);
        COL_ATTR = ThemeManager.getColor(ThemeColor.syntaxKey);
        COL_PUNCT = ThemeManager.getColor(ThemeColor.textDark);

        switch (language) {
            // Returns the Skript highlighter's list in place of the list built by this method.
            case "skript": return SkriptSyntaxHighlighter.highlight(text);
            case "javascript": case "typescript": case "java": case "kotlin":
                addAll(spans, text, "\\/\\*.*?\\*\\/", COL_COMMENT);
                // Without MULTILINE, $ is the end of the text, so this runs from // to the end of
                // the line; it also matches // inside a string literal, and both spans are kept.
                addAll(spans, text, "//.*$", COL_COMMENT);
                addAll(spans, text, "\"(?:\\\\.|[^\"\\\\])*\"", COL_STRING);
                addAll(spans, text, "'(?:\\\\.|[^'\\\\])*'", COL_STRING);
                addAll(spans, text, "`[^`]*`", COL_STRING); // JS templates
                // In "a = 42.5;" this matches 42.5 from 4 to 8; the leading \b means a minus sign
                // after a space is left out, so in "x = -3" only 3 is coloured.
                addAll(spans, text, "\\b-?(?:0|[1-9]\\d*)(?:\\.\\d+)?\\b", COL_NUMBER);
                // Keywords match case-sensitively at word boundaries, unlike the addAll patterns,
                // which all compile with CASE_INSENSITIVE; a keyword inside a string also gets a
                // span.
                addKeywords(spans, text, C_LIKE_KEYWORDS, COL_KEYWORD);
                break;
            case "python":
                addAll(spans, text, "#.*$", COL_COMMENT);
                // Both triple-quote patterns match only when they open and close within this text;
                // the quote passes below can also match inside them and add overlapping string
                // spans.
                addAll(spans, text, "\"\"\".*?\"\"\"", COL_COMMENT); // docstrings
                addAll(spans, text, "'''[^']*'''", COL_COMMENT); // ''' strings
                addAll(spans, text, "\"(?:\\\\.|[^\"\\\\])*\"", COL_STRING);
                addAll(spans, text, "'(?:\\\\.|[^'\\\\])*'", COL_STRING);
                addAll(spans, text, "\\b-?(?:0|[1-9]\\d*)(?:\\.\\d+)?\\b", COL_NUMBER);
                addKeywords(spans, text, PYTHON_KEYWORDS, COL_KEYWORD);
                break;
            case "shell": case "sh": case "batch":
                addAll(spans, text, "#.*$", COL_COMMENT);
                // In this group ; also starts a comment that runs to the end of the text, so in
                // "cd x; ls" everything from the ; is coloured as a comment.
                addAll(spans, text, ";.*$", COL_COMMENT);
                addAll(spans, text, "\"(?:\\\\.|[^\"\\\\])*\"", COL_STRING);
                addAll(spans, text, "'(?:\\\\.|[^'\\\\])*'", COL_STRING);
                addAll(spans, text, "\\b-?(?:0|[1-9]\\d*)(?:\\.\\d+)?\\b", COL_NUMBER);
                addKeywords(spans, text, SHELL_KEYWORDS, ThemeManager.getColor(ThemeColor.syntaxKeyword));
                break;
            case "markdown":
                // ^ anchors to the start of the text only, so a heading must start the line, with
                // only whitespace allowed before it.
                addAll(spans, text, "^\\s*#{1,6}.*$", COL_KEYWORD);
                addAll(spans, text, "\\*\\*[^*]+\\*\\*", COL_STRING);
                // In **ab** this also matches *ab* from 1 to 5, so bold text carries two
                // overlapping spans.
                addAll(spans, text, "\\*[^*]+\\*", COL_STRING);
                addAll(spans, text, "`[^`]+`", COL_NUMBER);
                addAll(spans, text, "\\[.*?\\]\\(.*?\\)", COL_ATTR);
                break;
            case "css":
                addAll(spans, text, "\\/\\*.*?\\*\\/", COL_COMMENT);
                addAll(spans, text, "//.*$", COL_COMMENT);
                addAll(spans, text, "\"(?:\\\\.|[^\"\\\\])*\"", COL_STRING);
                addAll(spans, text, "'(?:\\\\.|[^'\\\\])*'", COL_STRING);
                addAll(spans, text, "\\b-?(?:0|[1-9]\\d*)(?:\\.\\d+)?\\b", COL_NUMBER);
                break;
            case "xml": case "html":
                // A tag name includes its < or </, and the closing > gets its own span; in <a
                // href="x"> the tag spans 0 to 2, the attribute " href=" spans 2 to 8 including
                // its leading space and =, and the string spans 8 to 11.
                addAll(spans, text, "<\\/?[A-Za-z_:\\-][A-Za-z0-9_:\\-\\.]*", COL_TAG);
                addAll(spans, text, ">", COL_TAG);
                addAll(spans, text, "\\s+[A-Za-z_:\\-][A-Za-z0-9_:\\-\\.]*\\s*=", COL_ATTR);
                addAll(spans, text, "\"(?:\\\\.|[^\"\\\\])*\"", COL_STRING);
                addAll(spans, text, "'(?:\\\\.|[^'\\\\])*'", COL_STRING);
                break;
            case "yaml": case "toml": case "ini": case "properties":
                addAll(spans, text, "#.*$", COL_COMMENT);
                addAll(spans, text, "\"(?:\\\\.|[^\"\\\\])*\"", COL_STRING);
                addAll(spans, text, "'(?:\\\\.|[^'\\\\])*'", COL_STRING);
                addAll(spans, text, "\\b-?(?:0|[1-9]\\d*)(?:\\.\\d+)?\\b", COL_NUMBER);
                // With CASE_INSENSITIVE, TRUE or Null are coloured too.
                addAll(spans, text, "\\btrue\\b|\\bfalse\\b|\\bnull\\b", COL_BOOL_NULL);
                // Keys match only at the very start of the text, so an indented key such as "
                // name: x" is not coloured; in "server.port: 8080" the key spans 0 to 11 and the
                // lookahead leaves the colon out.
                addAll(spans, text, "^[\\w\\-\\.]+(?=\\s*:)", COL_ATTR); // keys
                addAll(spans, text, "^[\\w\\-\\.]+(?=\\s*=)", COL_ATTR);
                break;
            case "json":
                addAll(spans, text, "\"(?:\\\\.|[^\"\\\\])*\"", COL_STRING);
                // Unlike the other number patterns, this one accepts an exponent, so 1.5e-3
                // becomes one span.
                addAll(spans, text, "\\b-?(?:0|[1-9]\\d*)(?:\\.\\d+)?(?:[eE][+\\-]?\\d+)?\\b", COL_NUMBER);
                addAll(spans, text, "\\btrue\\b|\\bfalse\\b|\\bnull\\b", COL_BOOL_NULL);
                // Each structural character becomes its own one-character span, including a colon
                // or comma inside a string, which then also carries a string span.
                addAll(spans, text, "[\\{\\}\\[\\]\\:,]", COL_PUNCT);
                break;
            default:
                addAll(spans, text, "\"(?:\\\\.|[^\"\\\\])*\"", COL_STRING);
                addAll(spans, text, "\\b-?(?:0|[1-9]\\d*)(?:\\.\\d+)?\\b", COL_NUMBER);
                break;
        }
        return spans;
    }

    /**
     * Compiles the pattern on every call, records each non-overlapping match, then re-sorts the
     * whole list; List.sort is stable, so spans with equal priority and start keep the order in
     * which the passes added them.
     */
    private static void addAll(List<ColorSpan> spans, String text, String regex, int color, int priority) {
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        while (m.find()) spans.add(new ColorSpan(m.start(), m.end(), color, priority));
        spans.sort(Comparator.comparingInt(ColorSpan::priority).thenComparingInt(ColorSpan::start));
    }

    private static void addAll(List<ColorSpan> spans, String text, String regex, int color) {
        // The priority is chosen by colour value, so any pass whose colour equals the comment
        // colour, including in a theme where two colours are the same, sorts with the comments.
        int pri = color == COL_COMMENT ? PRI_COMMENT : PRI_LOW;
        addAll(spans, text, regex, color, pri);
    }

    private static void addKeywords(List<ColorSpan> spans, String text, String[] kws, int color, int priority) {
        for (String kw : kws) {
            // One word-bounded, case-sensitive pattern per keyword; Pattern.quote keeps the
            // keyword text literal.
            Pattern p = Pattern.compile("\\b" + Pattern.quote(kw) + "\\b");
            Matcher m = p.matcher(text);
            while (m.find()) spans.add(new ColorSpan(m.start(), m.end(), color, priority));
        }
        spans.sort(Comparator.comparingInt(ColorSpan::priority).thenComparingInt(ColorSpan::start));
    }

    private static void addKeywords(List<ColorSpan> spans, String text, String[] kws, int color) {
        addKeywords(spans, text, kws, color, PRI_LOW);
    }

    @Override public int getOrder() { return 1000; }
}
