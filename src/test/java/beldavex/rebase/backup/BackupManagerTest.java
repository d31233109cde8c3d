/*
 * Drives a local server's backups through the BackupManager of a real Rebase application built in
 * a temporary folder for each test. Setup adds one instance whose folder holds a properties file,
 * a world folder and a logs folder, so the tests can tell covered paths from uncovered ones.
 * backUp lets BackupPathResolver pick the paths from the instance's server options; the tests show
 * server.properties and the world are covered and the logs are not. The class-wide timeout bounds
 * the polling loop in the schedule test.
 */
package beldavex.rebase.backup;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceState;

/** A local server's backups as InstanceBackupsScreen drives them: create, restore, delete, and the automatic schedule. */
@Timeout(60)
class BackupManagerTest {
    @TempDir
    Path appDir;
    private Instance server;
    private Path folder;
    private BackupManager backups;

    @BeforeEach
    void server() throws Exception {
        // The new Rebase becomes what Rebase.get() returns in the lines below.
        new Rebase("Remotely", true, appDir);
        folder = appDir.resolve("instances").resolve("lobby");
        server = Rebase.get().getInstanceManager().addInstance(new Instance("Lobby", "1.21.4", folder.toString()));
        Files.writeString(folder.resolve("server.properties"), "motd=Before\n");
        Files.createDirectories(folder.resolve("world"));
        Files.writeString(folder.resolve("world").resolve("level.dat"), "level one");
        Files.createDirectories(folder.resolve("logs"));
        Files.writeString(folder.resolve("logs").resolve("latest.log"), "log before");
        backups = Rebase.get().getBackupManager();
    }

    private BackupInfo backUp(String name) {
        List<Path> paths = BackupPathResolver.resolveServerPaths(server, BackupPathResolver.getServerOptions(server));
        // One day of retention and null for the remaining options; join waits until the archive is
        // written.
        return backups.createBackup(server, name, paths, Duration.ofDays(1), null, null, null).join();
    }

    @Test
    void restoreBringsTheBackedUpFilesBackAndDeleteRemovesTheBackup() throws Exception {
        BackupInfo backup = backUp("Before");
        assertTrue(Files.isRegularFile(Path.of(backup.getFilePath())));
        assertTrue(backup.getBackedUpFiles().containsAll(List.of("server.properties", "world/level.dat")), backup.getBackedUpFiles().toString());
        // Exactly one backup is registered for the instance, and it is the one just made.
        assertEquals(List.of(backup), backups.getBackupsForInstance(server.getInstanceId()));

        Files.writeString(folder.resolve("server.properties"), "motd=After\n");
        Files.writeString(folder.resolve("world").resolve("level.dat"), "level two");
        Files.writeString(folder.resolve("world").resolve("new-region.mca"), "new");
        Files.writeString(folder.resolve("logs").resolve("latest.log"), "log after");
        backups.restoreBackup(backup).join();

        assertEquals("motd=Before\n", Files.readString(folder.resolve("server.properties")));
        assertEquals("level one", Files.readString(folder.resolve("world").resolve("level.dat")));
        // A file added after the backup is gone, so restore replaces the world rather than merging
        // into it.
        assertFalse(Files.exists(folder.resolve("world").resolve("new-region.mca")), "the world is as it was backed up");
        assertEquals("log after", Files.readString(folder.resolve("logs").resolve("latest.log")), "parts not backed up are left alone");

        backups.deleteBackup(backup);
        assertFalse(Files.exists(Path.of(backup.getFilePath())));
        assertTrue(backups.getBackupsForInstance(server.getInstanceId()).isEmpty());
        // A fresh BackupManager over the same folder reads its records anew, so an empty result
        // shows the deletion was persisted.
        assertTrue(new BackupManager(appDir).getAllBackups().isEmpty(), "the deletion is saved");
    }

    @Test
    void aRunningServerIsNotRestored() throws Exception {
        BackupInfo backup = backUp("Before");
        Files.writeString(folder.resolve("server.properties"), "motd=After\n");
        server.setState(InstanceState.RUNNING);

        // Restoring while the instance is RUNNING fails with an IllegalStateException wrapped by
        // join in a CompletionException, and the file keeps its newer content.
        CompletionException refused = assertThrows(CompletionException.class, () -> backups.restoreBackup(backup).join());
        assertInstanceOf(IllegalStateException.class, refused.getCause());
        assertEquals("motd=After\n", Files.readString(folder.resolve("server.properties")));
    }

    @Test
    void restoringFromAMissingArchiveKeepsTheServerFiles() throws Exception {
        BackupInfo backup = backUp("Before");
        Files.delete(Path.of(backup.getFilePath()));
        Files.writeString(folder.resolve("server.properties"), "motd=After\n");

        // With the archive gone the restore fails and neither file is touched, so nothing is
        // partly restored.
        assertThrows(CompletionException.class, () -> backups.restoreBackup(backup).join());
        assertEquals("motd=After\n", Files.readString(folder.resolve("server.properties")));
        assertEquals("level one", Files.readString(folder.resolve("world").resolve("level.dat")));
    }

    @Test
    void theScheduleBacksUpOncePerIntervalWhenEnabled() throws Exception {
        backups.runAutoBackupsNow();
        // The sleep gives any background run time to produce a backup before asserting that none
        // appeared.
        Thread.sleep(300);
        assertTrue(backups.getBackupsForInstance(server.getInstanceId()).isEmpty(), "automatic backups are off by default");

        server.setAutoBackupEnabled(true);
        server.setAutoBackupIntervalMinutes(60);
        server.setAutoBackupRetentionDays(2);
        backups.runAutoBackupsNow();
        while (backups.getBackupsForInstance(server.getInstanceId()).isEmpty() || backups.isAutoBackupActive(server)) Thread.sleep(50);
        BackupInfo auto = backups.getBackupsForInstance(server.getInstanceId()).getFirst();
        assertEquals("Auto Backup | Lobby", auto.getDescription());
        // Two days of retention is 172,800,000 ms between creation and expiry, exactly.
        assertEquals(Duration.ofDays(2).toMillis(), auto.getExpiryTimestamp() - auto.getCreationTimestamp());
        // The next run must fall at least 60 minutes (3,600,000 ms) after the backup was created,
        // with one second of slack for the gap between the two timestamps.
        assertTrue(backups.getNextAutoBackupRunAt(server) >= auto.getCreationTimestamp() + Duration.ofMinutes(60).toMillis() - 1000);

        backups.runAutoBackupsNow();
        Thread.sleep(300);
        assertEquals(1, backups.getBackupsForInstance(server.getInstanceId()).size(), "not again within the interval");
    }
}
