/*
 * Carries out git operations for an instance by running the git command line in the instance
 * folder, locally or over SSH, and turning its text output into the API's data objects. Every
 * operation goes through runGit, which runs on the shared IO executor and chooses the transport
 * from the type of the instance's backend. Each public method builds an argument array, calls
 * runGit, and then discards the output, returns it raw, or parses it line by line. Several probe
 * methods turn failures into false or empty results rather than failed futures.
 */
package beldavex.rebase.backend.impl.git;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.api.git.GitApi;
import beldavex.rebase.api.git.data.GitFileStatus;
import beldavex.rebase.api.git.data.GitStashEntry;
import beldavex.rebase.api.git.data.GitStatus;
import beldavex.rebase.api.git.data.GitTag;
import beldavex.rebase.api.git.data.GitWorktree;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.impl.LocalBackend;
import beldavex.rebase.backend.impl.SshBackend;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.util.Executors;
import beldavex.rebase.util.ssh.SSHManager;

public class GitBackendImpl implements GitApi {

    private final Instance instance;

    public GitBackendImpl(Instance instance) {
        this.instance = instance;
    }

    /**
     * The exit-code limit is 0, so locally any nonzero exit fails the future.
     */
    private CompletableFuture<String> runGit(String... args) {
        return runGit(0, args);
    }

    /** Runs git in the instance folder; a local exit code above {@code maxOkExit} fails with git's message. */
    private CompletableFuture<String> runGit(int maxOkExit, String... args) {
        // Work runs on Executors.IO, so callers never block on the process or the network. Checked
        // exceptions are wrapped in CompletionException, so dependent stages and exceptionally
        // handlers receive the original cause.
        return CompletableFuture.supplyAsync(() -> {
            ServerBackend backend = instance.getBackend();
            try {
                if (backend instanceof SshBackend) {
                    // Access the backend's SSH manager field via reflection
                    java.lang.reflect.Field sshMgrField = SshBackend.class.getDeclaredField("sshManager");
                    sshMgrField.setAccessible(true);
                    SSHManager ssh = (SSHManager) sshMgrField.get(backend);

                    if (!ssh.isConnected()) {
                        ssh.connectSFTPSync();
                    }

                    String path = instance.getPath();
                    String command = buildRemoteCommand(ssh, args);
                    // The && runs git only if cd into the quoted instance path succeeds. maxOkExit
                    // is not consulted on this path; success and output are whatever
                    // runRemoteCommandWithOutput reports.
                    String fullCmd = "cd " + ssh.shQuote(path) + " && " + command;
                    return ssh.runRemoteCommandWithOutput(fullCmd);
                } else if (backend instanceof LocalBackend) {
                    // No shell is involved locally: git is found on PATH, and each argument is
                    // passed to it as it is, so no quoting is needed.
                    List<String> cmdList = new ArrayList<>();
                    cmdList.add("git");
                    cmdList.addAll(Arrays.asList(args));
                    ProcessBuilder pb = new ProcessBuilder(cmdList);
                    pb.directory(new File(instance.getPath()));
                    Process p = pb.start();
                    // stderr is drained on another thread while stdout is read here. Otherwise a
                    // process that fills the stderr pipe could stall before stdout reaches its
                    // end.
                    CompletableFuture<String> errorFuture = CompletableFuture.supplyAsync(() -> {
                        try {
                            return new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
                        } catch (java.io.IOException ex) {
                            throw new java.io.UncheckedIOException(ex);
                        }
                    });
                    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    String error = errorFuture.join();
                    // waitFor is called only after both streams have been read to the end.
                    int exitCode = p.waitFor();
                    // For example, git diff --no-index exits 1 when the files differ. With
                    // maxOkExit 1 that still succeeds, while exit 2 fails. The error message
                    // prefers stderr and falls back to stdout.
                    if (exitCode > maxOkExit) {
                        throw new RuntimeException(error.isBlank() ? output.trim() : error.trim());
                    }
                    // Trimming also strips leading whitespace from the first line, which
                    // getBranches has to allow for.
                    return output.trim();
                } else {
                    throw new UnsupportedOperationException("Git not supported on this backend type.");
                }
            } catch (Exception e) {
                throw new java.util.concurrent.CompletionException(e);
            }
        }, Executors.IO);
    }

    /**
     * Each argument is quoted separately, so commit messages and paths with spaces or shell
     * characters stay single arguments on the remote shell.
     */
    private String buildRemoteCommand(SSHManager ssh, String... args) {
        StringBuilder builder = new StringBuilder("git");
        for (String arg : args) {
            builder.append(' ').append(ssh.shQuote(arg));
        }
        return builder.toString();
    }

    @Override
    public CompletableFuture<Boolean> isGitInstalled() {
        // Any failure, including git being absent, gives false rather than an exception.
        return runGit("--version").thenApply(s -> s.contains("git version")).exceptionally(e -> false);
    }

    @Override
    public CompletableFuture<Boolean> isGitRepo() {
        // Inside a work tree git prints "true". Elsewhere it exits nonzero, and exceptionally
        // turns that into false.
        return runGit("rev-parse", "--is-inside-work-tree")
                .thenApply(s -> s.trim().equals("true"))
                .exceptionally(e -> false);
    }

    @Override
    public CompletableFuture<Void> init() {
        return runGit("init").thenApply(s -> null);
    }

    @Override
    public CompletableFuture<GitStatus> getStatus() {
        // -b adds a header line such as "## main...origin/main [ahead 2, behind 1]" before the "XY
        // path" entries. Without a header the branch stays "HEAD", upstream null and both counts
        // 0.
        return runGit("status", "--porcelain=v1", "-b").thenApply(output -> {
            String[] lines = output.split("\n");
            String branch = "HEAD";
            String upstream = null;
            int ahead = 0;
            int behind = 0;
            List<GitFileStatus> files = new ArrayList<>();

            for (String line : lines) {
                if (line.isEmpty()) {
                    continue;
                }

                if (line.startsWith("##")) {
                    // substring(3) drops "## ". A fresh repository's header "## No commits yet on
                    // main" becomes "main".
                    String branchInfo = line.substring(3).trim().replaceFirst("^No commits yet on ", "");
                    if (branchInfo.contains("...")) {
                        // Worked trace: "main...origin/main [ahead 2, behind 1]" gives branch
                        // "main" and rest "origin/main [ahead 2, behind 1]". The space splits off
                        // upstream "origin/main". The brackets are removed, and "ahead 2" and
                        // "behind 1" set ahead 2 and behind 1.
                        String[] parts = branchInfo.split("\\.\\.\\.");
                        branch = parts[0];
                        if (parts.length > 1) {
                            String rest = parts[1];
                            int spaceIdx = rest.indexOf(' ');
                            if (spaceIdx > 0) {
                                upstream = rest.substring(0, spaceIdx);
                                String counts = rest.substring(spaceIdx + 1);
                                if (counts.contains("[")) {
                                    // This assumes the count text both starts with '[' and ends
                                    // with ']'.
                                    counts = counts.substring(1, counts.length() - 1); // strip []
                                    for (String c : counts.split(", ")) {
                                        if (c.startsWith("ahead")) {
                                            ahead = Integer.parseInt(c.split(" ")[1]);
                                        }

                                        if (c.startsWith("behind")) {
                                            behind = Integer.parseInt(c.split(" ")[1]);
                                        }
                                    }
                                }
                            } else {
                                // With no space there are no counts: "main...origin/main" only
                                // sets upstream "origin/main".
                                upstream = rest;
                            }
                        }
                    } else {
                        // Without "..." there is no upstream, so the whole header text becomes the
                        // branch name.
                        branch = branchInfo;
                    }
                } else if (line.length() > 2) {
                    char x = line.charAt(0);
                    char y = line.charAt(1);
                    // The first two chars are the index and work-tree status, and the path starts
                    // after the following space. For example, " M src/a.txt" gives x ' ', y 'M'
                    // and path "src/a.txt".
                    String path = line.substring(3);
                    String orig = null;

                    // Renames and copies appear as "old -> new": orig gets the old path and path
                    // gets the new one. Double quotes that git puts around unusual names are
                    // removed, but nothing inside them is unescaped.
                    if (path.contains(" -> ")) {
                        String[] p = path.split(" -> ");
                        orig = p[0].replace("\"", "");
                        path = p[1].replace("\"", "");
                    } else {
                        path = path.replace("\"", "");
                    }

                    files.add(new GitFileStatus(
                            path,
                            GitFileStatus.Status.fromChar(x),
                            GitFileStatus.Status.fromChar(y),
                            orig
                    ));
                }
            }

            return new GitStatus(branch, upstream, ahead, behind, files);
        });
    }

    @Override
    public CompletableFuture<Void> add(List<String> files) {
        // An empty list finishes at once without running git; reset below does the same.
        if (files.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        List<String> args = new ArrayList<>();
        args.add("add");
        // "--" makes git treat every following entry as a path, even one starting with '-'.
        args.add("--");
        args.addAll(files);
        return runGit(args.toArray(String[]::new)).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> reset(List<String> files) {
        if (files.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        List<String> args = new ArrayList<>();
        args.add("reset");
        // reset HEAD -- paths unstages those paths and leaves the working tree as it is.
        args.add("HEAD");
        args.add("--");
        args.addAll(files);
        return runGit(args.toArray(String[]::new)).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> commit(String message) {
        return runGit("commit", "-m", message).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<java.util.List<beldavex.rebase.api.git.data.GitCommit>> getLog(int max, String branch) {
        // Format: Hash|Short|Parents|Author|Email|Time|Subject
        String format = "%H|%h|%P|%an|%ae|%at|%s";
        // A branch without commits yet has no history (git log would fail on it)
        CompletableFuture<Boolean> hasCommits = branch != null ? CompletableFuture.completedFuture(true)
                : runGit("rev-parse", "--verify", "-q", "HEAD").handle((s, e) -> e == null);
        // max limits the number of commits. An explicit branch is logged as given, otherwise HEAD.
        // When HEAD cannot be verified, an empty string stands in for the log, and the parser
        // returns an empty list.
        return hasCommits.thenCompose(has -> has ? runGit("log", "-n", String.valueOf(max), "--pretty=format:" + format, branch != null ? branch : "HEAD")
                        : CompletableFuture.completedFuture(""))
                .thenApply(output -> {
                    java.util.List<beldavex.rebase.api.git.data.GitCommit> commits = new ArrayList<>();
                    if (output.isEmpty()) {
                        return commits;
                    }

                    for (String line : output.split("\n")) {
                        // Limit the split so a '|' inside the subject stays part of it
                        String[] parts = line.split("\\|", 7);
                        if (parts.length >= 7) {
                            // A root commit has an empty parent field. A merge lists several
                            // hashes separated by spaces, for example "a1 b2" gives two parents.
                            java.util.List<String> parents = parts[2].isEmpty() ? java.util.List.of() : java.util.Arrays.asList(parts[2].split(" "));
                            try {
                                // %at is the author time in Unix seconds. A line that fails to
                                // parse, or has fewer than seven fields, is skipped.
                                java.time.Instant time = java.time.Instant.ofEpochSecond(Long.parseLong(parts[5]));
                                commits.add(new beldavex.rebase.api.git.data.GitCommit(
                                        parts[0],
                                        parts[1],
                                        parents,
                                        parts[3],
                                        parts[4],
                                        time,
                                        parts[6],
                                        ""
                                ));
                            } catch (Exception ignored) {
                                // Ignore malformed commit lines.
                            }
                        }
                    }

                    return commits;
                });
    }

    @Override
    public CompletableFuture<List<String>> getCommitFiles(String hash) {
        // --pretty= with an empty format suppresses the commit header, so only the changed paths
        // remain, one per line. Blank lines are dropped.
        return runGit("show", "--pretty=", "--name-only", hash).thenApply(output -> {
            List<String> files = new ArrayList<>();
            if (output == null || output.isEmpty()) return files;
            for (String line : output.split("\n")) {
                if (!line.trim().isEmpty()) {
                    files.add(line.trim());
                }
            }
            return files;
        });
    }

    @Override
    public CompletableFuture<java.util.List<beldavex.rebase.api.git.data.GitBranch>> getBranches() {
        // Each line looks like "* name hash [upstream] subject". Only the first token and the '*'
        // marker are used. A '+' marker, a branch checked out in another worktree, does not count
        // as current.
        return runGit("branch", "-vv").thenApply(output -> {
            java.util.List<beldavex.rebase.api.git.data.GitBranch> branches = new ArrayList<>();
            for (String line : output.split("\n")) {
                if (line.isEmpty()) continue;
                boolean current = line.startsWith("*");
                // The output is trimmed, so the first line may have lost its two-character marker column
                String trimmed = line.replaceFirst("^[*+]?\\s*", "");
                String[] parts = trimmed.split("\\s+");
                String name = parts[0];
                branches.add(new beldavex.rebase.api.git.data.GitBranch(
                        name,
                        current,
                        false, // We are not fully parsing remote tracking here
                        null
                ));
            }
            return branches;
        });
    }

    @Override
    public CompletableFuture<Void> checkout(String branch) {
        return runGit("checkout", branch).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> createBranch(String name) {
        // checkout -b creates the branch from the current HEAD and switches to it in one step.
        return runGit("checkout", "-b", name).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> deleteBranch(String name) {
        // -D deletes the branch even if it is not merged.
        return runGit("branch", "-D", name).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> pull() {
        return runGit("pull").thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> push() {
        // A branch without an upstream is pushed to the same name on the remote and tracks it from then on
        return runGit("-c", "push.autoSetupRemote=true", "push").thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> fetch() {
        return runGit("fetch").thenApply(s -> null);
    }

    @Override
    public CompletableFuture<String> diff(String file) {
        // Untracked files, and every file before the first commit, have no HEAD side: they are shown against nothing
        return runGit("diff", "HEAD", "--", file).exceptionally(e -> "")
                .thenCompose(d -> d.isEmpty() ? runGit(1, "diff", "--no-index", "--", "/dev/null", file) : CompletableFuture.completedFuture(d));
    }

    @Override
    public CompletableFuture<String> diff(String hash, String file) {
        // show prints the commit header followed by the patch of the given file only.
        return runGit("show", hash, "--", file);
    }

    @Override
    public CompletableFuture<Void> clone(String url) {
        // The clone target is "." so the repository lands directly in the instance folder; git
        // refuses a target directory that is not empty.
        return runGit("clone", url, ".").thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> addRemote(String name, String url) {
        return runGit("remote", "add", name, url).thenApply(s -> null);
    }

    // Stash operations
    @Override
    public CompletableFuture<Void> stash() {
        return runGit("stash").thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> popStash() {
        return runGit("stash", "pop").thenApply(s -> null);
    }

    @Override
    public CompletableFuture<List<GitStashEntry>> listStash() {
        // Lines look like "stash@{0}: On main: msg" or "stash@{1}: WIP on main: abc subject". The
        // first split gives "stash@{0}" and the rest. The index comes from removing "stash@{" and
        // "}". A second split gives the branch, with its "On " or "WIP on " prefix removed, and
        // the message. Malformed lines are skipped.
        return runGit("stash", "list").thenApply(output -> {
            List<GitStashEntry> entries = new ArrayList<>();
            if (output == null || output.isEmpty()) return entries;
            
            for (String line : output.split("\n")) {
                if (line.isEmpty()) continue;
                // Format: stash@{0}: On branch-name: message
                try {
                    String[] parts = line.split(":", 2);
                    if (parts.length >= 2) {
                        String indexPart = parts[0].trim();
                        int index = Integer.parseInt(indexPart.split(":")[0].replace("stash@{", "").replace("}", ""));
                        String rest = parts[1].trim();
                        String[] restParts = rest.split(":", 2);
                        String branch = "unknown";
                        String message = "";
                        if (restParts.length >= 2) {
                            branch = restParts[0].trim().replaceFirst("^(WIP on|On) ", "");
                            message = restParts[1].trim();
                        } else {
                            // Without a second colon the branch stays "unknown" and the whole rest
                            // becomes the message.
                            message = rest;
                        }
                        entries.add(new GitStashEntry(
                                index,
                                message,
                                branch,
                                java.time.Instant.now(),
                                ""
                        ));
                    }
                } catch (Exception ignored) {
                    // Ignore malformed lines
                }
            }
            return entries;
        });
    }

    @Override
    public CompletableFuture<Void> dropStash(int index) {
        // The stash@{n} form targets one entry. After a drop, git renumbers the later entries, so
        // indexes from an earlier listStash may be out of date.
        return runGit("stash", "drop", "stash@{" + index + "}").thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> applyStash(int index) {
        return runGit("stash", "apply", "stash@{" + index + "}").thenApply(s -> null);
    }

    // Worktree operations
    @Override
    public CompletableFuture<List<GitWorktree>> listWorktrees() {
        // Porcelain output is a block per worktree: "worktree <path>", then "HEAD <sha>", and
        // either "branch refs/heads/x", "bare" or "detached". Each new "worktree" line stores the
        // record before it, and the last record is stored after the loop. A detached worktree
        // keeps the branch "".
        return runGit("worktree", "list", "--porcelain").thenApply(output -> {
            List<GitWorktree> worktrees = new ArrayList<>();
            if (output == null || output.isEmpty()) return worktrees;
            
            String[] lines = output.split("\n");
            String path = "";
            String branch = "";
            String commit = "";
            boolean isBare = false;
            
            for (String line : lines) {
                if (line.startsWith("worktree ")) {
                    if (!path.isEmpty()) {
                        worktrees.add(new GitWorktree(path, branch, commit, isBare));
                    }
                    // 9 is the length of "worktree "; the 5 and 7 below are the lengths of "HEAD "
                    // and "branch ".
                    path = line.substring(9).trim();
                    branch = "";
                    commit = "";
                    isBare = false;
                } else if (line.startsWith("HEAD ")) {
                    commit = line.substring(5).trim();
                } else if (line.startsWith("branch ")) {
                    branch = line.substring(7).trim();
                    if (branch.startsWith("refs/heads/")) {
                        // "refs/heads/feature" becomes "feature"; 11 is the length of
                        // "refs/heads/".
                        branch = branch.substring(11);
                    }
                } else if (line.equals("bare")) {
                    isBare = true;
                }
            }
            if (!path.isEmpty()) {
                worktrees.add(new GitWorktree(path, branch, commit, isBare));
            }
            return worktrees;
        });
    }

    @Override
    public CompletableFuture<Void> addWorktree(String path, String branch) {
        return runGit("worktree", "add", path, branch).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> removeWorktree(String path) {
        return runGit("worktree", "remove", path).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> pruneWorktrees() {
        return runGit("worktree", "prune").thenApply(s -> null);
    }

    // Bisect operations
    @Override
    public CompletableFuture<String> bisectStart() {
        // The bisect methods return git's text output as it is, for the caller to show.
        return runGit("bisect", "start");
    }

    @Override
    public CompletableFuture<String> bisectGood(String commit) {
        // Without a commit git marks the current checkout; the same holds for bisectBad.
        String[] args = commit == null 
            ? new String[]{"bisect", "good"}
            : new String[]{"bisect", "good", commit};
        return runGit(args);
    }

    @Override
    public CompletableFuture<String> bisectBad(String commit) {
        String[] args = commit == null 
            ? new String[]{"bisect", "bad"}
            : new String[]{"bisect", "bad", commit};
        return runGit(args);
    }

    @Override
    public CompletableFuture<String> bisectReset() {
        return runGit("bisect", "reset");
    }

    @Override
    public CompletableFuture<Boolean> bisectIsActive() {
        // git has no "bisect status"; "bisect log" fails with "We are not bisecting." outside a session
        return runGit("bisect", "log")
                .thenApply(output -> !output.contains("We are not bisecting"))
                .exceptionally(e -> false);
    }

    // Tag operations
    @Override
    public CompletableFuture<List<GitTag>> listTags() {
        // Each line is "name|objectname|unix-seconds". For example, "v1|abc|1000" gives the tag
        // "v1" on "abc" at second 1000 of the epoch. Lines with fewer than three fields, or an
        // unparsable time, are skipped.
        return runGit("tag", "-n99", "--format=%(refname:short)|%(objectname)|%(creatordate:unix)")
                .thenApply(output -> {
                    List<GitTag> tags = new ArrayList<>();
                    if (output == null || output.isEmpty()) return tags;
                    
                    for (String line : output.split("\n")) {
                        if (line.isEmpty()) continue;
                        String[] parts = line.split("\\|");
                        if (parts.length >= 3) {
                            try {
                                long epoch = Long.parseLong(parts[2].trim());
                                java.time.Instant timestamp = java.time.Instant.ofEpochSecond(epoch);
                                tags.add(new GitTag(
                                        parts[0].trim(),
                                        parts[1].trim(),
                                        timestamp
                                ));
                            } catch (Exception ignored) {
                                // Ignore malformed tag entries
                            }
                        }
                    }
                    return tags;
                });
    }

    @Override
    public CompletableFuture<Void> createTag(String name, String message) {
        // A null or empty message makes a lightweight tag; otherwise an annotated tag is created
        // with -a and -m.
        String[] args = (message == null || message.isEmpty())
            ? new String[]{"tag", name}
            : new String[]{"tag", "-a", name, "-m", message};
        return runGit(args).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> deleteTag(String name) {
        return runGit("tag", "-d", name).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> pushTag(String name) {
        // Tags are always pushed to the remote named origin, whatever upstream the branch tracks.
        return runGit("push", "origin", name).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> merge(String branch) {
        return runGit("merge", branch).thenApply(s -> null);
    }

    @Override
    public CompletableFuture<Void> revert(String file) {
        // checkout -- file restores the file from the index. Unstaged changes are lost, while
        // staged changes stay.
        return runGit("checkout", "--", file).thenApply(s -> null);
    }
}
