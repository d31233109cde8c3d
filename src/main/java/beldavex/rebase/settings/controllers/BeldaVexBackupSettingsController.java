/*
 * Builds the "Server Backups" settings rows for one instance and runs the backup actions those
 * rows offer: create, restore, download, lock toggle and delete. getSettings starts a load the
 * first time it is asked. loadBackups fetches the list, stores it in backupCache and asks open
 * settings screens to redraw the Backups tab. Async results are handed to ScreenManager.execute
 * before they touch shared state. A request id discards stale load results, and a poll loop
 * reloads silently every 1.5 s while any backup lacks a completion time, until cleanup clears
 * pollingBackups.
 */
package beldavex.rebase.settings.controllers;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.feature.BackupFeature;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.beldavex.api.models.ServerModels;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.ScreenWindowWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TabSwitchWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;
import beldavex.rescreen.util.Sound;
import beldavex.rescreen.util.SoundUtils;
import beldavex.rescreen.util.TimeUtils;

/**
 * Holds the backup cache and the load and poll flags for one instance; each UI rebuild reads them
 * through getSettings.
 */
public class BeldaVexBackupSettingsController {
    /**
     * Tab name passed to refreshTab; it must match the tab title these settings are shown under,
     * or redraws will miss it.
     */
    private static final String BACKUPS_TAB = "Backups";
    /**
     * Upper bound on a list load, used both by the delayed guard in loadBackups and by
     * hasLoadTimedOut.
     */
    private static final long LOAD_TIMEOUT_MS = 30_000L;
    /**
     * Delay between silent reloads while a backup is still running.
     */
    private static final long POLL_INTERVAL_MS = 1500L;
    private final ReScreen parentScreen;
    private final Instance instance;
    private final BackupFeature backupFeature;
    /**
     * Last known list of backups, keyed by uuid in upsert and remove; getSettings renders a copy
     * of it.
     */
    private final List<ServerModels.Backup> backupCache = new ArrayList<>();
    /**
     * True once any load has succeeded; a failed reload keeps it true when the cache still holds
     * entries, so the old list stays visible.
     */
    private volatile boolean backupsLoaded;
    private volatile boolean loadingBackups;
    /**
     * Set while a create, restore, download, lock or delete call is running; it feeds the spinner
     * together with loadingBackups.
     */
    private volatile boolean loadingAction;
    /**
     * Non-blank means the last load failed; ensureBackupsLoaded then stops auto-retrying until
     * Retry Load is pressed.
     */
    private volatile String loadError;
    /**
     * Wall-clock start of the current load, or 0 when idle, so hasLoadTimedOut ignores idle
     * periods.
     */
    private volatile long loadStartedAt;
    /**
     * Incremented per load; callbacks compare their captured id to it and drop themselves if a
     * newer load has started.
     */
    private volatile long loadRequestId;
    /**
     * Records that a load was asked for while another was running, so the running load starts one
     * more when it finishes.
     */
    private volatile boolean pendingLoadBackups;
    /**
     * Keeps the poll loop alive; cleared when no backup is in progress or by cleanup.
     */
    private volatile boolean pollingBackups;

    /**
     * A parent that is not a ReScreen is stored as null, which makes setLoading a no-op instead of
     * failing.
     */
    public BeldaVexBackupSettingsController(Screen parentScreen, Instance instance) {
        this.parentScreen = parentScreen instanceof ReScreen reScreen ? reScreen : null;
        this.instance = instance;
        this.backupFeature = getBackupFeature();
    }
    private void setLoading(boolean loading) {
        if (parentScreen != null) {
            parentScreen.setLoading(loading);
        }
    }

    /**
     * Returns null when the instance has no backend or the backend lacks BackupFeature; callers
     * check for null before each action.
     */
    private BackupFeature getBackupFeature() {
        ServerBackend backend = instance.getBackend();
        if (backend != null) {
            return backend.getFeature(BackupFeature.class).orElse(null);
        }
        return null;
    }

    /**
     * Each call rebuilds the rows from current state, so after refreshBackups the tab shows the
     * new flags and cache. The create button stays inactive until a load has succeeded. When
     * nothing has loaded, a single status row is shown: Loading, Load Failed with a Retry button,
     * or Unavailable.
     */
    public List<Setting> getSettings() {
        if (backupFeature == null) {
            Setting.Builder builder = new Setting.Builder("Server Backups");
            builder.addRow("", true, 20,
                new AnimatedButton.Builder().label("Backup feature not available").active(false).build());
            return List.of(builder.build());
        }
        // May start a load or turn a stuck load into a timeout error before the rows are built.
        ensureBackupsLoaded();

        Setting.Builder builder = new Setting.Builder("Server Backups");
        AnimatedButton createBackupButton = new AnimatedButton.Builder().label("Create Backup").accentType(ThemeManager.getAccent("nice")).onClick(() -> {
            showCreateBackupPopup();
        }).active(backupsLoaded).build();
        builder.addRow("", true, 20, createBackupButton);
        if (!backupsLoaded) {
            if (loadingBackups) {
                builder.addRow("", true, 20,
                    new AnimatedButton.Builder().label("Loading Backups").active(false).build());
            } else if (loadError != null && !loadError.isBlank()) {
                builder.addRow("", true, 20,
                    new AnimatedButton.Builder().label("Load Failed").active(false).build());
                AnimatedButton retryButton = new AnimatedButton.Builder().label("Retry Load")
                    .accentType(ThemeManager.getAccent("warning"))
                    .onClick(this::loadBackups)
                    .build();
                builder.addRow("", true, 20, retryButton);
            } else {
                builder.addRow("", true, 20,
                    new AnimatedButton.Builder().label("Backups Unavailable").active(false).build());
            }
            return List.of(builder.build());
        }
        // Passes a copy because displayBackups sorts its argument and must not reorder the cache.
        displayBackups(new ArrayList<>(backupCache), builder);
        return List.of(builder.build());
    }

    /**
     * Acts as a backstop for a load whose callbacks never ran. For example, with loadStartedAt at
     * 100000 and now at 130001 the elapsed 30001 ms exceeds 30000, so the load is marked failed.
     * This path notifies even if the load was silent.
     */
    private void ensureBackupsLoaded() {
        if (loadingBackups && hasLoadTimedOut()) {
            loadingBackups = false;
            backupsLoaded = false;
            loadError = "Load timed out";
            updateLoadingState();
            ScreenManager.getInstance().execute(() -> new Notification("Load Failed", loadError, Notification.Type.ERROR));
        }
        // An existing error blocks reloading here; only loadBackups, via Retry Load or polling,
        // clears it.
        if (backupsLoaded || loadingBackups || (loadError != null && !loadError.isBlank())) {
            return;
        }
        loadBackups();
    }

    private void loadBackups() {
        loadBackups(false);
    }

    /**
     * silent suppresses failure notifications for poll and post-create reloads. A call made during
     * a running load only sets pendingLoadBackups and returns, so requests are merged rather than
     * run in parallel.
     */
    private void loadBackups(boolean silent) {
        if (loadingBackups) {
            pendingLoadBackups = true;
            return;
        }
        // Captured by both callbacks below; any later load raises the field and invalidates them.
        long requestId = ++loadRequestId;
        loadError = null;
        pendingLoadBackups = false;
        loadingBackups = true;
        loadStartedAt = System.currentTimeMillis();
        updateLoadingState();
        // Fallback in case this request never completes; stale requests are ignored via the request id
        CompletableFuture.delayedExecutor(LOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS).execute(() -> {
            ScreenManager.getInstance().execute(() -> {
                if (!loadingBackups || requestId != loadRequestId) {
                    return;
                }
                loadingBackups = false;
                backupsLoaded = !backupCache.isEmpty();
                loadError = "Load timed out";
                loadStartedAt = 0L;
                updateLoadingState();
                if (!silent) {
                    new Notification("Load Failed", loadError, Notification.Type.ERROR);
                }
                refreshBackups();
            });
        });
        // The 20 s backend timeout is shorter than the 30 s guard, so a stalled call normally ends
        // here with an error before the guard fires.
        backupFeature.getBackups()
            .orTimeout(20, TimeUnit.SECONDS)
            .whenComplete((backups, error) -> {
                ScreenManager.getInstance().execute(() -> {
                    if (requestId != loadRequestId) {
                        return;
                    }
                    if (error == null) {
                        // The first answer replaces "Loading Backups", even when it lists none
                        boolean changed = replaceBackupCache(backups == null ? List.of() : backups) || !backupsLoaded;
                        backupsLoaded = true;
                        loadError = null;
                        if (changed) {
                            refreshBackups();
                        }
                        // Polling keeps going only while some cached backup has no completedAt;
                        // once all are done the loop ends.
                        if (hasInProgressBackups()) {
                            pollingBackups = true;
                            scheduleNextBackupPoll();
                        } else {
                            pollingBackups = false;
                        }
                    } else {
                        backupsLoaded = !backupCache.isEmpty();
                        loadError = sanitizeError(error);
                        if (!silent) {
                            new Notification("Load Failed", loadError, Notification.Type.ERROR);
                        }
                        refreshBackups();
                        // A failed poll keeps polling so a transient error does not stop status
                        // updates.
                        if (pollingBackups) {
                            scheduleNextBackupPoll();
                        }
                    }
                    // Cleared only after the outcome is applied, so a pending load started below
                    // sees loadingBackups false and runs at once.
                    loadingBackups = false;
                    loadStartedAt = 0L;
                    updateLoadingState();
                    if (pendingLoadBackups) {
                        loadBackups(silent);
                    }
                });
            });
    }

    /**
     * Sorts newest first by comparing createdAt strings; backups without createdAt go last. Each
     * backup gets one row built by createBackupWidget.
     */
    private void displayBackups(List<ServerModels.Backup> backups, Setting.Builder builder) {
        if (backups == null || backups.isEmpty()) {
            builder.addRow("", true, 20,
                new AnimatedButton.Builder().label("No backups found.").active(false).build());
            return;
        }
        backups.sort((a, b) -> {
            if (a.createdAt == null) return 1;
            if (b.createdAt == null) return -1;
            return b.createdAt.compareTo(a.createdAt);
        });

        for (ServerModels.Backup backup : backups) {
            MountableButtonWidget backupWidget = createBackupWidget(backup);
            builder.addRow("", true, false, 30, backupWidget);
        }
    }

    /**
     * Buttons capture this backup object, so actions use the uuid and name as they were when the
     * row was built.
     */
    private MountableButtonWidget createBackupWidget(ServerModels.Backup backup) {
        SquareButtonWidget restoreButton = new SquareButtonWidget.Builder().imagePath("reload.png").onClick(() -> {
            showRestorePopup(backup);
        }).hint("Restore this backup to the server.").accentType(ThemeManager.getAccent("nice")).size(18, 18).build();

        SquareButtonWidget downloadButton = new SquareButtonWidget.Builder().imagePath("download.png").onClick(() -> {
            downloadBackup(backup);
        }).hint("Download this backup file.").size(18, 18).build();

        SquareButtonWidget lockButton = new SquareButtonWidget.Builder().imagePath("pin.png").onClick(() -> {
            toggleBackupLock(backup);
        }).hint(backup.isLocked ? "Unlock this backup." : "Lock this backup.")
            .accentType(backup.isLocked ? ThemeManager.getAccent("warning") : ThemeManager.getAccent("info"))
            .size(18, 18).build();

        SquareButtonWidget deleteButton = new SquareButtonWidget.Builder().imagePath("delete.png").onClick(() -> {
            deleteBackup(backup);
        }).hint("Permanently delete this backup.").accentType(ThemeManager.getAccent("danger")).size(18, 18).build();

        String created = "Created " + (backup.createdAt != null ? formatDateTime(backup.createdAt) : "Unknown");
        String size;
        // A missing completedAt is read as still running; a size of zero or none is then shown as
        // Pending, not as "0 B".
        boolean inProgress = backup.completedAt == null;
        if (inProgress && (backup.bytes == null || backup.bytes <= 0)) {
            size = "Size: Pending";
        } else if (backup.bytes != null) {
            size = "Size: " + humanReadableBytes(backup.bytes);
        } else {
            size = "Size: Unknown";
        }
        String status;
        if (inProgress) {
            status = "Status: In Progress";
        } else {
            status = backup.isSuccessful ? "Status: Successful" : "Status: Failed";
        }
        String locked = backup.isLocked ? "Locked: Yes" : "Locked: No";
        String description = size + " | " + status + " | " + locked;
        String hiddenText = created;

        return new MountableButtonWidget.Builder(backup.name).description(description).hiddenText(hiddenText)
            .addButton(restoreButton).addButton(downloadButton).addButton(lockButton).addButton(deleteButton).build();
    }

    /**
     * Requires a current screen to attach to. Create closes the popup at once and leaves the
     * result to notifications.
     */
    public void showCreateBackupPopup() {
        if (backupFeature == null) return;
        Screen currentScreen = ScreenManager.getInstance().getCurrentScreen();
        if (currentScreen == null) return;

        PopupWidget.Builder builder = new PopupWidget.Builder("Create Server Backup").pos(50, currentScreen != null ? currentScreen.height / 5 : 150).size(300, 200).setResizable(false);

        TextInputWidget nameField = new TextInputWidget.Builder().placeholder("Backup name (optional)").size(160, 20).build();

        TextInputWidget ignoredField = new TextInputWidget.Builder().placeholder("Ignored files (optional)").size(160, 20).hint("e.g. logs/, cache/, crash-reports/").build();

        TabSwitchWidget lockToggle = new TabSwitchWidget.Builder().options(List.of("Unlocked", "Locked"))
            .selectedIndices(List.of(0)).size(160, 18).build();

        builder.addRow("Name", true, 20, nameField);
        builder.addRow("Ignored Files", true, 20, ignoredField);
        builder.addRow("Lock Backup", true, 18, lockToggle);

        builder.addTitleButton(() -> {
            SoundUtils.playSound(Sound.CREATE);
            createBackup(nameField, ignoredField, lockToggle);
            builder.getWidget().setVisible(false);
        }, "Create Backup", ThemeManager.getAccent("nice"));

        PopupWidget popup = builder.build();
        if (currentScreen != null) {
            currentScreen.addDrawableChild(popup);
            popup.show();
        }
    }

    /**
     * Reads the popup fields, sends the create request and merges the returned backup into the
     * cache.
     */
    private void createBackup(TextInputWidget nameField, TextInputWidget ignoredField, TabSwitchWidget lockToggle) {
        String name = nameField.getText().trim();
        // A blank name falls back to "Backup - " plus the current time formatted by TimeUtils.
        String backupName = name.isEmpty() ? "Backup - " + TimeUtils.formatDateTime(System.currentTimeMillis()) : name;

        String ignoredText = ignoredField.getText().trim();
        List<String> ignoredFiles = null;
        // Comma-separated paths are trimmed and empties dropped, e.g. "logs/, cache/,," gives
        // [logs/, cache/]; blank input sends null.
        if (!ignoredText.isEmpty()) {
            List<String> paths = Arrays.stream(ignoredText.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
            ignoredFiles = paths;
        }

        // Option index 1 is "Locked"; with no selection the backup is created unlocked.
        boolean isLocked = !lockToggle.getSelectedIndices().isEmpty() && lockToggle.getSelectedIndices().get(0) == 1;
        loadingAction = true;
        updateLoadingState();
        new Notification("Creating Backup", backupName, Notification.Type.INFO);
        backupFeature.createBackup(backupName, ignoredFiles, isLocked)
            .thenAccept(backup -> ScreenManager.getInstance().execute(() -> {
            if (backup == null) {
                new Notification("Backup Failed", "Server returned an error", Notification.Type.ERROR);
            } else {
                new Notification("Backup Created", backupName, Notification.Type.SUCCESS);
                upsertBackupInCache(backup);
                refreshBackups();
                // An unfinished backup starts polling; a finished one triggers a silent full
                // reload to resync the cache with the server.
                if (backup.completedAt == null) {
                    pollingBackups = true;
                    scheduleNextBackupPoll();
                } else {
                    loadBackups(true);
                }
            }
            loadingAction = false;
            updateLoadingState();
        }))
            .exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> {
                new Notification("Backup Failed", sanitizeError(e), Notification.Type.ERROR);
                loadingAction = false;
                updateLoadingState();
            });
            return null;
        });
    }

    /**
     * Offers a plain restore or a truncating restore; each button closes the popup after starting
     * its call.
     */
    private void showRestorePopup(ServerModels.Backup backup) {
        if (backupFeature == null) return;
        Screen currentScreen = ScreenManager.getInstance().getCurrentScreen();

        PopupWidget.Builder builder = new PopupWidget.Builder("Restore Backup").size(300, 120).setResizable(false);

        AnimatedButton restoreButton = new AnimatedButton.Builder().label("Restore").accentType(ThemeManager.getAccent("nice")).onClick(() -> {
            SoundUtils.playSound(Sound.CREATE);
            restoreBackup(backup, false);
            builder.getWidget().setVisible(false);
        }).build();

        AnimatedButton restoreTruncateButton = new AnimatedButton.Builder().label("Restore (Truncate)").accentType(ThemeManager.getAccent("danger")).hint("WARNING: This will delete all existing files before restoring!").onClick(() -> {
            SoundUtils.playSound(Sound.CREATE);
            restoreBackup(backup, true);
            builder.getWidget().setVisible(false);
        }).build();

        AnimatedButton cancelButton = new AnimatedButton.Builder().label("Cancel").onClick(() -> builder.getWidget().setVisible(false)).build();

        builder.addRow("Restore " + backup.name + "?", true, 20, restoreButton);
        builder.addRow("", false, 15, restoreTruncateButton);
        builder.addRow("", false, 15, cancelButton);

        PopupWidget popup = builder.build();
        if (currentScreen != null) {
            currentScreen.addDrawableChild(popup);
            popup.show();
        }
    }

    /**
     * Restore changes server files, not the backup list, so the cache is not updated and no
     * refresh happens.
     */
    private void restoreBackup(ServerModels.Backup backup, boolean truncate) {
        loadingAction = true;
        updateLoadingState();
        backupFeature.restoreBackup(backup.uuid, truncate).thenRun(() -> ScreenManager.getInstance().execute(() -> {
            new Notification("Backup Restored", backup.name + " has been restored.", Notification.Type.SUCCESS);
            loadingAction = false;
            updateLoadingState();
        })).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> {
                new Notification("Restore Failed", sanitizeError(e), Notification.Type.ERROR);
                loadingAction = false;
                updateLoadingState();
            });
            return null;
        });
    }

    /**
     * Asks the backend for a URL and opens it with the system browser. A bad URI or an unsupported
     * desktop is caught and reported as a download failure.
     */
    private void downloadBackup(ServerModels.Backup backup) {
        if (backupFeature == null) return;
        loadingAction = true;
        updateLoadingState();
        backupFeature.getDownloadUrl(backup.uuid).thenAccept(url -> ScreenManager.getInstance().execute(() -> {
            if (url != null && !url.isEmpty()) {
                try {
                    Desktop.getDesktop().browse(new URI(url));
                    new Notification("Download Started", "Opening download link for " + backup.name, Notification.Type.INFO);
                } catch (Exception e) {
                    new Notification("Download Failed", "Could not open download link: " + sanitizeError(e), Notification.Type.ERROR);
                }
            } else {
                new Notification("Download Failed", "Could not get download URL", Notification.Type.ERROR);
            }
            loadingAction = false;
            updateLoadingState();
        })).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> {
                new Notification("Download Failed", sanitizeError(e), Notification.Type.ERROR);
                loadingAction = false;
                updateLoadingState();
            });
            return null;
        });
    }

    /**
     * The server returns the updated backup, which replaces the cached entry by uuid, so the row's
     * lock icon and hint change on redraw. A null result counts as failure.
     */
    private void toggleBackupLock(ServerModels.Backup backup) {
        if (backupFeature == null) return;
        loadingAction = true;
        updateLoadingState();
        backupFeature.toggleBackupLock(backup.uuid).thenAccept(updatedBackup -> ScreenManager.getInstance().execute(() -> {
            if (updatedBackup == null) {
                new Notification("Toggle Lock Failed", "Server returned an error", Notification.Type.ERROR);
                loadingAction = false;
                updateLoadingState();
                return;
            }
            upsertBackupInCache(updatedBackup);
            // The title and text come from the server's new lock state, while the name comes from
            // the row's object.
            new Notification(updatedBackup.isLocked ? "Backup Locked" : "Backup Unlocked", backup.name + " is now " + (updatedBackup.isLocked ? "locked" : "unlocked"), Notification.Type.SUCCESS);
            refreshBackups();
            loadingAction = false;
            updateLoadingState();
        })).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> {
                new Notification("Toggle Lock Failed", sanitizeError(e), Notification.Type.ERROR);
                loadingAction = false;
                updateLoadingState();
            });
            return null;
        });
    }

    /**
     * Opens a confirmation popup; the delete request runs only from its Delete button.
     */
    private void deleteBackup(ServerModels.Backup backup) {
        if (backupFeature == null) return;
        Screen currentScreen = ScreenManager.getInstance().getCurrentScreen();

        PopupWidget.Builder confirmBuilder = new PopupWidget.Builder("Confirm Delete").size(280, 80);

        AnimatedButton confirmButton = new AnimatedButton.Builder().label("Delete").accentType(ThemeManager.getAccent("danger")).onClick(() -> {
            loadingAction = true;
            updateLoadingState();
            backupFeature.deleteBackup(backup.uuid).thenRun(() -> ScreenManager.getInstance().execute(() -> {
                // Removes locally by uuid instead of reloading, so the row disappears without
                // another list request.
                removeBackupFromCache(backup.uuid);
                new Notification("Backup Deleted", backup.name + " has been deleted.", Notification.Type.INFO);
                refreshBackups();
                loadingAction = false;
                updateLoadingState();
            })).exceptionally(e -> {
                ScreenManager.getInstance().execute(() -> {
                    new Notification("Delete Failed", sanitizeError(e), Notification.Type.ERROR);
                    loadingAction = false;
                    updateLoadingState();
                });
                return null;
            });
            confirmBuilder.getWidget().setVisible(false);
        }).build();

        AnimatedButton cancelButton = new AnimatedButton.Builder().label("Cancel").onClick(() -> confirmBuilder.getWidget().setVisible(false)).build();

        confirmBuilder.addRow("Delete " + backup.name + "?", false, 20, confirmButton);
        confirmBuilder.addRow("", false, 15, cancelButton);

        PopupWidget popup = confirmBuilder.build();
        if (currentScreen != null) {
            currentScreen.addDrawableChild(popup);
            popup.show();
        }
    }

    /**
     * Gathers the current screen and any desktop-window screens that are SettingsScreens, without
     * duplicates, and refreshes the Backups tab on each, so every open view of these settings
     * rebuilds.
     */
    private void refreshBackups() {
        ScreenManager screenManager = ScreenManager.getInstance();
        Screen currentScreen = screenManager.getCurrentScreen();
        List<SettingsScreen> targets = new ArrayList<>();
        if (currentScreen instanceof SettingsScreen settingsScreen) {
            targets.add(settingsScreen);
        }
        if (screenManager.getDesktopWindowsOverlay() != null) {
            for (ScreenWindowWidget window : screenManager.getDesktopWindowsOverlay().getWindows()) {
                if (window.getScreen() instanceof SettingsScreen windowSettingsScreen
                    && !targets.contains(windowSettingsScreen)) {
                    targets.add(windowSettingsScreen);
                }
            }
        }
        for (SettingsScreen targetScreen : targets) {
            targetScreen.refreshTab(BACKUPS_TAB);
        }
    }

    /**
     * Combines both busy flags so finishing one kind of work does not hide the spinner while the
     * other still runs.
     */
    private void updateLoadingState() {
        setLoading(loadingBackups || loadingAction);
    }

    /**
     * Replaces the entry with the same uuid in place, keeping its position, or appends it; backups
     * without a uuid are ignored.
     */
    private void upsertBackupInCache(ServerModels.Backup backup) {
        if (backup == null || backup.uuid == null) {
            return;
        }
        for (int i = 0; i < backupCache.size(); i++) {
            ServerModels.Backup existing = backupCache.get(i);
            if (backup.uuid.equals(existing.uuid)) {
                backupCache.set(i, backup);
                return;
            }
        }
        backupCache.add(backup);
    }

    private void removeBackupFromCache(String backupUuid) {
        if (backupUuid == null) {
            return;
        }
        backupCache.removeIf(backup -> backupUuid.equals(backup.uuid));
    }

    /**
     * Walks to the innermost cause, since async failures usually arrive wrapped; a root with a
     * null or blank message gives "Unknown error".
     */
    private String sanitizeError(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        String message = root.getMessage();
        return (message == null || message.isBlank()) ? "Unknown error" : message;
    }
    /**
     * Expects an ISO zoned timestamp and formats it as month, day and 24-hour time without a year.
     * Unparseable input is returned unchanged.
     */
    private String formatDateTime(String isoDateTime) {
        try {
            java.time.ZonedDateTime zdt = java.time.ZonedDateTime.parse(isoDateTime);
            java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern("MMM d, HH:mm");
            return zdt.format(formatter);
        } catch (java.time.format.DateTimeParseException e) {
            return isoDateTime;
        }
    }

    /**
     * Picks the unit from log base 1024. For 1536, log ratio is about 1.06, so exp is 1, the unit
     * is K and the result is "1.5 KB". For 5000000, exp is 2 and the result is "4.8 MB". exp - 1
     * indexes the unit letters.
     */
    private String humanReadableBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = "" + "KMGTPE".charAt(exp - 1);
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }

    /**
     * A zero start time means no load is running, so it never counts as timed out.
     */
    private boolean hasLoadTimedOut() {
        return loadStartedAt > 0L && System.currentTimeMillis() - loadStartedAt > LOAD_TIMEOUT_MS;
    }

    private boolean hasInProgressBackups() {
        for (ServerModels.Backup backup : backupCache) {
            if (backup != null && backup.completedAt == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each poll is a one-shot task. The next one is scheduled only from loadBackups results, so at
     * most one chain runs per started loop, and it re-checks the flag after the delay so cleanup
     * stops it.
     */
    private void scheduleNextBackupPoll() {
        if (!pollingBackups) {
            return;
        }
        CompletableFuture.delayedExecutor(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS).execute(() -> {
            if (!pollingBackups) {
                return;
            }
            ScreenManager.getInstance().execute(() -> loadBackups(true));
        });
    }

    // Replaces the cache only when the set of backups differs; returns whether it changed
    private boolean replaceBackupCache(List<ServerModels.Backup> backups) {
        // Sorting incoming by uuid gives the cache a stable order when it is replaced; display
        // order is set later by displayBackups.
        List<ServerModels.Backup> incoming = new ArrayList<>(backups);
        incoming.sort((a, b) -> safe(a.uuid).compareToIgnoreCase(safe(b.uuid)));
        List<String> oldFingerprint = new ArrayList<>();
        for (ServerModels.Backup backup : backupCache) {
            oldFingerprint.add(backupFingerprint(backup));
        }
        // Both fingerprint lists are sorted, so the comparison ignores server order and only
        // content or count matters.
        oldFingerprint.sort(String::compareToIgnoreCase);
        List<String> newFingerprint = new ArrayList<>();
        for (ServerModels.Backup backup : incoming) {
            newFingerprint.add(backupFingerprint(backup));
        }
        newFingerprint.sort(String::compareToIgnoreCase);
        boolean changed = !oldFingerprint.equals(newFingerprint);
        if (changed) {
            backupCache.clear();
            backupCache.addAll(incoming);
        }
        return changed;
    }

    /**
     * Joins every displayed and identifying field with "|", so a change to size, status, lock,
     * times or checksum counts as a change. Null strings become empty, and a null bytes value
     * prints as "null".
     */
    private String backupFingerprint(ServerModels.Backup backup) {
        if (backup == null) {
            return "null";
        }
        return safe(backup.uuid) + "|"
            + safe(backup.name) + "|"
            + backup.bytes + "|"
            + backup.isSuccessful + "|"
            + backup.isLocked + "|"
            + safe(backup.createdAt) + "|"
            + safe(backup.completedAt) + "|"
            + safe(backup.checksum);
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Stops the poll loop and drops a queued reload; a load already in flight still completes and
     * updates the cache.
     */
    public void cleanup() {
        pollingBackups = false;
        pendingLoadBackups = false;
    }
}
