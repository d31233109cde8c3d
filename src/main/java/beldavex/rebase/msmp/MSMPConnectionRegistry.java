/*
 * Keeps one IMSMPApi per instance id in a static concurrent map shared by all callers; null ids or
 * apis are ignored, and a later put replaces the earlier connection.
 */
package beldavex.rebase.msmp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the IMSMPApi connection for each instance id.
 */
public class MSMPConnectionRegistry {
    private static final Map<String, IMSMPApi> map = new ConcurrentHashMap<>();
    public static void put(String instanceId, IMSMPApi api) {
        if (instanceId == null || api == null) return;
        map.put(instanceId, api);
    }
    /**
     * Returns null for a null or unregistered id.
     */
    public static IMSMPApi get(String instanceId) {
        if (instanceId == null) return null;
        return map.get(instanceId);
    }
    public static void remove(String instanceId) {
        if (instanceId == null) return;
        map.remove(instanceId);
    }
}
