/*
 * Runs a tabbed code editor over one workspace whose files come from a local, instance or
 * SSH-backed FileSystemProvider. Each tab maps to an EditorContext in tabContexts, which holds its
 * path, provider, editor widget, completion controller, saved-content hash and status-bar widgets;
 * saving, LSP binding, workspace-edit application and status refreshes all look tabs up in that
 * map. init builds the header, explorer and tabs, loads persisted state, and only then opens
 * queued and initial files on the UI thread. LSP results and server requests (through
 * EditorClientBridge) come back off-thread and are marshalled onto the UI thread with
 * ScreenManager.execute before they touch widgets. Switching workspace replaces the whole screen
 * with a fresh instance.
 */
package beldavex.rebase.ui.screens.editor;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.lsp4j.ApplyWorkspaceEditResponse;
import org.eclipse.lsp4j.CreateFile;
import org.eclipse.lsp4j.DeleteFile;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.RenameFile;
import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.ShowDocumentResult;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

import beldavex.rebase.Rebase;
import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.api.unified.adapter.UnifiedFileSystemProvider;
import beldavex.rebase.backend.BackendConfig;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.impl.LocalBackend;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.ui.screens.editor.completion.CodeCompletionController;
import beldavex.rebase.ui.screens.editor.lsp.LspDiagnosticEntry;
import beldavex.rebase.ui.screens.editor.lsp.LspManager;
import beldavex.rebase.ui.screens.editor.lsp.LspProvisioner;
import beldavex.rebase.ui.screens.editor.lsp.LspSession;
import beldavex.rebase.ui.screens.editor.workspace.WorkspaceManager;
import beldavex.rebase.ui.widgets.editor.CodeEditorWidget;
import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rescreen.Main;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.desktop.DesktopWindowBehaviorProvider;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.SidePanel;
import beldavex.rescreen.ui.rescreen.StatusBarBuilder;
import beldavex.rescreen.ui.rescreen.TabStatusContext;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.rescreen.layout.FillLayout;
import beldavex.rescreen.ui.screens.DesktopWindowsOverlay;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.ContextMenuWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.Notification;

/**
 * Acts as a desktop-window provider so that, in desktop mode, opening a second editor merges into
 * an existing editor window instead of creating another one.
 */
public class FileEditorScreen extends ReScreen implements DesktopWindowBehaviorProvider {

    /**
     * Shared by every editor screen because it is static. It is read each time
     * bindEditorDecorations runs, so a binder set later only affects editors bound after that
     * point. While it is null, no decorations are bound.
     */
    private static Consumer<EditorDecorationBinding> editorDecorationBinder;
    /**
     * Extra bottom space taken out of each tab container's height in createFileTab so the editor
     * does not overlap the status bar.
     */
    private static final int STATUS_PAD = 15;

    /**
     * closeScreen returns to this screen when not in a desktop window. switchWorkspaceById passes
     * it on to the replacement screen, so the chain of parents stays the same across workspace
     * switches.
     */
    private final Screen parent;
    /**
     * When set, file access, completion context and decoration bindings all go through this
     * instance's unified file API instead of a local backend.
     */
    private final Instance instanceContext; // nullable
    /**
     * Keyed by tab object identity. When a tab is closed its entry is removed, and the screen
     * closes itself once the map becomes empty.
     */
    private final Map<TabsManager.Tab, EditorContext> tabContexts = new HashMap<>();
    private WorkspaceTreeExplorer treeExplorer;
    private CompactWorkspaceBrowserWidget workspaceBrowser;
    /**
     * Id of the workspace currently loaded into the tree explorer. bindExplorerWorkspace compares
     * against it so that a non-forced call for the same workspace does nothing.
     */
    private String boundExplorerWorkspaceId;

    /**
     * For local providers it is made absolute and normalized in the constructor. Remote roots are
     * kept exactly as given.
     */
    private final Path workspaceRoot; // nullable
    /**
     * Used for the initial file, and as the fallback in resolveProviderForPath for paths outside
     * the active workspace root. It is also reused for a remote workspace whose host entry cannot
     * be found but whose host matches this provider.
     */
    private final FileSystemProvider workspaceProvider; // provider used for workspaceRoot
    /**
     * Consumed once, after saved state has loaded in init, or handed to an existing editor by
     * mergeIntoExistingDesktopWindow.
     */
    private final Path initialOpenFile; // optional file to open on start

    private final Path configDir;

    /**
     * One manager per screen, built from configDir. It is closed in removed() after every tab's
     * document has been closed.
     */
    private final LspManager lspManager;
    /**
     * Stays null until init runs, which is why closeScreen, removed and switchWorkspaceById check
     * it before saving.
     */
    private EditorStateManager stateManager;

    private WorkspaceManager workspaceManager;
    /**
     * Drives the explorer binding, where untitled files are placed, getWorkspaceRoot and the
     * provider chosen for explorer opens. It can be null when no workspace is active.
     */
    private WorkspaceManager.Workspace activeWorkspace;
    /**
     * Holds files requested through requestOpenFile before the tabs manager exists. They are
     * drained once, after state load in init.
     */
    private final List<PendingOpen> pendingOpens = new ArrayList<>();

    /**
     * A single search mode shared by the header and every tab container, so one query box controls
     * whichever editor is active.
     */
    private final ReScreen.SearchMode editorSearchMode = new ReScreen.SearchMode(false);
    /**
     * Used as a stack. openDefinitionTarget pushes the pre-jump cursor position to the end, and
     * navigateBack pops from the same end.
     */
    private final Deque<NavigationPoint> navigationHistory = new ArrayDeque<>();
    /**
     * One bridge instance is attached to every session bound by bindLsp. It routes
     * server-initiated edits and show-document requests back into this screen.
     */
    private final LspSession.ClientBridge lspClientBridge = new EditorClientBridge();

    @Override
    public String getDesktopAppId() {
        return "file-editor";
    }

    @Override
    public String getDesktopAppTitle() {
        return "File Editor";
    }

    @Override
    public String getDesktopAppIconPath() {
        return "edit.png";
    }

    // Constructor without an initial file
    public FileEditorScreen(Screen parent, Instance instanceContext, Path workspaceRoot, Path configDir) {
        // Chooses the provider before delegating: with an instance, the instance's unified file
        // API; without one, a fresh local backend with an empty config. No initial file is opened.
        this(parent, instanceContext,
                instanceContext != null ? new UnifiedFileSystemProvider(InstanceApi.of(instanceContext).files()) :
                        new LocalBackend(new BackendConfig("LOCAL", new HashMap<>()), null).getFileSystem(),
                workspaceRoot, null, configDir);
    }

    // Constructor with initial file to open
    public FileEditorScreen(Screen parent, Instance instanceContext, Path workspaceRoot, Path initialFileToOpen, Path configDir) {
        // Chooses the provider the same way as the constructor without a file, but also forwards
        // the file to open once state has loaded.
        this(parent, instanceContext,
                instanceContext != null ? new UnifiedFileSystemProvider(InstanceApi.of(instanceContext).files()) :
                        new LocalBackend(new BackendConfig("LOCAL", new HashMap<>()), null).getFileSystem(),
                workspaceRoot, initialFileToOpen, configDir);
    }

    @Override
    public void init() {
        // Setup order matters here. The workspace must be resolved before the dropdown is built,
        // because the dropdown reads activeWorkspace. The state manager must exist before the
        // tabs, because tab callbacks save state. The tabs must exist before saved state is loaded
        // and files are opened.
        super.init();

        Main.setTitle(Rebase.get().getName() + " | Editing");

        // Workspaces
        workspaceManager = new WorkspaceManager();
        // May create and activate a new local workspace for workspaceRoot when no saved workspace
        // has that path.
        activeWorkspace = resolveActiveWorkspace();

        // Initialize state manager
        stateManager = new EditorStateManager(this);

        // Header
        DropDownWidget<String> workspaceDropdown = buildWorkspaceDropdown();

        header().reset();
        header().addLeft(workspaceDropdown);
        header().addLeft(new SquareButtonWidget.Builder()
                .imagePath("edit.png")
                .hint("Manage Workspaces")
                .onClick(this::openWorkspaceManager)
                .build());
        // The close button appears only outside desktop mode. In desktop mode, closeScreen hands
        // closing to the window overlay instead.
        if (!Config.desktopMode) {
            header().addRight("close.png", this::closeScreen, "");
        }
        header().addRight("panel.png", this::toggleExplorer, "Toggle Explorer");
        header().addLeft("save.png", this::saveActive, "Save");
        header().addLeft("newFile.png", this::createUntitled, "New File");
        // Installs the text-change and enter handlers on editorSearchMode before the header
        // receives that mode.
        setupEditorSearch();
        header().setSearchMode(editorSearchMode, true);
        header().build();

        // Status bar, refreshed per active tab
        statusBar().size(14).build();

        // Explorer
        boolean showExplorer = activeWorkspace != null && activeWorkspace.showExplorer && activeWorkspace.getPath() != null;
        // The browser is always built, even when hidden, so toggleExplorer can show it later.
        // treeExplorer is taken from it so init can expand the initial file's folder.
        workspaceBrowser = new CompactWorkspaceBrowserWidget(this, "editorExplorer", 60, 20, 200, 150, 120, 10, this::onExplorerOpenFile, true, SidePanel.Anchor.RIGHT);
        treeExplorer = workspaceBrowser.treeExplorer();
        if (showExplorer) {
            workspaceBrowser.show();
            // Forced so the tree is loaded from the active workspace no matter what
            // boundExplorerWorkspaceId holds.
            bindExplorerWorkspace(true);
        } else {
            workspaceBrowser.hide();
        }

        // Tabs
        tabs().builder()
                .position(5, 36)
                .size(width - 10, 18)
                .allowAdd(false)
                .allowClose(true)
                .allowReorder(true)
                .allowRename(true)
                .onTabSelected(this::onTabSelected)
                .onTabClosed(this::onTabClosed)
                .onTabRenamed(this::onTabRenamed)
                .onTabsReordered(this::onTabsReordered)
                .build();

        // Load saved state, then open queued and initial files
        stateManager.loadState().thenRun(() -> ScreenManager.getInstance().execute(() -> {
            // Runs after loadState completes, on the UI thread. The queue is copied and cleared
            // first, so each queued file is opened exactly once by this pass. Files that are
            // already open, for example restored by the state manager, are only switched to by
            // openFile.
            if (!pendingOpens.isEmpty()) {
                List<PendingOpen> toOpen = new ArrayList<>(pendingOpens);
                pendingOpens.clear();
                for (PendingOpen po : toOpen) {
                    openFile(po.path, po.provider, null, true);
                }
            }
            // The initial file is read through the constructor's provider, not the active
            // workspace's. Its parent folder is expanded in the tree first so it is visible there.
            if (initialOpenFile != null) {
                Path parentDir = initialOpenFile.getParent();
                if (treeExplorer != null && parentDir != null) {
                    treeExplorer.expandToPath(parentDir);
                }
                openFile(initialOpenFile, workspaceProvider, null, true);
            }
            // Once every open has been issued, completion is enabled only for whichever tab is
            // active, and its status bar is rebuilt.
            updateCompletionEnabledForActive();
            updateActiveStatusBar();
        }));
    }

    private void onTabSelected(TabsManager.Tab tab) {
        // Shows the selected tab's container, persists the new active tab, moves completion to
        // this tab, rebuilds its status bar and re-runs the header query against the newly active
        // editor.
        setActiveContainer(tab.getContainer());
        updateHeaderButtons();
        stateManager.saveState();
        updateCompletionEnabledForActive();
        updateActiveStatusBar();
        applyEditorSearchFromHeader();
    }

    // Full constructor
    public FileEditorScreen(Screen parent, Instance instanceContext, FileSystemProvider provider, Path workspaceRoot, Path initialFileToOpen, Path configDir) {
        // Only stores fields; all widgets are built later in init. The LSP manager is created
        // here, so even a screen that is never shown owns one until removed() closes it.
        this.parent = parent;
        this.instanceContext = instanceContext;
        this.configDir = configDir;
        this.lspManager = new LspManager(configDir);
        this.workspaceProvider = provider;
        this.workspaceRoot = normalizeWorkspaceRoot(workspaceRoot, provider);
        this.initialOpenFile = initialFileToOpen;
    }

    /**
     * Toggles visibility, then records it on the workspace manager's active workspace and persists
     * it. The tree is rebound, without forcing, only when the panel becomes visible, so showing it
     * again for the same workspace skips reloading.
     */
    private void toggleExplorer() {
        if (workspaceBrowser == null) return;
        workspaceBrowser.toggle();
        // persist
        WorkspaceManager.Workspace w = workspaceManager.getActiveWorkspace();
        if (w != null) {
            if (workspaceBrowser.isVisible()) {
                activeWorkspace = w;
                bindExplorerWorkspace(false);
            }
            w.showExplorer = workspaceBrowser.isVisible();
            workspaceManager.updateWorkspace(w);
        }
    }

    @Override
    protected void onSidePanelWidthChanged() {
        super.onSidePanelWidthChanged();
        // The browser is laid out again whenever the side panel width changes, so its size follows
        // the new panel width.
        if (workspaceBrowser != null) {
            workspaceBrowser.layout();
        }
    }

    /**
     * Loads the active workspace's root and provider into the tree, installs a listener that
     * persists expanded folders, and re-expands folders saved earlier. It does nothing without a
     * tree or a workspace path. When not forced it also skips a workspace that is already bound,
     * for example when toggleExplorer shows the panel again.
     */
    private void bindExplorerWorkspace(boolean force) {
        if (treeExplorer == null) return;
        if (activeWorkspace == null || activeWorkspace.getPath() == null) return;
        if (!force && Objects.equals(boundExplorerWorkspaceId, activeWorkspace.id)) return;
        boundExplorerWorkspaceId = activeWorkspace.id;
        treeExplorer.setWorkspace(activeWorkspace.getPath(), resolveProviderForWorkspace(activeWorkspace), false);
        // The listener reads activeWorkspace at callback time. Every change replaces the
        // workspace's expandedPaths with the tree's current set, stored as strings, and writes the
        // workspace back.
        treeExplorer.setOnExpandedStateChanged(paths -> {
            if (activeWorkspace != null) {
                List<String> list = new ArrayList<>();
                for (Path p : paths) list.add(p.toString());
                activeWorkspace.expandedPaths = list;
                workspaceManager.updateWorkspace(activeWorkspace);
            }
        });
        // Saved paths are turned back into Path objects with Paths.get, which uses the default
        // file system, and each one is expanded in turn.
        if (activeWorkspace.expandedPaths != null) {
            for (String s : activeWorkspace.expandedPaths) {
                Path p = Paths.get(s);
                treeExplorer.expandToPath(p);
            }
        }
    }

    private Path normalizeWorkspaceRoot(Path root, FileSystemProvider provider) {
        // A null root stays null. For a local provider, "proj/../proj" becomes the absolute,
        // normalized path of proj under the process's working directory. Remote roots are left
        // alone because toAbsolutePath would resolve them against the local working directory.
        if (root == null) return null;
        if (isLocalProvider(provider)) {
            return root.toAbsolutePath().normalize();
        }
        return root;
    }

    /**
     * A null provider, a provider without "type" metadata, or a type equal to "LOCAL" in any
     * letter case all count as local.
     */
    private boolean isLocalProvider(FileSystemProvider provider) {
        if (provider == null) return true;
        String type = provider.getMetadata("type");
        return type == null || "LOCAL".equalsIgnoreCase(type);
    }

    /**
     * Choice for remote workspaces: first an SSH provider built from the matching configured host;
     * if none is found, the screen's own provider when it points at the same host; otherwise a
     * provider that fails every call. Local workspaces get the instance's files when an instance
     * is set, else a new local backend. A null workspace returns the screen's provider. Each call
     * builds a new provider object.
     */
    private FileSystemProvider resolveProviderForWorkspace(WorkspaceManager.Workspace ws) {
        if (ws == null) return workspaceProvider;
        if (ws.remote) {
            FileSystemProvider remoteProvider = resolveRemoteProviderForWorkspace(ws);
            if (remoteProvider != null) {
                return remoteProvider;
            }
            if (providerMatchesWorkspace(workspaceProvider, ws)) {
                return workspaceProvider;
            }
            return unavailableWorkspaceProvider(ws);
        }
        if (instanceContext != null) {
            return new UnifiedFileSystemProvider(InstanceApi.of(instanceContext).files());
        }
        return new LocalBackend(new BackendConfig("LOCAL", new HashMap<>()), null).getFileSystem();
    }

    /**
     * Builds SSH connection settings from the matching RemoteHost: host, port, user, auth mode and
     * host id always; password, key path and key passphrase only when non-blank. It returns null
     * when no host matches or the backend cannot be obtained.
     */
    private FileSystemProvider resolveRemoteProviderForWorkspace(WorkspaceManager.Workspace ws) {
        RemoteHost remoteHost = findRemoteHost(ws.remoteHost);
        if (remoteHost == null) return null;
        Map<String, String> creds = new HashMap<>();
        creds.put("host", remoteHost.getIp());
        creds.put("port", String.valueOf(remoteHost.getPort()));
        creds.put("user", remoteHost.getUser());
        creds.put("authMode", remoteHost.getAuthMode());
        creds.put("hostId", remoteHost.hostId);
        String password = remoteHost.getPassword();
        if (password != null && !password.isBlank()) {
            creds.put("password", password);
        }
        if (remoteHost.getKeyPath() != null && !remoteHost.getKeyPath().isBlank()) {
            creds.put("keyPath", remoteHost.getKeyPath());
        }
        String passphrase = remoteHost.getKeyPassphrase();
        if (passphrase != null && !passphrase.isBlank()) {
            creds.put("keyPassphrase", passphrase);
        }
        // The Instance is used only to turn the SSH BackendConfig into a ServerBackend; its file
        // system is what gets returned.
        Instance dummy = new Instance("Workspace Host", "", "/");
        dummy.setBackendConfig(new BackendConfig("SSH", creds));
        ServerBackend backend = dummy.getBackend();
        return backend != null ? backend.getFileSystem() : null;
    }

    private boolean providerMatchesWorkspace(FileSystemProvider provider, WorkspaceManager.Workspace ws) {
        // True only for a non-local provider whose "hostId" or "host" metadata equals the
        // workspace's remoteHost reference. A blank reference, or a local or untyped provider,
        // never matches.
        if (provider == null || ws == null || ws.remoteHost == null || ws.remoteHost.isBlank()) return false;
        String type = provider.getMetadata("type");
        if (type == null || "LOCAL".equalsIgnoreCase(type)) return false;
        String hostId = provider.getMetadata("hostId");
        String host = provider.getMetadata("host");
        return Objects.equals(hostId, ws.remoteHost) || Objects.equals(host, ws.remoteHost);
    }

    private FileSystemProvider unavailableWorkspaceProvider(WorkspaceManager.Workspace ws) {
        // The message names the host reference or, when it is blank, the workspace name. It
        // reaches users through the Open Failed notification or the explorer when an operation
        // fails.
        String message = "Workspace host unavailable: " + (ws.remoteHost != null && !ws.remoteHost.isBlank() ? ws.remoteHost : ws.name);
        return new FileSystemProvider() {
            // Every file operation returns an already-failed future with the same
            // IllegalStateException, so callers see the error through their normal exception
            // handlers.
            private <T> CompletableFuture<T> failed() {
                return CompletableFuture.failedFuture(new IllegalStateException(message));
            }

            @Override
            public CompletableFuture<List<FileEntry>> ls(Path path) {
                return failed();
            }

            @Override
            public CompletableFuture<Void> copy(List<Path> sources, Path destination) {
                return failed();
            }

            @Override
            public CompletableFuture<Void> move(List<Path> sources, Path destination) {
                return failed();
            }

            @Override
            public CompletableFuture<Void> delete(List<Path> paths) {
                return failed();
            }

            @Override
            public CompletableFuture<String> read(Path path) {
                return failed();
            }

            @Override
            public CompletableFuture<Void> write(Path path, String content) {
                return failed();
            }

            @Override
            public CompletableFuture<Void> upload(List<Path> localPaths, Path remotePath) {
                return failed();
            }

            @Override
            public CompletableFuture<Void> download(List<Path> remotePaths, Path localPath) {
                return failed();
            }

            @Override
            public CompletableFuture<Void> rename(Path oldPath, Path newPath) {
                return failed();
            }

            @Override
            public CompletableFuture<Void> createFile(Path path) {
                return failed();
            }

            @Override
            public CompletableFuture<Void> createDirectory(Path path) {
                return failed();
            }

            @Override
            public CompletableFuture<Boolean> exists(Path path) {
                return failed();
            }

            @Override
            public String getMetadata(String key) {
                // Reporting type "UNAVAILABLE" makes isLocalProvider and providerMatchesWorkspace
                // treat this provider as non-local; for local-only checks it never counts as
                // local.
                return "type".equalsIgnoreCase(key) ? "UNAVAILABLE" : null;
            }
        };
    }

    private RemoteHost findRemoteHost(String remoteHostRef) {
        // Returns the first configured host, in list order, whose hostId, IP or name equals the
        // reference. A null or blank reference gives null without searching.
        if (remoteHostRef == null || remoteHostRef.isBlank()) return null;
        for (RemoteHost remoteHost : Rebase.get().getInstanceManager().getRemoteHosts()) {
            if (Objects.equals(remoteHost.hostId, remoteHostRef) ||
                    Objects.equals(remoteHost.getIp(), remoteHostRef) ||
                    Objects.equals(remoteHost.name, remoteHostRef)) {
                return remoteHost;
            }
        }
        return null;
    }

    private WorkspaceManager.Workspace resolveActiveWorkspace() {
        // Priority: a saved workspace whose path equals workspaceRoot; then, for local providers
        // only, a new local workspace created for that root; otherwise whatever the manager
        // already had active. The first two also mark the workspace active in the manager.
        WorkspaceManager.Workspace current = workspaceManager.getActiveWorkspace();
        if (workspaceRoot != null) {
            WorkspaceManager.Workspace fromPath = workspaceManager.findByPath(workspaceRoot.toString());
            if (fromPath != null) {
                workspaceManager.setActiveWorkspace(fromPath.id);
                return fromPath;
            }
            if (isLocalProvider(workspaceProvider)) {
                // The new workspace is named after the last path element, so /home/u/proj becomes
                // "proj". A root with no file name, such as "/", uses the whole path string.
                String name = workspaceRoot.getFileName() != null ? workspaceRoot.getFileName().toString() : workspaceRoot.toString();
                WorkspaceManager.Workspace created = workspaceManager.addLocalWorkspace(name, workspaceRoot.toString(), true);
                workspaceManager.setActiveWorkspace(created.id);
                return created;
            }
        }
        return current;
    }

    private DropDownWidget<String> buildWorkspaceDropdown() {
        // The dropdown holds workspace ids and shows their names. When the manager has no
        // workspaces, defaults are created first so the list is not empty.
        List<WorkspaceManager.Workspace> list = workspaceManager.getWorkspaces();
        List<String> ids = new ArrayList<>();
        Map<String, WorkspaceManager.Workspace> byId = new HashMap<>();
        for (WorkspaceManager.Workspace w : list) {
            ids.add(w.id);
            byId.put(w.id, w);
        }
        if (ids.isEmpty()) {
            workspaceManager.ensureDefaults();
            list = workspaceManager.getWorkspaces();
            for (WorkspaceManager.Workspace w : list) {
                ids.add(w.id);
                byId.put(w.id, w);
            }
        }

        WorkspaceManager.Workspace active = activeWorkspace != null ? activeWorkspace : workspaceManager.getActiveWorkspace();
        // The selection falls back to the first id when no workspace is active. indexOf returns -1
        // for an unknown id, and the max with 0 turns that into the first entry.
        String activeId = active != null ? active.id : ids.getFirst();
        int selectedIndex = Math.max(0, ids.indexOf(activeId));

        DropDownWidget<String> widget = new DropDownWidget.Builder<>(ids)
                .selectedItem(ids.get(selectedIndex))
                .displayFunction(id -> {
                    WorkspaceManager.Workspace workspace = byId.get(id);
                    return workspace != null ? workspace.name : id;
                })
                .onSelectionChanged(this::switchWorkspaceById)
                .size(workspaceDropdownWidth(list), 18)
                .build();
        widget.setPriority(1);
        return widget;
    }

    private int workspaceDropdownWidth(List<WorkspaceManager.Workspace> workspaces) {
        // Width is the widest workspace name or "Universal", plus 22, clamped between 80 and the
        // larger of 120 and a third of the screen. Example: a 100-pixel name on a 600-pixel screen
        // gives 122, inside [80, 200], so 122. The upper bound is never below 120, so it cannot
        // fall under the lower bound.
        int width = TextRenderer.getWidth("Universal");
        for (WorkspaceManager.Workspace workspace : workspaces) {
            width = Math.max(width, TextRenderer.getWidth(workspace.name == null ? "" : workspace.name));
        }
        return Math.clamp(width + 22, 80, Math.max(120, this.width / 3));
    }

    private void switchWorkspaceById(String id) {
        // State is saved first so the current tabs are stored under the old workspace's key. Then
        // the target is made active and a new screen is built with that workspace's provider and
        // root and no initial file. An unknown id still saves state but switches nothing.
        if (stateManager != null) {
            stateManager.saveState();
        }
        WorkspaceManager.Workspace target = workspaceManager.findById(id);
        if (target == null) return;
        workspaceManager.setActiveWorkspace(target.id);
        WorkspaceManager.Workspace ws = workspaceManager.getActiveWorkspace();
        FileSystemProvider provider = resolveProviderForWorkspace(ws);
        Path root = ws.getPath();
        FileEditorScreen next = new FileEditorScreen(parent, instanceContext, provider, root, null, configDir);
        ScreenManager.getInstance().setScreen(next);
    }

    private void openWorkspaceManager() {
        // Builds a popup that edits one workspace at a time. The selection index and the edited
        // name, path and explorer flag live in one-element arrays so the field callbacks and
        // buttons can change them. The popup starts on the active workspace, or the first one when
        // it cannot be found.
        List<WorkspaceManager.Workspace> list = workspaceManager.getWorkspaces();
        if (list.isEmpty()) {
            workspaceManager.ensureDefaults();
            list = workspaceManager.getWorkspaces();
        }
        List<String> ids = new ArrayList<>();
        Map<String, WorkspaceManager.Workspace> byId = new HashMap<>();
        for (WorkspaceManager.Workspace w : list) {
            ids.add(w.id);
            byId.put(w.id, w);
        }
        int activeIdx = Math.max(0, list.indexOf(workspaceManager.getActiveWorkspace()));
        int[] selIndex = {activeIdx};

        WorkspaceManager.Workspace sel = list.get(selIndex[0]);
        String[] nameRef = {sel.name};
        String[] pathRef = {sel.path == null ? "" : sel.path};
        boolean[] showExpRef = {sel.showExplorer};

        // Save writes the edited values into the workspace at the selected index, fetched again
        // from the manager at click time. It persists it, activates it and switches to it, which
        // rebuilds the screen.
        IconButton save = new IconButton.Builder().label("Save Changes").onClick(() -> {
            WorkspaceManager.Workspace w = workspaceManager.getWorkspaces().get(selIndex[0]);
            // A blank or null name keeps the existing name; a null path is stored as an empty
            // string.
            w.name = (nameRef[0] == null || nameRef[0].isBlank()) ? w.name : nameRef[0];
            w.path = (pathRef[0] == null) ? "" : pathRef[0];
            w.showExplorer = showExpRef[0];
            workspaceManager.updateWorkspace(w);
            workspaceManager.setActiveWorkspace(w.id);
            new Notification("Workspace Saved", w.name, Notification.Type.SUCCESS);
            switchWorkspaceById(w.id);
        }).imagePath("save.png").build();

        IconButton newBtn = new IconButton.Builder().label("New Workspace").imagePath("newFile.png").onClick(() -> {
            // New workspaces start as local ones rooted at the user's home directory and are
            // switched to right away.
            WorkspaceManager.Workspace nw = workspaceManager.addLocalWorkspace("New Workspace", System.getProperty("user.home"), true);
            workspaceManager.setActiveWorkspace(nw.id);
            switchWorkspaceById(nw.id);
        }).build();

        IconButton deleteBtn = new IconButton.Builder().label("Delete This Workspace").imagePath("delete.png").onClick(() -> {
            WorkspaceManager.Workspace w = workspaceManager.getWorkspaces().get(selIndex[0]);
            // The workspace with id "universal", compared ignoring case, cannot be deleted. After
            // another workspace is removed, the screen switches to whatever the manager now
            // reports as active.
            if (!"universal".equalsIgnoreCase(w.id)) {
                workspaceManager.removeWorkspace(w.id);
                WorkspaceManager.Workspace after = workspaceManager.getActiveWorkspace();
                if (after != null) {
                    switchWorkspaceById(after.id);
                }
            }
        }).build();

        // A final local copy so the dropdown callback can read the list.
        List<WorkspaceManager.Workspace> finalList = list;
        PopupWidget popup = new PopupWidget.Builder("Workspaces")
                .size(460, 250)
                .addDropdown("Select", ids, ids.get(selIndex[0]), id -> {
                    WorkspaceManager.Workspace workspace = byId.get(id);
                    return workspace != null ? workspace.name : id;
                }, v -> {
                    // Picking another workspace in the dropdown moves the selection index and
                    // reloads the held name, path and explorer flag from that workspace. Ids not
                    // found in the list are ignored.
                    int idx = ids.indexOf(v);
                    if (idx >= 0) {
                        selIndex[0] = idx;
                        WorkspaceManager.Workspace w = finalList.get(selIndex[0]);
                        nameRef[0] = w.name;
                        pathRef[0] = w.path == null ? "" : w.path;
                        showExpRef[0] = w.showExplorer;
                    }
                })
                .addTextField("Name", nameRef[0], v -> nameRef[0] = v)
                .addTextField("Path", pathRef[0], v -> pathRef[0] = v)
                .addToggle("Show Explorer", showExpRef[0], b -> showExpRef[0] = b)
                .addRow("Options", true, 18, save, newBtn, deleteBtn)
                .build();
        addDrawableChild(popup);
        popup.show();
    }

    private void onExplorerOpenFile(Path path) {
        // Files opened from the explorer are read through the active workspace's provider, which
        // may differ from the screen's own provider.
        openFile(path, resolveProviderForWorkspace(activeWorkspace), null, true);
    }

    private void onTabClosed(TabsManager.Tab tab) {
        // Tear-down order: dispose completion, close the LSP document, drop the status context,
        // and clear the active container when no tabs remain. State is then saved, and when the
        // last tab closes the screen itself closes.
        EditorContext ctx = tabContexts.remove(tab);
        if (ctx != null && ctx.completion != null) {
            ctx.completion.dispose();
        }
        closeLsp(ctx);
        statusContexts.remove(tab);
        
        if (tabContexts.isEmpty()) {
            setActiveContainer(null);
        }
        
        updateHeaderButtons();
        stateManager.saveState();
        updateCompletionEnabledForActive();
        updateActiveStatusBar();

        if (tabContexts.isEmpty()) {
            closeScreen();
        }
    }

    private void onTabRenamed(TabsManager.Tab tab) {
        // The file is renamed through the provider first. The context changes only after that
        // succeeds: its path, language, completion context and LSP binding. The new name is
        // resolved in the same folder. Example: /a/Foo.java renamed to Bar.kt becomes /a/Bar.kt
        // with language "kotlin". Blank names and files with no parent folder are ignored.
        EditorContext ctx = getContextForTab(tab);
        if (ctx == null) return;
        String newName = tab.getName();
        if (newName == null || newName.isBlank()) return;
        Path parentDir = ctx.path.getParent();
        if (parentDir == null) return;
        Path oldPath = ctx.path;
        Path newPath = parentDir.resolve(newName);

        ctx.provider.rename(ctx.path, newPath).thenRun(() -> ScreenManager.getInstance().execute(() -> {
            ctx.path = newPath;
            ctx.language = detectLanguage(newName);
            ctx.editor.setLanguage(ctx.language);
            if (ctx.completion != null) {
                ctx.completion.setContext(ctx.path, ctx.provider, ctx.language, getWorkspaceRoot(), instanceContext);
            }
            // The old path's LSP document is closed before the file is opened again under its new
            // path and language.
            rebindLsp(ctx, oldPath);
            new Notification("File Renamed", newName, Notification.Type.SUCCESS);
            stateManager.saveState();
            ctx.refreshStatusBarDynamic();
        })).exceptionally(e -> {
            // Failures leave the context on the old path and report the deepest available message
            // on the UI thread.
            ScreenManager.getInstance().execute(() -> new Notification("Rename Failed", e.getMessage(), Notification.Type.ERROR));
            return null;
        });
    }

    private void updateDirtyState(EditorContext ctx) {
        // Compare the hash of the current text with the saved baseline
        String currentHash = computeHash(ctx.editor.getText());
        boolean isDirty = !currentHash.equals(ctx.originalContentHash);
        ctx.dirty = isDirty;
        
        // Update the tab label for this context
        for (Map.Entry<TabsManager.Tab, EditorContext> et : tabContexts.entrySet()) {
            if (et.getValue() == ctx) {
                markTabDirty(et.getKey(), isDirty);
                break;
            }
        }
        
        // Refresh this context's status bar
        ctx.refreshStatusBarDynamic();
    }

    private void onTabsReordered(List<TabsManager.Tab> newTabsOrder) {
        // Called when tabs are reordered - save the new order
        stateManager.saveState();
        updateCompletionEnabledForActive();
    }

    private void updateHeaderButtons() {
    }

    private void createUntitled() {
        // Picks the first name not already used by a tab: Untitled.txt, then Untitled (2).txt,
        // Untitled (3).txt, and so on. The file lives in the active workspace's folder, or the
        // user's home, and is not written until saved, so it opens as a dirty, empty tab.
        String base = "Untitled";
        String name = base + ".txt";
        int suffix = 2;
        Set<String> names = new HashSet<>();
        for (TabsManager.Tab t : tabs().getTabs()) {
            names.add(t.getName());
        }
        while (names.contains(name)) {
            name = base + " (" + suffix++ + ").txt";
        }
        Path pseudoPath = (activeWorkspace != null && activeWorkspace.getPath() != null ? activeWorkspace.getPath() : Paths.get(System.getProperty("user.home"))).resolve(name);
        createFileTab(pseudoPath, resolveProviderForWorkspace(activeWorkspace), "", true, true);
    }

    private void saveActive() {
        // Only the active tab is saved, and only when it is dirty. The text is captured before the
        // write, so the new baseline hash matches what was actually written even if typing
        // continues during the write. Dirty state is then recalculated against that baseline.
        TabsManager.Tab tab = tabs().getActiveTab();
        if (tab == null) return;
        EditorContext ctx = getContextForTab(tab);
        if (ctx == null) return;
        if (!ctx.dirty) return;

        String content = ctx.editor.getText();

        // Decorations are rebound after a successful save, which gives the binder a chance to
        // refresh for the saved file.
        ctx.provider.write(ctx.path, content).thenRun(() -> ScreenManager.getInstance().execute(() -> {
            ctx.originalContentHash = computeHash(content);
            updateDirtyState(ctx);
            bindEditorDecorations(ctx);
            new Notification("Saved", tab.getName(), Notification.Type.SUCCESS);
            stateManager.saveState();
        })).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> new Notification("Save Failed", e.getMessage(), Notification.Type.ERROR));
            return null;
        });
    }

    private void saveAll() {
        List<CompletableSave> pending = new ArrayList<>();
        for (Map.Entry<TabsManager.Tab, EditorContext> et : tabContexts.entrySet()) {
            EditorContext ctx = et.getValue();
            if (!ctx.dirty) continue;
            pending.add(new CompletableSave(et.getKey(), ctx.provider.write(ctx.path, ctx.editor.getText())));
        }
        if (pending.isEmpty()) {
            new Notification("All Saved", "Nothing to save.", Notification.Type.INFO);
            return;
        }
        for (CompletableSave cs : pending) {
            cs.future.thenRun(() -> ScreenManager.getInstance().execute(() -> {
                        EditorContext ctx = getContextForTab(cs.tab);
                        if (ctx != null) {
                            ctx.originalContentHash = computeHash(ctx.editor.getText());
                            updateDirtyState(ctx);
                            bindEditorDecorations(ctx);
                        }
                    }))
                    .exceptionally(e -> {
                        ScreenManager.getInstance().execute(() -> new Notification("Save Failed", e.getMessage(), Notification.Type.ERROR));
                        return null;
                    });
        }
        new Notification("Saving", "Saving " + pending.size() + " file(s)...", Notification.Type.INFO);
        stateManager.saveState();
    }

    private void markTabDirtyByPath(Path path, boolean dirty) {
        for (Map.Entry<TabsManager.Tab, EditorContext> et : tabContexts.entrySet()) {
            if (et.getValue().path.equals(path)) {
                markTabDirty(et.getKey(), dirty);
                break;
            }
        }
    }

    private void markTabDirty(TabsManager.Tab tab, boolean dirty) {
        // Update the tab's unsaved state
        tab.setUnsaved(dirty);
    }

    private void createFileTab(Path path, FileSystemProvider provider, String content, boolean isDirty, boolean setActive) {
        // Setup order: editor built and filled, decorations bound, baseline hash chosen, change
        // listener installed, completion and LSP attached, tab registered, then optionally
        // activated and marked unsaved. State is persisted last so the new tab is included.
        EditorContext ctx = new EditorContext();
        ctx.provider = provider;
        ctx.path = path;
        ctx.language = detectLanguage(path.getFileName().toString());
        // The container sits below the header and tab strip. Its height is the screen height minus
        // 65 and the status padding, and the editor fills it through a one-column fill layout.
        ctx.container = createContainer(5, 60, width - 10, height - 65 - STATUS_PAD);
        ctx.container.layout(new FillLayout()).columns(1).padding(0);
        ctx.container.setSearchMode(editorSearchMode);
        ctx.editor = new CodeEditorWidget(0, 0, ctx.container.getEffectiveWidth(), ctx.container.getHeight());
        ctx.editor.setDimNonMatchingLines(true);
        ctx.editor.setText(content);
        ctx.editor.setMonospace(true);
        ctx.editor.setLanguage(ctx.language);
        bindEditorDecorations(ctx);
        // Clicking a diagnostic opens its details popup when Shift is held; otherwise it asks the
        // server for quick fixes over that diagnostic's range.
        ctx.editor.setDiagnosticClickHandler(diagnostic -> {
            if (hasShiftDown()) {
                showDiagnosticDetailsFor(ctx, diagnostic);
            } else {
                showCodeActionsForDiagnostic(ctx, diagnostic, true);
            }
        });
        
        // Only clean, non-empty content gets a baseline hash
        if (!isDirty && !content.isEmpty()) {
            ctx.originalContentHash = computeHash(content);
        } else {
            // computeHash never returns an empty string, so a context with this baseline reports
            // dirty on its first change and stays dirty until a save sets a real baseline.
            ctx.originalContentHash = "";
        }
        
        // On every edit: recompute dirty state, queue a didChange with the full text for the bound
        // LSP session, persist editor state and refresh this tab's status bar.
        ctx.editor.onChange = s -> {
            updateDirtyState(ctx);
            LspSession lspSession = ctx.editor.getLspSession();
            if (lspSession != null) {
                lspSession.scheduleDidChange(ctx.path, s);
            }
            stateManager.saveState();
            ctx.refreshStatusBarDynamic(); // Update status bar on text change
        };
        
        ctx.container.addWidget(ctx.editor);

        // The completion controller gets the same path, provider, language and workspace root as
        // the editor. bindLsp and the rename handlers update these later through setContext.
        ctx.completion = new CodeCompletionController(
                ctx.editor, ctx.container, this, ctx.path, ctx.provider,
                ctx.language, getWorkspaceRoot(), instanceContext
        );
        // Bound before the tab is added, so the session already has the document open when the tab
        // first becomes visible.
        bindLsp(ctx);

        String tabName = path.getFileName().toString();
        // The tab label is the file name only, so files with the same name in different folders
        // show the same label.
        TabsManager.Tab tab = tabs().addTab(tabName, ctx.container);
        tabContexts.put(tab, ctx);

        // Register status context
        registerStatusContext(tab, ctx);

        if (setActive) {
            tabs().setActiveTab(tab.getContainer());
            setActiveContainer(ctx.container);
            updateActiveStatusBar();
        }
        // Tabs created from unsaved or untitled content are flagged dirty both on the context and
        // on the tab.
        if (isDirty) {
            ctx.dirty = true;
            markTabDirty(tab, true);
        }
        // Persist new tab
        stateManager.saveState();
    }

    /**
     * Static, so it replaces the binder for every editor screen. Passing null turns decoration
     * binding off.
     */
    public static void setEditorDecorationBinder(Consumer<EditorDecorationBinding> binder) {
        editorDecorationBinder = binder;
    }

    private void bindEditorDecorations(EditorContext ctx) {
        // The static field is read once into a local, so the null check and the call see the same
        // binder even if it is replaced in between.
        Consumer<EditorDecorationBinding> binder = editorDecorationBinder;
        if (binder == null || ctx == null || ctx.editor == null) {
            return;
        }
        binder.accept(new EditorDecorationBinding(
                instanceContext,
                ctx.provider,
                getWorkspaceRoot(),
                ctx.path,
                ctx.language,
                ctx.editor
        ));
    }

    /**
     * The hash is the decimal string of String.hashCode; for example, the empty text gives "0". It
     * is used only to compare against the saved baseline.
     */
    private String computeHash(String text) {
        // Simple hash function for change detection
        return String.valueOf(text.hashCode());
    }

    public CompletableFuture<Void> openFile(Path path, FileSystemProvider provider, String unsavedContent, boolean setActive) {
        // A null path completes at once. A file that is already open is only switched to. Unsaved
        // content opens a dirty tab without reading. Otherwise the file is read and shown in a
        // clean tab. The returned future completes after the tab exists on the UI thread, and
        // fails on read or tab-creation errors.
        if (path == null) return CompletableFuture.completedFuture(null);

        // Check if file is already open
        for (Map.Entry<TabsManager.Tab, EditorContext> entry : tabContexts.entrySet()) {
            // Paths are matched together with sameMachine, so the same path on two different hosts
            // opens as two separate tabs.
            if (entry.getValue().path.equals(path) && WorkspaceTreeExplorer.sameMachine(entry.getValue().provider, provider)) {
                // File already open, just switch to it
                if (setActive) {
                    tabs().setActiveTab(entry.getKey().getContainer());
                }
                return CompletableFuture.completedFuture(null);
            }
        }

        CompletableFuture<Void> future = new CompletableFuture<>();

        // If unsaved content is provided, use it instead of reading the file
        if (unsavedContent != null) {
            ScreenManager.getInstance().execute(() -> {
                try {
                    createFileTab(path, provider, unsavedContent, true, setActive);
                    updateCompletionEnabledForActive();
                    future.complete(null);
                } catch (Exception e) {
                    future.completeExceptionally(e);
                }
            });
        } else {
            // Read file through the provider
            provider.read(path).whenComplete((content, e) -> ScreenManager.getInstance().execute(() -> {
                // A read failure shows an Open Failed notification before the returned future
                // fails, so callers that chain on it do not need to report the error again.
                if (e != null) {
                    new Notification("Open Failed", e.getMessage(), Notification.Type.ERROR);
                    future.completeExceptionally(e);
                } else {
                    try {
                        createFileTab(path, provider, content, false, setActive);
                        updateCompletionEnabledForActive();
                        future.complete(null);
                    } catch (Exception ex) {
                        future.completeExceptionally(ex);
                    }
                }
            }));
        }
        return future;
    }

    public void setActiveTab(int index) {
        // Changing the tab index goes through the tabs manager, so its selection callback runs
        // too; the status bar is then rebuilt for the new tab.
        tabs().setActiveTab(index);
        updateActiveStatusBar();
    }

    private String detectLanguage(String fileName) {
        // Matches on the lower-cased file name suffix, so "Main.JAVA" gives "java" and
        // "build.gradle.kts" gives "kotlin". The first matching rule wins, and unknown suffixes
        // give "plain".
        String n = fileName.toLowerCase(Locale.ROOT);
        if (n.endsWith(".java")) return "java";
        if (n.endsWith(".kt") || n.endsWith(".kts")) return "kotlin";
        if (n.endsWith(".json") || n.endsWith(".json5") || n.endsWith(".jsonc")) return "json";
        if (n.endsWith(".yml") || n.endsWith(".yaml")) return "yaml";
        if (n.endsWith(".toml")) return "toml";
        if (n.endsWith(".xml")) return "xml";
        if (n.endsWith(".md")) return "markdown";
        if (n.endsWith(".js") || n.endsWith(".mjs") || n.endsWith(".cjs") || n.endsWith(".jsx")) return "javascript";
        if(n.endsWith(".ts") || n.endsWith(".tsx")) return "typescript";
        if (n.endsWith(".css")) return "css";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "html";
        if (n.endsWith(".sh") || n.endsWith(".bash")) return "shell";
        if (n.endsWith(".bat") || n.endsWith(".cmd")) return "batch";
        if (n.endsWith(".py")) return "python";
        if (n.endsWith(".sk")) return "skript";
        if (n.endsWith(".properties")) return "properties";
        if (n.endsWith(".ini")) return "ini";
        return "plain";
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape closes the screen only when nothing in the normal key handling claimed it. The
        // other shortcuts always consume the key. Ctrl+W with no active tab falls through to the
        // default handling.
        if (keyCode == 256) { // Escape: the completion popup and the selection see it first
            if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
            closeScreen();
            return true;
        }
        if (keyCode == 297) { // F8
            focusNextDiagnostic();
            return true;
        }
        if (keyCode == 290) { // F1
            showHoverForActive();
            return true;
        }
        if (keyCode == 257 && hasControlDown()) { // Ctrl+Enter
            showCodeActionsForActive();
            return true;
        }
        if (keyCode == 66 && hasControlDown()) { // Ctrl+B
            goToDefinitionForActive();
            return true;
        }
        if (keyCode == 263 && hasAltDown()) { // Alt+Left
            navigateBack();
            return true;
        }
        if (hasControlDown() && keyCode == 83) { // Ctrl+S
            saveActive();
            return true;
        }
        if (hasControlDown() && keyCode == 87) { // Ctrl+W
            TabsManager.Tab tab = tabs().getActiveTab();
            if (tab != null) {
                // The tab is removed by index through the tabs manager, which also runs the
                // tab-closed callback when it fires.
                tabs().removeTab(tabs().getActiveTabIndex());
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override public void removed() {
        // Each tab's completion is disposed and its LSP document closed before the LSP manager
        // shuts down. State is saved after that, still before the base class tears down.
        for (EditorContext ctx : tabContexts.values()) {
            if (ctx.completion != null) {
                ctx.completion.dispose();
            }
            closeLsp(ctx);
        }
        lspManager.close();
        // Save state before closing
        if (stateManager != null) {
            stateManager.saveState();
        }
        super.removed();
    }

    private void closeScreen() {
        // Save state before closing
        if (stateManager != null) {
            stateManager.saveState();
        }
        if (Config.desktopMode && isDesktopWindow()) {
            DesktopWindowsOverlay overlay = ScreenManager.getInstance().getDesktopWindowsOverlay();
            if (overlay != null) {
                overlay.requestCloseWindowForScreen(this);
                return;
            }
        }
        ScreenManager.getInstance().setScreen(parent);
    }

    private static class CompletableSave {
        TabsManager.Tab tab; CompletableFuture<Void> future;
        CompletableSave(TabsManager.Tab tab, CompletableFuture<Void> future) {
            this.tab = tab; this.future = future;
        }
    }

    /**
     * Per-tab state plus its status-bar widgets. Each label, hint and icon remembers its last
     * value, so refreshStatusBarDynamic, which runs every frame from render, only sets widgets
     * whose text or icon actually changed.
     */
    class EditorContext implements TabStatusContext {
        Path path;
        FileSystemProvider provider;
        Container container;
        CodeEditorWidget editor;
        boolean dirty;
        String language;
        boolean external;
        CodeCompletionController completion;
        String originalContentHash; // hash of the last saved content
        /**
         * How long the copy button shows "Copied" after a successful copy.
         */
        private static final long COPIED_DISPLAY_MS = 2000L;
        private IconButton copyWidget;
        private IconButton lspWidget;
        private IconButton problemsWidget;
        private IconButton languageWidget;
        private IconButton cursorWidget;
        /**
         * Starting at -1 means the first refresh always writes the cursor label, since real
         * positions are 0 or more.
         */
        private int lastCursorLine = -1;
        private int lastCursorCol = -1;
        private String lastCopyLabel;
        private String lastLspLabel;
        private String lastProblemsLabel;
        private String lastLspHint;
        private String lastLspIcon;
        private String lastProblemsHint;
        private String lastProblemsIcon;
        private Boolean lastProblemsVisible;
        private String currentCopyValue;
        private long copiedUntilMs;
        /**
         * Incremented on each copy. A delayed reset only clears the "Copied" state when no newer
         * copy has happened since it was scheduled.
         */
        private long copyActionToken;
        private String lastLanguage;

        @Override
        public String getContextId() {
            return path != null ? path.toString() : "";
        }

        @Override
        public void setupStatusBar(StatusBarBuilder builder) {
            // The widgets are created once and kept, so rebuilding the status bar reuses them
            // along with their cached labels. The copy widget's width follows the screen: on an
            // 800-pixel screen it is min(520, max(240, 400)) = 400.
            if (copyWidget == null) {
                copyWidget = new IconButton.Builder()
                        .imagePath("clipboard")
                        .label("")
                        .hint("Click To Copy")
                        .size(Math.min(520, Math.max(240, width / 2)), 14)
                        .iconSize(12)
                        .iconPadding(2)
                        .scissorText(true)
                        .transparent(true)
                        .animateElevation(false)
                        .entranceAnimation(false)
                        .elevateOnFocused(false)
                        .build();
                copyWidget.setOnClick(this::copyCurrent);
            }
            if (languageWidget == null) {
                languageWidget = new IconButton.Builder()
                        .label("")
                        .autoWidthOnTextChange(true)
                        .transparent(true)
                        .animateElevation(false)
                        .entranceAnimation(false)
                        .elevateOnFocused(false)
                        .build();
            }
            if (lspWidget == null) {
                lspWidget = new IconButton.Builder()
                        .label("")
                        .autoWidthOnTextChange(true)
                        .transparent(true)
                        .animateElevation(false)
                        .entranceAnimation(false)
                        .elevateOnFocused(false)
                        .build();
                // The LSP button's click is routed through handleLspWidgetAction, which picks a
                // menu, a notification or the support folder depending on the LSP state.
                lspWidget.setOnClick(() -> handleLspWidgetAction(this));
            }
            if (problemsWidget == null) {
                problemsWidget = new IconButton.Builder()
                        .label("")
                        .autoWidthOnTextChange(true)
                        .transparent(true)
                        .animateElevation(false)
                        .entranceAnimation(false)
                        .elevateOnFocused(false)
                        .onClick(() -> {
                            // Shift-click lists all diagnostics; a plain click requests quick
                            // fixes for the diagnostic nearest the cursor.
                            if (hasShiftDown()) {
                                showDiagnosticDetailsForActive();
                            } else {
                                showCodeActionsForPrimaryDiagnostic(true);
                            }
                        })
                        .build();
            }
            if (cursorWidget == null) {
                cursorWidget = new IconButton.Builder()
                        .label("")
                        .autoWidthOnTextChange(true)
                        .transparent(true)
                        .animateElevation(false)
                        .entranceAnimation(false)
                        .elevateOnFocused(false)
                        .build();
            }

            // Copy and path info sit on the left. The LSP, problems, language and cursor widgets
            // are added to the right in this order.
            builder.addLeft(copyWidget);
            builder.addRight(lspWidget);
            builder.addRight(problemsWidget);
            builder.addRight(languageWidget);
            builder.addRight(cursorWidget);

            refreshStatusBarDynamic();
        }

        void refreshStatusBarDynamic() {
            // The copy button's width is recomputed on every refresh so it follows screen resizes.
            // Its text is either the copy view's label or "Copied" while the copy flash is active.
            if (copyWidget != null) {
                int maxW = Math.min(520, Math.max(240, width / 2));
                if (copyWidget.getWidth() != maxW) {
                    copyWidget.setWidth(maxW);
                }
                CopyView view = getCopyView();
                currentCopyValue = view.copyValue;
                boolean showCopied = System.currentTimeMillis() < copiedUntilMs;
                copyWidget.setMessage(showCopied ? "Copied" : view.label);
                copyWidget.setIcon(showCopied ? "checkmark.png" : "clipboard.png");
                if (!Objects.equals(view.label, lastCopyLabel)) {
                    lastCopyLabel = view.label;
                }
            }
            if (languageWidget != null) {
                // A null language shows as "plain".
                String l = language == null ? "plain" : language;
                if (!Objects.equals(l, lastLanguage)) {
                    lastLanguage = l;
                    languageWidget.setMessage("Lang: " + l);
                }
            }
            if (lspWidget != null) {
                String label = resolveLspStatusLabel();
                if (!Objects.equals(label, lastLspLabel)) {
                    lastLspLabel = label;
                    lspWidget.setMessage(label);
                }
                String hint = resolveLspStatusHint();
                if (!Objects.equals(hint, lastLspHint)) {
                    lastLspHint = hint;
                    lspWidget.setHint(hint);
                }
                String icon = resolveLspStatusIcon();
                if (!Objects.equals(icon, lastLspIcon)) {
                    lastLspIcon = icon;
                    lspWidget.setIcon(icon);
                }
            }
            if (problemsWidget != null && editor != null) {
                RebaseConfigManager config = getLspConfig();
                // When the config cannot be read, the problem summary is shown. Turning it off
                // hides the widget and skips the diagnostic counts.
                boolean showProblemSummary = config == null || config.isLspShowProblemSummary();
                if (!Objects.equals(showProblemSummary, lastProblemsVisible)) {
                    lastProblemsVisible = showProblemSummary;
                    problemsWidget.setVisible(showProblemSummary);
                }
                if (showProblemSummary) {
                    int errors = editor.getDiagnosticsPlugin().getErrorCount();
                    int warnings = editor.getDiagnosticsPlugin().getWarningCount();
                    int infos = editor.getDiagnosticsPlugin().getInfoCount();
                    // Example: 2 errors, 1 warning and 0 infos give "Err: 2 Warn: 1". Adding 3
                    // infos gives "Err: 2 Warn: 1 Info: 3". No diagnostics at all gives "Diag: 0".
                    String label = errors == 0 && warnings == 0 && infos == 0
                            ? "Diag: 0"
                            : infos > 0
                            ? "Err: " + errors + " Warn: " + warnings + " Info: " + infos
                            : "Err: " + errors + " Warn: " + warnings;
                    if (!Objects.equals(label, lastProblemsLabel)) {
                        lastProblemsLabel = label;
                        problemsWidget.setMessage(label);
                    }
                    String hint = resolveProblemsHint(errors, warnings, infos);
                    if (!Objects.equals(hint, lastProblemsHint)) {
                        lastProblemsHint = hint;
                        problemsWidget.setHint(hint);
                    }
                    String icon = resolveProblemsIcon(errors, warnings, infos);
                    if (!Objects.equals(icon, lastProblemsIcon)) {
                        lastProblemsIcon = icon;
                        problemsWidget.setIcon(icon);
                    }
                }
            }
            if (cursorWidget != null && editor != null) {
                int line = editor.getCursorLine();
                int col = editor.getCursorCol();
                if (line != lastCursorLine || col != lastCursorCol) {
                    lastCursorLine = line;
                    lastCursorCol = col;
                    cursorWidget.setMessage("Ln: " + (line + 1) + " Col: " + (col + 1));
                }
            }
        }

        private void copyCurrent() {
            // Does nothing when there is nothing to copy. The label flips to "Copied" at once, and
            // a delayed task switches it back on the UI thread after two seconds unless a newer
            // copy superseded it. Clipboard errors are swallowed, so the label simply stays
            // unchanged.
            if (currentCopyValue == null || currentCopyValue.isBlank()) return;
            try {
                FileUtils.setClipboard(currentCopyValue);
                copiedUntilMs = System.currentTimeMillis() + COPIED_DISPLAY_MS;
                long token = ++copyActionToken;
                refreshStatusBarDynamic();
                CompletableFuture.runAsync(() -> ScreenManager.getInstance().execute(() -> {
                    if (copyActionToken != token) return;
                    copiedUntilMs = 0L;
                    refreshStatusBarDynamic();
                }), CompletableFuture.delayedExecutor(COPIED_DISPLAY_MS, TimeUnit.MILLISECONDS));
            } catch (Exception ignored) {
            }
        }

        private CopyView getCopyView() {
            // Any selection with at least one character replaces the path view. Its label, such as
            // "Sel: 2Ln 15Ch 3Wd", is also the text that gets copied. Otherwise the label is the
            // workspace-relative path while the full path is copied.
            if (editor != null) {
                TextAreaWidget.SelectionStats stats = editor.getSelectionStats();
                if (stats != null && stats.chars() > 0) {
                    String label = "Sel: " + stats.lines() + "Ln " + stats.chars() + "Ch " + stats.words() + "Wd";
                    return new CopyView(label, label);
                }
            }
            String label = formatPathLabel();
            String value = path != null ? path.toString() : "";
            return new CopyView(label, value);
        }

        private String formatPathLabel() {
            // Inside the workspace root the path is shown relative to it, so root /w and path
            // /w/src/A.java give "src/A.java". A path equal to the root gives a blank relative
            // string and falls back to the full path, as do paths outside the root or ones that
            // fail to relativize.
            if (path == null) return "";
            Path root = getWorkspaceRoot();
            if (root != null) {
                try {
                    if (path.startsWith(root)) {
                        Path rel = root.relativize(path);
                        String relStr = rel.toString();
                        if (!relStr.isBlank()) return relStr;
                    }
                } catch (Exception ignored) {
                }
            }
            return path.toString();
        }

        private String resolveLspStatusLabel() {
            // Checked in order: LSP disabled; a bound session supplies its own label; a language
            // with managed provisioning maps its provision state; anything else shows "LSP: None".
            if (!lspManager.isLspEnabled()) {
                return "LSP: Off";
            }
            if (editor != null && editor.getLspSession() != null) {
                return editor.getLspSession().getStatusLabel();
            }
            if (language != null && !language.isBlank() && lspManager.supportsProvisioning(language)) {
                LspProvisioner.ProvisionState state = lspManager.getProvisionState(language);
                // Without the managed support installed, "Missing" is shown unless an install is
                // running or has failed, so those two states remain visible.
                if (!lspManager.isManagedSupportInstalled()
                        && state != LspProvisioner.ProvisionState.INSTALLING
                        && state != LspProvisioner.ProvisionState.FAILED) {
                    return "LSP: Missing";
                }
                return switch (state) {
                    case WAITING_CONSENT -> "LSP: Setup";
                    case INSTALLING -> "LSP: Installing";
                    case READY -> "LSP: Ready";
                    case FAILED -> "LSP: Error";
                    case DECLINED -> "LSP: Later";
                    default -> "LSP: None";
                };
            }
            return "LSP: None";
        }

        private String resolveLspStatusHint() {
            // Follows the same order as the label, but also points users to settings when managed
            // support is turned off. With status details disabled, session and provision detail
            // text is left out.
            RebaseConfigManager config = getLspConfig();
            boolean showDetails = config == null || config.isLspShowStatusDetails();
            if (!lspManager.isLspEnabled()) {
                return "Enable LSP In Settings";
            }
            if (config != null && !config.isLspManagedSupportEnabled() && lspManager.supportsProvisioning(language)) {
                return "Enable Managed Support In Settings";
            }
            if (editor != null && editor.getLspSession() != null) {
                String detail = showDetails ? editor.getLspSession().getStatusDetail() : "";
                if (detail != null && !detail.isBlank()) {
                    return detail + "\nClick To Open Support Dir";
                }
                return lspManager.isManagedSupportInstalled() ? "Click To Open Support Dir" : "LSP Active";
            }
            if (language != null && !language.isBlank() && lspManager.supportsProvisioning(language)) {
                String detail = showDetails ? lspManager.getProvisionDetail(language) : "";
                LspProvisioner.ProvisionState state = lspManager.getProvisionState(language);
                if (!lspManager.isManagedSupportInstalled()
                        && state != LspProvisioner.ProvisionState.INSTALLING
                        && state != LspProvisioner.ProvisionState.FAILED) {
                    return "Install Support In Settings";
                }
                return switch (state) {
                    case WAITING_CONSENT -> "Install Support In Settings";
                    case INSTALLING -> detail == null || detail.isBlank() ? "Installing managed support" : detail;
                    case READY -> "Managed support ready\nClick To Open Support Dir";
                    case FAILED -> (detail == null || detail.isBlank() ? "Setup failed" : detail) + "\nInstall Support In Settings";
                    case DECLINED -> "Setup skipped\nInstall Support In Settings";
                    default -> lspManager.isManagedSupportInstalled() ? "Click To Open Support Dir" : "Install Support In Settings";
                };
            }
            return "No managed support for this file";
        }

        private String resolveLspStatusIcon() {
            // A session label containing "Error" shows a close icon, and one containing "Starting"
            // or "Detecting" shows a download icon; any other session label counts as healthy.
            if (!lspManager.isLspEnabled()) {
                return "close.png";
            }
            if (editor != null && editor.getLspSession() != null) {
                String label = editor.getLspSession().getStatusLabel();
                if (label.contains("Error")) {
                    return "close.png";
                }
                if (label.contains("Starting") || label.contains("Detecting")) {
                    return "download.png";
                }
                return "checkmark.png";
            }
            if (language != null && !language.isBlank() && lspManager.supportsProvisioning(language)) {
                return switch (lspManager.getProvisionState(language)) {
                    case READY -> "checkmark.png";
                    case FAILED -> "close.png";
                    case WAITING_CONSENT, INSTALLING, DECLINED -> "download.png";
                    default -> "edit.png";
                };
            }
            return "edit.png";
        }

        private String resolveProblemsHint(int errors, int warnings, int infos) {
            // Built around the diagnostic nearest the cursor. Its message is flattened onto one
            // line and cut to 120 characters plus "..." so the tooltip stays short.
            LspDiagnosticEntry diagnostic = resolvePrimaryDiagnostic(this);
            if (diagnostic == null) {
                return "No Problems";
            }
            String prefix = "Err: " + errors + " Warn: " + warnings + (infos > 0 ? " Info: " + infos : "");
            String message = diagnostic.message() == null ? "" : diagnostic.message().replace('\n', ' ').replace('\r', ' ');
            if (message.length() > 120) {
                message = message.substring(0, 120) + "...";
            }
            return prefix
                    + "\nHover For Issue Details"
                    + "\nClick For Quick Fixes"
                    + (message.isBlank() ? "" : "\n" + message)
                    + "\nShift+Click For All Details";
        }

        private String resolveProblemsIcon(int errors, int warnings, int infos) {
            // Errors take precedence over warnings or infos; only a file with no diagnostics at
            // all gets the checkmark.
            if (errors > 0) {
                return "close.png";
            }
            if (warnings > 0 || infos > 0) {
                return "edit.png";
            }
            return "checkmark.png";
        }

        /**
         * label is what the status bar shows; copyValue is what a click puts on the clipboard.
         */
        private record CopyView(String label, String copyValue) {}
    }

    public static CompletableFuture<Boolean> canOpen(FileSystemProvider provider, Path path) {
        // Treats a file as text when it reads successfully and fewer than 5% of its characters are
        // control characters other than newline, carriage return and tab. Example: 1000 characters
        // with 49 such characters is openable, with 50 it is not. Empty content is accepted; a
        // failed read, null content or a path without a file name is not.
        if (provider == null || path == null || path.getFileName() == null) {
            return CompletableFuture.completedFuture(false);
        }
        // Try reading the file; if we can read it as text, consider it openable
        return provider.read(path).handle((content, e) -> {
            if (e != null) {
                return false; // not readable
            }
            if (content == null) return false;
            if (content.isEmpty()) return true; // empty file is treated as openable text
            int len = content.length();
            int np = 0;
            for (int i = 0; i < len; i++) {
                char c = content.charAt(i);
                // Count ISO control chars excluding common whitespace like \n, \r and \t
                if (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') np++;
            }
            double ratio = (double) np / (double) len;
            return ratio < 0.05; // reject if 5% or more are non-printable control characters
        });
    }

    // New editor windows merge into an existing editor window
    @Override
    public DesktopWindowBehavior getDesktopWindowBehavior() {
        return DesktopWindowBehavior.MERGE_INTO_EXISTING;
    }

    @Override
    public boolean mergeIntoExistingDesktopWindow(Screen existingScreen) {
        // Only merges into another editor screen. Without an initial file there is nothing to
        // forward, and the merge still counts as done.
        if (!(existingScreen instanceof FileEditorScreen existing)) return false;
        if (initialOpenFile == null) return true;
        existing.requestOpenFile(initialOpenFile, workspaceProvider);
        return true;
    }

    // Opens a file in this screen, queuing it if the tabs are not initialized yet.
    public void requestOpenFile(Path path, FileSystemProvider provider) {
        if (path == null || provider == null) return;
        // The tabs manager is created only when init builds the tabs, so earlier requests are
        // queued and opened after state load.
        if (this.tabsManager == null) {
            pendingOpens.add(new PendingOpen(path, provider));
            return;
        }
        openFile(path, provider, null, true);
    }

    private EditorContext getContextForTab(TabsManager.Tab tab) {
        return tabContexts.get(tab);
    }

    public Map<TabsManager.Tab, EditorContext> getTabContexts() {
        // Returns the live map, not a copy, so callers see and can change the screen's own tab
        // mapping.
        return tabContexts;
    }

    public int getActiveTabIndex() {
        return tabs().getActiveTabIndex();
    }

    public Path getWorkspaceRoot() {
        // The active workspace's path takes precedence; the constructor's root is used only when
        // no workspace path is available.
        Path activePath = activeWorkspace != null ? activeWorkspace.getPath() : null;
        return activePath != null ? activePath : workspaceRoot;
    }

    public Instance getInstanceContext() {
        return instanceContext;
    }

    private CodeEditorWidget getActiveEditor() {
        // Reads the tabs manager field directly instead of going through tabs(), and returns null
        // when it has not been built yet.
        TabsManager.Tab active = tabsManager != null ? tabsManager.getActiveTab() : null;
        if (active == null) return null;
        EditorContext ctx = tabContexts.get(active);
        return ctx != null ? ctx.editor : null;
    }

    public Path getConfigDir() {
        return configDir;
    }

    private void updateCompletionEnabledForActive() {
        // Tabs are compared by identity with the active one; every other tab's completion is
        // switched off so only the visible editor offers completions.
        TabsManager.Tab active = tabs().getActiveTab();
        for (Map.Entry<TabsManager.Tab, EditorContext> entry : tabContexts.entrySet()) {
            boolean enable = entry.getKey() == active;
            if (entry.getValue().completion != null) {
                entry.getValue().completion.setEnabled(enable);
            }
        }
    }

    private void bindLsp(EditorContext ctx) {
        // Asks the manager for a session for this file. The callback passed in, whenever the
        // manager runs it, re-binds on the UI thread. With no session, the old session's document
        // is closed and diagnostics and completion are detached from LSP. With a session, the
        // document is opened again only when the session changed or is not ready yet, so repeated
        // binds to a ready session do not reopen it.
        if (ctx == null || ctx.editor == null || ctx.path == null) return;
        LspSession previousSession = ctx.editor.getLspSession();
        Path workspace = getWorkspaceRoot();
        LspSession session = lspManager.acquireSession(this, ctx.provider, workspace, ctx.path, ctx.language, () -> ScreenManager.getInstance().execute(() -> {
            if (ctx.editor == null || ctx.path == null) return;
            bindLsp(ctx);
            updateActiveStatusBar();
        }), false);
        if (session == null) {
            if (previousSession != null && ctx.path != null) {
                previousSession.closeDocument(ctx.path);
            }
            ctx.editor.getDiagnosticsPlugin().bind(null, null);
            ctx.editor.setLspSession(null);
            if (ctx.completion != null) {
                ctx.completion.setContext(ctx.path, ctx.provider, ctx.language, getWorkspaceRoot(), instanceContext);
            }
            ctx.refreshStatusBarDynamic();
            return;
        }
        ctx.editor.setLspSession(session);
        session.setClientBridge(lspClientBridge);
        ctx.editor.getDiagnosticsPlugin().bind(session, ctx.path);
        if (ctx.completion != null) {
            ctx.completion.setContext(ctx.path, ctx.provider, ctx.language, getWorkspaceRoot(), instanceContext);
        }
        if (session != previousSession || !session.isReady()) {
            session.openDocument(ctx.path, ctx.editor.getText(), ctx.language);
        }
        ctx.refreshStatusBarDynamic();
    }

    private void rebindLsp(EditorContext ctx, Path oldPath) {
        // The old session's document is closed under the old path, because by this point the
        // context already carries the new path.
        if (ctx == null || ctx.editor == null) return;
        LspSession oldSession = ctx.editor.getLspSession();
        if (oldSession != null && oldPath != null) {
            oldSession.closeDocument(oldPath);
        }
        bindLsp(ctx);
    }

    private void closeLsp(EditorContext ctx) {
        // Closes the document under its current path and unbinds diagnostics, leaving the editor
        // with no session.
        if (ctx == null || ctx.editor == null) return;
        LspSession session = ctx.editor.getLspSession();
        if (session != null && ctx.path != null) {
            session.closeDocument(ctx.path);
        }
        ctx.editor.getDiagnosticsPlugin().bind(null, null);
        ctx.editor.setLspSession(null);
    }

    private void showHoverForActive() {
        // Requests hover information at the cursor and sends the full current text with the
        // request. An empty or blank result shows a notification instead of an empty popup.
        // Without a session, the user is told to open a supported file.
        EditorContext ctx = getActiveEditorContext();
        if (ctx == null || ctx.editor == null || ctx.path == null) return;
        LspSession session = ctx.editor.getLspSession();
        if (session == null) {
            new Notification("LSP Unavailable", "Open A Supported File", Notification.Type.INFO);
            return;
        }
        int line = ctx.editor.getCursorLine();
        int col = ctx.editor.getCursorCol();
        session.hover(ctx.path, ctx.editor.getText(), ctx.language, line, col).thenAccept(info -> ScreenManager.getInstance().execute(() -> {
            if (info == null || info.content() == null || info.content().isBlank()) {
                new Notification("LSP Hover", "Nothing Available", Notification.Type.INFO);
                return;
            }
            showHoverPopup(ctx, info);
        })).exceptionally(error -> {
            ScreenManager.getInstance().execute(() -> new Notification("LSP Hover Failed", rootMessage(error), Notification.Type.ERROR));
            return null;
        });
    }

    private void showCodeActionsForActive() {
        showCodeActionsForActive(false);
    }

    private void showCodeActionsForActive(boolean quickFixOnly) {
        // Uses the selection when there is one, otherwise a zero-width range at the cursor.
        EditorContext ctx = getActiveEditorContext();
        if (ctx == null || ctx.editor == null || ctx.path == null) return;
        int[] range = resolveActionRange(ctx);
        requestCodeActions(ctx, range[0], range[1], range[2], range[3], quickFixOnly);
    }

    private void showCodeActionsForPrimaryDiagnostic(boolean quickFixOnly) {
        // Uses the range of the diagnostic nearest the cursor. With no diagnostics it falls back
        // to the cursor or selection range.
        EditorContext ctx = getActiveEditorContext();
        if (ctx == null || ctx.editor == null || ctx.path == null) return;
        LspDiagnosticEntry diagnostic = resolvePrimaryDiagnostic(ctx);
        if (diagnostic == null) {
            showCodeActionsForActive(quickFixOnly);
            return;
        }
        requestCodeActions(ctx, diagnostic.startLine(), diagnostic.startCol(), diagnostic.safeEndLine(), diagnostic.safeEndCol(), quickFixOnly);
    }

    private void showCodeActionsForDiagnostic(EditorContext ctx, LspDiagnosticEntry diagnostic, boolean quickFixOnly) {
        if (ctx == null || diagnostic == null) return;
        requestCodeActions(ctx, diagnostic.startLine(), diagnostic.startCol(), diagnostic.safeEndLine(), diagnostic.safeEndCol(), quickFixOnly);
    }

    private void requestCodeActions(EditorContext ctx, int startLine, int startCol, int endLine, int endCol, boolean quickFixOnly) {
        // The quickFixOnly flag is passed to the session and also picks the notification titles,
        // "Quick Fixes" or "LSP Actions".
        if (ctx == null || ctx.editor == null || ctx.path == null) return;
        LspSession session = ctx.editor.getLspSession();
        if (session == null) {
            new Notification(quickFixOnly ? "Quick Fixes" : "LSP Actions", "Open A Supported File", Notification.Type.INFO);
            return;
        }
        session.codeActions(ctx.path, ctx.editor.getText(), ctx.language, startLine, startCol, endLine, endCol, quickFixOnly)
                .thenAccept(actions -> ScreenManager.getInstance().execute(() -> showCodeActionsMenu(ctx, actions)))
                .exceptionally(error -> {
                    ScreenManager.getInstance().execute(() -> new Notification(
                            quickFixOnly ? "Quick Fixes Failed" : "LSP Actions Failed",
                            rootMessage(error),
                            Notification.Type.ERROR
                    ));
                    return null;
                });
    }

    private void showDiagnosticDetailsForActive() {
        // Shows every current diagnostic in one popup, capped at 16 by the popup builder, or a "No
        // Problems" notice when there are none.
        EditorContext ctx = getActiveEditorContext();
        if (ctx == null || ctx.editor == null) return;
        List<LspDiagnosticEntry> diagnostics = ctx.editor.getDiagnosticsPlugin().getDiagnostics();
        if (diagnostics.isEmpty()) {
            new Notification("Problems", "No Problems", Notification.Type.INFO);
            return;
        }
        showDiagnosticDetailsPopup(ctx, diagnostics);
    }

    private void showDiagnosticDetailsFor(EditorContext ctx, LspDiagnosticEntry diagnostic) {
        if (ctx == null || diagnostic == null) return;
        showDiagnosticDetailsPopup(ctx, List.of(diagnostic));
    }

    private void goToDefinitionForActive() {
        // Asks the server for definitions at the cursor; the results go to handleDefinitions,
        // which jumps directly or offers a menu.
        EditorContext ctx = getActiveEditorContext();
        if (ctx == null || ctx.editor == null || ctx.path == null) return;
        LspSession session = ctx.editor.getLspSession();
        if (session == null) {
            new Notification("Go To Definition", "Open A Supported File", Notification.Type.INFO);
            return;
        }
        int line = ctx.editor.getCursorLine();
        int col = ctx.editor.getCursorCol();
        session.definitions(ctx.path, ctx.editor.getText(), ctx.language, line, col).thenAccept(definitions -> ScreenManager.getInstance().execute(() -> handleDefinitions(ctx, definitions))).exceptionally(error -> {
            ScreenManager.getInstance().execute(() -> new Notification("Definition Failed", rootMessage(error), Notification.Type.ERROR));
            return null;
        });
    }

    private void navigateBack() {
        // Pops the newest point and opens it without pushing history, so going back never adds a
        // new entry.
        NavigationPoint point = navigationHistory.pollLast();
        if (point == null) {
            new Notification("Navigation", "Nothing To Go Back To", Notification.Type.INFO);
            return;
        }
        openDefinitionTarget(point.definitionTarget(), false);
    }

    private EditorContext getActiveEditorContext() {
        TabsManager.Tab active = tabs().getActiveTab();
        return active == null ? null : tabContexts.get(active);
    }

    private LspDiagnosticEntry resolvePrimaryDiagnostic(EditorContext ctx) {
        // Choice order: the first diagnostic, by start position, whose range contains the cursor;
        // otherwise the first one starting at or after the cursor; otherwise it wraps to the first
        // one. Example: diagnostics at (2,0) and (10,4) with the cursor at (5,0) give (10,4); with
        // the cursor at (12,0) they give (2,0).
        if (ctx == null || ctx.editor == null) return null;
        List<LspDiagnosticEntry> diagnostics = new ArrayList<>(ctx.editor.getDiagnosticsPlugin().getDiagnostics());
        if (diagnostics.isEmpty()) return null;
        diagnostics.sort(Comparator
                .comparingInt(LspDiagnosticEntry::startLine)
                .thenComparingInt(LspDiagnosticEntry::startCol));
        int line = ctx.editor.getCursorLine();
        int col = ctx.editor.getCursorCol();
        for (LspDiagnosticEntry diagnostic : diagnostics) {
            if (diagnosticContains(diagnostic, line, col)) {
                return diagnostic;
            }
        }
        for (LspDiagnosticEntry diagnostic : diagnostics) {
            if (diagnostic.startLine() > line) {
                return diagnostic;
            }
            if (diagnostic.startLine() == line && diagnostic.startCol() >= col) {
                return diagnostic;
            }
        }
        return diagnostics.getFirst();
    }

    private boolean diagnosticContains(LspDiagnosticEntry diagnostic, int line, int col) {
        // Both ends are inclusive. For a diagnostic spanning (3,5) to (3,9), the cursor at (3,5)
        // or (3,9) is inside, and (3,10) is outside.
        if (diagnostic == null) return false;
        int startLine = diagnostic.startLine();
        int startCol = diagnostic.startCol();
        int endLine = diagnostic.safeEndLine();
        int endCol = diagnostic.safeEndCol();
        if (line < startLine || line > endLine) return false;
        if (line == startLine && col < startCol) return false;
        return line != endLine || col <= endCol;
    }

    private int[] resolveActionRange(EditorContext ctx) {
        if (ctx.editor.hasActiveSelection()) {
            TextAreaWidget.SelectionRange range = ctx.editor.getSelectionRange();
            if (range != null) {
                return new int[]{range.startLine(), range.startCol(), range.endLine(), range.endCol()};
            }
        }
        int line = ctx.editor.getCursorLine();
        int col = ctx.editor.getCursorCol();
        return new int[]{line, col, line, col};
    }

    private void showHoverPopup(EditorContext ctx, LspSession.HoverInfo info) {
        // The popup follows the screen size within fixed bounds. A 1000-pixel-wide screen gives
        // min(720, max(360, 880)) = 720. The content area is 80 pixels shorter than the popup.
        int popupWidth = Math.min(720, Math.max(360, width - 120));
        int popupHeight = Math.min(420, Math.max(180, height - 140));
        PopupWidget.Builder builder = new PopupWidget.Builder("LSP Hover")
                .size(popupWidth, popupHeight)
                .setResizable(true)
                .setMinSize(320, 160);
        if (info.markdown()) {
            builder.addMarkdown("Details", info.content(), popupHeight - 80);
        } else {
            builder.addTextArea("Details", info.content(), popupHeight - 80, null);
        }
        PopupWidget popup = builder.build();
        addDrawableChild(popup);
        popup.show();
    }

    private void showCodeActionsMenu(EditorContext ctx, List<LspSession.CodeActionItem> actions) {
        // Lists up to 12 actions in a context menu near the cursor. Preferred actions are marked
        // with " *". Disabled actions stay visible but only explain why when clicked. A "More
        // Actions" entry opens the full popup when there are more than 12.
        if (actions == null || actions.isEmpty()) {
            new Notification("Quick Fixes", "Nothing Available For Current Issue", Notification.Type.INFO);
            return;
        }
        // Clamped so the menu stays at least 12 pixels from the side edges, no higher than 60
        // pixels from the top, and no lower than 20 pixels above the bottom.
        int menuX = Math.max(12, Math.min(width - 12, ctx.editor.getCursorScreenX() + 12));
        int menuY = Math.max(60, Math.min(height - 20, ctx.editor.getCursorScreenY() + 12));
        ContextMenuWidget.Builder builder = new ContextMenuWidget.Builder(this);
        int max = Math.min(actions.size(), 12);
        for (int i = 0; i < max; i++) {
            LspSession.CodeActionItem action = actions.get(i);
            String label = action.title();
            if (action.preferred()) {
                label += " *";
            }
            String hint = action.disabledReason();
            if (hint == null || hint.isBlank()) {
                // The item hint is the disabled reason when there is one, otherwise the action
                // kind, otherwise "Apply Action".
                hint = action.kind() == null || action.kind().isBlank() ? "Apply Action" : action.kind();
            }
            String icon = action.isDisabled()
                    ? "close.png"
                    : action.isQuickFix()
                    ? "checkmark.png"
                    : "edit.png";
            if (action.isDisabled()) {
                builder.addIconItem(label, icon, () -> new Notification("Action Disabled", action.disabledReason(), Notification.Type.INFO), hint);
            } else {
                builder.addIconItem(label, icon, () -> applyCodeAction(ctx, action), hint);
            }
        }
        if (actions.size() > max) {
            builder.addSeparator();
            builder.addItem("More Actions", () -> showCodeActionsPopup(ctx, actions), "Open Full List");
        }
        showContextMenu(menuX, menuY, builder);
    }

    private void showDiagnosticDetailsPopup(EditorContext ctx, List<LspDiagnosticEntry> diagnostics) {
        // Shows at most 16 entries, each titled with severity and 1-based position; backslashes in
        // the messages are escaped before being rendered as markdown.
        PopupWidget.Builder builder = new PopupWidget.Builder("Problems")
                .size(Math.min(720, Math.max(420, width - 80)), Math.min(540, Math.max(240, height - 100)))
                .setResizable(true)
                .setMinSize(360, 220);
        int shown = 0;
        for (LspDiagnosticEntry diagnostic : diagnostics) {
            if (shown >= 16) break;
            String title = formatDiagnosticLabel(diagnostic);
            String message = diagnostic.message() == null || diagnostic.message().isBlank() ? "No details" : diagnostic.message();
            builder.addMarkdown(title, escapeDiagnosticMarkdown(message), 74);
            shown++;
        }
        PopupWidget popup = builder.build();
        addDrawableChild(popup);
        popup.show();
    }

    private void showCodeActionsPopup(EditorContext ctx, List<LspSession.CodeActionItem> actions) {
        // Shows at most 20 actions, one row per action labeled by kind. Disabled actions show as
        // inactive buttons.
        PopupWidget.Builder builder = new PopupWidget.Builder("LSP Actions")
                .size(Math.min(680, Math.max(420, width - 80)), Math.min(520, Math.max(220, height - 100)))
                .setResizable(true)
                .setMinSize(360, 180);
        int shown = 0;
        for (LspSession.CodeActionItem action : actions) {
            if (shown >= 20) break;
            AnimatedButton button = new AnimatedButton.Builder()
                    .label(action.preferred() ? action.title() + " *" : action.title())
                    .onClick(() -> applyCodeAction(ctx, action))
                    .build();
            button.setActive(!action.isDisabled());
            builder.addRow(action.kind() == null || action.kind().isBlank() ? "Action" : action.kind(), true, 20, button);
            shown++;
        }
        PopupWidget popup = builder.build();
        addDrawableChild(popup);
        popup.show();
    }

    private void applyCodeAction(EditorContext ctx, LspSession.CodeActionItem action) {
        // Runs the action against the current text. A null result is reported as a failure;
        // otherwise the session's success flag picks the notification type and title.
        if (ctx == null || ctx.editor == null || ctx.path == null) return;
        LspSession session = ctx.editor.getLspSession();
        if (session == null) {
            new Notification("LSP Action", "Session Unavailable", Notification.Type.INFO);
            return;
        }
        session.executeCodeAction(ctx.path, ctx.editor.getText(), ctx.language, action).thenAccept(result -> ScreenManager.getInstance().execute(() -> {
            if (result == null) {
                new Notification("LSP Action Failed", "Unknown Error", Notification.Type.ERROR);
                return;
            }
            Notification.Type type = result.success() ? Notification.Type.SUCCESS : Notification.Type.ERROR;
            new Notification(result.success() ? "LSP Action" : "LSP Action Failed", result.message(), type);
            ctx.refreshStatusBarDynamic();
        })).exceptionally(error -> {
            ScreenManager.getInstance().execute(() -> new Notification("LSP Action Failed", rootMessage(error), Notification.Type.ERROR));
            return null;
        });
    }

    private void handleDefinitions(EditorContext ctx, List<LspSession.DefinitionTarget> definitions) {
        // A single definition is opened directly. Several definitions get a menu of up to 12
        // entries at the cursor, plus a full-list popup when there are more.
        if (definitions == null || definitions.isEmpty()) {
            new Notification("Go To Definition", "Nothing Found", Notification.Type.INFO);
            return;
        }
        if (definitions.size() == 1) {
            openDefinitionTarget(definitions.getFirst(), true);
            return;
        }
        int menuX = Math.max(12, Math.min(width - 12, ctx.editor.getCursorScreenX() + 12));
        int menuY = Math.max(60, Math.min(height - 20, ctx.editor.getCursorScreenY() + 12));
        ContextMenuWidget.Builder builder = new ContextMenuWidget.Builder(this);
        int max = Math.min(definitions.size(), 12);
        for (int i = 0; i < max; i++) {
            LspSession.DefinitionTarget target = definitions.get(i);
            builder.addIconItem(formatDefinitionLabel(target), "edit.png", () -> openDefinitionTarget(target, true), target.path().toString());
        }
        if (definitions.size() > max) {
            builder.addSeparator();
            builder.addItem("More Results", () -> showDefinitionsPopup(definitions), "Open Full List");
        }
        showContextMenu(menuX, menuY, builder);
    }

    private void showDefinitionsPopup(List<LspSession.DefinitionTarget> definitions) {
        // Lists up to 20 definitions, each row labeled with the target's full path and a button
        // showing file name and line.
        PopupWidget.Builder builder = new PopupWidget.Builder("Definitions")
                .size(Math.min(680, Math.max(420, width - 80)), Math.min(520, Math.max(220, height - 100)))
                .setResizable(true)
                .setMinSize(360, 180);
        int shown = 0;
        for (LspSession.DefinitionTarget target : definitions) {
            if (shown >= 20) break;
            AnimatedButton button = new AnimatedButton.Builder()
                    .label(formatDefinitionLabel(target))
                    .onClick(() -> openDefinitionTarget(target, true))
                    .build();
            builder.addRow(target.path().toString(), true, 20, button);
            shown++;
        }
        PopupWidget popup = builder.build();
        addDrawableChild(popup);
        popup.show();
    }

    private void openDefinitionTarget(LspSession.DefinitionTarget target, boolean pushHistory) {
        // When pushHistory is set, the current file and cursor are saved as a zero-width target
        // before jumping. The target is opened with the provider matching its path, and once open
        // the cursor and selection move to its selection range, or its full range when no
        // selection range is given.
        if (target == null || target.path() == null) return;
        EditorContext current = getActiveEditorContext();
        if (pushHistory && current != null && current.path != null && current.editor != null) {
            Range currentRange = new Range(
                    new org.eclipse.lsp4j.Position(current.editor.getCursorLine(), current.editor.getCursorCol()),
                    new org.eclipse.lsp4j.Position(current.editor.getCursorLine(), current.editor.getCursorCol())
            );
            navigationHistory.addLast(new NavigationPoint(new LspSession.DefinitionTarget(current.path, currentRange, currentRange, current.path.toUri().toString())));
        }
        openFile(target.path(), resolveProviderForPath(target.path()), null, true).thenRun(() -> ScreenManager.getInstance().execute(() -> {
            // The context is found by path alone, so with the same path open from two machines,
            // the first match in the map is used.
            EditorContext opened = findContextByPath(target.path());
            if (opened == null || opened.editor == null) return;
            Range selection = target.selectionRange() != null ? target.selectionRange() : target.range();
            if (selection != null) {
                opened.editor.setCursor(selection.getStart().getLine(), selection.getStart().getCharacter());
                opened.editor.setSelection(selection.getStart().getLine(), selection.getStart().getCharacter(), selection.getEnd().getLine(), selection.getEnd().getCharacter());
            }
            updateActiveStatusBar();
        })).exceptionally(error -> {
            ScreenManager.getInstance().execute(() -> new Notification("Open Definition Failed", rootMessage(error), Notification.Type.ERROR));
            return null;
        });
    }

    private FileSystemProvider resolveProviderForPath(Path path) {
        // Paths under the active root use the active workspace's provider; anything else uses the
        // provider the screen was built with.
        Path workspace = getWorkspaceRoot();
        if (path != null && workspace != null && path.startsWith(workspace)) {
            return resolveProviderForWorkspace(activeWorkspace);
        }
        return workspaceProvider;
    }

    private EditorContext findContextByPath(Path path) {
        // Returns the first context whose path is equal, in map iteration order, or null.
        if (path == null) return null;
        for (EditorContext value : tabContexts.values()) {
            if (path.equals(value.path)) {
                return value;
            }
        }
        return null;
    }

    private String formatDefinitionLabel(LspSession.DefinitionTarget target) {
        if (target == null || target.path() == null) return "Unknown";
        Range selection = target.selectionRange() != null ? target.selectionRange() : target.range();
        int line = selection != null ? selection.getStart().getLine() + 1 : 1;
        Path fileName = target.path().getFileName();
        return (fileName != null ? fileName.toString() : target.path().toString()) + ":" + line;
    }

    private String rootMessage(Throwable error) {
        // Follows the cause chain to its deepest throwable, stopping on self-causes, and uses its
        // message. Example: a CompletionException wrapping an IOException("denied") gives
        // "denied". A missing or blank message gives "Unknown Error".
        Throwable cause = error;
        while (cause != null && cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause != null && cause.getMessage() != null && !cause.getMessage().isBlank() ? cause.getMessage() : "Unknown Error";
    }

    private String formatDiagnosticLabel(LspDiagnosticEntry diagnostic) {
        if (diagnostic == null) return "Problem";
        // Uses the LSP severity codes: 1 is error, 2 warning, 3 information; 4 and any other value
        // are shown as hints.
        String severity = switch (diagnostic.severity()) {
            case 1 -> "Error";
            case 2 -> "Warning";
            case 3 -> "Info";
            default -> "Hint";
        };
        return severity + " Ln " + (diagnostic.startLine() + 1) + " Col " + (diagnostic.startCol() + 1);
    }

    private String escapeDiagnosticMarkdown(String text) {
        if (text == null || text.isBlank()) return "No details";
        // Only backslashes are doubled. Other markdown characters are passed through as they are.
        return text.replace("\\", "\\\\");
    }

    private void showLspActionsMenu(EditorContext ctx) {
        // Opens below the LSP status widget, clamped to the screen. "Go Back" appears only when
        // history exists, and the support-folder item only when managed support is installed.
        if (ctx == null || ctx.editor == null || ctx.lspWidget == null) return;
        int menuX = Math.max(8, Math.min(width - 8, ctx.lspWidget.getX() + 6));
        int menuY = Math.max(54, Math.min(height - 8, ctx.lspWidget.getY() + ctx.lspWidget.getHeight() + 4));
        ContextMenuWidget.Builder builder = new ContextMenuWidget.Builder(this)
                .addIconItem("Hover Details", "edit.png", this::showHoverForActive, "F1")
                .addIconItem("Quick Fixes", "checkmark.png", () -> showCodeActionsForActive(true), "Ctrl+Enter")
                .addIconItem("All Actions", "panel.png", this::showCodeActionsForActive, "Ctrl+Enter")
                .addIconItem("Go To Definition", "edit.png", this::goToDefinitionForActive, "Ctrl+B");
        if (!navigationHistory.isEmpty()) {
            builder.addIconItem("Go Back", "goback.png", this::navigateBack, "Alt+Left");
        }
        if (lspManager.isManagedSupportInstalled()) {
            builder.addSeparator();
            builder.addIconItem("Open Support Dir", "explorer.png", this::openManagedSupportDir, "Managed Support");
        }
        showContextMenu(menuX, menuY, builder);
    }

    private CompletableFuture<ApplyWorkspaceEditResponse> applyWorkspaceEdit(WorkspaceEdit edit, String label) {
        // Applies the edit on the UI thread and turns the outcome into an LSP response: applied,
        // or not applied with the deepest error message. Failures are reported through the
        // response rather than by completing exceptionally.
        CompletableFuture<ApplyWorkspaceEditResponse> future = new CompletableFuture<>();
        ScreenManager.getInstance().execute(() -> applyWorkspaceEditOnUi(edit).whenComplete((ignored, error) -> {
            ApplyWorkspaceEditResponse response = new ApplyWorkspaceEditResponse();
            if (error != null) {
                response.setApplied(false);
                response.setFailureReason(rootMessage(error));
            } else {
                response.setApplied(true);
            }
            future.complete(response);
        }));
        return future;
    }

    private CompletableFuture<Void> applyWorkspaceEditOnUi(WorkspaceEdit edit) {
        if (edit == null) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> future = CompletableFuture.completedFuture(null);
        // documentChanges takes precedence over the plain changes map when both are present,
        // matching the LSP rule. The status bar is refreshed once after everything has been
        // applied.
        if (edit.getDocumentChanges() != null && !edit.getDocumentChanges().isEmpty()) {
            future = future.thenCompose(ignored -> applyDocumentChanges(edit.getDocumentChanges()));
        } else if (edit.getChanges() != null && !edit.getChanges().isEmpty()) {
            future = future.thenCompose(ignored -> applyUriChanges(edit.getChanges()));
        }
        return future.thenRun(() -> ScreenManager.getInstance().execute(this::updateActiveStatusBar));
    }

    private CompletableFuture<Void> applyUriChanges(Map<String, List<TextEdit>> changes) {
        // Files are edited one after another, each step on the UI thread. URIs that are not file
        // URIs are skipped.
        CompletableFuture<Void> future = CompletableFuture.completedFuture(null);
        for (Map.Entry<String, List<TextEdit>> entry : changes.entrySet()) {
            Path path = uriToPath(entry.getKey());
            if (path == null) {
                continue;
            }
            future = future.thenComposeAsync(ignored -> applyTextEdits(path, entry.getValue()), ScreenManager.getInstance()::execute);
        }
        return future;
    }

    private CompletableFuture<Void> applyDocumentChanges(List<Either<TextDocumentEdit, ResourceOperation>> changes) {
        // Changes run strictly in list order. Text edits run on the UI thread, and create, rename
        // and delete operations chain on whichever thread finished the previous step. Null entries
        // are skipped.
        CompletableFuture<Void> future = CompletableFuture.completedFuture(null);
        for (Either<TextDocumentEdit, ResourceOperation> change : changes) {
            if (change == null) {
                continue;
            }
            if (change.isLeft()) {
                future = future.thenComposeAsync(ignored -> applyTextDocumentEdit(change.getLeft()), ScreenManager.getInstance()::execute);
            } else {
                future = future.thenCompose(ignored -> applyResourceOperation(change.getRight()));
            }
        }
        return future;
    }

    private CompletableFuture<Void> applyTextDocumentEdit(TextDocumentEdit edit) {
        // Edits with no document or URI, or with a URI that is not a local file URI, are ignored
        // and complete at once.
        if (edit == null || edit.getTextDocument() == null || edit.getTextDocument().getUri() == null) {
            return CompletableFuture.completedFuture(null);
        }
        Path path = uriToPath(edit.getTextDocument().getUri());
        if (path == null) {
            return CompletableFuture.completedFuture(null);
        }
        return applyTextEdits(path, edit.getEdits());
    }

    private CompletableFuture<Void> applyTextEdits(Path path, List<? extends TextEdit> edits) {
        // An open file is edited in its editor buffer, so the change is not written until the user
        // saves. The selection covers the last edit's range and the cursor moves to its end. A
        // file that is not open is read, edited and written back through its provider.
        if (path == null || edits == null || edits.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        EditorContext open = findContextByPath(path);
        if (open != null && open.editor != null) {
            String updated = applyTextEditsToContent(open.editor.getText(), edits);
            open.editor.setText(updated);
            // "Last" means last in the list as given, not in the reverse-sorted order used when
            // applying.
            TextEdit last = edits.getLast();
            if (last != null && last.getRange() != null) {
                Range range = last.getRange();
                open.editor.setSelection(range.getStart().getLine(), range.getStart().getCharacter(), range.getEnd().getLine(), range.getEnd().getCharacter());
                open.editor.setCursor(range.getEnd().getLine(), range.getEnd().getCharacter());
            }
            open.refreshStatusBarDynamic();
            return CompletableFuture.completedFuture(null);
        }
        FileSystemProvider provider = resolveProviderForPath(path);
        return provider.read(path)
                .thenCompose(content -> provider.write(path, applyTextEditsToContent(content, edits)));
    }

    private String applyTextEditsToContent(String original, List<? extends TextEdit> edits) {
        // Edits are applied from the end of the text toward the start, so earlier offsets stay
        // valid. Edits without a range are dropped, and a null newText deletes the range. Example:
        // on "ab\ncd", replacing (1,0)-(1,1) with "X" and (0,0)-(0,1) with "Y" applies the
        // second-line edit first and gives "Yb\nXd".
        String content = original == null ? "" : original;
        List<TextEdit> sorted = new ArrayList<>();
        for (TextEdit edit : edits) {
            if (edit != null && edit.getRange() != null) {
                sorted.add(edit);
            }
        }
        sorted.sort((first, second) -> {
            int line = Integer.compare(second.getRange().getStart().getLine(), first.getRange().getStart().getLine());
            if (line != 0) return line;
            int col = Integer.compare(second.getRange().getStart().getCharacter(), first.getRange().getStart().getCharacter());
            if (col != 0) return col;
            int endLine = Integer.compare(second.getRange().getEnd().getLine(), first.getRange().getEnd().getLine());
            if (endLine != 0) return endLine;
            return Integer.compare(second.getRange().getEnd().getCharacter(), first.getRange().getEnd().getCharacter());
        });
        String updated = content;
        for (TextEdit edit : sorted) {
            int start = offsetFor(updated, edit.getRange().getStart());
            int end = offsetFor(updated, edit.getRange().getEnd());
            updated = updated.substring(0, start) + (edit.getNewText() == null ? "" : edit.getNewText()) + updated.substring(end);
        }
        return updated;
    }

    private int offsetFor(String text, org.eclipse.lsp4j.Position position) {
        // Turns a line and character into a string offset, counting Java chars. Both are clamped:
        // past the end of a line stops at its newline, and past the last line stops at the end of
        // the text. Example with "ab\ncd": (1,1) gives 4, (0,9) gives 2, (5,0) gives 5. Negative
        // values count as 0.
        if (position == null || text == null || text.isEmpty()) return 0;
        int targetLine = Math.max(0, position.getLine());
        int targetCol = Math.max(0, position.getCharacter());
        int line = 0;
        int offset = 0;
        while (line < targetLine && offset < text.length()) {
            if (text.charAt(offset++) == '\n') {
                line++;
            }
        }
        int lineStart = offset;
        while (offset < text.length() && text.charAt(offset) != '\n' && (offset - lineStart) < targetCol) {
            offset++;
        }
        return offset;
    }

    private CompletableFuture<Void> applyResourceOperation(ResourceOperation operation) {
        // Create errors are swallowed. A rename updates any open tab for the old path. A delete
        // closes the tab for that path. Null or unknown operation types complete without doing
        // anything.
        if (operation == null) {
            return CompletableFuture.completedFuture(null);
        }
        if (operation instanceof CreateFile createFile) {
            Path path = uriToPath(createFile.getUri());
            if (path == null) {
                return CompletableFuture.completedFuture(null);
            }
            FileSystemProvider provider = resolveProviderForPath(path);
            return provider.createFile(path).exceptionally(error -> null);
        }
        if (operation instanceof RenameFile renameFile) {
            Path oldPath = uriToPath(renameFile.getOldUri());
            Path newPath = uriToPath(renameFile.getNewUri());
            if (oldPath == null || newPath == null) {
                return CompletableFuture.completedFuture(null);
            }
            FileSystemProvider provider = resolveProviderForPath(oldPath);
            return provider.rename(oldPath, newPath).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                handleRenamedOpenFile(oldPath, newPath);
            }));
        }
        if (operation instanceof DeleteFile deleteFile) {
            Path path = uriToPath(deleteFile.getUri());
            if (path == null) {
                return CompletableFuture.completedFuture(null);
            }
            FileSystemProvider provider = resolveProviderForPath(path);
            return provider.delete(List.of(path)).thenRun(() -> ScreenManager.getInstance().execute(() -> handleDeletedOpenFile(path)));
        }
        return CompletableFuture.completedFuture(null);
    }

    private void handleRenamedOpenFile(Path oldPath, Path newPath) {
        // Brings an open tab in line with a rename done by the server: new path, language from the
        // new name, completion context and tab label. Its LSP document is then closed under the
        // old path and reopened.
        TabsManager.Tab tab = findTabByPath(oldPath);
        if (tab == null) return;
        EditorContext ctx = tabContexts.get(tab);
        if (ctx == null) return;
        ctx.path = newPath;
        ctx.language = detectLanguage(newPath.getFileName() != null ? newPath.getFileName().toString() : newPath.toString());
        ctx.editor.setLanguage(ctx.language);
        if (ctx.completion != null) {
            ctx.completion.setContext(ctx.path, ctx.provider, ctx.language, getWorkspaceRoot(), instanceContext);
        }
        tab.setName(newPath.getFileName() != null ? newPath.getFileName().toString() : newPath.toString());
        rebindLsp(ctx, oldPath);
        ctx.refreshStatusBarDynamic();
    }

    private void handleDeletedOpenFile(Path path) {
        // Closing goes through the tabs manager by index, the same way the Ctrl+W shortcut does.
        TabsManager.Tab tab = findTabByPath(path);
        if (tab == null) return;
        int index = tabs().getTabs().indexOf(tab);
        if (index >= 0) {
            tabs().removeTab(index);
        }
    }

    private TabsManager.Tab findTabByPath(Path path) {
        // Returns the first tab, in map iteration order, whose context has an equal path, or null.
        if (path == null) return null;
        for (Map.Entry<TabsManager.Tab, EditorContext> entry : tabContexts.entrySet()) {
            if (path.equals(entry.getValue().path)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private CompletableFuture<ShowDocumentResult> showDocument(String uri, Range selection) {
        // Opens the URI's file and, once it is open, places the cursor and selection on the UI
        // thread. It completes with false for non-file URIs or failed opens, and with true
        // otherwise, even when no selection was given.
        CompletableFuture<ShowDocumentResult> future = new CompletableFuture<>();
        ScreenManager.getInstance().execute(() -> {
            Path path = uriToPath(uri);
            if (path == null) {
                future.complete(new ShowDocumentResult(false));
                return;
            }
            openFile(path, resolveProviderForPath(path), null, true).whenComplete((ignored, error) -> {
                ScreenManager.getInstance().execute(() -> {
                    if (error != null) {
                        future.complete(new ShowDocumentResult(false));
                        return;
                    }
                    EditorContext opened = findContextByPath(path);
                    if (opened != null && opened.editor != null && selection != null) {
                        opened.editor.setCursor(selection.getStart().getLine(), selection.getStart().getCharacter());
                        opened.editor.setSelection(selection.getStart().getLine(), selection.getStart().getCharacter(), selection.getEnd().getLine(), selection.getEnd().getCharacter());
                    }
                    updateActiveStatusBar();
                    future.complete(new ShowDocumentResult(true));
                });
            });
        });
        return future;
    }

    private Path uriToPath(String uri) {
        // Only "file" URIs map to paths; the result is absolute and normalized on the default file
        // system. Malformed URIs and other schemes give null.
        try {
            URI parsed = URI.create(uri);
            if (!"file".equalsIgnoreCase(parsed.getScheme())) {
                return null;
            }
            return Path.of(parsed).toAbsolutePath().normalize();
        } catch (Exception ignored) {
            return null;
        }
    }

    private void focusNextDiagnostic() {
        TabsManager.Tab active = tabs().getActiveTab();
        if (active == null) return;
        EditorContext ctx = tabContexts.get(active);
        if (ctx == null || ctx.editor == null) return;
        // The status bar is rebuilt only when the diagnostics plugin actually moved to a
        // diagnostic.
        if (ctx.editor.getDiagnosticsPlugin().focusNextDiagnostic() != null) {
            updateActiveStatusBar();
        }
    }

    private RebaseConfigManager getLspConfig() {
        // A failure to reach the config gives null, and callers then treat every LSP option as on.
        try {
            return Rebase.get().getConfigManager();
        } catch (Exception ignored) {
            return null;
        }
    }

    private void handleLspWidgetAction(EditorContext ctx) {
        // Decision order: with a session, show the actions menu. Then report LSP disabled. For a
        // language with managed provisioning: report managed support disabled, show install
        // progress, open the support folder when installed, or point to settings. Any other
        // language gets a notice that it has no managed support.
        if (ctx == null) return;
        if (ctx.editor != null && ctx.editor.getLspSession() != null) {
            showLspActionsMenu(ctx);
            return;
        }
        RebaseConfigManager config = getLspConfig();
        if (config != null && !config.isLspEnabled()) {
            new Notification("LSP Disabled", "Enable LSP In Settings", Notification.Type.INFO);
            return;
        }
        if (ctx.language != null && !ctx.language.isBlank() && lspManager.supportsProvisioning(ctx.language)) {
            if (config != null && !config.isLspManagedSupportEnabled()) {
                new Notification("Managed Support Disabled", "Enable Managed Support In Settings", Notification.Type.INFO);
                return;
            }
            LspProvisioner.ProvisionState state = lspManager.getProvisionState(ctx.language);
            if (state == LspProvisioner.ProvisionState.INSTALLING) {
                String detail = lspManager.getProvisionDetail(ctx.language);
                new Notification("LSP Setup", detail == null || detail.isBlank() ? "Installing managed support" : detail, Notification.Type.INFO);
                return;
            }
            if (lspManager.isManagedSupportInstalled()) {
                openManagedSupportDir();
                return;
            }
            new Notification("LSP Support", "Install Support In Settings", Notification.Type.INFO);
            return;
        }
        String languageName = ctx.language == null || ctx.language.isBlank() ? "plain" : ctx.language;
        new Notification("LSP Unavailable", "No managed support for " + languageName, Notification.Type.INFO);
    }

    private void openManagedSupportDir() {
        // Creates the folder first so opening it cannot fail because it is missing. The desktop
        // API is used when it supports opening; otherwise the OS name picks a command. Only
        // IOExceptions are reported.
        Path dir = lspManager.getManagedSupportDir();
        if (dir == null) {
            new Notification("Open Failed", "Support dir unavailable", Notification.Type.ERROR);
            return;
        }
        try {
            Files.createDirectories(dir);
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(dir.toFile());
                return;
            }
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("win")) {
                Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", dir.toString()});
            } else if (os.contains("mac")) {
                Runtime.getRuntime().exec(new String[]{"open", dir.toString()});
            } else {
                Runtime.getRuntime().exec(new String[]{"xdg-open", dir.toString()});
            }
        } catch (IOException e) {
            new Notification("Open Failed", e.getMessage(), Notification.Type.ERROR);
        }
    }

    private void setupEditorSearch() {
        // With live update on, each keystroke searches the active editor. With it off, the search
        // runs only when Enter is pressed. Either way, Enter then jumps to the next match.
        editorSearchMode.setPlaceholder("Search Text...");
        editorSearchMode.setOnTextChange(query -> {
            CodeEditorWidget editor = getActiveEditor();
            if (editor != null && header().liveUpdate) {
                editor.search(query);
            }
        });
        editorSearchMode.setOnSearchEnter(query -> {
            CodeEditorWidget editor = getActiveEditor();
            if (editor == null) return;
            if (!header().liveUpdate) {
                editor.search(query);
            }
            editor.nextMatch();
        });
    }

    private void applyEditorSearchFromHeader() {
        // Re-runs the current header query on the active editor, so switching tabs keeps the same
        // search applied.
        if (header().searchBox == null) return;
        CodeEditorWidget editor = getActiveEditor();
        if (editor == null) return;
        String query = header().searchBox.getText();
        editor.search(query);
    }

    public String getWorkspaceKeyForPersistence() {
        // Prefers "ws:" plus the active workspace id. Without one it uses "ws:path:" plus the
        // workspace root, or "ws:path:universal" when there is no root.
        WorkspaceManager.Workspace w = workspaceManager.getActiveWorkspace();
        if (w != null && w.id != null) return "ws:" + w.id;
        Path root = getWorkspaceRoot();
        String rootStr = root != null ? root.toString() : "universal";
        return "ws:path:" + rootStr;
    }

    // Current workspace entry
    public WorkspaceManager.Workspace getActiveWorkspaceEntry() {
        return this.activeWorkspace;
    }

    /**
     * Holds a path and its provider until init can open it.
     */
    private static class PendingOpen {
        final Path path;
        final FileSystemProvider provider;
        PendingOpen(Path path, FileSystemProvider provider) { this.path = path; this.provider = provider; }
    }

    @Override
    public void render(IDrawContext context, int mouseX, int mouseY, float delta) {
        // Update status bar before rendering to ensure labels are fresh (especially selection info)
        TabsManager.Tab active = tabsManager != null ? tabsManager.getActiveTab() : null;
        if (active != null) {
            EditorContext ctx = tabContexts.get(active);
            if (ctx != null) {
                ctx.refreshStatusBarDynamic();
            }
        }

        // Call super to render widgets (status bar, tabs, etc.)
        super.render(context, mouseX, mouseY, delta);

        if (workspaceBrowser != null) {
            workspaceBrowser.layout();
        }
    }

    /**
     * Forwards server requests to the screen's methods, which handle the UI-thread handoff
     * themselves.
     */
    private class EditorClientBridge implements LspSession.ClientBridge {
        @Override
        public CompletableFuture<ApplyWorkspaceEditResponse> applyWorkspaceEdit(WorkspaceEdit edit, String label) {
            return FileEditorScreen.this.applyWorkspaceEdit(edit, label);
        }

        @Override
        public CompletableFuture<ShowDocumentResult> showDocument(String uri, Range selection) {
            return FileEditorScreen.this.showDocument(uri, selection);
        }
    }

    /**
     * Wraps a zero-width target at the cursor position saved before a jump, so navigateBack can
     * reopen that file at that position.
     */
    private record NavigationPoint(LspSession.DefinitionTarget definitionTarget) {
    }
}
