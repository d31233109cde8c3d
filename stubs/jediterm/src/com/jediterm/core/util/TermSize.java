// Stand-in for JediTerm's com.jediterm.core.util.TermSize (JediTerm is not served by Maven Central).
package com.jediterm.core.util;

public final class TermSize {
    private final int columns;
    private final int rows;

    public TermSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }
}
