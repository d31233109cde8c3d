/*
 * CredentialsManager is static, and init selects the folder whose store later calls read and
 * write. Re-running init on the same folder reads back what earlier calls saved, so each check
 * after a re-init shows a change reached disk. Another folder starts empty, and the store file is
 * credentials.properties, owner-only on POSIX.
 */
package beldavex.rebase.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CredentialsManagerTest {

    @Test
    void entriesPersistAcrossInitOfTheSameFolder(@TempDir Path dir, @TempDir Path other) {
        CredentialsManager.init(dir.toFile());
        CredentialsManager.setPassword("ssh", "host1", "secret1");
        CredentialsManager.setPassword("ssh", "host2", "secret2");
        CredentialsManager.setPassword("ssh2", "host1", "keep");
        CredentialsManager.setPassword("git", "token", "t0k3n");
        CredentialsManager.setPassword("git", "old", "gone");
        CredentialsManager.deletePassword("git", "old");
        // Clears every ssh entry, host2 included, while ssh2 is left alone, so the service name is
        // matched exactly rather than by prefix.
        CredentialsManager.wipeService("ssh", "host1");

        // Switching to an empty folder first, then back, forces the later reads to come from the
        // saved file.
        CredentialsManager.init(other.toFile());
        assertNull(CredentialsManager.getPassword("git", "token"), "another folder has its own store");

        CredentialsManager.init(dir.toFile());
        assertEquals("t0k3n", CredentialsManager.getPassword("git", "token"));
        assertNull(CredentialsManager.getPassword("git", "old"));
        assertNull(CredentialsManager.getPassword("ssh", "host1"));
        assertNull(CredentialsManager.getPassword("ssh", "host2"), "wipeService removes the whole service");
        assertEquals("keep", CredentialsManager.getPassword("ssh2", "host1"));

        // A null value acts as a delete; the re-init that follows shows the removal was saved too.
        CredentialsManager.setPassword("git", "token", null);
        CredentialsManager.init(dir.toFile());
        assertNull(CredentialsManager.getPassword("git", "token"), "a null value deletes");
    }

    @Test
    void fileIsReadableByOwnerOnly(@TempDir Path dir) throws Exception {
        // Skips on file systems without POSIX permissions, where the owner-only mode cannot be
        // read.
        assumeTrue(FileSystems.getDefault().supportedFileAttributeViews().contains("posix"));
        CredentialsManager.init(dir.toFile());
        CredentialsManager.setPassword("svc", "k", "v");
        Path file = dir.resolve("credentials.properties");
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
    }
}
