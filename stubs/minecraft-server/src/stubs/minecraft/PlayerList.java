// Part of the Minecraft server stand-in (see Main): the server's players, as the real PlayerList keeps them: who is
// online (nobody joins yet: no game client can connect to a stand-in) and the operators, kept in ops.json.
// Players are identified by their offline-mode UUID, as no profile service is reached.
package stubs.minecraft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class PlayerList {
    static final class Player {
        final String name;
        final UUID uuid;

        Player(String name) {
            this.name = name;
            this.uuid = offlineUuid(name);
        }
    }

    final int maxPlayers;
    private final int opLevel;
    private final Path opsFile;
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final List<Map<String, Object>> ops = new ArrayList<>();

    @SuppressWarnings("unchecked")
    PlayerList(Path dir, ServerProperties properties) throws IOException {
        maxPlayers = properties.getInt("max-players", 20);
        opLevel = properties.getInt("op-permission-level", 4);
        opsFile = dir.resolve("ops.json");
        if (Files.isRegularFile(opsFile)) {
            for (Object entry : (List<Object>) Json.parse(new String(Files.readAllBytes(opsFile), StandardCharsets.UTF_8))) {
                ops.add((Map<String, Object>) entry);
            }
        }
        saveOps();
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    List<Player> online() {
        return new ArrayList<>(online.values());
    }

    Player find(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    void disconnect(Player player, String reason) {
        online.remove(player.name.toLowerCase(Locale.ROOT));
        ServerLog.info(player.name + " lost connection: " + reason);
        ServerLog.info(player.name + " left the game");
    }

    /** Makes the player an operator; false when it already is one. */
    boolean op(String name) {
        if (opEntry(name) != null) return false;
        Player player = find(name);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("uuid", (player != null ? player.uuid : offlineUuid(name)).toString());
        entry.put("name", player != null ? player.name : name);
        entry.put("level", opLevel);
        entry.put("bypassesPlayerLimit", false);
        ops.add(entry);
        saveOps();
        return true;
    }

    /** Takes the player's operator rights away; false when it was none. */
    boolean deop(String name) {
        Map<String, Object> entry = opEntry(name);
        if (entry == null) return false;
        ops.remove(entry);
        saveOps();
        return true;
    }

    private Map<String, Object> opEntry(String name) {
        for (Map<String, Object> entry : ops) {
            if (name.equalsIgnoreCase(String.valueOf(entry.get("name")))) return entry;
        }
        return null;
    }

    private void saveOps() {
        try {
            Files.write(opsFile, Json.write(ops).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            ServerLog.warn("Could not save the list after adding a user.");
        }
    }
}
