/*
 * Holds the signed-in user's session token and profile in one lazily created shared instance. The
 * profile fields go to auth.json in the config directory, and the token goes through
 * CredentialsManager under service "auth", key "token". init restores both through loadFromDisk.
 * Each login path ends in setSession, which persists, notifies listeners and then fetches account
 * data that applyAccount merges into the stored account list. Avatars come from a per-user PNG
 * cache under cache/avatars, are downloaded when absent, and fall back to a bundled default icon.
 */
package beldavex.rebase.beldavex;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rebase.beldavex.api.BeldaVexApiClient;
import beldavex.rebase.beldavex.auth.BeldaVexAuth;
import beldavex.rebase.util.CredentialsManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.BrowserUtils;
import beldavex.rescreen.util.ImageUtils;

public class BeldaVex {
    /**
     * Created on the first getInstance call. configDir and accountStore stay null until init runs,
     * and the disk-backed steps skip themselves while they are null.
     */
    private static BeldaVex instance;

    /**
     * A null or empty value means signed out, as isAuthenticated checks. The value is persisted
     * only through CredentialsManager, never in auth.json.
     */
    private String sessionToken;
    private String userId;
    private String email;
    private String username;
    private String avatarUrl;
    private String displayName;
    private String role;

    private final BeldaVexApiClient apiClient;
    private Path configDir;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set while a validateSession call is in flight and cleared by its completion handler.
     * suppressSessionLogout also sets it.
     */
    private boolean isValidating = false;
    /**
     * While true, handleSessionExpiration does nothing. refreshAccountData sets it when it shows
     * the profile setup popup, and only setProfileSetupVisible clears it.
     */
    private boolean profileSetupVisible = false;

    /**
     * Memo for the instance loadAvatar. It is reset by setSession, by logout, and by applyAccount
     * when the avatar URL changes.
     */
    private BufferedImage cachedAvatar;
    /**
     * Always replaced with a new list rather than edited in place, and getAccounts hands out
     * copies.
     */
    private List<BeldaVexAccount> accounts = new CopyOnWriteArrayList<>();

    private BeldaVexAccountStore accountStore;

    private BeldaVex() {
        this.apiClient = new BeldaVexApiClient();
    }

    public static BeldaVex getInstance() {
        if (instance == null) {
            instance = new BeldaVex();
        }
        return instance;
    }

    private boolean useStagingApi = false;

    /**
     * Call this before anything that persists. CredentialsManager must be initialised and
     * accountStore created first, because loadFromDisk reads the token from one and the account
     * list from the other.
     */
    public void init(Path configDir) {
        this.configDir = configDir;
        CredentialsManager.init(configDir.toFile());
        this.accountStore = new BeldaVexAccountStore(configDir);
        loadFromDisk();
    }

    public boolean isUseStagingApi() {
        return useStagingApi;
    }

    /**
     * The remotely.beldavex.apiUrl system property, when set, wins in both branches, so then only
     * the flag changes and not the URL.
     */
    public void setUseStagingApi(boolean useStaging) {
        this.useStagingApi = useStaging;
        if (useStaging) {
            apiClient.setBaseUrl(System.getProperty("remotely.beldavex.apiUrl", "https://dev.api-host.example/api"));
            System.out.println("Switched BeldaVex API to Staging Environment");
        } else {
            apiClient.setBaseUrl(System.getProperty("remotely.beldavex.apiUrl", "https://api-host.example/api"));
            System.out.println("Switched BeldaVex API to Production Environment");
        }
    }

    public void addListener(AuthStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public boolean isAuthenticated() {
        return sessionToken != null && !sessionToken.isEmpty();
    }

    public boolean isAdmin() {
        return "admin".equalsIgnoreCase(this.role);
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * Static variant that takes the user id explicitly and never touches cachedAvatar. It returns
     * the default icon when the URL is empty, before init, or without a user id. For userId "42"
     * the cache file is configDir/cache/avatars/42.png. An existing file is returned without
     * checking whether avatarUrl has changed.
     */
    public static CompletableFuture<BufferedImage> loadAvatar(String userId, String avatarUrl) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (avatarUrl == null || avatarUrl.isEmpty()) {
                    return ImageUtils.loadIcon("steve.png");
                }

                BeldaVex instance = getInstance();
                if (instance.configDir == null || userId == null) {
                    return ImageUtils.loadIcon("steve.png");
                }

                Path cachePath = instance.configDir.resolve("cache/avatars/" + userId + ".png");
                if (Files.exists(cachePath)) {
                    return javax.imageio.ImageIO.read(cachePath.toFile());
                }

                java.net.URL url = new java.net.URL(avatarUrl);
                BufferedImage image = javax.imageio.ImageIO.read(url);

                // ImageIO.read gives null when no reader understands the data, and this falls
                // through to the default icon below.
                if (image != null) {
                    Files.createDirectories(cachePath.getParent());
                    javax.imageio.ImageIO.write(image, "png", cachePath.toFile());
                    return image;
                }
            } catch (Exception e) {
                System.err.println("Failed to load avatar: " + e.getMessage());
            }

            // Separate try, so a failure to load the fallback icon completes the future with null
            // instead of an exception.
            try {
                return ImageUtils.loadIcon("steve.png");
            } catch (Exception ignored) {
                return null;
            }
        });
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Uses displayName unless it is null or blank, then username, then "". For example, "Ana Maria
     * Lopez" splits on single spaces and yields "Ana".
     */
    public String getFirstName() {
        String name = this.displayName;
        if (name == null || name.isBlank()) name = this.username;
        if (name == null) return "";
        String[] parts = name.split(" ");
        return parts.length > 0 ? parts[0] : name;
    }

    public String getRole() {
        return role;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Fields and the API token are set before saveToDisk so the persisted state matches. Listeners
     * are notified before the asynchronous account refresh, which may later overwrite these
     * profile fields through applyAccount.
     */
    public void setSession(String token, String userId, String email, String username, String avatarUrl, String displayName, String role) {
        this.sessionToken = token; this.userId = userId; this.email = email;
        this.username = username;
        this.avatarUrl = avatarUrl;
        this.displayName = displayName;
        this.role = role;
        apiClient.setToken(token);
        cachedAvatar = null;
        saveToDisk();
        notifyLogin();
        refreshAccountData();
    }

    /**
     * Overload that leaves userId null and fixes role to "user". The account refresh started by
     * setSession can fill both in later.
     */
    public void setSession(String token, String email, String username, String avatarUrl, String displayName) {
        setSession(token, null, email, username, avatarUrl, displayName, "user");
    }

    /**
     * With email null, saveToDisk deletes auth.json and the stored token, so listeners receive
     * onLogout only after persistence is cleared.
     */
    public void logout() {
        this.sessionToken = null;
        this.userId = null;
        this.email = null;
        this.username = null;
        this.avatarUrl = null;
        this.displayName = null;
        this.role = null;
        this.cachedAvatar = null;
        apiClient.setToken(null);
        saveToDisk();
        notifyLogout();
    }

    /**
     * getLogoutUrl is requested before logout clears the client token. The browser opens later,
     * whenever that future completes, and only for a non-blank URL; the local logout does not wait
     * for it.
     */
    public void logoutFromWorkOs() {
        if (sessionToken != null) {
            apiClient.getLogoutUrl().thenAccept(url -> {
                 if (url != null && !url.isBlank()) {
                     BrowserUtils.openBrowser(url);
                 }
            });
        }
        logout();
    }

    /**
     * Wipes everything related to Re:Studio auth.
     */
    public void performFactoryReset() {
        // Runs logout first so listeners get onLogout, then wipes the credential entry and removes
        // auth.json. beldavex_accounts.json and the avatar cache files are left in place.
        logout();

        CredentialsManager.wipeService("auth", "token");

        if (configDir != null) {
            Path authFile = configDir.resolve("auth.json");
            try {
                Files.deleteIfExists(authFile);
            } catch (IOException e) {
                System.err.println("Failed to delete auth.json during factory reset: " + e.getMessage());
            }
        }

        System.out.println("BeldaVex Auth Factory Reset Complete.");
    }

    public void cancelLogin() {
        BeldaVexAuth.cancel();
    }

    /**
     * Without a token it answers false with no API call. During an in-flight check it answers true
     * at once. A false result or an exception expires the session and yields false.
     */
    public CompletableFuture<Boolean> validateSession() {
        if (sessionToken == null) return CompletableFuture.completedFuture(false);
        if (isValidating) return CompletableFuture.completedFuture(true);

        this.isValidating = true;
        return apiClient.validateToken().handle((valid, ex) -> {
            isValidating = false;
            if (ex == null && valid) return true;
            System.out.println("Session validation failed: " + (ex != null ? ex.getMessage() : "Invalid Response"));
            handleSessionExpiration();
            return false;
        });
    }

    /**
     * Returns early when already signed out, so a second failure cannot fire onSessionExpired
     * twice. Listeners see onLogout first and then onSessionExpired.
     */
    public void handleSessionExpiration() {
        if (this.sessionToken == null) return;
        if (this.profileSetupVisible) return;
        logout();
        notifySessionExpired();
    }

    /**
     * While this flag stays set, validateSession returns true without contacting the API. Only the
     * completion handler of a validation that was already running clears it.
     */
    public void suppressSessionLogout() {
        this.isValidating = true;
    }

    public BeldaVexApiClient getApi() {
        return apiClient;
    }

    /**
     * setSession runs when authentication completes. If authentication fails, the returned future
     * completes exceptionally and the current session is left unchanged.
     */
    public CompletableFuture<Void> login() {
        return BeldaVexAuth.authenticate().thenAccept(result -> {
            setSession(result.token, result.userId, result.email, result.username, result.avatarUrl, result.name, result.role);
        });
    }

    public CompletableFuture<Void> login(boolean forceLogin) {
        return BeldaVexAuth.authenticate(forceLogin).thenAccept(result -> {
            setSession(result.token, result.userId, result.email, result.username, result.avatarUrl, result.name, result.role);
        });
    }

    /**
     * After a hit, later calls return the memo without a thread hop. If init has not run,
     * configDir.resolve throws inside the try and the default icon is returned.
     */
    public CompletableFuture<BufferedImage> loadAvatar() {
        if (cachedAvatar != null) return CompletableFuture.completedFuture(cachedAvatar);

        return CompletableFuture.supplyAsync(() -> {
            try {
                if (avatarUrl == null || avatarUrl.isEmpty()) {
                    return ImageUtils.loadIcon("steve.png");
                }

                Path cachePath = configDir.resolve("cache/avatars/" + userId + ".png");
                if (Files.exists(cachePath)) {
                    this.cachedAvatar = javax.imageio.ImageIO.read(cachePath.toFile());
                    return this.cachedAvatar;
                }

                java.net.URL url = new java.net.URL(avatarUrl);
                BufferedImage image = javax.imageio.ImageIO.read(url);

                if (image != null) {
                    Files.createDirectories(cachePath.getParent());
                    javax.imageio.ImageIO.write(image, "png", cachePath.toFile());
                    this.cachedAvatar = image;
                    return image;
                }
            } catch (Exception e) {
                System.err.println("Failed to load avatar: " + e.getMessage());
            }

            try {
                return ImageUtils.loadIcon("steve.png");
            } catch (Exception ignored) {
                return null;
            }
        });
    }

    /**
     * Profile fields and the token are restored independently. If auth.json is present but no
     * token is stored, the profile is loaded yet isAuthenticated stays false. Keys missing from
     * the JSON leave the field at its current value.
     */
    private void loadFromDisk() {
        if (configDir == null) return;
        Path authFile = configDir.resolve("auth.json");

        if (Files.exists(authFile)) {
            try {
                String content = Files.readString(authFile);
                com.google.gson.JsonObject json = new com.google.gson.Gson().fromJson(content, com.google.gson.JsonObject.class);
                if (json != null) {
                    if (json.has("userId")) this.userId = json.get("userId").getAsString();
                    if (json.has("email")) this.email = json.get("email").getAsString();
                    if (json.has("username")) this.username = json.get("username").getAsString();
                    if (json.has("avatar")) this.avatarUrl = json.get("avatar").getAsString();
                    if (json.has("name")) this.displayName = json.get("name").getAsString();
                    if (json.has("role")) this.role = json.get("role").getAsString();
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("Failed to load auth metadata: " + e.getMessage());
            }
        }

        String storedToken = CredentialsManager.getPassword("auth", "token");
        if (storedToken != null && !storedToken.isBlank()) {
            this.sessionToken = storedToken;
            apiClient.setToken(this.sessionToken);
        }

        if (accountStore != null) {
            // Replaces the list wholesale with a concurrent copy of whatever the store reads.
            this.accounts = new CopyOnWriteArrayList<>(accountStore.load());
        }
    }

    /**
     * A null email stands for signed out, and then auth.json is deleted. The keys written here
     * ("avatar", "name", and so on) must match the ones loadFromDisk reads.
     */
    private void saveToDisk() {
        if (configDir == null) return;

        Path authFile = configDir.resolve("auth.json");
        try {
            if (this.email == null) {
                Files.deleteIfExists(authFile);
            } else {
                com.google.gson.JsonObject json = new com.google.gson.JsonObject();
                if (this.userId != null) json.addProperty("userId", this.userId);
                json.addProperty("email", this.email);
                if (this.username != null) json.addProperty("username", this.username);
                if (this.avatarUrl != null) json.addProperty("avatar", this.avatarUrl);
                if (this.displayName != null) json.addProperty("name", this.displayName);
                if (this.role != null) json.addProperty("role", this.role);
                Files.writeString(authFile, new com.google.gson.Gson().toJson(json));
            }
        } catch (IOException e) {
            System.err.println("Failed to save auth metadata: " + e.getMessage());
        }

        // Runs even when writing auth.json failed, so the stored token always follows
        // sessionToken.
        if (sessionToken != null) {
            CredentialsManager.setPassword("auth", "token", sessionToken);
        } else {
            CredentialsManager.deletePassword("auth", "token");
        }
    }

    /**
     * Iterates a snapshot of the copy-on-write list, so a listener may add or remove listeners
     * during the callback without a ConcurrentModificationException.
     */
    private void notifyLogin() {
        for (AuthStateListener l : listeners) l.onLogin(this.email);
    }

    private void notifyLogout() {
        for (AuthStateListener l : listeners) l.onLogout();
    }

    private void notifySessionExpired() {
        for (AuthStateListener l : listeners) l.onSessionExpired();
    }

    public List<BeldaVexAccount> getAccounts() {
        return new ArrayList<>(accounts);
    }

    /**
     * Overwrites the profile but not the token, and displayName falls back to username. The
     * account is then merged by id into the stored list, and auth.json is rewritten.
     */
    public void applyAccount(BeldaVexAccount account) {
        if (account == null) return;
        String oldAvatar = this.avatarUrl;

        this.userId = account.id; this.email = account.email;
        this.username = account.username;
        this.displayName = (account.displayName != null) ? account.displayName : account.username;
        this.avatarUrl = account.avatarUrl;
        this.role = account.role;

        // Also true when the old URL was null. When the URL changes from a to b, both the memo and
        // the file under the new userId are dropped, so the next loadAvatar downloads b.
        if (oldAvatar == null || !oldAvatar.equals(this.avatarUrl)) {
            this.cachedAvatar = null;
            if (configDir != null && userId != null) {
                try {
                    Files.deleteIfExists(configDir.resolve("cache/avatars/" + userId + ".png"));
                } catch (IOException ignored) { }
            }
        }

        if (accountStore != null) {
            this.accounts = new CopyOnWriteArrayList<>(accountStore.mergeAndSave(this.accounts, account));
        }
        saveToDisk();
    }

    /**
     * Skipped before init or without a token. Errors from getAccount are swallowed by
     * exceptionally.
     */
    private void refreshAccountData() {
        if (accountStore == null || sessionToken == null) return;

        apiClient.getAccount().thenAccept(account -> {
            if (account == null) return;
            // applyAccount and the popup are handed to ScreenManager.execute instead of running on
            // the API callback thread.
            ScreenManager.getInstance().execute(() -> {
                applyAccount(account);
                // The popup needs a current screen. Setting profileSetupVisible also holds off
                // session-expiry logouts until setProfileSetupVisible(false) is called.
                if (!account.profileComplete && ScreenManager.getInstance().getCurrentScreen() != null) {
                    this.profileSetupVisible = true;
                    beldavex.rebase.ui.screens.auth.BeldaVexProfileSetupPopup.show(ScreenManager.getInstance().getCurrentScreen(), null);
                }
            });
        }).exceptionally(ex -> null);
    }

    public void setProfileSetupVisible(boolean visible) {
        this.profileSetupVisible = visible;
    }
}
