/*
 * Defines plain data holders for marketplaces, members, listings, listing media, media assets,
 * versions, reports and audit logs, plus request bodies for creating or editing listings and
 * marketplaces. PageResponse wraps one page of any of these item types together with its paging
 * counters. Entities refer to people only through the nested UserSummary, which picks a display
 * label from its own fields. Several classes keep structured data such as metadata and
 * compatibility as raw JSON strings, and nothing here parses them.
 */
package beldavex.rebase.beldavex.api.models;

import java.util.List;

public class MarketplaceModels {

    /**
     * Generic over the item type, so the same wrapper serves every list. totalElements is a long
     * while page, size and totalPages are ints.
     */
    public static class PageResponse<T> {
        public List<T> data;
        public int page;
        public int size;
        public long totalElements;
        public int totalPages;
    }

    public static class UserSummary {
        public String id;
        public String username;
        public String displayName;

        /**
         * Uses the same fallback as the feedback UserSummary. It returns the first non-blank value
         * of displayName and username, or "Account" when both are null or blank.
         */
        public String getDisplayName() {
            if (displayName != null && !displayName.isBlank()) return displayName;
            if (username != null && !username.isBlank()) return username;
            return "Account";
        }
    }

    /**
     * valid and errors are independent fields. Nothing here keeps them consistent, so errors can
     * be null or non-empty whatever valid holds.
     */
    public static class ManifestValidationResult {
        public boolean valid;
        public List<String> errors;
    }

    public static class Marketplace {
        public String id;
        public String slug;
        public String name;
        public String summary;
        public String description;
        public String websiteUrl;
        public String status;
        public String visibility;
        /**
         * These flags are primitive, so they read false when unset. MarketplaceRequest uses boxed
         * Booleans for the same three flags.
         */
        public boolean approvedListingsRequired;
        public boolean approvedVersionsRequired;
        public boolean openPublishing;
        public String metadataJson;
        public UserSummary owner;
        public UserSummary approvedBy;
        public String createdAt;
        public String updatedAt;
    }

    public static class Member {
        public String id;
        public String role;
        public UserSummary user;
        public String createdAt;
    }

    public static class Listing {
        public String id;
        public String marketplaceSlug;
        public String slug;
        public String title;
        public String summary;
        public String description;
        public String rights;
        public String type;
        public String status;
        public String visibility;
        /**
         * Tags and categories stay as single text values and are not split into lists here.
         */
        public String tagsText;
        public String categoriesText;
        public String sourceUrl;
        public String docsUrl;
        public String iconMediaId;
        public String metadataJson;
        /**
         * Counters are longs and default to 0 when unset.
         */
        public long viewCount;
        public long likeCount;
        public long followCount;
        public long downloadCount;
        public UserSummary author;
        public UserSummary reviewedBy;
        public String reviewNote;
        public String createdAt;
        public String updatedAt;
    }

    /**
     * Points at its asset through mediaAssetId instead of nesting a MediaAsset. sortOrder defaults
     * to 0.
     */
    public static class ListingMedia {
        public String id;
        public String mediaAssetId;
        public String kind;
        public int sortOrder;
        public String createdAt;
    }

    public static class MediaAsset {
        public String id;
        public String projectId;
        public String category;
        public String fileName;
        public String contentType;
        public long fileSize;
        public String checksum;
        public String visibility;
        public boolean active;
        public long downloadCount;
        public UserSummary uploadedBy;
        public String embedUrl;
        public String createdAt;
    }

    /**
     * listingId and releaseId are plain string ids, not nested objects. compatibilityJson and
     * metadataJson stay as raw text.
     */
    public static class Version {
        public String id;
        public String listingId;
        public String version;
        public String channel;
        public String platform;
        public String status;
        public String releaseId;
        public String fileName;
        public String contentType;
        public long fileSize;
        public String checksum;
        public String changelog;
        public String compatibilityJson;
        public String metadataJson;
        public long downloadCount;
        public UserSummary uploadedBy;
        public UserSummary reviewedBy;
        public String reviewNote;
        public String publishedAt;
        public String createdAt;
    }

    /**
     * The reported object is named only by the targetType and targetId strings, alongside separate
     * marketplaceId and listingId strings.
     */
    public static class Report {
        public String id;
        public String targetType;
        public String targetId;
        public String marketplaceId;
        public String listingId;
        public String reason;
        public String details;
        public String status;
        public UserSummary reporter;
        public UserSummary reviewedBy;
        public String reviewNote;
        public String createdAt;
        public String updatedAt;
    }

    /**
     * previousStatus and newStatus are free strings rather than enums, so any status value passes
     * through unchecked.
     */
    public static class AuditLog {
        public String id;
        public String targetType;
        public String targetId;
        public String marketplaceId;
        public String listingId;
        public String previousStatus;
        public String newStatus;
        public String note;
        public UserSummary actor;
        public String createdAt;
    }

    /**
     * Mirrors Listing's editable fields. It leaves out id, marketplaceSlug, status, counters,
     * author and reviewer data, and timestamps.
     */
    public static class ListingRequest {
        public String slug;
        public String title;
        public String summary;
        public String description;
        public String rights;
        public String type;
        public String visibility;
        public String tagsText;
        public String categoriesText;
        public String sourceUrl;
        public String docsUrl;
        public String iconMediaId;
        public String metadataJson;
    }

    public static class MarketplaceRequest {
        public String slug;
        public String name;
        public String summary;
        public String description;
        public String websiteUrl;
        public String visibility;
        /**
         * These are boxed Booleans, so each can stay null when not assigned, unlike the primitive
         * flags on Marketplace.
         */
        public Boolean approvedListingsRequired;
        public Boolean approvedVersionsRequired;
        public Boolean openPublishing;
        public String metadataJson;
    }

    /**
     * Five independent primitive flags, each of which reads false when unset.
     */
    public static class ListingUserState {
        public boolean liked;
        public boolean followed;
        public boolean owner;
        public boolean publisher;
        public boolean canManage;
    }

    /**
     * likes and follows are longs, like the counters on Listing.
     */
    public static class ReactionState {
        public boolean active;
        public long likes;
        public long follows;
    }
}
