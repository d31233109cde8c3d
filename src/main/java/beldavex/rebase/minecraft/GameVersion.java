/*
 * Describes one game version that can inherit from a parent version, and resolves what is needed
 * to launch it: main class, asset index, client jar URL, libraries, and JVM and game arguments.
 * Metadata is read from "<id>.json" in versionDir by loadMetadata, which runs off the caller's
 * thread. The lookups walk the parent chain, loading unread metadata on the way. Single values
 * take the nearest version that defines them, child first, while libraries and argument lists are
 * merged from root to child. Each result is memoized in cache under a fixed key, and the cache is
 * cleared whenever metadata or the parent changes.
 */
package beldavex.rebase.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.loaders.ModLoader;

public class GameVersion {
    private final String id;
    private final String type;
    private final String baseVersion;
    private final ModLoader modLoader;
    private final String modLoaderVersion;
    private final Path versionDir;
    /**
     * Only stored and returned here; it is set after construction, not passed to the constructor.
     */
    private String remoteUrl;
    /**
     * Stays null until a load succeeds. Other instances in the chain read this field directly when
     * walking from a child.
     */
    private JsonObject versionJson;
    /**
     * getVersionChain follows these links until it reaches null and has no visited check, so the
     * links must end in null.
     */
    private GameVersion parent;
    /**
     * Keyed by fixed names such as "mainClass". A ConcurrentHashMap cannot hold null values, which
     * is why getCachedValue never stores a null result.
     */
    private final Map<String, Object> cache = new ConcurrentHashMap<>();
    private String releaseTime;
    /**
     * Volatile so the unlocked first read in loadMetadata sees a task that was published inside
     * the synchronized block. Transient keeps it out of Java serialization.
     */
    private transient volatile CompletableFuture<Boolean> metadataLoadTask;

    public GameVersion(String id, String type, String baseVersion, ModLoader modLoader, String modLoaderVersion, Path versionDir) {
        this.id = id;
        this.type = type;
        this.baseVersion = baseVersion;
        this.modLoader = modLoader;
        this.modLoaderVersion = modLoaderVersion;
        this.versionDir = versionDir;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    /**
     * A task that is still running counts as successful, so callers share it instead of starting a
     * second read. A finished task counts only if it completed normally with true, so a load that
     * returned false or threw is retried on the next call.
     */
    private boolean isTaskSuccessful(CompletableFuture<Boolean> task) {
        if (!task.isDone()) return true;
        if (task.isCompletedExceptionally()) return false;
        return task.join();
    }

    /**
     * Double-checked locking: it returns the running or successful task if there is one, and
     * otherwise starts a new read on the common pool. The result is true only when the file
     * exists, is non-empty, parses as an object, and has a matching or absent id.
     */
    public CompletableFuture<Boolean> loadMetadata() {
        CompletableFuture<Boolean> task = metadataLoadTask;
        if (task != null && isTaskSuccessful(task)) return task;

        synchronized (this) {
            task = metadataLoadTask;
            // Checks again under the lock, because another thread may have installed a task
            // between the unlocked check and taking the monitor.
            if (task != null && isTaskSuccessful(task)) return task;

            metadataLoadTask = CompletableFuture.supplyAsync(() -> {
                try {
                    Path jsonFile = versionDir.resolve(id + ".json");
                    // A missing or empty file gives false rather than an exception, so
                    // isTaskSuccessful lets the next call try again.
                    if (!Files.exists(jsonFile) || Files.size(jsonFile) <= 0) return false;

                    String jsonContent = Files.readString(jsonFile);
                    JsonObject parsed = JsonParser.parseString(jsonContent).getAsJsonObject();

                    // For id "1.20.1", a file holding "id": "1.20" is rejected. A file with no
                    // "id" key is accepted.
                    if (parsed.has("id") && !this.id.equals(parsed.get("id").getAsString())) {
                        Rebase.get().log("Version metadata ID mismatch for " + this.id + ": found " + parsed.get("id").getAsString());
                        this.versionJson = null;
                        this.cache.clear();
                        return false;
                    }

                    this.versionJson = parsed;
                    this.cache.clear();
                    return true;
                } catch (Exception e) {
                    Rebase.get().log("Failed to load metadata for " + id + ": " + e.getMessage());
                    // Wrapping the exception makes the future complete exceptionally, so callers'
                    // join() throws instead of returning false.
                    throw new CompletionException(e);
                }
            });
            return metadataLoadTask;
        }
    }

    /**
     * Returns the root first. For this version with parent P and grandparent G, the list is [G, P,
     * this]. A new list is built on every call, so callers may reverse it freely.
     */
    private List<GameVersion> getVersionChain() {
        List<GameVersion> versionChain = new ArrayList<>();
        GameVersion current = this;
        while (current != null) {
            versionChain.add(current);
            current = current.getParent();
        }
        Collections.reverse(versionChain);
        return versionChain;
    }

    public String getInheritsFrom() {
        // Reads only this version's own JSON and does not trigger a load. Before metadata is
        // loaded it returns null, and null is not cached.
        return this.<String>getCachedValue("inheritsFrom", () -> {
            if (versionJson != null && versionJson.has("inheritsFrom")) {
                return versionJson.get("inheritsFrom").getAsString();
            }
            return null;
        });
    }

    public String getMainClass() {
        return this.<String>getCachedValue("mainClass", () -> {
            // Fabric and Quilt always get the fixed launcher class, whatever their JSON says.
            if (modLoader == ModLoader.FABRIC || modLoader == ModLoader.QUILT) {
                return "net.fabricmc.loader.impl.launch.knot.KnotClient";
            }

            // The chain is reversed to child first, so the nearest "mainClass" wins. Unloaded
            // versions are loaded synchronously, and ones that fail to load are skipped. A load
            // that threw makes join() throw here.
            List<GameVersion> chain = this.getVersionChain();
            Collections.reverse(chain);
            for (GameVersion version : chain) {
                if (version.versionJson == null && !version.loadMetadata().join()) continue;
                if (version.versionJson != null && version.versionJson.has("mainClass")) {
                    return version.versionJson.get("mainClass").getAsString();
                }
            }
            return "net.minecraft.client.main.Main";
        });
    }

    public String getAssetIndex() {
        return this.<String>getCachedValue("assetIndex", () -> {
            JsonObject assetIndex = this.getResolvedAssetIndex();
            if (assetIndex != null && assetIndex.has("id")) return assetIndex.get("id").getAsString();
            // Falls back to baseVersion when no version in the chain has an assetIndex id.
            return this.baseVersion;
        });
    }

    public String getAssetIndexUrl() {
        return this.<String>getCachedValue("assetIndexUrl", () -> {
            JsonObject assetIndex = this.getResolvedAssetIndex();
            if (assetIndex != null && assetIndex.has("url")) return assetIndex.get("url").getAsString();
            return null;
        });
    }

    public String getAssetIndexSha1() {
        return this.<String>getCachedValue("assetIndexSha1", () -> {
            JsonObject assetIndex = this.getResolvedAssetIndex();
            if (assetIndex != null && assetIndex.has("sha1")) return assetIndex.get("sha1").getAsString();
            return null;
        });
    }

    public Long getAssetIndexSize() {
        // Boxed Long, so a missing size gives null instead of 0.
        return this.<Long>getCachedValue("assetIndexSize", () -> {
            JsonObject assetIndex = this.getResolvedAssetIndex();
            if (assetIndex != null && assetIndex.has("size")) return assetIndex.get("size").getAsLong();
            return null;
        });
    }

    public String getClientDownloadUrl() {
        return this.<String>getCachedValue("clientDownloadUrl", () -> {
            List<GameVersion> chain = this.getVersionChain();
            Collections.reverse(chain);
            // The first version, child first, with both "downloads" and "client" wins. A
            // "downloads" object without "client" passes the search on to the parent.
            for (GameVersion version : chain) {
                if (version.versionJson == null && !version.loadMetadata().join()) continue;
                if (version.versionJson != null && version.versionJson.has("downloads")) {
                    JsonObject downloads = version.versionJson.getAsJsonObject("downloads");
                    if (downloads.has("client")) {
                        return downloads.getAsJsonObject("client").get("url").getAsString();
                    }
                }
            }
            return null;
        });
    }

    public List<LibrarySpec> getLibraries() {
        return this.<List<LibrarySpec>>getCachedValue("libraries", () -> {
            // Filled root first and keyed by coordinate key. A child library with the same key
            // replaces the parent's spec but keeps the parent's position in the order.
            Map<String, LibrarySpec> finalLibraries = new java.util.LinkedHashMap<>();
            List<GameVersion> chain = this.getVersionChain();

            for (GameVersion version : chain) {
                if (version.versionJson == null && !version.loadMetadata().join()) continue;

                if (version.versionJson.has("libraries")) {
                    JsonArray librariesArray = version.versionJson.getAsJsonArray("libraries");

                    for (JsonElement element : librariesArray) {
                        JsonObject lib = element.getAsJsonObject();
                        // Libraries whose rules do not allow this OS and architecture are left
                        // out.
                        if (lib.has("rules") && !evaluateRules(lib.getAsJsonArray("rules"))) continue;

                        String name = lib.get("name").getAsString();
                        LibrarySpec spec = parseLibrarySpec(lib, name);
                        if (spec != null) finalLibraries.put(spec.getCoordinateKey(), spec);
                    }
                }
            }
            return new ArrayList<>(finalLibraries.values());
        });
    }

    public List<String> getJvmArguments() {
        return this.<List<String>>getCachedValue("jvmArgs", () -> {
            List<String> args = new ArrayList<>();
            // JVM arguments are concatenated from root to child.
            for (GameVersion version : getVersionChain()) {
                if (version.versionJson == null && !version.loadMetadata().join()) continue;
                if (version.versionJson.has("arguments")) {
                    JsonObject arguments = version.versionJson.getAsJsonObject("arguments");
                    if (arguments.has("jvm")) {
                        arguments.getAsJsonArray("jvm").forEach(el -> processArgument(el, args));
                    }
                }
            }
            // The defaults are used only when no version in the chain contributed any jvm
            // argument.
            if (args.isEmpty()) {
                args.add("-Djava.library.path=${natives_directory}");
                args.add("-cp");
                args.add("${classpath}");
            }
            return args;
        });
    }

    public List<String> getGameArguments() {
        return this.<List<String>>getCachedValue("gameArgs", () -> {
            List<GameVersion> chain = this.getVersionChain();

            // A legacy "minecraftArguments" string on the nearest version wins and is returned on
            // its own. It is split on single spaces, so doubled spaces produce empty entries.
            for (int i = chain.size() - 1; i >= 0; i--) {
                GameVersion v = chain.get(i);
                if (v.versionJson == null && !v.loadMetadata().join()) continue;

                if (v.versionJson.has("minecraftArguments")) {
                    return new ArrayList<>(Arrays.asList(v.versionJson.get("minecraftArguments").getAsString().split(" ")));
                }
            }

            // Without a legacy string, the "game" arrays are concatenated from root to child.
            List<String> args = new ArrayList<>();
            for (GameVersion version : this.getVersionChain()) {
                if (version.versionJson == null && !version.loadMetadata().join()) continue;

                if (version.versionJson.has("arguments")) {
                    JsonObject arguments = version.versionJson.getAsJsonObject("arguments");
                    if (arguments.has("game")) {
                        arguments.getAsJsonArray("game").forEach(el -> processArgument(el, args));
                    }
                }
            }
            return args;
        });
    }

    /**
     * Plain strings are added as they are. Objects are added only when their rules allow; an
     * object with no "rules" key is allowed. The value may be a single string or an array of
     * strings.
     */
    private void processArgument(JsonElement el, List<String> args) {
        if (el.isJsonPrimitive()) {
            args.add(el.getAsString());
        } else if (el.isJsonObject()) {
            JsonObject obj = el.getAsJsonObject();
            if (evaluateRules(obj.has("rules") ? obj.getAsJsonArray("rules") : null)) {
                JsonElement value = obj.get("value");
                if (value.isJsonPrimitive()) {
                    args.add(value.getAsString());
                } else if (value.isJsonArray()) {
                    value.getAsJsonArray().forEach(v -> args.add(v.getAsString()));
                }
            }
        }
    }

    /**
     * The main artifact comes from downloads.artifact when present, and otherwise from the Maven
     * coordinate plus the optional "url". It returns null when that fails. A native for the
     * current OS is then attached if "natives" lists one.
     */
    private LibrarySpec parseLibrarySpec(JsonObject lib, String name) {
        LibrarySpec mainSpec;

        if (lib.has("downloads") && lib.getAsJsonObject("downloads").has("artifact")) {
            JsonObject artifact = lib.getAsJsonObject("downloads").getAsJsonObject("artifact");
            mainSpec = new LibrarySpec(name, artifact.get("path").getAsString(), artifact.get("url").getAsString(), false);
        } else {
            String url = lib.has("url") ? lib.get("url").getAsString() : null;
            mainSpec = LibrarySpec.fromMavenCoordinate(name, url);
        }

        if (mainSpec == null) return null;

        if (lib.has("natives")) {
            JsonObject natives = lib.getAsJsonObject("natives");
            String os = getOSName();

            if (natives.has(os)) {
                String classifierKey = natives.get(os).getAsString();
                // For example, "natives-windows-${arch}" with os.arch "amd64" becomes
                // "natives-windows-64".
                classifierKey = classifierKey.replace("${arch}", System.getProperty("os.arch").contains("64") ? "64" : "32");

                // When a classifiers map exists but lacks the key, no native is attached. The
                // coordinate-based route below is used only when there is no classifiers map at
                // all.
                if (lib.has("downloads") && lib.getAsJsonObject("downloads").has("classifiers")) {
                    JsonObject classifiers = lib.getAsJsonObject("downloads").getAsJsonObject("classifiers");
                    if (classifiers.has(classifierKey)) {
                        JsonObject nativeArtifact = classifiers.getAsJsonObject(classifierKey);
                        LibrarySpec nativeSpec = new LibrarySpec(
                                name + ":" + classifierKey,
                                nativeArtifact.get("path").getAsString(),
                                nativeArtifact.get("url").getAsString(),
                                true
                        );
                        mainSpec.setNativeLibrary(nativeSpec);
                    }
                } else {
                    String nativeName = name + ":" + classifierKey;
                    LibrarySpec nativeSpec = LibrarySpec.fromMavenCoordinate(nativeName, lib.has("url") ? lib.get("url").getAsString() : null);
                    if (nativeSpec != null) {
                        // Rebuilt with the native flag set to true, matching the classifier branch
                        // above.
                        LibrarySpec enforcedNative = new LibrarySpec(nativeSpec.getName(), nativeSpec.getPath(), nativeSpec.getUrl(), true);
                        mainSpec.setNativeLibrary(enforcedNative);
                    }
                }
            }
        }
        return mainSpec;
    }

    /**
     * The last rule whose conditions match decides the result. If no rule matches, the result is
     * disallow; a null or empty list allows. Example: [allow, disallow for os "osx"] gives false
     * on osx and true on linux.
     */
    private boolean evaluateRules(JsonArray rules) {
        if (rules == null || rules.isEmpty()) return true;

        boolean isAllowed = false;
        for (JsonElement ruleElement : rules) {
            JsonObject rule = ruleElement.getAsJsonObject();
            boolean conditionsMet = true;

            if (rule.has("os")) {
                JsonObject os = rule.getAsJsonObject("os");
                if (os.has("name") && !getOSName().equals(os.get("name").getAsString())) {
                    conditionsMet = false;
                }
                if (conditionsMet && os.has("arch")) {
                    String currentArch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
                    String ruleArch = os.get("arch").getAsString();
                    // "x64" needs "64" in os.arch and "x86" needs its absence. Any other arch
                    // value does not restrict the rule.
                    if (ruleArch.equals("x64") && !currentArch.contains("64")) {
                        conditionsMet = false;
                    } else if (ruleArch.equals("x86") && currentArch.contains("64")) {
                        conditionsMet = false;
                    }
                }
            }

            // Features are treated as off, so a rule that requires is_demo_user or
            // has_custom_resolution to be true never matches.
            if (rule.has("features")) {
                JsonObject features = rule.getAsJsonObject("features");
                if (features.has("is_demo_user") && features.get("is_demo_user").getAsBoolean()) {
                    conditionsMet = false;
                }
                if (features.has("has_custom_resolution") && features.get("has_custom_resolution").getAsBoolean()) {
                    conditionsMet = false;
                }
            }

            if (conditionsMet) isAllowed = rule.get("action").getAsString().equals("allow");
        }
        return isAllowed;
    }

    /**
     * Checks by substring, and the first match wins. "unknown" matches no rule's os name.
     */
    private String getOSName() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return "windows";
        if (os.contains("mac")) return "osx";
        if (os.contains("nix") || os.contains("nux")) return "linux";
        return "unknown";
    }

    /**
     * Not cached itself. Each of the four asset getters calls it and then caches its own field.
     */
    private JsonObject getResolvedAssetIndex() {
        List<GameVersion> chain = this.getVersionChain();
        Collections.reverse(chain);
        for (GameVersion version : chain) {
            if (version.versionJson == null && !version.loadMetadata().join()) continue;
            if (version.versionJson != null && version.versionJson.has("assetIndex")) {
                return version.versionJson.getAsJsonObject("assetIndex");
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T> T getCachedValue(String key, Supplier<T> supplier) {
        Object value = cache.get(key);
        if (value != null) return (T) value;

        synchronized (cache) {
            value = cache.get(key);
            if (value != null) return (T) value;

            T supplied = supplier.get();
            if (supplied != null) cache.put(key, supplied);
            return supplied;
        }
    }

    public String getId() { return id; }
    public String getType() { return type; }
    public String getBaseVersion() { return baseVersion; }
    public ModLoader getModLoader() { return modLoader; }
    public String getModLoaderVersion() { return modLoaderVersion; }
    public Path getVersionDir() { return versionDir; }
    public String getRemoteUrl() { return remoteUrl; }

    /**
     * Uses the same monitor as loadMetadata's block, so a reset cannot interleave with task
     * creation. The next loadMetadata rereads the file. Only this instance's cache is cleared;
     * versions whose parent is this one keep their cached values.
     */
    public synchronized void invalidateMetadata() {
        this.versionJson = null;
        this.cache.clear();
        this.metadataLoadTask = null;
    }

    public void setParent(GameVersion parent) {
        this.parent = parent;
        // Every chain-derived value depends on the parent, so the cache is dropped.
        this.cache.clear();
    }

    public GameVersion getParent() { return parent; }
    public String getReleaseTime() { return releaseTime; }
    public void setReleaseTime(String releaseTime) { this.releaseTime = releaseTime; }
}
