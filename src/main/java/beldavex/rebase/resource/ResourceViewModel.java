/*
 * Tracks the load state of one instance's resources for display, keyed by file name in a
 * concurrent map, plus one overall load state and error message for the whole list. Adding or
 * updating a resource always stores it as LOADED, replacing any earlier entry with the same file
 * name. setResourceState changes the state only for a key already present. getLoadedResources
 * returns just the LOADED entries, and clear puts everything back to its starting state.
 */
package beldavex.rebase.resource;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import beldavex.rebase.instance.Instance;

public class ResourceViewModel {
    private final Instance instance;
    /**
     * The key is the resource's getFileName(), so a second resource with the same file name
     * replaces the first. ConcurrentHashMap refuses null keys, so a null file name makes put throw
     * NullPointerException.
     */
    private final Map<String, ResourceItem> resources = new ConcurrentHashMap<>();
    /**
     * Starts at NOT_LOADED with no error, and clear() restores both fields to these values.
     */
    private LoadState globalLoadState = LoadState.NOT_LOADED;
    private String globalErrorMessage;

    public ResourceViewModel(Instance instance) {
        this.instance = instance;
    }

    public Instance getInstance() { return instance; }

    // --- Resource Modification/Access ---

    public void addResource(InstanceResource resource) {
        resources.put(resource.getFileName(), ResourceItem.loaded(resource));
    }
    
    /**
     * Entries are stored in list order, so if two entries share a file name the later one wins;
     * each is marked LOADED whatever its earlier state.
     */
    public void addResources(List<InstanceResource> newResources) {
        for(InstanceResource r : newResources) {
            resources.put(r.getFileName(), ResourceItem.loaded(r));
        }
    }

    public void removeResource(String fileName) {
        resources.remove(fileName);
    }

    /**
     * Same effect as addResource: the entry is replaced and its state is reset to LOADED with no
     * error.
     */
    public void updateResource(InstanceResource resource) {
        resources.put(resource.getFileName(), ResourceItem.loaded(resource));
    }

    public void setResourceState(String fileName, LoadState state, String error) {
        // Records are immutable, so a new ResourceItem with the same resource replaces the old
        // one; an unknown file name is ignored rather than inserted.
        ResourceItem item = resources.get(fileName);
        if (item != null) {
            resources.put(fileName, new ResourceItem(item.resource(), state, error));
        }
    }

    public void setGlobalLoadState(LoadState state, String error) {
        this.globalLoadState = state;
        this.globalErrorMessage = error;
    }
    
    public LoadState getGlobalLoadState() { return globalLoadState; }
    public String getGlobalErrorMessage() { return globalErrorMessage; }

    /**
     * Returns the map's live values view, so later additions and removals show through it.
     */
    public Collection<ResourceItem> getAllItems() {
        return resources.values();
    }
    
    /**
     * Builds a new unmodifiable list on each call; items in LOADING, ERROR or any other state are
     * left out.
     */
    public List<InstanceResource> getLoadedResources() {
        return resources.values().stream()
            .filter(i -> i.state() == LoadState.LOADED)
            .map(ResourceItem::resource)
            .toList();
    }
    
    public void clear() {
        resources.clear();
        globalLoadState = LoadState.NOT_LOADED;
        globalErrorMessage = null;
    }

    /**
     * Represents the loading state of a single resource in the view model.
     */
    public record ResourceItem(
        InstanceResource resource,
        LoadState state,
        String errorMessage
    ) {
        /**
         * Factory for the state that add and update use; the error message is null.
         */
        public static ResourceItem loaded(InstanceResource resource) {
            return new ResourceItem(resource, LoadState.LOADED, null);
        }

        public static ResourceItem loading(InstanceResource resource) {
            return new ResourceItem(resource, LoadState.LOADING, null);
        }

        /**
         * Only this factory sets an error message; loaded and loading leave it null.
         */
        public static ResourceItem error(InstanceResource resource, String error) {
            return new ResourceItem(resource, LoadState.ERROR, error);
        }
    }

    /**
     * Load state of a single resource or of the whole resource list.
     */
    public enum LoadState {
        NOT_LOADED,
        LOADING,
        PARTIALLY_LOADED,
        LOADED,
        ERROR
    }
}
