/*
 * Data holder for one operator entry: two identity strings, an integer level and a player-limit
 * bypass flag.
 */
package beldavex.rebase.msmp.dto;

public class OpEntry {
    public String uuid;
    public String name;
    public int level;
    public boolean bypassesPlayerLimit;
}
