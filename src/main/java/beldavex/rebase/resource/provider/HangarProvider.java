/*
 * Adapts the Hangar plugin repository's REST API to the IResourceProvider interface, so callers
 * can search plugins, read project details, list versions, download jars and look up authors.
 * Every request URL is built from HANGAR_API_URL, fetched asynchronously through HttpUtils.get,
 * and the returned JSON string is parsed with Gson. parseResource turns a project object into an
 * OnlineResource and hands the nested settings to parseSettings. parseVersion turns a version
 * object into an OnlineResourceVersion holding a single download file. Caller loader names are
 * collapsed by mapLoaderToPlatform into one of three platform names, and that name drives both the
 * query filter and which per-platform download entry is read.
 */
package beldavex.rebase.resource.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.util.HttpUtils;

/**
 * Holds no mutable state, so one instance can serve concurrent requests; the only field is the
 * base URL fixed at construction.
 */
public class HangarProvider implements IResourceProvider {
    /**
     * Read once per instance from the "remotely.hangar.url" system property, falling back to the
     * public API base. Every request URL and every synthesized download URL is built from this
     * value, so overriding the property redirects all traffic, including fallback jar downloads.
     */
    private final String HANGAR_API_URL = System.getProperty("remotely.hangar.url", "https://hangar.papermc.io/api/v1");

    @Override
    public String getName() {
        return "Hangar";
    }

    /**
     * Builds one project-listing query and maps each entry of the response's "result" array
     * through parseResource. For example, query "chat tools", sort "downloads", loader "velocity",
     * offset 0 and limit 20 give
     * "/projects?q=chat+tools&limit=20&offset=0&platform=VELOCITY&sort=-downloads". A null or
     * blank body yields an empty list. A JSON error inside the callback completes the returned
     * future exceptionally.
     */
    @Override
    public CompletableFuture<List<OnlineResource>> search(String query, ResourceType type, String sort, String category, String loader, String gameVersion, int offset, int limit, boolean isServerContext) {
        // Only plugins are listed here, so any other type short-circuits to an already completed
        // empty list without touching the network.
        if (type != ResourceType.PLUGIN) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        try {
            // All of URL building sits inside the try, so an exception thrown here, such as a null
            // query, comes back as a failed future instead of being thrown to the caller.
            String q = URLEncoder.encode(query, StandardCharsets.UTF_8);
            String finalSort = mapSort(sort);
            String platform = mapLoaderToPlatform(loader);
            if (platform == null)
                platform = "PAPER";

            List<String> params = new ArrayList<>();
            // An empty encoded query leaves out the q parameter entirely, so the listing is not
            // filtered by text.
            if (!q.isEmpty())
                params.add("q=" + q);
            params.add("limit=" + limit);
            params.add("offset=" + offset);
            params.add("platform=" + URLEncoder.encode(platform, StandardCharsets.UTF_8));
            // The minus sign is prepended to whatever key mapSort returns, so every search uses
            // the same sort form, for example "sort=-stars".
            params.add("sort=-" + URLEncoder.encode(finalSort, StandardCharsets.UTF_8));

            // Null, blank and the sentinel "any" (in any letter case) all mean no filter, so the
            // parameter is omitted rather than sent empty.
            if (category != null && !category.equalsIgnoreCase("any") && !category.isBlank()) {
                params.add("category=" + URLEncoder.encode(category, StandardCharsets.UTF_8));
            }

            if (gameVersion != null && !gameVersion.equalsIgnoreCase("any") && !gameVersion.isBlank()) {
                params.add("version=" + URLEncoder.encode(gameVersion, StandardCharsets.UTF_8));
            }

            // Parameters are joined in insertion order. Each value is URL-encoded except limit and
            // offset, which are plain ints.
            String url = HANGAR_API_URL + "/projects?" + String.join("&", params);
            return HttpUtils.get(url).thenApply(jsonResponse -> {
                if (jsonResponse == null || jsonResponse.isBlank())
                    return Collections.emptyList();

                // Assumes the body is a JSON object with a "result" array. A missing array makes
                // result null and the loop below fails, failing the future.
                JsonObject root = JsonParser.parseString(jsonResponse).getAsJsonObject();
                JsonArray result = root.getAsJsonArray("result");
                List<OnlineResource> resources = new ArrayList<>();

                for (int i = 0; i < result.size(); i++) {
                    JsonObject project = result.get(i).getAsJsonObject();
                    resources.add(parseResource(project));
                }
                return resources;
            });
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Maps a UI sort choice to an API sort key without the leading minus. Null, "follows",
     * "relevance" and any unknown value all fall back to "stars", so "Relevance" and "whatever"
     * both give "stars".
     */
    private String mapSort(String sort) {
        if (sort == null)
            return "stars";
        return switch (sort.toLowerCase(Locale.ROOT)) {
            case "downloads" -> "downloads";
            case "updated" -> "updated";
            case "newest" -> "newest";
            case "follows", "relevance" -> "stars";
            default -> "stars";
        };
    }

    /**
     * Collapses a loader name to one of the three platform names PAPER, VELOCITY or WATERFALL, and
     * never returns null. Null, blank, "any" and unknown loaders such as "fabric" become PAPER;
     * the Paper-family forks share PAPER and "bungeecord" shares WATERFALL.
     */
    private String mapLoaderToPlatform(String loader) {
        if (loader == null || loader.isBlank() || loader.equalsIgnoreCase("any")) {
            return "PAPER";
        }
        return switch (loader.toLowerCase(Locale.ROOT)) {
            case "paper", "folia", "spigot", "bukkit", "purpur", "leaf" -> "PAPER";
            case "velocity" -> "VELOCITY";
            case "waterfall", "bungeecord" -> "WATERFALL";
            default -> "PAPER";
        };
    }

    /**
     * Turns an uppercase platform key into display form, for example "PAPER" into "Paper" and
     * "WATERFALL" into "Waterfall". Null or blank input is returned unchanged.
     */
    private String toLoaderDisplayName(String platform) {
        if (platform == null || platform.isBlank())
            return platform;
        String lowerCase = platform.toLowerCase(Locale.ROOT);
        return Character.toUpperCase(lowerCase.charAt(0)) + lowerCase.substring(1);
    }

    /**
     * Maps one project JSON object to an OnlineResource, filling whatever fields are present and
     * leaving defaults for the rest. The order matters: additionalLinks must exist before
     * parseSettings runs, categories gathered from "category", keywords and tags are cleaned only
     * at the end, and an empty link map is turned into null last.
     */
    private OnlineResource parseResource(JsonObject project) {
        OnlineResource res = new OnlineResource();
        res.id = project.has("id") ? project.get("id").getAsString() : "Unknown";
        // The slug starts as the project name and is replaced by the namespace slug when one is
        // present. The namespace slug is what projectUrl and the details calls use.
        res.slug = project.has("name") ? project.get("name").getAsString() : res.id;
        res.title = project.has("name") ? project.get("name").getAsString() : "Unknown";
        res.description = project.has("description") ? project.get("description").getAsString() : "No description";
        res.projectType = "plugin";
        res.additionalLinks = new LinkedHashMap<>();

        // The owner is the only author recorded. getAuthor matches projects to a user by comparing
        // against this single entry.
        String owner = "Unknown";
        if (project.has("namespace")) {
            JsonObject ns = project.getAsJsonObject("namespace");
            if (ns.has("owner"))
                owner = ns.get("owner").getAsString();
            if (ns.has("slug"))
                res.slug = ns.get("slug").getAsString();
        }
        res.authors = List.of(owner);

        // The star count is stored as followers. Both counts are read as int, and when "stats" is
        // absent they keep whatever default OnlineResource gives them.
        if (project.has("stats")) {
            JsonObject stats = project.getAsJsonObject("stats");
            res.followers = stats.has("stars") ? stats.get("stars").getAsInt() : 0;
            res.downloads = stats.has("downloads") ? stats.get("downloads").getAsInt() : 0;
        }

        // The project's single category starts a mutable list, because parseSettings may append
        // keywords and tags to it.
        if (project.has("category") && !project.get("category").isJsonNull()) {
            res.categories = new ArrayList<>(List.of(project.get("category").getAsString()));
        }

        res.iconUrl = project.has("avatarUrl") ? project.get("avatarUrl").getAsString() : "";
        // The page link is built from owner and slug, for example owner "Alex" and slug "ChatPlus"
        // give ".../Alex/ChatPlus". websiteUrl starts as that same link.
        res.projectUrl = "https://hangar.papermc.io/" + owner + "/" + res.slug;
        res.websiteUrl = res.projectUrl;
        res.dateCreated = project.has("createdAt") ? project.get("createdAt").getAsString() : null;
        res.dateUpdated = project.has("lastUpdated") ? project.get("lastUpdated").getAsString() : null;

        // Runs only after additionalLinks exists, because parseSettings writes link entries into
        // that map directly.
        if (project.has("settings") && project.get("settings").isJsonObject()) {
            parseSettings(project.getAsJsonObject("settings"), res);
        }

        List<String> allMcVersions = new ArrayList<>();
        List<String> allPlatforms = new ArrayList<>();
        // A "supportedPlatforms" object supplies both platform names (its keys) and game versions
        // (its array values). Only when it is absent does the "platformSupport" array supply
        // platform names, and then no game versions are gathered.
        if (project.has("supportedPlatforms") && project.get("supportedPlatforms").isJsonObject()) {
            JsonObject sp = project.getAsJsonObject("supportedPlatforms");
            for (Map.Entry<String, JsonElement> entry : sp.entrySet()) {
                String p = entry.getKey();
                if (p != null && !p.isBlank())
                    allPlatforms.add(toLoaderDisplayName(p));
                if (entry.getValue().isJsonArray()) {
                    JsonArray vArray = entry.getValue().getAsJsonArray();
                    for (JsonElement e : vArray) {
                        if (e != null && !e.isJsonNull())
                            allMcVersions.add(e.getAsString());
                    }
                }
            }
        } else if (project.has("platformSupport") && project.get("platformSupport").isJsonArray()) {
            // Each array element must be a string. Unlike the branch above, blank entries are not
            // skipped, and toLoaderDisplayName returns them unchanged.
            JsonArray platformSupport = project.getAsJsonArray("platformSupport");
            for (int i = 0; i < platformSupport.size(); i++) {
                allPlatforms.add(toLoaderDisplayName(platformSupport.get(i).getAsString()));
            }
        }

        // Versions repeated across platforms are collapsed in first-seen order, for example PAPER
        // [1.20, 1.21] plus VELOCITY [1.21] gives "1.20, 1.21". With no versions, both fields are
        // left untouched.
        if (!allMcVersions.isEmpty()) {
            res.supportedMcVersions = allMcVersions.stream().distinct().collect(Collectors.toList());
            res.displaySupportedMcVersions = String.join(", ", res.supportedMcVersions);
        }

        if (!allPlatforms.isEmpty()) {
            res.loaders = allPlatforms.stream().distinct().collect(Collectors.toList());
        }

        // Merges the category, keywords and tags into one cleaned list. For example "admin", "
        // chat" and "admin" become ["admin", "chat"]: null entries are dropped, each is trimmed,
        // blanks are removed, and exact duplicates are kept only once, in first-seen order.
        if (res.categories != null && !res.categories.isEmpty()) {
            res.categories = res.categories.stream()
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .distinct()
                    .collect(Collectors.toList());
        }

        // Callers see null rather than an empty map when no usable link was found.
        if (res.additionalLinks != null && res.additionalLinks.isEmpty()) {
            res.additionalLinks = null;
        }

        return res;
    }

    /**
     * Copies license, keywords, tags, donation and external links from a project's settings object
     * onto res. It appends to res.categories and res.additionalLinks, so it must run after the
     * category and the link map are set up.
     */
    private void parseSettings(JsonObject settings, OnlineResource res) {
        // The license id is the raw "type". The display name falls back to that type when "name"
        // is null or blank, for example type "MIT" with an empty name shows "MIT".
        if (settings.has("license") && settings.get("license").isJsonObject()) {
            JsonObject licObj = settings.getAsJsonObject("license");
            OnlineResource.License lic = new OnlineResource.License();
            String type = licObj.has("type") && !licObj.get("type").isJsonNull() ? licObj.get("type").getAsString()
                    : null;
            String name = licObj.has("name") && !licObj.get("name").isJsonNull() ? licObj.get("name").getAsString()
                    : null;
            lic.id = type;
            lic.name = name != null && !name.isBlank() ? name : type;
            lic.url = licObj.has("url") && !licObj.get("url").isJsonNull() ? licObj.get("url").getAsString() : null;
            res.license = lic;
        }

        // Keywords and tags are appended to the same categories list as the project category.
        // Deduplication happens later in parseResource, not here.
        if (settings.has("keywords") && settings.get("keywords").isJsonArray()) {
            if (res.categories == null)
                res.categories = new ArrayList<>();
            JsonArray keywords = settings.getAsJsonArray("keywords");
            for (JsonElement k : keywords) {
                if (k != null && !k.isJsonNull())
                    res.categories.add(k.getAsString());
            }
        }

        if (settings.has("tags") && settings.get("tags").isJsonArray()) {
            if (res.categories == null)
                res.categories = new ArrayList<>();
            JsonArray tags = settings.getAsJsonArray("tags");
            for (JsonElement t : tags) {
                if (t != null && !t.isJsonNull())
                    res.categories.add(t.getAsString());
            }
        }

        // A donation link is kept only when "enable" is true, "subject" is not null, and its text
        // is non-blank and starts with "http". The result replaces donationUrls with a single
        // "Donate" entry.
        if (settings.has("donation") && settings.get("donation").isJsonObject()) {
            JsonObject dObj = settings.getAsJsonObject("donation");
            if (dObj.has("enable") && dObj.get("enable").getAsBoolean() && dObj.has("subject")
                    && !dObj.get("subject").isJsonNull()) {
                String donateUrl = dObj.get("subject").getAsString();
                if (!donateUrl.isBlank() && donateUrl.startsWith("http")) {
                    OnlineResource.DonationUrl du = new OnlineResource.DonationUrl();
                    du.platform = "Donate";
                    du.url = donateUrl;
                    res.donationUrls = new ArrayList<>(List.of(du));
                }
            }
        }

        // Links come in groups, each with its own "links" array. Groups or entries that are not
        // objects, and links with no URL, are skipped.
        if (settings.has("links") && settings.get("links").isJsonArray()) {
            JsonArray groups = settings.getAsJsonArray("links");
            for (JsonElement ge : groups) {
                if (ge == null || !ge.isJsonObject())
                    continue;
                JsonObject group = ge.getAsJsonObject();
                if (!group.has("links") || !group.get("links").isJsonArray())
                    continue;
                JsonArray innerLinks = group.getAsJsonArray("links");
                for (JsonElement le : innerLinks) {
                    if (le == null || !le.isJsonObject())
                        continue;
                    JsonObject linkObj = le.getAsJsonObject();
                    // A link without a name is labelled "Link". Several such links share that key,
                    // and only the first is kept in additionalLinks.
                    String name = linkObj.has("name") && !linkObj.get("name").isJsonNull()
                            ? linkObj.get("name").getAsString()
                            : "Link";
                    String url = linkObj.has("url") && !linkObj.get("url").isJsonNull() ? linkObj.get("url").getAsString()
                            : null;
                    if (url == null || url.isBlank())
                        continue;

                    // The lowercase name picks at most one dedicated field per link, using the
                    // first matching branch, and each field keeps the first URL assigned to it.
                    // "GitHub Issues" becomes issuesUrl, not sourceUrl, because the issue test
                    // comes first. "Docs" fills both wikiUrl and documentationUrl. A later "Wiki"
                    // link falls through once wikiUrl is already set.
                    String key = name.toLowerCase(Locale.ROOT);
                    if (res.issuesUrl == null && key.contains("issue")) {
                        res.issuesUrl = url;
                    } else if (res.wikiUrl == null && (key.contains("wiki") || key.contains("doc"))) {
                        res.wikiUrl = url;
                        if (res.documentationUrl == null && key.contains("doc")) {
                            res.documentationUrl = url;
                        }
                    } else if (res.sourceUrl == null && (key.contains("source") || key.contains("git"))) {
                        res.sourceUrl = url;
                    } else if (res.discordUrl == null && (key.contains("discord") || key.contains("support"))) {
                        res.discordUrl = url;
                    } else if (res.websiteUrl == null && (key.contains("website") || key.contains("homepage"))) {
                        res.websiteUrl = url;
                    }

                    // Every link with a URL is also recorded by display name, whether or not it
                    // filled a dedicated field. The first URL for a repeated name is kept.
                    res.additionalLinks.putIfAbsent(name, url);
                }
            }
        }
    }

    /**
     * Fetches project details in two sequential requests: the project object first, then its main
     * page text. The page is requested only after the project parsed, and a blank page body leaves
     * res.body as it was.
     */
    @Override
    public CompletableFuture<OnlineResource> getResourceDetails(String slug) {
        // The slug is appended as given, without URL encoding.
        String infoUrl = HANGAR_API_URL + "/projects/" + slug;
        return HttpUtils.get(infoUrl).thenCompose(jsonResponse -> {
            // An empty answer here is treated as a missing project, so the future fails instead of
            // yielding an empty resource.
            if (jsonResponse == null || jsonResponse.isBlank()) {
                return CompletableFuture.failedFuture(new IOException("Project not found"));
            }
            OnlineResource res = parseResource(JsonParser.parseString(jsonResponse).getAsJsonObject());
            String mainPageUrl = HANGAR_API_URL + "/pages/main/" + slug;
            return HttpUtils.get(mainPageUrl).thenApply(body -> {
                if (body != null && !body.isBlank()) {
                    res.body = body;
                }
                return res;
            });
        });
    }

    @Override
    public CompletableFuture<OnlineResourceVersion> getResourceVersion(String resourceId) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException("Not implemented for Hangar yet."));
    }

    @Override
    public CompletableFuture<OnlineResourceVersion> searchByHash(String hash) {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Derives filters from an instance. A null context gives empty loader and version lists, which
     * the overload below turns into PAPER with no version filter. Only the instance's own version
     * id is used as the game version.
     */
    @Override
    public CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String resourceId, Instance context, ResourceType resourceType) {
        List<String> loaders = Collections.emptyList();
        if (context != null)
            loaders = context.getProviderLoaderTokens(resourceType);

        List<String> gameVersions = Collections.emptyList();
        if (context != null && context.getVersionId() != null) {
            gameVersions = List.of(context.getVersionId());
        }

        return getResourceVersions(resourceId, loaders, gameVersions, resourceType);
    }

    /**
     * Lists up to 100 versions of one project for one platform. Only the first loader and the
     * first game version are honoured. For example loaders ["folia", "velocity"] query PAPER,
     * because mapLoaderToPlatform("folia") is PAPER.
     */
    @Override
    public CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String slug, List<String> loaders, List<String> gameVersions, ResourceType resourceType) {
        String platform = "PAPER";
        if (loaders != null && !loaders.isEmpty()) {
            platform = mapLoaderToPlatform(loaders.getFirst());
        }

        // The chosen platform is reused by parseVersion to pick the matching per-platform download
        // entry, so the filter and the download lookup always agree.
        final String finalPlatform = platform;
        StringBuilder urlBuilder = new StringBuilder(
                HANGAR_API_URL +
                        "/projects/" + slug +
                        "/versions" +
                        "?platform=" + URLEncoder.encode(finalPlatform, StandardCharsets.UTF_8) +
                        "&limit=100"
        );

        // A null, blank or "any" first game version adds no version parameter. Any later entries
        // in the list are ignored.
        if (gameVersions != null && !gameVersions.isEmpty()) {
            String gameVersion = gameVersions.getFirst();
            if (gameVersion != null && !gameVersion.isBlank() && !"any".equalsIgnoreCase(gameVersion)) {
                urlBuilder.append("&version=").append(URLEncoder.encode(gameVersion, StandardCharsets.UTF_8));
            }
        }

        // The results keep the order of the response's "result" array. getLatestCompatibleVersion
        // depends on that order.
        return HttpUtils.get(urlBuilder.toString()).thenApply(jsonResponse -> {
            if (jsonResponse == null || jsonResponse.isBlank())
                return Collections.emptyList();

            JsonObject root = JsonParser.parseString(jsonResponse).getAsJsonObject();
            JsonArray result = root.getAsJsonArray("result");

            List<OnlineResourceVersion> versions = new ArrayList<>();
            for (JsonElement versionEl : result) {
                JsonObject versionObject = versionEl.getAsJsonObject();
                versions.add(parseVersion(slug, finalPlatform, versionObject));
            }

            return versions;
        });
    }

    /**
     * Maps one version JSON object to an OnlineResourceVersion for the given platform. Game
     * versions, loaders and the display string change only when "platformDependencies" is an
     * object. There is always exactly one file, marked primary.
     */
    private OnlineResourceVersion parseVersion(String slug, String platform, JsonObject v) {
        OnlineResourceVersion rv = new OnlineResourceVersion();
        rv.projectId = slug;
        rv.id = v.has("id") ? v.get("id").getAsString() : null;
        rv.name = v.has("name") ? v.get("name").getAsString() : "Unknown";
        // The version name doubles as the version number, so the fallback download URL and the jar
        // filename are both built from this name.
        rv.versionNumber = rv.name;
        rv.datePublished = v.has("createdAt") ? v.get("createdAt").getAsString() : null;
        rv.changelog = v.has("description") ? v.get("description").getAsString() : null;

        // Total downloads from "stats" are preferred. Only without "stats" is the per-platform
        // "downloadCount" read, and then only for the platform that was queried.
        if (v.has("stats")) {
            JsonObject stats = v.getAsJsonObject("stats");
            rv.downloads = stats.has("totalDownloads") ? stats.get("totalDownloads").getAsLong() : 0L;
        } else if (v.has("downloads") && v.get("downloads").isJsonObject()) {
            JsonObject dl = v.getAsJsonObject("downloads");
            if (dl.has(platform) && dl.get(platform).isJsonObject()) {
                JsonObject pdl = dl.getAsJsonObject(platform);
                if (pdl.has("downloadCount"))
                    rv.downloads = pdl.get("downloadCount").getAsLong();
            }
        }

        // The channel name is trimmed and title-cased, so " BETA " becomes "Beta" and "release"
        // becomes "Release". A blank name leaves versionType unset.
        if (v.has("channel")) {
            JsonObject channel = v.getAsJsonObject("channel");
            if (channel.has("name")) {
                String channelName = channel.get("name").getAsString();
                if (channelName != null) {
                    channelName = channelName.trim();
                    if (!channelName.isEmpty()) {
                        rv.versionType = Character.toUpperCase(channelName.charAt(0)) + channelName.substring(1).toLowerCase();
                    }
                }
            }
        }

        // Each platform key is stored lowercased as a loader, and the version arrays are flattened
        // and deduplicated. For example {PAPER: [1.20, 1.21], VELOCITY: [1.21]} gives loaders
        // ["paper", "velocity"] and game versions ["1.20", "1.21"]. An empty version list gives a
        // null display string.
        if (v.has("platformDependencies") && v.get("platformDependencies").isJsonObject()) {
            JsonObject deps = v.getAsJsonObject("platformDependencies");
            List<String> allGameVersions = new ArrayList<>();
            List<String> allLoaders = new ArrayList<>();

            for (Map.Entry<String, JsonElement> entry : deps.entrySet()) {
                allLoaders.add(entry.getKey().toLowerCase(Locale.ROOT));
                if (entry.getValue().isJsonArray()) {
                    JsonArray vArray = entry.getValue().getAsJsonArray();
                    for (JsonElement e : vArray) {
                        if (e != null && !e.isJsonNull())
                            allGameVersions.add(e.getAsString());
                    }
                }
            }

            rv.gameVersions = allGameVersions.stream().distinct().collect(Collectors.toList());
            rv.loaders = allLoaders.stream().distinct().collect(Collectors.toList());
            rv.displayGameVersions = rv.gameVersions.isEmpty() ? null : String.join(", ", rv.gameVersions);
        }

        OnlineResourceVersion.VersionFile file = new OnlineResourceVersion.VersionFile();
        file.primary = true;
        file.url = null;

        // A direct "downloadUrl" is preferred over an "externalUrl". Both are read only from the
        // entry for the queried platform.
        if (v.has("downloads") && v.get("downloads").isJsonObject()) {
            JsonObject dl = v.getAsJsonObject("downloads");
            if (dl.has(platform) && dl.get(platform).isJsonObject()) {
                JsonObject pdl = dl.getAsJsonObject(platform);
                if (pdl.has("downloadUrl") && !pdl.get("downloadUrl").isJsonNull()) {
                    file.url = pdl.get("downloadUrl").getAsString();
                } else if (pdl.has("externalUrl") && !pdl.get("externalUrl").isJsonNull()) {
                    file.url = pdl.get("externalUrl").getAsString();
                }
            }
        }

        // When no usable URL was found, a download-endpoint URL is built from the encoded slug,
        // version and platform. For example slug "ChatPlus", version "1.2 beta" and PAPER give
        // ".../projects/ChatPlus/versions/1.2+beta/platforms/PAPER/download", since URLEncoder
        // turns the space into a plus sign.
        if (file.url == null || file.url.isBlank()) {
            String safeVersion = rv.versionNumber != null
                    ? URLEncoder.encode(rv.versionNumber, StandardCharsets.UTF_8)
                    : "";
            String safeSlug = slug != null ? URLEncoder.encode(slug, StandardCharsets.UTF_8) : "";
            file.url = HANGAR_API_URL + "/projects/" + safeSlug + "/versions/" + safeVersion + "/platforms/"
                    + URLEncoder.encode(platform, StandardCharsets.UTF_8) + "/download";
        }

        // Slashes in the slug become underscores so the name stays a single path segment. For
        // example "Alex/ChatPlus" and "1.2" give "Alex_ChatPlus-1.2.jar", and a null slug gives
        // just "1.2.jar".
        file.filename = (slug != null ? slug.replace('/', '_') + "-" : "") + rv.versionNumber + ".jar";
        rv.files = List.of(file);
        return rv;
    }

    /**
     * Takes the first version in response order. No extra sorting or compatibility check happens
     * here, and an empty list yields Optional.empty().
     */
    @Override
    public CompletableFuture<Optional<OnlineResourceVersion>> getLatestCompatibleVersion(String projectId, Instance context, ResourceType resourceType) {
        return getResourceVersions(projectId, context, resourceType).thenApply(versions -> versions.stream().findFirst());
    }

    /**
     * Only the first file is downloaded. A version with a null or empty file list fails with an
     * IOException before any request is made.
     */
    @Override
    public CompletableFuture<Void> download(OnlineResourceVersion selectedVersion, Path targetPath, BiConsumer<Long, Long> progressConsumer) {
        if (selectedVersion.files == null || selectedVersion.files.isEmpty()) {
            return CompletableFuture.failedFuture(new IOException("No files found for this version."));
        }
        return download(selectedVersion.files.getFirst(), targetPath, progressConsumer);
    }

    /**
     * Delegates straight to HttpUtils.downloadFileVoid with the file's URL and target path.
     */
    @Override
    public CompletableFuture<Void> download(OnlineResourceVersion.VersionFile selectedFile, Path targetPath, BiConsumer<Long, Long> progressConsumer) {
        return HttpUtils.downloadFileVoid(selectedFile.url, targetPath);
    }

    /**
     * Builds the category list from the top 100 PAPER projects sorted by stars, not from a
     * dedicated category listing. Categories that appear only on other projects are therefore
     * absent.
     */
    @Override
    public CompletableFuture<List<String>> getCategories(ResourceType resourceType) {
        if (resourceType != ResourceType.PLUGIN) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        String url = HANGAR_API_URL + "/projects?platform=PAPER&limit=100&offset=0&sort=-stars";
        return HttpUtils.get(url).thenApply(response -> {
            if (response == null || response.isBlank()) {
                return Collections.emptyList();
            }
            try {
                JsonObject root = JsonParser.parseString(response).getAsJsonObject();
                JsonArray result = root.getAsJsonArray("result");
                // The set removes exact duplicates while collecting. Trimming, dropping blanks and
                // case-insensitive sorting follow, so "admin_tools" and "Chat" sort as
                // ["admin_tools", "Chat"].
                LinkedHashSet<String> categories = new LinkedHashSet<>();
                for (JsonElement element : result) {
                    if (!element.isJsonObject()) {
                        continue;
                    }
                    JsonObject project = element.getAsJsonObject();
                    if (project.has("category") && !project.get("category").isJsonNull()) {
                        categories.add(project.get("category").getAsString());
                    }
                }
                return categories.stream()
                        .filter(Objects::nonNull)
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .collect(Collectors.toList());
            } catch (Exception e) {
                // A parse failure is logged and turned into an empty list. An HTTP failure, by
                // contrast, still fails the future, because thenApply does not run on an
                // exceptional result.
                RebaseLogger.log("Failed to parse Hangar categories: " + e.getMessage());
                return Collections.emptyList();
            }
        });
    }

    /**
     * Fixed list of loader labels. It is not fetched from the API.
     */
    @Override
    public CompletableFuture<List<String>> getLoaders() {
        return CompletableFuture.completedFuture(List.of("Paper", "Folia", "Velocity", "Waterfall"));
    }

    /**
     * Gathers game versions from recently updated projects, sending one request per platform in
     * parallel. Each response contributes only the versions listed under its own platform key.
     */
    @Override
    public CompletableFuture<List<String>> getGameVersions() {
        List<String> platforms = List.of("PAPER", "VELOCITY", "WATERFALL");
        List<CompletableFuture<List<String>>> futures = new ArrayList<>();
        for (String platform : platforms) {
            String url = HANGAR_API_URL + "/projects?platform=" + platform + "&limit=100&offset=0&sort=-updated";
            // Each platform's parse errors are caught and logged separately, so one bad response
            // becomes an empty list without discarding the others.
            futures.add(HttpUtils.get(url).thenApply(response -> {
                if (response == null || response.isBlank()) {
                    return Collections.emptyList();
                }

                try {
                    JsonObject root = JsonParser.parseString(response).getAsJsonObject();
                    JsonArray result = root.getAsJsonArray("result");
                    List<String> values = new ArrayList<>();
                    for (JsonElement element : result) {
                        if (!element.isJsonObject()) {
                            continue;
                        }
                        JsonObject project = element.getAsJsonObject();
                        if (!project.has("supportedPlatforms") || !project.get("supportedPlatforms").isJsonObject()) {
                            continue;
                        }
                        JsonObject supportedPlatforms = project.getAsJsonObject("supportedPlatforms");
                        if (!supportedPlatforms.has(platform) || !supportedPlatforms.get(platform).isJsonArray()) {
                            continue;
                        }
                        JsonArray versions = supportedPlatforms.getAsJsonArray(platform);
                        for (JsonElement versionElement : versions) {
                            if (versionElement != null && !versionElement.isJsonNull()) {
                                values.add(versionElement.getAsString());
                            }
                        }
                    }
                    return values;
                } catch (Exception e) {
                    RebaseLogger.log("Failed to parse Hangar game versions: " + e.getMessage());
                    return Collections.emptyList();
                }
            }));
        }

        // allOf waits for all three requests, so join does not block here. If any request failed,
        // allOf fails and no list is produced. The merged values are trimmed, deduplicated and
        // sorted as plain strings, so "1.20.4" sorts before "1.9".
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(ignored ->
                futures.stream()
                        .map(CompletableFuture::join)
                        .flatMap(Collection::stream)
                        .filter(Objects::nonNull)
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .distinct()
                        .sorted()
                        .collect(Collectors.toList())
        );
    }

    /**
     * Combines a user lookup with a project search run in parallel. A null or blank username
     * yields a completed null without any request. If the user lookup returns nothing, the result
     * is null even when projects were found.
     */
    @Override
    public CompletableFuture<Author> getAuthor(String username) {
        if (username == null || username.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }

        String encodedUsername = URLEncoder.encode(username, StandardCharsets.UTF_8);
        String userUrl = HANGAR_API_URL + "/users/" + encodedUsername;
        // The project search uses the username as free text on PAPER only, capped at 50 results.
        // Owner filtering happens afterwards, so only projects owned by the user among those
        // results are counted.
        String projectsUrl = HANGAR_API_URL + "/projects?q=" + encodedUsername + "&platform=PAPER&limit=50&offset=0&sort=-updated";

        CompletableFuture<JsonObject> userFuture = HttpUtils.get(userUrl).thenApply(response -> {
            if (response == null || response.isBlank()) {
                return null;
            }
            return JsonParser.parseString(response).getAsJsonObject();
        });

        CompletableFuture<List<OnlineResource>> projectsFuture = HttpUtils.get(projectsUrl).thenApply(response -> {
            if (response == null || response.isBlank()) {
                return Collections.emptyList();
            }

            JsonObject root = JsonParser.parseString(response).getAsJsonObject();
            JsonArray result = root.getAsJsonArray("result");
            List<OnlineResource> resources = new ArrayList<>();
            for (JsonElement element : result) {
                if (!element.isJsonObject()) {
                    continue;
                }
                OnlineResource resource = parseResource(element.getAsJsonObject());
                // A result is kept only when its single recorded author, the namespace owner,
                // equals the username ignoring case. For example "alex" keeps projects owned by
                // "Alex".
                if (resource.authors != null && resource.authors.stream().anyMatch(author -> author.equalsIgnoreCase(username))) {
                    resources.add(resource);
                }
            }
            return resources;
        });

        // thenCombine waits for both futures, so a failure in either one fails the author lookup.
        return userFuture.thenCombine(projectsFuture, (userObj, projects) -> {
            if (userObj == null) {
                return null;
            }

            Author author = new Author();
            author.id = userObj.has("id") ? userObj.get("id").getAsString() : username;
            author.username = userObj.has("name") ? userObj.get("name").getAsString() : username;
            author.name = author.username;
            author.avatarUrl = userObj.has("avatarUrl") && !userObj.get("avatarUrl").isJsonNull()
                    ? userObj.get("avatarUrl").getAsString()
                    : null;
            author.bio = userObj.has("tagline") && !userObj.get("tagline").isJsonNull()
                    ? userObj.get("tagline").getAsString()
                    : null;
            author.projects = projects;
            author.projectCount = projects.size();
            // The totals are sums over the filtered projects only, widened to long, for example
            // downloads 1200 and 300 give 1500.
            author.totalDownloads = projects.stream().mapToLong(project -> project.downloads).sum();
            author.totalFollows = projects.stream().mapToLong(project -> project.followers).sum();
            return author;
        });
    }
}
