/*
 * Finds, installs and selects Java runtimes, both on this machine and on SSH-reachable remote
 * hosts, and maps a game version string to the range of Java major versions it accepts. Local
 * detection merges runtimes unpacked under a managed folder with candidates from JAVA_HOME, PATH,
 * which/where, the Windows registry and a shallow walk of common install roots, each confirmed by
 * running java -version. refreshRuntimes then publishes the merged, sorted list into
 * detectedRuntimes. Remote detection runs one shell script over SSH and caches its results per
 * host id. Both install paths query the Adoptium assets API, unpack the first JDK it lists into a
 * managed folder, and rescan so the best-runtime lookups can see the new runtime.
 */
package beldavex.rebase.java;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.jetbrains.annotations.NotNull;

import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.util.Executors;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rebase.util.ssh.SSHManager;
import beldavex.rescreen.util.HttpUtils;

/**
 * All caches and in-flight tasks belong to the instance, so two instances with the same launcher
 * directory scan and install independently of each other.
 */
public class JavaManager {
    /**
     * Root for locally installed JDKs, <launcherDir>/java-runtimes; getManagedRuntimes scans it
     * and installJavaRuntime extracts and moves archives into it.
     */
    private final Path managedRuntimesDir;
    /**
     * Last published local scan, empty until the first scan finishes. refreshRuntimes replaces the
     * whole list in one volatile write rather than changing it, so readers see either the old list
     * or the new one.
     */
    private volatile List<JavaRuntime> detectedRuntimes = new ArrayList<>();
    /**
     * The current or most recent local scan; refreshRuntimes hands this future back while it is
     * unfinished, so overlapping calls share one scan.
     */
    private volatile CompletableFuture<Void> detectionTask;
    /**
     * Per-host scan results keyed by RemoteHost.hostId, written only by refreshRemoteRuntimes when
     * its task ends without an exception.
     */
    private final Map<String, List<JavaRuntime>> remoteRuntimeCache = new ConcurrentHashMap<>();
    /**
     * Unfinished remote scans keyed by host id, removed when each one completes, so a second
     * refresh for the same host joins the running scan.
     */
    private final Map<String, CompletableFuture<List<JavaRuntime>>> remoteDetectionTasks = new ConcurrentHashMap<>();

    public JavaManager(Path launcherDir) {
        this.managedRuntimesDir = launcherDir.resolve("java-runtimes");
        // Creating the folder here lets installJavaRuntime place its temp extraction folder inside
        // it; a failure is only logged, and getManagedRuntimes then finds nothing because it
        // checks Files.isDirectory first.
        try {
            Files.createDirectories(this.managedRuntimesDir);
        } catch (IOException e) {
            RebaseLogger.log("Could not create Java runtimes directory: " + e.getMessage());
        }
    }

    /**
     * Returns the cached list without scanning, so it stays empty until refreshRuntimes has
     * finished once.
     */
    public List<JavaRuntime> getRuntimes() {
        return detectedRuntimes;
    }

    /**
     * Blocks on a full scan when the cache is empty; on a machine with no Java at all, every call
     * therefore rescans.
     */
    public List<JavaRuntime> getOrDetectRuntimes() {
        List<JavaRuntime> runtimes = detectedRuntimes;
        if (runtimes.isEmpty()) {
            refreshRuntimes().join();
            runtimes = detectedRuntimes;
        }
        return runtimes;
    }

    /**
     * Checks run from newest to oldest, so the first matching threshold wins; null, empty or
     * unparsable input gives 21. Examples: "1.20.4" has patch 4, below 5, and falls to the 1.18+
     * rule, giving 17; "1.20.5" gives 21; "1.17.1" gives 16; "1.12.2" gives 8; "26.1" gives 25.
     */
    public int getMinimumJavaVersion(String mcVersion) {
        if (mcVersion == null || mcVersion.isEmpty())
            return 21;

        // The part before the first hyphen serves the bare-number and snapshot forms, e.g.
        // "24w14a-x" becomes "24w14a"; the dotted form is searched in the full string, so
        // "1.20.5-pre1" still yields 1, 20 and 5.
        String baseVersion = mcVersion.split("-")[0];
        try {
            int majorMc = 0;
            int minorMc = 0;
            int patchMc = 0;
            // find() takes the first dotted pair anywhere in the string, with an optional third
            // part; parts that are absent stay 0, so "1.21" is read as 1.21.0.
            Matcher releaseMatcher = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?").matcher(mcVersion);
            if (releaseMatcher.find()) {
                majorMc = Integer.parseInt(releaseMatcher.group(1));
                minorMc = Integer.parseInt(releaseMatcher.group(2));
                if (releaseMatcher.group(3) != null) {
                    patchMc = Integer.parseInt(releaseMatcher.group(3));
                }
            } else if (baseVersion.matches("\\d+")) {
                majorMc = Integer.parseInt(baseVersion);
            } else if (baseVersion.matches("\\d+w\\d+[a-z]+")) {
                String numPart = baseVersion.substring(0, baseVersion.indexOf('w'));
                majorMc = Integer.parseInt(numPart);
                // A snapshot is numbered by its year: from 24w14a on, year 24 needs Java 21, as 1.20.5 does
                if (majorMc == 24 && Integer.parseInt(baseVersion.replaceAll("\\d+w(\\d+)[a-z]+", "$1")) >= 14) majorMc = 25;
            }

            // Nothing matched, e.g. "abc", so the default of 21 applies; a digit run too long for
            // an int throws NumberFormatException and ends at the same 21 through the catch.
            if (majorMc == 0 && minorMc == 0)
                return 21;

            // Each clause tests both numbering schemes: majorMc >= N covers bare, year-style and
            // snapshot numbers, and majorMc == 1 covers the 1.x.y releases.
            if (majorMc >= 26 || (majorMc == 1 && minorMc >= 26)) {
                return 25;
            }

            if (majorMc >= 25 || (majorMc == 1 && minorMc >= 21) || (majorMc == 1 && minorMc == 20 && patchMc >= 5)) {
                return 21;
            }

            if (majorMc >= 18 || (majorMc == 1 && minorMc >= 18)) {
                return 17;
            }

            if (majorMc == 17 || (majorMc == 1 && minorMc == 17)) {
                return 16;
            }

            if (majorMc >= 13 || (majorMc == 1 && minorMc >= 13)) {
                return 8;
            }

            return 8;
        } catch (NumberFormatException e) {
            RebaseLogger.log("Failed to parse Minecraft version '" + mcVersion + "': " + e.getMessage());
            return 21;
        }
    }

    /**
     * Runs a fresh, uncached scan of system runtimes only (no managed ones) on every call and
     * leaves detectedRuntimes untouched.
     */
    public List<JavaRuntime> getSystemRuntimes() {
        return detectSystemRuntimes();
    }

    /**
     * Picks the lowest major version within [min, max], where max 0 means no upper bound; e.g. min
     * 17 and max 0 over runtimes 8, 17 and 21 return the 17.
     */
    public Optional<JavaRuntime> getRuntimeWithVersion(int minJavaVersion, int maxJavaVersion) {
        return getOrDetectRuntimes().stream()
                .filter(runtime -> {
                    int version = runtime.getMajorVersion();
                    return version >= minJavaVersion && (maxJavaVersion == 0 || version <= maxJavaVersion);
                })
                .min(Comparator.comparing(JavaRuntime::getMajorVersion));
    }

    /**
     * A compatible managed runtime wins even when a system runtime has a lower major version;
     * getManagedRuntimes rescans the managed folder and runs java -version on each home on every
     * call.
     */
    public Optional<JavaRuntime> getBestRuntimeForVersion(String mcVersion) {
        int minVersion = getMinimumJavaVersion(mcVersion);
        int maxVersion = getMaximumJavaVersion(mcVersion);

        // Prefer managed runtimes first if they are compatible
        Optional<JavaRuntime> managedRuntime = getManagedRuntimes().stream()
                .filter(runtime -> isRuntimeCompatible(runtime, minVersion, maxVersion))
                .min(Comparator.comparing(JavaRuntime::getMajorVersion));
        if (managedRuntime.isPresent())
            return managedRuntime;

        // Then fall back to the detected runtimes, or system runtimes if none are detected yet
        List<JavaRuntime> currentRuntimes = new ArrayList<>(detectedRuntimes);
        if (currentRuntimes.isEmpty()) {
            currentRuntimes = detectSystemRuntimes();
        }
        return currentRuntimes.stream()
                .filter(runtime -> isRuntimeCompatible(runtime, minVersion, maxVersion))
                .min(Comparator.comparing(JavaRuntime::getMajorVersion));
    }

    /**
     * Reads the cache only; a null host, a null host id or a host never scanned gives an empty
     * list.
     */
    public List<JavaRuntime> getRemoteRuntimes(RemoteHost host) {
        if (host == null || host.hostId == null)
            return List.of();
        return remoteRuntimeCache.getOrDefault(host.hostId, List.of());
    }

    /**
     * Returns the unfinished scan for this host if there is one, otherwise starts a new scan on
     * Executors.IO.
     */
    public CompletableFuture<List<JavaRuntime>> refreshRemoteRuntimes(RemoteHost host) {
        if (host == null || host.hostId == null)
            return CompletableFuture.completedFuture(List.of());
        CompletableFuture<List<JavaRuntime>> running = remoteDetectionTasks.get(host.hostId);
        if (running != null && !running.isDone())
            return running;

        CompletableFuture<List<JavaRuntime>> task = CompletableFuture.supplyAsync(() -> detectRemoteRuntimes(host),
                Executors.IO);
        // The task is stored before whenComplete is attached, so its removal cannot run ahead of
        // this put even when the scan finishes at once.
        remoteDetectionTasks.put(host.hostId, task);
        // The caller gets the whenComplete-derived future, which completes after the cache write.
        // detectRemoteRuntimes catches its own errors and returns an empty list, so a failed scan
        // also lands in the cache as an empty list.
        return task.whenComplete((runtimes, throwable) -> {
            remoteDetectionTasks.remove(host.hostId);
            if (throwable == null) {
                remoteRuntimeCache.put(host.hostId, runtimes);
            }
        });
    }

    /**
     * Uses the cached list and blocks on a scan only when it is empty; like the local lookup, it
     * picks the lowest compatible major version.
     */
    public Optional<JavaRuntime> getBestRemoteRuntimeForVersion(RemoteHost host, String mcVersion) {
        int minVersion = getMinimumJavaVersion(mcVersion);
        int maxVersion = getMaximumJavaVersion(mcVersion);
        List<JavaRuntime> runtimes = getRemoteRuntimes(host);
        if (runtimes.isEmpty() && host != null) {
            try {
                runtimes = refreshRemoteRuntimes(host).join();
            } catch (Exception e) {
                RebaseLogger.log("Failed to refresh remote Java runtimes: " + e.getMessage());
            }
        }
        return runtimes.stream()
                .filter(runtime -> isRuntimeCompatible(runtime, minVersion, maxVersion))
                .min(Comparator.comparing(JavaRuntime::getMajorVersion));
    }

    /**
     * Chains lookup, install and a second lookup on Executors.IO; a null instance gives a null
     * version id and so the range 21 with no upper bound.
     */
    public CompletableFuture<JavaRuntime> ensureRemoteRuntimeForInstance(Instance instance, RemoteHost host) {
        return CompletableFuture.supplyAsync(() -> {
            String versionId = instance != null ? instance.getVersionId() : null;
            Optional<JavaRuntime> existing = getBestRemoteRuntimeForVersion(host, versionId);
            if (existing.isPresent())
                return existing.get();

            // Installs exactly the minimum major version, which always lies inside the range the
            // lookup needs, since every version string yields a maximum of 0 or one at least equal
            // to the minimum.
            int requiredVersion = getMinimumJavaVersion(versionId);
            installRemoteJavaRuntime(host, requiredVersion).join();
            // The install ends with a remote refresh, so this lookup reads the updated cache
            // instead of scanning again.
            return getBestRemoteRuntimeForVersion(host, versionId)
                    .orElseThrow(() -> new RuntimeException("Remote Java " + requiredVersion
                            + " was installed but could not be detected."));
        }, Executors.IO);
    }

    /**
     * Only Linux hosts are accepted; uname output decides the OS check and the architecture for
     * the download query. Every exception, the Linux check included, is logged and rethrown
     * wrapped, so the returned future completes exceptionally.
     */
    public CompletableFuture<Void> installRemoteJavaRuntime(RemoteHost host, int version) {
        return CompletableFuture.runAsync(() -> {
            if (host == null)
                throw new RuntimeException("Remote host is not available.");
            try {
                SSHManager ssh = host.getSshManager();
                if (!ssh.isConnected())
                    ssh.connect();

                String os = normalizeRemoteOs(ssh.runRemoteCommandWithOutput("uname -s"));
                if (!"linux".equals(os)) {
                    throw new RuntimeException("Remote Java install currently supports Linux SSH hosts only.");
                }
                String arch = normalizeRemoteArch(ssh.runRemoteCommandWithOutput("uname -m"));
                // Asks adoptiumUrl() for the latest generally available JDK build of this major
                // version for linux and the mapped architecture.
                String apiUrl = String.format(
                        "%s/v3/assets/latest/%d/hotspot?vendor=eclipse&os=linux&architecture=%s&image_type=jdk&release_type=ga&heap_size=normal",
                        adoptiumUrl(), version, arch);

                String response = HttpUtils.get(apiUrl).join();
                JsonElement parsedResponse = JsonParser.parseString(response);
                // A non-array or an empty array means no build exists for this version and
                // architecture pair.
                if (!parsedResponse.isJsonArray() || parsedResponse.getAsJsonArray().isEmpty()) {
                    throw new RuntimeException(
                            "Could not find a suitable Java runtime for version " + version + " on linux-" + arch);
                }

                // Only the first asset is used; its binary.package gives the archive link and file
                // name, which installRemoteArchive downloads on the host itself.
                JsonObject binaryInfo = parsedResponse.getAsJsonArray().get(0).getAsJsonObject()
                        .get("binary").getAsJsonObject();
                JsonObject packageInfo = binaryInfo.get("package").getAsJsonObject();
                String downloadUrl = packageInfo.get("link").getAsString();
                String fileName = packageInfo.get("name").getAsString();

                installRemoteArchive(ssh, version, downloadUrl, fileName);
                // Rescans so the cache holds the new runtime before this future completes.
                refreshRemoteRuntimes(host).join();
            } catch (Exception e) {
                RebaseLogger.log("Failed to install remote Java: " + e.getMessage());
                throw new RuntimeException("Failed to install remote Java: " + e.getMessage(), e);
            }
        }, Executors.IO);
    }

    /**
     * Parses like getMinimumJavaVersion but returns the highest accepted major version, where 0
     * means no upper bound. Examples: "1.20.4" gives 20, "1.17.1" gives 16, "1.12.2" gives 8,
     * while "1.20.5" and "24w20a" give 0; null, empty or unparsable input also gives 0.
     */
    public int getMaximumJavaVersion(String mcVersion) {
        if (mcVersion == null || mcVersion.isEmpty())
            return 0;

        String baseVersion = mcVersion.split("-")[0];
        try {
            int majorMc = 0;
            int minorMc = 0;
            int patchMc = 0;
            Matcher releaseMatcher = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?").matcher(mcVersion);
            if (releaseMatcher.find()) {
                majorMc = Integer.parseInt(releaseMatcher.group(1));
                minorMc = Integer.parseInt(releaseMatcher.group(2));
                if (releaseMatcher.group(3) != null) {
                    patchMc = Integer.parseInt(releaseMatcher.group(3));
                }
            } else if (baseVersion.matches("\\d+")) {
                majorMc = Integer.parseInt(baseVersion);
            } else if (baseVersion.matches("\\d+w\\d+[a-z]+")) {
                String numPart = baseVersion.substring(0, baseVersion.indexOf('w'));
                majorMc = Integer.parseInt(numPart);
                // A snapshot is numbered by its year: from 24w14a on, year 24 needs Java 21, as 1.20.5 does
                if (majorMc == 24 && Integer.parseInt(baseVersion.replaceAll("\\d+w(\\d+)[a-z]+", "$1")) >= 14) majorMc = 25;
            }

            if (majorMc == 0 && minorMc == 0)
                return 0;

            // Newer versions have no upper limit (0 means unlimited)
            if (majorMc >= 26 || (majorMc == 1 && minorMc >= 26))
                return 0;
            if (majorMc >= 25 || (majorMc == 1 && minorMc >= 21) || (majorMc == 1 && minorMc == 20 && patchMc >= 5)) {
                return 0;
            }

            // So versions 1.18 to 1.20.4 accept Java 17 to 20, and a Java 21 runtime is rejected
            // for "1.20.4".
            if (majorMc >= 18 || (majorMc == 1 && minorMc >= 18))
                return 20;
            if (majorMc == 17 || (majorMc == 1 && minorMc == 17))
                return 16;

            return 8;
        } catch (NumberFormatException e) {
            RebaseLogger.log("Failed to parse Minecraft version '" + mcVersion + "' for Java maximum: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Combines both bounds derived from the version string with the private range check.
     */
    public boolean isRuntimeCompatible(JavaRuntime runtime, String mcVersion) {
        return isRuntimeCompatible(runtime, getMinimumJavaVersion(mcVersion), getMaximumJavaVersion(mcVersion));
    }

    /**
     * javaPath may be the java executable or a home folder; resolveJavaHome turns either into the
     * home, and nothing is returned when neither holds a usable java.
     */
    public Optional<JavaRuntime> getRuntimeFromPath(Path javaPath, boolean isManaged) {
        Path javaHome = resolveJavaHome(javaPath);
        if (javaHome == null)
            return Optional.empty();
        return getJavaRuntimeFromPath(javaHome, isManaged);
    }

    /**
     * Returns the unfinished scan if there is one; otherwise it starts a new scan on the default
     * async executor and stores it before returning.
     */
    public CompletableFuture<Void> refreshRuntimes() {
        if (detectionTask != null && !detectionTask.isDone()) {
            return detectionTask;
        }

        detectionTask = CompletableFuture.runAsync(() -> {
            long startTime = System.currentTimeMillis();
            RebaseLogger.log("Starting Java runtime detection...");
            // The system and managed scans run at the same time; joining them inside this task
            // holds one thread until both finish.
            CompletableFuture<List<JavaRuntime>> systemRuntimesFuture = CompletableFuture
                    .supplyAsync(this::detectSystemRuntimes);
            CompletableFuture<List<JavaRuntime>> managedRuntimesFuture = CompletableFuture
                    .supplyAsync(this::getManagedRuntimes);

            // Managed first: distinct() keeps them when the app folder lies under a scanned root (~/.remotely)
            List<JavaRuntime> allRuntimes = Stream.of(managedRuntimesFuture, systemRuntimesFuture)
                    .map(CompletableFuture::join)
                    .flatMap(Collection::stream)
                    .toList();

            // Sorts managed runtimes first (the reversed boolean order puts true before false),
            // then by ascending major version, then by name; e.g. managed 21, system 8 and system
            // 17 end up ordered 21, 8, 17.
            this.detectedRuntimes = allRuntimes.stream()
                    .distinct()
                    .sorted(Comparator.comparing(JavaRuntime::isManaged).reversed()
                            .thenComparing(JavaRuntime::getMajorVersion)
                            .thenComparing(JavaRuntime::getName))
                    .collect(Collectors.toList());

            long duration = System.currentTimeMillis() - startTime;
            RebaseLogger.log(String.format("Java runtime detection finished in %dms. Found %d runtimes.", duration,
                    detectedRuntimes.size()));
        });
        return detectionTask;
    }

    /**
     * Each bin folder up to three levels below the managed folder is taken as a home and confirmed
     * with java -version, e.g. java-runtimes/jdk-21-hotspot/bin at depth 2; a folder that does not
     * exist gives an empty list.
     */
    public List<JavaRuntime> getManagedRuntimes() {
        List<JavaRuntime> runtimes = new ArrayList<>();
        if (Files.isDirectory(managedRuntimesDir)) {
            try (Stream<Path> stream = Files.walk(managedRuntimesDir, 3)) {
                // The walk also yields files named bin, which Files.isDirectory filters out;
                // distinct keeps a home from being checked twice.
                stream.filter(path -> path.getFileName().toString().equals("bin") && Files.isDirectory(path))
                        .map(Path::getParent).distinct()
                        .forEach(javaHome -> getJavaRuntimeFromPath(javaHome, true).ifPresent(runtimes::add));
            } catch (IOException e) {
                RebaseLogger.log("Error scanning managed Java runtimes: " + e.getMessage());
            }
        }
        // distinct relies on JavaRuntime.equals to collapse runtimes reported more than once.
        return runtimes.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Gathers candidate homes cheaply first and only then runs java -version on each in parallel,
     * so the slow step scales with the number of distinct candidates; the LinkedHashSet drops
     * exact duplicate paths and keeps insertion order.
     */
    private List<JavaRuntime> detectSystemRuntimes() {
        // 1. Collect candidate Java homes from various sources
        Set<Path> candidateHomes = new LinkedHashSet<>();

        // Current JVM and JAVA_HOME
        candidateHomes.add(Paths.get(System.getProperty("java.home")));

        String javaHomeEnv = System.getenv("JAVA_HOME");
        if (javaHomeEnv != null) {
            Path jh = Paths.get(javaHomeEnv);
            // JAVA_HOME counts only when it names an existing directory.
            if (Files.isDirectory(jh)) {
                candidateHomes.add(jh);
            }
        }

        // Shell-based discovery (which/where)
        candidateHomes.addAll(findJavaViaShell());

        // PATH entries
        candidateHomes.addAll(findJavaFromPath());

        // Windows registry
        candidateHomes.addAll(findJavaFromWindowsRegistry());

        // 2. Scan common search roots
        List<Path> commonRoots = getCommonSearchRoots();
        // Roots absent on this machine are skipped; each one present is walked to depth 4 by
        // collectCandidateJavaHomes.
        for (Path root : commonRoots) {
            if (!Files.isDirectory(root))
                continue;
            collectCandidateJavaHomes(root, candidateHomes);
        }

        // 3. Validate all candidates in parallel
        return candidateHomes.parallelStream()
                .map(this::resolveJavaHome)
                .filter(Objects::nonNull)
                .flatMap(home -> getJavaRuntimeFromPath(home, false).stream())
                .distinct()
                .toList();
    }

    /**
     * Confirms a home by running its java -version with a 5 second limit and builds a runtime
     * named "<home folder> - <version>", e.g. home /opt/jdk-17.0.2 printing version "17.0.2"
     * becomes "jdk-17.0.2 - 17.0.2". Any failure is logged and gives an empty result.
     */
    private Optional<JavaRuntime> getJavaRuntimeFromPath(Path javaHome, boolean isManaged) {
        // Ensure path is normalized, preventing issues with duplicate separators
        javaHome = javaHome.toAbsolutePath().normalize();
        Path javaExecutable = javaHome.resolve("bin").resolve(getJavaExecutableName());

        // Fix permissions if needed on non-Windows systems
        if (!isUsableJavaExecutable(javaExecutable) && !getOsName().equals("windows")) {
            javaExecutable.toFile().setExecutable(true, false);
        }
        if (!isUsableJavaExecutable(javaExecutable)) {
            return Optional.empty();
        }
        try {
            // Because the home comes from the real path, two candidates that reach the same JDK
            // through links end up with the same home string.
            javaHome = javaExecutable.toRealPath().getParent().getParent(); // a linked launcher (/usr/bin/java) is its JDK's
            ProcessBuilder pb = new ProcessBuilder(javaExecutable.toString(), "-version");
            Process process = pb.start();
            // Output is read only after the process exits within the limit; a process still
            // running is killed and the candidate dropped.
            if (process.waitFor(5, TimeUnit.SECONDS)) {
                String output = readProcessOutput(process);
                String version = parseJavaVersion(output);
                if (version != null) {
                    String name = String.format("%s - %s", javaHome.getFileName(), version);
                    // The stored path is the absolute, normalized real home.
                    return Optional.of(new JavaRuntime(name, javaHome.toAbsolutePath().normalize().toString(), isManaged));
                } else {
                    RebaseLogger
                            .log(String.format("Could not parse Java version from output: '%s' for Java at %s", output,
                                    javaHome));
                }
            } else {
                process.destroyForcibly();
                RebaseLogger.log(String.format("Java version check timed out for %s", javaHome));
            }
        } catch (Exception e) {
            RebaseLogger.log(String.format("Failed to get version from Java runtime at %s: %s", javaHome, e.getMessage()));
        }
        return Optional.empty();
    }

    /**
     * Runs one script over SSH that prints one tab-separated line per java it finds: home, managed
     * flag and the first line of java -version output. Any exception gives an empty list.
     */
    private List<JavaRuntime> detectRemoteRuntimes(RemoteHost host) {
        try {
            SSHManager ssh = host.getSshManager();
            if (!ssh.isConnected())
                ssh.connect();
            String home = getRemoteHome(ssh);
            // In set -efu, -e stops on a failing command, -f turns off globbing and -u makes unset
            // variables an error, hence ${JAVA_HOME:-} and the trailing || true on the version
            // pipeline. In the text block %% becomes % after formatted and \\t becomes \t, so the
            // remote printf receives '%s\t%s\t%s\n'. The managed root is searched first, before
            // JAVA_HOME, PATH and /usr/lib/jvm.
            String script = """
                    set -efu
                    emit_java() {
                      exe="$1"
                      managed="$2"
                      [ -n "$exe" ] || return 0
                      [ -x "$exe" ] || return 0
                      real="$(readlink -f "$exe" 2>/dev/null || printf '%%s' "$exe")"
                      java_home="$(dirname "$(dirname "$real")")"
                      ver="$("$real" -version 2>&1 | head -n 1 || true)"
                      [ -n "$ver" ] || return 0
                      printf '%%s\\t%%s\\t%%s\\n' "$java_home" "$managed" "$ver"
                    }
                    managed_root=%s
                    if [ -d "$managed_root" ]; then
                      find "$managed_root" -path '*/bin/java' -type f 2>/dev/null | while IFS= read -r exe; do emit_java "$exe" true; done
                    fi
                    if [ -n "${JAVA_HOME:-}" ]; then emit_java "$JAVA_HOME/bin/java" false; fi
                    cmd_java="$(command -v java 2>/dev/null || true)"
                    if [ -n "$cmd_java" ]; then emit_java "$cmd_java" false; fi
                    if [ -d /usr/lib/jvm ]; then
                      find /usr/lib/jvm -maxdepth 3 -path '*/bin/java' -type f 2>/dev/null | while IFS= read -r exe; do emit_java "$exe" false; done
                    fi
                    """.formatted(shQuote(remoteManagedRoot(home)));
            String output = ssh.runRemoteCommandWithOutput(script);
            if (output == null || output.isBlank())
                return List.of();

            Map<String, JavaRuntime> runtimes = new LinkedHashMap<>();
            // Example: the line "/usr/lib/jvm/java-17-openjdk-amd64<TAB>false<TAB>openjdk version
            // "17.0.9"" gives version 17.0.9 and the name "java-17-openjdk-amd64 - 17.0.9". Lines
            // with fewer than three fields or no parsable version are skipped.
            for (String line : output.split("\\R")) {
                // The limit of 3 keeps any tabs in the version text inside the third field.
                String[] parts = line.split("\\t", 3);
                if (parts.length != 3)
                    continue;
                String javaHome = parts[0].trim();
                String version = parseJavaVersion(parts[2]);
                if (javaHome.isBlank() || version == null)
                    continue;
                boolean managed = Boolean.parseBoolean(parts[1].trim());
                String name = remoteFileName(javaHome) + " - " + version;
                // putIfAbsent keeps the first line for each home, and managed-root lines are
                // printed first, so a managed home reached again through PATH stays marked
                // managed.
                runtimes.putIfAbsent(javaHome, new JavaRuntime(name, javaHome, managed));
            }
            // Same order as local detection: managed first, then major version, then name.
            return runtimes.values().stream()
                    .sorted(Comparator.comparing(JavaRuntime::isManaged).reversed()
                            .thenComparing(JavaRuntime::getMajorVersion)
                            .thenComparing(JavaRuntime::getName))
                    .toList();
        } catch (Exception e) {
            RebaseLogger.log("Failed to detect remote Java runtimes: " + e.getMessage());
            return List.of();
        }
    }

    /**
     * Downloads and unpacks on the remote host rather than locally: the archive goes into a
     * timestamped temp folder under the managed root, and the first bin/java found there defines
     * the home that is moved to <root>/jdk-<version>-hotspot, replacing any earlier one.
     */
    private void installRemoteArchive(SSHManager ssh, int version, String downloadUrl, String fileName) throws Exception {
        String home = getRemoteHome(ssh);
        String root = remoteManagedRoot(home);
        String tempDir = root + "/.install-" + version + "-" + System.currentTimeMillis();
        String archivePath = tempDir + "/" + fileName;
        // Probes for curl, then wget; an empty echo means neither is present.
        String downloader = ssh.runRemoteCommandWithOutput(
                "if command -v curl >/dev/null 2>&1; then echo curl; elif command -v wget >/dev/null 2>&1; then echo wget; else echo ''; fi");
        if (downloader == null || downloader.isBlank()) {
            throw new RuntimeException("Remote host needs curl or wget to download Java.");
        }
        String tar = ssh.runRemoteCommandWithOutput(
                "if command -v tar >/dev/null 2>&1; then echo tar; else echo ''; fi");
        if (tar == null || tar.isBlank()) {
            throw new RuntimeException("Remote host needs tar to extract Java.");
        }

        // curl -f makes HTTP errors fail the command and -L follows redirects; every path and URL
        // goes through shQuote.
        String downloadCommand = downloader.trim().equals("curl")
                ? "curl -L -f -o " + shQuote(archivePath) + " " + shQuote(downloadUrl)
                : "wget -O " + shQuote(archivePath) + " " + shQuote(downloadUrl);
        // With set -e any failing step aborts the script, and the bare [ -n "$java_bin" ] test
        // fails it when the archive holds no bin/java.
        String script = """
                set -e
                mkdir -p %s %s
                %s
                tar -xzf %s -C %s
                java_bin="$(find %s -path '*/bin/java' -type f | head -n 1)"
                [ -n "$java_bin" ]
                java_home="$(dirname "$(dirname "$java_bin")")"
                dest=%s
                rm -rf "$dest"
                mv "$java_home" "$dest"
                chmod +x "$dest/bin/java"
                rm -rf %s
                """.formatted(
                shQuote(tempDir),
                shQuote(root),
                downloadCommand,
                shQuote(archivePath),
                shQuote(tempDir),
                shQuote(tempDir),
                shQuote(root + "/jdk-" + version + "-hotspot"),
                shQuote(tempDir));
        // Runs the whole script as one blocking remote call, passing 300_000L as its time limit.
        ssh.runRemoteCommandSync(script, 300_000L);
    }

    /**
     * Prefers the home folder configured for the host and falls back to pwd -P run remotely; blank
     * in both cases throws.
     */
    private String getRemoteHome(SSHManager ssh) throws IOException {
        String home = ssh.getRemoteHost().getHomeDirectory();
        if (home == null || home.isBlank())
            home = ssh.runRemoteCommandWithOutput("pwd -P");
        if (home == null || home.isBlank())
            throw new IOException("Remote home directory could not be resolved.");
        return home.trim();
    }

    /**
     * E.g. "/home/u" and "/home/u/" both give "/home/u/.remotely/java-runtimes".
     */
    private String remoteManagedRoot(String home) {
        return home.endsWith("/") ? home + ".remotely/java-runtimes" : home + "/.remotely/java-runtimes";
    }

    /**
     * E.g. "Linux\n" gives "linux"; other systems come back lowercased, such as "darwin", and the
     * caller rejects them.
     */
    private String normalizeRemoteOs(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (normalized.contains("linux"))
            return "linux";
        return normalized;
    }

    /**
     * Maps uname -m output to Adoptium architecture names: "x86_64" gives "x64", "arm64" gives
     * "aarch64", "armv7l" gives "arm"; anything unrecognised, null included, is treated as "x64".
     */
    private String normalizeRemoteArch(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("x86_64") || normalized.equals("amd64"))
            return "x64";
        if (normalized.equals("aarch64") || normalized.equals("arm64"))
            return "aarch64";
        if (normalized.startsWith("arm"))
            return "arm";
        return "x64";
    }

    /**
     * Returns the last path segment for the runtime's display name: "/opt/jdk-21" gives "jdk-21",
     * a path ending in '/' comes back whole, and null or blank gives "Remote Java".
     */
    private String remoteFileName(String path) {
        String normalized = path == null ? "" : path.replace('\\', '/');
        int idx = normalized.lastIndexOf('/');
        if (idx >= 0 && idx + 1 < normalized.length())
            return normalized.substring(idx + 1);
        return normalized.isBlank() ? "Remote Java" : normalized;
    }

    /** The Adoptium API: the system property remotely.adoptium.url, else api.adoptium.net. */
    private static String adoptiumUrl() {
        return System.getProperty("remotely.adoptium.url", "https://api.adoptium.net");
    }

    /**
     * Wraps the value in single quotes for a POSIX shell and rewrites each embedded quote as '"'"'
     * (close, double-quoted quote, reopen), e.g. it's becomes 'it'"'"'s'; null becomes ''.
     */
    private String shQuote(String value) {
        if (value == null)
            return "''";
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Runs on the default async executor: fetches the latest GA JDK of this major version for the
     * local OS and architecture, downloads it to a temp file, extracts it inside the managed
     * folder, moves the home it finds into place and rescans. Failures are logged and rethrown
     * wrapped; in every case the finally block removes the download and any leftover extraction
     * folder.
     */
    public CompletableFuture<Void> installJavaRuntime(int version) {
        return CompletableFuture.runAsync(() -> {
            Path tempExtractDir = null;
            Path downloadTarget = null;
            try {
                String os = getOsName();
                String arch = getArchName();
                RebaseLogger.log(String.format("Attempting to install Java %d for %s-%s", version, os, arch));

                String apiUrl = String.format(
                        "%s/v3/assets/latest/%d/hotspot?vendor=eclipse&os=%s&architecture=%s&image_type=jdk&release_type=ga&heap_size=normal",
                        adoptiumUrl(), version, os, arch);

                String response = HttpUtils.get(apiUrl).join();
                JsonElement parsedResponse = JsonParser.parseString(response);

                if (!parsedResponse.isJsonArray() || parsedResponse.getAsJsonArray().isEmpty()) {
                    throw new RuntimeException(
                            "Could not find a suitable Java runtime for version " + version + " on " + os + "-" + arch);
                }

                JsonObject binaryInfo = parsedResponse.getAsJsonArray().get(0).getAsJsonObject().get("binary")
                        .getAsJsonObject();
                String downloadUrl = binaryInfo.get("package").getAsJsonObject().get("link").getAsString();
                String fileName = binaryInfo.get("package").getAsJsonObject().get("name").getAsString();

                downloadTarget = Files.createTempFile("java-download", fileName);
                HttpUtils.downloadFile(downloadUrl, downloadTarget).join();

                // Extract to a temporary location first
                tempExtractDir = Files.createTempDirectory(managedRuntimesDir, "temp-extract-");
                // Only .zip and .tar.gz names are unpacked; any other file name leaves the
                // extraction folder empty.
                if (fileName.endsWith(".zip")) {
                    unzip(downloadTarget, tempExtractDir);
                } else if (fileName.endsWith(".tar.gz")) {
                    untar(downloadTarget, tempExtractDir);
                }

                // Find the actual Java home in the extracted files
                final Path javaHome = findJavaHome(tempExtractDir);
                Path finalDestDir;

                // When bin/java sits at the archive root, the whole temp folder becomes
                // jdk-<version>-hotspot, the same name the remote install uses; otherwise the home
                // keeps its archive folder name, e.g. temp-extract-123/jdk-21.0.2+13 moves to
                // java-runtimes/jdk-21.0.2+13. An existing folder of that name is deleted first
                // because Files.move without options fails on a non-empty target.
                if (javaHome.equals(tempExtractDir)) { // The archive root is the java home
                    finalDestDir = managedRuntimesDir.resolve(String.format("jdk-%d-hotspot", version));
                    if (Files.isDirectory(finalDestDir)) {
                        deleteDirectory(finalDestDir);
                    }
                    Files.move(tempExtractDir, finalDestDir);
                    tempExtractDir = null; // nullify to prevent deletion in finally
                } else {
                    // Move the found java home folder
                    finalDestDir = managedRuntimesDir.resolve(javaHome.getFileName());
                    if (Files.isDirectory(finalDestDir)) {
                        deleteDirectory(finalDestDir);
                    }
                    // tempExtractDir stays set on this branch, so the finally block removes the
                    // outer folder left behind after the move.
                    Files.move(javaHome, finalDestDir);
                }

                RebaseLogger.log("Java " + version + " installed successfully to " + finalDestDir);
                // refreshRuntimes returns an unfinished scan instead of starting a new one, which
                // is why that scan is joined before calling it.
                CompletableFuture<Void> scan = detectionTask;
                if (scan != null) scan.join(); // a scan begun before the move would not list the new runtime
                refreshRuntimes().join();

            } catch (Exception e) {
                RebaseLogger.log("Failed to install Java: " + e.getMessage());
                throw new RuntimeException("Failed to install Java", e);
            } finally {
                try {
                    if (downloadTarget != null)
                        Files.delete(downloadTarget);
                    if (tempExtractDir != null)
                        deleteDirectory(tempExtractDir); // Clean up the leftover extraction directory
                } catch (IOException e) {
                    RebaseLogger.log("Failed to cleanup temp files: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Deletes children before parents: a path sorts after its own prefix, so in reverse order
     * "a/b/c" comes before "a/b". A path that fails to delete is logged and the rest continue, so
     * the directory may remain.
     */
    private void deleteDirectory(Path directory) throws IOException {
        if (Files.exists(directory)) {
            try (Stream<Path> walk = Files.walk(directory)) {
                walk.sorted(Comparator.reverseOrder())
                        .forEach(path -> {
                            try {
                                Files.delete(path);
                            } catch (IOException e) {
                                RebaseLogger.log("Failed to delete path: " + path + " - " + e.getMessage());
                            }
                        });
            }
        }
    }

    /**
     * Returns the parent of the first bin folder within five levels that holds a java file, e.g.
     * extract/jdk-21.0.2+13/bin gives extract/jdk-21.0.2+13; when none is found, the extraction
     * root itself is returned.
     */
    private Path findJavaHome(Path extractDir) throws IOException {
        try (Stream<Path> stream = Files.walk(extractDir, 5)) { // Max depth to find bin/java
            return stream
                    .filter(p -> {
                        if (!p.getFileName().toString().equals("bin")) {
                            return false;
                        }
                        Path javaExecutable = p.resolve(getJavaExecutableName());
                        return Files.isRegularFile(javaExecutable);
                    })
                    .findFirst()
                    .map(Path::getParent)
                    .orElse(extractDir); // If not found, assume the root dir is the java home
        }
    }

    /**
     * Files.copy from the ZipInputStream reads only the current entry's bytes, since the stream
     * reports end of data at each entry boundary. Parent folders are created per file because an
     * archive may list a file before its directory entry.
     */
    private void unzip(Path zipFile, Path destDir) throws IOException {
        Path normalizedDest = destDir.normalize();
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile))) {
            ZipEntry entry = zis.getNextEntry();
            while (entry != null) {
                Path newPath = destDir.resolve(entry.getName()).normalize();
                // Reject entries that would be written outside the destination
                if (!newPath.startsWith(normalizedDest)) {
                    throw new IOException("Archive entry is outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(newPath);
                } else {
                    Files.createDirectories(newPath.getParent());
                    Files.copy(zis, newPath, StandardCopyOption.REPLACE_EXISTING);
                }
                entry = zis.getNextEntry();
            }
        }
    }

    /**
     * Decompresses gzip and reads the tar entries as one stream, with the same path check and
     * folder creation as unzip.
     */
    private void untar(Path tarGzFile, Path destDir) throws IOException {
        Path normalizedDest = destDir.normalize();
        try (InputStream fi = Files.newInputStream(tarGzFile);
                InputStream bi = new GzipCompressorInputStream(fi);
                TarArchiveInputStream ti = new TarArchiveInputStream(bi)) {

            TarArchiveEntry entry;
            while ((entry = ti.getNextEntry()) != null) {
                Path newPath = destDir.resolve(entry.getName()).normalize();
                // Reject entries that would be written outside the destination
                if (!newPath.startsWith(normalizedDest)) {
                    throw new IOException("Archive entry is outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(newPath);
                } else {
                    Files.createDirectories(newPath.getParent());
                    Files.copy(ti, newPath, StandardCopyOption.REPLACE_EXISTING);
                    // 0100 is the octal owner-execute bit of the entry's mode; Files.copy carries
                    // no permissions, so this keeps files such as bin/java runnable, granting
                    // execute to all users.
                    if ((entry.getMode() & 0100) != 0) {
                        newPath.toFile().setExecutable(true, false);
                    }
                }
            }
        }
    }

    /**
     * Gives only three results, and any OS name without "win" or "mac" counts as linux; these
     * strings also serve as the os value in the Adoptium query.
     */
    private String getOsName() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (os.contains("win"))
            return "windows";
        if (os.contains("mac"))
            return "mac";
        return "linux";
    }

    /**
     * Order matters: "aarch64" contains "64", so it has to be tested before the x64 rule; e.g.
     * "amd64" gives "x64", "arm" gives "arm", and "x86" or "i386" gives "x86".
     */
    private String getArchName() {
        String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        if (arch.contains("aarch64") || arch.contains("arm64"))
            return "aarch64";
        if (arch.contains("64"))
            return "x64";
        if (arch.contains("arm"))
            return "arm";
        return "x86";
    }

    private String getJavaExecutableName() {
        return System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win") ? "java.exe" : "java";
    }

    /**
     * maxVersion 0 means no upper bound; a null runtime is never compatible.
     */
    private boolean isRuntimeCompatible(JavaRuntime runtime, int minVersion, int maxVersion) {
        if (runtime == null)
            return false;
        int version = runtime.getMajorVersion();
        return version >= minVersion && (maxVersion == 0 || version <= maxVersion);
    }

    /**
     * Accepts either a java executable, returning its grandparent (e.g. /opt/jdk/bin/java gives
     * /opt/jdk), or a home that holds bin/java, returned unchanged; anything else gives null.
     * Paths are made absolute and normalized first.
     */
    private Path resolveJavaHome(Path candidate) {
        if (candidate == null)
            return null;
        Path normalized = candidate.toAbsolutePath().normalize();
        if (isUsableJavaExecutable(normalized)) {
            Path bin = normalized.getParent();
            return bin != null ? bin.getParent() : null;
        }
        Path binJava = normalized.resolve("bin").resolve(getJavaExecutableName());
        if (isUsableJavaExecutable(binJava))
            return normalized;
        if ("windows".equals(getOsName())) {
            Path javaExe = normalized.resolve("bin").resolve("java.exe");
            if (isUsableJavaExecutable(javaExe))
                return normalized;
        }
        return null;
    }

    /**
     * On Windows any regular file passes; elsewhere the file must also pass Files.isExecutable.
     */
    private boolean isUsableJavaExecutable(Path path) {
        if (path == null || !Files.isRegularFile(path))
            return false;
        if ("windows".equals(getOsName()))
            return true;
        return Files.isExecutable(path);
    }

    /**
     * java -version writes its banner to stderr, so stderr is read first and stdout is used only
     * when stderr is blank.
     */
    private String readProcessOutput(Process process) throws IOException {
        String errorOutput;
        try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            errorOutput = errorReader.lines().collect(Collectors.joining("\n"));
        }
        if (errorOutput != null && !errorOutput.isBlank())
            return errorOutput;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }

    /**
     * The first quoted string wins, e.g. java version "1.8.0_392" gives "1.8.0_392"; with no
     * quotes, the word after "openjdk" is taken, e.g. "openjdk 21.0.1" gives "21.0.1". null means
     * the output was not recognised.
     */
    private String parseJavaVersion(String output) {
        if (output == null || output.isBlank())
            return null;
        Matcher quoted = Pattern.compile("\"(.*?)\"").matcher(output);
        if (quoted.find())
            return quoted.group(1);
        Matcher openJdk = Pattern.compile("openjdk\\s+(\\S+)", Pattern.CASE_INSENSITIVE).matcher(output);
        if (openJdk.find())
            return openJdk.group(1);
        return null;
    }

    /**
     * Lists every java on PATH through which -a (where on Windows) and turns each into its
     * grandparent folder, e.g. /usr/bin/java gives /usr; whether it is a real home is checked
     * later.
     */
    private List<Path> findJavaViaShell() {
        String osName = getOsName();
        List<String> cmdParts;
        if ("windows".equals(osName)) {
            cmdParts = List.of("where", "java.exe");
        } else {
            // Use -a to list all java instances on PATH
            cmdParts = List.of("which", "-a", "java");
        }
        try {
            ProcessBuilder pb = new ProcessBuilder(cmdParts);
            Process process = pb.start();

            // Stdout is read to its end before waitFor, so the 10 second limit only starts after
            // the output closes.
            List<String> outputLines = new BufferedReader(new InputStreamReader(process.getInputStream())).lines()
                    .toList();

            boolean completed = process.waitFor(10, TimeUnit.SECONDS);
            if (!completed) {
                process.destroyForcibly();
                return List.of(); // Timed out
            }

            // A nonzero exit, which which and where give when nothing matches, yields no
            // candidates.
            int exitCode = process.exitValue();
            if (exitCode != 0) {
                return List.of(); // No java found
            }

            return outputLines.stream()
                    .map(line -> Paths.get(line))
                    .filter(Files::exists)
                    .map(Path::getParent) // points to bin/
                    .map(Path::getParent) // points to home/
                    .filter(Files::isDirectory)
                    .distinct()
                    .toList();

        } catch (Exception e) {
            RebaseLogger.log("Failed to find Java via shell: " + e.getMessage());
            return List.of(); // error during process execution
        }
    }

    /**
     * Checks <segment>/java in each PATH entry, e.g. "/usr/local/bin" gives "/usr/local" when
     * /usr/local/bin/java is usable; Pattern.quote is needed because split takes a regex.
     */
    private List<Path> findJavaFromPath() {
        String pathValue = System.getenv("PATH");
        if (pathValue == null || pathValue.isBlank())
            return List.of();

        List<Path> candidates = new ArrayList<>();
        for (String segment : pathValue.split(Pattern.quote(File.pathSeparator))) {
            if (segment == null || segment.isBlank())
                continue;
            Path executable = Paths.get(segment).resolve(getJavaExecutableName());
            Path javaHome = resolveJavaHome(executable);
            if (javaHome != null)
                candidates.add(javaHome);
        }
        return candidates.stream().distinct().toList();
    }

    /**
     * On Windows only, reads JavaHome values under four registry keys: the JDK and JRE keys in
     * both the native and WOW6432Node views.
     */
    private List<Path> findJavaFromWindowsRegistry() {
        if (!"windows".equals(getOsName()))
            return List.of();

        List<Path> candidates = new ArrayList<>();
        List<List<String>> commands = List.of(
                List.of("reg", "query", "HKLM\\SOFTWARE\\JavaSoft\\JDK", "/s", "/v", "JavaHome"),
                List.of("reg", "query", "HKLM\\SOFTWARE\\JavaSoft\\JRE", "/s", "/v", "JavaHome"),
                List.of("reg", "query", "HKLM\\SOFTWARE\\WOW6432Node\\JavaSoft\\JDK", "/s", "/v", "JavaHome"),
                List.of("reg", "query", "HKLM\\SOFTWARE\\WOW6432Node\\JavaSoft\\JRE", "/s", "/v", "JavaHome"));

        for (List<String> command : commands) {
            try {
                Process process = new ProcessBuilder(command).start();
                List<String> lines = new BufferedReader(new InputStreamReader(process.getInputStream())).lines()
                        .toList();
                // A query that times out or exits nonzero is skipped, and the next key is tried.
                if (!process.waitFor(5, TimeUnit.SECONDS) || process.exitValue() != 0) {
                    process.destroyForcibly();
                    continue;
                }
                for (String line : lines) {
                    String trimmed = line.trim();
                    if (!trimmed.startsWith("JavaHome"))
                        continue;
                    // A value line looks like "JavaHome    REG_SZ    C:\Program
                    // Files\Java\jdk-17"; splitting around the REG_ type token leaves the path as
                    // the second part.
                    String[] parts = trimmed.split("\\s+REG_\\w+\\s+", 2);
                    if (parts.length != 2)
                        continue;
                    Path javaHome = resolveJavaHome(Paths.get(parts[1].trim()));
                    if (javaHome != null)
                        candidates.add(javaHome);
                }
            } catch (Exception e) {
                RebaseLogger.log("Failed to query Java registry entries: " + e.getMessage());
            }
        }
        return candidates.stream().distinct().toList();
    }

    /**
     * Roots depend on the OS, and the user home is included on every one; duplicates are dropped
     * while keeping order.
     */
    private List<Path> getCommonSearchRoots() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        List<Path> roots = new ArrayList<>();
        String userHome = System.getProperty("user.home");
        if (userHome != null)
            roots.add(Paths.get(userHome));

        if (os.contains("win")) {
            String pf = System.getenv("ProgramFiles");
            if (pf != null)
                roots.add(Paths.get(pf));
            String pf86 = System.getenv("ProgramFiles(x86)");
            if (pf86 != null)
                roots.add(Paths.get(pf86));
            String appData = System.getenv("APPDATA");
            if (appData != null)
                roots.add(Paths.get(appData));
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData != null)
                roots.add(Paths.get(localAppData));
            roots.add(Paths.get("C:/Java"));
        } else if (os.contains("mac")) {
            roots.add(Paths.get("/Applications"));
            if (userHome != null) {
                roots.add(Paths.get(userHome, "Library", "Application Support"));
            }
            roots.add(Paths.get("/Library/Java/JavaVirtualMachines"));
        } else {
            roots.add(Paths.get("/opt"));
            roots.add(Paths.get("/usr/lib/jvm"));
            if (userHome != null) {
                roots.add(Paths.get(userHome, ".local", "share"));
            }
        }

        return roots.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Walks the filesystem at limited depth and collects directories that look
     * like they might contain a Java installation. Does NOT validate by running
     * java -version — that's done later in parallel.
     */
    private void collectCandidateJavaHomes(Path basePath, Set<Path> candidates) {
        try {
            // Set.of() means symbolic links are not followed; depth 4 counts from basePath, e.g.
            // /usr/lib/jvm/java-17-openjdk-amd64 sits at depth 1.
            Files.walkFileTree(basePath, Set.of(), 4, new SimpleFileVisitor<>() {
                @Override
                public @NotNull FileVisitResult preVisitDirectory(@NotNull Path dir, @NotNull BasicFileAttributes attrs) {
                    String dirName = dir.getFileName().toString().toLowerCase(Locale.ROOT);

                    // Java-related name, or a directory that already holds bin/java
                    if (isPromisingJavaDirName(dirName) || resolveJavaHome(dir) != null) {
                        candidates.add(dir.toAbsolutePath());
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public @NotNull FileVisitResult visitFileFailed(@NotNull Path file, @NotNull IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            RebaseLogger.log("Error collecting Java candidates from " + basePath + ": " + e.getMessage());
        }
    }

    /**
     * Expects an already lowercased name: prefix checks for jdk, jre and java, then substring
     * checks for common distribution names.
     */
    private boolean isPromisingJavaDirName(String dirName) {
        return dirName.startsWith("jdk")
                || dirName.startsWith("jre")
                || dirName.startsWith("java")
                || dirName.contains("openjdk")
                || dirName.contains("adopt")
                || dirName.contains("temurin")
                || dirName.contains("zulu")
                || dirName.contains("azul")
                || dirName.contains("corretto");
    }
}
