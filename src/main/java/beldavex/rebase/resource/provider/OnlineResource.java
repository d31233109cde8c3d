/*
 * Describes one online project as read from provider JSON through Gson field names and alternates,
 * and shown through the IResource getters. Several getters derive their display text: authors,
 * game versions and loaders are joined with ", ", and the version falls back from the display
 * value to the latest version. Image futures are kept only in memory as a per-object cache for the
 * UI.
 */
package beldavex.rebase.resource.provider;

import com.google.gson.annotations.SerializedName;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.resource.IResource;

public class OnlineResource implements IResource {
    /**
     * Gson accepts either "id" or "project_id" as the JSON key.
     */
    @SerializedName(value = "id", alternate = "project_id") public String id;
    @Override public String getName() { return title; }
    /**
     * Uses displayVersion if set, otherwise the latest-version id, which may be null.
     */
    @Override public String getVersion() { return displayVersion != null ? displayVersion : latestResourceVersion; }

    public String slug;
    @SerializedName("project_type") public String projectType;
    public List<String> authors;
    /**
     * Joins names with ", "; a null list gives an empty string.
     */
    @Override public String getAuthor() { return authors != null ? String.join(", ", authors) : ""; }

    public Map<String, String> authorIds;

    public String title;
    @Override public String getDescription() { return description; }

    public String description;
    @SerializedName(value = "categories", alternate = "display_categories") public List<String> categories;
    @SerializedName("body") public String body;

    public long downloads;
    /**
     * Casting to int wraps counts above Integer.MAX_VALUE into a different number; the same holds
     * for getFollowers.
     */
    @Override public int getDownloads() { return (int) downloads; }
    
    /**
     * Filled from "followers" or "follows".
     */
    @SerializedName(value = "followers", alternate = "follows") public long followers;
    @Override public int getFollowers() { return (int) followers; }

    @SerializedName("icon_url") public String iconUrl;
    @Override public String getIconUrl() { return iconUrl; }

    @SerializedName("banner_url") public String bannerUrl;
    @Override public String getBannerUrl() { return bannerUrl; }

    @SerializedName("client_side") public String clientSide;
    @SerializedName("server_side") public String serverSide;
    @SerializedName("issues_url") public String issuesUrl;
    @SerializedName("source_url") public String sourceUrl;
    @SerializedName("wiki_url") public String wikiUrl;
    @SerializedName("discord_url") public String discordUrl;
    public String websiteUrl;
    public String documentationUrl;

    @SerializedName("donation_urls") public List<DonationUrl> donationUrls;
    public Map<String, String> additionalLinks;

    public License license;
    public double averageRating;
    
    @Override public double getAverageRating() { return averageRating; }
    public long ratingCount;
    @SerializedName("team") public String teamId;
    public int color;

    @Override public String getSlug() { return slug; }

    @SerializedName("game_versions") public List<String> supportedMcVersions;

    @SerializedName("latest_version") public String latestResourceVersion;
    @SerializedName("versions") public List<String> versionIds;

    public List<String> loaders;

    public List<GalleryImage> gallery;

    /**
     * Dates are kept as the raw JSON strings from any of the listed keys; no parsing happens here.
     */
    @SerializedName(value = "date_created", alternate = {"published", "createdAt"}) public String dateCreated;
    @SerializedName(value = "date_updated", alternate = {"updated", "lastUpdated"}) public String dateUpdated;

    // UI Caching
    public transient CompletableFuture<BufferedImage> iconFuture;
    /**
     * transient keeps Gson from serializing or reading these futures.
     */
    public transient CompletableFuture<BufferedImage> bannerFuture;
    /**
     * Not transient, so unlike the image futures it is read and written with the JSON.
     */
    public String projectUrl;

    // Derived/Display Fields
    public String displayVersion;
    public String displaySupportedMcVersions;
    /**
     * Empty string when no versions are set, never null.
     */
    @Override public String getMinecraftVersions() { return supportedMcVersions != null ? String.join(", ", supportedMcVersions) : ""; }
    @Override public String getLoaderPlatforms() { return loaders != null ? String.join(", ", loaders) : ""; }

    // Remaining IResource methods
    @Override public String getFileName() { return ""; }
    /**
     * Project id and version id here map to the id and latest-version fields.
     */
    @Override public String getProjectId() { return id; }
    @Override public String getVersionId() { return latestResourceVersion; }

    public static class DonationUrl { public String id, platform, url; }
    public static class License { public String id, name, url; }
}
