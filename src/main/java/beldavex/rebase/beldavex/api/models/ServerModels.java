/*
 * Gathers plain data holders for ReProxy domains, tunnels, nodes, limits and usage, and for server
 * views, files, backups, allocations, subusers, plans, checkout, resource stats and permissions.
 * Many fields carry Gson @SerializedName annotations with alternate names, so one class can read
 * camelCase, snake_case or prefix-free keys, while on output Gson writes only the primary name.
 * ReProxySummary, ServerStats and Subuser nest other holders, and Limits is shared by
 * ClientServerView and ServerResources.
 */
package beldavex.rebase.beldavex.api.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class ServerModels {

    public static class ReProxyDomain {
        public String id;
        public String subdomain;
        public String fullDomain;
        public String status;
        public String lastUsedAt;
        public String createdAt;
        public String updatedAt;
    }

    public static class ReProxyTunnel {
        public String id;
        /**
         * user is a plain string here, while domain is a full nested ReProxyDomain.
         */
        public String user;
        public ReProxyDomain domain;
        public int localPort;
        public String protocol;
        public String assignedNodeId;
        public String status;
        public long bytesIn;
        public long bytesOut;
        public long connectionCount;
        public String lastConnectedAt;
        public String expiresAt;
    }

    public static class ReProxyNode {
        public String id;
        public String fqdn;
        public String tunnelHost;
        public String tunnelScheme;
        public int tunnelPort;
    }

    public static class ReProxyStartTunnelResponse {
        public String tunnelId;
        /**
         * Here domain is a plain string, unlike ReProxyTunnel.domain, which is a ReProxyDomain
         * object.
         */
        public String domain;
        public ReProxyNode assignedNode;
        public String token;
    }

    public static class ReProxyLimits {
        public int maxDomainsPerUser;
        public int maxActiveTunnelsPerUser;
        public int maxTunnelStartsPerHour;
        public int maxDomainCreatesPerDay;
    }

    /**
     * Counts pair with ReProxyLimits, for example domainsCreatedToday with maxDomainCreatesPerDay
     * and tunnelsStartedThisHour with maxTunnelStartsPerHour. No comparison between them happens
     * in this class.
     */
    public static class ReProxyUsage {
        public int domainsCreatedToday;
        public int tunnelsStartedThisHour;
        public int authFailuresThisHour;
        public int connectionAttemptsThisHour;
        public long bytesInThisHour;
        public long bytesOutThisHour;
    }

    public static class ReProxySummary {
        public List<ReProxyDomain> domains;
        public ReProxyTunnel activeTunnel;
        public ReProxyLimits limits;
        public ReProxyUsage usageWindow;
    }

    public static class ClientServerView {
        public String identifier;
        public String uuid;
        public String name;
        public String description;
        public String ip;
        public int port;
        public String ipAlias;
        public String nodeName;
        public String sftpIp;
        public int sftpPort;
        public String sftpUser;
        public Limits limits;
        public String invocation;
        public String dockerImage;
        /**
         * On reading, any of the three key spellings fills the field. If several appear in one
         * object, Gson keeps the value it reads last. On writing, the key is always isSuspended.
         */
        @SerializedName(value = "isSuspended", alternate = {"suspended", "is_suspended"}) public boolean isSuspended;
        @SerializedName(value = "isInstalling", alternate = {"installing", "is_installing"}) public boolean isInstalling;
        public String loader;
        public String version;
        public Map<String, String> environment;
    }

    public static class SftpTokenResponse {
        public String username;
        public String token;
        public String server;
    }

    /**
     * Numeric limits are boxed Integers, so they stay null when missing rather than reading 0.
     * threads is text, not a number.
     */
    public static class Limits {
        public Integer memory;
        public Integer swap;
        public Integer disk;
        public Integer io;
        public Integer cpu;
        public String threads;
    }

    public static class Backup {
        public String uuid;
        public String name;
        /**
         * Only the ignoredFiles and ignored_files keys map here. CreateBackupRequest sends its
         * list under the unannotated name ignored.
         */
        @SerializedName(value = "ignoredFiles", alternate = "ignored_files") public List<String> ignoredFiles;
        public String checksum;
        /**
         * bytes is a boxed Long and stays null when absent.
         */
        public Long bytes;
        @SerializedName(value = "isSuccessful", alternate = {"is_successful", "successful"}) public boolean isSuccessful;
        @SerializedName(value = "isLocked", alternate = {"is_locked", "locked"}) public boolean isLocked;
        @SerializedName(value = "createdAt", alternate = "created_at") public String createdAt;
        @SerializedName(value = "completedAt", alternate = "completed_at") public String completedAt;
    }

    public static class CreateBackupRequest {
        public String name;
        public List<String> ignored;
        public boolean isLocked;
    }

    public static class ModpackPreflightResponse {
        public String provider;
        public int requiredFileCount;
        public List<ModpackManualFile> manualFiles;
        public List<String> warnings;
    }

    public static class ModpackManualFile {
        public int projectId;
        public int fileId;
        public String filename;
        public String sha1;
        public String manualUrl;
        public String source;
    }

    /**
     * Maps only the snake_case keys is_file and modified_at, with no alternates, unlike Backup.
     * size is a boxed Long and may be null.
     */
    public static class PteroFileObjectAttributes {
        public String name;
        @SerializedName("is_file") public boolean isFile;
        public Long size;
        public String mimetype;
        public String sha1;
        public String murmur2;
        @SerializedName("modified_at") public String modifiedAt;
    }

    public static class PteroFileRenameItem {
        public String from;
        public String to;
    }

    public static class PteroFileChmodItem {
        public String file;
        public String mode;
    }

    public static class PteroFileDeleteRequest {
        public String root;
        public List<String> files;

        /**
         * The list is stored as the caller passed it, not copied, so later changes to it show up
         * in this request.
         */
        public PteroFileDeleteRequest(String root, List<String> files) {
            this.root = root;
            this.files = files;
        }
    }

    public static class Plan {
        public String id;
        public String name;
        public int memoryMb;
        public int diskMb;
        public int cpuPercent;
        public int databases;
        public int backups;
        public int allocations;
        public long priceCents;
    }

    public static class CheckoutResponse {
        public String url;
        public String intentId;
    }

    public static class CustomPlanRequest {
        public int memoryMb;
    }

    /**
     * Every annotated field reads only its snake_case key. cpuAbsolute is the only fractional
     * value, and the byte counters are longs.
     */
    public static class ServerResources {
        @SerializedName("memory_bytes") public long memoryBytes;
        @SerializedName("cpu_absolute") public double cpuAbsolute;
        @SerializedName("disk_bytes") public long diskBytes;
        @SerializedName("network_rx_bytes") public long networkRxBytes;
        @SerializedName("network_tx_bytes") public long networkTxBytes;
        @SerializedName("uptime") public long uptime;
        public Limits limits;
    }

    public static class ServerStats {
        /**
         * ServerStats accepts only snake_case keys, whereas ServerStatus also accepts camelCase.
         */
        @SerializedName("current_state") public String currentState;
        @SerializedName("is_suspended") public boolean isSuspended;
        public ServerResources resources;
    }

    public static class ServerStatus {
        @SerializedName(value = "currentState", alternate = "current_state") public String currentState;
        /**
         * The primary name is suspended, while ClientServerView's primary name is isSuspended, so
         * the two classes write different keys for the same flag.
         */
        @SerializedName(value = "suspended", alternate = {"isSuspended", "is_suspended"}) public boolean suspended;
        @SerializedName(value = "installing", alternate = {"isInstalling", "is_installing"}) public boolean installing;
    }

    public static class WebsocketData {
        public String token;
        public String socket;
    }

    public static class ReSyncConfig {
        public int port;
        public String createdAt;
    }

    public static class ReSyncProvisionResult {
        public boolean success;
        public String message;
        /**
         * port is a boxed Integer here and can be null, unlike the int port in ReSyncConfig.
         */
        public Integer port;
        public String apiKey;
    }

    public static class Subuser {
        public String uuid;
        public String username;
        public String email;
        public String image;
        /**
         * The alternate 2fa_enabled is valid as a JSON key even though it could not be a Java
         * field name.
         */
        @SerializedName(value = "twoFactorEnabled", alternate = {"2fa_enabled", "two_factor_enabled"}) public boolean twoFactorEnabled;
        public List<String> permissions;
        @SerializedName(value = "createdAt", alternate = "created_at") public String createdAt;
        public BeldaVexUserInfo beldavexUser;
    }

    public static class Allocation {
        /**
         * id and port are boxed Integers, so a missing value stays null instead of becoming 0.
         */
        public Integer id;
        public String ip;
        @SerializedName(value = "ipAlias", alternate = "ip_alias") public String ipAlias;
        public Integer port;
        public String notes;
        @SerializedName(value = "isDefault", alternate = "is_default") public boolean isDefault;
    }

    public static class BeldaVexUserInfo {
        public String id;
        public String username;
        public String displayName;
        public String avatarUrl;
    }

    public static class SystemPermissions {
        /**
         * Two levels of string-keyed maps. Each entry here leads to a PermissionCategory whose
         * keys map holds its own string pairs.
         */
        public Map<String, PermissionCategory> permissions;
    }

    public static class PermissionCategory {
        public String description;
        public Map<String, String> keys;
    }
}
