/*
 * Shares install and version listing for Forge-style loaders, and each subclass supplies only the
 * installer URL. `install` resolves that URL on the IO executor, turns a missing URL into a failed
 * future, and otherwise hands a command builder to the inherited `runInstallerProcess`.
 * `getAvailableVersions` fetches the meta index and uses `supportsMinecraftVersion` to keep the
 * entries tied to the requested Minecraft version. All failures reach the caller through the
 * returned future.
 */
package beldavex.rebase.instance.loaders;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import beldavex.rebase.util.Executors;
import beldavex.rescreen.util.HttpUtils;

/**
 * Forge-family loaders: versions come from a MultiMC-style meta index
 * ({@code {"versions":[{"version":"..","recommended":bool,"requires":[{"uid":"net.minecraft","equals":"<mc>"}]}]}}),
 * installs run the loader's installer jar with {@code --installClient <dir>}.
 */
public abstract class BaseForgeHandler extends ModLoaderHandler {
    protected final String metaUrl;
    protected final String mavenUrl;

    protected BaseForgeHandler(Path launcherDir, ModLoader modLoader, String metaUrl, String mavenUrl) {
        super(launcherDir, modLoader);
        this.metaUrl = metaUrl;
        this.mavenUrl = mavenUrl;
    }

    /** The installer jar URL for that loader version, or null when it is unknown. */
    protected abstract String getInstallerUrl(String mcVersion, String loaderVersion);

    @Override
    public CompletableFuture<Void> install(String mcVersion, String loaderVersion, ProgressCallback callback) {
        // The subclass lookup runs on Executors.IO instead of the caller's thread, and thenCompose
        // chains the installer run onto its result.
        return CompletableFuture.supplyAsync(() -> getInstallerUrl(mcVersion, loaderVersion), Executors.IO)
                .thenCompose(url -> {
                    // A null or blank URL becomes a failed future carrying an IOException, so
                    // callers see the error through the future and not as a thrown exception.
                    if (url == null || url.isBlank()) {
                        return CompletableFuture.failedFuture(new IOException(
                                "No " + modLoader + " installer for " + loaderVersion + " (Minecraft " + mcVersion + ")"));
                    }
                    // One cached installer jar per loader, named from the enum constant, for
                    // example NEOFORGE gives "cache/neoforge-installer.jar".
                    Path installerJar = launcherDir.resolve("cache")
                            .resolve(modLoader.name().toLowerCase(Locale.ROOT) + "-installer.jar");
                    // runInstallerProcess supplies the install directory to this lambda. The
                    // command becomes "<java for mcVersion> -jar <jar> --installClient <dir>",
                    // with both paths made absolute.
                    return runInstallerProcess(url, installDir -> List.of(
                            getJavaExecutable(mcVersion),
                            "-jar",
                            installerJar.toAbsolutePath().toString(),
                            "--installClient",
                            installDir.toAbsolutePath().toString()), callback);
                });
    }

    /** The index's versions for that Minecraft version, in index order, without a "<mc>-" prefix. */
    @Override
    public CompletableFuture<List<ModLoaderVersion>> getAvailableVersions(String mcVersion) {
        return HttpUtils.get(metaUrl).thenApply(json -> {
            // Wrapping in CompletionException makes the future fail with the IOException as its
            // cause.
            if (json == null || json.isBlank()) throw new CompletionException(new IOException("Empty response from " + metaUrl));
            JsonArray array = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("versions");
            List<ModLoaderVersion> versions = new ArrayList<>();
            // An index with no "versions" array gives an empty list, not an error.
            if (array == null) return versions;
            String prefix = mcVersion + "-";
            for (JsonElement element : array) {
                if (!element.isJsonObject()) continue;
                JsonObject versionObj = element.getAsJsonObject();
                if (!supportsMinecraftVersion(versionObj, mcVersion) || !versionObj.has("version")) continue;
                String version = versionObj.get("version").getAsString();
                // With mcVersion "1.20.1", "1.20.1-47.2.0" becomes "47.2.0", and a version without
                // that prefix is kept as it is.
                if (version.startsWith(prefix)) version = version.substring(prefix.length());
                // A missing "recommended" counts as false, and the third field is then "".
                boolean recommended = versionObj.has("recommended") && versionObj.get("recommended").getAsBoolean();
                versions.add(new ModLoaderVersion(modLoader, version, recommended ? "recommended" : ""));
            }
            return versions;
        });
    }

    /** True when the entry's "requires" holds {"uid":"net.minecraft","equals":mcVersion}. */
    protected boolean supportsMinecraftVersion(JsonObject versionObj, String mcVersion) {
        // Entries with no "requires" array are rejected, so they never appear in the list.
        if (versionObj == null || mcVersion == null || !versionObj.has("requires") || !versionObj.get("requires").isJsonArray()) {
            return false;
        }
        for (JsonElement element : versionObj.getAsJsonArray("requires")) {
            if (!element.isJsonObject()) continue;
            JsonObject requirement = element.getAsJsonObject();
            // The match is exact string equality, so "1.20" does not match "1.20.1".
            if (requirement.has("uid") && "net.minecraft".equals(requirement.get("uid").getAsString())
                    && requirement.has("equals") && mcVersion.equals(requirement.get("equals").getAsString())) {
                return true;
            }
        }
        return false;
    }
}
