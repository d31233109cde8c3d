package beldavex.rebase.backend.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.backend.BackendConfig;
import beldavex.rebase.backend.BackendFactory;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.feature.BackupFeature;
import beldavex.rebase.backend.feature.TerminalFeature;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.BeldaVexStandIn;
import beldavex.rebase.beldavex.api.BeldaVexApiClient;
import beldavex.rebase.beldavex.api.models.ServerModels;
import beldavex.rebase.instance.Instance;

class BeldaVexBackendTest {
    private static final String SERVER = "1a2b3c4d"; // the stand-in's hosted server "Survival"
    private static BeldaVexStandIn standIn;
    private static BeldaVexApiClient api;

    @BeforeAll
    static void start() throws Exception {
        standIn = new BeldaVexStandIn();
        api = BeldaVex.getInstance().getApi();
        api.setBaseUrl(standIn.apiUrl);
        api.setToken(standIn.signIn());
        BackendFactory.register("BELDAVEX", BeldaVexBackend::new); // as Rebase's start does
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    private static ServerBackend backendOf(String identifier) {
        Map<String, String> creds = new HashMap<>();
        creds.put("identifier", identifier);
        Instance instance = new Instance("Survival", "unknown", "");
        instance.setBackendConfig(new BackendConfig("BELDAVEX", creds));
        return instance.getBackend();
    }

    /**
     * Polls the backup list up to 50 times at 200 ms intervals, about 10 seconds, until the backup
     * has a completedAt time. orElseThrow fails at once if the uuid is missing from the list.
     */
    private static ServerModels.Backup completed(BackupFeature backups, String uuid) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ServerModels.Backup b = backups.getBackups().join().stream().filter(x -> x.uuid.equals(uuid)).findFirst().orElseThrow();
            if (b.completedAt != null) return b;
            Thread.sleep(200);
        }
        throw new AssertionError("backup " + uuid + " did not complete");
    }

    @Test
    void listCreateAndRestoreACloudBackup(@TempDir Path dir) throws Exception {
        ServerBackend backend = backendOf(SERVER);
        assertInstanceOf(BeldaVexBackend.class, backend);
        backend.connect();
        BackupFeature backups = backend.getFeature(BackupFeature.class).orElseThrow();
        assertTrue(backend.getFeature(TerminalFeature.class).isEmpty(), "a hosted server has no terminal here");

        // A new backup is listed straight away, before it completes, and is the only one.
        ServerModels.Backup before = backups.createBackup("Before", null, false).join();
        assertEquals(List.of(before.uuid), backups.getBackups().join().stream().map(b -> b.uuid).toList());
        before = completed(backups, before.uuid);
        assertTrue(before.isSuccessful);

        // the server's files change: the host pulls a file into it
        Path extra = Files.writeString(dir.resolve("extra.txt"), "added later");
        // The file is uploaded as public media and then pulled into the server's root. That change
        // is why the next backup's checksum has to differ from the first.
        String media = api.uploadMedia("remotely", "server-file", null, "PUBLIC", extra).join().id;
        api.pullFile(SERVER, api.getMediaDownloadUrl(media), "/", "extra.txt").join();
        ServerModels.Backup changed = completed(backups, backups.createBackup("Changed", null, false).join().uuid);
        assertNotEquals(before.checksum, changed.checksum);

        // After restoring the first backup, a fresh backup has to match its checksum. Restoring a
        // backup that is still being made fails with a message containing "in progress".
        backups.restoreBackup(before.uuid, true).join();
        ServerModels.Backup after = backups.createBackup("After", null, false).join();
        CompletionException early = assertThrows(CompletionException.class, () -> backups.restoreBackup(after.uuid, false).join());
        assertTrue(early.getCause().getMessage().contains("in progress"), early.getCause().getMessage());
        assertEquals(before.checksum, completed(backups, after.uuid).checksum, "the restore brought back the files of the first backup");

        // A locked backup cannot be deleted. Deleting the unlocked After backup leaves two of the
        // three.
        ServerModels.Backup locked = backups.toggleBackupLock(changed.uuid).join();
        assertTrue(locked.isLocked);
        assertThrows(CompletionException.class, () -> backups.deleteBackup(changed.uuid).join());
        backups.deleteBackup(after.uuid).join();
        assertEquals(3 - 1, backups.getBackups().join().size());
        String link = backups.getDownloadUrl(before.uuid).join();
        assertEquals(200, BeldaVexStandIn.get(link).statusCode(), "the download link works without the session");
    }

    @Test
    void anUnknownServerDoesNotConnect() {
        ServerBackend backend = backendOf("no-such-server");
        assertThrows(IllegalStateException.class, backend::connect);
        assertThrows(CompletionException.class, () -> backend.getFeature(BackupFeature.class).orElseThrow().getBackups().join());
    }
}
