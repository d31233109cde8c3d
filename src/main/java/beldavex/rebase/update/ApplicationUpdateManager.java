/*
 * Checks a release server for a newer build of the running app, downloads it with a progress
 * notification, and relaunches into it. checkForUpdates asks the HTTP client for the latest
 * release for the app's channel and platform, and keeps it in currentUpdate when it is newer and
 * not ignored. downloadUpdate fetches the file, verifies its checksum and keeps its path in
 * downloadedUpdatePath. applyUpdate needs both fields, then starts the new jar or installer and
 * exits. The detected install mode decides which platform is requested, where the file is stored
 * and how it is launched.
 */
package beldavex.rebase.update;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import beldavex.rebase.IRebaseManager;
import beldavex.rescreen.util.Notification;

public class ApplicationUpdateManager {
    private final IRebaseManager manager;
    private final UpdateHttpClient httpClient;
    private final Path rootDir;
    /**
     * Set only by checkForUpdates when a newer, non-ignored release is found; applyUpdate refuses
     * to run while it is null.
     */
    private ReleaseInfo currentUpdate;
    /**
     * Set only after a download passes its checksum, so a non-null value always points at a
     * verified file.
     */
    private Path downloadedUpdatePath;

    public ApplicationUpdateManager(Path rootDir, IRebaseManager manager) {
        this.rootDir = rootDir;
        this.manager = manager;
        this.httpClient = new UpdateHttpClient();
    }

    public CompletableFuture<Optional<ReleaseInfo>> checkForUpdates() {
        // The project id sent to the server is the app name lowercased.
        String projectId = manager.getName().toLowerCase();
        String channel = getUpdateChannel();
        String platform = getPlatform();
        String apiBaseUrl = getApiBaseUrl();

        manager.log("Checking for updates: " + projectId + " (" + channel + "/" + platform + ") at " + apiBaseUrl);
        
        // A null release means the server had nothing for this channel and platform. Any exception
        // from the request or from this stage is turned into an empty result by exceptionally, so
        // callers get an empty Optional rather than a failed future.
        return httpClient.fetchLatestRelease(apiBaseUrl, projectId, channel, platform).thenApply(release -> {
            if (release != null) {
                String currentVersion = getCurrentVersion();
                manager.log("Found remote version: " + release.getVersion() + " (Current: " + currentVersion + ")");
                
                // Only a strictly newer remote version is offered; an equal or older one falls
                // through to empty. Example: remote 1.3.0 against current 1.2.9 passes.
                if (ReVersionUtils.isNewer(release.getVersion(), currentVersion)) {
                    // Only one version can be ignored at a time, and it must match the remote
                    // string exactly. Skipping 1.3.0 still lets 1.3.1 through.
                    if (isIgnored(release.getVersion())) {
                        manager.log("Update " + release.getVersion() + " is ignored.");
                        return Optional.<ReleaseInfo>empty();
                    }
                    this.currentUpdate = release;
                    return Optional.of(release);
                }
            } else {
                manager.log("No updates found for " + projectId + " on channel " + channel + " for platform " + platform);
            }
            return Optional.<ReleaseInfo>empty();
        }).exceptionally(ex -> {
            manager.log("Update check failed: " + ex.getMessage());
            return Optional.<ReleaseInfo>empty();
        });
    }

    /** Downloads the release and checks its checksum; completes with the verified file, or null when either failed. */
    public CompletableFuture<Path> downloadUpdate(ReleaseInfo release) {
        String apiBaseUrl = getApiBaseUrl();
        
        Notification notification = new Notification.Builder()
                .message("Updating " + manager.getName())
                .description("Getting download link...")
                .type(Notification.Type.INFO)
                .loading(true)
                .autoSlideOut(false)
                .build();

        // First, get the actual downloadURL
        return httpClient.getDownloadUrl(apiBaseUrl, release.getId().toString()).thenCompose(url -> {
            // In JAR mode the new jar is written beside the launcher jar, or into the working
            // directory when that path has no parent. Other modes stage the file under
            // rootDir/temp, which is created on demand.
            Path targetFile;
            try {
                if (getUpdateMode() == UpdateMode.JAR) {
                    Path launcherDir = manager.getLauncherJarPath().getParent();
                    targetFile = resolveInside(launcherDir == null ? Path.of("") : launcherDir, release.getFileName());
                } else {
                    Path tempDir = rootDir.resolve("temp");
                    Files.createDirectories(tempDir);
                    targetFile = resolveInside(tempDir, release.getFileName());
                }
            } catch (Exception e) {
                // Path errors, including a rejected file name, become a failed future. This skips
                // the download and goes straight to the exceptionally stage below.
                return CompletableFuture.failedFuture(e);
            }

            return httpClient.downloadFile(url, targetFile, (downloaded, total) -> {
                String progress = String.format("Downloading: %.1f/%.1f MB", downloaded / 1024.0 / 1024.0, total / 1024.0 / 1024.0);
                // Example: 5 MB of 20 MB gives 25. An unknown or zero total shows 0 instead of
                // dividing by zero, and the cap keeps an overshooting count at 100.
                int percentage = total <= 0 ? 0 : Math.min(100, (int) (downloaded * 100.0 / total));
                notification.update()
                        .description(progress)
                        .progress(percentage, 100)
                        .commit();
            });
        }).thenApply(path -> {
            // On a mismatch the file is deleted and the thrown exception moves on to the
            // exceptionally stage, which updates the same notification again.
            if (!httpClient.verifyChecksum(path, release.getChecksum())) {
                notification.update()
                        .description("Checksum verification failed!")
                        .type(Notification.Type.ERROR)
                        .loading(false)
                        .autoSlideOut(true)
                        .commit();
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {}
                throw new RuntimeException("Checksum verification failed");
            }
            
            // The path is recorded before the notification offers the install action, so a click
            // always finds it set.
            this.downloadedUpdatePath = path;
            notification.update()
                    .description("Download complete. Click to install.")
                    .type(Notification.Type.SUCCESS)
                    .loading(false)
                    .action(this::applyUpdate)
                    .commit();
            return path;
        }).exceptionally(ex -> {
            notification.update()
                    .description("Download failed: " + ex.getMessage())
                    .type(Notification.Type.ERROR)
                    .loading(false)
                    .autoSlideOut(true)
                    .commit();
            return null;
        });
    }

    public void applyUpdate() {
        // Both fields are required: one comes from a successful checkForUpdates, the other from a
        // verified download. Calling this without that sequence only shows an error.
        if (downloadedUpdatePath == null || currentUpdate == null) {
            showInstallError("Download The Update Again");
            return;
        }

        UpdateMode mode = getUpdateMode();
        if (mode == UpdateMode.JAR) {
            applyJarUpdate();
        } else if (mode == UpdateMode.JPACKAGE) {
            applyJPackageUpdate();
        } else {
            manager.log("Cannot apply update: Unknown running mode");
            showInstallError("Unsupported Install Mode");
        }
    }

    private void applyJarUpdate() {
        try {
            manager.log("Launching new version: " + downloadedUpdatePath + ". Closing current app...");
            restartApplication(downloadedUpdatePath.toString(), false);
        } catch (Exception e) {
            manager.log("Failed to launch new version: " + e.getMessage());
            e.printStackTrace();
            showInstallError("Failed To Launch Update");
        }
    }

    private void applyJPackageUpdate() {
        try {
            manager.log("Launching installer: " + downloadedUpdatePath);
            restartApplication(downloadedUpdatePath.toString(), true);
        } catch (Exception e) {
            manager.log("Failed to launch JPackage update: " + e.getMessage());
            e.printStackTrace();
            showInstallError("Failed To Launch Installer");
        }
    }

    /**
     * Normalizes the base and the joined name, then rejects any result that leaves the base or
     * equals it. Example: "../x.jar" normalizes outside the directory and throws; "." resolves to
     * the directory itself and also throws.
     */
    private static Path resolveInside(Path base, String fileName) throws IOException {
        Path dir = base.toAbsolutePath().normalize();
        Path target = dir.resolve(fileName).normalize();
        if (!target.startsWith(dir) || target.equals(dir)) {
            throw new IOException("Invalid update file name: " + fileName);
        }
        return target;
    }

    private void showInstallError(String description) {
        new Notification("Update Failed", description, Notification.Type.ERROR);
    }

    /**
     * Installers are run directly. Jars are run with the java binary of the current runtime
     * (java.home/bin/java, plus .exe on Windows) using -jar.
     */
    private void restartApplication(String path, boolean isInstaller) throws IOException {
        List<String> cmd = new ArrayList<>();
        if (isInstaller) {
            cmd.add(path);
        } else {
            String javaPath = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                javaPath += ".exe";
            }
            cmd.add(javaPath);
            cmd.add("-jar");
            cmd.add(path);
        }
        
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // The child process is started without waiting for it, and the exit hands control to it.
        // If start throws, the exit is not reached and the caller shows an error notification.
        pb.start();
        System.exit(0);
    }

    /**
     * Tries three sources in order: the package Implementation-Version of the manager's class, the
     * manifest of the jar that class was loaded from, then the launcher jar's manifest. The first
     * non-blank value wins.
     */
    public String getCurrentVersion() {
        String packageVersion = normalizeVersion(manager.getClass().getPackage().getImplementationVersion());
        if (packageVersion != null) {
            return packageVersion;
        }

        String codeSourceVersion = getCodeSourceVersion();
        if (codeSourceVersion != null) {
            return codeSourceVersion;
        }

        try {
            Path jarPath = manager.getLauncherJarPath();
            String launcherVersion = getJarManifestVersion(jarPath);
            // Falling back to 0.0.0 makes any real remote version count as newer.
            return launcherVersion == null ? "0.0.0" : launcherVersion;
        } catch (Exception ignored) {
            return "0.0.0";
        }
    }

    private String getCodeSourceVersion() {
        try {
            URI uri = manager.getClass().getProtectionDomain().getCodeSource().getLocation().toURI();
            Path path = Path.of(uri);
            // Only a regular .jar file is read. Running from a class directory yields null, so the
            // launcher jar is tried next.
            if (Files.isRegularFile(path) && path.toString().toLowerCase().endsWith(".jar")) {
                return getJarManifestVersion(path);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private String getJarManifestVersion(Path jarPath) {
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Manifest manifest = jar.getManifest();
            if (manifest != null) {
                return normalizeVersion(manifest.getMainAttributes().getValue("Implementation-Version"));
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private String normalizeVersion(String version) {
        if (version == null || version.isBlank()) return null;
        // Trimmed and lowercased, so " V1.2 " becomes "v1.2", which the comparator accepts after
        // dropping the v.
        return version.trim().toLowerCase();
    }

    public UpdateMode getUpdateMode() {
        // A non-blank jpackage.app-path property alone is enough to count as JPACKAGE, before the
        // launcher path is looked at.
        String appPath = System.getProperty("jpackage.app-path");
        if (appPath != null && !appPath.isBlank()) {
            return UpdateMode.JPACKAGE;
        }

        try {
            Path jarPath = manager.getLauncherJarPath();
            // The checks run in order, so a jar inside an app directory counts as JPACKAGE. Any
            // failure reading the launcher path gives UNKNOWN.
            String path = jarPath.toString().toLowerCase();
            
            // Native executable or app directory structure (deployed via jpackage)
            if (path.endsWith(".exe") || path.contains(File.separator + "app" + File.separator)) {
                return UpdateMode.JPACKAGE;
            }
            
            // Running with -jar
            if (path.endsWith(".jar")) {
                return UpdateMode.JAR;
            }
        } catch (Exception ignored) {}

        return UpdateMode.UNKNOWN;
    }

    private String getPlatform() {
        UpdateMode mode = getUpdateMode();
        if (mode == UpdateMode.JAR) {
            // Jar builds run on any OS, so they are requested as one cross-platform artifact.
            return "crossplatform";
        }

        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) return "windows";
        if (os.contains("mac")) return "macos";
        // For example, "Linux" matches "nux". Systems matching none of these fall back to
        // universal.
        if (os.contains("nix") || os.contains("nux") || os.contains("aix")) return "linux";
        return "universal";
    }

    /** The release server: the system property remotely.updates.url, else today's server. */
    private String getApiBaseUrl() {
        return System.getProperty("remotely.updates.url", "https://updates.example/api");
    }

    private String getUpdateChannel() {
        return manager.getConfigManager().getProperties().getProperty("update.channel", "stable");
    }

    private boolean isIgnored(String version) {
        String ignored = manager.getConfigManager().getProperties().getProperty("update.ignoredVersion", "");
        return version.equals(ignored);
    }
    
    /**
     * Replaces any previously ignored version, so only the latest skip applies, and saves the
     * config at once.
     */
    public void ignoreVersion(String version) {
        manager.getConfigManager().getProperties().setProperty("update.ignoredVersion", version);
        manager.getConfigManager().save();
    }
}
