// Stand-in for the Minecraft dedicated server (server.jar), which is a game's server and cannot be had here.
// Entry point, like net.minecraft.server.Main: loads (and completes) server.properties, refuses to run until
// eula.txt holds eula=true, then starts the server thread. Run in the server's folder: java -jar minecraft-server.jar nogui
// Besides the console it answers the management protocol and RCON when server.properties enables them; players join
// and leave through its own console commands `join <name> [<x> <y> <z>]` and `leave <name>` (see `help`).
// Source level Java 8 so that it runs on any Java the machine has.
package stubs.minecraft;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

public final class Main {
    /** The version printed when the jar carries no version.json (the server-jar stand-in adds one per download). */
    private static final String DEFAULT_VERSION = "1.21.4";

    private Main() {
    }

    /**
     * The args are ignored, so options such as nogui or --port change nothing here, unlike the
     * real server, which parses them.
     */
    public static void main(String[] args) throws Exception {
        long started = System.nanoTime();
        Thread.currentThread().setName("ServerMain");
        Path dir = Paths.get("").toAbsolutePath();
        ServerProperties properties = ServerProperties.load(dir.resolve("server.properties"));
        if (!eulaAgreed(dir.resolve("eula.txt"))) {
            ServerLog.info("You need to agree to the EULA in order to run the server. Go to eula.txt for more info.");
            return;
        }
        MinecraftServer server = new MinecraftServer(dir, properties, version());
        new Thread(() -> server.run(started), "Server thread").start();
    }

    private static boolean eulaAgreed(Path file) throws Exception {
        Properties eula = new Properties();
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                eula.load(in);
            }
        } else {
            ServerLog.warn("Failed to load eula.txt");
            Files.write(file, ("#By changing the setting below to TRUE you are indicating your agreement to our EULA"
                    + " (https://aka.ms/MinecraftEULA).\n#" + new Date() + "\neula=false\n").getBytes(StandardCharsets.UTF_8));
        }
        return Boolean.parseBoolean(eula.getProperty("eula", "false").trim());
    }

    private static String version() throws Exception {
        try (InputStream in = Main.class.getResourceAsStream("/version.json")) {
            if (in == null) return DEFAULT_VERSION;
            Object name = ((Map<?, ?>) Json.parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next())).get("name");
            return name != null ? name.toString() : DEFAULT_VERSION;
        }
    }
}
