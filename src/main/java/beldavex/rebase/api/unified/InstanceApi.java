/*
 * Wraps one Instance and hands out feature views for files, console, players, lifecycle, events,
 * world map and health, each obtained from a single ProviderResolver built in the constructor. The
 * nested interfaces are the contracts those views fulfil. Several FilesApi overloads default to a
 * simpler variant that drops the progress callback or cancellation check, so an implementation
 * only has to supply the base methods and can override the richer ones when it supports them.
 * Instances are obtained only through of().
 */
package beldavex.rebase.api.unified;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import beldavex.rebase.api.unified.internal.ProviderResolver;
import beldavex.rebase.backend.feature.ServerHealthFeature;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceState;
import beldavex.rebase.ui.widgets.TerminalWidget;

/**
 * Unified IDE-facing API that encapsulates all instance operations.
 */
public final class InstanceApi {

    private final Instance instance;
    private final ProviderResolver resolver;

    /**
     * One resolver is made per InstanceApi, so every view returned by this object is resolved
     * against the same instance.
     */
    private InstanceApi(Instance instance) {
        this.instance = instance;
        this.resolver = new ProviderResolver(instance);
    }

    public static InstanceApi of(Instance instance) {
        return new InstanceApi(instance);
    }

    public FilesApi files() {
        return resolver.filesApi();
    }

    public ConsoleApi console() {
        return resolver.consoleApi();
    }

    public PlayersApi players() {
        // Same as players(TerminalWidget) with no widget supplied.
        return resolver.playersApi(null);
    }

    public PlayersApi players(TerminalWidget terminalWidget) {
        return resolver.playersApi(terminalWidget);
    }

    public LifecycleApi lifecycle() {
        return resolver.lifecycleApi();
    }

    public EventsApi events() {
        return resolver.eventsApi();
    }

    public WorldMapApi worldMap() {
        return resolver.worldMapApi();
    }

    public HealthApi health() {
        return resolver.healthApi();
    }

    public interface FilesApi {
        CompletableFuture<List<FileEntry>> list(Path directory);
        CompletableFuture<Void> copy(List<Path> source, Path destination);
        /**
         * The default ignores the progress callback and delegates to the two-argument copy, so
         * progress is reported only if an implementation overrides this overload; the move, upload
         * and download overloads below follow the same pattern.
         */
        default CompletableFuture<Void> copy(List<Path> source, Path destination, BiConsumer<Long, Long> progress) {
            return copy(source, destination);
        }
        CompletableFuture<Void> move(List<Path> source, Path destination);
        default CompletableFuture<Void> move(List<Path> source, Path destination, BiConsumer<Long, Long> progress) {
            return move(source, destination);
        }
        CompletableFuture<Void> delete(List<Path> paths);
        default CompletableFuture<Void> deleteToTrash(List<Path> paths) {
            // By default trash fails through the returned future with
            // UnsupportedOperationException rather than throwing, and nothing is deleted.
            return CompletableFuture.failedFuture(new UnsupportedOperationException("Trash is not supported"));
        }
        CompletableFuture<Void> rename(Path oldPath, Path newPath);
        CompletableFuture<Void> createFile(Path path);
        CompletableFuture<Void> createDirectory(Path path);
        CompletableFuture<String> read(Path path);
        CompletableFuture<Void> write(Path path, String content);
        CompletableFuture<Void> upload(List<Path> localPaths, Path remoteDir);
        default CompletableFuture<Void> upload(List<Path> localPaths, Path remoteDir, BiConsumer<Long, Long> progress) {
            return upload(localPaths, remoteDir);
        }
        CompletableFuture<Void> download(List<Path> remotePaths, Path localDirectory);
        default CompletableFuture<Void> download(List<Path> remotePaths, Path localDirectory, BiConsumer<Long, Long> progress) {
            return download(remotePaths, localDirectory);
        }
        default CompletableFuture<Void> download(List<Path> remotePaths, Path localDirectory, BiConsumer<Long, Long> progress,
                                                 BooleanSupplier isCancelled) {
            // The default never consults isCancelled and passes progress down to the
            // three-argument overload, which by default drops it too. The call chain is four
            // arguments, then three, then two.
            return download(remotePaths, localDirectory, progress);
        }
        CompletableFuture<Boolean> exists(Path path);

        /**
         * Gets provider-specific metadata for a key.
         */
        default String getMetadata(String key) {
            // Null for every key unless a provider overrides this, so null means no metadata is
            // available.
            return null;
        }

        /**
         * Size and creation time are strings, not numbers, so RebaseApiAdapter copies them into
         * its own FileEntry without conversion.
         */
        record FileEntry(Path path, boolean isDirectory, String size, String created, String displayName) {}
    }

    public interface ConsoleApi {
        CompletableFuture<String> startServer();
        CompletableFuture<Void> stopServer();
        CompletableFuture<Void> execute(String command);
        /**
         * Returns an untyped Object and may throw a checked exception; RebaseApiAdapter passes
         * both straight through as its terminal connector.
         */
        Object attach(int columns, int rows, Consumer<String> outputConsumer, Consumer<InstanceState> stateConsumer) throws Exception;
    }

    public interface PlayersApi {
        CompletableFuture<List<PlayerInfo>> getOnline();
        CompletableFuture<Void> kick(UUID uuid, String reason);
        CompletableFuture<Void> ban(UUID uuid, String reason, boolean silent);
        CompletableFuture<Void> unban(UUID uuid);
        CompletableFuture<Void> setOp(UUID uuid, boolean op);
        record PlayerInfo(UUID uuid, String name, boolean isOp, int ping, String address) {}
    }

    public interface LifecycleApi {
        /**
         * Returns nothing, so a listener registered here has no handle for removing it.
         */
        void subscribe(Consumer<InstanceState> listener);
    }

    public interface EventsApi {
        void subscribeChat(Consumer<String> listener);
    }

    public interface WorldMapApi {
        /**
         * Unlike the lifecycle and chat subscriptions, this one returns an AutoCloseable handle to
         * the caller.
         */
        AutoCloseable subscribePositions(Consumer<PlayerPosition> listener);
        /**
         * One position sample: world, coordinates, view angles, plus the player's health and food
         * values.
         */
        record PlayerPosition(UUID uuid, String world, double x, double y, double z, float yaw, float pitch,
                              double health, int food) {}
    }

    public interface HealthApi {
        /**
         * Resolves to the status type defined by ServerHealthFeature, so this view shares that
         * type with the backend feature.
         */
        CompletableFuture<ServerHealthFeature.ServerHealthStatus> check();
    }
}
