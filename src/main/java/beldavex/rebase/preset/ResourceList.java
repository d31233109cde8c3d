/*
 * Named collection of resource entries with a target side, kept in two forms: a list of project
 * IDs and a list of full entries. Each constructor derives one form from the other. getEntries
 * rebuilds entries from the IDs when entries are null or empty, then fills in missing defaults, so
 * data that holds only projectIds still yields usable entries.
 */
package beldavex.rebase.preset;

import java.util.ArrayList;
import java.util.List;

import beldavex.rebase.resource.ResourceType;

public class ResourceList {
    public String name;
    public String description;
    public ResourceCollectionTarget target = ResourceCollectionTarget.BOTH;
    public List<String> projectIds;
    public List<ResourceCollectionEntry> entries;

    public ResourceList(String name, List<String> projectIds) {
        this.name = name;
        this.projectIds = projectIds;
        // Each ID becomes a Modrinth MOD entry; toList returns an unmodifiable list.
        this.entries = projectIds.stream()
                .map(projectId -> new ResourceCollectionEntry("Modrinth", projectId, ResourceType.MOD))
                .toList();
    }

    public ResourceList(String name, String description, ResourceCollectionTarget target, List<ResourceCollectionEntry> entries) {
        this.name = name;
        this.description = description;
        // Null target and null entries fall back to BOTH and an empty list, so projectIds can
        // always be derived.
        this.target = target != null ? target : ResourceCollectionTarget.BOTH;
        this.entries = entries != null ? entries : List.of();
        this.projectIds = this.entries.stream().map(entry -> entry.projectId).toList();
    }

    public List<ResourceCollectionEntry> getEntries() {
        // Rebuilds only when entries are null or empty and drops null or blank IDs; ["abc", "",
        // null] yields one entry.
        if (entries == null || entries.isEmpty()) {
            if (projectIds == null) {
                return List.of();
            }
            entries = projectIds.stream()
                    .filter(projectId -> projectId != null && !projectId.isBlank())
                    .map(projectId -> new ResourceCollectionEntry("Modrinth", projectId, ResourceType.MOD))
                    .toList();
        }
        // Mutates the stored entries in place, giving a missing provider, type or version policy
        // the same defaults the constructors use.
        for (ResourceCollectionEntry entry : entries) {
            if (entry.providerName == null || entry.providerName.isBlank()) {
                entry.providerName = "Modrinth";
            }
            if (entry.resourceType == null) {
                entry.resourceType = ResourceType.MOD;
            }
            if (entry.versionPolicy == null) {
                entry.versionPolicy = ResourceCollectionEntry.VersionPolicy.LATEST_COMPATIBLE;
            }
        }
        if (projectIds == null) {
            projectIds = new ArrayList<>();
        }
        // Refills IDs from the entries only when none are stored; a non-empty projectIds list is
        // kept even if it differs from the entries.
        if (projectIds.isEmpty()) {
            projectIds = entries.stream().map(entry -> entry.projectId).toList();
        }
        return entries;
    }
}
