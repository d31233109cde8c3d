/*
 * Keeps the editor's workspaces and the id of the active one, stored as one JSON file under
 * data/editor beside the instances directory. The constructor loads the file, then ensureDefaults
 * cleans up ids, names and paths, fixes the active id and adds a "Universal" workspace when none
 * remain. Each change rewrites the whole file through save, unless loading hit an I/O error; after
 * that, nothing is written for the session.
 */
package beldavex.rebase.ui.screens.editor.workspace;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import beldavex.rebase.Rebase;
import beldavex.rebase.util.RebaseLogger;

public class WorkspaceManager {
    private final Path configDir;
    private final Path file;
    private final Gson gson = new Gson();
    private State state;
    /**
     * Set only when reading throws IOException; while true, save returns at once.
     */
    private boolean unreadable;

    public static class Workspace {
        public String id;
        public String name;
        public String path;
        public boolean remote;
        public String remoteHost;
        public boolean showExplorer;
        public List<String> expandedPaths;

        /**
         * Returns null for a blank path, as Universal stores. Remote paths come back as written.
         * Local ones are resolved against the working directory.
         */
        public Path getPath() {
            if (path == null || path.isBlank()) return null;
            return remote ? Paths.get(path) : Paths.get(path).toAbsolutePath().normalize();
        }
    }

    private static class State {
        List<Workspace> workspaces = new ArrayList<>();
        /**
         * May be null or name a removed entry after loading; ensureDefaults repairs it.
         */
        String active;
    }

    /**
     * load must set state before ensureDefaults can sanitize it.
     */
    public WorkspaceManager() {
        configDir = Rebase.get().getInstancesDir().getParent().resolve("data").resolve("editor");
        file = configDir.resolve("workspaces.json");
        load();
        ensureDefaults();
    }

    /**
     * Each repair step saves on its own. A stale active id, such as a deleted workspace's, passes
     * the null check but fails getActiveWorkspace, so it falls back to the first entry.
     */
    public void ensureDefaults() {
        sanitizeState();
        if (state.workspaces.isEmpty()) {
            Workspace uni = new Workspace();
            uni.id = "universal";
            uni.name = "Universal";
            uni.path = "";
            uni.remote = false;
            uni.remoteHost = null;
            uni.showExplorer = false;
            uni.expandedPaths = new ArrayList<>();
            state.workspaces.add(uni);
            state.active = uni.id;
            save();
        }
        if (state.active == null) {
            state.active = state.workspaces.getFirst().id;
            save();
        }
        if (getActiveWorkspace() == null) {
            state.active = state.workspaces.getFirst().id;
            save();
        }
    }

    /**
     * Only the list is copied; the Workspace objects are the live ones, and edits to them reach
     * the file only when something later calls save.
     */
    public List<Workspace> getWorkspaces() {
        return new ArrayList<>(state.workspaces);
    }

    public Workspace getActiveWorkspace() {
        if (state.active == null) return null;
        for (Workspace w : state.workspaces) if (Objects.equals(w.id, state.active)) return w;
        return null;
    }

    /**
     * An unknown id is ignored and nothing is saved.
     */
    public void setActiveWorkspace(String id) {
        for (Workspace w : state.workspaces)
            if (Objects.equals(w.id, id)) {
                state.active = id;
                save();
                return;
            }
    }

    public Workspace findByName(String name) {
        for (Workspace w : state.workspaces)
            if (Objects.equals(w.name, name)) return w;
        return null;
    }

    public Workspace findById(String id) {
        for (Workspace w : state.workspaces)
            if (Objects.equals(w.id, id)) return w;
        return null;
    }

    /**
     * A blank argument normalizes to "" and so matches a workspace with an empty path, such as
     * Universal.
     */
    public Workspace findByPath(String pathStr) {
        String normalized = normalizePath(pathStr, false);
        if (normalized == null) {
            return null;
        }
        for (Workspace w : state.workspaces) {
            if (Objects.equals(normalizePath(w.path, w.remote), normalized)) {
                return w;
            }
        }
        return null;
    }

    /**
     * A null or blank name becomes "Workspace", and a taken name gets a numeric suffix.
     */
    public Workspace addLocalWorkspace(String name, String path, boolean showExplorer) {
        Workspace w = new Workspace();
        w.id = UUID.randomUUID().toString();
        w.name = uniqueName(name != null && !name.isBlank() ? name : "Workspace", null);
        w.path = normalizePath(path, false);
        w.remote = false;
        w.remoteHost = null;
        w.showExplorer = showExplorer;
        w.expandedPaths = new ArrayList<>();
        state.workspaces.add(w);
        save();
        return w;
    }

    /**
     * An unknown id leaves state untouched. Passing the workspace's own id keeps its name from
     * clashing with itself. If another workspace is renamed "Docs" while "Docs" and "Docs 2"
     * exist, it becomes "Docs 3".
     */
    public void updateWorkspace(Workspace w) {
        for (int i = 0; i < state.workspaces.size(); i++)
            if (Objects.equals(state.workspaces.get(i).id, w.id)) {
                w.name = uniqueName(w.name != null && !w.name.isBlank() ? w.name : "Workspace", w.id);
                w.path = normalizePath(w.path, w.remote);
                if (w.expandedPaths == null) w.expandedPaths = new ArrayList<>();
                state.workspaces.set(i, w);
                save();
                return;
            }
    }

    /**
     * The id "universal" is refused in any letter case. If removal empties the list,
     * ensureDefaults puts Universal back, so getFirst below has an entry.
     */
    public void removeWorkspace(String id) {
        if ("universal".equalsIgnoreCase(id)) {
            return;
        }
        state.workspaces.removeIf(w -> Objects.equals(w.id, id));
        if (state.workspaces.isEmpty()) {
            ensureDefaults();
        }
        if (state.active == null || state.workspaces.stream().noneMatch(w -> Objects.equals(w.id, state.active))) {
            state.active = state.workspaces.getFirst().id;
        }
        save();
    }

    /**
     * A missing or blank file starts an empty state and writes it at once. A JSON literal null or
     * a missing array becomes empty values.
     */
    private void load() {
        try {
            Files.createDirectories(configDir);
            if (!Files.exists(file)) {
                state = new State();
                save();
                return;
            }
            String json = Files.readString(file);
            if (json == null || json.isBlank()) {
                state = new State();
                save();
                return;
            }
            Type t = new TypeToken<State>() {
            }.getType();
            State s = gson.fromJson(json, t);
            if (s == null) s = new State();
            if (s.workspaces == null) s.workspaces = new ArrayList<>();
            state = s;
        } catch (IOException | JsonParseException e) {
            state = new State();
            // A JsonParseException leaves the flag false, so the new state is later written over
            // the file.
            unreadable = e instanceof IOException;
            RebaseLogger.log("Failed to load workspaces: " + e.getMessage());
        }
    }

    /**
     * A write failure is only logged, so memory and file can then differ.
     */
    private void save() {
        // A file that could not be read keeps the user's workspaces: the defaults do not overwrite it
        if (unreadable) return;
        try {
            Files.createDirectories(configDir);
            String json = gson.toJson(state);
            Files.writeString(file, json);
        } catch (IOException e) {
            RebaseLogger.log("Failed to save workspaces: " + e.getMessage());
        }
    }

    /**
     * Null entries are dropped. A missing, blank or repeated id gets a new UUID. The file is
     * rewritten only if something changed.
     */
    private void sanitizeState() {
        if (state == null) {
            state = new State();
        }
        if (state.workspaces == null) {
            state.workspaces = new ArrayList<>();
        }

        Set<String> ids = new HashSet<>();
        List<Workspace> sanitized = new ArrayList<>();
        boolean changed = false;

        for (Workspace workspace : state.workspaces) {
            if (workspace == null) {
                changed = true;
                continue;
            }

            if (workspace.id == null || workspace.id.isBlank() || ids.contains(workspace.id)) {
                workspace.id = UUID.randomUUID().toString();
                changed = true;
            }
            ids.add(workspace.id);

            // Names are checked only against entries already kept, so of two "Notes" the later
            // becomes "Notes 2".
            String normalizedName = uniqueName(
                    workspace.name != null && !workspace.name.isBlank() ? workspace.name : "Workspace",
                    workspace.id,
                    sanitized
            );
            if (!Objects.equals(workspace.name, normalizedName)) {
                workspace.name = normalizedName;
                changed = true;
            }

            String normalizedPath = normalizePath(workspace.path, workspace.remote);
            if (!Objects.equals(workspace.path, normalizedPath)) {
                workspace.path = normalizedPath;
                changed = true;
            }

            if (workspace.expandedPaths == null) {
                workspace.expandedPaths = new ArrayList<>();
                changed = true;
            }

            sanitized.add(workspace);
        }

        if (sanitized.size() != state.workspaces.size()) {
            changed = true;
        }
        state.workspaces = sanitized;

        if (changed) {
            save();
        }
    }

    private String uniqueName(String requested, String id) {
        return uniqueName(requested, id, state.workspaces);
    }

    /**
     * Tries the trimmed base, then " 2", " 3" and so on, ignoring the entry with the given id; the
     * list is finite, so the loop ends.
     */
    private String uniqueName(String requested, String id, List<Workspace> workspaces) {
        String base = requested != null && !requested.isBlank() ? requested.trim() : "Workspace";
        String candidate = base;
        int suffix = 2;
        while (true) {
            boolean exists = false;
            for (Workspace workspace : workspaces) {
                if (!Objects.equals(workspace.id, id) && Objects.equals(workspace.name, candidate)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                return candidate;
            }
            candidate = base + " " + suffix++;
        }
    }

    /**
     * Blank input becomes "", so a cleaned path is never null. A local "a/../b" becomes the
     * working directory joined with "b". An invalid path string falls back to its trimmed text.
     */
    private String normalizePath(String path, boolean remote) {
        if (path == null || path.isBlank()) {
            return "";
        }
        if (remote) {
            return path.trim();
        }
        try {
            return Paths.get(path).toAbsolutePath().normalize().toString();
        } catch (RuntimeException ignored) {
            return path.trim();
        }
    }
}
