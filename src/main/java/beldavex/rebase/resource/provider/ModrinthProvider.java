/*
 * Implements a resource provider on top of the Modrinth v2 REST API. It builds search, project,
 * version, tag and user URLs from API_BASE, fetches them asynchronously, and maps the JSON into
 * the shared OnlineResource, OnlineResourceVersion and Author models, adding display strings such
 * as formatted game-version ranges and banner URLs. Search hits pass through parseFacetValues and
 * buildFacetGroup to form the facets query, then through mapHitsToResources, which getAuthor also
 * reuses for a user's projects. Hash lookups share one cooldown deadline: a temporary failure
 * pushes it forward, and while it lies in the future both hash methods fail fast. Downloads stream
 * into a sibling .tmp file that is moved over the destination only after the whole body is
 * written.
 */
package beldavex.rebase.resource.provider;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.InstanceResourceManager;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.util.HttpUtils;

/**
 * 来自Modrinth的资源提供者
 */
public class ModrinthProvider implements IResourceProvider {

    /**
     * Base URL for every request. The system property remotely.modrinth.url overrides it;
     * otherwise the public v2 endpoint is used. Every path below is appended with a leading slash,
     * so an override that ends in a slash gives a double slash.
     */
    private final String API_BASE = System.getProperty("remotely.modrinth.url", "https://api.modrinth.com/v2");
    /**
     * Largest number of hashes sent in one version_files POST. searchByHashes splits its distinct
     * list into chunks of this size, so 250 hashes become batches of 100, 100 and 50.
     */
    private static final int HASH_LOOKUP_BATCH_SIZE = 100;
    /**
     * Pause before every batch except the first. Three batches therefore wait twice, 500 ms in
     * total, on top of the request time.
     */
    private static final Duration HASH_LOOKUP_INTER_BATCH_THROTTLE = Duration.ofMillis(250);
    /**
     * How long hash lookups stay blocked after a temporary failure; applyHashLookupCooldown adds
     * this to the current time.
     */
    private static final Duration TEMPORARY_FAILURE_COOLDOWN = Duration.ofMinutes(2);
    /**
     * One Gson instance serves both parsing responses and serialising request bodies and
     * JSON-array query parameters.
     */
    private final Gson gson = new Gson();
    /**
     * Used directly for hash lookups and downloads, where the status code or a streamed body must
     * be handled; the other requests go through HttpUtils.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();
    /**
     * Epoch-millisecond deadline before which hash lookups fail without a request. It starts at
     * zero, meaning no cooldown. It is volatile so that a deadline set in one completion thread is
     * seen by calls on other threads.
     */
    private volatile long hashLookupCooldownUntil;


    @Override
    public String getName() {
        return "Modrinth";
    }

    /**
     * Builds a facets array of inner arrays, one per filter group. The project type is always
     * present; loader and side groups depend on the resource type; version and category groups
     * follow. Query and facets are URL-encoded, but sort is placed into the index parameter as
     * given. A null or blank body yields an empty list, while unparsable JSON completes the future
     * exceptionally with the raw body in the message.
     */
    @Override
    public CompletableFuture<List<OnlineResource>> search(String query, ResourceType type, String sort,
                                                          String category, String loader, String gameVersion,
                                                          int offset, int limit, boolean isServerContext) {
        try {
            List<String> facetsList = new ArrayList<>();
            facetsList.add(String.format("[\"project_type:%s\"]", type.getModrinthProjectType()));

            // Loader tokens go through the same normalisation used elsewhere and are deduplicated.
            // Nulls returned by normalisation are dropped, so a loader that normalises to nothing
            // adds no group.
            List<String> loaderValues = parseFacetValues(loader).stream()
                    .map(Instance::normalizeCompatibilityToken)
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList();
            List<String> gameVersionValues = parseFacetValues(gameVersion);
            List<String> categoryValues = parseFacetValues(category);

            // Mods and modpacks filter loaders through the categories facet. In server context,
            // mods must run on the server side and modpacks must not need the client. Plugins get
            // only the loader group, and other types get no loader facet at all.
            if (type == ResourceType.MOD) {
                if (!loaderValues.isEmpty()) {
                    facetsList.add(buildFacetGroup("categories", loaderValues));
                }
                if (isServerContext) {
                    facetsList.add("[\"server_side:required\",\"server_side:optional\"]");
                }
            } else if (type == ResourceType.MODPACK) {
                if (!loaderValues.isEmpty()) {
                    facetsList.add(buildFacetGroup("categories", loaderValues));
                }
                if (isServerContext) {
                    facetsList.add("[\"client_side:optional\",\"client_side:unsupported\"]");
                }
            } else if (type == ResourceType.PLUGIN) {
                if (!loaderValues.isEmpty()) {
                    facetsList.add(buildFacetGroup("categories", loaderValues));
                }
            }

            if (!gameVersionValues.isEmpty()) {
                facetsList.add(buildFacetGroup("versions", gameVersionValues));
            }
            if (!categoryValues.isEmpty()) {
                facetsList.add(buildFacetGroup("categories", categoryValues));
            }

            // Example: if the project type string is mod, loaders normalise to fabric and the
            // version is 1.20.1, this gives
            // [["project_type:mod"],["categories:fabric"],["versions:1.20.1"]], which is
            // URL-encoded below.
            String facets = "[" + String.join(",", facetsList) + "]";
            String url = String.format("%s/search?query=%s&facets=%s&index=%s&offset=%d&limit=%d",
                    API_BASE, URLEncoder.encode(query, StandardCharsets.UTF_8),
                    URLEncoder.encode(facets, StandardCharsets.UTF_8), sort, offset, limit);
            // A failure inside HttpUtils.get propagates unchanged. A JsonSyntaxException is
            // rethrown as a RuntimeException inside thenApply, which completes the returned future
            // exceptionally.
            return HttpUtils.get(url).thenApply(json -> {
                if (json == null || json.isBlank()) return List.of();
                try {
                    SearchResponseWrapper response = gson.fromJson(json, SearchResponseWrapper.class);
                    return (response != null && response.hits != null) ? mapHitsToResources(response.hits) : List.of();
                } catch (JsonSyntaxException e) {
                    throw new RuntimeException("Failed to parse Modrinth search response: " + json, e);
                }
            });
        } catch (Exception e) {
            // Synchronous errors while building the URL, such as a null type or a null query
            // passed to URLEncoder, are returned as a failed future rather than thrown to the
            // caller.
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Splits a "||"-separated filter into trimmed, distinct values. Null, blank or "any" in any
     * case yields an empty list, and "any" entries inside a list are dropped. Example: " 1.20.1 ||
     * any || 1.20.1" gives [1.20.1].
     */
    private List<String> parseFacetValues(String rawValue) {
        if (rawValue == null || rawValue.isBlank() || rawValue.equalsIgnoreCase("any")) {
            return Collections.emptyList();
        }

        return Arrays.stream(rawValue.split("\\|\\|"))
                .map(String::trim)
                .filter(value -> !value.isEmpty() && !value.equalsIgnoreCase("any"))
                .distinct()
                .toList();
    }

    /**
     * Joins the values into one JSON array of quoted key:value strings. Values are lowercased with
     * the root locale, so the result does not depend on the default locale. Example: ("versions",
     * [1.20.1, 1.20.2]) gives ["versions:1.20.1","versions:1.20.2"].
     */
    private String buildFacetGroup(String facetKey, List<String> values) {
        return values.stream()
                .map(value -> String.format("\"%s:%s\"", facetKey, value.toLowerCase(Locale.ROOT)))
                .collect(Collectors.joining(",", "[", "]"));
    }

    /**
     * Converts hits one-to-one, in order, into OnlineResource objects; both search and getAuthor
     * use it.
     */
    private List<OnlineResource> mapHitsToResources(List<ModrinthSearchResultHit> hits) {
        List<OnlineResource> onlineResources = new ArrayList<>();
        for (ModrinthSearchResultHit hit : hits) {
            OnlineResource resource = new OnlineResource();
            List<String> normalizedLoaders = hit.loaders == null
                    ? Collections.emptyList()
                    : hit.loaders.stream()
                    .map(Instance::normalizeCompatibilityToken)
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList();

            resource.id = hit.id;
            resource.slug = hit.slug;
            // The web page URL is not read from the hit; it is built from the project type and
            // slug.
            resource.projectUrl = String.format("https://modrinth.com/%s/%s", hit.projectType, hit.slug);
            resource.projectType = hit.projectType;

            // authors stays unset when the hit has no author; getAuthor relies on this to fill in
            // the user's name afterwards.
            if (hit.author != null) {
                resource.authors = List.of(hit.author);
            }

            resource.title = hit.title;
            resource.description = hit.description;
            resource.categories = hit.categories;
            resource.downloads = hit.downloads;
            resource.followers = hit.followers;
            resource.iconUrl = hit.iconUrl;
            resource.supportedMcVersions = hit.supportedMcVersions;
            resource.latestResourceVersion = hit.latestResourceVersion;
            // If the hit yields no usable loaders, whatever category tokens survive normalisation
            // are used instead, matching how search filters loaders through the categories facet.
            // Null categories leave loaders null.
            resource.loaders = !normalizedLoaders.isEmpty()
                    ? normalizedLoaders
                    : hit.categories == null
                    ? null
                    : hit.categories.stream()
                    .map(Instance::normalizeCompatibilityToken)
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList();
            resource.clientSide = hit.clientSide;
            resource.serverSide = hit.serverSide;
            resource.dateCreated = hit.dateCreated;
            // The hit's modification date is stored as dateUpdated.
            resource.dateUpdated = hit.dateModified;

            // Gallery entries may be plain URL strings or objects. Strings become a GalleryImage
            // with only url set, so featured stays false. Objects are parsed by Gson, and
            // malformed ones are logged and skipped. Any other element kind is ignored.
            List<GalleryImage> galleryImages = new ArrayList<>();
            if (hit.gallery != null) {
                for (JsonElement galleryElement : hit.gallery) {
                    if (galleryElement.isJsonPrimitive() && galleryElement.getAsJsonPrimitive().isString()) {
                        GalleryImage img = new GalleryImage();
                        img.url = galleryElement.getAsString();
                        galleryImages.add(img);
                    } else if (galleryElement.isJsonObject()) {
                        try {
                            galleryImages.add(gson.fromJson(galleryElement, GalleryImage.class));
                        } catch (JsonSyntaxException e) {
                            System.err.println("Failed to parse gallery object for project ID " + hit.id + ": " + e.getMessage());
                        }
                    }
                }
            }

            resource.gallery = galleryImages;
            // The banner is the first featured image, or else the first image. An empty gallery
            // leaves bannerUrl unset.
            galleryImages.stream()
                    .filter(image -> image.featured)
                    .findFirst()
                    .or(() -> galleryImages.stream().findFirst())
                    .ifPresent(image -> resource.bannerUrl = image.url);


            // Versions are joined with " || " so that formatMcVersion receives a single
            // expression; when there are none, the display text is "N/A".
            if (resource.supportedMcVersions != null && !resource.supportedMcVersions.isEmpty()) {
                String combinedMcVersions = String.join(" || ", resource.supportedMcVersions);
                resource.displaySupportedMcVersions = InstanceResourceManager.formatMcVersion(combinedMcVersions);
            } else {
                resource.displaySupportedMcVersions = "N/A";
            }
            // Search results carry no display version; only getResourceDetails fills it in.
            resource.displayVersion = null;

            onlineResources.add(resource);
        }
        return onlineResources;
    }

    /**
     * Fetches one version by id through HttpUtils.getJson. The id is inserted into the path
     * without encoding.
     */
    @Override
    public CompletableFuture<OnlineResourceVersion> getResourceVersion(String versionId) {
        String url = API_BASE + "/version/" + versionId;
        return HttpUtils.getJson(url, OnlineResourceVersion.class);
    }

    /**
     * 获取资源项目详情
     *
     * @param projectId 资源项目ID
     * @return 资源项目详情
     */
    @Override
    public CompletableFuture<OnlineResource> getResourceDetails(String projectId) {
        String url = API_BASE + "/project/" + projectId;
        // Details are built in stages. The project is fetched first, then team members and version
        // details are requested in parallel and combined before the future completes. A null
        // project completes with null and makes no further requests.
        return HttpUtils.getJson(url, OnlineResource.class).thenCompose(resource -> {
            if (resource == null) return CompletableFuture.completedFuture(null);

            resource.projectUrl = String.format("https://modrinth.com/%s/%s", resource.projectType, resource.slug);


            // This gallery is already typed by OnlineResource, so only the banner rule used for
            // search results is applied: the first featured image, or else the first image.
            if (resource.gallery != null) {
                resource.gallery.stream()
                        .filter(image -> image.featured)
                        .findFirst()
                        .or(() -> resource.gallery.stream().findFirst())
                        .ifPresent(image -> resource.bannerUrl = image.url);
            }


            if (resource.supportedMcVersions != null && !resource.supportedMcVersions.isEmpty()) {
                String combinedMcVersions = String.join(" || ", resource.supportedMcVersions);
                resource.displaySupportedMcVersions = InstanceResourceManager.formatMcVersion(combinedMcVersions);
            } else {
                resource.displaySupportedMcVersions = "N/A";
            }
            CompletableFuture<Void> authorsFuture;
            // Authors are replaced by the team members' usernames. A blank body or unparsable JSON
            // logs a message and keeps any authors from the project JSON.
            if (resource.teamId != null) {
                String teamMembersUrl = API_BASE + "/team/" + resource.teamId + "/members";
                authorsFuture = HttpUtils.get(teamMembersUrl).thenAccept(json -> {
                    if (json != null && !json.isBlank()) {
                        try {
                            Type listType = new TypeToken<List<TeamMember>>() {
                            }.getType();
                            List<TeamMember> members = gson.fromJson(json, listType);
                            if (members != null) {
                                resource.authors = members.stream()
                                        .map(m -> m.user.username)
                                        .collect(Collectors.toList());
                            }
                        } catch (JsonSyntaxException e) {
                            System.err.println("Failed to parse team members for project " + projectId + ": " + e.getMessage());
                        }
                    }
                });
            } else {
                authorsFuture = CompletableFuture.completedFuture(null);
            }


            // Prefers latest_version for the display version, and falls back to the first entry of
            // versionIds; if neither exists, only the authors are awaited.
            String versionIdToFetch = resource.latestResourceVersion;
            if (versionIdToFetch == null && resource.versionIds != null && !resource.versionIds.isEmpty()) {
                versionIdToFetch = resource.versionIds.getFirst();
            }

            if (versionIdToFetch != null) {
                CompletableFuture<OnlineResourceVersion> versionFuture = getResourceVersion(versionIdToFetch);
                // thenCombine waits for both the team and version requests, so a failure in either
                // fails the details future. A null version leaves displayVersion unset.
                return authorsFuture.thenCombine(versionFuture, (ignored, versionDetails) -> {
                    if (versionDetails != null) {
                        resource.displayVersion = versionDetails.versionNumber;
                    }
                    return resource;
                });
            } else {
                return authorsFuture.thenApply(v -> resource);
            }
        });
    }

    /**
     * Looks up one SHA-1 through version_file. During a cooldown it fails without a request. A 404
     * returns null. A temporary failure starts the cooldown and fails with
     * ProviderTemporarilyUnavailableException. Any other non-2xx status, a blank body or non-JSON
     * returns null; otherwise the parsed version is returned.
     */
    @Override
    public CompletableFuture<OnlineResourceVersion> searchByHash(String hash) {
        if (isHashLookupCoolingDown()) {
            return CompletableFuture.failedFuture(
                    new ProviderTemporarilyUnavailableException("Modrinth hash lookup is cooling down"));
        }

        String url = String.format("%s/version_file/%s?algorithm=sha1", API_BASE, hash);
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(url)).GET().build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> {
                    int status = response.statusCode();
                    String body = response.body();
                    if (status == 404) {
                        return null; // Not found is a normal outcome for hash search
                    }
                    // This check runs before the generic non-2xx test, so rate limits and server
                    // errors are not silently turned into null.
                    if (isTemporaryHashLookupFailure(status, body)) {
                        applyHashLookupCooldown();
                        throw new ProviderTemporarilyUnavailableException(
                                "Modrinth hash lookup temporarily failed with HTTP " + status);
                    }
                    if (status < 200 || status >= 300 || body == null || body.isBlank()) {
                        return null;
                    }
                    try {
                        return gson.fromJson(body, OnlineResourceVersion.class);
                    } catch (JsonSyntaxException e) {
                        // Non-JSON success responses should not be treated as valid resource versions.
                        return null;
                    }
                });
    }

    /**
     * Drops null and blank hashes and removes duplicates, then looks them up in sequential
     * batches. The result maps each hash to its version; hashes without a match are absent. An
     * empty input completes at once without checking the cooldown. The map returned is an
     * unmodifiable copy.
     */
    @Override
    public CompletableFuture<Map<String, OnlineResourceVersion>> searchByHashes(List<String> sha1Hashes) {
        List<String> hashes = sha1Hashes == null
                ? List.of()
                : sha1Hashes.stream()
                .filter(Objects::nonNull)
                .filter(hash -> !hash.isBlank())
                .distinct()
                .toList();
        if (hashes.isEmpty()) {
            return CompletableFuture.completedFuture(Collections.emptyMap());
        }
        if (isHashLookupCoolingDown()) {
            return CompletableFuture.failedFuture(
                    new ProviderTemporarilyUnavailableException("Modrinth hash lookup is cooling down"));
        }

        // Each batch is composed after the previous one, so batches run one at a time and share a
        // single HashMap that only one stage touches at a time.
        CompletableFuture<Map<String, OnlineResourceVersion>> chain = CompletableFuture.completedFuture(new HashMap<>());
        for (int i = 0; i < hashes.size(); i += HASH_LOOKUP_BATCH_SIZE) {
            // Captured per iteration because the lambda needs an effectively final value; the
            // first batch starts without delay.
            boolean throttleBeforeBatch = i > 0;
            List<String> batch = hashes.subList(i, Math.min(i + HASH_LOOKUP_BATCH_SIZE, hashes.size()));
            chain = chain.thenCompose(result -> {
                // The delay is made by running an empty task on a delayed executor, so no thread
                // is blocked while waiting.
                CompletableFuture<Void> throttle = throttleBeforeBatch
                        ? CompletableFuture.runAsync(() -> {
                }, CompletableFuture.delayedExecutor(HASH_LOOKUP_INTER_BATCH_THROTTLE.toMillis(), TimeUnit.MILLISECONDS))
                        : CompletableFuture.completedFuture(null);
                return throttle.thenCompose(ignored -> {
                            // The cooldown is checked again before each batch, so a cooldown
                            // started meanwhile, for example by a concurrent searchByHash, stops
                            // the remaining batches. The whole chain then fails, and results from
                            // earlier batches are discarded.
                            if (isHashLookupCoolingDown()) {
                                return CompletableFuture.failedFuture(
                                        new ProviderTemporarilyUnavailableException("Modrinth hash lookup is cooling down"));
                            }
                            return searchByHashesBatch(batch);
                        })
                        .thenApply(batchResult -> {
                            result.putAll(batchResult);
                            return result;
                        });
            });
        }
        return chain.thenApply(Map::copyOf);
    }

    /**
     * POSTs a JSON body with the hashes and "sha1" as the algorithm, and reads back an object
     * keyed by hash. A temporary failure starts the cooldown and throws. Any other failed status,
     * a blank body or unparsable JSON yields an empty map, so that batch contributes nothing.
     */
    private CompletableFuture<Map<String, OnlineResourceVersion>> searchByHashesBatch(List<String> sha1Hashes) {
        String url = API_BASE + "/version_files";

        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("hashes", sha1Hashes);
        bodyMap.put("algorithm", "sha1");
        String requestBody = gson.toJson(bodyMap);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8))
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> {
                    int status = response.statusCode();
                    String body = response.body();
                    if (isTemporaryHashLookupFailure(status, body)) {
                        applyHashLookupCooldown();
                        throw new ProviderTemporarilyUnavailableException(
                                "Modrinth version_files temporarily failed with HTTP " + status);
                    }
                    if (status < 200 || status >= 300 || body == null || body.isBlank()) {
                        return Collections.emptyMap();
                    }
                    try {
                        Type type = new TypeToken<Map<String, OnlineResourceVersion>>() {
                        }.getType();
                        Map<String, OnlineResourceVersion> parsed = gson.fromJson(body, type);
                        return parsed == null ? Collections.<String, OnlineResourceVersion>emptyMap() : parsed;
                    } catch (JsonSyntaxException e) {
                        System.err.println("Failed to parse Modrinth version_files response: " + e.getMessage());
                        return Collections.emptyMap();
                    }
                });
    }

    /**
     * True while the current time is before the stored deadline.
     */
    private boolean isHashLookupCoolingDown() {
        return System.currentTimeMillis() < hashLookupCooldownUntil;
    }

    /**
     * Math.max ensures a new failure only extends the deadline, never shortens one already set;
     * each call pushes it to two minutes from now at the earliest.
     */
    private void applyHashLookupCooldown() {
        hashLookupCooldownUntil = Math.max(hashLookupCooldownUntil,
                System.currentTimeMillis() + TEMPORARY_FAILURE_COOLDOWN.toMillis());
    }

    /**
     * A 429 or any 5xx is always temporary, and a 2xx never is. Any other status counts only if
     * its body, compared case-insensitively, contains one of the listed markers. Example: a 403
     * whose body says "Too Many Requests" counts; a 404 with an empty body does not.
     */
    private boolean isTemporaryHashLookupFailure(int status, String body) {
        if (status == 429 || status >= 500) {
            return true;
        }
        if (status >= 200 && status < 300) {
            return false;
        }
        String normalizedBody = body == null ? "" : body.toLowerCase(Locale.ROOT);
        return normalizedBody.contains("1015")
                || normalizedBody.contains("rate limit")
                || normalizedBody.contains("too many requests");
    }

    /**
     * Derives the filters from the instance: the loader tokens it reports for this type, and its
     * version id as the single game version. A null instance means no filters.
     */
    @Override
    public CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String projectId, Instance instance, ResourceType type) {
        List<String> loaders = Collections.emptyList();
        if (instance != null) {
            loaders = instance.getProviderLoaderTokens(type);
        }

        List<String> gameVersions = Collections.emptyList();
        if (instance != null) {
            gameVersions = List.of(instance.getVersionId());
        }

        return getResourceVersions(projectId, loaders, gameVersions, type);
    }

    /**
     * Loaders and game versions are sent as URL-encoded JSON arrays. Data packs always use the
     * "datapack" loader, whatever loaders are given. Example: loaders [fabric] with versions
     * [1.20.1] gives ?loaders=%5B%22fabric%22%5D&game_versions=%5B%221.20.1%22%5D.
     */
    @Override
    public CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String projectId, List<String> loaders, List<String> gameVersions, ResourceType type) {
        StringBuilder urlBuilder = new StringBuilder(String.format("%s/project/%s/version", API_BASE, projectId));
        List<String> queryParams = new ArrayList<>();

        List<String> finalLoaders = new ArrayList<>();
        if (loaders != null) {
            finalLoaders.addAll(loaders);
        }
        if (type == ResourceType.DATA_PACK) {
            finalLoaders.clear();
            finalLoaders.add("datapack");
        }

        if (!finalLoaders.isEmpty()) {
            queryParams.add("loaders=" + URLEncoder.encode(gson.toJson(finalLoaders), StandardCharsets.UTF_8));
        }
        if (gameVersions != null && !gameVersions.isEmpty()) {
            queryParams.add("game_versions=" + URLEncoder.encode(gson.toJson(gameVersions), StandardCharsets.UTF_8));
        }
        if (!queryParams.isEmpty()) {
            urlBuilder.append("?").append(String.join("&", queryParams));
        }

        return HttpUtils.get(urlBuilder.toString()).thenApply(json -> {
            if (json == null || json.isBlank()) return List.of();
            try {
                Type listType = new TypeToken<List<OnlineResourceVersion>>() {
                }.getType();
                List<OnlineResourceVersion> versions = gson.fromJson(json, listType);
                if (versions == null) return List.of();

                // Versions without files are dropped. peek then sets the display game-version text
                // on each remaining parsed version before it is collected.
                return versions.stream()
                        // 过滤掉没有文件的版本，这是无效数据
                        .filter(v -> v.files != null && !v.files.isEmpty())
                        .peek(v -> {
                            if (v.gameVersions != null && !v.gameVersions.isEmpty()) {
                                String combinedMcVersions = String.join(" || ", v.gameVersions);
                                v.displayGameVersions = InstanceResourceManager.formatMcVersion(combinedMcVersions);
                            } else {
                                v.displayGameVersions = "N/A";
                            }
                        })
                        .collect(Collectors.toList());
            } catch (JsonSyntaxException e) {
                throw new RuntimeException("Failed to parse Modrinth version response: " + json, e);
            }
        });
    }

    /**
     * Picks the compatible version with the latest datePublished, parsed as an ISO-8601 instant. A
     * missing or unparsable date counts as the epoch, so it loses to any dated version. A null or
     * empty list gives an empty Optional.
     */
    @Override
    public CompletableFuture<Optional<OnlineResourceVersion>> getLatestCompatibleVersion(String projectId, Instance instanceContext, ResourceType type) {
        return getResourceVersions(projectId, instanceContext, type)
                .thenApply(versions -> {
                    if (versions == null || versions.isEmpty()) {
                        return Optional.empty();
                    }

                    return versions.stream()
                            .filter(Objects::nonNull)
                            .max(Comparator.comparing(v -> {
                                if (v.datePublished == null) {
                                    return Instant.EPOCH;
                                }
                                try {
                                    // datePublished 按 ISO-8601 格式解析
                                    return Instant.parse(v.datePublished);
                                } catch (DateTimeParseException e) {
                                    RebaseLogger.log("Could not parse date: " + v.datePublished + " for version " + v.id);
                                    return Instant.EPOCH;
                                }
                            }));
                });
    }

    /**
     * Downloads the file marked primary; if none is marked, the first listed file is used.
     */
    @Override
    public CompletableFuture<Void> download(OnlineResourceVersion version, Path destinationFile, BiConsumer<Long, Long> progressCallback) {
        OnlineResourceVersion.VersionFile fileToDownload = version.files.stream()
                .filter(f -> f.primary)
                .findFirst()
                .orElse(version.files.getFirst());

        return download(fileToDownload, destinationFile, progressCallback);
    }

    /**
     * Performs a blocking send inside runAsync. The body is written to the destination name plus
     * ".tmp" in the same directory, and the destination is replaced only after the whole body has
     * arrived. Any failure deletes the temporary file and rethrows as a RuntimeException, leaving
     * an existing destination file untouched.
     */
    @Override
    public CompletableFuture<Void> download(OnlineResourceVersion.VersionFile file, Path destinationFile, BiConsumer<Long, Long> progressCallback) {
        return CompletableFuture.runAsync(() -> {
            Path tempFile = destinationFile.resolveSibling(destinationFile.getFileName() + ".tmp");
            try {
                HttpRequest request = HttpRequest.newBuilder().uri(new URI(file.url)).build();
                HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
                int status = response.statusCode();
                if (status < 200 || status >= 300) {
                    // Closes the unread body before throwing so the connection is released.
                    response.body().close();
                    throw new IOException("Unexpected HTTP status " + status + " for " + file.url);
                }

                Files.createDirectories(tempFile.getParent());
                // Removes a stale temporary file left by an earlier attempt before writing.
                if (Files.exists(tempFile)) {
                    Files.delete(tempFile);
                }

                // The total comes from the file's declared size, not from a response header. The
                // callback receives (bytes so far, declared size) after each chunk of up to 8192
                // bytes.
                long totalBytes = file.size;
                long bytesDownloaded = 0;

                try (InputStream in = response.body(); FileOutputStream out = new FileOutputStream(tempFile.toFile())) {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                        bytesDownloaded += bytesRead;
                        if (progressCallback != null) {
                            progressCallback.accept(bytesDownloaded, totalBytes);
                        }
                    }
                }

                // REPLACE_EXISTING lets a new download overwrite an earlier copy at the
                // destination.
                Files.move(tempFile, destinationFile, StandardCopyOption.REPLACE_EXISTING);

            } catch (Exception e) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (Exception ignored) {
                }
                throw new RuntimeException("Failed to download file", e);
            }
        });
    }

    /**
     * 获取 Modrinth tags 的通用辅助方法
     *
     * @param tagType  tag 类型 (category, loader, game_version)
     * @param listType 响应类型令牌
     * @param <T>      标签对象类型
     * @return Future，包含标签对象列表
     */
    private <T> CompletableFuture<List<T>> getTags(String tagType, Type listType) {
        String url = API_BASE + "/tag/" + tagType;
        // A blank body or unparsable JSON gives an empty list, but an HTTP failure from HttpUtils
        // propagates.
        return HttpUtils.get(url).thenApply(json -> {
            if (json == null || json.isBlank()) return List.of();
            try {
                return gson.fromJson(json, listType);
            } catch (JsonSyntaxException e) {
                System.err.println("Failed to parse " + tagType + " tags: " + e.getMessage());
                return List.of();
            }
        });
    }

    /**
     * Plugins reuse the mod categories. Only tags whose project_type matches are kept; if none
     * match, every tag name is returned instead, deduplicated and sorted.
     */
    @Override
    public CompletableFuture<List<String>> getCategories(ResourceType type) {
        if (type.equals(ResourceType.PLUGIN)) {
            type = ResourceType.MOD;
        }
        Type listType = new TypeToken<List<ModrinthCategoryTag>>() {
        }.getType();
        // Copied into a final local because the reassigned parameter cannot be captured by the
        // lambda.
        ResourceType finalType = type;
        return this.<ModrinthCategoryTag>getTags("category", listType).thenApply(tags -> {
            List<String> filtered = tags.stream()
                    .filter(tag -> finalType.getModrinthProjectType().equals(tag.projectType))
                    .map(tag -> tag.name)
                    .collect(Collectors.toList());
            if (filtered.isEmpty()) {
                return tags.stream().map(tag -> tag.name).distinct().sorted().collect(Collectors.toList());
            }
            return filtered;
        });
    }

    /**
     * Returns loader names sorted alphabetically.
     */
    @Override
    public CompletableFuture<List<String>> getLoaders() {
        Type listType = new TypeToken<List<ModrinthLoaderTag>>() {
        }.getType();
        return this.<ModrinthLoaderTag>getTags("loader", listType)
                .thenApply(tags -> tags.stream().map(tag -> tag.name).sorted().collect(Collectors.toList()));
    }

    /**
     * Returns version strings in API order, unsorted and across every version type.
     */
    @Override
    public CompletableFuture<List<String>> getGameVersions() {
        Type listType = new TypeToken<List<ModrinthGameVersionTag>>() {
        }.getType();
        return this.<ModrinthGameVersionTag>getTags("game_version", listType)
                .thenApply(tags -> tags.stream().map(tag -> tag.version).collect(Collectors.toList()));
    }

    /**
     * Requests the user and their project list in parallel and combines them. An unknown user,
     * read as null, yields a null author even if the projects loaded. Projects without an author
     * get the user's username. Counts, downloads and follows are summed over the mapped projects.
     * A malformed project list is not caught here and fails the future.
     */
    @Override
    public CompletableFuture<Author> getAuthor(String identifier) {
        String userUrl = API_BASE + "/user/" + identifier;
        CompletableFuture<ModrinthUser> userFuture = HttpUtils.getJson(userUrl, ModrinthUser.class);

        String projectsUrl = API_BASE + "/user/" + identifier + "/projects";
        CompletableFuture<List<ModrinthSearchResultHit>> projectsFuture = HttpUtils.get(projectsUrl)
                .thenApply(json -> {
                    if (json == null || json.isBlank()) return Collections.emptyList();
                    Type listType = new TypeToken<List<ModrinthSearchResultHit>>() {
                    }.getType();
                    return gson.fromJson(json, listType);
                });

        return userFuture.thenCombine(projectsFuture, (user, hits) -> {
            if (user == null) return null;

            Author author = new Author();
            author.id = user.id;
            author.username = user.username;
            author.name = user.name;
            author.avatarUrl = user.avatarUrl;
            author.bio = user.bio;
            author.role = user.role;

            author.projects = mapHitsToResources(hits);
            author.projects.stream().filter(p -> p.authors == null).forEach(p -> p.authors = List.of(user.username));
            author.projectCount = author.projects.size();
            author.totalDownloads = author.projects.stream().mapToLong(p -> p.downloads).sum();
            author.totalFollows = author.projects.stream().mapToLong(p -> p.followers).sum();

            return author;
        });
    }

    /**
     * Top-level search response; only hits is read.
     */
    private static class SearchResponseWrapper {
        List<ModrinthSearchResultHit> hits;
        int offset;
        int limit;
        int total_hits;
    }

    /**
     * Used for both search hits and user project lists. The alternate names let either JSON
     * spelling fill the same field, for example id from project_id or followers from follows.
     */
    private static class ModrinthSearchResultHit {
        @SerializedName(value = "id", alternate = "project_id")
        public String id;

        public String slug;

        @SerializedName("project_type")
        public String projectType;

        public String author;
        public String title;
        public String description;
        @SerializedName(value = "categories", alternate = "display_categories")
        public List<String> categories;
        public long downloads;

        @SerializedName(value = "followers", alternate = "follows")
        public long followers;

        @SerializedName("icon_url")
        public String iconUrl;

        @SerializedName(value = "game_versions", alternate = "versions")
        public List<String> supportedMcVersions;

        @SerializedName("latest_version")
        public String latestResourceVersion;

        public List<String> loaders;
        /**
         * Kept as raw JSON elements because an entry may be a string or an object;
         * mapHitsToResources handles both.
         */
        public List<JsonElement> gallery;

        @SerializedName(value = "date_created", alternate = "published")
        public String dateCreated;

        @SerializedName(value = "date_modified", alternate = "updated")
        public String dateModified;

        @SerializedName("client_side")
        public String clientSide;

        @SerializedName("server_side")
        public String serverSide;
    }

    /**
     * User profile fields that getAuthor copies into Author.
     */
    private static class ModrinthUser {
        public String id;
        public String username;
        public String name;

        @SerializedName("avatar_url")
        public String avatarUrl;

        public String bio;
        public String role;
    }

    /**
     * One entry of a team members list; only the nested username is read.
     */
    private static class TeamMember {
        public User user;
    }

    private static class User {
        public String username;
    }

    /**
     * Category tag; getCategories matches project_type against the resource type.
     */
    private static class ModrinthCategoryTag {
        String name;
        @SerializedName("project_type")
        String projectType;
    }

    /**
     * Loader tag; only name is used, by getLoaders.
     */
    private static class ModrinthLoaderTag {
        String name;
        @SerializedName("supported_project_types")
        List<String> supportedProjectTypes;
    }

    /**
     * Game version tag; only version is used, and versionType is not filtered on.
     */
    private static class ModrinthGameVersionTag {
        String version;
        @SerializedName("version_type")
        String versionType;
    }
}
