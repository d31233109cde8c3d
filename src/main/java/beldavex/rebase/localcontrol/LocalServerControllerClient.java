/*
 * Drives a separate local controller process that runs Minecraft server sessions, talking to it
 * over loopback HTTP with JSON bodies and over a raw TCP stream socket for terminal I/O. Every
 * public operation first gets an endpoint, either from the cached volatile field or from a
 * discovery properties file in the runtime directory. A missing or incompatible controller is
 * launched under a cross-process file lock, and the client polls until the new one answers. Start
 * and stop requests fall back on status polling and OS process detection when the HTTP call fails.
 * Terminal users go through start or status, then attach with a fresh client id, then open the
 * stream socket that is handed to the TTY connector.
 */
package beldavex.rebase.localcontrol;

import com.google.gson.Gson;
import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.java.JavaRuntime;

/**
 * Static-only facade; the only mutable state is the cached endpoint, shared by all threads and
 * revalidated by ping before reuse.
 */
public final class LocalServerControllerClient {
    private static final Gson GSON = new Gson();
    /**
     * Monitor for the in-process half of controller discovery and launch; the file lock inside
     * ensure covers other processes.
     */
    private static final Object ENSURE_LOCK = new Object();
    /**
     * A controller is accepted as fully compatible only when its /features reply reports at least
     * this protocol version and exactly the build id below.
     */
    private static final int REQUIRED_PROTOCOL_VERSION = 3;
    private static final String REQUIRED_CONTROLLER_BUILD_ID = "local-controller-stop-v3";
    /**
     * Timeouts for /start and /stop, used for both connect and read; other posts default to 5000
     * ms.
     */
    private static final int START_TIMEOUT_MS = 30000;
    private static final int STOP_TIMEOUT_MS = 25000;
    /**
     * Cached controller endpoint. It is written by ensure and existingEndpoint and cleared by
     * ensure when the controller no longer answers or qualifies.
     */
    private static volatile Endpoint endpoint;

    private LocalServerControllerClient() {
    }

    /**
     * Makes sure a controller is running, starts or reuses the server session with the terminal
     * size included, attaches a new client for up to 8 s, and opens the stream socket. Any non-ok
     * result is turned into an IOException carrying the controller's error text when one is
     * present.
     */
    public static TtyConnector startAndAttach(Instance instance, TermSize size) throws IOException {
        LocalServerControllerModels.StartRequest request = requestFor(instance);
        Endpoint ep = ensure(request.serverId);
        // The size is applied after ensure because it only changes the request body sent to
        // /start.
        applySize(request, size);
        LocalServerControllerModels.StatusResponse started = startSession(instance, ep, request);
        if (started == null || !started.ok) {
            throw new IOException(started != null && started.error != null ? started.error : "Failed to start server");
        }
        // A random client id per call lets several terminals attach to the same server, each
        // identifying itself with this id in both /attach and the stream handshake.
        String clientId = UUID.randomUUID().toString();
        LocalServerControllerModels.ClientRequest attach = new LocalServerControllerModels.ClientRequest();
        attach.serverId = request.serverId;
        attach.clientId = clientId;
        LocalServerControllerModels.StatusResponse attached = attachSession(ep, attach, 8000);
        if (attached == null || !attached.ok) {
            throw new IOException(attached != null && attached.error != null ? attached.error : "Failed to attach server");
        }
        return new LocalServerControllerTtyConnector(ep, request.serverId, clientId, openStream(ep, request.serverId, clientId));
    }

    /**
     * Same start path as startAndAttach but without a terminal, so no size is sent and no client
     * is attached.
     */
    public static void start(Instance instance) throws IOException {
        LocalServerControllerModels.StartRequest request = requestFor(instance);
        Endpoint ep = ensure(request.serverId);
        LocalServerControllerModels.StatusResponse started = startSession(instance, ep, request);
        if (started == null || !started.ok) {
            throw new IOException(started != null && started.error != null ? started.error : "Failed to start server");
        }
    }

    /**
     * Posts /start. If the call itself fails, for example by timing out, the server may still be
     * coming up, so status is polled for up to 8 s. After that, a detected server process yields a
     * locally built RUNNING reply; only when both checks fail is the original exception rethrown.
     */
    private static LocalServerControllerModels.StatusResponse startSession(
            Instance instance,
            Endpoint endpoint,
            LocalServerControllerModels.StartRequest request) throws IOException {
        try {
            return post(endpoint, "/start", request, LocalServerControllerModels.StatusResponse.class, START_TIMEOUT_MS);
        } catch (IOException e) {
            LocalServerControllerModels.StatusResponse current = waitForStartedStatus(endpoint, request.serverId, 8000);
            if (isStartingOrRunning(current)) {
                return current;
            }
            if (LocalServerProcessDetector.find(instance).isPresent()) {
                return runningResponse(request.serverId);
            }
            throw e;
        }
    }

    /**
     * Polls /status every 250 ms until the session is STARTING or RUNNING or the deadline passes.
     * Individual request failures are ignored, and null is returned on timeout or interrupt with
     * the interrupt flag restored.
     */
    private static LocalServerControllerModels.StatusResponse waitForStartedStatus(Endpoint endpoint, String serverId, long waitMs) {
        long deadline = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < deadline) {
            try {
                LocalServerControllerModels.StatusResponse status = get(endpoint,
                        "/status?serverId=" + enc(serverId),
                        LocalServerControllerModels.StatusResponse.class,
                        1500);
                if (isStartingOrRunning(status)) {
                    return status;
                }
            } catch (Exception ignored) {
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    /**
     * A session counts only when the controller knows it; state is compared case-insensitively
     * against STARTING and RUNNING.
     */
    private static boolean isStartingOrRunning(LocalServerControllerModels.StatusResponse status) {
        return status != null
                && status.knownSession
                && ("STARTING".equalsIgnoreCase(status.state) || "RUNNING".equalsIgnoreCase(status.state));
    }

    /**
     * Retries /attach every 250 ms until an ok reply arrives. The do-while makes at least one
     * attempt even when waitMs is zero. On timeout, a non-ok reply is returned in preference to an
     * exception, which is thrown only when no reply was ever received. On interrupt, the last
     * exception is preferred instead.
     */
    private static LocalServerControllerModels.StatusResponse attachSession(
            Endpoint endpoint,
            LocalServerControllerModels.ClientRequest request,
            long waitMs) throws IOException {
        long deadline = System.currentTimeMillis() + waitMs;
        IOException lastError = null;
        LocalServerControllerModels.StatusResponse lastResponse = null;
        do {
            try {
                LocalServerControllerModels.StatusResponse response = post(endpoint, "/attach", request, LocalServerControllerModels.StatusResponse.class);
                if (response != null && response.ok) {
                    return response;
                }
                lastResponse = response;
            } catch (IOException e) {
                lastError = e;
            }
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                if (lastError != null) {
                    throw lastError;
                }
                return lastResponse;
            }
        } while (System.currentTimeMillis() < deadline);
        if (lastError != null && lastResponse == null) {
            throw lastError;
        }
        return lastResponse;
    }

    /**
     * Reattaches to a server that is already running without ever launching a controller. It
     * returns null when no controller answers or the session is not RUNNING with a positive pid,
     * and throws only when the attach itself fails. Resizing happens after attach because the
     * terminal size is not part of this request.
     */
    public static TtyConnector attachIfRunning(Instance instance, TermSize size) throws IOException {
        Endpoint ep = existingEndpoint();
        if (ep == null) return null;
        String serverId = serverId(instance);
        LocalServerControllerModels.StatusResponse status = get(ep, "/status?serverId=" + enc(serverId), LocalServerControllerModels.StatusResponse.class, 1500);
        if (status == null || !status.ok || status.pid <= 0 || !"RUNNING".equalsIgnoreCase(status.state)) {
            return null;
        }
        String clientId = UUID.randomUUID().toString();
        LocalServerControllerModels.ClientRequest attach = new LocalServerControllerModels.ClientRequest();
        attach.serverId = serverId;
        attach.clientId = clientId;
        LocalServerControllerModels.StatusResponse attached = attachSession(ep, attach, 3000);
        if (attached == null || !attached.ok) {
            throw new IOException(attached != null && attached.error != null ? attached.error : "Failed to attach server");
        }
        resize(ep, serverId, size);
        return new LocalServerControllerTtyConnector(ep, serverId, clientId, openStream(ep, serverId, clientId));
    }

    /**
     * Asks the controller to stop the session, launching a controller if needed. A failure caused
     * by the Windows ConPTY handle message switches to the console-command fallback. Other
     * transport failures are treated as success when status already shows STOPPED or CRASHED, or
     * when the session is unknown and no server process is found. Everything else becomes a
     * ControllerRequestException carrying the latest status, which may be null.
     */
    public static LocalServerControllerModels.StatusResponse stop(Instance instance) throws IOException {
        LocalServerControllerModels.ClientRequest request = new LocalServerControllerModels.ClientRequest();
        request.serverId = serverId(instance);
        Endpoint ep = ensure(request.serverId);
        LocalServerControllerModels.StatusResponse stopped;
        try {
            stopped = post(ep, "/stop", request, LocalServerControllerModels.StatusResponse.class, STOP_TIMEOUT_MS);
        } catch (IOException e) {
            if (isUnsupportedPtyHandleFailure(e.getMessage())) {
                return stopAfterUnsupportedPtyHandle(instance, ep, request.serverId, e.getMessage());
            }
            LocalServerControllerModels.StatusResponse current = status(instance);
            if (current != null && ("STOPPED".equalsIgnoreCase(current.state) || "CRASHED".equalsIgnoreCase(current.state))) {
                return current;
            }
            if (current != null && !current.knownSession && LocalServerProcessDetector.find(instance).isEmpty()) {
                return current;
            }
            throw new ControllerRequestException(e.getMessage() != null ? e.getMessage() : "Failed to stop server", current);
        }
        if (stopped == null || !stopped.ok) {
            String message = stopped != null && stopped.error != null ? stopped.error : "Failed to stop server";
            if (isUnsupportedPtyHandleFailure(message)) {
                return stopAfterUnsupportedPtyHandle(instance, ep, request.serverId, message);
            }
            throw new ControllerRequestException(message, stopped);
        }
        return stopped;
    }

    /**
     * Matched by substring, so the marker text is detected whether it arrives as the exception
     * message or inside the controller's error field.
     */
    private static boolean isUnsupportedPtyHandleFailure(String message) {
        return message != null && message.contains("WinConPtyProcess.toHandle() not supported");
    }

    /**
     * Fallback stop path. It reconfigures the session with restart-on-crash off, sends the console
     * command "stop", and waits up to 15 s for the server process to vanish. It then escalates to
     * destroy with a 2.5 s wait and destroyForcibly with a 1.5 s wait, so the worst case is about
     * 19 s before the exception is thrown.
     */
    private static LocalServerControllerModels.StatusResponse stopAfterUnsupportedPtyHandle(
            Instance instance,
            Endpoint endpoint,
            String serverId,
            String error) throws IOException {
        configureForFallbackStop(instance, endpoint);
        // A platform line separator is appended so the server console receives the command as a
        // complete line.
        command(endpoint, serverId, "stop" + System.lineSeparator());
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            if (LocalServerProcessDetector.find(instance).isEmpty()) {
                return stoppedResponse(serverId);
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ControllerRequestException("Interrupted while stopping server", stoppingResponse(serverId, error));
            }
        }

        // Graceful stop timed out: terminate the process, then force-kill it if still alive
        Optional<ProcessHandle> server = LocalServerProcessDetector.find(instance);
        if (server.isPresent()) {
            server.get().destroy();
            waitForExit(server.get(), 2500);
        }
        server = LocalServerProcessDetector.find(instance);
        if (server.isPresent()) {
            server.get().destroyForcibly();
            waitForExit(server.get(), 1500);
        }
        if (LocalServerProcessDetector.find(instance).isEmpty()) {
            return stoppedResponse(serverId);
        }
        throw new ControllerRequestException(
                error != null && !error.isBlank() ? error : "Minecraft server process is still running",
                stoppingResponse(serverId, error));
    }

    /**
     * Best effort: any failure, including requestFor rejecting the instance, is swallowed so the
     * fallback stop continues regardless.
     */
    private static void configureForFallbackStop(Instance instance, Endpoint endpoint) {
        try {
            LocalServerControllerModels.StartRequest request = requestFor(instance);
            request.restartOnCrash = false;
            // Forcing "client" here overrides the "persistent" mode that requestFor picks when
            // restart-on-crash is on.
            request.lifecycleMode = "client";
            post(endpoint, "/configure", request, LocalServerControllerModels.StatusResponse.class);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns as soon as the process is dead, the timeout elapses, or the thread is interrupted; a
     * null handle returns immediately.
     */
    private static void waitForExit(ProcessHandle handle, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (handle != null && handle.isAlive() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * The next three builders create replies locally for fallback outcomes; they mark the session
     * as known without asking the controller.
     */
    private static LocalServerControllerModels.StatusResponse stoppedResponse(String serverId) {
        LocalServerControllerModels.StatusResponse response = new LocalServerControllerModels.StatusResponse();
        response.ok = true;
        response.serverId = serverId;
        response.knownSession = true;
        response.state = "STOPPED";
        return response;
    }

    private static LocalServerControllerModels.StatusResponse runningResponse(String serverId) {
        LocalServerControllerModels.StatusResponse response = new LocalServerControllerModels.StatusResponse();
        response.ok = true;
        response.serverId = serverId;
        response.knownSession = true;
        response.state = "RUNNING";
        return response;
    }

    /**
     * Both error and lastError carry the same text so callers reading either field see the
     * failure.
     */
    private static LocalServerControllerModels.StatusResponse stoppingResponse(String serverId, String error) {
        LocalServerControllerModels.StatusResponse response = new LocalServerControllerModels.StatusResponse();
        response.ok = false;
        response.serverId = serverId;
        response.knownSession = true;
        response.state = "STOPPING";
        response.error = error;
        response.lastError = error;
        return response;
    }

    /**
     * Never launches a controller and never throws; returns null when no controller answers or the
     * request fails.
     */
    public static LocalServerControllerModels.StatusResponse status(Instance instance) {
        try {
            Endpoint ep = existingEndpoint();
            if (ep == null) return null;
            return get(ep, "/status?serverId=" + enc(serverId(instance)), LocalServerControllerModels.StatusResponse.class, 1500);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Pushes the instance's current settings to an already running controller only; all errors are
     * swallowed.
     */
    public static void configure(Instance instance) {
        try {
            Endpoint ep = existingEndpoint();
            if (ep != null) {
                post(ep, "/configure", requestFor(instance), LocalServerControllerModels.StatusResponse.class);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Best effort so that closing a terminal does not fail when the controller is already gone.
     */
    static void detach(Endpoint endpoint, String serverId, String clientId) {
        try {
            LocalServerControllerModels.ClientRequest request = new LocalServerControllerModels.ClientRequest();
            request.serverId = serverId;
            request.clientId = clientId;
            post(endpoint, "/detach", request, LocalServerControllerModels.BasicResponse.class);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends text to the server console. The byte overload below uses the same endpoint with the
     * raw bytes field instead, and both throw when the reply is missing or not ok.
     */
    static void command(Endpoint endpoint, String serverId, String command) throws IOException {
        LocalServerControllerModels.CommandRequest request = new LocalServerControllerModels.CommandRequest();
        request.serverId = serverId;
        request.command = command;
        LocalServerControllerModels.BasicResponse response = post(endpoint, "/command", request, LocalServerControllerModels.BasicResponse.class);
        if (response == null || !response.ok) {
            throw new IOException(response != null && response.error != null ? response.error : "Command failed");
        }
    }

    static void command(Endpoint endpoint, String serverId, byte[] bytes) throws IOException {
        LocalServerControllerModels.CommandRequest request = new LocalServerControllerModels.CommandRequest();
        request.serverId = serverId;
        request.bytes = bytes;
        LocalServerControllerModels.BasicResponse response = post(endpoint, "/command", request, LocalServerControllerModels.BasicResponse.class);
        if (response == null || !response.ok) {
            throw new IOException(response != null && response.error != null ? response.error : "Command failed");
        }
    }

    /**
     * A null size is a no-op, and request errors are swallowed because a failed resize should not
     * break the terminal.
     */
    static void resize(Endpoint endpoint, String serverId, TermSize size) {
        if (size == null) return;
        try {
            LocalServerControllerModels.ResizeRequest request = new LocalServerControllerModels.ResizeRequest();
            request.serverId = serverId;
            request.columns = size.getColumns();
            request.rows = size.getRows();
            post(endpoint, "/resize", request, LocalServerControllerModels.BasicResponse.class);
        } catch (Exception ignored) {
        }
    }

    /**
     * Long-poll for events after the given sequence value. The read timeout exceeds the
     * server-side wait by 1.5 s with a 2 s floor: waitMs 30000 gives 31500, and waitMs 0 gives
     * 2000.
     */
    static LocalServerControllerModels.EventsResponse events(Endpoint endpoint, String serverId, long after, long waitMs) throws IOException {
        return get(endpoint, "/events?serverId=" + enc(serverId) + "&after=" + after + "&waitMs=" + waitMs,
                LocalServerControllerModels.EventsResponse.class,
                (int) Math.max(2000, waitMs + 1500));
    }

    private static Endpoint ensure() throws IOException {
        // Passing null means hasActiveSession is always false, so only a feature-compatible
        // controller is accepted.
        return ensure(null);
    }

    /**
     * Double-checked lookup. The unlocked check avoids contention while the cached controller is
     * healthy, and the check is repeated under ENSURE_LOCK because another thread may have
     * replaced it. A controller that fails the feature check is still kept when it is running this
     * serverId, so an active server is not abandoned.
     */
    private static Endpoint ensure(String serverId) throws IOException {
        Endpoint current = endpoint;
        if (current != null) {
            if (ping(current) && supportsRequiredFeatures(current)) {
                return current;
            }
            if (ping(current) && hasActiveSession(current, serverId)) {
                return current;
            }
            // Dropping the cache here makes the locked section below rediscover or launch a
            // controller.
            endpoint = null;
        }

        synchronized (ENSURE_LOCK) {
            current = endpoint;
            if (current != null) {
                if (ping(current) && supportsRequiredFeatures(current)) {
                    return current;
                }
                if (ping(current) && hasActiveSession(current, serverId)) {
                    return current;
                }
                endpoint = null;
            }

            final Path runtimeDir = LocalServerControllerPaths.runtimeDir();
            Files.createDirectories(runtimeDir);
            // The file lock keeps multiple processes from launching a controller at the same time
            try (FileChannel channel = FileChannel.open(LocalServerControllerPaths.lockFile(runtimeDir),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = channel.lock()) {
                Endpoint discovered = readDiscovery(runtimeDir);
                if (discovered != null && ping(discovered)) {
                    if (supportsRequiredFeatures(discovered)) {
                        endpoint = discovered;
                        return discovered;
                    }
                    if (hasActiveSession(discovered, serverId)) {
                        endpoint = discovered;
                        return discovered;
                    }
                    // An answering but incompatible controller with no active session is removed
                    // from discovery, so existingEndpoint will not pick it up again.
                    try {
                        Files.deleteIfExists(LocalServerControllerPaths.discoveryFile(runtimeDir));
                    } catch (IOException ignoredFailure) {
                    }
                }

                // Polls every 150 ms for up to 10 s, about 66 tries. Only an endpoint that passes
                // the full feature check is accepted, and an interrupt aborts with an IOException.
                launch(runtimeDir);
                long deadline = System.currentTimeMillis() + 10000;
                while (System.currentTimeMillis() < deadline) {
                    discovered = readDiscovery(runtimeDir);
                    if (discovered != null && ping(discovered) && supportsRequiredFeatures(discovered)) {
                        endpoint = discovered;
                        return discovered;
                    }
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted while starting local controller", e);
                    }
                }
            }
        }
        // Reached when the launch poll times out.
        throw new IOException("Local server controller did not start");
    }

    /**
     * Lightweight lookup that only pings and skips the feature check, so status and attach can
     * reach whichever controller is currently running.
     */
    private static Endpoint existingEndpoint() {
        Endpoint current = endpoint;
        if (current != null && ping(current)) {
            return current;
        }
        Endpoint discovered = readDiscovery(LocalServerControllerPaths.runtimeDir());
        if (discovered != null && ping(discovered)) {
            endpoint = discovered;
            return discovered;
        }
        return null;
    }

    /**
     * Reads port, streamPort, token and pid from the discovery properties file. Non-positive
     * ports, a blank token, a pid whose process exists but is not alive, or any parse error all
     * yield null. A pid of 0, or one with no matching process, is accepted.
     */
    private static Endpoint readDiscovery(Path runtimeDir) {
        Path file = LocalServerControllerPaths.discoveryFile(runtimeDir);
        if (!Files.isRegularFile(file)) return null;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Properties properties = new Properties();
            properties.load(reader);
            int port = Integer.parseInt(properties.getProperty("port", "0"));
            int streamPort = Integer.parseInt(properties.getProperty("streamPort", "0"));
            String token = properties.getProperty("token", "");
            long pid = Long.parseLong(properties.getProperty("pid", "0"));
            if (port <= 0 || streamPort <= 0 || token.isBlank()) return null;
            if (pid > 0 && ProcessHandle.of(pid).isPresent() && !ProcessHandle.of(pid).get().isAlive()) return null;
            return new Endpoint(port, streamPort, token, pid);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts the controller detached from this call, with stdout and stderr merged into the
     * runtime log file. The child handle is not kept, and readiness is detected only through the
     * discovery file.
     */
    private static void launch(Path runtimeDir) throws IOException {
        Path javaExecutable = resolveControllerJavaExecutable();
        String classPath = controllerClassPath();
        List<String> command = controllerCommand(javaExecutable, runtimeDir, classPath);
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectOutput(LocalServerControllerPaths.logFile(runtimeDir).toFile());
        builder.redirectErrorStream(true);
        builder.start();
    }

    /**
     * The command runs the controller main class with the runtime directory as its single argument
     * and uses the classpath computed by controllerClassPath.
     */
    private static List<String> controllerCommand(Path javaExecutable, Path runtimeDir, String classPath) throws IOException {
        List<String> command = List.of(
                javaExecutable.toString(),
                "-Dfile.encoding=UTF-8",
                "-cp",
                classPath,
                LocalServerControllerMain.class.getName(),
                runtimeDir.toString()
        );
        // Long command lines on Windows are passed through a java @argfile instead
        if (isWindows() && commandLength(command) > 30000) {
            // Argfile values are double-quoted and escaped so paths with spaces or backslashes
            // survive java's argfile parsing.
            Path argsFile = runtimeDir.resolve("local-server-controller.args");
            Files.writeString(argsFile, String.join(System.lineSeparator(), List.of(
                    "-Dfile.encoding=UTF-8",
                    "-cp",
                    quoteArgFileValue(classPath),
                    LocalServerControllerMain.class.getName(),
                    quoteArgFileValue(runtimeDir.toString())
            )), StandardCharsets.UTF_8);
            return List.of(javaExecutable.toString(), "@" + argsFile.toString());
        }
        return command;
    }

    /**
     * Counts each part plus one separator: ["java", "-cp"] gives 5 + 4 = 9.
     */
    private static int commandLength(List<String> command) {
        int length = 0;
        for (String part : command) {
            length += (part != null ? part.length() : 0) + 1;
        }
        return length;
    }

    /**
     * Escapes backslashes before quotes, so C:\a"b becomes "C:\\a\"b". Null is written as an empty
     * quoted string.
     */
    private static String quoteArgFileValue(String value) {
        return "\"" + (value != null ? value : "")
                .replace("\\", "\\\\")
                .replace("\"", "\\\"") + "\"";
    }

    /**
     * Lookup order is this JVM's java.home, a managed runtime for version 21, any system runtime
     * with major version 21 or higher, JAVA_HOME, and finally a bare java name left to the process
     * launcher's PATH lookup. Runtime-manager errors are swallowed so that lookup falls through.
     */
    private static Path resolveControllerJavaExecutable() {
        String javaBin = isWindows() ? "java.exe" : "java";

        Path packagedJava = Path.of(System.getProperty("java.home"), "bin", javaBin);
        if (Files.isRegularFile(packagedJava)) {
            return packagedJava;
        }

        try {
            Optional<JavaRuntime> runtime = Rebase.get().getJavaManager().getRuntimeWithVersion(21, 0);
            if (runtime.isEmpty()) {
                runtime = Rebase.get().getJavaManager().getSystemRuntimes().stream()
                        .filter(javaRuntime -> javaRuntime.getMajorVersion() >= 21)
                        .findFirst();
            }
            if (runtime.isPresent()) {
                Path javaExecutable = Path.of(runtime.get().getPath(), "bin", javaBin);
                if (Files.isRegularFile(javaExecutable)) {
                    return javaExecutable;
                }
            }
        } catch (Exception ignored) {
        }

        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isBlank()) {
            Path javaExecutable = Path.of(javaHome, "bin", javaBin);
            if (Files.isRegularFile(javaExecutable)) {
                return javaExecutable;
            }
        }

        return Path.of(javaBin);
    }

    /**
     * Any exception, non-ok reply or empty body counts as unreachable; the 1200 ms timeout keeps
     * discovery loops short.
     */
    private static boolean ping(Endpoint endpoint) {
        try {
            LocalServerControllerModels.BasicResponse response = get(endpoint, "/ping", LocalServerControllerModels.BasicResponse.class, 1200);
            return response != null && response.ok;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Every condition must hold: ok, autoRestart, a protocol version of at least 3, and an exact
     * build id. A controller reporting protocol 4 with a different build id is rejected.
     */
    private static boolean supportsRequiredFeatures(Endpoint endpoint) {
        try {
            LocalServerControllerModels.ControllerInfo response = get(endpoint, "/features", LocalServerControllerModels.ControllerInfo.class, 1200);
            return response != null
                    && response.ok
                    && response.autoRestart
                    && response.protocolVersion >= REQUIRED_PROTOCOL_VERSION
                    && REQUIRED_CONTROLLER_BUILD_ID.equals(response.controllerBuildId);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Active means known to the controller with a positive pid and not STOPPED or CRASHED, so
     * STARTING, RUNNING and other states all pass. A blank or null serverId is never active.
     */
    private static boolean hasActiveSession(Endpoint endpoint, String serverId) {
        if (endpoint == null || serverId == null || serverId.isBlank()) {
            return false;
        }
        try {
            LocalServerControllerModels.StatusResponse status = get(endpoint,
                    "/status?serverId=" + enc(serverId),
                    LocalServerControllerModels.StatusResponse.class,
                    1500);
            return status != null
                    && status.knownSession
                    && status.pid > 0
                    && !"STOPPED".equalsIgnoreCase(status.state)
                    && !"CRASHED".equalsIgnoreCase(status.state);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rebuilds this JVM's classpath for the controller process. Splitting with limit -1 keeps
     * empty segments, which the blank check then skips.
     */
    private static String controllerClassPath() {
        String classPath = System.getProperty("java.class.path");
        if (classPath == null || classPath.isBlank()) return "";
        List<String> entries = new ArrayList<>();
        for (String raw : classPath.split(java.io.File.pathSeparator, -1)) {
            if (raw == null || raw.isBlank()) continue;
            Path path = Path.of(raw);
            // A build/libs jar (Gradle) or target jar (Maven) is replaced by the project's compiled class and resource directories
            if (isBuildLibJar(path)) {
                // Three levels up from the jar gives the project root: /p/build/libs/app.jar gives
                // /p, which contributes /p/build/classes/java/main, kotlin/main and resources/main
                // when those exist.
                Path project = path.getParent().getParent().getParent();
                addIfExists(entries, project.resolve("build").resolve("classes").resolve("java").resolve("main"));
                addIfExists(entries, project.resolve("build").resolve("classes").resolve("kotlin").resolve("main"));
                addIfExists(entries, project.resolve("build").resolve("resources").resolve("main"));
            } else if (isMavenTargetJar(path)) {
                // /p/target/app.jar becomes /p/target/classes; isMavenTargetJar has already
                // confirmed that directory exists.
                entries.add(path.getParent().resolve("classes").toString());
            } else {
                entries.add(raw);
            }
        }
        return String.join(java.io.File.pathSeparator, entries);
    }

    /**
     * Requires three ancestors so the project-root lookup in controllerClassPath never
     * dereferences null; the jar suffix and the libs and build folder names are compared
     * case-insensitively.
     */
    private static boolean isBuildLibJar(Path path) {
        if (path == null || path.getParent() == null || path.getParent().getParent() == null || path.getParent().getParent().getParent() == null) {
            return false;
        }
        String fileName = path.getFileName() != null ? path.getFileName().toString().toLowerCase() : "";
        if (!fileName.endsWith(".jar")) return false;
        Path libs = path.getParent();
        Path build = libs.getParent();
        return "libs".equalsIgnoreCase(libs.getFileName().toString())
                && "build".equalsIgnoreCase(build.getFileName().toString());
    }

    /**
     * Unlike the Gradle check, the folder name must be exactly "target", and the classes directory
     * must exist on disk.
     */
    private static boolean isMavenTargetJar(Path path) {
        Path target = path.getParent();
        return path.toString().toLowerCase().endsWith(".jar") && target != null && target.getFileName() != null
                && "target".equals(target.getFileName().toString()) && Files.isDirectory(target.resolve("classes"));
    }

    private static void addIfExists(List<String> entries, Path path) {
        if (Files.exists(path)) entries.add(path.toString());
    }

    /**
     * Builds the full start/configure body from the instance and rejects a null instance with an
     * IOException. When restart-on-crash is enabled, the lifecycle mode is forced to "persistent";
     * otherwise the instance's own mode is used.
     */
    private static LocalServerControllerModels.StartRequest requestFor(Instance instance) throws IOException {
        if (instance == null) throw new IOException("Instance cannot be null");
        LocalServerControllerModels.StartRequest request = new LocalServerControllerModels.StartRequest();
        request.serverId = serverId(instance);
        request.name = instance.getName();
        request.path = instance.getPath();
        request.serverJarPath = instance.getBestServerJarPath();
        request.startupScriptPath = instance.getBestStartupScriptPath();
        applyJavaRuntime(request, instance);
        request.restartOnCrash = instance.isLocalRestartOnCrash();
        request.lifecycleMode = request.restartOnCrash ? "persistent" : instance.getLocalLifecycleMode();
        request.restartDelaySeconds = instance.getLocalRestartDelaySeconds();
        request.restartMaxAttempts = instance.getLocalRestartMaxAttempts();
        return request;
    }

    /**
     * Leaves both Java fields unset when no executable is found. The home is the executable's
     * grandparent: /opt/jdk/bin/java gives /opt/jdk.
     */
    private static void applyJavaRuntime(LocalServerControllerModels.StartRequest request, Instance instance) {
        Path javaExecutable = resolveServerJavaExecutable(instance);
        if (javaExecutable == null) {
            return;
        }
        request.javaExecutablePath = javaExecutable.toAbsolutePath().normalize().toString();
        Path bin = javaExecutable.getParent();
        if (bin != null && bin.getParent() != null) {
            request.javaHomePath = bin.getParent().toAbsolutePath().normalize().toString();
        }
    }

    /**
     * Lookup order is an explicit -Drebase.java.path in the instance JVM args, the runtime
     * manager's best match for the instance version, this JVM's java.home, and JAVA_HOME. Unlike
     * the controller lookup, it returns null instead of a bare name.
     */
    private static Path resolveServerJavaExecutable(Instance instance) {
        String javaBin = isWindows() ? "java.exe" : "java";
        Path configured = normalizeJavaExecutable(parseJavaPath(instance != null ? instance.getJvmArgs() : null), javaBin);
        if (configured != null) {
            return configured;
        }

        try {
            Optional<JavaRuntime> runtime = Rebase.get().getJavaManager()
                    .getBestRuntimeForVersion(instance != null ? instance.getVersionId() : null);
            if (runtime.isPresent()) {
                Path javaExecutable = Path.of(runtime.get().getPath(), "bin", javaBin);
                if (Files.isRegularFile(javaExecutable)) {
                    return javaExecutable;
                }
            }
        } catch (Exception ignored) {
        }

        Path packagedJava = Path.of(System.getProperty("java.home"), "bin", javaBin);
        if (Files.isRegularFile(packagedJava)) {
            return packagedJava;
        }

        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isBlank()) {
            Path javaExecutable = Path.of(javaHome, "bin", javaBin);
            if (Files.isRegularFile(javaExecutable)) {
                return javaExecutable;
            }
        }
        return null;
    }

    /**
     * Accepts a quoted value, which may contain spaces, or an unquoted value ending at whitespace.
     * In -Drebase.java.path="C:\My JDK" -Xmx2G, group 1 captures C:\My JDK; only the first
     * occurrence is used.
     */
    private static String parseJavaPath(String jvmArgs) {
        if (jvmArgs == null || jvmArgs.isBlank()) return null;
        Matcher matcher = Pattern.compile("-Drebase\\.java\\.path=(?:\"([^\"]+)\"|([^\\s]+))").matcher(jvmArgs);
        if (!matcher.find()) return null;
        return matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
    }

    /**
     * A value whose file name is not java or java.exe is treated as a Java home, so /opt/jdk
     * becomes /opt/jdk/bin/java. The result is kept only if that file exists.
     */
    private static Path normalizeJavaExecutable(String value, String javaBin) {
        if (value == null || value.isBlank()) {
            return null;
        }
        Path path = Path.of(value.trim());
        String lower = path.getFileName() != null ? path.getFileName().toString().toLowerCase() : "";
        if (!lower.equals("java") && !lower.equals("java.exe")) {
            path = path.resolve("bin").resolve(javaBin);
        }
        return Files.isRegularFile(path) ? path : null;
    }

    private static void applySize(LocalServerControllerModels.StartRequest request, TermSize size) {
        if (request == null || size == null) return;
        request.columns = size.getColumns();
        request.rows = size.getRows();
    }

    /**
     * The instance id is preferred, then the path, then an empty string. This value keys every
     * controller request for the instance.
     */
    private static String serverId(Instance instance) {
        if (instance == null) return "";
        if (instance.getInstanceId() != null && !instance.getInstanceId().isBlank()) {
            return instance.getInstanceId();
        }
        return instance.getPath() != null ? instance.getPath() : "";
    }

    private static <T> T get(Endpoint endpoint, String path, Class<T> type, int timeoutMs) throws IOException {
        HttpURLConnection connection = open(endpoint, path, "GET", timeoutMs);
        return readResponse(connection, type);
    }

    /**
     * Default 5000 ms timeout for posts other than /start and /stop.
     */
    private static <T> T post(Endpoint endpoint, String path, Object body, Class<T> type) throws IOException {
        return post(endpoint, path, body, type, 5000);
    }

    /**
     * The body is serialized before the stream is opened so the exact byte length can be fixed,
     * and the output is closed before the response is read.
     */
    private static <T> T post(Endpoint endpoint, String path, Object body, Class<T> type, int timeoutMs) throws IOException {
        HttpURLConnection connection = open(endpoint, path, "POST", timeoutMs);
        connection.setDoOutput(true);
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(bytes);
        }
        return readResponse(connection, type);
    }

    /**
     * Handshake: the token, serverId and clientId are written as length-prefixed modified UTF-8,
     * and a single UTF reply is read. Anything other than "OK" closes the socket and becomes the
     * exception message. On success, the open socket passes to the caller.
     */
    private static Socket openStream(Endpoint endpoint, String serverId, String clientId) throws IOException {
        Socket socket = new Socket();
        socket.setTcpNoDelay(true);
        socket.connect(new InetSocketAddress("127.0.0.1", endpoint.streamPort), 2500);
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        output.writeUTF(endpoint.token);
        output.writeUTF(serverId);
        output.writeUTF(clientId);
        output.flush();
        DataInputStream input = new DataInputStream(socket.getInputStream());
        String response = input.readUTF();
        if (!"OK".equals(response)) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw new IOException(response != null && !response.isBlank() ? response : "Terminal stream failed");
        }
        return socket;
    }

    private static HttpURLConnection open(Endpoint endpoint, String path, String method, int timeoutMs) throws IOException {
        URL url = new URL("http://127.0.0.1:" + endpoint.port + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setRequestProperty("Authorization", "Bearer " + endpoint.token);
        return connection;
    }

    private static <T> T readResponse(HttpURLConnection connection, Class<T> type) throws IOException {
        // For status codes of 400 and above the error stream is parsed, so a JSON error body still
        // maps onto the response type and callers see ok false instead of an exception.
        try (Reader reader = new InputStreamReader(connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        }
    }

    private static String enc(String value) {
        // Null is encoded as an empty string, so the query becomes serverId= with no value.
        return URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8);
    }

    private static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    /**
     * The HTTP port, the stream socket port, the shared token and the controller pid, all as read
     * from the discovery file.
     */
    record Endpoint(int port, int streamPort, String token, long pid) {
    }

    /**
     * Carries the status snapshot taken when a stop failed, so callers can show the state; the
     * snapshot may be null when no status could be read.
     */
    public static final class ControllerRequestException extends IOException {
        private final LocalServerControllerModels.StatusResponse status;

        private ControllerRequestException(String message, LocalServerControllerModels.StatusResponse status) {
            super(message);
            this.status = status;
        }

        public LocalServerControllerModels.StatusResponse getStatus() {
            return status;
        }
    }
}
