/*
 * Finds game instances in other launchers' folders, turns each into an ImportableInstance, and
 * copies a chosen one into this program's instance directory as a new saved Instance. Discovery
 * resolves the folder that holds instances for a LauncherImportType, lists its subfolders in name
 * order and sends each to a type-specific parser that reads that launcher's JSON or INI files.
 * Import picks a free name and folder, copies the game files and icon, then records where the pack
 * came from with writeMetadata before saving. Helpers also list default launcher folders, download
 * an archive URL to a temp file and guess an archive's type from its entry names.
 */
package beldavex.rebase.instance.importer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.util.HttpUtils;

public class LauncherInstanceImporter {
    private static final Gson GSON = new Gson();

    /**
     * With UNKNOWN, each concrete type is tried in turn (PRISM first, CURSEFORGE last) and the
     * first non-empty result wins, so a root that suits two types is read as the earlier one. The
     * recursion stops because no candidate is UNKNOWN.
     */
    public List<ImportableInstance> discover(LauncherImportType type, Path root) {
        if (type == LauncherImportType.UNKNOWN) {
            for (LauncherImportType candidate : List.of(
                    LauncherImportType.PRISM,
                    LauncherImportType.MULTIMC,
                    LauncherImportType.ATLAUNCHER,
                    LauncherImportType.GDLAUNCHER,
                    LauncherImportType.CURSEFORGE
            )) {
                List<ImportableInstance> discovered = discover(candidate, root);
                if (!discovered.isEmpty()) return discovered;
            }
            return List.of();
        }

        // MULTIMC and PRISM may move their instances through a config file; the other types use a
        // fixed subfolder whose capitalisation differs by type.
        Path instancesRoot = switch (type) {
            case MULTIMC -> configuredInstanceDir(root, "multimc.cfg");
            case PRISM -> configuredInstanceDir(root, "prismlauncher.cfg");
            case ATLAUNCHER, GDLAUNCHER -> root.resolve("instances");
            case CURSEFORGE -> root.resolve("Instances");
            default -> root;
        };
        if (!Files.isDirectory(instancesRoot)) return List.of();

        List<ImportableInstance> instances = new ArrayList<>();
        // Subfolders are sorted by lower-cased name, so "alpha", "Beta" and "gamma" appear in that
        // order whatever the file system returns.
        try (Stream<Path> stream = Files.list(instancesRoot)) {
            for (Path instanceDir : stream.filter(Files::isDirectory)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .toList()) {
                // A folder that fails to parse, for example through an unsupported loader or
                // malformed JSON, is logged and skipped so the others still appear; a parser
                // returning null means the folder lacks the expected files.
                try {
                    ImportableInstance instance = parseLauncherInstance(type, instanceDir);
                    if (instance != null) instances.add(instance);
                } catch (Exception e) {
                    RebaseLogger.log("Failed to parse importable instance " + instanceDir + ": " + e.getMessage());
                }
            }
        } catch (IOException ignored) {
        }
        return instances;
    }

    /**
     * Only candidates that exist as directories are returned, in the listed order and without
     * duplicates. UNKNOWN and the archive types yield an empty list. A missing APPDATA or
     * LOCALAPPDATA variable just drops those candidates.
     */
    public List<Path> defaultLauncherPaths(LauncherImportType type) {
        Path home = Path.of(System.getProperty("user.home"));
        Path appData = envPath("APPDATA");
        Path localAppData = envPath("LOCALAPPDATA");
        List<Path> candidates = new ArrayList<>();

        switch (type) {
            case MULTIMC -> addExisting(candidates,
                    Path.of("C:/MultiMC"),
                    home.resolve("Desktop/MultiMC"),
                    home.resolve("Downloads/MultiMC"),
                    Path.of("C:/Program Files/MultiMC"),
                    appData == null ? null : appData.resolve("MultiMC"));
            case PRISM -> addExisting(candidates,
                    appData == null ? null : appData.resolve("PrismLauncher"),
                    localAppData == null ? null : localAppData.resolve("PrismLauncher"),
                    home.resolve(".local/share/PrismLauncher"));
            case ATLAUNCHER -> addExisting(candidates,
                    appData == null ? null : appData.resolve("ATLauncher"),
                    home.resolve("ATLauncher"));
            case GDLAUNCHER -> addExisting(candidates,
                    appData == null ? null : appData.resolve("gdlauncher_next"),
                    localAppData == null ? null : localAppData.resolve("gdlauncher_next"));
            case CURSEFORGE -> addExisting(candidates,
                    home.resolve("curseforge/minecraft"),
                    home.resolve("Documents/curseforge/minecraft"));
            default -> {
            }
        }
        return candidates;
    }

    /**
     * Failures at any step, including the save, surface as a CompletionException wrapping the
     * cause; files already copied stay in place.
     */
    public LauncherImportResult importLauncherInstance(LauncherImportRequest request, List<Instance> existingInstances) {
        try {
            ImportableInstance source = request.selectedSource();
            // The free display name is made file-system friendly, so "My Pack (2)" becomes the
            // folder "My Pack _2_".
            String folderName = sanitizeName(nextAvailableName(source.displayName(), existingInstances));
            Path target = request.instancesDir()
                    .resolve(folderName)
                    .normalize();
            // A folder can still clash with one not tracked as an instance, so suffixes _2, _3 and
            // so on are tried until the path is unused.
            for (int counter = 2; Files.exists(target); counter++) {
                target = request.instancesDir().resolve(folderName + "_" + counter).normalize();
            }
            // Progress is reported as -1 while copying and as 100 at the end, with no percentages
            // in between.
            update(request.progressCallback(), "Copying Files", -1);
            Files.createDirectories(target);
            // For MULTIMC and PRISM only the game subfolder is copied, so the instance's own
            // config files are not carried over; other types copy the whole instance folder.
            Path copySource = minecraftRoot(source);
            copyDirectory(copySource, target);
            if (source.iconSource() != null && Files.isRegularFile(source.iconSource())) {
                Files.copy(source.iconSource(), target.resolve("instance.png"), StandardCopyOption.REPLACE_EXISTING);
            }

            // The folder uses the sanitized name while the instance keeps the readable one;
            // nextAvailableName gives the same result both times because the inputs are unchanged.
            Instance instance = new Instance(source.displayName(), blankToUnknown(source.minecraftVersion()), target.toString());
            instance.setName(nextAvailableName(source.displayName(), existingInstances));
            instance.setModLoader(source.loader() == null ? ModLoader.VANILLA : source.loader());
            instance.setModLoaderVersion(source.loaderVersion() == null ? "" : source.loaderVersion());
            instance.setImported(false);
            // Author, Java major and Java component are passed as null here; the managed pack
            // version name fills both the pack version and version number slots.
            writeMetadata(instance, new ImportedPackMetadata(
                    source.launcherType().name(),
                    source.sourcePath(),
                    source.displayName(),
                    null,
                    source.managedPackVersionName(),
                    source.managedPackProjectId(),
                    source.managedPackVersionId(),
                    source.managedPackVersionName(),
                    source.loaderVersion(),
                    null,
                    null,
                    source.managedPackType()
            ));
            instance.save().join();
            update(request.progressCallback(), "Import Complete", 100);
            return new LauncherImportResult(target, source, instance, List.of(), List.of());
        } catch (Exception e) {
            throw new CompletionException(e);
        }
    }

    /**
     * Runs on the default async executor of CompletableFuture. The caller owns the returned temp
     * file and must delete it.
     */
    public CompletableFuture<Path> downloadUrl(String url, BiConsumer<String, Integer> progress) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The suffix is chosen by a substring test anywhere in the URL, so a query string
                // containing ".mrpack" also gives the ".mrpack" suffix; everything else is treated
                // as ".zip".
                String suffix = url.toLowerCase(Locale.ROOT).contains(".mrpack") ? ".mrpack" : ".zip";
                Path temp = Files.createTempFile("relaunched-import-url-", suffix);
                update(progress, "Resolving Files", -1);
                HttpUtils.downloadFile(url, temp).join();
                return temp;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Entry names are normalised to forward slashes first. The MULTIMC layout needs both
     * mmc-pack.json and instance.cfg; a manifest.json at any depth then beats a
     * modrinth.index.json, which only counts at the archive root. An archive holding both
     * manifest.json and modrinth.index.json is therefore CURSEFORGE_ZIP. Unreadable archives and
     * unmatched ones give UNKNOWN.
     */
    public LauncherImportType detectArchiveType(Path archive) {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(archive.toFile()))) {
            boolean hasManifest = false;
            boolean hasModrinth = false;
            boolean hasMmcPack = false;
            boolean hasInstanceCfg = false;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName().replace('\\', '/');
                if (name.equals("manifest.json") || name.endsWith("/manifest.json")) hasManifest = true;
                if (name.equals("modrinth.index.json")) hasModrinth = true;
                if (name.equals("mmc-pack.json") || name.endsWith("/mmc-pack.json")) hasMmcPack = true;
                if (name.equals("instance.cfg") || name.endsWith("/instance.cfg")) hasInstanceCfg = true;
            }
            if (hasMmcPack && hasInstanceCfg) return LauncherImportType.MULTIMC;
            if (hasManifest) return LauncherImportType.CURSEFORGE_ZIP;
            if (hasModrinth) return LauncherImportType.MODRINTH_MRPACK;
        } catch (IOException ignored) {
        }
        return LauncherImportType.UNKNOWN;
    }

    /**
     * Static so other import paths can record metadata on an Instance without an importer object.
     * Plain fields are overwritten even with null, while project, version id and version number
     * are only set when present, keeping any earlier values.
     */
    public static void writeMetadata(Instance instance, ImportedPackMetadata metadata) {
        instance.setImportSourceLauncher(metadata.sourceLauncher());
        instance.setImportSourcePath(metadata.sourcePath() == null ? null : metadata.sourcePath().toString());
        instance.setImportPackName(metadata.packName());
        instance.setImportPackAuthor(metadata.author());
        instance.setImportPackVersion(metadata.packVersion());
        instance.setImportLoaderRawId(metadata.loaderRawId());
        instance.setImportJavaMajor(metadata.javaMajor());
        // A missing Java component is stored as an empty string, so the property key always exists
        // after this call.
        instance.getSettings().setProperty("import.javaComponent", metadata.javaComponent() == null ? "" : metadata.javaComponent());
        instance.setImportManagedPackType(metadata.managedPackType());
        if (metadata.projectId() != null) instance.setModpackProjectId(metadata.projectId());
        if (metadata.versionId() != null) instance.setModpackVersionId(metadata.versionId());
        if (metadata.versionNumber() != null) instance.setModpackVersionNumber(metadata.versionNumber());
        // The provider is the managed pack's host (read as a resource provider name), never the launcher
        String packType = metadata.managedPackType() == null ? "" : metadata.managedPackType().toLowerCase(Locale.ROOT);
        if (packType.equals("modrinth")) instance.setModpackProvider("Modrinth");
        if (packType.equals("flame") || packType.equals("curseforge")) instance.setModpackProvider("CurseForge");
    }

    /**
     * MULTIMC and PRISM share one parser because their instance folders use the same instance.cfg
     * and mmc-pack.json files.
     */
    private ImportableInstance parseLauncherInstance(LauncherImportType type, Path path) throws IOException {
        return switch (type) {
            case MULTIMC, PRISM -> parseMultiMc(type, path);
            case ATLAUNCHER -> parseAtLauncher(path);
            case GDLAUNCHER -> parseGdLauncher(path);
            case CURSEFORGE -> parseCurseForge(path);
            default -> null;
        };
    }

    /**
     * Reads minecraftinstance.json; the folder name stands in when "name" is missing, and the
     * loader comes from baseModLoader.name, e.g. "forge-47.2.0".
     */
    private ImportableInstance parseCurseForge(Path path) throws IOException {
        Path manifestPath = path.resolve("minecraftinstance.json");
        if (!Files.isRegularFile(manifestPath)) return null;
        JsonObject json = JsonParser.parseString(Files.readString(manifestPath)).getAsJsonObject();
        String name = string(json, "name", path.getFileName().toString());
        String version = string(json, "gameVersion", "unknown");
        LoaderParts loader = parseCurseForgeLauncherLoader(json.has("baseModLoader") && json.get("baseModLoader").isJsonObject()
                ? string(json.getAsJsonObject("baseModLoader"), "name", null)
                : null);
        // An absent profileImagePath resolves to the instance folder itself, which is not a
        // regular file.
        Path icon = path.resolve(string(json, "profileImagePath", ""));
        if (!Files.isRegularFile(icon) && json.has("installedModpack") && json.get("installedModpack").isJsonObject()) {
            icon = null;
        }
        return new ImportableInstance(LauncherImportType.CURSEFORGE, name, path, version,
                loader.loader(), loader.version(), icon, "curseforge", null, null, null, List.of());
    }

    /**
     * Missing "launcher" or "loaderVersion" objects become empty objects so every lookup below
     * falls back to its default instead of failing.
     */
    private ImportableInstance parseAtLauncher(Path path) throws IOException {
        Path manifestPath = path.resolve("instance.json");
        if (!Files.isRegularFile(manifestPath)) return null;
        JsonObject json = JsonParser.parseString(Files.readString(manifestPath)).getAsJsonObject();
        String version = string(json, "id", "unknown");
        JsonObject launcher = json.has("launcher") && json.get("launcher").isJsonObject()
                ? json.getAsJsonObject("launcher") : new JsonObject();
        String name = string(launcher, "name", path.getFileName().toString());
        JsonObject loaderVersion = launcher.has("loaderVersion") && launcher.get("loaderVersion").isJsonObject()
                ? launcher.getAsJsonObject("loaderVersion") : new JsonObject();
        // A missing loader type counts as vanilla; an unrecognised one throws, which makes
        // discover skip this instance.
        LoaderParts loader = parseStrictLoader(string(loaderVersion, "type", "vanilla"),
                string(loaderVersion, "version", ""));
        Path icon = Files.isRegularFile(path.resolve("instance.png")) ? path.resolve("instance.png") : null;
        return new ImportableInstance(LauncherImportType.ATLAUNCHER, name, path, version,
                loader.loader(), loader.version(), icon, string(launcher, "pack", null),
                string(launcher, "modrinthProjectId", null),
                string(launcher, "modrinthVersionId", null),
                string(launcher, "version", null),
                List.of());
    }

    /**
     * Game version, display name and pack source all come from the nested "loader" object, not the
     * top level of config.json.
     */
    private ImportableInstance parseGdLauncher(Path path) throws IOException {
        Path manifestPath = path.resolve("config.json");
        if (!Files.isRegularFile(manifestPath)) return null;
        JsonObject json = JsonParser.parseString(Files.readString(manifestPath)).getAsJsonObject();
        JsonObject loaderObj = json.has("loader") && json.get("loader").isJsonObject()
                ? json.getAsJsonObject("loader") : new JsonObject();
        LoaderParts loader = parseStrictLoader(string(loaderObj, "loaderType", "vanilla"),
                string(loaderObj, "loaderVersion", ""));
        // The background path is resolved here but only kept below if it points at an existing
        // file.
        Path icon = string(json, "background", null) == null ? null : path.resolve(string(json, "background", ""));
        return new ImportableInstance(LauncherImportType.GDLAUNCHER, string(loaderObj, "sourceName", path.getFileName().toString()),
                path, string(loaderObj, "mcVersion", "unknown"), loader.loader(), loader.version(),
                icon != null && Files.isRegularFile(icon) ? icon : null, string(loaderObj, "source", null), null, null, null, List.of());
    }

    /**
     * Both instance.cfg and mmc-pack.json must exist, otherwise the folder is not treated as an
     * instance.
     */
    private ImportableInstance parseMultiMc(LauncherImportType type, Path path) throws IOException {
        Path cfgPath = path.resolve("instance.cfg");
        Path packPath = path.resolve("mmc-pack.json");
        if (!Files.isRegularFile(cfgPath) || !Files.isRegularFile(packPath)) return null;
        Map<String, String> cfg = readIni(cfgPath);
        JsonObject pack = JsonParser.parseString(Files.readString(packPath)).getAsJsonObject();
        LoaderParts loader = new LoaderParts(ModLoader.VANILLA, "");
        String mcVersion = "unknown";
        // Components are scanned in order and the last loader component wins; a component that is
        // not an object throws and the instance is skipped by discover.
        if (pack.has("components") && pack.get("components").isJsonArray()) {
            for (JsonElement element : pack.getAsJsonArray("components")) {
                JsonObject component = element.getAsJsonObject();
                String uid = string(component, "uid", "");
                String version = string(component, "version", "");
                if (uid.equals("net.minecraft")) mcVersion = version;
                if (uid.equals("net.fabricmc.fabric-loader")) loader = new LoaderParts(ModLoader.FABRIC, version);
                if (uid.equals("org.quiltmc.quilt-loader")) loader = new LoaderParts(ModLoader.QUILT, version);
                if (uid.equals("net.minecraftforge")) loader = new LoaderParts(ModLoader.FORGE, version);
                if (uid.equals("net.neoforged")) loader = new LoaderParts(ModLoader.NEOFORGE, version);
            }
        }
        Path icon = resolveMultiMcIcon(path, cfg.get("iconKey"));
        String name = cfg.getOrDefault("name", path.getFileName().toString());
        // Managed pack fields come straight from instance.cfg and are null when the keys are
        // absent.
        return new ImportableInstance(type, name, path, mcVersion, loader.loader(), loader.version(), icon,
                cfg.get("ManagedPackType"), cfg.get("ManagedPackID"), cfg.get("ManagedPackVersionID"),
                cfg.get("ManagedPackVersionName"), List.of());
    }

    /**
     * InstanceDir may be absolute or relative to the launcher root; "inst" under root
     * /opt/launcher gives /opt/launcher/inst. A missing, blank or unreadable config falls back to
     * root/instances.
     */
    private Path configuredInstanceDir(Path root, String configName) {
        Path cfg = root.resolve(configName);
        if (Files.isRegularFile(cfg)) {
            try {
                Map<String, String> values = readIni(cfg);
                String instanceDir = values.get("InstanceDir");
                if (instanceDir != null && !instanceDir.isBlank()) {
                    Path path = Path.of(instanceDir);
                    return path.isAbsolute() ? path : root.resolve(path).normalize();
                }
            } catch (IOException ignored) {
            }
        }
        return root.resolve("instances");
    }

    /**
     * Throws when neither "minecraft" nor ".minecraft" exists, which aborts the import before any
     * file is copied.
     */
    private Path minecraftRoot(ImportableInstance source) throws IOException {
        if (source.launcherType() != LauncherImportType.MULTIMC && source.launcherType() != LauncherImportType.PRISM) {
            return source.sourcePath();
        }
        Path minecraft = source.sourcePath().resolve("minecraft");
        if (Files.isDirectory(minecraft)) return minecraft;
        Path dotMinecraft = source.sourcePath().resolve(".minecraft");
        if (Files.isDirectory(dotMinecraft)) return dotMinecraft;
        throw new IOException("Minecraft Folder Missing");
    }

    /**
     * Files.walk yields the source root first, whose relative path is empty and maps onto the
     * target itself. The relative path is re-resolved as a string so source and target may live on
     * different file-system providers. Every destination is checked to stay under the target, and
     * existing files are overwritten.
     */
    private void copyDirectory(Path sourceRoot, Path targetRoot) throws IOException {
        Path normalizedTarget = targetRoot.toAbsolutePath().normalize();
        try (Stream<Path> stream = Files.walk(sourceRoot)) {
            for (Path source : stream.toList()) {
                Path destination = normalizedTarget.resolve(sourceRoot.relativize(source).toString()).normalize();
                if (!destination.startsWith(normalizedTarget)) throw new IOException("Blocked Path Traversal");
                if (Files.isDirectory(source)) {
                    Files.createDirectories(destination);
                } else {
                    if (destination.getParent() != null) Files.createDirectories(destination.getParent());
                    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Section headers are ignored, so keys from all sections share one flat map and a later
     * duplicate replaces an earlier one. Splitting at the first '=' lets values contain '=': "a =
     * b=c" gives key "a" and value "b=c". Lines with no key before '=' are dropped.
     */
    private Map<String, String> readIni(Path path) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : Files.readAllLines(path)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("[") || trimmed.startsWith("#")) continue;
            int split = trimmed.indexOf('=');
            if (split <= 0) continue;
            values.put(trimmed.substring(0, split).trim(), trimmed.substring(split + 1).trim());
        }
        return values;
    }

    /**
     * The Fabric id carries the game version after the last dash: "fabric-0.15.7-1.20.1" keeps
     * "0.15.7", while "fabric-0.15.7" with no later dash is kept whole. Prefixes match ignoring
     * case but the version keeps its original case. Any other prefix throws.
     */
    private LoaderParts parseCurseForgeLauncherLoader(String id) throws IOException {
        if (id == null || id.isBlank()) return new LoaderParts(ModLoader.VANILLA, "");
        String lower = id.toLowerCase(Locale.ROOT);
        if (lower.startsWith("neoforge-")) return new LoaderParts(ModLoader.NEOFORGE, id.substring("neoforge-".length()));
        if (lower.startsWith("forge-")) return new LoaderParts(ModLoader.FORGE, id.substring("forge-".length()));
        if (lower.startsWith("fabric-")) {
            String rest = id.substring("fabric-".length());
            int mcSplit = rest.lastIndexOf('-');
            return new LoaderParts(ModLoader.FABRIC, mcSplit > 0 ? rest.substring(0, mcSplit) : rest);
        }
        throw new IOException("Unsupported Loader");
    }

    /**
     * A null type is read as vanilla, and vanilla or "none" drop the version. Names match ignoring
     * case, so "Fabric" works.
     */
    private LoaderParts parseStrictLoader(String type, String version) throws IOException {
        return switch ((type == null ? "vanilla" : type).toLowerCase(Locale.ROOT)) {
            case "vanilla", "none" -> new LoaderParts(ModLoader.VANILLA, "");
            case "fabric" -> new LoaderParts(ModLoader.FABRIC, version);
            case "quilt" -> new LoaderParts(ModLoader.QUILT, version);
            case "forge" -> new LoaderParts(ModLoader.FORGE, version);
            case "neoforge" -> new LoaderParts(ModLoader.NEOFORGE, version);
            default -> throw new IOException("Unsupported Loader");
        };
    }

    /**
     * Looks first in the instance folder, then in an icons folder beside the instances folder: for
     * root/instances/Pack with key "grass" the second try is root/icons/grass.png.
     */
    private Path resolveMultiMcIcon(Path path, String iconKey) {
        if (iconKey == null || iconKey.isBlank()) return null;
        for (Path candidate : List.of(
                path.resolve(iconKey + ".png"),
                path.getParent() == null ? null : path.getParent().resolve("../icons").normalize().resolve(iconKey + ".png")
        )) {
            if (candidate != null && Files.isRegularFile(candidate)) return candidate;
        }
        return null;
    }

    /**
     * Names are compared ignoring case, so with "Pack" and "pack (2)" taken the result is "Pack
     * (3)". A null or blank base becomes "Imported Instance". The loop ends because the instance
     * list is finite.
     */
    private String nextAvailableName(String baseName, List<Instance> existingInstances) {
        String base = baseName == null || baseName.isBlank() ? "Imported Instance" : baseName;
        String candidate = base;
        int counter = 2;
        while (true) {
            String test = candidate;
            if (existingInstances.stream().noneMatch(instance -> instance.getName().equalsIgnoreCase(test))) return candidate;
            candidate = base + " (" + counter++ + ")";
        }
    }

    /**
     * Each character outside letters, digits, underscore, hyphen and space becomes one underscore,
     * so the length is kept.
     */
    private String sanitizeName(String name) {
        return name.replaceAll("[^a-zA-Z0-9_\\- ]", "_");
    }

    private String blankToUnknown(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }

    /**
     * A missing key or JSON null gives the fallback; otherwise the value is read with getAsString,
     * so a number comes back as its text.
     */
    private static String string(JsonObject object, String key, String fallback) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
        return object.get(key).getAsString();
    }

    /**
     * Progress callbacks are optional; a null callback silently drops updates.
     */
    private void update(BiConsumer<String, Integer> progress, String message, int percent) {
        if (progress != null) progress.accept(message, percent);
    }

    /**
     * An unset or blank variable gives null so callers can skip the candidate.
     */
    private Path envPath(String name) {
        String value = System.getenv(name);
        return value == null || value.isBlank() ? null : Path.of(value);
    }

    /**
     * Uses a linear contains check, which is cheap for the few candidates passed here.
     */
    private void addExisting(List<Path> paths, Path... candidates) {
        for (Path candidate : candidates) {
            if (candidate != null && Files.isDirectory(candidate) && !paths.contains(candidate)) {
                paths.add(candidate);
            }
        }
    }

    /**
     * Pairs a loader with its version string; VANILLA always comes with an empty version.
     */
    private record LoaderParts(ModLoader loader, String version) {
    }
}
