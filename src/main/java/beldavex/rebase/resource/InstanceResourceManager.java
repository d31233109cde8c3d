/*
 * Finds the mod, plugin and pack archives of a game instance and turns each into an
 * InstanceResource with name, version, authors, icon and provider ids. Local instances are scanned
 * on disk; remote instances are listed through the backend's ResourceIndexFeature, one configured
 * directory after another. Both paths share a per-instance SHA-1 cache keyed by path with
 * modification time and size, look up unknown hashes through the resource providers, and then fill
 * each resource from cached project data or from descriptor files inside the archive. Finished
 * lists are kept in resourceCache and every load, change, addition and removal is reported to the
 * ResourceStateManager. Renames done by setEnabled record both names briefly so loadResource
 * ignores the file events they cause.
 */
package beldavex.rebase.resource;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import beldavex.rebase.IRebaseManager;
import beldavex.rebase.Rebase;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.feature.ResourceIndexFeature;
import beldavex.rebase.cache.CacheManager;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.resource.provider.ProviderTemporarilyUnavailableException;
import beldavex.rebase.util.Executors;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.ImageUtils;

/**
 * Local instances are keyed by their path string in resourceCache and by the same path as a Path
 * in hashCaches. Remote indexing also keys hashCaches by the instance path, but the entries inside
 * hold remote paths. Both maps are concurrent because discovery, toggling and file-event handling
 * run on different async threads.
 */
public class InstanceResourceManager {
    /**
     * Finished resource lists per instance path. getResources serves a local instance straight
     * from here until invalidateCache drops the entry. loadResource and handleResourceRemoved
     * never edit a stored list in place: they put a copied and changed list, so a caller still
     * holding the old list does not see it change.
     */
    private final Map<String, List<InstanceResource>> resourceCache = new ConcurrentHashMap<>();
    /**
     * Window in milliseconds during which a path recorded by a rename is treated as caused by this
     * class, not by an outside change.
     */
    private static final long TOGGLE_IGNORE_DURATION_MS = 2000;
    /**
     * Absolute path string mapped to the time of the rename that touched it. Both the old and the
     * new name are stored, so loadResource skips an event for either name.
     */
    private final Map<String, Long> recentToggleOperations = new ConcurrentHashMap<>();
    /**
     * SHA-1 cache per instance directory, loaded lazily from disk the first time it is needed and
     * shared by the local scan, remote indexing and handleResourceRemoved. Keys are forward-slash
     * paths: relative to the instance for local scans, full remote paths for remote indexing. The
     * inner map comes from loadHashCache, which returns a ConcurrentHashMap in every case.
     */
    private final Map<Path, Map<String, HashCacheEntry>> hashCaches = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    /**
     * Fallback icon put on every new resource before any archive, cached or inline icon replaces
     * it. It is loaded once in the constructor.
     */
    private final BufferedImage defaultIcon;
    private final ResourceMetadataManager metadataManager;
    private final ResourceStateManager stateManager;
    private final CacheManager cacheManager;
    private final List<IResourceProvider> resourceProviders;
    private static final String IMPROVED_SCRIPT = "#!/usr/bin/env bash\nset -euo pipefail\nINSTANCE_DIR=\"${1:-}\"\nOUT_PATH=\"${2:-}\"\nif [[ -z \"$INSTANCE_DIR\" || -z \"$OUT_PATH\" ]]; then echo \"Usage: $0 <instance_dir> <out_path>\" >&2; exit 1; fi\nmkdir -p \"$(dirname \"$OUT_PATH\")\"\nTMP=\"${OUT_PATH}.tmp\"\njson_escape() { local s=\"$1\"; s=\"${s//\\\\/\\\\\\\\}\"; s=\"${s//\\\"/\\\\\\\"}\"; s=\"${s//$'\\n'/ }\"; printf '%s' \"$s\"; }\nif command -v sha1sum >/dev/null 2>&1; then HASHER=sha1sum; elif command -v shasum >/dev/null 2>&1; then HASHER=\"shasum -a 1\"; else HASHER=\"\"; fi\nprintf '{\"generatedAt\":%s,\"instancePath\":\"%s\",\"resources\":[' \"$(date +%s)\" \"$(json_escape \"$INSTANCE_DIR\")\" > \"$TMP\"\nFIRST=1\ndeclare -a ARR=(\"mods:MOD\" \"plugins:PLUGIN\" \"resourcepacks:RESOURCE_PACK\" \"shaderpacks:SHADER_PACK\" \"datapacks:DATA_PACK\")\nfor entry in \"${ARR[@]}\"; do IFS=':' read -r rel type <<< \"$entry\"; d=\"$INSTANCE_DIR/$rel\"; if [[ -d \"$d\" ]]; then while IFS= read -r -d '' f; do name=\"$(basename \"$f\")\"; enabled=1; [[ \"$name\" == *.disabled ]] && enabled=0; size=$(stat -c %s \"$f\" 2>/dev/null || stat -f %z \"$f\" 2>/dev/null || echo 0); mtime=$(stat -c %Y \"$f\" 2>/dev/null || stat -f %m \"$f\" 2>/dev/null || echo 0); h=\"\"; if [[ -n \"$HASHER\" ]]; then h=$($HASHER \"$f\" | awk '{print $1}'); fi; pf=\"$(json_escape \"$f\")\"; nm=\"$(json_escape \"$name\")\"; obj=\"{\\\"path\\\":\\\"$pf\\\",\\\"type\\\":\\\"$type\\\",\\\"fileName\\\":\\\"$nm\\\",\\\"hash\\\":\\\"$h\\\",\\\"size\\\":$size,\\\"mtime\\\":$mtime,\\\"enabled\\\":$enabled}\"; if [[ $FIRST -eq 1 ]]; then printf '%s' \"$obj\" >> \"$TMP\"; FIRST=0; else printf ',%s' \"$obj\" >> \"$TMP\"; fi; done < <(find \"$d\" -maxdepth 1 -type f \\( -name \"*.jar\" -o -name \"*.zip\" -o -name \"*.disabled\" \\) -print0 2>/dev/null); fi; done\nprintf ']}' >> \"$TMP\"\nsync\nmv \"$TMP\" \"$OUT_PATH\"\n";

    /**
     * Where the SHA-1 cache is kept. A local instance keeps it at <instance>/.meta/hashes.json. A
     * remote one has no local instance folder, so it gets a file under the cache directory's
     * resource-hashes folder named <type>_<host>_<instanceId>.json. For example, backend type
     * "Ssh", credential host "box 1" and instance id "a/b" give "ssh_box_1_a_b.json".
     */
    private Path getCachePath(Instance instance) {
        // An instance counts as remote when it has a backend config whose type is anything but
        // "LOCAL", ignoring case. A null type also counts as remote and is then named "remote".
        // getResources, setEnabled and deleteInternal repeat this same test.
        boolean isRemote = instance.getBackendConfig() != null && !"LOCAL".equalsIgnoreCase(instance.getBackendConfig().type);
        if (isRemote) {
            String backendType = instance.getBackendConfig().type == null ? "remote" : instance.getBackendConfig().type.toLowerCase(Locale.ROOT);
            Map<String, String> credentials = instance.getBackendConfig().credentials != null ? instance.getBackendConfig().credentials : Collections.emptyMap();
            // The host credential is preferred. When it is missing, the "identifier" credential is
            // used, and then the literal "unknown", so two remote instances can share a host part.
            String host = credentials.getOrDefault("host", credentials.getOrDefault("identifier", "unknown"));
            // Every character other than a letter, digit, dot, underscore or hyphen becomes "_",
            // so host and id cannot add path separators to the file name.
            String safeHost = host.replaceAll("[^a-zA-Z0-9._-]", "_");
            String safeInstanceId = instance.getInstanceId().replaceAll("[^a-zA-Z0-9._-]", "_");
            return cacheManager.getCacheDir().resolve("resource-hashes").resolve(backendType + "_" + safeHost + "_" + safeInstanceId + ".json");
        }
        return Path.of(instance.getPath()).resolve(".meta").resolve("hashes.json");
    }

    /**
     * One archive found by a scan, before any metadata is attached. hash is null when the file
     * could not be read or hashed.
     */
    private record ResourceFile(Path path, ResourceType type, String fileName, boolean enabled, String hash) {}

    public InstanceResourceManager(ResourceMetadataManager metadataManager, CacheManager cacheManager,
                                   List<IResourceProvider> resourceProviders, ResourceStateManager stateManager) {
        this.metadataManager = metadataManager;
        this.cacheManager = cacheManager;
        this.resourceProviders = resourceProviders;
        this.stateManager = stateManager;
        this.defaultIcon = ImageUtils.loadIcon("missing.png");
    }

    /**
     * Runs in two stages. The first scans the directories and collects the hashes that still need
     * provider lookups, on the default async executor. The second waits for those lookups to
     * finish and only then builds the resources, so buildInstanceResource finds the metadata that
     * was just stored. A failure in either stage fails the returned future.
     */
    private CompletableFuture<List<InstanceResource>> discoverResources(Instance instance) {
        return CompletableFuture.supplyAsync(() -> {
            Path instanceDir = Path.of(instance.getPath());
            // The cache is read from disk only on the first scan of this directory. Later scans
            // reuse and extend the same in-memory map.
            Map<String, HashCacheEntry> cache = hashCaches.computeIfAbsent(instanceDir, p -> loadHashCache(instance));
            // Works as a mutable flag that the per-file lambdas in scanDirectory can set. It
            // becomes true only when at least one hash had to be computed.
            AtomicReference<Boolean> cacheDirtyRef = new AtomicReference<>(false);
            List<ResourceFile> resourceFiles = new ArrayList<>();
            // The directories come from ResourceDirectoryResolver as paths relative to the
            // instance. Each one is typed by its name, and a directory that does not exist adds
            // nothing.
            List<String> resourceDirs = ResourceDirectoryResolver.getResourceDirectories(instance);
            for (String relativeDir : resourceDirs) {
                ResourceType type = resolveResourceTypeFromDirectory(relativeDir);
                resourceFiles.addAll(scanDirectory(instanceDir.resolve(relativeDir), type, cache, instanceDir, cacheDirtyRef));
            }
            // The cache file is rewritten only when a hash was computed during this scan. A scan
            // where every file matched its cached modification time and size leaves the file
            // alone.
            if (cacheDirtyRef.get()) {
                saveHashCache(instance, cache);
            }
            // Only distinct, non-null hashes that have neither stored metadata nor an "unknown"
            // mark are sent to the providers. Hashes that earlier lookups resolved, or marked as
            // unresolvable, cost no network call.
            List<String> hashesToLookup = resourceFiles.stream()
                    .map(ResourceFile::hash)
                    .filter(Objects::nonNull)
                    .distinct()
                    .filter(hash -> metadataManager.get(hash) == null && !metadataManager.isUnknown(hash))
                    .collect(Collectors.toList());
            return new DiscoverScanResult(resourceFiles, hashesToLookup);
        }).thenCompose(result -> {
            // When nothing is missing, an already completed future stands in, so the second stage
            // goes straight to building the resources.
            CompletableFuture<Void> metaFuture = result.hashes.isEmpty() ?
                    CompletableFuture.completedFuture(null) : fetchMissingMetadata(result.hashes);
            // Each resource is built on its own, opening its own archive, so the build runs in
            // parallel. Collectors.toList keeps the order of the scanned files in the result.
            return metaFuture.thenApply(v -> result.files.parallelStream()
                    .map(this::buildInstanceResource)
                    .collect(Collectors.toList()));
        });
    }

    /**
     * Sends the load-started notice first, and then exactly one of failed or completed when the
     * future settles, or completed at once on a cache hit. Remote instances skip the resourceCache
     * check and are indexed again on every call. Their result still lands in resourceCache, so
     * getCachedResourcesSync can return it.
     */
    public CompletableFuture<List<InstanceResource>> getResources(Instance instance) {
        stateManager.notifyLoadStarted(instance);
        boolean isRemote = instance.getBackendConfig() != null && !"LOCAL".equalsIgnoreCase(instance.getBackendConfig().type);
        if (isRemote) {
            return getResourcesRemote(instance)
                    .whenComplete((res, ex) -> {
                        if (ex != null) {
                            stateManager.notifyLoadFailed(instance);
                        } else {
                            // The bridge-mod tokens are refreshed from the new list before
                            // listeners hear of completion, so a listener that reads them sees the
                            // current state.
                            instance.updateBridgeModTokens(res);
                            stateManager.notifyLoadCompleted(instance, res);
                        }
                    });
        }
        String instancePathStr = instance.getPath();
        // A local cache hit completes at once. It still sends the completed notice, so the start
        // notice sent above is always balanced.
        if (resourceCache.containsKey(instancePathStr)) {
            List<InstanceResource> cached = resourceCache.get(instancePathStr);
            stateManager.notifyLoadCompleted(instance, cached);
            return CompletableFuture.completedFuture(cached);
        }
        return discoverResources(instance)
                .whenComplete((resources, ex) -> {
                    if (ex != null) {
                        stateManager.notifyLoadFailed(instance);
                    } else {
                        // Only a successful local discovery is cached. After a failure no entry is
                        // stored, so the next call scans again.
                        resourceCache.put(instancePathStr, resources);
                        instance.updateBridgeModTokens(resources);
                        stateManager.notifyLoadCompleted(instance, resources);
                    }
                });
    }

    /**
     * Reads the cache file with Gson as Map<String, HashCacheEntry>. An empty file parses to null
     * and becomes an empty map. Any read or parse error is logged and also gives an empty map, so
     * a damaged file only causes every archive to be hashed again. The result is copied into a
     * ConcurrentHashMap because scans and removals write to it later.
     */
    private Map<String, HashCacheEntry> loadHashCache(Instance instance) {
        Path cacheFile = getCachePath(instance);
        if (Files.exists(cacheFile)) {
            try (FileReader reader = new FileReader(cacheFile.toFile())) {
                Type typeToken = TypeToken.getParameterized(Map.class, String.class, HashCacheEntry.class).getType();
                Map<String, HashCacheEntry> loaded = gson.fromJson(reader, typeToken);
                return new ConcurrentHashMap<>(loaded != null ? loaded : Collections.emptyMap());
            } catch (Exception e) {
                RebaseLogger.log("Could not load hash cache for " + instance.getName() + ": " + e.getMessage());
            }
        }
        return new ConcurrentHashMap<>();
    }

    /**
     * Overwrites the whole cache file with the current map and creates the parent folders first,
     * which the remote cache location may need. IO errors are logged and swallowed, so a failed
     * save never fails a scan or a removal.
     */
    private void saveHashCache(Instance instance, Map<String, HashCacheEntry> cache) {
        Path cacheFile = getCachePath(instance);
        try {
            Files.createDirectories(cacheFile.getParent());
            try (FileWriter writer = new FileWriter(cacheFile.toFile())) {
                gson.toJson(cache, writer);
            }
        } catch (IOException e) {
            RebaseLogger.log("Could not save hash cache for " + instance.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Returns what is cached right now and never starts a load. A null instance or an instance not
     * cached yet gives an empty immutable list.
     */
    public List<InstanceResource> getCachedResourcesSync(Instance instance) {
        if (instance == null) return List.of();
        String k = instance.getPath();
        if (resourceCache.containsKey(k)) {
            return resourceCache.get(k);
        }
        return List.of();
    }

    /**
     * Enabling strips the ".disabled" suffix and disabling appends it. For example, "mods/a.jar"
     * becomes "mods/a.jar.disabled". When the resource is already in the requested state, the
     * method returns a completed future and sends no notice. Remote instances rename through the
     * backend file system; local ones use the single-argument overload.
     */
    public CompletableFuture<Void> setEnabled(Instance instance, InstanceResource resource, boolean enabled) {
        boolean isRemote = instance.getBackendConfig() != null && !"LOCAL".equalsIgnoreCase(instance.getBackendConfig().type);
        if (isRemote) {
            // Remote paths are handled as forward-slash strings, so a path built on a Windows host
            // still names the remote file correctly.
            String src = resource.getPath().toString().replace('\\', '/');
            String dest;
            if (enabled) {
                if (!src.endsWith(".disabled")) return CompletableFuture.completedFuture(null);
                dest = src.substring(0, src.length() - ".disabled".length());
            } else {
                if (src.endsWith(".disabled")) return CompletableFuture.completedFuture(null);
                dest = src + ".disabled";
            }
            Path pSrc = Path.of(src);
            Path pDest = Path.of(dest);
            // Both names are recorded before the rename starts, so a file event that arrives while
            // the rename is running is already suppressed.
            long now = System.currentTimeMillis();
            recentToggleOperations.put(pSrc.toAbsolutePath().toString(), now);
            recentToggleOperations.put(pDest.toAbsolutePath().toString(), now);
            // The resource's enabled flag and path change only after the backend reports success.
            // On failure the error is logged and rethrown wrapped, so the caller's future fails
            // and no modified notice is sent.
            return instance.getBackend().getFileSystem().rename(pSrc, pDest).thenRun(() -> {
                resource.setEnabled(enabled);
                resource.setPath(pDest);
                stateManager.notifyModified(instance, resource);
            }).exceptionally(ex -> {
                RebaseLogger.log("Failed to change resource state: " + resource.getPath());
                throw new CompletionException(ex);
            });
        }
        // The modified notice follows only a successful local rename. A failed move fails the
        // future and skips the notice.
        return setEnabled(resource, enabled).thenRun(() -> stateManager.notifyModified(instance, resource));
    }

    /**
     * Drops the cached list and clears the bridge-mod tokens, so the next getResources scans
     * again. The hash cache is kept, so that scan can still reuse unchanged hashes.
     */
    public void invalidateCache(Instance instance) {
        resourceCache.remove(instance.getPath());
        instance.updateBridgeModTokens(null);
        // Views of the instance's resources read them again (an install, update or removal happened)
        stateManager.notifyUpdated(instance, null);
    }

    /**
     * Plain suffix test, case-sensitive. Remote callers lowercase the name first, and any name
     * ending in ".disabled" counts whatever comes before the suffix.
     */
    private static boolean isResourceFileName(String fileName) {
        return fileName.endsWith(".jar") || fileName.endsWith(".zip") || fileName.endsWith(".disabled");
    }

    /**
     * Picks the type from the first folder name found in the path, checked in the order mods,
     * plugins, resourcepacks, shaderpacks, datapacks. For example, "/inst/resourcepacks/x.zip"
     * gives RESOURCE_PACK. A path with none of these names falls back to MOD.
     */
    private ResourceType detectType(Path path, Instance instance) {
        String p = path.toString().replace('\\', '/');
        if (p.contains("/mods/")) return ResourceType.MOD;
        if (p.contains("/plugins/")) return ResourceType.PLUGIN;
        if (p.contains("/resourcepacks/")) return ResourceType.RESOURCE_PACK;
        if (p.contains("/shaderpacks/")) return ResourceType.SHADER_PACK;
        if (p.contains("/datapacks/")) return ResourceType.DATA_PACK;
        return ResourceType.MOD;
    }

    /**
     * Turns one file path into a resource, adds it to the cached list and sends an added notice.
     * Directories, names that are not archives, and paths renamed by setEnabled inside the toggle
     * window give a future holding null.
     */
    public CompletableFuture<InstanceResource> loadResource(Instance instance, Path path) {
        if (Files.isDirectory(path)) {
            return CompletableFuture.completedFuture(null);
        }
        String fileName = path.getFileName().toString();
        if (!isResourceFileName(fileName)) {
            return CompletableFuture.completedFuture(null);
        }
        long now = System.currentTimeMillis();
        // Records older than the window are pruned first, so an old rename cannot hide a later
        // real change. For example, with a rename at t=1000, an event at t=2500 gives a cutoff of
        // 500; the record is kept and the event is ignored. An event at t=3500 gives a cutoff of
        // 1500; the record is removed and the event is processed.
        recentToggleOperations.entrySet().removeIf(e -> e.getValue() < now - TOGGLE_IGNORE_DURATION_MS);
        String pathKey = path.toAbsolutePath().toString();
        // A matching record is used up, so only the first event for that name within the window is
        // ignored.
        if (recentToggleOperations.containsKey(pathKey)) {
            recentToggleOperations.remove(pathKey);
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.supplyAsync(() -> {
            ResourceType type = detectType(path, instance);
            boolean enabled = !fileName.endsWith(".disabled");
            // When hashing fails the hash stays null. The resource is then built from the archive
            // alone, without any metadata lookup.
            String hash = null;
            try {
                hash = FileUtils.calculateSHA1(path);
            } catch (IOException e) {
            }
            ResourceFile rf = new ResourceFile(path, type, fileName, enabled, hash);
            // Uses only metadata that is already stored. No provider lookup is made for a single
            // new file.
            InstanceResource resource = buildInstanceResource(rf);
            String k = instance.getPath();
            // Changes the list only when the instance already has a cached one. A same-named entry
            // is replaced, so a file event for an existing name updates it instead of adding a
            // duplicate.
            resourceCache.computeIfPresent(k, (key, list) -> {
                List<InstanceResource> updated = new ArrayList<>(list);
                updated.removeIf(r -> r.getFileName().equals(fileName));
                updated.add(resource);
                return updated;
            });
            stateManager.notifyAdded(instance, resource);
            return resource;
        });
    }

    /**
     * Renames the file in its own directory on the default async executor. REPLACE_EXISTING
     * overwrites any file already holding the target name. When the file already has the requested
     * suffix state, the future completes without doing anything.
     */
    public CompletableFuture<Void> setEnabled(InstanceResource resource, boolean enabled) {
        return CompletableFuture.runAsync(() -> {
            Path path = resource.getPath();
            String fileName = path.getFileName().toString();
            String newFileName;
            if (enabled) {
                if (!fileName.endsWith(".disabled")) return;
                newFileName = fileName.substring(0, fileName.length() - ".disabled".length());
            } else {
                if (fileName.endsWith(".disabled")) return;
                newFileName = fileName + ".disabled";
            }
            try {
                Path newPath = path.resolveSibling(newFileName);
                long now = System.currentTimeMillis();
                // Recorded before the move, for the same reason as the remote path: the move's own
                // file events must already be suppressed.
                recentToggleOperations.put(path.toAbsolutePath().toString(), now);
                recentToggleOperations.put(newPath.toAbsolutePath().toString(), now);
                Files.move(path, newPath, StandardCopyOption.REPLACE_EXISTING);
                resource.setEnabled(enabled);
                resource.setPath(newPath);
            } catch (IOException e) {
                RebaseLogger.log("Failed to change resource state: " + path);
                // The IO error becomes the cause of the failed future, and the resource's fields
                // stay as they were.
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Local resources go through delete(resource), which trashes the file. Remote resources are
     * deleted through the backend file system, and a failure is logged and rethrown, so
     * delete(instance, resource) skips its cleanup.
     */
    private CompletableFuture<Void> deleteInternal(Instance instance, InstanceResource resource) {
        boolean isRemote = instance.getBackendConfig() != null && !"LOCAL".equalsIgnoreCase(instance.getBackendConfig().type);
        if (!isRemote) {
            return delete(resource);
        }
        return instance.getBackend().getFileSystem().delete(List.of(resource.getPath())).exceptionally(ex -> {
            RebaseLogger.log("Failed to delete resource " + resource.getPath() + ": " + ex.getMessage());
            throw new CompletionException(ex);
        });
    }

    /**
     * Removes the resource from the cached list by file name and forgets its hash. Local scans key
     * the hash cache by path relative to the instance, while remote indexing keys it by full
     * remote path, so both forms are removed. The cache file is rewritten only when one of the two
     * keys was actually present.
     */
    public void handleResourceRemoved(Instance instance, InstanceResource resource) {
        String k = instance.getPath();
        resourceCache.computeIfPresent(k, (key, list) -> {
            List<InstanceResource> updated = new ArrayList<>(list);
            updated.removeIf(r -> r.getFileName().equals(resource.getFileName()));
            return updated;
        });
        Map<String, HashCacheEntry> cache = hashCaches.get(Path.of(instance.getPath()));
        if (cache != null) {
            Path instanceRoot = Path.of(instance.getPath());
            Path resourcePath = resource.getPath();
            String normalizedResourcePath = resourcePath.toString().replace('\\', '/');
            String relativePath;
            try {
                // Path.relativize throws when the two paths cannot be related, for example when
                // one is absolute and the other is not. The full normalized path is then used as
                // the relative key too.
                relativePath = instanceRoot.relativize(resourcePath).toString().replace('\\', '/');
            } catch (Exception ignored) {
                relativePath = normalizedResourcePath;
            }
            boolean removed = cache.remove(relativePath) != null;
            removed = cache.remove(normalizedResourcePath) != null || removed;
            if (removed) {
                saveHashCache(instance, cache);
            }
        }
    }

    /**
     * The cached list, the hash cache and the removed notice are updated only after the delete
     * succeeds. A failed delete leaves them untouched.
     */
    public CompletableFuture<Void> delete(Instance instance, InstanceResource resource) {
        return deleteInternal(instance, resource).thenRun(() -> {
            handleResourceRemoved(instance, resource);
            stateManager.notifyRemoved(instance, resource);
        });
    }

    /**
     * Hands the file to FileUtils.trashFiles on the default async executor. This overload changes
     * no caches and sends no notice.
     */
    public CompletableFuture<Void> delete(InstanceResource resource) {
        return CompletableFuture.runAsync(() -> FileUtils.trashFiles(resource.getPath()));
    }

    /**
     * connect() can block on the network, so it runs on the IO executor, and its checked
     * exceptions are wrapped to fail the future. A backend without ResourceIndexFeature gives a
     * failed future holding an IOException that names the backend class.
     */
    private CompletableFuture<List<InstanceResource>> getResourcesRemote(Instance instance) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                ServerBackend backend = instance.getBackend();
                backend.connect();
                return backend;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, Executors.IO).thenCompose(backend -> {
            Optional<ResourceIndexFeature> indexFeature = backend.getFeature(ResourceIndexFeature.class);
            if (indexFeature.isPresent()) {
                // The backend's simple class name in brackets tags every log line of this indexing
                // run.
                return getResourcesViaIndexFeature(instance, indexFeature.get(), "[" + backend.getClass().getSimpleName() + "]");
            }
            return CompletableFuture.failedFuture(new IOException("Remote backend does not provide ResourceIndexFeature: " + backend.getClass().getName()));
        });
    }

    /**
     * Wraps the backend feature in a RemoteIndexCapability, so the generic indexing code can list
     * directories and resolve hashes without knowing the feature's own types.
     */
    private CompletableFuture<List<InstanceResource>> getResourcesViaIndexFeature(Instance instance, ResourceIndexFeature feature, String logPrefix) {
        String instancePath = instance.getPath();
        return indexRemoteResourcesWithCapability(instance, logPrefix, instancePath, new RemoteIndexCapability() {
            @Override
            public CompletableFuture<List<RemoteIndexedFile>> list(String relativeDir) {
                // Lists a single directory per call. A null listing counts as empty, and each
                // entry is copied field by field into a RemoteIndexedFile.
                return feature.listResourceEntries(instancePath, List.of(relativeDir))
                        .thenApply(listed -> {
                            if (listed == null) return List.of();
                            return listed.stream()
                                    .map(x -> new RemoteIndexedFile(
                                            x.directoryPath(),
                                            x.fileName(),
                                            x.size(),
                                            x.mtime(),
                                            x.enabled(),
                                            x.hash(),
                                            x.murmur2()))
                                    .toList();
                        });
            }

            @Override
            public CompletableFuture<String> resolveHash(RemoteIndexedFile file) {
                return feature.resolveHash(joinRemotePath(file.directoryPath(), file.fileName()));
            }

            @Override
            public CompletableFuture<java.util.Map<String, String>> resolveHashes(List<RemoteIndexedFile> files) {
                if (files == null || files.isEmpty()) {
                    return CompletableFuture.completedFuture(java.util.Map.of());
                }
                List<String> resourcePaths = files.stream()
                        .filter(Objects::nonNull)
                        .map(file -> joinRemotePath(file.directoryPath(), file.fileName()))
                        .distinct()
                        .toList();
                if (resourcePaths.isEmpty()) {
                    return CompletableFuture.completedFuture(java.util.Map.of());
                }
                return feature.resolveHashes(resourcePaths).thenApply(raw -> {
                    if (raw == null || raw.isEmpty()) return java.util.Map.of();
                    java.util.Map<String, String> normalized = new java.util.HashMap<>();
                    for (java.util.Map.Entry<String, String> entry : raw.entrySet()) {
                        String path = entry.getKey();
                        String hash = entry.getValue();
                        if (path == null || path.isBlank() || hash == null || hash.isBlank()) continue;
                        normalized.put(path.replace('\\', '/'), hash);
                    }
                    return normalized;
                });
            }
        });
    }

    /**
     * Asks every provider at once. Each provider gets a copy of the hashes still unresolved when
     * its search starts, and every hash any provider reports is removed from remainingHashes.
     * Details for each hit are fetched and collected, and at the end the metadata is stored in one
     * batch and the leftovers are marked unknown, unless a provider failed.
     */
    private CompletableFuture<Void> fetchMissingMetadata(List<String> hashesToLookup) {
        Set<String> remainingHashes = ConcurrentHashMap.newKeySet();
        remainingHashes.addAll(hashesToLookup);
        Map<String, ResourceMetadata> allMetadata = new ConcurrentHashMap<>();
        AtomicBoolean providerFailure = new AtomicBoolean(false);
        CompletableFuture<?>[] providerFutures = resourceProviders.stream()
                .map(provider -> provider.searchByHashes(new ArrayList<>(remainingHashes))
                        .thenCompose(versionsMap -> {
                            if (versionsMap == null || versionsMap.isEmpty()) {
                                return CompletableFuture.completedFuture(null);
                            }
                            // Hits are removed as soon as a provider reports them, before their
                            // details arrive. A hit whose details turn out empty therefore still
                            // counts as found and is not marked unknown.
                            remainingHashes.removeAll(versionsMap.keySet());
                            List<Map.Entry<String, OnlineResourceVersion>> entries = new ArrayList<>(versionsMap.entrySet());
                            // Detail requests go out in groups of five: the requests in one group
                            // run together, and the next group starts after the whole group
                            // finishes. For example, 12 hits give groups of 5, 5 and 2 run one
                            // after another.
                            int batchSize = 5;
                            CompletableFuture<Void> sequence = CompletableFuture.completedFuture(null);
                            for (int i = 0; i < entries.size(); i += batchSize) {
                                List<Map.Entry<String, OnlineResourceVersion>> batch = entries.subList(i,
                                        Math.min(i + batchSize, entries.size()));
                                // batch is a new local variable on each loop pass, so every
                                // chained lambda keeps its own sublist.
                                sequence = sequence.thenCompose(v -> {
                                    CompletableFuture<?>[] batchFutures = batch.stream()
                                            .map(entry -> {
                                                String hash = entry.getKey();
                                                OnlineResourceVersion version = entry.getValue();
                                                // A version without a project id gets no details and
                                                // no metadata. Its hash was already removed above,
                                                // so it is not marked unknown either.
                                                if (version.projectId == null) {
                                                    return CompletableFuture.<Void>completedFuture(null);
                                                }
                                                return provider.getResourceDetails(version.projectId)
                                                        .thenAccept(details -> {
                                                            if (details != null) {
                                                                // The details go into the cache manager, where
                                                                // buildInstanceResource and
                                                                // mapRemoteIndexToResources read the title, authors
                                                                // and icon path.
                                                                cacheManager.put(provider.getName(), version.projectId, details);
                                                                ResourceMetadata metadata = new ResourceMetadata(
                                                                        provider.getName(), version.projectId, version.id, version.versionNumber);
                                                                // When two providers report the same hash, the entry
                                                                // written last wins.
                                                                allMetadata.put(hash, metadata);
                                                            }
                                                        });
                                            })
                                            .toArray(CompletableFuture[]::new);
                                    return CompletableFuture.allOf(batchFutures);
                                });
                            }
                            return sequence;
                        })
                        .exceptionally(ex -> {
                            providerFailure.set(true);
                            Throwable cause = unwrapCompletionException(ex);
                            String reason = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
                            if (cause instanceof ProviderTemporarilyUnavailableException) {
                                RebaseLogger.log("Metadata lookup from " + provider.getName() + " is temporarily unavailable: " + reason);
                            } else {
                                RebaseLogger.log("Failed to fetch metadata from " + provider.getName() + ": " + reason);
                            }
                            return null;
                        }))
                .toArray(CompletableFuture[]::new);
        // Runs after every provider chain has settled.
        return CompletableFuture.allOf(providerFutures).thenRun(() -> {
            if (!allMetadata.isEmpty()) {
                metadataManager.putAll(allMetadata);
            }
            // Leftover hashes are marked unknown only when no provider failed. After an outage
            // they stay unmarked and are looked up again on the next scan.
            if (!remainingHashes.isEmpty() && !providerFailure.get()) {
                metadataManager.addUnknownHashes(remainingHashes);
            } else if (!remainingHashes.isEmpty()) {
                RebaseLogger.log("Keeping " + remainingHashes.size()
                        + " unresolved resource hash(es) retryable after provider failure");
            }
        });
    }

    /**
     * Peels off CompletionException and ExecutionException layers, stopping at the first cause of
     * another type or at a wrapper that has no cause. The result feeds the instanceof check and
     * the log reason.
     */
    private Throwable unwrapCompletionException(Throwable throwable) {
        Throwable current = throwable;
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Lists a single directory without going into subfolders and keeps only .jar, .zip and
     * .disabled files. A hash is reused only when the cache entry's modification time in
     * milliseconds and its size both match and its hash is not empty. Otherwise the file is hashed
     * and the entry is replaced. A directory that does not exist, or cannot be listed, gives an
     * empty list.
     */
    private List<ResourceFile> scanDirectory(Path dir, ResourceType type, Map<String, HashCacheEntry> cache, Path instanceDir, AtomicReference<Boolean> cacheDirty) {
        if (!Files.isDirectory(dir))
            return Collections.emptyList();
        try (Stream<Path> stream = Files.list(dir)) {
            return stream
                    .filter(path -> {
                        String fileName = path.getFileName().toString();
                        return fileName.endsWith(".jar") || fileName.endsWith(".zip") || fileName.endsWith(".disabled");
                    })
                    .map(path -> {
                        String fileName = path.getFileName().toString();
                        boolean enabled = !fileName.endsWith(".disabled");
                        String fileHash = null;

                        try {
                            // The key is relative to the instance and uses forward slashes, for
                            // example "mods/a.jar", so a cache written on one OS still matches on
                            // another and removal can rebuild the same key.
                            String relativePath = instanceDir.relativize(path).toString().replace('\\', '/');
                            long lastModified = Files.getLastModifiedTime(path).toMillis();
                            long fileSize = Files.size(path);
                            HashCacheEntry entry = cache.get(relativePath);
                            if (entry != null
                                    && entry.lastModified == lastModified
                                    && entry.size == fileSize
                                    && entry.hash != null
                                    && !entry.hash.isEmpty()) {
                                fileHash = entry.hash;
                            } else {
                                fileHash = FileUtils.calculateSHA1(path);
                                cache.put(relativePath, new HashCacheEntry(lastModified, fileSize, fileHash));
                                cacheDirty.set(true);
                            }
                        } catch (IOException readException) {
                            RebaseLogger.log("Could not process resource " + fileName + ": " + readException.getMessage());
                        }

                        return new ResourceFile(path, type, fileName, enabled, fileHash);
                    }).collect(Collectors.toList());
        } catch (IOException e) {
            RebaseLogger.log("Failed to scan " + type.getDisplayName() + " directory: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * One cached hash. Gson reads and writes the three fields by reflection and needs the
     * no-argument constructor. lastModified is in milliseconds for local files; for remote files
     * it holds the mtime value from the listing, in whatever unit the backend reports.
     */
    private static class HashCacheEntry {
        long lastModified;
        long size;
        String hash;

        private HashCacheEntry() {}

        private HashCacheEntry(long lastModified, long size, String hash) {
            this.lastModified = lastModified;
            this.size = size;
            this.hash = hash;
        }
    }

    /**
     * Fills a resource from one of two sources. When the hash has stored metadata and the cache
     * manager holds that project's data, the title, slug (as mod id), description, authors, game
     * versions, version number and cached icon are taken from there. Otherwise the archive's own
     * descriptor is parsed according to the resource type. Provider ids from stored metadata are
     * set even when the project data is missing.
     */
    private InstanceResource buildInstanceResource(ResourceFile resourceFile) {
        InstanceResource resource = new InstanceResource(resourceFile.path, resourceFile.type, resourceFile.fileName, resourceFile.enabled);
        resource.setIcon(defaultIcon);
        resource.setFileHash(resourceFile.hash);
        boolean populatedFromCache = false;
        if (resourceFile.hash != null && !resourceFile.hash.isEmpty()) {
            ResourceMetadata metadata = metadataManager.get(resourceFile.hash);
            if (metadata != null) {
                resource.setProviderName(metadata.providerName);
                resource.setProjectId(metadata.projectId);
                resource.setVersionId(metadata.versionId);
                OnlineResource cachedData = cacheManager.get(metadata.providerName, metadata.projectId);
                if (cachedData != null) {
                    // A null title keeps whatever name the InstanceResource constructor set.
                    resource.setName(cachedData.title != null ? cachedData.title : resource.getName());
                    if (cachedData.slug != null && !cachedData.slug.isBlank())
                        resource.setModId(cachedData.slug);
                    if (cachedData.description != null && !cachedData.description.isEmpty())
                        resource.setDescription(cachedData.description);
                    if (cachedData.authors != null && !cachedData.authors.isEmpty()) {
                        resource.setAuthors(cachedData.authors);
                    } else if (cachedData.getAuthor() != null && !cachedData.getAuthor().isEmpty()) {
                        resource.setAuthors(Collections.singletonList(cachedData.getAuthor()));
                    }
                    if (cachedData.displaySupportedMcVersions != null) {
                        resource.setMinecraftVersions(cachedData.displaySupportedMcVersions);
                    }
                    if (metadata.versionNumber != null && !metadata.versionNumber.isEmpty())
                        resource.setVersion(metadata.versionNumber);
                    Path iconPath = cacheManager.getIconPath(metadata.providerName, metadata.projectId);
                    if (Files.exists(iconPath)) {
                        try (InputStream is = Files.newInputStream(iconPath)) {
                            resource.setIcon(ImageIO.read(is));
                        } catch (IOException e) {
                            RebaseLogger.log("Could not load cached icon for " + resource.getName() + ": " + e.getMessage());
                        }
                    }
                    populatedFromCache = true;
                }
            }
        }
        // Metadata without cached project data counts as not populated, so the archive is still
        // parsed, and the provider ids set above stay in place.
        if (!populatedFromCache) {
            // A file that is not a valid zip makes ZipFile throw an IOException. It is logged, and
            // the resource keeps the default icon and whatever the constructor set.
            try (ZipFile zipFile = new ZipFile(resourceFile.path.toFile())) {
                switch (resourceFile.type) {
                    case MOD -> parseModMetadata(zipFile, resource);
                    case PLUGIN -> parsePluginMetadata(zipFile, resource);
                    case RESOURCE_PACK, SHADER_PACK, DATA_PACK -> parsePackMetadata(zipFile, resource);
                }
            } catch (IOException e) {
                RebaseLogger.log("Error reading zip file " + resourceFile.path + ": " + e.getMessage());
            }
        } else if (resource.getModId() == null) {
            try (ZipFile zipFile = new ZipFile(resourceFile.path.toFile())) {
                extractModId(zipFile, resource);
            } catch (IOException e) {
                RebaseLogger.log("Error reading zip file for modId: " + resourceFile.path + ": " + e.getMessage());
            }
        }
        return resource;
    }

    /**
     * Tries, in order, fabric.mod.json "id", quilt.mod.json "quilt_loader.id", then the "modId" of
     * the first [[mods]] table in META-INF/mods.toml or META-INF/neoforge.mods.toml. The first
     * source that yields an id wins, and errors in one source silently move on to the next.
     */
    private void extractModId(ZipFile zipFile, InstanceResource resource) {
        ZipEntry fabricModJson = zipFile.getEntry("fabric.mod.json");
        if (fabricModJson != null) {
            try (InputStream is = zipFile.getInputStream(fabricModJson)) {
                JsonObject json = gson.fromJson(new InputStreamReader(is), JsonObject.class);
                if (json != null && json.has("id")) {
                    resource.setModId(json.get("id").getAsString());
                    return;
                }
            } catch (Exception e) {}
        }
        ZipEntry quiltModJson = zipFile.getEntry("quilt.mod.json");
        if (quiltModJson != null) {
            try (InputStream is = zipFile.getInputStream(quiltModJson)) {
                JsonObject json = gson.fromJson(new InputStreamReader(is), JsonObject.class);
                if (json != null && json.has("quilt_loader")) {
                    JsonObject loaderObj = json.getAsJsonObject("quilt_loader");
                    if (loaderObj.has("id")) {
                        resource.setModId(loaderObj.get("id").getAsString());
                        return;
                    }
                }
            } catch (Exception e) {}
        }
        ZipEntry tomlEntry = zipFile.getEntry("META-INF/mods.toml");
        if (tomlEntry == null)
            tomlEntry = zipFile.getEntry("META-INF/neoforge.mods.toml");
        if (tomlEntry != null) {
            try (InputStream is = zipFile.getInputStream(tomlEntry);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                boolean inModsSection = false;
                // Line scan, not a full TOML parse. Any header other than [[mods]] closes the mods
                // table. For example, the lines [[mods]] and modId="examplemod" give examplemod.
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("[[mods]]")) {
                        inModsSection = true;
                    } else if (line.startsWith("[[") || line.startsWith("[")) {
                        inModsSection = false;
                    } else if (inModsSection && line.startsWith("modId=")) {
                        String value = line.substring(6).trim();
                        // One pair of matching double or single quotes around the value is
                        // removed.
                        if (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        resource.setModId(value);
                        return;
                    }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Reads plugin.yml, or bungee.yml when it is absent, as plain lines. Only lines that do not
     * start with whitespace and contain a colon are used, and all single and double quotes are
     * removed from the value. "name" sets both the name and the mod id. Parse errors are logged
     * and leave whatever fields were already set.
     */
    private void parsePluginMetadata(ZipFile zipFile, InstanceResource resource) {
        ZipEntry pluginYml = zipFile.getEntry("plugin.yml");
        if (pluginYml == null) {
            pluginYml = zipFile.getEntry("bungee.yml");
        }
        if (pluginYml != null) {
            try (InputStream is = zipFile.getInputStream(pluginYml);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                Map<String, Object> yamlMap = new LinkedHashMap<>();
                reader.lines().forEach(line -> {
                    String[] parts = line.split(":", 2);
                    // Indented lines are skipped, so nested YAML blocks and list items written on
                    // their own lines are not read.
                    if (parts.length == 2 && !line.isEmpty() && !Character.isWhitespace(line.charAt(0))) {
                        String key = parts[0].trim();
                        String value = parts[1].trim().replace("'", "").replace("\"", "");
                        // Both author keys are stored under "authors" as a list. An inline list is
                        // split on commas; for example, "authors: [A, B]" gives ["A", "B"], while
                        // "author: A" gives ["A"].
                        if (key.equals("author") || key.equals("authors")) {
                            List<String> authors = new ArrayList<>();
                            if (value.startsWith("[")) {
                                // The first and last characters are cut off as the brackets before
                                // the text is split on commas.
                                String[] authorArray = value.substring(1, value.length() - 1).split(",");
                                for (String author : authorArray) {
                                    authors.add(author.trim());
                                }
                            } else {
                                authors.add(value);
                            }
                            yamlMap.put("authors", authors);
                        } else {
                            yamlMap.put(key, value);
                        }
                    }
                });
                if (yamlMap.containsKey("name")) {
                    resource.setName((String) yamlMap.get("name"));
                    resource.setModId((String) yamlMap.get("name"));
                }
                if (yamlMap.containsKey("version")) resource.setVersion((String) yamlMap.get("version"));
                if (yamlMap.containsKey("description"))
                    resource.setDescription((String) yamlMap.get("description"));
                if (yamlMap.containsKey("authors")) {
                    resource.setAuthors((List<String>) yamlMap.get("authors"));
                } else if (yamlMap.containsKey("author")) {
                    resource.setAuthors(Collections.singletonList((String) yamlMap.get("author")));
                }
            } catch (Exception e) {
                RebaseLogger.log("Failed to parse plugin.yml for " + resource.getFileName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Checks descriptors in a fixed order: fabric.mod.json, quilt.mod.json, META-INF/mods.toml (or
     * neoforge.mods.toml when that is absent), then mcmod.info. The first descriptor that parses
     * without an exception ends the search. One that throws is logged and the next is tried, so a
     * broken fabric.mod.json can still be covered by a later file.
     */
    private void parseModMetadata(ZipFile zipFile, InstanceResource resource) {
        ZipEntry fabricModJson = zipFile.getEntry("fabric.mod.json");
        if (fabricModJson != null) {
            try (InputStream is = zipFile.getInputStream(fabricModJson)) {
                JsonObject json = gson.fromJson(new InputStreamReader(is), JsonObject.class);
                parseFabricModJson(json, resource, zipFile);
                return;
            } catch (Exception e) {
                RebaseLogger.log("Failed to parse fabric.mod.json for " + resource.getFileName());
            }
        }
        ZipEntry quiltModJson = zipFile.getEntry("quilt.mod.json");
        if (quiltModJson != null) {
            try (InputStream is = zipFile.getInputStream(quiltModJson)) {
                JsonObject json = gson.fromJson(new InputStreamReader(is), JsonObject.class);
                parseQuiltModJson(json, resource, zipFile);
                return;
            } catch (Exception e) {
                RebaseLogger.log("Failed to parse quilt.mod.json for " + resource.getFileName());
            }
        }
        ZipEntry tomlEntry = zipFile.getEntry("META-INF/mods.toml");
        // Used only in the log message, to name which of the two toml files failed.
        String tomlFileName = "mods.toml";
        if (tomlEntry == null) {
            tomlEntry = zipFile.getEntry("META-INF/neoforge.mods.toml");
            tomlFileName = "neoforge.mods.toml";
        }
        if (tomlEntry != null) {
            try (InputStream is = zipFile.getInputStream(tomlEntry)) {
                parseModsToml(is, resource, zipFile);
                return;
            } catch (Exception e) {
                String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                RebaseLogger.log("Failed to parse " + tomlFileName + " for " + resource.getFileName() + ": " + message);
            }
        }
        ZipEntry mcmodEntry = zipFile.getEntry("mcmod.info");
        if (mcmodEntry != null) {
            try (InputStream is = zipFile.getInputStream(mcmodEntry)) {
                JsonObject json = gson.fromJson(new InputStreamReader(is), JsonObject.class);
                parseMcmodInfo(json, resource, zipFile);
            } catch (Exception e) {
                RebaseLogger.log("Failed to parse mcmod.info for " + resource.getFileName());
            }
        }
    }

    /**
     * Reads id, name, version and description as strings. Authors may be plain strings or objects
     * with a "name". The game version comes from depends.minecraft; when either "depends" or that
     * key is missing, it becomes "Any".
     */
    private void parseFabricModJson(JsonObject json, InstanceResource resource, ZipFile zipFile) {
        if (json.has("id")) resource.setModId(json.get("id").getAsString());
        if (json.has("name")) resource.setName(json.get("name").getAsString());
        if (json.has("version")) resource.setVersion(json.get("version").getAsString());
        if (json.has("description"))
            resource.setDescription(json.get("description").getAsString());
        if (json.has("authors")) {
            List<String> authors = new ArrayList<>();
            JsonElement authorsEl = json.get("authors");
            if (authorsEl.isJsonArray()) {
                authorsEl.getAsJsonArray().forEach(el -> {
                    if (el.isJsonObject()) {
                        JsonObject authorObj = el.getAsJsonObject();
                        if (authorObj.has("name"))
                            authors.add(authorObj.get("name").getAsString());
                    } else {
                        authors.add(el.getAsString());
                    }
                });
            } else if (authorsEl.isJsonPrimitive()) {
                authors.add(authorsEl.getAsString());
            }
            resource.setAuthors(authors);
        }
        if (json.has("depends")) {
            JsonObject depends = json.getAsJsonObject("depends");
            if (depends.has("minecraft")) {
                JsonElement mcElement = depends.get("minecraft");
                // A string constraint is stored as is. An array such as ["1.20", "1.21"] is stored
                // as its JSON text.
                resource.setMinecraftVersions(mcElement.isJsonPrimitive() ?
                        mcElement.getAsString() : mcElement.toString());
            } else {
                resource.setMinecraftVersions("Any");
            }
        } else {
            resource.setMinecraftVersions("Any");
        }
        // The icon path from "icon" is tried first. When the archive has no such entry,
        // assets/<id>/icon.png is used as a fallback.
        if (json.has("icon")) {
            String iconPath = json.get("icon").getAsString();
            ZipEntry iconEntry = zipFile.getEntry(iconPath);
            if (iconEntry == null && json.has("id")) {
                iconEntry = zipFile.getEntry("assets/" + json.get("id").getAsString() + "/icon.png");
            }
            if (iconEntry != null) {
                try (InputStream is = zipFile.getInputStream(iconEntry)) {
                    resource.setIcon(ImageIO.read(is));
                } catch (IOException e) {
                    RebaseLogger.log("Could not load icon " + iconPath + " for " + resource.getName());
                }
            }
        }
    }

    /**
     * quilt_loader.id sets both the mod id and the name. The top-level "name" and "version" apply
     * only when those fields are still empty.
     */
    private void parseQuiltModJson(JsonObject json, InstanceResource resource, ZipFile zipFile) {
        if (json.has("quilt_loader")) {
            JsonObject loaderObj = json.getAsJsonObject("quilt_loader");
            if (loaderObj.has("id")) {
                resource.setModId(loaderObj.get("id").getAsString());
                resource.setName(loaderObj.get("id").getAsString());
            }
            if (loaderObj.has("version")) {
                resource.setVersion(loaderObj.get("version").getAsString());
            }
        }
        if (json.has("name") && (resource.getName() == null || resource.getName().isEmpty()))
            resource.setName(json.get("name").getAsString());
        if (json.has("version") && (resource.getVersion() == null || resource.getVersion().isEmpty()))
            resource.setVersion(json.get("version").getAsString());
        if (json.has("description"))
            resource.setDescription(json.get("description").getAsString());
        if (json.has("authors")) {
            List<String> authors = new ArrayList<>();
            JsonElement authorsEl = json.get("authors");
            if (authorsEl.isJsonArray()) {
                authorsEl.getAsJsonArray().forEach(el -> {
                    if (el.isJsonObject()) {
                        JsonObject authorObj = el.getAsJsonObject();
                        if (authorObj.has("name")) {
                            authors.add(authorObj.get("name").getAsString());
                        }
                    } else {
                        authors.add(el.getAsString());
                    }
                });
            } else if (authorsEl.isJsonPrimitive()) {
                authors.add(authorsEl.getAsString());
            }
            // An empty authors array leaves any authors already set unchanged.
            if (!authors.isEmpty())
                resource.setAuthors(authors);
        }
        // Uses the first quilt_loader.depends entry whose id is "minecraft". Its "versions" array
        // is joined with ", ", and a missing or non-array "versions" gives "Any". When no entry
        // names minecraft, the game versions are not set here.
        if (json.has("quilt_loader")) {
            JsonObject loaderObj = json.getAsJsonObject("quilt_loader");
            if (loaderObj.has("depends")) {
                JsonArray depends = loaderObj.getAsJsonArray("depends");
                for (JsonElement depEl : depends) {
                    if (depEl.isJsonObject()) {
                        JsonObject depObj = depEl.getAsJsonObject();
                        if (depObj.has("id") && "minecraft".equals(depObj.get("id").getAsString())) {
                            String[] versions = null;
                            if (depObj.has("versions") && depObj.get("versions").isJsonArray()) {
                                JsonArray versionsArr = depObj.getAsJsonArray("versions");
                                versions = new String[versionsArr.size()];
                                for (int i = 0; i < versionsArr.size(); i++) {
                                    versions[i] = versionsArr.get(i).getAsString();
                                }
                            }
                            if (versions != null && versions.length > 0) {
                                resource.setMinecraftVersions(String.join(", ", versions));
                            } else {
                                resource.setMinecraftVersions("Any");
                            }
                            break;
                        }
                    }
                }
            } else {
                resource.setMinecraftVersions("Any");
            }
        } else {
            resource.setMinecraftVersions("Any");
        }
        // The icon lookup follows the fabric path: the "icon" entry first, then assets/<quilt
        // id>/icon.png.
        if (json.has("icon")) {
            String iconPath = json.get("icon").getAsString();
            ZipEntry iconEntry = zipFile.getEntry(iconPath);
            String modId = null;
            if (json.has("quilt_loader")) {
                JsonObject loaderObj = json.getAsJsonObject("quilt_loader");
                if (loaderObj.has("id")) {
                    modId = loaderObj.get("id").getAsString();
                }
            }
            if (iconEntry == null && modId != null) {
                iconEntry = zipFile.getEntry("assets/" + modId + "/icon.png");
            }
            if (iconEntry != null) {
                try (InputStream is = zipFile.getInputStream(iconEntry)) {
                    resource.setIcon(ImageIO.read(is));
                } catch (IOException e) {
                    RebaseLogger.log("Could not load icon " + iconPath + " for " + resource.getName());
                }
            }
        }
    }

    /**
     * Only the first entry of modList is read. authorList items may be strings or objects with a
     * "name", and a single "author" is used only when authorList is absent. The icon comes from
     * logoFile, and a failed image read is ignored.
     */
    private void parseMcmodInfo(JsonObject json, InstanceResource resource, ZipFile zipFile) {
        if (json.has("modList")) {
            JsonArray modList = json.getAsJsonArray("modList");
            if (!modList.isEmpty()) {
                JsonObject modInfo = modList.get(0).getAsJsonObject();
                if (modInfo.has("modid")) resource.setModId(modInfo.get("modid").getAsString());
                if (modInfo.has("name")) resource.setName(modInfo.get("name").getAsString());
                if (modInfo.has("description"))
                    resource.setDescription(modInfo.get("description").getAsString());
                if (modInfo.has("version")) resource.setVersion(modInfo.get("version").getAsString());
                if (modInfo.has("mcversion")) resource.setMinecraftVersions(modInfo.get("mcversion").getAsString());
                if (modInfo.has("authorList")) {
                    JsonArray authorList = modInfo.getAsJsonArray("authorList");
                    List<String> authors = new ArrayList<>();
                    for (JsonElement authorEl : authorList) {
                        if (authorEl.isJsonObject()) {
                            JsonObject authorObj = authorEl.getAsJsonObject();
                            if (authorObj.has("name"))
                                authors.add(authorObj.get("name").getAsString());
                        } else {
                            authors.add(authorEl.getAsString());
                        }
                    }
                    if (!authors.isEmpty()) resource.setAuthors(authors);
                } else if (modInfo.has("author")) {
                    resource.setAuthors(Collections.singletonList(modInfo.get("author").getAsString()));
                }
                if (modInfo.has("logoFile")) {
                    String logoFile = modInfo.get("logoFile").getAsString();
                    ZipEntry iconEntry = zipFile.getEntry(logoFile);
                    if (iconEntry != null) {
                        try (InputStream is = zipFile.getInputStream(iconEntry)) {
                            resource.setIcon(ImageIO.read(is));
                        } catch (IOException e) {}
                    }
                }
            }
        }
    }

    /**
     * Parses the small subset of TOML that mod descriptors use: # comments, [[name]] table-array
     * headers, key = value pairs with quoted values, and ''' multi-line strings. Keys before the
     * first header go into globalProperties. Each [[name]] header starts a new map, appended to
     * the list kept under that name. From the first [[mods]] table it takes the name, version,
     * authors, description, icon and mod id. The game-version range comes from that mod's
     * dependencies.
     */
    private void parseModsToml(InputStream inputStream, InstanceResource resource, ZipFile zipFile) throws IOException {
        Map<String, String> globalProperties = new LinkedHashMap<>();
        Map<String, List<Map<String, String>>> sectionProperties = new LinkedHashMap<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            Map<String, String> currentObject = globalProperties;
            boolean inMultiline = false;
            String multilineKey = null;
            StringBuilder multilineValue = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#") || line.isEmpty())
                    continue;
                // Inside a ''' string, lines are collected until the closing ''' appears. Lines
                // were trimmed above, so indentation inside the string is lost, and comment-like
                // or empty lines inside it are skipped as well.
                if (inMultiline) {
                    int endIdx = line.indexOf("'''");
                    if (endIdx >= 0) {
                        if (endIdx > 0) {
                            multilineValue.append(line, 0, endIdx);
                        }
                        currentObject.put(multilineKey, multilineValue.toString().trim());
                        inMultiline = false;
                        multilineKey = null;
                        multilineValue.setLength(0);
                    } else {
                        multilineValue.append(line).append(System.lineSeparator());
                    }
                    continue;
                }
                // For example, "[[dependencies.examplemod]]" appends a new map under the key
                // "dependencies.examplemod".
                if (line.startsWith("[[") && line.endsWith("]]")) {
                    String sectionName = line.substring(2, line.length() - 2);
                    currentObject = new LinkedHashMap<>();
                    sectionProperties.computeIfAbsent(sectionName, k -> new ArrayList<>()).add(currentObject);
                } else if (line.contains("=")) {
                    // Splits at the first '=' only, so a value that itself contains '=' stays
                    // whole.
                    String[] parts = line.split("=", 2);
                    String key = parts[0].trim();
                    String value = parts[1].trim();

                    if (value.startsWith("'''")) {
                        // A ''' string that opens and closes on the same line is unwrapped at
                        // once. The length check of at least six keeps ''' alone from counting as
                        // both the opening and the closing quote.
                        if (value.length() >= 6 && value.endsWith("'''")) {
                            value = value.substring(3, value.length() - 3);
                        } else {
                            inMultiline = true;
                            multilineKey = key;
                            multilineValue.setLength(0);
                            // Text on the opening line after ''' becomes the first line of the
                            // multi-line value.
                            String after = value.length() > 3 ? value.substring(3) : "";
                            if (!after.isEmpty()) {
                                multilineValue.append(after).append(System.lineSeparator());
                            }
                            continue;
                        }
                    }
                    // One pair of matching outer quotes is removed; for example, version="1.2"
                    // stores 1.2.
                    if (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    currentObject.put(key, value);
                }
            }
        }
        // Only the first [[mods]] table is used. A descriptor without one leaves the resource
        // unchanged.
        List<Map<String, String>> mods = sectionProperties.get("mods");
        if (mods == null || mods.isEmpty())
            return;
        Map<String, String> modInfo = mods.getFirst();
        if (modInfo.containsKey("displayName")) {
            resource.setName(modInfo.get("displayName"));
        }
        String version = modInfo.get("version");
        // The build placeholder "${file.jarVersion}" is not a real version, so the version already
        // set is kept.
        if (version != null && !version.equals("${file.jarVersion}")) {
            resource.setVersion(version);
        }
        if (modInfo.containsKey("authors")) {
            String authorString = modInfo.get("authors");
            if (authorString != null) {
                // The authors string is stored whole as a single entry, even when it lists several
                // names.
                resource.setAuthors(Collections.singletonList(authorString));
            }
        }
        if (modInfo.containsKey("description")) {
            resource.setDescription(modInfo.get("description"));
        }
        String logoFile = modInfo.get("logoFile");
        if (logoFile != null && !logoFile.isEmpty()) {
            ZipEntry iconEntry = zipFile.getEntry(logoFile);
            if (iconEntry != null) {
                try (InputStream is = zipFile.getInputStream(iconEntry)) {
                    resource.setIcon(ImageIO.read(is));
                } catch (IOException iconException) {}
            }
        }
        String modId = modInfo.get("modId");
        if (modId != null) {
            resource.setModId(modId);
            // Looks only at the dependency tables for this mod id and takes the first entry for
            // minecraft that has a versionRange.
            List<Map<String, String>> dependencies = sectionProperties.get("dependencies." + modId);
            if (dependencies != null) {
                for (Map<String, String> dep : dependencies) {
                    if ("minecraft".equals(dep.get("modId")) && dep.containsKey("versionRange")) {
                        String ivyRange = dep.get("versionRange");
                        resource.setMinecraftVersions(convertIvyRangeToSemverRange(ivyRange));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Turns a Maven-style range into the operator form that VersionUtil understands. For example,
     * "[1.20.1]" gives "1.20.1", "[1.20,1.21)" gives ">=1.20 <1.21", "(,1.19]" gives "<=1.19" and
     * "[1.20,)" gives ">=1.20". Blank input gives "*", and anything not wrapped in brackets or
     * parentheses comes back unchanged.
     */
    private String convertIvyRangeToSemverRange(String ivyRange) {
        if (ivyRange == null || ivyRange.isBlank()) return "*";
        ivyRange = ivyRange.trim();
        if (ivyRange.startsWith("[") && ivyRange.endsWith("]") && !ivyRange.contains(",")) {
            return ivyRange.substring(1, ivyRange.length() - 1);
        }
        if ((ivyRange.startsWith("[") || ivyRange.startsWith("(")) && (ivyRange.endsWith("]") || ivyRange.endsWith(")"))) {
            int commaIndex = ivyRange.indexOf(',');
            // Reached for bracketed text without a comma whose brackets do not match, such as
            // "(1.20]"; it is returned unchanged.
            if (commaIndex == -1) return ivyRange;
            StringBuilder semverRange = new StringBuilder();
            String lower = ivyRange.substring(1, commaIndex).trim();
            String upper = ivyRange.substring(commaIndex + 1, ivyRange.length() - 1).trim();
            if (!lower.isEmpty()) {
                // A square bracket includes its bound and a parenthesis excludes it, which chooses
                // between the >= and > forms and between the <= and < forms.
                semverRange.append(ivyRange.startsWith("[") ? ">=" : ">").append(lower);
            }
            if (!upper.isEmpty()) {
                if (!semverRange.isEmpty()) semverRange.append(" ");
                semverRange.append(ivyRange.endsWith("]") ? "<=" : "<").append(upper);
            }
            return semverRange.toString();
        }
        return ivyRange;
    }

    /**
     * Takes the description from pack.mcmeta and the icon from pack.png. A description that is not
     * a plain string makes getAsString throw, and that error is swallowed, so the description
     * stays unset.
     */
    private void parsePackMetadata(ZipFile zipFile, InstanceResource resource) {
        ZipEntry mcmeta = zipFile.getEntry("pack.mcmeta");
        if (mcmeta != null) {
            try (InputStream is = zipFile.getInputStream(mcmeta)) {
                JsonObject json = gson.fromJson(new InputStreamReader(is), JsonObject.class);
                if (json.has("pack") && json.getAsJsonObject("pack").has("description")) {
                    resource.setDescription(json.getAsJsonObject("pack").get("description").getAsString());
                }
            } catch (Exception e) {}
        }
        ZipEntry packPng = zipFile.getEntry("pack.png");
        if (packPng != null) {
            try (InputStream is = zipFile.getInputStream(packPng)) {
                resource.setIcon(ImageIO.read(is));
            } catch (IOException e) {}
        }
    }

    /**
     * Formats a constraint with no list of known releases. "*" gives "Any", "1.20.*" gives
     * "1.20.x", and null or blank gives "N/A". Any other constraint matches no release and comes
     * back trimmed but otherwise unchanged.
     */
    public static String formatMcVersion(String constraint) {
        return VersionUtil.formatMcVersion(constraint, List.of());
    }

    /**
     * In-memory index of one remote instance, built during indexing. generatedAt is in seconds,
     * and resources gets items appended as each directory finishes.
     */
    private static class RemoteIndex {
        long generatedAt;
        String instancePath;
        List<RemoteItem> resources = new ArrayList<>();
    }

    /**
     * One remote archive. enabled is 1 or 0, and murmur2 is kept for the fingerprint lookup. name,
     * version, authors, description, mcVersions and iconBase64 are optional:
     * mapRemoteIndexToResources applies them only when they are not blank.
     */
    private static class RemoteItem {
        String path;
        String type;
        String fileName;
        String hash;
        Long murmur2;
        long size;
        long mtime;
        int enabled;
        String name;
        String version;
        List<String> authors;
        String description;
        String mcVersions;
        String iconBase64;
    }

    private RemoteIndex readRemoteIndex(Path localIndex) throws IOException {
        String json = Files.readString(localIndex);
        RemoteIndex idx = gson.fromJson(json, RemoteIndex.class);
        if (idx == null) idx = new RemoteIndex();
        if (idx.resources == null) idx.resources = new ArrayList<>();
        return idx;
    }

    /**
     * Indexes one remote instance. Directories are listed one after another, all sharing the
     * instance's hash cache and one RemoteIndex. After that the cache is saved if it changed,
     * missing metadata is fetched, the items are turned into resources, and the fingerprint lookup
     * fills what is still unknown. The result is stored in resourceCache, and any failure along
     * the way is logged and rethrown to the caller.
     */
    private CompletableFuture<List<InstanceResource>> indexRemoteResourcesWithCapability(
            Instance instance,
            String logPrefix,
            String instancePath,
            RemoteIndexCapability capability) {
        RebaseLogger.log(logPrefix + " Starting resource indexing for " + instance.getName());
        List<String> resourceDirs = ResourceDirectoryResolver.getResourceDirectories(instance);
        Map<String, HashCacheEntry> cache = hashCaches.computeIfAbsent(Path.of(instancePath), p -> loadHashCache(instance));
        AtomicReference<Boolean> cacheDirtyRef = new AtomicReference<>(false);
        RemoteIndex index = new RemoteIndex();
        index.generatedAt = System.currentTimeMillis() / 1000;
        index.instancePath = instancePath;

        CompletableFuture<Void> dirChain = CompletableFuture.completedFuture(null);
        for (String dir : resourceDirs) {
            // Each directory's stage starts only after the previous one completes. Only one stage
            // at a time therefore appends to the index's plain ArrayList and writes the dirty
            // flag.
            dirChain = dirChain.thenCompose(v -> indexSingleDirectory(dir, capability, cache, index, cacheDirtyRef, logPrefix));
        }
        return dirChain.thenCompose(v -> {
            if (cacheDirtyRef.get()) {
                saveHashCache(instance, cache);
                RebaseLogger.log(logPrefix + " Saved hash cache for " + instance.getName());
            }
            // Blank hashes are also left out here, since remote listings may report them as empty
            // strings instead of null.
            List<String> hashesToLookup = index.resources.stream()
                    .map(r -> r.hash)
                    .filter(Objects::nonNull)
                    .filter(h -> !h.isEmpty())
                    .distinct()
                    .filter(h -> metadataManager.get(h) == null && !metadataManager.isUnknown(h))
                    .collect(Collectors.toList());
            if (!hashesToLookup.isEmpty()) {
                RebaseLogger.log(logPrefix + " Fetching metadata for " + hashesToLookup.size() + " hashes");
            }
            CompletableFuture<Void> metaFuture = hashesToLookup.isEmpty() ? CompletableFuture.completedFuture(null) : fetchMissingMetadata(hashesToLookup);
            return metaFuture.thenCompose(ignored -> mapRemoteIndexToResources(index))
                    .thenCompose(resources -> enrichWithCurseFingerprintIfPossible(resources, index).thenApply(x -> resources));
        }).thenApply(resources -> {
            resourceCache.put(instancePath, resources);
            RebaseLogger.log(logPrefix + " Indexed " + resources.size() + " resources for " + instance.getName());
            return resources;
        }).exceptionally(ex -> {
            RebaseLogger.log(logPrefix + " Failed to index resources: " + ex.getMessage());
            throw new CompletionException(ex);
        });
    }

    /**
     * Lists one directory and keeps entries whose lowercased name passes isResourceFileName. A
     * hash is taken from the listing; when that is blank and the cached entry matches the
     * modification time and size, from the cache; otherwise it is resolved remotely, with all such
     * files in one batch. Each file then updates the cache if needed and is added to the index. A
     * listing or hashing error is swallowed, so the remaining directories are still indexed.
     */
    private CompletableFuture<Void> indexSingleDirectory(
            String dir,
            RemoteIndexCapability capability,
            Map<String, HashCacheEntry> cache,
            RemoteIndex index,
            AtomicReference<Boolean> cacheDirtyRef,
            String logPrefix) {
        return capability.list(dir).thenCompose(files -> {
            if (files == null) {
                RebaseLogger.log(logPrefix + " Listing " + dir + " returned null");
                return CompletableFuture.completedFuture(null);
            }
            List<RemoteIndexedFile> candidates = files.stream()
                    .filter(Objects::nonNull)
                    .filter(candidate -> candidate.fileName() != null)
                    .filter(candidate -> isResourceFileName(candidate.fileName().toLowerCase(Locale.ROOT)))
                    .toList();
            if (candidates.isEmpty()) {
                return CompletableFuture.completedFuture(null);
            }
            List<RemoteIndexedFile> filesNeedingResolvedHash = new ArrayList<>();
            Map<String, HashCacheEntry> cacheByPath = new HashMap<>();
            Map<String, String> initialHashByPath = new HashMap<>();
            for (RemoteIndexedFile file : candidates) {
                String resourcePath = joinRemotePath(file.directoryPath(), file.fileName()).replace('\\', '/');
                // A snapshot of the cache entry is taken before any update in this directory, so
                // the second pass checks validity against the same entry.
                HashCacheEntry cached = cache.get(resourcePath);
                cacheByPath.put(resourcePath, cached);
                boolean cacheValid = cached != null
                        && cached.lastModified == file.mtime()
                        && cached.size == file.size();
                String sha1 = file.hash();
                // For example, when the listing gives no hash but the cached modification time and
                // size match, the cached hash is reused without any remote hashing.
                if (cacheValid && (sha1 == null || sha1.isBlank())) {
                    sha1 = cached.hash;
                }
                if (sha1 != null && sha1.isBlank()) {
                    sha1 = null;
                }
                initialHashByPath.put(resourcePath, sha1);
                // A valid cache entry is trusted even when its stored hash is null, so such a file
                // is not sent for resolution.
                if (!cacheValid && (sha1 == null || sha1.isEmpty())) {
                    filesNeedingResolvedHash.add(file);
                }
            }
            CompletableFuture<java.util.Map<String, String>> hashFuture = filesNeedingResolvedHash.isEmpty()
                    ? CompletableFuture.completedFuture(java.util.Map.of())
                    : capability.resolveHashes(filesNeedingResolvedHash);
            // The second pass runs once the batch of resolved hashes has arrived, or at once when
            // no file needed one.
            return hashFuture.thenAccept(resolvedHashesByPath -> {
                for (RemoteIndexedFile file : candidates) {
                    String resolvedPath = joinRemotePath(file.directoryPath(), file.fileName()).replace('\\', '/');
                    HashCacheEntry cachedEntry = cacheByPath.get(resolvedPath);
                    boolean isCacheValid = cachedEntry != null
                            && cachedEntry.lastModified == file.mtime()
                            && cachedEntry.size == file.size();
                    String resolvedSha1 = initialHashByPath.get(resolvedPath);
                    // The resolved hash is used only for files sent to resolution. Files that
                    // already had a hash keep it.
                    if (!isCacheValid && (resolvedSha1 == null || resolvedSha1.isEmpty())) {
                        resolvedSha1 = resolvedHashesByPath.get(resolvedPath);
                    }
                    if (resolvedSha1 != null && resolvedSha1.isBlank()) {
                        resolvedSha1 = null;
                    }
                    String cachedHash = cachedEntry != null ? cachedEntry.hash : null;
                    // The entry is rewritten when it is stale or when its hash differs from the
                    // one found now, so a hash supplied by the listing also refreshes the cache.
                    if (!isCacheValid || !Objects.equals(cachedHash, resolvedSha1)) {
                        cache.put(resolvedPath, new HashCacheEntry(file.mtime(), file.size(), resolvedSha1));
                        cacheDirtyRef.set(true);
                    }
                    RemoteItem item = new RemoteItem();
                    item.path = resolvedPath;
                    // The type comes from the directory path the listing reports, not from the
                    // configured directory name.
                    item.type = resolveResourceTypeFromDirectory(file.directoryPath()).name();
                    item.fileName = file.fileName();
                    item.hash = resolvedSha1;
                    item.murmur2 = file.murmur2();
                    item.size = file.size();
                    item.mtime = file.mtime();
                    item.enabled = file.enabled() ? 1 : 0;
                    index.resources.add(item);
                }
            });
        }).exceptionally(ex -> {
            String msg = ex.getMessage();
            if (msg == null && ex.getCause() != null) msg = ex.getCause().getMessage();
            if (msg == null || !msg.contains("No such file")) {
                RebaseLogger.log(logPrefix + " Error listing " + dir + ": " + ex.getMessage());
            }
            return null;
        });
    }

    /**
     * What remote indexing needs from a backend: list(), which is required, plus optional hash
     * resolution. By default each file's hash is whatever the listing reported, and resolveHashes
     * resolves files one by one and merges the results.
     */
    private interface RemoteIndexCapability {
        CompletableFuture<List<RemoteIndexedFile>> list(String relativeDir);

        default CompletableFuture<String> resolveHash(RemoteIndexedFile file) {
            return CompletableFuture.completedFuture(file.hash());
        }

        default CompletableFuture<java.util.Map<String, String>> resolveHashes(List<RemoteIndexedFile> files) {
            if (files == null || files.isEmpty()) {
                return CompletableFuture.completedFuture(java.util.Map.of());
            }
            List<String> paths = new ArrayList<>();
            List<CompletableFuture<String>> hashFutures = new ArrayList<>();
            for (RemoteIndexedFile file : files) {
                if (file == null || file.fileName() == null) continue;
                // The path is built the same way as in joinRemotePath for a non-blank directory,
                // so the returned keys match the ones indexSingleDirectory looks up.
                String dir = file.directoryPath() == null ? "/" : file.directoryPath().replace('\\', '/');
                String name = file.fileName().replace('\\', '/');
                paths.add(dir.endsWith("/") ? dir + name : dir + "/" + name);
                hashFutures.add(resolveHash(file));
            }
            // Each thenCombine adds one hash to the same HashMap. The combined chain applies these
            // steps one after another, and blank or null hashes are left out.
            java.util.concurrent.CompletableFuture<java.util.Map<String, String>> result = java.util.concurrent.CompletableFuture.completedFuture(new java.util.HashMap<>());
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.get(i);
                java.util.concurrent.CompletableFuture<String> hashFuture = hashFutures.get(i);
                result = result.thenCombine(hashFuture, (map, hash) -> {
                    if (hash != null && !hash.isBlank()) map.put(path, hash);
                    return map;
                });
            }
            return result;
        }
    }

    /**
     * One entry from a remote listing. hash may be null or blank when the backend did not compute
     * it, and murmur2 may be null.
     */
    private record RemoteIndexedFile(
            String directoryPath,
            String fileName,
            long size,
            long mtime,
            boolean enabled,
            String hash,
            Long murmur2
    ) {}

    /**
     * Hands the scanned files and the hashes still needing lookup from the scanning stage to the
     * metadata stage.
     */
    private record DiscoverScanResult(List<ResourceFile> files, List<String> hashes) {}

    /**
     * Case-insensitive match on a whole folder name that is the full path, its last segment or an
     * inner segment. For example, "world/datapacks" gives DATA_PACK. Checks run in the order
     * plugins, resourcepacks, shaderpacks, datapacks, so "plugins/resourcepacks" gives PLUGIN.
     * Null or any other path gives MOD.
     */
    private ResourceType resolveResourceTypeFromDirectory(String directoryPath) {
        String normalized = directoryPath == null ? "" : directoryPath.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (normalized.equals("plugins") || normalized.endsWith("/plugins") || normalized.contains("/plugins/")) return ResourceType.PLUGIN;
        if (normalized.equals("resourcepacks") || normalized.endsWith("/resourcepacks") || normalized.contains("/resourcepacks/")) return ResourceType.RESOURCE_PACK;
        if (normalized.equals("shaderpacks") || normalized.endsWith("/shaderpacks") || normalized.contains("/shaderpacks/")) return ResourceType.SHADER_PACK;
        if (normalized.equals("datapacks") || normalized.endsWith("/datapacks") || normalized.contains("/datapacks/")) return ResourceType.DATA_PACK;
        return ResourceType.MOD;
    }

    /**
     * For example, ("/srv/mods", "a.jar") gives "/srv/mods/a.jar", a null or blank base gives
     * "/a.jar", and a null or empty child gives the base alone.
     */
    private String joinRemotePath(String base, String child) {
        String normalizedBase = (base == null || base.isBlank()) ? "/" : base.replace('\\', '/');
        String normalizedChild = child == null ? "" : child.replace('\\', '/');
        if (normalizedChild.isEmpty()) return normalizedBase;
        if (normalizedBase.endsWith("/")) return normalizedBase + normalizedChild;
        return normalizedBase + "/" + normalizedChild;
    }

    /**
     * Turns the index items into resources. Any hashes still missing are looked up again first.
     * Optional fields carried by the item are applied next, and stored metadata with cached
     * project data then overrides them.
     */
    private CompletableFuture<List<InstanceResource>> mapRemoteIndexToResources(RemoteIndex index) {
        if (index.resources.isEmpty()) return CompletableFuture.completedFuture(new ArrayList<>());

        List<String> missing = index.resources.stream()
                .map(r -> r.hash)
                .filter(Objects::nonNull)
                .filter(h -> metadataManager.get(h) == null && !metadataManager.isUnknown(h))
                .distinct()
                .collect(Collectors.toList());
        CompletableFuture<Void> metaFuture = missing.isEmpty() ? CompletableFuture.completedFuture(null) : fetchMissingMetadata(missing);
        return metaFuture.thenApply(v -> {
            List<InstanceResource> list = new ArrayList<>();
            for (RemoteItem r : index.resources) {
                ResourceType type = ResourceType.getTypeFromString(r.type);
                // When the stored type string is not recognized, folder names in the path decide
                // the type, in the same order as detectType, falling back to MOD.
                if (type == null) {
                    if (r.path != null && r.path.contains("/mods/")) {
                        type = ResourceType.MOD;
                    } else if (r.path != null && r.path.contains("/plugins/")) {
                        type = ResourceType.PLUGIN;
                    } else if (r.path != null && r.path.contains("/resourcepacks/")) {
                        type = ResourceType.RESOURCE_PACK;
                    } else if (r.path != null && r.path.contains("/shaderpacks/")) {
                        type = ResourceType.SHADER_PACK;
                    } else if (r.path != null && r.path.contains("/datapacks/")) {
                        type = ResourceType.DATA_PACK;
                    } else {
                        type = ResourceType.MOD;
                    }
                }
                // Holds the remote path, so it cannot be opened as a local file, and nothing here
                // reads the archive.
                Path pseudoPath = Path.of(r.path);
                InstanceResource ir = new InstanceResource(pseudoPath, type, r.fileName, r.enabled != 0);
                ir.setIcon(defaultIcon);
                if (r.hash != null && !r.hash.isBlank()) ir.setFileHash(r.hash);
                if (r.name != null && !r.name.isBlank()) ir.setName(r.name);
                if (r.version != null && !r.version.isBlank()) ir.setVersion(r.version);
                if (r.description != null && !r.description.isBlank()) ir.setDescription(r.description);
                if (r.authors != null && !r.authors.isEmpty()) ir.setAuthors(r.authors);
                if (r.mcVersions != null && !r.mcVersions.isBlank()) ir.setMinecraftVersions(r.mcVersions);
                // An inline icon is decoded from Base64. Bad data, or bytes ImageIO cannot read,
                // leave the default icon.
                if (r.iconBase64 != null && !r.iconBase64.isBlank()) {
                    try {
                        byte[] b = Base64.getDecoder().decode(r.iconBase64);
                        BufferedImage img = ImageIO.read(new ByteArrayInputStream(b));
                        if (img != null) ir.setIcon(img);
                    } catch (Exception e) {}
                }
                if (r.hash != null && !r.hash.isBlank()) {
                    ResourceMetadata metadata = metadataManager.get(r.hash);
                    if (metadata != null) {
                        ir.setProviderName(metadata.providerName);
                        ir.setProjectId(metadata.projectId);
                        ir.setVersionId(metadata.versionId);
                        OnlineResource cached = cacheManager.get(metadata.providerName, metadata.projectId);
                        if (cached != null) {
                            // Fields from cached project data override the item's own fields, but
                            // only when they are not empty.
                            if (cached.title != null && !cached.title.isEmpty()) ir.setName(cached.title);
                            if (cached.description != null && !cached.description.isEmpty()) ir.setDescription(cached.description);
                            if (cached.authors != null && !cached.authors.isEmpty()) ir.setAuthors(cached.authors);
                            else if (cached.getAuthor() != null && !cached.getAuthor().isEmpty()) ir.setAuthors(Collections.singletonList(cached.getAuthor()));
                            if (cached.displaySupportedMcVersions != null) ir.setMinecraftVersions(cached.displaySupportedMcVersions);
                            if (metadata.versionNumber != null && !metadata.versionNumber.isEmpty()) ir.setVersion(metadata.versionNumber);
                            Path iconPath = cacheManager.getIconPath(metadata.providerName, metadata.projectId);
                            if (Files.exists(iconPath)) {
                                try (InputStream is = Files.newInputStream(iconPath)) {
                                    ir.setIcon(ImageIO.read(is));
                                } catch (IOException e) {
                                    RebaseLogger.log("Could not load cached icon: " + e.getMessage());
                                }
                            }
                        } else {
                            if (metadata.versionNumber != null && !metadata.versionNumber.isEmpty()) ir.setVersion(metadata.versionNumber);
                            Path iconPath = cacheManager.getIconPath(metadata.providerName, metadata.projectId);
                            if (Files.exists(iconPath)) {
                                try (InputStream is = Files.newInputStream(iconPath)) {
                                    ir.setIcon(ImageIO.read(is));
                                } catch (IOException e) {}
                            }
                        }
                    }
                }
                list.add(ir);
            }
            return list;
        });
    }

    /**
     * Second chance for resources still without a project id. Their murmur2 fingerprints are
     * looked up with the provider registered under the name used below. Each hit is stored as
     * metadata under the resource's SHA-1, so later scans resolve it without a fingerprint lookup,
     * and the resource is filled from the fetched project. Any failure is swallowed.
     */
    private CompletableFuture<Void> enrichWithCurseFingerprintIfPossible(List<InstanceResource> resources, RemoteIndex index) {
        Map<String, InstanceResource> unknownByName = new HashMap<>();
        for (InstanceResource ir : resources) {
            boolean hasMeta = ir.getProjectId() != null && !ir.getProjectId().isEmpty();
            if (!hasMeta) {
                // Keyed by lowercased file name. The provider's results are matched back through
                // these keys, and a resource with no SHA-1 is skipped when results are applied.
                unknownByName.put(ir.getFileName().toLowerCase(Locale.ROOT), ir);
            }
        }
        if (unknownByName.isEmpty()) return CompletableFuture.completedFuture(null);

        List<Long> fps = new ArrayList<>();
        if (index != null && index.resources != null) {
            for (RemoteItem r : index.resources) {
                // Only positive fingerprints are sent; a null, zero or negative murmur2 is left
                // out.
                if (r.fileName != null && unknownByName.containsKey(r.fileName.toLowerCase(Locale.ROOT)) && r.murmur2 != null && r.murmur2 > 0) {
                    fps.add(r.murmur2);
                }
            }
        }
        if (fps.isEmpty()) return CompletableFuture.completedFuture(null);

        IRebaseManager m = Rebase.get();
        IResourceProvider cf = m.getResourceProvider("CurseForge");
        if (cf == null) return CompletableFuture.completedFuture(null);

        return cf.searchByFingerprints(fps).thenCompose(byName -> {
            if (byName == null || byName.isEmpty()) return CompletableFuture.completedFuture(null);
            // Project ids are collected into a set, so a project matched by several files is
            // fetched only once.
            Set<String> projectIdsToFetch = new HashSet<>();
            for (OnlineResourceVersion v : byName.values()) {
                projectIdsToFetch.add(v.projectId);
            }

            return fetchCurseProjects(cf, projectIdsToFetch).thenAccept(fetchedProjects -> {
                for (Map.Entry<String, OnlineResourceVersion> e : byName.entrySet()) {
                    InstanceResource unknownResource = unknownByName.get(e.getKey());
                    if (unknownResource == null) continue;
                    String sha1 = unknownResource.getFileHash();
                    if (sha1 == null || sha1.isEmpty()) continue;
                    OnlineResourceVersion version = e.getValue();
                    ResourceMetadata meta = new ResourceMetadata("CurseForge", version.projectId, version.id, version.versionNumber);
                    metadataManager.put(sha1, meta);
                    unknownResource.setProviderName("CurseForge");
                    unknownResource.setProjectId(version.projectId);
                    unknownResource.setVersionId(version.id);
                    unknownResource.setVersion(version.versionNumber);
                    OnlineResource project = fetchedProjects.get(version.projectId);
                    if (project != null) {
                        if (project.title != null) unknownResource.setName(project.title);
                        if (project.description != null) unknownResource.setDescription(project.description);
                        if (project.authors != null && !project.authors.isEmpty()) unknownResource.setAuthors(project.authors);
                        else if (project.getAuthor() != null) unknownResource.setAuthors(Collections.singletonList(project.getAuthor()));
                        if (project.displaySupportedMcVersions != null) unknownResource.setMinecraftVersions(project.displaySupportedMcVersions);
                        Path iconPath = cacheManager.getIconPath("CurseForge", version.projectId);
                        if (Files.exists(iconPath)) {
                            try (InputStream is = Files.newInputStream(iconPath)) {
                                unknownResource.setIcon(ImageIO.read(is));
                            } catch (IOException iconException) {}
                        }
                    }
                }
            });
        }).exceptionally(ex -> {
            Throwable cause = unwrapCompletionException(ex);
            if (cause instanceof ProviderTemporarilyUnavailableException) {
                String reason = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
                RebaseLogger.log("CurseForge fingerprint lookup is temporarily unavailable: " + reason);
            }
            return null;
        });
    }

    /**
     * Takes cached project data where present and fetches the rest, storing each fetched project
     * in the cache. A project that fails or returns null is just missing from the map.
     */
    private CompletableFuture<Map<String, OnlineResource>> fetchCurseProjects(IResourceProvider cf, Set<String> projectIds) {
        Map<String, OnlineResource> result = new HashMap<>();
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (String pid : projectIds) {
            OnlineResource cached = cacheManager.get("CurseForge", pid);
            if (cached != null) {
                result.put(pid, cached);
                continue;
            }
            futures.add(cf.getResourceDetails(pid).thenAccept(or -> {
                if (or != null) {
                    cacheManager.put("CurseForge", pid, or);
                    result.put(pid, or);
                }
            }).exceptionally(ex -> null));
        }
        if (futures.isEmpty()) return CompletableFuture.completedFuture(result);
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(v -> result);
    }

    public static class VersionUtil {
        /**
         * Turns a constraint into short display text using a list of known releases.
         * Space-separated conditions must all hold, and "||" joins alternatives. The matched
         * releases are sorted and grouped by major.minor; a group matching every release in its
         * family becomes "<family>.x", and the other matches are shown as single versions or
         * ranges. An exception anywhere returns the trimmed constraint itself.
         */
        public static String formatMcVersion(String constraint, List<String> allReleases) {
            if (constraint == null || constraint.isBlank()) return "N/A";
            String trimmed = constraint.trim();
            if (trimmed.equals("*")) return "Any";
            // A trailing ".*" is shown as ".x", for example "1.20.*" as "1.20.x", without
            // consulting the release list.
            if (trimmed.endsWith(".*")) {
                return trimmed.substring(0, trimmed.length() - 1) + "x";
            }
            try {
                List<String> matchingVersions = getMatchingVersions(trimmed, allReleases);
                return formatVersionList(matchingVersions, trimmed, allReleases);
            } catch (Exception e) {
                return trimmed;
            }
        }

        private static List<String> getMatchingVersions(String constraint, List<String> allReleases) {
            // Matches from each alternative are merged in a set, so a release matched by two
            // alternatives appears once before sorting.
            String[] orParts = constraint.split("\\|\\|");
            Set<String> totalMatches = new HashSet<>();
            for (String orPart : orParts) {
                totalMatches.addAll(allReleases.stream()
                        .filter(v -> matchesAndConditions(v, orPart.trim()))
                        .toList());
            }
            List<String> sortedList = new ArrayList<>(totalMatches);
            sortedList.sort(new beldavex.rebase.util.VersionUtil.VersionComparator());
            return sortedList;
        }

        private static boolean matchesAndConditions(String version, String constraint) {
            // Conditions are split on runs of whitespace, so ">=1.20 <1.21" becomes two conditions
            // that must both hold.
            String[] andParts = constraint.trim().split("\\s+");
            for (String condition : andParts) {
                if (condition.isEmpty()) continue;
                if (!checkCondition(version, condition)) return false;
            }
            return true;
        }

        /**
         * The two-character operators >= and <= are tested before > and <, so ">=1.20" is not read
         * as ">" applied to "=1.20". A condition with no operator needs exact equality under the
         * comparator.
         */
        private static boolean checkCondition(String version, String condition) {
            beldavex.rebase.util.VersionUtil.VersionComparator cmp = new beldavex.rebase.util.VersionUtil.VersionComparator();
            try {
                if (condition.startsWith(">=")) return cmp.compare(version, condition.substring(2)) >= 0;
                if (condition.startsWith(">")) return cmp.compare(version, condition.substring(1)) > 0;
                if (condition.startsWith("<=")) return cmp.compare(version, condition.substring(2)) <= 0;
                if (condition.startsWith("<")) return cmp.compare(version, condition.substring(1)) < 0;

                // Tilde and caret ranges
                if (condition.startsWith("~")) {
                    String baseVersion = condition.substring(1);
                    String[] vParts = baseVersion.split("\\.");
                    if (vParts.length >= 2) {
                        int major = Integer.parseInt(vParts[0]);
                        int minor = Integer.parseInt(vParts[1]);
                        String upperBound = major + "." + (minor + 1) + ".0";
                        return cmp.compare(version, baseVersion) >= 0 && cmp.compare(version, upperBound) < 0;
                    }
                    return cmp.compare(version, baseVersion) == 0;
                }

                if (condition.startsWith("^")) {
                    String baseVersion = condition.substring(1);
                    String[] vParts = baseVersion.split("\\.");
                    // A caret range allows the next major version as an exclusive upper bound; for
                    // example, "^2.1" accepts versions from 2.1 up to, but not including, 3.0.0. A
                    // major part of 0 needs exact equality.
                    if (vParts.length != 0 && !"0".equals(vParts[0])) {
                        int major = Integer.parseInt(vParts[0]);
                        String upperBound = (major + 1) + ".0.0";
                        return cmp.compare(version, baseVersion) >= 0 && cmp.compare(version, upperBound) < 0;
                    }
                    return cmp.compare(version, baseVersion) == 0;
                }
                if (condition.endsWith(".x") || condition.endsWith(".*")) {
                    // Drops only the final character and keeps the dot, so "1.20.x" becomes the
                    // prefix "1.20." and matches "1.20.4" but not "1.200".
                    String prefix = condition.substring(0, condition.length() - 1);
                    return version.startsWith(prefix);
                }

                return cmp.compare(version, condition) == 0;
            } catch (NumberFormatException e) {
                // A non-numeric part in a tilde or caret base ends in plain string equality.
                return version.equals(condition);
            }
        }

        /**
         * Builds the display text in two passes. First, whole major.minor families become
         * "<family>.x". Then the remaining matches are cut into runs of releases that sit next to
         * each other in the sorted release list; a run of more than two is shown as "first -
         * last", and shorter runs list each version. For example, when the matched set is exactly
         * the three 1.20 releases in the list, "1.20", "1.20.1" and "1.20.2", the result is
         * "1.20.x".
         */
        private static String formatVersionList(List<String> matchingVersions, String originalConstraint, List<String> allReleases) {
            if (matchingVersions.isEmpty()) return originalConstraint;
            Map<String, List<String>> groupedByMajorMinor = matchingVersions.stream()
                    .collect(Collectors.groupingBy(
                            v -> {
                                // The group key is the text before the first "-", cut to its first
                                // two dot parts; for example, "1.20.1-pre1" groups under "1.20". A
                                // name without a dot is its own group.
                                String[] parts = v.split("-")[0].split("\\.");
                                return parts.length > 1 ? parts[0] + "." + parts[1] : v;
                            },
                            LinkedHashMap::new,
                            Collectors.toList()
                    ));
            List<String> formattedParts = new ArrayList<>();
            Set<String> handledVersions = new HashSet<>();
            for (var entry : groupedByMajorMinor.entrySet()) {
                String prefix = entry.getKey();
                List<String> groupVersions = entry.getValue();
                List<String> allInMajorMinor = allReleases.stream()
                        .filter(v -> v.equals(prefix) || v.startsWith(prefix + "."))
                        .toList();
                // A family collapses to ".x" only when the matched versions equal, as sets, every
                // release whose name is the prefix or starts with the prefix and a dot.
                if (!allInMajorMinor.isEmpty() && new HashSet<>(allInMajorMinor).equals(new HashSet<>(groupVersions))) {
                    formattedParts.add(prefix + ".x");
                    handledVersions.addAll(groupVersions);
                }
            }
            List<String> remainingVersions = new ArrayList<>(matchingVersions);
            remainingVersions.removeAll(handledVersions);
            if (!remainingVersions.isEmpty()) {
                List<String> allMcVersionsSorted = new ArrayList<>(allReleases);
                allMcVersionsSorted.sort(new beldavex.rebase.util.VersionUtil.VersionComparator());
                List<List<String>> ranges = new ArrayList<>();
                List<String> currentRange = new ArrayList<>();
                currentRange.add(remainingVersions.getFirst());
                ranges.add(currentRange);
                // matchingVersions is sorted, so the remaining versions are too. A version
                // continues a run only when it sits directly after the previous one in the full
                // sorted release list. For example, remaining "1.19", "1.19.1", "1.19.2" and
                // "1.21", with the first three adjacent in that list, give "1.19 - 1.19.2" and
                // "1.21".
                for (int i = 1; i < remainingVersions.size(); i++) {
                    String prev = remainingVersions.get(i - 1);
                    String curr = remainingVersions.get(i);
                    int prevIndex = allMcVersionsSorted.indexOf(prev);
                    int currIndex = allMcVersionsSorted.indexOf(curr);
                    if (prevIndex != -1 && currIndex == prevIndex + 1) {
                        currentRange.add(curr);
                    } else {
                        currentRange = new ArrayList<>();
                        currentRange.add(curr);
                        ranges.add(currentRange);
                    }
                }
                for (List<String> range : ranges) {
                    if (range.size() > 2) {
                        formattedParts.add(range.getFirst() + " - " + range.getLast());
                    } else {
                        formattedParts.addAll(range);
                    }
                }
            }
            // The ".x" entries and the ranges are ordered together by the version each one starts
            // with.
            formattedParts.sort(new VersionComparatorForFormattedStrings());
            return String.join(", ", formattedParts);
        }

        private static class VersionComparatorForFormattedStrings implements Comparator<String> {
            private final beldavex.rebase.util.VersionUtil.VersionComparator baseComparator = new beldavex.rebase.util.VersionUtil.VersionComparator();

            @Override
            public int compare(String s1, String s2) {
                // Turns each formatted part into a version the base comparator can compare: ".x"
                // becomes ".0" and a range keeps its lower end. For example, "1.20.x" compares as
                // "1.20.0" and "1.19 - 1.19.2" as "1.19".
                String v1 = s1.replace(".x", ".0").split(" - ")[0];
                String v2 = s2.replace(".x", ".0").split(" - ")[0];
                return baseComparator.compare(v1, v2);
            }
        }
    }
}
