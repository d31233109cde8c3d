package beldavex.rebase.update;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;

import beldavex.rescreen.util.HttpUtils;

/**
 * HTTP client of the release server. Routes (relative to the API base):
 * <ul>
 * <li>{@code GET /releases/latest?projectId=<p>&channel=<c>&platform=<os>} → 200 with a release
 * {@code {id, version, fileName, checksum, changelog, ...}}, or 404 when there is none;</li>
 * <li>{@code GET /releases/<id>/download-url} → 200 with {@code {"url": "<download URL>"}};</li>
 * <li>the download URL itself → the file.</li>
 * </ul>
 */
public class UpdateHttpClient {
    private static final String SHA256_PREFIX = "sha256:";

    /**
     * NORMAL follows redirects except from HTTPS to HTTP. The 15 s limit covers connecting only;
     * each request in get() also has its own 30 s limit.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();
    private final Gson gson = new Gson();

    /** The latest release of the project on the channel and platform, or null when there is none. */
    public CompletableFuture<ReleaseInfo> fetchLatestRelease(String apiBase, String projectId, String channel, String platform) {
        String url = trimSlash(apiBase) + "/releases/latest?projectId=" + encode(projectId)
                + "&channel=" + encode(channel) + "&platform=" + encode(platform);
        // A 404 or an empty body gives a future of null, which callers read as "no release" rather
        // than as an error.
        return get(url).thenApply(body -> body == null ? null : gson.fromJson(body, ReleaseInfo.class));
    }

    public CompletableFuture<String> getDownloadUrl(String apiBase, String releaseId) {
        String url = trimSlash(apiBase) + "/releases/" + encode(releaseId) + "/download-url";
        return get(url).thenApply(body -> {
            // A 404, a blank body, JSON that is not an object, or a "url" that is missing, not a
            // primitive or blank all end in the failure below.
            JsonElement json = body == null ? null : JsonParser.parseString(body);
            JsonElement link = json != null && json.isJsonObject() ? ((JsonObject) json).get("url") : null;
            if (link == null || !link.isJsonPrimitive() || link.getAsString().isBlank()) {
                // Wrapping it in CompletionException makes the future fail with this IOException
                // as the direct cause, not wrapped a second time.
                throw new CompletionException(new IOException("No download URL for release " + releaseId));
            }
            return link.getAsString();
        });
    }

    /** Downloads into {@code target}; progress receives (bytes done, total bytes or -1). */
    public CompletableFuture<Path> downloadFile(String url, Path target, BiConsumer<Long, Long> progress) {
        return HttpUtils.downloadFile(url, target, progress);
    }

    /** True when the file's SHA-256 equals the checksum (hex, any case, optional {@code sha256:} prefix). */
    public boolean verifyChecksum(Path file, String checksum) {
        // A missing checksum never passes.
        if (file == null || checksum == null || checksum.isBlank()) return false;
        // Lower-casing comes before the prefix test, so "SHA256:AB12" and "ab12" both end up as
        // "ab12".
        String expected = checksum.trim().toLowerCase(Locale.ROOT);
        if (expected.startsWith(SHA256_PREFIX)) expected = expected.substring(SHA256_PREFIX.length()).trim();
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            // HexFormat.of() writes lower-case hex, which is why the expected value was
            // lower-cased.
            return HexFormat.of().formatHex(digest.digest()).equals(expected);
        } catch (IOException | NoSuchAlgorithmException e) {
            // An unreadable file counts as a mismatch rather than an error.
            return false;
        }
    }

    /** The body of a 2xx response, null for 404; any other status fails. */
    private CompletableFuture<String> get(String url) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .GET()
                .build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).thenApply(response -> {
            int status = response.statusCode();
            // This check comes before the 2xx test so that a 404 means "none" instead of a
            // failure.
            if (status == 404) return null;
            if (status < 200 || status >= 300) {
                throw new CompletionException(new IOException("Update server answered HTTP " + status + " for " + url));
            }
            String body = response.body();
            return body == null || body.isBlank() ? null : body;
        });
    }

    private static String trimSlash(String base) {
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    private static String encode(String value) {
        // A null parameter is sent as an empty value.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
