/*
 * Holds the metadata for one backup: the instance it came from, its description, when it was
 * created and when it expires, where its archive lives, which files it holds, and whether it is
 * kept locally or over SSH. The full constructors draw a fresh random UUID as the backup id. The
 * no-argument constructor leaves every field unset except storageType, which keeps its "LOCAL"
 * default.
 */
package beldavex.rebase.backup;

import java.util.List;
import java.util.UUID;

public class BackupInfo {
    private String backupId;
    private String instanceId;
    private String instanceName;
    private String description;
    private long creationTimestamp;
    private long expiryTimestamp;
    private String filePath;
    private List<String> backedUpFiles;
    /**
     * The default also covers no-argument construction, and getStorageType maps null or blank to
     * "LOCAL" as well.
     */
    private String storageType = "LOCAL";

    public BackupInfo() {
    }

    public BackupInfo(String instanceId, String instanceName, String description, long creationTimestamp, long expiryTimestamp, String filePath, List<String> backedUpFiles) {
        this(instanceId, instanceName, description, creationTimestamp, expiryTimestamp, filePath, backedUpFiles, "LOCAL");
    }

    public BackupInfo(String instanceId, String instanceName, String description, long creationTimestamp, long expiryTimestamp, String filePath, List<String> backedUpFiles, String storageType) {
        // The id is random on each construction, so two objects built from identical arguments
        // still get different ids.
        this.backupId = UUID.randomUUID().toString();
        this.instanceId = instanceId;
        this.instanceName = instanceName;
        this.description = description;
        this.creationTimestamp = creationTimestamp;
        this.expiryTimestamp = expiryTimestamp;
        this.filePath = filePath;
        // The caller's list reference is stored as given, so later changes the caller makes to
        // that list show through getBackedUpFiles.
        this.backedUpFiles = backedUpFiles;
        this.storageType = storageType;
    }

    public String getBackupId() {
        return backupId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getDescription() {
        return description;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public long getExpiryTimestamp() {
        return expiryTimestamp;
    }

    /**
     * Expiry is the only field with a setter.
     */
    public void setExpiryTimestamp(long expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    public String getFilePath() {
        return filePath;
    }

    public List<String> getBackedUpFiles() {
        return backedUpFiles;
    }

    public String getStorageType() {
        // Null or blank falls back to "LOCAL", so a value of "" is reported as "LOCAL".
        return storageType == null || storageType.isBlank() ? "LOCAL" : storageType;
    }

    public boolean isStoredRemotely() {
        // The match ignores case, so "ssh" counts as remote. "LOCAL" and any other value count as
        // local.
        return "SSH".equalsIgnoreCase(getStorageType());
    }
}
