/*
 * Categories an indexed syntax entry can carry, used for deduplication keys.
 */
package beldavex.rebase.ui.screens.editor.completion.skript;

public enum SkriptSyntaxKind {
    EVENT,
    EFFECT,
    CONDITION,
    STRUCTURE,
    EXPRESSION,
    FUNCTION,
    OPTION,
    VARIABLE,
    COMMAND,
    CUSTOM
}
