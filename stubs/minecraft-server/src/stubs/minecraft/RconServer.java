// Part of the Minecraft server stand-in (see Main): the real server's Source RCON listener, on server-ip (else every
// address) and rcon.port when enable-rcon=true and rcon.password is set. A packet is an int32 length (little-endian,
// of what follows), an int32 request id, an int32 type, the body and two NUL bytes. A login (type 3) is answered with
// type 2 and the request id, or -1 when the password is wrong; a command (type 2) of a logged-in client runs on the
// server thread and its feedback comes back as type 0 with the request id, the messages joined as the real server
// joins them (without separators) and cut into pieces of at most 4096 characters; any other type is answered with
// "Unknown request <type in hex>".
package stubs.minecraft;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

final class RconServer {
    private static final int MAX_PACKET = 1460;
    private static final int MAX_RESPONSE = 4096;
    private static final int TYPE_RESPONSE = 0;
    private static final int TYPE_COMMAND = 2;
    private static final int TYPE_LOGIN = 3;

    private final MinecraftServer server;
    private final String password;
    private final ServerSocket socket;
    private final AtomicInteger threads = new AtomicInteger(1);

    private RconServer(MinecraftServer server, String password, ServerSocket socket) {
        this.server = server;
        this.password = password;
        this.socket = socket;
        Thread listener = new Thread(this::accept, "RCON Listener #" + threads.getAndIncrement());
        listener.setDaemon(true);
        listener.start();
        ServerLog.info("Thread " + listener.getName() + " started");
    }

    /** Listens when server.properties enables RCON with a password; null when it does not (or cannot). */
    static RconServer start(MinecraftServer server, ServerProperties properties) {
        if (!properties.getBoolean("enable-rcon")) return null;
        ServerLog.info("Starting remote control listener");
        String password = properties.get("rcon.password");
        if (password.isEmpty()) {
            ServerLog.warn("No rcon password set in server.properties, rcon disabled!");
            return null;
        }
        String host = properties.get("server-ip").isEmpty() ? "0.0.0.0" : properties.get("server-ip");
        int port = properties.getInt("rcon.port", 25575);
        try {
            ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName(host));
            RconServer rcon = new RconServer(server, password, socket);
            ServerLog.info("RCON running on " + host + ":" + socket.getLocalPort());
            return rcon;
        } catch (IOException e) {
            ServerLog.warn("Unable to initialise RCON on " + host + ":" + port + " : " + e.getMessage());
            return null;
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Closing anyway
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread thread = new Thread(() -> serve(client), "RCON Client " + client.getInetAddress() + " #" + threads.getAndIncrement());
                thread.setDaemon(true);
                thread.start();
                ServerLog.info("Thread " + thread.getName() + " started");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        boolean loggedIn = false;
        try (Socket open = client) {
            DataInputStream in = new DataInputStream(open.getInputStream());
            OutputStream out = open.getOutputStream();
            while (true) {
                int length;
                try {
                    length = Integer.reverseBytes(in.readInt());
                } catch (EOFException e) {
                    break;
                }
                // The real server takes one packet per read of at most 1460 bytes and drops the
                // client when that read is under 10 bytes or its length field is not the bytes
                // read minus 4. Here a packet may span several reads, and several packets may
                // arrive in one.
                if (length < 10 || length > MAX_PACKET) break;
                byte[] data = new byte[length];
                in.readFully(data);
                ByteBuffer packet = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                int id = packet.getInt();
                int type = packet.getInt();
                String body = new String(data, 8, length - 10, StandardCharsets.UTF_8);
                if (type == TYPE_LOGIN) {
                    loggedIn = password.equals(body);
                    send(out, loggedIn ? id : -1, TYPE_COMMAND, "");
                } else if (type == TYPE_COMMAND && !loggedIn) {
                    send(out, -1, TYPE_COMMAND, "");
                } else if (type == TYPE_COMMAND) {
                    String output;
                    try {
                        output = server.call(() -> {
                            StringBuilder feedback = new StringBuilder();
                            server.commands.execute(body, feedback::append);
                            return feedback.toString();
                        });
                    } catch (Exception e) {
                        output = "Error executing: " + body + " (" + e.getMessage() + ")";
                    }
                    int start = 0;
                    do {
                        int end = Math.min(output.length(), start + MAX_RESPONSE);
                        send(out, id, TYPE_RESPONSE, output.substring(start, end));
                        start = end;
                    } while (start < output.length());
                } else {
                    send(out, id, TYPE_RESPONSE, "Unknown request " + Integer.toHexString(type));
                }
            }
        } catch (IOException e) {
            // The client is gone
        }
        ServerLog.info("Thread " + Thread.currentThread().getName() + " shutting down");
    }

    private static void send(OutputStream out, int id, int type, String body) throws IOException {
        byte[] text = body.getBytes(StandardCharsets.UTF_8);
        ByteBuffer packet = ByteBuffer.allocate(4 + 10 + text.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(10 + text.length).putInt(id).putInt(type).put(text).put((byte) 0).put((byte) 0);
        out.write(packet.array());
        out.flush();
    }
}
