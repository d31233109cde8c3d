/*
 * Saves and restores the file editor's session: which tabs are open, what unsaved text they hold,
 * which tab is active, and which explorer folders are expanded. On save, each open tab goes to the
 * first workspace whose root contains it, or to a shared global list. Each tab becomes a
 * descriptor holding its path and the details of the file system it came from, and unsaved text
 * goes to a side file named by a UUID derived from that identity. On load, the current workspace's
 * list and the global list are merged, duplicates are dropped, a provider is rebuilt for each
 * descriptor, and files are opened asynchronously before the active tab is chosen. Remote
 * providers are rebuilt from stored host details plus any matching registered remote host, and
 * fall back to a local provider when too little is known.
 */
package beldavex.rebase.ui.screens.editor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.Rebase;
import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.api.unified.adapter.UnifiedFileSystemProvider;
import beldavex.rebase.backend.BackendConfig;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.impl.LocalBackend;
import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.ui.screens.editor.workspace.WorkspaceManager;
import beldavex.rebase.ui.session.TabsPersistenceManager;
import beldavex.rebase.ui.session.TabsPersistenceManager.LoadedState;
import beldavex.rebase.ui.session.TabsPersistenceManager.TabDescriptor;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.TabsManager;

public class EditorStateManager {


    private final FileEditorScreen screen;
    /**
     * Directory for unsaved-content side files, named by the content ids that saveState records in
     * tab descriptors.
     */
    private final Path unsavedDir;

    public EditorStateManager(FileEditorScreen screen) {
        this.screen = screen;
        // The editor data lives beside the instances directory, under data/editor, so it does not
        // depend on any one instance.
        Path configDir = Rebase.get().getInstancesDir().getParent().resolve("data").resolve("editor");
        this.unsavedDir = configDir.resolve("unsaved");
        try {
            Files.createDirectories(unsavedDir);
        } catch (IOException e) {
            // Only logged here, because saveState recreates the directory before each write
            // anyway.
            RebaseLogger.log("Could not create editor session directory: " + e.getMessage());
        }
    }

    public void saveState() {


        WorkspaceManager wm = new WorkspaceManager();
        List<WorkspaceManager.Workspace> allWorkspaces = wm.getWorkspaces();


        Map<String, List<TabsManager.Tab>> perWorkspace = new HashMap<>();
        List<TabsManager.Tab> globalTabs = new ArrayList<>();

        // Maps each open tab to its editor context; entries with a null context are skipped
        // throughout.
        Map<TabsManager.Tab, FileEditorScreen.EditorContext> openTabs = screen.getTabContexts();


        for (Map.Entry<TabsManager.Tab, FileEditorScreen.EditorContext> entry : openTabs.entrySet()) {
            FileEditorScreen.EditorContext c = entry.getValue();
            if (c == null) continue;

            boolean assigned = false;


            // The first matching workspace wins, so a tab inside nested workspace roots is stored
            // only once.
            for (WorkspaceManager.Workspace w : allWorkspaces) {
                if (belongsToWorkspace(c, w)) {
                    String wk = getWorkspaceKeyFor(w);
                    perWorkspace.computeIfAbsent(wk, k -> new ArrayList<>()).add(entry.getKey());
                    assigned = true;
                    break;
                }
            }

            if (!assigned) {
                globalTabs.add(entry.getKey());
            }
        }


        Set<String> allWorkspaceKeys = new java.util.HashSet<>();
        for (WorkspaceManager.Workspace w : allWorkspaces) {
            allWorkspaceKeys.add(getWorkspaceKeyFor(w));
        }

        // Every known workspace gets a save call, even one with no open tabs, which then saves an
        // empty list.
        for (String wk : allWorkspaceKeys) {
            List<TabsManager.Tab> list = perWorkspace.getOrDefault(wk, new ArrayList<>());
            List<TabsPersistenceManager.TabDescriptor> tdList = new ArrayList<>();

            for (TabsManager.Tab tab : list) {
                FileEditorScreen.EditorContext c = screen.getTabContexts().get(tab);
                if (c == null) continue;

                TabsPersistenceManager.TabDescriptor td = new TabsPersistenceManager.TabDescriptor();
                td.path = c.path.toString();
                populateDescriptor(td, c.provider);

                // A name-based UUID keeps the id a single, short file name
                String contentId = UUID.nameUUIDFromBytes(identityKey(td, td.path).getBytes(StandardCharsets.UTF_8)).toString();

                // Only dirty tabs get a side file and the unsaved_content_id extra; clean tabs
                // reopen from disk on load.
                if (c.dirty) {
                    td.extras.put("unsaved_content_id", contentId);

                    try {
                        Path unsavedPath = unsavedDir.resolve(contentId);
                        Files.createDirectories(unsavedDir);
                        String content = c.editor.getText();
                        Files.writeString(unsavedPath, content);
                    } catch (IOException ignored) {
                    }
                }

                tdList.add(td);
            }


            // Stays -1 unless the screen's active tab belongs to this workspace's list, so a
            // workspace only records an active tab it actually holds.
            int activeIdx = -1;
            TabsManager.Tab activeTab = screen.tabs() != null ? screen.tabs().getActiveTab() : null;
            if (activeTab != null) {
                for (int i = 0; i < list.size(); i++) {
                    // Compares by identity, because the tab objects are the same ones taken from
                    // the screen's map.
                    if (list.get(i) == activeTab) {
                        activeIdx = i;
                        break;
                    }
                }
            }

            TabsPersistenceManager.save("editor:" + wk, tdList, activeIdx);
        }


        List<TabsPersistenceManager.TabDescriptor> gList = new ArrayList<>();
        for (TabsManager.Tab tab : globalTabs) {
            FileEditorScreen.EditorContext c = screen.getTabContexts().get(tab);
            if (c == null) continue;

            TabsPersistenceManager.TabDescriptor td = new TabsPersistenceManager.TabDescriptor();
            td.path = c.path.toString();
            populateDescriptor(td, c.provider);

            String contentId = UUID.nameUUIDFromBytes(identityKey(td, td.path).getBytes(StandardCharsets.UTF_8)).toString();

            if (c.dirty) {
                td.extras.put("unsaved_content_id", contentId);
                try {
                    Path unsavedPath = unsavedDir.resolve(contentId);
                    Files.createDirectories(unsavedDir);
                    String content = c.editor.getText();
                    Files.writeString(unsavedPath, content);
                } catch (IOException ignored) {
                }
            }
            gList.add(td);
        }
        // The global list never records an active tab; loadState takes the active index only from
        // the workspace list.
        TabsPersistenceManager.save("editor:" + GLOBAL_KEY, gList, -1);
    }

    public CompletableFuture<Void> loadState() {


        // Only the current workspace's tabs are restored, together with the global ones; tabs
        // saved under other workspaces stay stored but are not opened.
        LoadedState wsState = TabsPersistenceManager.load("editor:" + getWorkspaceKey());


        LoadedState gState = TabsPersistenceManager.load("editor:" + GLOBAL_KEY);

        List<TabDescriptor> allDescriptors = new ArrayList<>();
        allDescriptors.addAll(wsState.tabs());
        allDescriptors.addAll(gState.tabs());

        Set<String> openedPaths = new HashSet<>();
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (TabDescriptor td : allDescriptors) {
            if (td.path == null || td.path.isBlank()) continue;
            Path path = Paths.get(td.path);

            // Drops a repeat of the same path on the same provider identity, such as a tab stored
            // both under the workspace and in the global list; the workspace copy is kept because
            // it comes first.
            if (!openedPaths.add(identityKey(td, path.toString()))) {
                continue;
            }


            FileSystemProvider provider = resolveProvider(td);

            String unsavedContentId = td.extras.get("unsaved_content_id");
            String unsavedContent = null;
            // A missing or unreadable side file leaves unsavedContent null, so the file opens with
            // its contents on disk instead.
            if (unsavedContentId != null) {
                try {
                    Path unsavedPath = unsavedDir.resolve(unsavedContentId);
                    if (Files.exists(unsavedPath)) {
                        unsavedContent = Files.readString(unsavedPath);
                    }
                } catch (IOException ignored) {
                }
            }

            // Each open is asynchronous; the futures are collected so the active tab is chosen
            // only after every file has finished opening.
            futures.add(screen.openFile(path, provider, unsavedContent, false));
        }

        // With nothing to open, the future completes at once and no active tab is selected.
        if (futures.isEmpty()) return CompletableFuture.completedFuture(null);

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRun(() -> ScreenManager.getInstance().execute(() -> {

                    int idx = wsState.activeIndex();
                    // The saved index points into the workspace descriptor list, so the tab is
                    // found again by its path. If that path is no longer open, nothing is
                    // selected; the first tab is chosen only when the saved index is absent or out
                    // of range.
                    if (idx >= 0 && wsState.tabs().size() > idx) {
                        TabDescriptor atd = wsState.tabs().get(idx);
                        if (atd.path != null) {
                            int target = findTabIndexByPath(atd.path);
                            if (target >= 0) screen.setActiveTab(target);
                        }
                    } else if (!screen.tabs().getTabs().isEmpty()) {
                        screen.setActiveTab(0);
                    }
                }));
    }


    /**
     * Storage key for tabs that fit no workspace; saved and loaded as "editor:ws:global".
     */
    private static final String GLOBAL_KEY = "ws:global";

    /**
     * Joins the provider identity fields and the path with "|". Missing values become the text
     * "null", so a local tab at /a/b.txt with no extras gives
     * "local|null|null|null|null|null|null|/a/b.txt". Used both to name the unsaved-content file
     * and to spot duplicates on load.
     */
    private static String identityKey(TabDescriptor td, String path) {
        return td.apiType + "|" + td.apiHost + "|" + td.extras.get("hostId") + "|" + td.extras.get("serverId")
                + "|" + td.extras.get("user") + "|" + td.extras.get("port") + "|" + td.extras.get("instanceId")
                + "|" + path;
    }

    private void populateDescriptor(TabDescriptor td, FileSystemProvider provider) {
        if (td == null || provider == null) return;

        String type = provider.getMetadata("type");
        String host = provider.getMetadata("host");
        String hostId = provider.getMetadata("hostId");
        String user = provider.getMetadata("user");
        String port = provider.getMetadata("port");
        String serverId = provider.getMetadata("serverId");

        // A server id overrides the provider's own type, so resolveProvider later rebuilds it as a
        // BELDAVEX backend.
        if (serverId != null && !serverId.isBlank()) {
            td.apiType = "beldavex";
            td.extras.put("serverId", serverId);
        } else {
            // No type metadata means a local provider; the value is lower-cased so later
            // comparisons match regardless of the case the provider used.
            td.apiType = (type == null) ? "local" : type.toLowerCase(Locale.ROOT);
        }

        if (host != null) td.apiHost = host;
        if (hostId != null) td.extras.put("hostId", hostId);
        if (user != null) td.extras.put("user", user);
        if (port != null) td.extras.put("port", port);

        // Records the instance id only for unified providers, so resolveUnifiedProvider can find
        // the instance when no instance context is open.
        if ("UNIFIED".equalsIgnoreCase(type) && screen.getInstanceContext() != null) {
            td.extras.put("instanceId", screen.getInstanceContext().getInstanceId());
        }
    }

    /**
     * Rebuilds a file system from a saved descriptor; any type it does not recognise, and a
     * unified type whose instance cannot be found, end with a local provider.
     */
    private FileSystemProvider resolveProvider(TabDescriptor td) {
        if (td == null) return createLocalProvider();

        String serverId = td.extras.get("serverId");

        String type = (td.apiType == null) ? "local" : td.apiType.toLowerCase(Locale.ROOT);

        // Mirrors populateDescriptor: any non-blank server id forces the BELDAVEX path whatever
        // apiType says.
        if (serverId != null && !serverId.isBlank()) {
            type = "beldavex";
        }

        if ("beldavex".equalsIgnoreCase(type)) {
            return createRemoteProvider("BELDAVEX", td, serverId);
        }

        if ("ssh".equalsIgnoreCase(type) || "remote".equalsIgnoreCase(type)) {
            return createRemoteProvider("SSH", td, null);
        }

        if ("unified".equalsIgnoreCase(type)) {
            FileSystemProvider unified = resolveUnifiedProvider(td);
            if (unified != null) return unified;
        }

        return createLocalProvider();
    }

    private FileSystemProvider resolveUnifiedProvider(TabDescriptor td) {
        // The screen's current instance wins over the stored instance id; the id is used only when
        // no instance context is open.
        Instance instance = screen.getInstanceContext();
        if (instance == null) {
            String instanceId = td.extras.get("instanceId");
            if (instanceId != null && !instanceId.isBlank()) {
                instance = InstanceManager.getInstance().getInstanceById(instanceId);
            }
        }
        if (instance != null) {
            return new UnifiedFileSystemProvider(InstanceApi.of(instance).files());
        }
        // Null tells resolveProvider to fall through to the local provider.
        return null;
    }

    private FileSystemProvider createRemoteProvider(String backendType, TabDescriptor td, String serverId) {
        Map<String, String> creds = buildCredentials(td);
        // BELDAVEX needs a server id; without one the tab reopens as a local file.
        if ("BELDAVEX".equalsIgnoreCase(backendType) && (serverId == null || serverId.isBlank())) {
            return createLocalProvider();
        }
        String host = creds.get("host");
        String hostId = creds.get("hostId");
        String user = creds.get("user");
        // A usable target needs either a host id, or both a host and a user; otherwise the local
        // provider is used.
        if ((hostId == null || hostId.isBlank()) && (host == null || host.isBlank() || user == null || user.isBlank())) {
            return createLocalProvider();
        }

        if (serverId != null && !serverId.isBlank()) {
            creds.put("identifier", serverId);
        }

        BackendConfig config = new BackendConfig(backendType, creds);
        // A temporary instance with root "/" exists only to carry the config so its backend and
        // file system can be obtained.
        Instance dummy = new Instance(backendType + " Host", "", "/");
        dummy.setBackendConfig(config);

        ServerBackend backend = dummy.getBackend();
        if (backend == null) {
            return createLocalProvider();
        }

        return backend.getFileSystem();
    }

    /**
     * The descriptor's own values come first; a matching registered remote host then fills only
     * the keys still missing, through putIfAbsent. For example, a stored port of 2222 is kept even
     * when the host lists 22.
     */
    private Map<String, String> buildCredentials(TabDescriptor td) {
        Map<String, String> creds = new HashMap<>();
        if (td.apiHost != null && !td.apiHost.isBlank()) {
            creds.put("host", td.apiHost);
        }

        String hostId = td.extras.get("hostId");
        String user = td.extras.get("user");
        String port = td.extras.get("port");

        if (hostId != null && !hostId.isBlank()) creds.put("hostId", hostId);
        if (user != null && !user.isBlank()) creds.put("user", user);
        if (port != null && !port.isBlank()) creds.put("port", port);

        RemoteHost resolved = findRemoteHost(hostId, td.apiHost, user);
        if (resolved != null) {
            if (resolved.hostId != null) {
                creds.putIfAbsent("hostId", resolved.hostId);
            }
            if (resolved.getIp() != null) {
                creds.putIfAbsent("host", resolved.getIp());
            }
            if (resolved.getUser() != null) {
                creds.putIfAbsent("user", resolved.getUser());
            }
            // Unlike the other fields, the port is added whenever the descriptor had none, with no
            // null check, since getPort's value is turned into text.
            creds.putIfAbsent("port", String.valueOf(resolved.getPort()));
            String pass = resolved.getPassword();
            if (pass != null && !pass.isBlank()) {
                creds.putIfAbsent("password", pass);
            }
            creds.putIfAbsent("authMode", resolved.getAuthMode());
            if (resolved.getKeyPath() != null && !resolved.getKeyPath().isBlank()) {
                creds.putIfAbsent("keyPath", resolved.getKeyPath());
            }
            String keyPassphrase = resolved.getKeyPassphrase();
            if (keyPassphrase != null && !keyPassphrase.isBlank()) {
                creds.putIfAbsent("keyPassphrase", keyPassphrase);
            }
        }
        return creds;
    }

    // Lookup order: host id, then host + user, then host alone.
    private RemoteHost findRemoteHost(String hostId, String host, String user) {
        // Within each pass the first host in list order wins. Any exception from the host registry
        // is dropped and gives null, which means no extra credentials.
        try {
            for (RemoteHost h : InstanceManager.getInstance().getRemoteHosts()) {
                if (hostId != null && hostId.equals(h.hostId)) {
                    return h;
                }
            }
            if (host != null && user != null) {
                for (RemoteHost h : InstanceManager.getInstance().getRemoteHosts()) {
                    if (host.equals(h.getIp()) && user.equals(h.getUser())) {
                        return h;
                    }
                }
            }
            if (host != null) {
                for (RemoteHost h : InstanceManager.getInstance().getRemoteHosts()) {
                    if (host.equals(h.getIp())) {
                        return h;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private FileSystemProvider createLocalProvider() {
        // A LOCAL config with no settings is enough to get a local file system.
        return new LocalBackend(new BackendConfig("LOCAL", new HashMap<>()), null).getFileSystem();
    }

    /**
     * Stores the expanded explorer folders as descriptors under the current workspace key with an
     * ":explorer" suffix; only the path is read back, but the API type and host are kept too.
     */
    public void saveExplorerState(List<Path> expanded) {
        String wk = getWorkspaceKey();
        List<TabDescriptor> tdList = new ArrayList<>();

        String apiType = "local";
        String apiHost = null;

        screen.getActiveWorkspaceEntry();

        // Type and host come from the open instance's backend; with no instance or no backend,
        // every entry is marked local.
        if (screen.getInstanceContext() != null && screen.getInstanceContext().getBackend() != null) {
            apiType = screen.getInstanceContext().getBackend().getFileSystem().getMetadata("type");
            if (apiType == null) apiType = "local";
            apiHost = screen.getInstanceContext().getBackend().getFileSystem().getMetadata("host");
        }

        for (Path p : expanded) {
            TabDescriptor td = new TabDescriptor();
            // Paths are stored with forward slashes so the saved form looks the same on every
            // platform.
            td.path = normalize(p);
            td.apiType = apiType;
            if (apiHost != null) td.apiHost = apiHost;
            tdList.add(td);
        }
        TabsPersistenceManager.save("editor:" + wk + ":explorer", tdList, -1);
    }

    /**
     * Reads the list written by saveExplorerState and skips blank paths; the active index is
     * ignored.
     */
    public List<Path> loadExplorerState() {
        String wk = getWorkspaceKey();
        beldavex.rebase.ui.session.TabsPersistenceManager.LoadedState state =
                beldavex.rebase.ui.session.TabsPersistenceManager.load("editor:" + wk + ":explorer");
        List<Path> paths = new ArrayList<>();
        for (beldavex.rebase.ui.session.TabsPersistenceManager.TabDescriptor td : state.tabs()) {
            if (td.path != null && !td.path.isBlank()) {
                paths.add(java.nio.file.Paths.get(td.path));
            }
        }
        return paths;
    }

    /**
     * Expects the tab's provider to be non-null. A tab counts as remote when its provider reports
     * a type other than LOCAL; remote tabs match only remote workspaces on the same host, and
     * local tabs only local ones.
     */
    private boolean belongsToWorkspace(FileEditorScreen.EditorContext c, WorkspaceManager.Workspace w) {
        if (w == null || w.getPath() == null) return false;


        boolean isTabRemote = c.provider.getMetadata("type") != null && !"LOCAL".equalsIgnoreCase(c.provider.getMetadata("type"));
        boolean wsRemote = w.remote;

        if (wsRemote) {
            if (!isTabRemote) return false;

            String tabHost = c.provider.getMetadata("host");
            if (tabHost == null || w.remoteHost == null || !Objects.equals(tabHost, w.remoteHost)) return false;
        } else {
            if (isTabRemote) return false;
        }


        String rootStr = normalize(w.getPath()).toLowerCase(Locale.ROOT);
        String pathStr = normalize(c.path).toLowerCase(Locale.ROOT);

        // The trailing slash stops a root such as /srv/app from matching /srv/application/x; the
        // root itself still matches through the equality check on the root without its slash.
        if (!rootStr.endsWith("/")) rootStr += "/";


        return pathStr.equals(rootStr.substring(0, rootStr.length() - 1))
                || pathStr.startsWith(rootStr);
    }

    /**
     * Exact string match against each open tab's path, in tab order; -1 means no open tab has that
     * path.
     */
    private int findTabIndexByPath(String path) {
        List<TabsManager.Tab> tabs = screen.tabs().getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            FileEditorScreen.EditorContext ctx = screen.getTabContexts().get(tabs.get(i));
            if (ctx != null && Objects.equals(ctx.path.toString(), path))
                return i;
        }
        return -1;
    }

    private String normalize(Path p) {
        // Only backslashes are changed; the path is not resolved or made absolute.
        return p.toString().replace('\\', '/');
    }

    private void clearPrefixDummy(String prefix) {
    }

    private String getWorkspaceKey() {
        return screen.getWorkspaceKeyForPersistence();
    }

    /**
     * Workspaces with an id get "ws:<id>"; ones without an id are keyed by their root path, and a
     * null workspace or root gives "ws:path:universal".
     */
    private String getWorkspaceKeyFor(WorkspaceManager.Workspace w) {
        if (w == null || w.id == null) {
            Path root = w != null ? w.getPath() : null;
            String rootStr = root != null ? root.toString() : "universal";
            return "ws:path:" + rootStr;
        }
        return "ws:" + w.id;
    }
}
