package beldavex.rebase.update;

/** A release as the update server describes it (JSON, read with Gson). */
public class ReleaseInfo {
    /**
     * Gson fills these from the JSON keys of the same name; a key the server leaves out stays
     * null.
     */
    private String id;
    private String version;
    private String fileName;
    /** SHA-256 of the file in hex, optionally written {@code sha256:<hex>}. */
    private String checksum;
    private String changelog;

    public String getId() { return id; }

    public String getVersion() { return version; }

    public String getFileName() { return fileName; }

    public String getChecksum() { return checksum; }

    public String getChangelog() { return changelog; }
}
