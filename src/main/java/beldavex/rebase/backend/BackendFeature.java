package beldavex.rebase.backend;

/**
 * A BackendFeature represents a capability that can be attached to a backend.
 */
public interface BackendFeature {
    // Marker interface; specific implementations define behavior.
}
