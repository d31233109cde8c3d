/*
 * Reads asset bytes from a root directory, first as a plain file under the root and otherwise
 * through a hash index. readAsset normalizes the path and tries the direct file; on a miss it asks
 * loadObjectHashes for the path's hash and reads objects/<first two hash chars>/<hash>. The hash
 * map is built lazily, once, with double-checked locking on a volatile field. It comes from the
 * index name given to the constructor, or else from the one detectLatestIndexName picks under
 * indexes. The revision is always zero.
 */
package beldavex.rescreen.platform.lwjgl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import beldavex.rescreen.util.SimpleJsonParser;

/**
 * Index/objects asset source.
 * <p>
 * This implementation resolves assets directly from a directory and falls back
 * to the {@code indexes} + {@code objects} layout below that directory, looking
 * up each asset's hash in an index file.
 */
public class IndexedMinecraftAssetSource implements MinecraftAssetSource {
    /**
     * Directory that holds both directly stored assets and the indexes and objects folders.
     */
    private final Path root;
    /**
     * Index file name with a .json suffix ensured, or null when none was given, in which case the
     * newest index is detected.
     */
    private final String explicitIndexName;
    /**
     * Null until the first index lookup; volatile so the unlocked read in loadObjectHashes sees a
     * fully built map published by another thread.
     */
    private volatile Map<String, String> objectHashes;

    public IndexedMinecraftAssetSource(Path root) {
        this(root, null);
    }

    public IndexedMinecraftAssetSource(Path root, String indexName) {
        this.root = Objects.requireNonNull(root, "root");
        this.explicitIndexName = normalizeIndexName(indexName);
    }

    @Override
    public byte[] readAsset(String assetPath) throws IOException {
        // Normalizing first means "/assets/x/y.png", "assets\x\y.png" and "x/y.png" all become the
        // key "x/y.png", matching how index keys are stored.
        String normalized = normalizeAssetPath(assetPath);
        // Keys use forward slashes, so they are turned into the platform separator before
        // resolving.
        Path direct = root.resolve(normalized.replace('/', File.separatorChar));
        if (Files.isRegularFile(direct)) {
            return Files.readAllBytes(direct);
        }

        // A direct file always wins over the index, and the index is loaded only on the first
        // miss.
        String hash = loadObjectHashes().get(normalized);
        // A hash under two characters cannot form the bucket folder, so it is reported like a
        // missing entry.
        if (hash == null || hash.length() < 2) {
            throw new FileNotFoundException(normalized);
        }

        // Example: hash "abcdef" resolves to root/objects/ab/abcdef.
        Path objectPath = root.resolve("objects").resolve(hash.substring(0, 2)).resolve(hash);
        if (!Files.isRegularFile(objectPath)) {
            throw new FileNotFoundException(objectPath.toString());
        }
        return Files.readAllBytes(objectPath);
    }

    @Override
    public long getRevision() {
        return 0L;
    }

    private Map<String, String> loadObjectHashes() throws IOException {
        // Reading the volatile field once into a local keeps the fast path to a single read.
        Map<String, String> current = objectHashes;
        if (current != null) {
            return current;
        }

        synchronized (this) {
            // Rechecked under the lock because another thread may have finished loading while this
            // one waited.
            if (objectHashes != null) {
                return objectHashes;
            }

            // An explicit name always takes precedence over detection.
            String indexName = explicitIndexName != null ? explicitIndexName : detectLatestIndexName();
            // With no usable index an empty map is cached, so later misses fail with
            // FileNotFoundException without rescanning; the same happens when the named file is
            // absent.
            if (indexName == null) {
                objectHashes = Map.of();
                return objectHashes;
            }

            Path indexPath = root.resolve("indexes").resolve(indexName);
            if (!Files.isRegularFile(indexPath)) {
                objectHashes = Map.of();
                return objectHashes;
            }

            // A failure reading the file propagates and leaves objectHashes null, so a later
            // lookup tries again.
            String json = Files.readString(indexPath, StandardCharsets.UTF_8);
            Map<String, Object> parsed = new SimpleJsonParser(json).parse();
            // A missing or non-map "objects" entry yields an empty map through asMap.
            Map<String, Object> objects = asMap(parsed.get("objects"));
            Map<String, String> hashes = new HashMap<>(objects.size());

            for (Map.Entry<String, Object> entry : objects.entrySet()) {
                Map<String, Object> data = asMap(entry.getValue());
                Object hash = data.get("hash");
                // Entries without a non-blank string hash are dropped, and keys get the same
                // normalization as lookups.
                if (hash instanceof String value && !value.isBlank()) {
                    hashes.put(normalizeAssetPath(entry.getKey()), value);
                }
            }

            // The unmodifiable copy is what gets published through the volatile field.
            objectHashes = Map.copyOf(hashes);
            return objectHashes;
        }
    }

    /**
     * Picks the highest number among all-digit names, else the most recently modified .json file.
     */
    private String detectLatestIndexName() throws IOException {
        Path indexesDir = root.resolve("indexes");
        if (!Files.isDirectory(indexesDir)) {
            return null;
        }

        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> stream = Files.list(indexesDir)) {
            List<Path> files = stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .toList();

            if (files.isEmpty()) {
                return null;
            }

            List<Path> numeric = new ArrayList<>();
            for (Path file : files) {
                String name = stripJson(file.getFileName().toString());
                // Example: "17.json" and "3.json" count as numeric, while "1.20.json" does not
                // because of its dots.
                if (name.chars().allMatch(Character::isDigit)) {
                    numeric.add(file);
                }
            }

            if (!numeric.isEmpty()) {
                // Names are compared as integers, so 17 beats 3 even though "3" sorts after "17"
                // as text.
                return numeric.stream()
                        .max(Comparator.comparingInt(path -> Integer.parseInt(stripJson(path.getFileName().toString()))))
                        .map(path -> path.getFileName().toString())
                        .orElse(null);
            }

            // With no numeric names, modification time decides among all .json files.
            return files.stream()
                    .max(Comparator.comparingLong(this::lastModified))
                    .map(path -> path.getFileName().toString())
                    .orElse(null);
        }
    }

    private long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
            // An unreadable time sorts lowest, so that file is chosen only if every file's time
            // fails.
            return Long.MIN_VALUE;
        }
    }

    /**
     * Null or blank means no explicit index; "17" becomes "17.json", while "17.JSON" is kept as it
     * is because the suffix check ignores case.
     */
    private String normalizeIndexName(String indexName) {
        if (indexName == null || indexName.isBlank()) {
            return null;
        }
        return indexName.toLowerCase(Locale.ROOT).endsWith(".json")
                ? indexName
                : indexName + ".json";
    }

    private String stripJson(String fileName) {
        // Removes the five-character suffix in any letter case, e.g. "17.JSON" becomes "17".
        return fileName.toLowerCase(Locale.ROOT).endsWith(".json")
                ? fileName.substring(0, fileName.length() - 5)
                : fileName;
    }

    private String normalizeAssetPath(String assetPath) {
        // Null counts as empty; backslashes become slashes, outer whitespace is trimmed, every
        // leading slash is removed, then one "assets/" prefix is dropped.
        String normalized = assetPath == null ? "" : assetPath.replace('\\', '/').trim();
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        if (normalized.startsWith("assets/")) {
            normalized = normalized.substring("assets/".length());
        }
        return normalized;
    }

    private Map<String, Object> asMap(Object value) {
        // Any map is copied with keys made into strings by String.valueOf and null keys skipped;
        // anything else, null included, gives an empty map so callers need no null checks.
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> converted = new HashMap<>(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() != null) {
                    converted.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            return converted;
        }
        return Map.of();
    }
}
