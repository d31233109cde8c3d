/*
 * Rewrites a desktop entry file from the user or system application folders so that its action
 * list matches the given categories. updateAll reads the file and strips every Actions= line and
 * every [Desktop Action ...] section. It then appends one numbered action section per
 * TaskbarAction, whose Exec runs the current process's executable with that action's arguments.
 * Categories are merged into one flat list, and nothing happens until setAppId has supplied an id.
 */
package beldavex.rescreen.platform.taskbar.linux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import beldavex.rescreen.platform.taskbar.TaskbarAction;
import beldavex.rescreen.platform.taskbar.TaskbarManager;

/**
 * Linux Desktop Action support.
 * Updates the .desktop file to include desired actions in the taskbar (Dock/Launcher) context menu.
 */
public class LinuxTaskbar implements TaskbarManager.ITaskbarImpl {
    /**
     * Null until setAppId is called; updateAll returns at once while it is null.
     */
    private String appId;

    @Override
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Map.of rejects null values, so a null actions list throws a NullPointerException here
     * instead of clearing the actions.
     */
    @Override
    public void updateCategory(String categoryName, List<TaskbarAction> actions) {
        // Linux actions are top-level items in the .desktop file
        updateAll(java.util.Map.of(categoryName, actions));
    }

    @Override
    public void updateAll(java.util.Map<String, List<TaskbarAction>> categories) {
        if (appId == null) return;
        
        // If no file matches the app id, a file named relaunched.desktop is tried; if neither
        // exists, the method returns.
        Path desktopFile = findDesktopFile(appId);
        if (desktopFile == null) {
            desktopFile = findDesktopFile("relaunched");
        }
        
        if (desktopFile == null) return;

        try {
            List<String> lines = Files.readAllLines(desktopFile);
            List<String> newLines = new ArrayList<>();
            List<String> actionKeys = new ArrayList<>();
            boolean actionsBlock = false;

            // A line starting with [Desktop Action opens a skipped block, and any other section
            // header closes it. So [Desktop Entry] and other groups are kept, while old action
            // sections and every Actions= line are dropped.
            for (String line : lines) {
                if (line.trim().startsWith("Actions=")) continue;
                if (line.trim().startsWith("[Desktop Action")) actionsBlock = true;
                if (line.trim().startsWith("[") && !line.trim().startsWith("[Desktop Action")) actionsBlock = false;
                
                if (actionsBlock) continue;
                newLines.add(line);
            }

            // Clean up trailing empty lines
            while (!newLines.isEmpty() && newLines.getLast().trim().isEmpty()) {
                newLines.removeLast();
            }

            // Flatten all actions from all categories for Linux Desktop integration
            List<TaskbarAction> all = new ArrayList<>();
            // Numbering below follows the map's iteration order over its categories.
            for (List<TaskbarAction> list : categories.values()) {
                all.addAll(list);
            }

            // Keys are positional: three actions give Action0;Action1;Action2, which match the
            // section headers written later.
            for (int i = 0; i < all.size(); i++) {
                String key = "Action" + i;
                actionKeys.add(key);
            }

            if (!actionKeys.isEmpty()) {
                // If the file has several [Desktop Entry] headers, the last one wins. The Actions=
                // line goes at the end of that group, just before the next header or at the end of
                // the file.
                int insertIdx = -1;
                for (int i = 0; i < newLines.size(); i++) {
                    if (newLines.get(i).trim().equals("[Desktop Entry]")) {
                        insertIdx = i;
                    }
                }
                // Without a [Desktop Entry] group, no Actions= key is written, although the action
                // sections still are.
                if (insertIdx != -1) {
                    int endIdx = insertIdx + 1;
                    while (endIdx < newLines.size() && !newLines.get(endIdx).trim().startsWith("[")) {
                        endIdx++;
                    }
                    newLines.add(endIdx, "Actions=" + String.join(";", actionKeys) + ";");
                }
            }

            // Blank line separating the kept content from the new action sections.
            newLines.add("");

            // Uses the running process's command path. If the OS does not report it, the bare name
            // java is used, which toAbsolutePath resolves against the working directory.
            Path exe = ProcessHandle.current().info().command()
                    .map(Paths::get)
                    .orElse(Paths.get("java"));
            String exePath = exe.toAbsolutePath().toString();

            for (int i = 0; i < all.size(); i++) {
                TaskbarAction action = all.get(i);
                newLines.add("[Desktop Action Action" + i + "]");
                newLines.add("Name=" + action.name());
                // Only a path containing a space is quoted; the arguments are appended verbatim.
                newLines.add("Exec=" + quote(exePath) + " " + action.arguments());
                if (action.iconPath() != null) {
                    newLines.add("Icon=" + action.iconPath());
                }
                newLines.add("");
            }

            // Overwrites the file in place. Read and write errors are only printed and never reach
            // the caller.
            Files.write(desktopFile, newLines);
        } catch (IOException e) {
            System.out.println("Failed to update Linux desktop file: " + e.getMessage());
        }
    }

    /**
     * Checks the user folder first, then two system folders. In each it tries the exact filename,
     * then a case-insensitive match among the folder's entries. A missing folder makes Files.list
     * throw, which is ignored. Returns null when no folder has a match.
     */
    private Path findDesktopFile(String name) {
        String[] dirs = {
            System.getProperty("user.home") + "/.local/share/applications",
            "/usr/share/applications",
            "/usr/local/share/applications"
        };
        // An id that already ends in .desktop is used unchanged; any other id gets the suffix
        // added.
        String filename = name.endsWith(".desktop") ? name : name + ".desktop";
        
        for (String dir : dirs) {
            Path p = Paths.get(dir, filename);
            if (Files.exists(p)) return p;
            
            try (var stream = Files.list(Paths.get(dir))) {
                var found = stream
                        .filter(f -> f.getFileName().toString().equalsIgnoreCase(filename))
                        .findFirst()
                        .orElse(null);
                if (found != null) return found;
            } catch (IOException ignored) {}
        }
        return null;
    }

    /**
     * Adds double quotes only when the string contains a space.
     */
    private String quote(String s) {
        if (s.contains(" ")) return "\"" + s + "\"";
        return s;
    }
}
