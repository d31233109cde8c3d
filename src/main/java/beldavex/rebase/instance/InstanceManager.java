/*
 * Keeps every instance and saved SSH host in memory, loaded from disk when the manager is built,
 * and hands out copies of those lists to callers. Each instance enters the list through register,
 * which attaches an output parser, starts playtime tracking and then runs the change listeners;
 * adding, discovering over SSH and installing modpacks all end there. A remote instance is kept
 * twice: its own save() writes on the host, while writeRemoteRecord writes a local properties
 * record that loadInstances reads back at startup. Modpack installation runs on a background
 * executor: download the archive to a temporary folder, read it into a ModpackSpec, resolve
 * CurseForge downloads, create the instance, install through a backend feature, the remote agent
 * or local unpacking, then save, register and add a server jar.
 */
package beldavex.rebase.instance;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.Nullable;

import beldavex.rebase.Rebase;
import beldavex.rebase.api.unified.internal.StandardOutputStateParser;
import beldavex.rebase.backend.BackendConfig;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.feature.ModpackManagementFeature;
import beldavex.rebase.backend.feature.RemoteAgentFeature;
import beldavex.rebase.feature.FeatureResolver;
import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.instance.loaders.ProgressCallback;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.CurseForgeProvider;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.service.ServerJarInstallationService;
import beldavex.rebase.util.BeldaVexJavaRuntimeResolver;
import beldavex.rebase.util.Executors;
import beldavex.rebase.util.FileUtils;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rebase.util.ssh.SSHManager;
import beldavex.rescreen.util.HttpUtils;

/**
 * All instances and saved SSH hosts.
 * <ul>
 *   <li>{@code <root>/instances/<dir>/instance.properties}: one per instance. Local instances created here live in
 *   {@code <root>/instances/<instanceId>/}; imported ones keep only their properties there; for a remote instance
 *   (backend "SSH", credential {@code hostId}) the file is a local record of the instance whose files are remote.</li>
 *   <li>{@code <root>/remote_hosts.json}: the {@link RemoteHost} list (secrets are kept in CredentialsManager).</li>
 * </ul>
 */
public class InstanceManager {
    /**
     * Pretty-printed so remote_hosts.json stays readable; it serialises RemoteHost fields, and the
     * transient password, passphrase and SSH manager are left out.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String PROPERTIES_FILE = "instance.properties";
    /**
     * Size of the thread pool applyLocally uses for the modpack's file downloads.
     */
    private static final int PARALLEL_DOWNLOADS = 6;
    /**
     * The last manager built; volatile so other threads calling getInstance see the assignment
     * made in the constructor.
     */
    private static volatile InstanceManager instance;

    private final Path instancesDir;
    private final Path remoteHostsFile;
    private final @Nullable PlaytimeManager playtimeManager;
    /**
     * Copy-on-write lists let the streams below iterate a snapshot while a background modpack
     * install registers an instance, without ConcurrentModificationException.
     */
    private final List<Instance> instances = new CopyOnWriteArrayList<>();
    private final List<RemoteHost> remoteHosts = new CopyOnWriteArrayList<>();
    /**
     * Run in order, on the registering thread, after every register call.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * A failure to create the instances folder is only logged; loadInstances then fails to list it
     * and logs too, leaving the manager empty but usable.
     */
    public InstanceManager(Path rootDir, @Nullable PlaytimeManager playtimeManager) {
        this.instancesDir = rootDir.resolve("instances");
        this.remoteHostsFile = rootDir.resolve("remote_hosts.json");
        this.playtimeManager = playtimeManager;
        try {
            Files.createDirectories(instancesDir);
        } catch (IOException e) {
            RebaseLogger.log("Could not create instances directory: " + e.getMessage());
        }
        // Assigned before loading, so getInstance already returns this manager while hosts and
        // instances are being loaded.
        instance = this;
        loadRemoteHosts();
        loadInstances();
    }

    /** The manager built last; throws IllegalStateException before any exists. */
    public static InstanceManager getInstance() {
        InstanceManager current = instance;
        if (current == null) throw new IllegalStateException("InstanceManager is not initialised");
        return current;
    }

    /** Runs {@code listener}, on the thread that lists it, each time an instance is added to the list. */
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    public Path getInstancesDir() {
        return instancesDir;
    }

    public List<Instance> getLocalInstances() {
        // A fresh mutable list each call; changing it does not touch the manager's list.
        return new ArrayList<>(instances.stream().filter(InstanceManager::isLocal).toList());
    }

    public List<RemoteHost> getRemoteHosts() {
        return new ArrayList<>(remoteHosts);
    }

    /** Remote instances of that host: same hostId, or same address and user when the instance has no hostId. */
    public List<Instance> getRemoteInstances(RemoteHost host) {
        if (host == null) return new ArrayList<>();
        return new ArrayList<>(instances.stream().filter(i -> !isLocal(i) && belongsTo(i, host)).toList());
    }

    public @Nullable Instance getInstanceById(String instanceId) {
        if (instanceId == null) return null;
        // Returns the first match; loadInstances and discovery never register a second instance
        // with an id already listed.
        return instances.stream().filter(i -> instanceId.equals(i.getInstanceId())).findFirst().orElse(null);
    }

    /** The instance kept for that BeldaVex-hosted server, if any. */
    public @Nullable Instance getHostedInstance(String identifier) {
        // Matches on the hosted backend type, compared ignoring case, and the credential
        // "identifier".
        return instances.stream().filter(i -> "BELDAVEX".equalsIgnoreCase(i.getBackendConfig().type)
                && identifier.equals(i.getBackendConfig().credentials.get("identifier"))).findFirst().orElse(null);
    }

    private static boolean isLocal(Instance i) {
        BackendConfig config = i.getBackendConfig();
        // An instance without a backend config, or with no type in it, counts as local.
        return config == null || config.type == null || "LOCAL".equalsIgnoreCase(config.type);
    }

    private static boolean belongsTo(Instance i, RemoteHost host) {
        Map<String, String> creds = i.getBackendConfig().credentials != null ? i.getBackendConfig().credentials : Map.of();
        String hostId = creds.get("hostId");
        // A stored hostId decides alone: an instance with hostId "a" does not belong to host "b"
        // even when address and user match.
        if (hostId != null && !hostId.isBlank()) return hostId.equals(host.hostId);
        // Fallback for records without a hostId: the "host" and "user" credentials must both equal
        // the host's address and user, nulls matching nulls.
        return Objects.equals(creds.get("host"), host.getIp()) && Objects.equals(creds.get("user"), host.getUser());
    }

    private void loadRemoteHosts() {
        // A missing file simply means no saved hosts yet.
        if (!Files.isRegularFile(remoteHostsFile)) return;
        try {
            RemoteHost[] loaded = GSON.fromJson(Files.readString(remoteHostsFile), RemoteHost[].class);
            if (loaded == null) return;
            boolean assignedIds = false;
            for (RemoteHost host : loaded) {
                if (host == null) continue;
                // Hosts saved without an id get a random UUID, since stored passwords and instance
                // credentials are keyed by it.
                if (host.hostId == null || host.hostId.isBlank()) {
                    host.hostId = UUID.randomUUID().toString();
                    assignedIds = true;
                }
                remoteHosts.add(host);
            }
            // Rewritten only when an id was assigned, so the new ids stay the same on the next
            // start.
            if (assignedIds) Files.writeString(remoteHostsFile, GSON.toJson(remoteHosts));
        } catch (IOException | RuntimeException e) {
            RebaseLogger.log("Could not load remote hosts: " + e.getMessage());
        }
    }

    private void loadInstances() {
        try (Stream<Path> dirs = Files.list(instancesDir)) {
            // Only folders holding instance.properties are read, in sorted path order, so among
            // folders sharing an instanceId the first in that order is kept.
            dirs.filter(dir -> Files.isRegularFile(dir.resolve(PROPERTIES_FILE))).sorted().forEach(dir -> {
                // Instance.load may return null for a file it cannot use; such folders are
                // skipped.
                Instance loaded = Instance.load(dir);
                if (loaded != null && getInstanceById(loaded.getInstanceId()) == null) register(loaded);
            });
        } catch (IOException e) {
            RebaseLogger.log("Could not list instances: " + e.getMessage());
        }
    }

    /**
     * Saves a new instance's instance.properties in its folder (created when missing) and lists it; a remote one's
     * folder is made on its host, and a local record of it is kept in {@code <root>/instances/<instanceId>/}.
     */
    public Instance addInstance(Instance added) throws IOException {
        // An imported one (such as a BeldaVex-hosted server) is only its local record
        boolean local = isLocal(added) || added.isImported();
        if (local) Files.createDirectories(Path.of(added.getPath()));
        else added.getBackend().getFileSystem().createDirectory(Path.of(added.getPath())).join();
        // The instance is listed only after its save and record succeed; a failing save throws out
        // of join and nothing is registered.
        added.save().join();
        if (!local) writeRemoteRecord(added);
        register(added);
        return added;
    }

    /**
     * Makes a new (not yet listed) instance one of that host's: the SSH backend with the host's id and address, and
     * the folder {@code <remote home>/servers/<name>} there (this connects to the host to learn its home).
     */
    public void placeOnHost(Instance created, RemoteHost host) {
        // The backend config must be set first, because remoteInstancePath resolves the backend
        // from it and connects.
        created.setBackendConfig(new BackendConfig("SSH", hostCredentials(host)));
        created.setPath(remoteInstancePath(created));
    }

    private static Map<String, String> hostCredentials(RemoteHost host) {
        // Only address data goes into the credentials; the password stays in the host's credential
        // store. The port comes from getPort, so an unset port becomes "22".
        Map<String, String> credentials = new HashMap<>();
        credentials.put("hostId", host.hostId);
        credentials.put("host", host.getIp());
        credentials.put("port", String.valueOf(host.getPort()));
        credentials.put("user", host.getUser());
        return credentials;
    }

    /**
     * Connects to the host and lists the instances in {@code <remote home>/servers/<folder>/instance.properties} that
     * are not listed yet (made by another client, or whose local record is gone), each with a local record.
     * Returns how many were added.
     */
    public int discoverRemoteInstances(RemoteHost host) throws IOException {
        SSHManager ssh = host.getSshManager();
        // Connects first, since getHome needs a live session.
        ssh.connect();
        // Trailing slashes are dropped before appending, so a home of "/home/u/" gives
        // "/home/u/servers".
        String servers = ssh.getHome().replaceAll("/+$", "") + "/servers";
        // Each file as a \036 line naming it, then its content
        String listing = ssh.runRemoteCommandWithOutput("for f in " + ssh.shQuote(servers) + "/*/instance.properties; do "
                + "[ -f \"$f\" ] && printf '\\036%s\\n' \"$f\" && cat \"$f\"; done; true");
        if (listing == null) throw new IOException("Could not list " + servers + " on " + host.getIp());
        int added = 0;
        // Splitting on that byte leaves an empty block before the first file; it has no newline,
        // so it is skipped.
        for (String block : listing.split("\u001e")) {
            int newline = block.indexOf('\n');
            if (newline < 0) continue;
            Properties props = new Properties();
            props.load(new StringReader(block.substring(newline + 1)));
            String file = block.substring(0, newline);
            // The stored path is replaced by the file's folder on the host:
            // "/home/u/servers/smp/instance.properties" gives "/home/u/servers/smp".
            props.setProperty("path", file.substring(0, file.lastIndexOf('/')));
            Instance found = Instance.load(props);
            // Instances already listed, by instanceId, are left as they are.
            if (found == null || getInstanceById(found.getInstanceId()) != null) continue;
            // The discovered instance is bound to this host whatever backend its remote file
            // named.
            found.setBackendConfig(new BackendConfig("SSH", hostCredentials(host)));
            writeRemoteRecord(found);
            register(found);
            added++;
        }
        return added;
    }

    /** Lists a new SSH host (given a hostId when it has none) and saves the host list. */
    public void addRemoteHost(RemoteHost host) throws IOException {
        // A caller-supplied id is kept; only a missing or blank one is generated.
        if (host.hostId == null || host.hostId.isBlank()) host.hostId = UUID.randomUUID().toString();
        remoteHosts.add(host);
        saveRemoteHosts();
    }

    /** Saves a listed host's edited fields; its connection is closed, so the next use connects with them. */
    public void updateRemoteHost(RemoteHost host) throws IOException {
        // Dropping the connection and the cached home directory makes the next use reconnect and
        // re-read the home with the edited fields.
        host.getSshManager().disconnect();
        host.setHomeDirectory(null);
        saveRemoteHosts();
    }

    /** Forgets a host, its stored password and the local records of its instances (their files stay on the host). */
    public void removeRemoteHost(RemoteHost host) throws IOException {
        // Local records are removed from the list and their folder under the instances directory
        // is deleted; deletion failures are only logged.
        for (Instance remote : getRemoteInstances(host)) {
            instances.remove(remote);
            deleteQuietly(instancesDir.resolve(remote.getInstanceId()));
        }
        remoteHosts.remove(host);
        // With a non-null hostId this deletes the stored password from the credential store.
        host.setPassword(null);
        host.getSshManager().shutdown();
        saveRemoteHosts();
    }

    private void saveRemoteHosts() throws IOException {
        Files.writeString(remoteHostsFile, GSON.toJson(remoteHosts));
    }

    /**
     * Order matters: the instance is listed and wired to its parser and playtime tracking before
     * the listeners run, so a listener sees it fully set up.
     */
    private void register(Instance added) {
        instances.add(added);
        // Console lines reach the instance's log listeners once a terminal shows them (Instance.attachTerminalListener)
        added.addLogListener(new StandardOutputStateParser(added));
        if (playtimeManager != null) playtimeManager.track(added);
        listeners.forEach(Runnable::run);
    }

    /** The local copy of a remote instance's properties (its own save() writes to the remote host only). */
    private void writeRemoteRecord(Instance remote) throws IOException {
        // Mirrors the instance's properties so loadInstances can list the remote instance at
        // startup without connecting.
        Properties props = new Properties();
        props.setProperty("name", remote.getName());
        props.setProperty("version", remote.getVersionId());
        props.setProperty("path", remote.getPath());
        props.setProperty("instanceId", remote.getInstanceId());
        props.setProperty("lastPlayed", String.valueOf(remote.getLastPlayed()));
        props.setProperty("modLoader", remote.getModLoader().name());
        // Properties cannot hold null values, so a missing loader version is written as "".
        props.setProperty("modLoaderVersion", remote.getModLoaderVersion() != null ? remote.getModLoaderVersion() : "");
        props.setProperty("isServer", String.valueOf(remote.isServer()));
        props.setProperty("isHidden", String.valueOf(remote.isHidden()));
        // Settings keys and values are cast to String, so every setting must be a String pair.
        remote.getSettings().forEach((key, value) -> props.setProperty((String) key, (String) value));
        BackendConfig config = remote.getBackendConfig();
        props.setProperty("backend.type", config.type);
        if (config.credentials != null) {
            config.credentials.forEach((key, value) -> {
                // Credential keys named password or keyPassphrase, in any case, are left out of
                // the local file.
                if (!"password".equalsIgnoreCase(key) && !"keyPassphrase".equalsIgnoreCase(key)) {
                    props.setProperty("backend.cred." + key, value != null ? value : "");
                }
            });
        }
        StringWriter writer = new StringWriter();
        // Properties.store escapes keys and values and writes its own header and timestamp line.
        props.store(writer, "Rebase remote instance record");
        // Stored under the instance id, the folder removeRemoteHost deletes when the host is
        // forgotten.
        Path dir = instancesDir.resolve(remote.getInstanceId());
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(PROPERTIES_FILE), writer.toString());
    }

    // ── Modpack installation ─────────────────────────────────────────────────

    /**
     * What {@code remotely-agent modpack-install --spec <file>} does with this JSON: download {@code packUrl};
     * copy every archive entry under each {@code overrides} prefix, in order, into {@code targetDir}
     * ("" = the whole archive); download each of {@code files} to {@code targetDir/path} (checking {@code sha1}
     * when set); then print "complete".
     */
    public static class ModpackSpec {
        public String provider;
        public String projectId;
        public String versionId;
        /**
         * Set only on the remote-agent path, from the provider's direct link or the file's own
         * URL.
         */
        public String packUrl;
        /**
         * The name as offered by the provider, before characters unfit for a file name are
         * replaced.
         */
        public String packFileName;
        /** "mrpack", "curseforge" or "archive" (a plain zip such as a server pack). */
        public String format;
        /** "server" or "client": files unsupported on that side are already left out. */
        public String side;
        /**
         * The created instance's path, local or on the remote host.
         */
        public String targetDir;
        public String minecraftVersion;
        public String loader;
        public String loaderVersion;
        /**
         * Applied in list order with existing files replaced, so a later prefix wins: for mrpack
         * "overrides/" first, then the side-specific folder.
         */
        public List<String> overrides = new ArrayList<>();
        public List<SpecFile> files = new ArrayList<>();

        public static class SpecFile {
            public String path;
            public String url;
            public String sha1;
            /**
             * Taken from the mrpack "fileSize", 0 when absent and for CurseForge entries.
             */
            public long size;
        }
    }

    /**
     * Downloads the modpack file, creates an instance for it (from {@code template}'s backend and settings when
     * given, local otherwise) and installs the pack: through the backend's ModpackManagementFeature when it has one,
     * through the remote agent for remote instances, else by unpacking the mrpack / CurseForge zip / plain zip
     * locally. Server instances without a server jar get one through ServerJarInstallationService (best effort).
     */
    public CompletableFuture<Instance> installModpackVersion(IResourceProvider provider, OnlineResource resource,
                                                             OnlineResourceVersion version,
                                                             @Nullable OnlineResourceVersion.VersionFile file,
                                                             @Nullable Instance template, ProgressCallback callback,
                                                             boolean isServer) {
        // A null callback becomes a no-op, so progress can be reported unconditionally below.
        ProgressCallback progress = callback != null ? callback : (s, p) -> { };
        // Runs on the shared IO executor; the join calls inside block that worker, not the caller.
        return CompletableFuture.supplyAsync(() -> {
            Path workDir = null;
            // Holds the new local instance folder until the instance is registered, so the finally
            // block deletes it only when the install fails before then.
            Path createdDir = null;
            try {
                OnlineResourceVersion.VersionFile packFile = file != null ? file : primaryFile(version);
                // Falls back to the version's primary file, or its first file, when no file was
                // chosen.
                if (packFile == null) throw new IOException("This version has no files");
                workDir = Files.createTempDirectory("rebase-modpack-");
                String packName = packFile.filename != null && !packFile.filename.isBlank() ? packFile.filename : "modpack.zip";
                // Characters not allowed in file names become "_": "a/b:c.zip" becomes
                // "a_b_c.zip".
                Path archive = workDir.resolve(packName.replaceAll("[\\\\/:*?\"<>|]", "_"));
                progress.onProgress("Downloading " + packName, 0);
                // Download progress fills 0–20 percent.
                provider.download(packFile, archive, bytes(progress, "Downloading " + packName, 0, 20)).join();

                progress.onProgress("Reading Modpack", 20);
                ModpackSpec spec = readPack(archive, version, isServer);
                spec.provider = provider.getName();
                spec.projectId = resource.id;
                spec.versionId = version.id;
                spec.packFileName = packName;
                List<String> skipped = new ArrayList<>();
                // CurseForge manifests list only project and file ids; they are turned into
                // download URLs here, filling 20–35 percent, before the instance exists.
                if ("curseforge".equals(spec.format)) resolveCurseForgeFiles(archive, provider, spec, skipped, progress);

                Instance created = createInstance(resource, version, template, isServer, spec);
                boolean local = isLocal(created);
                if (local) createdDir = Path.of(created.getPath());
                // Set after createInstance, which is what picks the local folder or the remote
                // path.
                spec.targetDir = created.getPath();

                ModpackManagementFeature managed = FeatureResolver.resolve(created, ModpackManagementFeature.class);
                // The remote agent is looked up only for non-local instances; local ones fall
                // through to applyLocally.
                RemoteAgentFeature agent = local ? null : FeatureResolver.resolve(created, RemoteAgentFeature.class);
                // A backend's own modpack feature takes precedence over the agent and over local
                // unpacking.
                if (managed != null) {
                    progress.onProgress("Installing Modpack", 35);
                    managed.installModpack(resource.id, version, created.getPath(), bytes(progress, "Installing Modpack", 35, 95)).join();
                } else if (agent != null) {
                    progress.onProgress("Installing Modpack On Remote Host", 35);
                    String url = provider.getDirectFileURL(version, packFile).join();
                    // The provider's direct link is preferred; the file entry's URL is used when
                    // it gives none.
                    spec.packUrl = url != null && !url.isBlank() ? url : packFile.url;
                    if (spec.packUrl == null || spec.packUrl.isBlank()) throw new IOException("No download URL for " + packName);
                    agent.installModpack(spec).join();
                } else if (local) {
                    applyLocally(spec, archive, Path.of(created.getPath()), progress);
                } else {
                    throw new UnsupportedOperationException("The " + created.getBackendConfig().type + " backend cannot install modpacks");
                }

                progress.onProgress("Saving Instance", 96);
                // The instance is saved only after its files are in place; remote instances also
                // get their local record before being listed.
                created.save().join();
                if (!local) writeRemoteRecord(created);
                register(created);
                // From here on a failure must not delete the folder of a listed instance.
                createdDir = null;

                // Remote servers always get a jar install; local ones only when no server jar is
                // already present, such as one shipped in the pack.
                if (isServer && (!local || created.findLocalServerJarPath() == null)) {
                    installServerJar(created, progress);
                }
                if (!skipped.isEmpty()) {
                    RebaseLogger.log("Modpack " + created.getName() + ": download these files manually: " + String.join(", ", skipped));
                    // Ends at 100 percent with a count of files the user must fetch by hand, which
                    // are also logged by name.
                    progress.onProgress(skipped.size() + " Files Need A Manual Download", 100);
                } else {
                    progress.onProgress("Modpack Installed", 100);
                }
                return created;
            } catch (IOException e) {
                // Checked IOExceptions leave through the future as its cause; runtime exceptions
                // propagate unchanged.
                throw new CompletionException(e);
            } finally {
                if (createdDir != null) deleteQuietly(createdDir);
                // The temporary download folder is removed whether or not the install succeeded.
                if (workDir != null) deleteQuietly(workDir);
            }
        }, Executors.IO);
    }

    private static void deleteQuietly(Path path) {
        try {
            // Only RuntimeExceptions from the delete are caught and logged.
            FileUtils.deleteDirectory(path);
        } catch (RuntimeException e) {
            RebaseLogger.log("Could not delete " + path + ": " + e.getMessage());
        }
    }

    private static @Nullable OnlineResourceVersion.VersionFile primaryFile(OnlineResourceVersion version) {
        if (version.files == null || version.files.isEmpty()) return null;
        // The first file flagged primary, else the first file; null when the version lists none.
        return version.files.stream().filter(f -> f.primary).findFirst().orElse(version.files.getFirst());
    }

    /** Maps (bytes done, bytes total) onto the percent range [from, to]. */
    private static BiConsumer<Long, Long> bytes(ProgressCallback progress, String status, int from, int to) {
        // Example for the range 0–20: 50 of 200 bytes gives 0 + (int)(20 × 0.25) = 5; an unknown
        // or zero total reports from, and Math.min keeps the value at to when done exceeds total.
        return (done, total) -> progress.onProgress(status,
                total != null && total > 0 ? from + (int) ((to - from) * Math.min(1.0, (double) done / total)) : from);
    }

    private Instance createInstance(OnlineResource resource, OnlineResourceVersion version, @Nullable Instance template,
                                    boolean isServer, ModpackSpec spec) throws IOException {
        // Name order: the template's name, then the resource title, then "Modpack"; uniqueName
        // then adds " (2)", " (3)" as needed.
        String baseName = template != null && template.getName() != null && !template.getName().isBlank()
                ? template.getName() : (resource.title != null && !resource.title.isBlank() ? resource.title : "Modpack");
        // With no game version from the pack or the provider, the instance is created with
        // "latest".
        String mcVersion = spec.minecraftVersion != null ? spec.minecraftVersion : "latest";
        Instance created = new Instance(uniqueName(baseName), mcVersion, "");
        created.setServer(isServer);
        if (template != null) {
            // Settings are copied; the backend credentials go into a new map, so later edits do
            // not reach the template.
            created.getSettings().putAll(template.getSettings());
            BackendConfig config = template.getBackendConfig();
            if (config != null) {
                created.setBackendConfig(new BackendConfig(config.type,
                        config.credentials != null ? new HashMap<>(config.credentials) : new HashMap<>()));
            }
        }
        // spec.loader always holds a ModLoader name, since readPack only sets it from
        // loader.name().
        if (spec.loader != null) created.setModLoader(ModLoader.valueOf(spec.loader));
        created.setModLoaderVersion(spec.loaderVersion != null ? spec.loaderVersion : "");
        created.setModpackProvider(spec.provider);
        created.setModpackProjectId(resource.id);
        created.setModpackVersionId(version.id);
        created.setModpackVersionNumber(version.versionNumber);

        if (isLocal(created)) {
            // A local instance gets its own folder, named by its instance id, under the instances
            // directory.
            Path dir = instancesDir.resolve(created.getInstanceId());
            Files.createDirectories(dir);
            created.setPath(dir.toAbsolutePath().toString());
        } else {
            // A remote path is chosen now, which connects to the host.
            created.setPath(remoteInstancePath(created));
        }
        return created;
    }

    /** {@code <remote home>/servers/<name>}, with a number appended while that folder exists. */
    private static String remoteInstancePath(Instance remote) {
        ServerBackend backend = remote.getBackend();
        // Fails when no backend is registered for the configured type.
        if (backend == null) throw new UnsupportedOperationException("Backend " + remote.getBackendConfig().type + " is not registered");
        backend.connect();
        String home = backend.getFileSystem().getMetadata("homeDir");
        // An unknown home falls back to "/", and a trailing "/" is ensured before appending.
        if (home == null || home.isBlank()) home = "/";
        if (!home.endsWith("/")) home += "/";
        // Runs of other characters become one "_": "My Pack!" becomes "My_Pack_".
        String folder = remote.getName().replaceAll("[^A-Za-z0-9._-]+", "_");
        String candidate = home + "servers/" + folder;
        // Numbers start at 2: with "servers/My_Pack_" taken the next try is "My_Pack_-2", then
        // "-3"; each try waits on an exists check on the host.
        for (int n = 2; Boolean.TRUE.equals(backend.getFileSystem().exists(Path.of(candidate)).join()); n++) {
            candidate = home + "servers/" + folder + "-" + n;
        }
        return candidate;
    }

    private String uniqueName(String base) {
        String name = base;
        // Comparison ignores case, so "Pack" is taken by "pack" and becomes "Pack (2)".
        for (int n = 2; nameTaken(name); n++) name = base + " (" + n + ")";
        return name;
    }

    private boolean nameTaken(String name) {
        return instances.stream().anyMatch(i -> name.equalsIgnoreCase(i.getName()));
    }

    /** Reads format, game version, loader, overrides and (for mrpack) the files to download. */
    private static ModpackSpec readPack(Path archive, OnlineResourceVersion version, boolean isServer) throws IOException {
        ModpackSpec spec = new ModpackSpec();
        spec.side = isServer ? "server" : "client";
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            ZipEntry mrIndex = zip.getEntry("modrinth.index.json");
            ZipEntry cfManifest = zip.getEntry("manifest.json");
            // The mrpack index is checked first, so an archive holding both files is read as
            // mrpack.
            if (mrIndex != null) {
                spec.format = "mrpack";
                readMrpack(json(zip, mrIndex), spec, isServer);
            } else if (cfManifest != null) {
                spec.format = "curseforge";
                readCurseForgeManifest(json(zip, cfManifest), spec);
            } else {
                spec.format = "archive";
                // A plain archive is copied whole, or from inside its single top folder when it
                // has one.
                spec.overrides.add(commonTopFolder(zip));
            }
        }
        // Gaps the pack leaves are filled from the provider's version data: its game versions and
        // the first recognised loader name.
        if (spec.minecraftVersion == null) spec.minecraftVersion = BeldaVexJavaRuntimeResolver.resolveMinecraftVersion(version.gameVersions);
        if (spec.loader == null && version.loaders != null) {
            for (String name : version.loaders) {
                ModLoader loader = loaderOf(name);
                if (loader != null) {
                    spec.loader = loader.name();
                    break;
                }
            }
        }
        return spec;
    }

    private static JsonObject json(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            // getAsJsonObject throws for non-object JSON; that and syntax errors become an
            // IOException naming the entry.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Invalid " + entry.getName() + ": " + e.getMessage(), e);
        }
    }

    private static void readMrpack(JsonObject index, ModpackSpec spec, boolean isServer) {
        JsonObject deps = index.has("dependencies") && index.get("dependencies").isJsonObject()
                ? index.getAsJsonObject("dependencies") : new JsonObject();
        spec.minecraftVersion = text(deps, "minecraft");
        // Each loader key found in the dependencies sets both the loader and its version.
        for (Map.Entry<String, ModLoader> entry : Map.of("fabric-loader", ModLoader.FABRIC, "quilt-loader", ModLoader.QUILT,
                "forge", ModLoader.FORGE, "neoforge", ModLoader.NEOFORGE).entrySet()) {
            String loaderVersion = text(deps, entry.getKey());
            if (loaderVersion != null) {
                spec.loader = entry.getValue().name();
                spec.loaderVersion = loaderVersion;
            }
        }
        spec.overrides.add("overrides/");
        // The side-specific folder comes after "overrides/", so its files replace common ones.
        spec.overrides.add(isServer ? "server-overrides/" : "client-overrides/");
        if (!index.has("files") || !index.get("files").isJsonArray()) return;
        for (JsonElement element : index.getAsJsonArray("files")) {
            if (!element.isJsonObject()) continue;
            JsonObject entry = element.getAsJsonObject();
            JsonObject env = entry.has("env") && entry.get("env").isJsonObject() ? entry.getAsJsonObject("env") : null;
            // Files whose env marks the current side as "unsupported" are left out.
            if (env != null && "unsupported".equalsIgnoreCase(text(env, spec.side))) continue;
            // Entries without a download URL are skipped; only the first listed URL is used.
            if (!entry.has("downloads") || !entry.get("downloads").isJsonArray() || entry.getAsJsonArray("downloads").isEmpty()) continue;
            ModpackSpec.SpecFile specFile = new ModpackSpec.SpecFile();
            specFile.path = text(entry, "path");
            specFile.url = entry.getAsJsonArray("downloads").get(0).getAsString();
            JsonObject hashes = entry.has("hashes") && entry.get("hashes").isJsonObject() ? entry.getAsJsonObject("hashes") : null;
            specFile.sha1 = hashes != null ? text(hashes, "sha1") : null;
            specFile.size = entry.has("fileSize") ? entry.get("fileSize").getAsLong() : 0;
            // Entries without a path are dropped, since the file would have no destination.
            if (specFile.path != null) spec.files.add(specFile);
        }
    }

    private static void readCurseForgeManifest(JsonObject manifest, ModpackSpec spec) {
        JsonObject minecraft = manifest.has("minecraft") && manifest.get("minecraft").isJsonObject()
                ? manifest.getAsJsonObject("minecraft") : new JsonObject();
        spec.minecraftVersion = text(minecraft, "version");
        if (minecraft.has("modLoaders") && minecraft.get("modLoaders").isJsonArray()) {
            for (JsonElement element : minecraft.getAsJsonArray("modLoaders")) {
                if (!element.isJsonObject()) continue;
                String id = text(element.getAsJsonObject(), "id");
                // A loader id such as "forge-47.2.0" splits at its first dash into loader FORGE
                // and version "47.2.0"; the first recognised loader is kept unless a later one is
                // marked primary.
                boolean primary = element.getAsJsonObject().has("primary") && element.getAsJsonObject().get("primary").getAsBoolean();
                int dash = id != null ? id.indexOf('-') : -1;
                ModLoader loader = dash > 0 ? loaderOf(id.substring(0, dash)) : null;
                if (loader != null && (spec.loader == null || primary)) {
                    spec.loader = loader.name();
                    spec.loaderVersion = id.substring(dash + 1);
                }
            }
        }
        String overrides = text(manifest, "overrides");
        // The manifest's overrides folder, default "overrides", gets a "/" to become a prefix.
        spec.overrides.add((overrides != null && !overrides.isBlank() ? overrides : "overrides") + "/");
    }

    /** Turns the manifest's {projectID, fileID} entries into downloads; unresolvable ones go to {@code skipped}. */
    private static void resolveCurseForgeFiles(Path archive, IResourceProvider provider, ModpackSpec spec,
                                               List<String> skipped, ProgressCallback progress) throws IOException {
        JsonObject manifest;
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            // The archive is opened again; readPack already found manifest.json in it, which is
            // why format is "curseforge".
            manifest = json(zip, zip.getEntry("manifest.json"));
        }
        if (!manifest.has("files") || !manifest.get("files").isJsonArray()) return;
        // The given provider if it is the CurseForge one, else the application's registered
        // CurseForge provider.
        CurseForgeProvider curseForge = provider instanceof CurseForgeProvider cf ? cf
                : Rebase.get().getResourceProvider("CurseForge") instanceof CurseForgeProvider cf2 ? cf2 : null;
        if (curseForge == null) throw new IOException("CurseForge is not available to resolve the modpack's files");
        List<JsonElement> entries = new ArrayList<>();
        manifest.getAsJsonArray("files").forEach(entries::add);
        int done = 0;
        for (JsonElement element : entries) {
            // Spreads 20–35 percent over the entries: with 10 entries the fourth (done = 3)
            // reports 20 + 45 / 10 = 24.
            progress.onProgress("Resolving Files", 20 + 15 * done++ / Math.max(1, entries.size()));
            if (!element.isJsonObject()) continue;
            JsonObject entry = element.getAsJsonObject();
            String projectId = text(entry, "projectID");
            String fileId = text(entry, "fileID");
            if (projectId == null || fileId == null) continue;
            String url = null;
            // A failed lookup is logged and the file goes to skipped instead of aborting the
            // install.
            try {
                url = curseForge.getFileDownloadUrl(projectId, fileId).join();
            } catch (RuntimeException e) {
                RebaseLogger.log("Could not resolve CurseForge file " + projectId + "/" + fileId + ": " + e.getMessage());
            }
            if (url == null || url.isBlank()) {
                skipped.add(projectId + "/" + fileId);
                continue;
            }
            // The last URL segment, minus any query or fragment, percent-decoded: a link ending in
            // "Some%20Mod.jar?x=1" gives "Some Mod.jar".
            String fileName = URLDecoder.decode(url.substring(url.lastIndexOf('/') + 1).replaceAll("[?#].*$", ""), StandardCharsets.UTF_8);
            String folder = "mods";
            // Non-jar files are placed by the project's type folder; without one, or on lookup
            // failure, they go to "mods".
            if (!fileName.toLowerCase(Locale.ROOT).endsWith(".jar")) {
                try {
                    OnlineResource details = curseForge.getResourceDetails(projectId).join();
                    ResourceType type = details != null ? ResourceType.getTypeFromString(details.projectType) : null;
                    if (type != null && type.getDirectoryName() != null) folder = type.getDirectoryName();
                } catch (RuntimeException e) {
                    RebaseLogger.log("Could not look up CurseForge project " + projectId + ": " + e.getMessage());
                }
            }
            ModpackSpec.SpecFile specFile = new ModpackSpec.SpecFile();
            specFile.path = folder + "/" + fileName;
            specFile.url = url;
            spec.files.add(specFile);
        }
    }

    /** "overrides/"-style prefix of a zip whose content sits in one top folder, else "" (the whole zip). */
    private static String commonTopFolder(ZipFile zip) {
        String top = null;
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            String name = e.nextElement().getName().replace('\\', '/');
            int slash = name.indexOf('/');
            // Any entry at the archive root, or starting with a separator, means there is no
            // common folder.
            if (slash <= 0) return "";
            String first = name.substring(0, slash + 1);
            if (top == null) top = first;
            else if (!top.equals(first)) return "";
        }
        // With entries "pack/mods/a.jar" and "pack/config/" the prefix is "pack/"; an empty
        // archive gives "".
        return top != null ? top : "";
    }

    private static @Nullable ModLoader loaderOf(String name) {
        if (name == null) return null;
        // The name is normalised before comparison with the enum names, ignoring case.
        String normalized = Instance.normalizeCompatibilityToken(name);
        for (ModLoader loader : ModLoader.values()) {
            if (loader.name().equalsIgnoreCase(normalized)) return loader;
        }
        return null;
    }

    private static @Nullable String text(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /** Unpacks the overrides and downloads the files into {@code target}. */
    private static void applyLocally(ModpackSpec spec, Path archive, Path target, ProgressCallback progress) throws IOException {
        // Normalised so inside() can compare destinations against it.
        Path root = target.toAbsolutePath().normalize();
        progress.onProgress("Extracting Overrides", 35);
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            for (String prefix : spec.overrides) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    String name = entry.getName().replace('\\', '/');
                    // Entries outside the prefix are skipped, as is the prefix folder entry
                    // itself.
                    if (!name.startsWith(prefix) || name.length() == prefix.length()) continue;
                    // Each entry's path is checked by inside(), which throws for names leading
                    // outside the instance folder.
                    Path destination = inside(root, name.substring(prefix.length()));
                    if (entry.isDirectory()) {
                        Files.createDirectories(destination);
                        continue;
                    }
                    Files.createDirectories(destination.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }

        int total = spec.files.size();
        // Nothing to download: the method ends right after the overrides.
        if (total == 0) return;
        AtomicInteger finished = new AtomicInteger();
        // Daemon threads, so a hung download does not keep the application alive.
        ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(PARALLEL_DOWNLOADS, r -> {
            Thread thread = new Thread(r, "Rebase-Modpack-Download");
            thread.setDaemon(true);
            return thread;
        });
        try {
            List<CompletableFuture<Void>> downloads = new ArrayList<>();
            for (ModpackSpec.SpecFile specFile : spec.files) {
                // Resolved and checked before its task is submitted, so a bad path stops the loop
                // with an IOException.
                Path destination = inside(root, specFile.path);
                downloads.add(CompletableFuture.runAsync(() -> {
                    try {
                        Files.createDirectories(destination.getParent());
                        HttpUtils.downloadFile(specFile.url, destination).join();
                        // The SHA-1 comparison ignores case; entries without a hash are not
                        // checked.
                        if (specFile.sha1 != null && !specFile.sha1.equalsIgnoreCase(FileUtils.calculateSHA1(destination))) {
                            throw new IOException("Checksum mismatch for " + specFile.path);
                        }
                    } catch (IOException e) {
                        throw new CompletionException(e);
                    }
                    int count = finished.incrementAndGet();
                    // Spreads 40–95 percent over the files: 3 of 12 done reports 40 + 165 / 12 =
                    // 53.
                    progress.onProgress("Downloading Files (" + count + "/" + total + ")", 40 + 55 * count / total);
                }, pool));
            }
            // Fails with the first failed download; shutdownNow in the finally block then
            // interrupts the remaining tasks.
            CompletableFuture.allOf(downloads.toArray(new CompletableFuture[0])).join();
        } finally {
            pool.shutdownNow();
        }
    }

    private static Path inside(Path root, String relative) throws IOException {
        Path resolved = root.resolve(relative).normalize();
        // "../x" resolves outside and is rejected; "" or "." resolves to the root itself and is
        // also rejected.
        if (!resolved.startsWith(root) || resolved.equals(root)) throw new IOException("Path leaves the instance folder: " + relative);
        return resolved;
    }

    private static void installServerJar(Instance server, ProgressCallback progress) {
        try {
            progress.onProgress("Installing Server Jar", 97);
            BiConsumer<Long, Long> jarProgress = bytes(progress, "Installing Server Jar", 97, 99);
            // Best effort: any failure from the service, including one surfacing through join, is
            // only logged and the installed modpack stays.
            ServerJarInstallationService.getInstance().installServerJar(server, jarProgress).join();
        } catch (RuntimeException e) {
            RebaseLogger.log("Modpack " + server.getName() + ": server jar not installed: " + e.getMessage());
        }
    }
}
