/*
 * Runs a loopback-only controller that launches server processes inside pseudo-terminals, keeps
 * their output and lets local clients drive them over two channels: a JSON HTTP API and a raw
 * length-prefixed TCP stream. start() binds both listeners to free ports and then writes a
 * properties discovery file holding both ports, a random bearer token and this process's pid,
 * which clients need in order to connect at all. Each serverId maps to one Session that owns the
 * child process, a bounded, sequence-numbered log buffer, the attached client ids and the stream
 * sockets, with most of its state guarded by the Session's own monitor. Reader and waiter threads
 * feed output into append() and process exit into markExited(), which may schedule a crash restart
 * on the shared scheduler. stop() sends a "stop" line, waits, then kills the process tree and any
 * other java process that looks like the same server; close() stops every session and deletes the
 * discovery file.
 */
package beldavex.rebase.localcontrol;

import com.google.gson.Gson;
import com.pty4j.PtyProcess;
import com.pty4j.PtyProcessBuilder;
import com.pty4j.WinSize;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Must be started with start() before any client can find it; close() is idempotent enough to be
 * called from a scheduled /shutdown as well as by an owner.
 */
public class LocalServerControllerService implements AutoCloseable
{
    /**
     * One shared Gson instance serves every handler thread and the stream code, which Gson
     * supports since its instances are thread-safe.
     */
    private static final Gson GSON = new Gson();
    /**
     * Reported by /features together with the build id so clients can check which request shapes
     * and behaviours this controller understands.
     */
    private static final int PROTOCOL_VERSION = 3;
    private static final String CONTROLLER_BUILD_ID = "local-controller-stop-v3";
    /**
     * Upper bound on buffered output chunks per session; append drops the oldest beyond it, and it
     * also caps how much a newly connected stream client gets replayed.
     */
    private static final int MAX_LOG_EVENTS = 2000;
    /**
     * Grace period used twice: the delay between the last client detaching and a client-mode stop,
     * and the wait after a polite destroy before stop escalates to a forcible kill.
     */
    private static final long CLIENT_STOP_GRACE_MS = 2500L;
    /**
     * How long stop waits for the server to exit on its own after the "stop" line before it
     * destroys the process tree.
     */
    private static final long STOP_WAIT_MS = 15000L;

    private final Path runtimeDir;
    /**
     * 32 hex characters from a random UUID with dashes removed; HTTP requests must send it as
     * "Bearer <token>" and stream clients as their first UTF string.
     */
    private final String token;
    /**
     * Keyed by serverId; /start adds entries through computeIfAbsent and only close removes them,
     * so a session that failed or stopped still answers status with knownSession true.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Two threads run the delayed client-mode stops, crash restarts and the deferred shutdown;
     * close shuts it down so nothing fires afterwards.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    /**
     * Both listeners stay null until start(), which is why close checks them before stopping.
     */
    private HttpServer server;
    private ServerSocket streamServer;

    /**
     * Only stores the directory and makes the token; no file or socket exists until start() is
     * called.
     */
    public LocalServerControllerService(Path runtimeDir)
    {
        this.runtimeDir = runtimeDir;
        this.token = UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Order matters: both listeners must be bound before writeDiscovery, since the file records
     * their ports, and the file is written last so it only appears once both are accepting.
     */
    public void start() throws IOException
    {
        Files.createDirectories(runtimeDir);

        // Port 0 lets the OS pick a free port on the loopback interface only, so the real port is
        // known only through the discovery file.
        streamServer = new ServerSocket();
        streamServer.bind(new InetSocketAddress("127.0.0.1", 0));
        startStreamServer();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ping", this::handlePing);
        server.createContext("/features", this::handleFeatures);
        server.createContext("/start", this::handleStart);
        server.createContext("/attach", this::handleAttach);
        server.createContext("/detach", this::handleDetach);
        server.createContext("/configure", this::handleConfigure);
        server.createContext("/stop", this::handleStop);
        server.createContext("/command", this::handleCommand);
        server.createContext("/resize", this::handleResize);
        server.createContext("/status", this::handleStatus);
        server.createContext("/events", this::handleEvents);
        server.createContext("/shutdown", this::handleShutdown);
        // A cached pool lets long-polling /events calls (up to 5 s) and blocking /stop calls run
        // without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        writeDiscovery();
    }

    /**
     * Sessions are stopped one after another with explicit=true, and each stop can block for
     * STOP_WAIT_MS plus grace periods, so closing with several running servers can take a while.
     */
    public void close()
    {
        for (Session session : sessions.values())
        {
            session.stop(true);
        }

        sessions.clear();
        scheduler.shutdownNow();

        if (server != null)
        {
            server.stop(0);
        }

        if (streamServer != null)
        {
            try
            {
                streamServer.close();
            } catch (IOException ignored)
            {
            }
        }

        try
        {
            // Removing the discovery file keeps clients from reading ports and a token that no
            // longer answer.
            Files.deleteIfExists(LocalServerControllerPaths.discoveryFile(runtimeDir));
        } catch (IOException ignored)
        {
        }
    }

    /**
     * Writes Java properties, e.g. port=51234, streamPort=51235, token=<32 hex chars>, pid=4321;
     * an existing file at the same path is overwritten.
     */
    private void writeDiscovery() throws IOException
    {
        Properties properties = new Properties();
        properties.setProperty("port", String.valueOf(server.getAddress().getPort()));
        properties.setProperty("streamPort", String.valueOf(streamServer.getLocalPort()));
        properties.setProperty("token", token);
        properties.setProperty("pid", String.valueOf(ProcessHandle.current().pid()));

        try (Writer writer = Files.newBufferedWriter(LocalServerControllerPaths.discoveryFile(runtimeDir), StandardCharsets.UTF_8))
        {
            properties.store(writer, "Remotely local server controller");
        }
    }

    /**
     * The accept loop runs on a daemon thread and hands each connection to its own daemon thread;
     * after close the accept call throws, isClosed is true, and the loop ends without printing.
     */
    private void startStreamServer()
    {
        Thread thread = new Thread(() ->
        {
            while (!streamServer.isClosed())
            {
                try
                {
                    Socket socket = streamServer.accept();
                    // Disabling Nagle's algorithm sends small terminal frames such as single
                    // keystrokes and echoes at once instead of batching them.
                    socket.setTcpNoDelay(true);

                    Thread clientThread = new Thread(() -> handleStream(socket), "Remotely-Controller-Stream-Client");
                    clientThread.setDaemon(true);
                    clientThread.start();
                } catch (IOException exception)
                {
                    if (!streamServer.isClosed())
                    {
                        exception.printStackTrace();
                    }
                }
            }
        }, "Remotely-Controller-Stream");

        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stream handshake: the client sends three modified-UTF strings (token, serverId, clientId)
     * and gets one UTF reply, "OK" or an error text after which the socket closes. After OK,
     * server output arrives as int-length-prefixed UTF-8 frames from StreamClient.send, and each
     * client frame (int length plus raw bytes) is written to the server's stdin as is.
     */
    private void handleStream(Socket socket)
    {
        String serverId = null;
        String clientId = null;
        Session session = null;
        StreamClient client = null;

        try
        {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());

            String receivedToken = input.readUTF();
            serverId = input.readUTF();
            clientId = input.readUTF();

            // All three strings are read before the token check so the reply is sent only after
            // the client has finished its handshake.
            if (!token.equals(receivedToken))
            {
                output.writeUTF("Unauthorized");
                output.flush();
                return;
            }

            session = sessions.get(serverId);

            // A session that exists but has no live owned process (stopped, crashed or only
            // tracking an external server) refuses streams, since there is no stdin to feed.
            if (session == null || !session.isAlive())
            {
                output.writeUTF("Server not running");
                output.flush();
                return;
            }

            // "OK" is written before registering so the handshake reply precedes the replayed log
            // frames that addStreamClient sends.
            client = new StreamClient(socket, output);
            output.writeUTF("OK");
            output.flush();
            session.addStreamClient(client);

            while (!socket.isClosed())
            {
                // Frames are capped at 1 MiB (1048576 bytes); e.g. a length of 2000000 or -1 ends
                // the loop and the finally block closes the connection.
                int length = input.readInt();

                if (length < 0 || length > 1024 * 1024)
                {
                    break;
                }

                // readNBytes returns fewer bytes only at end of stream, so a short array means the
                // client disconnected mid-frame.
                byte[] bytes = input.readNBytes(length);

                if (bytes.length != length)
                {
                    break;
                }

                // Empty frames and frames arriving while the process is down are dropped by
                // command without an error.
                session.command(bytes);
            }
        } catch (IOException ignored)
        {
        } finally
        {
            // Cleanup runs for every exit path, including the early returns after a rejected token
            // or a stopped server.
            if (session != null && client != null)
            {
                session.removeStreamClient(client);
            }

            try
            {
                socket.close();
            } catch (IOException ignored)
            {
            }

            // Closing the stream counts as this client leaving: detach may schedule a client-mode
            // stop once no client ids remain. The session is looked up again by id for that call.
            if (session != null && clientId != null)
            {
                Session detachSession = sessions.get(serverId);

                if (detachSession != null)
                {
                    detachSession.detach(clientId);
                }
            }
        }
    }

    /**
     * Every handler starts with the same bearer check and answers 401 with a JSON error before
     * reading the body.
     */
    private void handlePing(HttpExchange exchange) throws IOException
    {
        if (!authorized(exchange))
        {
            send(exchange, 401, LocalServerControllerModels.BasicResponse.error("Unauthorized"));
            return;
        }

        send(exchange, 200, LocalServerControllerModels.BasicResponse.ok());
    }

    private void handleFeatures(HttpExchange exchange) throws IOException
    {
        if (!authorized(exchange))
        {
            send(exchange, 401, LocalServerControllerModels.BasicResponse.error("Unauthorized"));
            return;
        }

        // Advertises the protocol version, the build id and that crash auto-restart is supported.
        LocalServerControllerModels.ControllerInfo response = new LocalServerControllerModels.ControllerInfo();
        response.ok = true;
        response.protocolVersion = PROTOCOL_VERSION;
        response.autoRestart = true;
        response.controllerBuildId = CONTROLLER_BUILD_ID;

        send(exchange, 200, response);
    }

    private void handleShutdown(HttpExchange exchange) throws IOException
    {
        if (!authorized(exchange))
        {
            send(exchange, 401, LocalServerControllerModels.BasicResponse.error("Unauthorized"));
            return;
        }

        send(exchange, 200, LocalServerControllerModels.BasicResponse.ok());
        // The reply is sent before close is scheduled 100 ms later so the client receives it
        // before the HTTP server stops.
        scheduler.schedule(this::close, 100L, TimeUnit.MILLISECONDS);
    }

    private void handleStart(HttpExchange exchange) throws IOException
    {
        if (!authorized(exchange))
        {
            send(exchange, 401, LocalServerControllerModels.BasicResponse.error("Unauthorized"));
            return;
        }

        // Gson returns null for an empty body, so a missing body falls into the 400 reply below.
        LocalServerControllerModels.StartRequest request = read(exchange, LocalServerControllerModels.StartRequest.class);

        if (request == null || blank(request.serverId) || blank(request.path))
        {
            send(exchange, 400, LocalServerControllerModels.BasicResponse.error("Missing server data"));
            return;
        }

        // The session is created before start is tried, so even a failed start leaves an entry
        // whose later status reports CRASHED and the error.
        Session session = sessions.computeIfAbsent(request.serverId, Session::new);

        try
        {
            // start may throw for a missing server directory, a script that cannot be written or a
            // process that cannot be spawned; failureStatus records the message and marks the
            // session CRASHED.
            session.start(request);
            send(exchange, 200, session.status());
        } catch (Exception exception)
        {
            send(exchange, 500, session.failureStatus(exception));
        }
    }

    /**
     * Registers a client id so client-mode sessions keep running; it also cancels any stop
     * scheduled after the previous last client left.
     */
    private void handleAttach(HttpExchange exchange) throws IOException
    {
        if (!authorized(exchange))
        {
            send(exchange, 401, LocalServerControllerModels.BasicResponse.error("Unauthorized"));
            return;
        }

        LocalServerControllerModels.ClientRequest request = read(exchange, LocalServerControllerModels.ClientRequest.class);
        Session session = request == null ? null : sessions.get(request.serverId);

        // Blank client ids are refused with the same 404 text as an unknown server.
        if (session == null || blank(request.clientId))
        {
            send(exchange, 404, LocalServerControllerModels.BasicResponse.error("Server not running"));
            return;
        }

        session.attach(request.clientId);
        send(exchange, 200, session.status());
    }

    /**
     * Always answers 200, even for unknown servers or a missing client id, so clients can detach
     * unconditionally.
     */
    private void handleDetach(HttpExchange exchange) throws IOException
    {
        if (!authorized(exchange))
        {
            send(exchange, 401, LocalServerControllerModels.BasicResponse.error("Unauthorized"));
            return;
        }

        LocalServerControllerModels.ClientRequest request = read(exchange, LocalServerControllerModels.ClientRequest.class);
        Session session = request == null ? null : sessions.get(request.serverId);

        if (session != null && request.clientId != null)
        {
            session.detach(request.clientId);
        }

        send(exchange, 200, LocalServerControllerModels.BasicResponse.ok());
    }

    /**
     * Applies settings such as lifecycle mode and restart limits to an existing session without
     * starting it; for an unknown server nothing is stored and a plain OK is returned.
     */
    private void handleConfigure(HttpExchange exchange) throws IOException
    {
        if (!authorized(exchange))
        {
            send(exchange, 401, LocalServerControllerModels.BasicResponse.error("Unauthorized"));
            return;
        }

        LocalServerControllerModels.StartRequest request = read(exchange, LocalServerControllerModels.StartRequest.class);
        Session session = request == null ? null : sessions.get(request.serverId);

        if (session != null)
        {
            session.configure(request);
        }

        send(exchange, 200, session == null ? LocalServerControllerModels.BasicResponse.ok() : session.status());
    }

    /**
     * Blocks this handler thread for the whole stop sequence, which can take STOP_WAIT_MS plus
     * further grace periods before it answers.
     */
    private void handleStop(HttpExchange exchange) throws IOException
    {
        if (!authorized(exchange))
        {
            send(exchange, 401, LocalServerControllerModels.BasicResponse.error("Unauthorized"));
            return;
        }

        LocalServerControllerModels.ClientRequest request = read(exchange, LocalServerControllerModels.ClientRequest.class);
        Session session = request == null ? null : sessions.get(request.serverId);

        // Unknown servers get 404 with a STOPPED status body so clients can read the state the
        // same way as for a real stop.
        if (session == null)
        {
            LocalServerControllerModels.StatusResponse response = new LocalServerControllerModels.StatusResponse();
            response.ok = false;
            response.serverId = request == null ? null : request.serverId;
            response.state = "STOPPED";
            response.knownSession = false;
            response.error = "Local controller has no running session for this server";
            response.lastError = response.error;
            send(exchange, 404, response);
            return;
        }

        try
        {
            LocalServerControllerModels.StatusResponse response = session.stop(true);
            // session.stop sets ok to false when a matching process survived or sending the stop
            // line failed, which becomes a 500 here.
            send(exchange, response.ok ? 200 : 500, response);
        } catch (Exception exception)
        {
            LocalServerControllerModels.StatusResponse response = session.failureStatus(exception);
            send(exchange, 500, response);
        }
    }

    /**
     * Accepts either raw bytes or text from the request; only an unknown server gives 404, while
     * input for a session without a live owned process is silently dropped with 200.
     */
    private void handleCommand(HttpExchange exchange) throws IOException
    {
        if (!authorized(exchange))
        {
            send(exchange, 401, LocalServerControllerModels.BasicResponse.error("Unauthorized"));
            return;
        }

        LocalServerControllerModels.CommandRequest request = read(exchange, LocalServerControllerModels.CommandRequest.class);
        Session session = request == null ? null : sessions.get(request.serverId);

        if (session == null)
        {
            send(exchange, 404, LocalServerControllerModels.BasicResponse.error("Server not running"));
            return;
        }

        session.command(bytesFor(request));
        send(exchange, 200, LocalServerControllerModels.BasicResponse.ok());
    }

    /**
     * Unknown servers and non-positive sizes are ignored; the reply is always 200.
     */
    private void handleResize(HttpExchange exchange) throws IOException
    {
        if (!authorized(exchange))
        {
            send(exchange, 401, LocalServerControllerModels.BasicResponse.error("Unauthorized"));
            return;
        }

        LocalServerControllerModels.ResizeRequest request = read(exchange, LocalServerControllerModels.ResizeRequest.class);
        Session session = request == null ? null : sessions.get(request.serverId);

        if (session != null)
        {
            session.resize(request.columns, request.rows);
        }

        send(exchange, 200, LocalServerControllerModels.BasicResponse.ok());
    }

    /**
     * The server id comes from the query string rather than a body; an unknown id gives ok=true,
     * STOPPED and knownSession=false.
     */
    private void handleStatus(HttpExchange exchange) throws IOException
    {
        if (!authorized(exchange))
        {
            send(exchange, 401, LocalServerControllerModels.BasicResponse.error("Unauthorized"));
            return;
        }

        String serverId = query(exchange).get("serverId");
        Session session = sessions.get(serverId);

        if (session == null)
        {
            LocalServerControllerModels.StatusResponse response = new LocalServerControllerModels.StatusResponse();
            response.ok = true;
            response.serverId = serverId;
            response.state = "STOPPED";
            response.knownSession = false;
            send(exchange, 200, response);
            return;
        }

        send(exchange, 200, session.status());
    }

    /**
     * Long-poll endpoint: returns buffered events with a sequence number greater than "after",
     * waiting for new output when none exist yet.
     */
    private void handleEvents(HttpExchange exchange) throws IOException
    {
        if (!authorized(exchange))
        {
            send(exchange, 401, LocalServerControllerModels.BasicResponse.error("Unauthorized"));
            return;
        }

        Map<String, String> query = query(exchange);
        Session session = sessions.get(query.get("serverId"));

        if (session == null)
        {
            LocalServerControllerModels.EventsResponse response = new LocalServerControllerModels.EventsResponse();
            response.ok = true;
            response.state = "STOPPED";
            response.knownSession = false;
            send(exchange, 200, response);
            return;
        }

        long after = parseLong(query.get("after"), 0L);
        // The wait is clamped to 0..5000 ms; e.g. waitMs=9000 becomes 5000, waitMs=-3 or a
        // non-number becomes 0 (no waiting).
        long waitMs = Math.max(0L, Math.min(5000L, parseLong(query.get("waitMs"), 0L)));

        send(exchange, 200, session.eventsAfter(after, waitMs));
    }

    /**
     * Requires an exact match with "Bearer " plus the token; a missing header gives null and fails
     * the comparison.
     */
    private boolean authorized(HttpExchange exchange)
    {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return ("Bearer " + token).equals(header);
    }

    /**
     * The body is parsed as UTF-8 JSON into the given type; an empty body yields null, which every
     * caller treats as a missing request.
     */
    private <T> T read(HttpExchange exchange, Class<T> type) throws IOException
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)))
        {
            return GSON.fromJson(reader, type);
        }
    }

    /**
     * Sends the JSON with its exact byte length as Content-Length; closing the body stream
     * completes the exchange.
     */
    private void send(HttpExchange exchange, int statusCode, Object body) throws IOException
    {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(statusCode, bytes.length);

        try (OutputStream output = exchange.getResponseBody())
        {
            output.write(bytes);
        }
    }

    /**
     * Parses the raw query into decoded pairs; parts without '=' or with an empty key are skipped,
     * and a repeated key keeps its last value. E.g. "serverId=a%20b&after=5&x" gives {serverId="a
     * b", after="5"}.
     */
    private Map<String, String> query(HttpExchange exchange)
    {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();

        if (query == null || query.isBlank())
        {
            return values;
        }

        for (String part : query.split("&"))
        {
            int idx = part.indexOf('=');

            if (idx > 0)
            {
                String key = URLDecoder.decode(part.substring(0, idx), StandardCharsets.UTF_8);
                String value = URLDecoder.decode(part.substring(idx + 1), StandardCharsets.UTF_8);
                values.put(key, value);
            }
        }

        return values;
    }

    /**
     * Null, blank and unparsable text all give the fallback, e.g. "12x" returns fallback while
     * "12" returns 12.
     */
    private static long parseLong(String value, long fallback)
    {
        if (value == null || value.isBlank())
        {
            return fallback;
        }

        try
        {
            return Long.parseLong(value);
        } catch (NumberFormatException exception)
        {
            return fallback;
        }
    }

    private static boolean blank(String value)
    {
        return value == null || value.isBlank();
    }


    /**
     * Raw bytes take precedence over text; text is encoded as UTF-8 with no newline added, so
     * clients must include their own line ending. A null result is ignored by command.
     */
    private static byte[] bytesFor(LocalServerControllerModels.CommandRequest request)
    {
        if (request == null)
        {
            return null;
        }

        if (request.bytes != null)
        {
            return request.bytes;
        }

        return request.command == null ? null : request.command.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Wraps one accepted stream socket and its output stream; frames are written under a lock on
     * the stream so the replay in addStreamClient and live output from append never interleave
     * their bytes.
     */
    private static final class StreamClient
    {
        private final Socket socket;
        private final DataOutputStream output;

        private StreamClient(Socket socket, DataOutputStream output)
        {
            this.socket = socket;
            this.output = output;
        }

        /**
         * Frame layout: a 4-byte big-endian length of the UTF-8 bytes, then the bytes; e.g. "hi"
         * is sent as length 2 followed by its two bytes.
         */
        private void send(String text) throws IOException
        {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);

            synchronized (output)
            {
                output.writeInt(bytes.length);
                output.write(bytes);
                output.flush();
            }
        }

        /**
         * Closing the socket also ends the matching handleStream read loop, whose finally block
         * then detaches the client id.
         */
        private void close()
        {
            try
            {
                socket.close();
            } catch (IOException ignored)
            {
            }
        }
    }

    /**
     * Per-server state machine using the strings STOPPED, STARTING, RUNNING, STOPPING and CRASHED.
     * Besides its own pty child it can adopt an external java process that matches the server
     * folder or jar; then process and input are null, commands are dropped, but status still
     * reports RUNNING with that process's pid.
     */
    private final class Session
    {
        private final String serverId;
        /**
         * Attached client ids; a plain HashSet, so it is only touched inside synchronized methods.
         */
        private final Set<String> clients = new HashSet<>();
        /**
         * Concurrent because removeStreamClient runs without the session lock from stream threads.
         */
        private final Set<StreamClient> streamClients = ConcurrentHashMap.newKeySet();
        /**
         * Output chunks in sequence order, trimmed to MAX_LOG_EVENTS by append and cleared on each
         * launch.
         */
        private final ArrayDeque<LocalServerControllerModels.LogEvent> logs = new ArrayDeque<>();
        /**
         * Last 2048 characters of output, kept only to build the crash message in
         * recentOutputClue.
         */
        private final StringBuilder recentOutput = new StringBuilder(2048);

        private PtyProcess process;
        private OutputStream input;
        /**
         * "client" stops the server after the last client detaches; "persistent" keeps it running
         * and is the only mode in which crash restarts happen.
         */
        private String lifecycleMode = "client";
        private String name = "";
        private String state = "STOPPED";
        private long startTimeMs;
        /**
         * Sequence number for the next output chunk; reset to 1 on every launch, so numbering
         * restarts with each new process.
         */
        private long nextSeq = 1L;
        /**
         * Set by stop before the stop line is sent so the following exit is recorded as STOPPED
         * rather than CRASHED; cleared on launch.
         */
        private boolean expectedStop;
        private boolean restartOnCrash;
        private int restartDelaySeconds = 5;
        private int restartMaxAttempts = 3;
        /**
         * Counts restarts scheduled after crashes; start() resets it to 0, crash-triggered
         * launches do not.
         */
        private int restartAttempts;
        private String lastError;
        private boolean lastStopHadError;
        /**
         * Private copy of the latest settings, reused for crash restarts and to recognise matching
         * external server processes.
         */
        private LocalServerControllerModels.StartRequest lastStartRequest;
        /**
         * Pending client-mode stop; cancelled by attach, start and stop.
         */
        private ScheduledFuture<?> pendingClientStop;
        /**
         * Pending crash restart; non-null also prevents markExited from scheduling a second one.
         */
        private ScheduledFuture<?> pendingRestart;

        private Session(String serverId)
        {
            this.serverId = serverId;
        }

        /**
         * Settings are applied first so they take effect even when the server is already up, and
         * pending stop or restart tasks are cancelled since the client wants it running.
         */
        private synchronized void start(LocalServerControllerModels.StartRequest request) throws IOException
        {
            configure(request);
            cancelPendingStop();
            cancelPendingRestart();

            if (isAlive())
            {
                return;
            }

            // A java process already serving this folder or jar is adopted instead of launching a
            // second copy; with process null, stdin and resize are not available for it.
            ProcessHandle existingServer = matchingServerProcess();

            if (existingServer != null)
            {
                state = "RUNNING";
                input = null;
                process = null;
                lastError = null;
                lastStopHadError = false;
                startTimeMs = processStartTimeMs(existingServer, System.currentTimeMillis());
                return;
            }

            // A manual start gives the crash-restart counter a fresh budget.
            restartAttempts = 0;
            launch(request);
        }

        /**
         * Only settings are updated here; nothing is launched or stopped, apart from cancelling a
         * pending restart that is no longer allowed.
         */
        private synchronized void configure(LocalServerControllerModels.StartRequest request)
        {
            // A null name keeps the previous one; any lifecycle mode other than "persistent" (any
            // case) becomes "client".
            name = request.name != null ? request.name : name;
            lifecycleMode = "persistent".equalsIgnoreCase(request.lifecycleMode) ? "persistent" : "client";
            restartOnCrash = request.restartOnCrash;
            // Math.clamp keeps the values in range, e.g. a delay of 0 becomes 1 s and 900 becomes
            // 300 s; max attempts 0 becomes 1 and 99 becomes 50.
            restartDelaySeconds = Math.clamp(request.restartDelaySeconds, 1, 300);
            restartMaxAttempts = Math.clamp(request.restartMaxAttempts, 1, 50);

            LocalServerControllerModels.StartRequest copy = copyRequest(request);

            // A request without a terminal size inherits the previous one, so a restart keeps the
            // size the client last set.
            if (copy.columns <= 0 && lastStartRequest != null)
            {
                copy.columns = lastStartRequest.columns;
            }
            if (copy.rows <= 0 && lastStartRequest != null)
            {
                copy.rows = lastStartRequest.rows;
            }

            lastStartRequest = copy;

            // Turning off crash restart, leaving persistent mode or exceeding the attempt limit
            // also drops a restart that is already waiting to run.
            if (!restartOnCrash || !"persistent".equalsIgnoreCase(lifecycleMode) || restartAttempts > restartMaxAttempts)
            {
                cancelPendingRestart();
            }
        }

        /**
         * The previous run's buffered output and stream sockets are discarded before anything can
         * fail, so stream clients must reconnect after each launch. Steps: check the directory,
         * pick or create the startup script, rewrite its java path, build the environment, then
         * spawn the script in a pty.
         */
        private synchronized void launch(LocalServerControllerModels.StartRequest request) throws IOException
        {
            logs.clear();
            recentOutput.setLength(0);
            streamClients.forEach(StreamClient::close);
            streamClients.clear();
            nextSeq = 1L;

            // A missing directory throws before the state fields change, so the caller's
            // failureStatus marks the session CRASHED.
            Path workingDir = Path.of(request.path);
            if (!Files.isDirectory(workingDir))
            {
                throw new IOException("Server directory not found: " + request.path);
            }

            Path script = resolveStartupScript(workingDir, request);
            // Runs after the script is resolved so a freshly written default script is also
            // checked; errors here only set lastError and do not stop the launch.
            repairStartupScriptJava(script, request);

            // The child inherits this controller's environment, plus TERM so the server treats its
            // output as a 256-colour terminal.
            Map<String, String> env = new HashMap<>(System.getenv());
            env.put("TERM", "xterm-256color");
            applyJavaEnvironment(env, request);

            // Standard error is merged into the pty output; sizes that are zero or negative
            // default to 120 columns by 30 rows.
            PtyProcessBuilder builder = new PtyProcessBuilder(commandFor(script).toArray(String[]::new)).setEnvironment(env)
                    .setDirectory(workingDir.toAbsolutePath().toString()).setRedirectErrorStream(true)
                    .setInitialColumns(request.columns > 0 ? request.columns : 120).setInitialRows(request.rows > 0 ? request.rows : 30);

            // On Windows the pty is backed by ConPTY rather than a separate console window.
            if (isWindows())
            {
                builder.setConsole(false).setUseWinConPty(true);
            }

            // The state fields are set only after spawning succeeds, so a failed spawn leaves the
            // previous process reference and state as they were.
            process = builder.start();
            input = process.getOutputStream();
            startTimeMs = System.currentTimeMillis();
            expectedStop = false;
            lastError = null;
            lastStopHadError = false;
            state = "RUNNING";
            // Each launch gets its own reader and waiter threads tied to this particular process
            // object.
            startReaders(process);
        }

        /**
         * Puts the chosen JDK's bin folder first on the search path so a bare "java" in the script
         * resolves to it; e.g. PATH=/usr/bin with home /opt/jdk becomes /opt/jdk/bin:/usr/bin.
         * Nothing changes when no home is configured or it is not a directory.
         */
        private void applyJavaEnvironment(Map<String, String> env, LocalServerControllerModels.StartRequest request)
        {
            Path javaHome = resolveJavaHome(request);

            if (javaHome == null || !Files.isDirectory(javaHome))
            {
                return;
            }

            Path javaBin = javaHome.resolve("bin");
            env.put("JAVA_HOME", javaHome.toString());

            // Windows environments may spell the key "Path"; reusing that key avoids creating a
            // second, conflicting PATH entry.
            String pathKey = env.containsKey("Path") ? "Path" : "PATH";
            String currentPath = env.getOrDefault(pathKey, "");
            String separator = File.pathSeparator;
            env.put(pathKey, javaBin + (currentPath.isBlank() ? "" : separator + currentPath));
        }

        /**
         * An explicit home path wins; otherwise the home is two levels above the executable, e.g.
         * /opt/jdk/bin/java gives /opt/jdk. With neither, null is returned and the environment is
         * left untouched.
         */
        private Path resolveJavaHome(LocalServerControllerModels.StartRequest request)
        {
            if (request == null)
            {
                return null;
            }

            if (!blank(request.javaHomePath))
            {
                return Path.of(request.javaHomePath).toAbsolutePath().normalize();
            }

            if (!blank(request.javaExecutablePath))
            {
                Path javaExecutable = Path.of(request.javaExecutablePath).toAbsolutePath().normalize();
                Path bin = javaExecutable.getParent();

                return bin == null ? null : bin.getParent();
            }

            return null;
        }

        /**
         * A configured script is used only if it is an existing regular file inside the server
         * folder after normalising; e.g. "../other/start.sh" fails that check and falls back to
         * start.bat on Windows or start.sh elsewhere.
         */
        private Path resolveStartupScript(Path workingDir, LocalServerControllerModels.StartRequest request) throws IOException
        {
            Path script = null;

            if (!LocalServerControllerService.blank(request.startupScriptPath))
            {
                // Forward slashes are converted so the same relative path setting works on every
                // platform.
                Path configured = workingDir.resolve(request.startupScriptPath.replace('/', File.separatorChar)).toAbsolutePath().normalize();

                if (Files.isRegularFile(configured) && configured.startsWith(workingDir.toAbsolutePath().normalize()))
                {
                    script = configured;
                }
            }

            if (script == null)
            {
                String defaultName = isWindows() ? "start.bat" : "start.sh";
                script = workingDir.resolve(defaultName);
            }

            // When the chosen script does not exist, a one-line script is written that runs the
            // jar (server.jar by default) with a fixed 4 GB heap and --nogui.
            if (!Files.exists(script))
            {
                String jarPath = LocalServerControllerService.blank(request.serverJarPath) ? "server.jar" : request.serverJarPath;
                String javaCommand = LocalServerControllerService.blank(request.javaExecutablePath) ? "java" : quoteIfNeeded(request.javaExecutablePath);
                String command = javaCommand + " -Xms4G -Xmx4G -jar " + quoteIfNeeded(jarPath) + " --nogui";

                Files.writeString(script, command, StandardCharsets.UTF_8);

                if (!isWindows())
                {
                    // The owner-only executable bit is set; bash would run it anyway since the
                    // script is passed as an argument.
                    script.toFile().setExecutable(true, true);
                }
            }

            return script;
        }

        /**
         * Only runs when a java executable is configured and the script is a regular file; the
         * file is rewritten only if the text actually changed, and any failure is recorded in
         * lastError without stopping the launch.
         */
        private void repairStartupScriptJava(Path script, LocalServerControllerModels.StartRequest request)
        {
            if (script == null || request == null || LocalServerControllerService.blank(request.javaExecutablePath) || !Files.isRegularFile(script))
            {
                return;
            }

            try
            {
                String content = Files.readString(script, StandardCharsets.UTF_8);
                String repaired = isWindows() ? repairWindowsJavaCommand(content, request.javaExecutablePath)
                        : repairUnixJavaCommand(content, request.javaExecutablePath);

                if (!content.equals(repaired))
                {
                    Files.writeString(script, repaired, StandardCharsets.UTF_8);

                    if (!isWindows())
                    {
                        script.toFile().setExecutable(true, true);
                    }
                }
            } catch (Exception exception)
            {
                lastError = "Failed to update Java path in startup script: " + (exception.getMessage() != null ? exception.getMessage() : exception.getClass().getSimpleName());
            }
        }

        /**
         * Matches, at the start of a line, a quoted or unquoted path ending in java.exe or
         * javaw.exe, or a bare java/java.exe, optionally prefixed by @, but only when followed by
         * -D, -X or -jar. E.g. "java -Xmx2G -jar server.jar" becomes "<configured java> -Xmx2G
         * -jar server.jar"; leading spaces and @ are part of the match and are replaced too.
         */
        private String repairWindowsJavaCommand(String content, String javaExecutablePath)
        {
            return repairJavaCommand(content, javaExecutablePath, "(?im)^\\s*(?:@?\"[^\"]*(?:java|javaw)\\.exe\"|@?[^\\r\\n\" ]*(?:java|javaw)\\.exe|@?java(?:\\.exe)?)(?=\\s+(?:-D|-X|-jar))");
        }

        private String repairUnixJavaCommand(String content, String javaExecutablePath)
        {
            // Same idea for shell scripts: a quoted path ending in /java, an unquoted path ending
            // in /java, or a bare java, when followed by -D, -X or -jar.
            return repairJavaCommand(content, javaExecutablePath, "(?im)^\\s*(?:\"[^\"]*/java\"|[^\\s\"']*/java|java)(?=\\s+(?:-D|-X|-jar))");
        }

        /**
         * Only the first matching invocation is rewritten, and content without any match is
         * returned as is.
         */
        private String repairJavaCommand(String content, String javaExecutablePath, String regex)
        {
            Matcher matcher = Pattern.compile(regex).matcher(content);

            if (!matcher.find())
            {
                return content;
            }

            // Backslashes and dollar signs are escaped because replaceFirst treats them as escapes
            // and group references; a path like C:\jdk\bin\java.exe would otherwise lose its
            // backslashes.
            String replacement = quoteIfNeeded(javaExecutablePath).replace("\\", "\\\\").replace("$", "\\$");
            return matcher.replaceFirst(replacement);
        }

        /**
         * .ps1 scripts run through PowerShell with the execution policy bypassed, other Windows
         * scripts through cmd /c, and everything else through a bash login shell so profile
         * settings are loaded.
         */
        private List<String> commandFor(Path script)
        {
            if (isWindows())
            {
                String lower = script.getFileName().toString().toLowerCase(Locale.ROOT);

                if (lower.endsWith(".ps1"))
                {
                    return List.of("powershell.exe", "-ExecutionPolicy", "Bypass", "-File", script.toAbsolutePath().toString());
                }

                return List.of("cmd.exe", "/c", script.toAbsolutePath().toString());
            }

            return List.of("/bin/bash", "-l", script.toAbsolutePath().toString());
        }

        /**
         * Null becomes "server.jar"; a value with spaces is wrapped in double quotes with inner
         * quotes backslash-escaped, e.g. C:\My Java\java.exe becomes "C:\My Java\java.exe"; other
         * values are returned unchanged.
         */
        private String quoteIfNeeded(String value)
        {
            if (value == null)
            {
                return "server.jar";
            }

            if (value.contains(" "))
            {
                return "\"" + value.replace("\"", "\\\"") + "\"";
            }

            return value;
        }

        /**
         * Both threads capture startedProcess rather than the field, so threads left over from an
         * earlier launch keep working on their own process only.
         */
        private void startReaders(Process startedProcess)
        {
            Thread outputThread = new Thread(() ->
            {
                try (InputStreamReader reader = new InputStreamReader(startedProcess.getInputStream(), StandardCharsets.UTF_8))
                {
                    char[] buffer = new char[4096];
                    int read;

                    // Each read of up to 4096 chars becomes one log event, so events are arbitrary
                    // chunks of terminal output, not lines.
                    while ((read = reader.read(buffer)) != -1)
                    {
                        append(new String(buffer, 0, read));
                    }
                } catch (IOException exception)
                {
                    // A read failure is appended as a final chunk so clients can see why output
                    // stopped.
                    append(exception.getMessage() + "\r\n");
                }
            }, "Remotely-Server-Output-" + serverId);

            outputThread.setDaemon(true);
            outputThread.start();

            Thread waitThread = new Thread(() ->
            {
                try
                {
                    // After the process ends, handleExit decides between crash, stop and restart.
                    startedProcess.waitFor();
                    handleExit(startedProcess);
                } catch (InterruptedException exception)
                {
                    Thread.currentThread().interrupt();
                }
            }, "Remotely-Server-Wait-" + serverId);

            waitThread.setDaemon(true);
            waitThread.start();
        }

        /**
         * Ignores the exit of a process that is no longer the current one, e.g. one replaced by a
         * newer launch or already handled by reconcileProcessState.
         */
        private void handleExit(Process startedProcess)
        {
            synchronized (this)
            {
                if (process != startedProcess)
                {
                    return;
                }

                markExited();
            }
        }



        /**
         * Restart is allowed only in persistent mode with crash restart on, stored settings, and
         * attempts still below the limit; e.g. with a limit of 3, counts 0, 1 and 2 allow a
         * restart and 3 does not.
         */
        private synchronized boolean canRestart()
        {
            return restartOnCrash && "persistent".equalsIgnoreCase(lifecycleMode) && lastStartRequest != null && restartAttempts < restartMaxAttempts;
        }

        /**
         * Runs on the scheduler after the delay, so it rechecks the settings, which may have
         * changed in the meantime.
         */
        private void restartAfterCrash()
        {
            LocalServerControllerModels.StartRequest request;

            synchronized (this)
            {
                pendingRestart = null;

                if (!restartOnCrash || !"persistent".equalsIgnoreCase(lifecycleMode) || restartAttempts > restartMaxAttempts)
                {
                    state = "CRASHED";
                    notifyAll();
                    return;
                }

                // Skips the restart if the server was started again meanwhile, a stop was
                // requested, or no settings are stored.
                if (isAlive() || expectedStop || lastStartRequest == null)
                {
                    return;
                }

                // The request is copied under the lock so launch works from a stable snapshot.
                request = copyRequest(lastStartRequest);
            }

            try
            {
                synchronized (this)
                {
                    launch(request);
                }
            } catch (Exception exception)
            {
                // A failed relaunch leaves the session CRASHED with the error; no further attempt
                // is scheduled because no process exists to exit again.
                synchronized (this)
                {
                    lastError = exception.getMessage() != null ? exception.getMessage() : exception.getClass().getSimpleName();
                    state = "CRASHED";
                    notifyAll();
                }
            }
        }

        private synchronized void attach(String clientId)
        {
            cancelPendingStop();
            clients.add(clientId);
        }

        /**
         * When the last client leaves a running client-mode server, stop(false) is scheduled after
         * 2500 ms; an attach within that window cancels it. A non-explicit stop keeps the client
         * set as it is.
         */
        private synchronized void detach(String clientId)
        {
            clients.remove(clientId);

            if (clients.isEmpty() && "client".equalsIgnoreCase(lifecycleMode) && isAlive())
            {
                cancelPendingStop();
                pendingClientStop = scheduler.schedule(() -> stop(false), CLIENT_STOP_GRACE_MS, TimeUnit.MILLISECONDS);
            }
        }

        /**
         * Buffered output is replayed under the session lock so no new chunk from append can be
         * sent before the replay finishes; a failed send drops the client and ends the replay.
         */
        private synchronized void addStreamClient(StreamClient client)
        {
            streamClients.add(client);

            for (LocalServerControllerModels.LogEvent event : logs)
            {
                if (event.text == null)
                {
                    continue;
                }

                try
                {
                    client.send(event.text);
                } catch (IOException exception)
                {
                    removeStreamClient(client);
                    break;
                }
            }
        }

        /**
         * Not synchronized, since it is also called from stream threads; the concurrent set and
         * closing an already closed socket allow that.
         */
        private void removeStreamClient(StreamClient client)
        {
            streamClients.remove(client);
            client.close();
        }

        /**
         * Writes raw bytes to the pty's stdin with no line ending added; an adopted external
         * server has no input stream, so its commands are dropped.
         */
        private synchronized void command(byte[] bytes) throws IOException
        {
            if (!isAlive() || input == null || bytes == null || bytes.length == 0)
            {
                return;
            }

            input.write(bytes);
            input.flush();
        }


        /**
         * Needs an owned live process; adopted external servers and non-positive sizes are
         * ignored.
         */
        private synchronized void resize(int columns, int rows)
        {
            if (!isAlive() || process == null || columns <= 0 || rows <= 0)
            {
                return;
            }

            process.setWinSize(new WinSize(columns, rows));
        }

        /**
         * Runs in three phases so the session lock is not held during the long wait: prepare and
         * send the stop line, wait and kill, then sweep for matching processes and report. With no
         * live owned process it only kills matching external processes, sleeping up to about 1.25
         * s while holding the lock.
         */
        private LocalServerControllerModels.StatusResponse stop(boolean explicit)
        {
            Process target;
            List<ProcessHandle> stopTree;

            synchronized (this)
            {
                cancelPendingStop();
                cancelPendingRestart();
                lastStopHadError = false;
                target = process;

                if (target == null || !target.isAlive())
                {
                    boolean clear = destroyMatchingServerProcesses();
                    state = clear ? "STOPPED" : "STOPPING";

                    if (!clear)
                    {
                        lastError = "Minecraft server process is still running";
                        lastStopHadError = true;
                    }

                    return status();
                }

                // Descendants are captured before the stop request, because once the parent exits
                // its children can no longer be found through it.
                stopTree = processHandle(target).map(handle -> handle.descendants().filter(ProcessHandle::isAlive).toList()).orElse(List.of());

                // Set before the stop line so the waiter thread records the coming exit as
                // STOPPED.
                expectedStop = true;
                state = "STOPPING";

                try
                {
                    // The server receives "stop" followed by the platform line separator through
                    // the normal command path.
                    command(("stop" + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
                } catch (IOException exception)
                {
                    lastError = exception.getMessage() != null ? exception.getMessage() : "Failed to send stop command";
                    lastStopHadError = true;
                }
            }

            try
            {
                // If the process has not exited within STOP_WAIT_MS the whole tree is destroyed;
                // if it exited, any descendants still alive are cleaned up.
                if (!target.waitFor(STOP_WAIT_MS, TimeUnit.MILLISECONDS))
                {
                    destroyTree(target, stopTree);
                } else
                {
                    destroyRemaining(stopTree);
                }
            } catch (InterruptedException exception)
            {
                Thread.currentThread().interrupt();
                destroyTree(target, stopTree);
            }

            synchronized (this)
            {
                // A final sweep catches java processes that outlived the wrapper and would
                // otherwise keep the server's files or port busy.
                boolean clear = destroyMatchingServerProcesses();

                // STOPPED is set only if no newer launch replaced the process, it is dead and
                // nothing matching is left; an explicit stop also forgets every attached client.
                if (process == target && !target.isAlive() && clear)
                {
                    state = "STOPPED";
                    input = null;

                    if (explicit)
                    {
                        clients.clear();
                    }
                } else if (!clear)
                {
                    state = "STOPPING";
                    lastError = "Minecraft server process is still running";
                    lastStopHadError = true;
                }

                // Wakes long-polling eventsAfter calls so they report the new state right away.
                notifyAll();
                LocalServerControllerModels.StatusResponse response = status();

                if (lastStopHadError)
                {
                    response.ok = false;
                    response.error = lastError;
                    response.lastError = lastError;
                }

                return response;
            }
        }

        /**
         * Polite destroy first for the saved children, current descendants and the process itself;
         * if it is still alive after CLIENT_STOP_GRACE_MS, the same set is destroyed forcibly.
         */
        private void destroyTree(Process target, List<ProcessHandle> knownChildren)
        {
            Optional<ProcessHandle> handle = processHandle(target);
            destroyHandles(knownChildren);
            handle.ifPresent(processHandle -> destroyHandles(processHandle.descendants().filter(ProcessHandle::isAlive).toList()));
            target.destroy();

            try
            {
                if (!target.waitFor(CLIENT_STOP_GRACE_MS, TimeUnit.MILLISECONDS))
                {
                    forceDestroyHandles(knownChildren);
                    handle.ifPresent(processHandle -> forceDestroyHandles(processHandle.descendants().filter(ProcessHandle::isAlive).toList()));
                    target.destroyForcibly();
                }
            } catch (InterruptedException exception)
            {
                Thread.currentThread().interrupt();
                forceDestroyHandles(knownChildren);
                target.destroyForcibly();
            }
        }

        /**
         * Empty for null, for processes that already exited and when the platform cannot supply a
         * pid or handle.
         */
        private Optional<ProcessHandle> processHandle(Process target)
        {
            if (target == null)
            {
                return Optional.empty();
            }

            try
            {
                return ProcessHandle.of(target.pid()).filter(ProcessHandle::isAlive);
            } catch (Exception exception)
            {
                return Optional.empty();
            }
        }

        /**
         * Children still alive get a polite destroy, 750 ms to exit, then a forcible destroy for
         * those that remain.
         */
        private void destroyRemaining(List<ProcessHandle> knownChildren)
        {
            List<ProcessHandle> alive = knownChildren.stream().filter(ProcessHandle::isAlive).toList();

            if (alive.isEmpty())
            {
                return;
            }

            destroyHandles(alive);

            try
            {
                Thread.sleep(750L);
            } catch (InterruptedException exception)
            {
                Thread.currentThread().interrupt();
            }

            forceDestroyHandles(alive.stream().filter(ProcessHandle::isAlive).toList());
        }

        /**
         * Errors on single processes (e.g. no permission) are swallowed so the rest of the list is
         * still handled.
         */
        private void destroyHandles(List<ProcessHandle> handles)
        {
            for (ProcessHandle child : handles)
            {
                try
                {
                    child.destroy();
                } catch (Exception exception)
                {
                }
            }
        }

        private void forceDestroyHandles(List<ProcessHandle> handles)
        {
            for (ProcessHandle child : handles)
            {
                try
                {
                    child.destroyForcibly();
                } catch (Exception exception)
                {
                }
            }
        }

        /**
         * Returns true once no matching external process remains: polite destroy, 750 ms pause,
         * forcible destroy of the rest, 500 ms pause, then a final check.
         */
        private boolean destroyMatchingServerProcesses()
        {
            List<ProcessHandle> matches = matchingServerProcesses();

            if (matches.isEmpty())
            {
                return true;
            }

            destroyHandles(matches);

            try
            {
                Thread.sleep(750L);
            } catch (InterruptedException exception)
            {
                Thread.currentThread().interrupt();
            }

            matches = matchingServerProcesses();

            if (matches.isEmpty())
            {
                return true;
            }

            forceDestroyHandles(matches);

            try
            {
                Thread.sleep(500L);
            } catch (InterruptedException exception)
            {
                Thread.currentThread().interrupt();
            }

            return matchingServerProcesses().isEmpty();
        }

        /**
         * Scans every live OS process; path and jar tokens are lower-cased with forward slashes,
         * e.g. C:\Servers\Lobby gives c:/servers/lobby and "libs\server.jar" gives jar token
         * libs/server.jar and file token server.jar.
         */
        private List<ProcessHandle> matchingServerProcesses()
        {
            LocalServerControllerModels.StartRequest request = lastStartRequest;

            if (request == null || blank(request.path))
            {
                return List.of();
            }

            String pathToken = Path.of(request.path).toAbsolutePath().normalize().toString().toLowerCase(Locale.ROOT).replace('\\', '/');
            String jarToken = !blank(request.serverJarPath) ? request.serverJarPath.toLowerCase(Locale.ROOT).replace('\\', '/') : "";
            String jarFileToken = "";

            if (!jarToken.isBlank())
            {
                try
                {
                    jarFileToken = Path.of(jarToken).getFileName().toString().toLowerCase(Locale.ROOT);
                } catch (Exception ignored)
                {
                }
            }

            List<ProcessHandle> matches = new ArrayList<>();

            for (ProcessHandle handle : ProcessHandle.allProcesses().filter(ProcessHandle::isAlive).toList())
            {
                // Only the direct pty child's pid is skipped; other processes, including its
                // descendants, are checked like any other.
                if (process != null && handle.pid() == process.pid())
                {
                    continue;
                }

                if (matchesServerProcess(handle, pathToken, jarToken, jarFileToken))
                {
                    matches.add(handle);
                }
            }

            return matches;
        }

        private ProcessHandle matchingServerProcess()
        {
            List<ProcessHandle> matches = matchingServerProcesses();
            return matches.isEmpty() ? null : matches.getFirst();
        }

        /**
         * A process must mention java in its command or command line; then it matches if the
         * command line or any argument contains the server folder, or a jar path with a '/' in it.
         * A bare jar name such as server.jar counts only with a -jar flag and a working-folder
         * check.
         */
        private boolean matchesServerProcess(ProcessHandle handle, String pathToken, String jarToken, String jarFileToken)
        {
            ProcessHandle.Info info = handle.info();
            String command = info.command().orElse("").toLowerCase(Locale.ROOT);
            // Some platforms give no command line, so the per-argument checks below are a second
            // chance.
            String commandLine = info.commandLine().orElse("").toLowerCase(Locale.ROOT).replace('\\', '/');

            if (!command.contains("java") && !commandLine.contains("java"))
            {
                return false;
            }

            if (!commandLine.isBlank() && LocalServerProcessDetector.containsPath(commandLine, pathToken))
            {
                return true;
            }

            // Jar tokens without a '/' are skipped here because a bare file name could match
            // unrelated servers elsewhere.
            if (!jarToken.isBlank() && jarToken.contains("/") && commandLine.contains(jarToken))
            {
                return true;
            }

            String[] args = info.arguments().orElse(null);

            if (args == null)
            {
                return false;
            }

            boolean hasJarFlag = false;

            for (String arg : args)
            {
                if (arg == null)
                {
                    continue;
                }

                String value = arg.toLowerCase(Locale.ROOT).replace('\\', '/');

                if ("-jar".equals(value))
                {
                    hasJarFlag = true;
                }

                if (LocalServerProcessDetector.containsPath(value, pathToken))
                {
                    return true;
                }

                if (!jarToken.isBlank() && jarToken.contains("/") && value.contains(jarToken))
                {
                    return true;
                }
            }

            return hasJarFlag && !jarFileToken.isBlank() && argsContain(args, jarFileToken) && runsInServerFolder(handle);
        }

        // A jar named by its file name alone ("-jar server.jar") is this server's only when run in its folder; unknown without /proc
        private boolean runsInServerFolder(ProcessHandle handle)
        {
            try
            {
                // isSameFile follows the /proc cwd link to compare it with the server folder.
                return Files.isSameFile(Path.of("/proc", String.valueOf(handle.pid()), "cwd"), Path.of(lastStartRequest.path));
            } catch (IOException | RuntimeException e)
            {
                return true;
            }
        }

        /**
         * Substring test on each lower-cased, slash-normalised argument; null entries are skipped.
         */
        private boolean argsContain(String[] args, String token)
        {
            for (String arg : args)
            {
                if (arg != null && arg.toLowerCase(Locale.ROOT).replace('\\', '/').contains(token))
                {
                    return true;
                }
            }

            return false;
        }

        /**
         * Reconciles first so a process that died before its waiter thread reported it already
         * shows as stopped or crashed.
         */
        private synchronized LocalServerControllerModels.StatusResponse status()
        {
            reconcileProcessState();
            LocalServerControllerModels.StatusResponse response = new LocalServerControllerModels.StatusResponse();
            fillStatus(response);
            return response;
        }

        /**
         * Records the exception message (or its class name when the message is null) and, when no
         * owned process is alive, marks the session CRASHED before building a failed status.
         */
        private synchronized LocalServerControllerModels.StatusResponse failureStatus(Exception exception)
        {
            lastError = exception.getMessage() != null ? exception.getMessage() : exception.getClass().getSimpleName();

            if (!isAlive())
            {
                state = "CRASHED";
                process = null;
                input = null;
            }

            LocalServerControllerModels.StatusResponse response = status();
            response.ok = false;
            response.error = lastError;
            response.lastError = lastError;
            return response;
        }

        /**
         * Long poll: waits only while no event newer than "after" exists, a wait was requested,
         * the deadline has not passed and the owned process is alive. E.g. after=10 with
         * nextSeq=11 waits; once chunk 11 is appended, nextSeq becomes 12 and the loop ends.
         */
        private LocalServerControllerModels.EventsResponse eventsAfter(long after, long waitMs)
        {
            long deadline = System.currentTimeMillis() + waitMs;

            synchronized (this)
            {
                reconcileProcessState();

                while (nextSeq <= after + 1L && waitMs > 0L && System.currentTimeMillis() < deadline && isAlive())
                {
                    try
                    {
                        // wait releases the session lock, so append and markExited can run and
                        // wake this call with notifyAll; at least 1 ms is passed since wait(0)
                        // would block with no time limit.
                        wait(Math.max(1L, deadline - System.currentTimeMillis()));
                    } catch (InterruptedException exception)
                    {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                LocalServerControllerModels.EventsResponse response = new LocalServerControllerModels.EventsResponse();
                fillStatus(response);
                response.events = new ArrayList<>();

                // Only events newer than "after" are returned; chunks already trimmed from the
                // buffer are simply absent.
                for (LocalServerControllerModels.LogEvent event : logs)
                {
                    if (event.seq > after)
                    {
                        response.events.add(event);
                    }
                }

                return response;
            }
        }

        /**
         * Derives the reported state: an owned live process shows RUNNING even if state says
         * STOPPED; a live matching external process shows RUNNING unless a stop is in progress;
         * otherwise the stored state is used. Each call without an owned live process scans the OS
         * process list.
         */
        private void fillStatus(LocalServerControllerModels.StatusResponse response)
        {
            reconcileProcessState();

            boolean alive = isAlive();
            ProcessHandle detachedServer = alive ? null : matchingServerProcess();
            boolean detachedAlive = detachedServer != null && detachedServer.isAlive();

            response.ok = true;
            response.serverId = serverId;
            response.knownSession = true;

            if (alive)
            {
                response.state = "STOPPED".equals(state) ? "RUNNING" : state;
            } else if (detachedAlive)
            {
                response.state = "STOPPING".equals(state) ? "STOPPING" : "RUNNING";
            } else
            {
                response.state = state;
            }

            response.lifecycleMode = lifecycleMode;
            // pid and start time come from the adopted external process when there is one, and 0
            // when nothing runs.
            response.pid = alive ? process.pid() : detachedAlive ? detachedServer.pid() : 0L;
            response.startTimeMs = alive ? startTimeMs : detachedAlive ? processStartTimeMs(detachedServer, startTimeMs) : 0L;
            // E.g. start 1000 ms and now 61000 ms gives 60000 ms uptime; clock steps backwards are
            // floored at 0.
            response.uptimeMs = !alive && !detachedAlive ? 0L : Math.max(0L, System.currentTimeMillis() - response.startTimeMs);
            response.clients = clients.size();
            response.nextSeq = nextSeq;
            response.restartOnCrash = restartOnCrash;
            response.restartAttempts = restartAttempts;
            response.restartMaxAttempts = restartMaxAttempts;
            response.lastError = lastError;
        }

        /**
         * Uses the OS start time when known; otherwise the fallback, or the current time when the
         * fallback is zero or negative.
         */
        private long processStartTimeMs(ProcessHandle handle, long fallback)
        {
            long resolvedFallback = fallback > 0L ? fallback : System.currentTimeMillis();

            if (handle == null)
            {
                return resolvedFallback;
            }

            return handle.info().startInstant().map(Instant::toEpochMilli).orElse(resolvedFallback);
        }

        /**
         * Handles an exit noticed by polling before, or instead of, the waiter thread calling
         * handleExit.
         */
        private synchronized void reconcileProcessState()
        {
            if (process != null && !process.isAlive())
            {
                markExited();
            }
        }



        /**
         * On an exit nobody asked for, a matching external java process still alive is adopted as
         * RUNNING without stdin, and stream clients are closed since no owned output is left.
         * Otherwise the session becomes CRASHED or STOPPED, and a crash may schedule a restart.
         */
        private synchronized void markExited()
        {
            ProcessHandle detachedServer = expectedStop ? null : matchingServerProcess();

            if (detachedServer != null)
            {
                state = "RUNNING";
                input = null;
                process = null;
                lastError = null;
                streamClients.forEach(StreamClient::close);
                streamClients.clear();
                startTimeMs = processStartTimeMs(detachedServer, startTimeMs);
                notifyAll();
                return;
            }

            boolean crashed = !expectedStop;
            state = crashed ? "CRASHED" : "STOPPED";
            input = null;
            process = null;
            streamClients.forEach(StreamClient::close);
            streamClients.clear();

            if (crashed)
            {
                // The last lines of output become the error text, e.g. "Error A | Caused by B", so
                // clients can see why the server died.
                String clue = recentOutputClue();
                lastError = clue.isBlank() ? "Server process exited unexpectedly" : clue;
            }

            // While a restart is waiting, the state shows STARTING; the counter grows when the
            // restart is scheduled, not when it succeeds.
            if (crashed && pendingRestart == null && canRestart())
            {
                state = "STARTING";
                restartAttempts++;
                pendingRestart = scheduler.schedule(this::restartAfterCrash, restartDelaySeconds, TimeUnit.SECONDS);
            }

            notifyAll();
        }

        /**
         * Every chunk gets the next sequence number, enters the log buffer and the crash-clue
         * buffer, and is sent to each stream client; a failed send removes only that client.
         */
        private synchronized void append(String text)
        {
            LocalServerControllerModels.LogEvent event = new LocalServerControllerModels.LogEvent();
            event.seq = nextSeq++;
            event.text = text;

            logs.addLast(event);
            recentOutput.append(text);

            // Keeps only the last 2048 characters, e.g. 2100 characters drop the first 52.
            if (recentOutput.length() > 2048)
            {
                recentOutput.delete(0, recentOutput.length() - 2048);
            }

            while (logs.size() > MAX_LOG_EVENTS)
            {
                logs.removeFirst();
            }

            // Removing a client while iterating is allowed because the concurrent set's iterator
            // does not fail on concurrent changes.
            for (StreamClient client : streamClients)
            {
                try
                {
                    client.send(text);
                } catch (IOException exception)
                {
                    removeStreamClient(client);
                }
            }

            // Wakes eventsAfter calls waiting for new output.
            notifyAll();
        }

        /**
         * Takes the last four lines, treating bare carriage returns as line breaks, drops blank
         * ones and joins the rest with " | ". E.g. "Error A\n\nCaused by B\n" yields "Error A |
         * Caused by B".
         */
        private synchronized String recentOutputClue()
        {
            String text = recentOutput.toString().replace("\r", "\n");
            String[] lines = text.split("\n");
            StringBuilder clue = new StringBuilder();

            for (int i = Math.max(0, lines.length - 4); i < lines.length; i++)
            {
                String line = lines[i].trim();

                if (!line.isBlank())
                {
                    if (!clue.isEmpty())
                    {
                        clue.append(" | ");
                    }

                    clue.append(line);
                }
            }

            return clue.toString();
        }

        /**
         * False for an adopted external server, because process is null then.
         */
        private synchronized boolean isAlive()
        {
            return process != null && process.isAlive();
        }

        private synchronized void cancelPendingStop()
        {
            if (pendingClientStop != null)
            {
                // Cancels without interrupting, so a stop or restart already running is left to
                // finish.
                pendingClientStop.cancel(false);
                pendingClientStop = null;
            }
        }

        private synchronized void cancelPendingRestart()
        {
            if (pendingRestart != null)
            {
                pendingRestart.cancel(false);
                pendingRestart = null;
            }
        }

        /**
         * Field-by-field copy so later changes to the stored settings never touch the caller's
         * request object, and the reverse.
         */
        private LocalServerControllerModels.StartRequest copyRequest(LocalServerControllerModels.StartRequest source)
        {
            LocalServerControllerModels.StartRequest copy = new LocalServerControllerModels.StartRequest();
            copy.serverId = source.serverId;
            copy.name = source.name;
            copy.path = source.path;
            copy.serverJarPath = source.serverJarPath;
            copy.startupScriptPath = source.startupScriptPath;
            copy.javaExecutablePath = source.javaExecutablePath;
            copy.javaHomePath = source.javaHomePath;
            copy.lifecycleMode = source.lifecycleMode;
            copy.restartOnCrash = source.restartOnCrash;
            copy.restartDelaySeconds = source.restartDelaySeconds;
            copy.restartMaxAttempts = source.restartMaxAttempts;
            copy.columns = source.columns;
            copy.rows = source.rows;
            return copy;
        }

        /**
         * Any os.name containing "win" (any case) counts as Windows.
         */
        private boolean isWindows()
        {
            return System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win");
        }
    }

    private static boolean isWindows()
    {
        return System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win");
    }
}
