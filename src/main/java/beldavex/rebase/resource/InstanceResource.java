package beldavex.rebase.resource;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import beldavex.rebase.resource.provider.OnlineResourceVersion;

/**
 * A resource file installed in an instance (mod, plugin, pack...). The file name is the one it was found
 * under and stays the key of the resource when it is toggled ({@code .disabled}) and its path changes.
 * Metadata comes from the file itself or from the provider it was identified with; a local file has no
 * icon URL, banner or download statistics.
 */
public class InstanceResource implements IResource {
    private static final String DISABLED_SUFFIX = ".disabled";

    private Path path;
    private final ResourceType type;
    private final String fileName;
    private boolean enabled;
    private BufferedImage icon;
    private String fileHash;
    private String name;
    private String modId;
    private String description;
    private List<String> authors;
    private String minecraftVersions;
    private String version;
    private String versionId;
    private String projectId;
    private String providerName;

    /** The newer version found by an update check, or null. */
    public OnlineResourceVersion availableUpdate;

    public InstanceResource(Path path, ResourceType type, String fileName, boolean enabled) {
        this.path = path;
        this.type = type;
        this.fileName = fileName;
        this.enabled = enabled;
    }

    public Path getPath() { return path; }
    public void setPath(Path path) { this.path = path; }

    public ResourceType getType() { return type; }

    @Override public String getFileName() { return fileName; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public BufferedImage getIcon() { return icon; }
    public void setIcon(BufferedImage icon) { this.icon = icon; }

    public String getFileHash() { return fileHash; }
    public void setFileHash(String fileHash) { this.fileHash = fileHash; }

    /** The display name; without one, the file name without {@code .disabled} and its extension. */
    @Override
    public String getName() {
        if (name != null && !name.isBlank()) return name;
        if (fileName == null) return null;
        String base = fileName.endsWith(DISABLED_SUFFIX)
                ? fileName.substring(0, fileName.length() - DISABLED_SUFFIX.length()) : fileName;
        int dot = base.lastIndexOf('.');
        return dot > 0 ? base.substring(0, dot) : base;
    }

    public void setName(String name) { this.name = name; }

    public String getModId() { return modId; }
    public void setModId(String modId) { this.modId = modId; }

    @Override public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    @Override public String getAuthor() { return authors != null ? String.join(", ", authors) : ""; }
    public void setAuthors(List<String> authors) { this.authors = authors; }

    @Override public String getMinecraftVersions() { return minecraftVersions; }
    public void setMinecraftVersions(String minecraftVersions) { this.minecraftVersions = minecraftVersions; }

    @Override public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }

    @Override public String getVersionId() { return versionId; }
    public void setVersionId(String versionId) { this.versionId = versionId; }

    @Override public String getProjectId() { return projectId; }
    public void setProjectId(String projectId) { this.projectId = projectId; }

    public String getProviderName() { return providerName; }
    public void setProviderName(String providerName) { this.providerName = providerName; }

    /** The mod id doubles as the slug: identified files take the provider's slug as their mod id. */
    @Override public String getSlug() { return modId; }

    @Override public String getIconUrl() { return null; }
    @Override public String getBannerUrl() { return null; }
    @Override public String getLoaderPlatforms() { return ""; }
    @Override public int getDownloads() { return 0; }
    @Override public int getFollowers() { return 0; }
    @Override public double getAverageRating() { return 0; }
}
