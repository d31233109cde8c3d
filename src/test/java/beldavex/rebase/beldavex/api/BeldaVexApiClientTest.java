/*
 * Tests BeldaVexApiClient against one stub process and one signed-in client that every test in the
 * class shares, started before the first test and stopped after the last. Account, feedback,
 * marketplace, media and token checks each make real HTTP calls, so state created in one test
 * stays on the server for the rest of the run. Failed calls surface as a CompletionException whose
 * cause message carries the HTTP status, which failure() extracts for the assertions.
 */
package beldavex.rebase.beldavex.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.beldavex.BeldaVexAccount;
import beldavex.rebase.beldavex.BeldaVexStandIn;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rebase.beldavex.api.models.MarketplaceModels;

/** BeldaVexApiClient against the BeldaVex stand-in (stubs/beldavex-api), signed in as its test user. */
class BeldaVexApiClientTest {
    private static final String MP = "resync-extensions";
    private static BeldaVexStandIn standIn;
    private static BeldaVexApiClient client;

    @BeforeAll
    static void start() throws Exception {
        standIn = new BeldaVexStandIn();
        client = new BeldaVexApiClient();
        client.setBaseUrl(standIn.apiUrl);
        client.setToken(standIn.signIn());
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    @Test
    void usernameCheckAndAccountUpdate() {
        // A freshly signed-in user starts with an incomplete profile.
        assertFalse(client.getAccount().join().profileComplete);
        assertTrue(client.isUsernameAvailable("Tester").join());
        assertFalse(client.isUsernameAvailable("BELDAVEX").join(), "taken by the seeded team account, case-insensitively");
        assertFalse(client.isUsernameAvailable("x").join(), "too short");

        BeldaVexAccount account = client.updateAccount("Tester", "Test User").join();
        // The server stores a lower-case normalized form beside the name as entered.
        assertEquals("tester", account.usernameNormalized);
        assertTrue(account.profileComplete);
        assertEquals("Tester", client.getAccount().join().username);
        // Taking a name that already belongs to another account is refused with 409.
        assertTrue(failure(client.updateAccount("beldavex", "Someone")).contains("HTTP 409"));
    }

    @Test
    void feedbackPostAndComment() {
        FeedbackModels.Channel channel = client.getChannels().join().getFirst();
        FeedbackModels.Category category = client.getCategories(channel.id).join().getFirst();
        assertEquals(List.of("Low", "Medium", "High", "Critical"), category.getRatingOptions());

        // "High" is one of the category's rating options, while "Bogus" below is not and is
        // refused with 400.
        FeedbackModels.Post post = client.createPost(category.id, "Crash on start", "It crashes.", "High").join();
        assertEquals("open", post.status);
        assertTrue(client.getPosts(category.id).join().stream().anyMatch(p -> p.id.equals(post.id)));
        client.createComment(post.id, "Still happens").join();
        List<FeedbackModels.Comment> comments = client.getComments(post.id).join();
        assertEquals("Still happens", comments.getFirst().content);
        assertEquals("u-tester", comments.getFirst().user.id);

        assertEquals("resolved", client.updatePostStatus(post.id, "resolved").join().status);
        assertTrue(failure(client.createPost(category.id, "t", "c", "Bogus")).contains("HTTP 400"));
    }

    @Test
    void listingLifecycleWithVersionFileAndLike(@TempDir Path dir) throws Exception {
        MarketplaceModels.ListingRequest request = new MarketplaceModels.ListingRequest();
        request.slug = "tab-magic";
        request.title = "Tab Magic";
        request.summary = "A fancy tab list";
        request.type = "TAB_LIST";
        // A new listing starts as a draft, and submitting it moves it to pending review, where the
        // control listing filtered on that status finds it.
        MarketplaceModels.Listing listing = client.createMarketplaceListing(MP, request).join();
        assertEquals("DRAFT", listing.status);
        assertEquals("PENDING_REVIEW", client.submitMarketplaceListing(MP, "tab-magic").join().status);
        assertEquals(1, client.browseMarketplaceControlListings(MP, "PENDING_REVIEW", "ALL", "", 0, 10).join().totalElements);

        // Approving the listing creates a notification whose target is the marketplace and slug
        // joined by '/'.
        client.reviewMarketplaceListing(MP, "tab-magic", "APPROVED", "Looks good").join();
        FeedbackModels.Notification notification = client.getNotifications().join().stream()
                .filter(n -> "MARKETPLACE_LISTING".equals(n.actionType)).findFirst().orElseThrow();
        assertEquals(MP + "/tab-magic", notification.actionTarget);
        client.markNotificationRead(notification.id).join();
        assertTrue(client.getNotifications().join().stream().filter(n -> n.id.equals(notification.id)).findFirst().orElseThrow().read);

        // The public browse filters by type and query; "fancy" matches the listing's summary, and
        // another type finds nothing.
        MarketplaceModels.PageResponse<MarketplaceModels.Listing> page = client.browseMarketplaceListings(MP, "TAB_LIST", "fancy", 0, 10).join();
        assertEquals(List.of("tab-magic"), page.data.stream().map(l -> l.slug).toList());
        assertEquals(0, client.browseMarketplaceListings(MP, "FLOW", "", 0, 10).join().totalElements);

        byte[] bytes = {1, 2, 3, 4, 5};
        Path file = Files.write(dir.resolve("tab-magic-1.0.jar"), bytes);
        // The file name comes from the uploaded path and the checksum is the lower-case hex
        // SHA-256 of its bytes, the same form the sha256 helper produces.
        MarketplaceModels.Version version = client.createMarketplaceVersion(MP, "tab-magic", "1.0", "stable", "server",
                null, "First", "{}", "{}", file).join();
        assertEquals("tab-magic-1.0.jar", version.fileName);
        assertEquals(sha256(bytes), version.checksum);
        client.submitMarketplaceVersion(MP, "tab-magic", version.id).join();
        client.reviewMarketplaceVersion(MP, "tab-magic", version.id, "APPROVED", null).join();
        assertEquals("1.0", client.getLatestMarketplaceVersion(MP, "tab-magic", "stable", "universal").join().version);
        String link = client.getMarketplaceVersionLink(MP, "tab-magic", version.id).join();
        // The shared client never follows redirects, so the link has to answer with the file's
        // bytes itself.
        assertArrayEquals(bytes, BeldaVexStandIn.get(link).body());

        MarketplaceModels.ReactionState liked = client.likeMarketplaceListing(MP, "tab-magic", true).join();
        assertTrue(liked.active);
        // Liking sets the like count to 1, and unliking below brings it back to 0.
        assertEquals(1, liked.likes);
        assertTrue(client.getMarketplaceUserState(MP, "tab-magic").join().liked);
        assertEquals(0, client.likeMarketplaceListing(MP, "tab-magic", false).join().likes);
    }

    @Test
    void mediaUploadAndDownloadKeepTheBytes(@TempDir Path dir) throws Exception {
        byte[] bytes = new byte[3000];
        // i*31 wraps modulo 256 when cast, e.g. i=9 gives 279, stored as 23, so the payload covers
        // many byte values and any change made in transit shows up.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        Path file = Files.write(dir.resolve("shot.png"), bytes);
        MarketplaceModels.MediaAsset asset = client.uploadMedia(MP, "marketplace-image", null, "PUBLIC", file).join();
        assertEquals("shot.png", asset.fileName);
        assertEquals(bytes.length, asset.fileSize);
        assertArrayEquals(bytes, BeldaVexStandIn.get(client.getMediaDownloadUrl(asset.id)).body());
    }

    @Test
    void callsWithoutAValidTokenAreRefused() {
        BeldaVexApiClient anonymous = new BeldaVexApiClient();
        anonymous.setBaseUrl(standIn.apiUrl);
        // Without a token the account call is refused with 401, and with a malformed token so are
        // the others.
        assertTrue(failure(anonymous.getAccount()).contains("HTTP 401"));
        anonymous.setToken("not-a-token");
        assertTrue(failure(anonymous.getNotifications()).contains("HTTP 401"));
        // handle turns the outcome into its error, so a non-null result means the marketplace call
        // failed as well.
        assertNotNull(anonymous.getMarketplaces().handle((list, error) -> error).join(), "a bad token is refused everywhere");
    }

    /**
     * join must throw a CompletionException; its cause's message is returned so callers can look
     * for the HTTP status in it.
     */
    private static String failure(CompletableFuture<?> future) {
        CompletionException error = assertThrows(CompletionException.class, future::join);
        return error.getCause().getMessage();
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
