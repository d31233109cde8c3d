/*
 * Builds and writes a start script that launches a server jar with a resolved Java executable and
 * JVM arguments, either on local disk or through an SSH backend's file system. createStartScript
 * first derives the JVM argument string, then branches on the backend type. The remote branch
 * resolves Java asynchronously through the Java manager and writes start.sh remotely. The local
 * branch resolves Java on the calling thread and writes the script on the IO executor. Both
 * branches share parseJavaPath, normalizeJavaExecutable and buildJavaCommand, which turn an
 * optional path property in the custom arguments into a quoted executable path.
 */
package beldavex.rebase.instance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.impl.SshBackend;
import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.java.JavaManager;
import beldavex.rebase.java.JavaRuntime;
import beldavex.rebase.util.Executors;
import beldavex.rebase.util.RebaseLogger;

/**
 * Handles server installation and repair operations, specifically for creating
 * start scripts
 * with appropriate Java configurations.
 * <p>
 * The InstanceRepairer creates platform-specific start scripts (bat for Windows,
 * sh for Unix)
 * that launch the Minecraft server with optimized JVM arguments and correct Java
 * version.
 */
public class InstanceRepairer {
    /**
     * Creates a start script (.bat or .sh) for the Minecraft instance.
     * Automatically detects the operating system and creates appropriate script
     * type.
     * <p>
     * The script includes:
     * <ul>
     * <li>Java memory allocation (from settings or default)</li>
     * <li>Aikar's flags if enabled</li>
     * <li>Custom JVM arguments if specified</li>
     * <li>Path to the best server JAR</li>
     * </ul>
     * <p>
     * The script is written asynchronously via IO executor.
     * On Unix systems, the script is made executable (chmod +x).
     *
     * @param instance The instance to create the script for
     * @return CompletableFuture that completes when the script is fully created
     */
    public static CompletableFuture<Void> createStartScript(Instance instance) {
        // Memory defaults to 4G when the settings lack a memory key, and the value is appended to
        // -Xmx unchanged, e.g. memory=6G gives -Xmx6G.
        String ramAmount = instance.getSettings().getProperty("memory", "4G");
        // parseBoolean treats any value other than a case-insensitive "true" as false, so "yes"
        // disables the flags while a missing key enables them.
        boolean useAikars = Boolean.parseBoolean(instance.getSettings().getProperty("aikars_flags", "true"));

        String aikarsFlags = useAikars ? "-XX:+UseZGC -XX:+ZGenerational" : "";

        // Allow custom JVM args override
        String customJvmArgs = instance.getJvmArgs();
        // A non-empty custom argument string replaces the whole default, including -Xmx, so memory
        // and GC flags are then left out; otherwise memory 4G with flags on yields "-Xmx4G
        // -XX:+UseZGC -XX:+ZGenerational".
        String finalJvmArgs = (customJvmArgs != null && !customJvmArgs.isEmpty())
                ? customJvmArgs
                : "-Xmx" + ramAmount + (aikarsFlags.trim().isEmpty() ? "" : " " + aikarsFlags.trim());

        ServerBackend backend = instance.getBackend();
        // The backend counts as SSH only when its file system metadata reports type SSH, compared
        // case-insensitively; a null backend always takes the local branch.
        boolean isSsh = backend != null && "SSH".equalsIgnoreCase(backend.getFileSystem().getMetadata("type"));

        if (backend != null && isSsh) {
            // The remote script is always a bash script whatever the local OS, and it is marked
            // executable only after the write future completes, because thenCompose chains the two
            // steps.
            return resolveRemoteJavaExecutable(instance, customJvmArgs, backend)
                    .thenCompose(remoteJavaExecutable -> {
                        String remoteJavaCommand = buildJavaCommand(remoteJavaExecutable, finalJvmArgs, instance.getBestServerJarPath());
                        String shContent = "#!/bin/bash\n" +
                                "cd \"$(dirname \"$0\")\"\n" +
                                remoteJavaCommand;
                        Path remoteScriptPath = Path.of(instance.getPath(), "start.sh");
                        return backend.getFileSystem().write(remoteScriptPath, shContent)
                                .thenCompose(ignored -> backend.getFileSystem().setExecutable(remoteScriptPath));
                    });
        }

        // Only the file write is handed to the IO executor; the Java lookup and command building
        // happen before the future is created.
        String javaExecutable = resolveJavaExecutable(instance, customJvmArgs);
        String javaCommand = buildJavaCommand(javaExecutable, finalJvmArgs, instance.getBestServerJarPath());

        return CompletableFuture.runAsync(() -> {
            try {
                writeLocalStartScript(instance, javaCommand);
            } catch (IOException e) {
                RebaseLogger.log("Failed to create start script: " + e.getMessage());
                // Rethrowing as unchecked makes the returned future complete exceptionally, so
                // callers see the failure after it has been logged.
                throw new RuntimeException(e);
            }
        }, Executors.IO);
    }

    private static void writeLocalStartScript(Instance instance, String javaCommand) throws IOException {
        // The script type follows the OS running this code: an os.name containing "win" gives
        // start.bat, anything else gives start.sh.
        boolean windows = System.getProperty("os.name").toLowerCase().contains("win");
        Path serverDir = Path.of(instance.getPath());

        if (windows) {
            Path batFile = serverDir.resolve("start.bat");
            String batContent = "@echo off\n" + javaCommand;
            // CREATE with TRUNCATE_EXISTING overwrites any earlier script instead of appending to
            // it.
            Files.writeString(batFile, batContent, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } else {
            Path shFile = serverDir.resolve("start.sh");
            // The cd line makes relative paths, such as a bare jar name, resolve against the
            // script's own folder rather than the caller's working directory.
            String shContent = "#!/bin/bash\n" +
                    "cd \"$(dirname \"$0\")\"\n" +
                    javaCommand;

            Files.writeString(shFile, shContent, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            try {
                // The resulting permission set is rwxr-xr-x, i.e. 755.
                Set<PosixFilePermission> perms = new HashSet<>();
                perms.add(PosixFilePermission.OWNER_READ);
                perms.add(PosixFilePermission.OWNER_WRITE);
                perms.add(PosixFilePermission.OWNER_EXECUTE);
                perms.add(PosixFilePermission.GROUP_READ);
                perms.add(PosixFilePermission.GROUP_EXECUTE);
                perms.add(PosixFilePermission.OTHERS_READ);
                perms.add(PosixFilePermission.OTHERS_EXECUTE);
                Files.setPosixFilePermissions(shFile, perms);
            } catch (Exception ignored) {
                // File systems without POSIX attribute support make setPosixFilePermissions throw;
                // this fallback uses setExecutable(true, false), which grants execute to all
                // users, not only the owner.
                shFile.toFile().setExecutable(true, false);
            }
        }
    }

    /**
     * Resolution order is a -Drebase.java.path value in the custom args, then the Java manager's
     * best runtime for the instance's version, then a bare "java" that the shell finds via PATH
     * when the script runs.
     */
    private static String resolveJavaExecutable(Instance instance, String jvmArgs) {
        String configuredPath = parseJavaPath(jvmArgs, false);
        String normalizedConfigured = normalizeJavaExecutable(configuredPath, false);
        if (normalizedConfigured != null) {
            return normalizedConfigured;
        }

        JavaManager javaManager = Rebase.get().getJavaManager();
        JavaRuntime runtime = javaManager.getBestRuntimeForVersion(instance.getVersionId()).orElse(null);
        String detectedPath = runtime != null ? runtime.getPath() : null;
        String normalizedDetected = normalizeJavaExecutable(detectedPath, false);
        return normalizedDetected != null ? normalizedDetected : "java";
    }

    /**
     * Same order as the local lookup, but it reads -Drebase.remote.java.path and otherwise asks
     * the Java manager to ensure a runtime on the SSH host; a backend that is not an SshBackend
     * yields a failed future.
     */
    private static CompletableFuture<String> resolveRemoteJavaExecutable(Instance instance, String jvmArgs, ServerBackend backend) {
        String configuredPath = parseJavaPath(jvmArgs, true);
        String normalizedConfigured = normalizeJavaExecutable(configuredPath, true);
        if (normalizedConfigured != null) {
            return CompletableFuture.completedFuture(normalizedConfigured);
        }

        RemoteHost host = resolveRemoteHost(backend);
        if (host == null) {
            return CompletableFuture.failedFuture(new IOException("SSH host is not available for remote Java management."));
        }

        JavaManager javaManager = Rebase.get().getJavaManager();
        return javaManager.ensureRemoteRuntimeForInstance(instance, host)
                .thenApply(runtime -> {
                    // A blank runtime path normalizes to null, and the script then falls back to a
                    // bare "java".
                    String normalized = normalizeJavaExecutable(runtime.getPath(), true);
                    return normalized != null ? normalized : "java";
                });
    }

    private static RemoteHost resolveRemoteHost(ServerBackend backend) {
        if (backend instanceof SshBackend sshBackend) {
            return sshBackend.getSshManager().getRemoteHost();
        }
        return null;
    }

    /**
     * Turns a path that may name the executable, a Java home or its bin folder into a full
     * executable path, returning null for null or blank input so callers can move on to the next
     * source.
     */
    private static String normalizeJavaExecutable(String javaPath, boolean isRemote) {
        if (javaPath == null || javaPath.isBlank()) {
            return null;
        }
        String trimmed = javaPath.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        String lowerNormalized = lower.replace('\\', '/');
        // A path ending in java.exe, in any letter case, is returned as it is.
        if (lower.endsWith("java.exe")) {
            return trimmed;
        }
        if (lower.endsWith("java")) {
            // Remotely the disk cannot be checked here, so only "java" or a path ending in
            // /bin/java counts as the binary, e.g. /opt/java is treated as a Java home and becomes
            // /opt/java/bin/java; locally the disk decides, and a path that does not exist counts
            // as a file.
            boolean isDirectory = isRemote
                    ? !(lowerNormalized.equals("java") || lowerNormalized.endsWith("/bin/java"))
                    : new java.io.File(trimmed).isDirectory();
            if (!isDirectory) {
                return trimmed;
            }
        }

        String separator = resolveSeparator(trimmed, isRemote);
        String normalized = trimmed.replace('\\', '/');
        String javaBinary = getJavaExecutableName(isRemote);
        // One trailing separator is stripped so appending does not double it, e.g. C:\jdk\ becomes
        // C:\jdk\bin\java.exe on Windows.
        String base = trimmed;
        if (base.endsWith("/") || base.endsWith("\\")) {
            base = base.substring(0, base.length() - 1);
        }

        // A path already ending in bin only gets the binary name appended, e.g.
        // /usr/lib/jvm/jdk/bin/ gives /usr/lib/jvm/jdk/bin/java.
        if (normalized.endsWith("/bin") || normalized.endsWith("/bin/")) {
            return base + separator + javaBinary;
        }
        return base + separator + "bin" + separator + javaBinary;
    }

    /**
     * Produces e.g. "java -Xmx4G -jar server.jar nogui"; blank JVM args are skipped so no double
     * space appears.
     */
    private static String buildJavaCommand(String javaExecutable, String jvmArgs, String jarName) {
        StringBuilder command = new StringBuilder();
        command.append(quoteIfNeeded(javaExecutable));
        if (jvmArgs != null && !jvmArgs.isBlank()) {
            command.append(" ").append(jvmArgs.trim());
        }
        command.append(" -jar ").append(quoteIfNeeded(jarName)).append(" nogui");
        return command.toString();
    }

    /**
     * Wraps a value in double quotes only if it contains whitespace and is not already quoted,
     * e.g. C:\Program Files\Java\bin\java.exe gets quotes while /usr/bin/java stays bare; null or
     * blank input is returned unchanged.
     */
    private static String quoteIfNeeded(String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        String trimmed = value.trim();
        if ((trimmed.startsWith("\"") && trimmed.endsWith("\"")) || !trimmed.matches(".*\\s+.*")) {
            return trimmed;
        }
        return "\"" + trimmed + "\"";
    }

    /**
     * Local paths keep the separator style they already contain, with backslash checked first, and
     * only a bare name falls back to the platform separator; remote paths always use a forward
     * slash.
     */
    private static String resolveSeparator(String path, boolean isRemote) {
        if (isRemote) {
            return "/";
        }
        if (path.contains("\\")) {
            return "\\";
        }
        if (path.contains("/")) {
            return "/";
        }
        return System.getProperty("file.separator");
    }

    /**
     * Remote hosts always get "java"; locally, an os.name containing "win" gives java.exe.
     */
    private static String getJavaExecutableName(boolean isRemote) {
        if (isRemote) {
            return "java";
        }
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        return osName.contains("win") ? "java.exe" : "java";
    }

    /**
     * Extracts the value of -Drebase.java.path=, or -Drebase.remote.java.path= when remote, from
     * the JVM args. The value may be double-quoted to hold spaces; otherwise it ends at the first
     * whitespace. Only the first match counts, and null args or no match give null.
     */
    private static String parseJavaPath(String jvmArgs, boolean isRemote) {
        if (jvmArgs == null) {
            return null;
        }
        if (isRemote) {
            Pattern remotePattern = Pattern.compile("-Drebase\\.remote\\.java\\.path=(?:\"([^\"]+)\"|([^\\s]+))");
            Matcher remoteMatcher = remotePattern.matcher(jvmArgs);
            if (remoteMatcher.find()) {
                // A match sets group 1 for the quoted form or group 2 for the bare form, so the
                // loop returns whichever one is present.
                for (int i = 1; i <= remoteMatcher.groupCount(); i++) {
                    if (remoteMatcher.group(i) != null) {
                        return remoteMatcher.group(i);
                    }
                }
            }
        } else {
            Pattern localPattern = Pattern.compile("-Drebase\\.java\\.path=(?:\"([^\"]+)\"|([^\\s]+))");
            Matcher localMatcher = localPattern.matcher(jvmArgs);
            if (localMatcher.find()) {
                for (int i = 1; i <= localMatcher.groupCount(); i++) {
                    if (localMatcher.group(i) != null) {
                        return localMatcher.group(i);
                    }
                }
            }
        }
        return null;
    }
}
