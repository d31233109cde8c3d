/*
 * Lets a reviewer choose a status and a note for a marketplace listing, or for one of its
 * versions, and send them. init builds the status dropdown, the note field and a submit button,
 * with the header checkmark calling the same submit. submit picks the version or listing review
 * call from versionId; on success it shows a notification, runs the optional callback with true
 * and leaves the screen, all through ScreenManager.execute.
 */
package beldavex.rebase.ui.screens.marketplace;

import java.util.List;
import java.util.function.Consumer;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

public class MarketplaceReviewScreen extends ReScreen {
    private final Screen parent;
    private final String marketplaceSlug;
    private final String listingSlug;
    /**
     * When null or blank, the listing itself is reviewed rather than a version.
     */
    private final String versionId;
    /**
     * May be null, as the four-argument constructor passes; when set, it is called with true only
     * after a successful review.
     */
    private final Consumer<Boolean> reviewCallback;
    private DropDownWidget<String> statusDropdown;
    private TextInputWidget noteInput;
    /**
     * Starts at APPROVED to match the dropdown's first selection, and follows every dropdown
     * change.
     */
    private String status = "APPROVED";

    public MarketplaceReviewScreen(Screen parent, String marketplaceSlug, String listingSlug, String versionId) {
        this(parent, marketplaceSlug, listingSlug, versionId, null);
    }

    public MarketplaceReviewScreen(Screen parent, String marketplaceSlug, String listingSlug, String versionId, Consumer<Boolean> reviewCallback) {
        this.parent = parent;
        this.marketplaceSlug = marketplaceSlug;
        this.listingSlug = listingSlug;
        this.versionId = versionId;
        this.reviewCallback = reviewCallback;
    }

    @Override
    public void init() {
        super.init();
        // Outside desktop mode only, the header gets a close button that returns to the parent.
        if (!Config.desktopMode) header().addRight("close.png", this::closeScreen, "");
        header().addRight("checkmark.png", this::submit, "Review");
        header().build();
        // Same geometry as the publish form: 36 pixels below the top, with a 5 pixel margin.
        Container form = createContainer("marketplaceReview", 5, 36, width - 10, height - 41);
        form.layout(new ManagedLayout()).padding(5).columns(1).scrolling(true);
        setActiveContainer(form);
        // The chosen string is sent unchanged as the review status.
        statusDropdown = new DropDownWidget.Builder<String>(List.of("APPROVED", "REJECTED", "DEPRECATED", "YANKED", "SECURITY_YANKED", "ARCHIVED"))
                .selectedItem(status)
                .onSelectionChanged(value -> status = value)
                .size(180, 18)
                .build();
        noteInput = new TextInputWidget.Builder().placeholder("Review Note").build();
        form.addWidget(statusDropdown);
        form.addWidget(noteInput);
        form.addWidget(new IconButton.Builder().label("Submit Review").imagePath("checkmark.png").size(140, 20).onClick(this::submit).build());
    }

    private void submit() {
        // A version id selects a version review; otherwise the whole listing is reviewed
        if (versionId != null && !versionId.isBlank()) {
            // The note is sent as typed and may be empty.
            BeldaVex.getInstance().getApi().reviewMarketplaceVersion(marketplaceSlug, listingSlug, versionId, status, noteInput.getText())
                    .thenAccept(result -> ScreenManager.getInstance().execute(() -> {
                        new Notification("Reviewed", "Version reviewed.", Notification.Type.SUCCESS);
                        // The callback runs before the screen is left, while this screen is still
                        // current.
                        notifyReviewed();
                        closeScreen();
                    }));
            return;
        }
        // Same flow as the version branch, with a listing-level call and message.
        BeldaVex.getInstance().getApi().reviewMarketplaceListing(marketplaceSlug, listingSlug, status, noteInput.getText())
                .thenAccept(result -> ScreenManager.getInstance().execute(() -> {
                    new Notification("Reviewed", "Listing reviewed.", Notification.Type.SUCCESS);
                    notifyReviewed();
                    closeScreen();
                }));
    }

    private void notifyReviewed() {
        // Null means nobody asked to be told about the review.
        if (reviewCallback != null) reviewCallback.accept(true);
    }

    private void closeScreen() {
        // Called once a review completes, outside the window's input, where going back would not find this window
        if (isDesktopWindow()) close();
        else ScreenManager.getInstance().setScreen(parent);
    }
}
