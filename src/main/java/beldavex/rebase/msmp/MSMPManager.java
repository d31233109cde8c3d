package beldavex.rebase.msmp;

import java.io.StringReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceState;
import beldavex.rebase.localcontrol.LifecycleManager;
import beldavex.rebase.msmp.dto.Player;
import beldavex.rescreen.debug.DebugManager;
import beldavex.rescreen.ui.core.ScreenManager;

public class MSMPManager {
    private final Instance instance;
    private IMSMPApi msmpApi;
    private CompletableFuture<String> msmpTokenFuture = new CompletableFuture<>();
    public boolean isConnected = false;
    private boolean isConnectionInProgress = false;
    private String discoveredHost;
    private int discoveredPort;
    private ScheduledThreadPoolExecutor retryScheduler;
    private boolean isRetryActive = false;
    /**
     * 0 means no retry deadline is active.
     */
    private long retryDeadlineMillis = 0;
    // Handshake backoff controls to prevent rapid connect retry storms
    private long lastConnectAttemptTime = 0;
    
    private final List<Consumer<String>> statusListeners = new CopyOnWriteArrayList<>();
    private Consumer<List<Player>> onPlayersChange;
    private Consumer<String> onLifecycleEvent;
    private String currentStatus = "MSMP: Disconnected";
    private List<Player> currentPlayers = new ArrayList<>();
    

    private static final Pattern MSMP_TOKEN_PATTERN = Pattern.compile(".*Generated one-time management server token: ([a-zA-Z0-9]+).*");
    private static final Pattern MSMP_TOKEN_PATTERN_ALT = Pattern.compile(".*one-time management.*token.*: ([a-zA-Z0-9]+).*", Pattern.CASE_INSENSITIVE);
    private static final Pattern MSMP_TOKEN_PATTERN_FALLBACK = Pattern.compile(".*management.*token.*: ([a-zA-Z0-9]+).*", Pattern.CASE_INSENSITIVE);
    private static final Pattern MANAGEMENT_LISTEN_PATTERN = Pattern.compile(".*(?:management|json\\s*-?\\s*rpc).*(?:listening|server)(?:\\s+on)?\\s+([^:\\s]+):(\\d+).*", Pattern.CASE_INSENSITIVE);

    public MSMPManager(Instance instance) {
        this.instance = instance;
    }

    public IMSMPApi getApi() {
        return msmpApi;
    }

    /**
     * Accessor for the associated Instance. Primarily used by UI/logic to scope
     * per-instance data (e.g., provisioned operators) and read properties.
     */
    public Instance getInstance() {
        return instance;
    }

    public void addStatusListener(Consumer<String> listener) {
        if (listener != null) {
            statusListeners.add(listener);
            // The initial call runs on the caller's thread, not on the screen executor.
            listener.accept(currentStatus); // Fire current status immediately
        }
    }

    public void removeStatusListener(Consumer<String> listener) {
        if (listener != null) {
            statusListeners.remove(listener);
        }
    }

    public void setOnPlayersChange(Consumer<List<Player>> onPlayersChange) {
        this.onPlayersChange = onPlayersChange;
        if (this.onPlayersChange != null) {
            this.onPlayersChange.accept(currentPlayers); // Fire current players immediately
        }
    }

    public List<Player> getCurrentPlayers() {
        return new ArrayList<>(currentPlayers);
    }

    public void setOnLifecycleEvent(Consumer<String> onLifecycleEvent) {
        this.onLifecycleEvent = onLifecycleEvent;
    }

    private void updateStatus(String status) {
        this.currentStatus = status;
        if (!statusListeners.isEmpty()) {
            // Listeners run on the screen executor. Each one's exception is swallowed so it cannot
            // stop the rest. currentStatus is set first so late subscribers see the newest value.
            ScreenManager.getInstance().execute(() -> {
                for (Consumer<String> listener : statusListeners) {
                    try {
                        listener.accept(status);
                    } catch (Exception ignored) {}
                }
            });
        }
    }

    private void updatePlayers(List<Player> players) {
        // The list is stored as given, while getCurrentPlayers hands out copies.
        this.currentPlayers = players;
        if (this.onPlayersChange != null) {
            ScreenManager.getInstance().execute(() -> this.onPlayersChange.accept(players));
        }
    }

    private void handleLifecycleEvent(String event) {
        DebugManager.getInstance().recordEvent(instance.getInstanceId(), "Lifecycle", "MSMP", "Event: " + event);
        
        if (onLifecycleEvent != null) {
            onLifecycleEvent.accept(event);
        }

        // Map MSMP lifecycle events to UI/instance states
        if ("started".equalsIgnoreCase(event)) {
            // Signal readiness
            LifecycleManager.markReady(instance);
            instance.setState(InstanceState.RUNNING);
        } else if ("stopping".equalsIgnoreCase(event)) {
            // Do NOT force STOPPED if we are in STARTING.
            if (instance.getState() == InstanceState.STARTING) {
                return;
            }
            instance.setState(InstanceState.STOPPED);
        } else if ("saving".equalsIgnoreCase(event)) {
            instance.setState(InstanceState.SAVING);
        } else if ("saved".equalsIgnoreCase(event)) {
            instance.setState(InstanceState.SAVED);
            // After a short delay, return to RUNNING if still SAVED
            java.util.concurrent.CompletableFuture.delayedExecutor(5, java.util.concurrent.TimeUnit.SECONDS).execute(() -> {
                if (instance.getState() == InstanceState.SAVED) {
                    instance.setState(InstanceState.RUNNING);
                }
            });
        }
    }

    public void handleConsoleLine(String line) {
        if (line == null) return;

        // Try to discover management listen host:port from console logs
        Matcher listen = MANAGEMENT_LISTEN_PATTERN.matcher(line);
        if (listen.matches() || listen.find()) {
            String listenHost = listen.group(1);
            String configuredHost = instance.getServerProperties().getProperty("management-server-host", "localhost");
            // Only accept a listen address that is local or matches the configured management host
            if (isLocalhost(listenHost) || listenHost.equalsIgnoreCase(configuredHost)) {
                discoveredHost = listenHost;
                // \d+ can exceed int range, such as 99999999999, which makes parseInt throw and
                // falls back to 25585.
                try { discoveredPort = Integer.parseInt(listen.group(2)); } catch (Exception ignored) { discoveredPort = 25585; }
                // Update registry so others can discover
                MSMPDiscoveryRegistry.put(instance.getInstanceId(), discoveredHost, discoveredPort);
                DebugManager.getInstance().recordEvent(instance.getInstanceId(), "Discovery", "MSMP",
                        "Discovered at " + discoveredHost + ":" + discoveredPort);
            }
        }

        // Tokens are captured only while the future is pending, which is once per STARTING cycle.
        if (msmpTokenFuture == null || msmpTokenFuture.isDone()) return;

        // Patterns run from most to least specific, and the first match completes the future, so
        // later token lines in the same run are ignored. With the greedy leading .*, the text
        // after the last ": " is taken, cut at the first non-alphanumeric: "token: abc123-x"
        // yields "abc123".
        Matcher matcher = MSMP_TOKEN_PATTERN.matcher(line);
        if (matcher.matches() || matcher.find()) {
            msmpTokenFuture.complete(matcher.group(1));
            DebugManager.getInstance().recordEvent(instance.getInstanceId(), "Auth", "MSMP", "Token captured from console");
            return;
        }
        
        // Try alternative patterns if the first one doesn't match
        matcher = MSMP_TOKEN_PATTERN_ALT.matcher(line);
        if (matcher.matches() || matcher.find()) {
            msmpTokenFuture.complete(matcher.group(1));
            DebugManager.getInstance().recordEvent(instance.getInstanceId(), "Auth", "MSMP", "Token captured from console (alt)");
            return;
        }
        
        // Fallback: try to find any token-like pattern
        matcher = MSMP_TOKEN_PATTERN_FALLBACK.matcher(line);
        if (matcher.matches() || matcher.find()) {
            msmpTokenFuture.complete(matcher.group(1));
            DebugManager.getInstance().recordEvent(instance.getInstanceId(), "Auth", "MSMP", "Token captured from console (fallback)");
        }
    }

    public void handleInstanceStateChange(InstanceState newState) {
        DebugManager.getInstance().recordEvent(instance.getInstanceId(), "Lifecycle", "Manager", "State changed to " + newState);
        switch (newState) {
            case STARTING:
                // Reset any previous connection/token state for a fresh handshake
                // When a new STARTING happens, force replacing a possibly completed token future
                // so the next run can complete it again.
                resetConnectionState(true);
                updateStatus("Server starting...");
                // Start retrying connection to catch early startup phases
                startRetry();
                break;
            case RUNNING:
                // Retry connection when server reports running, as MSMP may take longer
                if (!isConnected && !isConnectionInProgress) {
                    connect();
                }
                // Keep retry alive in case MSMP is not yet ready to receive connections.
                startRetry();
                break;
            case STOPPED:
            case CRASHED:
                disconnect();
                updateStatus("Server stopped");
                break;
        }
    }

    private void resetConnectionState(boolean forceTokenReset) {
        // If forced, always start a fresh token future for this JVM handshake.
        // Otherwise only replace a token future that has completed exceptionally.
        if (forceTokenReset || msmpTokenFuture == null || (msmpTokenFuture.isDone() && msmpTokenFuture.isCompletedExceptionally())) {
            msmpTokenFuture = new CompletableFuture<>();
        }
        isConnectionInProgress = false;
        this.isConnected = false;
        if (msmpApi != null) {
            msmpApi.close();
            msmpApi = null;
        }
    }

    public void disconnect() {
        if (msmpApi != null) {
            msmpApi.close();
            msmpApi = null;
        }
        this.isConnected = false;
        this.isConnectionInProgress = false;
        stopRetry();
        MSMPConnectionRegistry.remove(instance.getInstanceId());
    }

    /**
     * Start a retry loop that attempts to connect periodically during STARTING/RUNNING
     * phases, until connected or the deadline passes.
     */
    private void startRetry() {
        // Repeated STARTING/RUNNING events and connect() calls share one loop, and the deadline is
        // not extended.
        if (isRetryActive) return;
        isRetryActive = true;
        // Retries run every 5 s after a 5 s initial delay, so the 120 s window allows about 24
        // attempts.
        retryDeadlineMillis = System.currentTimeMillis() + 120_000; // ~2 minutes
        if (retryScheduler != null) {
            try { retryScheduler.shutdownNow(); } catch (Exception ignored) {}
        }
        retryScheduler = new java.util.concurrent.ScheduledThreadPoolExecutor(
            1, r -> new Thread(r, "MSMP-Retry-" + instance.getInstanceId()));
        retryScheduler.scheduleAtFixedRate(() -> {
            try {
                // If we're already connected, stop retrying
                if (isConnected || (msmpApi != null && msmpApi.isConnected())) {
                    // Calling shutdownNow from inside its own task is harmless here because the
                    // task returns right after.
                    stopRetry();
                    return;
                }

                instance.getState();
                // Timeout if exceeded deadline
                if (System.currentTimeMillis() > retryDeadlineMillis) {
                    if (!isConnected) updateStatus("MSMP: Connection timed out");
                    stopRetry();
                    return;
                }

                // If a handshake is already in progress, wait
                if (isConnectionInProgress) return;

                // Attempt a connect; connect() will update status appropriately
                connect();
            } catch (Throwable t) {
                // Avoid scheduler death due to unchecked errors
            }
        }, 5000, 5000, TimeUnit.MILLISECONDS);
    }

    private void stopRetry() {
        isRetryActive = false;
        retryDeadlineMillis = 0;
        if (retryScheduler != null) {
            try { retryScheduler.shutdownNow(); } catch (Exception ignored) {}
            retryScheduler = null;
        }
    }

    /**
     * Resolve a persistent management secret from server.properties, if available.
     * Supports both dotted and dashed keys.
     */
    private String getPersistentSecret(Properties p) {
        // Lookup order is dashed secret, dotted secret, dashed token, dotted token, and empty
        // values count as absent.
        String secret = p.getProperty("management-server-secret");
        if (secret != null && !secret.isEmpty()) return secret;
        String secretDot = p.getProperty("management.server.secret");
        if (secretDot != null && !secretDot.isEmpty()) return secretDot;
        String token = p.getProperty("management-server-token");
        if (token != null && !token.isEmpty()) return token;
        String tokenDot = p.getProperty("management.server.token");
        if (tokenDot != null && !tokenDot.isEmpty()) return tokenDot;
        return null; // No persistent credential configured
    }

    private boolean isLocalhost(String host) {
        return host == null || host.trim().isEmpty() || 
               "localhost".equalsIgnoreCase(host) || 
               "127.0.0.1".equals(host) || 
               "0.0.0.0".equals(host);
    }

    public void connect() {
        // Prevent multiple concurrent connection attempts
        if (isConnected || isConnectionInProgress) {
            return;
        }

        // Reuse existing global API connection if it exists
        IMSMPApi existingApi = MSMPConnectionRegistry.get(instance.getInstanceId());
        if (existingApi != null && existingApi.isConnected()) {
            this.msmpApi = existingApi;
            if (this.msmpApi instanceof MSMPClient) {
                ((MSMPClient) this.msmpApi).setContextId(instance.getInstanceId());
            }
            handleSuccessfulConnection();
            return;
        }

        long now = System.currentTimeMillis();
        // Attempts closer than 1 s apart are dropped before the in-progress flag is set. The 5 s
        // retry period never hits this, but a RUNNING event right after a scheduled attempt can.
        if (now - lastConnectAttemptTime < 1000) {
            return;
        }
        lastConnectAttemptTime = now;
        isConnectionInProgress = true;

        // Start retry loop if not already active so we can recover after timeouts
        if (!isRetryActive) startRetry();

        updateStatus("MSMP: Connecting...");

        // Create the MSMP client on first use
        if (msmpApi == null) {
            msmpApi = new MSMPClient();
            ((MSMPClient) msmpApi).setContextId(instance.getInstanceId());
        }

        Path propertiesPath = Paths.get(instance.getPath()).resolve("server.properties");


        // A failed or empty read is ignored and the cached properties are used. putAll only adds
        // or overwrites, so keys removed from the file stay in the cache.
        InstanceApi.of(this.instance).files().read(propertiesPath)
            .handle((content, ex) -> {
                Properties p = new Properties();
                if (content != null) {
                    try { p.load(new StringReader(content)); } catch (Exception ignored) {}
                }
                
                // Synchronize with live persistence if properties were found
                if (!p.isEmpty()) {
                    instance.getServerProperties().putAll(p);
                }
                
                return instance.getServerProperties();
            })
            .thenCompose(props -> {
                // Either key spelling set to "true" enables the server. Anything else, including
                // absence, counts as disabled.
                boolean enabled = Boolean.parseBoolean(props.getProperty("management-server-enabled", "false"))
                        || Boolean.parseBoolean(props.getProperty("management.server.enabled", "false"));
                if (!enabled) {
                    return java.util.concurrent.CompletableFuture.failedFuture(
                        new IllegalStateException("MSMP disabled in server.properties")
                    );
                }

                // Prefer persistent secret/token if configured; otherwise fall back to console token
                String persistentSecret = getPersistentSecret(props);
                if (persistentSecret != null && !persistentSecret.isEmpty()) {
                    return java.util.concurrent.CompletableFuture.completedFuture(persistentSecret);
                }
                
                // If token future is already done (and not exceptionally), we can use it immediately
                if (msmpTokenFuture == null) {
                    msmpTokenFuture = new CompletableFuture<>();
                }
                
                if (!msmpTokenFuture.isDone()) {
                    updateStatus("Waiting for management token…");
                }
                // The chain waits on this future until a console line completes it, and
                // isConnectionInProgress stays true meanwhile, so scheduled retries skip rather
                // than stack up.
                return msmpTokenFuture;
            })
            .thenCompose(token -> {
                Properties p = instance.getServerProperties();
                // The dashed TLS key wins and the dotted one is read only when the dashed key is
                // absent. The port uses only the dashed key, and a non-numeric value falls back to
                // 25585.
                boolean tlsEnabled = Boolean.parseBoolean(p.getProperty("management-server-tls-enabled",
                    p.getProperty("management.server.tls.enabled", "false")));
                String propHost = p.getProperty("management-server-host", "localhost");
                int port = 25585;
                try {
                    port = Integer.parseInt(p.getProperty("management-server-port", "25585"));
                } catch (Exception ignored) {}
                // Values discovered from the console override server.properties.
                String host = (discoveredHost != null) ? discoveredHost : propHost;
                int usePort = (discoveredPort > 0) ? discoveredPort : port;

                // Resolve host: if it's a remote instance, prioritize the backend's host metadata 
                // over the server.properties file if the properties host is localhost.
                if (instance.getBackend() != null) {
                    String backendHost = instance.getBackend().getFileSystem().getMetadata("host");
                    if (backendHost != null && !backendHost.isEmpty()) {
                        // The backend host replaces only local values, which also covers null,
                        // blank and 0.0.0.0.
                        if (isLocalhost(host)) {
                            host = backendHost;
                        }
                    }
                }

                String scheme = tlsEnabled ? "wss://" : "ws://";
                String wsUrl = scheme + host;
                return msmpApi.connect(wsUrl, usePort, token);
            })
            .thenAccept(success -> {
                if (success) {
                    handleSuccessfulConnection();
                } else {
                    updateStatus("MSMP: Connection failed");
                }
            })
            .whenComplete((res, err) -> {
                // This runs on success, failure and exception alike, so the in-progress flag is
                // always cleared. err arrives wrapped in a CompletionException, so the cause's
                // message is shown, for example "MSMP Error: MSMP disabled in server.properties".
                isConnectionInProgress = false;
                if (err != null) {
                    String errMsg = err.getCause() != null ? err.getCause().getMessage() : err.getMessage();
                    updateStatus("MSMP Error: " + errMsg);
                }
            });
    }

    private void handleSuccessfulConnection() {
        // Retry stops before the flag is set, so a scheduled run cannot start a second handshake.
        stopRetry();
        this.isConnected = true;
        MSMPConnectionRegistry.put(instance.getInstanceId(), msmpApi);

        // Move to RUNNING only if not already RUNNING
        if (instance.getState() != InstanceState.RUNNING) {
            instance.setState(InstanceState.RUNNING);
        }

        // Fetch initial state
        if (onPlayersChange != null) {
            // The first fetch only happens when a listener exists, and the second fetch after
            // subscribing catches changes made between the two calls.
            msmpApi.getPlayers().thenAccept(this::updatePlayers);
        }
        
        updateStatus("MSMP: Connected");
        DebugManager.getInstance().recordEvent(instance.getInstanceId(), "Connection", "MSMP", "Connected successfully");

        msmpApi.subscribeToLifecycle(this::handleLifecycleEvent);
        msmpApi.subscribeToPlayers(this::updatePlayers);

        // Refresh players after subscribing
        msmpApi.getPlayers().thenAccept(this::updatePlayers);
    }
}
