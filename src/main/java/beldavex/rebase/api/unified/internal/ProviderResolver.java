/*
 * Routes each capability of an instance's unified API to a provider drawn from the instance's
 * backend or its MSMP connection, guided by the instance's provider settings. The public factory
 * methods return thin adapters that hold only this resolver. On every call, an adapter asks the
 * resolver for a fresh, ordered provider chain built from the priority list and the enabled flags.
 * File, console and health calls go to the first provider of that chain only, while player calls
 * fall through the chain until one provider succeeds. Lifecycle subscriptions go straight to the
 * instance, and the events and world-map APIs do nothing.
 */
package beldavex.rebase.api.unified.internal;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.backend.BackendFeature;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.feature.PlayerManagementFeature;
import beldavex.rebase.backend.feature.ServerHealthFeature;
import beldavex.rebase.backend.feature.TerminalFeature;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceState;
import beldavex.rebase.msmp.IMSMPApi;
import beldavex.rebase.msmp.dto.Player;
import beldavex.rebase.ui.widgets.TerminalWidget;

/**
 * Resolver for unified API routing. Chooses providers per capability based on the instance
 * settings (provider.backend.enabled, provider.msmp.enabled, provider.priority,
 * provider.priority.&lt;capability&gt;).
 */
public final class ProviderResolver {
  /**
   * Source of the settings, the backend and the MSMP manager, and the target of lifecycle state
   * listeners.
   */
  private final Instance instance;
  /**
   * Provider settings, looked up by key each time a chain is resolved; the enabled flags and
   * priority lists are never cached in fields.
   */
  private final Properties settings;
  /**
   * Backend fixed at construction; when it is null the files, console and health chains are empty
   * and the players chain can hold only an MSMP provider.
   */
  private final ServerBackend backend;

  public ProviderResolver(Instance instance) {
    this.instance = instance;
    this.settings = instance.getSettings();
    this.backend = instance.getBackend();
  }

  /**
   * Each call returns a new adapter that keeps no provider of its own, so the provider serving an
   * operation is chosen only when that operation runs.
   */
  public InstanceApi.FilesApi filesApi() {
    return new DynamicFilesApi(this);
  }

  public InstanceApi.ConsoleApi consoleApi() {
    return new DynamicConsoleApi(this);
  }

  /**
   * The terminal widget argument is not passed on; the returned adapter depends on this resolver
   * alone.
   */
  public InstanceApi.PlayersApi playersApi(TerminalWidget terminalWidget) {
    return new DynamicPlayersApi(this);
  }

  public InstanceApi.LifecycleApi lifecycleApi() {
    // Lifecycle events come from the instance's own state listeners, not from any provider chain.
    return new ChainedLifecycleApi(instance);
  }

  public InstanceApi.EventsApi eventsApi() {
    return new ChainedEventsApi();
  }

  public InstanceApi.WorldMapApi worldMapApi() {
    return new NoopWorldMapApi();
  }

  public InstanceApi.HealthApi healthApi() {
    return new DynamicHealthApi(this);
  }

  // ======================= Settings helpers ========================

  private boolean isMsmpEnabled() {
    // A missing key counts as enabled; any value other than a case-insensitive "true", such as
    // "yes" or "1", turns MSMP off for the players chain.
    String e = settings.getProperty("provider.msmp.enabled", "true");
    return "true".equalsIgnoreCase(e);
  }

  private boolean backendEnabled() {
    // Same rule as the MSMP flag: absent means on. The files and console chains still fall back to
    // the backend when this is off.
    String e = settings.getProperty("provider.backend.enabled", "true");
    return "true".equalsIgnoreCase(e);
  }

  /**
   * Picks the per-capability key first, then provider.priority, then the caller's default, and
   * splits it into trimmed, lower-cased names. For example " MSMP, ,backend " gives [msmp,
   * backend], since blank entries are dropped. A per-capability key set to an empty string is
   * still chosen, because only null falls through, and it yields an empty list.
   */
  private List<String> getPriority(String capability, String def) {
    String perCap = settings.getProperty("provider.priority." + capability, null);
    String all = settings.getProperty("provider.priority", null);
    String use = perCap != null ? perCap : (all != null ? all : def);
    String[] parts = use.split(",");
    List<String> list = new ArrayList<>();
    for (String p : parts) {
      String s = p.trim().toLowerCase(Locale.ROOT);
      if (!s.isEmpty()) {
        list.add(s);
      }
    }
    return list;
  }

  /**
   * Returns the backend's feature of the given type, or null when there is no backend, the feature
   * is absent or the lookup throws.
   */
  private <T extends BackendFeature> T getFeature(Class<T> cls) {
    if (backend == null) {
      return null;
    }
    try {
      return backend.getFeature(cls).orElse(null);
    } catch (Exception ignored) {
      return null;
    }
  }

  // ======================== Providers ========================

  private interface FilesProvider {
    /**
     * Provider-side file operations, each returning a future; the default overloads below let a
     * provider implement only the plain forms.
     */
    CompletableFuture<List<InstanceApi.FilesApi.FileEntry>> list(Path path);

    CompletableFuture<Void> copy(List<Path> sources, Path destination);

    /**
     * Unless a provider overrides this, the progress callback is dropped and never called; the
     * move, upload and download progress overloads behave the same way.
     */
    default CompletableFuture<Void> copy(List<Path> sources, Path destination, BiConsumer<Long, Long> progressCallback) {
      return copy(sources, destination);
    }

    CompletableFuture<Void> move(List<Path> sources, Path destination);

    default CompletableFuture<Void> move(List<Path> sources, Path destination, BiConsumer<Long, Long> progressCallback) {
      return move(sources, destination);
    }

    CompletableFuture<Void> delete(List<Path> paths);

    /**
     * Providers that do not override this return a failed future with
     * UnsupportedOperationException rather than deleting anything.
     */
    default CompletableFuture<Void> deleteToTrash(List<Path> paths) {
      return CompletableFuture.failedFuture(new UnsupportedOperationException("Trash is not supported"));
    }

    CompletableFuture<Void> rename(Path oldPath, Path newPath);

    CompletableFuture<Void> createFile(Path path);

    CompletableFuture<Void> createDirectory(Path path);

    CompletableFuture<String> read(Path path);

    CompletableFuture<Void> write(Path path, String content);

    CompletableFuture<Void> upload(List<Path> localPaths, Path remotePath);

    default CompletableFuture<Void> upload(List<Path> localPaths, Path remotePath, BiConsumer<Long, Long> progressCallback) {
      return upload(localPaths, remotePath);
    }

    CompletableFuture<Void> download(List<Path> remotePaths, Path localPath);

    default CompletableFuture<Void> download(List<Path> remotePaths, Path localPath, BiConsumer<Long, Long> progressCallback) {
      return download(remotePaths, localPath);
    }

    /**
     * By default the cancellation check is dropped, so only a provider that overrides this
     * overload can stop a running download.
     */
    default CompletableFuture<Void> download(List<Path> remotePaths, Path localPath, BiConsumer<Long, Long> progressCallback, BooleanSupplier isCancelled) {
      return download(remotePaths, localPath, progressCallback);
    }

    CompletableFuture<Boolean> exists(Path path);

  }

  /**
   * Adapts the backend's FileSystemProvider. Apart from listing, which converts and sorts entries,
   * each method forwards its arguments unchanged.
   */
  private final static class BackendFilesProvider implements FilesProvider {
    /**
     * Also read directly by DynamicFilesApi.getMetadata, which the enclosing class permits for
     * private members of nested classes.
     */
    private final FileSystemProvider fs;

    BackendFilesProvider(FileSystemProvider fs) {
      this.fs = fs;
    }

    @Override
    public CompletableFuture<List<InstanceApi.FilesApi.FileEntry>> list(Path path) {
      // Converts each backend entry into the API's FileEntry, keeping the path, directory flag,
      // size, creation time and display name.
      return fs.ls(path).thenApply(list -> {
        List<InstanceApi.FilesApi.FileEntry> out = new ArrayList<>();
        for (FileSystemProvider.FileEntry e : list) {
          out.add(new InstanceApi.FilesApi.FileEntry(e.path, e.isDirectory, e.size, e.created, e.displayName));
        }
        // Sort: directories first, then alphabetical
        out.sort(
            Comparator.comparing(
                    (InstanceApi.FilesApi.FileEntry f) -> !f.isDirectory())
                .thenComparing(f -> f.displayName().toLowerCase(Locale.ROOT)));
        // Because false sorts before true, the key !isDirectory puts directories first, and names
        // compare case-insensitively, so a directory src and files b.txt and A.md come out as src,
        // A.md, b.txt.
        return out;
      });
    }

    @Override
    public CompletableFuture<Void> copy(List<Path> sources, Path destination) {
      return fs.copy(sources, destination);
    }

    @Override
    public CompletableFuture<Void> copy(List<Path> sources, Path destination, BiConsumer<Long, Long> progressCallback) {
      return fs.copy(sources, destination, progressCallback);
    }

    @Override
    public CompletableFuture<Void> move(List<Path> sources, Path destination) {
      return fs.move(sources, destination);
    }

    @Override
    public CompletableFuture<Void> move(List<Path> sources, Path destination, BiConsumer<Long, Long> progressCallback) {
      return fs.move(sources, destination, progressCallback);
    }

    @Override
    public CompletableFuture<Void> delete(List<Path> paths) {
      return fs.delete(paths);
    }

    @Override
    public CompletableFuture<Void> deleteToTrash(List<Path> paths) {
      return fs.deleteToTrash(paths);
    }

    @Override
    public CompletableFuture<Void> rename(Path oldPath, Path newPath) {
      return fs.rename(oldPath, newPath);
    }

    @Override
    public CompletableFuture<Void> createFile(Path path) {
      return fs.createFile(path);
    }

    @Override
    public CompletableFuture<Void> createDirectory(Path path) {
      return fs.createDirectory(path);
    }

    @Override
    public CompletableFuture<String> read(Path path) {
      return fs.read(path);
    }

    @Override
    public CompletableFuture<Void> write(Path path, String content) {
      return fs.write(path, content);
    }

    @Override
    public CompletableFuture<Void> upload(List<Path> localPaths, Path remotePath) {
      return fs.upload(localPaths, remotePath);
    }

    @Override
    public CompletableFuture<Void> upload(List<Path> localPaths, Path remotePath, BiConsumer<Long, Long> progressCallback) {
      return fs.upload(localPaths, remotePath, progressCallback);
    }

    @Override
    public CompletableFuture<Void> download(List<Path> remotePaths, Path localPath) {
      return fs.download(remotePaths, localPath);
    }

    @Override
    public CompletableFuture<Void> download(List<Path> remotePaths, Path localPath, BiConsumer<Long, Long> progressCallback) {
      return fs.download(remotePaths, localPath, progressCallback);
    }

    @Override
    public CompletableFuture<Void> download(List<Path> remotePaths, Path localPath, BiConsumer<Long, Long> progressCallback, BooleanSupplier isCancelled) {
      return fs.download(remotePaths, localPath, progressCallback, isCancelled);
    }

    @Override
    public CompletableFuture<Boolean> exists(Path path) {
      return fs.exists(path);
    }

  }

  private interface ConsoleProvider {
    CompletableFuture<String> startServer();

    CompletableFuture<Void> stopServer();

    CompletableFuture<Void> execute(String command);

    Object attach(int cols, int rows, Consumer<String> outputConsumer, Consumer<InstanceState> stateConsumer) throws Exception;
  }

  /**
   * Sends start, stop and command calls to the backend's execution handle, and opens terminals
   * through the backend's TerminalFeature.
   */
  private final static class BackendConsoleProvider implements ConsoleProvider {
    private final ServerBackend backend;

    /**
     * Only the backend is stored; the instance argument is not kept.
     */
    BackendConsoleProvider(Instance instance, ServerBackend backend) {
      this.backend = backend;
    }

    @Override
    public CompletableFuture<String> startServer() {
      return backend.getExecution().startServer();
    }

    @Override
    public CompletableFuture<Void> stopServer() {
      return backend.getExecution().stopServer();
    }

    @Override
    public CompletableFuture<Void> execute(String command) {
      return backend.getExecution().sendCommand(command);
    }

    @Override
    public Object attach(int cols, int rows, Consumer<String> outputConsumer, Consumer<InstanceState> stateConsumer) {
      // Yields the TTY connector from the TerminalFeature, or null when the backend lacks that
      // feature or creating the connector throws. Only cols, rows and the output consumer reach
      // the feature.
      return backend.getFeature(TerminalFeature.class).map(feature -> {
        try {
          return feature.createTtyConnector(cols, rows, outputConsumer);
        } catch (Exception e) {
          return null;
        }
      }).orElse(null);
    }

  }

  private interface PlayersProvider {
    CompletableFuture<List<InstanceApi.PlayersApi.PlayerInfo>> getOnline();

    CompletableFuture<Void> kick(UUID uuid, String reason);

    CompletableFuture<Void> ban(UUID uuid, String reason, boolean ipBan);

    CompletableFuture<Void> unban(UUID uuid);

    CompletableFuture<Void> setOp(UUID uuid, boolean op);
  }

  /**
   * Player operations over an MSMP API connection, sending UUIDs as strings. The resolver adds
   * this provider only while the connection reports itself connected.
   */
  private record MsmpPlayersProvider(IMSMPApi api) implements PlayersProvider {

    @Override
    public CompletableFuture<List<InstanceApi.PlayersApi.PlayerInfo>> getOnline() {
      return api.getPlayers().thenApply(players -> {
        List<InstanceApi.PlayersApi.PlayerInfo> out = new ArrayList<>();
        for (Player p : players) {
          // Copies uuid, name, operator flag, ping and address from each MSMP player.
          out.add(new InstanceApi.PlayersApi.PlayerInfo(p.uuid, p.name, p.isOperator, p.ping, p.address));
        }
        return out;
      });
    }

    @Override
    public CompletableFuture<Void> kick(UUID uuid, String reason) {
      // thenApply(v -> null) turns whatever the kick call yields into a Void future, so it matches
      // the interface.
      return api.kickPlayer(uuid.toString(), reason).thenApply(v -> null);
    }

    @Override
    public CompletableFuture<Void> ban(UUID uuid, String reason, boolean ipBan) {
      // The player ban list holds no addresses: an IP ban goes on to the next provider (the console's ban-ip)
      if (ipBan) return CompletableFuture.failedFuture(new UnsupportedOperationException("IP ban"));
      // A non-IP ban passes the UUID and the reason, with an empty string and null for the other
      // two arguments.
      return api.banPlayer(uuid.toString(), "", reason, null);
    }

    @Override
    public CompletableFuture<Void> unban(UUID uuid) {
      return api.unbanPlayer(uuid.toString());
    }

    @Override
    public CompletableFuture<Void> setOp(UUID uuid, boolean op) {
      // Granting goes through opPlayer with level 4; revoking goes through deopPlayer.
      return op ? api.opPlayer(uuid.toString(), 4) : api.deopPlayer(uuid.toString());
    }

  }

  /**
   * Player operations through the backend's PlayerManagementFeature; every action is forwarded
   * unchanged, including the IP-ban flag.
   */
  private final static class BackendPlayersProvider implements PlayersProvider {
    private final PlayerManagementFeature admin;

    BackendPlayersProvider(PlayerManagementFeature admin) {
      this.admin = admin;
    }

    @Override
    public CompletableFuture<List<InstanceApi.PlayersApi.PlayerInfo>> getOnline() {
      return admin.getOnlinePlayers().thenApply(list -> {
        List<InstanceApi.PlayersApi.PlayerInfo> out = new ArrayList<>();
        for (PlayerManagementFeature.SimplePlayer sp : list) {
          // Only uuid and name come from the backend player, so operator is false, ping is -1 and
          // address is null for every entry.
          out.add(new InstanceApi.PlayersApi.PlayerInfo(sp.uuid(), sp.name(), false, -1, null));
        }
        return out;
      });
    }

    @Override
    public CompletableFuture<Void> kick(UUID uuid, String reason) {
      return admin.kick(uuid, reason);
    }

    @Override
    public CompletableFuture<Void> ban(UUID uuid, String reason, boolean ipBan) {
      return admin.ban(uuid, reason, ipBan);
    }

    @Override
    public CompletableFuture<Void> unban(UUID uuid) {
      return admin.unban(uuid);
    }

    @Override
    public CompletableFuture<Void> setOp(UUID uuid, boolean op) {
      return admin.setOp(uuid, op);
    }

  }

  private interface HealthProvider {
    CompletableFuture<ServerHealthFeature.ServerHealthStatus> check();
  }

  /**
   * Health check through the backend's ServerHealthFeature, whose future is returned as is.
   */
  private record BackendHealthProvider(ServerHealthFeature feature) implements HealthProvider {
    @Override
    public CompletableFuture<ServerHealthFeature.ServerHealthStatus> check() {
      return feature.checkHealth();
    }
  }

  // ======================== Dynamic routing ========================

  private record DynamicFilesApi(ProviderResolver resolver) implements InstanceApi.FilesApi {
    /**
     * Resolves a new chain on every call, so each operation sees the settings and MSMP connection
     * state of that moment. Only the first provider serves a file request; a failure is not
     * retried elsewhere.
     */
    private List<FilesProvider> chain() {
      return resolver.resolveFilesChain();
    }

    @Override
    public String getMetadata(String key) {
      // Metadata comes only from a backend file system at the head of the chain; with no provider,
      // or another kind first, the result is null.
      List<FilesProvider> providers = chain();
      if (providers.isEmpty()) {
        return null;
      }
      if (providers.getFirst() instanceof BackendFilesProvider backendProvider) {
        return backendProvider.fs.getMetadata(key);
      }

      return null;
    }

    @Override
    public CompletableFuture<List<InstanceApi.FilesApi.FileEntry>> list(Path path) {
      // The emptiness check and the call each resolve the chain again; with no provider the
      // listing is an empty list.
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(List.of());
      }
      return chain().getFirst().list(path);
    }

    @Override
    public CompletableFuture<Void> copy(List<Path> sources, Path destination) {
      // With no provider the future completes at once with null, so the caller sees success
      // although nothing ran; the write-style methods below follow the same pattern.
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      return chain().getFirst().copy(sources, destination);
    }

    @Override
    public CompletableFuture<Void> copy(List<Path> sources, Path destination, BiConsumer<Long, Long> progressCallback) {
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      return chain().getFirst().copy(sources, destination, progressCallback);
    }

    @Override
    public CompletableFuture<Void> move(List<Path> sources, Path destination) {
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      return chain().getFirst().move(sources, destination);
    }

    @Override
    public CompletableFuture<Void> move(List<Path> sources, Path destination, BiConsumer<Long, Long> progressCallback) {
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      return chain().getFirst().move(sources, destination, progressCallback);
    }

    @Override
    public CompletableFuture<Void> delete(List<Path> paths) {
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      return chain().getFirst().delete(paths);
    }

    @Override
    public CompletableFuture<Void> deleteToTrash(List<Path> paths) {
      // When a provider exists, a failed future from the default deleteToTrash reaches the caller
      // as is and is not retried as a plain delete.
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      return chain().getFirst().deleteToTrash(paths);
    }

    @Override
    public CompletableFuture<Void> rename(Path oldPath, Path newPath) {
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      return chain().getFirst().rename(oldPath, newPath);
    }

    @Override
    public CompletableFuture<Void> createFile(Path path) {
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      return chain().getFirst().createFile(path);
    }

    @Override
    public CompletableFuture<Void> createDirectory(Path path) {
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      return chain().getFirst().createDirectory(path);
    }

    @Override
    public CompletableFuture<String> read(Path path) {
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      return chain().getFirst().read(path);
    }

    @Override
    public CompletableFuture<Void> write(Path path, String content) {
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      return chain().getFirst().write(path, content);
    }

    @Override
    public CompletableFuture<Void> upload(List<Path> localPaths, Path remotePath) {
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      return chain().getFirst().upload(localPaths, remotePath);
    }

    @Override
    public CompletableFuture<Void> upload(List<Path> localPaths, Path remotePath, BiConsumer<Long, Long> progressCallback) {
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      return chain().getFirst().upload(localPaths, remotePath, progressCallback);
    }

    @Override
    public CompletableFuture<Void> download(List<Path> remotePaths, Path localPath) {
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      return chain().getFirst().download(remotePaths, localPath);
    }

    @Override
    public CompletableFuture<Void> download(List<Path> remotePaths, Path localPath, BiConsumer<Long, Long> progressCallback) {
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      return chain().getFirst().download(remotePaths, localPath, progressCallback);
    }

    @Override
    public CompletableFuture<Void> download(List<Path> remotePaths, Path localPath, BiConsumer<Long, Long> progressCallback, BooleanSupplier isCancelled) {
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      return chain().getFirst().download(remotePaths, localPath, progressCallback, isCancelled);
    }

    @Override
    public CompletableFuture<Boolean> exists(Path path) {
      if (chain().isEmpty()) {
        // With no provider, every path is reported as absent.
        return CompletableFuture.completedFuture(false);
      }
      return chain().getFirst().exists(path);
    }

  }

  private record DynamicConsoleApi(ProviderResolver resolver) implements InstanceApi.ConsoleApi {
    /**
     * With an empty chain, startServer yields an empty string, stop and execute complete with
     * null, and attach returns null.
     */
    private List<ConsoleProvider> chain() {
      return resolver.resolveConsoleChain();
    }

    @Override
    public CompletableFuture<String> startServer() {
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture("");
      }
      return chain().getFirst().startServer();
    }

    @Override
    public CompletableFuture<Void> stopServer() {
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      return chain().getFirst().stopServer();
    }

    @Override
    public CompletableFuture<Void> execute(String command) {
      if (chain().isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      return chain().getFirst().execute(command);
    }

    @Override
    public Object attach(int cols, int rows, Consumer<String> outputConsumer, Consumer<InstanceState> stateConsumer) throws Exception {
      if (chain().isEmpty()) {
        return null;
      }
      return chain().getFirst().attach(cols, rows, outputConsumer, stateConsumer);
    }

  }

  private record DynamicPlayersApi(ProviderResolver resolver) implements InstanceApi.PlayersApi {
    private List<PlayersProvider> chain() {
      return resolver.resolvePlayersChain();
    }

    @Override
    public CompletableFuture<List<PlayerInfo>> getOnline() {
      // The chain is resolved once so that the fallback below walks the same providers that the
      // first attempt came from.
      List<PlayersProvider> providers = chain();
      if (providers.isEmpty()) {
        return CompletableFuture.completedFuture(List.of());
      }
      // The fallback waits for each later provider in turn with join; the CompletionException that
      // join throws on failure is caught and the next one is tried. If all fail, the caller gets
      // an empty list rather than an error.
      return providers.getFirst().getOnline().exceptionally(e -> {
        // fallback to next provider on failure
        for (int i = 1; i < providers.size(); i++) {
          try {
            return providers.get(i).getOnline().join();
          } catch (Exception ignored) {
          }
        }
        return List.of();
      });
    }

    @Override
    public CompletableFuture<Void> kick(UUID uuid, String reason) {
      // Kick, ban, unban and setOp all go through doAction, so each can land on a different
      // provider depending on which succeeds.
      return doAction(p -> p.kick(uuid, reason));
    }

    @Override
    public CompletableFuture<Void> ban(UUID uuid, String reason, boolean ipBan) {
      return doAction(p -> p.ban(uuid, reason, ipBan));
    }

    @Override
    public CompletableFuture<Void> unban(UUID uuid) {
      return doAction(p -> p.unban(uuid));
    }

    @Override
    public CompletableFuture<Void> setOp(UUID uuid, boolean op) {
      return doAction(p -> p.setOp(uuid, op));
    }

    /**
     * Holds one player operation so that the same call can be replayed against the next provider.
     */
    private interface Action {
      CompletableFuture<Void> apply(PlayersProvider provider);
    }

    private CompletableFuture<Void> doAction(Action action) {
      List<PlayersProvider> providers = chain();
      // With no provider, the action completes successfully at once without contacting anything.
      if (providers.isEmpty()) {
        return CompletableFuture.completedFuture(null);
      }
      // A single future is handed to the caller and completed by whichever attempt in tryChain
      // ends the chain, either the first success or the exhausted end.
      CompletableFuture<Void> future = new CompletableFuture<>();
      tryChain(0, providers, action, future);
      return future;
    }

    // Tries each provider in order until one completes the action successfully
    private void tryChain(int idx, List<PlayersProvider> providers, Action action, CompletableFuture<Void> future) {
      // Past the last provider, the caller's future fails; for example, an IP ban with only an
      // MSMP provider in the chain ends here once that provider rejects it.
      if (idx >= providers.size()) {
        future.completeExceptionally(new UnsupportedOperationException("No provider could handle action"));
        return;
      }
      try {
        // An asynchronous failure advances to the next index from the whenComplete callback, so
        // later attempts run on the thread that completed the failed future. Example: with chain
        // [msmp, backend], an IP ban fails at once in MSMP, then the backend feature receives the
        // ban and its success completes the future.
        action.apply(providers.get(idx)).whenComplete((v, e) -> {
          if (e == null) {
            future.complete(null);
          } else {
            tryChain(idx + 1, providers, action, future);
          }
        });
      } catch (Exception ex) {
        // A provider that throws instead of returning a failed future is skipped the same way.
        tryChain(idx + 1, providers, action, future);
      }
    }

  }

  private record DynamicHealthApi(ProviderResolver resolver) implements InstanceApi.HealthApi {
    private List<HealthProvider> chain() {
      return resolver.resolveHealthChain();
    }

    @Override
    public CompletableFuture<ServerHealthFeature.ServerHealthStatus> check() {
      List<HealthProvider> providers = chain();
      if (providers.isEmpty()) {
        // With no health provider, the result is a status built from three false values.
        return CompletableFuture.completedFuture(new ServerHealthFeature.ServerHealthStatus(false, false, false));
      }
      return providers.getFirst().check();
    }
  }

  // ======================== Chaining implementations ========================

  private final static class ChainedLifecycleApi implements InstanceApi.LifecycleApi {
    /**
     * Kept so that subscribe can register consumers directly as the instance's state listeners.
     */
    private final Instance instance;

    ChainedLifecycleApi(Instance instance) {
      this.instance = instance;
    }

    @Override
    public void subscribe(Consumer<InstanceState> consumer) {
      instance.addStateListener(consumer);
    }

  }

  /**
   * Chat subscriptions are accepted and dropped, so onChat is never invoked.
   */
  private final static class ChainedEventsApi implements InstanceApi.EventsApi {
    @Override
    public void subscribeChat(Consumer<String> onChat) {
      // No-op
    }

  }

  /**
   * Position subscriptions never deliver updates, and closing the returned handle has no effect.
   */
  private final static class NoopWorldMapApi implements InstanceApi.WorldMapApi {
    @Override
    public AutoCloseable subscribePositions(Consumer<PlayerPosition> onUpdate) {
      return () -> {
      };
    }

  }

  // ------------------------- Resolution helpers -------------------------

  private List<FilesProvider> resolveFilesChain() {
    // For files, backend is the only name matched; each occurrence adds a provider when the flag
    // is on and a backend exists. Example: priority "msmp" matches nothing, so the fallback below
    // still installs the backend provider.
    List<String> priority = getPriority("files", "backend");
    List<FilesProvider> chain = new ArrayList<>();
    for (String p : priority) {
      if (p.equalsIgnoreCase("backend") && backendEnabled() && backend != null) {
        chain.add(new BackendFilesProvider(backend.getFileSystem()));
      }
    }
    // The fallback ignores both the priority list and the backend flag, so whenever a backend
    // exists the files chain is never empty, even with provider.backend.enabled set to false.
    if (chain.isEmpty() && backend != null) {
      chain.add(new BackendFilesProvider(backend.getFileSystem()));
    }
    return chain;
  }

  private List<ConsoleProvider> resolveConsoleChain() {
    // Same shape as the files chain: backend is the only name matched, and the fallback installs
    // it whenever a backend exists.
    List<String> priority = getPriority("console", "backend");
    List<ConsoleProvider> chain = new ArrayList<>();
    for (String p : priority) {
      if (p.equalsIgnoreCase("backend") && backendEnabled() && backend != null) {
        chain.add(new BackendConsoleProvider(instance, backend));
      }
    }
    if (chain.isEmpty() && backend != null) {
      chain.add(new BackendConsoleProvider(instance, backend));
    }
    return chain;
  }

  private List<PlayersProvider> resolvePlayersChain() {
    // The default order tries MSMP before the backend, and there is no fallback, so this chain can
    // be empty.
    List<String> priority = getPriority("players", "msmp,backend");
    List<PlayersProvider> chain = new ArrayList<>();
    for (String p : priority) {
      if (p.equalsIgnoreCase("msmp") && isMsmpEnabled()) {
        // MSMP joins only when its flag is on, a manager exists, the manager has an API and that
        // API reports connected at the moment of resolution.
        IMSMPApi api = instance.getMSMPManager() != null ? instance.getMSMPManager().getApi() : null;
        if (api != null && api.isConnected()) {
          chain.add(new MsmpPlayersProvider(api));
        }
      } else if (p.equalsIgnoreCase("backend") && backendEnabled() && backend != null) {
        // The backend joins only if it offers PlayerManagementFeature; this lookup is not routed
        // through getFeature, so an exception from it propagates out of the resolution.
        backend.getFeature(PlayerManagementFeature.class).ifPresent(admin -> chain.add(new BackendPlayersProvider(admin)));
      }
    }
    return chain;
  }

  private List<HealthProvider> resolveHealthChain() {
    // The backend is the only health source; without ServerHealthFeature, or with the backend flag
    // off, the chain stays empty and DynamicHealthApi reports the all-false status.
    List<String> priority = getPriority("health", "backend");
    List<HealthProvider> chain = new ArrayList<>();
    for (String p : priority) {
      if (p.equalsIgnoreCase("backend") && backendEnabled() && backend != null) {
        backend.getFeature(ServerHealthFeature.class).ifPresent(feature -> chain.add(new BackendHealthProvider(feature)));
      }
    }
    return chain;
  }
}
