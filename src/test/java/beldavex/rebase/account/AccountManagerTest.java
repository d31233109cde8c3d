/*
 * Tests the account manager against a process that stands in for the Microsoft, Xbox and Minecraft
 * web services. The process is started once for the whole class, and system properties point the
 * service URLs at it. Each test builds a Rebase on a temporary folder, seeding accounts.json and
 * the credential store so that a Microsoft account with an expired session loads. The tests then
 * check how launch preparation renews the session, how failures surface and how skin and cape
 * changes reach the service. The helpers at the end read the stub's profile and files back over
 * plain HTTP to confirm what the manager sent.
 */
package beldavex.rebase.account;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import beldavex.rebase.Rebase;
import beldavex.rebase.StubProcess;
import beldavex.rebase.util.CredentialsManager;

/** Minecraft accounts as the program's start loads them, against the Microsoft/Xbox/Minecraft stand-in. */
class AccountManagerTest {
    /**
     * Every key gets the same stub URL, so one process serves sign-in, tokens, services, profile
     * lookup and sessions.
     */
    private static final String[] HOSTS = {"remotely.microsoft.authUrl", "remotely.xbox.userAuthUrl", "remotely.xbox.xstsUrl",
            "remotely.minecraft.servicesUrl", "remotely.mojang.apiUrl", "remotely.mojang.sessionUrl"};
    /**
     * Fixed UUID of the seeded account, used both in accounts.json and as the key for its stored
     * tokens.
     */
    private static final String BUILDER = "3f6e1b9a-2c4d-4e8f-9a1b-7c5d3e2f1a0b";
    private static StubProcess services;

    @BeforeAll
    static void startServices() throws Exception {
        // With an empty library list the stub runs on the JDK alone. The constructor returns once
        // the stub has printed its URL.
        services = new StubProcess("minecraft-services/MinecraftServicesStub.java", List.of());
        for (String key : HOSTS) System.setProperty(key, services.url);
        System.setProperty("remotely.microsoft.clientId", "test-client");
    }

    @AfterAll
    static void stopServices() {
        services.close();
        // Clearing the properties keeps later test classes in the same JVM from reaching the
        // stopped stub.
        for (String key : HOSTS) System.clearProperty(key);
        System.clearProperty("remotely.microsoft.clientId");
    }

    /** Builder's Microsoft account as a sign-in leaves it, its session expired; then the program starts. */
    private static Rebase startWithBuilder(Path dir, String refreshToken) throws IOException {
        // An expiresAt of 0 means the session is already expired, so any use of the account first
        // has to renew it.
        Files.writeString(dir.resolve("accounts.json"),
                "[{\"uuid\":\"" + BUILDER + "\",\"username\":\"Builder\",\"offline\":false,\"expiresAt\":0}]");
        // The credential store is pointed at the folder before the tokens are written. Tests pass
        // null as the refresh token to leave nothing to renew with.
        CredentialsManager.init(dir.toFile());
        CredentialsManager.setPassword("accesstoken", BUILDER, "stale-token");
        CredentialsManager.setPassword("refreshtoken", BUILDER, refreshToken);
        return new Rebase("Remotely", true, dir);
    }

    @Test
    void offlineAccountsAreSavedAndComeBackActive(@TempDir Path dir) {
        // The first Rebase only adds and saves the account. A second Rebase on the same folder
        // then loads it from disk as the active account.
        new Rebase("Remotely", true, dir).getAccountManager().addAccount(Account.offline("Steve"));

        AccountManager accounts = new Rebase("Remotely", true, dir).getAccountManager();
        Account steve = accounts.getActiveAccount();
        assertEquals("Steve", steve.getUsername());
        assertTrue(steve.isOfflineAccount());
        // Offline UUIDs are name-based UUIDs of "OfflinePlayer:" plus the name in UTF-8, so the
        // same name gives the same UUID on every run.
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString(), steve.getUuid());
        // An offline account needs no session, so preparing it returns the same object. A skin
        // change fails asynchronously, and join wraps the IllegalStateException in a
        // CompletionException.
        assertSame(steve, accounts.prepareAccountForLaunch(steve).join());
        CompletionException refused = assertThrows(CompletionException.class,
                () -> accounts.changeSkin(steve, dir.resolve("any.png"), false).join());
        assertInstanceOf(IllegalStateException.class, refused.getCause());
    }

    @Test
    void anExpiredSessionIsRenewedFromTheRefreshToken(@TempDir Path dir) throws Exception {
        AccountManager accounts = startWithBuilder(dir, "builder-refresh-token").getAccountManager();
        // Preparing the account renews the expired session from the refresh token. The stub's
        // Minecraft tokens start with mc-, and the returned refresh token replaces the seeded one.
        Account builder = accounts.prepareAccountForLaunch(accounts.getActiveAccount()).join();

        assertTrue(builder.hasValidSession());
        assertTrue(builder.getAccessToken().startsWith("mc-"), builder.getAccessToken());
        assertNotEquals("builder-refresh-token", builder.getRefreshToken(), "Microsoft's new refresh token is kept");
        // The renewal is also saved: the first account in accounts.json now has an expiry in the
        // future.
        JsonObject saved = JsonParser.parseString(Files.readString(dir.resolve("accounts.json"))).getAsJsonArray().get(0).getAsJsonObject();
        assertTrue(saved.get("expiresAt").getAsLong() > System.currentTimeMillis());
    }

    @Test
    void aSessionThatCannotBeRenewedAsksToSignInAgain(@TempDir Path dir) throws Exception {
        AccountManager accounts = startWithBuilder(dir, null).getAccountManager();
        CompletionException noToken = assertThrows(CompletionException.class,
                () -> accounts.prepareAccountForLaunch(accounts.getActiveAccount()).join());
        // Without a refresh token, the failure message names the account to sign in again.
        assertEquals("Sign in again to use Builder.", noToken.getCause().getMessage());

        // The same folder is reseeded with a token the stub rejects, and the service's
        // invalid_grant error has to show in the exception message.
        AccountManager revoked = startWithBuilder(dir, "revoked-token").getAccountManager();
        CompletionException rejected = assertThrows(CompletionException.class,
                () -> revoked.prepareAccountForLaunch(revoked.getActiveAccount()).join());
        assertTrue(rejected.getMessage().contains("invalid_grant"), rejected.getMessage());
    }

    @Test
    void skinAndCapeChangesUseARenewedSession(@TempDir Path dir) throws Exception {
        // Started without a refresh token, so nothing renews the stale session before the skin is sent
        AccountManager accounts = startWithBuilder(dir, null).getAccountManager();
        Account builder = accounts.getActiveAccount();
        // The token is stored only after start, so the skin change itself has to renew from the
        // credential store before it uploads.
        CredentialsManager.setPassword("refreshtoken", BUILDER, "builder-refresh-token");
        Path skin = dir.resolve("green.png");
        // A 64 by 64 image with one green pixel at (8, 8), which is checked again when the skin is
        // fetched back by name.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(8, 8, Color.GREEN.getRGB());
        ImageIO.write(image, "png", skin.toFile());

        // Passing true asks for the slim model, which the SLIM variant check confirms. The bytes
        // served from the skin URL have to equal the uploaded file.
        accounts.changeSkin(builder, skin, true).join();
        JsonObject profile = get("/minecraft/profile", builder.getAccessToken());
        JsonObject active = active(profile, "skins");
        assertEquals("SLIM", active.get("variant").getAsString());
        assertArrayEquals(Files.readAllBytes(skin), download(active.get("url").getAsString()));
        assertEquals("green.png", builder.getActiveSkinFileName());

        // The cape with alias Migrator is made active, and its id has to appear in both the live
        // profile and the saved accounts.json.
        String migrator = null;
        for (JsonElement cape : profile.getAsJsonArray("capes")) {
            if (cape.getAsJsonObject().get("alias").getAsString().equals("Migrator")) migrator = cape.getAsJsonObject().get("id").getAsString();
        }
        accounts.setActiveCape(builder, migrator).join();
        assertEquals(migrator, active(get("/minecraft/profile", builder.getAccessToken()), "capes").get("id").getAsString());
        assertTrue(Files.readString(dir.resolve("accounts.json")).contains(migrator));
        // A cape id the profile lacks is refused by the service, and the refusal's text reaches
        // the exception message.
        CompletionException notOwned = assertThrows(CompletionException.class, () -> accounts.setActiveCape(builder, "not-owned").join());
        assertTrue(notOwned.getMessage().contains("profile does not own cape"), notOwned.getMessage());

        // The skin library fetches Builder's skin by name from the Mojang API and session server
        Path local = accounts.addLocalSkinFromUsername("Builder").join();
        assertEquals(dir.resolve("skins/Builder.png"), local);
        assertEquals(Color.GREEN.getRGB(), ImageIO.read(local.toFile()).getRGB(8, 8));
    }

    /**
     * Returns the first entry in the named array whose state is ACTIVE, or fails the test and
     * prints the whole profile when there is none.
     */
    private static JsonObject active(JsonObject profile, String list) {
        for (JsonElement e : profile.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("state").getAsString().equals("ACTIVE")) return e.getAsJsonObject();
        }
        throw new AssertionError("No active entry in " + list + ": " + profile);
    }

    private static JsonObject get(String path, String token) throws Exception {
        // Sends the account's current access token as a bearer token, so the renewed session has
        // to be valid for the read to return 200.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(services.url + path))
                .header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    private static byte[] download(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    }
}
