/*
 * Maps the launcher's provider calls onto CurseForge REST requests and turns the JSON replies into
 * OnlineResource and OnlineResourceVersion objects. Each request is built by request and sent
 * asynchronously by send. For GET and POST lookups, checkedRoot then unwraps the reply's "data"
 * member through getData or postData: a 404 becomes null and any other non-2xx status fails the
 * future. Version listings page through a project's files, fetch any referenced server packs in
 * one batch, then filter and sort locally. Category names are cached per class id across calls.
 * Downloads resolve a missing file URL first and write to a temporary file that replaces the
 * destination only when complete.
 */
package beldavex.rebase.resource.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.InstanceResourceManager;
import beldavex.rebase.resource.ResourceType;

/**
 * Resources from CurseForge through its Core API v1 (Minecraft, game id 432).
 * <p>
 * Settings: the base URL is the system property {@code remotely.curseforge.url} (default
 * {@value #DEFAULT_API_BASE}); the API key, sent as {@code x-api-key}, is the system property
 * {@code remotely.curseforge.apiKey} or else the environment variable {@code CURSEFORGE_API_KEY}.
 * <p>
 * A CurseForge file is one version: the version id is the file id, and a file's server pack (when it has one)
 * is added to its files with {@code isServerPack} set. Files whose author refuses third-party downloads have
 * no URL; downloads then fail, which sends the UI to the browser fallback.
 */
public class CurseForgeProvider implements IResourceProvider {
    private static final String DEFAULT_API_BASE = "https://api.curseforge.com/v1";
    private static final int GAME_ID = 432;
    /**
     * Caps both a search page and each page of a project's file listing, and is the step size in
     * the file-paging stop test.
     */
    private static final int MAX_PAGE_SIZE = 50;
    /** The API refuses {@code index + pageSize} above this. */
    private static final int MAX_RESULT_WINDOW = 10_000;
    /** At most this many pages of files are read per project (newest first), i.e. 1000 files. */
    private static final int MAX_FILE_PAGES = 20;
    /** CurseForge ModLoaderType ids by loader token. */
    private static final Map<String, Integer> LOADER_TYPES = new LinkedHashMap<>();
    static {
        // Insertion order matters: getLoaders returns the keys in this order, and loaderName scans
        // the entries in it when turning an id back into a token.
        LOADER_TYPES.put("forge", 1);
        LOADER_TYPES.put("cauldron", 2);
        LOADER_TYPES.put("liteloader", 3);
        LOADER_TYPES.put("fabric", 4);
        LOADER_TYPES.put("quilt", 5);
        LOADER_TYPES.put("neoforge", 6);
    }

    /**
     * One client serves every request; redirects are followed except from HTTPS to HTTP, and only
     * the connection phase is bounded here, while each request adds its own 30-second timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();
    /** Category name (case-insensitive) to id, per class id. */
    private final Map<Integer, Map<String, Integer>> categoriesByClass = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return "CurseForge";
    }

    /**
     * {@code GET /mods/search}. Loaders and categories may be joined by {@code ||}; category names are mapped to ids
     * through {@code /categories}. CurseForge has no client/server-side filter, so {@code isServerContext} is unused.
     */
    @Override
    public CompletableFuture<List<OnlineResource>> search(String query, ResourceType type, String sort,
                                                          String category, String loader, String mcVersion,
                                                          int offset, int limit, boolean isServerContext) {
        // The limit is forced into 1..50 and then cut so that index plus page size stays within
        // the result window. Example: limit 100 at offset 9980 gives min(min(100, 50), 20) = 20; a
        // limit of 0 still asks for 1.
        int pageSize = Math.min(Math.min(Math.max(limit, 1), MAX_PAGE_SIZE), MAX_RESULT_WINDOW - offset);
        // At or past offset 10000 the window leaves no room, so the page comes back empty without
        // a request.
        if (pageSize <= 0) return CompletableFuture.completedFuture(List.of());
        int classId = type.getCurseForgeClassId();
        // Categories may be ids or names; names need the category map, which is fetched only when
        // some category was given.
        List<String> categories = splitValues(category);
        // An all-digit entry is used as the id itself, a name is looked up case-insensitively, and
        // names the map does not know are dropped rather than failing the search.
        CompletableFuture<List<Integer>> categoryIds = categories.isEmpty()
                ? CompletableFuture.completedFuture(List.of())
                : categoryMap(classId).thenApply(map -> categories.stream()
                        .map(name -> name.chars().allMatch(Character::isDigit) ? Integer.valueOf(name) : map.get(name))
                        .filter(Objects::nonNull).distinct().toList());
        // The search URL is built only after the category ids are known, so the category request,
        // when needed, always precedes the search.
        return categoryIds.thenCompose(ids -> {
            // Results always come in descending order of the chosen sort field, starting at the
            // caller's offset.
            StringBuilder url = new StringBuilder("/mods/search?gameId=").append(GAME_ID)
                    .append("&classId=").append(classId)
                    .append("&sortField=").append(sortField(sort))
                    .append("&sortOrder=desc&index=").append(offset)
                    .append("&pageSize=").append(pageSize);
            // The query is trimmed and URL-encoded; a blank query adds no filter, so the search
            // lists everything of the class.
            if (query != null && !query.isBlank()) url.append("&searchFilter=").append(encode(query.trim()));
            List<String> versions = splitValues(mcVersion);
            // One version uses the single-value parameter; several are sent as a JSON-style array,
            // e.g. "1.20.1 || 1.21" becomes ["1.20.1","1.21"] before encoding.
            if (versions.size() == 1) {
                url.append("&gameVersion=").append(encode(versions.getFirst()));
            } else if (versions.size() > 1) {
                url.append("&gameVersions=").append(encode(versions.stream()
                        .map(v -> "\"" + v + "\"").collect(Collectors.joining(",", "[", "]"))));
            }
            List<Integer> loaderTypes = loaderTypes(splitValues(loader));
            // Loader filtering is applied only to mods and modpacks; for other types a loader
            // argument is ignored.
            if (!loaderTypes.isEmpty() && (type == ResourceType.MOD || type == ResourceType.MODPACK)) {
                // List.toString gives "[4, 5]", and removing the spaces yields the compact "[4,5]"
                // form before encoding.
                url.append("&modLoaderTypes=").append(encode(loaderTypes.toString().replace(" ", "")));
            }
            // As with versions, one category id uses the single-value parameter and several are
            // sent as an array.
            if (ids.size() == 1) {
                url.append("&categoryId=").append(ids.getFirst());
            } else if (ids.size() > 1) {
                url.append("&categoryIds=").append(encode(ids.toString().replace(" ", "")));
            }
            return getData(url.toString());
        }).thenApply(data -> {
            List<OnlineResource> resources = new ArrayList<>();
            // A missing or non-array "data" (for example after a 404) yields an empty list, and
            // non-object entries are skipped.
            if (data != null && data.isJsonArray()) {
                for (JsonElement mod : data.getAsJsonArray()) {
                    if (mod.isJsonObject()) resources.add(toResource(mod.getAsJsonObject()));
                }
            }
            return resources;
        });
    }

    @Override
    public CompletableFuture<OnlineResource> getResourceDetails(String projectId) {
        // A non-numeric id cannot name a CurseForge project, so it is "not found" without a
        // request.
        if (!isId(projectId)) return CompletableFuture.completedFuture(null);
        // The description is requested in parallel with the project; its failure is swallowed to
        // null so that the details can still be shown without a body.
        CompletableFuture<JsonElement> description = getData("/mods/" + projectId + "/description")
                .exceptionally(ex -> null);
        // thenCombine waits for both requests; a failure of the project request itself still fails
        // the result, while a 404 makes it null.
        return getData("/mods/" + projectId).thenCombine(description, (mod, body) -> {
            if (mod == null || !mod.isJsonObject()) return null;
            OnlineResource resource = toResource(mod.getAsJsonObject());
            // The description endpoint returns its HTML as a string in "data"; any other shape
            // leaves the body unset.
            if (body != null && body.isJsonPrimitive()) resource.body = body.getAsString();
            return resource;
        });
    }

    @Override
    public CompletableFuture<OnlineResourceVersion> getResourceVersion(String versionId) {
        if (!isId(versionId)) return CompletableFuture.completedFuture(null);
        // The file ids POST is reused for a single id; the type is unknown here, so the version
        // has no project type.
        return fetchFiles(List.of(versionId)).thenApply(files -> files.isEmpty() ? null : toVersion(files.getFirst(), null));
    }

    /**
     * CurseForge identifies files by their murmur2 fingerprint, not by SHA-1. A decimal hash is taken as a
     * fingerprint and looked up; any other hash (SHA-1) cannot be looked up here and is "not found" (null).
     */
    @Override
    public CompletableFuture<OnlineResourceVersion> searchByHash(String hash) {
        // Digits only after trimming; any other hash text, such as a hex SHA-1, is answered with
        // null without a request.
        if (hash == null || hash.isBlank() || !hash.trim().chars().allMatch(Character::isDigit)) {
            return CompletableFuture.completedFuture(null);
        }
        long fingerprint;
        // The digit check does not bound the length, so a value beyond the range of a long (for
        // example twenty digits) still fails here and is treated as not found.
        try {
            fingerprint = Long.parseLong(hash.trim());
        } catch (NumberFormatException e) {
            return CompletableFuture.completedFuture(null);
        }
        // With one fingerprint the map usually holds one entry; if it holds several, the first its
        // iteration order yields is returned.
        return searchByFingerprints(List.of(fingerprint))
                .thenApply(matches -> matches.isEmpty() ? null : matches.values().iterator().next());
    }

    /** Exact fingerprint matches, keyed by the lower-cased file name of the matched file. */
    @Override
    public CompletableFuture<Map<String, OnlineResourceVersion>> searchByFingerprints(List<Long> fingerprints) {
        // Null or empty input gives an empty map without a request.
        if (fingerprints == null || fingerprints.isEmpty()) return CompletableFuture.completedFuture(Map.of());
        JsonObject body = new JsonObject();
        JsonArray array = new JsonArray();
        // Null fingerprints are dropped and duplicates sent once.
        fingerprints.stream().filter(Objects::nonNull).distinct().forEach(array::add);
        body.add("fingerprints", array);
        return postData("/fingerprints", body).thenApply(data -> {
            Map<String, OnlineResourceVersion> byName = new HashMap<>();
            if (data == null || !data.isJsonObject()) return byName;
            JsonArray matches = array(data.getAsJsonObject(), "exactMatches");
            for (JsonElement match : matches) {
                if (!match.isJsonObject()) continue;
                JsonObject file = object(match.getAsJsonObject(), "file");
                String fileName = file != null ? str(file, "fileName") : null;
                // Names are lower-cased with the root locale so callers can match file names
                // case-insensitively; two matches with the same lower-cased name keep the later
                // one.
                if (fileName != null) byName.put(fileName.toLowerCase(Locale.ROOT), toVersion(file, null));
            }
            return byName;
        });
    }

    @Override
    public CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String projectId, Instance instance, ResourceType type) {
        // Without an instance no loader or game-version filter applies, and every file of the
        // project is listed.
        List<String> loaders = instance != null ? instance.getProviderLoaderTokens(type) : Collections.emptyList();
        // The instance's version id is passed as its game version and so must match CurseForge's
        // game-version tags.
        List<String> gameVersions = instance != null ? List.of(instance.getVersionId()) : Collections.emptyList();
        return getResourceVersions(projectId, loaders, gameVersions, type);
    }

    /**
     * Files of the project, newest first. One game version is passed to the API; several, and the loaders (of mods
     * and modpacks only), are matched here against the file's game-version tags (files without loader tags match any
     * loader).
     */
    @Override
    public CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String projectId, List<String> gameLoaders,
                                                                           List<String> gameVersions, ResourceType type) {
        if (!isId(projectId)) return CompletableFuture.completedFuture(List.of());
        // Blank entries and "any" are dropped, so a list holding only "any" means no version
        // filter at all.
        List<String> versions = gameVersions == null ? List.of() : gameVersions.stream()
                .filter(v -> v != null && !v.isBlank() && !v.equalsIgnoreCase("any")).distinct().toList();
        // A null type is treated like a mod, so loader filtering still applies when the caller
        // does not know the type.
        boolean loaderMatters = type == null || type == ResourceType.MOD || type == ResourceType.MODPACK;
        // Tokens are normalized first, and only those that are LOADER_TYPES keys survive; an
        // unknown loader therefore filters nothing rather than everything.
        Set<String> loaders = gameLoaders == null || !loaderMatters ? Set.of() : gameLoaders.stream()
                .map(Instance::normalizeCompatibilityToken)
                .filter(LOADER_TYPES::containsKey)
                .collect(Collectors.toSet());
        StringBuilder query = new StringBuilder("/mods/").append(projectId).append("/files?pageSize=").append(MAX_PAGE_SIZE);
        // The API is filtered only when exactly one game version is wanted; with several, all
        // files are fetched and filtered locally below.
        if (versions.size() == 1) {
            query.append("&gameVersion=").append(encode(versions.getFirst()));
            // The loader is passed to the API only alongside a single version and a single loader;
            // otherwise the loader match is done locally.
            if (loaders.size() == 1) query.append("&modLoaderType=").append(LOADER_TYPES.get(loaders.iterator().next()));
        }
        // All pages are collected first, since server packs and the sort need the whole list.
        return fetchFilePages(query.toString(), 0, new ArrayList<>()).thenCompose(files -> {
            // Files by id, so that a server pack already in the listing is found without fetching
            // it again.
            Map<String, JsonObject> byId = new HashMap<>();
            files.forEach(f -> byId.put(str(f, "id"), f));
            // Server packs that a file points to but that are absent from the fetched pages, for
            // example because they fall outside the version filter, are fetched together in one
            // POST.
            List<String> missingServerPacks = files.stream()
                    .map(f -> str(f, "serverPackFileId"))
                    .filter(id -> isId(id) && !byId.containsKey(id))
                    .distinct().toList();
            // No missing packs means no extra request.
            CompletableFuture<List<JsonObject>> serverPacks = missingServerPacks.isEmpty()
                    ? CompletableFuture.completedFuture(List.of()) : fetchFiles(missingServerPacks);
            return serverPacks.thenApply(packs -> {
                packs.forEach(p -> byId.put(str(p, "id"), p));
                List<OnlineResourceVersion> result = new ArrayList<>();
                for (JsonObject file : files) {
                    // Server-pack files are not listed as versions of their own; they appear only
                    // as extra files of the version that references them.
                    if (bool(file, "isServerPack")) continue;
                    OnlineResourceVersion version = toVersion(file, type);
                    // A file is kept when it shares at least one game version with the wanted
                    // list.
                    if (!versions.isEmpty() && Collections.disjoint(version.gameVersions, versions)) continue;
                    // A file with no loader tags matches every loader; one with tags must share at
                    // least one with the wanted set.
                    if (!loaders.isEmpty() && !version.loaders.isEmpty() && Collections.disjoint(version.loaders, loaders)) continue;
                    JsonObject serverPack = byId.get(str(file, "serverPackFileId"));
                    // The server pack is added as a non-primary file, so download(version) still
                    // picks the main file.
                    if (serverPack != null) version.files.add(toVersionFile(serverPack, false));
                    result.add(version);
                }
                // Newest first by file date; dates that are missing or unparsable count as the
                // epoch and sort last.
                result.sort(Comparator.comparing((OnlineResourceVersion v) -> parseDate(v.datePublished)).reversed());
                return result;
            });
        });
    }

    @Override
    public CompletableFuture<Optional<OnlineResourceVersion>> getLatestCompatibleVersion(String projectId, Instance instance, ResourceType type) {
        // With nothing compatible the Optional is empty; among equal dates the first of the
        // newest-first list wins.
        return getResourceVersions(projectId, instance, type)
                .thenApply(versions -> versions.stream().max(Comparator.comparing(v -> parseDate(v.datePublished))));
    }

    @Override
    public CompletableFuture<Void> download(OnlineResourceVersion version, Path destinationFile, BiConsumer<Long, Long> progressCallback) {
        // A version without files fails at once instead of attempting a request.
        if (version.files == null || version.files.isEmpty()) {
            return CompletableFuture.failedFuture(new IOException("Version " + version.id + " has no files"));
        }
        // The primary file is preferred; if no file is marked primary the first one is used.
        OnlineResourceVersion.VersionFile file = version.files.stream()
                .filter(f -> f.primary)
                .findFirst()
                .orElse(version.files.getFirst());
        return download(file, destinationFile, progressCallback);
    }

    @Override
    public CompletableFuture<Void> download(OnlineResourceVersion.VersionFile file, Path destinationFile, BiConsumer<Long, Long> progressCallback) {
        // The URL may need a request of its own; the blocking transfer then runs on the default
        // async executor rather than the thread that completed the URL future.
        return resolveFileUrl(file).thenAcceptAsync(url -> {
            // Bytes go to a sibling ".tmp" file first, so an interrupted download never leaves a
            // partial file under the final name.
            Path tempFile = destinationFile.resolveSibling(destinationFile.getFileName() + ".tmp");
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(url)).GET().build();
                HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
                // The body stream is closed before throwing so the connection is released; the
                // throw lands in the catch below like every other I/O failure.
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    response.body().close();
                    throw new IOException("Unexpected HTTP status " + response.statusCode() + " for " + url);
                }
                // Missing parent directories of the destination are created before the temporary
                // file is opened.
                Path parent = tempFile.toAbsolutePath().getParent();
                if (parent != null) Files.createDirectories(parent);
                // The size known from the API wins; otherwise Content-Length is used, and -1 tells
                // the callback that the total is unknown.
                long total = file.size > 0 ? file.size : response.headers().firstValueAsLong("Content-Length").orElse(-1L);
                long done = 0;
                // try-with-resources closes both streams before the move, so the moved file is
                // complete and flushed.
                try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(tempFile)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        // The callback runs after every chunk of up to 8192 bytes, on the download
                        // thread, with the running and total byte counts.
                        if (progressCallback != null) progressCallback.accept(done, total);
                    }
                }
                // REPLACE_EXISTING lets a re-download overwrite an earlier copy under the same
                // name.
                Files.move(tempFile, destinationFile, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | InterruptedException e) {
                // An interrupt is re-asserted on the thread so the interruption is not lost once
                // it is turned into a failed future.
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                try {
                    // The partial temporary file is removed; a failure to delete it is ignored so
                    // that the original error is the one reported.
                    Files.deleteIfExists(tempFile);
                } catch (IOException ignored) {
                }
                // Wrapping in CompletionException makes the returned future fail with this
                // IOException as its cause.
                throw new CompletionException(new IOException("Failed to download " + file.filename, e));
            }
        });
    }

    @Override
    public CompletableFuture<String> getDirectFileURL(OnlineResourceVersion version, OnlineResourceVersion.VersionFile file) {
        // The download-url endpoint needs the project id, so a file without one borrows its
        // version's; this changes the passed file object.
        if ((file.projectId == null || file.projectId.isBlank()) && version != null) file.projectId = version.projectId;
        return resolveFileUrl(file);
    }

    /** The CDN URL of a file, or null/blank when CurseForge refuses third-party downloads of it. */
    public CompletableFuture<String> getFileDownloadUrl(String projectId, String fileId) {
        if (!isId(projectId) || !isId(fileId)) return CompletableFuture.completedFuture(null);
        // This uses send directly rather than getData, so a refused or failing status becomes null
        // instead of an exception.
        return send(request("/mods/" + projectId + "/files/" + fileId + "/download-url").GET())
                .thenApply(response -> {
                    // Every non-2xx status, 404 included, is read as "no URL available".
                    if (response.statusCode() < 200 || response.statusCode() >= 300) return null;
                    JsonElement data = parseData(response.body());
                    // A JSON null or non-string "data" also gives null, which resolveFileUrl
                    // reports as a refused download.
                    return data != null && data.isJsonPrimitive() ? data.getAsString() : null;
                });
    }

    @Override
    public CompletableFuture<List<String>> getCategories(ResourceType type) {
        // The keys come from a case-insensitive TreeMap, so the names arrive sorted alphabetically
        // regardless of case.
        return categoryMap(type.getCurseForgeClassId()).thenApply(map -> new ArrayList<>(map.keySet()));
    }

    /** The mod loaders CurseForge can filter by. */
    @Override
    public CompletableFuture<List<String>> getLoaders() {
        // A fresh list on each call, so callers may change it without touching the shared map.
        return CompletableFuture.completedFuture(new ArrayList<>(LOADER_TYPES.keySet()));
    }

    @Override
    public CompletableFuture<List<String>> getGameVersions() {
        return getData("/minecraft/version").thenApply(data -> {
            List<String> versions = new ArrayList<>();
            if (data != null && data.isJsonArray()) {
                for (JsonElement entry : data.getAsJsonArray()) {
                    String version = entry.isJsonObject() ? str(entry.getAsJsonObject(), "versionString") : null;
                    // Entries without a version string are skipped, and duplicates are kept once
                    // in first-seen order.
                    if (version != null && !versions.contains(version)) versions.add(version);
                }
            }
            return versions;
        });
    }

    private CompletableFuture<Map<String, Integer>> categoryMap(int classId) {
        // A cached map for the class answers immediately. Two first calls made at the same time
        // may both fetch; the later put wins.
        Map<String, Integer> cached = categoriesByClass.get(classId);
        if (cached != null) return CompletableFuture.completedFuture(cached);
        return getData("/categories?gameId=" + GAME_ID + "&classId=" + classId).thenApply(data -> {
            // Case-insensitive keys let "Magic" and "magic" both find the same category.
            Map<String, Integer> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            if (data != null && data.isJsonArray()) {
                for (JsonElement entry : data.getAsJsonArray()) {
                    if (!entry.isJsonObject()) continue;
                    JsonObject category = entry.getAsJsonObject();
                    String name = str(category, "name");
                    String id = str(category, "id");
                    // Entries flagged isClass are excluded, so only real categories become names;
                    // an entry without a numeric id is skipped.
                    if (name != null && isId(id) && !bool(category, "isClass")) map.put(name, Integer.valueOf(id));
                }
            }
            Map<String, Integer> result = Collections.unmodifiableMap(map);
            // An empty result is not cached, so a failed or empty fetch is retried on the next
            // call.
            if (!result.isEmpty()) categoriesByClass.put(classId, result);
            return result;
        });
    }

    /**
     * Fetches one page at the given index and recurses for the next, all pages adding to the same
     * collected list, so pages are read one after another and never in parallel.
     */
    private CompletableFuture<List<JsonObject>> fetchFilePages(String query, int index, List<JsonObject> collected) {
        return send(request(query + "&index=" + index).GET()).thenCompose(response -> {
            JsonElement root = checkedRoot(response, query);
            JsonElement data = root != null && root.isJsonObject() ? root.getAsJsonObject().get("data") : null;
            int count = 0;
            if (data != null && data.isJsonArray()) {
                for (JsonElement file : data.getAsJsonArray()) {
                    if (file.isJsonObject()) collected.add(file.getAsJsonObject());
                    // The count includes non-object entries, so the next index advances by exactly
                    // what the API returned.
                    count++;
                }
            }
            JsonObject pagination = root != null && root.isJsonObject() ? object(root.getAsJsonObject(), "pagination") : null;
            // A missing or non-numeric totalCount counts as 0, which ends paging after the first
            // page.
            long total = pagination != null && isId(str(pagination, "totalCount")) ? Long.parseLong(str(pagination, "totalCount")) : 0;
            int next = index + count;
            // Paging continues while the last page was not empty, files remain, fewer than 20
            // pages have been read and the next page stays within the result window. Example: with
            // 1200 files and 50 per page, after 20 pages next = 1000 and 1000 / 50 = 20 is not
            // below 20, so 1000 files are returned.
            boolean more = count > 0 && next < total && next / MAX_PAGE_SIZE < MAX_FILE_PAGES
                    && next + MAX_PAGE_SIZE <= MAX_RESULT_WINDOW;
            // When paging ends, the collected list is the result; a 404 ends paging with what was
            // gathered so far.
            return more ? fetchFilePages(query, next, collected) : CompletableFuture.completedFuture(collected);
        });
    }

    private CompletableFuture<List<JsonObject>> fetchFiles(List<String> fileIds) {
        JsonObject body = new JsonObject();
        JsonArray ids = new JsonArray();
        // The ids are sent as JSON numbers; every caller passes ids that passed isId, so parsing
        // succeeds unless an id exceeds the range of a long.
        fileIds.forEach(id -> ids.add(Long.parseLong(id)));
        body.add("fileIds", ids);
        return postData("/mods/files", body).thenApply(data -> {
            List<JsonObject> files = new ArrayList<>();
            if (data != null && data.isJsonArray()) {
                data.getAsJsonArray().forEach(f -> {
                    if (f.isJsonObject()) files.add(f.getAsJsonObject());
                });
            }
            return files;
        });
    }

    private CompletableFuture<String> resolveFileUrl(OnlineResourceVersion.VersionFile file) {
        // An already known URL, from the API or from an earlier resolve, needs no request.
        if (file.url != null && !file.url.isBlank()) return CompletableFuture.completedFuture(file.url);
        return getFileDownloadUrl(file.projectId, file.id).thenApply(url -> {
            if (url == null || url.isBlank()) {
                throw new CompletionException(new IOException("CurseForge does not allow third-party downloads of " + file.filename));
            }
            // The resolved URL is stored on the file so later downloads of the same object skip
            // the lookup.
            file.url = url;
            return url;
        });
    }

    private OnlineResource toResource(JsonObject mod) {
        OnlineResource resource = new OnlineResource();
        resource.id = str(mod, "id");
        resource.slug = str(mod, "slug");
        resource.title = str(mod, "name");
        resource.description = str(mod, "summary");
        // The class id is mapped back to a ResourceType so the project type can be given in the
        // Modrinth naming the rest of the UI uses; an unknown class leaves it null.
        ResourceType type = typeOfClass(str(mod, "classId"));
        resource.projectType = type != null ? type.getModrinthProjectType() : null;
        resource.downloads = number(mod, "downloadCount");
        // The thumbs-up count is reported as the follower count.
        resource.followers = number(mod, "thumbsUpCount");
        JsonElement rating = mod.get("rating");
        if (rating != null && rating.isJsonPrimitive()) resource.averageRating = rating.getAsDouble();

        List<String> authors = new ArrayList<>();
        // Author ids keyed by name in first-seen order; two authors with the same name keep the
        // later id.
        Map<String, String> authorIds = new LinkedHashMap<>();
        for (JsonElement element : array(mod, "authors")) {
            if (!element.isJsonObject()) continue;
            String name = str(element.getAsJsonObject(), "name");
            if (name == null) continue;
            authors.add(name);
            String id = str(element.getAsJsonObject(), "id");
            if (id != null) authorIds.put(name, id);
        }
        resource.authors = authors;
        resource.authorIds = authorIds;

        List<String> categories = new ArrayList<>();
        for (JsonElement element : array(mod, "categories")) {
            String name = element.isJsonObject() ? str(element.getAsJsonObject(), "name") : null;
            if (name != null) categories.add(name);
        }
        resource.categories = categories;

        JsonObject logo = object(mod, "logo");
        // The smaller thumbnail is preferred for the icon, falling back to the full logo URL.
        if (logo != null) resource.iconUrl = firstNonBlank(str(logo, "thumbnailUrl"), str(logo, "url"));
        List<GalleryImage> gallery = new ArrayList<>();
        for (JsonElement element : array(mod, "screenshots")) {
            if (!element.isJsonObject()) continue;
            JsonObject shot = element.getAsJsonObject();
            GalleryImage image = new GalleryImage();
            image.raw_url = str(shot, "url");
            // A gallery image shows the full-size URL and falls back to the thumbnail only when
            // the full URL is blank.
            image.url = firstNonBlank(image.raw_url, str(shot, "thumbnailUrl"));
            image.title = str(shot, "title");
            image.description = str(shot, "description");
            // The ordering is the position in the screenshot list, starting at 0.
            image.ordering = gallery.size();
            gallery.add(image);
        }
        resource.gallery = gallery;
        // The first screenshot doubles as the banner; without screenshots the banner stays unset.
        if (!gallery.isEmpty()) resource.bannerUrl = gallery.getFirst().url;

        JsonObject links = object(mod, "links");
        if (links != null) {
            resource.websiteUrl = str(links, "websiteUrl");
            resource.wikiUrl = str(links, "wikiUrl");
            resource.issuesUrl = str(links, "issuesUrl");
            resource.sourceUrl = str(links, "sourceUrl");
            // The website link also serves as the project page.
            resource.projectUrl = resource.websiteUrl;
        }

        // Linked sets drop duplicates and keep first-seen order, so versions from the file indexes
        // come before those found only in the latest files' tags.
        Set<String> mcVersions = new LinkedHashSet<>();
        Set<String> loaders = new LinkedHashSet<>();
        for (JsonElement element : array(mod, "latestFilesIndexes")) {
            if (!element.isJsonObject()) continue;
            String gameVersion = str(element.getAsJsonObject(), "gameVersion");
            if (gameVersion != null) mcVersions.add(gameVersion);
            String loaderName = loaderName(str(element.getAsJsonObject(), "modLoader"));
            if (loaderName != null) loaders.add(loaderName);
        }
        // The main file's id becomes the latest version id, and its display name becomes the
        // version shown for the project.
        String mainFileId = str(mod, "mainFileId");
        for (JsonElement element : array(mod, "latestFiles")) {
            if (!element.isJsonObject()) continue;
            JsonObject file = element.getAsJsonObject();
            splitGameVersionTags(file, mcVersions, loaders);
            if (mainFileId != null && mainFileId.equals(str(file, "id"))) resource.displayVersion = str(file, "displayName");
        }
        resource.supportedMcVersions = new ArrayList<>(mcVersions);
        resource.loaders = new ArrayList<>(loaders);
        resource.latestResourceVersion = mainFileId;
        resource.dateCreated = str(mod, "dateCreated");
        // The modification date is preferred, with the release date as the fallback.
        resource.dateUpdated = firstNonBlank(str(mod, "dateModified"), str(mod, "dateReleased"));
        // Versions are joined with " || " before formatting; a project with none shows "N/A".
        resource.displaySupportedMcVersions = mcVersions.isEmpty()
                ? "N/A" : InstanceResourceManager.formatMcVersion(String.join(" || ", mcVersions));
        return resource;
    }

    private OnlineResourceVersion toVersion(JsonObject file, ResourceType type) {
        OnlineResourceVersion version = new OnlineResourceVersion();
        version.id = str(file, "id");
        version.projectId = str(file, "modId");
        version.projectType = type != null ? type.getModrinthProjectType() : null;
        version.name = str(file, "displayName");
        // Without a display name, the file name stands in as the version number.
        version.versionNumber = firstNonBlank(version.name, str(file, "fileName"));
        // String.valueOf turns a missing release type into "null", which, like any value other
        // than 2 or 3, falls to "release".
        version.versionType = switch (String.valueOf(str(file, "releaseType"))) {
            case "2" -> "beta";
            case "3" -> "alpha";
            default -> "release";
        };
        version.downloads = number(file, "downloadCount");
        version.datePublished = str(file, "fileDate");
        Set<String> gameVersions = new LinkedHashSet<>();
        Set<String> loaders = new LinkedHashSet<>();
        splitGameVersionTags(file, gameVersions, loaders);
        version.gameVersions = new ArrayList<>(gameVersions);
        version.loaders = new ArrayList<>(loaders);
        version.displayGameVersions = gameVersions.isEmpty()
                ? "N/A" : InstanceResourceManager.formatMcVersion(String.join(" || ", gameVersions));
        version.files = new ArrayList<>();
        // The file itself is the primary file unless it is a server pack, in which case it is
        // added as non-primary.
        version.files.add(toVersionFile(file, !bool(file, "isServerPack")));
        version.dependencies = new ArrayList<>();
        for (JsonElement element : array(file, "dependencies")) {
            if (!element.isJsonObject()) continue;
            OnlineResourceVersion.Dependency dependency = new OnlineResourceVersion.Dependency();
            dependency.projectId = str(element.getAsJsonObject(), "modId");
            // Relation types 1 and 6 both count as embedded; a missing or unrecognized relation
            // becomes "unknown". Only the project id is kept, never a specific version.
            dependency.dependencyType = switch (String.valueOf(str(element.getAsJsonObject(), "relationType"))) {
                case "1", "6" -> "embedded";
                case "2" -> "optional";
                case "3" -> "required";
                case "4" -> "tool";
                case "5" -> "incompatible";
                default -> "unknown";
            };
            version.dependencies.add(dependency);
        }
        return version;
    }

    private OnlineResourceVersion.VersionFile toVersionFile(JsonObject file, boolean primary) {
        OnlineResourceVersion.VersionFile versionFile = new OnlineResourceVersion.VersionFile();
        versionFile.id = str(file, "id");
        versionFile.projectId = str(file, "modId");
        // A file whose author refuses third-party downloads comes without a downloadUrl, leaving
        // url null until resolveFileUrl tries the download-url endpoint.
        versionFile.url = str(file, "downloadUrl");
        versionFile.filename = str(file, "fileName");
        versionFile.size = number(file, "fileLength");
        versionFile.primary = primary;
        versionFile.isServerPack = bool(file, "isServerPack");
        Map<String, String> hashes = new HashMap<>();
        for (JsonElement element : array(file, "hashes")) {
            if (!element.isJsonObject()) continue;
            String value = str(element.getAsJsonObject(), "value");
            String algo = str(element.getAsJsonObject(), "algo");
            if (value == null) continue;
            // Algorithm 1 is stored as "sha1" and 2 as "md5"; other algorithms and entries without
            // a value are ignored.
            if ("1".equals(algo)) hashes.put("sha1", value);
            else if ("2".equals(algo)) hashes.put("md5", value);
        }
        versionFile.hashes = hashes;
        return versionFile;
    }

    /** A file's {@code gameVersions} mixes Minecraft versions, loader names and tags such as "Client". */
    private static void splitGameVersionTags(JsonObject file, Set<String> mcVersions, Set<String> loaders) {
        for (JsonElement element : array(file, "gameVersions")) {
            if (!element.isJsonPrimitive()) continue;
            // The raw tag is trimmed and kept for the version check, while its normalized token is
            // used for the loader check.
            String tag = element.getAsString().trim();
            String token = Instance.normalizeCompatibilityToken(tag);
            // A tag whose normalized token is a known loader becomes a loader; loader matching
            // wins over the version test.
            if (token != null && LOADER_TYPES.containsKey(token)) {
                loaders.add(token);
            } else if (!tag.isEmpty() && Character.isDigit(tag.charAt(0))) {
                mcVersions.add(tag);
            }
        }
    }

    /**
     * Unknown tokens map to null and are dropped, and duplicates collapse, so the result can be
     * empty even for a non-empty input.
     */
    private static List<Integer> loaderTypes(List<String> loaderTokens) {
        return loaderTokens.stream()
                .map(Instance::normalizeCompatibilityToken)
                .map(LOADER_TYPES::get)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }

    /**
     * A reverse lookup over the loader map, comparing the decimal text of each id; an unknown or
     * null id gives null.
     */
    private static String loaderName(String loaderTypeId) {
        for (Map.Entry<String, Integer> entry : LOADER_TYPES.entrySet()) {
            if (String.valueOf(entry.getValue()).equals(loaderTypeId)) return entry.getKey();
        }
        return null;
    }

    /**
     * The first ResourceType whose CurseForge class id matches is returned; a class no type maps
     * to gives null.
     */
    private static ResourceType typeOfClass(String classId) {
        for (ResourceType type : ResourceType.values()) {
            if (String.valueOf(type.getCurseForgeClassId()).equals(classId)) return type;
        }
        return null;
    }

    /** CurseForge sortField for the browser's sort keys (relevance, downloads, follows, newest, updated). */
    private static int sortField(String sort) {
        // Matching is case-insensitive; null, "relevance" and any unlisted key fall to the default
        // field.
        return switch (sort == null ? "" : sort.toLowerCase(Locale.ROOT)) {
            case "downloads" -> 6;
            case "follows" -> 2;
            case "newest" -> 11;
            case "updated" -> 3;
            default -> 1;
        };
    }

    /**
     * Splits on "||", trims each part and drops empty parts and "any". Example: "fabric || quilt
     * || any" gives [fabric, quilt]; a blank input gives an empty list.
     */
    private static List<String> splitValues(String raw) {
        if (raw == null || raw.isBlank()) return List.of();
        return Arrays.stream(raw.split("\\|\\|"))
                .map(String::trim)
                .filter(v -> !v.isEmpty() && !v.equalsIgnoreCase("any"))
                .distinct()
                .toList();
    }

    /**
     * The path must start with "/" because it is appended straight to the API base.
     */
    private CompletableFuture<JsonElement> getData(String pathAndQuery) {
        return send(request(pathAndQuery).GET()).thenApply(response -> {
            JsonElement root = checkedRoot(response, pathAndQuery);
            return root != null && root.isJsonObject() ? root.getAsJsonObject().get("data") : null;
        });
    }

    /**
     * The body is sent as UTF-8 JSON; the reply is unwrapped to "data" just as in getData.
     */
    private CompletableFuture<JsonElement> postData(String path, JsonObject body) {
        HttpRequest.Builder builder = request(path)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        return send(builder).thenApply(response -> {
            JsonElement root = checkedRoot(response, path);
            return root != null && root.isJsonObject() ? root.getAsJsonObject().get("data") : null;
        });
    }

    /** The parsed body of a 2xx response; null for 404; an exception for any other status. */
    private static JsonElement checkedRoot(HttpResponse<String> response, String path) {
        int status = response.statusCode();
        // A 404 becomes null so that lookups of missing ids read as "not found" rather than as
        // failures.
        if (status == 404) return null;
        if (status < 200 || status >= 300) {
            // Only 401 and 403 get the API-key hint, since those are the statuses tied to the key.
            String hint = status == 401 || status == 403 ? " (check the CurseForge API key)" : "";
            throw new CompletionException(new IOException("CurseForge HTTP " + status + " for " + path + hint));
        }
        String body = response.body();
        // An empty body gives null; a malformed body makes the parser throw, which fails the
        // future.
        return body == null || body.isBlank() ? null : JsonParser.parseString(body);
    }

    private static JsonElement parseData(String body) {
        if (body == null || body.isBlank()) return null;
        JsonElement root = JsonParser.parseString(body);
        return root.isJsonObject() ? root.getAsJsonObject().get("data") : null;
    }

    private CompletableFuture<HttpResponse<String>> send(HttpRequest.Builder builder) {
        return httpClient.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /**
     * Base URL and key are read again for every request, so changing the system property takes
     * effect without rebuilding the provider.
     */
    private static HttpRequest.Builder request(String pathAndQuery) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(apiBase() + pathAndQuery))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json");
        // Without a key the header is simply left out and the request is still sent.
        String key = apiKey();
        if (key != null) builder.header("x-api-key", key);
        return builder;
    }

    private static String apiBase() {
        // A blank property value is not replaced by the default; only an absent property is.
        String base = System.getProperty("remotely.curseforge.url", DEFAULT_API_BASE).trim();
        // One trailing slash is removed so that joining with paths that start with "/" does not
        // produce a double slash.
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    private static String apiKey() {
        String key = System.getProperty("remotely.curseforge.apiKey");
        if (key == null || key.isBlank()) key = System.getenv("CURSEFORGE_API_KEY");
        // The system property takes precedence over the environment variable; blank values count
        // as absent, and the key is trimmed.
        return key == null || key.isBlank() ? null : key.trim();
    }

    private static String encode(String value) {
        // Form encoding turns spaces into "+", and non-ASCII text is percent-encoded as UTF-8.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Only non-empty strings of digits pass, with no sign or whitespace, so arbitrary text never
     * becomes part of a request path.
     */
    private static boolean isId(String value) {
        return value != null && !value.isBlank() && value.chars().allMatch(Character::isDigit);
    }

    private static Instant parseDate(String date) {
        // Null and unparsable dates map to the epoch so they sort as the oldest; Instant.parse
        // accepts only ISO-8601 instants ending in a zone such as "Z".
        if (date == null) return Instant.EPOCH;
        try {
            return Instant.parse(date);
        } catch (DateTimeParseException e) {
            return Instant.EPOCH;
        }
    }

    private static String firstNonBlank(String a, String b) {
        // The second value is returned as-is, even when it is null or blank.
        return a != null && !a.isBlank() ? a : b;
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Numbers and booleans are returned as their text, so numeric ids such as 12345 come back
        // as "12345"; objects, arrays and JSON null give null.
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static long number(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Only JSON numbers count; a missing field or a number sent as a string gives 0.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsLong() : 0L;
    }

    private static boolean bool(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A JSON boolean is read as-is, and a string is read with Boolean.parseBoolean; anything
        // else missing or non-primitive is false.
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    private static JsonObject object(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing field gives a new empty array, so callers can loop over the result without a
        // null check.
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }
}
