package beldavex.rebase.beldavex;

/**
 * Listener for authentication state changes.
 */
public interface AuthStateListener {
    /**
     * Called after the new session is stored. The email is whatever setSession received and may be
     * null.
     */
    void onLogin(String email);
    void onLogout();
    void onSessionExpired();
}
