/*
 * Installs one mod into a Fabric server instance from the HTTP server that ResourceHostsStandIn
 * runs. It then disables, enables and deletes that mod through InstanceResourceManager. Each step
 * is checked on disk, through the jar and its .disabled counterpart, and through the resource's
 * own enabled flag. The event types a listener receives over the whole sequence are compared at
 * the end. Deletion is expected to move the jar into a trash folder under user.home, which is
 * redirected into the class's temporary folder.
 */
package beldavex.rebase.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.service.ResourceInstallationService;

/** Disabling, enabling and deleting an installed resource, with the events views follow. */
class InstanceResourceManagerTest {
    /**
     * Static so the BeforeAll method can use it; one folder serves the whole class.
     */
    @TempDir
    static Path home;
    private static ResourceHostsStandIn standIn;
    private static String userHome;

    @BeforeAll
    static void start() throws Exception {
        // Started before Rebase is made, because the providers read the system properties it sets
        // when they are made.
        standIn = new ResourceHostsStandIn();
        // The object is not kept; the test reaches the program through Rebase.get().
        new Rebase("Remotely", true, home.resolve("app"));
        // setProperty returns the previous value, which stop puts back.
        userHome = System.setProperty("user.home", home.resolve("user").toString()); // deleted files go to this trash
    }

    @AfterAll
    static void stop() {
        standIn.close();
        System.setProperty("user.home", userHome);
    }

    @Test
    void disableEnableAndDelete() {
        Instance instance = new Instance("server", "1.21.4", home.resolve("server").toString());
        instance.setServerSoftwareType("FABRIC");
        IResourceProvider modrinth = Rebase.get().getResourceProvider("Modrinth");
        // Installs the latest version of the project that is compatible with the instance; join
        // makes the install finish before anything is checked.
        ResourceInstallationService.getInstance().installResource(instance, modrinth,
                modrinth.getLatestCompatibleVersion("L00mC0re", instance, ResourceType.MOD).join().orElseThrow(), null).join();
        InstanceResourceManager manager = Rebase.get().getResourceManager();
        List<ResourceEvent.EventType> events = new CopyOnWriteArrayList<>();
        // Registered after the install, so only the events of the steps below are recorded.
        Rebase.get().getResourceStateManager().addListener(instance, event -> events.add(event.type()));

        // The only resource installed.
        InstanceResource loom = manager.getResources(instance).join().getFirst();
        Path jar = Path.of(instance.getPath(), "mods", "loom-core-fabric-1.1.0.jar");
        manager.setEnabled(instance, loom, false).join();
        assertFalse(loom.isEnabled());
        assertFalse(Files.exists(jar));
        // Disabling renames the jar by appending .disabled to its name.
        assertTrue(Files.exists(Path.of(jar + ".disabled")));

        manager.setEnabled(instance, loom, true).join();
        assertTrue(loom.isEnabled());
        assertTrue(Files.exists(jar));

        manager.delete(instance, loom).join();
        assertFalse(Files.exists(jar));
        // The jar is expected in the trash folder under the redirected user.home.
        assertTrue(Files.exists(home.resolve("user/.local/share/Trash/files/loom-core-fabric-1.1.0.jar")));
        assertTrue(manager.getResources(instance).join().isEmpty());
        // Load start and completion events are filtered out. What remains is one change each for
        // disable and enable, then the removal.
        assertEquals(List.of(ResourceEvent.EventType.MODIFIED, ResourceEvent.EventType.MODIFIED, ResourceEvent.EventType.REMOVED),
                events.stream().filter(t -> t != ResourceEvent.EventType.LOAD_STARTED && t != ResourceEvent.EventType.LOAD_COMPLETED).toList());
    }
}
