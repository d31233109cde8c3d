/*
 * Shows feedback categories as tabs, each backed by its own scrolling container of post list
 * items, with a status/author filter dropdown and a New Issue button. Categories are fetched once,
 * when the screen is first displayed. Channels are listed and optionally narrowed to projectKey,
 * and each channel's categories become tabs keyed by "channelId_categoryId"; categoryContainers,
 * tabToCategory and tabToChannel all share that key. Selecting a tab or changing the filter
 * refetches the active category's posts, filters them, and rebuilds the container's list, reusing
 * widgets by post id. Closing stores the active tab id and scroll offset, so a later init and
 * onDisplayed can rebuild tabs from the maps and restore the selection.
 */
package beldavex.rebase.ui.screens.feedback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rebase.ui.widgets.feedback.FeedbackListItemWidget;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;

public class FeedbackBrowserScreen extends ReScreen {
    private final Screen parent;
    private final String projectKey;
    /**
     * These three maps are filled together under one tab id per category and outlive
     * re-initialisation, which lets rebuildTabs recreate tabs without refetching.
     */
    private final Map<String, Container> categoryContainers = new HashMap<>();
    private final Map<String, FeedbackModels.Category> tabToCategory = new HashMap<>();
    private final Map<String, FeedbackModels.Channel> tabToChannel = new HashMap<>();
    private FeedbackModels.Category activeCategory;
    private FeedbackModels.Channel activeChannel;
    private IconButton newIssueBtn;
    private ReScreen.SearchMode searchMode;
    private DropDownWidget<String> filterDropdown;
    /**
     * Lower-cased filter choice; only the value "created by me" changes which posts match.
     */
    private String currentFilter = "all";
    /**
     * Status text matched exactly against each post's status, or null when one of the two fixed
     * entries is chosen.
     */
    private String currentStatusFilter = null;
    /**
     * Scroll offsets saved per tab id by closeScreen and read back by restoreActiveTabSelection.
     */
    private final Map<String, Float> tabScrollOffsets = new HashMap<>();
    /**
     * Last post seen per post id, kept alongside widgetToPostId, which maps each list widget to
     * the post it shows; loadPosts looks up reusable widgets through it and drops entries for
     * removed widgets.
     */
    private final Map<String, FeedbackModels.Post> existingPosts = new HashMap<>();
    private final Map<FeedbackListItemWidget, String> widgetToPostId = new HashMap<>();
    private String activeTabId;
    /**
     * True only after every category request finished without error; the loading future stays
     * non-null and done afterwards, and is cleared only on failure.
     */
    private boolean categoriesLoaded = false;
    private CompletableFuture<Void> categoriesLoadingFuture;

    public FeedbackBrowserScreen(Screen parent, String projectKey) {
        this.parent = parent;
        this.projectKey = projectKey;
    }

    @Override public String getDesktopAppId() { return "feedback"; }
    @Override public String getDesktopAppTitle() { return "Feedback"; }
    @Override public String getDesktopAppIconPath() { return "report.png"; }

    /**
     * Runs on every initialisation; when categories are already loaded, tabs are re-added from the
     * stored maps instead of being fetched again.
     */
    @Override
    public void init() {
        super.init();

        if(!Config.desktopMode) {
            header().addRight("close.png", this::closeScreen, "");
        }

        header().build();

        // The tab row and the filter dropdown both sit at y = 36, below the header.
        int topOffset = 36;
        int contentHeight = height - topOffset - 5;

        List<String> filterOptions = new ArrayList<>();
        filterOptions.add("All Issues");
        filterOptions.add("Created by me");

        this.filterDropdown = new DropDownWidget.Builder<>(filterOptions)
                .size(100, 18)
                .onSelectionChanged(this::onFilterChanged)
                .animateElevation(false).build();
        this.filterDropdown.setSelectedItem("All Issues");

        this.filterDropdown.setPriority(100);
        this.addDrawableChild(filterDropdown);
        // Places the dropdown at the right end of the tab row; it stays hidden until a tab is
        // selected.
        updatePositions();
        this.filterDropdown.setVisible(false);

        newIssueBtn = new IconButton.Builder()
                .label("New Issue").imagePath("plus.png")
                .size(0, 18).autoWidthOnTextChange(true).accentType(ThemeManager.getAccent("nice"))
                .onClick(this::openCreatePost).build();
        newIssueBtn.setVisible(false);
        header().addLeft(newIssueBtn);

        // Width minus 110 leaves room for the 100 px dropdown: with a width of 400 the tabs span x
        // 5 to 295 and the dropdown 295 to 395.
        tabs().builder()
                .position(5, topOffset)
                .size(width - 110, 18)
                .onTabSelected(this::onTabSelected)
                .allowAdd(false).allowClose(false).allowReorder(false).allowRename(false)
                .build();

        if(categoriesLoaded) {
            rebuildTabs();
            restoreActiveTabSelection();
        }
    }

    /**
     * Fetches channels, then each matching channel's categories, adding one tab per new category
     * on the screen thread. categoriesLoadingFuture completes once every per-channel request is
     * done, so onDisplayed can chain a selection restore onto it.
     */
    private void loadCategories() {
        if (categoriesLoaded) return;
        categoriesLoadingFuture = new CompletableFuture<>();

        BeldaVex.getInstance().getApi().getChannels().thenAccept(channels -> {
            List<CompletableFuture<Void>> categoryFutures = new ArrayList<>();

            for(FeedbackModels.Channel ch : channels) {
                // With projectKey null every channel is used; otherwise only channels whose
                // project key matches ignoring case.
                if(projectKey != null && !projectKey.equalsIgnoreCase(ch.projectKey)) continue;

                CompletableFuture<Void> channelFuture = BeldaVex.getInstance().getApi().getCategories(ch.id).thenAccept(cats -> {
                    ScreenManager.getInstance().execute(() -> {
                        for(FeedbackModels.Category cat : cats) {
                            String tabId = ch.id + "_" + cat.id;
                            // Already known tab ids are skipped, so a repeated load does not add
                            // duplicate tabs.
                            if(categoryContainers.containsKey(tabId)) continue;
                            // Containers start at y = 60, below the tab row, and run to 5 px above
                            // the bottom edge.
                            Container container = createContainer(tabId, 5, 60, width - 5, height - 65);
                            container.layout(new ManagedLayout()).padding(5).columns(1).scrolling(true);

                            categoryContainers.put(tabId, container);
                            tabToCategory.put(tabId, cat);
                            tabToChannel.put(tabId, ch);
                            tabs().addTab(cat.name, container).setData(tabId);
                        }
                    });
                });
                categoryFutures.add(channelFuture);
            }

            // Wait for all category loading to complete
            CompletableFuture.allOf(categoryFutures.toArray(new CompletableFuture[0])).whenComplete((v, ex) -> {
                ScreenManager.getInstance().execute(() -> {
                    if (ex != null) {
                        onCategoriesLoadFailed(ex);
                        return;
                    }
                    categoriesLoaded = true;
                    if(!tabsManager.getTabs().isEmpty()) {
                        if (activeTabId != null) {
                            tabsManager.setActiveTab(0);
                        } else {
                            tabsManager.setActiveTab(0);
                        }
                    }
                    categoriesLoadingFuture.complete(null);
                });
            });
        }).exceptionally(ex -> {
            ScreenManager.getInstance().execute(() -> onCategoriesLoadFailed(ex));
            return null;
        });
    }

    /**
     * The field is cleared before failing the future, so the next onDisplayed sees no load in
     * progress and, with categoriesLoaded still false, starts over. Restore callbacks chained with
     * thenRun do not run on exceptional completion.
     */
    private void onCategoriesLoadFailed(Throwable ex) {
        CompletableFuture<Void> future = categoriesLoadingFuture;
        categoriesLoadingFuture = null;
        if (future != null) future.completeExceptionally(ex);
    }

    /**
     * Tab data holds the tab id string; tabs without data are ignored.
     */
    private void onTabSelected(TabsManager.Tab tab) {
        if(tab == null || tab.getData() == null) return;
        String tabId = (String) tab.getData();
        this.activeCategory = tabToCategory.get(tabId);
        this.activeChannel = tabToChannel.get(tabId);

        if (this.filterDropdown != null) {
            this.filterDropdown.setVisible(true);
            updateFilterOptions();
            updatePositions(); // Force immediate update on selection
        }

        if(tabId != null) {
            Container container = categoryContainers.get(tabId);
            if(container != null) {
                // setupMainContentHeader clears the container, so the list stays empty until the
                // post fetch in loadPosts returns.
                setActiveContainer(container);
                setupMainContentHeader(container);
                loadPosts(container);
            }
        }
    }

    /**
     * For example, "Open" gives currentFilter "open" and status filter "Open", while "Created by
     * me" gives "created by me" and no status filter.
     */
    private void onFilterChanged(String selection) {
        this.currentFilter = selection.toLowerCase();
        if (selection.equals("All Issues") || selection.equals("Created by me")) {
            this.currentStatusFilter = null;
        } else {
            this.currentStatusFilter = selection;
        }
        Container container = this.activeContainer;
        if (container != null) {
            loadPosts(container);
        }
    }

    private void updateFilterOptions() {
        List<String> filterOptions = new ArrayList<>();
        filterOptions.add("All Issues");
        filterOptions.add("Created by me");
        if (activeCategory != null && activeCategory.getStatusOptions() != null) {
            filterOptions.addAll(activeCategory.getStatusOptions());
        }
        // Each selected category gets the two fixed entries followed by its own status options,
        // with "All Issues" selected.
        this.filterDropdown.setItems(filterOptions, "All Issues");
    }

    /**
     * Empties the container and installs a fresh search field whose placeholder names the
     * category, for example "Search Bugs...", falling back to "Issues".
     */
    private void setupMainContentHeader(Container container) {
        container.clearWidgets();
        searchMode = new ReScreen.SearchMode(true);
        searchMode.setPlaceholder("Search " + (activeCategory != null ? activeCategory.name : "Issues") + "...");
        header().setSearchMode(searchMode, true);
        header().build();
    }

    /**
     * Fetches every post of the active category, then on the screen thread filters them by author
     * and status and rebuilds the container list in the order the API returned, reusing widgets
     * already mapped to a post id.
     */
    private void loadPosts(Container container) {
        if(activeCategory == null) return;
        setupMainContentHeader(container);
        newIssueBtn.visible = true;

        BeldaVex.getInstance().getApi().getPosts(activeCategory.id).thenAccept(posts -> {
            ScreenManager.getInstance().execute(() -> {
                List<FeedbackModels.Post> filteredPosts = new ArrayList<>();
                for(FeedbackModels.Post p : posts) {
                    boolean matchesFilter = true;
                    // Posts with no user or user id never match the author filter.
                    if("created by me".equals(currentFilter)) {
                        matchesFilter = p.user != null && p.user.id != null && p.user.id.equals(BeldaVex.getInstance().getUserId());
                    }

                    // The status filter is an exact, case-sensitive comparison and applies on top
                    // of the author filter.
                    if (currentStatusFilter != null && !currentStatusFilter.equals(p.status)) {
                        matchesFilter = false;
                    }
                    if(matchesFilter) {
                        filteredPosts.add(p);
                    }
                }

                // If no filtered posts and container is empty, nothing to do
                if(filteredPosts.isEmpty() && container.getWidgets().isEmpty()) {
                    return;
                }

                // Collect the IDs of the posts to show
                List<String> newPostIds = new ArrayList<>();
                for(FeedbackModels.Post p : filteredPosts) {
                    newPostIds.add(p.id);
                }

                // Collects widgets whose post no longer passes the filter; widgets with no post id
                // mapping are left alone.
                Map<String, FeedbackListItemWidget> widgetsToRemove = new HashMap<>();
                for(AnimatedWidget w : container.getWidgets()) {
                    if (w instanceof FeedbackListItemWidget liw) {
                        String postId = widgetToPostId.get(liw);
                        if(postId != null && !newPostIds.contains(postId)) {
                            widgetsToRemove.put(postId, liw);
                        }
                    }
                }

                // Remove widgets that are no longer in the filtered list
                for(FeedbackListItemWidget w : widgetsToRemove.values()) {
                    // Both maps lose the entry, so the removed widget can never be found again by
                    // findWidgetByPostId.
                    String postId = widgetToPostId.remove(w);
                    existingPosts.remove(postId);
                    container.removeWidget(w);
                }

                // Preserve scroll position during update
                float oldScrollOffset = container.getScrollOffset();
                float oldSmoothOffset = container.smoothOffset;

                // Create a new list of widgets in the correct order
                List<AnimatedWidget> newWidgets = new ArrayList<>();
                for(FeedbackModels.Post p : filteredPosts) {
                    String postId = p.id;
                    // Each lookup scans the container, so this loop grows quadratically with the
                    // number of posts.
                    FeedbackListItemWidget existingWidget = findWidgetByPostId(container, postId);

                    if (existingWidget != null) {
                        FeedbackModels.Post oldPost = existingPosts.get(postId);
                        // A reused widget keeps the post it was built with; only the cached post
                        // in existingPosts is replaced when a compared field differs.
                        if (oldPost == null || !postsEqual(oldPost, p)) {
                            existingPosts.put(postId, p);
                        }
                        newWidgets.add(existingWidget);
                    } else {
                        // Built at the container's effective width; clicking opens the details
                        // screen for this post.
                        FeedbackListItemWidget w = new FeedbackListItemWidget(container.getEffectiveWidth(), p, () -> openPostDetails(p));
                        existingPosts.put(postId, p);
                        widgetToPostId.put(w, postId);
                        newWidgets.add(w);
                    }
                }

                // Now update the container's widgets list directly
                container.clearWidgets();
                for(AnimatedWidget w : newWidgets) {
                    container.addWidget(w);
                }

                // Check if lists are the same
                boolean postsEqual = true;
                List<String> currentPostIds = new ArrayList<>();
                for(FeedbackModels.Post p : filteredPosts) {
                    currentPostIds.add(p.id);
                }

                if(!currentPostIds.equals(newPostIds)) {
                    postsEqual = false;
                }

                // If nothing changed and no widgets were removed, restore scroll offset
                if (postsEqual && widgetsToRemove.isEmpty()) {
                    container.setScrollOffset(oldScrollOffset);
                    container.smoothOffset = oldSmoothOffset;
                } else if (!widgetsToRemove.isEmpty()) {
                    container.setScrollOffset(oldScrollOffset);
                    container.smoothOffset = oldSmoothOffset;
                }
            });
        });
    }

    /**
     * Compares id, title, status and content with equals, so those four must be non-null on a;
     * rating is compared null-safely.
     */
    private boolean postsEqual(FeedbackModels.Post a, FeedbackModels.Post b) {
        return a.id.equals(b.id) &&
                a.title.equals(b.title) &&
                a.status.equals(b.status) &&
                a.content.equals(b.content) &&
                Objects.equals(a.rating, b.rating);
    }

    /**
     * Returns the first list widget in the container mapped to postId, or null.
     */
    private FeedbackListItemWidget findWidgetByPostId(Container container, String postId) {
        for(AnimatedWidget w : container.getWidgets()) {
            if (w instanceof FeedbackListItemWidget liw) {
                if (postId.equals(widgetToPostId.get(liw))) {
                    return liw;
                }
            }
        }
        return null;
    }

    /**
     * The container is captured when the popup opens, and the popup's success callback reloads
     * that container.
     */
    private void openCreatePost() {
        if(activeCategory == null) return;
        Container container = this.activeContainer;
        this.addDrawableChild(new CreateFeedbackPopup(activeCategory, () -> {
            if(container!=null) loadPosts(container);
        }));
    }

    /**
     * The details screen receives this screen as its parent, so it can return here with the tabs
     * intact.
     */
    private void openPostDetails(FeedbackModels.Post post) {
        ScreenManager.getInstance().setScreen(new FeedbackDetailsScreen(this, post, activeCategory));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape
        if(keyCode == 256) {
            closeScreen();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * The dropdown is right-aligned with a 5 px margin at the tab row's y; a 100 px dropdown on a
     * 400 px screen lands at x 295.
     */
    @Override
    public void updatePositions() {
        super.updatePositions();
        if (filterDropdown != null && tabsManager != null) {
            int x = width - 5 - filterDropdown.getWidth();
            // Position it on the same Y as the tabs
            int y = 36;
            filterDropdown.setPosition(x, y);
        }
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        updatePositions();
    }

    /**
     * Starts a load only when none has finished or is running; if one is still running, the saved
     * selection is restored after it completes, on the screen thread.
     */
    @Override
    public void onDisplayed() {
        super.onDisplayed();
        if(!categoriesLoaded && categoriesLoadingFuture == null) {
            loadCategories();
        } else if(categoriesLoadingFuture != null && !categoriesLoadingFuture.isDone()) {
            // Categories are still loading; restore the selection once they're done
            categoriesLoadingFuture.thenRun(() -> {
                ScreenManager.getInstance().execute(this::restoreActiveTabSelection);
            });
        }
    }

    /**
     * Reselects the tab whose data equals the saved id and reapplies its saved scroll offset to
     * the active container, falling back to the first tab.
     */
    private void restoreActiveTabSelection() {
        if(tabsManager == null || tabsManager.getTabs().isEmpty()) return;

        if (activeTabId != null) {
            // Try to find the tab with the stored ID
            for (TabsManager.Tab tab : tabsManager.getTabs()) {
                if (activeTabId.equals(tab.getData())) {
                    tabsManager.setActiveTab(tab.getContainer());
                    Float savedOffset = tabScrollOffsets.get(activeTabId);
                    if (savedOffset != null && activeContainer != null) {
                        activeContainer.setScrollOffset(savedOffset);
                    }
                    return;
                }
            }
        }

        // Fallback to first tab if we couldn't find the saved one
        tabsManager.setActiveTab(0);
    }

    /**
     * Re-adds one tab per stored container whose category and channel are both known, tagging it
     * with the same tab id.
     */
    private void rebuildTabs() {
        if(tabsManager == null) return;

        // Rebuild tabs from our maps
        for (Map.Entry<String, Container> entry : categoryContainers.entrySet()) {
            String tabId = entry.getKey();
            Container container = entry.getValue();
            FeedbackModels.Category cat = tabToCategory.get(tabId);
            FeedbackModels.Channel channel = tabToChannel.get(tabId);

            if(cat != null && channel != null) {
                TabsManager.Tab tab = tabs().addTab(cat.name, container);
                tab.setData(tabId);
            }
        }
    }

    /**
     * Saves the active tab id and scroll offset so restoreActiveTabSelection can reapply them,
     * then returns to the parent screen.
     */
    private void closeScreen() {
        // Save current state before closing
        if (activeContainer != null) {
            String tabId = getTabIdForContainer(activeContainer);
            if (tabId != null) {
                activeTabId = tabId;
                tabScrollOffsets.put(tabId, activeContainer.getScrollOffset());
            }
        }
        ScreenManager.getInstance().setScreen(parent);
    }

    /**
     * Reverse lookup by identity; returns null for a container that belongs to no category tab.
     */
    private String getTabIdForContainer(Container container) {
        for (Map.Entry<String, Container> entry : categoryContainers.entrySet()) {
            if (entry.getValue() == container) {
                return entry.getKey();
            }
        }
        return null;
    }
}
