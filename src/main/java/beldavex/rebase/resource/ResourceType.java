/*
 * Lists resource kinds, each with a display label, a Modrinth project type, the instance folder it
 * goes in and a CurseForge class ID. getTypeFromString maps either an enum name or a Modrinth
 * project type to a constant.
 */
package beldavex.rebase.resource;

public enum ResourceType {
    MOD("Mods", "mod", "mods", 6),
    PLUGIN("Plugins", "plugin", "plugins", 5),
    RESOURCE_PACK("Resource Packs", "resourcepack", "resourcepacks", 12),
    SHADER_PACK("Shader Packs", "shader", "shaderpacks", 4546),
    DATA_PACK("Data Packs", "datapack", "datapacks", 4559),
    WORLD("Worlds", "world", "saves", 17),
    /**
     * MODPACK has neither a directory name nor its own folder, so getDirectoryName returns null
     * for it.
     */
    MODPACK("Modpacks", "modpack", null, 4471);

    private final String displayName;
    private final String modrinthProjectType;
    private final String directoryName;
    private final int curseForgeClassId;

    ResourceType(String displayName, String modrinthProjectType, String directoryName, int curseForgeClassId) {
        this.displayName = displayName;
        this.modrinthProjectType = modrinthProjectType;
        this.directoryName = directoryName;
        this.curseForgeClassId = curseForgeClassId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getModrinthProjectType() {
        return modrinthProjectType;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public int getCurseForgeClassId() {
        return curseForgeClassId;
    }

    public static ResourceType getTypeFromString(String type) {
        // Checks constants in declaration order, testing the name before the Modrinth type and
        // ignoring case; "shader" returns SHADER_PACK and "data_pack" returns DATA_PACK.
        for (ResourceType resourceType : ResourceType.values()) {
            if (resourceType.name().equalsIgnoreCase(type)) {
                return resourceType;
            }
            if (resourceType.getModrinthProjectType() != null && resourceType.getModrinthProjectType().equalsIgnoreCase(type)) {
                return resourceType;
            }
        }
        // Unmatched or null input returns null, because equalsIgnoreCase is false for null.
        return null;
    }
}
