/*
 * Publishes a Discord Rich Presence built from the application's current screen and the state of
 * its local instances. A single daemon thread runs tick every two seconds and whenever a context,
 * metric or instance change asks for one. Each tick checks the enable flag and application id,
 * starts or restarts the transport through the abstract hooks, picks the instance to show as
 * playing, builds a PresenceSpec and sends it only when it differs from the last one sent. The
 * setter methods store the viewed context in volatile fields, instance state listeners record
 * running start times, and metric reports are cached per instance id. Icon URLs are resolved
 * lazily: background tasks fill the caches while the default asset is shown, and a later tick
 * picks up the result.
 */
package beldavex.rebase.discord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import beldavex.rebase.Rebase;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.instance.InstanceState;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.MarketplaceModels;

/**
 * Subclasses supply the transport through the five abstract hooks and may override
 * resolvePlayerCount, allowRunningPresenceFor, adjustRunningPresenceInstance and
 * resolveInstanceIconPath. All other behaviour is driven by tick.
 */
public abstract class RebaseDiscordRpcService {
    /**
     * The screen the user is on, set by the set*Active methods; it selects the branch of
     * buildPresence used when no instance is shown as playing.
     */
    public enum ContextKind {
        HOME,
        LOCAL_TERMINAL,
        INSTANCE,
        STUDIO,
        CUSTOM
    }

    /**
     * Per-application constants. Each *Key names a config property holding a presence template,
     * and the matching *Default is used when that property is absent. The system property named by
     * applicationIdProperty overrides applicationId. applicationAsset serves both as the fallback
     * large image and as the small image.
     */
    public record AppDefaults(
            String applicationId,
            String applicationName,
            String applicationAsset,
            String applicationIdProperty,

            String homeDetailsKey,
            String homeStateKey,
            String homeDetailsDefault,
            String homeStateDefault,

            String instanceDetailsKey,
            String instanceStateKey,
            String instanceDetailsDefault,
            String instanceStateDefault,

            String runningDetailsKey,
            String runningStateKey,
            String runningDetailsDefault,
            String runningStateDefault,

            String studioDetailsKey,
            String studioStateKey,
            String studioDetailsDefault,
            String studioStateDefault
    ) {
    }

    /**
     * Compared with equals in tick so that an unchanged presence is not resent. startTimestamp is
     * in epoch seconds, and null means no elapsed timer is shown.
     */
    public record PresenceSpec(
            String details,
            String state,
            String largeImageKey,
            String largeImageText,
            String smallImageKey,
            String smallImageText,
            Long startTimestamp
    ) {
    }

    /**
     * Last reported statistics for one instance; zero values render as empty tokens in
     * applyTokens.
     */
    public record ServerMetrics(
            int playerCount,
            long uptimeMs,
            double cpuPercent,
            long memoryBytes,
            long memoryLimitBytes
    ) {
    }

    private final RebaseConfigManager configManager;
    private final InstanceManager instanceManager;
    private final AppDefaults defaults;

    /**
     * The key is the instance id plus the identity hash. Two distinct Instance objects with the
     * same id therefore each get their own listener, while tracking the same object again adds
     * none.
     */
    private final Map<String, Consumer<InstanceState>> instanceStateListeners = new ConcurrentHashMap<>();
    /**
     * Epoch seconds of the latest state change per instance id; chooseActivePlayingInstance uses
     * it as its second tie-breaker.
     */
    private final Map<String, Long> lastStateChangeEpochSeconds = new ConcurrentHashMap<>();
    /**
     * Set only on the first playing state and removed on STOPPED or CRASHED. A sequence such as
     * RUNNING, SAVING, RUNNING therefore keeps the original elapsed time.
     */
    private final Map<String, Long> instanceRunningStartEpochSeconds = new ConcurrentHashMap<>();
    /**
     * Maps "provider:projectId" to an icon URL; entries are filled asynchronously by
     * resolveInstanceLargeImageKey.
     */
    private final Map<String, String> modpackIconUrlCache = new ConcurrentHashMap<>();
    /**
     * Keyed by localIconCacheKey, which includes the file's size and modification time, so editing
     * the icon produces a new key and a new upload.
     */
    private final Map<String, String> uploadedLocalIconUrlCache = new ConcurrentHashMap<>();
    /**
     * The in-flight sets stop a second background fetch or upload being scheduled for a key while
     * one is still pending.
     */
    private final Set<String> modpackIconInFlight = ConcurrentHashMap.newKeySet();
    private final Set<String> localIconUploadInFlight = ConcurrentHashMap.newKeySet();
    /**
     * A key in this set is never uploaded again while the service runs; only a changed file, which
     * gives a new key, is tried again.
     */
    private final Set<String> localIconUploadFailed = ConcurrentHashMap.newKeySet();
    private final Map<String, ServerMetrics> serverMetrics = new ConcurrentHashMap<>();

    /**
     * The context fields are volatile because UI callers write them and the executor thread reads
     * them in tick.
     */
    private volatile ContextKind contextKind = ContextKind.HOME;
    private volatile Instance viewedInstance;
    private volatile String viewedTitle = "";

    private volatile String activeViewName = "";
    private volatile String activeStudioName = "";

    private volatile String customDetailsTemplate = "";
    private volatile String customStateTemplate = "";

    /**
     * Set by the state listener. The instance stays a selection candidate even if
     * getLocalInstances no longer returns it.
     */
    private volatile String activePlayingInstanceId;
    private volatile Instance activePlayingInstance;

    /**
     * The last spec handed to the transport; null forces a send on the next tick.
     */
    private volatile PresenceSpec lastPresence;
    private volatile long lastUserActivityMillis = System.currentTimeMillis();
    /**
     * Start of the elapsed timer for every presence except the running one. It is reset when the
     * context really changes or when the active playing instance stops.
     */
    private volatile long generalStartEpochSeconds = System.currentTimeMillis() / 1000;

    /**
     * Guards creation and teardown of the executor.
     */
    private final Object lifecycleLock = new Object();
    private ScheduledExecutorService executor;
    /**
     * Records whether the transport is up and for which application id; ensureInitialized restarts
     * the transport when the id changes.
     */
    private boolean initialized;
    private String initializedAppId;

    protected RebaseDiscordRpcService(RebaseConfigManager configManager, InstanceManager instanceManager, AppDefaults defaults) {
        this.configManager = configManager;
        this.instanceManager = instanceManager;
        this.defaults = defaults;
    }

    public void start() {
        synchronized (lifecycleLock) {
            // A second start returns here without scheduling anything. After shutdown, executor is
            // null again, so start can run again and will register another shutdown hook.
            if (executor != null) {
                return;
            }
            // A single thread runs ticks, icon fetches and uploads one after another. The daemon
            // flag keeps it from holding the JVM open.
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, defaults.applicationName() + "-Discord-Rpc");
                t.setDaemon(true);
                return t;
            });

            // The first tick runs at once, then every two seconds at a fixed rate.
            executor.scheduleAtFixedRate(this::tick, 0, 2, TimeUnit.SECONDS);
            Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, defaults.applicationName() + "-Discord-Rpc-Shutdown"));
        }

        // Runs outside the lock, because registering listeners and requesting a tick do not touch
        // executor state.
        refreshTrackedInstances();
        reloadSettings();
    }

    public void shutdown() {
        synchronized (lifecycleLock) {
            if (executor != null) {
                // shutdownNow interrupts queued work. Setting executor to null makes any later
                // requestTick run tick inline on the caller's thread.
                executor.shutdownNow();
                executor = null;
            }
            shutdownPresenceTransport();
        }
    }

    /**
     * Settings are read fresh on every tick, so a reload only needs a new tick.
     */
    public void reloadSettings() {
        requestTick();
    }

    public void refreshTrackedInstances() {
        // Repeated calls are harmless because trackInstance adds a listener only once per object.
        for (Instance instance : instanceManager.getLocalInstances()) {
            trackInstance(instance);
        }
    }

    public void trackInstance(Instance instance) {
        if (instance == null) {
            return;
        }
        // For example, id "survival" with identity hash 123456 gives the key "survival:123456".
        String key = instance.getInstanceId() + ":" + System.identityHashCode(instance);
        // The listener is added to the instance only when the key is new, and it is never removed.
        instanceStateListeners.computeIfAbsent(key, k -> {
            Consumer<InstanceState> listener = state -> onInstanceStateChanged(instance, state);
            instance.addStateListener(listener);
            return listener;
        });
    }

    public void setHomeActive(String viewName) {
        // Home and terminal contexts clear the viewed instance and title, so buildPresence uses
        // its fallback branch.
        setContext(ContextKind.HOME, null, "", viewName, "");
    }

    public void setLocalTerminalActive(String viewName) {
        setContext(ContextKind.LOCAL_TERMINAL, null, "", viewName, "");
    }

    public void setInstanceActive(Instance instance) {
        setInstanceActive(instance, "");
    }

    public void setInstanceActive(Instance instance, String viewName) {
        // With a null instance the title is blank. buildPresence then skips the INSTANCE branch
        // and shows the home presence.
        setContext(ContextKind.INSTANCE, instance, instance != null ? instance.getName() : "", viewName, "");
        trackInstance(instance);
    }

    public void setStudioActive(Instance instance, String title, String studioName) {
        // The title falls back to the instance name. studioName feeds the {studio} token.
        setContext(ContextKind.STUDIO, instance, firstNonBlank(title, instance != null ? instance.getName() : ""), "", studioName);
        trackInstance(instance);
    }

    protected void setCustomActive(Instance instance, String title, String viewName, String detailsTemplate,
                                   String stateTemplate) {
        // The templates are stored before setContext, which clears them for every other kind.
        // While either template is non-blank, tick drops the running presence, so a custom view
        // takes precedence over a playing instance.
        this.customDetailsTemplate = firstNonBlank(detailsTemplate, "");
        this.customStateTemplate = firstNonBlank(stateTemplate, "");
        setContext(ContextKind.CUSTOM, instance, firstNonBlank(title, instance != null ? instance.getName() : ""), viewName, "");
        trackInstance(instance);
    }

    public void updateMetrics(Instance instance, int playerCount, long uptimeMs, double cpuPercent, long memoryBytes,
                              long memoryLimitBytes) {
        // Reports without an instance id are dropped, because metrics are keyed by id.
        if (instance == null || instance.getInstanceId() == null) {
            return;
        }
        ServerMetrics existing = serverMetrics.get(instance.getInstanceId());
        // A report with only a player count keeps the previously known resource stats
        boolean playerOnly = uptimeMs <= 0 && cpuPercent <= 0 && memoryBytes <= 0 && memoryLimitBytes <= 0
                && existing != null;
        // Negative values are clamped to zero. For example, with an existing entry {3 players,
        // 60000 ms, 12.5%}, the call updateMetrics(i, 5, 0, 0, 0, 0) stores 5 players and keeps
        // 60000 ms and 12.5%. Without an existing entry the zeros are stored.
        serverMetrics.put(instance.getInstanceId(), new ServerMetrics(
                Math.max(0, playerCount),
                playerOnly ? existing.uptimeMs() : Math.max(0, uptimeMs),
                playerOnly ? existing.cpuPercent() : Math.max(0, cpuPercent),
                playerOnly ? existing.memoryBytes() : Math.max(0, memoryBytes),
                playerOnly ? existing.memoryLimitBytes() : Math.max(0, memoryLimitBytes)
        ));
        // Each report schedules a tick so that {players}, {cpu} and {ram} refresh promptly.
        requestTick();
    }

    public void markUserActivity() {
        // Resets the idle timer read by isIdleActive; setContext calls this on every context
        // switch.
        lastUserActivityMillis = System.currentTimeMillis();
    }

    protected RebaseConfigManager configManager() {
        return configManager;
    }

    protected AppDefaults defaults() {
        return defaults;
    }

    protected ServerMetrics metricsFor(Instance instance) {
        if (instance == null || instance.getInstanceId() == null) {
            // All zeros make {uptime}, {cpu} and {ram} render empty and {players} render "0".
            return new ServerMetrics(0, 0, 0, 0, 0);
        }
        ServerMetrics cached = serverMetrics.get(instance.getInstanceId());
        int playerCount = cached != null ? cached.playerCount() : 0;
        // The larger count wins. For example, a cached 2 and a resolver result of 4 give 4.
        playerCount = Math.max(playerCount, resolvePlayerCount(instance));
        if (cached == null) {
            return new ServerMetrics(playerCount, 0, 0.0, 0, 0);
        }
        return new ServerMetrics(
                playerCount,
                cached.uptimeMs(),
                cached.cpuPercent(),
                cached.memoryBytes(),
                cached.memoryLimitBytes()
        );
    }

    protected int resolvePlayerCount(Instance instance) {
        // The default of 0 lets the cached report decide the count.
        return 0;
    }

    /**
     * Called by ensureInitialized right after shutdownPresenceTransport, on whichever thread is
     * running tick.
     */
    protected abstract void initializePresenceTransport(String appId);

    /**
     * Called only when the desired spec differs from the last one sent, or after a clear.
     */
    protected abstract void updatePresenceTransport(PresenceSpec presence);

    /**
     * Called when the new presence drops the elapsed timer that the previous one had.
     */
    protected abstract void clearPresenceTransport();

    /**
     * Called on every tick while the transport is initialized.
     */
    protected abstract void runPresenceCallbacks();

    /**
     * Called by shutdown, on every tick while presence is disabled or lacks an application id, and
     * after any Throwable in tick, so it receives repeated calls.
     */
    protected abstract void shutdownPresenceTransport();

    private void setContext(ContextKind kind, Instance instance, String title, String viewName, String studioName) {
        // Values are normalized before comparison. Reselecting the same screen therefore keeps the
        // elapsed timer, and only a real change resets it.
        boolean changed = contextKind != kind
                || viewedInstance != instance
                || !Objects.equals(viewedTitle, firstNonBlank(title, ""))
                || !Objects.equals(activeViewName, firstNonBlank(viewName, ""))
                || !Objects.equals(activeStudioName, firstNonBlank(studioName, ""));

        contextKind = kind;
        viewedInstance = instance;
        viewedTitle = firstNonBlank(title, "");
        activeViewName = firstNonBlank(viewName, "");
        activeStudioName = firstNonBlank(studioName, "");

        // Clearing the templates ensures that leaving a custom view stops suppressing the running
        // presence in tick.
        if (kind != ContextKind.CUSTOM) {
            customDetailsTemplate = "";
            customStateTemplate = "";
        }

        if (changed) {
            generalStartEpochSeconds = System.currentTimeMillis() / 1000;
        }

        markUserActivity();
        // The tick is requested even when nothing changed, so that the idle state is lifted at
        // once.
        requestTick();
    }

    private void requestTick() {
        // The field is read once. If the executor was shut down after the read, execute rejects
        // the task and the request is simply dropped.
        ScheduledExecutorService exec = executor;
        if (exec == null) {
            tick();
            return;
        }
        try {
            exec.execute(this::tick);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Runs on whatever thread the Instance uses to notify its state listeners.
     */
    private void onInstanceStateChanged(Instance instance, InstanceState newState) {
        if (instance == null || newState == null) {
            return;
        }

        lastStateChangeEpochSeconds.put(instance.getInstanceId(), System.currentTimeMillis() / 1000);

        // The same five states are treated as playing in chooseActivePlayingInstance.
        boolean playingCandidate = newState == InstanceState.RUNNING
                || newState == InstanceState.STARTING
                || newState == InstanceState.INSTALLING
                || newState == InstanceState.SAVING
                || newState == InstanceState.SAVED;

        // Only an eligible instance becomes active. putIfAbsent keeps any earlier start time.
        if (playingCandidate && isInstanceEligibleForRpc(instance)) {
            activePlayingInstanceId = instance.getInstanceId();
            activePlayingInstance = instance;
            instanceRunningStartEpochSeconds.putIfAbsent(instance.getInstanceId(), System.currentTimeMillis() / 1000);
        } else if (newState == InstanceState.STOPPED || newState == InstanceState.CRASHED) {
            instanceRunningStartEpochSeconds.remove(instance.getInstanceId());
            if (Objects.equals(activePlayingInstanceId, instance.getInstanceId())) {
                activePlayingInstanceId = null;
                activePlayingInstance = null;
                generalStartEpochSeconds = System.currentTimeMillis() / 1000;
            }
        }

        requestTick();
    }

    private void tick() {
        // The steps run in order: enable check, application id, transport start, choice of the
        // playing instance, build, send. Any Throwable tears down the transport and resets the
        // state, so the next tick starts over.
        try {
            if (!isGlobalEnabled()) {
                // Dropping lastPresence here means that re-enabling presence forces a full resend.
                shutdownPresenceTransport();
                initialized = false;
                initializedAppId = null;
                lastPresence = null;
                return;
            }

            String appId = resolveApplicationId();
            if (appId == null) {
                shutdownPresenceTransport();
                initialized = false;
                initializedAppId = null;
                lastPresence = null;
                return;
            }

            ensureInitialized(appId);

            // The adjust hook runs first. The custom-template check and allowRunningPresenceFor
            // can each then veto the running presence, which falls back to the context presence.
            Instance playing = adjustRunningPresenceInstance(chooseActivePlayingInstance().orElse(null), contextKind, viewedInstance);
            if (!customDetailsTemplate.isBlank() || !customStateTemplate.isBlank()
                    || !allowRunningPresenceFor(playing, contextKind, viewedInstance)) {
                playing = null;
            }

            PresenceSpec desired = buildPresence(playing);
            if (desired == null) {
                shutdownPresenceTransport();
                initialized = false;
                initializedAppId = null;
                lastPresence = null;
                return;
            }

            // When the presence goes from timed to untimed, for example from a running instance to
            // a viewed STOPPED one, the transport is cleared first so the old timer does not
            // linger. Nulling lastPresence forces the send below.
            if (lastPresence != null
                    && lastPresence.startTimestamp() != null
                    && desired.startTimestamp() == null) {
                if (initialized) {
                    clearPresenceTransport();
                }
                lastPresence = null;
            }

            // Record equality covers all seven fields, so a change in the timestamp alone also
            // causes a resend.
            if (lastPresence == null || !lastPresence.equals(desired)) {
                updatePresenceTransport(desired);
                lastPresence = desired;
            }

            if (initialized) {
                runPresenceCallbacks();
            }
        } catch (Throwable ignored) {
            shutdownPresenceTransport();
            initialized = false;
            initializedAppId = null;
            lastPresence = null;
        }
    }

    private String resolveApplicationId() {
        // A non-blank system property wins and is trimmed, so " 123 " becomes "123". Otherwise the
        // trimmed default is used. A null result makes tick tear the transport down.
        String id = System.getProperty(defaults.applicationIdProperty());
        if (id != null && !id.trim().isEmpty()) {
            return id.trim();
        }
        return (defaults.applicationId() == null || defaults.applicationId().isBlank())
                ? null
                : defaults.applicationId().trim();
    }

    private boolean isGlobalEnabled() {
        // A missing property counts as enabled. Any value other than "true", ignoring case,
        // disables presence.
        return Boolean.parseBoolean(configManager.getProperties().getProperty("discordRpc.enabled", "true"));
    }

    private Optional<Instance> chooseActivePlayingInstance() {
        // Adding to a set collapses an active instance that is also in the local list, according
        // to Instance's equals.
        Set<Instance> candidates = ConcurrentHashMap.newKeySet();
        candidates.addAll(instanceManager.getLocalInstances());
        if (activePlayingInstance != null) {
            candidates.add(activePlayingInstance);
        }

        // The highest state priority wins, then the latest recorded state change (0 if none), then
        // getLastPlayed. For example, a RUNNING instance beats a STARTING one regardless of
        // timing, and of two RUNNING instances the one that changed state last wins.
        return candidates.stream()
                .filter(this::isInstanceEligibleForRpc)
                .filter(i -> i.getState() == InstanceState.RUNNING
                        || i.getState() == InstanceState.STARTING
                        || i.getState() == InstanceState.INSTALLING
                        || i.getState() == InstanceState.SAVING
                        || i.getState() == InstanceState.SAVED)
                .max(Comparator.comparingInt((Instance i) -> statePriority(i.getState()))
                        .thenComparingLong(i -> lastStateChangeEpochSeconds.getOrDefault(i.getInstanceId(), 0L))
                        .thenComparingLong(Instance::getLastPlayed));
    }

    private int statePriority(InstanceState state) {
        return switch (state) {
            case RUNNING -> 5;
            case STARTING -> 4;
            case INSTALLING -> 3;
            // SAVING and SAVED rank equally. The default case covers states that the playing
            // filter already excludes.
            case SAVING, SAVED -> 2;
            default -> 0;
        };
    }

    private boolean isInstanceEligibleForRpc(Instance instance) {
        if (instance == null) {
            return false;
        }
        // ENABLED and DISABLED match exactly and are case-sensitive. Any other value, including
        // the "INHERIT" default, follows the global flag. tick stops before selection when the
        // global flag is off, so ENABLED has no effect then.
        String mode = instance.getSettings().getProperty("discordRpc.enabledMode", "INHERIT");
        return switch (mode) {
            case "ENABLED" -> true;
            case "DISABLED" -> false;
            default -> isGlobalEnabled();
        };
    }

    /**
     * Optional instance-level gate for running-instance presence.
     */
    protected boolean allowRunningPresenceFor(Instance playing, ContextKind kind, Instance viewed) {
        // Returning false makes tick show the context presence instead of the running one.
        return true;
    }

    /**
     * Optional instance override for running presence.
     */
    protected Instance adjustRunningPresenceInstance(Instance playing, ContextKind kind, Instance viewed) {
        // Returning null has the same effect as a veto: tick builds the context presence.
        return playing;
    }

    private PresenceSpec buildPresence(Instance playing) {
        // The branches are checked in order: playing instance, CUSTOM, INSTANCE with a viewed
        // instance, STUDIO, then the home or terminal fallback.
        if (playing != null) {
            // An instance override beats the global config, which beats the default. The override
            // is returned untrimmed, and applyTokens trims the final text.
            String detailsTemplate = resolveInstanceOverride(playing, "discordRpc.detailsOverride")
                    .orElse(configManager.getProperties().getProperty(defaults.runningDetailsKey(), defaults.runningDetailsDefault()));
            String stateTemplate = resolveInstanceOverride(playing, "discordRpc.stateOverride")
                    .orElse(configManager.getProperties().getProperty(defaults.runningStateKey(), defaults.runningStateDefault()));

            String details = applyTokens(detailsTemplate, playing, "Running");
            String state = applyTokens(stateTemplate, playing, "Running");

            // computeIfAbsent supplies a start time when no listener has recorded one, for
            // instance for an instance that was already running when it was tracked.
            Long startTimestamp = instanceRunningStartEpochSeconds.computeIfAbsent(playing.getInstanceId(), k -> System.currentTimeMillis() / 1000);
            return new PresenceSpec(
                    details,
                    state,
                    resolveInstanceLargeImageKey(playing),
                    playing.getName(),
                    defaults.applicationAsset(),
                    defaults.applicationName(),
                    startTimestamp
            );
        }

        if (contextKind == ContextKind.CUSTOM) {
            // The custom view name fills {screen} as well as {view}.
            String details = applyTokens(customDetailsTemplate, viewedInstance, activeViewName);
            String state = applyTokens(customStateTemplate, viewedInstance, activeViewName);
            String largeImage = viewedInstance != null ? resolveInstanceLargeImageKey(viewedInstance) : defaults.applicationAsset();
            String largeText = firstNonBlank(viewedTitle, viewedInstance != null ? viewedInstance.getName() : defaults.applicationName());
            return new PresenceSpec(details, state, largeImage, largeText, defaults.applicationAsset(), defaults.applicationName(), generalStartEpochSeconds);
        }

        if (contextKind == ContextKind.INSTANCE && viewedInstance != null) {
            String detailsTemplate = configManager.getProperties().getProperty(defaults.instanceDetailsKey(), defaults.instanceDetailsDefault());
            String stateTemplate = configManager.getProperties().getProperty(defaults.instanceStateKey(), defaults.instanceStateDefault());

            String details = applyTokens(detailsTemplate, viewedInstance, "Instance");
            String state = applyTokens(stateTemplate, viewedInstance, "Instance");

            Long startTimestamp = generalStartEpochSeconds;
            // The timer is hidden for a STOPPED or CRASHED instance; the timed-to-untimed check in
            // tick then clears the old display.
            if (viewedInstance.getState() == InstanceState.STOPPED || viewedInstance.getState() == InstanceState.CRASHED) {
                startTimestamp = null;
            }

            return new PresenceSpec(
                    details,
                    state,
                    resolveInstanceLargeImageKey(viewedInstance),
                    viewedInstance.getName(),
                    defaults.applicationAsset(),
                    defaults.applicationName(),
                    startTimestamp
            );
        }

        if (contextKind == ContextKind.STUDIO) {
            String detailsTemplate = configManager.getProperties().getProperty(defaults.studioDetailsKey(), defaults.studioDetailsDefault());
            String stateTemplate = configManager.getProperties().getProperty(defaults.studioStateKey(), defaults.studioStateDefault());

            String details = applyTokens(detailsTemplate, viewedInstance, "Studio");
            String state = applyTokens(stateTemplate, viewedInstance, "Studio");

            String largeText = firstNonBlank(viewedTitle, viewedInstance != null ? viewedInstance.getName() : defaults.applicationName());
            return new PresenceSpec(
                    details,
                    state,
                    viewedInstance != null ? resolveInstanceLargeImageKey(viewedInstance) : defaults.applicationAsset(),
                    largeText,
                    defaults.applicationAsset(),
                    defaults.applicationName(),
                    generalStartEpochSeconds
            );
        }

        // LOCAL_TERMINAL uses fixed text. HOME, and any INSTANCE context without a viewed
        // instance, use the home templates.
        String detailsTemplate = (contextKind == ContextKind.LOCAL_TERMINAL)
                ? "Using Terminal"
                : configManager.getProperties().getProperty(defaults.homeDetailsKey(), defaults.homeDetailsDefault());
        String stateTemplate = (contextKind == ContextKind.LOCAL_TERMINAL)
                ? "Local Terminal"
                : configManager.getProperties().getProperty(defaults.homeStateKey(), defaults.homeStateDefault());

        // Idle replaces only the details line; the state line stays.
        if (isIdleActive()) {
            detailsTemplate = "Idle";
        }

        // A null instance gives empty instance tokens and zero metrics.
        String details = applyTokens(detailsTemplate, null, "Home");
        String state = applyTokens(stateTemplate, null, "Home");
        // No small image is set here, because the large image is already the application asset.
        return new PresenceSpec(
                details,
                state,
                defaults.applicationAsset(),
                defaults.applicationName(),
                null,
                null,
                generalStartEpochSeconds
        );
    }

    private Optional<String> resolveInstanceOverride(Instance instance, String key) {
        String v = instance.getSettings().getProperty(key);
        if (v == null) {
            return Optional.empty();
        }
        String trimmed = v.trim();
        // Missing or whitespace-only values count as absent; any other value is returned
        // untrimmed.
        return trimmed.isEmpty() ? Optional.empty() : Optional.of(v);
    }

    private boolean isIdleActive() {
        int minutes;
        try {
            // Defaults to 5 minutes, and an unparsable value also gives 5. Zero or a negative
            // value disables idle detection.
            minutes = Integer.parseInt(configManager.getProperties().getProperty("discordRpc.idleTimeoutMinutes", "5"));
        } catch (Exception ignored) {
            minutes = 5;
        }
        if (minutes <= 0) {
            return false;
        }
        // The 60L makes the product long. For example, 5 minutes give 300000 ms.
        long idleMillis = minutes * 60L * 1000L;
        return System.currentTimeMillis() - lastUserActivityMillis >= idleMillis;
    }

    private String resolveInstanceLargeImageKey(Instance instance) {
        if (instance == null) {
            return defaults.applicationAsset();
        }
        // The first non-blank of three setting keys is used. Only an http or https URL is accepted
        // as an explicit icon.
        String explicit = firstNonBlank(
                instance.getSettings().getProperty("discordRpc.iconUrl"),
                instance.getSettings().getProperty("serverIconUrl"),
                instance.getSettings().getProperty("iconUrl")
        );
        if (isHttpImageUrl(explicit)) {
            return explicit;
        }

        // Next comes an uploaded local icon. resolveUploadedLocalIconUrl returns "" while an
        // upload is pending or after one failed, which passes on to the modpack lookup.
        String uploadedLocalIcon = resolveUploadedLocalIconUrl(instance);
        if (isHttpImageUrl(uploadedLocalIcon)) {
            return uploadedLocalIcon;
        }

        String providerName = instance.getModpackProvider();
        String projectId = instance.getModpackProjectId();
        if (providerName == null || providerName.isBlank() || projectId == null || projectId.isBlank()) {
            return defaults.applicationAsset();
        }
        // The provider is trimmed and lower-cased, and the project id is trimmed. For example, "
        // Provider " and "abc" give "provider:abc".
        String cacheKey = providerName.trim().toLowerCase() + ":" + projectId.trim();
        String cachedUrl = modpackIconUrlCache.get(cacheKey);
        if (isHttpImageUrl(cachedUrl)) {
            return cachedUrl.trim();
        }
        // A false result means a fetch is already pending, so the default asset is shown until a
        // later tick finds the cache filled.
        if (!modpackIconInFlight.add(cacheKey)) {
            return defaults.applicationAsset();
        }
        ScheduledExecutorService exec = executor;
        if (exec != null) {
            // The in-flight key is released on every path, including provider completion on
            // another thread. A failed modpack fetch is not remembered and will be retried, and no
            // tick is requested on success: the regular two-second tick picks up the URL.
            exec.execute(() -> {
                try {
                    IResourceProvider provider = Rebase.get().getResourceProvider(providerName);
                    if (provider != null) {
                        provider.getResourceDetails(projectId).thenAccept(resource -> {
                            try {
                                if (resource != null && isHttpImageUrl(resource.iconUrl)) {
                                    modpackIconUrlCache.put(cacheKey, resource.iconUrl.trim());
                                }
                            } finally {
                                modpackIconInFlight.remove(cacheKey);
                            }
                        }).exceptionally(ex -> {
                            modpackIconInFlight.remove(cacheKey);
                            return null;
                        });
                    } else {
                        modpackIconInFlight.remove(cacheKey);
                    }
                } catch (Exception ignored) {
                    modpackIconInFlight.remove(cacheKey);
                }
            });
        } else {
            modpackIconInFlight.remove(cacheKey);
        }
        return defaults.applicationAsset();
    }

    private String resolveUploadedLocalIconUrl(Instance instance) {
        Optional<Path> iconPath = resolveInstanceIconPath(instance);
        if (iconPath.isEmpty()) {
            return "";
        }
        String cacheKey = localIconCacheKey(iconPath.get());
        if (cacheKey.isBlank()) {
            return "";
        }
        // Returns "" until an upload has succeeded. After that the cached URL is returned for as
        // long as the file's size and modification time stay the same.
        String cached = uploadedLocalIconUrlCache.get(cacheKey);
        if (isHttpImageUrl(cached)) {
            return cached.trim();
        }
        if (localIconUploadFailed.contains(cacheKey)) {
            return "";
        }
        if (!localIconUploadInFlight.add(cacheKey)) {
            return "";
        }
        ScheduledExecutorService exec = executor;
        // Without an executor no upload can be scheduled, so the in-flight key is released and a
        // later call may try again.
        if (exec == null) {
            localIconUploadInFlight.remove(cacheKey);
            return "";
        }
        exec.execute(() -> uploadLocalIcon(cacheKey, iconPath.get(), instance));
        return "";
    }

    protected Optional<Path> resolveInstanceIconPath(Instance instance) {
        // Returns the first non-empty regular file among icon.png, server-icon.png and
        // instance.png, checked in that order. An invalid path or an I/O error on one candidate
        // moves on to the next.
        if (instance == null || instance.getPath() == null || instance.getPath().isBlank()) {
            return Optional.empty();
        }
        Path instancePath;
        try {
            instancePath = Path.of(instance.getPath());
        } catch (Exception ignored) {
            return Optional.empty();
        }
        for (String candidate : List.of("icon.png", "server-icon.png", "instance.png")) {
            Path path = instancePath.resolve(candidate);
            try {
                if (Files.isRegularFile(path) && Files.size(path) > 0) {
                    return Optional.of(path);
                }
            } catch (Exception ignored) {
            }
        }
        return Optional.empty();
    }

    /**
     * Lets subclasses request a refresh through the same inline-or-executor path as the other
     * triggers.
     */
    protected void requestPresenceUpdate() {
        requestTick();
    }

    private String localIconCacheKey(Path path) {
        try {
            // The key joins the absolute normalized path, the size and the modification time in
            // milliseconds. Any failure returns "", which resolveUploadedLocalIconUrl treats as no
            // icon.
            Path normalized = path.toAbsolutePath().normalize();
            return normalized + ":" + Files.size(normalized) + ":" + Files.getLastModifiedTime(normalized).toMillis();
        } catch (Exception ignored) {
            return "";
        }
    }

    private void uploadLocalIcon(String cacheKey, Path path, Instance instance) {
        try {
            BeldaVex beldaVex = BeldaVex.getInstance();
            // Not being signed in releases the key without marking it failed, so the upload is
            // tried again on a later tick.
            if (beldaVex == null || !beldaVex.isAuthenticated()) {
                localIconUploadInFlight.remove(cacheKey);
                return;
            }
            // The upload goes to the project named by the lower-cased application name, under the
            // file name "discord-rpc-<instanceId>.png" with PUBLIC visibility.
            String projectId = defaults.applicationName().toLowerCase(Locale.ROOT);
            String name = "discord-rpc-" + safe(instance != null ? instance.getInstanceId() : "") + ".png";
            beldaVex.getApi().uploadMedia(projectId, "marketplace-image", name, "PUBLIC", path)
                    .thenAccept(asset -> {
                        // Success caches the URL and requests a tick so the icon appears at once.
                        // A non-http result or any exception marks the key failed for good.
                        String url = mediaUrl(asset);
                        if (isHttpImageUrl(url)) {
                            uploadedLocalIconUrlCache.put(cacheKey, url.trim());
                            requestTick();
                        } else {
                            localIconUploadFailed.add(cacheKey);
                        }
                        localIconUploadInFlight.remove(cacheKey);
                    })
                    .exceptionally(ex -> {
                        localIconUploadFailed.add(cacheKey);
                        localIconUploadInFlight.remove(cacheKey);
                        return null;
                    });
        } catch (Exception ignored) {
            localIconUploadFailed.add(cacheKey);
            localIconUploadInFlight.remove(cacheKey);
        }
    }

    private String mediaUrl(MarketplaceModels.MediaAsset asset) {
        if (asset == null) {
            return "";
        }
        // The embed URL is preferred. Otherwise the API is asked for a download URL by asset id,
        // and anything that is not http or https becomes "".
        if (isHttpImageUrl(asset.embedUrl)) {
            return asset.embedUrl.trim();
        }
        try {
            String url = BeldaVex.getInstance().getApi().getMediaDownloadUrl(asset.id);
            return isHttpImageUrl(url) ? url.trim() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private String applyTokens(String template, Instance instance, String screenName) {
        // Replacements are literal and run in sequence, and unknown tokens are left as written.
        // The final trim removes spaces left beside an empty token. For example, "{instance}
        // ({players} players)" with "Survival" and 3 players gives "Survival (3 players)".
        if (template == null) {
            return "";
        }

        String result = template;

        result = result.replace("{screen}", safe(screenName));
        result = result.replace("{view}", safe(activeViewName));
        result = result.replace("{studio}", safe(activeStudioName));

        ServerMetrics metrics = metricsFor(instance);
        result = result.replace("{players}", String.valueOf(metrics.playerCount()));
        result = result.replace("{uptime}", formatUptime(metrics.uptimeMs()));
        // Rounded with no decimals, so 12.6 gives "13%"; zero or a negative value gives "".
        result = result.replace("{cpu}", metrics.cpuPercent() > 0 ? String.format(Locale.ROOT, "%.0f%%", metrics.cpuPercent()) : "");
        result = result.replace("{ram}", formatMemory(metrics.memoryBytes(), metrics.memoryLimitBytes()));

        if (instance != null) {
            // {server} prefers the current viewedTitle and falls back to the instance's own name.
            result = result.replace("{server}", safe(firstNonBlank(viewedTitle, instance.getName())));
            result = result.replace("{instance}", safe(instance.getName()));
            result = result.replace("{version}", safe(instance.getVersionId()));
            result = result.replace("{loader}", instance.getModLoader() != null ? instance.getModLoader().toString() : "");
            result = result.replace("{state}", instance.getState() != null ? instance.getState().toString() : "");
        } else {
            result = result.replace("{server}", "");
            result = result.replace("{instance}", "");
            result = result.replace("{version}", "");
            result = result.replace("{loader}", "");
            result = result.replace("{state}", "");
        }

        return result.trim();
    }

    private void ensureInitialized(String appId) {
        // The transport is restarted only when it is not yet initialized or the application id has
        // changed. The old transport is always shut down before the new one starts.
        if (initialized && Objects.equals(initializedAppId, appId)) {
            return;
        }

        shutdownPresenceTransport();
        initializePresenceTransport(appId);
        initialized = true;
        initializedAppId = appId;
    }

    private String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns the first value with non-whitespace text, trimmed; if all are null or blank, it
     * returns "".
     */
    private String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    private boolean isHttpImageUrl(String value) {
        if (value == null) {
            return false;
        }
        // Only the scheme is checked, ignoring case and surrounding spaces; the rest of the URL is
        // not validated.
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        return trimmed.startsWith("https://") || trimmed.startsWith("http://");
    }

    private String formatUptime(long uptimeMs) {
        if (uptimeMs <= 0) {
            return "";
        }

        // Only the two largest units are shown. For example, 90061000 ms give "1d 1h", 3723000 ms
        // give "1h 2m", 61000 ms give "1m 1s", and 999 ms give "0s".
        long totalSeconds = uptimeMs / 1000;
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        if (days > 0) {
            return days + "d " + hours + "h";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }

    private String formatMemory(long bytes, long limitBytes) {
        if (bytes <= 0) {
            return "";
        }
        // The limit appears after a slash only when it is positive, as in "512MB/2.0GB".
        if (limitBytes > 0) {
            return formatBytes(bytes) + "/" + formatBytes(limitBytes);
        }
        return formatBytes(bytes);
    }

    private String formatBytes(long bytes) {
        if (bytes <= 0) {
            return "";
        }
        double b = (double) bytes;
        String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int idx = 0;
        // Divides by 1024 until the value is below 1024 or the unit reaches TB. B and KB show no
        // decimals and larger units show one: 2048 gives "2KB", and 8589934592 gives "8.0GB".
        while (b >= 1024.0 && idx < units.length - 1) {
            b /= 1024.0;
            idx++;
        }
        if (idx <= 1) {
            return String.format(Locale.ROOT, "%.0f%s", b, units[idx]);
        }
        return String.format(Locale.ROOT, "%.1f%s", b, units[idx]);
    }
}
