/*
 * Drives a server on the loopback SSH host; sshd() skips each test unless LoopbackSshd reports it
 * running. Each test starts a child process through startStandIn, whose first output line holds
 * the URL that goes into a system property. clean() ends that process and clears the properties.
 * When a host was added, clean() also runs the agent's lifecycle-stop for the server's folder,
 * deletes that folder, its remote backups and the jdk-21-hotspot runtime, and shuts the SSH
 * session down. await polls for up to 40 seconds.
 */
package beldavex.rebase.instance;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionException;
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
import beldavex.rebase.api.git.GitService;
import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.backend.feature.NetworkTransferFeature;
import beldavex.rebase.backup.BackupInfo;
import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.java.JavaRuntime;
import beldavex.rebase.localcontrol.LifecycleManager;
import beldavex.rebase.service.ServerJarInstallationService;
import beldavex.rebase.ui.widgets.TerminalWidget;
import beldavex.rebase.util.ssh.LoopbackSshd;
import beldavex.rebase.util.ssh.SSHManager;

/**
 * A server on the loopback SSH host, as the home, the create popup and ServerDetailsScreen drive it: add the host,
 * create the instance in the host's ~/servers, install its jar from the server-jar stand-in (downloaded by the host),
 * start it through the agent, read its console, send commands, stop it; its files, git, a backup, finding it again,
 * and a Java runtime installed on the host from the Adoptium stand-in.
 */
@Timeout(180)
class RemoteServerLifecycleTest {
    private static final Path STUBS = Path.of("target", "stubs").toAbsolutePath();
    private static final Path SERVER_JAR = STUBS.resolve("minecraft-server.jar");

    @TempDir
    Path appDir;
    @TempDir
    Path otherAppDir;
    /**
     * The child process from startStandIn; null when none was started.
     */
    private Process standIn;
    /**
     * Set once a host has been added, so clean() knows to run remote cleanup through it.
     */
    private RemoteHost host;
    /**
     * Set once the instance exists on the host, so clean() can stop it and delete its folder and
     * backups.
     */
    private Instance server;

    @BeforeEach
    void sshd() {
        LoopbackSshd.assumeRunning();
    }

    @AfterEach
    void clean() throws Exception {
        if (standIn != null) standIn.destroy();
        System.clearProperty("remotely.serverJarsUrl");
        System.clearProperty("remotely.adoptium.url");
        if (host == null) return;
        SSHManager ssh = host.getSshManager();
        if (server != null) {
            // The agent gets 10 seconds to stop the server before rm runs, and the whole command
            // gets 30000 ms. Paths go through shQuote, and backups are matched by the instance id
            // followed by an underscore.
            ssh.runRemoteCommandSync("~/.remotely/bin/remotely-agent lifecycle-stop --dir " + ssh.shQuote(server.getPath())
                    + " --timeout 10; rm -rf " + ssh.shQuote(server.getPath()) + " ~/.remotely/backups/" + server.getInstanceId() + "_*", 30000);
        }
        ssh.runRemoteCommandSync("rm -rf ~/.remotely/java-runtimes/jdk-21-hotspot");
        ssh.shutdown();
    }

    /**
     * Starts the command, reads its first output line, and returns the first http URL found there;
     * the process is kept in standIn for clean().
     */
    private String startStandIn(String... command) throws Exception {
        standIn = new ProcessBuilder(command).redirectErrorStream(true).start();
        Matcher url = Pattern.compile("http://\\S+").matcher(standIn.inputReader().readLine());
        assertTrue(url.find());
        return url.group();
    }

    private static String java() {
        // The java binary of the running JVM.
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    @Test
    void addHostCreateInstallStartConsoleStopFilesGitBackupAndFindAgain() throws Exception {
        assumeTrue(Files.isRegularFile(SERVER_JAR), "the stand-ins are built by the Maven build into " + STUBS);
        System.setProperty("remotely.serverJarsUrl", startStandIn(java(), "-cp", STUBS.resolve("serverjars").toString(),
                "stubs.serverjars.ServerJarsStub", "--port", "0", "--jar", SERVER_JAR.toString()));
        new Rebase("Remotely", true, appDir);
        InstanceManager manager = Rebase.get().getInstanceManager();

        // The home's host popup: the host is listed, its password kept apart from remote_hosts.json
        host = LoopbackSshd.passwordHost();
        // The host is added with no password and given it afterwards, so the file check below
        // covers what addRemoteHost wrote.
        host.setPassword(null);
        manager.addRemoteHost(host);
        host.setPassword(LoopbackSshd.PASSWORD);
        assertFalse(Files.readString(appDir.resolve("remote_hosts.json")).contains(LoopbackSshd.PASSWORD));

        // The create popup, with the host chosen
        String name = "Remote Lobby " + UUID.randomUUID().toString().substring(0, 8);
        InstanceFactory.ServerTypeDescriptor paper = new InstanceFactory().getServerTypes().join().get("PAPER");
        Instance created = new Instance(name, "1.21.4", "");
        created.setServer(true);
        manager.placeOnHost(created, host);
        created.applyServerSoftware(paper.type(), paper.categories(), paper.compatibility());
        created.setServerBuildNumber("232");
        server = manager.addInstance(created);
        assertEquals("/home/" + LoopbackSshd.USER + "/servers/" + name.replace(' ', '_'), server.getPath());
        assertEquals(List.of(server), manager.getRemoteInstances(host));
        assertTrue(manager.getLocalInstances().isEmpty());
        // The local record stays in appDir even though the server's files live on the host.
        assertTrue(Files.isRegularFile(appDir.resolve("instances").resolve(server.getInstanceId()).resolve("instance.properties")));

        // Installed once the host's download is done
        Path jar = ServerJarInstallationService.getInstance().installServerJar(server, (done, total) -> { }).join();
        assertEquals(Path.of(server.getPath(), "server.jar"), jar);
        // The jar path is on the host, so its existence is checked through the backend's file
        // system.
        FileSystemProvider files = server.getBackend().getFileSystem();
        assertTrue(files.exists(jar).join());
        // A download the host cannot make fails the transfer, and reports no progress
        List<Long> reported = new CopyOnWriteArrayList<>();
        // Downloading a missing URL fails the future. The cause of its cause carries curl's error
        // text, and no progress is reported.
        CompletionException failed = assertThrows(CompletionException.class, () -> server.getBackend().getFeature(NetworkTransferFeature.class)
                .orElseThrow().downloadFile(System.getProperty("remotely.serverJarsUrl") + "/missing.jar", Path.of(server.getPath(), "missing.jar"),
                        (done, total) -> reported.add(done)).join());
        assertTrue(String.valueOf(failed.getCause().getCause()).contains("curl: (22)"), String.valueOf(failed.getCause()));
        assertTrue(reported.isEmpty());
        assertTrue(InstanceApi.of(server).health().check().join().hasServerJar());
        assertFalse(InstanceApi.of(server).health().check().join().eulaAccepted());
        server.getServerProperties().setProperty("eula", "true");
        server.getServerProperties().setProperty("server-port", "0");
        // Saves the properties to the host, after which the health check reports the EULA as
        // accepted.
        server.saveServerProperties().join();
        assertTrue(InstanceApi.of(server).health().check().join().eulaAccepted());

        List<String> console = new CopyOnWriteArrayList<>();
        server.addLogListener((number, line) -> console.add(line));
        LifecycleManager.requestStart(server);
        server.setState(InstanceState.STARTING);
        InstanceApi.of(server).console().startServer().join();
        LifecycleManager.beginStart(server);
        TerminalWidget terminal = new TerminalWidget(0, 0, 800, 300, server);
        // Same start order as the screen; the "Done" line sets RUNNING.
        await(() -> console.stream().anyMatch(l -> l.contains("]: Done (") && l.contains("For help, type \"help\"")), console);
        assertEquals(InstanceState.RUNNING, server.getState());
        assertTrue(files.read(Path.of(server.getPath(), "start.sh")).join().contains(" -jar server.jar nogui"));

        terminal.executeCommand("list");
        // One command goes through the terminal and one through the console API; both outputs are
        // awaited.
        InstanceApi.of(server).console().execute("say hello").join();
        await(() -> console.stream().anyMatch(l -> l.contains("There are 0 of a max of"))
                && console.stream().anyMatch(l -> l.contains("[Server] hello")), console);

        LifecycleManager.requestStop(server);
        InstanceApi.of(server).console().stopServer().join();
        await(() -> console.stream().anyMatch(l -> l.contains("Stopping the server")), console);
        // The stop path itself sets STOPPED, with no setState call here.
        assertEquals(InstanceState.STOPPED, server.getState());
        assertTrue(terminal.isTerminalReady(), "the console waits for the next start");

        // The explorer's and editor's file provider
        Path notes = Path.of(server.getPath(), "notes.txt");
        // A write and read round trip through the provider, then a listing that must include the
        // files created so far.
        files.write(notes, "hello remote\n").join();
        assertEquals("hello remote\n", files.read(notes).join());
        assertTrue(files.ls(Path.of(server.getPath())).join().stream().map(e -> e.displayName).toList()
                .containsAll(List.of("notes.txt", "server.jar", "start.sh", "eula.txt", "instance.properties")));

        // After git init, the new notes.txt appears in the status.
        GitService.get(server).init().join();
        assertTrue(GitService.get(server).getStatus().join().files().stream().anyMatch(f -> f.path().equals("notes.txt")));

        // Backs up two files; the result is kept on the host, where its file must exist.
        BackupInfo backup = Rebase.get().getBackupManager().createBackup(server, "Before", List.of(notes, Path.of(server.getPath(), "server.properties")),
                Duration.ofDays(1), null, status -> { }, (done, total) -> { }).join();
        assertTrue(backup.isStoredRemotely());
        assertTrue(files.exists(Path.of(backup.getFilePath())).join());

        // Listed again from its local record, and found on the host by a client that has no record of it
        Instance listed = new InstanceManager(appDir, null).getInstanceById(server.getInstanceId());
        assertEquals(server.getPath(), listed.getPath());
        assertEquals("SSH", listed.getBackendConfig().type);
        // A second manager with its own app folder and key login finds the instance on the host
        // with no local record of it. A second discovery returns 0 because the instance is already
        // known.
        InstanceManager other = new InstanceManager(otherAppDir, null);
        RemoteHost same = LoopbackSshd.keyHost();
        other.addRemoteHost(same);
        assertTrue(other.discoverRemoteInstances(same) >= 1);
        Instance found = other.getInstanceById(server.getInstanceId());
        assertEquals(List.of(server.getPath(), name), List.of(found.getPath(), found.getName()));
        assertTrue(other.getRemoteInstances(same).contains(found));
        assertEquals(0, other.discoverRemoteInstances(same));
        same.getSshManager().shutdown();
    }

    @Test
    void installsAJavaRuntimeOnTheHost() throws Exception {
        // The java launcher runs the AdoptiumStub source file directly and prints its URL.
        System.setProperty("remotely.adoptium.url", startStandIn(java(), "stubs/adoptium/src/AdoptiumStub.java", "--port", "0"));
        new Rebase("Remotely", true, appDir);
        host = LoopbackSshd.keyHost();
        Rebase.get().getInstanceManager().addRemoteHost(host);

        // Installs Java 21 on the host; the managed runtime must end up in
        // ~/.remotely/java-runtimes/jdk-21-hotspot, which clean() deletes.
        Rebase.get().getJavaManager().installRemoteJavaRuntime(host, 21).join();
        JavaRuntime installed = Rebase.get().getJavaManager().getRemoteRuntimes(host).stream()
                .filter(JavaRuntime::isManaged).findFirst().orElseThrow();
        assertEquals("/home/" + LoopbackSshd.USER + "/.remotely/java-runtimes/jdk-21-hotspot", installed.getPath());
        assertEquals(21, installed.getMajorVersion());
    }

    private static void await(BooleanSupplier condition, List<String> console) throws InterruptedException {
        // Allows 40 seconds, more than the local test's 30, for the remote round trips.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(40);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("Timed out; console:\n" + String.join("\n", console));
            Thread.sleep(100);
        }
    }
}
