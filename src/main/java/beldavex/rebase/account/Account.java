package beldavex.rebase.account;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import beldavex.rebase.util.CredentialsManager;

/**
 * A Minecraft account as stored in {@code accounts.json}. The tokens are not part of the JSON: they live in
 * the {@link CredentialsManager} under ("accesstoken" | "refreshtoken", uuid). Accounts are equal when their
 * UUIDs are, so a refreshed copy finds its entry in a list.
 */
public class Account {
    private static final String ACCESS_TOKEN_SERVICE = "accesstoken";
    private static final String REFRESH_TOKEN_SERVICE = "refreshtoken";

    private String uuid;
    private String username;
    private boolean offline;
    /** When the access token stops being valid (epoch milliseconds). */
    private long expiresAt;
    private String activeSkinFileName;
    private String activeCapeId;

    /** An offline account: no tokens, and the UUID a server in offline mode gives that name. */
    public static Account offline(String username) {
        Account account = new Account();
        // A name-based (type 3) UUID of "OfflinePlayer:" plus the name, so the same name always
        // gives the same UUID. It is case-sensitive: "Steve" and "steve" differ.
        account.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)).toString();
        account.username = username;
        account.offline = true;
        return account;
    }

    public String getUuid() { return uuid; }

    public String getUsername() { return username; }
    void setUsername(String username) { this.username = username; }

    public long getExpiresAt() { return expiresAt; }
    void setExpiresAt(long expiresAt) { this.expiresAt = expiresAt; }

    public String getAccessToken() {
        return uuid == null ? null : CredentialsManager.getPassword(ACCESS_TOKEN_SERVICE, uuid);
    }

    void setAccessToken(String token) {
        CredentialsManager.setPassword(ACCESS_TOKEN_SERVICE, uuid, token);
    }

    String getRefreshToken() {
        return uuid == null ? null : CredentialsManager.getPassword(REFRESH_TOKEN_SERVICE, uuid);
    }

    void setRefreshToken(String token) {
        CredentialsManager.setPassword(REFRESH_TOKEN_SERVICE, uuid, token);
    }

    public boolean isOfflineAccount() { return offline; }

    public boolean isExpired() {
        // Because of >= and a default expiresAt of 0, an account whose expiry was never set counts
        // as expired.
        return System.currentTimeMillis() >= expiresAt;
    }

    public boolean hasUsableRefreshToken() {
        String token = getRefreshToken();
        // Offline accounts never have a usable refresh token, whatever is stored.
        return !offline && token != null && !token.isBlank();
    }

    public boolean hasValidSession() {
        String token = getAccessToken();
        return !offline && token != null && !token.isBlank() && !isExpired();
    }

    /** An online account that can reach Minecraft services now or after a refresh. */
    public boolean isAuthenticated() {
        return hasValidSession() || hasUsableRefreshToken();
    }

    public String getActiveSkinFileName() { return activeSkinFileName; }
    public void setActiveSkinFileName(String activeSkinFileName) { this.activeSkinFileName = activeSkinFileName; }

    public void setActiveCapeId(String activeCapeId) { this.activeCapeId = activeCapeId; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An account with a null UUID equals only itself; hashCode gives such accounts 0.
        return o instanceof Account other && uuid != null && uuid.equals(other.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uuid);
    }
}
