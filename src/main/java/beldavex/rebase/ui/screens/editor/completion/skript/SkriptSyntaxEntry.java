/*
 * Single completion entry; normalizedPattern falls back to the label when pattern is null.
 */
package beldavex.rebase.ui.screens.editor.completion.skript;

public record SkriptSyntaxEntry(
        String label,
        String pattern,
        SkriptSyntaxKind kind,
        String source
) {
    public String normalizedPattern() {
        return pattern == null ? label : pattern;
    }
}
