/*
 * Runs RconClient and MinecraftPlayerLocationService against the StandInServer process with RCON
 * enabled on a port picked beforehand. Players are joined through the server console, and raw
 * commands are then checked over RCON. Finally the location service is asked for every known
 * player, first with all of them online and then after one has left.
 */
package beldavex.rebase.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.instance.Instance;

/** RCON as the server stand-in answers it, through the program's RconClient and MinecraftPlayerLocationService. */
@Timeout(60)
class RconStandInTest {
    /**
     * Name-based UUID of "OfflinePlayer:" plus the name; the expected locations use it as each
     * player's id.
     */
    private static UUID offline(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void playersAreFoundOverRconAndInTheirPlayerData(@TempDir Path dir) throws Exception {
        // The port has to be known before start, because it goes into server.properties along with
        // the password.
        int port = StandInServer.freePort();
        try (StandInServer server = StandInServer.start(dir, "enable-rcon=true\nrcon.password=hunter2\nrcon.port=" + port + "\n")) {
            server.command("join Steve 1.5 64 -3.25");
            server.command("join Alex 10 70.5 -20");
            // Waits for the later join's log line before any query is made.
            server.await("Alex joined the game");

            RconClient rcon = new RconClient("127.0.0.1", port, 2000);
            try {
                // After a refused login, a command on the same connection is expected to fail with
                // IOException, and a correct login then works on that connection.
                assertFalse(rcon.authenticate("wrong"));
                assertThrows(java.io.IOException.class, () -> rcon.execute("list", false));
                assertTrue(rcon.authenticate("hunter2"));
                // Both values of execute's second argument are exercised; each result is the whole
                // reply text.
                assertEquals("There are 2 of a max of 20 players online: Steve, Alex", rcon.execute("list", true));
                assertEquals("Steve has the following entity data: [1.5d, 64.0d, -3.25d]", rcon.execute("data get entity Steve Pos", false));
                assertEquals("No entity was found", rcon.execute("data get entity Herobrine Pos", true));
            } finally {
                rcon.close();
            }

            // Points at the same folder, so loadServerProperties picks up the RCON port and
            // password that start wrote.
            Instance instance = new Instance("players", "1.21.9", dir.toString());
            instance.loadServerProperties();
            MinecraftPlayerLocationService service = new MinecraftPlayerLocationService(instance);
            // Without the user cache the UUIDs come over RCON too, as the int arrays the server prints
            Files.delete(dir.resolve("usercache.json"));
            // Alex is listed before Steve although Steve joined first; the last field is true for
            // players who are online.
            assertEquals(List.of(new MinecraftPlayerLocation(offline("Alex"), "Alex", 10, 70.5, -20, "minecraft:overworld", true),
                            new MinecraftPlayerLocation(offline("Steve"), "Steve", 1.5, 64, -3.25, "minecraft:overworld", true)),
                    service.fetchLocations().get(10, TimeUnit.SECONDS));

            // A player who left is where its playerdata puts it, named by the user cache the next join writes
            server.command("leave Steve");
            // Bob joins without coordinates, so the next list expects him at 0.5, 64, 0.5.
            server.command("join Bob");
            server.await("Bob joined the game");
            // Steve keeps his last position, read from playerdata, but is now flagged false
            // because he is no longer online.
            assertEquals(List.of(new MinecraftPlayerLocation(offline("Alex"), "Alex", 10, 70.5, -20, "minecraft:overworld", true),
                            new MinecraftPlayerLocation(offline("Bob"), "Bob", 0.5, 64, 0.5, "minecraft:overworld", true),
                            new MinecraftPlayerLocation(offline("Steve"), "Steve", 1.5, 64, -3.25, "minecraft:overworld", false)),
                    service.fetchLocations().get(10, TimeUnit.SECONDS));
        }
    }
}
