/*
 * Holds the latest byte counts of one transfer plus the start time fixed at construction; its
 * three public methods share one lock, so a reader never sees a half-updated pair.
 */
package beldavex.rebase.util;

import java.util.Locale;

/** Tracks one transfer and formats it as "1.5 MB / 3.0 MB (50%) • 512.0 KB/s". */
public class FileTransferProgress {
    private final long startedAt = System.nanoTime();
    private long transferred;
    private long total;

    public FileTransferProgress(long total) {
        this.total = total;
    }

    public synchronized void update(long transferred, long total) {
        this.transferred = Math.max(0, transferred);
        // A total of zero or less keeps the previous one.
        if (total > 0) this.total = total;
    }

    public synchronized int getPercentage() {
        if (total <= 0) return 0;
        // Example: 1536 of 3072 bytes gives 50; counts past the total are capped at 100.
        return (int) Math.max(0, Math.min(100, transferred * 100 / total));
    }

    public synchronized String formatProgress() {
        StringBuilder text = new StringBuilder(formatBytes(transferred));
        if (total > 0) {
            text.append(" / ").append(formatBytes(total)).append(" (").append(getPercentage()).append("%)");
        }
        double seconds = (System.nanoTime() - startedAt) / 1_000_000_000.0;
        // Speed appears only after half a second and once bytes have moved.
        if (seconds > 0.5 && transferred > 0) {
            text.append(" • ").append(formatBytes((long) (transferred / seconds))).append("/s");
        }
        return text.toString();
    }

    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        // Example: 1536 divides once to 1.5 and prints "1.5 KB"; sizes of a TB and up stay in TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }
}
