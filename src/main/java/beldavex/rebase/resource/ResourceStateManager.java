/*
 * Sends resource change events to listeners. Global listeners receive every event, while
 * per-instance listeners receive only events for the instance they registered with, keyed by
 * instance ID. Each notify method builds the matching ResourceEvent and passes it to emit. emit
 * calls the global listeners first and then the instance's listeners, on the caller's thread.
 */
package beldavex.rebase.resource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rebase.instance.Instance;

public class ResourceStateManager {
    public interface ResourceChangeListener {
        void onResourceChanged(ResourceEvent event);
    }

    /**
     * Per-instance lists are created on the first addListener and are kept in the map even after
     * they become empty.
     */
    private final Map<String, List<ResourceChangeListener>> listeners = new ConcurrentHashMap<>();
    private final List<ResourceChangeListener> globalListeners = new CopyOnWriteArrayList<>();

    public void addListener(Instance instance, ResourceChangeListener listener) {
        // computeIfAbsent creates the list atomically, so two threads registering for a new
        // instance share one list.
        listeners.computeIfAbsent(instance.getInstanceId(), k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeListener(Instance instance, ResourceChangeListener listener) {
        List<ResourceChangeListener> instanceListeners = listeners.get(instance.getInstanceId());
        if (instanceListeners != null) {
            instanceListeners.remove(listener);
        }
    }

    public void addGlobalListener(ResourceChangeListener listener) {
        globalListeners.add(listener);
    }

    public void removeGlobalListener(ResourceChangeListener listener) {
        globalListeners.remove(listener);
    }

    public void emit(ResourceEvent event) {
        // Listeners run synchronously, and an exception from one stops the rest and reaches the
        // caller.
        globalListeners.forEach(l -> l.onResourceChanged(event));
        // The event's instance must be non-null, or this lookup throws after the global listeners
        // have already run.
        List<ResourceChangeListener> instanceListeners = listeners.get(event.instance().getInstanceId());
        if (instanceListeners != null) {
            instanceListeners.forEach(l -> l.onResourceChanged(event));
        }
    }

    public void notifyAdded(Instance instance, InstanceResource resource) {
        emit(new ResourceEvent(ResourceEvent.EventType.ADDED, instance, resource));
    }

    public void notifyRemoved(Instance instance, InstanceResource resource) {
        emit(new ResourceEvent(ResourceEvent.EventType.REMOVED, instance, resource));
    }

    public void notifyModified(Instance instance, InstanceResource resource) {
        emit(new ResourceEvent(ResourceEvent.EventType.MODIFIED, instance, resource));
    }

    public void notifyUpdated(Instance instance, InstanceResource resource) {
        emit(new ResourceEvent(ResourceEvent.EventType.UPDATED, instance, resource));
    }

    public void notifyLoadStarted(Instance instance) {
        // Load-started and load-failed events carry neither a resource nor a list.
        emit(new ResourceEvent(ResourceEvent.EventType.LOAD_STARTED, instance, null));
    }

    public void notifyLoadCompleted(Instance instance, List<InstanceResource> resources) {
        // The completed event carries the loaded resources in the list field and leaves the single
        // resource null.
        emit(new ResourceEvent(ResourceEvent.EventType.LOAD_COMPLETED, instance, null, resources));
    }

    public void notifyLoadFailed(Instance instance) {
        emit(new ResourceEvent(ResourceEvent.EventType.LOAD_FAILED, instance, null));
    }
}
