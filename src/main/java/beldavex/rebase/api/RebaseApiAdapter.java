/*
 * Implements RebaseAPI by forwarding every file call to the files() view of an InstanceApi and the
 * terminal and server-launch calls to its console() view. listDirectory is the only method that
 * reshapes data; it copies each listing entry into this API's FileEntry type. Undo is reported as
 * unavailable, and the starting directory comes from the instance passed in by the caller.
 */
package beldavex.rebase.api;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceState;

/**
 * Adapter that exposes the RebaseAPI surface while routing file/terminal operations through InstanceApi.
 */
public class RebaseApiAdapter implements RebaseAPI {

    /**
     * Every file and console operation goes through files() or console() on this object, so the
     * adapter holds no file or process state of its own.
     */
    private final InstanceApi api;
    /**
     * The instance this adapter was built for; the factory passes null here when it had no
     * instance.
     */
    private final Instance instance;

    public RebaseApiAdapter(InstanceApi api, Instance instance) {
        this.api = api;
        this.instance = instance;
    }

    @Override
    public CompletableFuture<List<FileEntry>> listDirectory(Path path) {
        // Copies each entry field by field, in the same order of path, directory flag, size,
        // creation value and display name. thenApply means a failed listing fails the returned
        // future without running the mapping.
        return api.files().list(path).thenApply(entries -> entries.stream()
                .map(e -> new FileEntry(e.path(), e.isDirectory(), e.size(), e.created(), e.displayName()))
                .collect(Collectors.toList()));
    }

    @Override
    public CompletableFuture<Void> copy(List<Path> sources, Path destination) {
        return api.files().copy(sources, destination);
    }

    @Override
    public CompletableFuture<Void> move(List<Path> sources, Path destination) {
        return api.files().move(sources, destination);
    }

    @Override
    public CompletableFuture<Void> delete(List<Path> paths) {
        return api.files().delete(paths);
    }

    @Override
    public CompletableFuture<Void> rename(Path oldPath, Path newPath) {
        return api.files().rename(oldPath, newPath);
    }

    @Override
    public CompletableFuture<Void> createFile(Path path) {
        return api.files().createFile(path);
    }

    @Override
    public CompletableFuture<Void> createDirectory(Path path) {
        return api.files().createDirectory(path);
    }

    @Override
    public CompletableFuture<Void> upload(List<Path> localPaths, Path remotePath) {
        return api.files().upload(localPaths, remotePath);
    }

    @Override
    public CompletableFuture<Void> download(List<Path> remotePaths, Path localPath) {
        return api.files().download(remotePaths, localPath);
    }

    @Override
    public CompletableFuture<String> readFile(Path path) {
        return api.files().read(path);
    }

    @Override
    public CompletableFuture<Void> writeFile(Path path, String content) {
        return api.files().write(path, content);
    }

    @Override
    public CompletableFuture<Boolean> fileExists(Path path) {
        return api.files().exists(path);
    }

    @Override
    public boolean canUndo() {
        return false;
    }

    @Override
    public CompletableFuture<Void> undo() {
        // Returns an already-failed future rather than throwing, so the error reaches the caller
        // through the future's exceptional completion.
        return CompletableFuture.failedFuture(new UnsupportedOperationException("Undo not supported in unified API adapter"));
    }

    @Override
    public Object createTtyConnector(Instance instance, int columns, int rows, Consumer<String> outputConsumer, Consumer<InstanceState> stateConsumer) throws Exception {
        // The instance argument is not used; the console view of the wrapped InstanceApi decides
        // what gets attached, and its result is returned unchanged as the connector.
        return api.console().attach(columns, rows, outputConsumer, stateConsumer);
    }

    @Override
    public CompletableFuture<String> launchServer(Instance instance) {
        // As with the connector, the server started is the one behind the wrapped console view,
        // not the instance argument.
        return api.console().startServer();
    }

    @Override
    public String getInitialDirectory(Instance instance) {
        // With a null instance the start directory falls back to the root path "/".
        return instance != null ? instance.getPath() : "/";
    }
}
