/*
 * Adapts the Spiget REST API to the resource-provider interface; search and category listing
 * answer only for the PLUGIN type. Each public query builds an API URL, fetches it asynchronously
 * through HttpUtils.get, parses the JSON with Gson and maps it into OnlineResource,
 * OnlineResourceVersion or Author objects. parseResource is the shared mapper for search hits,
 * project details and an author's projects, and normalizeExternalUrl makes site-relative links
 * absolute throughout. Category names are cached by ensureCategories, which search and
 * getCategories wait on before reading the maps. Version listings build download URLs and jar
 * filenames locally instead of reading them from the API.
 */
package beldavex.rebase.resource.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.util.HttpUtils;

/**
 * SpigetProvider
 * Implements indexing/searching plugins via Spiget (https://api.spiget.org/v2).
 */
public class SpigetProvider implements IResourceProvider {

    /**
     * Base URL for every request, read once per instance from the remotely.spiget.url system
     * property and falling back to the public API root, so tests or mirrors can redirect all
     * traffic.
     */
    private final String API_BASE = System.getProperty("remotely.spiget.url", "https://api.spiget.org/v2");

    // Category cache loaded from Spiget categories endpoint
    private final java.util.Map<Integer, String> categoryIdToName = new java.util.HashMap<>();
    /**
     * Reverse index built from categoryIdToName with lower-cased keys, so search can match a
     * category name typed in any case; if two names differ only in case, whichever the id map
     * iterates last wins.
     */
    private final java.util.Map<String, Integer> categoryNameToId = new java.util.HashMap<>();
    /**
     * Set only when at least one category was loaded, so an empty or failed fetch leaves it false
     * and the next call to ensureCategories retries the network.
     */
    private volatile boolean categoriesLoaded = false;

    @Override
    public String getName() {
        return "Spiget";
    }

    /**
     * Translates the UI sort keys into the API's sort field; "downloads" and any unrecognised key
     * both end up as "-downloads", so an unexpected value still yields a sorted listing.
     */
    private String mapSort(String sort) {
        return switch (sort) {
            case "downloads" -> "-downloads";
            case "updated" -> "-updateDate";
            case "newest" -> "-releaseDate";
            case "follows" -> "-rating"; // Spiget doesn't expose followers; approximate by rating
            case "relevance" -> "-rating"; // default to rating-based relevance approximation
            default -> "-downloads";
        };
    }

    // Fetch categories from common Spiget endpoints so user can select by name
    private java.util.concurrent.CompletableFuture<Void> ensureCategories() {
        // Fast path once the cache is filled; later calls skip the network entirely.
        if (categoriesLoaded) return java.util.concurrent.CompletableFuture.completedFuture(null);
        // Try the canonical endpoint first
        final String urlPrimary = API_BASE + "/categories";
        // The primary endpoint is parsed first, and ok is true only if it added at least one
        // id/name pair; entries missing either key are skipped rather than failing the whole list.
        return beldavex.rescreen.util.HttpUtils.get(urlPrimary).thenCompose(json -> {
            boolean ok = false;
            if (json != null && !json.isBlank()) {
                try {
                    com.google.gson.JsonArray arr = com.google.gson.JsonParser.parseString(json).getAsJsonArray();
                    for (com.google.gson.JsonElement el : arr) {
                        com.google.gson.JsonObject obj = el.getAsJsonObject();
                        if (obj.has("id") && obj.has("name")) {
                            int id = obj.get("id").getAsInt();
                            String name = obj.get("name").getAsString();
                            categoryIdToName.put(id, name);
                        }
                    }
                    // A parse error in the loop is swallowed, but any pairs added before it stay
                    // in the map and still count toward ok.
                    ok = !categoryIdToName.isEmpty();
                } catch (Exception ignored) {}
            }
            // Returning a completed future here skips the fallback request; otherwise the
            // fallback's result is chained so thenRun below waits for whichever path ran.
            if (ok) {
                return java.util.concurrent.CompletableFuture.completedFuture(null);
            }
            // Fallback: try alternate endpoint
            final String fallback = API_BASE + "/resources/categories";
            // Same parsing as the primary endpoint, adding into the same map; a failure here is
            // also ignored, leaving the map possibly empty.
            return beldavex.rescreen.util.HttpUtils.get(fallback).thenApply(json2 -> {
                if (json2 != null && !json2.isBlank()) {
                    try {
                        com.google.gson.JsonArray arr2 = com.google.gson.JsonParser.parseString(json2).getAsJsonArray();
                        for (com.google.gson.JsonElement el : arr2) {
                            com.google.gson.JsonObject obj = el.getAsJsonObject();
                            if (obj.has("id") && obj.has("name")) {
                                int id = obj.get("id").getAsInt();
                                String name = obj.get("name").getAsString();
                                categoryIdToName.put(id, name);
                            }
                        }
                    } catch (Exception ignored) {}
                }
                return null;
            });
        }).thenRun(() -> {
            // Runs after either path, so the reverse map is always rebuilt from the current id map
            // before categoriesLoaded is decided.
            categoryNameToId.clear();
            for (java.util.Map.Entry<Integer,String> e : categoryIdToName.entrySet()) {
                categoryNameToId.put(e.getValue().toLowerCase(java.util.Locale.ROOT), e.getKey());
            }
            // With an empty map this stays false, which makes the next caller fetch again.
            categoriesLoaded = !categoryIdToName.isEmpty();
        });
    }

    @Override
    public CompletableFuture<List<OnlineResource>> search(String query, ResourceType type,
                                                          String sort, String category,
                                                          String loader, String gameVersion,
                                                          int offset, int limit, boolean isServerContext) {
        // Spiget only lists plugins, so other types get an immediate empty result without any
        // request.
        if (type != ResourceType.PLUGIN) return CompletableFuture.completedFuture(Collections.emptyList());
        // API pages are 1-based and limit must be positive: offset 40 with limit 20 gives page 3,
        // and an offset that is not a multiple of limit rounds down to the page containing it.
        int page = offset / limit + 1;
        try {
            // URLEncoder produces form encoding, where a space becomes "+"; the query is placed in
            // a URL path segment, so those are rewritten as %20, e.g. "world edit" becomes
            // "world%20edit". A literal plus in the query was already encoded as %2B and is
            // unaffected.
            String q = query == null ? "" : URLEncoder.encode(query, StandardCharsets.UTF_8).replace("+", "%20");
            String spigetSort = mapSort(sort);
            // "any" and blank values mean no category filter, so no category fetch happens.
            boolean hasCategory = category != null && !category.equalsIgnoreCase("any") && !category.isBlank();

            // Resolve category name to id if needed and query accordingly
            CompletableFuture<Integer> catIdFuture = hasCategory
                    ? ensureCategories().thenApply(ignored -> categoryNameToId.get(category.toLowerCase(java.util.Locale.ROOT)))
                    : CompletableFuture.completedFuture(null);

            // URL precedence: a resolved category id wins and the search text is then ignored;
            // without a category the text search is used; with neither, the free-resources listing
            // is paged. An unknown category name resolves to null and silently falls through to
            // the next case.
            return catIdFuture.thenCompose(catId -> {
                String url;
                if (catId != null && catId > 0) {
                    url = API_BASE + "/categories/" + catId + "/resources?size=" + limit + "&page=" + page + "&sort=" + spigetSort;
                } else if (!q.isEmpty()) {
                    url = API_BASE + "/search/resources/" + q + "?size=" + limit + "&page=" + page + "&sort=" + spigetSort;
                } else {
                    url = API_BASE + "/resources/free?size=" + limit + "&page=" + page + "&sort=" + spigetSort;
                }

                return HttpUtils.get(url).thenApply(json -> {
                    // An empty body yields an empty list instead of a parse error.
                    if (json == null || json.isBlank()) return Collections.<OnlineResource>emptyList();
                    try {
                        JsonArray arr = JsonParser.parseString(json).getAsJsonArray();
                        return StreamSupport.stream(arr.spliterator(), false)
                                .map(e -> e.getAsJsonObject())
                                .map(this::parseResource)
                                .collect(Collectors.toList());
                    } catch (Exception e) {
                        // Any malformed element aborts the whole page: the error is logged and an
                        // empty list is returned rather than a partial one.
                        beldavex.rebase.util.RebaseLogger.log("Error parsing Spiget response: " + e.getMessage());
                        return Collections.<OnlineResource>emptyList();
                    }
                });
            });
        } catch (Exception e) {
            // Catches failures raised while building the request and reports them through the
            // returned future instead of throwing to the caller.
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Maps one resource JSON object into an OnlineResource, defaulting absent scalar fields ("0"
     * id, "Unknown" title, zero counts) so callers never see nulls for those.
     */
    private OnlineResource parseResource(JsonObject s) {
        OnlineResource r = new OnlineResource();
        // The id is read as a string even though the API sends a number, because it is reused in
        // URLs and as the slug.
        r.id = s.has("id") ? s.get("id").getAsString() : "0";
        r.slug = r.id; // Store plain Spiget ID
        r.title = s.has("name") ? s.get("name").getAsString() : "Unknown";
        r.description = s.has("tag") ? s.get("tag").getAsString() : "No description";
        // Construct a SpigotMC resource URL
        r.projectUrl = "https://www.spigotmc.org/resources/" + r.id;
        r.websiteUrl = r.projectUrl;
        r.projectType = "plugin";
        // Icon URLs are normalised because the API may return them relative to the SpigotMC site.
        if (s.has("icon") && s.get("icon").isJsonObject() && s.getAsJsonObject("icon").has("url")) {
            r.iconUrl = normalizeExternalUrl(s.getAsJsonObject("icon").get("url").getAsString());
        }
        r.downloads = s.has("downloads") ? s.get("downloads").getAsInt() : 0;
        // The API's like count is stored as followers; getAuthor later sums this field as total
        // follows.
        r.followers = s.has("likes") ? s.get("likes").getAsInt() : 0;

        // Rating fields stay at their defaults when the rating object is missing; inside it,
        // average and count default to 0 individually.
        if (s.has("rating") && s.get("rating").isJsonObject()) {
            JsonObject rating = s.getAsJsonObject("rating");
            r.averageRating = rating.has("average") ? rating.get("average").getAsDouble() : 0.0;
            r.ratingCount = rating.has("count") ? rating.get("count").getAsLong() : 0L;
        }

        // Only a single category name is recorded, and only when the category object carries a
        // non-null name.
        if (s.has("category") && s.get("category").isJsonObject()) {
            JsonObject category = s.getAsJsonObject("category");
            if (category.has("name") && !category.get("name").isJsonNull()) {
                r.categories = new ArrayList<>(List.of(category.get("name").getAsString()));
            }
        }

        // getAsJsonObject requires author to be an object; an author without a name gets an empty
        // author list and no id mapping.
        if (s.has("author")) {
            JsonObject authorObj = s.getAsJsonObject("author");
            if (authorObj.has("name")) {
                String authorName = authorObj.get("name").getAsString();
                r.authors = List.of(authorName);
                if (authorObj.has("id") && !authorObj.get("id").isJsonNull()) {
                    // authorIds maps the display name to the numeric id so the UI can look the
                    // author up later via getAuthor.
                    r.authorIds = java.util.Map.of(authorName, authorObj.get("id").getAsString());
                }
            } else {
                r.authors = Collections.emptyList();
            }
        } else {
            r.authors = Collections.emptyList();
        }

        // Each tested version is converted with getAsString, so the array must hold string
        // elements.
        if (s.has("testedVersions")) {
            JsonArray tv = s.getAsJsonArray("testedVersions");
            r.supportedMcVersions = StreamSupport.stream(tv.spliterator(), false)
                    .map(JsonElement::getAsString)
                    .collect(Collectors.toList());
        }

        // Explicit source and documentation fields are set before parseLinks runs, so parseLinks
        // only fills these slots when these fields were absent.
        if (s.has("sourceCodeLink") && !s.get("sourceCodeLink").isJsonNull()) {
            r.sourceUrl = normalizeExternalUrl(s.get("sourceCodeLink").getAsString());
        }
        if (s.has("documentation") && !s.get("documentation").isJsonNull()) {
            r.documentationUrl = normalizeExternalUrl(s.get("documentation").getAsString());
        }
        if (s.has("donationLink") && !s.get("donationLink").isJsonNull()) {
            // A blank or missing donation link leaves donationUrls untouched; otherwise it becomes
            // a single entry labelled "Donate".
            String donateUrl = normalizeExternalUrl(s.get("donationLink").getAsString());
            if (donateUrl != null && !donateUrl.isBlank()) {
                OnlineResource.DonationUrl donation = new OnlineResource.DonationUrl();
                donation.platform = "Donate";
                donation.url = donateUrl;
                r.donationUrls = new ArrayList<>(List.of(donation));
            }
        }
        if (s.has("links") && s.get("links").isJsonObject()) {
            parseLinks(s.getAsJsonObject("links"), r);
        }
        
        // Spiget (Bukkit/Spigot) loaders
        r.loaders = List.of("Spigot", "Paper", "Bukkit");

        return r;
    }

    /**
     * Sorts free-form labelled links into fixed slots by keywords in the label. Checks run in a
     * fixed order and the first match wins, so "GitHub Issues" becomes issuesUrl, not sourceUrl;
     * each slot only takes the first link that fits, and any link matching no empty slot is
     * dropped.
     */
    private void parseLinks(JsonObject links, OnlineResource r) {
        for (java.util.Map.Entry<String, JsonElement> entry : links.entrySet()) {
            // JSON null values are skipped before getAsString, which would fail on them.
            if (entry.getValue() == null || entry.getValue().isJsonNull()) continue;
            String keyLabel = decodeLinkLabel(entry.getKey());
            String url = normalizeExternalUrl(entry.getValue().getAsString());
            if (url == null || url.isBlank()) continue;

            String lowered = keyLabel.toLowerCase(java.util.Locale.ROOT);
            if (r.wikiUrl == null && (lowered.contains("wiki") || lowered.contains("guide"))) {
                r.wikiUrl = url;
                continue;
            }
            if (r.issuesUrl == null && (lowered.contains("issue") || lowered.contains("bug"))) {
                r.issuesUrl = url;
                continue;
            }
            if (r.sourceUrl == null && (lowered.contains("source") || lowered.contains("github") || lowered.contains("gitlab"))) {
                r.sourceUrl = url;
                continue;
            }
            if (r.discordUrl == null && (lowered.contains("discord") || lowered.contains("support"))) {
                r.discordUrl = url;
                continue;
            }
            // Matches any label containing "doc", so this is checked last to avoid catching labels
            // already claimed above.
            if (r.documentationUrl == null && lowered.contains("doc")) {
                r.documentationUrl = url;
            }
        }
    }

    /**
     * Link keys may be Base64-encoded labels; if the key decodes to non-blank text that text is
     * used, otherwise the raw key is kept, and a null or blank key becomes "Link".
     */
    private String decodeLinkLabel(String key) {
        if (key == null || key.isBlank()) return "Link";
        try {
            byte[] decoded = Base64.getDecoder().decode(key);
            String label = new String(decoded, StandardCharsets.UTF_8);
            return label.isBlank() ? key : label;
        } catch (IllegalArgumentException ignored) {
            return key;
        }
    }

    /**
     * Returns null for empty input, keeps absolute http and https URLs as they are, and otherwise
     * treats the value as a path on the SpigotMC site, stripping one leading slash so
     * "/data/a.png" and "data/a.png" give the same result.
     */
    private String normalizeExternalUrl(String value) {
        if (value == null || value.isBlank()) return null;
        if (value.startsWith("http://") || value.startsWith("https://")) return value;
        String normalized = value.startsWith("/") ? value.substring(1) : value;
        return "https://www.spigotmc.org/" + normalized;
    }

    @Override
    public CompletableFuture<OnlineResource> getResourceDetails(String projectId) {
        // The details endpoint returns the same object shape as search results plus a description,
        // so parseResource is reused and only the body is added.
        String url = API_BASE + "/resources/" + projectId;
        return HttpUtils.get(url).thenApply(json -> {
            if (json == null || json.isBlank()) return null;
            OnlineResource resource = parseResource(JsonParser.parseString(json).getAsJsonObject());
            
            // Spiget provides a full HTML description in the details response
            if (JsonParser.parseString(json).getAsJsonObject().has("description")) {
                String base64Desc = JsonParser.parseString(json).getAsJsonObject().get("description").getAsString();
                // The description is Base64 encoded
                resource.body = new String(Base64.getDecoder().decode(base64Desc), StandardCharsets.UTF_8);
                // Spiget often uses relative links to its own site; we should make them absolute
                // so the HTML renderer can resolve them.
                resource.body = resource.body.replace("src=\"/", "src=\"https://www.spigotmc.org/")
                                             .replace("src='/", "src='https://www.spigotmc.org/");
                // Gallery images are scraped from the rewritten HTML body, in document order.
                List<GalleryImage> images = extractGalleryImages(resource.body);
                if (!images.isEmpty()) {
                    resource.gallery = images;
                    // parseResource never sets bannerUrl, so in this path the first gallery image
                    // becomes the banner.
                    if (resource.bannerUrl == null) {
                        resource.bannerUrl = images.getFirst().url;
                    }
                }
            }
            
            return resource;
        });
    }

    /**
     * Collects img src values case-insensitively in order of appearance. URLs are normalised
     * before de-duplication, so a relative and an absolute form of the same image collapse into
     * one entry; the LinkedHashSet keeps first-seen order.
     */
    private List<GalleryImage> extractGalleryImages(String html) {
        if (html == null || html.isBlank()) return Collections.emptyList();
        java.util.regex.Pattern imgPattern = java.util.regex.Pattern.compile("(?i)<img[^>]+src=[\"']([^\"']+)[\"']");
        java.util.regex.Matcher matcher = imgPattern.matcher(html);
        java.util.Set<String> uniqueUrls = new java.util.LinkedHashSet<>();
        java.util.List<GalleryImage> gallery = new java.util.ArrayList<>();
        while (matcher.find()) {
            String imageUrl = normalizeExternalUrl(matcher.group(1));
            if (imageUrl == null || imageUrl.isBlank()) continue;
            if (!uniqueUrls.add(imageUrl)) continue;
            GalleryImage image = new GalleryImage();
            image.url = imageUrl;
            image.raw_url = imageUrl;
            gallery.add(image);
        }
        return gallery;
    }

    @Override
    public CompletableFuture<OnlineResourceVersion> getResourceVersion(String versionId) {
        // Single-version lookup is not supported by this provider and always fails.
        return CompletableFuture.failedFuture(new UnsupportedOperationException("Not implemented for Spiget yet."));
    }

    @Override
    public CompletableFuture<OnlineResourceVersion> searchByHash(String hash) {
        // Always completes with null, so hash lookups find nothing here.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String projectId, Instance instance, ResourceType type) {
        // The instance is not consulted; the call delegates with empty loader and version lists.
        return getResourceVersions(projectId, Collections.emptyList(), Collections.emptyList(), type);
    }

    @Override
    public CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String projectId, List<String> loaders, List<String> gameVersions, ResourceType type) {
        // size=10000 asks for all versions in one page; getLatestCompatibleVersion takes the first
        // entry, so it relies on the order this sort parameter produces.
        String url = API_BASE + "/resources/" + projectId + "/versions?size=10000&sort=-releaseDate";
        String resourceUrl = API_BASE + "/resources/" + projectId;
        // The resource and its versions are fetched concurrently and combined, because the
        // resource JSON supplies the base name for every version's filename.
        return HttpUtils.get(resourceUrl).thenCombine(HttpUtils.get(url), (resourceJson, versionsJson) -> {
            String resourceBaseName = resolveResourceFileBaseName(resourceJson, projectId);
            if (versionsJson == null || versionsJson.isBlank()) return Collections.emptyList();
            
            JsonElement el = JsonParser.parseString(versionsJson);
            // A non-array body, such as an error object, yields an empty list instead of failing.
            if (!el.isJsonArray()) return Collections.emptyList();

            JsonArray arr = el.getAsJsonArray();
            List<OnlineResourceVersion> list = new ArrayList<>();
            for (JsonElement e : arr) {
                list.add(parseVersion(projectId, resourceBaseName, e.getAsJsonObject()));
            }
            return list;
        });
    }

    /**
     * Picks the base of downloaded jar names: first the slug in the file URL, then the sanitised
     * resource name, then the project id. Any parse failure falls back to the project id.
     */
    private String resolveResourceFileBaseName(String resourceJson, String projectId) {
        if (resourceJson == null || resourceJson.isBlank()) return projectId;
        try {
            JsonObject resource = JsonParser.parseString(resourceJson).getAsJsonObject();
            if (resource.has("file") && resource.get("file").isJsonObject()) {
                JsonObject file = resource.getAsJsonObject("file");
                if (file.has("url") && !file.get("url").isJsonNull()) {
                    String fileUrl = file.get("url").getAsString();
                    // Captures the path segment after "resources/" up to the first dot, so a URL
                    // like "resources/my-plugin.1234/download" yields "my-plugin".
                    java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("resources/([^./]+)\\.").matcher(fileUrl);
                    if (matcher.find()) {
                        String slug = matcher.group(1);
                        if (slug != null && !slug.isBlank()) {
                            return slug;
                        }
                    }
                }
            }
            if (!resource.has("name") || resource.get("name").isJsonNull()) return projectId;
            String resourceName = sanitizeFilenamePart(resource.get("name").getAsString());
            return resourceName != null ? resourceName : projectId;
        } catch (Exception e) {
            return projectId;
        }
    }

    /**
     * Trims and replaces characters that are illegal in Windows filenames with underscores, e.g.
     * "Foo: Bar/Baz" becomes "Foo_ Bar_Baz"; returns null when nothing usable is left.
     */
    private String sanitizeFilenamePart(String value) {
        if (value == null || value.isBlank()) return null;
        String normalized = value.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
        return normalized.isBlank() ? null : normalized;
    }

    private OnlineResourceVersion parseVersion(String projectId, String resourceBaseName, JsonObject v) {
        OnlineResourceVersion ver = new OnlineResourceVersion();
        ver.id = v.has("id") ? v.get("id").getAsString() : null;
        ver.projectId = projectId;
        ver.name = v.has("name") ? v.get("name").getAsString() : "Unknown";
        // The API has no separate version number, so the display name doubles as one.
        ver.versionNumber = ver.name;
        // releaseDate is read as epoch seconds and stored as an ISO-8601 UTC string via
        // Instant.toString.
        ver.datePublished = v.has("releaseDate") 
                ? Instant.ofEpochSecond(v.get("releaseDate").getAsLong()).toString() 
                : null;
        ver.downloads = v.has("downloads") ? v.get("downloads").getAsInt() : 0;

        OnlineResourceVersion.VersionFile f = new OnlineResourceVersion.VersionFile();
        // The download URL is derived from the project and version ids rather than read from the
        // response.
        f.url = API_BASE + "/resources/" + projectId + "/versions/" + ver.id + "/download";
        String baseName = resourceBaseName == null || resourceBaseName.isBlank() ? projectId : resourceBaseName;
        // For base "my-plugin" and version name "2.1" the filename is "my-plugin-2.1.jar"; a blank
        // base falls back to the project id.
        f.filename = baseName + "-" + ver.name + ".jar";
        f.primary = true;
        ver.files = List.of(f);

        return ver;
    }

    @Override
    public CompletableFuture<Optional<OnlineResourceVersion>> getLatestCompatibleVersion(String projectId, Instance instanceContext, ResourceType type) {
        // Returns the first version of the full list, or an empty Optional when there are none.
        return getResourceVersions(projectId, instanceContext, type).thenApply(versions -> versions.stream().findFirst());
    }

    @Override
    public CompletableFuture<Void> download(OnlineResourceVersion version, Path destinationFile, BiConsumer<Long, Long> progressCallback) {
        // Versions without files fail with an IOException rather than attempting a download;
        // otherwise the first file is used.
        if (version.files == null || version.files.isEmpty()) {
            return CompletableFuture.failedFuture(new java.io.IOException("No files found for this version."));
        }
        return download(version.files.getFirst(), destinationFile, progressCallback);
    }

    @Override
    public CompletableFuture<Void> download(OnlineResourceVersion.VersionFile file, Path destinationFile, BiConsumer<Long, Long> progressCallback) {
        // The whole transfer is delegated to HttpUtils.downloadFileVoid with the file URL and
        // target path.
        return HttpUtils.downloadFileVoid(file.url, destinationFile);
    }

    @Override
    public CompletableFuture<List<String>> getCategories(ResourceType type) {
        if (type != ResourceType.PLUGIN) return CompletableFuture.completedFuture(Collections.emptyList());
        // Waits for the category cache, then returns names sorted case-insensitively; if loading
        // produced nothing the list is empty.
        return ensureCategories().thenApply(ignored -> {
            List<java.util.Map.Entry<Integer,String>> entries = new ArrayList<>(categoryIdToName.entrySet());
            entries.sort(java.util.Comparator.comparing(java.util.Map.Entry::getValue, String.CASE_INSENSITIVE_ORDER));
            List<String> list = new ArrayList<>();
            for (java.util.Map.Entry<Integer,String> e : entries) list.add(e.getValue());
            return list;
        });
    }

    @Override
    public CompletableFuture<List<String>> getLoaders() {
        return CompletableFuture.completedFuture(List.of("Spigot", "Paper", "Bukkit"));
    }
    
    @Override
    public CompletableFuture<List<String>> getGameVersions() {
        // Spiget has no global list of game versions.
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

    /**
     * Resolves an author name or id into an Author with their first page of projects; completes
     * with null when the author cannot be found.
     */
    @Override
    public CompletableFuture<Author> getAuthor(String identifier) {
        if (identifier == null || identifier.isBlank()) return CompletableFuture.completedFuture(null);
        CompletableFuture<String> authorIdFuture;
        // An all-digit identifier is taken as an author id directly; blank input was already
        // rejected above, which matters because allMatch on an empty string is true.
        if (identifier.chars().allMatch(Character::isDigit)) {
            authorIdFuture = CompletableFuture.completedFuture(identifier);
        } else {
            String q = URLEncoder.encode(identifier.toLowerCase(java.util.Locale.ROOT), StandardCharsets.UTF_8);
            String searchUrl = API_BASE + "/search/authors/" + q;
            // An exact case-insensitive name match is preferred; otherwise the first search result
            // is used, so a partial match can still resolve to some author.
            authorIdFuture = HttpUtils.get(searchUrl).thenApply(json -> {
                if (json == null || json.isBlank()) return null;
                try {
                    JsonElement root = JsonParser.parseString(json);
                    if (!root.isJsonArray()) return null;
                    JsonArray arr = root.getAsJsonArray();
                    for (JsonElement e : arr) {
                        if (!e.isJsonObject()) continue;
                        JsonObject candidate = e.getAsJsonObject();
                        String name = candidate.has("name") && !candidate.get("name").isJsonNull() ? candidate.get("name").getAsString() : null;
                        if (name != null && name.equalsIgnoreCase(identifier) && candidate.has("id")) {
                            return candidate.get("id").getAsString();
                        }
                    }
                    if (arr.size() > 0 && arr.get(0).isJsonObject()) {
                        JsonObject first = arr.get(0).getAsJsonObject();
                        return first.has("id") ? first.get("id").getAsString() : null;
                    }
                } catch (Exception e) {
                    RebaseLogger.log("Failed to resolve Spiget author id: " + e.getMessage());
                }
                return null;
            }).exceptionally(ex -> null);
        }

        return authorIdFuture.thenCompose(authorId -> {
            if (authorId == null || authorId.isBlank()) return CompletableFuture.completedFuture(null);
            String authorUrl = API_BASE + "/authors/" + authorId;
            // Only the first 100 projects are requested, so projectCount and the totals below
            // cover at most those.
            String resourcesUrl = API_BASE + "/authors/" + authorId + "/resources?size=100&page=1";
            CompletableFuture<JsonObject> authorFuture = HttpUtils.get(authorUrl).thenApply(json -> {
                if (json == null || json.isBlank()) return null;
                return JsonParser.parseString(json).getAsJsonObject();
            });
            CompletableFuture<List<OnlineResource>> resourcesFuture = HttpUtils.get(resourcesUrl).thenApply(json -> {
                if (json == null || json.isBlank()) return Collections.<OnlineResource>emptyList();
                JsonElement root = JsonParser.parseString(json);
                if (!root.isJsonArray()) return Collections.<OnlineResource>emptyList();
                List<OnlineResource> resources = new ArrayList<>();
                for (JsonElement e : root.getAsJsonArray()) {
                    if (!e.isJsonObject()) continue;
                    resources.add(parseResource(e.getAsJsonObject()));
                }
                return resources;
            });
            // Author details and projects are fetched in parallel; a missing author body yields
            // null even if projects were found.
            return authorFuture.thenCombine(resourcesFuture, (authorObj, resources) -> {
                if (authorObj == null) return null;
                Author author = new Author();
                author.id = authorObj.has("id") ? authorObj.get("id").getAsString() : authorId;
                // Falls back to the identifier the caller passed when the API omits the name.
                author.username = authorObj.has("name") && !authorObj.get("name").isJsonNull() ? authorObj.get("name").getAsString() : identifier;
                author.name = author.username;
                if (authorObj.has("icon") && authorObj.get("icon").isJsonObject()) {
                    JsonObject icon = authorObj.getAsJsonObject("icon");
                    if (icon.has("url") && !icon.get("url").isJsonNull()) {
                        author.avatarUrl = normalizeExternalUrl(icon.get("url").getAsString());
                    }
                }
                author.projects = resources;
                author.projectCount = resources.size();
                // Totals are summed over the fetched projects' downloads and likes, so they count
                // only the projects returned by the request above.
                author.totalDownloads = resources.stream().mapToLong(p -> p.downloads).sum();
                author.totalFollows = resources.stream().mapToLong(p -> p.followers).sum();
                return author;
            });
        });
    }
}
