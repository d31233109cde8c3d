/*
 * Builds a list of player positions for one server instance by merging saved player data files
 * with live positions queried over RCON. fetchLocations runs the blocking work on the IO executor.
 * usercache.json supplies names by UUID, positions decoded from each NBT .dat file fill a map
 * keyed by UUID, and RCON results for online players then replace matching entries. The list is
 * sorted with online players first, then by name. Files are read straight from disk when the
 * backend reports a local file system and through the API otherwise, while RCON sessions are
 * shared per host and port across all service instances.
 */
package beldavex.rebase.minecraft;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import beldavex.rebase.api.RebaseAPI;
import beldavex.rebase.api.RebaseApiFactory;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.feature.ServerInfoFeature;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.util.Executors;
import beldavex.rescreen.debug.DebugManager;

public class MinecraftPlayerLocationService {

    private static final Gson GSON = new Gson();
    /**
     * Finds the "players online" phrase case-insensitively, with an optional colon, and captures
     * the rest of the response, e.g. "There are 2 of a max of 20 players online: Alex, Steve"
     * gives "Alex, Steve".
     */
    private static final Pattern RESPONSE_LIST_PATTERN = Pattern.compile("(?i)players online:?\\s*(.*)$");
    /**
     * Captures the inside of the first bracket pair, e.g. "[12.5d, 64.0d, -3.2d]" gives "12.5d,
     * 64.0d, -3.2d".
     */
    private static final Pattern RESPONSE_COORDS_PATTERN = Pattern.compile("\\[([^]]+)]");
    /**
     * Captures the first namespaced id with the minecraft: prefix, e.g. a reply ending in
     * "minecraft:the_nether" yields that id.
     */
    private static final Pattern RESPONSE_DIMENSION_PATTERN = Pattern.compile("(minecraft:[a-z0-9_:/.-]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches an int array literal of exactly four signed ints, such as "[I; 1, -2, 3, 4]",
     * capturing each int.
     */
    private static final Pattern RESPONSE_UUID_INT_ARRAY_PATTERN = Pattern.compile(
            "\\[I;\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*]");
    /**
     * Static, so every service instance talking to the same "host:port" reuses one session and its
     * connection.
     */
    private static final ConcurrentHashMap<String, RconSession> SESSIONS = new ConcurrentHashMap<>();
    private static final long IDLE_CLOSE_MS = 0L;

    private final Instance instance;
    private final RebaseAPI api;

    /**
     * The API object from the factory handles every non-local file read and directory listing in
     * this class.
     */
    public MinecraftPlayerLocationService(Instance instance) {
        this.instance = instance;
        this.api = RebaseApiFactory.get(instance);
    }

    /**
     * The fetch blocks on API futures and socket I/O, so the whole of it runs on the IO executor
     * instead of the caller's thread.
     */
    public CompletableFuture<List<MinecraftPlayerLocation>> fetchLocations() {
        return CompletableFuture.supplyAsync(this::fetchLocationsSync, Executors.IO);
    }

    /**
     * Names are lower-cased as keys so names from the RCON list match regardless of case; if two
     * UUIDs share a name, the one iterated last wins.
     */
    private List<MinecraftPlayerLocation> fetchLocationsSync() {
        Map<UUID, String> namesByUuid = loadUserCache();
        Map<String, UUID> uuidsByName = new HashMap<>();
        for (Map.Entry<UUID, String> entry : namesByUuid.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isBlank()) continue;
            uuidsByName.put(entry.getValue().toLowerCase(Locale.ROOT), entry.getKey());
        }

        // Keyed by UUID so each player appears once, with a later put replacing an earlier one for
        // the same player.
        Map<UUID, MinecraftPlayerLocation> byUuid = new LinkedHashMap<>();

        for (MinecraftPlayerLocation location : loadOfflineLocations(namesByUuid)) {
            if (location.uuid() == null) continue;
            byUuid.put(location.uuid(), location);
        }

        // Live overlay (RCON): only include players who are currently online.
        List<MinecraftPlayerLocation> rconLocations = loadRconLocations(uuidsByName);
        for (MinecraftPlayerLocation location : rconLocations) {
            if (location.uuid() == null) continue;
            byUuid.put(location.uuid(), location); // prefer live location
        }

        List<MinecraftPlayerLocation> result = new ArrayList<>(byUuid.values());
        // Booleans sort false before true, so reversing puts online players first; ties sort
        // case-insensitively by name, with a null name sorting as "". Example: offline "bob",
        // online "Zed", online "amy" sort as amy, Zed, bob.
        result.sort(Comparator.comparing(MinecraftPlayerLocation::online).reversed()
                .thenComparing(p -> p.name() != null ? p.name() : "", String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Resolves the world root from the instance path and server properties, then turns each player
     * .dat file into an offline entry. Files whose name is not a UUID, or whose bytes yield no
     * usable Pos, are skipped, and the UUID string stands in as the name when the cache has none.
     */
    private List<MinecraftPlayerLocation> loadOfflineLocations(Map<UUID, String> namesByUuid) {
        List<MinecraftPlayerLocation> result = new ArrayList<>();
        Path worldRoot = MinecraftWorldPaths.worldRoot(Path.of(instance.getPath()), instance.getServerProperties());
        List<Path> files = listPlayerDataFiles(MinecraftWorldPaths.playerDataDirs(worldRoot));
        for (Path file : files) {
            UUID uuid = uuidFromPath(file);
            if (uuid == null) continue;
            byte[] bytes = readFileBytes(file);
            ParsedPosition parsed = parsePositionFromDat(bytes);
            if (parsed == null) continue;
            String name = namesByUuid.get(uuid);
            if (name == null || name.isBlank()) {
                name = uuid.toString();
            }
            result.add(new MinecraftPlayerLocation(
                    uuid,
                    name,
                    parsed.x(),
                    parsed.y(),
                    parsed.z(),
                    parsed.dimension(),
                    false));
        }
        return result;
    }

    /**
     * Returns the .dat files of the first directory that yields any; later directories are tried
     * only while the list is still empty. Listing errors are ignored, so an unreadable directory
     * just moves on to the next one.
     */
    private List<Path> listPlayerDataFiles(List<Path> playerDataDirs) {
        List<Path> files = new ArrayList<>();
        for (Path playerDataDir : playerDataDirs) {
            // Evaluated for each directory, choosing a direct disk listing when the file system is
            // local and an API listing otherwise.
            if (isLocalBackend()) {
                try (Stream<Path> stream = Files.list(playerDataDir)) {
                    stream.filter(path -> path.getFileName() != null && path.getFileName().toString().endsWith(".dat"))
                            .forEach(files::add);
                } catch (Exception ignored) {
                }
                if (!files.isEmpty()) return files;
                continue;
            }
            try {
                // Blocks on the API future; entries that are null, directories, or lack a file
                // name are dropped before the .dat check.
                List<RebaseAPI.FileEntry> entries = api.listDirectory(playerDataDir).join();
                if (entries == null) continue;
                for (RebaseAPI.FileEntry entry : entries) {
                    if (entry == null || entry.isDirectory || entry.path == null || entry.path.getFileName() == null) continue;
                    if (!entry.path.getFileName().toString().endsWith(".dat")) continue;
                    files.add(entry.path);
                }
                if (!files.isEmpty()) return files;
            } catch (Exception ignored) {
            }
        }
        return files;
    }

    /**
     * Reads usercache.json from the instance root, from disk only when the backend is local and
     * the file exists there, otherwise through the API. Any read or parse failure leaves the map
     * empty or partly filled rather than throwing.
     */
    private Map<UUID, String> loadUserCache() {
        Map<UUID, String> map = new HashMap<>();
        Path cachePath = Path.of(instance.getPath(), "usercache.json");
        String json = null;
        try {
            if (isLocalBackend() && Files.exists(cachePath)) {
                json = Files.readString(cachePath);
            } else {
                json = api.readFile(cachePath).join();
            }
        } catch (Exception ignored) {
        }
        if (json == null || json.isBlank()) return map;
        try {
            // Gson fills the private name and uuid fields by reflection, so those field names must
            // match the JSON keys.
            UserCacheEntry[] entries = GSON.fromJson(json, UserCacheEntry[].class);
            if (entries == null) return map;
            for (UserCacheEntry entry : entries) {
                if (entry == null || entry.uuid == null || entry.name == null || entry.name.isBlank()) continue;
                try {
                    // A malformed UUID string drops only that entry, not the rest of the cache.
                    map.put(UUID.fromString(entry.uuid), entry.name);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return map;
    }

    /**
     * Needs server properties, enable-rcon set to true, a non-blank rcon.password and a host;
     * otherwise it returns an empty list. The port falls back to 25575 when missing or not
     * numeric. After one list command it sends Pos and Dimension queries for each online player,
     * plus a UUID query when the cache has no match.
     */
    private List<MinecraftPlayerLocation> loadRconLocations(Map<String, UUID> uuidsByName) {
        Properties properties = instance.getServerProperties();
        if (properties == null) return List.of();
        boolean rconEnabled = Boolean.parseBoolean(properties.getProperty("enable-rcon", "false"));
        if (!rconEnabled) return List.of();
        String password = properties.getProperty("rcon.password", "");
        if (password.isBlank()) return List.of();
        int port = parseInt(properties.getProperty("rcon.port", "25575"), 25575);
        String host = resolveRconHost(properties);
        if (host == null || host.isBlank()) return List.of();

        List<MinecraftPlayerLocation> result = new ArrayList<>();
        try {
            // The session outlives this call, keeping its connection, authentication and backoff
            // state for later fetches.
            RconSession session = SESSIONS.computeIfAbsent(host + ":" + port, key -> new RconSession(host, port));
            String listResponse = session.execute(password, 1750, "list", true);
            LinkedHashSet<String> onlineNames = parseOnlineNames(listResponse);
            for (String name : onlineNames) {
                try {
                    // Once a command fails the session backs off, so the remaining players are
                    // skipped until that window ends.
                    if (!session.isStable()) continue;
                    String posResponse = session.execute(password, 1750, "data get entity " + name + " Pos", true);
                    // The overworld default becomes the fallback when the Dimension reply carries
                    // no recognisable id.
                    ParsedPosition pos = parsePositionFromResponse(posResponse, "minecraft:overworld");
                    if (pos != null) {
                        String dimensionResponse = session.execute(password, 1750, "data get entity " + name + " Dimension", true);
                        String dimension = parseDimensionResponse(dimensionResponse, pos.dimension());

                        UUID uuid = uuidsByName.get(name.toLowerCase(Locale.ROOT));
                        if (uuid == null) {
                            String uuidResponse = session.execute(password, 1750, "data get entity " + name + " UUID", true);
                            uuid = parseUuidResponse(uuidResponse);
                            if (uuid != null) {
                                // Written into the caller's map so a repeated name in this same
                                // pass reuses the resolved UUID.
                                uuidsByName.put(name.toLowerCase(Locale.ROOT), uuid);
                            }
                        }
                        // Players whose UUID cannot be resolved are dropped, because the merge in
                        // fetchLocationsSync is keyed by UUID.
                        if (uuid == null) continue;
                        result.add(new MinecraftPlayerLocation(
                                uuid,
                                name,
                                pos.x(),
                                pos.y(),
                                pos.z(),
                                dimension,
                                true));
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    private String resolveRconHost(Properties properties) {
        String host = properties.getProperty("server-ip", "");
        if (host != null && !host.isBlank()) return host;
        try {
            if (instance.getBackend() == null) return "127.0.0.1";
            var feature = instance.getBackend().getFeature(ServerInfoFeature.class);
            if (feature.isEmpty()) return "127.0.0.1";
            ServerInfoFeature.ServerConnectionInfo info = feature.get().getConnectionInfo().join();
            if (info == null || info.hostIp() == null || info.hostIp().isBlank() || "Unknown".equalsIgnoreCase(info.hostIp())) {
                return "127.0.0.1";
            }
            return info.hostIp();
        } catch (Exception ignored) {
            return "127.0.0.1";
        }
    }

    /**
     * When the phrase is absent, the whole response is split as a comma list. The set drops
     * duplicate names but keeps first-seen order, e.g. "players online: A, B, A" gives A, B.
     */
    private LinkedHashSet<String> parseOnlineNames(String response) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        if (response == null || response.isBlank()) return names;
        Matcher matcher = RESPONSE_LIST_PATTERN.matcher(response);
        String raw = matcher.find() ? matcher.group(1) : response;
        if (raw == null || raw.isBlank()) return names;
        for (String token : raw.split(",")) {
            String name = token.trim();
            if (!name.isBlank()) names.add(name);
        }
        return names;
    }

    /**
     * Needs at least three comma parts in the first bracket pair. x and z must parse, while y may
     * stay NaN. Example: "[12.5d, 64.0d, -3.2d]" gives (12.5, 64.0, -3.2) with the given default
     * dimension.
     */
    private ParsedPosition parsePositionFromResponse(String response, String defaultDimension) {
        if (response == null || response.isBlank()) return null;
        Matcher matcher = RESPONSE_COORDS_PATTERN.matcher(response);
        if (!matcher.find()) return null;
        String[] parts = matcher.group(1).split(",");
        if (parts.length < 3) return null;
        double x = parseDouble(parts[0], Double.NaN);
        double y = parseDouble(parts[1], Double.NaN);
        double z = parseDouble(parts[2], Double.NaN);
        if (Double.isNaN(x) || Double.isNaN(z)) return null;
        return new ParsedPosition(x, y, z, defaultDimension);
    }

    /**
     * A matched id is lower-cased; with no match or a null reply it returns the fallback, or the
     * overworld when the fallback is null too.
     */
    private String parseDimensionResponse(String response, String fallback) {
        if (response == null) return fallback != null ? fallback : "minecraft:overworld";
        Matcher matcher = RESPONSE_DIMENSION_PATTERN.matcher(response);
        if (matcher.find()) {
            return matcher.group(1).toLowerCase(Locale.ROOT);
        }
        return fallback != null ? fallback : "minecraft:overworld";
    }

    /**
     * Rebuilds a UUID from the four-int array form of the entity UUID reply.
     */
    private UUID parseUuidResponse(String response) {
        if (response == null || response.isBlank()) return null;
        Matcher matcher = RESPONSE_UUID_INT_ARRAY_PATTERN.matcher(response);
        if (!matcher.find()) return null;

        // The UUID comes as four signed 32-bit ints, most significant first.
        long a = parseLong(matcher.group(1), 0) & 0xFFFFFFFFL;
        long b = parseLong(matcher.group(2), 0) & 0xFFFFFFFFL;
        long c = parseLong(matcher.group(3), 0) & 0xFFFFFFFFL;
        long d = parseLong(matcher.group(4), 0) & 0xFFFFFFFFL;

        long most = (a << 32) | b;
        long least = (c << 32) | d;
        return new UUID(most, least);
    }

    /**
     * Strips the four-character ".dat" suffix and parses the rest as a UUID; any other file name
     * yields null.
     */
    private UUID uuidFromPath(Path path) {
        if (path == null || path.getFileName() == null) return null;
        String fileName = path.getFileName().toString();
        if (!fileName.endsWith(".dat")) return null;
        String raw = fileName.substring(0, fileName.length() - 4);
        try {
            return UUID.fromString(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The root tag must be a compound whose Pos is a list of at least three values, either numbers
     * or numeric strings. x and z must be numeric, and Dimension goes through resolveDimension.
     * Any read or decode error returns null.
     */
    private ParsedPosition parsePositionFromDat(byte[] raw) {
        if (raw == null || raw.length == 0) return null;
        try (DataInputStream dis = openNbtStream(raw)) {
            NbtTag root = NbtReader.read(dis);
            if (root == null || !(root.value() instanceof Map<?, ?> map)) return null;
            List<?> pos = asList(map.get("Pos"));
            if (pos == null || pos.size() < 3) return null;
            double x = toDouble(pos.getFirst());
            double y = toDouble(pos.get(1));
            double z = toDouble(pos.get(2));
            if (Double.isNaN(x) || Double.isNaN(z)) return null;
            String dimension = resolveDimension(map.get("Dimension"));
            return new ParsedPosition(x, y, z, dimension);
        } catch (Exception ignored) {
            return null;
        }
    }

    // Tries GZIP first, then zlib, then falls back to uncompressed data.
    private DataInputStream openNbtStream(byte[] raw) {
        // The GZIP constructor reads and checks the header at once, so data that is not gzip
        // throws here and moves on to the next option.
        try {
            return new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(raw)));
        } catch (Exception ignored) {
            try {
                return new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(raw)));
            } catch (Exception ignored2) {
                return new DataInputStream(new ByteArrayInputStream(raw));
            }
        }
    }

    private List<?> asList(Object value) {
        return (value instanceof List<?>) ? (List<?>) value : null;
    }

    /**
     * String ids are lower-cased as they stand. Numeric ids map -1 to the nether and 1 to the end,
     * and every other number, blank string or missing value maps to the overworld.
     */
    private String resolveDimension(Object rawValue) {
        if (rawValue instanceof String value && !value.isBlank()) {
            return value.toLowerCase(Locale.ROOT);
        }
        if (rawValue instanceof Number number) {
            int dimensionId = number.intValue();
            if (dimensionId == -1) return "minecraft:the_nether";
            if (dimensionId == 1) return "minecraft:the_end";
        }
        return "minecraft:overworld";
    }

    /**
     * Returns null when the file is missing or unreadable. Through the API the content arrives as
     * text and is converted back to bytes by decodeBinary.
     */
    private byte[] readFileBytes(Path path) {
        if (path == null) return null;
        if (isLocalBackend()) {
            try {
                if (!Files.exists(path)) return null;
                return Files.readAllBytes(path);
            } catch (Exception ignored) {
                return null;
            }
        }
        try {
            String content = api.readFile(path).join();
            return decodeBinary(content);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A missing instance, a missing backend, or a file system without "type" metadata all count as
     * local.
     */
    private boolean isLocalBackend() {
        ServerBackend backend = instance != null ? instance.getBackend() : null;
        String type = backend != null ? backend.getFileSystem().getMetadata("type") : null;
        return type == null || "LOCAL".equalsIgnoreCase(type);
    }

    /**
     * Tries Base64 on the trimmed text first. If that fails, ISO-8859-1 maps each char from 0 to
     * 255 to one byte, giving the raw bytes back.
     */
    private byte[] decodeBinary(String content) {
        if (content == null) return null;
        String trimmed = content.trim();
        try {
            return Base64.getDecoder().decode(trimmed);
        } catch (Exception ignored) {
            return trimmed.getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Returns the fallback for null or non-numeric input instead of throwing.
     */
    private int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Strips one trailing d or f type suffix, so " -3.2d" becomes -3.2; null or unparseable text
     * returns the fallback.
     */
    private double parseDouble(String value, double fallback) {
        if (value == null) return fallback;
        String cleaned = value.trim().toLowerCase(Locale.ROOT);
        if (cleaned.endsWith("d") || cleaned.endsWith("f")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1);
        }
        try {
            return Double.parseDouble(cleaned);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Anything other than a number or numeric string becomes NaN, which the callers treat as
     * unusable for x and z.
     */
    private double toDouble(Object value) {
        if (value instanceof Number number) return number.doubleValue();
        if (value instanceof String text) return parseDouble(text, Double.NaN);
        return Double.NaN;
    }

    private record ParsedPosition(double x, double y, double z, String dimension) {}

    /**
     * Shaped to match the usercache.json objects that Gson fills in.
     */
    private static final class UserCacheEntry {
        private String name;
        private String uuid;
    }

    /**
     * Every entry point is synchronized, so concurrent fetches sharing a session take turns on one
     * connection. The client is created lazily and the authenticated password remembered, so
     * re-authentication happens only after a reconnect or a password change.
     */
    private static final class RconSession {
        private final String host;
        private final int port;
        private RconClient client;
        private String authedPassword;
        private long lastUsed;
        private int consecutiveFailures;
        /**
         * Time in ms before which the session counts as backing off; it starts at 0, so a new
         * session is stable.
         */
        private long stableUntil;

        private RconSession(String host, int port) {
            this.host = host;
            this.port = port;
            this.lastUsed = System.currentTimeMillis();
        }

        synchronized void closeIfIdle(long maxIdleMs) {
            if (client == null) return;
            long now = System.currentTimeMillis();
            if (now - lastUsed < maxIdleMs) return;
            closeNow();
        }

        /**
         * False while a backoff window from a failed command is still running.
         */
        synchronized boolean isStable() {
            return System.currentTimeMillis() >= stableUntil;
        }

        synchronized String execute(String password, int timeoutMs, String command) throws Exception {
            return execute(password, timeoutMs, command, true);
        }

        /**
         * Refuses to reconnect during backoff; since a failure always closes the client, this
         * blocks every command in that window. Connect and authentication errors are thrown from
         * ensureConnected before the try, so they neither raise the failure count nor start a
         * backoff.
         */
        synchronized String execute(String password, int timeoutMs, String command, boolean allowMultiPacket) throws Exception {
            long now = System.currentTimeMillis();
            if (now < stableUntil && client == null) {
                throw new IllegalStateException("RCON backoff");
            }
            lastUsed = System.currentTimeMillis();
            ensureConnected(password, timeoutMs);
            try {
                String out = client.execute(command, allowMultiPacket);
                lastUsed = System.currentTimeMillis();
                // Any success clears the failure streak, so the next failure backs off from the
                // shortest delay again.
                consecutiveFailures = 0;
                return out;
            } catch (Exception e) {
                // Back off longer with each consecutive failure, capped at 2.5 seconds.
                consecutiveFailures++;
                // Example: the third failure in a row waits 750 ms, and from the tenth onward the
                // delay stays at 2500 ms.
                long backoff = Math.min(2500, 250L * consecutiveFailures);
                stableUntil = System.currentTimeMillis() + backoff;
                DebugManager.getInstance().log(
                        "MinecraftPlayerLocationService",
                        "RCON command failed: " + command + " -> " + e.getClass().getSimpleName() + ": " + e.getMessage());
                // Dropping the client forces a fresh connection and authentication on the next
                // command after backoff, and it makes execute refuse until the backoff ends.
                closeNow();
                throw e;
            }
        }

        /**
         * A new client starts unauthenticated. A failed authentication closes the connection
         * before throwing, so no half-open client is left behind.
         */
        private void ensureConnected(String password, int timeoutMs) throws Exception {
            if (client == null) {
                client = new RconClient(host, port, timeoutMs);
                authedPassword = null;
            }
            if (authedPassword == null || !authedPassword.equals(password)) {
                if (!client.authenticate(password)) {
                    closeNow();
                    throw new IllegalStateException("RCON auth failed");
                }
                authedPassword = password;
            }
        }

        /**
         * The finally block clears both fields even when close throws, so the session never keeps
         * a client it tried to close.
         */
        private void closeNow() {
            if (client == null) return;
            try {
                client.close();
            } catch (Exception ignored) {
            } finally {
                client = null;
                authedPassword = null;
            }
        }
    }

    /**
     * One named tag: the name and its decoded Java value (boxed number, String, array, List or
     * Map).
     */
    private record NbtTag(String name, Object value) {}

    /**
     * Reads the binary NBT form recursively in big-endian order. Types 1 to 12 map to byte, short,
     * int, long, float, double, byte[], String, List, Map, int[] and long[], and any other type
     * yields null.
     */
    private static final class NbtReader {
        /**
         * A type of 0 is an end tag, meaning there is no root tag, so it returns null.
         */
        private static NbtTag read(DataInputStream dis) throws IOException {
            byte type = dis.readByte();
            if (type == 0) return null;
            String name = dis.readUTF();
            Object value = readPayload(dis, type);
            return new NbtTag(name, value);
        }

        private static Object readPayload(DataInputStream dis, byte type) throws IOException {
            return switch (type) {
                case 1 -> dis.readByte();
                case 2 -> dis.readShort();
                case 3 -> dis.readInt();
                case 4 -> dis.readLong();
                case 5 -> dis.readFloat();
                case 6 -> dis.readDouble();
                case 7 -> {
                    int len = dis.readInt();
                    yield readArrayBytes(dis, len);
                }
                case 8 -> dis.readUTF();
                case 9 -> {
                    byte childType = dis.readByte();
                    int len = dis.readInt();
                    // An empty list may declare any element type, 0 included; a non-empty one must
                    // use types 1 to 12.
                    if (len > 0 && (childType < 1 || childType > 12)) {
                        throw new IOException("Invalid NBT list element type: " + childType);
                    }
                    List<Object> values = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        values.add(readPayload(dis, childType));
                    }
                    yield values;
                }
                case 10 -> {
                    // A compound is a run of named tags ended by a 0 type byte, kept in file
                    // order.
                    Map<String, Object> map = new LinkedHashMap<>();
                    while (true) {
                        byte childType = dis.readByte();
                        if (childType == 0) break;
                        String childName = dis.readUTF();
                        map.put(childName, readPayload(dis, childType));
                    }
                    yield map;
                }
                case 11 -> {
                    int len = dis.readInt();
                    // Multiplying as long stops large counts overflowing int, e.g. len 4 needs 16
                    // bytes; ByteBuffer's default big-endian order matches DataInputStream.
                    byte[] raw = readArrayBytes(dis, len * 4L);
                    int[] out = new int[len];
                    ByteBuffer.wrap(raw).asIntBuffer().get(out);
                    yield out;
                }
                case 12 -> {
                    int len = dis.readInt();
                    byte[] raw = readArrayBytes(dis, len * 8L);
                    long[] out = new long[len];
                    ByteBuffer.wrap(raw).asLongBuffer().get(out);
                    yield out;
                }
                default -> null;
            };
        }

        // Reads the given number of bytes, growing only as data actually arrives.
        private static byte[] readArrayBytes(DataInputStream dis, long count) throws IOException {
            // Rejects negative counts and counts too large for one Java array. readNBytes returns
            // fewer bytes at end of stream, which then becomes an EOFException.
            if (count < 0 || count > Integer.MAX_VALUE - 8) {
                throw new IOException("Invalid NBT array length: " + count);
            }
            byte[] out = dis.readNBytes((int) count);
            if (out.length != count) throw new EOFException();
            return out;
        }
    }
}
