/*
 * Runs a local server end to end with two child JVMs: a ServerJarsStub process that serves the
 * catalogue and jar, and the controller daemon that the code under test launches. standIns()
 * starts the catalogue process, reads the URL from its first output line, and points the app at
 * that URL and at a runtime directory inside the test's folder. stopStandIns() ends the catalogue
 * process, any server the test started itself, and the daemon found through its discovery file,
 * then clears or restores the system properties. The tests poll console lines gathered by a log
 * listener through await, which fails with the whole console after 30 seconds.
 */
package beldavex.rebase.instance;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.Rebase;
import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.java.JavaRuntime;
import beldavex.rebase.localcontrol.LifecycleManager;
import beldavex.rebase.localcontrol.LocalServerControllerClient;
import beldavex.rebase.localcontrol.LocalServerControllerMain;
import beldavex.rebase.service.ServerJarInstallationService;
import beldavex.rebase.ui.screens.instance.CreateInstancePopup;
import beldavex.rebase.ui.screens.instance.ServerDetailsScreen;
import beldavex.rebase.ui.widgets.TerminalWidget;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;

/**
 * A local server end to end, as ServerDetailsScreen and CreateInstancePopup drive it, without a window: create the
 * instance from the server-jar stand-in's catalogue, install its jar, agree to the EULA, start it in the controller
 * daemon, read its console, send commands, stop it, and find it again in a new InstanceManager.
 */
@Timeout(120)
class LocalServerLifecycleTest {
    /**
     * The Maven build produces these files; when the jar is missing, each test is skipped by
     * assumeTrue before anything is started.
     */
    private static final Path STUBS = Path.of("target", "stubs").toAbsolutePath();
    private static final Path SERVER_JAR = STUBS.resolve("minecraft-server.jar");

    @TempDir
    Path appDir;
    /**
     * The catalogue child JVM. It stays null when a test is skipped before starting it, and
     * stopStandIns checks that first.
     */
    private Process catalogue;
    /**
     * A server process started directly by a test, outside the controller; it is destroyed on
     * teardown when set.
     */
    private Process otherServer;
    /**
     * java.class.path as it was before launchedClassPath may rewrite it; stopStandIns restores it
     * after each test.
     */
    private String classPath;

    @BeforeEach
    void standIns() throws Exception {
        assumeTrue(Files.isRegularFile(SERVER_JAR), "the stand-ins are built by the Maven build into " + STUBS);
        // Uses the java binary of the running JVM, so the child runs on the same runtime as the
        // tests.
        catalogue = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", STUBS.resolve("serverjars").toString(), "stubs.serverjars.ServerJarsStub", "--port", "0",
                "--jar", SERVER_JAR.toString()).redirectErrorStream(true).start();
        // readLine blocks until the child prints its first line. With --port 0 the child picks its
        // own port, so the URL has to be read from that line.
        Matcher url = Pattern.compile("http://\\S+").matcher(catalogue.inputReader().readLine());
        assertTrue(url.find());
        System.setProperty("remotely.serverJarsUrl", url.group());
        // A runtime directory inside the per-test temp folder keeps each test's daemon discovery
        // file separate from other runs.
        System.setProperty("rebase.localController.runtimeDir", appDir.resolve("runtime").toString());
        classPath = System.getProperty("java.class.path");
        launchedClassPath();
    }

    /**
     * The daemon is started with java.class.path, which holds the program when it is launched; a test launcher that
     * loads the tests through a class loader of its own gets that loader's path instead.
     */
    private void launchedClassPath() throws URISyntaxException {
        // The file system location of the code source holding LocalServerControllerMain, a
        // directory or a jar.
        String own = Path.of(LocalServerControllerMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // When the current class path already contains that location, the property is left alone.
        if (Arrays.asList(classPath.split(File.pathSeparator)).contains(own)) return;
        // Otherwise, when the test loader is a URLClassLoader, its URLs become java.class.path so
        // the daemon can find the classes. With any other loader the property stays as it was.
        if (getClass().getClassLoader() instanceof URLClassLoader loader) {
            List<String> entries = new ArrayList<>();
            for (URL entry : loader.getURLs()) entries.add(Path.of(entry.toURI()).toString());
            System.setProperty("java.class.path", String.join(File.pathSeparator, entries));
        }
    }

    @AfterEach
    void stopStandIns() throws IOException {
        // A test skipped by assumeTrue never set catalogue, so there is nothing to clean up.
        if (catalogue == null) return;
        catalogue.destroy();
        if (otherServer != null) otherServer.destroy();
        // The daemon records its pid in this properties file under the runtime directory set in
        // standIns.
        Path discovery = appDir.resolve("runtime").resolve("local-server-controller.properties");
        if (Files.isRegularFile(discovery)) {
            // Gone before the next test, whose client would otherwise still reach this daemon
            ProcessHandle.of(Long.parseLong(properties(discovery).getProperty("pid"))).ifPresent(daemon -> {
                daemon.destroy();
                // Waits until the daemon has actually exited, not just until it has been
                // signalled.
                daemon.onExit().join();
            });
        }
        // These two properties are cleared rather than restored, and the class path goes back to
        // the value saved in standIns.
        System.clearProperty("remotely.serverJarsUrl");
        System.clearProperty("rebase.localController.runtimeDir");
        System.setProperty("java.class.path", classPath);
    }

    @Test
    void createInstallStartUseConsoleStopAndListAgain() throws Exception {
        // Another server of this computer already runs, as every one does: "java -jar server.jar" in its own folder
        Path otherDir = Files.createDirectories(appDir.resolve("other"));
        // The copy gets eula=true and port 0 in its own folder, so it can run beside the managed
        // server without using the default port.
        Files.copy(SERVER_JAR, otherDir.resolve("server.jar"));
        Files.writeString(otherDir.resolve("eula.txt"), "eula=true\n");
        Files.writeString(otherDir.resolve("server.properties"), "server-port=0\n");
        otherServer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar", "server.jar", "nogui")
                .directory(otherDir.toFile()).redirectErrorStream(true).start();
        new Rebase("Remotely", true, appDir);
        InstanceFactory.ServerTypeDescriptor paper = new InstanceFactory().getServerTypes().join().get("PAPER");
        // Created as the create popup does, with the catalogue's PAPER descriptor, version 1.21.4
        // and build 232.
        Instance server = CreateInstancePopup.createServer("Lobby", paper, "1.21.4", "232");
        // The progress callback is ignored, and join waits until the jar has been downloaded into
        // the instance folder.
        Path jar = ServerJarInstallationService.getInstance().installServerJar(server, (done, total) -> { }).join();
        assertEquals(Path.of(server.getPath(), "server.jar"), jar);
        assertTrue(Files.isRegularFile(jar));
        // Right after install the EULA has not been accepted yet.
        assertFalse(InstanceApi.of(server).health().check().join().eulaAccepted());

        // What the screen does once the user agrees to the EULA; port 0 keeps the test off the default port
        server.loadServerProperties();
        server.getServerProperties().setProperty("eula", "true");
        server.getServerProperties().setProperty("server-port", "0");
        server.saveServerProperties().join();
        assertTrue(InstanceApi.of(server).health().check().join().eulaAccepted());

        // attach returns null while no server process runs.
        assertNull(InstanceApi.of(server).console().attach(80, 24, null, null), "no console before the server runs");

        // A CopyOnWriteArrayList is used because log lines arrive on other threads while await
        // iterates the list.
        List<String> console = new CopyOnWriteArrayList<>();
        server.addLogListener((number, line) -> console.add(line));
        LifecycleManager.requestStart(server);
        server.setState(InstanceState.STARTING);
        InstanceApi.of(server).console().startServer().join();
        LifecycleManager.beginStart(server);
        // The terminal is bound to the instance; isTerminalReady later shows whether it is
        // attached to the running console.
        TerminalWidget terminal = new TerminalWidget(0, 0, 800, 300, server);

        // startServer wrote start.sh into the instance folder.
        String script = Files.readString(Path.of(server.getPath(), "start.sh"));
        JavaRuntime java = Rebase.get().getJavaManager().getBestRuntimeForVersion("1.21.4").orElseThrow();
        // The script changes into its own folder, then runs the java binary of the best runtime
        // for 1.21.4, and ends with the jar and nogui.
        assertTrue(script.startsWith("#!/bin/bash\ncd \"$(dirname \"$0\")\"\n" + Path.of(java.getPath(), "bin", "java")), script);
        assertTrue(script.endsWith(" -jar server.jar nogui"), script);
        Properties discovery = properties(appDir.resolve("runtime").resolve("local-server-controller.properties"));
        // The daemon's pid from the discovery file must differ from this JVM's pid and must be
        // alive.
        long daemon = Long.parseLong(discovery.getProperty("pid"));
        assertNotEquals(ProcessHandle.current().pid(), daemon);
        assertTrue(ProcessHandle.of(daemon).map(ProcessHandle::isAlive).orElse(false), "the controller daemon runs as its own process");

        // The instance's state parser sees each console line before this test's listener does
        await(() -> console.stream().anyMatch(l -> l.contains("]: Done (") && l.contains("For help, type \"help\"")), console);
        assertEquals(InstanceState.RUNNING, server.getState());
        assertTrue(terminal.isTerminalReady(), String.join("\n", console));
        // Commands are sent through the terminal, and their output lines are awaited in the
        // console.
        terminal.executeCommand("say hello");
        terminal.executeCommand("list");
        await(() -> console.stream().anyMatch(l -> l.contains("[Server] hello"))
                && console.stream().anyMatch(l -> l.contains("There are 0 of a max of")), console);

        LifecycleManager.requestStop(server);
        InstanceApi.of(server).console().stopServer().join();
        server.setState(InstanceState.STOPPED);
        assertEquals(InstanceState.STOPPED, server.getState());
        // The controller itself must also report STOPPED, not just the local state.
        assertEquals("STOPPED", LocalServerControllerClient.status(server).state);
        // Once stopped, the terminal is no longer ready.
        await(() -> console.stream().anyMatch(l -> l.contains("Stopping the server")) && !terminal.isTerminalReady(), console);

        // A fresh InstanceManager reads the saved record from disk. The software type comes back
        // as "PAPER", and the path is appDir/instances/<id>.
        Instance listed = new InstanceManager(appDir, null).getInstanceById(server.getInstanceId());
        assertNotNull(listed);
        assertEquals("Lobby", listed.getName());
        assertEquals("1.21.4", listed.getVersionId());
        assertEquals("PAPER", listed.getServerSoftwareType());
        assertEquals("232", listed.getServerBuildNumber());
        assertEquals(appDir.resolve("instances").resolve(server.getInstanceId()).toString(), listed.getPath());
        assertTrue(listed.isServer());
    }

    @Test
    void stoppingAServerLeavesTheServerInTheFolderBesideItRunning() throws Exception {
        new Rebase("Remotely", true, appDir);
        Instance server = CreateInstancePopup.createServer("Lobby", new InstanceFactory().getServerTypes().join().get("PAPER"), "1.21.4", "232");
        Path jar = ServerJarInstallationService.getInstance().installServerJar(server, (done, total) -> { }).join();
        server.loadServerProperties();
        server.getServerProperties().setProperty("eula", "true");
        server.getServerProperties().setProperty("server-port", "0");
        server.saveServerProperties().join();
        List<String> console = new CopyOnWriteArrayList<>();
        server.addLogListener((number, line) -> console.add(line));
        LifecycleManager.requestStart(server);
        // Same start path as above, without setting STARTING or calling beginStart; the test only
        // needs the "Done" line.
        InstanceApi.of(server).console().startServer().join();
        new TerminalWidget(0, 0, 800, 300, server);
        await(() -> console.stream().anyMatch(l -> l.contains("]: Done (")), console);

        // A copy of its folder made beside it ("<folder> 2", as file managers name copies), run by the jar's full path
        Path copy = Files.createDirectories(Path.of(server.getPath() + " 2"));
        for (Path file : List.of(jar, Path.of(server.getPath(), "eula.txt"), Path.of(server.getPath(), "server.properties")))
            Files.copy(file, copy.resolve(file.getFileName()));
        // The copy's folder is the managed folder's path plus " 2", so its jar path starts with
        // the managed path. The final assertion shows that stopping the managed server leaves this
        // process alive.
        otherServer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
                copy.resolve("server.jar").toString(), "nogui").directory(copy.toFile()).redirectErrorStream(true).start();

        LifecycleManager.requestStop(server);
        InstanceApi.of(server).console().stopServer().join();
        assertEquals("STOPPED", LocalServerControllerClient.status(server).state);
        assertTrue(otherServer.isAlive(), "the server in " + copy + " was stopped with " + server.getPath());
    }

    // A new server has no server.properties until it first runs; agreeing on its details still records the EULA first
    @Test
    void eulaAgreedOnTheDetailsOfANewServerIsRecordedBeforeItStarts() throws Exception {
        // Config's static fields and ThemeManager.init prepare ServerDetailsScreen so it can be
        // built without a window.
        Config.applicationDir = appDir;
        Config.configManager = new Rebase("Remotely", true, appDir).getConfigManager();
        ThemeManager.init();
        // A VANILLA server with build "1"; it has no server.properties until it first runs.
        Instance server = CreateInstancePopup.createServer("Fresh", new InstanceFactory().getServerTypes().join().get("VANILLA"), "1.21.4", "1");
        ServerJarInstallationService.getInstance().installServerJar(server, (done, total) -> { }).join();
        ScreenManager screens = ScreenManager.getInstance();
        // A screen size is set so the widgets are laid out before they are searched and clicked.
        screens.updateDimensions(1600, 900);
        screens.setScreen(new ServerDetailsScreen(null, server));
        try {
            // Clicking "Start" on a server whose EULA is not accepted is expected to open a popup.
            // The loop below runs queued UI tasks until its "I Agree" button can be clicked.
            assertTrue(click(screens.getCurrentScreen().widgets, "Start"));
            await(() -> {
                screens.processTasks();
                return click(screens.getPopupOverlay().widgets, "I Agree");
            }, List.of());
            // Queued tasks are run until the start has begun.
            await(() -> {
                screens.processTasks();
                return server.getState() == InstanceState.STARTING;
            }, List.of());
            // By the time the state is STARTING, eula.txt already ends with the agreement.
            assertTrue(Files.readString(Path.of(server.getPath(), "eula.txt")).endsWith("eula=true"));
        } finally {
            // Cleanup runs even when an assertion fails. exceptionally turns a failed stopServer,
            // as when the server has already ended, into null so cleanup can finish.
            screens.setScreen(null);
            screens.getPopupOverlay().clearAllPopups();
            LifecycleManager.requestStop(server);
            InstanceApi.of(server).console().stopServer().exceptionally(endedOnItsOwn -> null).join();
        }
    }

    /** Clicks the first active widget showing {@code label}, looking into containers and popups. */
    private static boolean click(List<? extends Widget> widgets, String label) {
        // Depth-first search that returns at the first hit, so at most one widget is clicked.
        for (Widget widget : widgets) {
            // A widget must show the label, be active, and be an AnimatedWidget. A matching widget
            // that is inactive is not clicked, but its children are still searched.
            if (label.equals(widget.getMessage()) && widget.active && widget instanceof AnimatedWidget button) {
                button.onClick(0, 0, 0);
                return true;
            }
            // Containers give their widgets, popups give the widgets of every row in order, and
            // any other widget gives an empty list.
            List<? extends Widget> inner = widget instanceof Container container ? container.getWidgets()
                    : widget instanceof PopupWidget popup ? popup.rows.stream().flatMap(row -> row.widgets.stream()).toList() : List.of();
            if (click(inner, label)) return true;
        }
        return false;
    }

    /**
     * Polls every 100 ms for up to 30 seconds; fail throws, which ends the loop. The console list
     * is shown only in the failure message, and the UI test passes an empty one.
     */
    private static void await(BooleanSupplier condition, List<String> console) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("Timed out; console:\n" + String.join("\n", console));
            Thread.sleep(100);
        }
    }

    private static Properties properties(Path file) throws IOException {
        Properties properties = new Properties();
        // Files.newBufferedReader reads as UTF-8, and the reader is closed after loading.
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return properties;
    }
}
