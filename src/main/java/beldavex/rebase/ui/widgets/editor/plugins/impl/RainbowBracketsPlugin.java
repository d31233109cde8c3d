/*
 * Colors brackets by nesting depth and highlights the bracket next to the cursor together with its
 * mate. ensureBuilt stores the lines, rebuilds the index only after markDirty, and recomputes the
 * highlight pair; setCursor also recomputes the pair. transformColors overwrites bracket colors
 * with a depth-based rainbow color and paints the highlighted pair white. For each line and
 * column, the index stores a depth (-1 for non-brackets) and the line and column of the matching
 * bracket.
 */
package beldavex.rebase.ui.widgets.editor.plugins.impl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import beldavex.rebase.ui.widgets.editor.plugins.BracketService;

public class RainbowBracketsPlugin implements BracketService {
    /**
     * Depth d uses color d % 6, so depth 6 cycles back to the first entry.
     */
    private static final int[] RAINBOW_COLORS = {
            0xFFFFD700,
            0xFFDA70D6,
            0xFF87CEEB,
            0xFF90EE90,
            0xFFFFB6C1,
            0xFFFFA07A,
    };

    private boolean enabled = true;

    private final BracketIndex index = new BracketIndex();
    /**
     * Used by isBracketAt. It starts as one empty line, so lookups before the first build find no
     * bracket.
     */
    private List<String> lastLines = List.of("");

    private int cursorLine = -1, cursorCol = -1;
    private int highlightCurLine = -1, highlightCurCol = -1, highlightMateLine = -1, highlightMateCol = -1;

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void markDirty() {
        index.markDirty();
    }

    @Override
    public void ensureBuilt(List<String> lines) {
        lastLines = lines;
        // The index rebuilds only if markDirty was called since its last build; otherwise the
        // previous arrays stay in use.
        index.ensureBuilt(lines);
        computeHighlightPair();
    }

    @Override
    public int baseDepthForLine(int lineIndex) {
        return index.baseDepthForLine(lineIndex);
    }

    @Override
    public int[] findMate(int lineIndex, int col) {
        return index.mateOf(lineIndex, col);
    }

    @Override
    public void setCursor(int line, int col) {
        this.cursorLine = line;
        this.cursorCol = col;
        computeHighlightPair();
    }

    @Override
    public void transformColors(String line, int lineIndex, int[] colors) {
        if (!enabled) return;
        // Passing the line length lets the index return an all -1 array of that size for a line it
        // stored as empty.
        int[] depths = index.depthFor(lineIndex, line.length());
        if (depths != null) {
            for (int i = 0; i < Math.min(colors.length, depths.length); i++) {
                int d = depths[i];
                // Only bracket positions have a depth of 0 or more; other characters keep the
                // colors already in the array.
                if (d >= 0) colors[i] = RAINBOW_COLORS[d % RAINBOW_COLORS.length];
            }
        }
        // Highlights are written after the rainbow pass, so they override it.
        if (highlightCurLine == lineIndex && highlightCurCol >= 0 && highlightCurCol < colors.length) {
            colors[highlightCurCol] = 0xFFFFFFFF;
        }
        if (highlightMateLine == lineIndex && highlightMateCol >= 0 && highlightMateCol < colors.length) {
            colors[highlightMateCol] = 0xFFFFFFFF;
        }
    }

    private void computeHighlightPair() {
        clearHighlightPair();
        if (!enabled || cursorLine < 0 || cursorCol < 0) return;

        int l = cursorLine;
        // The bracket just before the cursor wins over the one under it. With "(a)" and the cursor
        // at column 3, column 2 holds ')' and its mate (0, 0) is highlighted. At column 0, c1 and
        // c2 are both 0.
        int c1 = Math.max(0, cursorCol - 1);
        int c2 = cursorCol;
        if (isBracketAt(l, c1)) {
            int[] mate = index.mateOf(l, c1);
            if (mate != null) {
                highlightCurLine = l;
                highlightCurCol = c1;
                highlightMateLine = mate[0];
                highlightMateCol = mate[1];
                return;
            }
        }
        if (isBracketAt(l, c2)) {
            int[] mate = index.mateOf(l, c2);
            if (mate != null) {
                highlightCurLine = l;
                highlightCurCol = c2;
                highlightMateLine = mate[0];
                highlightMateCol = mate[1];
            }
        }
    }

    private void clearHighlightPair() {
        highlightCurLine = -1;
        highlightCurCol = -1;
        highlightMateLine = -1;
        highlightMateCol = -1;
    }

    private boolean isBracketAt(int line, int col) {
        if (line >= 0 && line < lastLines.size()) {
            String s = lastLines.get(line);
            if (col >= 0 && col < s.length()) {
                char ch = s.charAt(col);
                return ch == '(' || ch == ')' || ch == '[' || ch == ']' || ch == '{' || ch == '}' || ch == '<' || ch == '>';
            }
        }
        return false;
    }

    @Override
    public int getOrder() {
        return 10;
    }

    private static class BracketIndex {
        private boolean dirty = true;
        private final List<int[]> depths = new ArrayList<>();
        private final List<int[]> mateLines = new ArrayList<>();
        private final List<int[]> mateCols = new ArrayList<>();
        private int[] baseDepthPerLine = new int[0];

        public void markDirty() {
            dirty = true;
        }

        public void ensureBuilt(List<String> lines) {
            if (!dirty) return;
            depths.clear();
            mateLines.clear();
            mateCols.clear();
            // The stack of open brackets and the running depth carry across lines, so a bracket
            // opened on one line can close on a later one.
            baseDepthPerLine = new int[lines.size()];

            Deque<Pos> stack = new ArrayDeque<>();
            int depth = 0;

            for (int i = 0; i < lines.size(); i++) {
                String s = lines.get(i);
                int len = s.length();

                int[] dArr = new int[len];
                int[] mlArr = new int[len];
                int[] mcArr = new int[len];
                for (int k = 0; k < len; k++) {
                    dArr[k] = -1;
                    mlArr[k] = -1;
                    mcArr[k] = -1;
                }

                baseDepthPerLine[i] = Math.max(0, depth);

                boolean inDq = false, inSq = false;
                for (int k = 0; k < len; k++) {
                    char ch = s.charAt(k);
                    // A quote preceded by a backslash does not toggle string state. Brackets
                    // inside single- or double-quoted text are skipped, and string state resets on
                    // each line.
                    boolean escaped = (k > 0 && s.charAt(k - 1) == '\\');

                    if (!escaped && ch == '"' && !inSq) inDq = !inDq;
                    if (!escaped && ch == '\'' && !inDq) inSq = !inSq;
                    if (inDq || inSq) continue;

                    if (isOpen(ch)) {
                        // An opener takes the depth outside it and then raises the depth, so in
                        // "(( ))" the openers get 0 and 1.
                        dArr[k] = depth;
                        stack.push(new Pos(i, k, ch, depth));
                        depth++;
                    } else if (isClose(ch)) {
                        // When another closer arrives, any '<' on top of the stack is discarded.
                        // In "f(a<b)" the '<' is popped (depth 2 to 1), then ')' matches '(' and
                        // takes depth 0. The discarded '<' keeps its depth color but gets no mate.
                        while (ch != '>' && !stack.isEmpty() && stack.peek().ch == '<') {
                            stack.pop();
                            depth = Math.max(0, depth - 1);
                        }
                        if (!stack.isEmpty() && matches(stack.peek().ch, ch)) {
                            depth = Math.max(0, depth - 1);
                            dArr[k] = depth;

                            Pos open = stack.pop();
                            if (open.line == i) {
                                dArr[open.col] = open.depth;
                                mlArr[open.col] = i;
                                mcArr[open.col] = k;
                            } else {
                                // The opener's line was stored in an earlier pass at its full
                                // length, so these calls return that stored array, and the mate is
                                // written into it.
                                ensureLineArrays(lines, open.line, open.col);
                                int olen = lines.get(open.line).length();
                                int[] odl = ensureLineArray(this.depths, open.line, olen);
                                int[] oml = ensureLineArray(this.mateLines, open.line, olen);
                                int[] omc = ensureLineArray(this.mateCols, open.line, olen);
                                odl[open.col] = open.depth;
                                oml[open.col] = i;
                                omc[open.col] = k;
                            }
                            // Mates are stored both ways: the closer points to its opener, and the
                            // opener to its closer.
                            mlArr[k] = open.line;
                            mcArr[k] = open.col;
                        } else {
                            // A closer with no matching opener is colored one level out, gets no
                            // mate and does not change the depth.
                            dArr[k] = Math.max(0, depth - 1);
                        }
                    }
                }

                depths.add(dArr);
                mateLines.add(mlArr);
                mateCols.add(mcArr);
            }

            dirty = false;
        }

        private void ensureLineArrays(List<String> lines, int line, int col) {
            while (depths.size() <= line) depths.add(new int[0]);
            while (mateLines.size() <= line) mateLines.add(new int[0]);
            while (mateCols.size() <= line) mateCols.add(new int[0]);
        }

        private int[] ensureLineArray(List<int[]> list, int line, int length) {
            while (list.size() <= line) list.add(new int[0]);
            int[] arr = list.get(line);
            // An array of the wrong length is replaced by a new all -1 array, and the old contents
            // are dropped.
            if (arr.length != length) {
                arr = new int[length];
                for (int i = 0; i < length; i++) arr[i] = -1;
                list.set(line, arr);
            }
            return arr;
        }

        public int[] depthFor(int line, int minLen) {
            if (line < 0 || line >= depths.size()) return null;
            int[] arr = depths.get(line);

            // Only empty arrays are replaced; a non-empty array is returned as stored.
            if (arr.length == 0 && minLen > 0) {
                arr = new int[minLen];
                for (int i = 0; i < minLen; i++) arr[i] = -1;
                depths.set(line, arr);
            }

            return arr;
        }

        public int[] mateOf(int line, int col) {
            if (line < 0 || line >= mateCols.size()) return null;

            int[] mcl = mateCols.get(line);
            int[] mll = mateLines.get(line);
            int[] d = (line < depths.size()) ? depths.get(line) : null;

            if (mcl == null || mll == null || d == null) return null;
            if (col < 0 || col >= mcl.length) return null;
            if (d[col] < 0) return null;

            if (mll[col] >= 0 && mcl[col] >= 0) return new int[]{mll[col], mcl[col]};

            // Fallback for a position that has a depth but no stored mate. It scans every line for
            // a bracket whose mate points here and returns null if none does, as for an unmatched
            // closer or a discarded '<'.
            for (int l = 0; l < depths.size(); l++) {
                int[] mc = mateCols.get(l);
                int[] ml = mateLines.get(l);
                if (mc == null || ml == null) continue;

                for (int c = 0; c < mc.length; c++) {
                    if (ml[c] == line && mc[c] == col) return new int[]{l, c};
                }
            }
            return null;
        }

        public int baseDepthForLine(int line) {
            if (line < 0 || line >= baseDepthPerLine.length) return 0;
            return Math.max(0, baseDepthPerLine[line]);
        }

        private boolean isOpen(char c) {
            return c == '(' || c == '[' || c == '{' || c == '<';
        }

        private boolean isClose(char c) {
            return c == ')' || c == ']' || c == '}' || c == '>';
        }

        private boolean matches(char o, char c) {
            return (o == '(' && c == ')') || (o == '[' && c == ']') || (o == '{' && c == '}') || (o == '<' && c == '>');
        }

        /**
         * An open bracket on the stack, with its position, its character and the depth it was
         * drawn at.
         */
        private static class Pos {
            int line, col; char ch; int depth;
            Pos(int l, int c, char ch, int d) { this.line = l; this.col = c; this.ch = ch; this.depth = d; }
        }
    }
}
