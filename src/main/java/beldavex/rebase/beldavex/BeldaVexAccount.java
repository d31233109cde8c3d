/*
 * Account profile fields that Gson reads and writes by field name; applyAccount copies them into
 * the active session.
 */
package beldavex.rebase.beldavex;

/**
 * Represents a Re:Studio account.
 */
public class BeldaVexAccount {
    public String id;
    public String email;
    public String username;
    public String usernameNormalized;
    public String displayName;
    public String avatarUrl;
    public String role;
    public boolean profileComplete;
}
