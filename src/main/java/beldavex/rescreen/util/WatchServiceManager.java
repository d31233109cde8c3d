/*
 * Watches directories for file creation, modification and deletion through one NIO WatchService
 * and one daemon thread, fanning each event out to the consumers registered for that directory.
 * Callers pick plain path callbacks, raw event consumers, a debounced reload or a debounced batch
 * of events; all but the raw form wrap the caller's code into an event consumer and route through
 * registerIncremental. The callbacks map decides which consumers run, while watchKeys tracks the
 * OS registration and is dropped once a directory's last consumer goes. Debounced timers for every
 * directory share one scheduler thread and are tracked in debounceTasks.
 */
package beldavex.rescreen.util;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import beldavex.rescreen.ui.core.ScreenManager;

/**
 * 文件监控管理器。
 * <p>
 * 单例模式，使用 Java NIO WatchService 监控目录变化。
 * 支持增量变化（文件级）和全量重载（去抖动）。
 * </p>
 */
public class WatchServiceManager {

    /**
     * 文件变更事件。
     */
    public record FileChangeEvent(Path path, WatchEvent.Kind<?> kind) {
    }

    private static final WatchServiceManager INSTANCE = new WatchServiceManager();

    /**
     * One key per directory; its presence makes registerDirectory a no-op, and the entry is
     * removed when the key is cancelled or becomes invalid.
     */
    private final Map<Path, WatchKey> watchKeys = new ConcurrentHashMap<>();
    /**
     * CopyOnWriteArrayList lets the watch thread iterate a directory's consumers while other
     * threads add or remove them.
     */
    private final Map<Path, List<Consumer<FileChangeEvent>>> callbacks = new ConcurrentHashMap<>();
    /**
     * Maps each Consumer<Path> given to register to the wrapper actually stored in callbacks,
     * since a fresh lambda is made per call and could not otherwise be found again for removal.
     */
    private final Map<Path, Map<Consumer<Path>, Consumer<FileChangeEvent>>> pathCallbackWrappers = new ConcurrentHashMap<>();
    /**
     * Keyed by absolute path, a NUL character and a random UUID, so each debounced registration
     * has its own timer and unregisterAll can find a directory's timers by prefix.
     */
    private final Map<String, ScheduledFuture<?>> debounceTasks = new ConcurrentHashMap<>();

    private WatchService watchService;
    private Thread watchThread;
    private final ScheduledExecutorService debounceExecutor;
    /**
     * Volatile so the watch thread sees stop's write and leaves its loop within one poll timeout.
     */
    private volatile boolean running = false;

    private WatchServiceManager() {
        this.debounceExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "FileWatcher-Debounce");
            t.setDaemon(true);
            return t;
        });
        // The eager INSTANCE is therefore already watching when getInstance first returns.
        start();
    }

    public static WatchServiceManager getInstance() {
        return INSTANCE;
    }

    /**
     * 启动 watch service。
     */
    public synchronized void start() {
        if (running) return;
        running = true;
        try {
            this.watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        this.watchThread = new Thread(this::run, "WatchService-Manager");
        this.watchThread.setDaemon(true);
        this.watchThread.start();
    }

    /**
     * 停止 watch service。
     */
    public synchronized void stop() {
        running = false;
        if (watchThread != null) {
            watchThread.interrupt();
        }
        // Pending debounced reloads and batches are dropped without running.
        debounceExecutor.shutdownNow();
        try {
            if (watchService != null) {
                watchService.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        watchKeys.clear();
        callbacks.clear();
        pathCallbackWrappers.clear();
        debounceTasks.clear();
    }

    /**
     * 注册目录监控，文件变更时以变更文件的路径触发回调。
     *
     * @param directory      要监控的目录
     * @param onFileChanged  文件变更时执行的回调
     */
    public void register(Path directory, Consumer<Path> onFileChanged) {
        if (directory == null || onFileChanged == null) return;
        Consumer<FileChangeEvent> wrapper = event -> onFileChanged.accept(event.path());
        // put returns the wrapper stored earlier for the same callback, if any.
        Consumer<FileChangeEvent> previous = pathCallbackWrappers
            .computeIfAbsent(directory, k -> new ConcurrentHashMap<>())
            .put(onFileChanged, wrapper);
        // 同一回调重复注册时，先移除旧的包装
        if (previous != null) {
            // If that was the directory's only consumer, this also cancels the watch key, and
            // registerIncremental below registers the directory again; the callback thus fires
            // once per event.
            unregisterIncremental(directory, previous);
        }
        registerIncremental(directory, wrapper);
    }

    /**
     * 注册目录监控，使用增量回调。
     *
     * @param directory        要监控的目录
     * @param onFileChanged   文件变更时执行的回调
     */
    public void registerIncremental(Path directory, Consumer<FileChangeEvent> onFileChanged) {
        if (directory == null || onFileChanged == null) return;
        try {
            // A missing directory is created so it can be watched; if creation fails the error is
            // printed and nothing is registered.
            if (!Files.exists(directory)) {
                Files.createDirectories(directory);
            }
            // The same consumer added twice is stored twice and runs twice per event.
            callbacks.computeIfAbsent(directory, k -> new CopyOnWriteArrayList<>()).add(onFileChanged);
            registerDirectory(directory);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册目录监控，使用去抖动全量重载回调。
     *
     * @param directory    要监控的目录
     * @param onReload    全量重载回调
     * @param debounceMs  去抖动延迟（毫秒）
     */
    public void registerWithDebounce(Path directory, Runnable onReload, long debounceMs) {
        if (directory == null || onReload == null) return;
        // The UUID keeps two debounced registrations on the same directory from sharing or
        // cancelling each other's timer.
        String watchId = directory.toAbsolutePath().toString() + '\0' + UUID.randomUUID();
        // This wrapper is kept nowhere else, so only unregisterAll removes the registration.
        registerIncremental(directory, event -> {
            debounceTasks.compute(watchId, (id, oldTask) -> {
                if (oldTask != null) {
                    // cancel(false) lets an already running reload finish; each event restarts the
                    // countdown, e.g. with 500 ms and changes at 0, 200 and 400 ms the reload runs
                    // once, near 900 ms.
                    oldTask.cancel(false);
                }
                return debounceExecutor.schedule(() -> {
                    // The entry is cleared before the reload runs, so an event arriving during
                    // onReload starts a fresh timer.
                    debounceTasks.remove(watchId);
                    onReload.run();
                }, debounceMs, TimeUnit.MILLISECONDS);
            });
        });
    }

    /**
     * 注册目录监控，使用带去抖动的增量回调。
     *
     * @param directory    要监控的目录
     * @param onIncremental 增量变化回调
     * @param debounceMs   去抖动延迟（毫秒）
     */
    public void registerIncrementalWithDebounce(Path directory, Consumer<List<FileChangeEvent>> onIncremental, long debounceMs) {
        if (directory == null || onIncremental == null) return;
        String watchId = directory.toAbsolutePath().toString() + '\0' + UUID.randomUUID();
        List<FileChangeEvent> pendingEvents = Collections.synchronizedList(new ArrayList<>());
        registerIncremental(directory, event -> {
            // Added before rescheduling so the batch the timer takes includes this event.
            pendingEvents.add(event);
            debounceTasks.compute(watchId, (id, oldTask) -> {
                if (oldTask != null) {
                    oldTask.cancel(false);
                }
                return debounceExecutor.schedule(() -> {
                    debounceTasks.remove(watchId);
                    List<FileChangeEvent> eventsToProcess;
                    // synchronizedList locks on itself, so holding that lock makes copy and clear
                    // atomic and an event added meanwhile lands in the next batch instead of being
                    // lost.
                    synchronized (pendingEvents) {
                        eventsToProcess = new ArrayList<>(pendingEvents);
                        pendingEvents.clear();
                    }
                    // A batch keeps events in arrival order, repeats for the same path included.
                    if (!eventsToProcess.isEmpty()) {
                        onIncremental.accept(eventsToProcess);
                    }
                }, debounceMs, TimeUnit.MILLISECONDS);
            });
        });
    }

    /**
     * 移除目录监控。
     *
     * @param directory      目录
     * @param onFileChanged 要移除的回调
     */
    public void unregister(Path directory, Consumer<Path> onFileChanged) {
        if (directory == null || onFileChanged == null) return;
        Map<Consumer<Path>, Consumer<FileChangeEvent>> wrappers = pathCallbackWrappers.get(directory);
        if (wrappers == null) return;
        Consumer<FileChangeEvent> wrapper = wrappers.remove(onFileChanged);
        if (wrappers.isEmpty()) {
            pathCallbackWrappers.remove(directory);
        }
        // Null when the callback was never registered for this directory, in which case nothing
        // else changes.
        if (wrapper != null) {
            unregisterIncremental(directory, wrapper);
        }
    }

    /**
     * 移除目录监控。
     *
     * @param directory          目录
     * @param onFileChanged     要移除的回调
     */
    public void unregisterIncremental(Path directory, Consumer<FileChangeEvent> onFileChanged) {
        if (directory == null) return;
        List<Consumer<FileChangeEvent>> consumers = callbacks.get(directory);
        if (consumers != null) {
            // Removes one occurrence by equals, so the same consumer instance used at registration
            // must be passed.
            consumers.remove(onFileChanged);
            // The OS watch is kept only while at least one consumer remains.
            if (consumers.isEmpty()) {
                callbacks.remove(directory);
                unregisterDirectory(directory);
            }
        }
    }

    /**
     * 移除目录的所有监控。
     *
     * @param directory 目录
     */
    public void unregisterAll(Path directory) {
        if (directory == null) return;
        callbacks.remove(directory);
        pathCallbackWrappers.remove(directory);
        unregisterDirectory(directory);
        String watchId = directory.toAbsolutePath().toString();
        debounceTasks.entrySet().removeIf(entry -> {
            // The NUL in the prefix stops a directory such as /data/a from matching timers for
            // /data/ab.
            if (entry.getKey().startsWith(watchId + '\0')) {
                entry.getValue().cancel(false);
                return true;
            }
            return false;
        });
    }

    /**
     * Synchronized so the containsKey check and the put are not interleaved with another register
     * or unregister.
     */
    private synchronized void registerDirectory(Path directory) {
        if (watchKeys.containsKey(directory)) return;
        try {
            WatchKey key = directory.register(watchService,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY,
                StandardWatchEventKinds.ENTRY_DELETE);
            watchKeys.put(directory, key);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private synchronized void unregisterDirectory(Path directory) {
        WatchKey key = watchKeys.remove(directory);
        if (key != null) {
            key.cancel();
        }
    }

    private void run() {
        while (running) {
            WatchKey key;
            try {
                // A timed poll rather than take lets the loop recheck running at least once a
                // second.
                key = watchService.poll(1, TimeUnit.SECONDS);
            } catch (InterruptedException x) {
                // The interrupt sent by stop ends the thread here.
                return;
            }
            if (key == null) continue;
            // The watchable is the Path passed to register, so it matches the key used in
            // callbacks.
            Path watchedDir = (Path) key.watchable();
            List<Consumer<FileChangeEvent>> consumers = callbacks.get(watchedDir);
            if (consumers != null && !consumers.isEmpty()) {
                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    // OVERFLOW means events were lost and carries no file name.
                    if (kind == StandardWatchEventKinds.OVERFLOW) continue;
                    @SuppressWarnings("unchecked")
                    WatchEvent<Path> ev = (WatchEvent<Path>) event;
                    Path filename = ev.context();
                    // The context is a name relative to the watched directory.
                    Path fullPath = watchedDir.resolve(filename);
                    FileChangeEvent changeEvent = new FileChangeEvent(fullPath, kind);
                    for (Consumer<FileChangeEvent> consumer : consumers) {
                        try {
                            // Exceptions thrown out of execute are printed so the remaining
                            // consumers still get the event.
                            ScreenManager.getInstance().execute(() -> consumer.accept(changeEvent));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Events are drained even with no consumers so they don't linger on the key after
                // reset.
                key.pollEvents();
            }
            // reset re-arms the key and returns false once it is cancelled or the directory is no
            // longer accessible; removing the entry lets a later registration watch the directory
            // again, while its callbacks stay.
            boolean valid = key.reset();
            if (!valid) {
                watchKeys.remove(watchedDir);
            }
        }
    }
}
