/*
 * Refreshes an online account's Minecraft session as one chain of CompletableFuture stages, each
 * sending its request with a token taken from the previous JSON reply. refreshAccount checks the
 * account, its refresh token and the client id up front and returns an already failed future
 * instead of throwing. Every request goes through sendJson, which fails the stage on a non-2xx
 * status or a body that is not a JSON object, and the string and userHash helpers fail it when a
 * field is missing. Any failure therefore skips the remaining steps and surfaces on the returned
 * future. The refresh token is replaced as soon as the first step succeeds; the access token and
 * expiry are written only at the end.
 */
package beldavex.rebase.account;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Renews a Microsoft account's Minecraft session from its refresh token:
 * <ol>
 * <li>{@code POST {authUrl}/token} (OAuth 2.0 refresh-token grant) → Microsoft access token (+ a new refresh token);</li>
 * <li>{@code POST {xboxUserAuthUrl}/user/authenticate} → Xbox Live token and user hash;</li>
 * <li>{@code POST {xstsUrl}/xsts/authorize} → XSTS token for {@code rp://api.minecraftservices.com/};</li>
 * <li>{@code POST {servicesUrl}/authentication/login_with_xbox} → Minecraft access token and its lifetime.</li>
 * </ol>
 * Settings (system properties): {@code remotely.microsoft.clientId} (required), {@code remotely.microsoft.authUrl}
 * (default {@value #DEFAULT_AUTH_URL}), {@code remotely.xbox.userAuthUrl}, {@code remotely.xbox.xstsUrl},
 * {@code remotely.minecraft.servicesUrl}. The account is updated in place and returned.
 */
public class MicrosoftAuth {
    private static final String DEFAULT_AUTH_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0";
    private static final String DEFAULT_XBOX_USER_AUTH_URL = "https://user.auth.xboxlive.com";
    private static final String DEFAULT_XSTS_URL = "https://xsts.auth.xboxlive.com";
    private static final String DEFAULT_SERVICES_URL = "https://api.minecraftservices.com";
    private static final String SCOPE = "XboxLive.signin offline_access";

    /**
     * One client serves every refresh; connections time out after 15 seconds, and each request
     * sets its own 30-second timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

    /**
     * The returned future completes with the same Account object passed in, after its tokens and
     * expiry have been updated.
     */
    public CompletableFuture<Account> refreshAccount(Account account) {
        if (account == null || account.isOfflineAccount()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Only Microsoft accounts can be refreshed"));
        }
        String refreshToken = account.getRefreshToken();
        if (refreshToken == null || refreshToken.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalStateException("No refresh token for " + account.getUsername()));
        }
        // Read on every call, so changing the system property takes effect on the next refresh.
        String clientId = System.getProperty("remotely.microsoft.clientId");
        if (clientId == null || clientId.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalStateException("No Microsoft client id configured (remotely.microsoft.clientId)"));
        }
        // Each value is form-encoded, so the scope is sent as "XboxLive.signin+offline_access";
        // the client id is trimmed first.
        String form = "client_id=" + encode(clientId.trim())
                + "&grant_type=refresh_token"
                + "&refresh_token=" + encode(refreshToken)
                + "&scope=" + encode(SCOPE);
        // setting drops one trailing slash, so an auth URL ending in "/v2.0/" still yields
        // ".../v2.0/token".
        HttpRequest tokenRequest = HttpRequest.newBuilder(URI.create(setting("remotely.microsoft.authUrl", DEFAULT_AUTH_URL) + "/token"))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
        return sendJson(tokenRequest, "Microsoft token refresh").thenCompose(msToken -> {
            String msAccessToken = string(msToken, "access_token");
            JsonElement newRefreshToken = msToken.get("refresh_token");
            // Stored immediately, before the later steps run, and only when the reply carries a
            // string value; otherwise the old refresh token stays.
            if (newRefreshToken != null && newRefreshToken.isJsonPrimitive()) account.setRefreshToken(newRefreshToken.getAsString());
            return xboxLive(msAccessToken);
        }).thenCompose(xbl -> xsts(string(xbl, "Token")))
                .thenCompose(xsts -> minecraftLogin(userHash(xsts), string(xsts, "Token")))
                .thenApply(minecraft -> {
                    // Without "expires_in" the lifetime is 0, so the account counts as expired at
                    // once; an "expires_in" of 86400 gives now plus 86,400,000 ms.
                    long expiresIn = minecraft.has("expires_in") ? minecraft.get("expires_in").getAsLong() : 0L;
                    account.setAccessToken(string(minecraft, "access_token"));
                    account.setExpiresAt(System.currentTimeMillis() + expiresIn * 1000L);
                    return account;
                });
    }

    private CompletableFuture<JsonObject> xboxLive(String msAccessToken) {
        JsonObject properties = new JsonObject();
        properties.addProperty("AuthMethod", "RPS");
        properties.addProperty("SiteName", "user.auth.xboxlive.com");
        properties.addProperty("RpsTicket", "d=" + msAccessToken);
        JsonObject body = new JsonObject();
        body.add("Properties", properties);
        body.addProperty("RelyingParty", "http://auth.xboxlive.com");
        body.addProperty("TokenType", "JWT");
        return postJson(setting("remotely.xbox.userAuthUrl", DEFAULT_XBOX_USER_AUTH_URL) + "/user/authenticate", body, "Xbox Live sign-in");
    }

    private CompletableFuture<JsonObject> xsts(String xblToken) {
        JsonArray userTokens = new JsonArray();
        userTokens.add(xblToken);
        JsonObject properties = new JsonObject();
        properties.addProperty("SandboxId", "RETAIL");
        properties.add("UserTokens", userTokens);
        JsonObject body = new JsonObject();
        body.add("Properties", properties);
        body.addProperty("RelyingParty", "rp://api.minecraftservices.com/");
        body.addProperty("TokenType", "JWT");
        return postJson(setting("remotely.xbox.xstsUrl", DEFAULT_XSTS_URL) + "/xsts/authorize", body, "XSTS authorization");
    }

    /**
     * The user hash and the token both come from the XSTS reply.
     */
    private CompletableFuture<JsonObject> minecraftLogin(String userHash, String xstsToken) {
        JsonObject body = new JsonObject();
        body.addProperty("identityToken", "XBL3.0 x=" + userHash + ";" + xstsToken);
        return postJson(setting("remotely.minecraft.servicesUrl", DEFAULT_SERVICES_URL) + "/authentication/login_with_xbox", body, "Minecraft sign-in");
    }

    private CompletableFuture<JsonObject> postJson(String url, JsonObject body, String step) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        return sendJson(request, step);
    }

    private CompletableFuture<JsonObject> sendJson(HttpRequest request, String step) {
        // Network errors from sendAsync also fail the returned future, so callers see every
        // failure as an exceptional completion.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).thenApply(response -> {
            String body = response.body();
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                // Wrapped in CompletionException so the stage fails with the IOException as its
                // cause; a 401 reads "Microsoft token refresh failed with HTTP 401: " followed by
                // the body.
                throw new CompletionException(new IOException(step + " failed with HTTP " + response.statusCode()
                        + (body == null || body.isBlank() ? "" : ": " + body)));
            }
            // A blank body gives null and the "no JSON object" failure; malformed JSON makes the
            // parser throw, which fails the stage as well.
            JsonElement parsed = body == null || body.isBlank() ? null : JsonParser.parseString(body);
            if (parsed == null || !parsed.isJsonObject()) {
                throw new CompletionException(new IOException(step + " returned no JSON object"));
            }
            return parsed.getAsJsonObject();
        });
    }

    /** {@code DisplayClaims.xui[0].uhs} of an Xbox response. */
    private static String userHash(JsonObject xboxResponse) {
        JsonObject claims = xboxResponse.getAsJsonObject("DisplayClaims");
        JsonArray xui = claims != null ? claims.getAsJsonArray("xui") : null;
        // Covers a missing "DisplayClaims", a missing or empty "xui" array, and a first entry that
        // is not an object.
        if (xui == null || xui.isEmpty() || !xui.get(0).isJsonObject()) {
            throw new CompletionException(new IOException("XSTS response has no user hash"));
        }
        return string(xui.get(0).getAsJsonObject(), "uhs");
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing key and an explicit JSON null are treated alike; throwing inside a stage fails
        // the whole chain.
        if (value == null || value.isJsonNull()) {
            throw new CompletionException(new IOException("Response has no " + key));
        }
        return value.getAsString();
    }

    private static String setting(String property, String defaultValue) {
        String value = System.getProperty(property, defaultValue).trim();
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    private static String encode(String value) {
        // Encodes with UTF-8 in form style, so a space becomes "+".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
