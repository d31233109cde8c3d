/*
 * One worktree: its path, branch, commit, and whether it is bare.
 */
package beldavex.rebase.api.git.data;

public record GitWorktree(String path, String branch, String commit, boolean isBare) {}
