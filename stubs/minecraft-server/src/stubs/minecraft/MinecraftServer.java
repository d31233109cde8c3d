// Part of the Minecraft server stand-in (see Main): the server itself. It prints the real server's start-up lines
// (ending in `Done (…)! For help, type "help"`), holds the game port of server.properties, starts the management
// protocol (ManagementServer) and RCON (RconServer) listeners when server.properties enables them, runs every
// command on its "Server thread" in the order submitted, reads console commands from stdin, and on stop saves and
// exits with 0.
package stubs.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class MinecraftServer {
    final PlayerList players;
    final Commands commands;
    private final Path dir;
    private final ServerProperties properties;
    private final String version;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile boolean running = true;

    MinecraftServer(Path dir, ServerProperties properties, String version) throws IOException {
        this.dir = dir;
        this.properties = properties;
        this.version = version;
        this.players = new PlayerList(dir, properties);
        this.commands = new Commands(this);
    }

    /** Queues a task for the server thread; commands from any listener go through here. */
    void submit(Runnable task) {
        tasks.add(task);
    }

    /** Runs a task on the server thread and waits for its result; for the listeners' own threads. */
    <T> T call(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        submit(future);
        try {
            return future.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    void halt() {
        running = false;
    }

    void run(long startedNanos) {
        startConsole();
        ServerLog.info("Starting minecraft server version " + version);
        ServerLog.info("Loading properties");
        ServerLog.info("Default game type: " + properties.get("gamemode").toUpperCase(Locale.ROOT));
        ServerLog.info("Generating keypair");
        String ip = properties.get("server-ip");
        int port = properties.getInt("server-port", 25565);
        ServerLog.info("Starting Minecraft server on " + (ip.isEmpty() ? "*" : ip) + ":" + port);
        try (ServerSocket gamePort = new ServerSocket()) {
            try {
                // The game port is only bound, to claim it as the real server does. Nothing ever
                // accepts on it, so no game client can connect.
                gamePort.bind(ip.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(ip, port));
            } catch (IOException e) {
                ServerLog.warn("**** FAILED TO BIND TO PORT!");
                ServerLog.warn("The exception was: " + e);
                ServerLog.warn("Perhaps a server is already running on that port?");
                ServerLog.info("Stopping server");
                System.exit(1);
            }
            ManagementServer management = ManagementServer.start(this, properties);
            String level = properties.get("level-name");
            ServerLog.info("Preparing level \"" + level + "\"");
            Files.createDirectories(dir.resolve(level));
            ServerLog.info(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - startedNanos) / 1e9));
            RconServer rcon = RconServer.start(this, properties);
            if (management != null) management.notify("server/started", null);
            while (running) tasks.take().run();
            if (management != null) management.notify("server/stopping", null);
            ServerLog.info("Stopping server");
            if (rcon != null) rcon.close();
            ServerLog.info("Saving players");
            for (PlayerList.Player player : players.online()) players.disconnect(player, "Server closed");
            if (management != null) management.close();
            ServerLog.info("Saving worlds");
        } catch (IOException | InterruptedException e) {
            ServerLog.log("ERROR", "Encountered an unexpected exception: " + e);
            System.exit(1);
        }
        System.exit(0);
    }

    private void startConsole() {
        Thread console = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line;
                    submit(() -> commands.execute(command, ServerLog::info));
                }
            } catch (IOException e) {
                ServerLog.log("ERROR", "Exception handling console input: " + e);
            }
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
    }
}
