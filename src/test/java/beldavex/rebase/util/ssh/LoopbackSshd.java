package beldavex.rebase.util.ssh;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import beldavex.rebase.hosting.RemoteHost;

/**
 * The sshd that .ci/run starts on 127.0.0.1:2222 for the SSH tests: user remotely-test (password loopback-pass, or the
 * key client_key), its host key in known_hosts, all in /tmp/remotely-sshd. Tests using it skip when it does not answer.
 */
public final class LoopbackSshd {
    public static final Path DIR = Path.of("/tmp/remotely-sshd");
    public static final String USER = "remotely-test";
    public static final String PASSWORD = "loopback-pass";
    public static final int PORT = 2222;

    private LoopbackSshd() {
    }

    /** Skips the test unless the sshd answers and its files exist; points host-key checks at its known_hosts. */
    public static void assumeRunning() {
        // The key files are checked before the port, so a server on 2222 without them still skips
        // the test.
        assumeTrue(Files.isRegularFile(DIR.resolve("known_hosts")) && Files.isRegularFile(DIR.resolve("client_key")),
                "no loopback sshd files in " + DIR);
        try (Socket socket = new Socket()) {
            // A one-second connect timeout keeps an absent server from stalling every test.
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 1000);
        } catch (IOException e) {
            assumeTrue(false, "no sshd on 127.0.0.1:" + PORT);
        }
        // Set only after both checks pass; SSHManagerTest puts it back after pointing it at
        // another file.
        System.setProperty("remotely.ssh.knownHosts", DIR.resolve("known_hosts").toString());
    }

    /** The loopback host, signing in with the password. */
    public static RemoteHost passwordHost() {
        RemoteHost host = new RemoteHost();
        host.name = "Loopback";
        host.setIp("127.0.0.1");
        host.setPort(PORT);
        host.setUser(USER);
        host.setPassword(PASSWORD);
        return host;
    }

    /** The loopback host, signing in with the key. */
    public static RemoteHost keyHost() {
        RemoteHost host = passwordHost();
        // The password is cleared so the sign-in can only succeed through the key.
        host.setPassword(null);
        host.setAuthMode("KEY");
        host.setKeyPath(DIR.resolve("client_key").toString());
        return host;
    }
}
