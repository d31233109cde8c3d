/*
 * Shows one instance's backups from the BackupManager, newest first, beneath a settings block for
 * that instance's automatic backups. init builds the header and a scrolling container, then
 * registers a change listener that redraws the list. removed unregisters that listener. Create,
 * restore, download and delete each confirm in a popup and run the manager's work off the UI
 * thread. Each then reports back through a notification that finish closes as success or error.
 * refresh rebuilds the list on every change but keeps the schedule block while it holds unsaved
 * edits.
 */
package beldavex.rebase.ui.screens.instance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.Rebase;
import beldavex.rebase.backup.BackupInfo;
import beldavex.rebase.backup.BackupManager;
import beldavex.rebase.backup.BackupPathResolver;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.util.Executors;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.options.ConfigOption;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;
import beldavex.rescreen.util.TimeUtils;

/**
 * The backups of one instance, kept by {@link BackupManager}: create one of the parts chosen, and restore, download
 * or delete each; and the instance's automatic backups (its {@code backup.auto.*} settings), which the manager's
 * scheduler follows once saved.
 */
public class InstanceBackupsScreen extends ReScreen {
    /**
     * Prefills Keep (Days) in the create popup; this is separate from the schedule's retention
     * default of 3.
     */
    private static final int DEFAULT_KEEP_DAYS = 7;

    private final Screen parent;
    private final Instance instance;
    /**
     * Looked up once, when the screen object is created.
     */
    private final BackupManager backups = Rebase.get().getBackupManager();
    /**
     * Stored in a field so the same reference can be removed in removed(); it redraws through
     * execute, as every background completion here does.
     */
    private final Runnable backupsChanged = () -> execute(this::refresh);
    /**
     * Null until init runs, and refresh returns early until then.
     */
    private Container content;
    private Setting schedule;

    public InstanceBackupsScreen(Screen parent, Instance instance) {
        this.parent = parent;
        this.instance = instance;
    }

    @Override
    public String getDesktopAppId() { return "backups"; }
    @Override
    public String getDesktopAppTitle() { return "Backups"; }
    @Override
    public String getDesktopAppIconPath() { return "save.png"; }

    @Override
    public void init() {
        super.init();
        header().addLeft("goback.png", () -> client.setScreen(parent), "Back");
        header().addLeft(new IconButton.Builder().label(instance.getName() + "  -  Backups").size(160, 18).centered(false)
                .autoWidthOnTextChange(true).build());
        header().addRight(new IconButton.Builder().label("Create Backup").imagePath("plus.png").size(110, 18)
                .accentType(ThemeManager.getAccent("nice")).onClick(this::showCreatePopup).build());
        header().build();
        // Fills the screen below the header with a 5-pixel margin; for a width of 800 the
        // container is 790 wide.
        content = createContainer("backups", 5, header().getHeaderSize() + 5, width - 10, height - header().getHeaderSize() - 10);
        content.layout(new ManagedLayout()).columns(1).padding(5).scrolling(true);
        setActiveContainer(content);
        // Must exist before refresh runs, because refresh reads its pending-changes state.
        schedule = buildSchedule();
        // Paired with removeChangeListener in removed(), so a closed screen stops redrawing.
        backups.addChangeListener(backupsChanged);
        refresh();
    }

    @Override
    public void removed() {
        backups.removeChangeListener(backupsChanged);
        super.removed();
    }

    /** Shows the schedule and the instance's backups, newest first. */
    private void refresh() {
        if (content == null) return;
        content.clearWidgets();
        // Unsaved edits are kept when a change event redraws the list; otherwise the block is
        // rebuilt so its status line is current.
        if (!schedule.hasPendingChanges()) schedule = buildSchedule();
        content.addWidget(schedule);
        Setting.Builder list = new Setting.Builder("Backups");
        List<BackupInfo> own = new ArrayList<>(backups.getBackupsForInstance(instance.getInstanceId()));
        // Sorted by creation time in descending order, so the newest backup is first.
        own.sort(Comparator.comparingLong(BackupInfo::getCreationTimestamp).reversed());
        if (own.isEmpty()) list.addRow("No backups yet. Create Backup makes one.", true, 20);
        for (BackupInfo backup : own) list.addRow("", true, false, 30, backupRow(backup));
        content.addWidget(list.build());
        content.updateWidgetPositions();
    }

    private MountableButtonWidget backupRow(BackupInfo backup) {
        Path file = Path.of(backup.getFilePath());
        // A backup stored remotely shows "On the host"; a local backup whose file is gone shows
        // "File missing"; otherwise the file's size is shown.
        String size = backup.isStoredRemotely() ? "On the host" : Files.isRegularFile(file) ? formatSize(file) : "File missing";
        // A null file list counts as 0 files.
        int files = backup.getBackedUpFiles() == null ? 0 : backup.getBackedUpFiles().size();
        return new MountableButtonWidget.Builder(backup.getDescription())
                .hiddenText("Created " + TimeUtils.formatDateTime(backup.getCreationTimestamp()))
                .description(files + " files | " + size + " | Kept until " + TimeUtils.formatDateTime(backup.getExpiryTimestamp()))
                .addWidget(button("Restore", "reload.png", "nice", () -> confirmRestore(backup)))
                .addWidget(button("Download", "download.png", null, () -> showDownloadPopup(backup)))
                .addWidget(button("Delete", "delete.png", "danger", () -> confirmDelete(backup)))
                .build();
    }

    private static IconButton button(String label, String icon, String accent, Runnable action) {
        IconButton.Builder builder = new IconButton.Builder().label(label).imagePath(icon).size(80, 18).onClick(action);
        // A null accent keeps the button's default look.
        if (accent != null) builder.accentType(ThemeManager.getAccent(accent));
        return builder.build();
    }

    // --- Automatic backups ---

    private Setting buildSchedule() {
        Setting.Builder builder = new Setting.Builder("Automatic Backups");
        // Each option reads and writes the instance through these getters and setters;
        // saveSchedule calls applyChanges before saving the instance.
        builder.addOption(ConfigOption.<Boolean>builder("Enabled").description("Back this instance up on a schedule.")
                .bind(instance::isAutoBackupEnabled, instance::setAutoBackupEnabled).defaultValue(false).build());
        builder.addOption(ConfigOption.<Boolean>builder("While Running").description("Also back up while the server runs.")
                .bind(instance::isAutoBackupWhileRunningEnabled, instance::setAutoBackupWhileRunningEnabled).defaultValue(false).build());
        // 24 * 60 = 1440 minutes, one day.
        builder.addOption(ConfigOption.<Integer>builder("Interval (Minutes)").description("Time between automatic backups.")
                .bind(instance::getAutoBackupIntervalMinutes, instance::setAutoBackupIntervalMinutes).defaultValue(24 * 60).build());
        builder.addOption(ConfigOption.<Integer>builder("Keep (Days)").description("How long automatic backups are kept.")
                .bind(instance::getAutoBackupRetentionDays, instance::setAutoBackupRetentionDays).defaultValue(3).build());
        // The status text is computed when the block is built, so it only changes when the
        // schedule is rebuilt.
        builder.addRow(scheduleStatus(), true, 20, button("Save", "save.png", "nice", this::saveSchedule));
        return builder.build();
    }

    private String scheduleStatus() {
        // Checked in order: switched off, a backup running now, then the next planned run.
        if (!instance.isAutoBackupEnabled()) return "Automatic backups are off";
        if (backups.isAutoBackupActive(instance)) return "Backing up since " + TimeUtils.formatDateTime(backups.getAutoBackupStartedAt(instance));
        return "Next: " + TimeUtils.formatDateTime(backups.getNextAutoBackupRunAt(instance));
    }

    private void saveSchedule() {
        schedule.applyChanges();
        instance.save().whenComplete((v, error) -> execute(() -> {
            if (error != null) {
                new Notification("Save Failed", rootMessage(error), Notification.Type.ERROR);
                return;
            }
            new Notification("Automatic Backups", instance.isAutoBackupEnabled()
                    ? "Every " + instance.getAutoBackupIntervalMinutes() + " min, kept " + instance.getAutoBackupRetentionDays() + " days"
                    : "Off", Notification.Type.SUCCESS);
            // The schedule no longer has pending changes at this point, so this refresh rebuilds
            // it with a new status line.
            refresh();
        }));
    }

    // --- Create ---

    private void showCreatePopup() {
        List<String> parts = instance.isServer() ? BackupPathResolver.getServerOptions(instance) : BackupPathResolver.getClientOptions();
        // Every part starts chosen, matching the toggles that start switched on; the insertion
        // order keeps parts in list order unless one is toggled off and back on.
        Set<String> chosen = new LinkedHashSet<>(parts);
        TextInputWidget name = new TextInputWidget.Builder().placeholder("Backup name (optional)").size(160, 20).build();
        TextInputWidget keep = new TextInputWidget.Builder().text(String.valueOf(DEFAULT_KEEP_DAYS)).size(160, 20).build();
        // The height grows by 20 per part, so four parts give 90 + 80 = 170.
        PopupWidget.Builder builder = new PopupWidget.Builder("Create Backup").size(300, 90 + parts.size() * 20).setResizable(false);
        builder.addRow("Name", true, 20, name);
        for (String part : parts) builder.addToggle(part, true, on -> { if (on) chosen.add(part); else chosen.remove(part); });
        builder.addRow("Keep (Days)", true, 20, keep);
        builder.addTitleButton(() -> {
            int days;
            try {
                // Values below 1 become 1, so "0" or "-5" keep backups for one day; text that is
                // not a number shows an error and leaves the popup open.
                days = Math.max(1, Integer.parseInt(keep.getText().trim()));
            } catch (NumberFormatException e) {
                new Notification("Create Backup", "Keep (Days) must be a number", Notification.Type.ERROR);
                return;
            }
            builder.getWidget().hide();
            // A blank name falls back to "Backup - " plus the current date and time.
            String label = name.getText().isBlank() ? "Backup - " + TimeUtils.formatDateTime(System.currentTimeMillis()) : name.getText().trim();
            // A copy is passed, so later toggles cannot change the parts being backed up.
            create(label, new ArrayList<>(chosen), days);
        }, "Create Backup", ThemeManager.getAccent("nice"));
        builder.build().show();
    }

    private void create(String label, List<String> parts, int days) {
        Notification progress = new Notification.Builder().message("Creating Backup").description(label)
                .type(Notification.Type.INFO).loading(true).autoSlideOut(false).build();
        // Paths are resolved on the IO executor, then createBackup's own future is chained in.
        // Progress is reported in KiB with a total of at least 1, so 5 MiB done of 10 MiB shows
        // 5120 of 10240.
        CompletableFuture.supplyAsync(() -> instance.isServer()
                        ? BackupPathResolver.resolveServerPaths(instance, parts)
                        : BackupPathResolver.resolveClientPaths(instance, parts), Executors.IO)
                .thenCompose(paths -> backups.createBackup(instance, label, paths, Duration.ofDays(days), null,
                        status -> progress.update().description(label + "\n" + status).commit(),
                        (done, total) -> progress.update().progress((int) (done / 1024), (int) Math.max(1, total / 1024)).commit()))
                .whenComplete((backup, error) -> execute(() -> finish(progress, error, "Backup Created",
                        error == null ? backup.getBackedUpFiles().size() + " files in " + Path.of(backup.getFilePath()).getFileName() : null)));
    }

    // --- Restore, download, delete ---

    private void confirmRestore(BackupInfo backup) {
        PopupWidget.Builder builder = new PopupWidget.Builder("Restore Backup").size(320, 80).setResizable(false);
        builder.addRow("Replace the instance's backed-up files with \"" + backup.getDescription() + "\"?", true, 20);
        builder.addRow("", false, 20, button("Restore", "reload.png", "nice", () -> {
            builder.getWidget().hide();
            Notification progress = new Notification.Builder().message("Restoring Backup").description(backup.getDescription())
                    .type(Notification.Type.INFO).loading(true).autoSlideOut(false).build();
            // Restore has no progress callback; the notification only changes once the restore
            // ends.
            backups.restoreBackup(backup).whenComplete((v, error) -> execute(() ->
                    finish(progress, error, "Backup Restored", backup.getDescription())));
        }));
        builder.build().show();
    }

    private void showDownloadPopup(BackupInfo backup) {
        String stored = Path.of(backup.getFilePath()).getFileName().toString();
        // Characters outside letters, digits, dot, underscore and dash become "_", only the digits
        // of the creation time are kept, and the stored file's extension is reused from its first
        // dot onward. For example, "My World" with stored file "x.tar.gz" gives
        // "My_World_<digits>.tar.gz".
        String name = backup.getInstanceName().replaceAll("[^A-Za-z0-9._-]", "_") + "_"
                + TimeUtils.formatDateTime(backup.getCreationTimestamp()).replaceAll("[^0-9]", "") + stored.substring(stored.indexOf('.'));
        // Suggested in the user's Downloads folder; the field below can change it.
        Path target = Path.of(System.getProperty("user.home"), "Downloads", name);
        TextInputWidget destination = new TextInputWidget.Builder().text(target.toString()).size(220, 20).build();
        PopupWidget.Builder builder = new PopupWidget.Builder("Download Backup").size(340, 80).setResizable(false);
        builder.addRow("Save As", true, 20, destination);
        builder.addTitleButton(() -> {
            builder.getWidget().hide();
            Notification progress = new Notification.Builder().message("Downloading Backup").description(backup.getDescription())
                    .type(Notification.Type.INFO).loading(true).autoSlideOut(false).build();
            // The destination is read and trimmed when Download is clicked, not when the popup
            // opened.
            backups.downloadBackup(backup, Path.of(destination.getText().trim()),
                            (done, total) -> progress.update().progress((int) (done / 1024), (int) Math.max(1, total / 1024)).commit(), null)
                    .whenComplete((saved, error) -> execute(() -> finish(progress, error, "Backup Saved", error == null ? saved.toString() : null)));
        }, "Download", ThemeManager.getAccent("nice"));
        builder.build().show();
    }

    private void confirmDelete(BackupInfo backup) {
        PopupWidget.Builder builder = new PopupWidget.Builder("Delete Backup").size(300, 80).setResizable(false);
        builder.addRow("Delete \"" + backup.getDescription() + "\" and its file?", true, 20);
        builder.addRow("", false, 20, button("Delete", "delete.png", "danger", () -> {
            builder.getWidget().hide();
            // deleteBackup runs as a plain task on the IO executor; there is no progress
            // notification, only a result message.
            CompletableFuture.runAsync(() -> backups.deleteBackup(backup), Executors.IO).whenComplete((v, error) -> execute(() ->
                    new Notification(error == null ? "Backup Deleted" : "Delete Failed",
                            error == null ? backup.getDescription() : rootMessage(error),
                            error == null ? Notification.Type.INFO : Notification.Type.ERROR)));
        }));
        builder.build().show();
    }

    /**
     * Shared ending for create, restore and download; on error the given description is replaced
     * by the innermost cause's message.
     */
    private static void finish(Notification progress, Throwable error, String done, String description) {
        progress.update().message(error == null ? done : "Failed").description(error == null ? description : rootMessage(error))
                .type(error == null ? Notification.Type.SUCCESS : Notification.Type.ERROR).loading(false).autoSlideOut(true).commit();
    }

    private static String formatSize(Path file) {
        try {
            long bytes = Files.size(file);
            // Sizes under 1024 show in bytes, for example 1023 gives "1023 B"; 1536 gives "1.5
            // KB". String.format uses the default locale, so the decimal mark may be a comma.
            return bytes < 1024 ? bytes + " B" : bytes < 1024 * 1024 ? String.format("%.1f KB", bytes / 1024.0)
                    : String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        } catch (java.io.IOException e) {
            return "Size unknown";
        }
    }

    private static String rootMessage(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null) cause = cause.getCause();
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
    }
}
