package beldavex.rescreen.debug;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.ScreenManager;

/**
 * Holds process-wide debug overlay state and the log buffer. The overlay can be toggled only while
 * Config.isDev is true. isEnabled() rechecks that flag, so clearing dev mode hides the overlay
 * without resetting the toggle.
 */
public class DebugManager {
    private static final DebugManager INSTANCE = new DebugManager();
    private boolean enabled = false;
    private final List<IDebugInfoProvider> globalProviders = new ArrayList<>();

    // Buffering for logs
    private record LogEntry(String timestamp, String context, String source, String message) {}
    private final Queue<LogEntry> logBuffer = new ConcurrentLinkedQueue<>();
    /**
     * Sources are kept in first-seen order. A source's index here is the number toggleSource()
     * takes and the one shown as its Alt+N label.
     */
    private final List<String> knownSources = new ArrayList<>();
    private final Set<String> hiddenSources = new HashSet<>();
    // Event counts keyed by "source/category"
    private final Map<String, Integer> eventCounts = new ConcurrentHashMap<>();

    private static final int MAX_LOG_LINES = 100;

    /**
     * Timestamps have minute resolution only, so entries within the same minute show the same
     * time.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    // Track current view context for log filtering
    private String activeContextFilter = null;

    private DebugManager() {
        // Register default provider
        registerGlobalProvider(new IDebugInfoProvider() {
            @Override
            public List<String> getLeftLines() {
                List<String> info = new ArrayList<>();
                info.add("ReScreen Debug Overlay (F3)");
                // The frame time in seconds is inverted and truncated: a deltaTime of 0.016 shows
                // 62. A zero deltaTime gives infinity, which the int cast turns into
                // Integer.MAX_VALUE.
                info.add("FPS: " + (int)(1.0f / Config.deltaTime));

                Runtime.getRuntime().maxMemory();
                long totalMem = Runtime.getRuntime().totalMemory();
                long freeMem = Runtime.getRuntime().freeMemory();
                long usedMem = totalMem - freeMem;

                // Byte counts are truncated to whole MiB, e.g. 157,286,400 used bytes shows as
                // 150MB.
                info.add("Mem: " + (usedMem / 1024 / 1024) + "MB / " + (totalMem / 1024 / 1024) + "MB");
                info.add("Scale: " + beldavex.rescreen.config.Config.globalScaleFactor);
                info.add("Sources: " + knownSources.size());

                // Show active context if set
                if (activeContextFilter != null) {
                    // At most the first 8 characters are shown, and "..." is appended even when
                    // the id is shorter.
                    info.add("Context: " + activeContextFilter.substring(0, Math.min(8, activeContextFilter.length())) + "...");
                } else {
                    info.add("Context: Global");
                }

                return info;
            }

            @Override
            public List<String> getRightLines() {
                List<String> info = new ArrayList<>();
                info.add("Mouse: " + ScreenManager.getInstance().getMouseX() + ", " + ScreenManager.getInstance().getMouseY());

                if (!knownSources.isEmpty()) {
                    info.add("");
                    info.add("Log Sources (Alt+1..9):");
                    for (int i = 0; i < knownSources.size(); i++) {
                        String src = knownSources.get(i);
                        String status = hiddenSources.contains(src) ? "[OFF]" : "[ON]";
                        // Only indexes 0..8 get an Alt label. Later sources are listed without
                        // one.
                        String key = (i < 9) ? ("Alt+" + (i + 1)) : "";
                        info.add(String.format("%s %s %s", status, src, key));
                    }
                }

                if (!eventCounts.isEmpty()) {
                    info.add("");
                    info.add("Events:");
                    // Highest counts come first, capped at eight lines. Order among equal counts
                    // is unspecified.
                    eventCounts.entrySet().stream()
                        .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue())) // Top counts
                        .limit(8)
                        .forEach(e -> {
                            info.add(" " + e.getKey() + ": " + e.getValue());
                        });
                }

                return info;
            }
        });
    }

    public static DebugManager getInstance() { return INSTANCE; }

    public void toggle() { 
        if (!Config.isDev) return;
        enabled = !enabled; 
    }

    public boolean isEnabled() { return enabled && Config.isDev; }

    public void registerGlobalProvider(IDebugInfoProvider provider) { 
        globalProviders.add(provider); 
    }

    public List<IDebugInfoProvider> getGlobalProviders() { return globalProviders; }

    /**
     * Set the current view context for log filtering.
     */
    public void setViewContext(String contextId) {
        this.activeContextFilter = contextId;
    }

    /**
     * Log a message under the "System" source without a context.
     */
    public void log(String message) {
        log(null, "System", message);
    }

    /**
     * Log a message without a context.
     *
     * @param source - Event Source
     * @param message - Event Message
     */
    public void log(String source, String message) {
        log(null, source, message);
    }

    /**
     * Log with explicit context (e.g., viewContextId).
     * Entries with a null context are shown regardless of the active context filter.
     */
    public void log(String context, String source, String message) {
        // Dynamic source collection
        if (!knownSources.contains(source)) {
             // The check is repeated under the lock so that two callers who both passed the first
             // check do not add the same source twice.
             synchronized (knownSources) {
                if (!knownSources.contains(source)) {
                    knownSources.add(source);
                }
             }
        }

        String ts = timeFormat.format(new Date());
        logBuffer.add(new LogEntry(ts, context, source, message));

        // Only one oldest entry is dropped per add. With entries added one at a time, the buffer
        // therefore settles at MAX_LOG_LINES.
        if (logBuffer.size() > MAX_LOG_LINES) {
            logBuffer.poll();
        }
        
        // Hidden sources are still buffered. Hiding only suppresses the console echo and the
        // getLogs() output.
        if (Config.isDev && !hiddenSources.contains(source)) {
            System.out.println("[DEVLOG] " + source + ": " + message);
        }
    }

    /**
     * Convenience tracing helper for expensive methods.
     * Returns the start timestamp, and logs a START message.
     *
     * Usage:
     * long t0 = DebugManager.getInstance().traceStart("MyComponent", "layout()");
     * // do work
     * DebugManager.getInstance().traceEnd("MyComponent", "layout()", t0);
     */
    public long traceStart(String source, String message) {
        long start = System.nanoTime();
        log(source, "START " + message);
        return start;
    }

    /**
     * Convenience tracing helper for expensive methods.
     * Logs an END message with the elapsed time.
     *
     * @param source logical source/category (e.g., class or subsystem)
     * @param message short action description (e.g., method name and key args)
     * @param startNanos the start timestamp from traceStart(...)
     */
    public void traceEnd(String source, String message, long startNanos) {
        log(source, "END " + message + " " + elapsed(startNanos));
    }

    /**
     * Log an intermediate POINT message with the time elapsed since startNanos.
     */
    public void tracePoint(String source, String message, long startNanos) {
        log(source, "POINT " + message + " " + elapsed(startNanos));
    }

    /**
     * Returns a formatted elapsed string (ms).
     */
    public String elapsed(long startNanos) {
        double millis = (System.nanoTime() - startNanos) / 1_000_000.0;
        // Locale.ROOT keeps '.' as the decimal mark whatever the default locale, so 1,234,567 ns
        // formats as "1.235ms".
        return String.format(Locale.ROOT, "%.3fms", millis);
    }

    /**
     * Get elapsed milliseconds as a double (no string formatting).
     */
    public double elapsedMillis(long startNanos) {
        return (System.nanoTime() - startNanos) / 1_000_000.0;
    }

    /**
     * Log only when execution exceeds a threshold.
     */
    public void traceSlow(String source, String message, long startNanos, double thresholdMillis) {
        double millis = elapsedMillis(startNanos);
        // The comparison is inclusive, so a threshold of 0 logs every call.
        if (millis >= thresholdMillis) {
            log(source, "SLOW " + message + " " + String.format(Locale.ROOT, "%.3fms", millis));
        }
    }

    /**
     * Structured event recording for views, hubs, or providers, without a context.
     * Formats: "[Category] {details...}"
     * 
     * @param category Short string category (e.g., "BUTTON", "NETWORK", "TICK")
     * @param source The component name recording the event (e.g., "MarketplaceView")
     * @param details Arbitrary details to log
     */
    public void recordEvent(String category, String source, String details) {
        recordEvent(null, category, source, details);
    }

    /**
     * Structured event recording with explicit context.
     */
    public void recordEvent(String context, String category, String source, String details) {
        String msg = String.format("[%s] %s", category, details);
        log(context, source, msg);

        // Update counts (key: source/category)
        String key = source + "/" + category;
        // ConcurrentHashMap.merge updates the count atomically, so concurrent events for one key
        // are not lost. Keys look like "MarketplaceView/BUTTON".
        eventCounts.merge(key, 1, Integer::sum);
    }

    // Keybind support
    public void toggleSource(int index) {
        // Out-of-range indexes are ignored, such as index 4 when only three sources are known.
        if (index < 0 || index >= knownSources.size()) return;
        String source = knownSources.get(index);
        if (hiddenSources.contains(source)) {
            hiddenSources.remove(source);
        } else {
            hiddenSources.add(source);
        }
    }

    public List<String> getLogs() {
        // Both filters run at read time, so unhiding a source or clearing the context brings back
        // its buffered entries. Entries with a null context pass any context filter. Lines look
        // like "[14:05] [System] message".
        return logBuffer.stream()
            .filter(e -> !hiddenSources.contains(e.source))
            // Filter by context if active
            .filter(e -> activeContextFilter == null || 
                         e.context == null || 
                         e.context.equals(activeContextFilter))
            .map(e -> String.format("[%s] [%s] %s", e.timestamp, e.source, e.message))
            .collect(Collectors.toList());
    }
}
