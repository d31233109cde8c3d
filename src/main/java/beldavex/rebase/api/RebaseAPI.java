/*
 * Defines what UI code can do with an instance's files, console and server launch, independent of
 * where the files live. Every file operation returns a CompletableFuture, so callers either chain
 * on it or wait; only canUndo and getInitialDirectory answer directly, and createTtyConnector may
 * throw. Copy, move, delete, upload and download act on lists of paths in one call.
 */
package beldavex.rebase.api;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceState;

/** File, terminal and launch operations on an instance's files, whatever backend holds them. */
public interface RebaseAPI {
    /**
     * The listing entries are FileEntry values, declared below.
     */
    CompletableFuture<List<FileEntry>> listDirectory(Path path);

    CompletableFuture<Void> copy(List<Path> sources, Path destination);

    CompletableFuture<Void> move(List<Path> sources, Path destination);

    CompletableFuture<Void> delete(List<Path> paths);

    CompletableFuture<Void> rename(Path oldPath, Path newPath);

    CompletableFuture<Void> createFile(Path path);

    CompletableFuture<Void> createDirectory(Path path);

    CompletableFuture<Void> upload(List<Path> localPaths, Path remotePath);

    CompletableFuture<Void> download(List<Path> remotePaths, Path localPath);

    CompletableFuture<String> readFile(Path path);

    CompletableFuture<Void> writeFile(Path path, String content);

    CompletableFuture<Boolean> fileExists(Path path);

    /**
     * Answers synchronously, unlike undo, which runs asynchronously.
     */
    boolean canUndo();

    CompletableFuture<Void> undo();

    /** A terminal connector (a JediTerm TtyConnector) attached to the instance's console. */
    Object createTtyConnector(Instance instance, int columns, int rows, Consumer<String> outputConsumer,
                              Consumer<InstanceState> stateConsumer) throws Exception;

    CompletableFuture<String> launchServer(Instance instance);

    String getInitialDirectory(Instance instance);

    /** An entry of a directory listing. */
    class FileEntry {
        public final Path path;
        public final boolean isDirectory;
        public final String size;
        public final String created;
        public final String displayName;

        public FileEntry(Path path, boolean isDirectory, String size, String created, String displayName) {
            this.path = path;
            this.isDirectory = isDirectory;
            this.size = size;
            this.created = created;
            this.displayName = displayName;
        }
    }
}
