/*
 * Runs a browser sign-in against the BeldaVex middleware and returns its outcome as a future.
 * `authenticate` starts a local HTTP server with a `/callback` handler and opens the login page,
 * whose redirect target points back at that server with a random nonce. When the browser calls
 * back, the handler checks the nonce, reads claims from the token, completes the future and stops
 * the server. The pending future and server are held in static fields shared by `authenticate`,
 * the callback handler and `cancel`, so only one sign-in is tracked at a time.
 */
package beldavex.rebase.beldavex.auth;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.Rebase;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.util.BrowserUtils;

public class BeldaVexAuth {

    private static CompletableFuture<AuthResult> activeFuture;
    private static HttpServer activeServer;

    /** Get the base URL for the BeldaVex web middleware. */
    public static String getMiddlewareUrl() {
        // A non-blank system property overrides the staging choice; an empty or whitespace-only
        // value is ignored.
        String setting = System.getProperty("remotely.beldavex.middlewareUrl");
        if (setting != null && !setting.isBlank()) return setting;
        // If the client instance cannot be obtained or queried, the non-staging URL is used.
        try {
            BeldaVex clientInstance = BeldaVex.getInstance();
            if (!clientInstance.isUseStagingApi()) {
                return "https://middleware.example";
            } else {
                return "https://dev.middleware.example";
            }
        } catch (Exception e) {
            return "https://middleware.example";
        }
    }

    /**
     * Only `token` is set in every successful result; the other fields stay null when the claim is
     * absent or the payload cannot be decoded.
     */
    public static class AuthResult {
        public String token;
        public String userId;
        public String email;
        public String avatarUrl;
        public String username;
        public String name;
        public String role;
    }

    public static CompletableFuture<AuthResult> authenticate() {
        return authenticate(false);
    }

    /**
     * With `forceLogin` true, `force_login=true` is added to the login URL. The future fails on
     * cancel, browser failure, setup error or a callback without a token.
     */
    public static CompletableFuture<AuthResult> authenticate(boolean forceLogin) {
        // Cancel any existing process
        cancel();

        activeFuture = new CompletableFuture<>();
        
        try {
            // Generate a secure nonce for state-binding
            byte[] nonceBytes = new byte[16];
            new SecureRandom().nextBytes(nonceBytes);
            // The 16 random bytes become a 22-character string in the URL-safe alphabet, so it can
            // travel as a query value.
            String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes);

            // Try a fixed port for the callback first
            int port = 25585; // Static port 25585

            // If the fixed port is taken, binding to port 0 lets the OS pick a free one. That port
            // is read back so the redirect URL points at it.
            try {
                activeServer = HttpServer.create(new InetSocketAddress(port), 0);
            } catch (IOException e) {
                // Fallback to dynamically selected free port
                activeServer = HttpServer.create(new InetSocketAddress(0), 0);
                port = activeServer.getAddress().getPort();
            }
            
            // Each `name=value` pair counts only when splitting on '=' gives exactly two parts, so
            // empty values or values containing '=' are skipped; a repeated name keeps its last
            // value.
            activeServer.createContext("/callback", exchange -> {
                String query = exchange.getRequestURI().getQuery();
                String token = null;
                String receivedNonce = null;
                if (query != null) {
                    for (String param : query.split("&")) {
                        String[] pair = param.split("=");
                        if (pair.length == 2) {
                            if ("token".equals(pair[0])) {
                                token = pair[1];
                            }
                            if ("nonce".equals(pair[0])) {
                                receivedNonce = pair[1];
                            }
                        }
                    }
                }

                // The nonce must equal the one made by this call. On a mismatch the reply is a 403
                // page and the handler returns without completing the future or stopping the
                // server, so a later matching callback can still finish.
                if (receivedNonce == null || !receivedNonce.equals(nonce)) {
                    String responseText = buildRedirectPage("Sign In Failed", "Invalid Request Identity.", getMiddlewareUrl() + "/message?mode=failed-sign-in");
                    exchange.sendResponseHeaders(403, responseText.getBytes(StandardCharsets.UTF_8).length);
                    try (OutputStream os = exchange.getResponseBody()) {
                        os.write(responseText.getBytes(StandardCharsets.UTF_8));
                    }
                    return;
                }

                String responseText;
                if (token != null) {
                    responseText = buildRedirectPage("Signed In Successfully!", "Opening BeldaVex Message Page...", getMiddlewareUrl() + "/message?mode=signed-in");
                    AuthResult result = new AuthResult();
                    result.token = token;
                    
                    // Parse token subject (userId) and other claims
                    try {
                        // The token is split on dots and the second segment is decoded as
                        // base64url JSON; for "a.b.c" that is "b". Any decode error is caught,
                        // leaving a result that holds only the token.
                        String[] parts = token.split("\\.");
                        if (parts.length > 1) {
                            String payload = new String(Base64.getUrlDecoder().decode(parts[1]));
                            result.userId = extractJsonField(payload, "sub");
                            result.email = extractJsonField(payload, "email");
                            result.avatarUrl = extractJsonField(payload, "avatar");
                            result.username = extractJsonField(payload, "username");
                            result.name = extractJsonField(payload, "name");
                            result.role = extractJsonField(payload, "role");
                        }
                    } catch (Exception ex) {
                        // Token parsing failed, but we still have the token string
                    }
                    
                    // `complete` runs dependent non-async stages on this server thread before the
                    // response page is written.
                    activeFuture.complete(result);
                } else {
                    responseText = buildRedirectPage("Sign In Failed", "No Token Received.", getMiddlewareUrl() + "/message?mode=failed-sign-in");
                    activeFuture.completeExceptionally(new Exception("No token received"));
                }

                // Both the success page and the missing-token page go out with status 200.
                exchange.sendResponseHeaders(200, responseText.getBytes(StandardCharsets.UTF_8).length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(responseText.getBytes(StandardCharsets.UTF_8));
                }

                // Shut down server after handling a valid callback
                activeServer.stop(1);
                // `stop(1)` allows up to one second for open exchanges. Clearing the field keeps
                // `cancel` from stopping this server again.
                activeServer = null;
            });

            // A null executor selects the server's default executor.
            activeServer.setExecutor(null);
            activeServer.start();
            
            // Construct local callback and login URL
            String redirectUrl = "http://127.0.0.1:" + port + "/callback?nonce=" + nonce;
            // The whole callback URL, nonce included, is encoded as one `redirect_uri` value. The
            // callback must return the nonce or it is rejected.
            String encodedRedirect = URLEncoder.encode(redirectUrl, StandardCharsets.UTF_8);

            String projectName = Rebase.get().getName();
            String authUrl = getMiddlewareUrl() + "/api/auth/login?redirect_uri=" + encodedRedirect +
                    "&project=" + URLEncoder.encode(projectName, StandardCharsets.UTF_8);
            
            if (forceLogin) {
                authUrl += "&force_login=true";
            }
            
            RebaseLogger.log("BeldaVex sign-in: " + authUrl);
            boolean opened = BrowserUtils.openBrowser(authUrl);
            
            // The error message carries the login URL, and the server is stopped because the
            // future is already failed.
            if (!opened) {
                String errorMsg = "Cannot open browser automatically. Please open the following URL manually: " + authUrl;
                activeFuture.completeExceptionally(new UnsupportedOperationException(errorMsg));
                activeServer.stop(0);
                activeServer = null;
            }
            
        } catch (Exception e) {
            // Any setup failure, such as the fallback bind failing, fails the future and stops a
            // server if one was created.
            activeFuture.completeExceptionally(e);
            if (activeServer != null) {
                activeServer.stop(0);
                activeServer = null;
            }
        }

        return activeFuture;
    }

    /**
     * Only a future that is not yet done is failed. With nothing active, the call does nothing.
     */
    public static void cancel() {
        if (activeFuture != null && !activeFuture.isDone()) {
            activeFuture.completeExceptionally(new Exception("Authentication cancelled"));
        }
        if (activeServer != null) {
            activeServer.stop(0);
            activeServer = null;
        }
    }

    /**
     * Plain text search for `"field":"` with no space after the colon; the value runs to the next
     * quote. For `{"sub":"42"}` and "sub", idx=1, start=8 and end=10 give "42". Non-string values
     * return null.
     */
    private static String extractJsonField(String json, String field) {
        String key = "\"" + field + "\":\"";
        int idx = json.indexOf(key);
        if (idx == -1) return null;
        int start = idx + key.length();
        int end = json.indexOf("\"", start);
        if (end == -1) return null;
        return json.substring(start, end);
    }

    /**
     * The meta refresh with zero delay and the script both send the browser to `redirectUrl`; all
     * arguments are inserted as given.
     */
    private static String buildRedirectPage(String title, String message, String redirectUrl) {
        return "<html><head><meta charset=\"UTF-8\"><meta http-equiv=\"refresh\" content=\"0;url=" + redirectUrl + "\"></head>" +
               "<body><h1>" + title + "</h1><p>" + message + "</p><script>window.location.href='" + redirectUrl + "';</script></body></html>";
    }
}
