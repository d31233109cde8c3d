/*
 * Holds Release, a plain record of one uploaded build with its version, channel, platform, file
 * details and download count. The uploader reuses the marketplace UserSummary.
 */
package beldavex.rebase.beldavex.api.models;

public class ReleaseModels {
    public static class Release {
        public String id;
        public String projectId;
        public String version;
        public String channel;
        public String platform;
        public String fileName;
        public long fileSize;
        public String checksum;
        public String changelog;
        public long downloadCount;
        public MarketplaceModels.UserSummary uploadedBy;
        public String createdAt;
    }
}
