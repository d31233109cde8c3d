// Part of the Minecraft server stand-in (see Main): the server's players, as the real PlayerList keeps them: who is
// online (no game client can connect to a stand-in, so players join and leave through its own join and leave
// console commands), the operators (ops.json), the banned players (banned-players.json), the names it has seen
// (usercache.json) and where each player was when it left (<level-name>/playerdata/<uuid>.dat, gzip NBT with Pos,
// Dimension and UUID), where it is when it joins again. Players are identified by their offline-mode UUID, as no profile service is reached.
// Every change is told to `events` (a notification name of the management protocol and its parameter).
package stubs.minecraft;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class PlayerList {
    /** A player's name and UUID, as the real server's game profile. */
    static class Profile {
        final String name;
        final UUID uuid;

        Profile(String name, UUID uuid) {
            this.name = name;
            this.uuid = uuid;
        }

        /** The player as the management protocol shows it. */
        Map<String, Object> toJson() {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", uuid.toString());
            json.put("name", name);
            return json;
        }
    }

    static final class Player extends Profile {
        double x;
        double y;
        double z;
        String dimension = "minecraft:overworld";

        Player(Profile profile) {
            super(profile.name, profile.uuid);
            moveTo(SPAWN);
        }

        void moveTo(double[] position) {
            x = position[0];
            y = position[1];
            z = position[2];
        }
    }

    private static final String BANNED = "You are banned from this server.";
    /**
     * The spawn is fixed in this stub, whereas the real server takes it from the level's saved
     * data.
     */
    private static final double[] SPAWN = {0.5, 64.0, 0.5};

    final int maxPlayers;
    final int opLevel;
    /** Told every change: (notification name, parameter). */
    BiConsumer<String, Object> events = (event, parameter) -> { };
    private final Path dir;
    private final Path playerData;
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final List<Map<String, Object>> ops;
    private final List<Map<String, Object>> bans;
    private final List<Map<String, Object>> userCache;
    private int nextEntityId = 1;

    PlayerList(Path dir, ServerProperties properties) throws IOException {
        this.dir = dir;
        maxPlayers = properties.getInt("max-players", 20);
        opLevel = properties.getInt("op-permission-level", 4);
        playerData = dir.resolve(properties.get("level-name")).resolve("playerdata");
        ops = load("ops.json");
        bans = load("banned-players.json");
        userCache = load("usercache.json");
        save("ops.json", ops);
        save("banned-players.json", bans);
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The UUID as NBT keeps it: four ints, most significant first. */
    static int[] uuidInts(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    List<Player> online() {
        return new ArrayList<>(online.values());
    }

    Player find(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    Player find(UUID uuid) {
        for (Player player : online.values()) if (player.uuid.equals(uuid)) return player;
        return null;
    }

    /**
     * The player with this UUID (when given) or else this name, as the server knows it: online, in the user cache or
     * in the operator or ban list; a name it does not know gets its offline UUID. Null when neither is given.
     */
    Profile profile(String id, String name) {
        UUID uuid = null;
        try {
            if (id != null) uuid = UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (Player player : online.values()) if (matches(player.uuid, player.name, uuid, name)) return player;
        for (List<Map<String, Object>> list : Arrays.asList(userCache, ops, bans)) {
            for (Map<String, Object> entry : list) {
                Profile known = new Profile(String.valueOf(entry.get("name")), UUID.fromString(String.valueOf(entry.get("uuid"))));
                if (matches(known.uuid, known.name, uuid, name)) return known;
            }
        }
        return uuid == null && name != null ? new Profile(name, offlineUuid(name)) : null;
    }

    private static boolean matches(UUID knownUuid, String knownName, UUID uuid, String name) {
        return uuid != null ? uuid.equals(knownUuid) : name != null && name.equalsIgnoreCase(knownName);
    }

    /** A player joins at the place given, else where its playerdata puts it, else at the world spawn; banned ones and a full server are refused. */
    void join(String name, double[] at) {
        Profile profile = profile(null, name);
        // The address is made up, on loopback with a random port, because no client connects. The
        // real server logs the client's own address.
        String address = "/127.0.0.1:" + ThreadLocalRandom.current().nextInt(49152, 65536);
        ServerLog.log("User Authenticator #" + nextEntityId, "INFO", "UUID of player " + profile.name + " is " + profile.uuid);
        // Only a ban or the player limit refuses a join here. The white-list, IP bans and an
        // operator's bypassesPlayerLimit are not looked at, unlike the real server.
        String refusal = banEntry(profile.uuid) != null ? BANNED : online.size() >= maxPlayers ? "The server is full!" : null;
        if (refusal != null) {
            ServerLog.info("Disconnecting " + profile.name + " (" + address + "): " + refusal);
            return;
        }
        Player player = new Player(profile);
        if (at != null) player.moveTo(at);
        else loadPlayerData(player);
        online.put(player.name.toLowerCase(Locale.ROOT), player);
        remember(player);
        ServerLog.info(player.name + "[" + address + "] logged in with entity id " + nextEntityId++ + " at ("
                + player.x + ", " + player.y + ", " + player.z + ")");
        ServerLog.info(player.name + " joined the game");
        events.accept("players/joined", player.toJson());
    }

    void disconnect(Player player, String reason) {
        online.remove(player.name.toLowerCase(Locale.ROOT));
        ServerLog.info(player.name + " lost connection: " + reason);
        ServerLog.info(player.name + " left the game");
        savePlayerData(player);
        events.accept("players/left", player.toJson());
    }

    // --- Operators ---

    /** Makes the player an operator at the server's op-permission-level; false when it already is one. */
    boolean op(Profile profile) {
        return op(profile, opLevel, false);
    }

    boolean op(Profile profile, int level, boolean bypassesPlayerLimit) {
        if (opEntry(profile.uuid) != null) return false;
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("uuid", profile.uuid.toString());
        entry.put("name", profile.name);
        entry.put("level", level);
        entry.put("bypassesPlayerLimit", bypassesPlayerLimit);
        ops.add(entry);
        save("ops.json", ops);
        events.accept("operators/added", operator(entry));
        return true;
    }

    /** Takes the player's operator rights away; false when it was none. */
    boolean deop(Profile profile) {
        Map<String, Object> entry = opEntry(profile.uuid);
        if (entry == null) return false;
        ops.remove(entry);
        save("ops.json", ops);
        events.accept("operators/removed", operator(entry));
        return true;
    }

    /** The operators as the management protocol shows them. */
    List<Object> operators() {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> entry : ops) list.add(operator(entry));
        return list;
    }

    private static Map<String, Object> operator(Map<String, Object> entry) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("player", player(entry));
        json.put("permissionLevel", entry.get("level"));
        json.put("bypassesPlayerLimit", entry.get("bypassesPlayerLimit"));
        return json;
    }

    private Map<String, Object> opEntry(UUID uuid) {
        return entry(ops, uuid);
    }

    // --- Bans ---

    /** Bans the player (and disconnects it when online); false when it already is banned. {@code expires} null: for ever. */
    boolean ban(Profile profile, String reason, String source, String expires) {
        if (banEntry(profile.uuid) != null) return false;
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("uuid", profile.uuid.toString());
        entry.put("name", profile.name);
        entry.put("created", date(new Date()));
        entry.put("source", source);
        entry.put("expires", expires != null ? expires : "forever");
        entry.put("reason", reason != null ? reason : "Banned by an operator.");
        bans.add(entry);
        save("banned-players.json", bans);
        events.accept("bans/added", ban(entry));
        Player player = find(profile.uuid);
        if (player != null) disconnect(player, BANNED);
        return true;
    }

    /** Lifts the player's ban; false when it was not banned. */
    boolean pardon(Profile profile) {
        Map<String, Object> entry = banEntry(profile.uuid);
        if (entry == null) return false;
        bans.remove(entry);
        save("banned-players.json", bans);
        events.accept("bans/removed", player(entry));
        return true;
    }

    /** The bans as the management protocol shows them. */
    List<Object> bans() {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> entry : bans) list.add(ban(entry));
        return list;
    }

    private static Map<String, Object> ban(Map<String, Object> entry) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("player", player(entry));
        json.put("reason", entry.get("reason"));
        json.put("source", entry.get("source"));
        if (!"forever".equals(entry.get("expires"))) json.put("expires", entry.get("expires"));
        return json;
    }

    private Map<String, Object> banEntry(UUID uuid) {
        return entry(bans, uuid);
    }

    // --- Files ---

    private static Map<String, Object> player(Map<String, Object> entry) {
        return new Profile(String.valueOf(entry.get("name")), UUID.fromString(String.valueOf(entry.get("uuid")))).toJson();
    }

    private static Map<String, Object> entry(List<Map<String, Object>> list, UUID uuid) {
        for (Map<String, Object> entry : list) {
            if (uuid.toString().equalsIgnoreCase(String.valueOf(entry.get("uuid")))) return entry;
        }
        return null;
    }

    /** Puts the player first in usercache.json, kept a month like the real server's cache. */
    private void remember(Profile profile) {
        userCache.remove(entry(userCache, profile.uuid));
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", profile.name);
        entry.put("uuid", profile.uuid.toString());
        entry.put("expiresOn", date(new Date(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000)));
        userCache.add(0, entry);
        save("usercache.json", userCache);
    }

    /**
     * Only Pos, Dimension and UUID are written. The real server's player file also holds the
     * inventory, health and the rest of the player entity.
     */
    private void savePlayerData(Player player) {
        try {
            Files.createDirectories(playerData);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream nbt = new DataOutputStream(new GZIPOutputStream(bytes))) {
                nbt.writeByte(10); // the root compound, unnamed
                nbt.writeUTF("");
                nbt.writeByte(9); // Pos: a list of 3 doubles
                nbt.writeUTF("Pos");
                nbt.writeByte(6);
                nbt.writeInt(3);
                nbt.writeDouble(player.x);
                nbt.writeDouble(player.y);
                nbt.writeDouble(player.z);
                nbt.writeByte(8); // Dimension: a string
                nbt.writeUTF("Dimension");
                nbt.writeUTF(player.dimension);
                nbt.writeByte(11); // UUID: an int array
                nbt.writeUTF("UUID");
                nbt.writeInt(4);
                for (int part : uuidInts(player.uuid)) nbt.writeInt(part);
                nbt.writeByte(0);
            }
            Files.write(playerData.resolve(player.uuid + ".dat"), bytes.toByteArray());
        } catch (IOException e) {
            ServerLog.warn("Failed to save player data for " + player.name);
        }
    }

    /** Puts the player where its saved Pos and Dimension say, when it has saved data. */
    private void loadPlayerData(Player player) {
        Path file = playerData.resolve(player.uuid + ".dat");
        if (!Files.isRegularFile(file)) return;
        try (DataInputStream nbt = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            int type = nbt.readByte();
            nbt.readUTF();
            Object root = nbtPayload(nbt, type);
            Object pos = root instanceof Map ? ((Map<?, ?>) root).get("Pos") : null;
            if (pos instanceof List && ((List<?>) pos).size() == 3) {
                List<?> xyz = (List<?>) pos;
                player.moveTo(new double[]{((Number) xyz.get(0)).doubleValue(), ((Number) xyz.get(1)).doubleValue(), ((Number) xyz.get(2)).doubleValue()});
            }
            Object dimension = root instanceof Map ? ((Map<?, ?>) root).get("Dimension") : null;
            if (dimension instanceof String) player.dimension = (String) dimension;
        } catch (IOException | RuntimeException e) {
            ServerLog.warn("Failed to load player data for " + player.name);
        }
    }

    /** One NBT value of the given tag type: numbers, strings, lists, compounds (as maps) and arrays. */
    private static Object nbtPayload(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 8: return in.readUTF();
            case 9: {
                int element = in.readByte();
                List<Object> list = new ArrayList<>();
                for (int i = in.readInt(); i > 0; i--) list.add(nbtPayload(in, element));
                return list;
            }
            case 10: {
                Map<String, Object> compound = new LinkedHashMap<>();
                for (int child; (child = in.readByte()) != 0; ) compound.put(in.readUTF(), nbtPayload(in, child));
                return compound;
            }
            case 7: case 11: case 12: {
                byte[] array = new byte[in.readInt() * (type == 7 ? 1 : type == 11 ? 4 : 8)];
                in.readFully(array);
                return array;
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static String date(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(date);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> load(String name) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        Path file = dir.resolve(name);
        if (Files.isRegularFile(file)) {
            for (Object entry : (List<Object>) Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))) {
                list.add((Map<String, Object>) entry);
            }
        }
        return list;
    }

    private void save(String name, List<Map<String, Object>> list) {
        try {
            Files.write(dir.resolve(name), Json.write(list).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            ServerLog.warn("Could not save the list after adding a user.");
        }
    }
}
