/*
 * One branch with its name, current and remote flags, and upstream name.
 */
package beldavex.rebase.api.git.data;

public record GitBranch(String name, boolean current, boolean remote, String upstream) {
}
