/*
 * Caches online resource metadata and fetched files under the launcher's "cache" directory. An
 * in-memory map of OnlineResource entries is loaded from resource_data.json at construction and
 * rewritten whole on every put. Generic string, JSON and image helpers read files, fall back to
 * HTTP, and honour a maximum age. A map of in-flight futures makes concurrent requests for the
 * same cache path share one fetch. A cache file that cannot be read or parsed is renamed aside or
 * deleted so the next call fetches again. Writes go to a temporary file that is then moved over
 * the target.
 */
package beldavex.rebase.cache;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.util.HttpUtils;

public class CacheManager {
    private final Path cacheDir;
    private final Path dataFile;
    private final Path imageCacheDir;
    private final Gson gson = new Gson();
    /**
     * Maps a "json:" or "image:" prefix plus the cache path to the future currently fetching it;
     * each entry is dropped once that future completes.
     */
    private final ConcurrentHashMap<String, CompletableFuture<?>> activeFetches = new ConcurrentHashMap<>();
    /**
     * Each resource is stored under both its raw key and its normalized key, so lookups succeed
     * either way.
     */
    private final Map<String, OnlineResource> dataCache = new ConcurrentHashMap<>();

    /**
     * A failure to create the directories is only logged; construction goes on and still loads the
     * data file.
     */
    public CacheManager(java.nio.file.Path launcherDir) {
        this.cacheDir = launcherDir.resolve("cache");
        this.dataFile = cacheDir.resolve("resource_data.json");
        this.imageCacheDir = cacheDir.resolve("images");

        try {
            Files.createDirectories(cacheDir);
            Files.createDirectories(imageCacheDir);
        } catch (IOException e) {
            RebaseLogger.log("Failed to create cache directory: " + e.getMessage());
        }
        // Loading runs synchronously, so get works as soon as the constructor returns.
        load();
    }

    /**
     * A missing data file starts the cache empty. A corrupt one is quarantined first, and then the
     * cache also starts empty.
     */
    private void load() {
        Type type = new TypeToken<Map<String, OnlineResource>>() {
        }.getType();
        Map<String, OnlineResource> loaded = readCachedJson(dataFile, type);
        if (loaded != null) {
            dataCache.putAll(loaded);
        }
    }

    /**
     * For example, resource_data.json is renamed to resource_data.json.corrupt- followed by the
     * epoch millis. If the rename fails the file is deleted instead, and either failure is only
     * logged.
     */
    private void quarantineCacheFile(Path cachePath) {
        if (!Files.exists(cachePath)) {
            return;
        }
        try {
            Path corruptPath = cachePath.resolveSibling(cachePath.getFileName() + ".corrupt-" + Instant.now().toEpochMilli());
            Files.move(cachePath, corruptPath, StandardCopyOption.REPLACE_EXISTING);
            RebaseLogger.log("Moved corrupted cache file to " + corruptPath);
        } catch (IOException e) {
            RebaseLogger.log("Could not move corrupted cache file " + cachePath + ": " + e.getMessage());
            try {
                Files.deleteIfExists(cachePath);
                RebaseLogger.log("Deleted corrupted cache file " + cachePath);
            } catch (IOException deleteError) {
                RebaseLogger.log("Could not delete corrupted cache file " + cachePath + ": " + deleteError.getMessage());
            }
        }
    }

    /**
     * computeIfAbsent makes a second caller with the same key, arriving while the first fetch is
     * pending, get that same future without running its fetcher again. The entry is removed on
     * success or failure, so a later call starts a fresh fetch. Callers receive the whenComplete
     * stage, which finishes after the removal.
     */
    private <T> CompletableFuture<T> getOrFetch(String key, Supplier<CompletableFuture<T>> fetcher) {
        CompletableFuture<T> future = (CompletableFuture<T>) activeFetches.computeIfAbsent(key, k -> fetcher.get());
        return future.whenComplete((res, err) -> activeFetches.remove(key));
    }

    // --- Basic Cache Methods ---

    public CompletableFuture<String> getCachedString(Path cachePath) {
        // The result is null when the file is missing or unreadable. supplyAsync without an
        // executor runs on the common ForkJoinPool.
        return CompletableFuture.supplyAsync(() -> {
            if (Files.exists(cachePath)) {
                try {
                    return Files.readString(cachePath);
                } catch (IOException | RuntimeException e) {
                    RebaseLogger.log("Failed to read from cache " + cachePath + ": " + e.getMessage());
                    quarantineCacheFile(cachePath);
                }
            }
            return null;
        });
    }

    public <T> CompletableFuture<T> getCachedJson(Path cachePath, Type type) {
        return CompletableFuture.supplyAsync(() -> readCachedJson(cachePath, type));
    }

    /**
     * Returns null for a missing file, and quarantines the file and returns null on a read error
     * or invalid JSON.
     */
    private <T> T readCachedJson(Path cachePath, Type type) {
        if (!Files.exists(cachePath)) {
            return null;
        }
        try {
            String json = Files.readString(cachePath);
            return gson.fromJson(json, type);
        } catch (IOException e) {
            RebaseLogger.log("Failed to read JSON cache file " + cachePath + ": " + e.getMessage());
            quarantineCacheFile(cachePath);
        } catch (RuntimeException e) {
            RebaseLogger.log("Invalid JSON in cache file " + cachePath + ": " + e.getMessage());
            quarantineCacheFile(cachePath);
        }
        return null;
    }

    /**
     * A write failure is only logged, so the returned future still completes normally.
     */
    public CompletableFuture<Void> cacheString(Path cachePath, String content) {
        return CompletableFuture.runAsync(() -> {
            try {
                Files.createDirectories(cachePath.getParent());
                writeStringReplacing(cachePath, content);
            } catch (IOException e) {
                RebaseLogger.log("Failed to write to cache " + cachePath + ": " + e.getMessage());
            }
        });
    }

    // --- High-Level Cache Methods ---

    public <T> CompletableFuture<T> getOrFetchJson(String url, Path cachePath, Duration maxAge, Type type) {
        // The key is built from the cache path, not the URL, so requests for different URLs that
        // target the same file share one fetch.
        String key = "json:" + cachePath;
        return getOrFetch(key, () -> {
            // A missing or expired file triggers a download. A valid one is read, with a fallback
            // download if the read yields null, for example after it was quarantined.
            return isCacheValid(cachePath, maxAge).thenCompose(isValid -> {
                if (!isValid) {
                    return fetchAndCacheJson(url, cachePath, type);
                }
                return getCachedOrFetchJson(url, cachePath, type);
            });
        });
    }

    private <T> CompletableFuture<T> getCachedOrFetchJson(String url, Path cachePath, Type type) {
        CompletableFuture<T> cachedFuture = getCachedJson(cachePath, type);
        return cachedFuture.thenCompose(cached -> {
            if (cached != null) {
                return CompletableFuture.completedFuture(cached);
            }
            return fetchAndCacheJson(url, cachePath, type);
        });
    }

    /**
     * A null or empty body, or invalid JSON, completes with null and writes nothing. Only JSON
     * that parses is cached, and the parsed value is delivered after the write attempt.
     */
    private <T> CompletableFuture<T> fetchAndCacheJson(String url, Path cachePath, Type type) {
        return HttpUtils.get(url).thenCompose(json -> {
            if (json != null && !json.isEmpty()) {
                final T parsed;
                try {
                    parsed = gson.fromJson(json, type);
                } catch (RuntimeException e) {
                    RebaseLogger.log("Invalid JSON from URL " + url + ": " + e.getMessage());
                    return CompletableFuture.completedFuture(null);
                }
                // The raw response text is cached rather than a re-serialized copy of the parsed
                // object.
                return cacheString(cachePath, json).thenApply(v -> parsed);
            }
            return CompletableFuture.completedFuture(null);
        });
    }

    public CompletableFuture<BufferedImage> getOrFetchImage(String url, Path cachePath) {
        String key = "image:" + cachePath;
        return getOrFetch(key, () -> {
            // This read runs on the calling thread inside computeIfAbsent, before any asynchronous
            // work starts.
            if (Files.exists(cachePath)) {
                try (InputStream is = Files.newInputStream(cachePath)) {
                    BufferedImage image = ImageIO.read(is);
                    if (image != null) {
                        return CompletableFuture.completedFuture(image);
                    }
                    RebaseLogger.log("Invalid image in cache file " + cachePath);
                    quarantineCacheFile(cachePath);
                } catch (IOException | RuntimeException e) {
                    RebaseLogger.log("Failed to read cached image " + cachePath + ": " + e.getMessage());
                    quarantineCacheFile(cachePath);
                }
            }

            return HttpUtils.downloadToMemory(url).thenCompose(bytes -> {
                if (bytes != null) {
                    try {
                        Files.createDirectories(cachePath.getParent());
                        // The bytes are written before decoding, so undecodable data lands on disk
                        // and is then quarantined below.
                        Files.write(cachePath, bytes);
                        try (InputStream memoryStream = new ByteArrayInputStream(bytes)) {
                            BufferedImage memoryImage = ImageIO.read(memoryStream);
                            if (memoryImage != null) {
                                return CompletableFuture.completedFuture(memoryImage);
                            }
                            RebaseLogger.log("Invalid image from URL " + url);
                            quarantineCacheFile(cachePath);
                        }
                    } catch (IOException | RuntimeException ex) {
                        // I/O or decode errors fail the future, while null bytes from the download
                        // complete with null.
                        quarantineCacheFile(cachePath);
                        return CompletableFuture.failedFuture(ex);
                    }
                }
                return CompletableFuture.completedFuture(null);
            });
        });
    }

    // --- Utility ---

    public CompletableFuture<Boolean> isCacheValid(Path cachePath, Duration maxAge) {
        // A missing file is invalid, and a null maxAge means the file never expires. The age must
        // be strictly below maxAge: with a 1 hour limit, a file 30 minutes old is valid and one
        // exactly 1 hour old is not. An error reading the timestamp counts as invalid.
        return CompletableFuture.supplyAsync(() -> {
            if (!Files.exists(cachePath)) return false;
            if (maxAge == null) return true;
            try {
                Instant lastModified = Files.getLastModifiedTime(cachePath).toInstant();
                return Duration.between(lastModified, Instant.now()).compareTo(maxAge) < 0;
            } catch (IOException e) {
                return false;
            }
        });
    }

    public Path getCacheDir() {
        return cacheDir;
    }

    private String getKey(String providerName, String projectId) {
        return providerName + ":" + projectId;
    }

    /**
     * Trims and lower-cases both parts with the root locale and turns null into an empty part, so
     * " Prov " and "AbC" give "prov:abc".
     */
    private String getNormalizedKey(String providerName, String projectId) {
        String normalizedProvider = providerName == null ? "" : providerName.trim().toLowerCase(Locale.ROOT);
        String normalizedProject = projectId == null ? "" : projectId.trim().toLowerCase(Locale.ROOT);
        return normalizedProvider + ":" + normalizedProject;
    }

    /**
     * Lookup tries the exact key, then the normalized key, then the first entry whose lower-cased
     * key ends with ":" plus the normalized project id, whatever its provider. ConcurrentHashMap
     * iteration order is unspecified, so if several providers hold that project id, any one of
     * them may be returned.
     */
    public OnlineResource get(String providerName, String projectId) {
        OnlineResource direct = dataCache.get(getKey(providerName, projectId));
        if (direct != null) {
            return direct;
        }
        OnlineResource normalized = dataCache.get(getNormalizedKey(providerName, projectId));
        if (normalized != null) {
            return normalized;
        }
        if (projectId == null) {
            return null;
        }
        String projectSuffix = ":" + projectId.trim().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, OnlineResource> entry : dataCache.entrySet()) {
            String key = entry.getKey();
            if (key != null && key.toLowerCase(Locale.ROOT).endsWith(projectSuffix)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Both keys are stored and then the whole map is saved synchronously before the icon download
     * starts.
     */
    public void put(String providerName, String projectId, OnlineResource resource) {
        dataCache.put(getKey(providerName, projectId), resource);
        dataCache.put(getNormalizedKey(providerName, projectId), resource);
        save();
        if (resource.iconUrl != null && !resource.iconUrl.isEmpty()) {
            cacheIcon(providerName, projectId, resource.iconUrl);
        }
    }

    /**
     * An existing icon file is kept as is. The download runs asynchronously and is not awaited,
     * and a failure is only logged.
     */
    public void cacheIcon(String providerName, String projectId, String iconUrl) {
        Path iconPath = getIconPath(providerName, projectId);
        if (Files.exists(iconPath)) return;
        try {
            Files.createDirectories(iconPath.getParent());
            HttpUtils.downloadFile(iconUrl, iconPath).exceptionally(error -> {
                RebaseLogger.log("Failed to cache icon for " + providerName + ":" + projectId + ": " + error.getMessage());
                return null;
            });
        } catch (IOException e) {
            RebaseLogger.log("Failed to create directory for icon cache: " + e.getMessage());
        }
    }

    public Path getIconPath(String providerName, String projectId) {
        // The provider name and project id are used as given, without normalization, so
        // differently cased names map to different files.
        return imageCacheDir.resolve(providerName).resolve(projectId + ".png");
    }

    /**
     * The whole map is serialized, including both the raw and the normalized key of each resource.
     * A failure is only logged.
     */
    public void save() {
        try {
            String json = gson.toJson(dataCache);
            writeStringReplacing(dataFile, json);
        } catch (IOException e) {
            RebaseLogger.log("Could not save resource data cache: " + e.getMessage());
        }
    }

    private void writeStringReplacing(Path path, String content) throws IOException {
        Files.createDirectories(path.getParent());
        // Writing to a sibling ".tmp" file first means the target is replaced in one move rather
        // than left half-written.
        Path tempPath = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(tempPath, content);
        try {
            Files.move(tempPath, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // This fallback runs when the atomic move throws, for example on a file system that
            // does not support it.
            Files.move(tempPath, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Only builds the path; the directory is not created here.
     */
    public java.nio.file.Path getServersCacheDir() {
        return cacheDir.resolve("servers");
    }
}
