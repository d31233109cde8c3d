package beldavex.rebase.feature;

import beldavex.rebase.backend.BackendFeature;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.instance.Instance;

public final class FeatureResolver {
    private FeatureResolver() {
    }

    /** The feature of the instance's backend, or null when the instance has no backend or the backend lacks it. */
    public static <T extends BackendFeature> T resolve(Instance instance, Class<T> featureType) {
        if (instance == null || featureType == null) return null;
        ServerBackend backend = instance.getBackend();
        // An absent feature and a missing backend both come back as null.
        return backend != null ? backend.getFeature(featureType).orElse(null) : null;
    }
}
