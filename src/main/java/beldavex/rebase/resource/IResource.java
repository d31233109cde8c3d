package beldavex.rebase.resource;

/** What an installed file and an online project have in common for display and matching. */
public interface IResource {
    String getName();

    String getVersion();

    String getAuthor();

    String getDescription();

    String getIconUrl();

    String getBannerUrl();

    String getSlug();

    String getMinecraftVersions();

    String getLoaderPlatforms();

    String getFileName();

    String getProjectId();

    String getVersionId();

    int getDownloads();

    int getFollowers();

    double getAverageRating();
}
