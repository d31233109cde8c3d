/*
 * Base for installers of one mod loader, built around a target launcherDir and the loader it
 * installs. Subclasses provide install, version listing and version ids. They can call
 * runInstallerProcess, which does its work on an IO executor: it creates a temporary folder
 * holding launcher_profiles.json, gets the command to run there from the caller's function, and
 * downloads the installer to the jar that command names. It then runs the installer while turning
 * its output into progress, copies the produced folders into launcherDir, and always deletes the
 * temporary folder afterwards. getJavaExecutable picks the java binary a subclass can put in that
 * command.
 */
package beldavex.rebase.instance.loaders;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import beldavex.rebase.Rebase;
import beldavex.rebase.java.JavaRuntime;
import beldavex.rebase.util.Executors;
import beldavex.rebase.util.FileManager;
import beldavex.rebase.util.FileUtils;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.util.HttpUtils;

/**
 * Installs a loader into the launcher folder: the installer runs in a temporary folder laid out like a
 * launcher ({@code versions/}, {@code libraries/}), whose results are then moved into {@code launcherDir}.
 */
public abstract class ModLoaderHandler {
    /**
     * Destination of the copied versions/ and libraries/ folders, and root of the fallback cache/
     * installer path.
     */
    protected final Path launcherDir;
    /**
     * Its name() is lowercased for the temporary folder prefix and the fallback jar name, and its
     * toString appears in every progress and error message.
     */
    protected final ModLoader modLoader;

    protected ModLoaderHandler(Path launcherDir, ModLoader modLoader) {
        this.launcherDir = launcherDir;
        this.modLoader = modLoader;
    }

    public abstract CompletableFuture<Void> install(String mcVersion, String loaderVersion, ProgressCallback callback);

    public abstract CompletableFuture<List<ModLoaderVersion>> getAvailableVersions(String mcVersion);

    public abstract String getVersionId(String mcVersion, String loaderVersion);

    /** The java of the best managed or detected runtime for that Minecraft version, else "java" from PATH. */
    protected String getJavaExecutable(String mcVersion) {
        try {
            JavaRuntime runtime = Rebase.get().getJavaManager().getBestRuntimeForVersion(mcVersion).orElse(null);
            // A blank or missing path skips to the PATH fallback, as does any RuntimeException
            // from the lookup.
            if (runtime != null && runtime.getPath() != null && !runtime.getPath().isBlank()) {
                Path home = Path.of(runtime.getPath());
                String name = home.getFileName() != null ? home.getFileName().toString().toLowerCase(Locale.ROOT) : "";
                // The path may already point at the binary, e.g. "/usr/bin/java", and is then
                // returned unchanged.
                if (name.equals("java") || name.equals("java.exe")) return home.toString();
                boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
                // Otherwise it is treated as a Java home: "/opt/jdk" on Linux becomes
                // "/opt/jdk/bin/java". If that file is missing, the method falls through to
                // "java".
                Path java = home.resolve("bin").resolve(windows ? "java.exe" : "java");
                if (Files.isRegularFile(java)) return java.toString();
            }
        } catch (RuntimeException ignored) {
            // No Rebase or no runtime: fall back to PATH.
        }
        return "java";
    }

    /** The installer jar path: the argument after "-jar" in the command, else cache/&lt;loader&gt;-installer.jar. */
    private Path installerJarOf(List<String> command) {
        int jarFlag = command.indexOf("-jar");
        // For ["java", "-jar", "/tmp/i.jar", "--installClient"], "-jar" is at index 1, so index 2
        // "/tmp/i.jar" is returned. A trailing "-jar" with nothing after it uses the cache
        // fallback.
        if (jarFlag >= 0 && jarFlag + 1 < command.size()) return Path.of(command.get(jarFlag + 1));
        return launcherDir.resolve("cache").resolve(modLoader.name().toLowerCase(Locale.ROOT) + "-installer.jar");
    }

    /**
     * Downloads {@code installerUrl} to the jar the command runs, runs the command in a temporary install
     * folder (output lines are reported as progress), then moves its versions/ and libraries/ into launcherDir.
     */
    protected CompletableFuture<Void> runInstallerProcess(String installerUrl,
                                                          Function<Path, List<String>> commandForInstallDir,
                                                          ProgressCallback callback) {
        // A null callback becomes a no-op, so the progress calls below need no null checks.
        ProgressCallback progress = callback != null ? callback : (s, p) -> { };
        // Checked exceptions are wrapped in CompletionException so the returned future completes
        // exceptionally.
        return CompletableFuture.runAsync(() -> {
            Path installDir = null;
            try {
                installDir = Files.createTempDirectory("rebase-" + modLoader.name().toLowerCase(Locale.ROOT) + "-install-");
                // Installers refuse a client folder without a launcher profile file.
                Files.writeString(installDir.resolve("launcher_profiles.json"), "{\"profiles\":{}}");
                // The command is built only after installDir exists, because the function receives
                // that folder and can place it in the arguments.
                List<String> command = commandForInstallDir.apply(installDir);
                Path installerJar = installerJarOf(command);
                // toAbsolutePath guarantees a parent even when the jar path is a bare file name.
                Files.createDirectories(installerJar.toAbsolutePath().getParent());

                progress.onProgress("Downloading " + modLoader + " installer", 0);
                // Download progress fills 0-30: with 50 of 100 bytes done, 50*30/100 = 15. An
                // unknown total reports 0.
                HttpUtils.downloadFile(installerUrl, installerJar, (done, total) -> progress.onProgress(
                        "Downloading " + modLoader + " installer", total > 0 ? (int) (done * 30 / total) : 0)).join();

                progress.onProgress("Running " + modLoader + " installer", 30);
                // Merging stderr into stdout lets the single reader below drain everything the
                // installer prints, so it cannot stall on a full pipe.
                Process process = new ProcessBuilder(command).directory(installDir.toFile()).redirectErrorStream(true).start();
                String lastLine = "";
                // Each non-blank line moves progress up by one from 30, capped at 90. The 60th
                // line gives 90, and later lines stay there.
                int lines = 0;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.isBlank()) continue;
                        lastLine = line.trim();
                        progress.onProgress(lastLine, Math.min(90, 30 + ++lines));
                    }
                }
                // Reached after the output stream ends. The exit code decides success, and
                // lastLine gives the error some context.
                int exitCode = process.waitFor();
                if (exitCode != 0) {
                    throw new IOException(modLoader + " installer exited with code " + exitCode + ": " + lastLine);
                }

                progress.onProgress("Copying " + modLoader + " files", 95);
                // Only these two folders are copied. The profile file and anything else the
                // installer writes are discarded with the temporary folder.
                for (String folder : List.of("versions", "libraries")) {
                    Path produced = installDir.resolve(folder);
                    // A folder the installer did not produce is skipped, not treated as an error.
                    if (Files.isDirectory(produced)) {
                        Files.walkFileTree(produced, new FileManager.RecursiveFileCopier(
                                produced, launcherDir.resolve(folder), true, null, null));
                    }
                }
                progress.onProgress(modLoader + " installed", 100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the failure is rethrown.
                Thread.currentThread().interrupt();
                throw new CompletionException(e);
            } catch (IOException e) {
                throw new CompletionException(e);
            } finally {
                // The finally block runs on success and on failure. A failed delete is only
                // logged, so it never replaces the install's own outcome.
                if (installDir != null) {
                    try {
                        FileUtils.deleteDirectory(installDir);
                    } catch (RuntimeException e) {
                        RebaseLogger.log("Could not delete " + installDir + ": " + e.getMessage());
                    }
                }
            }
        }, Executors.IO);
    }
}
