/*
 * Smooths the state reported for local instances by remembering recent start and stop requests and
 * when the instance last became ready. resolve overrides requested states that contradict a
 * pending action within grace windows: 90 s after a start, 20 s after a stop, and 15 s after
 * reaching RUNNING. Entries live in a static concurrent map keyed by instance id or path. They are
 * created lazily on any access, including queries, and removed on stop, crash or clear. Non-local
 * instances pass through untouched, and during a start window RUNNING is accepted only after
 * markReady.
 */
package beldavex.rebase.localcontrol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceState;

public final class LifecycleManager {

    /**
     * While a start is this recent, contradictory reports are masked as STARTING. Afterwards, the
     * query methods treat the start as lapsed.
     */
    private static final long START_GRACE_MS = 90_000L;
    private static final long STOP_GRACE_MS = 20_000L;
    /**
     * After RUNNING is accepted, a STOPPED report is held back as RUNNING for this long.
     */
    private static final long READY_GRACE_MS = 15_000L;

    /**
     * Keyed by id(). A null instance, or one with no id and no path, maps to the blank key, which
     * clear never removes.
     */
    private static final Map<String, Lifecycle> LIFECYCLES = new ConcurrentHashMap<>();

    private LifecycleManager() {
    }

    /**
     * Unlike beginStart, this keeps any pending stop timestamp, so a stop followed by requestStart
     * leaves both windows open at once.
     */
    public static void requestStart(Instance instance) {
        if (!isLocal(instance)) {
            return;
        }
        Lifecycle lifecycle = lifecycle(instance);
        lifecycle.startRequestedAt = System.currentTimeMillis();
        lifecycle.ready = false;
        lifecycle.readyAt = 0L;
    }

    public static void beginStart(Instance instance) {
        if (!isLocal(instance)) {
            return;
        }
        Lifecycle lifecycle = lifecycle(instance);
        lifecycle.startRequestedAt = System.currentTimeMillis();
        lifecycle.stopRequestedAt = 0L;
        lifecycle.ready = false;
        lifecycle.readyAt = 0L;
    }

    /**
     * Zeroing the start means a stop always cancels a start window opened earlier.
     */
    public static void requestStop(Instance instance) {
        if (!isLocal(instance)) {
            return;
        }
        Lifecycle lifecycle = lifecycle(instance);
        lifecycle.stopRequestedAt = System.currentTimeMillis();
        lifecycle.startRequestedAt = 0L;
        lifecycle.ready = false;
        lifecycle.readyAt = 0L;
    }

    public static void markReady(Instance instance) {
        if (!isLocal(instance)) {
            return;
        }
        Lifecycle lifecycle = lifecycle(instance);
        lifecycle.ready = true;
        lifecycle.readyAt = System.currentTimeMillis();
    }

    /**
     * Expiry is lazy: the first query after the 20 s window zeroes the stale timestamp as a side
     * effect.
     */
    public static boolean isStopPending(Instance instance) {
        if (!isLocal(instance)) {
            return false;
        }
        Lifecycle lifecycle = lifecycle(instance);
        long now = System.currentTimeMillis();
        if (lifecycle.stopRequestedAt > 0L && (now - lifecycle.stopRequestedAt) <= STOP_GRACE_MS) {
            return true;
        }
        if (lifecycle.stopRequestedAt > 0L) {
            lifecycle.stopRequestedAt = 0L;
        }
        return false;
    }

    public static boolean isStartPending(Instance instance) {
        if (!isLocal(instance)) {
            return false;
        }
        Lifecycle lifecycle = lifecycle(instance);
        long now = System.currentTimeMillis();
        if (lifecycle.startRequestedAt > 0L && (now - lifecycle.startRequestedAt) <= START_GRACE_MS) {
            return true;
        }
        // An expired start also drops readiness, so old readiness cannot carry into a later start
        // window.
        if (lifecycle.startRequestedAt > 0L) {
            lifecycle.startRequestedAt = 0L;
            lifecycle.ready = false;
            lifecycle.readyAt = 0L;
        }
        return false;
    }

    public static boolean isLocal(Instance instance) {
        if (instance == null) {
            return false;
        }
        // A missing config or type counts as local. Otherwise only the type "LOCAL", in any case,
        // does.
        if (instance.getBackendConfig() == null || instance.getBackendConfig().type == null) {
            return true;
        }
        return "LOCAL".equalsIgnoreCase(instance.getBackendConfig().type);
    }

    public static void clear(Instance instance) {
        if (instance == null) {
            return;
        }
        clear(id(instance));
    }

    /**
     * Returns the state to report instead of requested, and may update or drop the instance's
     * entry. A null request is returned unchanged.
     */
    public static InstanceState resolve(Instance instance, InstanceState current, InstanceState requested) {
        if (!isLocal(instance) || requested == null) {
            return requested;
        }

        String id = id(instance);
        if (id.isBlank()) {
            return requested;
        }

        Lifecycle lifecycle = lifecycle(instance);
        long now = System.currentTimeMillis();
        boolean starting = lifecycle.startRequestedAt > 0L && (now - lifecycle.startRequestedAt) <= START_GRACE_MS;
        boolean stopping = lifecycle.stopRequestedAt > 0L && (now - lifecycle.stopRequestedAt) <= STOP_GRACE_MS;
        boolean recentlyReady = lifecycle.readyAt > 0L && (now - lifecycle.readyAt) <= READY_GRACE_MS;

        // STARTING passes only while a start window is open. A stale STARTING, say 100 s after the
        // request, keeps the current state instead.
        if (requested == InstanceState.STARTING) {
            return starting ? InstanceState.STARTING : current;
        }

        // Both windows are open only after requestStart follows requestStop. The newer start wins,
        // and running or terminal reports show as STARTING.
        if (starting && stopping
                && (requested == InstanceState.RUNNING
                || requested == InstanceState.STOPPED
                || requested == InstanceState.CRASHED)) {
            return InstanceState.STARTING;
        }

        // During a stop, reports implying a live process become STOPPED. Terminal reports are
        // accepted and end any start readiness, but the stop timestamp stays.
        if (stopping) {
            if (requested == InstanceState.RUNNING
                    || requested == InstanceState.STARTING
                    || requested == InstanceState.SAVING
                    || requested == InstanceState.SAVED) {
                return InstanceState.STOPPED;
            }
            if (requested == InstanceState.STOPPED || requested == InstanceState.CRASHED) {
                lifecycle.startRequestedAt = 0L;
                lifecycle.ready = false;
                lifecycle.readyAt = 0L;
                return requested;
            }
        }

        if (starting) {
            if (requested == InstanceState.STOPPED
                    || requested == InstanceState.SAVING
                    || requested == InstanceState.SAVED) {
                return InstanceState.STARTING;
            }

            // Before markReady, a RUNNING report during a start is still shown as STARTING.
            if (requested == InstanceState.RUNNING && !lifecycle.ready) {
                return InstanceState.STARTING;
            }

            // Accepting RUNNING closes the start window and opens the 15 s ready hold.
            if (requested == InstanceState.RUNNING) {
                lifecycle.startRequestedAt = 0L;
                lifecycle.readyAt = now;
                return InstanceState.RUNNING;
            }

            if (requested == InstanceState.CRASHED) {
                clear(id);
                return InstanceState.CRASHED;
            }
        }

        // Example: RUNNING accepted at t, then STOPPED reported at t+10 s while current is
        // RUNNING, stays RUNNING. The same report at t+16 s is accepted.
        if (recentlyReady
                && requested == InstanceState.STOPPED
                && current == InstanceState.RUNNING) {
            return InstanceState.RUNNING;
        }

        // Terminal states drop the entry entirely. Each accepted RUNNING refreshes readyAt,
        // restarting the 15 s hold.
        if (requested == InstanceState.STOPPED || requested == InstanceState.CRASHED) {
            clear(id);
        } else if (requested == InstanceState.RUNNING) {
            lifecycle.readyAt = now;
        }

        return requested;
    }

    private static Lifecycle lifecycle(Instance instance) {
        // computeIfAbsent means even read-only checks such as isStopPending create an entry.
        return LIFECYCLES.computeIfAbsent(id(instance), ignored -> new Lifecycle());
    }

    private static void clear(String id) {
        if (!id.isBlank()) {
            LIFECYCLES.remove(id);
        }
    }

    private static String id(Instance instance) {
        if (instance == null) {
            return "";
        }
        if (instance.getInstanceId() != null && !instance.getInstanceId().isBlank()) {
            return instance.getInstanceId();
        }
        // Falls back to the path when the id is null or blank.
        return instance.getPath() != null ? instance.getPath() : "";
    }

    private static final class Lifecycle {
        private long startRequestedAt;
        private long stopRequestedAt;
        private long readyAt;
        private boolean ready;
    }
}
