/*
 * Exposes an InstanceApi files API through the FileSystemProvider interface, passing most calls
 * and their futures straight through. Only listing and metadata add logic: ls turns each listed
 * entry into a FileEntry, and getMetadata supplies a fallback type. Because each progress and
 * cancellation overload is forwarded explicitly, the interface's default versions, which drop the
 * callback or cancellation check, are never used here.
 */
package beldavex.rebase.api.unified.adapter;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.backend.FileSystemProvider;

/**
 * Adapts InstanceApi.FilesApi to FileSystemProvider
 */
public class UnifiedFileSystemProvider implements FileSystemProvider {

    /**
     * Set once in the constructor; every method uses it without a null check, so it must be
     * non-null.
     */
    private final InstanceApi.FilesApi filesApi;

    public UnifiedFileSystemProvider(InstanceApi.FilesApi filesApi) {
        this.filesApi = filesApi;
    }

    @Override
    public CompletableFuture<List<FileEntry>> ls(Path path) {
        // Copies each entry's path, directory flag, size, creation time and display name into a
        // new FileEntry, keeping list order; each FileEntry's metadata map starts empty, and an
        // empty listing yields an empty list.
        return filesApi.list(path).thenApply(entries ->
                entries.stream()
                        .map(e -> new FileEntry(e.path(), e.isDirectory(), e.size(), e.created(), e.displayName()))
                        .collect(Collectors.toList())
        );
    }

    @Override
    public CompletableFuture<Void> copy(List<Path> sources, Path destination) {
        return filesApi.copy(sources, destination);
    }

    @Override
    public CompletableFuture<Void> copy(List<Path> sources, Path destination, BiConsumer<Long, Long> progressCallback) {
        // Forwarding the callback here means progress reporting comes from the files API; the
        // interface default would ignore the callback.
        return filesApi.copy(sources, destination, progressCallback);
    }

    @Override
    public CompletableFuture<Void> move(List<Path> sources, Path destination) {
        return filesApi.move(sources, destination);
    }

    @Override
    public CompletableFuture<Void> move(List<Path> sources, Path destination, BiConsumer<Long, Long> progressCallback) {
        return filesApi.move(sources, destination, progressCallback);
    }

    @Override
    public CompletableFuture<Void> delete(List<Path> paths) {
        return filesApi.delete(paths);
    }

    @Override
    public CompletableFuture<Void> deleteToTrash(List<Path> paths) {
        return filesApi.deleteToTrash(paths);
    }

    @Override
    public CompletableFuture<String> read(Path path) {
        return filesApi.read(path);
    }

    @Override
    public CompletableFuture<Void> write(Path path, String content) {
        return filesApi.write(path, content);
    }

    @Override
    public CompletableFuture<Void> upload(List<Path> localPaths, Path remotePath) {
        return filesApi.upload(localPaths, remotePath);
    }

    @Override
    public CompletableFuture<Void> upload(List<Path> localPaths, Path remotePath, BiConsumer<Long, Long> progressCallback) {
        return filesApi.upload(localPaths, remotePath, progressCallback);
    }

    @Override
    public CompletableFuture<Void> download(List<Path> remotePaths, Path localPath) {
        return filesApi.download(remotePaths, localPath);
    }

    @Override
    public CompletableFuture<Void> download(List<Path> remotePaths, Path localPath, BiConsumer<Long, Long> progressCallback) {
        return filesApi.download(remotePaths, localPath, progressCallback);
    }

    @Override
    public CompletableFuture<Void> download(List<Path> remotePaths, Path localPath, BiConsumer<Long, Long> progressCallback, BooleanSupplier isCancelled) {
        // Passes the cancellation check along with the callback, rather than using the interface
        // default, which discards the check.
        return filesApi.download(remotePaths, localPath, progressCallback, isCancelled);
    }

    @Override
    public CompletableFuture<Void> rename(Path oldPath, Path newPath) {
        return filesApi.rename(oldPath, newPath);
    }

    @Override
    public CompletableFuture<Void> createFile(Path path) {
        return filesApi.createFile(path);
    }

    @Override
    public CompletableFuture<Void> createDirectory(Path path) {
        return filesApi.createDirectory(path);
    }

    @Override
    public CompletableFuture<Boolean> exists(Path path) {
        return filesApi.exists(path);
    }

    @Override
    public String getMetadata(String key) {
        // A non-null value from the files API always wins; only when it returns null does the key
        // "type" in any case, such as "Type", resolve to "UNIFIED", and every other key stays
        // null.
        String meta = filesApi.getMetadata(key);
        if (meta != null) return meta;
        if ("type".equalsIgnoreCase(key)) return "UNIFIED";
        return null;
    }
}
