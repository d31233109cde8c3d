/*
 * Browses marketplace listings in a three-column scrolling grid, either to open a listing's
 * details or, when given a selection callback, to pick listings and return them. init builds the
 * header buttons, the search field and a type dropdown, then loadMarketplaces fetches the
 * marketplaces, builds the marketplace dropdown and starts loadListings. Search, type and
 * marketplace changes each reload listings; results are applied through ScreenManager.execute, and
 * loadGeneration drops any answer that a later request has superseded. Admins get the control
 * listing directly, and authenticated users whose normal browse returns nothing fall back to it.
 */
package beldavex.rebase.ui.screens.marketplace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.MarketplaceModels;
import beldavex.rebase.beldavex.marketplace.MarketplaceService;
import beldavex.rebase.ui.widgets.marketplace.MarketplaceListingWidget;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.util.Notification;

public class MarketplaceBrowserScreen extends ReScreen {

    private final Screen parent;
    private Container listingsContainer;
    private DropDownWidget<String> marketplaceSelector;
    private DropDownWidget<String> typeSelector;
    private SearchMode searchMode;
    private List<MarketplaceModels.Marketplace> marketplaces = new ArrayList<>();
    /**
     * Initial slug until marketplaces load; loadMarketplaces replaces it with the first
     * marketplace's slug.
     */
    private String marketplaceSlug = "resync-extensions";
    /**
     * Matches the dropdown's default "All" label.
     */
    private String type = "ALL";
    private String query = "";
    private boolean loading;
    /**
     * Bumped on each listings request; every callback compares the value it captured and ignores
     * itself if a newer request has started.
     */
    private int loadGeneration;
    /**
     * True exactly when a selection callback was given, which swaps the publish button for a
     * confirm button and card clicks for toggling.
     */
    private final boolean selectionMode;
    private final Consumer<List<MarketplaceModels.Listing>> selectionCallback;
    /**
     * Keyed by listing id; insertion order is kept, so the callback gets listings in the order
     * they were first picked.
     */
    private final Map<String, MarketplaceModels.Listing> selectedListings = new LinkedHashMap<>();

    public MarketplaceBrowserScreen(Screen parent) {
        this(parent, null);
    }

    public MarketplaceBrowserScreen(Screen parent, Consumer<List<MarketplaceModels.Listing>> selectionCallback) {
        this.parent = parent;
        this.selectionCallback = selectionCallback;
        this.selectionMode = selectionCallback != null;
    }

    @Override
    public String getDesktopAppId() {
        return "marketplace";
    }

    @Override
    public String getDesktopAppTitle() {
        return "Marketplace";
    }

    @Override
    public String getDesktopAppIconPath() {
        return "download.png";
    }

    @Override
    public void init() {
        super.init();
        // The close button is added only outside desktop mode.
        if (!Config.desktopMode)
            header().addRight("close.png", this::closeScreen, "");
        if (this.selectionMode)
            header().addRight("checkmark.png", this::finishSelection, "Add Selected");
        header().addRight("reload.png", () -> this.loadMarketplaces(true), "Refresh");
        if (!this.selectionMode) header().addRight("plus.png", this::openPublish, "Publish");
        this.searchMode = new SearchMode(false);
        this.searchMode.setPlaceholder("Search Marketplace...");
        // Pressing enter stores the query and reloads with refresh set.
        this.searchMode.setOnSearchEnter(value -> {
            this.query = value;
            this.loadListings(true);
        });
        header().setSearchMode(this.searchMode, true);
        header().build();

        // Starts at y 60 below the dropdown row at y 36, and height - 65 leaves a 5 px bottom
        // margin.
        this.listingsContainer = createContainer("marketplaceListings", 5, 60, width - 10, height - 65);
        this.listingsContainer.layout(new ManagedLayout()).padding(5).columns(3).scrolling(true);
        setActiveContainer(this.listingsContainer);

        // selectType maps these labels to type constants; "All" and any unknown label map to
        // "ALL".
        this.typeSelector = new DropDownWidget.Builder<>(List.of("All", "ReSync Extensions", "Flows", "UIs", "Tab Lists", "Scoreboards", "Custom Content", "Templates", "Tools"))
                .size(140, 18)
                .selectedItem("All")
                .onSelectionChanged(this::selectType)
                .animateElevation(false)
                .build();
        addDrawableChild(this.typeSelector).setPriority(100);
        updatePositions();
        // The first load passes refresh false, while the Refresh button passes true.
        loadMarketplaces(false);
    }

    private void loadMarketplaces(boolean refresh) {
        MarketplaceService.getInstance().getMarketplaces(refresh)
                .thenAccept(result -> ScreenManager.getInstance().execute(() -> {
                    // A null result is treated as an empty list.
                    this.marketplaces = result == null ? new ArrayList<>() : result;
                    if (this.marketplaces.isEmpty()) {
                        showMessage("No Marketplaces");
                        return;
                    }
                    // Labels use the name, falling back to the slug, and selectMarketplace matches
                    // either one.
                    List<String> names = this.marketplaces.stream().map(marketplace -> marketplace.name != null ? marketplace.name : marketplace.slug).toList();
                    // The old dropdown is removed so a refresh does not stack a second one.
                    if (this.marketplaceSelector != null) remove(this.marketplaceSelector);
                    this.marketplaceSelector = new DropDownWidget.Builder<>(names)
                            .size(150, 18)
                            .selectedItem(names.getFirst())
                            .onSelectionChanged(this::selectMarketplace)
                            .animateElevation(false)
                            .build();
                    addDrawableChild(this.marketplaceSelector).setPriority(100);
                    // Each load, refresh included, resets to the first marketplace to match the
                    // dropdown's selected item.
                    this.marketplaceSlug = this.marketplaces.getFirst().slug;
                    updatePositions();
                    loadListings(refresh);
                })).exceptionally(error -> {
                    // On failure no listings are requested; the grid shows only the message.
                    ScreenManager.getInstance().execute(() -> showMessage("Backend Unavailable"));
                    return null;
                });
    }

    private void loadListings(boolean refresh) {
        // A null slug loads nothing.
        if (this.marketplaceSlug == null) return;
        if (BeldaVex.getInstance().isAdmin()) {
            loadControlListings();
            return;
        }
        this.loading = true;
        // E.g. a search starts request 4 and a type change then starts request 5; if 4 answers
        // last, 4 != 5 and it is ignored.
        final int generation = ++this.loadGeneration;
        showMessage("Loading");
        // Requests the first page of up to 50 listings.
        MarketplaceService.getInstance().browse(this.marketplaceSlug, this.type, this.query, 0, 50, refresh)
                .thenAccept(page -> ScreenManager.getInstance().execute(() -> {
                    if (generation != this.loadGeneration) return;
                    this.loading = false;
                    this.listingsContainer.clearWidgets();
                    // A missing or empty page moves on to the control listing fallback.
                    if (page == null || page.data == null || page.data.isEmpty()) {
                        loadControlFallback();
                        return;
                    }
                    for (MarketplaceModels.Listing listing : page.data) {
                        // The click action is fixed per card: toggling in selection mode,
                        // otherwise opening details.
                        MarketplaceListingWidget widget = new MarketplaceListingWidget(marketplaceWidgetWidth(), listing, this.selectionMode ? () -> toggleSelection(listing) : () -> openDetails(listing));
                        if (this.selectionMode) widget.setSelected(isSelected(listing));
                        this.listingsContainer.addWidget(widget);
                    }
                })).exceptionally(error -> {
                    ScreenManager.getInstance().execute(() -> {
                        if (generation != this.loadGeneration) return;
                        this.loading = false;
                        showMessage("Load Failed");
                    });
                    return null;
                });
    }

    private void loadControlFallback() {
        // Without login the fallback ends at "No Results" with no second request.
        if (!BeldaVex.getInstance().isAuthenticated()) {
            showMessage("No Results");
            return;
        }
        loadControlListings();
    }

    private void loadControlListings() {
        this.loading = true;
        final int generation = ++this.loadGeneration;
        showMessage("Loading");
        MarketplaceService.getInstance().browseControl(this.marketplaceSlug, "ALL", this.type, this.query, 0, 50)
                .thenAccept(page -> ScreenManager.getInstance().execute(() -> {
                    if (generation != this.loadGeneration) return;
                    this.loading = false;
                    this.listingsContainer.clearWidgets();
                    if (page == null || page.data == null || page.data.isEmpty()) {
                        showMessage("No Results");
                        return;
                    }
                    for (MarketplaceModels.Listing listing : page.data) {
                        // Control cards are built with the extra true flag and open the details
                        // screen in control mode.
                        MarketplaceListingWidget widget = new MarketplaceListingWidget(marketplaceWidgetWidth(), listing, this.selectionMode ? () -> toggleSelection(listing) : () -> openControlDetails(listing), true);
                        if (this.selectionMode) widget.setSelected(isSelected(listing));
                        this.listingsContainer.addWidget(widget);
                    }
                })).exceptionally(error -> {
                    ScreenManager.getInstance().execute(() -> {
                        if (generation != this.loadGeneration) return;
                        this.loading = false;
                        // A failed control request is shown as "No Results", not as an error.
                        showMessage("No Results");
                    });
                    return null;
                });
    }

    private void selectMarketplace(String name) {
        // Uses the first marketplace whose name or slug equals the label; no match changes
        // nothing.
        for (MarketplaceModels.Marketplace marketplace : this.marketplaces)
            if (name.equals(marketplace.name) || name.equals(marketplace.slug)) {
                this.marketplaceSlug = marketplace.slug;
                loadListings(true);
                return;
            }
    }

    private void selectType(String label) {
        this.type = switch (label) {
            case "ReSync Extensions" -> "RESYNC_EXTENSION";
            case "Flows" -> "FLOW";
            case "UIs" -> "UI";
            case "Tab Lists" -> "TAB_LIST";
            case "Scoreboards" -> "SCOREBOARD";
            case "Custom Content" -> "CUSTOM_CONTENT";
            case "Templates" -> "TEMPLATE";
            case "Tools" -> "TOOL";
            default -> "ALL";
        };
        loadListings(true);
    }

    private void openDetails(MarketplaceModels.Listing listing) {
        ScreenManager.getInstance().setScreen(new MarketplaceDetailsScreen(this, listing.marketplaceSlug, listing.slug));
    }

    private void openControlDetails(MarketplaceModels.Listing listing) {
        ScreenManager.getInstance().setScreen(new MarketplaceDetailsScreen(this, listing.marketplaceSlug, listing.slug, true));
    }

    private void toggleSelection(MarketplaceModels.Listing listing) {
        if (listing == null || listing.id == null) return;
        // remove returns null when the id was absent, so one call adds the listing and the next
        // removes it; listings without an id are ignored.
        if (this.selectedListings.remove(listing.id) == null) this.selectedListings.put(listing.id, listing);
        refreshSelectionStates();
    }

    private boolean isSelected(MarketplaceModels.Listing listing) {
        return listing != null && listing.id != null && this.selectedListings.containsKey(listing.id);
    }

    private void refreshSelectionStates() {
        // Only listing cards are updated; message buttons in the container are skipped.
        for (AnimatedWidget widget : this.listingsContainer.getWidgets())
            if (widget instanceof MarketplaceListingWidget listingWidget)
                listingWidget.setSelected(isSelected(listingWidget.getListing()));
    }

    private void finishSelection() {
        // With nothing picked the screen stays open and warns; otherwise the callback gets a copy
        // of the picks before the screen closes.
        if (this.selectedListings.isEmpty()) {
            new Notification("No Listings Selected", "Select At Least One Listing", Notification.Type.WARN);
            return;
        }
        if (this.selectionCallback != null) this.selectionCallback.accept(new ArrayList<>(this.selectedListings.values()));
        closeScreen();
    }

    private void openPublish() {
        // Publishing requires login and starts in the current marketplace.
        if (!BeldaVex.getInstance().isAuthenticated()) {
            new Notification("Login Required", "Login To Publish", Notification.Type.WARN);
            return;
        }
        ScreenManager.getInstance().setScreen(new MarketplacePublishScreen(this, this.marketplaceSlug, null));
    }

    private void showMessage(String message) {
        // Replaces all grid content with a single label button.
        this.listingsContainer.clearWidgets();
        this.listingsContainer.addWidget(new IconButton.Builder().label(message).size(160, 24).animateElevation(false).build());
    }

    private int marketplaceWidgetWidth() {
        // One column's width, at least 200; e.g. effective width 780 gives 250, and 500 gives 156,
        // raised to 200.
        return Math.max(200, this.listingsContainer.getEffectiveWidth() / 3 - 10);
    }

    @Override
    public void updatePositions() {
        super.updatePositions();
        if (this.marketplaceSelector != null) this.marketplaceSelector.setPosition(5, 36);
        // The type dropdown sits right of the 150-wide marketplace dropdown with a 5 px gap, or at
        // x 5 before marketplaces have loaded.
        if (this.typeSelector != null) this.typeSelector.setPosition(this.marketplaceSelector != null ? 160 : 5, 36);
    }

    private void closeScreen() {
        // Returns straight to the parent, without the desktop overlay step.
        ScreenManager.getInstance().setScreen(this.parent);
    }
}
