package beldavex.rebase.minecraft.assets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import beldavex.rebase.Rebase;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rescreen.config.Config;

/**
 * Locates the Minecraft assets folder (the one holding {@code <domain>/items}, {@code <domain>/blocks}...) that
 * the {@code ui.mcassets.*} settings select, under {@code <app dir>/minecraft-assets}:
 * <ul>
 * <li>disabled ({@code ui.mcassets.enabled=false}): none;</li>
 * <li>managed: {@code <version>/assets}, where the version is {@code ui.mcassets.resolvedVersion}, or else
 * {@code ui.mcassets.versionTarget} when it names a version rather than {@code latest-release/-snapshot};</li>
 * <li>not managed: {@code custom/assets}, filled by the user.</li>
 * </ul>
 * A folder that does not exist counts as none. The answer is kept until {@link #notifyConfigurationChanged()}.
 */
public class MinecraftAssetsManager {
    private static final String ROOT_DIR = "minecraft-assets";
    /**
     * Static, so one notify reaches every manager; each compares its own resolvedGeneration.
     */
    private static final AtomicInteger configurationGeneration = new AtomicInteger();

    /**
     * -1 never equals the counter, which starts at 0, so the first call always resolves.
     */
    private int resolvedGeneration = -1;
    private Path activeAssetsDir;

    /** Called whenever an {@code ui.mcassets.*} setting changes: every manager re-reads the settings. */
    public static void notifyConfigurationChanged() {
        configurationGeneration.incrementAndGet();
        MinecraftCatalog.invalidateCache();
    }

    /** The assets folder in use, or null when there is none. */
    public synchronized Path getActiveAssetsDir() {
        // The generation is read before resolving. A notify during resolution changes the counter,
        // so the next call resolves again.
        int generation = configurationGeneration.get();
        if (generation != resolvedGeneration) {
            activeAssetsDir = resolveAssetsDir();
            resolvedGeneration = generation;
        }
        return activeAssetsDir;
    }

    private static Path resolveAssetsDir() {
        Path appDir = Config.applicationDir;
        if (appDir == null) return null;
        Properties settings = settings();
        // A missing setting means true. A value present but other than "true" (case-insensitive)
        // means false.
        if (!Boolean.parseBoolean(settings.getProperty("ui.mcassets.enabled", "true"))) return null;
        Path root = appDir.resolve(ROOT_DIR);
        Path dir;
        if (Boolean.parseBoolean(settings.getProperty("ui.mcassets.managed", "true"))) {
            String version = settings.getProperty("ui.mcassets.resolvedVersion", "").trim();
            if (version.isEmpty()) {
                String target = settings.getProperty("ui.mcassets.versionTarget", "").trim();
                // A "latest..." target, compared case-insensitively, needs resolvedVersion;
                // without it there is no folder.
                if (!target.toLowerCase(Locale.ROOT).startsWith("latest")) version = target;
            }
            // Separators and ".." are rejected so the version names exactly one folder under
            // minecraft-assets.
            if (version.isEmpty() || version.contains("/") || version.contains("\\") || version.contains("..")) return null;
            dir = root.resolve(version).resolve("assets");
        } else {
            dir = root.resolve("custom").resolve("assets");
        }
        // Existence is checked only when resolving. A folder created later is seen only after the
        // next notify.
        return Files.isDirectory(dir) ? dir : null;
    }

    private static Properties settings() {
        try {
            RebaseConfigManager config = Rebase.get().getConfigManager();
            if (config != null) return config.getProperties();
        } catch (IllegalStateException notStarted) {
            // Before start-up the defaults apply.
        }
        // A missing config manager also leaves all defaults in place.
        return new Properties();
    }
}
