/*
 * Runs GitBackendImpl against the real git executable, in a fresh repository created through the
 * backend's own init inside a JUnit temporary folder for each test. Every backend call returns a
 * future that is joined at once, so the steps of a test run strictly in order and each assertion
 * sees the effect of the one before. Results are checked through the backend's own getters
 * (status, log, branches, stash, tags, worktrees). The run helper calls git directly for setup the
 * backend does not offer, such as config and bare repositories, and as an independent check of
 * what the backend reports.
 */
package beldavex.rebase.backend.impl.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.api.git.data.GitBranch;
import beldavex.rebase.api.git.data.GitCommit;
import beldavex.rebase.api.git.data.GitFileStatus;
import beldavex.rebase.api.git.data.GitFileStatus.Status;
import beldavex.rebase.api.git.data.GitStatus;
import beldavex.rebase.api.git.data.GitTag;
import beldavex.rebase.backend.BackendFactory;
import beldavex.rebase.backend.impl.LocalBackend;
import beldavex.rebase.instance.Instance;

/** GitBackendImpl on the real git, in a temporary instance folder with its own identity. */
class GitBackendImplTest {

    @TempDir
    Path dir;
    private GitBackendImpl git;

    @BeforeAll
    static void registerLocalBackend() {
        // Registered once for the whole class, before any GitBackendImpl is built in the per-test
        // setup.
        BackendFactory.register("LOCAL", LocalBackend::new);
    }

    @BeforeEach
    void initRepository() throws Exception {
        // The server subfolder is both the instance folder and the repository root; write() and
        // the file assertions resolve paths against it.
        git = backend(dir.resolve("server"));
        assertFalse(git.isGitRepo().join());
        git.init().join();
        assertTrue(git.isGitRepo().join());
        // Set after init because a plain git config writes into the repository's own config, which
        // only exists once init has run; without it commits would depend on the machine's global
        // identity.
        identity(dir.resolve("server"));
    }

    @Test
    void statusStagingAndCommit() throws Exception {
        write("a.txt", "one\n");
        write("b.txt", "bee\n");
        assertTrue(git.getLog(10, null).join().isEmpty(), "a branch without commits has no history");
        // Compared with git's own answer so the test holds whatever default branch name the
        // machine is configured with.
        assertEquals(run(dir.resolve("server"), "git", "symbolic-ref", "--short", "HEAD").trim(), git.getStatus().join().branch());
        // A new file that was never staged reports UNTRACKED in both the index and the work-tree
        // columns.
        assertEquals(Status.UNTRACKED, file(git.getStatus().join(), "a.txt").indexStatus());
        assertEquals(Status.UNTRACKED, file(git.getStatus().join(), "a.txt").workTreeStatus());

        git.add(List.of("a.txt", "b.txt")).join();
        assertEquals(Status.ADDED, file(git.getStatus().join(), "a.txt").indexStatus());
        // Unstaging a file that was never committed takes it back to UNTRACKED rather than to some
        // other state.
        git.reset(List.of("b.txt")).join();
        assertEquals(Status.UNTRACKED, file(git.getStatus().join(), "b.txt").indexStatus());

        git.add(List.of("b.txt")).join();
        // The subject contains a '|' to check that it survives the backend's log parsing whole.
        git.commit("First | with a bar").join();
        GitStatus clean = git.getStatus().join();
        assertTrue(clean.files().isEmpty());
        List<GitCommit> log = git.getLog(10, null).join();
        assertEquals(1, log.size());
        assertEquals("First | with a bar", log.get(0).subject());
        // The author name comes from the repository-local identity set up in initRepository.
        assertEquals("Test", log.get(0).authorName());
        assertEquals(List.of("a.txt", "b.txt"), git.getCommitFiles(log.get(0).hash()).join());

        write("a.txt", "two\n");
        Files.delete(dir.resolve("server/b.txt"));
        GitStatus changed = git.getStatus().join();
        // Editing a committed file without staging it leaves the index column UNMODIFIED and marks
        // only the work tree.
        assertEquals(Status.UNMODIFIED, file(changed, "a.txt").indexStatus());
        assertEquals(Status.MODIFIED, file(changed, "a.txt").workTreeStatus());
        assertEquals(Status.DELETED, file(changed, "b.txt").workTreeStatus());
        git.add(List.of("a.txt")).join();
        assertEquals(Status.MODIFIED, file(git.getStatus().join(), "a.txt").indexStatus());

        // Revert brings the deleted file back from the last commit.
        git.revert("b.txt").join();
        assertTrue(Files.exists(dir.resolve("server/b.txt")));
    }

    @Test
    void diffOfWorkingTreeUntrackedFileAndCommit() throws Exception {
        write("new.txt", "fresh\n");
        // An untracked file diffs as all added lines even while the branch has no commit yet.
        assertTrue(git.diff("new.txt").join().contains("+fresh"), "before the first commit a file is shown as added");
        commitAll("one");
        write("new.txt", "changed\n");
        String diff = git.diff("new.txt").join();
        assertTrue(diff.contains("-fresh") && diff.contains("+changed"), diff);
        write("other.txt", "untracked\n");
        assertTrue(git.diff("other.txt").join().contains("+untracked"));

        commitAll("two");
        // The newest commit is "two", which changed new.txt from "fresh" to "changed", so the diff
        // for that commit must show both sides.
        String shown = git.diff(git.getLog(1, null).join().get(0).hash(), "new.txt").join();
        assertTrue(shown.contains("-fresh") && shown.contains("+changed"), shown);
    }

    @Test
    void branchesCreateCheckoutDelete() throws Exception {
        write("a.txt", "one\n");
        commitAll("one");
        // Taken from status so the test does not depend on the default branch name.
        String main = git.getStatus().join().branch();

        // createBranch also switches to the new branch, as the next assertion requires.
        git.createBranch("feature").join();
        assertEquals("feature", current());
        git.checkout(main).join();
        assertEquals(main, current());
        // Both lists are sorted so the order getBranches returns does not matter.
        assertEquals(List.of("feature", main).stream().sorted().toList(),
                git.getBranches().join().stream().map(GitBranch::name).sorted().toList());
        git.deleteBranch("feature").join();
        assertEquals(List.of(main), git.getBranches().join().stream().map(GitBranch::name).toList());
    }

    @Test
    void pushFetchAndPullWithALocalBareRemote() throws Exception {
        Path bare = dir.resolve("remote.git");
        // A bare repository inside the temporary folder serves as the remote; its path is used as
        // the URL.
        run(dir, "git", "init", "-q", "--bare", bare.toString());
        write("a.txt", "one\n");
        commitAll("one");
        git.addRemote("origin", bare.toString()).join();
        // Push without arguments on a branch with no upstream, after which status must report
        // origin/<branch> as the upstream.
        git.push().join();
        String branch = git.getStatus().join().branch();
        assertEquals("origin/" + branch, git.getStatus().join().upstream(), "push sets the upstream");
        // rev-parse inside the bare repository confirms the branch actually arrived there.
        assertFalse(run(bare, "git", "rev-parse", branch).isBlank());

        Path otherDir = dir.resolve("other");
        Files.createDirectories(otherDir);
        GitBackendImpl other = backend(otherDir);
        other.clone(bare.toString()).join();
        // The identity is set only after the clone, since the clone is what creates the repository
        // in otherDir.
        identity(otherDir);
        Files.writeString(otherDir.resolve("a.txt"), "two\n");
        other.add(List.of("a.txt")).join();
        other.commit("from the clone").join();
        other.push().join();

        git.fetch().join();
        // The single commit pushed from the clone shows up as one commit behind once fetched,
        // before anything is merged.
        assertEquals(1, git.getStatus().join().behind());
        git.pull().join();
        assertEquals("from the clone", git.getLog(1, null).join().get(0).subject());
        assertEquals("two\n", Files.readString(dir.resolve("server/a.txt")));
    }

    @Test
    void stashAndTags() throws Exception {
        write("a.txt", "one\n");
        commitAll("one");
        String branch = git.getStatus().join().branch();

        write("a.txt", "work in progress\n");
        // Stashing the only change leaves a clean status.
        git.stash().join();
        assertTrue(git.getStatus().join().files().isEmpty());
        assertEquals(1, git.listStash().join().size());
        assertEquals(branch, git.listStash().join().get(0).branch());
        // Index 0 is the only entry here; the explicit drop afterwards is what empties the list.
        git.applyStash(0).join();
        assertEquals("work in progress\n", Files.readString(dir.resolve("server/a.txt")));
        git.dropStash(0).join();
        assertTrue(git.listStash().join().isEmpty());

        // One tag with an empty message and one with text; both must report a timestamp after the
        // epoch.
        git.createTag("v1", "").join();
        git.createTag("v2", "annotated release").join();
        List<GitTag> tags = git.listTags().join();
        assertEquals(List.of("v1", "v2"), tags.stream().map(GitTag::name).toList());
        assertTrue(tags.stream().allMatch(t -> t.timestamp().getEpochSecond() > 0));
        git.deleteTag("v1").join();
        assertEquals(List.of("v2"), git.listTags().join().stream().map(GitTag::name).toList());
    }

    @Test
    void worktreesAndBisect() throws Exception {
        write("a.txt", "one\n");
        commitAll("one");
        git.createBranch("side").join();
        // Switches back to the other branch, because git refuses to add a worktree for a branch
        // already checked out in the main one.
        git.checkout(git.getBranches().join().stream().filter(b -> !b.name().equals("side")).findFirst().orElseThrow().name()).join();

        // The relative path is resolved from the repository folder, so the worktree sits beside it
        // in the temporary folder.
        git.addWorktree("../wt", "side").join();
        assertEquals(2, git.listWorktrees().join().size());
        // The main worktree is listed first, so the added one is at index 1.
        assertEquals("side", git.listWorktrees().join().get(1).branch());
        git.removeWorktree("../wt").join();
        assertEquals(1, git.listWorktrees().join().size());

        assertFalse(git.bisectIsActive().join());
        // Starting bisect without good or bad commits is enough to make it count as active.
        git.bisectStart().join();
        assertTrue(git.bisectIsActive().join());
        git.bisectReset().join();
        assertFalse(git.bisectIsActive().join());
    }

    @Test
    void addingManyFilesThatGitWarnsAboutDoesNotHang() throws Exception {
        // With autocrlf on, git writes a warning to stderr for each LF file it stages.
        run(dir.resolve("server"), "git", "config", "core.autocrlf", "true");
        List<String> files = new ArrayList<>();
        for (int i = 0; i < 650; i++) {
            files.add("f" + i + ".txt");
            write("f" + i + ".txt", "line\n");
        }
        // each file gets a ~100-byte LF-to-CRLF warning on stderr: 65 KB in all, more than the pipe holds
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> git.add(files).join());
        assertEquals(Status.ADDED, file(git.getStatus().join(), "f649.txt").indexStatus());
    }

    /**
     * Creates the folder first and wraps it in an Instance whose folder is the repository root.
     */
    private GitBackendImpl backend(Path folder) throws IOException {
        Files.createDirectories(folder);
        return new GitBackendImpl(new Instance("Git test", "1.21.4", folder.toString()));
    }

    private void identity(Path repo) throws Exception {
        run(repo, "git", "config", "user.name", "Test");
        run(repo, "git", "config", "user.email", "test@example.com");
    }

    private void write(String name, String text) throws IOException {
        Files.writeString(dir.resolve("server").resolve(name), text);
    }

    /**
     * Stages every path status reports, untracked ones included, then commits them all under one
     * message.
     */
    private void commitAll(String message) {
        List<String> files = new ArrayList<>();
        git.getStatus().join().files().forEach(f -> files.add(f.path()));
        git.add(files).join();
        git.commit(message).join();
    }

    /**
     * Throws NoSuchElementException, failing the test, if no branch is flagged current.
     */
    private String current() {
        return git.getBranches().join().stream().filter(GitBranch::current).findFirst().orElseThrow().name();
    }

    /**
     * Throws NoSuchElementException when status does not list the path, which fails the calling
     * assertion.
     */
    private static GitFileStatus file(GitStatus status, String path) {
        return status.files().stream().filter(f -> f.path().equals(path)).findFirst().orElseThrow();
    }

    private static String run(Path cwd, String... command) throws Exception {
        // stderr is merged into stdout so a single read drains both, and the process cannot block
        // on an unread error pipe; reading all output before waitFor keeps a full pipe from
        // stalling it.
        Process p = new ProcessBuilder(command).directory(cwd.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // A nonzero exit fails the test with git's own output as the message.
        assertEquals(0, p.waitFor(), out);
        return out;
    }
}
