package beldavex.rebase.hosting;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import beldavex.rebase.util.CredentialsManager;
import beldavex.rebase.util.ssh.SSHManager;

/**
 * A saved SSH host. Stored as JSON by InstanceManager; the password is kept in
 * {@link CredentialsManager} under ({@value #PASSWORD_SERVICE}, hostId), never in the JSON.
 */
public class RemoteHost {
    static final String PASSWORD_SERVICE = "ssh.password";
    /**
     * Tried in this order when no keyPath is set.
     */
    private static final String[] DEFAULT_KEYS = {"id_ed25519", "id_ecdsa", "id_rsa"};

    public String hostId;
    public String name;
    private String ip;
    /**
     * getPort reads 0 or a negative value as 22.
     */
    private int port = 22;
    private String user;
    private String authMode = "PASSWORD";
    private String keyPath;
    private String homeDirectory;

    /**
     * Gson skips transient fields, so the password, passphrase and SSH connection never reach
     * remote_hosts.json.
     */
    private transient String password;
    private transient String keyPassphrase;
    private transient SSHManager sshManager;

    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public int getPort() { return port > 0 ? port : 22; }
    public void setPort(int port) { this.port = port; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getKeyPath() { return keyPath; }
    public void setKeyPath(String keyPath) { this.keyPath = keyPath; }
    public String getHomeDirectory() { return homeDirectory; }
    public void setHomeDirectory(String homeDirectory) { this.homeDirectory = homeDirectory; }

    /** PASSWORD (default), KEY, NONE or PASSWORDLESS. */
    public String getAuthMode() {
        return authMode == null || authMode.isBlank() ? "PASSWORD" : authMode;
    }

    public void setAuthMode(String authMode) {
        // Stored trimmed and upper-case, e.g. " key" becomes "KEY". Null or blank resets the mode
        // to PASSWORD.
        this.authMode = authMode == null || authMode.isBlank() ? "PASSWORD" : authMode.trim().toUpperCase(Locale.ROOT);
    }

    /** The configured key path with "~" expanded, else the first default key found in ~/.ssh, else null. */
    public String getEffectiveKeyPath() {
        String home = System.getProperty("user.home");
        if (keyPath != null && !keyPath.isBlank()) {
            String path = keyPath.trim();
            // Only "~" alone or followed by a separator is expanded, e.g. "~/.ssh/k" becomes home
            // + "/.ssh/k". "~other/k" is returned unchanged.
            if (path.equals("~") || path.startsWith("~/") || path.startsWith("~\\")) {
                path = home + path.substring(1);
            }
            return path;
        }
        for (String name : DEFAULT_KEYS) {
            Path candidate = Path.of(home, ".ssh", name);
            if (Files.isRegularFile(candidate)) return candidate.toString();
        }
        return null;
    }

    public String getPassword() {
        if (password != null) return password;
        // The session copy wins. Without a hostId there is no stored password to look up.
        return hostId != null ? CredentialsManager.getPassword(PASSWORD_SERVICE, hostId) : null;
    }

    /** Keeps the password for this session and stores it under the host id (null or blank deletes it). */
    public void setPassword(String password) {
        this.password = password;
        // Without a hostId only the session copy is kept.
        if (hostId == null) return;
        if (password == null || password.isBlank()) {
            CredentialsManager.deletePassword(PASSWORD_SERVICE, hostId);
        } else {
            CredentialsManager.setPassword(PASSWORD_SERVICE, hostId, password);
        }
    }

    public String getKeyPassphrase() {
        return keyPassphrase;
    }

    /** The key passphrase for this session only; it is never stored. */
    public void setTemporaryKeyPassphrase(String keyPassphrase) {
        this.keyPassphrase = keyPassphrase;
    }

    /**
     * Synchronized so concurrent callers share one SSHManager per host.
     */
    public synchronized SSHManager getSshManager() {
        if (sshManager == null) sshManager = new SSHManager(this);
        return sshManager;
    }
}
