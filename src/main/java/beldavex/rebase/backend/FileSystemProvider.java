package beldavex.rebase.backend;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

/**
 * Defines a universal interface for file and directory manipulation.
 * Implemented by different ServerBackend sources.
 */
public interface FileSystemProvider {

    /**
     * Lists the contents of a directory.
     * @param path Path to the directory.
     * @return A list of file entries (name, size, type, date).
     */
    CompletableFuture<List<FileEntry>> ls(Path path);

    /** Copies files/folders to another directory on the source itself. */
    CompletableFuture<Void> copy(List<Path> sources, Path destination);

    /** Copies files/folders with progress callback (current, total bytes). */
    default CompletableFuture<Void> copy(List<Path> sources, Path destination, BiConsumer<Long, Long> progressCallback) {
        // The default ignores the callback and calls the plain copy, so no progress is reported
        // unless an implementation overrides this.
        return copy(sources, destination);
    }

    /** Moves files/folders to another directory on the source itself. */
    CompletableFuture<Void> move(List<Path> sources, Path destination);

    /** Moves files/folders with progress callback (current, total bytes). */
    default CompletableFuture<Void> move(List<Path> sources, Path destination, BiConsumer<Long, Long> progressCallback) {
        // As with copy, the default drops the callback.
        return move(sources, destination);
    }

    /** Deletes files/folders from the source itself. */
    CompletableFuture<Void> delete(List<Path> paths);

    /** Moves files/folders to trash. */
    default CompletableFuture<Void> deleteToTrash(List<Path> paths) {
        // Returns a failed future instead of throwing, so the UnsupportedOperationException only
        // shows when the future is joined or handled.
        return CompletableFuture.failedFuture(new UnsupportedOperationException("Trash is not supported"));
    }

    /** Reads the content of a file as a string. */
    CompletableFuture<String> read(Path path);

    /** Writes content to a file. */
    CompletableFuture<Void> write(Path path, String content);

    /** Uploads a file from the local machine to the source. */
    CompletableFuture<Void> upload(List<Path> localPaths, Path remotePath);

    /** Uploads a file from the local machine to the source with progress callback. */
    default CompletableFuture<Void> upload(List<Path> localPaths, Path remotePath, BiConsumer<Long, Long> progressCallback) {
        // The default drops the callback, so no progress events are sent.
        return upload(localPaths, remotePath);
    }

    /** Downloads files/folders from the source to the local machine. */
    CompletableFuture<Void> download(List<Path> remotePaths, Path localDestination);

    /** Downloads files/folders from the source to the local machine with progress callback. */
    default CompletableFuture<Void> download(List<Path> remotePaths, Path localDestination, BiConsumer<Long, Long> progressCallback) {
        return download(remotePaths, localDestination);
    }

    /** Downloads files/folders from the source to the local machine with progress callback and cancellation support. */
    default CompletableFuture<Void> download(List<Path> remotePaths, Path localDestination, BiConsumer<Long, Long> progressCallback, BooleanSupplier isCancelled) {
        // The default never checks the cancellation supplier, so the download runs to completion
        // unless an override polls it.
        return download(remotePaths, localDestination, progressCallback);
    }

    /** Renames or moves a single file. */
    CompletableFuture<Void> rename(Path oldPath, Path newPath);

    /** Creates a new empty file here. */
    CompletableFuture<Void> createFile(Path path);

    /** Creates a new directory here. */
    CompletableFuture<Void> createDirectory(Path path);

    /** Sets the executable permission of a file. */
    default CompletableFuture<Void> setExecutable(Path path) {
        // The default reports success without doing anything, so callers cannot tell unsupported
        // from done.
        return CompletableFuture.completedFuture(null);
    }

    /** Checks if the files/folders exist */
    CompletableFuture<Boolean> exists(Path path);

    /**
     * Invalidates the cache for a specific path or all paths.
     * @param path The path to invalidate, or null for all.
     */
    default void invalidateCache(Path path) {
        // No-op by default
    }

    /**
     * Returns implementation specific metadata or capabilities.
     * @param key The metadata key.
     * @return The value or null.
     */
    default String getMetadata(String key) {
        // Null means this implementation has no value for the key.
        return null;
    }

    /**
     * Represents a file, navigable through the UI.
     */
    class FileEntry {
        public Path path;
        public boolean isDirectory;
        /**
         * Size and created are plain strings, so no unit or format is enforced here.
         */
        public String size;
        public String created;
        public String displayName;
        /**
         * The constructor does not set this; every entry starts with an empty map.
         */
        public Map<String, String> metadata = new HashMap<>();

        public FileEntry(Path path, boolean isDirectory, String size, String created, String displayName) {
            this.path = path;
            this.isDirectory = isDirectory;
            this.size = size;
            this.created = created;
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            // UI lists that call toString show displayName, not the path.
            return displayName;
        }
    }


}
