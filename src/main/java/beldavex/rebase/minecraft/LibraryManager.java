/*
 * Downloads library jars and their native jars into "libraries" under the launcher directory, and
 * later lists their local paths for launching. downloadLibraries adds each spec's attached native,
 * removes duplicates by path, skips files already present with non-zero size, and runs the
 * remaining downloads in parallel, reporting through ProgressCallback. Each file goes through
 * candidateUrls and downloadFileWithFallback, which try mirror URLs in turn, each up to three
 * times through _downloadFileWithRetry. getLibraryPaths and getNativeLibraryPaths resolve specs
 * against the same directory and return only files that exist.
 */
package beldavex.rebase.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import beldavex.rebase.Rebase;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.util.HttpUtils;

public class LibraryManager {
    private static final String MOJANG_LIBRARIES = "https://libraries.minecraft.net/";
    /**
     * Comma-separated base URLs, used only when the system property read in candidateUrls is
     * unset.
     */
    private static final String DEFAULT_REPOSITORIES = MOJANG_LIBRARIES + ",https://repo1.maven.org/maven2/,https://maven.minecraftforge.net/";
    private final Path librariesDir;
    /**
     * One task per library path, used by downloadLibrary. Entries are never removed, so the first
     * task's result, including false, is reused for that path.
     */
    private final Map<String, CompletableFuture<Boolean>> downloadTasks = new ConcurrentHashMap<>();

    public LibraryManager(Path launcherDir) {
        this.librariesDir = launcherDir.resolve("libraries");
        try {
            // A failure is logged and swallowed, so the instance is still built.
            Files.createDirectories(librariesDir);
        } catch (IOException e) {
            Rebase.get().log("Failed to create library directories: " + e.getMessage());
        }
    }

    public CompletableFuture<Boolean> downloadLibraries(List<LibrarySpec> libraries, ProgressCallback callback) {
        // Resolves true when nothing needs downloading or every download succeeds. A failed
        // library is logged and makes the result false without stopping the others. It blocks a
        // common-pool thread on join() until all downloads finish.
        return CompletableFuture.supplyAsync(() -> {
            // Collect all unique libraries and their natives
            Collection<LibrarySpec> allSpecs = libraries.stream()
                    .flatMap(library -> {
                        List<LibrarySpec> specs = new ArrayList<>();
                        specs.add(library);
                        if (library.getNativeLibrary() != null) {
                            specs.add(library.getNativeLibrary());
                        }
                        return specs.stream();
                    })
                    .filter(library -> library.getPath() != null)
                    .collect(Collectors.toMap(
                            LibrarySpec::getPath,
                            library -> library,
                            (a, b) -> a // deduplicate by path
                    ))
                    .values();

            List<LibrarySpec> toDownload = new ArrayList<>();
            for (LibrarySpec lib : allSpecs) {
                if (lib.isNative() && lib.getPath() == null) continue;
                Path libPath = librariesDir.resolve(lib.getPath());
                try {
                    // A zero-length file counts as missing. An IOException while checking also
                    // queues the file.
                    if (!Files.exists(libPath) || Files.size(libPath) == 0) {
                        toDownload.add(lib);
                    }
                } catch (IOException e) {
                    toDownload.add(lib);
                }
            }

            if (toDownload.isEmpty()) {
                if (callback != null) {
                    callback.updateProgress("Libraries up to date", 100);
                }
                return true;
            }

            List<CompletableFuture<Void>> downloads = new ArrayList<>();
            int total = toDownload.size();
            AtomicInteger completed = new AtomicInteger(0);
            AtomicBoolean failed = new AtomicBoolean();

            for (LibrarySpec lib : toDownload) {
                Path libPath = librariesDir.resolve(lib.getPath());
                // Single-element arrays let the lambda keep per-file state. Speed is measured
                // between consecutive progress reports.
                long[] lastBytes = {0};
                long[] lastTime = {System.nanoTime()};

                CompletableFuture<Void> downloadFuture = downloadFileWithFallback(
                        lib.getUrl(),
                        libPath,
                        (downloaded, totalBytes) -> {
                            // -1 when the total size is unknown.
                            int filePercent = (totalBytes > 0) ? (int) (downloaded * 100 / totalBytes) : -1;
                            long now = System.nanoTime();
                            long deltaBytes = downloaded - lastBytes[0];
                            double deltaSec = (now - lastTime[0]) / 1_000_000_000.0;
                            double speedMBs = (deltaSec > 0) ? (deltaBytes / (1024.0 * 1024.0) / deltaSec) : 0;
                            lastBytes[0] = downloaded;
                            lastTime[0] = now;

                            if (callback != null) {
                                // Example: with 2 of 8 files done and the reporting file at 50%,
                                // (2 + 0.5) / 8 = 0.3125, shown as 31. Only the reporting file's
                                // fraction is counted, even when others are in flight.
                                double overall = (completed.get() + (filePercent > 0 ? filePercent / 100.0 : 0)) / total;
                                int overallPercent = (int) (overall * 100);
                                String msg = "Downloading libraries... (" + completed.get() + "/" + total + ") "
                                        + lib.getName() + (filePercent >= 0 ? " " + filePercent + "%" : "")
                                        + " @ " + String.format("%.1f", speedMBs) + " MB/s";
                                callback.updateProgress(msg, overallPercent);
                            }
                        }
                ).exceptionally(error -> {
                    // exceptionally turns a failure into normal completion, so thenRun still
                    // counts the file and allOf does not fail early.
                    failed.set(true);
                    RebaseLogger.log("Failed to download library " + lib.getName() + " from " + lib.getUrl() + ": " + error.getMessage());
                    return null;
                }).thenRun(() -> {
                    int current = completed.incrementAndGet();
                    if (callback != null) {
                        // Integer division: 3 of 8 gives 37.
                        callback.updateProgress("Downloading libraries... (" + current + "/" + total + ")", (current * 100 / total));
                    }
                });
                downloads.add(downloadFuture);
            }
            CompletableFuture.allOf(downloads.toArray(new CompletableFuture[0])).join();
            return !failed.get();
        });
    }

    /**
     * computeIfAbsent makes concurrent requests for the same path share one task. A non-empty
     * existing file returns true without downloading.
     */
    private CompletableFuture<Boolean> downloadLibrary(LibrarySpec library) {
        String key = library.getPath();

        return downloadTasks.computeIfAbsent(key, k -> CompletableFuture.supplyAsync(() -> {
            try {
                Path libPath = librariesDir.resolve(library.getPath());

                if (Files.exists(libPath) && Files.size(libPath) > 0) {
                    return true;
                }

                Files.createDirectories(libPath.getParent());

                return downloadFileWithFallback(library.getUrl(), libPath, null)
                        .thenApply(v -> true)
                        .exceptionally(error -> false)
                        .join();

            } catch (Exception e) {
                Rebase.get().log("Failed to download library " + library.getName() + ": " + e.getMessage());
                return false;
            }
        }));
    }

    /**
     * The URLs to try for a library: one on Mojang's library server is tried on each repository of the setting
     * {@code remotely.libraries.url} (comma-separated base URLs), by default that server, Maven Central and Forge's maven.
     */
    static List<String> candidateUrls(String url) {
        // Null gives no URLs. A URL not under MOJANG_LIBRARIES is tried alone. Otherwise the
        // remaining path is appended to each configured base: for ".../a/b.jar" under the default
        // setting, that gives three URLs ending in "a/b.jar". A missing trailing slash is added,
        // and blank entries are dropped.
        if (url == null) return List.of();
        if (!url.startsWith(MOJANG_LIBRARIES)) return List.of(url);
        String path = url.substring(MOJANG_LIBRARIES.length());
        return Arrays.stream(System.getProperty("remotely.libraries.url", DEFAULT_REPOSITORIES).split(","))
                .map(String::trim).filter(base -> !base.isEmpty())
                .map(base -> (base.endsWith("/") ? base : base + "/") + path).toList();
    }

    private CompletableFuture<Boolean> downloadFileWithFallback(String url, Path dest) {
        List<String> urls = candidateUrls(url);
        // Starts from false so the first URL is tried. Each later URL runs only if the previous
        // one failed, and each gets three attempts. It resolves false when every URL fails or the
        // list is empty, and never completes exceptionally.
        CompletableFuture<Boolean> future = CompletableFuture.completedFuture(false);

        for (String tryUrl : urls) {
            future = future.thenCompose(success -> {
                if (success) return CompletableFuture.completedFuture(true);
                return downloadFile(tryUrl, dest, 3)
                        .thenApply(v -> true)
                        .exceptionally(e -> false);
            });
        }

        return future;
    }

    private CompletableFuture<Void> downloadFileWithFallback(String url, Path dest, BiConsumer<Long, Long> progressCallback) {
        List<String> urls = candidateUrls(url);

        // The seed failure makes the first handle try the first URL. With an empty list, the
        // result fails with this exception. After one URL succeeds, the later stages pass the
        // result through. handle returns a future, and thenCompose(x -> x) flattens it.
        CompletableFuture<Void> future = CompletableFuture.failedFuture(new IOException("All mirrors failed"));

        for (String tryUrl : urls) {
            future = future.handle((res, ex) -> {
                if (ex == null) return CompletableFuture.completedFuture(res);

                var f = new CompletableFuture<Void>();
                _downloadFileWithRetry(tryUrl, dest, 3, 1, f, progressCallback);
                return f;
            }).thenCompose(x -> x);
        }

        return future;
    }

    private CompletableFuture<Void> downloadFile(String url, Path dest, int maxRetries) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        _downloadFileWithRetry(url, dest, maxRetries, 1, future, null);
        return future;
    }

    private void _downloadFileWithRetry(String url, Path dest, int maxRetries, int attempt, CompletableFuture<Void> future, BiConsumer<Long, Long> progressCallback) {
        // Retries at once with no delay. Attempts count from 1, so maxRetries 3 means three
        // requests in total. The future completes with the last error.
        HttpUtils.downloadFile(url, dest, progressCallback).whenComplete((result, ex) -> {
            if (ex == null) {
                future.complete(null);
            } else {
                if (attempt >= maxRetries) {
                    future.completeExceptionally(ex);
                } else {
                    _downloadFileWithRetry(url, dest, maxRetries, attempt + 1, future, progressCallback);
                }
            }
        });
    }

    public List<Path> getLibraryPaths(List<LibrarySpec> libraries) {
        // Skips specs flagged native and files not on disk. Natives attached to a spec are not
        // included, because only the spec itself is mapped.
        return libraries.stream()
                .filter(lib -> !lib.isNative())
                .map(lib -> librariesDir.resolve(lib.getPath()))
                .filter(path -> Files.exists(path))
                .collect(Collectors.toList());
    }

    public List<Path> getNativeLibraryPaths(List<LibrarySpec> libraries) {
        // Collects specs flagged native and natives attached to any spec, removes duplicate paths
        // before resolving, and keeps only files that exist.
        return libraries.stream()
                .flatMap(lib -> {
                    List<LibrarySpec> natives = new ArrayList<>();
                    if (lib.isNative()) natives.add(lib);
                    if (lib.getNativeLibrary() != null) natives.add(lib.getNativeLibrary());
                    return natives.stream();
                })
                .map(LibrarySpec::getPath)
                .distinct()
                .map(librariesDir::resolve)
                .filter(path -> Files.exists(path))
                .collect(Collectors.toList());
    }

    public Path getLibrariesDir() {
        return librariesDir;
    }

    /**
     * downloadLibraries calls this from pool and download threads, not the caller's thread. Its
     * percent values run from 0 to 100.
     */
    public interface ProgressCallback {
        void updateProgress(String message, int percent);
    }
}
