/*
 * Tracks, for each file hash, which provider project and version a resource file belongs to, plus
 * a set of hashes already found to have no match. Both are loaded once from resource_metadata.json
 * and unknown_hashes.json in the root directory. save writes both back, and every change method
 * calls it. Recording metadata for a hash also removes that hash from the unknown set, so newly
 * identified files stop counting as unknown.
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import beldavex.rebase.util.RebaseLogger;

public class ResourceMetadataManager {
    private final Path metadataFile;
    private final Path unknownHashesFile;
    private final Map<String, ResourceMetadata> metadataMap = new ConcurrentHashMap<>();
    /**
     * A concurrent key set lets lookups and additions run from several threads without extra
     * locking.
     */
    private final Set<String> unknownHashes = ConcurrentHashMap.newKeySet();
    private final Gson gson = new Gson();

    public ResourceMetadataManager(Path rootDir) {
        this.metadataFile = rootDir.resolve("resource_metadata.json");
        this.unknownHashesFile = rootDir.resolve("unknown_hashes.json");
        load();
    }

    /**
     * Each file loads on its own; a failure in one is logged and does not stop the other from
     * loading.
     */
    private void load() {
        if (Files.exists(metadataFile)) {
            try {
                String json = Files.readString(metadataFile);
                Type type = new TypeToken<Map<String, ResourceMetadata>>(){}.getType();
                Map<String, ResourceMetadata> loadedMap = gson.fromJson(json, type);
                if (loadedMap != null) {
                    metadataMap.putAll(loadedMap);
                }
            } catch (IOException | JsonSyntaxException e) {
                RebaseLogger.log("Could not load resource metadata: " + e.getMessage());
            }
        }
        if (Files.exists(unknownHashesFile)) {
            try {
                String json = Files.readString(unknownHashesFile);
                Type type = new TypeToken<Set<String>>(){}.getType();
                Set<String> loadedSet = gson.fromJson(json, type);
                if (loadedSet != null) {
                    unknownHashes.addAll(loadedSet);
                }
            } catch (IOException | JsonSyntaxException e) {
                RebaseLogger.log("Could not load unknown hashes cache: " + e.getMessage());
            }
        }
    }

    /**
     * Both files are rewritten on every call, even when only one changed; separate try blocks make
     * sure one failed write does not skip the other.
     */
    public void save() {
        try {
            String json = gson.toJson(metadataMap);
            Files.writeString(metadataFile, json);
        } catch (IOException e) {
            RebaseLogger.log("Could not save resource metadata: " + e.getMessage());
        }
        try {
            String json = gson.toJson(unknownHashes);
            Files.writeString(unknownHashesFile, json);
        } catch (IOException e) {
            RebaseLogger.log("Could not save unknown hashes cache: " + e.getMessage());
        }
    }

    public ResourceMetadata get(String fileHash) {
        return metadataMap.get(fileHash);
    }

    public void putAll(Map<String, ResourceMetadata> newMetadata) {
        // Null or empty input returns without touching disk.
        if (newMetadata == null || newMetadata.isEmpty()) return;
        metadataMap.putAll(newMetadata);
        // Identified hashes leave the unknown set, so isUnknown stops reporting them.
        unknownHashes.removeAll(newMetadata.keySet());
        save();
    }

    public void put(String fileHash, ResourceMetadata metadata) {
        metadataMap.put(fileHash, metadata);
        unknownHashes.remove(fileHash);
        save();
    }

    /**
     * Only the metadata entry is dropped; the hash is not added back to the unknown set.
     */
    public void remove(String fileHash) {
        metadataMap.remove(fileHash);
        save();
    }

    public boolean isUnknown(String hash) {
        return unknownHashes.contains(hash);
    }

    public void addUnknownHashes(Set<String> hashes) {
        // addAll returns true only when at least one hash was new, so hashes that are all already
        // known as unknown skip the disk write; a null set throws here.
        if (unknownHashes.addAll(hashes)) {
            save();
        }
    }
}
