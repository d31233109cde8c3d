package beldavex.rescreen.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Asynchronous HTTP helpers over {@link HttpClient} (redirects followed).
 * <ul>
 * <li>{@code get}/{@code getJson} complete with null on a non-2xx status or any error;</li>
 * <li>downloads complete exceptionally on a non-2xx status or I/O error;</li>
 * <li>image and GIF loaders complete with null when the image cannot be fetched or decoded,
 * and are cached in memory (by URL and size) until {@link #clearImageCaches()}.</li>
 * </ul>
 */
public class HttpUtils {
    private static final String USER_AGENT = "ReScreen/1.0 (Java HttpClient)";
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);
    private static final int IMAGE_CACHE_SIZE = 256;
    private static final int GIF_CACHE_SIZE = 32;
    /** Upper bound on decoded GIF pixels (all frames), about 128 MB of ARGB. */
    private static final long GIF_PIXEL_BUDGET = 32_000_000L;

    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ReScreen-Http");
        thread.setDaemon(true);
        return thread;
    });
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .executor(IO)
            .build();
    private static final Gson GSON = new Gson();

    private static final Map<String, CompletableFuture<BufferedImage>> IMAGE_CACHE = lruMap(IMAGE_CACHE_SIZE);
    private static final Map<String, CompletableFuture<GifDecoder.GifImage>> GIF_CACHE = lruMap(GIF_CACHE_SIZE);
    /** Downloads in flight, so that a GIF preview and the full GIF share one request. */
    private static final Map<String, CompletableFuture<byte[]>> IN_FLIGHT = new LinkedHashMap<>();

    public static CompletableFuture<String> get(String url) {
        HttpRequest request;
        try {
            request = request(url);
        } catch (RuntimeException e) {
            return CompletableFuture.completedFuture(null);
        }
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> isSuccess(response.statusCode()) ? response.body() : null)
                .exceptionally(error -> null);
    }

    public static <T> CompletableFuture<T> getJson(String url, Class<T> type) {
        return get(url).thenApply(body -> {
            if (body == null || body.isBlank()) return null;
            try {
                return GSON.fromJson(body, type);
            } catch (JsonParseException e) {
                System.err.println("Invalid JSON from " + url + ": " + e.getMessage());
                return null;
            }
        });
    }

    public static CompletableFuture<Path> downloadFile(String url, Path target) {
        return downloadFile(url, target, null);
    }

    /**
     * Streams the body into a temporary file beside {@code target} and then moves it into place.
     * {@code progress} receives (bytes done, total bytes or -1 when unknown).
     */
    public static CompletableFuture<Path> downloadFile(String url, Path target, BiConsumer<Long, Long> progress) {
        HttpRequest request;
        try {
            request = request(url);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()).thenApplyAsync(response -> {
            try (InputStream in = response.body()) {
                if (!isSuccess(response.statusCode())) {
                    throw new IOException("HTTP " + response.statusCode() + " for " + url);
                }
                long total = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
                Path destination = target.toAbsolutePath();
                Files.createDirectories(destination.getParent());
                Path temp = Files.createTempFile(destination.getParent(), destination.getFileName().toString(), ".part");
                try {
                    copy(in, temp, total, progress);
                    moveIntoPlace(temp, destination);
                } catch (IOException | RuntimeException e) {
                    Files.deleteIfExists(temp);
                    throw e;
                }
                return target;
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, IO);
    }

    public static CompletableFuture<Void> downloadFileVoid(String url, Path target) {
        return downloadFile(url, target, null).thenApply(path -> null);
    }

    public static CompletableFuture<byte[]> downloadToMemory(String url) {
        HttpRequest request;
        try {
            request = request(url);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).thenApply(response -> {
            if (!isSuccess(response.statusCode())) {
                throw new CompletionException(new IOException("HTTP " + response.statusCode() + " for " + url));
            }
            return response.body();
        });
    }

    public static CompletableFuture<BufferedImage> loadImage(String url) {
        return loadImage(url, -1, -1);
    }

    /** Loads an image, scaled down to fit {@code maxWidth}×{@code maxHeight} when they are positive. */
    public static CompletableFuture<BufferedImage> loadImage(String url, int maxWidth, int maxHeight) {
        return cached(IMAGE_CACHE, "image|" + maxWidth + "x" + maxHeight + "|" + url, () -> fetchShared(url)
                .thenApplyAsync(decoding(bytes -> fit(ImageIO.read(new ByteArrayInputStream(bytes)), maxWidth, maxHeight)), IO));
    }

    public static CompletableFuture<GifDecoder.GifImage> loadGif(String url) {
        return loadGif(url, -1, -1);
    }

    public static CompletableFuture<GifDecoder.GifImage> loadGif(String url, int maxWidth, int maxHeight) {
        return cached(GIF_CACHE, maxWidth + "x" + maxHeight + "|" + url, () -> fetchShared(url)
                .thenApplyAsync(decoding(bytes -> GifDecoder.read(new ByteArrayInputStream(bytes),
                        maxWidth, maxHeight, Integer.MAX_VALUE, GIF_PIXEL_BUDGET)), IO));
    }

    /** The first frame of a GIF, scaled down to fit the given size. */
    public static CompletableFuture<BufferedImage> loadGifPreview(String url, int maxWidth, int maxHeight) {
        return cached(IMAGE_CACHE, "gif-preview|" + maxWidth + "x" + maxHeight + "|" + url, () -> fetchShared(url)
                .thenApplyAsync(decoding(bytes -> {
                    GifDecoder.GifImage gif = GifDecoder.read(new ByteArrayInputStream(bytes), maxWidth, maxHeight, 1, Long.MAX_VALUE);
                    GifDecoder.GifFrame first = gif.getFrame(0);
                    return first != null ? fit(first.image, maxWidth, maxHeight) : null;
                }), IO));
    }

    public static void clearImageCaches() {
        synchronized (IMAGE_CACHE) {
            IMAGE_CACHE.clear();
        }
        synchronized (GIF_CACHE) {
            GIF_CACHE.clear();
        }
    }

    private interface Decoder<R> {
        R decode(byte[] bytes) throws IOException;
    }

    private static <R> Function<byte[], R> decoding(Decoder<R> decoder) {
        return bytes -> {
            try {
                return decoder.decode(bytes);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        };
    }

    /**
     * Returns the cached future for {@code key}, or starts {@code loader}. Errors become a null
     * result, and null results are dropped from the cache so that a later call retries.
     */
    private static <T> CompletableFuture<T> cached(Map<String, CompletableFuture<T>> cache, String key,
                                                   Supplier<CompletableFuture<T>> loader) {
        CompletableFuture<T> future;
        synchronized (cache) {
            future = cache.get(key);
            if (future != null) return future;
            CompletableFuture<T> started;
            try {
                started = loader.get();
            } catch (RuntimeException e) {
                started = CompletableFuture.failedFuture(e);
            }
            future = started.exceptionally(error -> null);
            cache.put(key, future);
        }
        CompletableFuture<T> entry = future;
        future.thenAccept(value -> {
            if (value == null) {
                synchronized (cache) {
                    cache.remove(key, entry);
                }
            }
        });
        return future;
    }

    private static CompletableFuture<byte[]> fetchShared(String url) {
        CompletableFuture<byte[]> future;
        synchronized (IN_FLIGHT) {
            future = IN_FLIGHT.get(url);
            if (future != null) return future;
            future = downloadToMemory(url);
            IN_FLIGHT.put(url, future);
        }
        CompletableFuture<byte[]> entry = future;
        future.whenComplete((bytes, error) -> {
            synchronized (IN_FLIGHT) {
                IN_FLIGHT.remove(url, entry);
            }
        });
        return future;
    }

    private static HttpRequest request(String url) {
        if (url == null || url.isBlank()) throw new IllegalArgumentException("No URL");
        return HttpRequest.newBuilder(URI.create(url.trim()))
                .timeout(REQUEST_TIMEOUT)
                .header("User-Agent", USER_AGENT)
                .GET()
                .build();
    }

    private static boolean isSuccess(int status) {
        return status >= 200 && status < 300;
    }

    private static void copy(InputStream in, Path file, long total, BiConsumer<Long, Long> progress) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        long lastReported = 0;
        try (OutputStream out = Files.newOutputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                if (progress != null && done - lastReported >= 256 * 1024) {
                    progress.accept(done, total);
                    lastReported = done;
                }
            }
        }
        if (progress != null) progress.accept(done, total > 0 ? total : done);
    }

    private static void moveIntoPlace(Path temp, Path destination) throws IOException {
        try {
            Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static BufferedImage fit(BufferedImage image, int maxWidth, int maxHeight) {
        if (image == null) return null;
        double scale = 1.0;
        if (maxWidth > 0) scale = Math.min(scale, (double) maxWidth / image.getWidth());
        if (maxHeight > 0) scale = Math.min(scale, (double) maxHeight / image.getHeight());
        if (scale >= 1.0) return image;
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return scaled;
    }

    private static <V> Map<String, V> lruMap(int maxEntries) {
        return new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
                return size() > maxEntries;
            }
        };
    }
}
