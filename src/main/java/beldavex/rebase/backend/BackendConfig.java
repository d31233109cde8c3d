package beldavex.rebase.backend;

import java.util.Map;

/**
 * Represents server backend configuration (type + credentials).
 */
public class BackendConfig {
    /**
     * BackendFactory looks this up ignoring case; null makes create return null.
     */
    public String type;
    public Map<String, String> credentials; // flexible key-value config

    public BackendConfig(String type, Map<String, String> credentials) {
        this.type = type;
        this.credentials = credentials;
    }
}
