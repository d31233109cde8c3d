/*
 * Lists every listing of one marketplace through the control browse endpoint in a three-column
 * grid, for reviewing and publishing. init builds the header and container and calls load. load
 * shows a placeholder, requests the first 50 listings with "ALL" filters and an empty query, then
 * replaces the content with a Publish button followed by the listings or a "No Listings" label.
 * Clicking a listing opens its review screen.
 */
package beldavex.rebase.ui.screens.marketplace;

import beldavex.rebase.beldavex.api.models.MarketplaceModels;
import beldavex.rebase.beldavex.marketplace.MarketplaceService;
import beldavex.rebase.ui.widgets.marketplace.MarketplaceListingWidget;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.IconButton;

public class MarketplaceManageScreen extends ReScreen {

    private final Screen parent;
    private final String marketplaceSlug;
    private Container content;

    public MarketplaceManageScreen(Screen parent, String marketplaceSlug) {
        this.parent = parent;
        this.marketplaceSlug = marketplaceSlug;
    }

    @Override
    public void init() {
        super.init();
        if (!Config.desktopMode)
            header().addRight("close.png", this::closeScreen, "");
        header().addRight("reload.png", this::load, "Refresh");
        header().build();

        // The container runs from y 36 down to 5 px above the bottom edge.
        this.content = createContainer("marketplaceManage", 5, 36, width - 10, height - 41);
        this.content.layout(new ManagedLayout()).padding(5).columns(3).scrolling(true);
        setActiveContainer(this.content);
        load();
    }

    private void load() {
        this.content.clearWidgets();
        this.content.addWidget(new IconButton.Builder().label("Loading").size(120, 20).animateElevation(false).build());
        MarketplaceService.getInstance().browseControl(this.marketplaceSlug, "ALL", "ALL", "", 0, 50).thenAccept(page -> ScreenManager.getInstance().execute(() -> {
            this.content.clearWidgets();
            // Publish is added before the listings, so it stays available even when none exist.
            this.content.addWidget(new IconButton.Builder().label("Publish").imagePath("plus.png").size(100, 20).onClick(() -> ScreenManager.getInstance().setScreen(new MarketplacePublishScreen(this, this.marketplaceSlug, null))).build());
            if (page == null || page.data == null || page.data.isEmpty()) {
                this.content.addWidget(new IconButton.Builder().label("No Listings").size(120, 20).animateElevation(false).build());
                return;
            }
            for (MarketplaceModels.Listing listing : page.data)
                this.content.addWidget(new MarketplaceListingWidget(Math.max(200, this.content.getEffectiveWidth() / 3 - 10), listing, () -> ScreenManager.getInstance().setScreen(new MarketplaceReviewScreen(this, this.marketplaceSlug, listing.slug, null)), true));
        }));
    }

    private void closeScreen() {
        ScreenManager.getInstance().setScreen(this.parent);
    }
}
