/*
 * Opens an interactive terminal over SSH, connecting first if needed and allocating a PTY of the
 * requested size. For a server instance the channel runs the remote agent's lifecycle console; for
 * anything else it starts a login shell. The console output goes through a shell filter that drops
 * two status lines. On the remote host the console runs inside a named shpool session when shpool
 * is installed, and directly otherwise. The channel's streams are put into an SshjTtyConnector,
 * and a wrapper forwards every call to it while copying each read into the optional consumer.
 */
package beldavex.rebase.backend.impl;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.function.Consumer;

import net.schmizz.sshj.connection.channel.Channel;

import beldavex.rebase.backend.feature.TerminalFeature;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.util.agent.RemoteAgentManager;
import beldavex.rebase.util.ssh.SSHManager;
import beldavex.rebase.util.ssh.SshjTtyConnector;

public class SshTerminalFeature implements TerminalFeature {
    private final SSHManager ssh;
    private final Instance instance;

    public SshTerminalFeature(SSHManager ssh, Instance instance) {
        this.ssh = ssh;
        this.instance = instance;
    }

    @Override
    public Object createTtyConnector(int columns, int rows, Consumer<String> outputConsumer) throws Exception {
        // Ensure SSH is connected before starting the PTY session
        if (!ssh.isConnected()) {
            ssh.connectSFTPSync();
        }

        // The session can only be opened on a live connection, which is why the connect check
        // above comes first.
        net.schmizz.sshj.connection.channel.direct.Session session = ssh.startSession();

        // Allocate PTY for interactive shell using requested size
        session.allocatePTY("xterm-256color", columns, rows, 0, 0, Collections.emptyMap());

        Channel exec;
        if (instance != null && instance.isServer()) {
            String serverPath = instance.getPath();
            // The suffix gives each server path its own stable shpool session name, so a later
            // attach with the same path reaches the same console.
            String sessionName = ssh.getSessionName(serverPath) + "_go_pty";
            String agentPath = ensureAgentPath();
            // Each part is shell-quoted so that paths with spaces or shell characters reach the
            // agent as single arguments.
            String consoleCommand = ssh.shQuote(agentPath) + " lifecycle-console --dir " + ssh.shQuote(serverPath);
            String filteredConsoleCommand = filterLifecycleConsoleCommand(consoleCommand);
            // The script decides on the remote side, at run time, whether shpool exists. If it
            // does, the filtered console is passed to shpool as one quoted command, with the
            // server path as its directory. If not, the screen is cleared (a failing clear is
            // ignored) and the console runs straight in the PTY. Both branches use the same
            // filter.
            String finalCmd =
                "if command -v shpool >/dev/null 2>&1; then\n" +
                "  shpool attach -f -d " + ssh.shQuote(serverPath) + " -c " + ssh.shQuote(filteredConsoleCommand) + " " + ssh.shQuote(sessionName) + "\n" +
                "else\n" +
                "  clear >/dev/null 2>&1 || true\n" +
                "  " + filteredConsoleCommand + "\n" +
                "fi\n";
            // strip removes the trailing newline of the script before it is sent as one exec
            // command.
            exec = session.exec(finalCmd.strip());
        } else {
            // A null or non-server instance gets the account's ordinary interactive shell.
            exec = session.startShell();
        }

        InputStream in = exec.getInputStream();
        OutputStream out = exec.getOutputStream();
        
        TtyConnector base = new SshjTtyConnector(session, in, out);

        // Return a wrapper that can capture output in real-time
        return new TtyConnector() {
            @Override
            public int read(char[] buf, int offset, int length) throws IOException {
                int n = base.read(buf, offset, length);
                // Unlike the local feature, this always returns a wrapper, so a null consumer is
                // checked on each read instead.
                if (n > 0 && outputConsumer != null) {
                    outputConsumer.accept(new String(buf, offset, n));
                }
                return n;
            }

            @Override
            public void write(byte[] bytes) throws IOException {
                base.write(bytes);
            }

            @Override
            public void write(String string) throws IOException {
                base.write(string);
            }

            @Override
            public boolean isConnected() {
                return base.isConnected();
            }

            @Override
            public void resize(@org.jetbrains.annotations.NotNull TermSize termSize) {
                base.resize(termSize);
            }

            @Override
            public int waitFor() throws InterruptedException {
                return base.waitFor();
            }

            @Override
            public boolean ready() throws IOException {
                return base.ready();
            }

            @Override
            public String getName() {
                return base.getName();
            }

            @Override
            public void close() {
                base.close();
            }

        };
    }

    private String filterLifecycleConsoleCommand(String consoleCommand) {
        // 2>&1 merges stderr into the pipe, so both streams are filtered. IFS= and read -r keep
        // leading whitespace and backslashes in each line. Lines exactly equal to "Server Not
        // Running" or "Waiting For Start" are swallowed. Every other line is printed through
        // printf with a fixed format, so text containing % or starting with - is printed as it is.
        return consoleCommand + " 2>&1 | while IFS= read -r line; do case \"$line\" in \"Server Not Running\"|\"Waiting For Start\") ;; *) printf '%s\\n' \"$line\" ;; esac; done";
    }

    /**
     * Requires the remote agent to be set up, or throws IOException. It then finds the home
     * directory in up to three tries: the cached value, the value after connecting, and the SFTP
     * canonical path of ".". If all three are blank it uses "/". The bin directory is built under
     * that home: "/home/u/" gives "/home/u/.remotely/bin", and "/root" gives
     * "/root/.remotely/bin".
     */
    private String ensureAgentPath() throws IOException {
        RemoteAgentManager agent = new RemoteAgentManager();
        if (!agent.ensureAgent(ssh)) {
            throw new IOException("Failed to ensure remote agent is running.");
        }
        String home = ssh.getRemoteHost().getHomeDirectory();
        if (home == null || home.isBlank()) {
            // The home directory is re-read after connecting, since a disconnected manager may
            // have no value for it yet.
            if (!ssh.isConnected()) ssh.connect();
            home = ssh.getRemoteHost().getHomeDirectory();
        }
        if (home == null || home.isBlank()) {
            home = ssh.getSftpClient().canonicalize(".");
        }
        if (home == null || home.isBlank()) home = "/";
        String binDir = home.endsWith("/") ? home + ".remotely/bin" : home + "/.remotely/bin";
        return agent.agentPath(ssh, binDir);
    }
}
