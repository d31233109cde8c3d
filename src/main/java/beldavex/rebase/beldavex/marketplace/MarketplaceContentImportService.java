/*
 * Forwards marketplace content imports to a single handler registered at runtime. With no handler
 * set, imports resolve to false at once.
 */
package beldavex.rebase.beldavex.marketplace;

import java.util.concurrent.CompletableFuture;

import beldavex.rebase.beldavex.api.models.MarketplaceModels;

public class MarketplaceContentImportService {

    /**
     * Static and shared; each `register` call replaces the previous handler, and passing null
     * turns imports off.
     */
    private static ImportHandler handler;

    public static void register(ImportHandler importHandler) {
        handler = importHandler;
    }

    public static boolean canImport() {
        return handler != null;
    }

    public static CompletableFuture<Boolean> importContent(MarketplaceModels.Listing listing, MarketplaceModels.Version version, String payloadJson) {
        if (handler == null) {
            return CompletableFuture.completedFuture(false);
        }
        return handler.importContent(listing, version, payloadJson);
    }

    public interface ImportHandler {
        CompletableFuture<Boolean> importContent(MarketplaceModels.Listing listing, MarketplaceModels.Version version, String payloadJson);
    }
}
