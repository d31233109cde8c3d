/*
 * Runs a singleton queue of browser-driven downloads with at most one active job. enqueue checks
 * its arguments and queues a job. startNext snapshots the matching files in the downloads folder,
 * opens the URL or copies it to the clipboard, shows a cancellable notification and schedules poll
 * on one daemon thread. poll repeats every second until completedDownload finds a stable file, the
 * timeout passes, the future is already done or an error occurs. finish then settles the future,
 * updates the notification, runs onDone on an IO executor and starts the next job. queue and
 * current are guarded by the instance lock, and all UI work goes through ScreenManager's executor.
 */
package beldavex.rebase.ui.widgets;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.util.BrowserUtils;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.Notification;

/**
 * Downloads that only a browser can fetch (e.g. CurseForge files closed to third-party downloads).
 * Jobs run one at a time: the URL opens in the browser, the user's download folder is watched until
 * {@code expectedFilename} (or a browser's {@code name (N).ext} variant) appears complete, and the file is moved
 * to its destination. A job fails when nothing arrives within {@link #TIMEOUT_MS}, or when cancelled from its notification.
 */
public final class ExternalDownloadCenter {
    /**
     * Measured from the job's start, not from the last progress: a download still growing after
     * ten minutes fails too.
     */
    static final long TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);
    private static final long POLL_MS = 1000L;
    /**
     * A file is treated as unfinished while a sibling with its name plus one of these suffixes
     * exists.
     */
    private static final List<String> PARTIAL_SUFFIXES = List.of(".crdownload", ".part", ".download", ".partial", ".opdownload");
    private static final ExternalDownloadCenter INSTANCE = new ExternalDownloadCenter();

    private final ArrayDeque<Job> queue = new ArrayDeque<>();
    /**
     * A single thread, so polls never run at the same time; it is a daemon, so it does not keep
     * the JVM alive.
     */
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ExternalDownloadCenter");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The active job; null when idle, which lets enqueue start a job directly. Read and written
     * under the instance lock.
     */
    private Job current;

    private static final class Job {
        final String label;
        final String url;
        final String expectedFilename;
        final Path destination;
        final Runnable onDone;
        final CompletableFuture<Void> future = new CompletableFuture<>();
        /**
         * Size of each candidate at the previous poll; a file is accepted only after two equal
         * readings.
         */
        final Map<Path, Long> lastSizes = new HashMap<>();
        /**
         * Modification times taken before the browser opens; it stays empty if listing failed, and
         * then every matching file counts as new.
         */
        Map<Path, Long> before = Map.of();
        Path downloadsDir;
        long startedAt;
        Notification notification;

        Job(String label, String url, String expectedFilename, Path destination, Runnable onDone) {
            this.label = label;
            this.url = url;
            this.expectedFilename = expectedFilename;
            this.destination = destination;
            this.onDone = onDone;
        }
    }

    private ExternalDownloadCenter() {
    }

    public static ExternalDownloadCenter getInstance() {
        return INSTANCE;
    }

    /** Queues a browser download; the future completes once the file is at {@code destination}, after which onDone (nullable) runs. */
    public synchronized CompletableFuture<Void> enqueue(ReScreen parent, String label, String url, String expectedFilename, Path destination, Runnable onDone) {
        if (url == null || url.isBlank() || expectedFilename == null || expectedFilename.isBlank() || destination == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Download needs a url, a file name and a destination"));
        }
        // Keeps only the part after the last '/' or '\': "mods/a.jar" becomes "a.jar", while
        // "mods/" leaves a blank name and fails below.
        String fileName = expectedFilename.substring(Math.max(expectedFilename.lastIndexOf('/'), expectedFilename.lastIndexOf('\\')) + 1);
        if (fileName.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("No file name in " + expectedFilename));
        }
        Job job = new Job(label == null || label.isBlank() ? fileName : label, url, fileName, destination, onDone);
        queue.add(job);
        // An idle center starts the job at once; otherwise the user sees the queue length, which
        // includes this job.
        if (current == null) {
            startNext();
        } else {
            ui(() -> new Notification("Download Queued", job.label + " (" + queue.size() + " Waiting)", Notification.Type.INFO));
        }
        return job.future;
    }

    private synchronized void startNext() {
        // poll() returns null on an empty queue, which marks the center idle again.
        current = queue.poll();
        if (current == null) return;
        Job job = current;
        job.downloadsDir = downloadsDir();
        job.startedAt = System.currentTimeMillis();
        try {
            // The snapshot lets completedDownload skip copies that were already there with an
            // unchanged modification time.
            job.before = matchingFiles(job.downloadsDir, job.expectedFilename);
        } catch (IOException e) {
            RebaseLogger.log("Could not list " + job.downloadsDir + ": " + e.getMessage());
        }
        // The browser opens on the calling thread; the result is captured for the UI task.
        boolean opened = BrowserUtils.openBrowser(job.url);
        ui(() -> {
            // When no browser could open, the link goes to the clipboard so the user can open it
            // by hand.
            if (!opened) FileUtils.setClipboard(job.url);
            job.notification = new Notification.Builder()
                    .message("Browser Download: " + job.label)
                    .description(waitingText(job, opened ? "Save " + job.expectedFilename : "Link Copied, Open It In A Browser"))
                    .type(Notification.Type.INFO)
                    .action(() -> job.future.completeExceptionally(new CancellationException("Download cancelled")))
                    .loading(true)
                    .autoSlideOut(false)
                    .build();
        });
        // The first check comes one second after the browser opens.
        poller.schedule(() -> poll(job), POLL_MS, TimeUnit.MILLISECONDS);
    }

    private void poll(Job job) {
        // The future can be completed from outside, by the notification's cancel action or by
        // whoever holds the future enqueue returned; finish reads that outcome.
        if (job.future.isDone()) {
            finish(job, null);
            return;
        }
        try {
            Path found = completedDownload(job.downloadsDir, job.expectedFilename, job.before, job.lastSizes);
            if (found != null) {
                // toAbsolutePath gives a bare relative file name a parent directory to create.
                Files.createDirectories(job.destination.toAbsolutePath().getParent());
                // Overwrites an existing destination; NIO copies and deletes when the folders are
                // on different file stores.
                Files.move(found, job.destination, StandardCopyOption.REPLACE_EXISTING);
                finish(job, null);
                return;
            }
            // Checked only after no finished file was found, so a file that turns up on the last
            // poll still succeeds.
            if (System.currentTimeMillis() - job.startedAt > TIMEOUT_MS) {
                // With the ten-minute limit, 600000 / 60000 puts "10 minutes" in the message.
                finish(job, new TimeoutException("No " + job.expectedFilename + " in " + job.downloadsDir + " after " + TIMEOUT_MS / 60000 + " minutes"));
                return;
            }
            // Progress comes from the partial file next to the exact expected name only, not from
            // "(N)" copies.
            Long partial = partialSize(job.downloadsDir, job.expectedFilename);
            if (partial != null) {
                String text = waitingText(job, "Downloading " + formatSize(partial));
                ui(() -> { if (job.notification != null) job.notification.update().description(text).commit(); });
            }
        } catch (IOException | RuntimeException e) {
            finish(job, e);
            return;
        }
        // Rescheduling happens only on the still-waiting path; every other path has already called
        // finish.
        poller.schedule(() -> poll(job), POLL_MS, TimeUnit.MILLISECONDS);
    }

    private void finish(Job job, Throwable error) {
        // complete(null) returns false when the future was already done, for example cancelled
        // between polls, so completed is false and the real outcome is read below.
        boolean completed = error == null && job.future.complete(null);
        // completeExceptionally does nothing on a done future, so an earlier cancellation or
        // result wins over this error.
        if (error != null) job.future.completeExceptionally(error);
        // join rethrows a stored CancellationException as it is and wraps other causes in
        // CompletionException; failureOf unwraps both to the original.
        Throwable cause = completed ? null : failureOf(job.future);
        boolean cancelled = cause instanceof CancellationException;
        String reason = cause == null || cause.getMessage() == null ? "Unknown Error" : cause.getMessage();
        ui(() -> {
            // Without a notification there is nothing to update.
            if (job.notification == null) return;
            if (completed) {
                job.notification.update().message("Download Complete").description(job.destination.getFileName().toString())
                        .type(Notification.Type.SUCCESS).action(null).loading(false).autoSlideOut(true).commit();
            } else {
                job.notification.update().message(cancelled ? "Download Cancelled" : "Download Failed")
                        .description(cancelled ? job.label : reason)
                        .type(cancelled ? Notification.Type.WARN : Notification.Type.ERROR).action(null).loading(false).autoSlideOut(true).commit();
            }
        });
        if (completed && job.onDone != null) {
            // onDone runs only after success, off the poller thread, so slow work does not delay
            // the next job's polls; its exceptions are logged.
            beldavex.rebase.util.Executors.IO.execute(() -> {
                try {
                    job.onDone.run();
                } catch (RuntimeException e) {
                    RebaseLogger.log("Download follow-up failed for " + job.label + ": " + e.getMessage());
                }
            });
        }
        // Only the active job advances the queue.
        synchronized (this) {
            if (current == job) startNext();
        }
    }

    /**
     * A finished browser download of {@code expectedFilename} in {@code dir}: the exact name or a {@code name (N).ext}
     * copy that is new or changed compared with {@code before} (modification times), non-empty, without a partial
     * sibling, and the same size as at the previous poll (sizes are remembered in {@code lastSizes}). Null while there is none.
     */
    static Path completedDownload(Path dir, String expectedFilename, Map<Path, Long> before, Map<Path, Long> lastSizes) throws IOException {
        for (Map.Entry<Path, Long> candidate : matchingFiles(dir, expectedFilename).entrySet()) {
            Path file = candidate.getKey();
            // An unchanged modification time means the file predates the job; a file missing from
            // the snapshot gets null and passes.
            if (candidate.getValue().equals(before.get(file))) continue;
            String name = file.getFileName().toString();
            // For "a.jar", a sibling such as "a.jar.part" means the browser is still writing.
            if (PARTIAL_SUFFIXES.stream().anyMatch(s -> Files.exists(file.resolveSibling(name + s)))) continue;
            long size = Files.size(file);
            // put returns the size from the previous poll, so the first sighting only records it.
            // A file read at 4096 bytes and again at 4096 bytes is returned on the second poll.
            Long previous = lastSizes.put(file, size);
            // A zero-size file is never accepted, even when it stays stable.
            if (size > 0 && previous != null && previous == size) return file;
        }
        return null;
    }

    /** The regular files in dir whose names match the expected one, with their modification times. */
    static Map<Path, Long> matchingFiles(Path dir, String expectedFilename) throws IOException {
        Map<Path, Long> out = new HashMap<>();
        // A missing folder gives no candidates, and the job then waits until it times out.
        if (dir == null || !Files.isDirectory(dir)) return out;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path file : files) {
                if (matchesExpected(file.getFileName().toString(), expectedFilename) && Files.isRegularFile(file)) {
                    out.put(file, Files.getLastModifiedTime(file).toMillis());
                }
            }
        }
        return out;
    }

    /**
     * Case-insensitive: either the exact name or the base name, an optional space and "(digits)",
     * then the extension.
     */
    static boolean matchesExpected(String name, String expectedFilename) {
        String lowerName = name.toLowerCase(Locale.ROOT);
        String expected = expectedFilename.toLowerCase(Locale.ROOT);
        if (lowerName.equals(expected)) return true;
        int dot = expected.lastIndexOf('.');
        // dot > 0 means a leading-dot name such as ".config" has no extension and stays whole as
        // the base.
        String base = dot > 0 ? expected.substring(0, dot) : expected;
        String ext = dot > 0 ? expected.substring(dot) : "";
        // For "Mod-1.2.jar", the base is "mod-1.2" and the extension ".jar". "mod-1.2 (3).jar"
        // leaves " (3)" in the middle and matches, "mod-1.2(3).jar" matches too, and
        // "mod-1.2-x.jar" does not.
        return lowerName.startsWith(base) && lowerName.endsWith(ext)
                && lowerName.substring(base.length(), lowerName.length() - ext.length()).matches(" ?\\(\\d+\\)");
    }

    private static Throwable failureOf(CompletableFuture<Void> future) {
        try {
            future.join();
            return null;
        } catch (CompletionException e) {
            return e.getCause() != null ? e.getCause() : e;
        } catch (CancellationException e) {
            return e;
        }
    }

    private static Long partialSize(Path dir, String expectedFilename) throws IOException {
        for (String suffix : PARTIAL_SUFFIXES) {
            // Returns the size of the first partial file found, in the order of PARTIAL_SUFFIXES.
            Path partial = dir.resolve(expectedFilename + suffix);
            if (Files.isRegularFile(partial)) return Files.size(partial);
        }
        return null;
    }

    /** XDG_DOWNLOAD_DIR (from the environment or ~/.config/user-dirs.dirs), else ~/Downloads. */
    static Path downloadsDir() {
        Path home = Path.of(System.getProperty("user.home"));
        String xdg = System.getenv("XDG_DOWNLOAD_DIR");
        Path userDirs = home.resolve(".config").resolve("user-dirs.dirs");
        if ((xdg == null || xdg.isBlank()) && Files.isRegularFile(userDirs)) {
            try {
                for (String line : Files.readAllLines(userDirs)) {
                    // The last matching line wins and its quotes are removed, so "$HOME/Dl" in
                    // quotes becomes home + "/Dl" below.
                    if (line.startsWith("XDG_DOWNLOAD_DIR=")) xdg = line.substring("XDG_DOWNLOAD_DIR=".length()).replace("\"", "");
                }
            } catch (IOException ignored) {
            }
        }
        if (xdg == null || xdg.isBlank()) return home.resolve("Downloads");
        return Path.of(xdg.replace("$HOME", home.toString()));
    }

    /**
     * Takes the lock because the poller thread also calls this; it counts the jobs still queued,
     * not the active one.
     */
    private String waitingText(Job job, String status) {
        int waiting;
        synchronized (this) {
            waiting = queue.size();
        }
        return status + "\nIn " + job.downloadsDir + (waiting > 0 ? "\n" + waiting + " More Queued" : "") + "\nClick To Cancel";
    }

    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // 1536 bytes gives "1.5 KB"; Locale.ROOT keeps the dot as the decimal separator.
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Notifications and the clipboard are touched only through ScreenManager's executor, never
     * directly from the poller thread or the caller's thread.
     */
    private static void ui(Runnable action) {
        ScreenManager.getInstance().execute(action);
    }
}
