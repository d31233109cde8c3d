/*
 * Starts local pseudo-terminal processes and wraps each in a TtyConnector that a terminal view
 * reads from and writes to. createTtyConnector resolves the working folder, picks the command (the
 * instance's startup script for a server, else the user's shell), starts it through pty4j and, for
 * servers only, records the PID in two static maps that the process's exit callback clears again.
 * The two getters read those maps, and pathKey normalises folder paths so both the recording side
 * and the lookup side use the same key. PtyTtyConnector adapts the process's streams, size and
 * lifetime to the TtyConnector calls.
 */
package beldavex.rebase.terminal;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;
import com.pty4j.PtyProcess;
import com.pty4j.PtyProcessBuilder;
import com.pty4j.WinSize;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceRepairer;

/**
 * Local terminals in a pseudo-terminal (pty4j). For a server instance the terminal runs the server: its startup
 * script (configured, else start.bat/.cmd/.ps1/.sh/.bash in the server folder; a start script is written first when
 * there is none), as {@code /bin/bash -l <script>}, {@code cmd.exe /c <script>} or PowerShell for {@code .ps1}.
 * Otherwise it runs the user's shell. The PID of each launched server is kept per instance id and per folder until
 * the process exits, so that the running server can be found again.
 */
public final class TerminalProcessManager {
    private static final int DEFAULT_COLUMNS = 120;
    private static final int DEFAULT_ROWS = 30;
    /**
     * Entries are removed from the process's onExit callback, which can run on a thread other than
     * the one that put them, so both maps are concurrent.
     */
    private static final Map<String, Long> PID_BY_INSTANCE = new ConcurrentHashMap<>();
    /**
     * Keys come from pathKey, so a folder written differently (relative, with "..", other slashes)
     * still finds the same entry.
     */
    private static final Map<String, Long> PID_BY_PATH = new ConcurrentHashMap<>();

    private TerminalProcessManager() {
    }

    public static TtyConnector createTtyConnector(Instance instance, String workDir, TermSize size) throws IOException {
        // A null or blank folder falls back to the user's home; the path is made absolute and
        // normalised before it is checked and used.
        String dirName = workDir != null && !workDir.isBlank() ? workDir : System.getProperty("user.home");
        Path dir = Path.of(dirName).toAbsolutePath().normalize();
        // Fails before any process is started, so a bad folder never leaves a half-started
        // terminal.
        if (!Files.isDirectory(dir)) throw new IOException("Working directory does not exist: " + dir);

        boolean server = instance != null && instance.isServer();
        List<String> command = server ? serverCommand(instance) : shellCommand();
        // A copy of this JVM's environment, with TERM set so programs in the terminal emit xterm
        // 256-colour sequences.
        Map<String, String> env = new HashMap<>(System.getenv());
        env.put("TERM", "xterm-256color");
        // Error output is merged into the one stream the connector reads; a missing size or a
        // non-positive dimension falls back to 120 columns by 30 rows.
        PtyProcessBuilder builder = new PtyProcessBuilder(command.toArray(String[]::new))
                .setEnvironment(env)
                .setDirectory(dir.toString())
                .setRedirectErrorStream(true)
                .setInitialColumns(size != null && size.getColumns() > 0 ? size.getColumns() : DEFAULT_COLUMNS)
                .setInitialRows(size != null && size.getRows() > 0 ? size.getRows() : DEFAULT_ROWS);
        // On Windows pty4j is set to the ConPTY backend with console mode off.
        if (isWindows()) builder.setConsole(false).setUseWinConPty(true);
        PtyProcess process = builder.start();

        if (server) {
            long pid = process.pid();
            String instanceId = instance.getInstanceId();
            String pathKey = pathKey(instance.getPath());
            // Both keys point at the newest launch, so a relaunch overwrites the older PID.
            if (instanceId != null) PID_BY_INSTANCE.put(instanceId, pid);
            if (pathKey != null) PID_BY_PATH.put(pathKey, pid);
            process.onExit().thenRun(() -> {
                // remove(key, pid) only removes the entry if it still holds this PID: if the
                // server is relaunched as PID 200 before PID 100 exits, PID 100's exit leaves 200
                // in place.
                if (instanceId != null) PID_BY_INSTANCE.remove(instanceId, pid);
                if (pathKey != null) PID_BY_PATH.remove(pathKey, pid);
            });
        }
        return new PtyTtyConnector(process, server ? instance.getName() : "Local Terminal");
    }

    /** The PID of the server last launched for the instance while it runs, or null. */
    public static Long getLastLaunchedServerPid(String instanceId) {
        // Null is answered directly because ConcurrentHashMap cannot be queried with a null key.
        return instanceId == null ? null : PID_BY_INSTANCE.get(instanceId);
    }

    /** The PID of the server last launched in the folder while it runs, or null. */
    public static Long getLastLaunchedServerPidForPath(String path) {
        String key = pathKey(path);
        return key == null ? null : PID_BY_PATH.get(key);
    }

    private static List<String> serverCommand(Instance instance) throws IOException {
        // When no script is found, one is created and the lookup is repeated; join blocks until
        // creation ends and reports failure as a RuntimeException (CompletionException), turned
        // here into an IOException.
        Path script = instance.findLocalStartupScriptPath();
        if (script == null) {
            try {
                InstanceRepairer.createStartScript(instance).join();
            } catch (RuntimeException e) {
                throw new IOException("Could not create a start script for " + instance.getName(), e);
            }
            script = instance.findLocalStartupScriptPath();
            if (script == null) throw new IOException("No start script for " + instance.getName());
        }
        String scriptPath = script.toAbsolutePath().toString();
        // Outside Windows the script runs under a bash login shell; on Windows the extension check
        // ignores case, .ps1 goes to PowerShell with the execution policy bypassed, and anything
        // else to cmd.exe.
        if (!isWindows()) return List.of("/bin/bash", "-l", scriptPath);
        if (scriptPath.toLowerCase(Locale.ROOT).endsWith(".ps1")) {
            return List.of("powershell.exe", "-ExecutionPolicy", "Bypass", "-File", scriptPath);
        }
        return List.of("cmd.exe", "/c", scriptPath);
    }

    private static List<String> shellCommand() {
        if (isWindows()) {
            // COMSPEC names the Windows command interpreter; cmd.exe is the fallback when it is
            // unset or blank.
            String comspec = System.getenv("COMSPEC");
            return List.of(comspec != null && !comspec.isBlank() ? comspec : "cmd.exe");
        }
        String shell = System.getenv("SHELL");
        return List.of(shell != null && !shell.isBlank() ? shell : "/bin/bash", "-l");
    }

    private static String pathKey(String path) {
        if (path == null || path.isBlank()) return null;
        // Backslashes become slashes and, on Windows only, case is dropped, so "C:\Srv\A\..\B" and
        // "c:/srv/b" give the same key.
        String key = Path.of(path).toAbsolutePath().normalize().toString().replace('\\', '/');
        return isWindows() ? key.toLowerCase(Locale.ROOT) : key;
    }

    private static boolean isWindows() {
        // A substring test on the os.name property, which is lower-cased first.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /** A TtyConnector over a pty4j process; closing it ends the process. */
    private static final class PtyTtyConnector implements TtyConnector {
        private final PtyProcess process;
        private final Reader reader;
        private final OutputStream output;
        private final String name;

        PtyTtyConnector(PtyProcess process, String name) {
            this.process = process;
            // Output is decoded as UTF-8, the same encoding write(String) uses for input.
            this.reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
            this.output = process.getOutputStream();
            this.name = name;
        }

        @Override
        public int read(char[] buf, int offset, int length) throws IOException {
            return reader.read(buf, offset, length);
        }

        @Override
        public void write(byte[] bytes) throws IOException {
            // Flushed on every write so each keystroke reaches the process at once instead of
            // waiting in a buffer.
            output.write(bytes);
            output.flush();
        }

        @Override
        public void write(String string) throws IOException {
            write(string.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public boolean isConnected() {
            return process.isAlive();
        }

        @Override
        public void resize(@NotNull TermSize termSize) {
            // Resizes after the process has exited are ignored.
            if (process.isAlive()) process.setWinSize(new WinSize(termSize.getColumns(), termSize.getRows()));
        }

        @Override
        public int waitFor() throws InterruptedException {
            return process.waitFor();
        }

        @Override
        public boolean ready() throws IOException {
            // True when the reader can return characters without blocking.
            return reader.ready();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void close() {
            // Destroys the process, which then runs the onExit callback that clears the recorded
            // server PIDs.
            process.destroy();
        }
    }
}
