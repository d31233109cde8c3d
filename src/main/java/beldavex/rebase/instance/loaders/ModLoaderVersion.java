package beldavex.rebase.instance.loaders;

/** One installable loader version; {@code extra} is a tag such as "recommended" (may be empty). */
public class ModLoaderVersion {
    private final ModLoader modLoader;
    private final String version;
    private final String extra;

    public ModLoaderVersion(ModLoader modLoader, String version, String extra) {
        this.modLoader = modLoader;
        this.version = version;
        this.extra = extra;
    }

    public String getVersion() {
        return version;
    }

    public String getDisplayName() {
        // A null or blank extra shows the version alone; otherwise e.g. "47.2.0 (recommended)".
        return extra == null || extra.isBlank() ? version : version + " (" + extra + ")";
    }

    @Override
    public String toString() {
        // For example "Forge 47.2.0 (recommended)".
        return modLoader + " " + getDisplayName();
    }
}
