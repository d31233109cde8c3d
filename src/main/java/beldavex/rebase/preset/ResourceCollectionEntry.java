/*
 * Describes one project in a resource collection: the provider and project it points to, its
 * display data, and how its version and side are chosen. The defaults are the latest compatible
 * version, both sides and enabled. fromOnlineResource copies search-result fields and maps the
 * project type string to a ResourceType.
 */
package beldavex.rebase.preset;

import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.OnlineResource;

public class ResourceCollectionEntry {
    public enum VersionPolicy {
        LATEST_COMPATIBLE,
        LATEST_STABLE,
        PINNED
    }

    public enum RequiredSide {
        CLIENT,
        SERVER,
        BOTH
    }

    public String providerName;
    public String projectId;
    public String slug;
    public String displayName;
    public String iconUrl;
    public ResourceType resourceType;
    public String preferredVersionId;
    public VersionPolicy versionPolicy = VersionPolicy.LATEST_COMPATIBLE;
    public RequiredSide requiredSide = RequiredSide.BOTH;
    public boolean enabled = true;
    public String groupName;

    /**
     * Leaves every field at its declared default; fromOnlineResource fills the rest.
     */
    public ResourceCollectionEntry() {
    }

    public ResourceCollectionEntry(String providerName, String projectId, ResourceType resourceType) {
        this.providerName = providerName;
        this.projectId = projectId;
        this.resourceType = resourceType;
    }

    public static ResourceCollectionEntry fromOnlineResource(String providerName, OnlineResource resource, ResourceType fallbackType) {
        ResourceCollectionEntry entry = new ResourceCollectionEntry();
        entry.providerName = providerName;
        entry.projectId = resource.id;
        entry.slug = resource.slug;
        entry.displayName = resource.title;
        entry.iconUrl = resource.iconUrl;
        // Matches either an enum name or a Modrinth project type, ignoring case; "resourcepack"
        // gives RESOURCE_PACK, and an unrecognised type gives null, so fallbackType is used.
        entry.resourceType = ResourceType.getTypeFromString(resource.projectType);
        if (entry.resourceType == null) {
            entry.resourceType = fallbackType;
        }
        return entry;
    }
}
