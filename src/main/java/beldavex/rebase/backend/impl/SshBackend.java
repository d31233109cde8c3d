/*
 * Drives a server instance on a remote machine over SSH. The constructor picks an existing
 * SSHManager or builds a new one, then wraps it in a file-system provider, an execution provider
 * and a map of feature objects keyed by their interface class. All of these share that one
 * manager, so a reconnect made by one feature (as in indexResources or createDirectory) also drops
 * and reopens the connection for the rest. Most operations run shell commands or SFTP calls on
 * Executors.IO and report through CompletableFuture, usually wrapping checked errors in
 * CompletionException. Server start, stop, command sending and the console go through a remote
 * agent binary whose path is resolved under the remote home directory.
 */
package beldavex.rebase.backend.impl;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.Channel;
import net.schmizz.sshj.connection.channel.direct.Session;

import org.jetbrains.annotations.NotNull;

import beldavex.rebase.backend.BackendConfig;
import beldavex.rebase.backend.BackendFeature;
import beldavex.rebase.backend.ExecutionProvider;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.feature.DataStreamFeature;
import beldavex.rebase.backend.feature.NetworkTransferFeature;
import beldavex.rebase.backend.feature.PlayerManagementFeature;
import beldavex.rebase.backend.feature.RemoteAgentFeature;
import beldavex.rebase.backend.feature.ResourceCollectionFeature;
import beldavex.rebase.backend.feature.ResourceIndexFeature;
import beldavex.rebase.backend.feature.ResourceUsageFeature;
import beldavex.rebase.backend.feature.ServerHealthFeature;
import beldavex.rebase.backend.feature.ServerInfoFeature;
import beldavex.rebase.backend.feature.ServerJarInstallationFeature;
import beldavex.rebase.backend.feature.TerminalFeature;
import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceFactory;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.instance.InstanceRepairer;
import beldavex.rebase.instance.InstanceState;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.service.DefaultResourceCollectionFeature;
import beldavex.rebase.service.ServerJarInstallationService;
import beldavex.rebase.util.Executors;
import beldavex.rebase.util.agent.RemoteAgentManager;
import beldavex.rebase.util.ssh.SSHManager;
import beldavex.rebase.util.ssh.SshjTtyConnector;
import beldavex.rescreen.debug.DebugManager;

/**
 * Holds the per-instance view of a remote host; every field is set once in the constructor, and
 * only the features map changes afterwards, through registerFeature.
 */
public class SshBackend implements ServerBackend {
    protected final BackendConfig config;
    protected final Instance instance;
    /**
     * Either borrowed from a registered RemoteHost or created here; isSharedSession records which,
     * and disconnect() uses that flag to leave a borrowed manager open for its other users.
     */
    protected final SSHManager sshManager;
    protected final SshFileSystem fs;
    protected final SshExecution exec;
    protected final boolean isSharedSession;
    /**
     * Keyed by the interface class, not the implementation class, so getFeature must be given the
     * interface (for example ServerHealthFeature.class) to find an entry; registering the same key
     * again replaces the earlier implementation.
     */
    protected final Map<Class<? extends BackendFeature>, BackendFeature> features = new HashMap<>();

    /**
     * Host resolution order: a registered RemoteHost whose hostId equals the 'hostId' credential,
     * else one whose IP and user both match 'host' and 'user', else a new RemoteHost built from
     * the credentials. A reused host contributes its own SSHManager, so the credentials map is
     * then not used for auth at all.
     */
    public SshBackend(BackendConfig config, Instance instance) {
        this.config = config;
        this.instance = instance;

        RemoteHost existingHost = null;
        // 1. Try to find by hostId (stable ID)
        String hostId = config.credentials.get("hostId");
        // A missing hostId skips straight to the IP and user lookup.
        if (hostId != null) {
            for (RemoteHost h : InstanceManager.getInstance().getRemoteHosts()) {
                if (hostId.equals(h.hostId)) {
                    existingHost = h;
                    break;
                }
            }
        }

        // 2. If not found by ID, try by IP + User
        if (existingHost == null) {
            String ip = config.credentials.get("host");
            String user = config.credentials.get("user");
            // Both host and user are needed for this match; if either is null, no registered host
            // can be reused and a new one is built below.
            if (ip != null && user != null) {
                for (RemoteHost h : InstanceManager.getInstance().getRemoteHosts()) {
                    if (ip.equals(h.getIp()) && user.equals(h.getUser())) {
                        existingHost = h;
                        break;
                    }
                }
            }
        }

        if (existingHost != null) {
            this.sshManager = existingHost.getSshManager();
            this.isSharedSession = true; // Session is shared with the existing host
        } else {
            RemoteHost host = new RemoteHost();
            host.setIp(config.credentials.get("host"));
            try {
                // A non-numeric port such as "abc" falls back to 22, the same value used when
                // 'port' is absent.
                host.setPort(Integer.parseInt(config.credentials.getOrDefault("port", "22")));
            } catch (NumberFormatException e) {
                host.setPort(22);
            }
            host.setUser(config.credentials.get("user"));

            // Persist the existing ID or generate a new one
            host.hostId = config.credentials.getOrDefault("hostId", UUID.randomUUID().toString());

            // Set auth mode from config
            String authMode = config.credentials.get("authMode");
            // A blank or missing authMode leaves the RemoteHost default in place; keyPath below
            // follows the same rule.
            if (authMode != null && !authMode.isBlank()) {
                host.setAuthMode(authMode);
            }
            
            String keyPath = config.credentials.get("keyPath");
            if (keyPath != null && !keyPath.isBlank()) {
                host.setKeyPath(keyPath);
            }
            
            // Set password if provided in credentials map
            if (config.credentials.containsKey("password")) {
                // containsKey rather than a null check, so a key present with a null value still
                // reaches setPassword.
                host.setPassword(config.credentials.get("password"));
            }
            
            // Set key passphrase if provided
            if (config.credentials.containsKey("keyPassphrase")) {
                host.setTemporaryKeyPassphrase(config.credentials.get("keyPassphrase"));
            }
            
            // isSharedSession false means disconnect() on this backend closes this manager.
            this.sshManager = new SSHManager(host);
            this.isSharedSession = false; // We opened it, we should close it
        }

        // Both providers hold the same sshManager; SshServerInfoFeature below also gets fs so it
        // can turn local Path values into remote strings.
        this.fs = new SshFileSystem(sshManager);
        this.exec = new SshExecution(sshManager, instance);

        // Register default features
        registerFeature(NetworkTransferFeature.class, new SshNetworkTransfer());
        registerFeature(ResourceCollectionFeature.class, new DefaultResourceCollectionFeature());
        registerFeature(ServerJarInstallationFeature.class, new SshServerJarInstallation());
        registerFeature(RemoteAgentFeature.class, new SshAgentFeature(sshManager));
        // Without an instance, stream debug events are tagged with the context id "unknown".
        registerFeature(DataStreamFeature.class,
                new SshDataStreamFeature(sshManager, instance != null ? instance.getInstanceId() : "unknown"));
        registerFeature(ServerHealthFeature.class, new SshHealthFeature(sshManager, instance));
        registerFeature(ServerInfoFeature.class, new SshServerInfoFeature(config, instance, sshManager, fs));
        registerFeature(ResourceUsageFeature.class, new SshResourceUsageFeature(sshManager, instance));
        registerFeature(ResourceIndexFeature.class, new SshResourceIndexFeature(sshManager));
        // Player management calls back into this backend's getExecution() and getFileSystem(),
        // which works because exec and fs are already assigned above.
        registerFeature(PlayerManagementFeature.class, new BackendPlayerManagementFeature(this, instance));
        // Terminal support depends on the JediTerm classes; catching Throwable lets construction
        // finish if they fail to load, and getFeature(TerminalFeature.class) then returns empty.
        try {
            registerFeature(TerminalFeature.class, new SshTerminalFeature(sshManager, instance));
        } catch (Throwable e) {
            // Ignore if terminal support missing (e.g. classpath issues)
        }
    }

    @Override
    public void connect() {
        // Opens the SFTP channel; the IOException is rethrown unchecked as CompletionException,
        // the same type the async operations fail with.
        try {
            sshManager.connectSFTPOrThrow();
        } catch (IOException e) {
            throw new java.util.concurrent.CompletionException(e);
        }
    }

    @Override
    public void disconnect() {
        // Only a manager this backend created is closed; a shared one stays open for its
        // RemoteHost. Any data stream is stopped in both cases, after the disconnect.
        if (!isSharedSession) {
            sshManager.disconnect();
        }
        // Stop streams
        features.values().forEach(f -> {
            if (f instanceof SshDataStreamFeature)
                ((SshDataStreamFeature) f).stopStream();
        });
    }

    @Override
    public boolean isConnected() {
        return sshManager.isConnected();
    }

    @Override
    public FileSystemProvider getFileSystem() {
        return fs;
    }

    @Override
    public ExecutionProvider getExecution() {
        return exec;
    }

    /**
     * Walks the whole cause chain and matches on message text, case-insensitively, needing both
     * "session" and "open failed". Example: a CompletionException wrapping an exception whose
     * message is "Session open failed" returns true at the second level; a chain with no such
     * message, or with only null messages, returns false. createDirectory uses this to decide
     * whether a reconnect and retry is worthwhile.
     */
    private static boolean isSessionChannelOpenFailure(Throwable throwable) {
        Throwable current = throwable;
        while (current != null) {
            String message = current.getMessage();
            if (message != null) {
                String normalized = message.toLowerCase(java.util.Locale.ROOT);
                if (normalized.contains("session") && normalized.contains("open failed")) {
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }

    @Override
    public <T extends BackendFeature> Optional<T> getFeature(Class<T> featureClass) {
        // Class.cast of a null value returns null, so an unregistered feature gives
        // Optional.empty() rather than an exception.
        return Optional.ofNullable(featureClass.cast(features.get(featureClass)));
    }

    @Override
    public <T extends BackendFeature> void registerFeature(Class<T> featureClass, T implementation) {
        features.put(featureClass, implementation);
    }

    public SSHManager getSshManager() {
        return sshManager;
    }

    // --- Inner Classes ---

    protected static class SshHealthFeature implements ServerHealthFeature {
        private final SSHManager ssh;
        private final Instance instance;

        public SshHealthFeature(SSHManager ssh, Instance instance) {
            this.ssh = ssh;
            this.instance = instance;
        }

        /**
         * Runs one compound shell command from the instance directory and reads three KEY:VALUE
         * flags from its output. Any exception, including a failed connect, and a null output both
         * give an all-false status, so an unreachable host looks the same as an instance with no
         * files.
         */
        @Override
        public CompletableFuture<ServerHealthStatus> checkHealth() {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    // Connects only when needed; a failure there falls into the catch below.
                    if (!ssh.isConnected()) {
                        ssh.connectSFTPSync();
                    }
                    
                    // Without an instance the check runs in the remote working directory "."
                    // against the default names server.jar and start.sh.
                    String path = instance != null ? instance.getPath() : ".";
                    
                    // Construct a single compound command
                    String cd = "cd " + ssh.shQuote(path) + " && ";
                    
                    // Define queries
                    // Note: We check relative to the instance folder
                    String serverJarPath = instance != null ? instance.getServerJarPath().replace('\\', '/') : "server.jar";
                    // Backslashes become slashes because the paths are used in POSIX shell tests.
                    String startupScriptPath = instance != null && instance.getStartupScriptPath() != null ? instance.getStartupScriptPath().replace('\\', '/') : "start.sh";
                    
                    // Use a distinct format string to parse "KEY:VALUE" lines
                    // Script detection: the specific script OR a generic "start.sh" file exists
                    String cmd = cd + 
                        "if [ -f " + ssh.shQuote(serverJarPath) + " ] || ls *.jar >/dev/null 2>&1 || [ -f " + ssh.shQuote(startupScriptPath) + " ]; then echo \"JAR:1\"; else echo \"JAR:0\"; fi; " +
                        "if [ -f " + ssh.shQuote(startupScriptPath) + " ] || [ -f \"start.sh\" ]; then echo \"SCRIPT:1\"; else echo \"SCRIPT:0\"; fi; " +
                        "if grep -q \"eula=true\" \"eula.txt\" 2>/dev/null; then echo \"EULA:1\"; else echo \"EULA:0\"; fi;";
                        
                    // JAR:1 is also reported when any *.jar exists in the directory or when the
                    // startup script exists, so a script-only setup counts as having a jar. EULA:1
                    // needs the text "eula=true" inside eula.txt; grep errors from a missing file
                    // are discarded.
                    String output = ssh.runRemoteCommandWithOutput(cmd);
                    if (output == null) return new ServerHealthStatus(false, false, false);
                    
                    // Each test echoes exactly one of KEY:1 or KEY:0, so a substring check is
                    // enough to read the flag.
                    boolean jar = output.contains("JAR:1");
                    boolean script = output.contains("SCRIPT:1");
                    boolean eula = output.contains("EULA:1");
                    
                    return new ServerHealthStatus(jar, script, eula);
                } catch (Exception e) {
                    return new ServerHealthStatus(false, false, false);
                }
            }, Executors.IO);
        }
    }

    /**
     * Reports the address to connect to: the configured 'host' credential plus the server-port
     * value from the instance's server.properties.
     */
    protected static class SshServerInfoFeature implements ServerInfoFeature {
        private final BackendConfig config;
        private final Instance instance;
        private final SSHManager sshManager;
        private final SshFileSystem fs;

        public SshServerInfoFeature(BackendConfig config, Instance instance, SSHManager sshManager, SshFileSystem fs) {
            this.config = config;
            this.instance = instance;
            this.sshManager = sshManager;
            this.fs = fs;
        }

        @Override
        public CompletableFuture<ServerConnectionInfo> getConnectionInfo() {
            // The host value is returned as configured, even if null; only the port is read
            // remotely. Example: a properties file with server-port=25570 gives "25570"; a missing
            // file, a read error or a file without the key leaves "25565".
            return CompletableFuture.supplyAsync(() -> {
                String hostIp = config.credentials.get("host");
                String serverPort = "25565";

                try {
                    // Try to read server.properties file
                    String instancePath = instance != null ? instance.getPath() : ".";
                    // toRemote converts separators and strips a Windows drive prefix, so an
                    // instance path written in local form still maps to the remote path.
                    String remoteDir = fs.toRemote(java.nio.file.Paths.get(instancePath));
                    // Appends the file name with exactly one slash: "srv/a" and "srv/a/" both give
                    // "srv/a/server.properties".
                    String remotePath = (remoteDir.endsWith("/") ? remoteDir : remoteDir + "/") + "server.properties";
                    
                    String content = sshManager.readRemoteFile(remotePath);
                    if (content != null) {
                        java.util.Properties props = new java.util.Properties();
                        // java.util.Properties handles comment lines, escapes and both key=value
                        // and key:value forms.
                        props.load(new java.io.StringReader(content));
                        serverPort = props.getProperty("server-port", "25565");
                    }
                } catch (Exception e) {
                    // File doesn't exist or can't be read, use default port
                }

                return new ServerConnectionInfo(hostIp, serverPort);
            }, Executors.IO);
        }
    }

    /**
     * Samples memory, CPU and uptime of the server process whose working directory is the instance
     * directory, and reports a memory limit taken from -Xmx in the start script.
     */
    protected static final class SshResourceUsageFeature implements ResourceUsageFeature {
        /**
         * Matches the first -Xmx flag that has a one-letter unit: "-Xmx4G" captures "4" and "G",
         * while "-Xmx4096" without a unit does not match.
         */
        private static final Pattern XMX_PATTERN = Pattern.compile("-Xmx(\\d+)([kKmMgG])");
        private final SSHManager ssh;
        private final Instance instance;

        /**
         * Zero means not found yet; volatile so a value cached on one IO thread is seen by later
         * calls on others. Because 0 is also the result when nothing is found, a script without
         * -Xmx is read again on every call.
         */
        private volatile long cachedMemoryLimitBytes;

        private SshResourceUsageFeature(SSHManager ssh, Instance instance) {
            this.ssh = ssh;
            this.instance = instance;
        }

        /**
         * Resolves the physical instance directory, scans processes whose command line matches
         * server.jar and picks the first one whose /proc cwd resolves to that directory. Prints
         * "pid etimes pcpu rss" for it, or an empty line when none match. Depends on Linux /proc,
         * pgrep and the ps fields etimes, pcpu and rss.
         */
        private static String findServerProcessLine(SSHManager ssh, String cd) {
            // Pick the server.jar process whose working directory is the instance directory
            // and print "pid etimes pcpu rss" for it
            String script = cd
                    + "root=$(pwd -P 2>/dev/null || pwd); pick=''; for pid in $(pgrep -f \"server\\\\.jar\" 2>/dev/null || true); do cwd=$(readlink -f /proc/$pid/cwd 2>/dev/null || echo ''); if [ \"$cwd\" = \"$root\" ]; then pick=$pid; break; fi; done; if [ -z \"$pick\" ]; then echo ''; exit 0; fi; etimes=$(ps -o etimes= -p $pick 2>/dev/null | tr -d ' '); pcpu=$(ps -o pcpu= -p $pick 2>/dev/null | tr -d ' '); rss=$(ps -o rss= -p $pick 2>/dev/null | tr -d ' '); echo \"$pick $etimes $pcpu $rss\"";
            return ssh.runRemoteCommandWithOutput(script);
        }

        @Override
        public CompletableFuture<ResourceUsage> getResources() {
            return CompletableFuture.supplyAsync(() -> {
                // A failure to connect is not reported here; the result then depends on what the
                // remote commands below return.
                try {
                    if (!ssh.isConnected()) {
                        ssh.connect();
                    }
                } catch (Exception e) {
                    // ignore
                }

                String path = instance != null ? instance.getPath() : ".";
                String cd = "cd " + ssh.shQuote(path) + " && ";
                
                // If we don't have a memory limit yet, get it from the start script
                long memoryLimitBytes = cachedMemoryLimitBytes;
                if (memoryLimitBytes <= 0) {
                    memoryLimitBytes = parseMemoryLimitBytes(cd);
                    cachedMemoryLimitBytes = memoryLimitBytes;
                }

                // Find the java process for the current instance
                String line = findServerProcessLine(ssh, cd);

                // With no matching process, memory, CPU and uptime are zero, but the known limit
                // is still reported.
                if (line == null || line.isBlank()) {
                    return new ResourceUsage(0, 0.0, memoryLimitBytes, 0, 0, 0, 0);
                }

                // Example: 1234 3600 1.5 102400
                String[] parts = line.trim().split("\\s+", 5);
                // An empty ps field collapses under the whitespace split and leaves fewer parts,
                // so such a line is treated like no process.
                if (parts.length < 4) {
                    return new ResourceUsage(0, 0.0, memoryLimitBytes, 0, 0, 0, 0);
                }

                // Unparseable fields become 0 through parseLong and parseDouble rather than
                // failing the future.
                long uptimeMs = parseLong(parts[1]) * 1000L;
                double cpuPercent = parseDouble(parts[2]);
                long memoryBytes = parseLong(parts[3]) * 1024L; // rss is in KB

                return new ResourceUsage(memoryBytes, cpuPercent, memoryLimitBytes, uptimeMs, 0, 0, 0);
            }, Executors.IO);
        }

        /**
         * Reads start.sh, else start.bat, from the instance directory (not the instance's
         * configured startup script) and converts the first -Xmx value to bytes. Returns 0 when
         * there is no script or no matching flag.
         */
        private long parseMemoryLimitBytes(String cd) {
            // Try to read start.sh
            String cmd = cd + "(cat start.sh 2>/dev/null || cat start.bat 2>/dev/null || echo \"\")";
            String script = ssh.runRemoteCommandWithOutput(cmd);
            if (script == null || script.isBlank()) return 0;

            Matcher m = XMX_PATTERN.matcher(script);
            if (!m.find()) return 0;

            long value;
            try {
                // Digits too large for a long, such as a 20-digit value, throw
                // NumberFormatException and give 0.
                value = Long.parseLong(m.group(1));
            } catch (NumberFormatException e) {
                return 0;
            }

            // Example: -Xmx2g gives 2 × 1024 × 1024 × 1024 = 2,147,483,648 bytes; -Xmx512M gives
            // 536,870,912 bytes.
            char unit = Character.toLowerCase(m.group(2).charAt(0));
            long limitBytes;
            switch (unit) {
                case 'k' -> limitBytes = value * 1024L;
                case 'm' -> limitBytes = value * 1024L * 1024L;
                case 'g' -> limitBytes = value * 1024L * 1024L * 1024L;
                // Not reached with the current pattern, which only captures k, m or g in either
                // case.
                default -> limitBytes = 0L;
            }
            return limitBytes;
        }

        /**
         * Both helpers turn null, blank or malformed text into zero; null is caught as the
         * exception thrown by trim.
         */
        private long parseLong(String s) { try { return Long.parseLong(s.trim()); } catch(Exception e) { return 0; } }
        private double parseDouble(String s) { try { return Double.parseDouble(s.trim()); } catch(Exception e) { return 0.0; } }
    }

    /**
     * A stateless record over the shared SSHManager; each call builds a new RemoteAgentManager and
     * makes sure the agent is present before using it.
     */
    protected record SshAgentFeature(SSHManager sshManager) implements RemoteAgentFeature {
        @Override
        public CompletableFuture<Void> installModpack(InstanceManager.ModpackSpec spec) {
            // Three stages: on an IO thread, ensure the agent, find the home directory and create
            // ~/.remotely/cache; then write the spec as JSON to a uniquely named file there; then
            // have the agent run the install from that file. A failure at any stage completes the
            // returned future exceptionally.
            return CompletableFuture.supplyAsync(() -> {
                RemoteAgentManager agent = new RemoteAgentManager();
                try {
                    if (!agent.ensureAgent(sshManager)) {
                        throw new java.io.IOException("Failed to ensure remote agent is running.");
                    }

                    // The home directory falls back in order: the value on RemoteHost, the value
                    // after connecting, the SFTP canonical form of ".", and finally "/".
                    String home = sshManager.getRemoteHost().getHomeDirectory();
                    if (home == null || home.isBlank()) {
                        if (!sshManager.isConnected())
                            sshManager.connect();
                        home = sshManager.getRemoteHost().getHomeDirectory();
                    }
                    if (home == null || home.isBlank()) {
                        home = sshManager.getSftpClient().canonicalize(".");
                    }
                    if (home == null || home.isBlank())
                        home = "/";

                    // Example: home "/srv/u" gives "/srv/u/.remotely/cache"; home "/" gives
                    // "/.remotely/cache".
                    String remoteCacheDir = (home.endsWith("/") ? home : home + "/") + ".remotely/cache";
                    sshManager.prepareRemoteDirectorySync(remoteCacheDir);

                    // A random UUID in the name keeps concurrent installs from writing to the same
                    // spec file.
                    String specRemote = remoteCacheDir + "/modpack-spec-" + java.util.UUID.randomUUID() + ".json";
                    String json = new com.google.gson.Gson().toJson(spec);

                    // Carries the ensured RemoteAgentManager through thenCompose so the same
                    // object runs the install.
                    return new AgentInstallRequest(agent, specRemote, json);
                } catch (java.io.IOException e) {
                    throw new java.util.concurrent.CompletionException(e);
                }
            }, Executors.IO).thenCompose(request -> sshManager.writeRemoteFile(request.specRemote(), request.json())
                    .thenRunAsync(() -> {
                        // A false result from the agent becomes an exceptional completion with an
                        // IOException cause.
                        if (!request.agent().runModpackInstall(sshManager, request.specRemote())) {
                            throw new java.util.concurrent.CompletionException(
                                    new java.io.IOException("Remote agent failed to execute modpack installation."));
                        }
                    }, Executors.IO));
        }

        /**
         * Holds the three values the first stage of installModpack hands to the write and run
         * stages.
         */
        private record AgentInstallRequest(
                RemoteAgentManager agent,
                String specRemote,
                String json
        ) {
        }

        @Override
        public CompletableFuture<Boolean> indexResources(String instancePath, String outputJsonPath) {
            // Returns false rather than failing when the agent cannot be ensured. After a failed
            // index run it disconnects the shared manager, reconnects once and retries a single
            // time; that disconnect also drops the connection every other feature on this
            // SSHManager is using.
            return CompletableFuture.supplyAsync(() -> {
                RemoteAgentManager agent = new RemoteAgentManager();
                if (!agent.ensureAgent(sshManager))
                    return false;
                boolean indexed = agent.runIndex(sshManager, instancePath, outputJsonPath);
                if (indexed)
                    return true;

                // Transient SSH subsystem failures can surface here. Reconnect once and retry.
                sshManager.disconnect();
                sshManager.connectSFTPSync();
                // If reconnecting did not leave the manager connected, the result is false rather
                // than an exception.
                if (!sshManager.isConnected())
                    return false;
                if (!agent.ensureAgent(sshManager))
                    return false;
                return agent.runIndex(sshManager, instancePath, outputJsonPath);
            }, Executors.IO);
        }

        @Override
        public CompletableFuture<String> extractManifest(String zipPath) {
            // Agent trouble is reported in-band as a string starting with "Error:" instead of an
            // exceptional future, so callers must inspect the text; checkZipType below works the
            // same way.
            return CompletableFuture.supplyAsync(() -> {
                RemoteAgentManager agent = new RemoteAgentManager();
                if (!agent.ensureAgent(sshManager))
                    return "Error: Failed to ensure remote agent is running.";
                return agent.runExtractManifest(sshManager, zipPath);
            }, Executors.IO);
        }

        @Override
        public CompletableFuture<String> checkZipType(String zipPath) {
            return CompletableFuture.supplyAsync(() -> {
                RemoteAgentManager agent = new RemoteAgentManager();
                if (!agent.ensureAgent(sshManager))
                    return "Error: Failed to ensure remote agent is running.";
                return agent.runCheckZipType(sshManager, zipPath);
            }, Executors.IO);
        }
    }

    /**
     * Lists resource files under chosen subdirectories and computes SHA-1 hashes on the remote
     * side with whichever of sha1sum, shasum or openssl is installed.
     */
    protected static final class SshResourceIndexFeature implements ResourceIndexFeature {
        private final SSHManager ssh;

        private SshResourceIndexFeature(SSHManager ssh) {
            this.ssh = ssh;
        }

        /**
         * Joins with exactly one slash and converts backslashes. Examples: ("/srv/a", "mods") and
         * ("/srv/a/", "mods") both give "/srv/a/mods"; (null, "mods") gives "/mods"; ("/srv/a",
         * "") gives "/srv/a".
         */
        private static String joinRemotePath(String base, String child) {
            String normalizedBase = base == null || base.isBlank() ? "/" : base.replace('\\', '/');
            String normalizedChild = child == null ? "" : child.replace('\\', '/');
            if (normalizedChild.isEmpty()) {
                return normalizedBase;
            }
            if (normalizedBase.endsWith("/")) {
                return normalizedBase + normalizedChild;
            }
            return normalizedBase + "/" + normalizedChild;
        }

        @Override
        public CompletableFuture<List<Entry>> listResourceEntries(String instancePath, List<String> relativeDirs) {
            // Lists each directory in order and collects only non-directory entries. A single
            // failing directory fails the whole future, and entries already collected are
            // discarded with it.
            return CompletableFuture.supplyAsync(() -> {
                List<Entry> entries = new ArrayList<>();
                for (String relativeDir : relativeDirs) {
                    String remoteDir = joinRemotePath(instancePath, relativeDir);
                    try {
                        Map<String, SSHManager.RemoteFileMeta> metaMap = ssh.listRemoteDirectoryWithMeta(remoteDir);
                        for (var metaEntry : metaMap.entrySet()) {
                            String fileName = metaEntry.getKey();
                            SSHManager.RemoteFileMeta meta = metaEntry.getValue();
                            if (fileName == null || meta == null || meta.isDir())
                                continue;
                            // A file counts as disabled when its name ends in ".disabled" in any
                            // case, e.g. "Foo.jar.DISABLED".
                            boolean enabled = !fileName.toLowerCase(java.util.Locale.ROOT).endsWith(".disabled");
                            // Modification time is converted from seconds to milliseconds; the
                            // last two fields are left null here.
                            entries.add(new Entry(
                                    remoteDir,
                                    fileName,
                                    meta.size(),
                                    meta.mtime() * 1000L,
                                    enabled,
                                    null,
                                    null));
                        }
                    } catch (Exception e) {
                        throw new java.util.concurrent.CompletionException(e);
                    }
                }
                return entries;
            }, Executors.IO);
        }

        @Override
        public CompletableFuture<String> resolveHash(String resourcePath) {
            // Tries sha1sum, then shasum -a 1, then openssl dgst -sha1; awk keeps field 1 of the
            // first two tools' output and field 2 of openssl's "SHA1(path)= hash" line. The first
            // output line that is exactly 40 hex digits is returned lower-cased; anything else,
            // including a missing file or no tool, gives null.
            return CompletableFuture.supplyAsync(() -> {
                String cmd = "if command -v sha1sum >/dev/null 2>&1; then sha1sum "
                        + ssh.shQuote(resourcePath) + " | awk '{print $1}';"
                        + " elif command -v shasum >/dev/null 2>&1; then shasum -a 1 "
                        + ssh.shQuote(resourcePath) + " | awk '{print $1}';"
                        + " elif command -v openssl >/dev/null 2>&1; then openssl dgst -sha1 "
                        + ssh.shQuote(resourcePath) + " | awk '{print $2}';"
                        + " else echo \"\"; fi";
                String out = ssh.runRemoteCommandWithOutput(cmd);
                if (out == null || out.isBlank())
                    return null;
                String hash = out.lines()
                        .map(String::trim)
                        .filter(s -> s.matches("(?i)^[0-9a-f]{40}$"))
                        .findFirst()
                        .orElse(null);
                return hash != null ? hash.toLowerCase(java.util.Locale.ROOT) : null;
            }, Executors.IO);
        }

        @Override
        public CompletableFuture<Map<String, String>> resolveHashes(List<String> resourcePaths) {
            // Batches 96 paths per remote call, so 200 paths take three calls of 96, 96 and 8. The
            // result maps each path as printed by the tool to its lower-cased hash, in output
            // order; files that could not be hashed are simply absent.
            return CompletableFuture.supplyAsync(() -> {
                if (resourcePaths == null || resourcePaths.isEmpty())
                    return Map.of();
                // Nulls and blank strings are dropped and duplicates removed after trimming, so "
                // a " and "a" are hashed once.
                List<String> targets = resourcePaths.stream()
                        .filter(Objects::nonNull)
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .distinct()
                        .toList();
                if (targets.isEmpty())
                    return Map.of();

                Map<String, String> hashes = new java.util.LinkedHashMap<>();
                int chunkSize = 96;
                for (int i = 0; i < targets.size(); i += chunkSize) {
                    List<String> chunk = targets.subList(i, Math.min(i + chunkSize, targets.size()));
                    String quotedArgs = chunk.stream()
                            .map(ssh::shQuote)
                            .collect(java.util.stream.Collectors.joining(" "));
                    if (quotedArgs.isEmpty())
                        continue;

                    String cmd = "if command -v sha1sum >/dev/null 2>&1; then sha1sum " + quotedArgs + " 2>/dev/null;"
                            + " elif command -v shasum >/dev/null 2>&1; then shasum -a 1 " + quotedArgs
                            + " 2>/dev/null;"
                            + " elif command -v openssl >/dev/null 2>&1; then for f in " + quotedArgs
                            + "; do openssl dgst -sha1 \"$f\" 2>/dev/null; done;"
                            + " else echo \"\"; fi";
                    String out = ssh.runRemoteCommandWithOutput(cmd);
                    if (out == null || out.isBlank())
                        continue;

                    // Each line is tried against two shapes: "hash  path" or "hash *path" (the
                    // binary-mode marker) from sha1sum or shasum, then "SHA1(path)= hash" from
                    // openssl. Lines matching neither, such as error text, are skipped.
                    for (String line : out.split("\\R")) {
                        String trimmed = line == null ? "" : line.trim();
                        if (trimmed.isEmpty())
                            continue;
                        var shaLike = Pattern.compile("(?i)^([0-9a-f]{40})\\s+\\*?(.*)$").matcher(trimmed);
                        if (shaLike.matches()) {
                            String hash = shaLike.group(1).toLowerCase(java.util.Locale.ROOT);
                            String path = shaLike.group(2) == null ? "" : shaLike.group(2).trim();
                            // A path that is empty after trimming is not stored.
                            if (!path.isEmpty()) {
                                hashes.put(path, hash);
                            }
                            continue;
                        }
                        var opensslLike = Pattern.compile("(?i)^sha1\\((.*)\\)=\\s*([0-9a-f]{40})$").matcher(trimmed);
                        if (opensslLike.matches()) {
                            String path = opensslLike.group(1) == null ? "" : opensslLike.group(1).trim();
                            String hash = opensslLike.group(2).toLowerCase(java.util.Locale.ROOT);
                            if (!path.isEmpty()) {
                                hashes.put(path, hash);
                            }
                        }
                    }
                }
                return hashes;
            }, Executors.IO);
        }
    }

    /**
     * Tails a remote log over its own exec session, optionally dumping whole files first, and
     * reports each line with a running counter. stopStream closes the current session, which ends
     * the blocking read in streamData.
     */
    protected static class SshDataStreamFeature implements DataStreamFeature {
        private final SSHManager sshManager;
        private final String contextId;
        /**
         * The session of the stream currently running, or null; streamData compares it with its
         * own session at the end to tell whether it still owns it.
         */
        private Session logSession;
        /**
         * Condition for the read loop; also tells the catch block whether an exception came from a
         * deliberate stop (false) or a real failure (true).
         */
        private volatile boolean streaming = false;
        /**
         * Reset to 0 at each stream start, so the first line delivered is numbered 1.
         */
        private final AtomicInteger lineCounter = new AtomicInteger(0);

        public SshDataStreamFeature(SSHManager sshManager, String contextId) {
            this.sshManager = sshManager;
            this.contextId = contextId;
        }

        @Override
        public CompletableFuture<Void> streamData(String logPath, List<String> preLoadFiles,
                BiConsumer<Integer, String> onLine) {
            // Runs until the remote command ends, the reader reaches end of stream or stopStream
            // is called. Starting a new stream while one is running stops the old one first.
            return CompletableFuture.runAsync(() -> {
                Session ownSession = null;
                try {
                    // Closing the earlier session makes the earlier streamData call's read end or
                    // fail; that call then finds logSession no longer equal to its own and closes
                    // only its own session.
                    if (streaming)
                        stopStream();
                    if (!sshManager.isConnected())
                        sshManager.connectSFTPSync();

                    DebugManager.getInstance().recordEvent(contextId, "DataStream", "SSH",
                            "Starting stream for " + logPath);

                    logSession = sshManager.startSession();
                    // Kept apart from logSession because another thread may replace or clear
                    // logSession before the finally block runs.
                    ownSession = logSession;
                    streaming = true;
                    lineCounter.set(0);

                    StringBuilder commandBuilder = new StringBuilder();

                    // Each preload file that exists is wrapped in marker lines
                    // "[FILE_START:<path>]" and "[FILE_END:<path>]", with paths shell-quoted, so a
                    // consumer can tell file dumps from live log lines; missing files are skipped
                    // silently.
                    if (preLoadFiles != null) {
                        for (String f : preLoadFiles) {
                            String safePath = sshManager.shQuote(f);
                            commandBuilder.append("if [ -f ").append(safePath).append(" ]; then ")
                                    .append("echo ").append(sshManager.shQuote("[FILE_START:" + f + "]")).append("; ")
                                    .append("cat ").append(safePath).append("; ")
                                    .append("echo ").append(sshManager.shQuote("[FILE_END:" + f + "]")).append("; ")
                                    .append("fi; ");
                        }
                    }

                    // tail -n +1 prints the whole current log before following it, and -F keeps
                    // following across rotation or re-creation of the file.
                    commandBuilder.append("tail -n +1 -F ").append(sshManager.shQuote(logPath));

                    Session.Command command = logSession.exec(commandBuilder.toString());

                    // readLine blocks until data arrives and the streaming flag is only checked
                    // between lines, so a stop takes effect by closing the session, which ends the
                    // input stream.
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(command.getInputStream()))) {
                        String line;
                        while (streaming && (line = reader.readLine()) != null) {
                            onLine.accept(lineCounter.incrementAndGet(), line);
                        }
                    }
                    // Waits for the remote command to finish once the reader is done.
                    command.join();
                } catch (Exception e) {
                    // Exceptions raised after stopStream (streaming false) come from the closed
                    // session and are not printed.
                    if (streaming)
                        e.printStackTrace();
                } finally {
                    // If this call's session is still the current one, stopStream clears streaming
                    // and logSession as it closes it; if a newer streamData replaced it, only this
                    // call's session is closed so the newer stream keeps running.
                    if (ownSession != null && logSession == ownSession) {
                        stopStream();
                    } else if (ownSession != null) {
                        try {
                            ownSession.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }, Executors.IO);
        }

        @Override
        public void stopStream() {
            // Clearing the flag before closing makes the read loop and catch block treat the close
            // as deliberate. With no stream running, only the flag changes.
            streaming = false;
            if (logSession != null) {
                try {
                    logSession.close();
                } catch (Exception ignored) {
                }
                logSession = null;
            }
        }
    }

    /**
     * Maps the FileSystemProvider operations onto SFTP calls and shell commands through
     * SSHManager, turning java.nio Path values into remote path strings with toRemote.
     */
    public static class SshFileSystem implements FileSystemProvider {
        private final SSHManager ssh;
        /**
         * Listing dates use a two-digit year, then month, day, hour and minute, in the JVM default
         * time zone.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm");

        public SshFileSystem(SSHManager sshManager) {
            this.ssh = sshManager;
        }

        /**
         * Converts a Path into a remote string: null gives "/", an empty path gives ".",
         * backslashes become slashes and a leading drive letter is removed. Example: a Windows
         * path C:\srv\world becomes "/srv/world", while a relative "mods" stays "mods".
         */
        public String toRemote(Path path) {
            if (path == null)
                return "/";

            String s = path.toString().replace('\\', '/');

            if (s.isEmpty())
                return ".";

            if (s.matches("^[a-zA-Z]:/.*"))
                s = s.substring(2);

            return s;
        }

        @Override
        public CompletableFuture<List<FileEntry>> ls(Path path) {
            // Lists one directory through SSHManager's metadata listing and returns directories
            // first, then files, each group ordered by lower-cased name. Names that cannot form a
            // local Path are skipped rather than failing the listing.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    Map<String, SSHManager.RemoteFileMeta> metaMap = ssh.listRemoteDirectoryWithMeta(toRemote(path));
                    List<FileEntry> entries = new ArrayList<>();
                    String basePath = toRemote(path);
                    if (!basePath.endsWith("/"))
                        basePath += "/";

                    for (Map.Entry<String, SSHManager.RemoteFileMeta> e : metaMap.entrySet()) {
                        SSHManager.RemoteFileMeta meta = e.getValue();

                        // Directories show "-" as size; files get a binary-unit string such as
                        // "1.5 KB" for 1536 bytes.
                        String size = meta.isDir() ? "-" : humanReadableByteCountBin(meta.size());
                        long modifiedEpoch = meta.mtime() * 1000L; // SFTP mtime is in seconds
                        String date = dateFormat.format(new Date(modifiedEpoch));

                        try {
                            Path entryPath = Paths.get(basePath + e.getKey());
                            FileEntry fileEntry = new FileEntry(entryPath, meta.isDir(), size, date, e.getKey());
                            // Store additional metadata for sorting
                            fileEntry.metadata.put("modifiedEpoch", String.valueOf(modifiedEpoch));
                            fileEntry.metadata.put("sizeBytes", String.valueOf(meta.size()));
                            entries.add(fileEntry);
                        } catch (InvalidPathException ignored) {
                        }
                    }

                    // false sorts before true, so negating isDirectory puts directories first.
                    entries.sort(Comparator.comparing((FileEntry x) -> !x.isDirectory)
                            .thenComparing(x -> x.displayName.toLowerCase()));
                    return entries;
                } catch (Exception e) {
                    throw new java.util.concurrent.CompletionException(e);
                }
            }, Executors.IO);
        }

        @Override
        public CompletableFuture<Void> copy(List<Path> sources, Path destination) {
            return CompletableFuture.runAsync(() -> {
                String destDir = toRemote(destination);
                for (Path src : sources) {
                    ssh.runRemoteCommand("cp -r " + ssh.shQuote(toRemote(src)) + " "
                            + ssh.shQuote(destDir + "/" + src.getFileName().toString()));
                }
                ssh.invalidateCacheFor(destDir);
            }, Executors.IO);
        }

        @Override
        public CompletableFuture<Void> move(List<Path> sources, Path destination) {
            // Renames each source into the destination directory over SFTP; the first failure
            // stops the loop and fails the future, and sources already moved stay moved.
            return CompletableFuture.runAsync(() -> {
                String destDir = toRemote(destination);
                for (Path src : sources) {
                    try {
                        ssh.renameRemoteFile(toRemote(src), destDir + "/" + src.getFileName().toString());
                    } catch (Exception e) {
                        throw new java.util.concurrent.CompletionException(e);
                    }
                }
            }, Executors.IO);
        }

        @Override
        public CompletableFuture<Void> delete(List<Path> paths) {
            // Removes each path recursively with rm -rf and drops its cached listing.
            return CompletableFuture.runAsync(() -> {
                for (Path p : paths) {
                    ssh.runRemoteCommand("rm -rf " + ssh.shQuote(toRemote(p)));
                    ssh.invalidateCacheFor(toRemote(p));
                }
            }, Executors.IO);
        }

        @Override
        public CompletableFuture<Void> deleteToTrash(List<Path> paths) {
            // Moves items into a ".rebase-trash" directory relative to the remote session's
            // working directory instead of deleting them; an empty or null list returns at once
            // without creating the directory.
            return CompletableFuture.runAsync(() -> {
                if (paths == null || paths.isEmpty()) {
                    return;
                }

                String trashDir = ".rebase-trash";
                ssh.runRemoteCommand("mkdir -p " + ssh.shQuote(trashDir));
                for (Path p : paths) {
                    if (p == null || p.getFileName() == null) {
                        continue;
                    }

                    String source = toRemote(p);
                    // Paths that map to "", "." or "/" are skipped, so the working directory and
                    // the root are left where they are.
                    if (source.isBlank() || ".".equals(source) || "/".equals(source)) {
                        continue;
                    }

                    // Prefixing the current millis and a random UUID keeps repeated trashing of
                    // the same name from colliding. Example: deleting "world" moves it to
                    // ".rebase-trash/<millis>-<uuid>-world".
                    String target = trashDir
                            + "/"
                            + System.currentTimeMillis()
                            + "-"
                            + UUID.randomUUID()
                            + "-"
                            + p.getFileName();
                    // "--" ends option parsing, so a source whose name starts with "-" is treated
                    // as a path.
                    ssh.runRemoteCommand("mv -- "
                            + ssh.shQuote(source)
                            + " "
                            + ssh.shQuote(target));
                    ssh.invalidateCacheFor(source);
                }
                ssh.invalidateCacheFor(trashDir);
            }, Executors.IO);
        }

        @Override
        public CompletableFuture<String> read(Path path) {
            // Returns the remote content from readRemoteFile; checked errors become
            // CompletionException.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return ssh.readRemoteFile(toRemote(path));
                } catch (Exception e) {
                    throw new java.util.concurrent.CompletionException(e);
                }
            }, Executors.IO);
        }

        @Override
        public CompletableFuture<Void> write(Path path, String content) {
            // Delegates directly to SSHManager's async write, so this call does not itself
            // schedule work on Executors.IO.
            return ssh.writeRemoteFile(toRemote(path), content);
        }

        @Override
        public CompletableFuture<Void> upload(List<Path> localPaths, Path remotePath) {
            return upload(localPaths, remotePath, null);
        }

        @Override
        public CompletableFuture<Void> upload(List<Path> localPaths, Path remotePath,
                BiConsumer<Long, Long> progressCallback) {
            // Sums local sizes first so progress is reported against one total across all items.
            // Example: items of 100 and 300 bytes report 0/400 first, and while the second item is
            // at 50 bytes the callback gets 150/400.
            return CompletableFuture.runAsync(() -> {
                try {
                    long totalSize = 0;
                    for (Path p : localPaths)
                        totalSize += getLocalSize(p);

                    java.util.concurrent.atomic.AtomicLong baseTransferred = new java.util.concurrent.atomic.AtomicLong(
                            0);
                    long finalTotal = totalSize;

                    if (progressCallback != null)
                        progressCallback.accept(0L, finalTotal);

                    for (int i = 0; i < localPaths.size(); i++) {
                        Path p = localPaths.get(i);
                        // The local size of this item advances the base after its upload, matching
                        // how the total was computed above.
                        final long currentItemSize = getLocalSize(p);

                        // Each item lands at remotePath/<its file name>.
                        ssh.upload(p, toRemote(remotePath) + "/" + p.getFileName().toString(), (t, tot) -> {
                            if (progressCallback != null) {
                                progressCallback.accept(baseTransferred.get() + t, finalTotal);
                            }
                        });
                        baseTransferred.addAndGet(currentItemSize);
                    }
                } catch (Exception e) {
                    throw new java.util.concurrent.CompletionException(e);
                }
            }, Executors.IO);
        }

        /**
         * A directory counts as the sum of all regular files below it, with unreadable files
         * counted as 0; an IOException on the walk or on a plain file's size gives 0 for the whole
         * item.
         */
        private long getLocalSize(Path p) {
            try {
                if (Files.isDirectory(p)) {
                    try (java.util.stream.Stream<Path> s = Files.walk(p)) {
                        return s.filter(Files::isRegularFile).mapToLong(x -> {
                            try {
                                return Files.size(x);
                            } catch (IOException e) {
                                return 0;
                            }
                        }).sum();
                    }
                }
                return Files.size(p);
            } catch (IOException e) {
                return 0;
            }
        }

        @Override
        public CompletableFuture<Void> download(List<Path> remotePaths, Path localPath) {
            // Overloads without progress or cancellation pass null for them down to the full
            // download.
            return download(remotePaths, localPath, null);
        }

        @Override
        public CompletableFuture<Void> download(List<Path> remotePaths, Path localPath,
                BiConsumer<Long, Long> progressCallback) {
            return download(remotePaths, localPath, progressCallback, null);
        }

        @Override
        public CompletableFuture<Void> download(List<Path> remotePaths, Path localPath,
                BiConsumer<Long, Long> progressCallback, BooleanSupplier isCancelled) {
            // Two passes: the first sizes every remote item with "du -sb" (bytes, summed for
            // directories), the second downloads, reporting cumulative bytes against that total.
            // Cancellation is checked before each item in both passes and is also passed to
            // SSHManager.download.
            return CompletableFuture.runAsync(() -> {
                try {
                    long totalSize = 0;

                    // 1. Estimate total size (one du command per item)
                    for (Path p : remotePaths) {
                        if (isCancelled != null && isCancelled.getAsBoolean()) {
                            throw new java.util.concurrent.CancellationException("Cancelled");
                        }

                        String pathStr = toRemote(p);
                        String out = ssh.runRemoteCommandWithOutput("du -sb " + ssh.shQuote(pathStr));
                        long s = 0;
                        // Only a leading all-digit field is accepted; an error message or empty
                        // output counts the item as 0 bytes. Example: output "20480\t/srv/world"
                        // adds 20480.
                        if (out != null && !out.isBlank()) {
                            String[] parts = out.trim().split("\\s+");
                            if (parts.length > 0 && parts[0].matches("\\d+"))
                                s = Long.parseLong(parts[0]);
                        }
                        totalSize += s;
                    }

                    java.util.concurrent.atomic.AtomicLong baseTransferred = new java.util.concurrent.atomic.AtomicLong(
                            0);
                    long finalTotal = totalSize;

                    if (progressCallback != null) {
                        progressCallback.accept(0L, finalTotal);
                    }

                    // 2. Perform download
                    for (Path p : remotePaths) {
                        if (isCancelled != null && isCancelled.getAsBoolean()) {
                            throw new java.util.concurrent.CancellationException("Cancelled");
                        }

                        // A one-element array lets the lambda record the transfer's own total;
                        // after the item finishes, that total advances the base so the next item's
                        // progress starts from there.
                        long[] currentItemSize = { 0 }; // Updated from the transfer progress callback

                        // Each item is saved as localPath/<its file name>.
                        ssh.download(toRemote(p), localPath.resolve(p.getFileName()), (t, tot) -> {
                            currentItemSize[0] = tot;
                            if (progressCallback != null) {
                                progressCallback.accept(baseTransferred.get() + t, finalTotal);
                            }
                        }, isCancelled);

                        baseTransferred.addAndGet(currentItemSize[0]);
                    }
                } catch (Exception e) {
                    // A CancellationException is wrapped too, so callers see a CompletionException
                    // whose cause is the cancellation.
                    throw new java.util.concurrent.CompletionException(e);
                }
            }, Executors.IO);
        }

        @Override
        public CompletableFuture<Void> rename(Path oldPath, Path newPath) {
            return CompletableFuture.runAsync(() -> {
                try {
                    // Both paths go through toRemote; the rename is a single SFTP call.
                    ssh.renameRemoteFile(toRemote(oldPath), toRemote(newPath));
                } catch (Exception e) {
                    throw new java.util.concurrent.CompletionException(e);
                }
            }, Executors.IO);
        }

        @Override
        public CompletableFuture<Void> createFile(Path path) {
            // Creates the file by writing empty content through write.
            return write(path, "");
        }

        @Override
        public CompletableFuture<Void> createDirectory(Path path) {
            // Prepares the directory; if that fails because a session channel could not be opened,
            // it disconnects the shared manager, reconnects and tries once more, and a second
            // failure propagates. Other CompletionExceptions are rethrown unchanged.
            return CompletableFuture.runAsync(() -> {
                String remotePath = toRemote(path);
                try {
                    ssh.prepareRemoteDirectorySync(remotePath);
                } catch (java.util.concurrent.CompletionException e) {
                    if (!isSessionChannelOpenFailure(e)) {
                        throw e;
                    }
                    // Session channel could not be opened: reconnect once, then retry.
                    ssh.disconnect();
                    ssh.connectSFTPSync();
                    ssh.prepareRemoteDirectorySync(remotePath);
                }
            }, Executors.IO);
        }

        @Override
        public CompletableFuture<Void> setExecutable(Path path) {
            return CompletableFuture.runAsync(() -> {
                try {
                    // chmod runs synchronously with a 10-second timeout.
                    ssh.runRemoteCommandSync("chmod +x " + ssh.shQuote(toRemote(path)), 10000);
                } catch (Exception e) {
                    throw new java.util.concurrent.CompletionException(e);
                }
            }, Executors.IO);
        }

        @Override
        public CompletableFuture<Boolean> exists(Path path) {
            return CompletableFuture.supplyAsync(() -> ssh.remoteFileExists(toRemote(path)), Executors.IO);
        }

        @Override
        public void invalidateCache(Path path) {
            ssh.invalidateCacheFor(toRemote(path));
        }

        @Override
        public String getMetadata(String key) {
            // Keys are matched case-insensitively. "type" always gives "SSH"; host, hostId, user
            // and port come from the RemoteHost and are null without one; homeDir gives "/" only
            // when there is no RemoteHost and otherwise whatever the host reports. Unknown keys
            // give null.
            RemoteHost rh = ssh.getRemoteHost();
            if ("type".equalsIgnoreCase(key))
                return "SSH";

            if ("host".equalsIgnoreCase(key))
                return rh != null ? rh.getIp() : null;
            if ("hostId".equalsIgnoreCase(key))
                return rh != null ? rh.hostId : null;
            if ("user".equalsIgnoreCase(key))
                return rh != null ? rh.getUser() : null;
            if ("port".equalsIgnoreCase(key))
                return rh != null ? String.valueOf(rh.getPort()) : null;
            if ("homeDir".equalsIgnoreCase(key))
                return rh != null ? rh.getHomeDirectory() : "/";

            return null;
        }

        /**
         * Picks the power of 1024 that fits the value and prints one decimal with a binary unit
         * letter. Example: 1536 bytes gives exponent 1 and "1.5 KB"; 5,242,880 gives exponent 2
         * and "5.0 MB"; values below 1024 print whole bytes, e.g. "512 B".
         */
        private static String humanReadableByteCountBin(long bytes) {
            if (bytes < 1024)
                return bytes + " B";

            // The exponent is log base 1024 truncated to an int; index exp - 1 picks K for 1, M
            // for 2, up to E for 6.
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            String pre = ("KMGTPE").charAt(exp - 1) + "B";

            return String.format(Locale.ROOT, "%.1f %s", bytes / Math.pow(1024, exp), pre);
        }
    }

    /**
     * Runs the server lifecycle through the remote agent: start, stop and send are agent
     * subcommands keyed by the instance directory.
     */
    protected record SshExecution(
            SSHManager ssh,
            Instance instance
    ) implements ExecutionProvider {
        @Override
        public CompletableFuture<String> startServer() {
            // Marks the instance STARTING before any remote work, regenerates its start script,
            // then starts it.
            if (instance != null) {
                instance.setState(InstanceState.STARTING);
            }
            // Script creation has to finish first because the command built in startPreparedServer
            // refers to the script by path.
            CompletableFuture<Void> prepareScript = instance != null
                    ? InstanceRepairer.createStartScript(instance)
                    : CompletableFuture.completedFuture(null);
            return prepareScript.thenCompose(v -> startPreparedServer());
        }

        /**
         * Builds the launch command from the script extension. Examples: "start.ps1" runs through
         * powershell.exe with the Bypass policy, "run.bat" becomes cmd.exe /c ".\run.bat" with
         * slashes turned into backslashes, "start.sh" becomes "bash ./start.sh", and any other
         * name runs directly as "./name". No script falls back to "bash ./start.sh".
         */
        private CompletableFuture<String> startPreparedServer() {
            // Use the instance's startup script, falling back to start.sh
            String startupScript = instance != null ? instance.getBestStartupScriptPath() : null;
            String startupCommand;
            if (startupScript != null && !startupScript.isBlank()) {
                String normalizedScript = startupScript.replace('\\', '/');
                String lowerScript = normalizedScript.toLowerCase(Locale.ROOT);
                if (lowerScript.endsWith(".ps1")) {
                    startupCommand = "powershell.exe -ExecutionPolicy Bypass -File \"./" + normalizedScript + "\"";
                } else if (lowerScript.endsWith(".bat") || lowerScript.endsWith(".cmd")) {
                    startupCommand = "cmd.exe /c \".\\" + normalizedScript.replace('/', '\\') + "\"";
                } else if (lowerScript.endsWith(".sh")) {
                    startupCommand = "bash ./" + normalizedScript;
                } else {
                    startupCommand = "./" + normalizedScript;
                }
            } else {
                startupCommand = "bash ./start.sh";
            }

            // Without an instance the agent is pointed at ".".
            String serverPath = instance != null ? instance.getPath().replace('\\', '/') : ".";

            return CompletableFuture.supplyAsync(() -> {
                try {
                    // Any tmux session under this directory's session name is shut down before the
                    // agent start.
                    stopLegacyTmuxSession(serverPath);
                    String agentPath = ensureAgentPath();
                    String cmd = ssh.shQuote(agentPath) + " lifecycle-start --dir " + ssh.shQuote(serverPath)
                            + " --command " + ssh.shQuote(startupCommand);
                    // The agent start call may take up to 30 seconds; the returned string is
                    // always empty.
                    ssh.runRemoteCommandSync(cmd, 30000);
                    return "";
                } catch (Exception e) {
                    throw new java.util.concurrent.CompletionException(e);
                }
            }, Executors.IO);
        }

        /**
         * Exits quietly when tmux or the named session is absent. Otherwise it types "stop" into
         * the session, polls once a second up to 30 times for any java process whose cwd is the
         * instance directory or below it, and kills the session when none remain or the polls run
         * out. The 40-second timeout covers the 30-second wait; failures are logged, not thrown,
         * so startup continues.
         */
        private void stopLegacyTmuxSession(String serverPath) {
            String sessionName = ssh.getSessionName(serverPath);
            String cmd = """
                    if ! command -v tmux >/dev/null 2>&1; then exit 0; fi
                    if ! tmux has-session -t %s 2>/dev/null; then exit 0; fi
                    tmux send-keys -t %s "stop" C-m
                    root=$(cd %s 2>/dev/null && pwd -P)
                    if [ -z "$root" ]; then root=%s; fi
                    attempt=0
                    while [ "$attempt" -lt 30 ]; do
                      running=0
                      for pid in $(pgrep -f java 2>/dev/null || true); do
                        cwd=$(readlink -f /proc/$pid/cwd 2>/dev/null || printf '')
                        case "$cwd" in "$root"|"${root}"/*) running=1; break ;; esac
                      done
                      if [ "$running" -eq 0 ]; then break; fi
                      attempt=$((attempt + 1))
                      sleep 1
                    done
                    tmux kill-session -t %s 2>/dev/null || true
                    """.formatted(
                    ssh.shQuote(sessionName),
                    ssh.shQuote(sessionName),
                    ssh.shQuote(serverPath),
                    ssh.shQuote(serverPath),
                    ssh.shQuote(sessionName)).strip();
            try {
                ssh.runRemoteCommandSync(cmd, 40000);
            } catch (Exception e) {
                DebugManager.getInstance().log("Legacy tmux cleanup failed: " + e.getMessage());
            }
        }

        @Override
        public CompletableFuture<Void> stopServer() {
            // Asks the agent to stop the server with a 180-second grace period; the 190-second
            // call timeout leaves 10 seconds beyond that for the agent to return.
            return CompletableFuture.runAsync(() -> {
                DebugManager.getInstance().log("Stopping server for instance: " + instance.getPath());

                String serverPath = instance.getPath().replace('\\', '/');

                try {
                    String agentPath = ensureAgentPath();
                    String cmd = ssh.shQuote(agentPath) + " lifecycle-stop --dir " + ssh.shQuote(serverPath)
                            + " --timeout 180";
                    ssh.runRemoteCommandSync(cmd, 190000);
                    DebugManager.getInstance().log("Stopped Java process in " + instance.getPath());
                } catch (Exception e) {
                    throw new java.util.concurrent.CompletionException(e);
                }
            }, Executors.IO);
        }

        @Override
        public CompletableFuture<Void> sendCommand(String command) {
            // Passes the text to the agent's lifecycle-send for the instance directory,
            // shell-quoted as one argument, with a 10-second limit.
            return CompletableFuture.runAsync(() -> {
                try {
                    String serverPath = instance.getPath().replace('\\', '/');
                    String agentPath = ensureAgentPath();
                    String cmd = ssh.shQuote(agentPath) + " lifecycle-send --dir " + ssh.shQuote(serverPath)
                            + " --command " + ssh.shQuote(command);
                    ssh.runRemoteCommandSync(cmd, 10000);
                } catch (Exception e) {
                    throw new java.util.concurrent.CompletionException(e);
                }
            }, Executors.IO);
        }

        /**
         * Ensures the agent is present, then resolves its path under "<home>/.remotely/bin", using
         * the same home fallback chain as installModpack: the RemoteHost value, the value after
         * connecting, the SFTP canonical ".", then "/".
         */
        private String ensureAgentPath() throws java.io.IOException {
            RemoteAgentManager agent = new RemoteAgentManager();
            if (!agent.ensureAgent(ssh)) {
                throw new java.io.IOException("Failed to ensure remote agent is running.");
            }

            String home = ssh.getRemoteHost().getHomeDirectory();
            if (home == null || home.isBlank()) {
                if (!ssh.isConnected())
                    ssh.connect();
                home = ssh.getRemoteHost().getHomeDirectory();
            }
            if (home == null || home.isBlank()) {
                home = ssh.getSftpClient().canonicalize(".");
            }
            if (home == null || home.isBlank())
                home = "/";
            // Example: home "/srv/u/" and home "/srv/u" both give "/srv/u/.remotely/bin".
            String binDir = home.endsWith("/") ? home + ".remotely/bin" : home + "/.remotely/bin";
            return agent.agentPath(ssh, binDir);
        }
    }

    /**
     * Builds JediTerm TtyConnector objects for an interactive PTY, either on the backend's shared
     * SSHManager (attaching to the server console for a server instance) or on a dedicated
     * SSHClient opened for a bare RemoteHost.
     */
    protected static class SshTerminalFeature implements TerminalFeature {
        private final SSHManager ssh;
        private final Instance instance;
        private final RemoteHost host;
        /**
         * Set by the constructor used: true uses ssh and may use instance, false opens a new
         * client to host; the fields for the other mode stay null.
         */
        private final boolean useExistingConnection;

        public SshTerminalFeature(SSHManager ssh, Instance instance) {
            this.ssh = ssh;
            this.instance = instance;
            this.host = null;
            this.useExistingConnection = true;
        }

        public SshTerminalFeature(RemoteHost host) {
            this.ssh = null;
            this.instance = null;
            this.host = host;
            this.useExistingConnection = false;
        }

        @Override
        public Object createTtyConnector(int columns, int rows, Consumer<String> outputConsumer) throws Exception {
            Session session;
            SSHClient clientToClose = null;

            if (useExistingConnection) {
                if (!ssh.isConnected()) {
                    ssh.connectSFTPSync(); // Ensure connected, reuse session
                }
                session = ssh.startSession();
            } else {
                outputConsumer.accept("Connecting to " + host.getIp() + "...\r\n");
                SSHClient client = new SSHClient();
                // Connecting gives up after 10 seconds, while timeout 0 lets an idle terminal wait
                // indefinitely for input.
                client.setConnectTimeout(10000);
                client.setTimeout(0); // Infinite for interactive terminal

                try {
                    // Host keys are checked as SSHManager checks them: ~/.ssh/known_hosts, or the setting remotely.ssh.knownHosts
                    String knownHosts = System.getProperty("remotely.ssh.knownHosts");
                    if (knownHosts != null && !knownHosts.isBlank()) client.loadKnownHosts(new java.io.File(knownHosts));
                    else client.loadKnownHosts();
                    client.connect(host.getIp(), host.getPort());
                    // A failure in known-host loading, connecting or authentication is echoed to
                    // the terminal, the client is disconnected, and the exception is rethrown to
                    // the caller.
                    SSHManager.authenticate(client, host);
                } catch (Exception e) {
                    outputConsumer.accept("Connection Error: " + e.getMessage() + "\r\n");
                    client.disconnect();
                    throw e;
                }

                session = client.startSession();
                clientToClose = client;
            }

            // The PTY is allocated before exec or startShell so the remote program sees a terminal
            // of the requested size.
            session.allocatePTY("xterm-256color", columns, rows, 0, 0, Collections.emptyMap());
            Channel channel;

            // The console attach applies only to the shared connection with a server instance;
            // every other case gets a login shell.
            if (useExistingConnection && instance != null && instance.isServer()) {
                String serverPath = instance.getPath();
                // The "_go_pty" suffix keeps the console's shpool session name apart from the
                // plain session name used in the tmux cleanup.
                String sessionName = ssh.getSessionName(serverPath) + "_go_pty";
                String agentPath = ensureAgentPath();
                String consoleCommand = ssh.shQuote(agentPath) + " lifecycle-console --dir " + ssh.shQuote(serverPath);
                String filteredConsoleCommand = filterLifecycleConsoleCommand(consoleCommand);
                // With shpool installed, the console runs inside a named shpool session started in
                // the instance directory, so a later terminal can attach to the same session; -f
                // forces the attach. Without shpool, the filtered console command runs directly
                // after clearing the screen.
                String finalCmd = """
                        if command -v shpool >/dev/null 2>&1; then
                          shpool attach -f -d %s -c %s %s
                        else
                          clear >/dev/null 2>&1 || true
                          %s
                        fi
                        """.formatted(ssh.shQuote(serverPath), ssh.shQuote(filteredConsoleCommand),
                        ssh.shQuote(sessionName), filteredConsoleCommand).strip();
                channel = session.exec(finalCmd);
            } else {
                // Fallback to standard interactive shell
                channel = session.startShell();
            }

            final InputStream in = channel.getInputStream();
            final OutputStream out = channel.getOutputStream();

            // Wrap the channel streams in a JediTerm TtyConnector
            TtyConnector base = new SshjTtyConnector(session, in, out);

            final SSHClient finalClientToClose = clientToClose;
            return new TtyConnector() {
                @Override
                public int read(char[] buf, int offset, int length) throws IOException {
                    // Only positive counts are mirrored; 0 and -1 (end of stream) pass through
                    // untouched.
                    int n = base.read(buf, offset, length);
                    if (n > 0 && outputConsumer != null) {
                        outputConsumer.accept(new String(buf, offset, n));
                    }
                    return n;
                }

                @Override
                public void write(byte[] bytes) throws IOException {
                    base.write(bytes);
                }

                @Override
                public void write(String string) throws IOException {
                    base.write(string);
                }

                @Override
                public boolean isConnected() {
                    return base.isConnected();
                }

                @Override
                public void resize(@NotNull TermSize termSize) {
                    base.resize(termSize);
                }

                @Override
                public int waitFor() throws InterruptedException {
                    return base.waitFor();
                }

                @Override
                public boolean ready() throws IOException {
                    return base.ready();
                }

                @Override
                public String getName() {
                    return base.getName();
                }

                @Override
                public void close() {
                    // The session wrapper is closed first, then the dedicated client if this
                    // connector opened one; errors from that disconnect are dropped.
                    base.close();
                    if (finalClientToClose != null) {
                        try {
                            finalClientToClose.disconnect();
                        } catch (IOException ignored) {
                        }
                    }
                }
            };
        }

        /**
         * Merges stderr into stdout and drops lines that are exactly "Server Not Running" or
         * "Waiting For Start", passing every other line on unchanged. IFS= and read -r keep
         * leading spaces and backslashes intact.
         */
        private String filterLifecycleConsoleCommand(String consoleCommand) {
            return consoleCommand + " 2>&1 | while IFS= read -r line; do "
                    + "case \"$line\" in "
                    + "\"Server Not Running\"|\"Waiting For Start\") ;; "
                    + "*) printf '%s\\n' \"$line\" ;; "
                    + "esac; done";
        }

        /**
         * Same resolution as SshExecution.ensureAgentPath; only reached on the shared-connection
         * path, where ssh is set.
         */
        private String ensureAgentPath() throws java.io.IOException {
            RemoteAgentManager agent = new RemoteAgentManager();
            if (!agent.ensureAgent(ssh)) {
                throw new java.io.IOException("Failed to ensure remote agent is running.");
            }

            String home = ssh.getRemoteHost().getHomeDirectory();
            if (home == null || home.isBlank()) {
                if (!ssh.isConnected())
                    ssh.connect();
                home = ssh.getRemoteHost().getHomeDirectory();
            }
            if (home == null || home.isBlank()) {
                home = ssh.getSftpClient().canonicalize(".");
            }
            if (home == null || home.isBlank())
                home = "/";
            String binDir = home.endsWith("/") ? home + ".remotely/bin" : home + "/.remotely/bin";
            return agent.agentPath(ssh, binDir);
        }
    }

    /**
     * A non-static inner class: it uses the enclosing backend's fs and sshManager, so files are
     * downloaded by the remote host rather than by this process.
     */
    protected class SshNetworkTransfer implements NetworkTransferFeature {
        @Override
        public CompletableFuture<Void> downloadFile(String url, Path destinationOnServer,
                BiConsumer<Long, Long> progressCallback) {
            // Has the remote host fetch the URL with curl into the target path, creating the
            // parent directory first. Progress is not streamed: the callback gets a single
            // 100/100, and only after curl succeeds.
            return CompletableFuture.runAsync(() -> {
                String remotePath = fs.toRemote(destinationOnServer);

                // Ensure parent directory exists
                int slashIdx = remotePath.lastIndexOf('/');
                // slashIdx > 0 skips a top-level path like "/file.jar" (index 0) and a bare name
                // with no slash (-1), so no parent directory is prepared for either.
                if (slashIdx > 0) {
                    String parentDir = remotePath.substring(0, slashIdx);
                    sshManager.prepareRemoteDirectorySync(parentDir);
                }

                // Use curl on the remote server to download the file directly
                // -L follows redirects, -f fails on HTTP errors
                String quotedPath = sshManager.shQuote(remotePath);
                String quotedUrl = sshManager.shQuote(url);
                // -sS hides the progress meter but keeps error messages, -L follows redirects and
                // -f makes HTTP error statuses fail the command.
                String downloadCmd = "curl -sS -L -f -o " + quotedPath + " " + quotedUrl;

                try {
                    // Done only once curl has finished (a failed download fails the install)
                    sshManager.runRemoteCommandSync(downloadCmd, 0);
                } catch (Exception e) {
                    throw new java.util.concurrent.CompletionException(e);
                }

                if (progressCallback != null) {
                    progressCallback.accept(100L, 100L);
                }

                // Dropping the cached listing lets the next listing show the new file.
                sshManager.invalidateCacheFor(remotePath);
            }, Executors.IO);
        }

        @Override
        public CompletableFuture<Void> downloadAndInstall(IResourceProvider provider, OnlineResourceVersion version,
                OnlineResourceVersion.VersionFile file, Path destinationDirectoryOnServer,
                BiConsumer<Long, Long> progressCallback) {
            // Resolves the direct URL from the provider, then checks that the file name stays
            // inside the destination directory before downloading.
            return provider.getDirectFileURL(version, file)
                    .thenCompose(url -> {
                        // Paths.get follows the local file system's rules; downloadFile turns the
                        // result back into a remote string through toRemote.
                        Path baseDir = Paths.get(fs.toRemote(destinationDirectoryOnServer)).normalize();
                        Path remoteDestination = baseDir.resolve(file.filename).normalize();
                        // Rejects names that normalize outside the base or onto it. Example: base
                        // "/srv/mods" with "x.jar" gives "/srv/mods/x.jar" and is accepted;
                        // "../x.jar" gives "/srv/x.jar" and "." gives "/srv/mods", and both fail
                        // with IOException.
                        if (!remoteDestination.startsWith(baseDir) || remoteDestination.equals(baseDir)) {
                            return CompletableFuture.failedFuture(new IOException("Invalid file name: " + file.filename));
                        }
                        return downloadFile(url, remoteDestination, progressCallback);
                    });
        }
    }

    /**
     * Hands jar installation to ServerJarInstallationService with a new SshNetworkTransfer, so the
     * jar is downloaded directly on the remote host.
     */
    protected class SshServerJarInstallation implements ServerJarInstallationFeature {
        @Override
        public CompletableFuture<Path> installServerJar(Instance instance, InstanceFactory.BuildInfo buildInfo,
                BiConsumer<Long, Long> progressCallback) {
            return ServerJarInstallationService.getInstance().installRemoteResolvedServerJar(
                    instance,
                    buildInfo,
                    new SshNetworkTransfer(),
                    progressCallback);
        }
    }

    /**
     * Carries out player actions as console commands sent through the backend's execution
     * provider, after turning a UUID into a player name.
     */
    private static final class BackendPlayerManagementFeature implements PlayerManagementFeature {
        private final ServerBackend backend;
        private final Instance instance;
        private final com.google.gson.Gson gson = new com.google.gson.Gson();

        private BackendPlayerManagementFeature(ServerBackend backend, Instance instance) {
            this.backend = backend;
            this.instance = instance;
        }

        @Override
        public CompletableFuture<List<SimplePlayer>> getOnlinePlayers() {
            // Listing online players is not offered; the future fails with
            // UnsupportedOperationException.
            return CompletableFuture.failedFuture(new UnsupportedOperationException("Online list unavailable"));
        }

        @Override
        public CompletableFuture<Void> kick(java.util.UUID uuid, String reason) {
            return sendPlayerCommand(uuid, "kick", reason);
        }

        @Override
        public CompletableFuture<Void> ban(java.util.UUID uuid, String reason, boolean ipBan) {
            // ipBan picks "ban-ip" instead of "ban"; the command still names the player, not an
            // address.
            return sendPlayerCommand(uuid, ipBan ? "ban-ip" : "ban", reason);
        }

        @Override
        public CompletableFuture<Void> unban(java.util.UUID uuid) {
            return sendPlayerCommand(uuid, "pardon", null);
        }

        @Override
        public CompletableFuture<Void> setOp(java.util.UUID uuid, boolean op) {
            return sendPlayerCommand(uuid, op ? "op" : "deop", null);
        }

        /**
         * Builds "command name [reason]". Example: kick with reason "spam" sends "kick <name>
         * spam", and a null or blank reason is left off. A null UUID or an unresolved name fails
         * the future without sending anything.
         */
        private CompletableFuture<Void> sendPlayerCommand(java.util.UUID uuid, String command, String reason) {
            if (uuid == null) {
                return CompletableFuture.failedFuture(new IllegalArgumentException("Player uuid missing"));
            }
            return resolveName(uuid)
                    .thenCompose(name -> {
                        if (name == null || name.isBlank()) {
                            return CompletableFuture.failedFuture(new IllegalStateException("Player name unavailable"));
                        }
                        StringBuilder cmd = new StringBuilder(command).append(' ').append(name);
                        if (reason != null && !reason.isBlank()) {
                            cmd.append(' ').append(reason);
                        }
                        return backend.getExecution().sendCommand(cmd.toString());
                    });
        }

        /**
         * Tries the live player list first, then the server's JSON files; the first non-blank name
         * wins.
         */
        private CompletableFuture<String> resolveName(java.util.UUID uuid) {
            String name = resolveNameFromMsmp(uuid);
            if (name != null && !name.isBlank()) {
                return CompletableFuture.completedFuture(name);
            }
            return resolveNameFromFiles(uuid);
        }

        private String resolveNameFromMsmp(java.util.UUID uuid) {
            // Without an instance or its MSMP manager there is no live list to search.
            if (instance == null || instance.getMSMPManager() == null) {
                return null;
            }
            return instance.getMSMPManager().getCurrentPlayers().stream()
                    .filter(p -> uuid.equals(p.uuid))
                    .map(p -> p.name)
                    .filter(n -> n != null && !n.isBlank())
                    .findFirst()
                    .orElse(null);
        }

        /**
         * Looks in usercache.json, then whitelist.json, both in the instance directory and read
         * through the backend's file system, which for this backend means from the remote host.
         */
        private CompletableFuture<String> resolveNameFromFiles(java.util.UUID uuid) {
            if (instance == null || backend == null) {
                return CompletableFuture.completedFuture(null);
            }
            java.nio.file.Path usercache = java.nio.file.Path.of(instance.getPath(), "usercache.json");
            java.nio.file.Path whitelist = java.nio.file.Path.of(instance.getPath(), "whitelist.json");
            return loadNameFromFile(usercache, uuid)
                    .thenCompose(name -> {
                        if (name != null && !name.isBlank()) {
                            return CompletableFuture.completedFuture(name);
                        }
                        return loadNameFromFile(whitelist, uuid);
                    });
        }

        /**
         * Parses the file as a JSON array of objects with name and uuid fields and returns the
         * first name whose uuid matches case-insensitively. Empty content, invalid JSON, a read
         * failure or no match all give null, so the caller moves on to the next source.
         */
        private CompletableFuture<String> loadNameFromFile(java.nio.file.Path path, java.util.UUID uuid) {
            return backend.getFileSystem().read(path).thenApply(content -> {
                if (content == null || content.isBlank()) {
                    return null;
                }
                try {
                    List<SimpleEntry> entries = gson.fromJson(content, new com.google.gson.reflect.TypeToken<List<SimpleEntry>>() {
                    }.getType());
                    if (entries == null) {
                        return null;
                    }
                    for (SimpleEntry e : entries) {
                        if (e == null || e.uuid == null) {
                            continue;
                        }
                        if (uuid.toString().equalsIgnoreCase(e.uuid) && e.name != null && !e.name.isBlank()) {
                            return e.name;
                        }
                    }
                } catch (Exception ignored) {
                }
                return null;
            }).exceptionally(ex -> null);
        }

        /**
         * Gson fills these fields by reflection from matching JSON keys; other keys in the files
         * are ignored.
         */
        private static final class SimpleEntry {
            private String name;
            private String uuid;
        }
    }
}
