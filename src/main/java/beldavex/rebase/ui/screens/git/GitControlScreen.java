/*
 * Runs a Git screen for one instance. It first checks that Git is installed and that the instance
 * folder is a repository. It then fills three tabs: working-tree changes with a commit form, a log
 * of commits, and local branches. Side panels for stashes, worktrees, .gitignore patterns, bisect
 * and tags are built the first time they are opened. Git calls return CompletableFutures, and
 * their results are mostly handed to the UI thread through ScreenManager.execute before widgets
 * change. Each view is rebuilt by clearing its container, and the checked file paths are shared
 * between the Changes tab and the commit step.
 */
package beldavex.rebase.ui.screens.git;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.lwjgl.glfw.GLFW;

import beldavex.rebase.api.git.GitApi;
import beldavex.rebase.api.git.GitService;
import beldavex.rebase.api.git.data.GitBranch;
import beldavex.rebase.api.git.data.GitCommit;
import beldavex.rebase.api.git.data.GitFileStatus;
import beldavex.rebase.api.git.data.GitStashEntry;
import beldavex.rebase.api.git.data.GitTag;
import beldavex.rebase.api.git.data.GitWorktree;
import beldavex.rebase.instance.Instance;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.SidePanel;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.ContextMenuWidget;
import beldavex.rescreen.ui.widgets.HeaderBuilder;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.IconMessage;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.ui.widgets.ToggleWidget;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.Notification;
import beldavex.rescreen.util.TimeUtils;

/**
 * Builds on ReScreen, whose header(), tabs(), createContainer and createSidePanel factories supply
 * the header bar, tab strip, content containers and side panels used throughout.
 */
public class GitControlScreen extends ReScreen {
    private final Screen parent;
    private final Instance instance;
    /**
     * Resolved once from GitService for this instance; every query and action on the screen goes
     * through this single object.
     */
    private final GitApi git;
    
    private TabsManager tabsManager;
    private Container changesContainer;
    private Container historyContainer;
    private Container branchesContainer;
    private IconButton branchButton;
    private ContextMenuWidget branchMenu;
    /**
     * Side panels and their headers stay null until the matching toggle method first builds them.
     * closeAllPanels and runGitOp both check for null, so a panel never opened is simply skipped.
     */
    private SidePanel stashPanel;
    private SidePanel worktreePanel;
    private SidePanel gitignorePanel;
    private SidePanel bisectPanel;
    private SidePanel tagPanel;
    private HeaderBuilder stashHeader;
    private HeaderBuilder worktreeHeader;
    private HeaderBuilder gitignoreHeader;
    private HeaderBuilder bisectHeader;
    private HeaderBuilder tagHeader;
    
    /**
     * Replaced each time loadChangesView runs, so it stays null until the Changes tab has been
     * built once; commitAll checks for that before reading the text.
     */
    private TextInputWidget commitMessageInput;
    
    /**
     * Written from the callbacks in checkState; renderState reads isNoRepo to choose between the
     * initialise/clone prompt and the full set of views.
     */
    private boolean isGitMissing = false;
    private boolean isNoRepo = false;
    
    /**
     * Paths currently checked in the Changes tab. loadChangesView clears it and adds every changed
     * path, because each checkbox starts checked. The checkbox callbacks then add or remove single
     * paths, and doCommit stages exactly this set.
     */
    private final Set<String> filesToCommit = new HashSet<>();
    /**
     * Ahead and behind counts copied from the most recent status, written on the UI thread by
     * loadChangesView and refreshStatusCounts.
     */
    private int aheadCount = 0;
    private int behindCount = 0;

    public GitControlScreen(Screen parent, Instance instance) {
        this.parent = parent;
        this.instance = instance;
        this.git = GitService.get(instance);
    }

    @Override
    public String getDesktopAppId() { return "git"; }
    @Override
    public String getDesktopAppTitle() { return "Git"; }
    @Override
    public String getDesktopAppIconPath() { return "git.png"; }

    @Override
    public void init() {
        super.init();
        
        header().addRight("close.png", this::close, "Close");
        // Refresh reruns the whole install-and-repository check, which ends by rebuilding every
        // tab from fresh Git data.
        header().addRight("refresh.png", this::checkState, "Refresh");
        
        // The branch button opens the branch menu. autoWidthOnTextChange lets it resize when
        // updateBranchButton sets its label to the branch name reported by the status.
        branchButton = new IconButton.Builder()
            .label("main")
            .imagePath("reverse.png")
            .iconSize(14)
            .onClick(this::showBranchMenu)
            .size(100, 18)
            .centered(false)
            .autoWidthOnTextChange(true)
            .build();
        header().addLeft(branchButton);
        
        header().addRight("check.png", this::createBranchPopup, "New Branch");
        header().addRight("newFile.png", this::addRemotePopup, "Add Remote");
        header().build();
        
        // The tab strip sits at y 36 with height 18, and adding, closing, renaming and reordering
        // are all disabled, so the three tabs keep fixed indices 0 to 2.
        tabsManager = tabs().builder()
            .position(5, 36)
            .size(width - 10, 18)
            .allowAdd(false)
            .allowClose(false)
            .allowRename(false)
            .allowReorder(false)
            .build();
            
        // All three content containers share one rectangle. They start at y 60, six pixels under
        // the tab strip that ends at 54, and are height - 65 tall, so they stop five pixels above
        // the bottom edge; a 400-pixel-high screen gives 335. Each is a one-column scrolling list
        // drawn without its own background.
        changesContainer = createContainer("changes_content", 5, 60, width - 10, height - 65);
        changesContainer.layout(new ManagedLayout()).padding(5).columns(1).scrolling(true);
        changesContainer.backgroundDrawing(false);
        
        historyContainer = createContainer("history_content", 5, 60, width - 10, height - 65);
        historyContainer.layout(new ManagedLayout()).padding(5).columns(1).scrolling(true);
        historyContainer.backgroundDrawing(false);
        
        branchesContainer = createContainer("branches_content", 5, 60, width - 10, height - 65);
        branchesContainer.layout(new ManagedLayout()).padding(5).columns(1).scrolling(true);
        branchesContainer.backgroundDrawing(false);
        
        // Tabs are added as Changes, History, Branches, and index 0 opens Changes, which is also
        // the container where checkState shows its loading, error and no-repository messages.
        tabsManager.addTab("Changes", changesContainer);
        tabsManager.addTab("History", historyContainer);
        tabsManager.addTab("Branches", branchesContainer);
        tabsManager.setActiveTab(0);
        
        checkState();
    }

    /**
     * Puts a loading message in the Changes container, then asks whether Git is installed and,
     * only if it is, whether the instance is a repository. Both flags are written from the
     * futures' callbacks, and the chosen render method is posted to the UI thread with
     * ScreenManager.execute.
     */
    private void checkState() {
        changesContainer.clearWidgets();
        IconMessage loading = new IconMessage(0, 0, 64, 64, "Checking Git Status...", "remotely.png");
        // Centres the 64-pixel icon with integer division. An effective width of 300 and a height
        // of 335 place it at x 118, y 135.
        loading.setPosition((changesContainer.getEffectiveWidth() - 64) / 2, (changesContainer.getHeight() - 64) / 2);
        changesContainer.addWidget(loading);
        
        git.isGitInstalled().thenAccept(installed -> {
            this.isGitMissing = !installed;
            if (isGitMissing) {
                ScreenManager.getInstance().execute(this::renderErrorState);
            } else {
                // The repository check is reached only when Git exists, so isNoRepo keeps its
                // earlier value when Git is missing.
                git.isGitRepo().thenAccept(isRepo -> {
                    this.isNoRepo = !isRepo;
                    ScreenManager.getInstance().execute(this::renderState);
                });
            }
        });
    }
    
    /**
     * Replaces the Changes content with a notice and a button that opens the Git download page
     * through FileUtils.openExplorer. The message sits at (height - 200) / 2 and the button 100
     * pixels lower; a height of 335 gives y 67 and y 167. The History and Branches tabs are left
     * untouched.
     */
    private void renderErrorState() {
        changesContainer.clearWidgets();
        IconMessage msg = new IconMessage(0, 0, 64, 64, "Git is not installed on the system.", "git.png");
        msg.setPosition((changesContainer.getEffectiveWidth() - 64) / 2, (changesContainer.getHeight() - 200) / 2);
        changesContainer.addWidget(msg);
        
        AnimatedButton linkBtn = new AnimatedButton.Builder()
            .label("Download Git")
            .onClick(() -> FileUtils.openExplorer("https://git-scm.com/downloads"))
            .accentType(ThemeManager.getAccent("nice"))
            .build();
        linkBtn.setPosition((changesContainer.getEffectiveWidth() - linkBtn.getWidth()) / 2, msg.getY() + 100);
        changesContainer.addWidget(linkBtn);
    }

    /**
     * Either shows the initialise/clone prompt and stops, or refreshes the branch label and all
     * three tabs. Each of those four loads starts its own Git call and posts its own UI update, so
     * they can finish in any order.
     */
    private void renderState() {
        if (isNoRepo) {
            changesContainer.clearWidgets();
            IconMessage msg = new IconMessage(0, 0, 64, 64, "No Git repository found.", "searchFailed.png");
            msg.setPosition((changesContainer.getEffectiveWidth() - 64) / 2, (changesContainer.getHeight() - 200) / 2);
            changesContainer.addWidget(msg);
            
            AnimatedButton initBtn = new AnimatedButton.Builder()
                .label("Initialize Repository")
                .onClick(this::initializeRepo)
                .accentType(ThemeManager.getAccent("nice"))
                .build();
            // Both buttons are centred by their own width. They stack 100 and 130 pixels below the
            // message, leaving 30 pixels between them.
            initBtn.setPosition((changesContainer.getEffectiveWidth() - initBtn.getWidth()) / 2, msg.getY() + 100);
            changesContainer.addWidget(initBtn);
            
            AnimatedButton cloneBtn = new AnimatedButton.Builder()
                .label("Clone Repository")
                .onClick(this::cloneRepoPopup)
                .build();
            cloneBtn.setPosition((changesContainer.getEffectiveWidth() - cloneBtn.getWidth()) / 2, msg.getY() + 130);
            changesContainer.addWidget(cloneBtn);
            return;
        }
        
        updateBranchButton();
        loadChangesView();
        loadHistoryView();
        loadBranchesView();
    }
    
    private void updateBranchButton() {
        // The status names the branch even before its first commit, when "git branch" lists nothing
        git.getStatus().thenAccept(status -> ScreenManager.getInstance().execute(() -> branchButton.setMessage(status.branch())));
    }
    
    /**
     * Fetches the branch list first and builds the menu on the UI thread, so each opening shows
     * the branches as they are at that moment. A click while the previous menu is still open only
     * hides it, making the button a toggle; the list fetched for that click is not used.
     */
    private void showBranchMenu() {
        git.getBranches().thenAccept(branches -> {
            ScreenManager.getInstance().execute(() -> {
                if (branchMenu != null && branchMenu.isOpen()) {
                    branchMenu.hide();
                    return;
                }
                
                Accent nice = ThemeManager.getAccent("nice");
                
                // The shortcut text on the first five items is only a label; keyPressed binds
                // Ctrl+P, Ctrl+Shift+P, Ctrl+F, Ctrl+K and Ctrl+S to the same actions. Fetch
                // refreshes just the ahead and behind counts, while Pull, Push, Stash and Pop
                // Stash go through runGitOp, which also reloads Changes and History.
                ContextMenuWidget.Builder menuBuilder = new ContextMenuWidget.Builder(this)
                    .addItem("Pull", () -> runGitOp(git.pull(), "Pulled"), "Ctrl+P")
                    .addItem("Push", () -> runGitOp(git.push(), "Pushed"), "Ctrl+Shift+P", nice)
                    .addItem("Fetch", () -> git.fetch().thenRun(this::refreshStatusCounts), "Ctrl+F")
                    .addItem("Commit All", this::commitAll, "Ctrl+K", nice)
                    .addItem("Stash", () -> runGitOp(git.stash(), "Stashed"), "Ctrl+S")
                    .addItem("Stash Manager", this::toggleStashPanel, "Manage stashes")
                    .addItem("Worktree Manager", this::toggleWorktreePanel, "Manage worktrees")
                    .addItem(".gitignore Editor", this::toggleGitignorePanel, "Edit .gitignore")
                    .addItem("Tags", this::toggleTagPanel, "Manage tags")
                    .addItem("Bisect", this::toggleBisectPanel, "Binary search for bugs")
                    .addItem("Pop Stash", () -> runGitOp(git.popStash(), "Stash popped"), "")
                    .addItem("Unstage All", this::resetAll, "Keeps the changes")
                    .addItem("───", null, "", null);
                
                // Branch entries follow the separator, indented by two spaces. The current one
                // gets the "nice" accent, a "(current)" suffix and no action; every other branch
                // checks itself out when picked.
                for (GitBranch b : branches) {
                    Accent accent = b.current() ? nice : ThemeManager.getDefaultAccent();
                    if (!b.current()) {
                        menuBuilder.addItem("  " + b.name(), () -> checkoutBranch(b.name()), "", accent);
                    } else {
                        menuBuilder.addItem("  " + b.name() + " (current)", null, "", accent);
                    }
                }
                
                branchMenu = menuBuilder.build();
                
                // The menu opens directly beneath the branch button, aligned with its left edge.
                int btnX = branchButton.getX();
                int btnY = branchButton.getY() + branchButton.getHeight();
                branchMenu.show(btnX, btnY);
                // Each opening builds a new menu widget and adds it as a drawable child.
                // branchMenu keeps only the latest one, so the open check above applies to that
                // widget.
                addDrawableChild(branchMenu);
            });
        });
    }
    
    /**
     * Hides each side panel that exists and is visible. Every panel's Close button calls this, and
     * each toggle method calls it before showing its own panel, so opening panels through those
     * paths leaves at most one of them shown.
     */
    private void closeAllPanels() {
        if (stashPanel != null && stashPanel.isVisible()) stashPanel.hide();
        if (worktreePanel != null && worktreePanel.isVisible()) worktreePanel.hide();
        if (gitignorePanel != null && gitignorePanel.isVisible()) gitignorePanel.hide();
        if (bisectPanel != null && bisectPanel.isVisible()) bisectPanel.hide();
        if (tagPanel != null && tagPanel.isVisible()) tagPanel.hide();
    }
    
    /**
     * Builds the stash panel on first use, hides the others and shows it. Later calls reuse the
     * same panel; its list is refreshed by loadStashes after runGitOp or a drop, not by opening
     * the panel again.
     */
    private void toggleStashPanel() {
        if (stashPanel == null) createStashPanel();
        closeAllPanels();
        stashPanel.show();
    }
    
    /**
     * Creates the panel 300 pixels wide at y 36, level with the tab strip. The four columns match
     * the four widgets added for each stash (its text, then Apply, Pop and Drop), so every stash
     * fills exactly one row.
     */
    private void createStashPanel() {
        stashPanel = createSidePanel("stash");
        stashPanel.width(300).y(36);
        Container panelContent = stashPanel.container();
        panelContent.layout(new ManagedLayout()).columns(4).scrolling(true).padding(5);
        
        stashHeader = new HeaderBuilder(this)
            .addLeft(new MarkdownWidget("## Stashes", 0, 0, 80, 18))
            .addRight(new IconButton.Builder()
                .label("Stash All")
                .onClick(() -> runGitOp(git.stash(), "Stashed"))
                .size(70, 18)
                .animateElevation(false)
                .build())
            .addRight(new IconButton.Builder()
                .label("Close")
                .onClick(this::closeAllPanels)
                .size(60, 18)
                .animateElevation(false)
                .build());
        stashPanel.setHeader(stashHeader);
        stashHeader.build();
        stashPanel.update();
        
        loadStashes();
    }
    
    /**
     * Clears the list at once and refills it on the UI thread when the stash list arrives; an
     * empty list gets a single notice instead of rows. A failed listing leaves the panel empty and
     * shows the exception message as a notification.
     */
    private void loadStashes() {
        Container panelContent = stashPanel.container();
        panelContent.clearWidgets();
        
        git.listStash().thenAccept(stashes -> {
            ScreenManager.getInstance().execute(() -> {
                if (stashes.isEmpty()) {
                    panelContent.addWidget(new MarkdownWidget("No stashes found.", 0, 0, 200, 20));
                } else {
                    for (GitStashEntry entry : stashes) {
                        MarkdownWidget info = new MarkdownWidget(entry.message() + "\n*" + entry.branch() + "*", 0, 0, 180, 24);
                        panelContent.addWidget(info);
                        
                        IconButton applyBtn = new IconButton.Builder()
                            .imagePath("check.png")
                            .size(18, 18)
                            .hint("Apply")
                            .onClick(() -> runGitOp(git.applyStash(entry.index()), "Applied"))
                            .animateElevation(false)
                            .build();
                        panelContent.addWidget(applyBtn);
                        
                        // Pop is built here from two steps on the same stash index: apply, then
                        // drop only after the apply completes. If the apply fails, thenCompose
                        // never starts the drop and runGitOp reports the error.
                        IconButton popBtn = new IconButton.Builder()
                            .imagePath("up.png")
                            .size(18, 18)
                            .hint("Pop")
                            .onClick(() -> runGitOp(git.applyStash(entry.index()).thenCompose(v -> git.dropStash(entry.index())), "Popped"))
                            .animateElevation(false)
                            .build();
                        panelContent.addWidget(popBtn);
                        
                        // Drop does not go through runGitOp, so on success only the stash list is
                        // reloaded and the tabs stay as they were.
                        IconButton dropBtn = new IconButton.Builder()
                            .imagePath("delete.png")
                            .size(18, 18)
                            .hint("Drop")
                            .onClick(() -> git.dropStash(entry.index()).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                                new Notification("Deleted", "Stash dropped", Notification.Type.SUCCESS);
                                loadStashes();
                            })))
                            .animateElevation(false)
                            .build();
                        panelContent.addWidget(dropBtn);
                    }
                }
            });
        }).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> {
                new Notification("Error", e.getMessage(), Notification.Type.ERROR);
            });
            return null;
        });
    }
    
    /**
     * Follows the same build-once, hide-others, show sequence as the stash panel.
     */
    private void toggleWorktreePanel() {
        if (worktreePanel == null) createWorktreePanel();
        closeAllPanels();
        worktreePanel.show();
    }
    
    /**
     * Two columns: each worktree contributes its path-and-branch text plus either a Remove button
     * or a "(current)" marker, which keeps one worktree per row.
     */
    private void createWorktreePanel() {
        worktreePanel = createSidePanel("worktree");
        worktreePanel.width(300).y(36);
        Container panelContent = worktreePanel.container();
        panelContent.layout(new ManagedLayout()).columns(2).scrolling(true).padding(5);
        
        worktreeHeader = new HeaderBuilder(this)
            .addLeft(new MarkdownWidget("## Worktrees", 0, 0, 80, 18))
            .addRight(new IconButton.Builder()
                .label("Add")
                .onClick(this::addWorktreePopup)
                .size(60, 18)
                .animateElevation(false)
                .build())
            .addRight(new IconButton.Builder()
                .label("Close")
                .onClick(this::closeAllPanels)
                .size(60, 18)
                .animateElevation(false)
                .build());
        worktreePanel.setHeader(worktreeHeader);
        worktreeHeader.build();
        worktreePanel.update();
        
        loadWorktrees();
    }
    
    private void loadWorktrees() {
        Container panelContent = worktreePanel.container();
        panelContent.clearWidgets();
        
        git.listWorktrees().thenAccept(worktrees -> {
            ScreenManager.getInstance().execute(() -> {
                if (worktrees.isEmpty()) {
                    panelContent.addWidget(new MarkdownWidget("No worktrees found.", 0, 0, 200, 20));
                } else {
                    for (GitWorktree wt : worktrees) {
                        MarkdownWidget info = new MarkdownWidget(wt.path() + "\n*" + wt.branch() + "*", 0, 0, 200, 24);
                        panelContent.addWidget(info);
                        
                        // The worktree whose path string equals the instance path gets the marker
                        // instead of a Remove button. The test is exact String equality, so the
                        // same folder written differently, for example with a trailing separator,
                        // counts as a different path.
                        if (!wt.path().equals(instance.getPath())) {
                            // Removal reloads the panel on the UI thread once the Git call
                            // completes.
                            IconButton removeBtn = new IconButton.Builder()
                                .imagePath("delete.png")
                                .size(18, 18)
                                .hint("Remove")
                                .onClick(() -> git.removeWorktree(wt.path()).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                                    new Notification("Removed", "Worktree removed", Notification.Type.SUCCESS);
                                    loadWorktrees();
                                })))
                                .animateElevation(false)
                                .build();
                            panelContent.addWidget(removeBtn);
                        } else {
                            MarkdownWidget currentText = new MarkdownWidget("*(current)*", 0, 0, 18, 18);
                            panelContent.addWidget(currentText);
                        }
                    }
                }
            });
        }).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> {
                new Notification("Error", e.getMessage(), Notification.Type.ERROR);
            });
            return null;
        });
    }
    
    /**
     * Single-element arrays hold the typed values because lambdas cannot assign to a local
     * variable. The AtomicReference lets the Add callback, created before the popup exists, hide
     * that popup later. An empty path or branch makes Add return silently and leaves the popup
     * open. On success the list reloads and the popup closes; on failure the popup stays open and
     * the error is shown.
     */
    private void addWorktreePopup() {
        String[] path = {""};
        String[] branch = {""};
        AtomicReference<PopupWidget> popupRef = new AtomicReference<>();
        
        PopupWidget p = new PopupWidget.Builder("Add Worktree")
            .size(300, 150)
            .addTextField("Path", "", s -> path[0] = s)
            .addTextField("Branch", "", s -> branch[0] = s)
            .addTitleButton(() -> {
                if (path[0].isEmpty() || branch[0].isEmpty()) return;
                git.addWorktree(path[0], branch[0]).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                    new Notification("Success", "Worktree created", Notification.Type.SUCCESS);
                    loadWorktrees();
                    popupRef.get().hide();
                })).exceptionally(e -> {
                    new Notification("Error", e.getMessage(), Notification.Type.ERROR);
                    return null;
                });
            }, "Add", ThemeManager.getAccent("nice"))
            .build();
        
        // The reference is filled before show(), so it already holds the popup by the time any of
        // its buttons can be clicked.
        popupRef.set(p);
        addDrawableChild(p);
        p.show();
    }
    
    private void toggleGitignorePanel() {
        if (gitignorePanel == null) createGitignorePanel();
        closeAllPanels();
        gitignorePanel.show();
    }
    
    /**
     * 400 pixels wide; the two columns pair each pattern's text with its delete button.
     */
    private void createGitignorePanel() {
        gitignorePanel = createSidePanel("gitignore");
        gitignorePanel.width(400).y(36);
        Container panelContent = gitignorePanel.container();
        panelContent.layout(new ManagedLayout()).columns(2).scrolling(true).padding(5);
        
        // Header widgets never keep the focus (HeaderBuilder), so the pattern is typed in a popup
        gitignoreHeader = new HeaderBuilder(this)
            .addLeft(new MarkdownWidget("## .gitignore", 0, 0, 80, 18))
            .addRight(new IconButton.Builder()
                .label("Add")
                .onClick(this::addGitignorePatternPopup)
                .size(60, 18)
                .animateElevation(false)
                .build())
            .addRight(new IconButton.Builder()
                .label("Close")
                .onClick(this::closeAllPanels)
                .size(60, 18)
                .animateElevation(false)
                .build());
        gitignorePanel.setHeader(gitignoreHeader);
        gitignoreHeader.build();
        gitignorePanel.update();
        
        loadGitignorePatterns();
    }
    
    /**
     * Reads .gitignore directly from the instance folder on the calling thread, without going
     * through GitApi. Lines that are blank or start with "#" after trimming are skipped; every
     * other line is shown as written, untrimmed, with a delete button. A missing file shows a
     * notice, and a read failure adds an error line instead of the list.
     */
    private void loadGitignorePatterns() {
        Container panelContent = gitignorePanel.container();
        panelContent.clearWidgets();
        
        Path gitignorePath = java.nio.file.Paths.get(instance.getPath(), ".gitignore");
        
        if (!Files.exists(gitignorePath)) {
            panelContent.addWidget(new MarkdownWidget("No .gitignore file found.", 0, 0, 300, 20));
            return;
        }
        
        try {
            List<String> patterns = Files.readAllLines(gitignorePath);
            
            for (String pattern : patterns) {
                if (!pattern.trim().isEmpty() && !pattern.trim().startsWith("#")) {
                    String finalPattern = pattern;
                    
                    MarkdownWidget patternText = new MarkdownWidget(pattern, 0, 0, 340, 18);
                    panelContent.addWidget(patternText);
                    
                    // The delete button passes the whole list read above, comments and blank lines
                    // included, so removeGitignorePattern can write the rest of the file back as
                    // it was.
                    IconButton deleteBtn = new IconButton.Builder()
                        .imagePath("delete.png")
                        .size(18, 18)
                        .hint("Delete pattern")
                        .onClick(() -> removeGitignorePattern(finalPattern, patterns))
                        .animateElevation(false)
                        .build();
                    panelContent.addWidget(deleteBtn);
                }
            }
        } catch (Exception e) {
            panelContent.addWidget(new MarkdownWidget("Error loading .gitignore", 0, 0, 300, 20));
        }
    }
    
    /**
     * Uses the same holder-and-reference popup pattern as addWorktreePopup. Whitespace-only input
     * is ignored and leaves the popup open. Otherwise the popup closes right after the synchronous
     * write, whether or not the write succeeded.
     */
    private void addGitignorePatternPopup() {
        String[] pattern = {""};
        AtomicReference<PopupWidget> popupRef = new AtomicReference<>();

        PopupWidget p = new PopupWidget.Builder("Ignore Pattern")
            .size(300, 120)
            .addTextField("Pattern (e.g. *.log, build/)", "", s -> pattern[0] = s)
            .addTitleButton(() -> {
                if (pattern[0].trim().isEmpty()) return;
                addGitignorePattern(pattern[0]);
                popupRef.get().hide();
            }, "Add", ThemeManager.getAccent("nice"))
            .build();

        popupRef.set(p);
        addDrawableChild(p);
        p.show();
    }

    /**
     * Appends the pattern as a new last line, exactly as typed, after copying any existing lines
     * into an ArrayList. Files.write with no options creates the file when it is missing and
     * otherwise replaces its contents, so the first pattern added creates .gitignore. Any I/O
     * exception becomes an error notification, and the panel is not reloaded in that case.
     */
    private void addGitignorePattern(String pattern) {
        if (pattern == null || pattern.trim().isEmpty()) {
            new Notification("Error", "Pattern cannot be empty", Notification.Type.ERROR);
            return;
        }
        
        Path gitignorePath = java.nio.file.Paths.get(instance.getPath(), ".gitignore");
        
        try {
            List<String> lines;
            if (Files.exists(gitignorePath)) {
                lines = new ArrayList<>(Files.readAllLines(gitignorePath));
            } else {
                lines = new ArrayList<>();
            }
            
            lines.add(pattern);
            Files.write(gitignorePath, lines);
            
            new Notification("Success", "Pattern added to .gitignore", Notification.Type.SUCCESS);
            loadGitignorePatterns();
        } catch (Exception e) {
            new Notification("Error", e.getMessage(), Notification.Type.ERROR);
        }
    }
    
    /**
     * Rewrites .gitignore from the list captured when the panel last loaded, dropping every line
     * equal to the pattern. Duplicates all go: removing "*.log" from ["# logs", "*.log", "",
     * "*.log"] writes ["# logs", ""]. The file on disk is not reread first, so the written
     * contents come only from that list.
     */
    private void removeGitignorePattern(String pattern, List<String> patterns) {
        Path gitignorePath = java.nio.file.Paths.get(instance.getPath(), ".gitignore");
        
        try {
            List<String> lines = new ArrayList<>();
            for (String line : patterns) {
                if (!line.equals(pattern)) {
                    lines.add(line);
                }
            }
            Files.write(gitignorePath, lines);
            
            new Notification("Success", "Pattern removed", Notification.Type.SUCCESS);
            loadGitignorePatterns();
        } catch (Exception e) {
            new Notification("Error", e.getMessage(), Notification.Type.ERROR);
        }
    }
    
    /**
     * Collects every path listed in the current status and passes all of them to git.reset from
     * the UI thread; only the Changes tab reloads afterwards. With no changed files nothing is
     * called and no notification appears.
     */
    private void resetAll() {
        git.getStatus().thenAccept(status -> {
            ScreenManager.getInstance().execute(() -> {
                List<String> files = new ArrayList<>();
                for (GitFileStatus fs : status.files()) {
                    files.add(fs.path());
                }
                
                if (!files.isEmpty()) {
                    git.reset(files).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                        new Notification("Unstaged", "Unstaged all changes", Notification.Type.SUCCESS);
                        loadChangesView();
                    })).exceptionally(e -> {
                        new Notification("Error", e.getMessage(), Notification.Type.ERROR);
                        return null;
                    });
                }
            });
        });
    }

    /**
     * Rebuilds the Changes tab: the commit form goes in synchronously, and the file rows follow on
     * the UI thread once the status arrives. A new message input replaces the old one on every
     * call, so text typed before a reload is dropped.
     */
    private void loadChangesView() {
        changesContainer.clearWidgets();
        
        commitMessageInput = new TextInputWidget.Builder()
            .placeholder("Commit summary...")
            .build();
        commitMessageInput.setHeight(18);
        
        PopupWidget.Builder headerBuilder = new PopupWidget.Builder("Commit")
            .enableCollapseOnClose(true)
            .setExpandWithDropdowns(true);
        
        headerBuilder.addWidget("Message", commitMessageInput, 24);
        headerBuilder.addRow("", true, 18, 
            new AnimatedButton.Builder()
                .label("Commit Selected")
                .onClick(this::doCommit)
                .accentType(ThemeManager.getAccent("nice"))
                .build());
                
        PopupWidget headerPopup = headerBuilder.build();
        headerPopup.collapse(false);
        
        changesContainer.addWidget(headerPopup);
        
        git.getStatus().thenAccept(status -> {
            ScreenManager.getInstance().execute(() -> {
                this.aheadCount = status.ahead();
                this.behindCount = status.behind();
                // The checked set is cleared only when fresh status arrives. It is then refilled
                // with every listed path because each checkbox starts checked: a status listing a,
                // b and c gives {a, b, c} until the user unchecks one.
                filesToCommit.clear();
                
                if (status.files().isEmpty()) {
                    changesContainer.addWidget(new IconMessage(0, 0, 48, 48, "No changes detected.", "zz.png"));
                } else {
                    for (GitFileStatus fs : status.files()) {
                        filesToCommit.add(fs.path());
                        
                        MountableButtonWidget.Builder builder = new MountableButtonWidget.Builder(fs.path())
                            .description(getStatusDescription(fs))
                            .iconPath(getFileIcon(fs));
                        
                        // Each checkbox edits filesToCommit by path, so doCommit reads the current
                        // selection without looking at the widgets.
                        ToggleWidget checkBox = new ToggleWidget(0, 0, 28, 18, "");
                        checkBox.setValue(true);
                        checkBox.setOnChange(() -> {
                            if (checkBox.getValue()) {
                                filesToCommit.add(fs.path());
                            } else {
                                filesToCommit.remove(fs.path());
                            }
                        });
                        builder.addWidget(checkBox);
                        
                        IconButton diffBtn = new IconButton.Builder()
                            .imagePath("search.png")
                            .size(18, 18)
                            .hint("View Diff")
                            .onClick(() -> {
                                // Opens the viewer with no commit hash, while showCommitDetails
                                // passes the selected commit's hash to the same viewer.
                                GitDiffViewer viewer = new GitDiffViewer(git, fs.path(), null);
                                viewer.show();
                            })
                            .build();
                        builder.addWidget(diffBtn);
                        
                        // Revert calls git.revert for this one path and reloads only the Changes
                        // tab once it completes.
                        IconButton revertBtn = new IconButton.Builder()
                            .imagePath("undo.png")
                            .size(18, 18)
                            .hint("Revert")
                            .onClick(() -> revertFile(fs.path()))
                            .build();
                        builder.addWidget(revertBtn);
                            
                        changesContainer.addWidget(builder.build());
                    }
                }
            });
        });
    }
    
    /**
     * Asks getLog for 50 entries. Each row's description joins the short hash, the author and a
     * relative time from TimeUtils.timeSense, which is fed the commit timestamp in epoch
     * milliseconds. A click opens the commit's file list.
     */
    private void loadHistoryView() {
        historyContainer.clearWidgets();
        
        git.getLog(50, null).thenAccept(commits -> {
            ScreenManager.getInstance().execute(() -> {
                if (commits.isEmpty()) {
                    historyContainer.addWidget(new IconMessage(0, 0, 48, 48, "No history found.", "emptyFolder.png"));
                } else {
                    for (GitCommit c : commits) {
                        MountableButtonWidget item = new MountableButtonWidget.Builder(c.subject())
                            .description(c.shortHash() + " - " + c.authorName() + " - " + TimeUtils.timeSense(c.timestamp().toEpochMilli()))
                            .onClick(() -> showCommitDetails(c))
                            .build();
                        historyContainer.addWidget(item);
                    }
                }
            });
        });
    }
    
    /**
     * Builds and shows the popup immediately with an empty 380 by 250 list; the file names are
     * added later on the UI thread. Each file opens GitDiffViewer with the commit's full hash,
     * while the popup title uses the short one.
     */
    private void showCommitDetails(GitCommit commit) {
        PopupWidget popup = new PopupWidget.Builder("Commit: " + commit.shortHash())
            .size(400, 300)
            .setResizable(true)
            .build();
            
        Container list = new Container(0, 0, 380, 250);
        list.layout(new ManagedLayout()).columns(1).scrolling(true).padding(5);
        popup.addRow("Files", List.of(list), 250, true);
        
        git.getCommitFiles(commit.hash()).thenAccept(files -> {
            ScreenManager.getInstance().execute(() -> {
                for (String file : files) {
                    MountableButtonWidget fileWidget = new MountableButtonWidget.Builder(file)
                        .iconPath("file.png")
                        .onClick(() -> {
                            GitDiffViewer viewer = new GitDiffViewer(git, file, commit.hash());
                            viewer.show();
                        })
                        .build();
                    list.addWidget(fileWidget);
                }
            });
        });
        addDrawableChild(popup);
        popup.show();
    }
    
    /**
     * One row per branch. The current branch gets a description and hidden text but no buttons, so
     * it can be neither checked out nor deleted from this tab; every other branch gets Checkout
     * and Delete.
     */
    private void loadBranchesView() {
        branchesContainer.clearWidgets();
        
        git.getBranches().thenAccept(branches -> {
            ScreenManager.getInstance().execute(() -> {
                for (GitBranch b : branches) {
                    MountableButtonWidget.Builder builder = new MountableButtonWidget.Builder(b.name())
                        .iconPath("reverse.png");
                        
                    if (b.current()) {
                        builder.description("Current Branch");
                        builder.hiddenText("(Active)");
                    } else {
                        IconButton checkoutBtn = new IconButton.Builder()
                            .imagePath("check.png")
                            .size(18, 18)
                            .hint("Checkout")
                            .onClick(() -> checkoutBranch(b.name()))
                            .build();
                        builder.addWidget(checkoutBtn);
                        
                        IconButton deleteBtn = new IconButton.Builder()
                            .imagePath("delete.png")
                            .size(18, 18)
                            .hint("Delete")
                            .onClick(() -> deleteBranch(b.name()))
                            .build();
                        builder.addWidget(deleteBtn);
                    }
                    
                    branchesContainer.addWidget(builder.build());
                }
            });
        });
    }
    
    /**
     * Commits only the checked files. After the message and selection checks, the chain reads the
     * status again, unstages each listed path that is not checked, stages the checked ones and
     * commits. Each step starts only after the previous one completes, and the first failure skips
     * the rest and shows its message. With status a, b, c and a, c checked: reset [b], add [a, c],
     * commit.
     */
    private void doCommit() {
        String msg = commitMessageInput.getText();
        if (msg.isEmpty()) {
            new Notification("Error", "Message required", Notification.Type.ERROR);
            return;
        }
        
        if (filesToCommit.isEmpty()) {
            new Notification("Error", "No files selected", Notification.Type.ERROR);
            return;
        }
        
        // The commit takes the whole index: a staged file left unchecked leaves the index first
        git.getStatus().thenCompose(status -> git.reset(status.files().stream().map(GitFileStatus::path).filter(p -> !filesToCommit.contains(p)).toList()))
                .thenCompose(v -> git.add(new ArrayList<>(filesToCommit))).thenCompose(v -> git.commit(msg)).thenRun(() -> {
             ScreenManager.getInstance().execute(() -> {
                 commitMessageInput.setText("");
                 // The count is the size of the checked set at this point; the set is cleared only
                 // later, when the status requested by loadChangesView arrives.
                 new Notification("Success", "Committed " + filesToCommit.size() + " files.", Notification.Type.SUCCESS);
                 refreshStatusCounts();
                 loadChangesView();
                 loadHistoryView();
                 loadBranchesView(); // the first commit creates the branch
             });
        }).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> new Notification("Error", e.getMessage(), Notification.Type.ERROR));
            return null;
        });
    }
    
    private void revertFile(String path) {
        git.revert(path).thenRun(() -> {
            ScreenManager.getInstance().execute(() -> {
                new Notification("Reverted", path, Notification.Type.SUCCESS);
                loadChangesView();
            });
        });
    }
    
    /**
     * A successful checkout reloads everything that depends on the checked-out branch: counts,
     * branch label, branches, history and changes. On failure only the label is refreshed.
     * updateBranchButton posts its own UI update, so it can be called directly from the failure
     * callback.
     */
    private void checkoutBranch(String name) {
        git.checkout(name).thenRun(() -> {
            ScreenManager.getInstance().execute(() -> {
                new Notification("Checked out", name, Notification.Type.SUCCESS);
                refreshStatusCounts();
                updateBranchButton();
                loadBranchesView();
                loadHistoryView();
                loadChangesView();
            });
        }).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> new Notification("Checkout Failed", e.getMessage(), Notification.Type.ERROR));
            updateBranchButton();
            return null;
        });
    }
    
    /**
     * Once the deletion completes, refreshes the branch label and the Branches tab.
     */
    private void deleteBranch(String name) {
        git.deleteBranch(name).thenRun(() -> {
            ScreenManager.getInstance().execute(() -> {
                new Notification("Deleted", name, Notification.Type.SUCCESS);
                updateBranchButton();
                loadBranchesView();
            });
        });
    }

    /**
     * Uses the same popup pattern as addWorktreePopup, and an empty name is ignored. After
     * creation the branch label and Branches tab are refreshed and the popup closes; if creation
     * fails, the success step never runs and the popup stays open.
     */
    private void createBranchPopup() {
        String[] name = {""};
        AtomicReference<PopupWidget> popupRef = new AtomicReference<>();
        
        PopupWidget p = new PopupWidget.Builder("Create Branch")
            .size(300, 120)
            .addTextField("Branch Name", "", s -> name[0] = s)
            .addTitleButton(() -> {
                if (name[0].isEmpty()) return;
                git.createBranch(name[0]).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                    new Notification("Success", "Created branch " + name[0], Notification.Type.SUCCESS);
                    updateBranchButton();
                    loadBranchesView();
                    popupRef.get().hide();
                }));
            }, "Create", ThemeManager.getAccent("nice"))
            .build();
        
        popupRef.set(p);
        addDrawableChild(p);
        p.show();
    }
    
    /**
     * The name holder starts as "origin", matching the field's initial text, so submitting without
     * editing the name adds a remote called "origin".
     */
    private void addRemotePopup() {
        String[] name = {"origin"};
        String[] url = {""};
        AtomicReference<PopupWidget> popupRef = new AtomicReference<>();
        
        PopupWidget p = new PopupWidget.Builder("Add Remote")
            .size(300, 160)
            .addTextField("Remote Name", "origin", s -> name[0] = s)
            .addTextField("URL", "", s -> url[0] = s)
            .addTitleButton(() -> {
                if (name[0].isEmpty() || url[0].isEmpty()) return;
                git.addRemote(name[0], url[0]).thenRun(() -> {
                    new Notification("Success", "Remote added.", Notification.Type.SUCCESS);
                    popupRef.get().hide();
                }).exceptionally(e -> {
                    ScreenManager.getInstance().execute(() -> new Notification("Error", e.getMessage(), Notification.Type.ERROR));
                    return null;
                });
            }, "Add", ThemeManager.getAccent("nice"))
            .build();
        
        popupRef.set(p);
        addDrawableChild(p);
        p.show();
    }
    
    /**
     * On success checkState runs again; it now finds a repository and renders the branch label and
     * all three tabs.
     */
    private void initializeRepo() {
        git.init().thenRun(() -> ScreenManager.getInstance().execute(() -> {
            new Notification("Success", "Repository initialized.", Notification.Type.SUCCESS);
            checkState();
        }));
    }
    
    /**
     * Uses the same popup pattern. The info notice appears before the clone call starts; on
     * success checkState reruns so the tabs show the cloned repository, and the popup closes. On
     * failure the popup stays open.
     */
    private void cloneRepoPopup() {
        String[] url = {""};
        AtomicReference<PopupWidget> popupRef = new AtomicReference<>();
        
        PopupWidget p = new PopupWidget.Builder("Clone Repository")
            .size(300, 120)
            .addTextField("Repository URL", "", s -> url[0] = s)
            .addTitleButton(() -> {
                if (url[0].isEmpty()) return;
                new Notification("Cloning...", "This might take a while.", Notification.Type.INFO);
                git.clone(url[0]).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                    new Notification("Success", "Repository cloned.", Notification.Type.SUCCESS);
                    checkState();
                    popupRef.get().hide();
                })).exceptionally(e -> {
                    new Notification("Error", e.getMessage(), Notification.Type.ERROR);
                    return null;
                });
            }, "Clone", ThemeManager.getAccent("nice"))
            .build();
        
        popupRef.set(p);
        addDrawableChild(p);
        p.show();
    }
    
    /**
     * Index status is checked first: any index state other than UNMODIFIED or UNTRACKED reads
     * "Staged" whatever the working tree holds, so index MODIFIED with working tree MODIFIED shows
     * "Staged". Only after that are MODIFIED, UNTRACKED and DELETED in the working tree tested;
     * any other combination is "Unknown".
     */
    private String getStatusDescription(GitFileStatus fs) {
        if (fs.indexStatus() != GitFileStatus.Status.UNMODIFIED && fs.indexStatus() != GitFileStatus.Status.UNTRACKED) return "Staged";
        if (fs.workTreeStatus() == GitFileStatus.Status.MODIFIED) return "Modified";
        if (fs.workTreeStatus() == GitFileStatus.Status.UNTRACKED) return "Untracked";
        if (fs.workTreeStatus() == GitFileStatus.Status.DELETED) return "Deleted";
        return "Unknown";
    }
    
    /**
     * Chooses the row icon from the working-tree status alone. DELETED and UNTRACKED have their
     * own icons; every other state, staged changes included, uses the plain file icon.
     */
    private String getFileIcon(GitFileStatus fs) {
        if (fs.workTreeStatus() == GitFileStatus.Status.DELETED) return "delete.png";
        if (fs.workTreeStatus() == GitFileStatus.Status.UNTRACKED) return "newFile.png";
        return "file.png";
    }
    
    /**
     * Stages and commits every changed path in the status, ignoring the checkboxes. The message
     * comes from the Changes tab's input, which is null until that tab has been built, for example
     * when Ctrl+K is pressed while the no-repository prompt is shown. In that case the message
     * counts as empty and the error is shown.
     */
    private void commitAll() {
        String msg = commitMessageInput != null ? commitMessageInput.getText() : "";
        if (msg.isEmpty()) {
            new Notification("Error", "Enter commit message", Notification.Type.ERROR);
            return;
        }
        
        git.getStatus().thenAccept(status -> {
            ScreenManager.getInstance().execute(() -> {
                List<String> files = new ArrayList<>();
                for (GitFileStatus fs : status.files()) {
                    files.add(fs.path());
                }
                
                // Add and commit run in sequence. The count in the notification is the number of
                // paths the status listed, not the number of checked boxes.
                git.add(files).thenCompose(v -> git.commit(msg)).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                    new Notification("Success", "Committed " + files.size() + " files", Notification.Type.SUCCESS);
                    if (commitMessageInput != null) commitMessageInput.setText("");
                    refreshStatusCounts();
                    loadChangesView();
                    loadHistoryView();
                    loadBranchesView();
                })).exceptionally(e -> {
                    new Notification("Error", e.getMessage(), Notification.Type.ERROR);
                    return null;
                });
            });
        });
    }

    /**
     * Shared handling for actions that change the working tree, the stash or history. On success
     * it reloads the counts, Changes and History on the UI thread; on failure it shows the
     * exception message. The Branches tab and the branch label are not reloaded here.
     */
    private void runGitOp(CompletableFuture<Void> op, String successMsg) {
        op.thenRun(() -> ScreenManager.getInstance().execute(() -> {
            new Notification("Success", successMsg, Notification.Type.SUCCESS);
            refreshStatusCounts();
            loadChangesView();
            loadHistoryView();
            if (stashPanel != null) loadStashes(); // stash, apply and pop change the stash list
        })).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> new Notification("Error", e.getMessage(), Notification.Type.ERROR));
            return null;
        });
    }

    /**
     * Re-reads the status only to update the ahead and behind counts; no widget is rebuilt.
     */
    private void refreshStatusCounts() {
        git.getStatus().thenAccept(status -> {
            ScreenManager.getInstance().execute(() -> {
                aheadCount = status.ahead();
                behindCount = status.behind();
            });
        });
    }
    
    private void toggleBisectPanel() {
        if (bisectPanel == null) createBisectPanel();
        closeAllPanels();
        bisectPanel.show();
    }
    
    private void createBisectPanel() {
        bisectPanel = createSidePanel("bisect");
        bisectPanel.width(300).y(36);
        Container panelContent = bisectPanel.container();
        panelContent.layout(new ManagedLayout()).columns(1).scrolling(true).padding(5);
        
        bisectHeader = new HeaderBuilder(this)
            .addLeft(new MarkdownWidget("## Bisect", 0, 0, 80, 18))
            .addRight(new IconButton.Builder()
                .label("Close")
                .onClick(this::closeAllPanels)
                .size(60, 18)
                .animateElevation(false)
                .build());
        bisectPanel.setHeader(bisectHeader);
        bisectHeader.build();
        bisectPanel.update();
        
        loadBisectStatus();
    }
    
    /**
     * Clears the panel, then shows a Start button when no bisect is active or a single row of
     * Good, Bad and Reset when one is. Each reload swaps one state for the other, so this is
     * called after every bisect step.
     */
    private void loadBisectStatus() {
        Container panelContent = bisectPanel.container();
        panelContent.clearWidgets();
        
        git.bisectIsActive().thenAccept(isActive -> {
            ScreenManager.getInstance().execute(() -> {
                if (!isActive) {
                    IconButton startBtn = new IconButton.Builder()
                        .label("Start")
                        .onClick(this::startBisect)
                        .size(120, 18)
                        .animateElevation(false)
                        .build();
                    panelContent.addWidget(startBtn);
                    
                } else {
                    // A fixed 290 by 24 inner container holds the three buttons inside the
                    // one-column panel.
                    Container buttons = new Container("bisect_buttons", 0, 0, 290, 24);
                    buttons.layout(new ManagedLayout()).columns(3); // Good, Bad and Reset in one row
                    
                    IconButton goodBtn = new IconButton.Builder()
                        .label("Good")
                        .onClick(() -> markBisectCommit("good"))
                        .size(80, 18)
                        .accentType(ThemeManager.getAccent("nice"))
                        .animateElevation(false)
                        .build();
                    buttons.addWidget(goodBtn);
                    
                    IconButton badBtn = new IconButton.Builder()
                        .label("Bad")
                        .onClick(() -> markBisectCommit("bad"))
                        .size(80, 18)
                        .accentType(ThemeManager.getAccent("danger"))
                        .animateElevation(false)
                        .build();
                    buttons.addWidget(badBtn);
                    
                    IconButton resetBtn = new IconButton.Builder()
                        .label("Reset")
                        .onClick(this::resetBisect)
                        .size(80, 18)
                        .animateElevation(false)
                        .build();
                    buttons.addWidget(resetBtn);
                    
                    panelContent.addWidget(buttons);
                }
            });
        }).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> {
                new Notification("Error", e.getMessage(), Notification.Type.ERROR);
            });
            return null;
        });
    }
    
    /**
     * Starting only reloads the panel so the Good/Bad row appears; the Git output passed to the
     * callback is not shown.
     */
    private void startBisect() {
        git.bisectStart().thenAccept(output -> {
            ScreenManager.getInstance().execute(() -> {
                new Notification("Bisect Started", "Use Good/Bad to mark commits", Notification.Type.INFO);
                loadBisectStatus();
            });
        }).exceptionally(e -> {
            new Notification("Error", e.getMessage(), Notification.Type.ERROR);
            return null;
        });
    }
    
    /**
     * Any type other than "good" marks the commit bad, and both calls receive null. Completion is
     * recognised by the phrase "is the first bad commit" anywhere in the returned output, and the
     * first output line becomes the message; any other output is reported as one more step.
     */
    private void markBisectCommit(String type) {
        CompletableFuture<String> op = type.equals("good") ? 
            git.bisectGood(null) : git.bisectBad(null);
            
        op.thenAccept(output -> {
            ScreenManager.getInstance().execute(() -> {
                if (output.contains("is the first bad commit")) {
                    new Notification("Bisect Complete", output.lines().findFirst().orElse(""), Notification.Type.SUCCESS); // "<hash> is the first bad commit"
                } else {
                    new Notification("Marked as " + type.toUpperCase(), "Continue bisecting...", Notification.Type.INFO);
                }
                loadBisectStatus();
                updateBranchButton(); // bisect checks out the next commit to test
                loadHistoryView();
            });
        }).exceptionally(e -> {
            new Notification("Error", e.getMessage(), Notification.Type.ERROR);
            return null;
        });
    }
    
    /**
     * Ends the bisect, then reloads the panel back to Start, the branch label and History, since
     * the checked-out commit changes once more.
     */
    private void resetBisect() {
        git.bisectReset().thenAccept(output -> {
            ScreenManager.getInstance().execute(() -> {
                new Notification("Bisect Reset", "Returned to original branch", Notification.Type.SUCCESS);
                loadBisectStatus();
                updateBranchButton();
                loadHistoryView();
            });
        }).exceptionally(e -> {
            new Notification("Error", e.getMessage(), Notification.Type.ERROR);
            return null;
        });
    }
    
    private void toggleTagPanel() {
        if (tagPanel == null) createTagPanel();
        closeAllPanels();
        tagPanel.show();
    }
    
    /**
     * A one-column list of tag rows. The header's Refresh button reloads the list; otherwise it
     * reloads only after a tag is created or deleted.
     */
    private void createTagPanel() {
        tagPanel = createSidePanel("tags");
        tagPanel.width(300).y(36);
        
        Container panelContent = tagPanel.container();
        panelContent.layout(new ManagedLayout()).columns(1).scrolling(true).padding(5);
        
        tagHeader = new HeaderBuilder(this)
            .addLeft(new MarkdownWidget("## Tags", 0, 0, 80, 18))
            .addRight(new IconButton.Builder()
                .label("Create Tag")
                .onClick(this::createTagPopup)
                .size(100, 18)
                .animateElevation(false)
                .build())
            .addRight(new IconButton.Builder()
                .label("Refresh")
                .onClick(this::loadTags)
                .size(60, 18)
                .animateElevation(false)
                .build())
            .addRight(new IconButton.Builder()
                .label("Close")
                .onClick(this::closeAllPanels)
                .size(60, 18)
                .animateElevation(false)
                .build());
            
        tagPanel.setHeader(tagHeader);
        tagHeader.build();
        tagPanel.update();
        
        loadTags();
    }
    
    /**
     * Each tag row shows its name and a relative time from the tag timestamp, with push and delete
     * buttons. Pushing leaves the list as it is, while deleting reloads it on the UI thread.
     */
    private void loadTags() {
        Container panelContent = tagPanel.container();
        panelContent.clearWidgets();
        
        git.listTags().thenAccept(tags -> {
            ScreenManager.getInstance().execute(() -> {
                if (tags.isEmpty()) {
                    panelContent.addWidget(new MarkdownWidget("No tags found.", 0, 0, 200, 20));
                } else {
                    for (GitTag tag : tags) {
                        MountableButtonWidget.Builder itemBuilder = new MountableButtonWidget.Builder(tag.name())
                            .description(TimeUtils.timeSense(tag.timestamp().toEpochMilli()));
                        
                        IconButton pushBtn = new IconButton.Builder()
                            .imagePath("up.png")
                            .size(18, 18)
                            .hint("Push tag")
                            .onClick(() -> git.pushTag(tag.name()).thenRun(() -> {
                                new Notification("Pushed", "Tag pushed to remote", Notification.Type.SUCCESS);
                            }))
                            .build();
                        itemBuilder.addWidget(pushBtn);
                        
                        IconButton deleteBtn = new IconButton.Builder()
                            .imagePath("delete.png")
                            .size(18, 18)
                            .hint("Delete tag")
                            .onClick(() -> git.deleteTag(tag.name()).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                                new Notification("Deleted", "Tag deleted", Notification.Type.SUCCESS);
                                loadTags();
                            })))
                            .build();
                        itemBuilder.addWidget(deleteBtn);
                        
                        panelContent.addWidget(itemBuilder.build());
                    }
                }
            });
        }).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> {
                new Notification("Error", e.getMessage(), Notification.Type.ERROR);
            });
            return null;
        });
    }
    
    /**
     * Uses the same popup pattern. Only the name is required; the message is passed to createTag
     * as typed, which is an empty string when the field is left blank.
     */
    private void createTagPopup() {
        String[] name = {""};
        String[] message = {""};
        AtomicReference<PopupWidget> popupRef = new AtomicReference<>();
        
        PopupWidget p = new PopupWidget.Builder("Create Tag")
            .size(300, 150)
            .addTextField("Tag Name", "", s -> name[0] = s)
            .addTextField("Message (optional)", "", s -> message[0] = s)
            .addTitleButton(() -> {
                if (name[0].isEmpty()) return;
                
                git.createTag(name[0], message[0]).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                    new Notification("Success", "Tag created", Notification.Type.SUCCESS);
                    loadTags();
                    popupRef.get().hide();
                })).exceptionally(e -> {
                    new Notification("Error", e.getMessage(), Notification.Type.ERROR);
                    return null;
                });
            }, "Create", ThemeManager.getAccent("nice"))
            .build();
            
        popupRef.set(p);
        addDrawableChild(p);
        p.show();
    }

    @Override
    public void updatePositions() {
        super.updatePositions();
    }
    
    /**
     * The base screen gets the key first, so any key it consumes never triggers a shortcut. Only
     * Control combinations are handled: P pulls, Shift+P pushes, F fetches, K commits all and S
     * stashes, each returning true. Every other key returns false.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
        
        // GLFW reports modifiers as a bit mask, so each modifier is tested with its own bit.
        // Ctrl+Shift+P has both bits set and takes the push branch below.
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        
        if (ctrl) {
            switch (keyCode) {
                case GLFW.GLFW_KEY_P -> {
                    if (shift) runGitOp(git.push(), "Pushed");
                    else runGitOp(git.pull(), "Pulled");
                    return true;
                }
                case GLFW.GLFW_KEY_F -> {
                    // As with the menu's Fetch item, only the counts are refreshed and no tab is
                    // reloaded.
                    git.fetch().thenRun(this::refreshStatusCounts);
                    return true;
                }
                case GLFW.GLFW_KEY_K -> {
                    commitAll();
                    return true;
                }
                case GLFW.GLFW_KEY_S -> {
                    runGitOp(git.stash(), "Stashed");
                    return true;
                }
            }
        }
        
        return false;
    }
}
