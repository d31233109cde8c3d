/*
 * Links a resource file to its provider, project and version identifiers; ResourceMetadataManager
 * stores these objects keyed by file hash.
 */
package beldavex.rebase.resource;

public class ResourceMetadata {
    public String providerName;
    public String projectId;
    public String versionId;
    public String versionNumber;

    public ResourceMetadata(String providerName, String projectId, String versionId, String versionNumber) {
        this.providerName = providerName;
        this.projectId = projectId;
        this.versionId = versionId;
        this.versionNumber = versionNumber;
    }
}
