/*
 * Gives a server instance on the local machine the same backend surface a remote server would
 * have. File operations use java.nio directly. Starting and stopping go through
 * LocalServerControllerClient. Optional capabilities are kept in a class-keyed feature map that
 * callers query through getFeature. Nearly every operation returns a CompletableFuture that runs
 * on the shared executor from beldavex.rebase.util.Executors, and failures come back as
 * CompletionException-wrapped causes. Resource usage is sampled by finding the server's process
 * and asking the operating system for memory and CPU time.
 */
package beldavex.rebase.backend.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import beldavex.rebase.backend.BackendConfig;
import beldavex.rebase.backend.BackendFeature;
import beldavex.rebase.backend.ExecutionProvider;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.feature.NetworkTransferFeature;
import beldavex.rebase.backend.feature.PlayerManagementFeature;
import beldavex.rebase.backend.feature.ResourceCollectionFeature;
import beldavex.rebase.backend.feature.ResourceUsageFeature;
import beldavex.rebase.backend.feature.ServerHealthFeature;
import beldavex.rebase.backend.feature.ServerInfoFeature;
import beldavex.rebase.backend.feature.ServerJarInstallationFeature;
import beldavex.rebase.backend.feature.TerminalFeature;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceRepairer;
import beldavex.rebase.localcontrol.LocalServerControllerClient;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.service.DefaultResourceCollectionFeature;
import beldavex.rebase.service.ServerJarInstallationService;
import beldavex.rebase.ui.widgets.TerminalWidget;
import beldavex.rebase.util.FileManager;
import beldavex.rescreen.debug.DebugManager;
import beldavex.rescreen.util.HttpUtils;

/**
 * Local server backend using direct Java Files API.
 */
public class LocalBackend implements ServerBackend {

    /**
     * Instance this backend serves; it may be null, and several features and the execution
     * provider check for that before touching it.
     */
    private final Instance instance;
    private final BackendConfig config;
    private final FileSystemProvider fs;
    private final ExecutionProvider exec;
    /**
     * Feature registry keyed by the interface class, so a lookup must use the same class token the
     * feature was registered under, not its implementation class.
     */
    private final Map<Class<? extends BackendFeature>, BackendFeature> features = new HashMap<>();
    /**
     * Only a flag for isConnected; local operations do not consult it, so file and execution calls
     * work whether or not it is set.
     */
    private boolean connected;


    /**
     * Builds both providers and registers every feature eagerly, so getFeature works without a
     * connect call; the backend starts out connected.
     */
    public LocalBackend(BackendConfig config, Instance instance) {
        this.config = config;
        this.instance = instance;
        this.fs = new LocalFileSystem();
        this.exec = new LocalExecution();
        this.connected = true;
        registerFeature(NetworkTransferFeature.class, new LocalNetworkTransfer());
        registerFeature(ResourceCollectionFeature.class, new DefaultResourceCollectionFeature());
        registerFeature(ServerJarInstallationFeature.class, new LocalServerJarInstallation());
        registerFeature(ServerHealthFeature.class, new LocalHealthFeature(instance));
        registerFeature(ServerInfoFeature.class, new LocalServerInfoFeature(instance));
        registerFeature(ResourceUsageFeature.class, new LocalResourceUsageFeature(instance));
        registerFeature(PlayerManagementFeature.class, new LocalPlayerManagementFeature(instance));

        // The terminal feature is registered last and in isolation, so if its construction throws,
        // every other feature is already in place and TerminalFeature simply stays absent from the
        // map.
        try {
            registerFeature(TerminalFeature.class, new LocalTerminalFeature(instance));
        } catch (Throwable ignored) {
            // Optional terminal support
        }
    }

    @Override
    public void connect() {
        // Immediate for local
        this.connected = true;

    }

    @Override
    public void disconnect() {
        this.connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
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
     * Returns empty when nothing is registered for that exact class; the cast fails only if a
     * registration put a value of the wrong type under the key.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BackendFeature> Optional<T> getFeature(Class<T> featureClass) {
        return Optional.ofNullable(featureClass.cast(features.get(featureClass)));
    }

    /**
     * A second registration under the same class replaces the first, which lets callers override a
     * built-in feature after construction.
     */
    @Override
    public <T extends BackendFeature> void registerFeature(Class<T> featureClass, T implementation) {
        features.put(featureClass, implementation);
    }

    /**
     * Hands server jar installation to the shared ServerJarInstallationService singleton and
     * returns its future unchanged.
     */
    private static class LocalServerJarInstallation implements ServerJarInstallationFeature {
        @Override
        public CompletableFuture<Path> installServerJar(Instance instance, beldavex.rebase.instance.InstanceFactory.BuildInfo buildInfo, java.util.function.BiConsumer<Long, Long> onProgress) {
            return ServerJarInstallationService.getInstance()
                    .installLocalResolvedServerJar(instance, buildInfo, onProgress);
        }
    }

    /**
     * Downloads write straight to the local disk, because on a local backend the server paths are
     * ordinary local paths.
     */
    private static class LocalNetworkTransfer implements NetworkTransferFeature {
        @Override
        public CompletableFuture<Void> downloadFile(String url, Path destinationOnServer, BiConsumer<Long, Long> progressCallback) {
            // Maps the downloaded path result to null so the future matches the Void signature.
            return HttpUtils.downloadFile(url, destinationOnServer, progressCallback).thenApply(p -> null);
        }

        @Override
        public CompletableFuture<Void> downloadAndInstall(IResourceProvider provider,
                                                        OnlineResourceVersion version,
                                                        OnlineResourceVersion.VersionFile file,
                                                        Path destinationDirectoryOnServer,
                                                        BiConsumer<Long, Long> progressCallback) {
            // The directory is created before the file name is validated, so even a rejected name
            // leaves the destination directory behind.
            try {
                Files.createDirectories(destinationDirectoryOnServer);
            } catch (IOException e) {
                return CompletableFuture.failedFuture(e);
            }
            // Both paths are normalized before the containment check so that ".." segments are
            // collapsed first; for example a filename of "../mods.jar" resolves to a sibling of
            // baseDir and fails startsWith.
            Path baseDir = destinationDirectoryOnServer.normalize();
            Path destinationFile = baseDir.resolve(file.filename).normalize();
            // The equality test rejects names such as "." that normalize back to the directory
            // itself, which would otherwise have the provider write over the directory path.
            if (!destinationFile.startsWith(baseDir) || destinationFile.equals(baseDir)) {
                return CompletableFuture.failedFuture(new IOException("Invalid file name: " + file.filename));
            }
            // The provider's own future carries success, failure and progress from here on.
            return provider.download(version, destinationFile, progressCallback);
        }
    }

    /**
     * Reports whether the server has a jar or script to start and an accepted EULA, polling
     * briefly in case files are still being written.
     */
    private record LocalHealthFeature(Instance instance) implements ServerHealthFeature {

        @Override
        public CompletableFuture<ServerHealthStatus> checkHealth() {
            return CompletableFuture.supplyAsync(() -> {
                if (instance == null) return new ServerHealthStatus(false, false, false);

                Path serverDir = Path.of(instance.getPath());
                // With 3 retries the loop makes at most four checks, sleeping 100, 200 and 400 ms
                // between them, about 700 ms in total before it gives up.
                int maxRetries = 3;
                long initialDelayMs = 100;


                boolean lastJar = false;
                boolean lastScript = false;
                boolean lastEula = false;

                long currentDelay = initialDelayMs;
                for (int i = 0; i <= maxRetries; i++) {
                    // A startup script alone is enough to count the jar as present, so jarExists
                    // is true whenever scriptExists is.
                    boolean jarExists = instance.findLocalServerJarPath() != null || instance.findLocalStartupScriptPath() != null;
                    boolean scriptExists = instance.findLocalStartupScriptPath() != null;
                    boolean eulaAccepted = false;

                    Path eulaPath = serverDir.resolve("eula.txt");
                    if (Files.exists(eulaPath)) {
                        try {
                            String content = Files.readString(eulaPath);
                            // A plain substring test, so any occurrence of "eula=true" in the file
                            // counts as accepted.
                            if (content.contains("eula=true")) eulaAccepted = true;
                        } catch (IOException ignored) {
                        }
                    }


                    lastJar = jarExists;
                    lastScript = scriptExists;
                    lastEula = eulaAccepted;

                    // Returns as soon as all three checks pass, skipping the remaining sleeps.
                    if (jarExists && scriptExists && eulaAccepted) {
                        return new ServerHealthStatus(true, true, true);
                    }

                    // No sleep after the last check, so the final result is returned right away.
                    if (i < maxRetries) {
                        try {
                            Thread.sleep(currentDelay);

                            currentDelay *= 2;
                        } catch (InterruptedException ignored) {
                            // Restores the interrupt flag for the executor thread and stops
                            // polling, which falls through to report the most recent readings.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }

                // Reports the values from the last completed check, so a partly set-up server
                // shows which parts exist.
                return new ServerHealthStatus(lastJar, lastScript, lastEula);
            }, beldavex.rebase.util.Executors.get());
        }
    }

    private record LocalServerInfoFeature(Instance instance) implements ServerInfoFeature {

        @Override
        public CompletableFuture<ServerConnectionInfo> getConnectionInfo() {
            return CompletableFuture.supplyAsync(() -> {
                // Falls back to 25565 when there is no instance; the host is always localhost,
                // since the server runs on this machine.
                String serverPort = String.valueOf(instance != null ? instance.getPort() : 25565);
                return new ServerConnectionInfo("localhost", serverPort);
            }, beldavex.rebase.util.Executors.get());
        }
    }

    /**
     * Samples memory, CPU and uptime of the running server process, keeping state between calls
     * for the CPU delta and the memory limit.
     */
    private static final class LocalResourceUsageFeature implements ResourceUsageFeature {
        /**
         * Matches a number followed by a unit letter, so "-Xmx4G" matches but a bare "-Xmx4096"
         * without a unit does not.
         */
        private static final Pattern XMX_PATTERN = Pattern.compile("-Xmx(\\d+)([kKmMgG])");

        private final Instance instance;
        /**
         * Last known server process id, fed back to the detector on the next call and cleared once
         * the controller reports the server stopping.
         */
        private volatile Long cachedPid;
        /**
         * Memory limit parsed from the start script; 0 means none was found, so parsing is retried
         * on every call until a positive value appears.
         */
        private volatile long cachedMemoryLimitBytes;
        /**
         * Wall-clock and CPU-time readings from the previous sample; CPU percent is the change
         * between two samples, so the first call can only report 0.
         */
        private volatile long lastWallNanos;
        private volatile long lastCpuNanos;

        private LocalResourceUsageFeature(Instance instance) {
            this.instance = instance;
        }

        @Override
        public CompletableFuture<ResourceUsage> getResources() {
            // Tries the controller's report first, then falls back to searching for the process
            // itself; network fields are always 0 here.
            return CompletableFuture.supplyAsync(() -> {
                if (instance == null || instance.getPath() == null || instance.getPath().isBlank()) {
                    return new ResourceUsage(0, 0.0, 0, 0, 0, 0, 0);
                }
                Path serverDir = Path.of(instance.getPath());
                // Reads the volatile field once into a local so the whole call uses one value even
                // if another thread updates the cache.
                long memoryLimitBytes = cachedMemoryLimitBytes;
                if (memoryLimitBytes <= 0) {
                    memoryLimitBytes = parseMemoryLimitBytes(serverDir);
                    cachedMemoryLimitBytes = memoryLimitBytes;
                }

                beldavex.rebase.localcontrol.LocalServerControllerModels.StatusResponse controllerStatus =
                        LocalServerControllerClient.status(instance);
                // A known session that is stopping is reported as idle, with no memory or CPU,
                // while keeping the memory limit so the UI can still show capacity.
                if (controllerStatus != null && controllerStatus.knownSession && "STOPPING".equalsIgnoreCase(controllerStatus.state)) {
                    cachedPid = null;
                    return new ResourceUsage(0, 0.0, memoryLimitBytes, 0, 0, 0, 0);
                }
                // Used only when the controller gives both a pid and a positive uptime; otherwise
                // control drops to the cached-pid search below.
                if (controllerStatus != null && controllerStatus.pid > 0 && controllerStatus.uptimeMs > 0) {
                    // The controller's process is the start script; the server is the java process it runs
                    Optional<ProcessHandle> controllerHandle = beldavex.rebase.localcontrol.LocalServerProcessDetector.find(instance, controllerStatus.pid);
                    // A handle that is missing or already dead also drops through to the fallback
                    // search instead of returning zeros.
                    if (controllerHandle.isPresent() && controllerHandle.get().isAlive()) {
                        ProcessHandle ph = controllerHandle.get();
                        cachedPid = ph.pid();
                        double cpuPercent = computeCpuPercent(ph);
                        long memoryBytes = getMemoryBytes(ph.pid());
                        // Uptime comes from the controller here, not from the process start time
                        // as in the fallback path.
                        return new ResourceUsage(memoryBytes, cpuPercent, memoryLimitBytes, controllerStatus.uptimeMs, 0, 0, 0);
                    }
                }

                // Fallback for when the controller has no usable session: the detector is seeded
                // with whatever pid was cached last time.
                Optional<ProcessHandle> handle = resolveServerProcess(serverDir);
                if (handle.isEmpty()) {
                    dbg("No Process Found");
                    return new ResourceUsage(0, 0.0, memoryLimitBytes, 0, 0, 0, 0);
                }

                ProcessHandle ph = handle.get();
                long pid = ph.pid();
                cachedPid = pid;
                dbg("Proc Cmd=" + ph.info().command().orElse(""));
                dbg("Proc CmdLine=" + ph.info().commandLine().orElse(""));
                // Uptime is measured from the process start time the OS reports; if that is
                // unavailable it is 0.
                long uptimeMs = ph.info().startInstant()
                        .map(start -> java.time.Duration.between(start, Instant.now()).toMillis())
                        .orElse(0L);

                double cpuPercent = computeCpuPercent(ph);

                long memoryBytes = getMemoryBytes(pid);
                dbg("Pid=" + pid + " Mem=" + memoryBytes + " Cpu=" + cpuPercent + " Uptime=" + uptimeMs);

                // Network stats are unsupported for local, leave as 0
                return new ResourceUsage(memoryBytes, cpuPercent, memoryLimitBytes, uptimeMs, 0, 0, 0);
            }, beldavex.rebase.util.Executors.get());
        }

        /**
         * Wraps the detector call so a successful lookup also refreshes cachedPid for the next
         * sample.
         */
        private Optional<ProcessHandle> resolveServerProcess(Path serverDir) {
            Optional<ProcessHandle> handle = beldavex.rebase.localcontrol.LocalServerProcessDetector.find(instance, cachedPid);
            handle.ifPresent(process -> cachedPid = process.pid());
            return handle;
        }

        /**
         * Returns a share of all cores in the range 0..100, using a Windows performance counter
         * when it is available and otherwise the delta of total CPU time between calls.
         */
        private double computeCpuPercent(ProcessHandle ph) {
            String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
            // If the PowerShell query fails or prints nothing it returns null, and the portable
            // delta method below is used instead.
            if (os.contains("win")) {
                Double v = getWindowsCpuPercent(ph.pid());
                if (v != null) return v;
            }

            Optional<java.time.Duration> cpu = ph.info().totalCpuDuration();
            if (cpu.isEmpty()) return 0.0;

            long nowWall = System.nanoTime();
            long nowCpu = cpu.get().toNanos();

            long prevWall = lastWallNanos;
            long prevCpu = lastCpuNanos;

            lastWallNanos = nowWall;
            lastCpuNanos = nowCpu;

            // Both readings are stored before this test, so the first call returns 0 but primes
            // the next one.
            if (prevWall == 0 || prevCpu == 0) return 0.0;

            long wallDelta = nowWall - prevWall;
            long cpuDelta = nowCpu - prevCpu;

            if (wallDelta <= 0 || cpuDelta < 0) return 0.0;

            int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
            // Example: 2 s of CPU time over 1 s of wall time on 4 cores gives frac 2.0, so 200 / 4
            // = 50 percent; the result is then clamped to 0..100.
            double frac = (double) cpuDelta / (double) wallDelta;
            return Math.max(0.0, Math.min(100.0, (frac * 100.0) / cores));
        }

        /**
         * Queries the formatted per-process counter for this pid, whose value can exceed 100 on
         * multi-core machines; returns null on any failure so the caller can fall back.
         */
        private Double getWindowsCpuPercent(long pid) {
            try {
                int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
                String cmd = "(Get-CimInstance Win32_PerfFormattedData_PerfProc_Process -Filter \"IDProcess=" + pid + "\" | Select-Object -First 1 -ExpandProperty PercentProcessorTime)";
                String out = runProcess(List.of("powershell.exe", "-NoProfile", "-Command", cmd));
                dbg("CpuRaw=" + (out == null ? "" : out.trim()));
                if (out == null || out.isBlank()) return null;

                // Example: a raw value of 150 on 4 cores becomes 37.5; non-numeric output throws
                // and is turned into null by the catch below.
                double raw = Double.parseDouble(out.trim());
                // Normalize the per-core percentage to 0..100 across all cores
                double normalized = raw / (double) cores;
                if (normalized < 0) normalized = 0;
                if (normalized > 100) normalized = 100;
                return normalized;
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Tries start.bat first and then start.sh, returning the first positive -Xmx value found;
         * read or parse errors in one script do not stop the other from being tried.
         */
        private long parseMemoryLimitBytes(Path serverDir) {
            try {
                Path bat = serverDir.resolve("start.bat");
                if (Files.exists(bat)) {
                    long xmx = parseXmxBytes(Files.readString(bat));
                    if (xmx > 0) return xmx;
                }
            } catch (Exception ignored) {
            }

            try {
                Path sh = serverDir.resolve("start.sh");
                if (Files.exists(sh)) {
                    long xmx = parseXmxBytes(Files.readString(sh));
                    if (xmx > 0) return xmx;
                }
            } catch (Exception ignored) {
            }

            return 0L;
        }

        /**
         * Uses only the first -Xmx match in the script and returns the size in binary units.
         */
        private long parseXmxBytes(String script) {
            if (script == null || script.isBlank()) return 0L;
            Matcher m = XMX_PATTERN.matcher(script);
            // A script with no -Xmx flag yields 0, which callers treat as an unknown limit.
            if (!m.find()) return 0L;
            long value;
            try {
                value = Long.parseLong(m.group(1));
            } catch (NumberFormatException ignored) {
                return 0L;
            }
            // Example: "-Xmx4G" gives 4 * 1024 * 1024 * 1024 = 4294967296 bytes; the pattern
            // admits only k, m and g, so the default branch never applies.
            char unit = Character.toLowerCase(m.group(2).charAt(0));
            return switch (unit) {
                case 'g' -> value * 1024L * 1024L * 1024L;
                case 'm' -> value * 1024L * 1024L;
                case 'k' -> value * 1024L;
                default -> 0L;
            };
        }

        private void dbg(String message) {
            // Debug output is disabled
        }

        /**
         * On Windows it tries the CIM working-set size first and then tasklist output; elsewhere
         * it uses the resident set size from ps; any failure yields 0.
         */
        private long getMemoryBytes(long pid) {
            String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
            if (os.contains("win")) {
                Long ws = getWindowsWorkingSetBytes(pid);
                if (ws != null) return ws;

                // CSV output without a header row, filtered to the one pid, so the first output
                // line holds the process's fields.
                String out = runProcess(List.of("tasklist", "/fi", "PID eq " + pid, "/fo", "csv", "/nh"));
                if (out == null) return 0L;
                // Splitting on the quote-comma-quote separator keeps thousands separators inside a
                // field intact; the fifth field is memory usage such as "12,345 K".
                String[] parts = out.trim().split("\",\"");
                if (parts.length < 5) return 0L;
                String mem = parts[4].replace("\"", "").trim();
                return parseWindowsMemBytes(mem);
            }

            // The rss= form prints the resident size in kilobytes with no header, so the output is
            // a single number.
            String out = runProcess(List.of("ps", "-o", "rss=", "-p", String.valueOf(pid)));
            if (out == null) return 0L;
            try {
                long kb = Long.parseLong(out.trim());
                return kb * 1024L;
            } catch (NumberFormatException ignored) {
                return 0L;
            }
        }

        private long parseWindowsMemBytes(String memUsage) {
            if (memUsage == null) return 0L;
            // Removes thousands separators and the K suffix before parsing; for example "12,345 K"
            // becomes 12345, giving 12641280 bytes.
            String cleaned = memUsage.toLowerCase(Locale.ROOT).replace(",", "").replace("k", "").trim();
            try {
                long kb = Long.parseLong(cleaned);
                return kb * 1024L;
            } catch (NumberFormatException ignored) {
                return 0L;
            }
        }

        /**
         * WorkingSetSize is already in bytes, so it is returned without scaling; null signals the
         * caller to try tasklist.
         */
        private Long getWindowsWorkingSetBytes(long pid) {
            try {
                String cmd = "(Get-CimInstance Win32_Process -Filter \"ProcessId=" + pid + "\" | Select-Object -First 1 -ExpandProperty WorkingSetSize)";
                String out = runProcess(List.of("powershell.exe", "-NoProfile", "-Command", cmd));
                dbg("MemRaw=" + (out == null ? "" : out.trim()));
                if (out == null || out.isBlank()) return null;
                return Long.parseLong(out.trim());
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Runs a command with stderr merged into stdout and returns the output lines joined by
         * newlines, or null on any failure.
         */
        private String runProcess(List<String> command) {
            try {
                Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
                // Output is drained on a separate task while this thread waits, so a command that
                // prints a lot cannot block on a full pipe before the wait times out.
                CompletableFuture<String> pending = CompletableFuture.supplyAsync(() -> {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                        return br.lines().reduce("", (a, b) -> a + (a.isEmpty() ? "" : "\n") + b);
                    } catch (IOException e) {
                        return null;
                    }
                });
                // A process still running after 5 seconds is killed, which ends its output stream
                // and lets the reader task finish.
                if (!p.waitFor(5, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                }
                // Waits for the reader, so the returned text includes everything printed up to
                // exit or kill.
                return pending.get();
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * Implements file operations directly on local paths; each call runs on the shared executor,
     * and IOExceptions surface as CompletionException failures.
     */
    private static class LocalFileSystem implements FileSystemProvider {
        /**
         * Two-digit year format used for the modified column in listings.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm");

        public LocalFileSystem() {
        }

        /**
         * Sums the sizes of all regular files under a directory, or returns a single file's size;
         * files that cannot be sized count as 0, and a failure of the walk itself gives 0 for the
         * whole path.
         */
        private long calculateLocalSize(Path path) {
            try {
                if (Files.isDirectory(path)) {
                    try (Stream<Path> s = Files.walk(path)) {
                        return s.filter(Files::isRegularFile)
                                .mapToLong(p -> {
                                    try {
                                        return Files.size(p);
                                    } catch (IOException e) {
                                        return 0;
                                    }
                                })
                                .sum();
                    }
                } else {
                    return Files.size(path);
                }
            } catch (IOException e) {
                return 0;
            }
        }

        /**
         * Returns an empty list for a missing path or a regular file rather than failing; only a
         * failure to open the directory fails the future.
         */
        @Override
        public CompletableFuture<List<FileEntry>> ls(Path path) {
            return CompletableFuture.supplyAsync(() -> {
                List<FileEntry> entries = new ArrayList<>();
                if (Files.exists(path) && Files.isDirectory(path)) {
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
                        for (Path entry : stream) {
                            try {
                                boolean isDirectory = Files.isDirectory(entry);
                                // Directories show "-" in place of a size, because only regular
                                // files get a byte count.
                                String size = isDirectory ? "-" : humanReadableByteCountBin(Files.size(entry));
                                long modifiedEpoch = Files.getLastModifiedTime(entry).toMillis();
                                String modified = dateFormat.format(new Date(modifiedEpoch));
                                String displayName = entry.getFileName().toString();
                                FileEntry fileEntry = new FileEntry(entry, isDirectory, size, modified, displayName);
                                // Keeps the raw millisecond timestamp next to the formatted string
                                // so callers can sort or compare without parsing the display text.
                                fileEntry.metadata.put("modifiedEpoch", String.valueOf(modifiedEpoch));
                                // Entries whose attributes cannot be read are skipped silently, so
                                // one unreadable file does not fail the whole listing.
                                entries.add(fileEntry);
                            } catch (IOException ignored) {
                            }
                        }
                    } catch (IOException e) {
                        throw new CompletionException(e);
                    }
                    // Sorting on !isDirectory puts directories first because false orders before
                    // true; ties are broken by case-insensitive name.
                    entries.sort(Comparator.<FileEntry, Boolean>comparing(x -> !x.isDirectory)
                            .thenComparing(x -> x.displayName.toLowerCase()));
                    return entries;
                }
                return entries;
            }, beldavex.rebase.util.Executors.get());
        }

        @Override
        public CompletableFuture<Void> copy(List<Path> sources, Path destination) {
            return copy(sources, destination, (transferred, total) -> {});
        }

        @Override
        public CompletableFuture<Void> copy(List<Path> sources, Path destination, BiConsumer<Long, Long> progressCallback) {
            // A null callback is routed to the overload that supplies a no-op, so the progress
            // code below can always call the callback.
            if (progressCallback == null) return copy(sources, destination);
            return CompletableFuture.runAsync(() -> {
                try {
                    // The grand total is computed up front from a full size walk of every source,
                    // so progress can be reported against one fixed denominator.
                    long totalSize = 0;
                    for (Path src : sources) {
                        totalSize += calculateLocalSize(src);
                    }

                    AtomicLong totalTransferred = new AtomicLong(0);
                    long finalTotalSize = totalSize;

                    // Each source is copied into the destination under its own file name, so
                    // copying "a/world" into "b" produces "b/world".
                    for (Path src : sources) {
                        long srcSize = calculateLocalSize(src);
                        Path dest = destination.resolve(src.getFileName());

                        Files.walkFileTree(src, new FileManager.RecursiveFileCopier(src, dest, false, null, (transferred, total) -> {
                            // Scales the copier's own fraction to this source's size and adds it
                            // to what earlier sources finished; for sources of 100 and 300 bytes,
                            // halfway through the second reports 100 + 150 = 250 of 400.
                            long globalProgress = totalTransferred.get() + (transferred * srcSize / total);
                            progressCallback.accept(globalProgress, finalTotalSize);
                        }));

                        // Advances the base by the full source size once its walk is done, so the
                        // next source's progress starts from there.
                        totalTransferred.addAndGet(srcSize);
                    }
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            }, beldavex.rebase.util.Executors.get());
        }

        @Override
        public CompletableFuture<Void> move(List<Path> sources, Path destination) {
            return move(sources, destination, null);
        }

        /**
         * Tries a direct move of each source first and walks the tree with the recursive copier
         * only when that move throws; an IOException from the fallback fails the whole future.
         */
        @Override
        public CompletableFuture<Void> move(List<Path> sources, Path destination, BiConsumer<Long, Long> progressCallback) {
            return CompletableFuture.runAsync(() -> {
                try {
                    for (Path src : sources) {
                        try {
                            // REPLACE_EXISTING lets a move overwrite an existing file at the
                            // target name.
                            Files.move(src, destination.resolve(src.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e) {
                            // Fall back to a recursive copier when a direct move fails
                            Path dest = destination.resolve(src.getFileName());
                            // The copier is given the original progress callback, which the
                            // two-argument overload passes as null.
                            Files.walkFileTree(src, new FileManager.RecursiveFileCopier(src, dest, true, null, progressCallback));
                        }
                    }
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            }, beldavex.rebase.util.Executors.get());
        }

        /**
         * Deletes directories recursively and files directly; the first failure ends the task, so
         * later paths in the list are not attempted.
         */
        @Override
        public CompletableFuture<Void> delete(List<Path> sources) {
            return CompletableFuture.runAsync(() -> {
                for (Path path : sources) {
                    try {
                        if (Files.isDirectory(path)) {
                            Files.walkFileTree(path, new FileManager.RecursiveFileDeleter());
                        } else {
                            Files.delete(path);
                        }
                    } catch (IOException e) {
                        throw new CompletionException(e);
                    }
                }
            }, beldavex.rebase.util.Executors.get());
        }

        /**
         * Sends paths to the platform trash through java.awt.Desktop, skipping null or missing
         * entries; paths trashed before a failure stay in the trash.
         */
        @Override
        public CompletableFuture<Void> deleteToTrash(List<Path> sources) {
            return CompletableFuture.runAsync(() -> {
                if (sources == null || sources.isEmpty()) {
                    return;
                }

                // The support check runs only after the empty-input shortcut, so an empty list
                // succeeds even where the trash is unavailable.
                if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)) {
                    throw new CompletionException(new UnsupportedOperationException("Trash is not supported on this system"));
                }

                Desktop desktop = Desktop.getDesktop();
                for (Path path : sources) {
                    if (path == null || !Files.exists(path)) {
                        continue;
                    }

                    // moveToTrash reports failure by returning false, which is turned into an
                    // IOException naming the path.
                    if (!desktop.moveToTrash(path.toFile())) {
                        throw new CompletionException(new IOException("Failed to move to trash: " + path));
                    }
                }
            }, beldavex.rebase.util.Executors.get());
        }

        /**
         * Reads the whole file as UTF-8 text, the default charset of Files.readString.
         */
        @Override
        public CompletableFuture<String> read(Path path) {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return Files.readString(path);
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            }, beldavex.rebase.util.Executors.get());
        }

        @Override
        public CompletableFuture<Void> write(Path path, String content) {
            return CompletableFuture.runAsync(() -> {
                try {
                    // CREATE with TRUNCATE_EXISTING makes this either create a new file or fully
                    // replace an existing one's content, written as UTF-8.
                    Files.writeString(path, content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            }, beldavex.rebase.util.Executors.get());
        }

        /**
         * Transfers between local and remote paths have no meaning when both sides are the same
         * disk, so these fail immediately instead of copying.
         */
        @Override
        public CompletableFuture<Void> upload(List<Path> localPaths, Path remotePath) {
            return CompletableFuture.failedFuture(new UnsupportedOperationException("Upload is not supported for a local backend."));
        }

        @Override
        public CompletableFuture<Void> download(List<Path> remotePaths, Path localPath) {
            return CompletableFuture.failedFuture(new UnsupportedOperationException("Download is not supported for a local backend."));
        }

        @Override
        public CompletableFuture<Void> rename(Path oldPath, Path newPath) {
            return CompletableFuture.runAsync(() -> {
                try {
                    // Without copy options Files.move fails if newPath already exists, unlike move
                    // above, which replaces existing files.
                    Files.move(oldPath, newPath);
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            }, beldavex.rebase.util.Executors.get());
        }

        @Override
        public CompletableFuture<Void> createFile(Path path) {
            return CompletableFuture.runAsync(() -> {
                try {
                    // Fails if the file already exists or its parent directory is missing.
                    Files.createFile(path);
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            }, beldavex.rebase.util.Executors.get());
        }

        @Override
        public CompletableFuture<Void> createDirectory(Path path) {
            return CompletableFuture.runAsync(() -> {
                try {
                    // Creates any missing parents and succeeds if the directory already exists.
                    Files.createDirectories(path);
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            }, beldavex.rebase.util.Executors.get());
        }

        @Override
        public CompletableFuture<Boolean> exists(Path path) {
            return CompletableFuture.supplyAsync(() -> Files.exists(path), beldavex.rebase.util.Executors.get());
        }

        /**
         * Answers only the "type" and "homeDir" keys, case-insensitively; any other key yields
         * null.
         */
        @Override
        public String getMetadata(String key) {
            if ("type".equalsIgnoreCase(key)) return "LOCAL";
            if ("homeDir".equalsIgnoreCase(key)) return System.getProperty("user.home");
            return null;
        }



        private static String humanReadableByteCountBin(long bytes) {
            if (bytes < 1024) {
                return bytes + " B";
            }
            // The exponent picks the unit letter; for example 1536 bytes gives exp 1, so "1.5 KB",
            // while anything under 1024 is shown as plain bytes.
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            String pre = ("KMGTPE").charAt(exp - 1) + "B";
            return String.format(Locale.ROOT, "%.1f %s", bytes / Math.pow(1024, exp), pre);
        }
    }

    /**
     * Non-static so it reads the enclosing backend's instance field; starting runs the server
     * through the controller and returns the launch command for the startup script.
     */
    private class LocalExecution implements ExecutionProvider {
        @Override
        public CompletableFuture<String> startServer() {
            return CompletableFuture.supplyAsync(() -> {
                // Without an instance nothing is started and the future completes with null.
                if (instance == null) return null;
                File workingDir = new File(instance.getPath());
                if (!workingDir.exists() || !workingDir.isDirectory()) {
                    throw new CompletionException(new IOException("Working directory does not exist: " + workingDir.getAbsolutePath()));
                }
                // The controller daemon runs the server, so that it outlives the client in persistent mode
                if (instance.findLocalStartupScriptPath() == null) InstanceRepairer.createStartScript(instance).join();
                // Creates a start script first when none is found, blocking until it exists, so
                // the controller always has something to run.
                try {
                    LocalServerControllerClient.start(instance);
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
                // The returned string is a command relative to the instance directory; the
                // controller has already been asked to start the server by this point.
                String customStartupScript = instance.getBestStartupScriptPath();
                if (customStartupScript != null && !customStartupScript.isBlank()) {
                    String normalized = customStartupScript.replace('/', File.separatorChar);
                    if (System.getProperty("os.name").toLowerCase().contains("win")) {
                        // On Windows the path gets a ".\" prefix and backslashes; for example
                        // "scripts/run.bat" becomes ".\scripts\run.bat".
                        String windowsScript = ".\\" + normalized.replace('/', '\\');
                        String lowerScript = customStartupScript.toLowerCase(java.util.Locale.ROOT);
                        // PowerShell scripts are wrapped in a powershell.exe call with execution
                        // policy bypassed, since they cannot be run by path alone.
                        if (lowerScript.endsWith(".ps1")) {
                            return "powershell.exe -ExecutionPolicy Bypass -File \"" + windowsScript + "\"";
                        }
                        if (lowerScript.endsWith(".bat") || lowerScript.endsWith(".cmd")) {
                            return windowsScript;
                        }
                        return windowsScript;
                    }
                    // On other systems the path is prefixed with "./" and uses forward slashes;
                    // for example "scripts\run.sh" becomes "./scripts/run.sh".
                    return "./" + customStartupScript.replace('\\', '/');
                }

                String os = System.getProperty("os.name").toLowerCase();
                // Default script names used when the instance reports no startup script path.
                return os.contains("win") ? ".\\start.bat" : "./start.sh";
            }, beldavex.rebase.util.Executors.get());
        }

        /**
         * Delegates stopping to the controller; an IOException from it fails the future.
         */
        @Override
        public CompletableFuture<Void> stopServer() {
            return CompletableFuture.runAsync(() -> {
                try {
                    LocalServerControllerClient.stop(instance);
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            }, beldavex.rebase.util.Executors.get());
        }

        @Override
        public CompletableFuture<Void> sendCommand(String command) {
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Player actions are turned into server console commands that name the player, and they are
     * sent through the instance's cached terminal widget.
     */
    private record LocalPlayerManagementFeature(Instance instance) implements PlayerManagementFeature {

        @Override
        public CompletableFuture<List<SimplePlayer>> getOnlinePlayers() {
            // Always fails, so callers must handle the exception rather than expect a list.
            return CompletableFuture.failedFuture(new UnsupportedOperationException("Online list unavailable"));
        }

        @Override
        public CompletableFuture<Void> kick(UUID uuid, String reason) {
            return sendPlayerCommand(uuid, "kick", reason, false);
        }

        @Override
        public CompletableFuture<Void> ban(UUID uuid, String reason, boolean ipBan) {
            return sendPlayerCommand(uuid, ipBan ? "ban-ip" : "ban", reason, false);
        }

        @Override
        public CompletableFuture<Void> unban(UUID uuid) {
            return sendPlayerCommand(uuid, "pardon", null, false);
        }

        @Override
        public CompletableFuture<Void> setOp(UUID uuid, boolean op) {
            return sendPlayerCommand(uuid, op ? "op" : "deop", null, false);
        }

        /**
         * Checks the uuid, the instance and the player name in that order and fails fast at the
         * first missing one, before any command is built.
         */
        private CompletableFuture<Void> sendPlayerCommand(UUID uuid, String command, String reason, boolean allowEmptyReason) {
            if (uuid == null) {
                return CompletableFuture.failedFuture(new IllegalArgumentException("Player uuid missing"));
            }
            if (instance == null) {
                return CompletableFuture.failedFuture(new IllegalStateException("Instance unavailable"));
            }
            String name = resolveName(uuid);
            if (name == null || name.isBlank()) {
                return CompletableFuture.failedFuture(new IllegalStateException("Player name unavailable"));
            }
            // Produces text such as "kick <name> spam"; the reason is appended only when
            // non-blank, since every caller here passes false for allowEmptyReason.
            StringBuilder cmd = new StringBuilder(command).append(' ').append(name);
            if (reason != null && (!reason.isBlank() || allowEmptyReason)) {
                cmd.append(' ').append(reason);
            }
            return sendCommand(cmd.toString());
        }

        /**
         * Commands work only while the terminal widget for this instance exists and reports ready;
         * otherwise the attempt is logged and the future fails.
         */
        private CompletableFuture<Void> sendCommand(String command) {
            TerminalWidget widget = resolveTerminalWidget();
            if (widget != null && widget.isTerminalReady()) {
                widget.executeCommand(command);
                return CompletableFuture.completedFuture(null);
            }
            DebugManager.getInstance().log(instance != null ? instance.getInstanceId() : "LocalBackend",
                    "PlayerActions", "Terminal unavailable for command: " + command);
            return CompletableFuture.failedFuture(new IllegalStateException("Terminal unavailable"));
        }

        private TerminalWidget resolveTerminalWidget() {
            if (instance == null) return null;
            // The widget is looked up by instance id from the TerminalWidget cache, so it is
            // present only while that cache holds one for this instance.
            return TerminalWidget.getCached(instance.getInstanceId());
        }

        /**
         * Looks up the name among live players first, then in the server's JSON files, returning
         * the first one found.
         */
        private String resolveName(UUID uuid) {
            if (instance == null) return null;
            String name = resolveNameFromMsmp(uuid);
            if (name != null) return name;
            return resolveNameFromFiles(uuid);
        }

        /**
         * Matches on uuid among the manager's current players and ignores entries with blank
         * names.
         */
        private String resolveNameFromMsmp(UUID uuid) {
            if (instance.getMSMPManager() == null) return null;
            return instance.getMSMPManager().getCurrentPlayers().stream()
                    .filter(p -> uuid.equals(p.uuid))
                    .map(p -> p.name)
                    .filter(n -> n != null && !n.isBlank())
                    .findFirst()
                    .orElse(null);
        }

        /**
         * usercache.json is consulted before whitelist.json, and a blank name from the first
         * counts as not found.
         */
        private String resolveNameFromFiles(UUID uuid) {
            String name = loadNameFromFile(java.nio.file.Path.of(instance.getPath(), "usercache.json"), uuid);
            if (name != null && !name.isBlank()) return name;
            name = loadNameFromFile(java.nio.file.Path.of(instance.getPath(), "whitelist.json"), uuid);
            return name;
        }

        /**
         * Any read or parse error, including a file that is not a JSON array, is swallowed and
         * reported as null.
         */
        private String loadNameFromFile(java.nio.file.Path path, UUID uuid) {
            try {
                if (!java.nio.file.Files.exists(path)) return null;
                String content = java.nio.file.Files.readString(path);
                if (content == null || content.isBlank()) return null;
                Gson gson = new Gson();
                // Gson maps each JSON object's "name" and "uuid" keys onto the fields of
                // SimpleEntry; other keys are ignored.
                List<SimpleEntry> entries = gson.fromJson(content, new TypeToken<List<SimpleEntry>>() {}.getType());
                if (entries == null) return null;
                for (SimpleEntry e : entries) {
                    if (e == null || e.uuid == null) continue;
                    // The comparison ignores case, so upper- and lower-case uuid strings in the
                    // file both match.
                    if (!uuid.toString().equalsIgnoreCase(e.uuid)) continue;
                    if (e.name != null && !e.name.isBlank()) return e.name;
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        /**
         * Minimal binding target for Gson, which fills the private fields by reflection.
         */
        private static final class SimpleEntry {
            private String name;
            private String uuid;
        }
    }
}
