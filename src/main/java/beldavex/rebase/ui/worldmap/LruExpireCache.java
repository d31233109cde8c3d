package beldavex.rebase.ui.worldmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A thread-safe cache that keeps at most {@code maxSize} entries, dropping the least recently used first
 * (the map is kept in use order: a used entry is moved to its end),
 * and forgets each entry {@code expireMillis} after it was put. A daemon task purges expired entries.
 */
public class LruExpireCache<K, V> {
    private record Entry<V>(V value, long expiresAt) {
    }

    private final int maxSize;
    private final long expireMillis;
    private final LinkedHashMap<K, Entry<V>> map;
    private final ScheduledExecutorService cleaner;

    public LruExpireCache(int maxSize, long expireMillis) {
        if (maxSize <= 0 || expireMillis <= 0) {
            throw new IllegalArgumentException("maxSize and expireMillis must be positive");
        }
        this.maxSize = maxSize;
        this.expireMillis = expireMillis;
        this.map = new LinkedHashMap<>();
        this.cleaner = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "LruExpireCache-Cleaner");
            // The cleaner is a daemon thread, so it never keeps the JVM alive when shutdown is not
            // called.
            thread.setDaemon(true);
            return thread;
        });
        // Purges run every quarter of the expiry but at most once a second: 60000 ms gives 15000
        // ms, and 2000 ms gives 1000 ms.
        long period = Math.max(1000L, expireMillis / 4);
        cleaner.scheduleWithFixedDelay(this::purgeExpired, period, period, TimeUnit.MILLISECONDS);
    }

    /** The live value for the key, or null; a hit counts as a use. */
    public synchronized V get(K key) {
        // Removing and re-putting moves a hit to the end of insertion order, which keeps the map
        // in use order. An expired entry stays removed. A hit does not extend its expiry.
        Entry<V> entry = map.remove(key);
        if (entry == null || entry.expiresAt() <= System.currentTimeMillis()) return null;
        map.put(key, entry);
        return entry.value();
    }

    /** The live value for the key, or null, without counting as a use. */
    public synchronized V getIfPresent(K key) {
        // A plain get leaves the insertion order unchanged, so this is not a use.
        Entry<V> entry = map.get(key);
        if (entry == null) return null;
        if (entry.expiresAt() <= System.currentTimeMillis()) {
            map.remove(key);
            return null;
        }
        return entry.value();
    }

    public synchronized void put(K key, V value) {
        // Removing first makes a replaced key the newest and restarts its expiry. A null value
        // only deletes the key.
        map.remove(key);
        if (value == null) return;
        map.put(key, new Entry<>(value, System.currentTimeMillis() + expireMillis));
        // Evicts from the front, the least recently used. Since maxSize is at least 1, the new
        // entry at the end is never evicted.
        Iterator<K> eldest = map.keySet().iterator();
        while (map.size() > maxSize && eldest.hasNext()) {
            eldest.next();
            eldest.remove();
        }
    }

    public synchronized void invalidateAll() {
        map.clear();
    }

    /** Stops the purge task; the cache still answers but no longer purges in the background. */
    public void shutdown() {
        cleaner.shutdownNow();
    }

    private synchronized void purgeExpired() {
        long now = System.currentTimeMillis();
        map.values().removeIf(entry -> entry.expiresAt() <= now);
    }
}
