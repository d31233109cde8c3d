package beldavex.rebase.backend;

/**
 * FeatureProvider allows a ServerBackend to expose additional capabilities.
 */
public interface FeatureProvider {

    /**
     * Checks if this backend implements a capability.
     *
     * @param <T> capability type
     * @param capabilityType the interface or class of the capability
     * @return true if supported
     */
    <T> boolean hasCapability(Class<T> capabilityType);

    /**
     * Returns the capability implementation if supported, otherwise null.
     *
     * @param capabilityType interface or class
     * @param <T> capability type
     * @return capability instance or null
     */
    <T> T getCapability(Class<T> capabilityType);

}
