package beldavex.rescreen.util;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Utility class for handling date and time formatting.
 */
public class TimeUtils {

    /**
     * Formats a timestamp into a human-readable "time ago" string.
     * Examples: "Just Now", "2 Hours, 10 Minutes Ago", "3 Days, 1 Hour Ago", "In 5 Minutes"
     *
     * @param timestamp The timestamp in milliseconds since epoch.
     * @return A human-readable string representing the time difference.
     */
    public static String timeSense(long timestamp) {
        // Zero means unset here and never the epoch instant.
        if (timestamp == 0) {
            return "Never";
        }
        
        Instant inputInstant = Instant.ofEpochMilli(timestamp);
        return timeSense(inputInstant);
    }

    /**
     * Formats a timestamp string into a human-readable "time ago" string.
     * Supports epoch milliseconds (as string) and standard ISO-8601 formatted date-time strings.
     *
     * @param timestampStr The timestamp as a string (epoch millis or ISO-8601).
     * @return A human-readable string representing the time difference, or "Invalid Date" if parsing fails.
     */
    public static String timeSense(String timestampStr) {
        try {
            // Try parsing as epoch milliseconds
            long timestamp = Long.parseLong(timestampStr);
            // Numeric strings go through the long overload, so "0" gives "Never", and a value in
            // seconds would be read as milliseconds.
            return timeSense(timestamp);
        } catch (NumberFormatException nfe) {
            // Fallback to ISO-8601 date-time parsing
            try {
                // Only instant text with a zone designator parses. A local date-time without a
                // zone gives "Invalid Date".
                Instant inputInstant = Instant.parse(timestampStr);
                return timeSense(inputInstant);
            } catch (DateTimeParseException e) {
                return "Invalid Date";
            }
        }
    }

    private static String timeSense(Instant inputInstant) {
        Instant now = Instant.now();
        // Positive when the input is in the past, negative when it is in the future.
        Duration duration = Duration.between(inputInstant, now);
        
        // Seconds are floored, so a future value 59.5 s away becomes -60 and reads "In 1 Minute".
        long secondsDifference = duration.getSeconds();
        boolean isFuture = secondsDifference < 0;
        long absSeconds = Math.abs(secondsDifference);

        if (absSeconds < 60) {
            return "Just Now";
        }

        // Example: 90061 s gives 1 day, 1 hour and 1 minute, which prints as "1 Day, 1 Hour Ago".
        long days = absSeconds / 86400;
        long hours = (absSeconds % 86400) / 3600;
        long minutes = (absSeconds % 3600) / 60;

        StringBuilder sb = new StringBuilder();

        if (isFuture) {
            sb.append("In ");
        }

        // Only the two largest units are shown, and a zero second unit is left out, so exactly 2
        // days prints "2 Days Ago".
        if (days > 0) {
            sb.append(days).append(days == 1 ? " Day" : " Days");
            if (hours > 0) {
                sb.append(", ").append(hours).append(hours == 1 ? " Hour" : " Hours");
            }
        } else if (hours > 0) {
            sb.append(hours).append(hours == 1 ? " Hour" : " Hours");
            if (minutes > 0) {
                sb.append(", ").append(minutes).append(minutes == 1 ? " Minute" : " Minutes");
            }
        } else {
            // minutes is at least 1 here, because absSeconds is between 60 and 3599.
            sb.append(minutes).append(minutes == 1 ? " Minute" : " Minutes");
        }

        if (!isFuture) {
            sb.append(" Ago");
        }

        return sb.toString();
    }

    /**
     * Formats a timestamp into a standard date-time string.
     * Example: "2023-10-27 14:30:00"
     *
     * @param timestamp The timestamp in milliseconds since epoch.
     * @return The formatted date-time string.
     */
    public static String formatDateTime(long timestamp) {
        if (timestamp == 0) {
            return "Never";
        }
        // Uses the JVM default zone, so the same timestamp prints differently on hosts in
        // different zones.
        LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return formatter.format(dateTime);
    }
}
