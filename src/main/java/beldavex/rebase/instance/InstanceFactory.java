/*
 * Answers questions about server software from a remote JSON API: which types exist, which game
 * versions each type has, which builds each version has, and finally which download to install for
 * an instance. Every request goes through fetch, which joins the base URL from baseUrl with a
 * path, issues an asynchronous GET and requires a JSON object, so each public method returns a
 * future that fails with an IOException cause on an empty or non-object answer. getBuildInfo
 * chains two requests: the version list, to settle "latest" and learn the latest build, then the
 * build list of the chosen version. The static helpers read optional JSON fields and yield null or
 * empty lists on missing or mistyped ones.
 */
package beldavex.rebase.instance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import beldavex.rebase.Rebase;
import beldavex.rescreen.util.HttpUtils;

/**
 * Resolves server software, versions and builds from an MCJars-style server-jar API.
 *
 * <p>Base URL: system property {@code remotely.serverJarsUrl}, else {@code serverjars.url} in config.properties,
 * else {@value #DEFAULT_BASE_URL}. Requests (GET, JSON answers; unknown fields are ignored):
 * <pre>
 * {base}/v1/types
 *   -> {"types":{"PAPER":{"categories":["plugins"],"compatibility":["paper","spigot"]}, ...}}
 * {base}/v1/builds/{TYPE}
 *   -> {"builds":{"1.21.4":{"supported":true,"latest":{"buildNumber":232},"created":"2024-12-03T10:00:00Z"}, ...}}
 * {base}/v2/builds/{TYPE}/{mcVersion}
 *   -> {"builds":[{"buildNumber":232,"name":"#232","jarUrl":"https://.../paper-1.21.4-232.jar","zipUrl":null}, ...]}
 * </pre>
 * {@code buildNumber} may be a number or a string. A build without {@code jarUrl} is downloaded from {@code zipUrl}.
 */
public class InstanceFactory {
    private static final String DEFAULT_BASE_URL = "https://mcjars.app/api";
    private static final String URL_PROPERTY = "remotely.serverJarsUrl";
    private static final String URL_CONFIG_KEY = "serverjars.url";

    public record ServerTypeDescriptor(String type, List<String> categories, List<String> compatibility) {
    }

    /**
     * latestBuild is null when the version has no "latest" object; created stays raw text and is
     * only compared as a string.
     */
    public record ServerVersionDescriptor(String version, boolean supported, String latestBuild, String created) {
    }

    public record ServerBuildDescriptor(String buildNumber, String displayName) {
    }

    /** The build to install: API server type, build number and the jar (or zip) URL. */
    public static final class BuildInfo {
        /**
         * Filled from the chosen build in getBuildInfo, where the second constructor argument
         * receives that build's number.
         */
        private final String serverType;
        private final String serverVersion;
        /**
         * The build's jarUrl, else its zipUrl; null when the API gave neither.
         */
        private final String downloadUrl;

        public BuildInfo(String serverType, String serverVersion, String downloadUrl) {
            this.serverType = serverType;
            this.serverVersion = serverVersion;
            this.downloadUrl = downloadUrl;
        }

        public String getServerType() { return serverType; }
        public String getServerVersion() { return serverVersion; }
        public String getDownloadUrl() { return downloadUrl; }
    }

    /**
     * Internal form of one v2 build entry; url already holds the jarUrl-or-zipUrl choice made in
     * fetchBuilds.
     */
    private record Build(String buildNumber, String name, String url) {
    }

    public CompletableFuture<Map<String, ServerTypeDescriptor>> getServerTypes() {
        return fetch("/v1/types").thenApply(root -> {
            Map<String, ServerTypeDescriptor> types = new LinkedHashMap<>();
            // A missing or non-object "types" gives an empty map rather than a failed future.
            JsonObject object = object(root, "types");
            if (object == null) return types;
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                // A type whose value is not an object still gets listed, with empty category and
                // compatibility lists.
                JsonObject type = entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject() : new JsonObject();
                types.put(entry.getKey(), new ServerTypeDescriptor(entry.getKey(),
                        strings(type, "categories"), strings(type, "compatibility")));
            }
            return types;
        });
    }

    public CompletableFuture<Map<String, ServerVersionDescriptor>> getServerVersions(String type) {
        // The type goes through segment, so blanks and reserved characters cannot break the path.
        return fetch("/v1/builds/" + segment(type)).thenApply(root -> {
            Map<String, ServerVersionDescriptor> versions = new LinkedHashMap<>();
            JsonObject builds = object(root, "builds");
            if (builds == null) return versions;
            for (Map.Entry<String, JsonElement> entry : builds.entrySet()) {
                // Versions whose value is not an object are dropped from the map entirely.
                if (!entry.getValue().isJsonObject()) continue;
                JsonObject info = entry.getValue().getAsJsonObject();
                JsonObject latest = object(info, "latest");
                // supported is false when the field is absent or JSON null; the latest build
                // number is read as text, so 232 and "232" both become "232".
                versions.put(entry.getKey(), new ServerVersionDescriptor(entry.getKey(),
                        info.has("supported") && !info.get("supported").isJsonNull() && info.get("supported").getAsBoolean(),
                        latest != null ? string(latest, "buildNumber") : null,
                        string(info, "created")));
            }
            return versions;
        });
    }

    public CompletableFuture<List<ServerBuildDescriptor>> getServerBuilds(String type, String mcVersion) {
        // A build with no usable name is shown as "#" plus its number, e.g. build 232 with a blank
        // name becomes "#232".
        return fetchBuilds(type, mcVersion).thenApply(builds -> builds.stream()
                .map(b -> new ServerBuildDescriptor(b.buildNumber(),
                        b.name() != null && !b.name().isBlank() ? b.name() : "#" + b.buildNumber()))
                .toList());
    }

    /**
     * The instance's configured build ({@link Instance#getServerBuildNumber()}), else the version's latest build,
     * else the first build listed. A version id of "latest" means the newest supported version.
     */
    public CompletableFuture<BuildInfo> getBuildInfo(Instance instance) {
        // Type and wanted build are read now, on the caller's thread; the version id is read
        // later, inside the callback.
        String type = instance.getMcJarsServerType();
        String wanted = instance.getServerBuildNumber();
        return getServerVersions(type).thenCompose(versions -> {
            String mcVersion = instance.getVersionId();
            // A null, blank or any-case "latest" version id means: pick among the versions the API
            // marks supported.
            if (mcVersion == null || mcVersion.isBlank() || "latest".equalsIgnoreCase(mcVersion)) {
                // Chooses the supported version with the greatest created string; ISO-8601
                // timestamps in one format sort lexically in time order, and nullsFirst makes
                // versions without a timestamp lose. With no supported version the future fails
                // with an IOException cause.
                mcVersion = versions.values().stream()
                        .filter(ServerVersionDescriptor::supported)
                        .max(Comparator.comparing(ServerVersionDescriptor::created, Comparator.nullsFirst(String::compareTo)))
                        .map(ServerVersionDescriptor::version)
                        .orElseThrow(() -> new CompletionException(new IOException("No supported " + type + " versions")));
            }
            // An unlisted version id gives no descriptor and therefore no latest-build hint; the
            // builds are still fetched.
            ServerVersionDescriptor descriptor = versions.get(mcVersion);
            String latest = descriptor != null ? descriptor.latestBuild() : null;
            // Effectively final copy of the possibly reassigned version id, needed by the lambda
            // below.
            String resolvedMc = mcVersion;
            return fetchBuilds(type, mcVersion).thenApply(builds -> {
                // Order of choice: the wanted build, then the version's latest build, then the
                // first build listed. Example: wanted "232" present gives 232; wanted "999" absent
                // fails at once without falling back; wanted null with latest "230" gives 230 if
                // listed, else the first entry.
                Build chosen = find(builds, wanted);
                if (chosen == null && wanted != null) {
                    throw new CompletionException(new IOException("Build " + wanted + " of " + type + " " + resolvedMc + " not found"));
                }
                if (chosen == null) chosen = find(builds, latest);
                if (chosen == null && !builds.isEmpty()) chosen = builds.getFirst();
                if (chosen == null) {
                    throw new CompletionException(new IOException("No " + type + " builds for " + resolvedMc));
                }
                // The chosen build's number goes into the second field of BuildInfo, and its url
                // may be null when the API gave no jar or zip link.
                return new BuildInfo(type, chosen.buildNumber(), chosen.url());
            });
        });
    }

    private static Build find(List<Build> builds, String buildNumber) {
        if (buildNumber == null) return null;
        // Exact string match, so "232" matches a build read from 232 or "232", but "0232" does
        // not.
        return builds.stream().filter(b -> buildNumber.equals(b.buildNumber())).findFirst().orElse(null);
    }

    private CompletableFuture<List<Build>> fetchBuilds(String type, String mcVersion) {
        // Both the type and the game version are encoded as single path segments.
        return fetch("/v2/builds/" + segment(type) + "/" + segment(mcVersion)).thenApply(root -> {
            List<Build> builds = new ArrayList<>();
            JsonElement array = root.get("builds");
            if (array == null || !array.isJsonArray()) return builds;
            for (JsonElement element : array.getAsJsonArray()) {
                if (!element.isJsonObject()) continue;
                JsonObject build = element.getAsJsonObject();
                String number = string(build, "buildNumber");
                // An entry without a readable buildNumber cannot be selected by find, so it is
                // skipped.
                if (number == null) continue;
                String url = string(build, "jarUrl");
                // A missing or blank jarUrl falls back to zipUrl, which may itself be null.
                if (url == null || url.isBlank()) url = string(build, "zipUrl");
                builds.add(new Build(number, string(build, "name"), url));
            }
            return builds;
        });
    }

    private CompletableFuture<JsonObject> fetch(String path) {
        String url = baseUrl() + path;
        return HttpUtils.get(url).thenApply(body -> {
            // Throwing CompletionException inside thenApply completes the future with the
            // IOException as its cause, which callers unwrap.
            if (body == null || body.isBlank()) throw new CompletionException(new IOException("No answer from " + url));
            // Malformed JSON makes parseString throw, which also fails the returned future.
            JsonElement parsed = JsonParser.parseString(body);
            if (!parsed.isJsonObject()) throw new CompletionException(new IOException("Unexpected answer from " + url));
            return parsed.getAsJsonObject();
        });
    }

    /**
     * Resolution order: system property, then the config value, then the built-in default; a blank
     * value at any step counts as absent.
     */
    static String baseUrl() {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.isBlank()) {
            try {
                url = Rebase.get().getConfigManager().getProperties().getProperty(URL_CONFIG_KEY);
            } catch (IllegalStateException ignored) {
                url = null;
            }
        }
        if (url == null || url.isBlank()) url = DEFAULT_BASE_URL;
        // Trailing slashes are stripped so joining with paths that start with "/" never yields
        // "//"; a value ending in "/api//" becomes one ending in "/api".
        url = url.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    private static String segment(String value) {
        // URLEncoder form-encodes, turning a space into "+", which is then rewritten to "%20" for
        // a path; a literal "+" was already encoded as "%2B", so only spaces are affected.
        // Example: "1.20 pre" becomes "1.20%20pre"; null becomes the empty segment.
        return URLEncoder.encode(value == null ? "" : value.trim(), StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static JsonObject object(JsonObject parent, String key) {
        // Tolerates a null parent so lookups can be chained, as with the "latest" object of a
        // version.
        JsonElement element = parent != null ? parent.get(key) : null;
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static String string(JsonObject parent, String key) {
        JsonElement element = parent.get(key);
        // Any JSON primitive is accepted, so numbers and booleans come back as their text.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static List<String> strings(JsonObject parent, String key) {
        JsonElement element = parent.get(key);
        // A missing or non-array field gives an immutable empty list.
        if (element == null || !element.isJsonArray()) return List.of();
        List<String> values = new ArrayList<>();
        for (JsonElement value : element.getAsJsonArray()) {
            // Nested arrays, objects and JSON nulls inside the array are skipped.
            if (value.isJsonPrimitive()) values.add(value.getAsString());
        }
        return values;
    }
}
