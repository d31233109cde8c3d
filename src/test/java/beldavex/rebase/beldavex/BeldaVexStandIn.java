/*
 * Starts BeldaVexStub.java as a separate JVM through Java's single-file source launch and learns
 * its two base URLs from the first two lines it prints. Tests read apiUrl and middlewareUrl, use
 * signIn to get a token, and must close the instance to stop the process. The shared HTTP client
 * never follows redirects, so callers see redirect responses and their Location headers as they
 * are.
 */
package beldavex.rebase.beldavex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Runs stubs/beldavex-api/BeldaVexStub.java as a process on free ports, for tests. */
public final class BeldaVexStandIn implements AutoCloseable {
    /**
     * Redirects are not followed so signIn and the tests can read the Location header of a
     * redirect instead of landing on its target.
     */
    public static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    private final Process process;
    public final String apiUrl;
    public final String middlewareUrl;

    public BeldaVexStandIn() throws Exception {
        Path source = Path.of("stubs", "beldavex-api", "BeldaVexStub.java").toAbsolutePath();
        // The path is relative, so it only resolves when the working directory is the project
        // folder.
        if (!Files.exists(source)) throw new IllegalStateException("Run the tests from the project folder: " + source + " is missing");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Passing 0 for both ports lets the stub pick free ones; stderr is merged so a startup
        // error shows up in the two lines read.
        process = new ProcessBuilder(java, source.toString(), "0", "0").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // readLine can block for as long as the process stays silent, so the reads run on another
        // thread and get bounds the wait to 60 seconds.
        String[] lines = CompletableFuture.supplyAsync(() -> {
            try {
                return new String[]{out.readLine(), out.readLine()};
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).get(60, TimeUnit.SECONDS);
        if (lines[0] == null || lines[1] == null || !lines[0].contains("http://") || !lines[1].contains("http://")) {
            process.destroy();
            throw new IllegalStateException("The stand-in did not start: " + lines[0] + " / " + lines[1]);
        }
        apiUrl = lines[0].substring(lines[0].indexOf("http://"));
        middlewareUrl = lines[1].substring(lines[1].indexOf("http://"));
    }

    /** Plays the browser at the middleware: the token it hands to the redirect target. */
    public String signIn() throws Exception {
        // The redirect target on port 1 is never contacted; only the Location header of the login
        // response is read.
        String login = middlewareUrl + "/api/auth/login?redirect_uri="
                + URLEncoder.encode("http://127.0.0.1:1/callback?nonce=n", StandardCharsets.UTF_8) + "&project=Remotely";
        String location = get(login).headers().firstValue("Location").orElseThrow();
        // Takes everything after the first "token=", so the token has to be the last parameter in
        // the redirect URL.
        return location.substring(location.indexOf("token=") + "token=".length());
    }

    public static HttpResponse<byte[]> get(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Override
    public void close() {
        process.destroy();
    }
}
