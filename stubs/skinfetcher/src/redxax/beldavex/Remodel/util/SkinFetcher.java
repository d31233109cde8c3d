// Stand-in for redxax.beldavex.Remodel.util.SkinFetcher, a class of another program by the same maker that
// AccountManager imports and that cannot be had. Only getSkin(String) is used: it fetches a player's skin
// from the Mojang API (name -> UUID) and the session server (UUID -> textures -> skin URL).
// Settings (system properties): remotely.mojang.apiUrl (default https://api.mojang.com),
// remotely.mojang.sessionUrl (default https://sessionserver.mojang.com).
package redxax.beldavex.Remodel.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import javax.imageio.ImageIO;

public final class SkinFetcher {
    private static final String DEFAULT_API_URL = "https://api.mojang.com";
    private static final String DEFAULT_SESSION_URL = "https://sessionserver.mojang.com";
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private SkinFetcher() {
    }

    /** The player's skin, or null when the name is unknown or the profile has no custom skin. */
    public static BufferedImage getSkin(String username) throws IOException {
        if (username == null || username.isBlank()) return null;
        String apiUrl = setting("remotely.mojang.apiUrl", DEFAULT_API_URL);
        String sessionUrl = setting("remotely.mojang.sessionUrl", DEFAULT_SESSION_URL);

        JsonObject profile = getJson(apiUrl + "/users/profiles/minecraft/"
                + URLEncoder.encode(username.trim(), StandardCharsets.UTF_8).replace("+", "%20"));
        if (profile == null || !profile.has("id")) return null;

        JsonObject session = getJson(sessionUrl + "/session/minecraft/profile/" + profile.get("id").getAsString());
        if (session == null || !session.has("properties")) return null;
        for (JsonElement property : session.getAsJsonArray("properties")) {
            JsonObject entry = property.getAsJsonObject();
            if (!"textures".equals(entry.get("name").getAsString())) continue;
            String decoded = new String(Base64.getDecoder().decode(entry.get("value").getAsString()), StandardCharsets.UTF_8);
            JsonObject textures = JsonParser.parseString(decoded).getAsJsonObject().getAsJsonObject("textures");
            if (textures == null || !textures.has("SKIN")) return null;
            byte[] png = send(textures.getAsJsonObject("SKIN").get("url").getAsString(), HttpResponse.BodyHandlers.ofByteArray());
            return png == null ? null : ImageIO.read(new ByteArrayInputStream(png));
        }
        return null;
    }

    private static JsonObject getJson(String url) throws IOException {
        String body = send(url, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (body == null || body.isBlank()) return null;
        JsonElement parsed = JsonParser.parseString(body);
        return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
    }

    /** The body of a 2xx response; null for 204 and 404 (no such player); IOException otherwise. */
    private static <T> T send(String url, HttpResponse.BodyHandler<T> handler) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15)).GET().build();
        HttpResponse<T> response;
        try {
            response = CLIENT.send(request, handler);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while fetching " + url, e);
        }
        int status = response.statusCode();
        if (status == 204 || status == 404) return null;
        if (status < 200 || status >= 300) throw new IOException("HTTP " + status + " for " + url);
        return response.body();
    }

    private static String setting(String property, String defaultValue) {
        String value = System.getProperty(property, defaultValue).trim();
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }
}
