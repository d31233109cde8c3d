/*
 * Starts the resource providers' stub as a child Java process and learns its base URL from the
 * first line it prints. It then publishes a URL for each provider as a system property, plus the
 * CurseForge API key; close stops the process and clears those properties. An instance must be
 * constructed before the program's providers are made, since they read the properties at that
 * moment. publish calls an admin endpoint of the stub so a test can add a newer version of a
 * project, and returns the new version's id.
 */
package beldavex.rebase.resource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/resource-providers/ResourceProvidersStub.java on a free port for tests and points the providers at it
 * (the system properties the providers read when they are made, with an API key for CurseForge).
 */
public final class ResourceHostsStandIn implements AutoCloseable {
    /**
     * Each property is set to the base URL plus that provider's path on the stub.
     */
    private static final Map<String, String> PATHS = Map.of("remotely.modrinth.url", "/modrinth/v2",
            "remotely.hangar.url", "/hangar/api/v1", "remotely.spiget.url", "/spiget/v2", "remotely.curseforge.url", "/curseforge/v1");

    private final Process process;
    public final String base;

    public ResourceHostsStandIn() throws Exception {
        Path source = Path.of("stubs", "resource-providers", "ResourceProvidersStub.java").toAbsolutePath();
        // The path is relative, so it resolves against the working directory.
        if (!Files.exists(source)) throw new IllegalStateException("Run the tests from the project folder: " + source + " is missing");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Java runs the single source file directly; stderr is merged into stdout so the first
        // line is read from one stream.
        process = new ProcessBuilder(java, source.toString(), "0").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // The first line is read on another thread only so the wait can end after 60 s; on
        // timeout, get throws.
        String line = CompletableFuture.supplyAsync(() -> {
            try {
                return out.readLine();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).get(60, TimeUnit.SECONDS);
        // null means the process ended without printing anything.
        if (line == null || !line.contains("http://")) {
            process.destroy();
            throw new IllegalStateException("The stand-in did not start: " + line);
        }
        base = line.substring(line.indexOf("http://")).trim();
        PATHS.forEach((key, path) -> System.setProperty(key, base + path));
        System.setProperty("remotely.curseforge.apiKey", "test-key");
    }

    /** Makes the stand-in publish a newer version of a project; answers the new version's id. */
    public String publish(String provider, String project, String version) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                        base + "/admin/publish?provider=" + provider + "&project=" + project + "&version=" + version))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) throw new IllegalStateException(response.body());
        String body = response.body();
        // Adding 6 skips the quoted id key, the colon and the opening quote, so a body of
        // {"id":"v2"} yields v2.
        int id = body.indexOf("\"id\":\"") + 6;
        return body.substring(id, body.indexOf('"', id));
    }

    @Override
    public void close() {
        process.destroy();
        // Cleared so that later tests do not reach the stopped process.
        PATHS.keySet().forEach(System::clearProperty);
        System.clearProperty("remotely.curseforge.apiKey");
    }
}
