/*
 * Models one instance of a game client or server. Its fixed identity fields sit beside a free-form
 * settings map that holds JVM, window, lifecycle, backup, server-software, modpack and import
 * keys. save() writes all of these into a single instance.properties text, and the static load
 * overloads rebuild it. Server-software identity lives in three settings keys: a type, categories
 * and compatibility tokens. Every change to them re-infers the coarse ModLoader, and plugin, mod
 * and proxy support and provider loader tokens are derived from them. File access goes through a
 * lazily built ServerBackend when one exists, with direct disk I/O as the fallback. Lifecycle
 * state changes pass through LifecycleManager.resolve before they reach state listeners and the
 * MSMP manager.
 */
package beldavex.rebase.instance;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.BackendConfig;
import beldavex.rebase.backend.BackendFactory;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.localcontrol.LifecycleManager;
import beldavex.rebase.msmp.MSMPManager;
import beldavex.rebase.resource.InstanceResource;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.ui.widgets.TerminalWidget;
import beldavex.rebase.util.Executors;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.util.TimeUtils;

/**
 * Instances are mutable and have no locking, except the copy-on-write listener lists and the
 * volatile bridge-token list.
 */
public class Instance {
    /**
     * Keys inside settings for the server-software identity. storeTokenList stores categories and
     * compatibility as comma-joined normalized tokens.
     */
    private static final String SERVER_SOFTWARE_KEY = "serverSoftware";
    private static final String SERVER_SOFTWARE_CATEGORIES_KEY = "serverSoftwareCategories";
    private static final String SERVER_SOFTWARE_COMPATIBILITY_KEY = "serverSoftwareCompatibility";
    private static final String SERVER_BUILD_NUMBER_KEY = "serverBuildNumber";
    private static final boolean DEFAULT_AUTO_BACKUP_ENABLED = false;
    private static final boolean DEFAULT_AUTO_BACKUP_ALLOW_RUNNING = false;
    /**
     * 24 * 60 = 1440 minutes, so by default the backup interval is one day.
     */
    private static final int DEFAULT_AUTO_BACKUP_INTERVAL_MINUTES = 24 * 60;
    private static final int DEFAULT_AUTO_BACKUP_RETENTION_DAYS = 3;

    /**
     * The sets hold normalized tokens (lower case, '-' and ' ' turned into '_'), as
     * normalizeCompatibilityToken produces them. Proxy tokens such as "velocity" also appear in
     * the plugin set, so a proxy server also counts as supporting plugins.
     */
    private static final java.util.Set<String> MODDED_COMPATIBILITY_TOKENS = java.util.Set.of("fabric", "forge", "neoforge", "quilt", "sponge");
    private static final java.util.Set<String> PROXY_COMPATIBILITY_TOKENS = java.util.Set.of("velocity", "waterfall", "bungeecord", "loohp_limbo", "nanolimbo");
    private static final java.util.Set<String> PLUGIN_COMPATIBILITY_TOKENS = java.util.Set.of(
            "paper", "folia", "spigot", "bukkit", "purpur", "leaf", "velocity", "waterfall", "bungeecord",
            "pufferfish", "canvas", "aspaper", "divinemc", "mohist", "arclight", "magma", "loohp_limbo", "nanolimbo"
    );

    /**
     * Maps a lower-cased mod id to the compatibility tokens that the mod adds while it is enabled
     * on a server; updateBridgeModTokens reads it.
     */
    private static final java.util.Map<String, java.util.List<String>> BRIDGE_MOD_COMPATIBILITY = java.util.Map.of(
            "cardboard", java.util.List.of("spigot", "paper")
    );

    private String name;
    private String versionId;
    /**
     * Instance directory. instance.properties, server.properties, eula.txt, the server jar and
     * startup scripts all resolve against it.
     */
    private String path;
    private long lastPlayed;
    /**
     * A random UUID unless load restores it or the copy constructor takes the parent's. Play time
     * lookup and equality of local instances key on it.
     */
    private String instanceId;
    private String defaultAccountId;

    /**
     * setModLoader keeps this non-null. The server-software setters also overwrite it through
     * inferLegacyModLoaderFromServerSoftware.
     */
    private ModLoader modLoader;
    private String modLoaderVersion;
    
    /**
     * Holds every persisted key except the fixed fields and the backend keys. save() copies it
     * verbatim into the written properties.
     */
    private final Properties settings;
    private BackendConfig backendConfig;

    private boolean isServer;
    private boolean isImported = false;
    private boolean isHidden = false;

    /**
     * The fields from here down are runtime state; save() writes none of them.
     */
    private transient ServerBackend activeBackend;
    private transient InstanceState state = InstanceState.STOPPED;
    /**
     * Copy-on-write lists let a listener add or remove itself while a notification loop is
     * iterating, because the loop runs over a snapshot.
     */
    private final transient List<Consumer<InstanceState>> stateListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final transient List<java.util.function.BiConsumer<Integer, String>> logListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    private transient InstanceLogger logger;
    private transient String parentInstancePath;
    /**
     * When true, save() writes nothing and setState does not forward to the MSMP manager.
     */
    private transient boolean isTemporary;
    /**
     * In-memory view of server.properties. loadServerProperties or loadRemoteServerProperties fill
     * it, and saveServerProperties writes it back.
     */
    private final transient Properties serverProperties = new Properties();
    private transient MSMPManager msmpManager;
    private transient TerminalWidget.OutputListener lifecycleListener;
    private transient TerminalWidget lifecycleTerminalWidget;
    private transient int localLogLineCounter = 0;
    /**
     * Volatile so that a list replaced by updateBridgeModTokens is seen by threads reading
     * compatibility tokens; null means no bridge mod was found.
     */
    private transient volatile List<String> detectedBridgeModTokens;

    /**
     * New instances start as VANILLA with an empty loader version, a LOCAL backend with no
     * credentials, no default account and a fresh random id.
     */
    public Instance(String name, String versionId, String path) {
        this.name = name;
        this.versionId = versionId;
        this.path = path;
        this.lastPlayed = 0;
        this.instanceId = java.util.UUID.randomUUID().toString();
        this.defaultAccountId = null;
        this.modLoader = ModLoader.VANILLA;
        this.modLoaderVersion = "";
        this.settings = new Properties();
        this.backendConfig = new BackendConfig("LOCAL", new HashMap<>());
        this.isTemporary = false;
        this.parentInstancePath = null;

            // The server flag defaults to true and takes the environment flag only when Rebase is
            // available. If Rebase.get() throws IllegalStateException, true stays.
            boolean isServerEnv = true;
        try { 
            if (Rebase.get() != null) isServerEnv = Rebase.get().isServerEnvironment();
        } catch (IllegalStateException e) {
            // Rebase is not initialized yet; keep the default.
        }
            this.isServer = isServerEnv;

        // Defaults are written first so that load(Properties) can overwrite any of them with
        // stored values.
        initializeDefaultSettings();
    }

    /**
     * Builds a temporary working copy of a parent, which save() will never write, sharing the
     * parent's directory and id.
     */
    public Instance(Instance parent, String newName) {
        // The delegated constructor draws a new UUID and default settings; the lines below
        // overwrite both.
        this(newName, parent.getVersionId(), parent.getPath());
        this.parentInstancePath = parent.getPath();
        this.isTemporary = true;
        // The copy shares the parent's id, so it shares play time, and a local copy is equal to
        // its parent under equals.
        this.instanceId = parent.getInstanceId();
        this.defaultAccountId = parent.getDefaultAccountId();
        this.setModLoader(parent.getModLoader());
        this.setModLoaderVersion(parent.getModLoaderVersion());
        // Copies the parent's effective server-software values, including ones only derived from
        // its mod loader, so they become explicit settings here. The same call re-infers
        // modLoader.
        this.copyServerSoftwareStateFrom(parent);
        
        // Clone settings and server properties
        this.settings.putAll(parent.settings);
        // putAll overwrites the keys the parent has and leaves the keys set by the line above in
        // place when the parent lacks them.
        this.serverProperties.putAll(parent.serverProperties);
        this.isServer = parent.isServer();
    }

    /**
     * Created lazily on first use and then reused for the life of this object.
     */
    public InstanceLogger getLogger() {
        if (logger == null) {
            logger = new InstanceLogger(this);
        }
        return logger;
    }

    /**
     * Vanilla, a null loader or a missing loader version falls back to the plain game version id.
     */
    public String getLaunchVersionId() {
        if (modLoader == null || modLoader == ModLoader.VANILLA || modLoaderVersion == null || modLoaderVersion.isEmpty()) {
            return versionId;
        }
        // With versionId "1.20.1" and loader version "0.15.0", FABRIC gives
        // "fabric-loader-0.15.0-1.20.1" and FORGE gives "1.20.1-forge-0.15.0". NEOFORGE gives
        // "neoforge-0.15.0" and ignores versionId; any other loader, such as PAPER, returns
        // versionId.
        return switch (modLoader) {
            case FABRIC -> String.format("fabric-loader-%s-%s", modLoaderVersion, versionId);
            case QUILT -> String.format("quilt-loader-%s-%s", modLoaderVersion, versionId);
            case FORGE -> String.format("%s-forge-%s", versionId, modLoaderVersion);
            case NEOFORGE -> String.format("neoforge-%s", modLoaderVersion);
            default -> versionId;
        };
    }

    private void initializeDefaultSettings() {
        settings.setProperty("jvmArgs", "-Xmx2G -XX:+UseG1GC -XX:+ParallelRefProcEnabled -XX:MaxGCPauseMillis=200");
        settings.setProperty("windowWidth", "854");
        settings.setProperty("windowHeight", "480");
        settings.setProperty("fullscreen", "false");
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getVersionId() { return versionId; }
    public void setVersionId(String versionId) { this.versionId = versionId; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public Properties getSettings() { return settings; }
    public BackendConfig getBackendConfig() { return backendConfig; }
    /**
     * Replacing the config drops the cached backend, so the next getBackend call builds one from
     * the new config.
     */
    public void setBackendConfig(BackendConfig config) {
        this.backendConfig = config;
        this.activeBackend = null;
    }

    /**
     * Built once through BackendFactory and cached until setBackendConfig. Returns null only when
     * backendConfig is null or the factory returns null.
     */
    public ServerBackend getBackend() {
        if (activeBackend == null && backendConfig != null) {
            activeBackend = BackendFactory.create(backendConfig, this);
        }
        return activeBackend;
    }

    public Properties getServerProperties() {
        return serverProperties;
    }

    public long getLastPlayed() { return lastPlayed; }
    public void setLastPlayed(long lastPlayed) { this.lastPlayed = lastPlayed; }

    /**
     * Play time is looked up by instanceId, so temporary copies report their parent's total.
     */
    public long getTotalPlayTime() {
        return Rebase.get().getPlaytimeManager().getTotalPlayTime(instanceId);
    }

    public String getInstanceId() { return instanceId; }
    public String getDefaultAccountId() { return defaultAccountId; }
    public void setDefaultAccountId(String accountId) { this.defaultAccountId = accountId; }

    public String getJvmArgs() { return settings.getProperty("jvmArgs"); }
    public void setJvmArgs(String args) { settings.setProperty("jvmArgs", args); }

    /**
     * Never null; a missing or rejected path reads as "server.jar".
     */
    public String getServerJarPath() {
        return normalizeServerJarPath(settings.getProperty("serverJarPath"));
    }

    /**
     * The default "server.jar", in any case, is stored by removing the key. Input that
     * normalization rejects, such as "../x.jar", also ends up as removal.
     */
    public void setServerJarPath(String serverJarPath) {
        String normalized = normalizeServerJarPath(serverJarPath);
        if ("server.jar".equalsIgnoreCase(normalized)) {
            settings.remove("serverJarPath");
        } else {
            settings.setProperty("serverJarPath", normalized);
        }
    }

    /**
     * Prefers a jar that actually exists on disk, expressed relative to the instance directory,
     * and otherwise returns the configured path even when that file is missing.
     */
    public String getBestServerJarPath() {
        Path localJarPath = findLocalServerJarPath();
        if (localJarPath != null) {
            return relativizeServerJarPath(localJarPath);
        }
        return getServerJarPath();
    }

    /**
     * Only the last path element, so "jars/paper.jar" gives "paper.jar".
     */
    public String getServerJarFileName() {
        Path jarPath = Paths.get(getServerJarPath());
        Path fileName = jarPath.getFileName();
        return fileName != null ? fileName.toString() : "server.jar";
    }

    public Path resolveServerJarPath() {
        return Path.of(getPath()).resolve(getServerJarPath()).normalize();
    }

    @Nullable
    public String getStartupScriptPath() {
        return normalizeStartupScriptPath(settings.getProperty("startupScriptPath"));
    }

    /**
     * Null, blank or rejected paths clear the setting, which makes getStartupScriptPath return
     * null.
     */
    public void setStartupScriptPath(@Nullable String startupScriptPath) {
        String normalized = normalizeStartupScriptPath(startupScriptPath);
        if (normalized == null) {
            settings.remove("startupScriptPath");
        } else {
            settings.setProperty("startupScriptPath", normalized);
        }
    }

    /**
     * Same preference as getBestServerJarPath, but the result can be null when nothing is
     * configured or found.
     */
    @Nullable
    public String getBestStartupScriptPath() {
        Path localScriptPath = findLocalStartupScriptPath();
        if (localScriptPath != null) {
            return relativizeStartupScriptPath(localScriptPath);
        }
        return getStartupScriptPath();
    }

    @Nullable
    public Path resolveStartupScriptPath() {
        String startupScriptPath = getStartupScriptPath();
        if (startupScriptPath == null) {
            return null;
        }
        return Path.of(getPath()).resolve(startupScriptPath).normalize();
    }

    /**
     * Returns the configured script if it is a regular file, else the first existing file among
     * the fixed names below in the instance directory, else null.
     */
    @Nullable
    public Path findLocalStartupScriptPath() {
        Path configuredScriptPath = resolveStartupScriptPath();
        if (configuredScriptPath != null && Files.isRegularFile(configuredScriptPath)) {
            return configuredScriptPath;
        }

        Path instancePath = Path.of(getPath());
        if (!Files.isDirectory(instancePath)) {
            return null;
        }

        // The order sets precedence: with both start.bat and start.sh present, start.bat wins.
        for (String defaultScriptName : java.util.List.of(
                "start.bat",
                "start.cmd",
                "start.ps1",
                "start.sh",
                "start.bash")) {
            Path defaultScriptPath = instancePath.resolve(defaultScriptName);
            if (Files.isRegularFile(defaultScriptPath)) {
                return defaultScriptPath;
            }
        }
        return null;
    }

    /**
     * Search order: the configured jar, then "server.jar" in the instance directory, then the
     * first .jar file in that directory by case-insensitive name. A missing directory or a listing
     * IOException gives null.
     */
    @Nullable
    public Path findLocalServerJarPath() {
        Path configuredJarPath = resolveServerJarPath();
        if (Files.isRegularFile(configuredJarPath)) {
            return configuredJarPath;
        }

        Path instancePath = Path.of(getPath());
        // Checked separately because a configured path such as "jars/paper.jar" may not exist
        // while a root "server.jar" does.
        Path legacyJarPath = instancePath.resolve("server.jar");
        if (Files.isRegularFile(legacyJarPath)) {
            return legacyJarPath;
        }

        if (!Files.isDirectory(instancePath)) {
            return null;
        }

        // Only the top level is listed, not subdirectories. With "Paper.jar" and "forge.jar"
        // present, lower-cased sorting picks "forge.jar".
        try (Stream<Path> files = Files.list(instancePath)) {
            return files.filter(Files::isRegularFile)
                    .filter(path -> {
                        Path fileName = path.getFileName();
                        return fileName != null && fileName.toString().toLowerCase(Locale.ROOT).endsWith(".jar");
                    })
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .findFirst()
                    .orElse(null);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Values are stored as strings in settings. The getters parse them, with the constructor
     * defaults as fallback when the key is absent.
     */
    public int getWindowWidth() { return Integer.parseInt(settings.getProperty("windowWidth", "854")); }
    public void setWindowWidth(int width) { settings.setProperty("windowWidth", String.valueOf(width)); }

    public int getWindowHeight() { return Integer.parseInt(settings.getProperty("windowHeight", "480")); }
    public void setWindowHeight(int height) { settings.setProperty("windowHeight", String.valueOf(height)); }

    public boolean isFullscreen() { return Boolean.parseBoolean(settings.getProperty("fullscreen", "false")); }
    public void setFullscreen(boolean fullscreen) { settings.setProperty("fullscreen", String.valueOf(fullscreen)); }

    /**
     * Any stored value other than "persistent", in any case, reads as "client", so the result is
     * always one of those two words.
     */
    public String getLocalLifecycleMode() {
        String mode = settings.getProperty("local.lifecycle.mode", "client");
        return "persistent".equalsIgnoreCase(mode) ? "persistent" : "client";
    }

    public void setLocalLifecycleMode(String mode) {
        settings.setProperty("local.lifecycle.mode", "persistent".equalsIgnoreCase(mode) ? "persistent" : "client");
    }

    public boolean isLocalLifecyclePersistent() {
        return "persistent".equals(getLocalLifecycleMode());
    }

    /**
     * Leaving persistent mode also turns off restart-on-crash. Together with
     * setLocalRestartOnCrash this keeps restart-on-crash on only while the mode is persistent.
     */
    public void setLocalLifecyclePersistent(boolean persistent) {
        setLocalLifecycleMode(persistent ? "persistent" : "client");
        if (!persistent) {
            settings.setProperty("local.restart.on_crash", "false");
        }
    }

    public boolean isLocalRestartOnCrash() {
        return Boolean.parseBoolean(settings.getProperty("local.restart.on_crash", "false"));
    }

    /**
     * Enabling restart forces persistent mode. Disabling it leaves the mode unchanged, so the two
     * setters never call each other in a loop.
     */
    public void setLocalRestartOnCrash(boolean restart) {
        settings.setProperty("local.restart.on_crash", String.valueOf(restart));
        if (restart) setLocalLifecyclePersistent(true);
    }

    /**
     * Reading raises stored values below 1 to 1 and has no upper bound; an unparsable value gives
     * 5.
     */
    public int getLocalRestartDelaySeconds() {
        return parsePositiveSetting(settings.getProperty("local.restart.delay_seconds", "5"), 5);
    }

    /**
     * Writing clamps to 1..300 seconds, so 0 is stored as 1 and 900 as 300.
     */
    public void setLocalRestartDelaySeconds(int seconds) {
        settings.setProperty("local.restart.delay_seconds", String.valueOf(Math.clamp(seconds, 1, 300)));
    }

    public int getLocalRestartMaxAttempts() {
        return parsePositiveSetting(settings.getProperty("local.restart.max_attempts", "3"), 3);
    }

    /**
     * Writing clamps to 1..50 attempts.
     */
    public void setLocalRestartMaxAttempts(int attempts) {
        settings.setProperty("local.restart.max_attempts", String.valueOf(Math.clamp(attempts, 1, 50)));
    }

    /**
     * Null or blank gives fallback, a non-integer gives fallback, and any integer below 1 becomes
     * 1. For example " -4 " gives 1 and "abc" gives the fallback.
     */
    private static int parsePositiveSetting(@Nullable String value, int fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            return Math.max(1, Integer.parseInt(value.trim()));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public boolean isAutoBackupEnabled() {
        return Boolean.parseBoolean(settings.getProperty("backup.auto.enabled", String.valueOf(DEFAULT_AUTO_BACKUP_ENABLED)));
    }

    public void setAutoBackupEnabled(boolean enabled) {
        settings.setProperty("backup.auto.enabled", String.valueOf(enabled));
    }

    public boolean isAutoBackupWhileRunningEnabled() {
        return Boolean.parseBoolean(settings.getProperty("backup.auto.allowRunning", String.valueOf(DEFAULT_AUTO_BACKUP_ALLOW_RUNNING)));
    }

    public void setAutoBackupWhileRunningEnabled(boolean enabled) {
        settings.setProperty("backup.auto.allowRunning", String.valueOf(enabled));
    }

    /**
     * With no stored key the fallback is 1440 minutes; a stored "0" reads as 1.
     */
    public int getAutoBackupIntervalMinutes() {
        return parsePositiveSetting(
                settings.getProperty("backup.auto.intervalMinutes"),
                DEFAULT_AUTO_BACKUP_INTERVAL_MINUTES);
    }

    /**
     * Values below 1 are stored as 1.
     */
    public void setAutoBackupIntervalMinutes(int minutes) {
        settings.setProperty("backup.auto.intervalMinutes", String.valueOf(Math.max(1, minutes)));
    }

    public int getAutoBackupRetentionDays() {
        return parsePositiveSetting(
                settings.getProperty("backup.auto.retentionDays"),
                DEFAULT_AUTO_BACKUP_RETENTION_DAYS);
    }

    public ModLoader getModLoader() { return modLoader; }

    /**
     * Inputs are normalized first, so "Neo-Forge" matches the "neoforge" entry.
     */
    public static boolean isModdedCompatibilityToken(@Nullable String value) {
        String normalized = normalizeCompatibilityToken(value);
        return normalized != null && MODDED_COMPATIBILITY_TOKENS.contains(normalized);
    }
    public String getModLoaderVersion() { return modLoaderVersion; }
    public void setModLoaderVersion(String modLoaderVersion) { this.modLoaderVersion = modLoaderVersion; }

    /**
     * Inputs are normalized first, so "Bungee" matches the "bungeecord" entry.
     */
    public static boolean isProxyCompatibilityToken(@Nullable String value) {
        String normalized = normalizeCompatibilityToken(value);
        return normalized != null && PROXY_COMPATIBILITY_TOKENS.contains(normalized);
    }

    public static boolean isPluginCompatibilityToken(@Nullable String value) {
        String normalized = normalizeCompatibilityToken(value);
        return normalized != null && PLUGIN_COMPATIBILITY_TOKENS.contains(normalized);
    }

    /**
     * Lower-cases, trims and turns '-' and ' ' into '_', then folds a few aliases. For example
     * "CraftBukkit" gives "bukkit" and " Legacy Fabric " gives "fabric". Anything else comes back
     * in its normalized form without a check against the token sets; blank gives null.
     */
    @Nullable
    public static String normalizeCompatibilityToken(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_')) {
            case "craftbukkit" -> "bukkit";
            case "leaves" -> "leaf";
            case "neo_forge" -> "neoforge";
            case "bungee" -> "bungeecord";
            case "legacy_fabric" -> "fabric";
            default -> value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        };
    }

    /**
     * Values below 1 are stored as 1.
     */
    public void setAutoBackupRetentionDays(int days) {
        settings.setProperty("backup.auto.retentionDays", String.valueOf(Math.max(1, days)));
    }

    /**
     * Returns null unless name, version and path are all present. lastPlayed must be a whole
     * number, or Long.parseLong throws, which the Path overload catches.
     */
    public static Instance load(Properties props) {
        String name = props.getProperty("name");
        String version = props.getProperty("version");
        String path = props.getProperty("path");
        if (name == null || version == null || path == null) return null;

        Instance instance = new Instance(name, version, path);
        instance.isImported = Boolean.parseBoolean(props.getProperty("isImported", "false"));
        instance.lastPlayed = Long.parseLong(props.getProperty("lastPlayed", "0"));
        // Without a stored id the random one from the constructor is kept, so every later load of
        // that file gets a different id until one is saved.
        instance.instanceId = props.getProperty("instanceId", instance.instanceId);
        // An empty stored account id is read back as null, matching save(), which skips the key
        // when the id is null or empty.
        instance.defaultAccountId = props.getProperty("defaultAccountId", "");
        if (instance.defaultAccountId.isEmpty()) instance.defaultAccountId = null;
        
        boolean isServerEnv = true;
        try { 
            if (Rebase.get() != null) isServerEnv = Rebase.get().isServerEnvironment();
        } catch (IllegalStateException e) {}
        // A missing isServer key falls back to the environment flag, computed the same way as in
        // the constructor.
        instance.isServer = Boolean.parseBoolean(props.getProperty("isServer", String.valueOf(isServerEnv)));
        instance.isHidden = Boolean.parseBoolean(props.getProperty("isHidden", "false"));
        
        String ml = props.getProperty("modLoader", "VANILLA");
        String unresolvedServerSoftware = null;
        try {
            // Stored names match enum constants case-insensitively, so "fabric" loads as FABRIC.
            instance.modLoader = ModLoader.valueOf(ml.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            // Unknown loader names are treated as server software identifiers.
            unresolvedServerSoftware = ml;
            // A name that is not a constant, such as "PUFFERFISH", is kept and mapped to the
            // nearest loader, here PAPER. The inference uses the categories and compatibility
            // tokens from the same properties.
            instance.modLoader = inferLegacyModLoaderFromServerSoftware(
                    ml,
                    parseTokenList(props.getProperty(SERVER_SOFTWARE_CATEGORIES_KEY)),
                    parseTokenList(props.getProperty(SERVER_SOFTWARE_COMPATIBILITY_KEY)));
        }
        instance.modLoaderVersion = props.getProperty("modLoaderVersion", "");
        
        String bType = props.getProperty("backend.type", "LOCAL");
        java.util.Map<String, String> creds = new java.util.HashMap<>();
        // Each "backend.cred.<name>" key becomes credential <name>; for example
        // "backend.cred.hostId" becomes "hostId".
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("backend.cred.")) creds.put(key.substring("backend.cred.".length()), props.getProperty(key));
        }
        instance.backendConfig = new BackendConfig(bType, creds);

        // Every key not held in a field, such as "jvmArgs" or "serverSoftware", is copied into
        // settings and overwrites the constructor defaults.
        for (String key : props.stringPropertyNames()) {
            if (!key.equals("name") && !key.equals("version") && !key.equals("path") && !key.equals("isImported") && 
                !key.equals("lastPlayed") && !key.equals("modLoader") && !key.equals("modLoaderVersion") && 
                !key.equals("instanceId") && !key.equals("defaultAccountId") && !key.equals("isServer") && !key.equals("isHidden")) {
                instance.settings.setProperty(key, props.getProperty(key));
            }
        }

        // Runs after settings are filled so that a stored serverSoftware key takes priority over
        // the raw loader name. Otherwise the raw name becomes the software type, and
        // setServerSoftwareType re-infers modLoader from it.
        if (instance.isServer && unresolvedServerSoftware != null && instance.getConfiguredServerSoftwareType() == null) {
            instance.setServerSoftwareType(unresolvedServerSoftware);
        }
        
        return instance;
    }

    /**
     * Splits on commas, normalizes each token, drops blanks and removes duplicates while keeping
     * first-seen order. For example "Paper, paper,,Folia" gives ["paper", "folia"].
     */
    private static java.util.List<String> parseTokenList(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return java.util.List.of();
        }
        java.util.LinkedHashSet<String> tokens = new java.util.LinkedHashSet<>();
        for (String token : value.split(",")) {
            String normalized = normalizeCompatibilityToken(token);
            if (normalized != null) {
                tokens.add(normalized);
            }
        }
        return java.util.List.copyOf(tokens);
    }

        /**
         * Works in three stages. An exact type name maps directly; otherwise the compatibility
         * tokens plus the type are checked in a fixed priority order; otherwise the categories
         * decide; and VANILLA is the last resort.
         */
        private static ModLoader inferLegacyModLoaderFromServerSoftware(
            @Nullable String serverSoftwareType,
            @Nullable Collection<String> categories,
            @Nullable Collection<String> compatibility) {
        // Upper-case form for the switch, so "neo-forge" becomes "NEO_FORGE". That does not match
        // "NEOFORGE" here but is caught in the token stage below.
        String normalizedType = serverSoftwareType == null ? null : serverSoftwareType.trim()
            .replace('-', '_')
            .replace(' ', '_')
            .toUpperCase(Locale.ROOT);
        if (normalizedType != null) {
            // Aliases fold onto the loader they build on: for example "LEAVES" gives LEAF, and
            // "CANVAS" gives FOLIA.
            switch (normalizedType) {
            case "VANILLA" -> {
                return ModLoader.VANILLA;
            }
            case "FABRIC" -> {
                return ModLoader.FABRIC;
            }
            case "LEGACY_FABRIC" -> {
                return ModLoader.FABRIC;
            }
            case "QUILT" -> {
                return ModLoader.QUILT;
            }
            case "FORGE" -> {
                return ModLoader.FORGE;
            }
            case "NEOFORGE" -> {
                return ModLoader.NEOFORGE;
            }
            case "PAPER" -> {
                return ModLoader.PAPER;
            }
            case "PUFFERFISH" -> {
                return ModLoader.PAPER;
            }
            case "FOLIA" -> {
                return ModLoader.FOLIA;
            }
            case "SPIGOT" -> {
                return ModLoader.SPIGOT;
            }
            case "BUKKIT" -> {
                return ModLoader.BUKKIT;
            }
            case "CRAFTBUKKIT" -> {
                return ModLoader.BUKKIT;
            }
            case "PURPUR" -> {
                return ModLoader.PURPUR;
            }
            case "LEAF" -> {
                return ModLoader.LEAF;
            }
            case "LEAVES" -> {
                return ModLoader.LEAF;
            }
            case "ASPAPER" -> {
                return ModLoader.PAPER;
            }
            case "DIVINEMC" -> {
                return ModLoader.PAPER;
            }
            case "VELOCITY" -> {
                return ModLoader.VELOCITY;
            }
            case "WATERFALL" -> {
                return ModLoader.WATERFALL;
            }
            case "BUNGEECORD" -> {
                return ModLoader.BUNGEECORD;
            }
            case "BUNGEE" -> {
                return ModLoader.BUNGEECORD;
            }
            case "CANVAS" -> {
                return ModLoader.FOLIA;
            }
            case "LOOHP_LIMBO" -> {
                return ModLoader.VELOCITY;
            }
            case "NANOLIMBO" -> {
                return ModLoader.VELOCITY;
            }
            default -> {
            }
            }
        }

        // Explicit compatibility tokens come first, then the type in lower-case token form.
        // "NEO_FORGE" becomes "neo_forge" and then "neoforge" here.
        LinkedHashSet<String> tokens = new LinkedHashSet<>();
        if (compatibility != null) {
            for (String value : compatibility) {
                String normalized = normalizeCompatibilityToken(value);
                if (normalized != null) {
                    tokens.add(normalized);
                }
            }
        }
        if (normalizedType != null) {
            String normalizedToken = normalizeCompatibilityToken(normalizedType);
            if (normalizedToken != null) {
                tokens.add(normalizedToken);
            }
        }

        // Proxies are checked before plugin servers, which come before modded loaders. A type
        // "MOHIST" with compatibility ["forge", "spigot"] therefore yields SPIGOT, because spigot
        // is tested before forge.
        if (tokens.contains("velocity")) return ModLoader.VELOCITY;
        if (tokens.contains("waterfall")) return ModLoader.WATERFALL;
        if (tokens.contains("bungeecord")) return ModLoader.BUNGEECORD;
        if (tokens.contains("folia")) return ModLoader.FOLIA;
        if (tokens.contains("purpur")) return ModLoader.PURPUR;
        if (tokens.contains("paper")) return ModLoader.PAPER;
        if (tokens.contains("leaf")) return ModLoader.LEAF;
        if (tokens.contains("spigot")) return ModLoader.SPIGOT;
        if (tokens.contains("bukkit")) return ModLoader.BUKKIT;
        if (tokens.contains("neoforge")) return ModLoader.NEOFORGE;
        if (tokens.contains("forge")) return ModLoader.FORGE;
        if (tokens.contains("quilt")) return ModLoader.QUILT;
        if (tokens.contains("fabric")) return ModLoader.FABRIC;

        // Categories only matter when no token matched. For example an unknown type with
        // categories ["plugins"] yields PAPER.
        if (categories != null) {
            var normalizedCategories = categories.stream()
                .filter(java.util.Objects::nonNull)
                .map(category -> category.trim().toLowerCase(Locale.ROOT))
                .filter(category -> !category.isBlank())
                .toList();
            if (normalizedCategories.contains("proxy")) {
                return ModLoader.VELOCITY;
            }
            if (normalizedCategories.contains("plugins")) {
                return ModLoader.PAPER;
            }
            if (normalizedCategories.contains("modded")) {
                return ModLoader.FORGE;
            }
        }

        return ModLoader.VANILLA;
        }

    /**
     * Null becomes VANILLA so that later code calling modLoader.name(), as save() does, has a
     * value to use.
     */
    public void setModLoader(ModLoader modLoader) {
        this.modLoader = modLoader != null ? modLoader : ModLoader.VANILLA;
    }

    /**
     * Only the stored setting, upper-cased; null when unset or blank.
     */
    @Nullable
    public String getConfiguredServerSoftwareType() {
        return normalizeServerSoftwareType(settings.getProperty(SERVER_SOFTWARE_KEY));
    }

    /**
     * Falls back to the loader's constant name, so an unset type with modLoader FABRIC reads as
     * "FABRIC".
     */
    public String getServerSoftwareType() {
        String configured = getConfiguredServerSoftwareType();
        if (configured != null) {
            return configured;
        }
        return modLoader != null ? modLoader.name() : "VANILLA";
    }

    /**
     * Clearing with null or blank only removes the key and leaves modLoader as it was.
     */
    public void setServerSoftwareType(@Nullable String serverSoftwareType) {
        String normalized = normalizeServerSoftwareType(serverSoftwareType);
        if (normalized == null) {
            settings.remove(SERVER_SOFTWARE_KEY);
            return;
        }
        settings.setProperty(SERVER_SOFTWARE_KEY, normalized);
        // Storing a type re-infers modLoader from it and the stored categories and compatibility.
        // For example "pufferfish" is stored as "PUFFERFISH" and sets PAPER.
        this.modLoader = inferLegacyModLoaderFromServerSoftware(
            normalized,
            getExplicitServerSoftwareCategoriesInternal(),
            getExplicitServerSoftwareCompatibilityInternal());
    }

    /**
     * Folds "CRAFTBUKKIT" and "BUKKIT" into "SPIGOT" and "BUNGEE" into "BUNGEECORD"; other types
     * pass through unchanged.
     */
    public String getMcJarsServerType() {
        return switch (getServerSoftwareType()) {
            case "CRAFTBUKKIT", "BUKKIT" -> "SPIGOT";
            case "BUNGEE" -> "BUNGEECORD";
            default -> getServerSoftwareType();
        };
    }

    /**
     * Blank and "latest", in any case, both read as null, so callers can treat null as the newest
     * build.
     */
    @Nullable
    public String getServerBuildNumber() {
        String value = settings.getProperty(SERVER_BUILD_NUMBER_KEY);
        if (value == null || value.isBlank() || "latest".equalsIgnoreCase(value.trim())) {
            return null;
        }
        return value.trim();
    }

    /**
     * "latest" is never stored; it removes the key, as blank or null does. Other values are stored
     * trimmed.
     */
    public void setServerBuildNumber(@Nullable String buildNumber) {
        if (buildNumber == null || buildNumber.isBlank() || "latest".equalsIgnoreCase(buildNumber.trim())) {
            settings.remove(SERVER_BUILD_NUMBER_KEY);
            return;
        }
        settings.setProperty(SERVER_BUILD_NUMBER_KEY, buildNumber.trim());
    }

    /**
     * Combines explicit categories, the loader's fallback categories and categories implied by
     * compatibility tokens, without duplicates. With only modLoader VELOCITY set, the fallback
     * gives ["plugins", "proxy"] and the "velocity" token adds both again, so the result is
     * ["plugins", "proxy"].
     */
    public List<String> getServerSoftwareCategories() {
        var categories = new java.util.LinkedHashSet<>(getExplicitServerSoftwareCategoriesInternal());
        categories.addAll(getFallbackServerSoftwareCategories());
        java.util.List<String> compatibility = collectServerCompatibilityTokensInternal();
        if (compatibility.stream().anyMatch(Instance::isPluginCompatibilityToken)) {
            categories.add("plugins");
        }
        if (compatibility.stream().anyMatch(Instance::isModdedCompatibilityToken)) {
            categories.add("modded");
        }
        if (compatibility.stream().anyMatch(Instance::isProxyCompatibilityToken)) {
            categories.add("proxy");
        }
        return java.util.List.copyOf(categories);
    }

    /**
     * Categories are normalized with the compatibility normalizer, so "Plugins" is stored as
     * "plugins". The loader is then re-inferred, which skips the direct type stage when no type is
     * stored.
     */
    public void setServerSoftwareCategories(@Nullable Collection<String> categories) {
        storeTokenList(SERVER_SOFTWARE_CATEGORIES_KEY, categories);
        this.modLoader = inferLegacyModLoaderFromServerSoftware(
            getConfiguredServerSoftwareType(),
            getExplicitServerSoftwareCategoriesInternal(),
            getExplicitServerSoftwareCompatibilityInternal());
    }

    /**
     * The effective token list, already free of duplicates and in collection order, so the first
     * entry comes from the software type.
     */
    public List<String> getServerSoftwareCompatibility() {
        return java.util.List.copyOf(new java.util.LinkedHashSet<>(collectServerCompatibilityTokensInternal()));
    }

    public void setServerSoftwareCompatibility(@Nullable Collection<String> compatibility) {
        storeTokenList(SERVER_SOFTWARE_COMPATIBILITY_KEY, compatibility);
        this.modLoader = inferLegacyModLoaderFromServerSoftware(
            getConfiguredServerSoftwareType(),
            getExplicitServerSoftwareCategoriesInternal(),
            getExplicitServerSoftwareCompatibilityInternal());
    }

    /**
     * Each setter re-infers modLoader in turn, so the loader after the last call reflects all
     * three inputs. A null type removes the stored type, and the next two inferences then run
     * without it.
     */
    public void applyServerSoftware(
            @Nullable String serverSoftwareType,
            @Nullable Collection<String> categories,
            @Nullable Collection<String> compatibility) {
        setServerSoftwareType(serverSoftwareType);
        setServerSoftwareCategories(categories);
        setServerSoftwareCompatibility(compatibility);
    }

    /**
     * A null source clears type, categories, compatibility and build number. Clearing the type
     * alone leaves modLoader unchanged, but clearing categories re-infers it, which gives VANILLA
     * when nothing else is stored.
     */
    public void copyServerSoftwareStateFrom(@Nullable Instance other) {
        if (other == null) {
            setServerSoftwareType(null);
            setServerSoftwareCategories(java.util.List.of());
            setServerSoftwareCompatibility(java.util.List.of());
            setServerBuildNumber(null);
            return;
        }
        // Copies the source's effective values, including derived ones, and stores them as
        // explicit settings here.
        setServerSoftwareType(other.getServerSoftwareType());
        setServerSoftwareCategories(other.getServerSoftwareCategories());
        setServerSoftwareCompatibility(other.getServerSoftwareCompatibility());
        setServerBuildNumber(other.getServerBuildNumber());
    }

    /**
     * Only server instances can be proxies; a client returns false whatever its tokens.
     */
    public boolean isProxyServer() {
        return isServer && getServerSoftwareCompatibility().stream().anyMatch(Instance::isProxyCompatibilityToken);
    }

    public boolean supportsPlugins() {
        return isServer && getServerSoftwareCompatibility().stream().anyMatch(Instance::isPluginCompatibilityToken);
    }

    /**
     * Unlike the plugin and proxy checks, this does not require a server, so a client with
     * modLoader FABRIC gets true.
     */
    public boolean supportsMods() {
        return getServerSoftwareCompatibility().stream().anyMatch(Instance::isModdedCompatibilityToken);
    }

    /**
     * True for a server that takes plugins but no mods. A PAPER server gives true; a "MOHIST"
     * server also carries "forge" and gives false.
     */
    public boolean shouldInstallModsAsPlugins() {
        return isServer && supportsPlugins() && !supportsMods();
    }

    /**
     * Keeps only plugin tokens, in collection order, so the software type's own token comes first
     * when it is one.
     */
    public List<String> getServerPluginLoaderTokens() {
        return collectServerCompatibilityTokensInternal().stream()
            .filter(Instance::isPluginCompatibilityToken)
            .toList();
    }

    // ── Modpack metadata ──────────────────────────────────────────────────────

    /** Provider the modpack was installed from. */
    public String getModpackProvider() { return settings.getProperty("modpackProvider"); }
    /**
     * Setters store null as "", so a getter returns null only when the key was never set.
     */
    public void setModpackProvider(String provider) { settings.setProperty("modpackProvider", provider != null ? provider : ""); }

    /** Modpack project ID at the provider. */
    public String getModpackProjectId() { return settings.getProperty("modpackProjectId"); }
    public void setModpackProjectId(String projectId) { settings.setProperty("modpackProjectId", projectId != null ? projectId : ""); }

    /** Version ID of the installed modpack release. */
    public String getModpackVersionId() { return settings.getProperty("modpackVersionId"); }
    public void setModpackVersionId(String versionId) { settings.setProperty("modpackVersionId", versionId != null ? versionId : ""); }

    /** Display version number of the installed modpack release. */
    public String getModpackVersionNumber() { return settings.getProperty("modpackVersionNumber"); }
    public void setModpackVersionNumber(String versionNumber) { settings.setProperty("modpackVersionNumber", versionNumber != null ? versionNumber : ""); }

    /**
     * Import metadata follows the same convention: null is stored as "".
     */
    public String getImportSourceLauncher() { return settings.getProperty("import.sourceLauncher"); }
    public void setImportSourceLauncher(String sourceLauncher) { settings.setProperty("import.sourceLauncher", sourceLauncher != null ? sourceLauncher : ""); }

    public String getImportSourcePath() { return settings.getProperty("import.sourcePath"); }
    public void setImportSourcePath(String sourcePath) { settings.setProperty("import.sourcePath", sourcePath != null ? sourcePath : ""); }

    public String getImportPackName() { return settings.getProperty("import.packName"); }
    public void setImportPackName(String packName) { settings.setProperty("import.packName", packName != null ? packName : ""); }

    public String getImportPackAuthor() { return settings.getProperty("import.packAuthor"); }
    public void setImportPackAuthor(String packAuthor) { settings.setProperty("import.packAuthor", packAuthor != null ? packAuthor : ""); }

    public String getImportPackVersion() { return settings.getProperty("import.packVersion"); }
    public void setImportPackVersion(String packVersion) { settings.setProperty("import.packVersion", packVersion != null ? packVersion : ""); }

    public String getImportLoaderRawId() { return settings.getProperty("import.loaderRawId"); }
    public void setImportLoaderRawId(String loaderRawId) { settings.setProperty("import.loaderRawId", loaderRawId != null ? loaderRawId : ""); }

    public String getImportJavaMajor() { return settings.getProperty("import.javaMajor"); }
    public void setImportJavaMajor(String javaMajor) { settings.setProperty("import.javaMajor", javaMajor != null ? javaMajor : ""); }

    public String getImportManagedPackType() { return settings.getProperty("import.managedPackType"); }
    public void setImportManagedPackType(String managedPackType) { settings.setProperty("import.managedPackType", managedPackType != null ? managedPackType : ""); }

    public InstanceState getState() { return state; }
    /**
     * LifecycleManager.resolve may map the requested state to a different one; nothing happens
     * unless the resolved state differs from the current one.
     */
    public void setState(InstanceState state) { 
        InstanceState resolved = LifecycleManager.resolve(this, this.state, state);
        if (this.state != resolved) {
            this.state = resolved;
            notifyStateListeners(resolved); 
            // State listeners are notified before the MSMP manager. Temporary copies and clients
            // skip the manager, so it only follows the persisted server instance.
            if (isServer() && !isTemporary()) {
                getMSMPManager().handleInstanceStateChange(resolved);
            }
            
            // Reset log counter when stopped or crashed
            if (resolved == InstanceState.STOPPED || resolved == InstanceState.CRASHED) {
                localLogLineCounter = 0;
            }
        }
    }

    public void addStateListener(Consumer<InstanceState> listener) { stateListeners.add(listener); }
    public void removeStateListener(Consumer<InstanceState> listener) { stateListeners.remove(listener); }
    /**
     * Runs on the caller's thread in registration order; an exception from a listener stops the
     * loop and reaches setState's caller.
     */
    private void notifyStateListeners(InstanceState newState) {
        for (var listener : stateListeners) {
            listener.accept(newState);
        }
    }

    public void addLogListener(java.util.function.BiConsumer<Integer, String> listener) { logListeners.add(listener); }
    public void removeLogListener(java.util.function.BiConsumer<Integer, String> listener) { logListeners.remove(listener); }
    
    /**
     * Fans each numbered line out to all log listeners on the caller's thread.
     * attachTerminalListener is the source of the numbers.
     */
    public void onLogOutput(int lineNumber, String line) {
        for (var listener : logListeners) {
            listener.accept(lineNumber, line);
        }
    }

    /**
     * Keeps only modded tokens. A NEOFORGE server yields ["neoforge", "forge"], which lets both
     * kinds of loader metadata match.
     */
    public List<String> getServerModLoaderTokens() {
        return collectServerCompatibilityTokensInternal().stream()
                .filter(Instance::isModdedCompatibilityToken)
                .toList();
    }



    /**
     * Builds the instance.properties text once, then writes it to one target: the instances
     * directory for imported instances, else the backend, else local disk. Each returned future
     * logs write failures instead of passing them on.
     */
    public CompletableFuture<Void> save() {
        // Temporary copies are never written, so edits to them do not overwrite the parent's file.
        if (this.isTemporary) return CompletableFuture.completedFuture(null);
        Properties props = new Properties();
        props.setProperty("name", name);
        props.setProperty("version", versionId);
        props.setProperty("path", path);
        props.setProperty("isImported", String.valueOf(isImported));
        props.setProperty("lastPlayed", String.valueOf(lastPlayed));
        props.setProperty("instanceId", instanceId);
        if (defaultAccountId != null && !defaultAccountId.isEmpty()) props.setProperty("defaultAccountId", defaultAccountId);
        
        // modLoader is written by name, which load(Properties) reads back through
        // ModLoader.valueOf.
        props.setProperty("modLoader", modLoader.name());
        props.setProperty("modLoaderVersion", modLoaderVersion != null ? modLoaderVersion : "");
        props.setProperty("isServer", String.valueOf(isServer));
        props.setProperty("isHidden", String.valueOf(isHidden));

        // Settings are added after the fixed fields, so together they form one flat key space that
        // load(Properties) splits up again by key.
        settings.forEach((key, value) -> props.setProperty((String) key, (String) value));

        if (backendConfig != null) {
            props.setProperty("backend.type", backendConfig.type != null ? backendConfig.type : "");
            if (backendConfig.credentials != null) {
                for (Map.Entry<String, String> e : backendConfig.credentials.entrySet()) {
                    // Credentials named "password" or "keyPassphrase", in any case, are left out
                    // of the written file, so they are absent after the next load.
                    if ("password".equalsIgnoreCase(e.getKey()) || "keyPassphrase".equalsIgnoreCase(e.getKey())) continue;
                    props.setProperty("backend.cred." + e.getKey(), e.getValue() != null ? e.getValue() : "");
                }
            }
        }

        // Serializing to a string first lets the same text go to any of the three targets below.
        java.io.StringWriter writer = new java.io.StringWriter();
        try {
            props.store(writer, "Rebase Instance Configuration");
        } catch (IOException e) {
            RebaseLogger.log("Failed to generate properties for instance " + name + ": " + e.getMessage());
            return CompletableFuture.completedFuture(null);
        }
        String content = writer.toString();

        // Imported instances keep their metadata under
        // <instancesDir>/<instanceId>/instance.properties and not in their own directory; this
        // branch returns without using the backend.
        if (this.isImported) {
            return CompletableFuture.runAsync(() -> {
                // If Rebase or its instance manager is not available, the future completes without
                // writing anything.
                if (Rebase.get() == null || Rebase.get().getInstanceManager() == null) return;
                Path configDir = Rebase.get().getInstanceManager().getInstancesDir().resolve(instanceId);
                try {
                    Files.createDirectories(configDir);
                    Files.writeString(configDir.resolve("instance.properties"), content);
                } catch (IOException e) {
                    RebaseLogger.log("Failed to save imported instance metadata for " + name + ": " + e.getMessage());
                }
            }, Executors.IO);
        }

        // getBackend is null only when no backend config exists or the factory returns none; only
        // then does the local-disk branch below run.
        ServerBackend backend = getBackend();
        if (backend != null) {
            // Backend write failures are logged and turned into a normal completion with null.
            return backend.getFileSystem().write(Paths.get(path, "instance.properties"), content)
                    .exceptionally(ex -> {
                        RebaseLogger.log("Failed to save instance properties via backend for " + name + ": " + ex.getMessage());
                        return null;
                    });
        }

        // Creates the instance directory if needed before writing the file.
        return CompletableFuture.runAsync(() -> {
            try {
                Path p = Paths.get(this.path, "instance.properties");
                Files.createDirectories(p.getParent());
                Files.writeString(p, content);
            } catch (IOException ex) {
                RebaseLogger.log("Failed to save instance properties locally for " + name + ": " + ex.getMessage());
            }
        }, Executors.IO);
    }

    /**
     * Reads server.properties from local disk, bypassing any backend.
     */
    public void loadServerProperties() {
        Path serverPropertiesPath = Path.of(getPath()).resolve("server.properties");
        // Cleared first so keys from an earlier load do not survive; a missing file leaves the map
        // empty.
        serverProperties.clear();
        if (Files.exists(serverPropertiesPath)) {
            try (FileInputStream in = new FileInputStream(serverPropertiesPath.toFile())) {
                serverProperties.load(in);
            } catch (IOException e) {
                RebaseLogger.log("Could not load server.properties for " + getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Reads through the backend's file system; with no backend the future completes at once and
     * the map is left untouched.
     */
    public java.util.concurrent.CompletableFuture<Void> loadRemoteServerProperties() {
        ServerBackend b = getBackend();
        if (b == null) return java.util.concurrent.CompletableFuture.completedFuture(null);
        // Cleared before the asynchronous read starts, so the map stays empty until the read
        // completes, and stays empty if the read returns null.
        serverProperties.clear();
        var fs = b.getFileSystem();
        return fs.read(Path.of(getPath(), "server.properties")).thenAccept(content -> {
            if (content != null) {
                try {
                    serverProperties.load(new java.io.StringReader(content));
                } catch (IOException e) {
                    RebaseLogger.log("Could not parse remote server.properties for " + getName() + ": " + e.getMessage());
                }
            }
        });
    }

    /**
     * Writes server.properties, and eula.txt when an "eula" key exists, through the backend when
     * one exists, else on the IO executor to local disk.
     */
    public java.util.concurrent.CompletableFuture<Void> saveServerProperties() {
        ServerBackend b = getBackend();
        if (b != null) {
            try (java.io.StringWriter writer = new java.io.StringWriter()) {
                serverProperties.store(writer, "Minecraft server properties");
                String content = writer.toString();
                var writeFuture = b.getFileSystem().write(Paths.get(path, "server.properties"), content);
                // eula.txt is written only when server.properties holds an "eula" key. Its body is
                // a comment line followed by "eula=<value>"; the key also stays in
                // server.properties.
                if (serverProperties.containsKey("eula")) {
                    String eulaValue = serverProperties.getProperty("eula", "false");
                    String eulaContent = "#By changing the setting below to TRUE you are indicating your agreement to our EULA (https://aka.ms/MinecraftEULA).\n" +
                                         "eula=" + eulaValue;
                    // thenCompose orders the writes so that eula.txt is only written after
                    // server.properties succeeds; a failure in either is logged once below.
                    writeFuture = writeFuture.thenCompose(v -> b.getFileSystem().write(Paths.get(path, "eula.txt"), eulaContent));
                }
                return writeFuture.exceptionally(ex -> {
                    RebaseLogger.log("Could not save server.properties for " + getName() + ": " + ex.getMessage());
                    return null;
                });
            } catch (IOException e) {
                RebaseLogger.log("Could not save server.properties for " + getName() + ": " + e.getMessage());
                return java.util.concurrent.CompletableFuture.completedFuture(null);
            }
        }

        // Local fallback used when there is no backend; I/O errors are logged and the future
        // completes normally.
        return java.util.concurrent.CompletableFuture.runAsync(() -> {
            Path serverPropertiesPath = Path.of(getPath()).resolve("server.properties");
            try {
                Files.createDirectories(serverPropertiesPath.getParent());
                try (FileOutputStream out = new FileOutputStream(serverPropertiesPath.toFile())) {
                    serverProperties.store(out, "Minecraft server properties");
                }

                // Same eula.txt rule as the backend branch, written after server.properties in the
                // same task.
                if (serverProperties.containsKey("eula")) {
                    Path eulaPath = Path.of(getPath()).resolve("eula.txt");
                    String eulaValue = serverProperties.getProperty("eula", "false");
                    String eulaContent = "#By changing the setting below to TRUE you are indicating your agreement to our EULA (https://aka.ms/MinecraftEULA).\n" +
                                         "eula=" + eulaValue;
                    Files.writeString(eulaPath, eulaContent);
                }
            } catch (IOException ex) {
                RebaseLogger.log("Could not save server.properties for " + getName() + ": " + ex.getMessage());
            }
        }, Executors.IO);
    }


    /**
     * Returns null, after logging, for a missing file, missing required keys or any exception
     * while reading or parsing.
     */
    public static Instance load(Path configDir) {
        try {
            Path configPath = configDir.resolve("instance.properties");
            if (!Files.exists(configPath)) return null;
            Properties props = new Properties();
            try (java.io.FileReader reader = new java.io.FileReader(configPath.toFile())) {
                props.load(reader);
            }
            
            // Inject path if missing
            if (props.getProperty("path") == null) {
                props.setProperty("path", configDir.toAbsolutePath().toString());
            }

            Instance instance = load(props);
            if (instance != null) {
                // Only server instances load server.properties, and they read it from local disk
                // at load time.
                if (instance.isServer()) {
                    instance.loadServerProperties();
                }
            } else {
                RebaseLogger.log("Failed to load instance from " + configDir + ": Missing required properties in instance.properties.");
            }
            return instance;
        } catch (Exception e) {
            RebaseLogger.log("Failed to load instance from " + configDir + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Merges settings from the backend's copy of instance.properties into this instance. Keys
     * missing remotely keep their local values, and an empty or missing remote file changes
     * nothing.
     */
    public java.util.concurrent.CompletableFuture<Void> reloadSettingsFromBackend() {
        var backend = getBackend();
        if (backend == null) return java.util.concurrent.CompletableFuture.completedFuture(null);
        Path p = Paths.get(path, "instance.properties");
        return backend.getFileSystem().read(p).thenAccept(content -> {
            if (content != null && !content.isEmpty()) {
                Properties props = new Properties();
                try {
                    props.load(new java.io.StringReader(content));
                    // Fixed fields and every "backend." key are skipped, so identity, loader and
                    // connection details stay as loaded locally.
                    for (String key : props.stringPropertyNames()) {
                        if (!key.equals("name") && !key.equals("version") && !key.equals("path") && 
                            !key.equals("isImported") && !key.equals("lastPlayed") && 
                            !key.equals("modLoader") && !key.equals("modLoaderVersion") && 
                            !key.equals("instanceId") && !key.equals("defaultAccountId") &&
                            !key.equals("isServer") && !key.equals("isHidden") &&
                            !key.startsWith("backend.")) {
                            settings.setProperty(key, props.getProperty(key));
                        }
                    }
                } catch (IOException e) {
                    RebaseLogger.log("Failed to parse remote instance.properties for " + name);
                }
            }
        });
    }

    /**
     * Returns the loader tokens a resource provider should match for the given resource type.
     * Plugins apply only to servers; mods and modpacks use server modded tokens on servers and the
     * loader's own token on clients. Any other type, or null, gives an empty list.
     */
    public List<String> getProviderLoaderTokens(@Nullable ResourceType type) {
        if (type == null) return java.util.List.of();
        if (type == ResourceType.PLUGIN) {
            return isServer ? getServerPluginLoaderTokens() : java.util.List.of();
        }
        if (type == ResourceType.MOD || type == ResourceType.MODPACK) {
            if (isServer) {
                return getServerModLoaderTokens();
            }
            // A client with modLoader NEOFORGE gives ["neoforge"]; a vanilla or plugin loader
            // falls through to the empty list.
            if (modLoader != null && ModLoader.isModded(modLoader)) {
                String token = normalizeCompatibilityToken(modLoader.name());
                return token != null ? java.util.List.of(token) : java.util.List.of();
            }
        }
        return java.util.List.of();
    }

    /**
     * Null when no token applies; otherwise the first token, which on a server comes from the
     * software type when that type is itself a matching token.
     */
    @Nullable
    public String getPrimaryProviderLoaderToken(@Nullable ResourceType type) {
        List<String> tokens = getProviderLoaderTokens(type);
        return tokens.isEmpty() ? null : tokens.getFirst();
    }

    /**
     * Null for null or blank; otherwise trimmed, '-' and ' ' turned into '_', and upper-cased, so
     * "neo-forge" becomes "NEO_FORGE".
     */
    @Nullable
    private String normalizeServerSoftwareType(@Nullable String serverSoftwareType) {
        if (serverSoftwareType == null || serverSoftwareType.isBlank()) {
            return null;
        }
        return serverSoftwareType.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
    }

    private List<String> getExplicitServerSoftwareCategoriesInternal() {
        return parseTokenList(settings.getProperty(SERVER_SOFTWARE_CATEGORIES_KEY));
    }

    private List<String> getExplicitServerSoftwareCompatibilityInternal() {
        return parseTokenList(settings.getProperty(SERVER_SOFTWARE_COMPATIBILITY_KEY));
    }

    /**
     * Merges tokens in this order, without duplicates: type token, type-specific extras, explicit
     * compatibility, loader fallback, bridge mod tokens. With type "CRAFTBUKKIT" and modLoader
     * BUKKIT the result is ["bukkit", "spigot"].
     */
    private List<String> collectServerCompatibilityTokensInternal() {
        var tokens = new java.util.LinkedHashSet<String>();
        String typeToken = normalizeCompatibilityToken(getServerSoftwareType());
        if (typeToken != null) {
            tokens.add(typeToken);
        }
        // getServerSoftwareType never returns null here, because it falls back to the loader name
        // or "VANILLA", so the switch in the helper always has a value.
        tokens.addAll(getServerSoftwareTypeFallbackCompatibility(getServerSoftwareType()));
        tokens.addAll(getExplicitServerSoftwareCompatibilityInternal());
        tokens.addAll(getFallbackServerSoftwareCompatibility());
        var bridgeTokens = detectedBridgeModTokens;
        if (bridgeTokens != null) {
            tokens.addAll(bridgeTokens);
        }
        return java.util.List.copyOf(tokens);
    }

    /**
     * Recomputes bridge tokens from the given resources. Clients, null and empty lists reset them
     * to null.
     */
    public void updateBridgeModTokens(java.util.List<InstanceResource> resources) {
        if (!isServer || resources == null || resources.isEmpty()) {
            detectedBridgeModTokens = null;
            return;
        }
        var tokens = new java.util.ArrayList<String>();
        for (InstanceResource resource : resources) {
            // Only enabled mod resources with a mod id count; ids are lower-cased before lookup,
            // so "Cardboard" matches and adds "spigot" and "paper".
            if (resource.getType() != ResourceType.MOD || !resource.isEnabled()) continue;
            String modId = resource.getModId();
            if (modId == null) continue;
            String lowerId = modId.toLowerCase(java.util.Locale.ROOT);
            var compat = BRIDGE_MOD_COMPATIBILITY.get(lowerId);
            if (compat != null) {
                tokens.addAll(compat);
            }
        }
        // A new immutable list replaces the old one in a single volatile write; duplicates are
        // possible here and are removed when tokens are collected.
        detectedBridgeModTokens = tokens.isEmpty() ? null : java.util.List.copyOf(tokens);
    }

    /**
     * Categories implied by modLoader alone. Modded loaders imply "modded" only on a server, while
     * plugin and proxy loaders imply their categories on clients too.
     */
    private List<String> getFallbackServerSoftwareCategories() {
        if (modLoader == null) {
            return java.util.List.of();
        }
        return switch (modLoader) {
            case FABRIC, QUILT, FORGE, NEOFORGE -> isServer ? java.util.List.of("modded") : java.util.List.of();
            case PAPER, FOLIA, SPIGOT, BUKKIT, PURPUR, LEAF -> java.util.List.of("plugins");
            case VELOCITY, WATERFALL, BUNGEECORD -> java.util.List.of("plugins", "proxy");
            default -> java.util.List.of();
        };
    }

    /**
     * Tokens implied by modLoader alone. Derived loaders add the base they build on, such as
     * NEOFORGE adding "forge" and PURPUR adding "paper".
     */
    private List<String> getFallbackServerSoftwareCompatibility() {
        if (modLoader == null) {
            return java.util.List.of();
        }
        return switch (modLoader) {
            case FABRIC -> java.util.List.of("fabric");
            case QUILT -> java.util.List.of("quilt");
            case FORGE -> java.util.List.of("forge");
            case NEOFORGE -> java.util.List.of("neoforge", "forge");
            case PAPER -> java.util.List.of("paper");
            case FOLIA -> java.util.List.of("folia");
            case SPIGOT -> java.util.List.of("spigot");
            case BUKKIT -> java.util.List.of("bukkit");
            case PURPUR -> java.util.List.of("purpur", "paper");
            case LEAF -> java.util.List.of("leaf", "paper");
            case VELOCITY -> java.util.List.of("velocity");
            case WATERFALL -> java.util.List.of("waterfall", "bungeecord");
            case BUNGEECORD -> java.util.List.of("bungeecord");
            default -> java.util.List.of();
        };
    }

    /**
     * Extra tokens for software types that map to no single loader or that mix ecosystems. For
     * example "ARCLIGHT" adds "fabric", "forge", "neoforge" and "spigot"; unknown types add none.
     */
    private List<String> getServerSoftwareTypeFallbackCompatibility(String serverSoftwareType) {
        return switch (normalizeServerSoftwareType(serverSoftwareType)) {
            case "LEGACY_FABRIC" -> java.util.List.of("fabric");
            case "PUFFERFISH" -> java.util.List.of("paper");
            case "CRAFTBUKKIT" -> java.util.List.of("bukkit", "spigot");
            case "LEAVES" -> java.util.List.of("leaf", "paper");
            case "ASPAPER" -> java.util.List.of("paper");
            case "DIVINEMC" -> java.util.List.of("paper");
            case "CANVAS" -> java.util.List.of("folia");
            case "MOHIST" -> java.util.List.of("forge", "spigot");
            case "MAGMA" -> java.util.List.of("forge", "spigot");
            case "ARCLIGHT" -> java.util.List.of("fabric", "forge", "neoforge", "spigot");
            case "BUNGEE" -> java.util.List.of("bungeecord");
            case "LOOHP_LIMBO" -> java.util.List.of("velocity");
            case "NANOLIMBO" -> java.util.List.of("velocity");
            default -> java.util.List.of();
        };
    }

    /**
     * Stores a token collection as one comma-joined string of normalized, deduplicated tokens.
     * Null, empty or all-blank input removes the key, so an empty list and no list read back the
     * same.
     */
    private void storeTokenList(String key, @Nullable Collection<String> values) {
        if (values == null || values.isEmpty()) {
            settings.remove(key);
            return;
        }
        java.util.LinkedHashSet<String> tokens = new java.util.LinkedHashSet<>();
        for (String value : values) {
            String normalized = normalizeCompatibilityToken(value);
            if (normalized != null) {
                tokens.add(normalized);
            }
        }
        if (tokens.isEmpty()) {
            settings.remove(key);
            return;
        }
        settings.setProperty(key, String.join(",", tokens));
    }

    /**
     * Reads groups from "resourceGroup.<name>" keys whose values are comma-separated member lists.
     * Group order follows the iteration order of the settings key set.
     */
    public Map<String, List<String>> getResourceGroups() {
        Map<String, List<String>> groups = new java.util.LinkedHashMap<>();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("resourceGroup.")) {
                String groupName = key.substring("resourceGroup.".length());
                String value = settings.getProperty(key);
                // Handled separately because splitting "" would give one empty member, [""],
                // instead of no members.
                if (value.isEmpty()) {
                    groups.put(groupName, new java.util.ArrayList<>());
                } else {
                    groups.put(groupName, new java.util.ArrayList<>(java.util.Arrays.asList(value.split(","))));
                }
            }
        }
        return groups;
    }

    /**
     * Replaces all groups: every existing group key is removed first, so groups missing from the
     * argument are deleted.
     */
    public void setResourceGroups(Map<String, List<String>> groups) {
        // The matching keys are gathered into a list before any removal, so settings is not
        // modified while its key set is being streamed.
        settings.keySet().stream()
            .map(String::valueOf)
            .filter(key -> key.startsWith("resourceGroup."))
            .toList()
            .forEach(settings::remove);
        // An empty member list is stored as "", which getResourceGroups reads back as an empty
        // group.
        for (Map.Entry<String, List<String>> entry : groups.entrySet()) {
            settings.setProperty("resourceGroup." + entry.getKey(), String.join(",", entry.getValue()));
        }
    }

    /**
     * Turns an absolute jar path into a path relative to the instance directory with forward
     * slashes. With instance /srv/a and jar /srv/a/jars/x.jar the result is "jars/x.jar".
     */
    private String relativizeServerJarPath(Path jarPath) {
        try {
            Path instancePath = Path.of(getPath()).toAbsolutePath().normalize();
            Path normalizedJarPath = jarPath.toAbsolutePath().normalize();
            // A jar outside the instance directory, or any exception while resolving, falls back
            // to the configured path.
            if (normalizedJarPath.startsWith(instancePath)) {
                String relative = instancePath.relativize(normalizedJarPath).toString().replace('\\', '/');
                if (!relative.isBlank()) {
                    return relative;
                }
            }
        } catch (Exception ignored) {
        }
        return getServerJarPath();
    }

    /**
     * Same as relativizeServerJarPath but for scripts, falling back to the configured script path,
     * which may be null.
     */
    @Nullable
    private String relativizeStartupScriptPath(Path scriptPath) {
        try {
            Path instancePath = Path.of(getPath()).toAbsolutePath().normalize();
            Path normalizedScriptPath = scriptPath.toAbsolutePath().normalize();
            if (normalizedScriptPath.startsWith(instancePath)) {
                String relative = instancePath.relativize(normalizedScriptPath).toString().replace('\\', '/');
                if (!relative.isBlank()) {
                    return relative;
                }
            }
        } catch (Exception ignored) {
        }
        return getStartupScriptPath();
    }

    /**
     * Keeps the jar path relative and inside the instance directory; anything else becomes
     * "server.jar".
     */
    private String normalizeServerJarPath(@Nullable String serverJarPath) {
        if (serverJarPath == null) {
            return "server.jar";
        }
        String normalized = serverJarPath.trim().replace('\\', '/');
        // Strips every leading "./", so "././jars/x.jar" becomes "jars/x.jar"; backslashes were
        // already turned into '/'.
        while (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        if (normalized.isBlank()) {
            return "server.jar";
        }
        try {
            Path path = Paths.get(normalized).normalize();
            // Absolute paths are rejected and replaced by the default.
            if (path.isAbsolute()) {
                return "server.jar";
            }
            String result = path.toString().replace('\\', '/');
            // After normalize, a path that climbs out of the directory, such as "a/../../x.jar"
            // becoming "../x.jar", is rejected, as are "." and "..".
            if (result.isBlank() || ".".equals(result) || "..".equals(result) || result.startsWith("../")) {
                return "server.jar";
            }
            return result;
        } catch (Exception ignored) {
            return "server.jar";
        }
    }

    /**
     * Same rules as normalizeServerJarPath, but a rejected or empty path gives null, meaning no
     * script is configured.
     */
    @Nullable
    private String normalizeStartupScriptPath(@Nullable String startupScriptPath) {
        if (startupScriptPath == null) {
            return null;
        }
        String normalized = startupScriptPath.trim().replace('\\', '/');
        while (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        if (normalized.isBlank()) {
            return null;
        }
        try {
            Path path = Paths.get(normalized).normalize();
            if (path.isAbsolute()) {
                return null;
            }
            String result = path.toString().replace('\\', '/');
            if (result.isBlank() || ".".equals(result) || "..".equals(result) || result.startsWith("../")) {
                return null;
            }
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Treats the total as seconds. 3725 gives "1h 2m", and 59 gives "0m" because whole minutes are
     * truncated.
     */
    public String getFormattedPlayTime() {
        long totalPlayTime = getTotalPlayTime();
        long hours = totalPlayTime / 3600;
        long minutes = (totalPlayTime % 3600) / 60;
        if (hours > 0) {
            return String.format("%dh %dm", hours, minutes);
        }
        return String.format("%dm", minutes);
    }

    public String getFormattedLastPlayed() {
        return TimeUtils.timeSense(lastPlayed);
    }

    /**
     * lastPlayed is epoch milliseconds; 0 means the instance was never played.
     */
    public String getRoundedFormattedLastPlayed() {
        if (lastPlayed == 0) {
            return "Never";
        }
        long now = System.currentTimeMillis();
        long diff = now - lastPlayed;
        long seconds = diff / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        // Days are truncated, not rounded, so 47 hours ago shows "1 day ago".
        if (days > 0) {
            return String.format("%d day%s ago", days, days == 1 ? "" : "s");
        }
        if (hours > 0) {
            // Hours round on the leftover minutes: 90 minutes ago gives hours 1 and 90 % 60 = 30,
            // so "2 hours ago".
            long roundedHours = (minutes % 60 >= 30) ? hours + 1 : hours;
            return String.format("%d hour%s ago", roundedHours, roundedHours == 1 ? "" : "s");
        }
        if (minutes > 0) {
            // Minutes round on the leftover seconds: 89 seconds gives 1 minute with 29 left over,
            // so "1 minute ago"; under 60 seconds shows "Just now".
            long roundedMinutes = (seconds % 60 >= 30) ? minutes + 1 : minutes;
            return String.format("%d minute%s ago", roundedMinutes, roundedMinutes == 1 ? "" : "s");
        }
        return "Just now";
    }

    /**
     * Uses the existence of versions/<launchId>/<launchId>.json under the instance directory, so a
     * change of loader or loader version changes the file that is checked.
     */
    public boolean isDownloaded() {
        Path clientJar = Paths.get(path, "versions", getLaunchVersionId(), getLaunchVersionId() + ".json");
        return java.nio.file.Files.exists(clientJar);
    }

    public String getParentInstancePath() { return parentInstancePath; }
    public boolean isTemporary() { return isTemporary; }

    /**
     * Reads server.properties from disk on every call instead of using the cached map. A missing
     * file, a missing key or a non-numeric value all give 25565.
     */
    public int getPort() {
        Properties properties = new Properties();
        try (java.io.FileInputStream fis = new java.io.FileInputStream(this.path + "/server.properties")) {
            properties.load(fis);
            String portStr = properties.getProperty("server-port");
            if (portStr != null) return Integer.parseInt(portStr);
        } catch (Exception e) {}
        return 25565;
    }

    public boolean isServer() { return isServer; }
    public void setServer(boolean server) { isServer = server; }

    public boolean isImported() { return isImported; }
    public void setImported(boolean imported) { isImported = imported; }

    public boolean isHidden() { return isHidden; }
    public void setHidden(boolean hidden) { isHidden = hidden; }

    /**
     * Local instances, with a null or LOCAL backend, are equal by instanceId. Remote instances
     * must share a backend type and are then matched by "identifier" for BELDAVEX, else by hostId
     * and path.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Instance instance = (Instance) o;

        // A local and a remote instance are never equal, even with the same id.
        boolean thisIsLocal = backendConfig == null || "LOCAL".equalsIgnoreCase(backendConfig.type);
        boolean thatIsLocal = instance.backendConfig == null || "LOCAL".equalsIgnoreCase(instance.backendConfig.type);

        if (thisIsLocal != thatIsLocal) return false;

        if (thisIsLocal) {
            return Objects.equals(instanceId, instance.instanceId);
        } else {
            if (!Objects.equals(backendConfig.type, instance.backendConfig.type)) return false;
            
            // Type names are compared case-insensitively only for this check; the equality above
            // compares them exactly.
            if ("BELDAVEX".equalsIgnoreCase(backendConfig.type)) {
                String id1 = backendConfig.credentials != null ? backendConfig.credentials.get("identifier") : null;
                String id2 = instance.backendConfig.credentials != null ? instance.backendConfig.credentials.get("identifier") : null;
                return Objects.equals(id1, id2);
            }

            String hostId1 = backendConfig.credentials != null ? backendConfig.credentials.get("hostId") : null;
            String hostId2 = instance.backendConfig.credentials != null ? instance.backendConfig.credentials.get("hostId") : null;

            // If both hostIds and paths are null, compare the credentials
            if (hostId1 == null && hostId2 == null && path == null && instance.path == null) {
                // With no hostId and no path on either side, the whole credential maps decide, so
                // two configs differing only in a password differ.
                return Objects.equals(backendConfig.credentials, instance.backendConfig.credentials);
            }

            // Otherwise both hostId and path must match; two nulls count as matching.
            return Objects.equals(hostId1, hostId2) && Objects.equals(path, instance.path);
        }
    }

    /**
     * Follows the same branches as equals, so equal instances hash alike; the BELDAVEX branch
     * hashes a fixed label plus the identifier.
     */
    @Override
    public int hashCode() {
        boolean thisIsLocal = backendConfig == null || "LOCAL".equalsIgnoreCase(backendConfig.type);
        if (thisIsLocal) {
            return Objects.hash(instanceId);
        } else {
            if ("BELDAVEX".equalsIgnoreCase(backendConfig.type)) {
                String id = backendConfig.credentials != null ? backendConfig.credentials.get("identifier") : null;
                return Objects.hash("BELDAVEX", id);
            }
            
            String hostId = backendConfig.credentials != null ? backendConfig.credentials.get("hostId") : null;
            // Without hostId and path, hash the credentials
            if (hostId == null && path == null) {
                return Objects.hash(backendConfig.type, backendConfig.credentials);
            }
            return Objects.hash(backendConfig.type, hostId, path);
        }
    }
    
    /**
     * Created lazily and kept for the life of this object; setState and terminal lines both go
     * through this one manager.
     */
    public MSMPManager getMSMPManager() {
        if (msmpManager == null) {
            msmpManager = new MSMPManager(this);
        }
        return msmpManager;
    }

    /**
     * Routes one terminal widget's output into this instance; a null widget is ignored and leaves
     * any current hook in place.
     */
    public void attachTerminalListener(TerminalWidget terminalWidget) {
        if (terminalWidget == null) return;

        // The hook is removed from the previously attached widget, so only the newest widget feeds
        // log listeners and lines are not counted twice.
        if (lifecycleListener != null && lifecycleTerminalWidget != null) {
            lifecycleTerminalWidget.removeOutputListener(lifecycleListener);
        }

        // Each line gets the next counter value, starting at 1 after a stop or crash, goes to log
        // listeners, and is then handed to the MSMP manager.
        lifecycleListener = line -> {
            onLogOutput(++localLogLineCounter, line);
            getMSMPManager().handleConsoleLine(line);
        };
        lifecycleTerminalWidget = terminalWidget;
        terminalWidget.addOutputListener(lifecycleListener);
    }

}
