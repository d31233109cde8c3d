/*
 * Keeps a singleton caching layer over the BeldaVex marketplace API. It holds four concurrent maps
 * keyed by slug strings. Read methods with a refresh flag return a completed future from the cache
 * when an entry exists and refresh is false; otherwise they call the API and store the result when
 * it arrives. Listings from any call that returns them also land in the listing cache. Control
 * views, versions, reactions and links are passed straight through, and `clear` empties every map.
 */
package beldavex.rebase.beldavex.marketplace;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.MarketplaceModels;

public class MarketplaceService {
    
    private static final MarketplaceService INSTANCE = new MarketplaceService();

    /**
     * Keyed by marketplace slug.
     */
    private final Map<String, MarketplaceModels.Marketplace> marketplaceCache = new ConcurrentHashMap<>();
    /**
     * Keyed by "slug:type:query:page:size". A null part appears as "null", so ("mods", null, "x",
     * 0, 20) gives "mods:null:x:0:20".
     */
    private final Map<String, MarketplaceModels.PageResponse<MarketplaceModels.Listing>> listingPageCache = new ConcurrentHashMap<>();
    /**
     * Keyed by "marketplaceSlug:listingSlug" and filled only through `cacheListing`.
     */
    private final Map<String, MarketplaceModels.Listing> listingCache = new ConcurrentHashMap<>();
    /**
     * Uses the same "marketplaceSlug:listingSlug" key as the listing cache.
     */
    private final Map<String, MarketplaceModels.ListingUserState> userStateCache = new ConcurrentHashMap<>();

    public static MarketplaceService getInstance() {
        return INSTANCE;
    }

    public CompletableFuture<List<MarketplaceModels.Marketplace>> getMarketplaces(boolean refresh) {
        // The cached list follows map iteration order, not API order, and lacks entries that had
        // no slug. So it can differ from the last API response.
        if (!refresh && !marketplaceCache.isEmpty()) {
            return CompletableFuture.completedFuture(marketplaceCache.values().stream().toList());
        }

        return BeldaVex.getInstance().getApi().getMarketplaces().thenApply(marketplaces -> {
            // Clearing before refilling drops marketplaces that are absent from the new response;
            // the caller still gets the API list unchanged.
            marketplaceCache.clear();
            for (MarketplaceModels.Marketplace marketplace : marketplaces) {
                if (marketplace != null && marketplace.slug != null) {
                    marketplaceCache.put(marketplace.slug, marketplace);
                }
            }
            return marketplaces;
        });
    }

    public CompletableFuture<MarketplaceModels.PageResponse<MarketplaceModels.Listing>> browse(String marketplaceSlug, String type, String query, int page, int size, boolean refresh) {
        String key = marketplaceSlug + ":" + type + ":" + query + ":" + page + ":" + size;
        if (!refresh && listingPageCache.containsKey(key)) {
            return CompletableFuture.completedFuture(listingPageCache.get(key));
        }

        return BeldaVex.getInstance().getApi().browseMarketplaceListings(marketplaceSlug, type, query, page, size).thenApply(response -> {
            // A null response is not stored, so the next call for the same key goes to the API
            // again.
            if (response != null) {
                listingPageCache.put(key, response);
                if (response.data != null) {
                    for (MarketplaceModels.Listing listing : response.data) {
                        cacheListing(listing);
                    }
                }
            }
            return response;
        });
    }

    /**
     * Pages from the control endpoint are not cached, but their listings enter the listing cache.
     * A later non-refresh `getListing` may therefore return one of them.
     */
    public CompletableFuture<MarketplaceModels.PageResponse<MarketplaceModels.Listing>> browseControl(String marketplaceSlug, String status, String type, String query, int page, int size) {
        return BeldaVex.getInstance().getApi().browseMarketplaceControlListings(marketplaceSlug, status, type, query, page, size).thenApply(response -> {
            if (response != null && response.data != null) {
                for (MarketplaceModels.Listing listing : response.data) {
                    cacheListing(listing);
                }
            }
            return response;
        });
    }

    public CompletableFuture<MarketplaceModels.Listing> getListing(String marketplaceSlug, String listingSlug, boolean refresh) {
        String key = marketplaceSlug + ":" + listingSlug;
        if (!refresh && listingCache.containsKey(key)) {
            return CompletableFuture.completedFuture(listingCache.get(key));
        }

        return BeldaVex.getInstance().getApi().getMarketplaceListing(marketplaceSlug, listingSlug).thenApply(listing -> {
            // The listing is stored under its own `marketplaceSlug` and `slug`, not the requested
            // key. A listing missing either field is not stored and is fetched again next time.
            cacheListing(listing);
            return listing;
        });
    }

    public CompletableFuture<MarketplaceModels.Listing> getControlListing(String marketplaceSlug, String listingSlug) {
        return BeldaVex.getInstance().getApi().getMarketplaceControlListing(marketplaceSlug, listingSlug).thenApply(listing -> {
            cacheListing(listing);
            return listing;
        });
    }

    /**
     * Only the single-listing cache takes the updated listing; cached browse pages keep the
     * objects they already hold.
     */
    public CompletableFuture<MarketplaceModels.Listing> updateListing(String marketplaceSlug, String listingSlug, MarketplaceModels.ListingRequest request) {
        return BeldaVex.getInstance().getApi().updateMarketplaceListing(marketplaceSlug, listingSlug, request).thenApply(listing -> {
            cacheListing(listing);
            return listing;
        });
    }

    /**
     * Version lists are never cached.
     */
    public CompletableFuture<List<MarketplaceModels.Version>> getVersions(String marketplaceSlug, String listingSlug) {
        return BeldaVex.getInstance().getApi().getMarketplaceVersions(marketplaceSlug, listingSlug);
    }

    public CompletableFuture<List<MarketplaceModels.Version>> getControlVersions(String marketplaceSlug, String listingSlug) {
        return BeldaVex.getInstance().getApi().getMarketplaceControlVersions(marketplaceSlug, listingSlug);
    }

    public CompletableFuture<MarketplaceModels.ListingUserState> getUserState(String marketplaceSlug, String listingSlug, boolean refresh) {
        String key = marketplaceSlug + ":" + listingSlug;
        if (!refresh && userStateCache.containsKey(key)) {
            return CompletableFuture.completedFuture(userStateCache.get(key));
        }

        return BeldaVex.getInstance().getApi().getMarketplaceUserState(marketplaceSlug, listingSlug).thenApply(state -> {
            // `ConcurrentHashMap` rejects null values, so a null state makes `put` throw and the
            // returned future complete exceptionally.
            userStateCache.put(key, state);
            return state;
        });
    }

    /**
     * Like and follow results are not written into the user-state cache. A cached state keeps its
     * old values until it is read with refresh.
     */
    public CompletableFuture<MarketplaceModels.ReactionState> setLike(String marketplaceSlug, String listingSlug, boolean enabled) {
        return BeldaVex.getInstance().getApi().likeMarketplaceListing(marketplaceSlug, listingSlug, enabled);
    }

    public CompletableFuture<MarketplaceModels.ReactionState> setFollow(String marketplaceSlug, String listingSlug, boolean enabled) {
        return BeldaVex.getInstance().getApi().followMarketplaceListing(marketplaceSlug, listingSlug, enabled);
    }

    public CompletableFuture<String> getLatestLink(String marketplaceSlug, String listingSlug) {
        // Always asks for the "stable" channel and "universal" variant.
        return BeldaVex.getInstance().getApi().getLatestMarketplaceVersionLink(marketplaceSlug, listingSlug, "stable", "universal");
    }

    public void clear() {
        marketplaceCache.clear();
        listingPageCache.clear();
        listingCache.clear();
        userStateCache.clear();
    }

    /**
     * Entries without a listing, marketplace slug or slug are skipped.
     */
    private void cacheListing(MarketplaceModels.Listing listing) {
        if (listing != null && listing.marketplaceSlug != null && listing.slug != null) {
            listingCache.put(listing.marketplaceSlug + ":" + listing.slug, listing);
        }
    }
}
