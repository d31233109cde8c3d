/*
 * Holds a single tick duration in milliseconds, set only through the constructor.
 */
package beldavex.rebase.msmp.dto;

public class TickInfo {
    public double tickTimeMs;
    public TickInfo(double ms) { this.tickTimeMs = ms; }
}
