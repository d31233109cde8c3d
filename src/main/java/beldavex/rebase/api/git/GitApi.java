package beldavex.rebase.api.git;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.api.git.data.GitBranch;
import beldavex.rebase.api.git.data.GitCommit;
import beldavex.rebase.api.git.data.GitStashEntry;
import beldavex.rebase.api.git.data.GitStatus;
import beldavex.rebase.api.git.data.GitTag;
import beldavex.rebase.api.git.data.GitWorktree;

/**
 * Git operations for one instance's repository; every call returns a future, so failures arrive
 * through it.
 */
public interface GitApi {

    CompletableFuture<Boolean> isGitInstalled();

    CompletableFuture<Boolean> isGitRepo();

    CompletableFuture<Void> init();

    CompletableFuture<GitStatus> getStatus();

    /**
     * Paths are plain strings, not java.nio Paths like the file API takes.
     */
    CompletableFuture<Void> add(List<String> paths);

    CompletableFuture<Void> reset(List<String> paths);

    CompletableFuture<Void> commit(String message);

    /** The newest {@code limit} commits reachable from {@code revision} (null: HEAD). */
    CompletableFuture<List<GitCommit>> getLog(int limit, String revision);

    CompletableFuture<List<String>> getCommitFiles(String commitHash);

    CompletableFuture<List<GitBranch>> getBranches();

    CompletableFuture<Void> checkout(String branchName);

    CompletableFuture<Void> createBranch(String branchName);

    CompletableFuture<Void> deleteBranch(String branchName);

    CompletableFuture<Void> pull();

    CompletableFuture<Void> push();

    CompletableFuture<Void> fetch();

    /** The working tree's changes to one file against HEAD; an untracked file is shown as added. */
    CompletableFuture<String> diff(String filePath);

    /** The change one commit made to one file ({@code git show <commit> -- <file>}). */
    CompletableFuture<String> diff(String commitHash, String filePath);

    CompletableFuture<Void> clone(String url);

    CompletableFuture<Void> addRemote(String name, String url);

    CompletableFuture<Void> stash();

    CompletableFuture<Void> popStash();

    CompletableFuture<List<GitStashEntry>> listStash();

    /**
     * The index is an int position, the same type GitStashEntry carries.
     */
    CompletableFuture<Void> dropStash(int index);

    CompletableFuture<Void> applyStash(int index);

    CompletableFuture<Void> merge(String branchName);

    /** Discards the working tree's changes to one file ({@code git checkout -- <file>}). */
    CompletableFuture<Void> revert(String filePath);

    CompletableFuture<List<GitWorktree>> listWorktrees();

    CompletableFuture<Void> addWorktree(String path, String branch);

    CompletableFuture<Void> removeWorktree(String path);

    CompletableFuture<Void> pruneWorktrees();

    // --- Advanced Features ---

    /** Start bisect session */
    CompletableFuture<String> bisectStart();

    /** Mark commit as good */
    CompletableFuture<String> bisectGood(String rev);

    /** Mark commit as bad */
    CompletableFuture<String> bisectBad(String rev);

    /** Reset bisect session */
    CompletableFuture<String> bisectReset();

    /** Check if bisect is in progress */
    CompletableFuture<Boolean> bisectIsActive();

    /** List all tags */
    CompletableFuture<List<GitTag>> listTags();

    /** Tag HEAD; a non-empty message makes an annotated tag */
    CompletableFuture<Void> createTag(String name, String message);

    /** Delete a tag */
    CompletableFuture<Void> deleteTag(String name);

    /** Push a tag to remote */
    CompletableFuture<Void> pushTag(String name);
}
