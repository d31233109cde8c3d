/*
 * Installs a modpack as a local server. A ServerJarsStub child JVM provides the server jar, and a
 * ResourceHostsStandIn is open for the duration. The first listed MODPACK version of project
 * "SkyPack1" from the "Modrinth" provider goes through InstanceManager.installModpackVersion. The
 * test then checks the listing and listener notification, the loader, the versions, the server
 * jar, the override file, and each mod's bytes by hash lookup, and finally reloads the saved
 * record with a new InstanceManager. The finally block ends the child process and clears the URL
 * property.
 */
package beldavex.rebase.instance;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.resource.ResourceHostsStandIn;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.util.FileUtils;

/**
 * The stand-in's Modrinth modpack installed as a new local server, as the resource overview does when the home's
 * "New Server" opens the modpack browser for this computer: listed (and the home told), its mods, loader and server jar.
 */
@Timeout(120)
class ModpackInstallTest {
    private static final Path STUBS = Path.of("target", "stubs").toAbsolutePath();

    @TempDir
    Path appDir;

    @Test
    void modpackBecomesAListedFabricServerWithItsMods() throws Exception {
        // The test is skipped when the Maven build has not produced the jar.
        assumeTrue(Files.isRegularFile(STUBS.resolve("minecraft-server.jar")), "the stand-ins are built by the Maven build into " + STUBS);
        Process jars = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", STUBS.resolve("serverjars").toString(), "stubs.serverjars.ServerJarsStub", "--port", "0",
                "--jar", STUBS.resolve("minecraft-server.jar").toString()).redirectErrorStream(true).start();
        // try-with-resources closes the hosts object, and the outer finally ends the child process
        // even when setup throws.
        try (ResourceHostsStandIn hosts = new ResourceHostsStandIn()) {
            // The child prints its URL on its first output line; the port is its own choice
            // because of --port 0.
            Matcher url = Pattern.compile("http://\\S+").matcher(jars.inputReader().readLine());
            assertTrue(url.find());
            System.setProperty("remotely.serverJarsUrl", url.group());
            new Rebase("Remotely", true, appDir);
            InstanceManager manager = Rebase.get().getInstanceManager();
            AtomicInteger listed = new AtomicInteger();
            // Counts listener calls; exactly one is expected after the install.
            manager.addListener(listed::incrementAndGet);

            IResourceProvider modrinth = Rebase.get().getResourceProvider("Modrinth");
            OnlineResource pack = modrinth.getResourceDetails("SkyPack1").join();
            // Takes the first version returned with empty filter lists and type MODPACK.
            OnlineResourceVersion version = modrinth.getResourceVersions(pack.id, List.of(), List.of(), ResourceType.MODPACK).join().getFirst();
            Instance server = manager.installModpackVersion(modrinth, pack, version, null, null, null, true).join();

            // The new server must be the only local instance.
            assertEquals(List.of(server), manager.getLocalInstances());
            assertEquals(1, listed.get());
            assertEquals("Skyward Pack", server.getName());
            assertTrue(server.isServer());
            assertEquals(ModLoader.FABRIC, server.getModLoader());
            assertEquals("0.16.10", server.getModLoaderVersion());
            assertEquals("1.21.4", server.getVersionId());
            Path dir = Path.of(server.getPath());
            assertEquals(appDir.resolve("instances").resolve(server.getInstanceId()), dir);
            assertTrue(Files.isRegularFile(dir.resolve("server.jar")));
            // The override file must hold exactly this content.
            assertEquals("pack=Skyward Pack\n", Files.readString(dir.resolve("config/skyward_pack.txt")), "the pack's overrides");
            // The latest Lumen Lights and Loom Core, the bytes the stand-in serves for them
            for (String mod : List.of("lumen-lights-fabric-1.2.0.jar", "loom-core-fabric-1.1.0.jar")) {
                // Each mod's SHA-1 is looked up on the provider. A result whose first file name
                // matches shows the file on disk has the bytes the provider serves for that
                // version.
                OnlineResourceVersion served = modrinth.searchByHash(FileUtils.calculateSHA1(dir.resolve("mods").resolve(mod))).join();
                assertNotNull(served, mod);
                assertEquals(mod, served.files.getFirst().filename);
            }

            // A new manager reading the disk record must still know the name, the loader and the
            // modpack project id.
            Instance again = new InstanceManager(appDir, null).getInstanceById(server.getInstanceId());
            assertEquals("Skyward Pack", again.getName());
            assertEquals(ModLoader.FABRIC, again.getModLoader());
            assertEquals("SkyPack1", again.getModpackProjectId());
        } finally {
            // The child process is ended and the property cleared even when an assertion fails.
            jars.destroy();
            System.clearProperty("remotely.serverJarsUrl");
        }
    }
}
