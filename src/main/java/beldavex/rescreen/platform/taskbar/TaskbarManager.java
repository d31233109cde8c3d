/*
 * Holds the single shared instance, which picks one platform backend from the os.name property
 * when first requested and forwards calls to it. Callers set the application id, then push named
 * lists of actions. Each update stores or drops one list in a concurrent map and resends the whole
 * map, so the backend sees every category at once.
 */
package beldavex.rescreen.platform.taskbar;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import beldavex.rescreen.platform.taskbar.linux.LinuxTaskbar;
import beldavex.rescreen.platform.taskbar.windows.WindowsTaskbar;

public class TaskbarManager {
    private static TaskbarManager instance;
    private final ITaskbarImpl impl;
    private final Map<String, List<TaskbarAction>> categories = new ConcurrentHashMap<>();

    private TaskbarManager() {
        // Matching is by substring on the lowercased name, so any name containing win picks the
        // Windows backend. A name with neither win nor linux gets the do-nothing backend.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            impl = new WindowsTaskbar();
        } else if (os.contains("linux")) {
            impl = new LinuxTaskbar();
        } else {
            impl = new NoOpTaskbar();
        }
    }

    public static TaskbarManager getInstance() {
        if (instance == null) {
            instance = new TaskbarManager();
        }
        return instance;
    }

    public void setAppId(String appId) {
        impl.setAppId(appId);
    }

    /**
     * A null list removes the category; any other list replaces whatever was stored under that
     * name. ConcurrentHashMap rejects a null categoryName with a NullPointerException on both
     * paths.
     */
    public void updateRecent(String categoryName, List<TaskbarAction> actions) {
        if (actions == null) {
            categories.remove(categoryName);
        } else {
            categories.put(categoryName, actions);
        }
        impl.updateAll(categories);
    }

    /**
     * Contract each platform backend implements; this manager calls only setAppId and updateAll.
     */
    public interface ITaskbarImpl {
        void setAppId(String appId);

        void updateCategory(String categoryName, List<TaskbarAction> actions);

        void updateAll(Map<String, List<TaskbarAction>> categories);
    }

    /**
     * Backend for other systems: it accepts every call and does nothing.
     */
    private static class NoOpTaskbar implements ITaskbarImpl {
        @Override
        public void setAppId(String appId) {
        }

        @Override
        public void updateCategory(String categoryName, List<TaskbarAction> actions) {
        }

        @Override
        public void updateAll(Map<String, List<TaskbarAction>> categories) {
        }
    }
}
