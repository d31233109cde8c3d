/*
 * Caches online resource descriptions keyed by provider and project ID, persisted as
 * resource_data.json in a cache directory, and keeps downloaded project icons under an images
 * subfolder. The constructor creates the image folder and loads the JSON. put stores an entry,
 * writes the whole map back, and then starts an icon download when the resource has an icon URL.
 * get reads only from memory, and getIconPath gives the location where an icon is or would be
 * stored.
 */
package beldavex.rebase.resource;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import beldavex.rebase.Rebase;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rescreen.debug.DebugManager;
import beldavex.rescreen.util.HttpUtils;

public class CachedResourceDataManager {
    private final Path dataFile;
    private final Path imageCacheDir;
    /**
     * A concurrent map lets get and put run from different threads; keys have the form
     * provider:projectId built by getKey.
     */
    private final Map<String, OnlineResource> dataCache = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    public CachedResourceDataManager(Path cacheDir) {
        this.dataFile = cacheDir.resolve("resource_data.json");
        this.imageCacheDir = cacheDir.resolve("images");
        try {
            // A failure here is only logged; cacheIcon tries to create the provider subfolder
            // again before each download.
            Files.createDirectories(imageCacheDir);
        } catch (IOException e) {
            Rebase.get().log("Could not create image cache directory: " + e.getMessage());
        }
        load();
    }

    private void load() {
        if (Files.exists(dataFile)) {
            try {
                String json = Files.readString(dataFile);
                Type type = new TypeToken<Map<String, OnlineResource>>(){}.getType();
                Map<String, OnlineResource> loadedMap = null;
                // Parse errors are caught here and sent to the debug log, so a corrupt cache
                // starts empty instead of aborting construction.
                try {
                    loadedMap = gson.fromJson(json, type);
                } catch (Exception e) {
                    DebugManager.getInstance().log("Error parsing resource data cache: " + e.getMessage());
                }
                if (loadedMap != null) {
                    dataCache.putAll(loadedMap);
                }
            } catch (IOException | JsonSyntaxException e) {
                // Reached when reading the file fails; the cache then starts empty.
                Rebase.get().log("Could not load resource data cache: " + e.getMessage());
            }
        }
    }

    public void save() {
        try {
            // Every call serialises and rewrites the full map, so each put costs a whole-file
            // write.
            String json = gson.toJson(dataCache);
            Files.writeString(dataFile, json);
        } catch (IOException e) {
            Rebase.get().log("Could not save resource data cache: " + e.getMessage());
        }
    }

    private String getKey(String providerName, String projectId) {
        // Provider "Modrinth" and project "abc" give the key "Modrinth:abc".
        return providerName + ":" + projectId;
    }

    public OnlineResource get(String providerName, String projectId) {
        return dataCache.get(getKey(providerName, projectId));
    }

    public void put(String providerName, String projectId, OnlineResource resource) {
        dataCache.put(getKey(providerName, projectId), resource);
        // The data is saved before the icon step, so a failed icon download never loses the stored
        // entry.
        save();
        // A null or empty icon URL skips the download; the entry is still cached.
        if (resource.iconUrl != null && !resource.iconUrl.isEmpty()) {
            cacheIcon(providerName, projectId, resource.iconUrl);
        }
    }

    private void cacheIcon(String providerName, String projectId, String iconUrl) {
        Path iconPath = getIconPath(providerName, projectId);
        // An existing icon file is kept, so a changed icon URL does not replace an icon that was
        // already cached.
        if (Files.exists(iconPath)) {
            return;
        }
        try {
            Files.createDirectories(iconPath.getParent());
            // The download result is handled through exceptionally, so a failure is logged and not
            // passed back to put.
            HttpUtils.downloadFile(iconUrl, iconPath).exceptionally(ex -> {
                Rebase.get().log("Failed to cache icon for " + providerName + ":" + projectId + ": " + ex.getMessage());
                return null;
            });
        } catch (IOException e) {
            Rebase.get().log("Failed to create directory for icon cache: " + e.getMessage());
        }
    }

    public Path getIconPath(String providerName, String projectId) {
        // Icons go to images/<provider>/<projectId>.png, so the same project ID under two
        // providers stays separate.
        return imageCacheDir.resolve(providerName).resolve(projectId + ".png");
    }
}
