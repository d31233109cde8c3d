/*
 * Configures the shared Forge-style installer logic for NeoForge, taking the version-index and
 * maven hosts from system properties. Install ids depend only on the loader version. An installer
 * jar URL is produced only after the requested loader version is confirmed in the fetched index
 * for the given game version.
 */
package beldavex.rebase.instance.loaders;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;

import beldavex.rebase.Rebase;
import beldavex.rescreen.util.HttpUtils;

public class NeoForgeHandler extends BaseForgeHandler {

    /** Settings (system properties): remotely.neoforge.metaUrl (the version index) and remotely.neoforge.mavenUrl. */
    public NeoForgeHandler(Path launcherDir) {
        // When a property is unset, the built-in host is used. The maven value is used as a plain
        // prefix, so it must end with a slash.
        super(launcherDir, ModLoader.NEOFORGE,
                System.getProperty("remotely.neoforge.metaUrl", "https://meta.multimc.org/v1/net.neoforged/index.json"),
                System.getProperty("remotely.neoforge.mavenUrl", "https://maven.neoforged.net/"));
    }

    @Override
    public String getVersionId(String mcVersion, String loaderVersion) {
        // The game version is ignored, so loader "21.1.77" gives "neoforge-21.1.77" for any game
        // version.
        return String.format("neoforge-%s", loaderVersion);
    }

    @Override
    protected String getInstallerUrl(String mcVersion, String loaderVersion) {
        try {
            // join blocks the calling thread until the index download finishes. A failed download
            // surfaces as an exception caught below.
            String json = HttpUtils.get(metaUrl).join();
            JsonObject data = JsonParser.parseString(json).getAsJsonObject();
            JsonArray versionsArray = data.getAsJsonArray("versions");

            for (JsonElement element : versionsArray) {
                JsonObject versionObj = element.getAsJsonObject();
                if (supportsMinecraftVersion(versionObj, mcVersion)) {
                    String fullVersion = versionObj.get("version").getAsString();
                    // Index entries may carry a "<game version>-" prefix. Stripping it lets
                    // "1.20.1-47.1.0" match a requested "47.1.0", while unprefixed entries are
                    // compared as they are.
                    String prefix = mcVersion + "-";
                    String currentLoaderVersion = fullVersion;
                    if (currentLoaderVersion.startsWith(prefix)) {
                        currentLoaderVersion = currentLoaderVersion.substring(prefix.length());
                    }

                    if (currentLoaderVersion.equals(loaderVersion)) {
                        return mavenUrl + "releases/net/neoforged/neoforge/" +
                                loaderVersion + "/neoforge-" + loaderVersion + "-installer.jar";
                    }
                }
            }
        } catch (Exception e) {
            Rebase.get().log("Failed to get installer URL: " + e.getMessage());
        }
        // Null covers both "no matching entry" and a failed fetch or parse, so callers must handle
        // it.
        return null;
    }

}
