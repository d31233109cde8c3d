/*
 * Finds the live Java process that runs a local server instance. A single lookup tries the pids
 * that TerminalProcessManager recorded at launch (by instance id, then by path), taking the
 * process or one of its Java descendants. It then scans every live process for the server folder
 * or jar in its command line, and on Windows it falls back to a PowerShell query. findAll handles
 * a batch: it snapshots Java candidates once and gives each pid to at most one instance. All
 * matching compares lowercased text with backslashes turned into forward slashes, and containsPath
 * only accepts a folder match that ends at a path boundary.
 */
package beldavex.rebase.localcontrol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.terminal.TerminalProcessManager;

/**
 * 本地服务器进程探测器。
 * 只负责一件事：判断某个实例路径是否有匹配的 Java 进程在运行。
 */
public final class LocalServerProcessDetector {

    /**
     * Captures the number and unit of a heap flag; for example "-Xmx4G" gives "4" and "G", which
     * parseXmxToken rebuilds as "-xmx4g".
     */
    private static final Pattern XMX_PATTERN = Pattern.compile("-Xmx(\\d+)([kKmMgG])");

    /**
     * Only static helpers, so no instances.
     */
    private LocalServerProcessDetector() {
    }

    public static Optional<ProcessHandle> find(Instance instance) {
        return find(instance, null);
    }

    /**
     * Tries each source in order and the first hit wins: cachedPid, the launch pid for the
     * instance id, the launch pid for the path, a command-line scan, then the Windows query. A
     * null instance or a blank path gives empty, and cachedPid may be null.
     */
    public static Optional<ProcessHandle> find(Instance instance, Long cachedPid) {
        if (instance == null || instance.getPath() == null || instance.getPath().isBlank()) {
            return Optional.empty();
        }
        Path serverDir = Path.of(instance.getPath());

        // A cached pid that has exited or is not Java gives empty, so the search moves on to the
        // next source.
        Optional<ProcessHandle> cached = findJavaHandle(cachedPid);
        if (cached.isPresent()) {
            return cached;
        }

        if (instance.getInstanceId() != null) {
            Optional<ProcessHandle> launched = findJavaHandle(
                    TerminalProcessManager.getLastLaunchedServerPid(instance.getInstanceId()));
            if (launched.isPresent()) {
                return launched;
            }
        }

        Optional<ProcessHandle> launchedPath = findJavaHandle(
                TerminalProcessManager.getLastLaunchedServerPidForPath(instance.getPath()));
        if (launchedPath.isPresent()) {
            return launchedPath;
        }

        // The folder is compared in its native spelling and in a slash-normalized spelling,
        // matching the normalized command-line text.
        String pathLower = serverDir.toAbsolutePath().toString().toLowerCase(Locale.ROOT);
        String altPathLower = pathLower.replace('\\', '/');
        // lower turns a missing field into "", which containsNonBlank then ignores, so an absent
        // jar path or name never matches.
        String serverJarPathLower = lower(instance.getServerJarPath()).replace('\\', '/');
        String serverJarFileNameLower = lower(instance.getServerJarFileName());

        // The bare jar file name is passed only when runsIn says the process's working directory
        // is this folder. Otherwise null is passed, so another folder's "server.jar" launched by
        // file name alone is not taken.
        Optional<ProcessHandle> byHandle = ProcessHandle.allProcesses()
                .filter(ProcessHandle::isAlive)
                .filter(process -> matches(process, pathLower, altPathLower, serverJarPathLower,
                        runsIn(process, serverDir) ? serverJarFileNameLower : null))
                .findFirst();
        if (byHandle.isPresent()) {
            return byHandle;
        }

        // Windows only: picks a java.exe or javaw.exe whose command line holds the jar name and,
        // if a start script declares one, the same -Xmx flag. findJavaHandle then checks the
        // chosen pid again.
        if (System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win")) {
            String xmxToken = parseXmxToken(serverDir);
            Long pid = resolveWindowsServerPid(xmxToken, serverJarFileNameLower);
            if (pid != null) {
                return findJavaHandle(pid);
            }
        }
        return Optional.empty();
    }

    /**
     * Runs the full lookup without a cached pid, so on Windows it may start PowerShell.
     */
    public static boolean isRunning(Instance instance) {
        return find(instance).isPresent();
    }

    /**
     * Instances are handled in iteration order, and each one claims at most one pid. A pid claimed
     * earlier is skipped for later instances, so the order settles which instance gets a shared
     * process. Instances with no match are left out of the map.
     */
    public static Map<Instance, ProcessHandle> findAll(Collection<Instance> instances) {
        Map<Instance, ProcessHandle> running = new HashMap<>();
        if (instances == null || instances.isEmpty()) {
            return running;
        }

        List<ProcessCandidate> candidates = collectJavaCandidates();
        Set<Long> usedPids = new HashSet<>();

        for (Instance instance : instances) {
            if (instance == null || instance.getPath() == null || instance.getPath().isBlank()) {
                continue;
            }
            // A recorded launch pid wins over command-line matching, and it also reserves that
            // pid.
            Optional<ProcessHandle> launched = findLaunched(instance);
            if (launched.isPresent()) {
                running.put(instance, launched.get());
                usedPids.add(launched.get().pid());
                continue;
            }

            ServerTokens tokens = tokens(instance);
            for (ProcessCandidate candidate : candidates) {
                if (usedPids.contains(candidate.pid()) || !candidate.matches(tokens)) {
                    continue;
                }
                // The snapshot may be stale by now, so a candidate that has exited is passed over
                // and the scan continues.
                Optional<ProcessHandle> handle = ProcessHandle.of(candidate.pid()).filter(ProcessHandle::isAlive);
                if (handle.isPresent()) {
                    running.put(instance, handle.get());
                    usedPids.add(candidate.pid());
                    break;
                }
            }
        }
        return running;
    }

    /**
     * Gives milliseconds since the process started; a process started 90 s ago gives 90000. It
     * gives 0 for null or when no start time is reported.
     */
    public static long uptimeMs(ProcessHandle process) {
        if (process == null) {
            return 0L;
        }
        return process.info().startInstant()
                .map(start -> Duration.between(start, Instant.now()).toMillis())
                .orElse(0L);
    }

    /**
     * A null, zero or negative pid gives empty. If the pid is alive but not Java, the first live
     * Java descendant is returned, which covers a non-Java parent that spawned the server.
     */
    private static Optional<ProcessHandle> findJavaHandle(Long pid) {
        if (pid == null || pid <= 0) {
            return Optional.empty();
        }
        Optional<ProcessHandle> handle = ProcessHandle.of(pid);
        if (handle.isPresent() && handle.get().isAlive()) {
            if (looksLikeJava(handle.get())) {
                return handle;
            }
            Optional<ProcessHandle> child = handle.get().descendants()
                    .filter(ProcessHandle::isAlive)
                    .filter(LocalServerProcessDetector::looksLikeJava)
                    .findFirst();
            if (child.isPresent()) {
                return child;
            }
        }
        return Optional.empty();
    }

    /**
     * Repeats the launch-record steps of find, with no cached pid.
     */
    private static Optional<ProcessHandle> findLaunched(Instance instance) {
        if (instance.getInstanceId() != null) {
            Optional<ProcessHandle> launched = findJavaHandle(
                    TerminalProcessManager.getLastLaunchedServerPid(instance.getInstanceId()));
            if (launched.isPresent()) {
                return launched;
            }
        }
        return findJavaHandle(TerminalProcessManager.getLastLaunchedServerPidForPath(instance.getPath()));
    }

    /** A jar named by its file name alone ("-jar server.jar") is this server's only when run in its folder; unknown without /proc. */
    private static boolean runsIn(ProcessHandle process, Path serverDir) {
        // isSameFile follows the cwd link, so two spellings of the same folder still match. Any
        // failure counts as a match rather than a rejection.
        try {
            return Files.isSameFile(Path.of("/proc", String.valueOf(process.pid()), "cwd"), serverDir);
        } catch (IOException | RuntimeException e) {
            return true;
        }
    }

    /**
     * Plain substring test: "java" anywhere in the executable path or command line counts, as in
     * "/usr/bin/java" or "javaw.exe".
     */
    private static boolean looksLikeJava(ProcessHandle process) {
        ProcessHandle.Info info = process.info();
        String command = info.command().orElse("").toLowerCase(Locale.ROOT);
        String commandLine = info.commandLine().orElse("").toLowerCase(Locale.ROOT);
        return command.contains("java") || commandLine.contains("java");
    }

    /**
     * First requires Java, then tries the whole command line, then each argument alone. The
     * arguments are the fallback when the command line is blank or does not match.
     */
    private static boolean matches(ProcessHandle process, String pathLower, String altPathLower,
                                   String serverJarPathLower, String serverJarFileNameLower) {
        ProcessHandle.Info info = process.info();
        String command = info.command().orElse("").toLowerCase(Locale.ROOT);
        String commandLine = info.commandLine().orElse("").toLowerCase(Locale.ROOT).replace('\\', '/');
        boolean looksLikeJava = command.contains("java") || commandLine.contains("java");
        if (!looksLikeJava) {
            return false;
        }

        if (!commandLine.isBlank() && containsServerToken(commandLine, pathLower, altPathLower,
                serverJarPathLower, serverJarFileNameLower)) {
            return true;
        }
        // With no arguments reported there is nothing left to check, so the process is rejected.
        String[] args = info.arguments().orElse(null);
        if (args == null) {
            return false;
        }
        for (String arg : args) {
            if (arg == null) {
                continue;
            }
            String lower = arg.toLowerCase(Locale.ROOT).replace('\\', '/');
            if (containsServerToken(lower, pathLower, altPathLower, serverJarPathLower, serverJarFileNameLower)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Folder paths must end at a boundary, while the jar path and file name match as plain
     * substrings.
     */
    private static boolean containsServerToken(String value, String pathLower, String altPathLower,
                                               String serverJarPathLower, String serverJarFileNameLower) {
        return containsPath(value, pathLower)
                || containsPath(value, altPathLower)
                || containsNonBlank(value, serverJarPathLower)
                || containsNonBlank(value, serverJarFileNameLower);
    }

    /**
     * A null or blank token never matches; otherwise "" would be contained in every command line.
     */
    private static boolean containsNonBlank(String value, String token) {
        return value != null && token != null && !token.isBlank() && value.contains(token);
    }

    /** The server's folder itself or a path in it, not a sibling folder whose name only starts with it. */
    static boolean containsPath(String value, String token) {
        // For example, token "/srv/mc" matches "/srv/mc/server.jar" because the next character is
        // '/'. In "/srv/mc2/x" the next character is '2', so that occurrence fails. A quote or the
        // end of the text also ends a match, and a token ending in '/' matches at any occurrence.
        if (!containsNonBlank(value, token)) {
            return false;
        }
        // Searching again from idx + 1 means a later occurrence can still match after an earlier
        // one ends mid-name.
        for (int idx = value.indexOf(token); idx >= 0; idx = value.indexOf(token, idx + 1)) {
            int end = idx + token.length();
            if (token.endsWith("/") || end == value.length() || "/\"'".indexOf(value.charAt(end)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the same tokens as find and adds the -Xmx flag read from the folder's start scripts.
     */
    private static ServerTokens tokens(Instance instance) {
        Path serverDir = Path.of(instance.getPath());
        String pathLower = serverDir.toAbsolutePath().toString().toLowerCase(Locale.ROOT);
        return new ServerTokens(
                pathLower,
                pathLower.replace('\\', '/'),
                lower(instance.getServerJarPath()).replace('\\', '/'),
                lower(instance.getServerJarFileName()),
                parseXmxToken(serverDir)
        );
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Keyed by pid, so a Windows PowerShell entry replaces the ProcessHandle entry for the same
     * process. HashMap value order is unspecified, so the scan order of candidates is too.
     */
    private static List<ProcessCandidate> collectJavaCandidates() {
        Map<Long, ProcessCandidate> candidates = new HashMap<>();
        ProcessHandle.allProcesses()
                .filter(ProcessHandle::isAlive)
                .filter(LocalServerProcessDetector::looksLikeJava)
                .forEach(process -> candidates.put(process.pid(), ProcessCandidate.from(process)));
        if (System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win")) {
            for (ProcessCandidate candidate : collectWindowsJavaCandidates()) {
                candidates.put(candidate.pid(), candidate);
            }
        }
        return new ArrayList<>(candidates.values());
    }

    /**
     * Each output line is "pid<TAB>command line". Line breaks inside a command line are replaced
     * by spaces, so each process stays on one line. Only processes named java.exe or javaw.exe
     * with a command line are listed.
     */
    private static List<ProcessCandidate> collectWindowsJavaCandidates() {
        List<ProcessCandidate> candidates = new ArrayList<>();
        String script = "Get-CimInstance Win32_Process "
                + "| Where-Object { $_.CommandLine -and ($_.Name -match '^java(w)?\\.exe$') } "
                + "| ForEach-Object { [string]$_.ProcessId + \"`t\" + ($_.CommandLine -replace \"`r|`n\", \" \") }";
        String output = runProcess(List.of("powershell.exe", "-NoProfile", "-Command", script));
        if (output == null || output.isBlank()) {
            return candidates;
        }
        for (String line : output.split("\\R")) {
            int split = line.indexOf('\t');
            // Skips lines with no tab, a tab at the start (no pid) or a tab at the end (no command
            // line).
            if (split <= 0 || split >= line.length() - 1) {
                continue;
            }
            try {
                long pid = Long.parseLong(line.substring(0, split).trim());
                // Normalized like ProcessCandidate.from, so both sources match the same tokens.
                candidates.add(new ProcessCandidate(pid, line.substring(split + 1).toLowerCase(Locale.ROOT).replace('\\', '/')));
            } catch (NumberFormatException ignored) {
            }
        }
        return candidates;
    }

    /**
     * start.bat is read before start.sh, and the first -Xmx in the first script that has one wins.
     * For example "java -Xmx2048M -jar server.jar" gives "-xmx2048m". Returns null when neither
     * script has one or reading fails.
     */
    private static String parseXmxToken(Path serverDir) {
        try {
            Path bat = serverDir.resolve("start.bat");
            if (Files.exists(bat)) {
                String content = Files.readString(bat);
                Matcher matcher = XMX_PATTERN.matcher(content);
                if (matcher.find()) {
                    return ("-xmx" + matcher.group(1) + matcher.group(2)).toLowerCase(Locale.ROOT);
                }
            }
            Path sh = serverDir.resolve("start.sh");
            if (Files.exists(sh)) {
                String content = Files.readString(sh);
                Matcher matcher = XMX_PATTERN.matcher(content);
                if (matcher.find()) {
                    return ("-xmx" + matcher.group(1) + matcher.group(2)).toLowerCase(Locale.ROOT);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns the pid of the matching Java process with the largest working set. The command line
     * must contain the jar name, or "server.jar" when that name is blank, plus the -Xmx token if
     * there is one. Returns null on empty output, non-numeric output or any error.
     */
    private static Long resolveWindowsServerPid(String xmxTokenLower, String serverJarTokenLower) {
        try {
            String xmxClause = "";
            if (xmxTokenLower != null && !xmxTokenLower.isBlank()) {
                xmxClause = " -and $_.CommandLine.ToLower().Contains('" + escapePowerShellSingleQuoted(xmxTokenLower) + "') ";
            }
            String safeJar = escapePowerShellSingleQuoted(serverJarTokenLower == null || serverJarTokenLower.isBlank()
                    ? "server.jar" : serverJarTokenLower);
            String script = "Get-CimInstance Win32_Process "
                    + "| Where-Object { $_.CommandLine -and ($_.Name -match '^java(w)?\\.exe$') "
                    + "-and $_.CommandLine.ToLower().Contains('" + safeJar + "')" + xmxClause
                    + " } | Sort-Object -Property WorkingSetSize -Descending "
                    + "| Select-Object -First 1 -ExpandProperty ProcessId";
            String output = runProcess(List.of("powershell.exe", "-NoProfile", "-Command", script));
            if (output == null || output.isBlank()) {
                return null;
            }
            return Long.parseLong(output.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Doubling each quote keeps the value inside a PowerShell single-quoted literal.
     */
    private static String escapePowerShellSingleQuoted(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("'", "''");
    }

    /**
     * Output is read on a separate thread while waiting, so a full pipe cannot stall the child.
     * The child gets at most 4 seconds before it is killed, and stderr is merged in. Returns null
     * on any failure.
     */
    private static String runProcess(List<String> command) {
        try {
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start();
            CompletableFuture<String> pending = CompletableFuture.supplyAsync(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    // Joins lines with "\n" and adds no trailing newline.
                    return reader.lines().reduce("", (a, b) -> a + (a.isEmpty() ? "" : "\n") + b);
                } catch (IOException e) {
                    return null;
                }
            });
            boolean finished = process.waitFor(4, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
            }
            return pending.get();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Per-instance tokens used by ProcessCandidate.matches; all are lowercased, and xmxTokenLower
     * may be null.
     */
    private record ServerTokens(
            String pathLower,
            String altPathLower,
            String serverJarPathLower,
            String serverJarFileNameLower,
            String xmxTokenLower
    ) {
    }

    /**
     * For a local process, text is the command, command line and arguments joined by spaces. For a
     * PowerShell entry it is only the command line. Both are lowercased and slash-normalized.
     */
    private record ProcessCandidate(long pid, String text) {
        private static ProcessCandidate from(ProcessHandle process) {
            ProcessHandle.Info info = process.info();
            StringBuilder text = new StringBuilder();
            text.append(info.command().orElse("")).append(' ');
            text.append(info.commandLine().orElse("")).append(' ');
            String[] args = info.arguments().orElse(null);
            if (args != null) {
                for (String arg : args) {
                    text.append(arg).append(' ');
                }
            }
            return new ProcessCandidate(process.pid(), text.toString().toLowerCase(Locale.ROOT).replace('\\', '/'));
        }

        /**
         * The folder or the full jar path is enough on its own. Otherwise the jar file name is
         * required, plus the same -Xmx flag when the start script declares one. So two servers
         * both running "server.jar", one with "-xmx2g" and one with "-xmx4g", are told apart.
         */
        private boolean matches(ServerTokens tokens) {
            boolean pathMatched = containsPath(text, tokens.pathLower())
                    || containsPath(text, tokens.altPathLower())
                    || containsNonBlank(text, tokens.serverJarPathLower());
            if (!pathMatched) {
                if (!containsNonBlank(text, tokens.serverJarFileNameLower())) {
                    return false;
                }
                return tokens.xmxTokenLower() == null
                        || tokens.xmxTokenLower().isBlank()
                        || text.contains(tokens.xmxTokenLower());
            }
            return true;
        }
    }
}
