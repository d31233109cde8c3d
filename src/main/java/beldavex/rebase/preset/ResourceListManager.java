/*
 * Keeps an in-memory list of resource lists that is backed by resourcelists.json in the given
 * launcher directory. The constructor loads the file once. After that, each add or remove rewrites
 * the whole file through save. getResourceLists returns a snapshot copy, so callers change the
 * stored collection only through addResourceList and removeResourceList.
 */
package beldavex.rebase.preset;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rebase.util.RebaseLogger;

public class ResourceListManager {
    private final Path listsFile;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A copy-on-write list lets readers copy it and save iterate it while another thread adds or
     * removes.
     */
    private final List<ResourceList> resourceLists = new CopyOnWriteArrayList<>();

    public ResourceListManager(Path launcherDir) {
        this.listsFile = launcherDir.resolve("resourcelists.json");
        load();
    }

    private void load() {
        if (Files.exists(listsFile)) {
            try (FileReader reader = new FileReader(listsFile.toFile())) {
                Type type = new TypeToken<ArrayList<ResourceList>>(){}.getType();
                List<ResourceList> loadedLists = gson.fromJson(reader, type);
                // Gson returns null for an empty document, so only a non-null result is added.
                if (loadedLists != null) {
                    resourceLists.addAll(loadedLists);
                }
            } catch (IOException | JsonSyntaxException e) {
                RebaseLogger.log("Could not load resource lists: " + e.getMessage());
            }
        }
    }

    /**
     * Synchronized so concurrent saves never write the file at once; each call truncates the file
     * and writes every list.
     */
    public synchronized void save() {
        try (FileWriter writer = new FileWriter(listsFile.toFile())) {
            gson.toJson(resourceLists, writer);
        } catch (IOException e) {
            RebaseLogger.log("Could not save resource lists: " + e.getMessage());
        }
    }

    public List<ResourceList> getResourceLists() {
        return new ArrayList<>(resourceLists);
    }

    public void addResourceList(ResourceList list) {
        resourceLists.add(list);
        save();
    }

    public void removeResourceList(ResourceList list) {
        // ResourceList does not override equals, so removal matches only the same instance; the
        // file is rewritten either way.
        resourceLists.remove(list);
        save();
    }
}
