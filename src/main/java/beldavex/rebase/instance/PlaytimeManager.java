/*
 * Keeps a running total of play seconds for each instance and survives restarts by loading the
 * JSON file once at construction and rewriting it after each recorded session. `track` attaches a
 * state listener to an instance. On RUNNING the listener notes the start time; on STOPPED or
 * CRASHED it turns the elapsed time into seconds and passes them to `addSession`, which adds them
 * to the total and saves. `getTotalPlayTime` reads both maps, so it also counts a session that is
 * still open.
 */
package beldavex.rebase.instance;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import beldavex.rebase.util.RebaseLogger;

/**
 * Play time per instance id, in seconds, kept in {@code <root>/playtime.json} as {"<instanceId>": seconds}.
 * A tracked instance adds a session each time it goes from RUNNING to STOPPED or CRASHED.
 */
public class PlaytimeManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final Map<String, Long> totals = new ConcurrentHashMap<>();
    /**
     * Start time in epoch milliseconds of the open session for each instance id; an entry exists
     * only between RUNNING and the next STOPPED or CRASHED.
     */
    private final Map<String, Long> sessionStarts = new ConcurrentHashMap<>();

    public PlaytimeManager(Path rootDir) {
        this.file = rootDir.resolve("playtime.json");
        load();
    }

    /** Stored seconds plus the running session, if any. */
    public long getTotalPlayTime(String instanceId) {
        if (instanceId == null) return 0;
        long total = totals.getOrDefault(instanceId, 0L);
        Long start = sessionStarts.get(instanceId);
        // Integer division drops the partial second, for example start 10,000 ms and now 75,500 ms
        // gives 65 s, and the max keeps a backwards clock from subtracting.
        if (start != null) total += Math.max(0, (System.currentTimeMillis() - start) / 1000);
        return total;
    }

    void track(Instance instance) {
        instance.addStateListener(state -> {
            String id = instance.getInstanceId();
            if (id == null) return;
            if (state == InstanceState.RUNNING) {
                // putIfAbsent keeps the first start time if RUNNING is reported twice, so the
                // session is not shortened.
                sessionStarts.putIfAbsent(id, System.currentTimeMillis());
            } else if (state == InstanceState.STOPPED || state == InstanceState.CRASHED) {
                // Removing the start means a repeated STOPPED or CRASHED finds null and cannot
                // count the same session twice.
                Long start = sessionStarts.remove(id);
                if (start != null) addSession(id, (System.currentTimeMillis() - start) / 1000);
            }
        });
    }

    void addSession(String instanceId, long seconds) {
        // Sessions that truncate to zero seconds (under one second) change nothing and skip the
        // file write.
        if (seconds <= 0) return;
        totals.merge(instanceId, seconds, Long::sum);
        save();
    }

    private void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            Map<String, Long> loaded = GSON.fromJson(Files.readString(file), new TypeToken<Map<String, Long>>() {}.getType());
            if (loaded != null) loaded.forEach((id, seconds) -> {
                // Null ids or values are skipped so the map holds only usable totals.
                if (id != null && seconds != null) totals.put(id, seconds);
            });
        } catch (IOException | RuntimeException e) {
            RebaseLogger.log("Could not load play time: " + e.getMessage());
        }
    }

    /**
     * Synchronized so two sessions ending at once do not write the same temp file at the same
     * time.
     */
    private synchronized void save() {
        try {
            Files.createDirectories(file.getParent());
            // The JSON is written whole to a sibling ".tmp" file and then moved over the real
            // file, so the old file is replaced only after the write has finished.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(totals));
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            RebaseLogger.log("Could not save play time: " + e.getMessage());
        }
    }
}
