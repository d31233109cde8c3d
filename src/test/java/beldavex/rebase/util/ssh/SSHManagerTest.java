/*
 * Exercises SSHManager against the loopback sshd described by LoopbackSshd. It signs in with a
 * password host and with a key host, then checks that a wrong password and an empty known_hosts
 * file make connect throw. Every test first calls LoopbackSshd.assumeRunning. After each test, the
 * remotely.ssh.knownHosts property is reset to the known_hosts file in LoopbackSshd.DIR, because
 * hostKeyMustBeKnown points it at an empty file.
 */
package beldavex.rebase.util.ssh;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.hosting.RemoteHost;

/** Signing in to the loopback sshd with a password and with a key; a wrong password and an unknown host key fail. */
class SSHManagerTest {
    @TempDir
    Path dir;

    @BeforeEach
    void sshd() {
        LoopbackSshd.assumeRunning();
    }

    @AfterEach
    void knownHosts() {
        System.setProperty("remotely.ssh.knownHosts", LoopbackSshd.DIR.resolve("known_hosts").toString());
    }

    @Test
    void connectsWithPasswordAndWithKey() throws Exception {
        // Both hosts go through the same checks. The home directory must be /home/ plus the user,
        // and id -un on the remote side must print that same user.
        for (RemoteHost host : new RemoteHost[]{LoopbackSshd.passwordHost(), LoopbackSshd.keyHost()}) {
            SSHManager ssh = new SSHManager(host);
            try {
                assertTrue(ssh.connect());
                assertEquals("/home/" + LoopbackSshd.USER, ssh.getHome());
                assertEquals(LoopbackSshd.USER, ssh.runRemoteCommandWithOutput("id -un").trim());
            } finally {
                ssh.shutdown();
            }
        }
    }

    @Test
    void wrongPasswordFails() {
        RemoteHost host = LoopbackSshd.passwordHost();
        host.setPassword("not-the-password");
        SSHManager ssh = new SSHManager(host);
        IOException error = assertThrows(IOException.class, ssh::connect);
        assertTrue(error.getMessage().contains("password auth failed"), error.getMessage());
        // A file operation that needs the connection fails with the reason, not on a missing client
        UncheckedIOException renameError = assertThrows(UncheckedIOException.class, () -> ssh.renameRemote("a.txt", "b.txt"));
        // The failed sign-in is not lost: the later rename reports the same password failure in
        // its UncheckedIOException.
        assertTrue(renameError.getMessage().contains("password auth failed"), renameError.getMessage());
        ssh.shutdown();
    }

    @Test
    void hostKeyMustBeKnown() throws IOException {
        // With no entries in this file, the server's host key cannot be matched. The connect must
        // fail with a message that mentions the host key.
        Path empty = Files.writeString(dir.resolve("known_hosts"), "");
        System.setProperty("remotely.ssh.knownHosts", empty.toString());
        SSHManager ssh = new SSHManager(LoopbackSshd.passwordHost());
        IOException error = assertThrows(IOException.class, ssh::connect);
        assertTrue(error.getMessage().contains("host key"), error.getMessage());
        ssh.shutdown();
    }
}
