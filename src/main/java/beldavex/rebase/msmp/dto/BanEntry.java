/*
 * Plain data holder for one ban record, with every field kept as a string.
 */
package beldavex.rebase.msmp.dto;

public class BanEntry {
    public String uuid;
    public String name;
    public String created;
    public String source;
    public String expires;
    public String reason;
    public String ip;
}
