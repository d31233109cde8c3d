/*
 * Checks the browser sign-in end to end, with the test acting as the browser against the stub
 * middleware. It first gives the test user a display name with an accented letter so the token
 * payload's base64url text contains '-' or '_'. It then copies System.out into a buffer, starts
 * authenticate, reads the logged sign-in URL, follows its redirect to the local callback by hand,
 * and checks the claims and token that the pending future completes with. The finally block
 * restores stdout, clears the URL property and cancels the sign-in even when an assertion fails.
 */
package beldavex.rebase.beldavex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.Rebase;
import beldavex.rebase.beldavex.BeldaVexStandIn;
import beldavex.rebase.beldavex.api.BeldaVexApiClient;

/** The browser sign-in against the middleware stand-in; the test plays the browser with the URL the sign-in logs. */
class BeldaVexAuthTest {

    @Test
    void signInDecodesTheClaimsOfTheMiddlewareToken(@TempDir Path home) throws Exception {
        // BrowserUtils must find some opener to hand the URL to, or the sign-in gives up before waiting
        assumeTrue(onPath("xdg-open") || onPath("gio"), "no xdg-open or gio to hand the sign-in URL to");
        try (BeldaVexStandIn standIn = new BeldaVexStandIn()) {
            // a display name whose base64url payload holds '-' or '_', which the plain Base64 decoder refuses
            BeldaVexApiClient api = new BeldaVexApiClient();
            api.setBaseUrl(standIn.apiUrl);
            api.setToken(standIn.signIn());
            api.updateAccount("tester", "Chloé Tester").join();
            // A second sign-in issues a token that carries the updated name; the middle of its
            // three dot-separated parts is the payload.
            String payload = standIn.signIn().split("\\.")[1];
            assertTrue(payload.contains("-") || payload.contains("_"), payload);

            // Set before authenticate so this sign-in uses it, and cleared in finally so later
            // tests see none.
            System.setProperty("remotely.beldavex.middlewareUrl", standIn.middlewareUrl);
            PrintStream original = System.out;
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            // Autoflush makes each printed line reach the buffer at once, while the tee still
            // prints to the console.
            System.setOut(new PrintStream(new TeeStream(original, log), true, StandardCharsets.UTF_8));
            try {
                // Another test in the same JVM may already have created a Rebase, so one is built
                // only when none exists.
                if (!isRebaseRunning()) new Rebase("Remotely", true, home);
                CompletableFuture<BeldaVexAuth.AuthResult> signIn = BeldaVexAuth.authenticate();
                // The log is read right after authenticate returns, so the URL must already have
                // been printed by then.
                Matcher url = Pattern.compile("BeldaVex sign-in: (\\S+)").matcher(log.toString(StandardCharsets.UTF_8));
                assertTrue(url.find(), "the sign-in URL is logged");

                // The shared client does not follow redirects, so the response carries the
                // callback URL in its Location header.
                String callback = BeldaVexStandIn.get(url.group(1)).headers().firstValue("Location").orElseThrow();
                assertTrue(callback.startsWith("http://127.0.0.1:"), callback);
                assertEquals(200, BeldaVexStandIn.get(callback).statusCode());

                // Completes only once the callback has been received, waiting at most 10 seconds.
                BeldaVexAuth.AuthResult result = signIn.get(10, TimeUnit.SECONDS);
                assertEquals("u-tester", result.userId);
                assertEquals("tester", result.username);
                assertEquals("Chloé Tester", result.name);
                assertEquals("admin", result.role);
                // The issued token must also be accepted by the API.
                assertEquals(Boolean.TRUE, callWith(standIn, result.token));
            } finally {
                System.setOut(original);
                System.clearProperty("remotely.beldavex.middlewareUrl");
                BeldaVexAuth.cancel();
            }
        }
    }

    private static Boolean callWith(BeldaVexStandIn standIn, String token) {
        BeldaVexApiClient api = new BeldaVexApiClient();
        api.setBaseUrl(standIn.apiUrl);
        api.setToken(token);
        return api.validateToken().join();
    }

    /**
     * An IllegalStateException from Rebase.get counts as no instance yet.
     */
    private static boolean isRebaseRunning() {
        try {
            return Rebase.get() != null;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Checks each PATH entry for an executable with that name; an unset PATH gives a single empty
     * entry, so only the working directory is checked.
     */
    private static boolean onPath(String command) {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (Files.isExecutable(Path.of(dir, command))) return true;
        }
        return false;
    }

    /**
     * Copies every single byte or byte range written to both streams, the first one before the
     * second.
     */
    private static final class TeeStream extends OutputStream {
        private final OutputStream first;
        private final OutputStream second;

        TeeStream(OutputStream first, OutputStream second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void write(int b) throws java.io.IOException {
            first.write(b);
            second.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws java.io.IOException {
            first.write(b, off, len);
            second.write(b, off, len);
        }
    }
}
