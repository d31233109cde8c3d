/*
 * Installs the Quilt loader by downloading the latest installer jar and running it in client mode
 * through runInstallerProcess. It also lists the loader versions that the Quilt meta service
 * offers for a game version. Install ids combine the loader and game versions.
 */
package beldavex.rebase.instance.loaders;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import beldavex.rebase.Rebase;
import beldavex.rescreen.util.HttpUtils;

public class QuiltHandler extends ModLoaderHandler {

    /** Settings (system properties): remotely.quilt.metaUrl and remotely.quilt.mavenUrl, Quilt's hosts by default. */
    private final String QUILT_META_URL = System.getProperty("remotely.quilt.metaUrl", "https://meta.quiltmc.org/v3/versions");
    /**
     * Always points at the latest installer, whatever loader version is requested. The wanted
     * loader version is passed on the installer command line instead.
     */
    private final String QUILT_INSTALLER_URL = System.getProperty("remotely.quilt.mavenUrl", "https://maven.quiltmc.org/repository/release/")
            + "org/quiltmc/quilt-installer/latest/quilt-installer-latest.jar";

    public QuiltHandler(Path launcherDir) {
        super(launcherDir, ModLoader.QUILT);
    }

    @Override
    public CompletableFuture<Void> install(String mcVersion, String loaderVersion, ProgressCallback callback) {
        // A single cached path under launcherDir/cache is reused for every game and loader
        // version.
        Path installerPath = launcherDir.resolve("cache").resolve("quilt-installer.jar");

        // The command is built from an install directory that the caller does not choose.
        // runInstallerProcess, which receives this function, supplies it.
        Function<Path, List<String>> commandProvider = (installDir) -> Arrays.asList(
                getJavaExecutable(mcVersion),
                "-jar",
                installerPath.toAbsolutePath().toString(),
                "install",
                "client",
                mcVersion,
                loaderVersion,
                "--install-dir=" + installDir.toAbsolutePath()
        );

        return runInstallerProcess(QUILT_INSTALLER_URL, commandProvider, callback);
    }

    @Override
    public CompletableFuture<List<ModLoaderVersion>> getAvailableVersions(String mcVersion) {
        // URLEncoder turns spaces into "+", which a URL path would not read as a space, so they
        // are rewritten: "1.20 pre" becomes "1.20%20pre". A literal "+" was already encoded as
        // "%2B" and is unaffected.
        return HttpUtils.get(QUILT_META_URL + "/loader/" + URLEncoder.encode(mcVersion, StandardCharsets.UTF_8).replace("+", "%20"))
                .thenApply(json -> {
                    JsonArray array = JsonParser.parseString(json).getAsJsonArray();
                    List<ModLoaderVersion> versions = new ArrayList<>();

                    for (JsonElement element : array) {
                        // Each array entry must hold a "loader" object with a "version" string. A
                        // missing key throws, and the handler below catches it.
                        JsonObject obj = element.getAsJsonObject().getAsJsonObject("loader");
                        String version = obj.get("version").getAsString();
                        versions.add(new ModLoaderVersion(ModLoader.QUILT, version, ""));
                    }

                    return versions;
                })
                .exceptionally(e -> {
                    Rebase.get().log("Failed to fetch Quilt versions: " + e.getMessage());
                    return new ArrayList<>();
                });
    }

    @Override
    public String getVersionId(String mcVersion, String loaderVersion) {
        // For example, loader "0.26.0" on "1.20.1" gives "quilt-loader-0.26.0-1.20.1".
        return "quilt-loader-" + loaderVersion + "-" + mcVersion;
    }
}
