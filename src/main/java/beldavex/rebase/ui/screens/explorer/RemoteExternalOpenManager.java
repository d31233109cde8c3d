/*
 * Opens a file from a remote FileSystemProvider in the local program associated with it,
 * downloading it into a new directory under rebase-remote-open in the system temp directory, and
 * offers to upload it back when the local copy changes. Each remote file has one Session in a
 * static map, keyed by provider metadata plus the remote path. Opening again either reports a
 * download in progress, reopens the downloaded copy, or drops a broken session and starts over.
 * After a download the session records the file's modification time and size. A debounced watcher
 * compares against that record and posts a "Click To Upload" notification, and each upload first
 * refreshes the record so edits made during it prompt again. Cancelling or failing a download
 * removes the session and deletes its directory. Directories not owned by a live session are
 * deleted once they are seven days old.
 */
package beldavex.rebase.ui.screens.explorer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.util.FileTransferProgress;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.Notification;
import beldavex.rescreen.util.WatchServiceManager;

final class RemoteExternalOpenManager {
    /**
     * Parent of one temp directory per opened remote file.
     */
    private static final Path CACHE_ROOT = Paths.get(System.getProperty("java.io.tmpdir"), "rebase-remote-open");
    /**
     * Age, measured from a directory's last modification time, after which cleanupStaleCache
     * deletes it.
     */
    private static final long STALE_AGE_MS = TimeUnit.DAYS.toMillis(7);
    /**
     * Shared by download callbacks, the watcher and notification actions; it holds at most one
     * session per key.
     */
    private static final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();

    private RemoteExternalOpenManager() {}

    static void openRemoteFile(FileSystemProvider provider, Path remotePath) {
        // getFileName is null for a root path such as "/", which names no file to open.
        if (provider == null || remotePath == null || remotePath.getFileName() == null) {
            new Notification("Open Failed", "Invalid Path", Notification.Type.ERROR);
            return;
        }

        // Runs on every open, before the existing-session check, and skips directories of live
        // sessions.
        cleanupStaleCache();

        String key = buildSessionKey(provider, remotePath);
        Session existing = sessions.get(key);
        if (existing != null) {
            // The session exists but its download has not finished, so a second download is not
            // started.
            if (!existing.downloadComplete.get()) {
                new Notification("Already Opening", remotePath.getFileName().toString(), Notification.Type.INFO);
                return;
            }
            // Reopens the earlier local copy without downloading again, so remote changes made
            // since then are not fetched.
            if (Files.exists(existing.localFile)) {
                try {
                    LocalAssociatedFileOpener.open(existing.localFile);
                    return;
                } catch (IOException e) {
                    // If the open fails, the session and its directory are discarded and a fresh
                    // download follows below.
                    cleanupSession(existing, true);
                }
            } else {
                cleanupSession(existing, true);
            }
        }

        try {
            Files.createDirectories(CACHE_ROOT);
            String fileName = remotePath.getFileName().toString();
            // The directory name uses a sanitized prefix plus a random suffix. The file inside
            // keeps its exact remote name, so the associated program sees the real name and
            // extension.
            Path tempDir = Files.createTempDirectory(CACHE_ROOT, sanitize(fileName) + "-");
            Path localFile = tempDir.resolve(fileName);
            Session session = new Session(key, provider, remotePath, tempDir, localFile);
            // If two opens race, the loser calls itself again and then finds the winner's session
            // in the existing-session branch.
            Session race = sessions.putIfAbsent(key, session);
            if (race != null) {
                openRemoteFile(provider, remotePath);
                return;
            }
            // The watcher is registered before the download, but its handler ignores events until
            // downloadComplete is true.
            startWatcher(session);
            startDownload(session);
        } catch (IOException e) {
            new Notification("Open Failed", extractErrorMessage(e), Notification.Type.ERROR);
        }
    }

    private static void startDownload(Session session) {
        FileTransferProgress progress = new FileTransferProgress(0);
        // Clicking the progress notification sets cancelled, which the provider polls through
        // cancelled::get during the transfer.
        Notification progressNotification = new Notification.Builder()
                .message("Opening Remote File")
                .description("Preparing...\nClick To Cancel")
                .type(Notification.Type.INFO)
                .action(session::cancelDownload)
                .loading(true)
                .autoSlideOut(false)
                .build();
        session.notification = progressNotification;

        // Downloads into tempDir, where the file is expected to land at localFile, which is
        // tempDir plus the remote file name.
        session.provider.download(List.of(session.remotePath), session.tempDir, (transferred, total) -> {
            progress.update(transferred, total);
            ScreenManager.getInstance().execute(() -> progressNotification.update()
                    .description(progress.formatProgress() + "\nClick To Cancel")
                    .progress(progress.getPercentage(), 100)
                    .commit());
        }, session.cancelled::get).thenRun(() -> {
            // The transfer can complete normally after a cancel was requested, so the flag is
            // checked again here.
            if (session.cancelled.get()) {
                handleCancelled(session, progressNotification);
                return;
            }
                // The flag is set before the snapshot is taken. The download's own writes then
                // match the snapshot and do not look like user edits when the debounced watcher
                // runs.
                session.downloadComplete.set(true);
                try {
                    session.refreshSnapshot();
                } catch (IOException e) {
                    // A snapshot failure is handled as a failed open, which deletes the session.
                    handleFailure(session, progressNotification, e);
                    return;
                }

            try {
                LocalAssociatedFileOpener.open(session.localFile);
                ScreenManager.getInstance().execute(() -> progressNotification.update()
                        .message("Opened Remote File")
                        .description(session.remotePath.getFileName().toString())
                        .type(Notification.Type.SUCCESS)
                        .action(null)
                        .loading(false)
                        .autoSlideOut(true)
                        .commit());
            } catch (IOException e) {
                // The file stays downloaded and the session is kept, so the user can retry opening
                // it from this notification or by opening the path again.
                ScreenManager.getInstance().execute(() -> progressNotification.update()
                        .message("Downloaded " + extractErrorMessage(e))
                        .description("Click To Open")
                        .type(Notification.Type.INFO)
                        .action(() -> {
                            try {
                                LocalAssociatedFileOpener.open(session.localFile);
                            } catch (IOException ignored) {
                            }
                        })
                        .loading(false)
                        .autoSlideOut(false)
                        .commit());
            }
        }).exceptionally(e -> {
            // The root cause is taken because errors arrive wrapped. A cancellation exception, or
            // a set flag, is reported as a cancel instead of a failure.
            Throwable root = unwrap(e);
            if (root instanceof CancellationException || session.cancelled.get()) {
                handleCancelled(session, progressNotification);
                return null;
            }
            handleFailure(session, progressNotification, root);
            return null;
        });
    }

    private static void startWatcher(Session session) {
        // Events for the directory are batched with an 800 ms debounce before this handler runs.
        WatchServiceManager.getInstance().registerIncrementalWithDebounce(
                session.tempDir,
                events -> {
                    // Skips events caused by the download itself or by an upload in progress.
                    if (!session.downloadComplete.get() || session.uploading.get()) {
                        return;
                    }

                    // Only events for the opened file count, not other files programs may write in
                    // the same directory.
                    boolean relevant = events.stream()
                            .map(WatchServiceManager.FileChangeEvent::path)
                            .anyMatch(path -> Objects.equals(
                                    path.toAbsolutePath().normalize(),
                                    session.localFile.toAbsolutePath().normalize()
                            ));

                    if (!relevant || !Files.exists(session.localFile)) {
                        return;
                    }

                    try {
                        long lastModified = getLastModified(session.localFile);
                        long size = Files.size(session.localFile);
                        // Equal modification time and size against the last snapshot mean no new
                        // content, for example after a repeated event for the same save.
                        if (lastModified == session.lastModified && size == session.lastSize) {
                            return;
                        }

                        session.dirty.set(true);
                        // Each detected change posts its own notification.
                        showUploadNotification(session);
                    } catch (IOException ignored) {
                    }
                },
                800L
        );
    }

    private static void showUploadNotification(Session session) {
        ScreenManager.getInstance().execute(() -> new Notification.Builder()
                .message(session.remotePath.getFileName() + " Was Changed")
                .description("Click To Upload")
                .type(Notification.Type.INFO)
                .action(() -> {
                    // A click during an upload does nothing, so two uploads cannot overlap.
                    if (!session.uploading.get()) {
                        uploadChanges(session);
                    }
                })
                .loading(false)
                .autoSlideOut(false)
                .build());
    }

    /**
     * Both this and handleFailure remove the session and delete its directory, so the next open
     * downloads again.
     */
    private static void handleCancelled(Session session, Notification notification) {
        ScreenManager.getInstance().execute(() -> notification.update()
                .message("Open Cancelled")
                .description(session.remotePath.getFileName().toString())
                .type(Notification.Type.WARN)
                .action(null)
                .loading(false)
                .autoSlideOut(true)
                .commit());
        cleanupSession(session, true);
    }

    private static void handleFailure(Session session, Notification notification, Throwable throwable) {
        ScreenManager.getInstance().execute(() -> notification.update()
                .message("Open Failed")
                .description(extractErrorMessage(throwable))
                .type(Notification.Type.ERROR)
                .action(null)
                .loading(false)
                .autoSlideOut(true)
                .commit());
        cleanupSession(session, true);
    }

    private static void showUploadPrompt(Session session) {
        ScreenManager.getInstance().execute(() -> {
            Screen screen = ScreenManager.getInstance().getCurrentScreen();
            if (screen == null) {
                session.promptVisible.set(false);
                return;
            }

            AtomicReference<PopupWidget> popupRef = new AtomicReference<>();
            PopupWidget.Builder builder = new PopupWidget.Builder("Upload Changes")
                    .size(320, 90)
                    .setResizable(false)
                    .onClose(() -> session.promptVisible.set(false));
            builder.addMarkdown("", "Upload changes to `" + session.remotePath + "`?", 34);

            AnimatedButton uploadButton = new AnimatedButton.Builder()
                    .label("Upload")
                    .size(120, 18)
                    .accentType(ThemeManager.getAccent("nice"))
                    .onClick(() -> {
                        PopupWidget popup = popupRef.get();
                        if (popup != null) {
                            popup.hide();
                        }
                        session.promptVisible.set(false);
                        uploadChanges(session);
                    })
                    .build();

            AnimatedButton closeButton = new AnimatedButton.Builder()
                    .label("Close")
                    .size(120, 18)
                    .accentType(ThemeManager.getDefaultAccent())
                    .onClick(() -> {
                        PopupWidget popup = popupRef.get();
                        if (popup != null) {
                            popup.hide();
                        }
                        session.promptVisible.set(false);
                    })
                    .build();

            builder.addRow("", false, 18, uploadButton, closeButton);

            PopupWidget popup = builder.build();
            popupRef.set(popup);
            screen.addDrawableChild(popup);
            popup.show();
        });
    }

    /**
     * Uploads localFile into the remote parent directory. This relies on the local name matching
     * the remote name so the remote file is replaced.
     */
    private static void uploadChanges(Session session) {
        if (!Files.exists(session.localFile)) {
            new Notification("Upload Failed", "Temp File Missing", Notification.Type.ERROR);
            return;
        }

        Path remoteParent = session.remotePath.getParent();
        // A remote path with no parent, such as a bare "a.txt", is uploaded into "/".
        if (remoteParent == null) {
            remoteParent = Paths.get("/");
        }
        try {
            // Snapshots the content being uploaded so that edits made during the upload can be
            // detected afterwards. If this fails, the older snapshot stays.
            session.refreshSnapshot();
        } catch (IOException ignored) {
        }
        // While set, the watcher ignores events, so the upload's own file reads do not trigger
        // prompts.
        session.uploading.set(true);

        Notification progressNotification = new Notification.Builder()
                .message("Uploading Changes")
                .description("Preparing...")
                .type(Notification.Type.INFO)
                .loading(true)
                .autoSlideOut(false)
                .build();
        session.notification = progressNotification;
        FileTransferProgress progress = new FileTransferProgress(0);

        Path finalRemoteParent = remoteParent;
        session.provider.upload(List.of(session.localFile), finalRemoteParent, (transferred, total) -> {
            progress.update(transferred, total);
            ScreenManager.getInstance().execute(() -> progressNotification.update()
                    .description(progress.formatProgress())
                    .progress(progress.getPercentage(), 100)
                    .commit());
        }).thenRun(() -> {
            // Clears the provider's cached listing of the parent, so later listings show the
            // upload.
            session.provider.invalidateCache(finalRemoteParent);
            session.dirty.set(false);
            session.uploading.set(false);
            try {
                // A difference from the pre-upload snapshot means the file was edited during the
                // upload, so the user is prompted again.
                if (getLastModified(session.localFile) != session.lastModified
                        || Files.size(session.localFile) != session.lastSize) {
                    session.dirty.set(true);
                    showUploadNotification(session);
                }
            } catch (IOException ignored) {
            }
            ScreenManager.getInstance().execute(() -> progressNotification.update()
                    .message("Uploaded Changes")
                    .description(session.remotePath.getFileName() != null
                            ? session.remotePath.getFileName().toString()
                            : session.remotePath.toString())
                    .type(Notification.Type.SUCCESS)
                    .loading(false)
                    .autoSlideOut(true)
                    .commit());
        }).exceptionally(e -> {
            // The snapshot was already refreshed, so the watcher will not flag this same content
            // again; this notification's retry action is how to resend it.
            session.uploading.set(false);
            ScreenManager.getInstance().execute(() -> progressNotification.update()
                    .message("Upload Failed")
                    .description(extractErrorMessage(e) + "\nClick To Retry")
                    .type(Notification.Type.ERROR)
                    .action(() -> uploadChanges(session))
                    .loading(false)
                    .autoSlideOut(false)
                    .commit());
            return null;
        });
    }

    /**
     * Removes the session from the map and stops watching its directory. With deleteTempDir it
     * also deletes the downloaded copy.
     */
    private static void cleanupSession(Session session, boolean deleteTempDir) {
        sessions.remove(session.key);
        WatchServiceManager.getInstance().unregisterAll(session.tempDir);
        if (deleteTempDir) {
            FileUtils.deleteDirectory(session.tempDir);
        }
    }

    private static void cleanupStaleCache() {
        try {
            if (!Files.exists(CACHE_ROOT)) {
                return;
            }

            long now = System.currentTimeMillis();
            // Directories of live sessions, including downloads still running, are never deleted.
            Set<Path> activeDirs = sessions.values().stream()
                    .map(session -> session.tempDir.toAbsolutePath().normalize())
                    .collect(Collectors.toSet());

            try (Stream<Path> stream = Files.list(CACHE_ROOT)) {
                stream
                        .filter(Files::isDirectory)
                        .forEach(path -> {
                            try {
                                Path normalized = path.toAbsolutePath().normalize();
                                if (activeDirs.contains(normalized)) {
                                    return;
                                }

                                FileTime lastModified = Files.getLastModifiedTime(path);
                                // Uses the directory's own timestamp. For example, one last
                                // modified eight days ago is deleted, and one six days old is
                                // kept.
                                if (now - lastModified.toMillis() >= STALE_AGE_MS) {
                                    FileUtils.deleteDirectory(path);
                                }
                            } catch (IOException ignored) {
                            }
                        });
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Joins provider metadata with "|" and the remote path. A provider with no metadata gives a
     * key like "UNKNOWN|||||/var/log/app.log", so the same path on two such providers shares one
     * session.
     */
    private static String buildSessionKey(FileSystemProvider provider, Path remotePath) {
        String type = Objects.toString(provider.getMetadata("type"), "UNKNOWN");
        String host = Objects.toString(provider.getMetadata("host"), "");
        String hostId = Objects.toString(provider.getMetadata("hostId"), "");
        String serverId = Objects.toString(provider.getMetadata("serverId"), "");
        String user = Objects.toString(provider.getMetadata("user"), "");
        return type + "|" + host + "|" + hostId + "|" + serverId + "|" + user + "|" + remotePath;
    }

    /**
     * Returns -1 for a missing file, the same value Session starts with.
     */
    private static long getLastModified(Path path) throws IOException {
        return Files.exists(path) ? Files.getLastModifiedTime(path).toMillis() : -1L;
    }

    private static String sanitize(String value) {
        // Each character outside ASCII letters, digits, dot, underscore and hyphen becomes one
        // underscore, so "résumé v2.txt" gives "r_sum__v2.txt".
        String sanitized = value.replaceAll("[^a-zA-Z0-9._-]", "_");
        return sanitized.isBlank() ? "remote-file" : sanitized;
    }

    /**
     * Follows the cause chain to its deepest exception, stopping on a self-referencing cause.
     */
    private static Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    private static String extractErrorMessage(Throwable throwable) {
        Throwable root = unwrap(throwable);
        String message = root.getMessage();
        // Falls back to the exception's simple class name when the message is missing or blank.
        return message == null || message.isBlank() ? root.getClass().getSimpleName() : message;
    }

    /**
     * State for one opened remote file, read and written by download callbacks, the watcher and
     * notification actions, so its flags are atomic and the snapshot fields are volatile.
     */
    private static final class Session {
        private final String key;
        private final FileSystemProvider provider;
        private final Path remotePath;
        private final Path tempDir;
        private final Path localFile;
        /**
         * Set by the cancel action and polled by the provider's download.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Once true, the watcher starts comparing events to the snapshot, and a new open reuses
         * the local copy.
         */
        private final AtomicBoolean downloadComplete = new AtomicBoolean(false);
        private final AtomicBoolean dirty = new AtomicBoolean(false);
        private final AtomicBoolean uploading = new AtomicBoolean(false);
        private final AtomicBoolean promptVisible = new AtomicBoolean(false);
        private volatile Notification notification;
        /**
         * Modification time and size of localFile at the last snapshot, both -1 until the first
         * refreshSnapshot.
         */
        private volatile long lastModified = -1L;
        private volatile long lastSize = -1L;

        private Session(String key, FileSystemProvider provider, Path remotePath, Path tempDir, Path localFile) {
            this.key = key;
            this.provider = provider;
            this.remotePath = remotePath;
            this.tempDir = tempDir;
            this.localFile = localFile;
        }

        private void cancelDownload() {
            cancelled.set(true);
        }

        /**
         * Records the current state of localFile, or -1 for both values if the file is missing.
         */
        private void refreshSnapshot() throws IOException {
            this.lastModified = RemoteExternalOpenManager.getLastModified(localFile);
            this.lastSize = Files.exists(localFile) ? Files.size(localFile) : -1L;
        }
    }
}
