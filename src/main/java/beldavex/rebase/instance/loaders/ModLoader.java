/*
 * Lists the loader and server platforms an instance can use, each paired with a readable name;
 * only Fabric, Quilt, Forge and NeoForge count as modded.
 */
package beldavex.rebase.instance.loaders;

public enum ModLoader {
    VANILLA("Vanilla"),
    FABRIC("Fabric"),
    QUILT("Quilt"),
    FORGE("Forge"),
    NEOFORGE("NeoForge"),
    PAPER("Paper"),
    FOLIA("Folia"),
    SPIGOT("Spigot"),
    BUKKIT("Bukkit"),
    PURPUR("Purpur"),
    LEAF("Leaf"),
    VELOCITY("Velocity"),
    WATERFALL("Waterfall"),
    BUNGEECORD("BungeeCord");

    private final String displayName;

    ModLoader(String displayName) {
        this.displayName = displayName;
    }

    /** True for the loaders that load mods (Fabric, Quilt, Forge, NeoForge). */
    public static boolean isModded(ModLoader loader) {
        return loader == FABRIC || loader == QUILT || loader == FORGE || loader == NEOFORGE;
    }

    @Override
    public String toString() {
        // String concatenation shows this display name, for example "NeoForge" in installer
        // errors, while name() gives "NEOFORGE" for file names.
        return displayName;
    }
}
