/*
 * One cached pool that grows on demand and reuses idle threads; its threads are daemons named
 * "Rebase-IO-1", "Rebase-IO-2" and so on, so they never keep the JVM alive.
 */
package beldavex.rebase.util;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/** The shared pool for blocking work (disk, network, processes). */
public final class Executors {
    private static final AtomicInteger THREADS = new AtomicInteger();

    public static final Executor IO = java.util.concurrent.Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Rebase-IO-" + THREADS.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private Executors() {
    }

    public static Executor get() {
        return IO;
    }
}
