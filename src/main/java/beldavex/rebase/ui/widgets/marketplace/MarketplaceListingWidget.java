/*
 * Shows a marketplace listing as a generic resource card: it maps the listing to a
 * ResourceCardModel, fills placeholders for null or blank fields, and forwards clicks to an
 * optional callback. In admin mode, listings still pending review get the danger accent.
 */
package beldavex.rebase.ui.widgets.marketplace;

import java.util.List;
import java.util.Locale;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.MarketplaceModels;
import beldavex.rebase.ui.widgets.resources.OnlineResourceWidget;
import beldavex.rebase.ui.widgets.resources.ResourceCardModel;
import beldavex.rescreen.theme.ThemeManager;

public class MarketplaceListingWidget extends OnlineResourceWidget {
    private final MarketplaceModels.Listing listing;

    public MarketplaceListingWidget(int width, MarketplaceModels.Listing listing, Runnable onClick) {
        this(width, listing, onClick, false);
    }

    public MarketplaceListingWidget(int width, MarketplaceModels.Listing listing, Runnable onClick, boolean adminListing) {
        // The wrapper makes a null onClick a no-op; the remaining optional callbacks are left
        // null.
        super(toCard(listing), () -> {
            if (onClick != null) {
                onClick.run();
            }
        }, null, null, null, null, null, null);
        this.listing = listing;
        // The super constructor takes no width, so it is applied afterwards.
        setWidth(width);
        if (adminListing && unreviewed(listing)) {
            setAccentOverride(ThemeManager.getAccent("danger"));
        }
    }

    public MarketplaceModels.Listing getListing() {
        return listing;
    }

    private static ResourceCardModel toCard(MarketplaceModels.Listing listing) {
        // A null listing gives empty id and slug, "Marketplace", "Untitled", "No Summary",
        // "Account", zero counts and a null icon; the second count is likes plus follows.
        return new ResourceCardModel(
                listing != null ? listing.id : "",
                listing != null ? listing.slug : "",
                formatType(listing != null ? listing.type : ""),
                listing != null && listing.title != null && !listing.title.isBlank() ? listing.title : "Untitled",
                listing != null && listing.summary != null && !listing.summary.isBlank() ? listing.summary : "No Summary",
                List.of(listing != null && listing.author != null ? listing.author.getDisplayName() : "Account"),
                listing != null ? listing.downloadCount : 0L,
                listing != null ? listing.likeCount + listing.followCount : 0L,
                listing != null ? BeldaVex.getInstance().getApi().getMediaDownloadUrl(listing.iconMediaId) : null,
                null
        );
    }

    private static boolean unreviewed(MarketplaceModels.Listing listing) {
        // Exact, case-sensitive match against the status.
        return listing != null && listing.status != null && "PENDING_REVIEW".equals(listing.status);
    }

    /**
     * For example, "RESOURCE_PACK" becomes ["resource", "pack"], giving "Resource Pack"; blank
     * segments from repeated underscores are skipped, so no double spaces appear.
     */
    private static String formatType(String type) {
        if (type == null || type.isBlank()) {
            return "Marketplace";
        }
        String[] parts = type.toLowerCase(Locale.ROOT).split("_");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return result.toString();
    }
}
