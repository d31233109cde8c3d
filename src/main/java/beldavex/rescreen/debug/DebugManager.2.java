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

public class DebugManager {
    private static final DebugManager INSTANCE = new DebugManager();
    
    private boolean enabled = false;
    private final List<IDebugInfoProvider> globalProviders = new ArrayList<>();
    
    // Log Storage
    private final Queue<LogEntry> logBuffer = new ConcurrentLinkedQueue<>();
    
    // Sources
    private final List<String> knownSources = new ArrayList<>();
    private final Set<String> hiddenSources = new HashSet<>();
    
    // Counting for frequent events
    private final Map<String, Integer> eventCounts = new ConcurrentHashMap<>();
    
    private static final int MAX_LOG_LINES = 100;
    
    private final java.text.SimpleDateFormat timeFormat = new java.text.SimpleDateFormat("HH:mm");
    
    private record LogEntry(String timestamp, String context, String source, String message) {}
    
    private String activeContextFilter = null;
    
    private DebugManager() {
        // Add default global provider
        registerGlobalProvider(new IDebugInfoProvider() {
            @Override
            public List<String> getLeftLines() {
                List<String> info = new ArrayList<>();
                info.add("ReScreen Debug Overlay (F3)");
                info.add("FPS: " + (int)(1.0f / Config.deltaTime));
                
                Runtime runtime = Runtime.getRuntime();
                long max = runtime.maxMemory();
                long total = runtime.totalMemory();
                long free = runtime.freeMemory();
                long used = total - free;
                info.add("Mem: " + (used / 1024 / 1024) + "MB / " + (total / 1024 / 1024) + "MB");
                
                info.add("Scale: " + Config.globalScaleFactor);
                
                // Show log count and active context
                info.add("Sources: " + knownSources.size());
                if (activeContextFilter != null) {
                    info.add("Context: " + activeContextFilter.substring(0, Math.min(8, activeContextFilter.length())) + "...");
                } else {
                    info.add("Context: Global");
                }
                
                return info;
            }

            @Override
            public List<String> getRightLines() {
                List<String> info = new ArrayList<>();
                
                // Input Info
                info.add("Mouse: " + ScreenManager.getInstance().getMouseX() + ", " + ScreenManager.getInstance().getMouseY());
                
                // Interactive Sources List
                if (!knownSources.isEmpty()) {
                    info.add("");
                    info.add("Log Sources (Alt+1..9):");
                    for (int i = 0; i < knownSources.size(); i++) {
                        String src = knownSources.get(i);
                        String status = hiddenSources.contains(src) ? "[OFF]" : "[ON]";
                        String key = i < 9 ? "Alt+" + (i+1) : "";
                        // Format: [ON] net_thread Alt+1
                        info.add(String.format("%s %s %s", status, src, key));
                    }
                }
                
                // Event Counts (Top 8)
                if (!eventCounts.isEmpty()) {
                    info.add("");
                    info.add("Events:");
                    // Sort by count desc
                    eventCounts.entrySet().stream()
                        .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
                        .limit(8)
                        .forEach(e -> info.add(" " + e.getKey() + ": " + e.getValue()));
                }
                
                return info;
            }
        });
    }
    
    public static DebugManager getInstance() {
        return INSTANCE;
    }
    
    public void toggle() {
        if (!Config.isDev) return;
        this.enabled = !this.enabled;
    }
    
    public boolean isEnabled() {
        return this.enabled && Config.isDev;
    }
    
    public void registerGlobalProvider(IDebugInfoProvider provider) {
        globalProviders.add(provider);
    }
    
    public List<IDebugInfoProvider> getGlobalProviders() {
        return globalProviders;
    }
    
    public void setViewContext(String contextId) {
        this.activeContextFilter = contextId;
    }
    
    /**
     * Logs a message under the default "System" source.
     * 
     * @param message The log message
     */
    public void log(String message) {
        log(null, "System", message);
    }

    public void log(String source, String message) {
        log(null, source, message);
    }
    
    public void log(String context, String source, String message) {
        // Track new sources automatically
        if (!knownSources.contains(source)) {
            synchronized (knownSources) {
                if (!knownSources.contains(source)) {
                    knownSources.add(source);
                }
            }
        }
        
        // Add time stamp
        String timestamp = timeFormat.format(new Date());
        
        logBuffer.add(new LogEntry(timestamp, context, source, message));
        if (logBuffer.size() > MAX_LOG_LINES) {
            logBuffer.poll();
        }
        
        // Also print to console as backup safely, if source is not hidden (so console is less noisy in dev too)
        if (Config.isDev && !hiddenSources.contains(source)) {
            System.out.println("[DEVLOG] " + source + ": " + message);
        }
    }

    public long traceStart(String source, String message) {
        long start = System.nanoTime();
        log(source, "START " + message);
        return start;
    }

    public void traceEnd(String source, String message, long startNanos) {
        log(source, "END " + message + " " + elapsed(startNanos));
    }

    public void tracePoint(String source, String message, long startNanos) {
        log(source, "POINT " + message + " " + elapsed(startNanos));
    }

    public String elapsed(long startNanos) {
        double millis = (System.nanoTime() - startNanos) / 1_000_000.0;
        return String.format(Locale.ROOT, "%.3fms", millis);
    }

    public double elapsedMillis(long startNanos) {
        return (System.nanoTime() - startNanos) / 1_000_000.0;
    }

    public void traceSlow(String source, String message, long startNanos, double thresholdMillis) {
        double millis = elapsedMillis(startNanos);
        if (millis >= thresholdMillis) {
            log(source, "SLOW " + message + " " + String.format(Locale.ROOT, "%.3fms", millis));
        }
    }

    /**
     * Records a frequent event. Increments counter and logs it.
     * 
     * @param category Event type, e.g. "INPUT", "NETWORK"
     * @param source Source module
     * @param details Event description
     */
    public void recordEvent(String category, String source, String details) {
        recordEvent(null, category, source, details);
    }

    public void recordEvent(String context, String category, String source, String details) {
        String message = String.format("[%s] %s", category, details);
        log(context, source, message);
        
        String key = source + "/" + category;
        eventCounts.merge(key, 1, Integer::sum);
    }
    
    public void toggleSource(int index) {
        if (index >= 0 && index < knownSources.size()) {
            String source = knownSources.get(index);
            if (hiddenSources.contains(source)) {
                hiddenSources.remove(source);
            } else {
                hiddenSources.add(source);
            }
        }
    }
    
    public List<String> getLogs() {
        return logBuffer.stream()
            .filter(e -> !hiddenSources.contains(e.source))
            .filter(e -> activeContextFilter == null || e.context == null || e.context.equals(activeContextFilter))
            .map(e -> String.format("[%s] [%s] %s", e.timestamp, e.source, e.message))
            .collect(Collectors.toList());
    }
}
