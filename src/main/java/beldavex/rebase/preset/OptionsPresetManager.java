/*
 * Keeps an in-memory list of options presets that is backed by options_presets.json in the given
 * launcher directory. The constructor loads the file once. After that, each add or remove rewrites
 * the whole file through save. getPresets returns a snapshot copy, so callers change the stored
 * list only through addPreset and removePreset.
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

public class OptionsPresetManager {
    private final Path presetsFile;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A copy-on-write list lets getPresets copy it and save iterate it while another thread adds
     * or removes.
     */
    private final List<OptionsPreset> presets = new CopyOnWriteArrayList<>();

    public OptionsPresetManager(Path launcherDir) {
        this.presetsFile = launcherDir.resolve("options_presets.json");
        load();
    }

    private void load() {
        if (Files.exists(presetsFile)) {
            try (FileReader reader = new FileReader(presetsFile.toFile())) {
                Type type = new TypeToken<ArrayList<OptionsPreset>>(){}.getType();
                // Gson returns null for an empty document, which the null check below covers.
                List<OptionsPreset> loadedPresets = gson.fromJson(reader, type);
                if (loadedPresets != null) {
                    presets.addAll(loadedPresets);
                }
            } catch (IOException | JsonSyntaxException e) {
                RebaseLogger.log("Could not load options presets: " + e.getMessage());
            }
        }
    }

    /**
     * Synchronized so that two saves never write the file at once; each call truncates the file
     * and writes the full list.
     */
    public synchronized void save() {
        try (FileWriter writer = new FileWriter(presetsFile.toFile())) {
            gson.toJson(presets, writer);
        } catch (IOException e) {
            RebaseLogger.log("Could not save options presets: " + e.getMessage());
        }
    }

    public List<OptionsPreset> getPresets() {
        return new ArrayList<>(presets);
    }

    public void addPreset(OptionsPreset preset) {
        presets.add(preset);
        save();
    }

    public void removePreset(OptionsPreset preset) {
        // OptionsPreset does not override equals, so only the very same instance is removed; an
        // unmatched preset still triggers a save.
        presets.remove(preset);
        save();
    }
}
