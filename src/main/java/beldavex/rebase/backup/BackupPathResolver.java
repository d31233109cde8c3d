/*
 * Turns backup option labels such as "Mods" or "Worlds" into existing paths inside an instance
 * directory. Client options map each label to one fixed folder. Server options depend on whether
 * the instance takes plugins or mods and whether it is a proxy. For servers, "Worlds" scans the
 * top-level folders and "Configs" gathers config folders plus a list of known root files.
 * Existence checks use Files for local instances, or the backend's file system (joined
 * synchronously) when the backend config type is not LOCAL. Results are normalized, deduplicated
 * paths in selection order, returned as unmodifiable lists.
 */
package beldavex.rebase.backup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.loaders.ModLoader;

public final class BackupPathResolver {
    /**
     * These labels are also the keys of the client switch statements; any label not listed there
     * is ignored.
     */
    private static final List<String> CLIENT_OPTIONS =
            List.of("Mods", "RPacks", "Shaders", "Configs", "Worlds");
    /**
     * Each name is checked at the instance root, and only the files that exist are added.
     */
    private static final List<String> ROOT_CONFIG_FILES = List.of(
            "server.properties",
            "eula.txt",
            "ops.json",
            "whitelist.json",
            "banned-players.json",
            "banned-ips.json",
            "permissions.yml",
            "commands.yml",
            "help.yml",
            "spigot.yml",
            "bukkit.yml",
            "paper.yml",
            "purpur.yml",
            "leaf.yml",
            "velocity.toml",
            "config.yml",
            "server.yml",
            "paper-global.yml",
            "paper-world-defaults.yml",
            "paper-world.yml",
            "paper-plugin-loader.yml",
            "fabric-server-launcher.properties",
            "forwarding.secret",
            "usercache.json"
    );

    private BackupPathResolver() {
    }

    public static List<String> getClientOptions() {
        return CLIENT_OPTIONS;
    }

    /**
     * Order is Plugins, Worlds, Mods, Configs, and Configs is always present. For example, an
     * instance that supports plugins but not mods and is not a proxy gets [Plugins, Worlds,
     * Configs].
     */
    public static List<String> getServerOptions(Instance instance) {
        List<String> options = new ArrayList<>();
        if (instance.supportsPlugins()) options.add("Plugins");
        if (!instance.isProxyServer()) options.add("Worlds");
        if (instance.supportsMods()) options.add("Mods");
        options.add("Configs");
        return List.copyOf(options);
    }

    /**
     * Checks use the local file system only. The LinkedHashSet keeps selection order and drops
     * repeats, so selecting "Mods" twice yields one path.
     */
    public static List<Path> resolveClientPaths(Path instancePath, Collection<String> selectedOptions) {
        LinkedHashSet<Path> paths = new LinkedHashSet<>();
        for (String option : selectedOptions) {
            switch (option) {
                case "Mods" -> addIfExists(paths, instancePath.resolve("mods"));
                case "RPacks" -> addIfExists(paths, instancePath.resolve("resourcepacks"));
                case "Shaders" -> addIfExists(paths, instancePath.resolve("shaderpacks"));
                case "Configs" -> addIfExists(paths, instancePath.resolve("config"));
                case "Worlds" -> addIfExists(paths, instancePath.resolve("saves"));
                default -> {
                }
            }
        }
        return List.copyOf(paths);
    }

    /**
     * Uses the same label-to-folder mapping as the Path overload, but checks existence through the
     * backend when the instance is remote.
     */
    public static List<Path> resolveClientPaths(Instance instance, Collection<String> selectedOptions) {
        Path instancePath = Path.of(instance.getPath());
        // Local instances go straight to the Path overload.
        if (!isRemoteInstance(instance)) {
            return resolveClientPaths(instancePath, selectedOptions);
        }
        LinkedHashSet<Path> paths = new LinkedHashSet<>();
        for (String option : selectedOptions) {
            switch (option) {
                case "Mods" -> addIfExists(instance, paths, instancePath.resolve("mods"));
                case "RPacks" -> addIfExists(instance, paths, instancePath.resolve("resourcepacks"));
                case "Shaders" -> addIfExists(instance, paths, instancePath.resolve("shaderpacks"));
                case "Configs" -> addIfExists(instance, paths, instancePath.resolve("config"));
                case "Worlds" -> addIfExists(instance, paths, instancePath.resolve("saves"));
                default -> {
                }
            }
        }
        return List.copyOf(paths);
    }

    /**
     * There is no local shortcut here because each helper picks local or remote checks per
     * instance.
     */
    public static List<Path> resolveServerPaths(Instance instance, Collection<String> selectedOptions) {
        Path instancePath = Path.of(instance.getPath());
        LinkedHashSet<Path> paths = new LinkedHashSet<>();
        for (String option : selectedOptions) {
            switch (option) {
                case "Plugins" -> addIfExists(instance, paths, instancePath.resolve("plugins"));
                case "Worlds" -> addWorldDirectories(instance, instancePath, paths);
                case "Mods" -> addIfExists(instance, paths, instancePath.resolve("mods"));
                case "Configs" -> addServerConfigPaths(instance, instancePath, paths);
                default -> {
                }
            }
        }
        return List.copyOf(paths);
    }

    /**
     * Automatic backups take every option the instance offers: the full server option list or all
     * client options.
     */
    public static List<Path> resolveAutoBackupPaths(Instance instance) {
        if (instance.isServer()) {
            return resolveServerPaths(instance, getServerOptions(instance));
        }
        return resolveClientPaths(instance, CLIENT_OPTIONS);
    }

    /**
     * The input is a comma-separated list resolved against the instance root. For example, " logs,
     * ,crash-reports" checks logs and crash-reports and skips the blank entry. An absolute entry
     * replaces the root, because Path.resolve returns an absolute argument unchanged.
     */
    public static List<Path> resolveCustomPaths(Instance instance, String customPaths) {
        if (customPaths == null || customPaths.isBlank()) {
            return List.of();
        }
        LinkedHashSet<Path> paths = new LinkedHashSet<>();
        Path instancePath = Path.of(instance.getPath());
        for (String pathStr : customPaths.split(",")) {
            String trimmed = pathStr.trim();
            if (!trimmed.isEmpty()) {
                addIfExists(instance, paths, instancePath.resolve(trimmed));
            }
        }
        return List.copyOf(paths);
    }

    private static void addServerConfigPaths(Instance instance, Path instancePath, Set<Path> paths) {
        addIfExists(instance, paths, instancePath.resolve("config"));
        addIfExists(instance, paths, instancePath.resolve("defaultconfigs"));
        for (String fileName : ROOT_CONFIG_FILES) {
            addIfExists(instance, paths, instancePath.resolve(fileName));
        }
        ModLoader loader = instance.getModLoader();
        // The "paper" folder is only collected for these loaders.
        if (loader == ModLoader.PAPER || loader == ModLoader.PURPUR || loader == ModLoader.LEAF || loader == ModLoader.FOLIA) {
            addIfExists(instance, paths, instancePath.resolve("paper"));
        }
    }

    private static void addWorldDirectories(Instance instance, Path instancePath, Set<Path> paths) {
        // For remote instances the listing comes from the backend. A listing failure there
        // surfaces as the IllegalStateException from listDirectory rather than being swallowed.
        if (isRemoteInstance(instance)) {
            for (FileSystemProvider.FileEntry entry : listDirectory(instance, instancePath)) {
                if (entry != null && entry.isDirectory && isValidWorldDirectory(instance, entry.path)) {
                    paths.add(entry.path.normalize());
                }
            }
            return;
        }
        // Locally, if the directory cannot be opened, no worlds are added and the selection
        // continues.
        try (Stream<Path> stream = Files.list(instancePath)) {
            stream
                    .filter(Files::isDirectory)
                    .filter(dir -> isValidWorldDirectory(instance, dir))
                    .forEach(path -> paths.add(path.normalize()));
        } catch (IOException ignored) {
        }
    }

    /**
     * A folder counts as a world if it holds level.dat, or else if its name contains "world" in
     * any case. For example, "world_nether" passes on its name, while "DIM1" needs a level.dat. If
     * the check throws, the name test alone decides.
     */
    private static boolean isValidWorldDirectory(Instance instance, Path dir) {
        try {
            Path levelDat = dir.resolve("level.dat");
            if (exists(instance, levelDat)) {
                return true;
            }
            return dir.getFileName().toString().toLowerCase().contains("world");
        } catch (Exception ignored) {
            return dir.getFileName().toString().toLowerCase().contains("world");
        }
    }

    /**
     * A null backend yields an empty list. Any other failure, including one raised by join, is
     * rethrown with the path in the message.
     */
    private static List<FileSystemProvider.FileEntry> listDirectory(Instance instance, Path path) {
        try {
            ServerBackend backend = instance.getBackend();
            if (backend == null) return List.of();
            return backend.getFileSystem().ls(path).join();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to list directory " + path, e);
        }
    }

    /**
     * For remote instances, a null backend or any error during the check counts as not existing.
     */
    private static boolean exists(Instance instance, Path path) {
        if (!isRemoteInstance(instance)) {
            return Files.exists(path);
        }
        try {
            ServerBackend backend = instance.getBackend();
            return backend != null && backend.getFileSystem().exists(path).join();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A null instance or a null backend config counts as local. Otherwise the type is compared
     * with "LOCAL" ignoring case.
     */
    private static boolean isRemoteInstance(Instance instance) {
        return instance != null
                && instance.getBackendConfig() != null
                && !"LOCAL".equalsIgnoreCase(instance.getBackendConfig().type);
    }

    /**
     * Paths are normalized before insertion, so "x/./mods" and "x/mods" collapse to a single
     * entry.
     */
    private static void addIfExists(Instance instance, Set<Path> paths, Path path) {
        if (exists(instance, path)) {
            paths.add(path.normalize());
        }
    }

    /**
     * This variant is local-only and is used by the Path overload of resolveClientPaths.
     */
    private static void addIfExists(Set<Path> paths, Path path) {
        if (java.nio.file.Files.exists(path)) {
            paths.add(path.normalize());
        }
    }
}
