/*
 * Opens SSH terminals against the loopback sshd from LoopbackSshd and is skipped when that server
 * is not running. It checks that the remotely.ssh.knownHosts property decides whether the host key
 * is accepted: with the sshd folder's known_hosts the terminal opens, and with an empty file it
 * fails.
 */
package beldavex.rebase.backend.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jediterm.terminal.TtyConnector;

import beldavex.rebase.util.ssh.LoopbackSshd;

/** A terminal opened on a host without a connection of its own checks the host key as the other connections do. */
class SshBackendTerminalTest {
    @TempDir
    Path dir;

    @BeforeEach
    void sshd() {
        LoopbackSshd.assumeRunning();
    }

    @AfterEach
    void knownHosts() {
        // Points the property back at the sshd folder's known_hosts after each test, so later
        // connections find the key again.
        System.setProperty("remotely.ssh.knownHosts", LoopbackSshd.DIR.resolve("known_hosts").toString());
    }

    @Test
    void aTerminalOnAHostOpensOnlyWhenItsHostKeyIsKnown() throws Exception {
        List<String> output = new ArrayList<>();
        // This first connection relies on the property pointing at a known_hosts file that holds
        // the sshd key.
        TtyConnector terminal = (TtyConnector) new SshBackend.SshTerminalFeature(LoopbackSshd.passwordHost()).createTtyConnector(80, 24, output::add);
        terminal.close();

        // An empty known_hosts knows no key, so opening throws IOException, and the last line
        // passed to the output callback starts with Connection Error.
        System.setProperty("remotely.ssh.knownHosts", Files.writeString(dir.resolve("known_hosts"), "").toString());
        assertThrows(IOException.class, () -> new SshBackend.SshTerminalFeature(LoopbackSshd.passwordHost()).createTtyConnector(80, 24, output::add));
        assertTrue(output.getLast().startsWith("Connection Error"), output.getLast());
    }
}
