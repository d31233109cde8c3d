/*
 * Builds the running product and holds it as a process-wide singleton that the rest of the code
 * reaches through get(). The constructor resolves the app folder to an absolute, normalised path,
 * creates it, and then builds the managers on that folder in dependency order: the resource
 * manager takes the metadata, cache, provider and state managers, and the instance manager takes
 * the playtime manager. The five resource providers sit in one immutable list, which
 * getResourceProvider searches by name. The class also reads the installed vanilla versions from
 * the versions folder and fetches Quilt and NeoForge loader versions on demand.
 */
package beldavex.rebase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import beldavex.rebase.account.AccountManager;
import beldavex.rebase.backend.BackendFactory;
import beldavex.rebase.backend.impl.LocalBackend;
import beldavex.rebase.backend.impl.BeldaVexBackend;
import beldavex.rebase.backend.impl.SshBackend;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.backup.BackupManager;
import beldavex.rebase.cache.CacheManager;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.discord.RemotelyDiscordRpcService;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.instance.PlaytimeManager;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.instance.loaders.ModLoaderHandler;
import beldavex.rebase.instance.loaders.ModLoaderVersion;
import beldavex.rebase.instance.loaders.NeoForgeHandler;
import beldavex.rebase.instance.loaders.QuiltHandler;
import beldavex.rebase.java.JavaManager;
import beldavex.rebase.minecraft.GameVersion;
import beldavex.rebase.minecraft.LibraryManager;
import beldavex.rebase.preset.OptionsPresetManager;
import beldavex.rebase.preset.ResourceListManager;
import beldavex.rebase.resource.InstanceResourceManager;
import beldavex.rebase.resource.ResourceMetadataManager;
import beldavex.rebase.resource.ResourceStateManager;
import beldavex.rebase.resource.UpdateManager;
import beldavex.rebase.resource.provider.BeldaVexMarketplaceProvider;
import beldavex.rebase.resource.provider.CurseForgeProvider;
import beldavex.rebase.resource.provider.HangarProvider;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.ModrinthProvider;
import beldavex.rebase.resource.provider.SpigetProvider;
import beldavex.rebase.update.ApplicationUpdateManager;
import beldavex.rebase.util.CredentialsManager;
import beldavex.rebase.util.RebaseLogger;

/**
 * The running product ("Relaunched" or "Remotely") and its managers, all keeping their files under one app folder.
 * The constructor makes it the singleton before building the managers, since they log through {@link #get()};
 * it registers the LOCAL and SSH backends, restores the BeldaVex session and starts the Java runtime scan.
 */
public class Rebase implements IRebaseManager {
    /**
     * Volatile, so a thread calling get() sees the latest assignment; it is assigned first thing
     * in the constructor, so get() can return this object while later fields are still unassigned.
     */
    private static volatile Rebase instance;

    private final String name;
    private final boolean serverEnvironment;
    private final Path appDir;
    private final RebaseConfigManager configManager;
    private final CacheManager cacheManager;
    private final ResourceMetadataManager resourceMetadataManager;
    private final ResourceStateManager resourceStateManager;
    private final List<IResourceProvider> resourceProviders;
    private final InstanceResourceManager resourceManager;
    private final UpdateManager updateManager;
    private final JavaManager javaManager;
    private final LibraryManager libraryManager;
    private final OptionsPresetManager optionsPresetManager;
    private final ResourceListManager resourceListManager;
    private final PlaytimeManager playtimeManager;
    private final InstanceManager instanceManager;
    private final BackupManager backupManager;
    private final ApplicationUpdateManager applicationUpdateManager;
    private final QuiltHandler quiltHandler;
    private final NeoForgeHandler neoForgeHandler;
    private final AccountManager accountManager;
    private final RemotelyDiscordRpcService discordRpcService;

    /**
     * appDir must not be null, or toAbsolutePath throws; if the folder cannot be created,
     * construction stops with IllegalStateException before any manager exists.
     */
    public Rebase(String name, boolean serverEnvironment, Path appDir) {
        // Constructing a second Rebase replaces the first for every later get() call.
        instance = this;
        this.name = name;
        this.serverEnvironment = serverEnvironment;
        // Every manager below gets this resolved path, so a relative argument such as
        // "./data/../app" becomes "<working dir>/app" for all of them.
        this.appDir = appDir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(this.appDir);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create the app folder " + this.appDir, e);
        }
        // Initialised before the accounts are loaded below, because Account reads and writes its
        // access and refresh tokens through CredentialsManager.
        CredentialsManager.init(this.appDir.toFile());
        // Registers a factory per backend type key; the "BELDAVEX" factory builds a backend whose
        // constructor throws unless the config carries an "identifier" credential.
        BackendFactory.register("LOCAL", LocalBackend::new);
        BackendFactory.register("SSH", SshBackend::new);
        BackendFactory.register("BELDAVEX", BeldaVexBackend::new);

        this.configManager = new RebaseConfigManager(this.appDir);
        this.cacheManager = new CacheManager(this.appDir);
        this.resourceMetadataManager = new ResourceMetadataManager(this.appDir);
        this.resourceStateManager = new ResourceStateManager();
        // List.of makes this list immutable, and its order decides which provider
        // getResourceProvider returns when more than one name matches.
        this.resourceProviders = List.of(
                new ModrinthProvider(),
                new CurseForgeProvider(),
                new HangarProvider(),
                new SpigetProvider(),
                new BeldaVexMarketplaceProvider());
        this.resourceManager = new InstanceResourceManager(resourceMetadataManager, cacheManager, resourceProviders, resourceStateManager);
        this.updateManager = new UpdateManager(this.appDir);
        this.javaManager = new JavaManager(this.appDir);
        this.libraryManager = new LibraryManager(this.appDir);
        this.optionsPresetManager = new OptionsPresetManager(this.appDir);
        this.resourceListManager = new ResourceListManager(this.appDir);
        this.playtimeManager = new PlaytimeManager(this.appDir);
        this.instanceManager = new InstanceManager(this.appDir, playtimeManager);
        this.backupManager = new BackupManager(this.appDir);
        this.applicationUpdateManager = new ApplicationUpdateManager(this.appDir, this);
        this.quiltHandler = new QuiltHandler(this.appDir);
        this.neoForgeHandler = new NeoForgeHandler(this.appDir);
        this.accountManager = new AccountManager(this.appDir);
        // Runs only after the credentials store is initialised, since loaded accounts read their
        // tokens from it.
        accountManager.loadAccounts();

        BeldaVex.getInstance().init(this.appDir);
        javaManager.refreshRuntimes();
        // Constructed whatever the setting, so getDiscordRpcService never returns null; it is
        // started only when discordRpc.enabled parses as true (an absent key counts as "true",
        // while "yes" or "1" parse as false) and the app-id system property is set.
        this.discordRpcService = new RemotelyDiscordRpcService(configManager, instanceManager);
        // No presence without a Discord application id (-Dremotely.discord.appId)
        if (Boolean.parseBoolean(configManager.getProperties().getProperty("discordRpc.enabled", "true"))
                && System.getProperty("remotely.discord.appId") != null) {
            discordRpcService.start();
        }
    }

    /** The running product; throws IllegalStateException until one has been constructed. */
    public static Rebase get() {
        // Reads the volatile field once, so the null check and the return use the same value.
        Rebase current = instance;
        if (current == null) throw new IllegalStateException("Rebase is not initialised");
        return current;
    }

    @Override
    public String getName() {
        return name;
    }

    /** True for the server manager (Remotely): new instances are servers. */
    public boolean isServerEnvironment() {
        return serverEnvironment;
    }

    @Override
    public void log(String message) {
        RebaseLogger.log(message);
    }

    @Override
    public Path getLauncherJarPath() {
        try {
            // The code source location is the jar file or the classes folder; going through toURI
            // decodes escapes such as "%20" for a space in the path.
            return Path.of(Rebase.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException | RuntimeException e) {
            throw new IllegalStateException("Cannot locate the running application", e);
        }
    }

    @Override
    public RebaseConfigManager getConfigManager() {
        return configManager;
    }

    @Override
    public IResourceProvider getResourceProvider(String providerName) {
        // Guards the equalsIgnoreCase call below, which would throw on a null name.
        if (providerName == null) return null;
        // Returns the first match in list order; a request for "abc" matches a provider named
        // "ABC".
        return resourceProviders.stream()
                .filter(p -> providerName.equalsIgnoreCase(p.getName()))
                .findFirst().orElse(null);
    }

    public InstanceResourceManager getResourceManager() { return resourceManager; }
    public InstanceManager getInstanceManager() { return instanceManager; }
    public ResourceListManager getResourceListManager() { return resourceListManager; }
    public JavaManager getJavaManager() { return javaManager; }
    public OptionsPresetManager getOptionsPresetManager() { return optionsPresetManager; }
    public ResourceStateManager getResourceStateManager() { return resourceStateManager; }
    public UpdateManager getUpdateManager() { return updateManager; }
    public CacheManager getCacheManager() { return cacheManager; }
    public ApplicationUpdateManager getApplicationUpdateManager() { return applicationUpdateManager; }
    public BackupManager getBackupManager() { return backupManager; }
    public ResourceMetadataManager getResourceMetadataManager() { return resourceMetadataManager; }
    public PlaytimeManager getPlaytimeManager() { return playtimeManager; }
    public RemotelyDiscordRpcService getDiscordRpcService() { return discordRpcService; }
    public AccountManager getAccountManager() { return accountManager; }

    public Path getInstancesDir() {
        // The instances folder comes from InstanceManager rather than being derived from appDir
        // here.
        return instanceManager.getInstancesDir();
    }

    /** The loader versions for that Minecraft version (Quilt and NeoForge; other loaders have none), fetched now. */
    public List<ModLoaderVersion> getModLoaderVersions(ModLoader loader, String mcVersion) {
        // join blocks the calling thread until the fetch completes; a failed fetch comes out of
        // join as a CompletionException, which is logged and turns into the empty list below.
        try {
            if (loader == ModLoader.QUILT) return quiltHandler.getAvailableVersions(mcVersion).join();
            if (loader == ModLoader.NEOFORGE) return neoForgeHandler.getAvailableVersions(mcVersion).join();
        } catch (RuntimeException e) {
            log("Could not fetch " + loader + " versions for " + mcVersion + ": " + e.getMessage());
        }
        // Reached for failures and for every loader other than Quilt and NeoForge, including a
        // null loader, so callers always get a list.
        return List.of();
    }

    /** The installer of that loader (Quilt or NeoForge), or null for loaders without one. */
    public ModLoaderHandler getModLoaderHandler(ModLoader loader) {
        // VANILLA, any other loader and null give null, so callers must check before installing.
        return loader == ModLoader.QUILT ? quiltHandler : loader == ModLoader.NEOFORGE ? neoForgeHandler : null;
    }

    /**
     * The vanilla versions installed under {@code <app>/versions}: every {@code <id>/<id>.json} without
     * "inheritsFrom", with its "type" and "releaseTime".
     */
    public List<GameVersion> getLocalBaseVersions() {
        Path versionsDir = appDir.resolve("versions");
        List<GameVersion> versions = new ArrayList<>();
        if (!Files.isDirectory(versionsDir)) return versions;
        try (Stream<Path> dirs = Files.list(versionsDir)) {
            // Sorting by path compares names character by character, so "1.20.1" comes before
            // "1.9" because '2' sorts before '9'.
            for (Path dir : dirs.filter(Files::isDirectory).sorted().toList()) {
                String id = dir.getFileName().toString();
                // The metadata file must be named after its folder, as in
                // versions/1.20.1/1.20.1.json; folders without it are skipped without a log line.
                Path json = dir.resolve(id + ".json");
                if (!Files.isRegularFile(json)) continue;
                try {
                    JsonObject meta = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
                    if (meta.has("inheritsFrom")) continue;
                    // A file without "type" is listed as a release.
                    String type = meta.has("type") ? meta.get("type").getAsString() : "release";
                    GameVersion version = new GameVersion(id, type, id, ModLoader.VANILLA, "", dir);
                    if (meta.has("releaseTime")) version.setReleaseTime(meta.get("releaseTime").getAsString());
                    versions.add(version);
                } catch (IOException | RuntimeException e) {
                    log("Skipping version " + id + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            // If the folder cannot be listed, the versions collected so far are returned, which
            // may be none.
            log("Could not list versions: " + e.getMessage());
        }
        return versions;
    }
}
