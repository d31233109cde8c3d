/*
 * Stores the latest host and port discovered for each instance id in a static concurrent map,
 * stamping each entry with the wall-clock time in milliseconds when it was recorded.
 */
package beldavex.rebase.msmp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the host and port on which an instance's MSMP server was discovered.
 */
public class MSMPDiscoveryRegistry {

    public record Discovery(String host, int port, long timestamp) {}

    private static final Map<String, Discovery> map = new ConcurrentHashMap<>();

    public static void put(String instanceId, String host, int port) {
        // A null id, a null or empty host and a port of zero or below are dropped, leaving any
        // earlier entry unchanged.
        if (instanceId == null || host == null || host.isEmpty() || port <= 0) return;
        map.put(instanceId, new Discovery(host, port, System.currentTimeMillis()));
    }
    public static Discovery get(String instanceId) {
        if (instanceId == null) return null;
        return map.get(instanceId);
    }
    public static void remove(String instanceId) {
        if (instanceId == null) return;
        map.remove(instanceId);
    }
}
