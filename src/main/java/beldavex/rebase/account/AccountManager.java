/*
 * Keeps the launcher's Minecraft accounts in memory, stores them as JSON in the launcher
 * directory, and stores the active account's UUID either through the application's config manager
 * or in config.properties. Once loadAccounts fills the list, each account with a usable refresh
 * token gets a refresh task on one daemon scheduler thread. Refreshes started in the background
 * and refreshes started before a launch both register their future in a map keyed by UUID, so a
 * caller arriving mid-refresh joins the running refresh instead of starting a second one. Skin and
 * cape changes first wait for a valid session, then call Minecraft services over HTTP, and record
 * the choice on the account only after a 2xx reply. Local skins are PNG files in a skins folder
 * that the constructor creates.
 */
package beldavex.rebase.account;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import redxax.beldavex.Remodel.util.SkinFetcher;

import beldavex.rebase.Rebase;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.util.CredentialsManager;
import beldavex.rebase.util.RebaseLogger;

public class AccountManager {
    /**
     * Key used in config.properties only when no config manager is reachable; a blank active id
     * removes this key instead of writing an empty value.
     */
    private static final String ACTIVE_MINECRAFT_ACCOUNT_KEY = "minecraft.activeAccountId";
    private final Path accountsFile;
    private final Path configFile;
    private final Path skinsLibraryDir;
    /**
     * Copy-on-write, so scheduler callbacks and async stages can iterate the list while other
     * threads add or remove accounts; each mutation copies the backing array.
     */
    private final List<Account> accounts = new CopyOnWriteArrayList<>();
    /**
     * This can end up pointing at an instance that is no longer in accounts; getActiveAccount
     * checks for that on every read and falls back to the first account.
     */
    private Account activeAccount;
    private final MicrosoftAuth authenticator;
    /**
     * One daemon thread runs every delayed refresh and retry, one task at a time, and does not
     * keep the JVM alive on exit.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Rebase-Account-Refresh-Scheduler");
        t.setDaemon(true);
        return t;
    });
    /**
     * Holds at most one in-flight refresh per UUID; both the success and the failure callbacks
     * remove the entry, so a later call can start a new refresh.
     */
    private final ConcurrentHashMap<String, CompletableFuture<Account>> refreshInProgress = new ConcurrentHashMap<>();

    public AccountManager(Path launcherDir) {
        this(launcherDir, new MicrosoftAuth());
    }

    /**
     * The constructor only resolves paths; the list stays empty until loadAccounts runs. If the
     * skins folder cannot be created, the error is only logged, and getLocalSkins later returns an
     * empty list.
     */
    AccountManager(Path launcherDir, MicrosoftAuth authenticator) {
        this.accountsFile = launcherDir.resolve("accounts.json");
        this.configFile = launcherDir.resolve("config.properties");
        this.skinsLibraryDir = launcherDir.resolve("skins");
        this.authenticator = authenticator;
        try {
            Files.createDirectories(skinsLibraryDir);
        } catch (IOException e) {
            RebaseLogger.log("Could not create skins library directory: " + e.getMessage());
        }
    }

    /**
     * An account already past expiry is refreshed right away on the calling thread; otherwise the
     * refresh is timed five minutes ahead of expiry.
     */
    private void scheduleRefresh(Account account) {
        if (account == null || !account.hasUsableRefreshToken()) return;
        long delay = account.getExpiresAt() - System.currentTimeMillis();
        if (delay <= 0) {
            refreshAccountIfNeeded(account);
        } else {
            // Example: 65 minutes left gives 3,900,000 − 300,000 = 3,600,000 ms, which is 60
            // minutes; 3 minutes left would go negative, so it is clamped to 0 and runs on the
            // scheduler at once.
            long refreshDelay = Math.max(0, delay - TimeUnit.MINUTES.toMillis(5));
            RebaseLogger.log("Scheduling refresh for " + account.getUsername() + " in " + TimeUnit.MILLISECONDS.toMinutes(refreshDelay) + " minutes.");
            scheduler.schedule(() -> refreshAccountIfNeeded(account), refreshDelay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Acts only if no refresh is running for this UUID and the account both reports itself expired
     * and still has a usable refresh token; otherwise it returns without scheduling anything.
     */
    private void refreshAccountIfNeeded(Account account) {
        String accountUuid = account.getUuid();
        if (refreshInProgress.containsKey(accountUuid)) {
            return;
        }
        if (account.isExpired() && account.hasUsableRefreshToken()) {
            RebaseLogger.log("Session for " + account.getUsername() + " has expired. Refreshing...");
            CompletableFuture<Account> refreshFuture = authenticator.refreshAccount(account);
            // The callbacks are attached after the put, so even if the future is already complete,
            // the remove runs after the entry exists and no stale entry is left behind.
            refreshInProgress.put(accountUuid, refreshFuture);
            refreshFuture.thenAccept(refreshedAccount -> {
                refreshInProgress.remove(accountUuid);
                RebaseLogger.log("Successfully refreshed session for " + refreshedAccount.getUsername());
                saveAccounts();
                // The next refresh is timed from the refreshed account's new expiry.
                scheduleRefresh(refreshedAccount);
            }).exceptionally(ex -> {
                refreshInProgress.remove(accountUuid);
                RebaseLogger.log("Failed to refresh session for " + account.getUsername() + ". Retrying in 5 minutes. Error: " + ex.getMessage());
                // Failures retry every five minutes with the same instance, with no limit, until a
                // refresh succeeds or the expiry and token checks stop passing.
                scheduler.schedule(() -> refreshAccountIfNeeded(account), 5, TimeUnit.MINUTES);
                return null;
            });
        }
    }

    /**
     * Checks run in this order: null fails; offline and still-valid accounts pass through
     * unchanged; a running refresh is joined; a missing refresh token fails with a sign-in
     * message; otherwise a new refresh starts. Unlike the background path, a failure here
     * schedules no retry.
     */
    public CompletableFuture<Account> ensureAccountRefreshed(Account account) {
        if (account == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("No account selected for launch."));
        }
        if (account.isOfflineAccount()) {
            return CompletableFuture.completedFuture(account);
        }

        String accountUuid = account.getUuid();
        if (account.hasValidSession()) {
            return CompletableFuture.completedFuture(account);
        }

        if (refreshInProgress.containsKey(accountUuid)) {
            // Joins the refresh already running, then swaps the result for the equal instance
            // stored in the list when there is one (indexOf uses equals), so the caller gets the
            // object the manager keeps.
            return refreshInProgress.get(accountUuid).thenApply(a -> {
                int idx = accounts.indexOf(a);
                return idx >= 0  ? accounts.get(idx) : a;
            });
        }

        if (!account.hasUsableRefreshToken()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Sign in again to use " + account.getUsername() + "."));
        }

        RebaseLogger.log("Refreshing account " + account.getUsername() + " before launch...");
        CompletableFuture<Account> refreshFuture = authenticator.refreshAccount(account);
        refreshInProgress.put(accountUuid, refreshFuture);
        return refreshFuture.thenApply(refreshedAccount -> {
            refreshInProgress.remove(accountUuid);
            RebaseLogger.log("Account " + refreshedAccount.getUsername() + " refreshed successfully");
            saveAccounts();
            scheduleRefresh(refreshedAccount);
            return refreshedAccount;
        }).exceptionally(ex -> {
            refreshInProgress.remove(accountUuid);
            RebaseLogger.log("Failed to refresh account " + account.getUsername() + ": " + ex.getMessage());
            // Rethrowing keeps the returned future failed, so callers such as changeSkin skip
            // their HTTP step; the wrap is only so the lambda can throw.
            throw new CompletionException(ex);
        });
    }

    /**
     * Launch entry point; it currently adds nothing to ensureAccountRefreshed.
     */
    public CompletableFuture<Account> prepareAccountForLaunch(Account account) {
        return ensureAccountRefreshed(account);
    }

    /**
     * Clearing first makes a reload replace the list instead of appending to it. A missing file
     * leaves the list empty. Only IOException is caught, so Gson's unchecked parse errors
     * propagate to the caller.
     */
    public void loadAccounts() {
        accounts.clear();
        System.out.println("Fetching accounts from " + accountsFile);
        if (Files.exists(accountsFile)) {
            try (FileReader reader = new FileReader(accountsFile.toFile())) {
                Gson gson = new Gson();
                Type accountListType = new TypeToken<ArrayList<Account>>() {}.getType();
                List<Account> loadedAccounts = gson.fromJson(reader, accountListType);
                if (loadedAccounts != null) {
                    accounts.addAll(loadedAccounts);
                    // Each loaded account is scheduled, and any that are already expired start
                    // refreshing during the load.
                    accounts.forEach(this::scheduleRefresh);
                }
            } catch (IOException e) {
                RebaseLogger.log("Failed to load accounts: " + e.getMessage());
            }
        }
        // If the stored id is empty or matches no loaded account, the first account becomes active
        // and is saved, so the next start picks the same one.
        activeAccount = loadActiveAccount();
        if (activeAccount == null && !accounts.isEmpty()) {
            activeAccount = accounts.getFirst();
            saveActiveAccount();
        }
    }

    /**
     * Overwrites the whole file with the current list. A failed write is only logged, so memory
     * and disk can then differ.
     */
    public void saveAccounts() {
        try (FileWriter writer = new FileWriter(accountsFile.toFile())) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(accounts, writer);
        } catch (IOException e) {
            RebaseLogger.log("Failed to save accounts: " + e.getMessage());
        }
    }

    /**
     * The match is exact and case-sensitive, unlike accountExists, which ignores case.
     */
    private Account loadActiveAccount() {
        String activeUuid = loadActiveAccountId();
        if (activeUuid.isEmpty()) return null;
        return accounts.stream().filter(account -> activeUuid.equals(account.getUuid())).findFirst().orElse(null);
    }

    private void saveActiveAccount() {
        // A null account or a null UUID is saved as an empty string, which the config-file path
        // treats as removing the key.
        String activeUuid = activeAccount != null && activeAccount.getUuid() != null ? activeAccount.getUuid() : "";
        saveActiveAccountId(activeUuid);
    }

    private String loadActiveAccountId() {
        return loadConfigActiveAccountId().trim();
    }

    /**
     * The config manager, when reachable, takes precedence; the properties file is read only when
     * Rebase.get() throws IllegalStateException. A missing file or a read error yields an empty
     * id.
     */
    private String loadConfigActiveAccountId() {
        RebaseConfigManager configManager = getConfigManager();
        if (configManager != null) {
            return configManager.getActiveMinecraftAccountId();
        }
        if (!Files.exists(configFile)) return "";
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(configFile.toFile())) {
            properties.load(reader);
            return properties.getProperty(ACTIVE_MINECRAFT_ACCOUNT_KEY, "");
        } catch (IOException e) {
            RebaseLogger.log("Failed to load active account from config: " + e.getMessage());
            return "";
        }
    }

    /**
     * Loads the existing properties first so that writing the active id keeps the file's other
     * keys. If that read fails, the file is rewritten from whatever properties holds at that
     * point.
     */
    private void saveActiveAccountId(String activeUuid) {
        RebaseConfigManager configManager = getConfigManager();
        if (configManager != null) {
            configManager.setActiveMinecraftAccountId(activeUuid);
            return;
        }
        Properties properties = new Properties();
        if (Files.exists(configFile)) {
            try (FileReader reader = new FileReader(configFile.toFile())) {
                properties.load(reader);
            } catch (IOException e) {
                RebaseLogger.log("Failed to load config before saving active account: " + e.getMessage());
            }
        }
        if (activeUuid == null || activeUuid.isBlank()) {
            properties.remove(ACTIVE_MINECRAFT_ACCOUNT_KEY);
        } else {
            properties.setProperty(ACTIVE_MINECRAFT_ACCOUNT_KEY, activeUuid);
        }
        try (FileWriter writer = new FileWriter(configFile.toFile())) {
            properties.store(writer, "BeldaVex Global Configuration");
        } catch (IOException e) {
            RebaseLogger.log("Failed to save active account to config: " + e.getMessage());
        }
    }

    /** Minecraft services: the system property remotely.minecraft.servicesUrl (as MicrosoftAuth), else Mojang's host. */
    private static String servicesUrl() {
        return System.getProperty("remotely.minecraft.servicesUrl", "https://api.minecraftservices.com").replaceAll("/+$", "");
    }

    /**
     * Returns null when Rebase.get() throws IllegalStateException, which sends callers to the
     * config.properties fallback.
     */
    private RebaseConfigManager getConfigManager() {
        try {
            return Rebase.get().getConfigManager();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public List<Account> getAccounts() {
        // A snapshot copy: changes the caller makes do not reach the managed list.
        return new ArrayList<>(accounts);
    }

    public List<Account> getAuthenticatedAccounts() {
        // Stream.toList returns an unmodifiable list.
        return accounts.stream().filter(Account::isAuthenticated).toList();
    }

    public boolean accountExists(String uuid) {
        return accounts.stream().anyMatch(account -> account.getUuid().equalsIgnoreCase(uuid));
    }

    /**
     * An account with an exactly matching UUID is replaced in place, keeping its position;
     * otherwise the account is appended. It is then scheduled for refresh, made active (found by
     * equals), and saved. Re-adding an account queues a new scheduler task alongside any earlier
     * one still pending.
     */
    public void addAccount(Account account) {
        boolean exists = false;
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getUuid().equals(account.getUuid())) {
                accounts.set(i, account);
                exists = true;
                break;
            }
        }
        if (!exists) {
            accounts.add(account);
        }
        scheduleRefresh(account);
        setActiveAccount(account);
        saveAccounts();
    }

    /**
     * Removal matches by equals, and both stored tokens are deleted by UUID. If the removed
     * account was active, the first remaining account, or null, becomes active and is persisted
     * before the list is saved.
     */
    public void removeAccount(Account account) {
        accounts.remove(account);
        CredentialsManager.deletePassword("accesstoken", account.getUuid());
        CredentialsManager.deletePassword("refreshtoken", account.getUuid());
        if (activeAccount != null && activeAccount.equals(account)) {
            activeAccount = accounts.isEmpty() ? null : accounts.getFirst();
            saveActiveAccount();
        }
        saveAccounts();
    }

    public CompletableFuture<Void> changeSkin(Account account, Path skinFile, boolean isSlim) {
        if (!account.isAuthenticated()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Cannot change skin for offline accounts."));
        }
        // The upload runs on the common pool only after the session check succeeds; a failed
        // refresh skips both the upload and the save.
        return ensureAccountRefreshed(account).thenRunAsync(() -> {
            HttpURLConnection connection = null;
            try {
                // Delimiter lines are "--" plus the boundary, and the closing line adds a trailing
                // "--", e.g. "--===1700===" ... "--===1700===--".
                String boundary = "===" + System.currentTimeMillis() + "===";
                URL url = new URL(servicesUrl() + "/minecraft/profile/skins");
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + account.getAccessToken());
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                // The writer and the raw stream share os, so the writer is flushed before
                // Files.copy to keep the part headers ahead of the image bytes, and os is flushed
                // before the closing CRLF is written.
                try (OutputStream os = connection.getOutputStream();
                     PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8), true)) {
                    // Add variant part
                    writer.append("--").append(boundary).append("\r\n");
                    writer.append("Content-Disposition: form-data; name=\"variant\"\r\n\r\n");
                    writer.append(isSlim ? "slim" : "classic").append("\r\n").flush();

                    // Add file part
                    writer.append("--").append(boundary).append("\r\n");
                    writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(skinFile.getFileName().toString()).append("\"\r\n");
                    writer.append("Content-Type: image/png\r\n\r\n").flush();
                    // The file's bytes are sent unchanged and always labelled image/png.
                    Files.copy(skinFile, os);
                    os.flush();
                    writer.append("\r\n").flush();

                    // End boundary
                    writer.append("--").append(boundary).append("--\r\n").flush();
                }

                // getResponseCode sends the request and waits for the reply. For a non-2xx code,
                // the error body's lines are trimmed and joined with no separator into the
                // exception message.
                int responseCode = connection.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    String error = "";
                    if (connection.getErrorStream() != null) {
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8))) {
                            StringBuilder response = new StringBuilder();
                            String responseLine;
                            while ((responseLine = br.readLine()) != null) {
                                response.append(responseLine.trim());
                            }
                            error = response.toString();
                        }
                    }
                    throw new IOException("Failed to change skin. Server responded with " + responseCode + ": " + error);
                }
            } catch (Exception e) {
                // Wrapping makes this stage fail, so the thenRun below does not record a skin the
                // server rejected.
                throw new CompletionException(e);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }).thenRun(() -> {
            // Only the file name is stored; removeLocalSkin matches accounts against skin files by
            // this same name.
            account.setActiveSkinFileName(skinFile.getFileName().toString());
            saveAccounts();
        });
    }

    public CompletableFuture<Void> setActiveCape(Account account, String capeId) {
        if (!account.isAuthenticated()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Cannot change cape for offline accounts."));
        }
        return ensureAccountRefreshed(account).thenRunAsync(() -> {
            HttpURLConnection connection = null;
            try {
                // PUT with a JSON body {"capeId": ...}; Gson's JsonObject handles escaping of the
                // id.
                URL url = new URL(servicesUrl() + "/minecraft/profile/capes/active");
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Authorization", "Bearer " + account.getAccessToken());
                connection.setRequestProperty("Content-Type", "application/json");

                JsonObject payload = new JsonObject();
                payload.addProperty("capeId", capeId);
                String jsonPayload = payload.toString();
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                int responseCode = connection.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    String error = "";
                    if (connection.getErrorStream() != null) {
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8))) {
                            StringBuilder response = new StringBuilder();
                            String responseLine;
                            while ((responseLine = br.readLine()) != null) {
                                response.append(responseLine.trim());
                            }
                            error = response.toString();
                        }
                    }
                    throw new IOException("Failed to set active cape. Server responded with " + responseCode + ": " + error);
                }
            } catch (Exception e) {
                throw new CompletionException(e);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }).thenRun(() -> {
            // The cape id is recorded and saved only after a 2xx reply.
            account.setActiveCapeId(capeId);
            saveAccounts();
        });
    }

    /**
     * Repairs an active account that was removed or replaced by an unequal instance: the first
     * account, or null, becomes active and is persisted.
     */
    public Account getActiveAccount() {
        if (activeAccount != null && !accounts.contains(activeAccount)) {
            activeAccount = accounts.isEmpty() ? null : accounts.getFirst();
            saveActiveAccount();
        }
        return activeAccount;
    }

    /**
     * Null clears the active account and writes only if one was set. An account not found in the
     * list by equals is ignored without error; otherwise the list's own instance is stored.
     */
    public void setActiveAccount(Account account) {
        if (account == null) {
            if (activeAccount != null) {
                activeAccount = null;
                saveActiveAccount();
            }
            return;
        }
        int index = accounts.indexOf(account);
        if (index >= 0) {
            activeAccount = accounts.get(index);
            saveActiveAccount();
        }
    }

    public boolean hasAccounts() {
        return !accounts.isEmpty();
    }

    /**
     * Lists only direct children whose names end in ".png", ignoring case; the order is whatever
     * Files.list returns.
     */
    public List<Path> getLocalSkins() {
        try (Stream<Path> stream = Files.list(skinsLibraryDir)) {
            return stream
                    .filter(p -> p.toString().toLowerCase().endsWith(".png"))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            RebaseLogger.log("Could not read local skins: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Copies into the library under the source's file name on the common pool, overwriting a
     * same-named skin; an IOException fails the returned future.
     */
    public CompletableFuture<Void> addLocalSkinFromFile(Path sourceFile) {
        return CompletableFuture.runAsync(() -> {
            try {
                Path destFile = skinsLibraryDir.resolve(sourceFile.getFileName().toString());
                Files.copy(sourceFile, destFile, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * The username's file acts as a cache: if username.png already exists, it is returned without
     * fetching, so a skin changed since then is not fetched again. A null image from the fetcher
     * becomes an IOException in the failed future.
     */
    public CompletableFuture<Path> addLocalSkinFromUsername(String username) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String fileName = username + ".png";
                Path destFile = skinsLibraryDir.resolve(fileName);
                if (Files.exists(destFile)) {
                    return destFile;
                }
                BufferedImage skinImage = SkinFetcher.getSkin(username);
                if (skinImage == null) {
                    throw new IOException("Could not fetch skin for " + username);
                }
                ImageIO.write(skinImage, "png", destFile.toFile());
                return destFile;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Clears every account whose active skin has this file name before deleting the file, then
     * saves the accounts even if the delete fails.
     */
    public void removeLocalSkin(Path skinPath) {
        String fileName = skinPath.getFileName().toString();
        for (Account acc : accounts) {
            if (fileName.equals(acc.getActiveSkinFileName())) {
                acc.setActiveSkinFileName(null);
            }
        }
        try {
            Files.deleteIfExists(skinPath);
        } catch (IOException e) {
            RebaseLogger.log("Failed to delete local skin " + fileName + ": " + e.getMessage());
        }
        saveAccounts();
    }
}
