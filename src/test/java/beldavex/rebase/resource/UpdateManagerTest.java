/*
 * Installs the latest compatible Modrinth version of project LumenL1t into a FABRIC 1.21.4
 * instance, then runs update checks before and after ResourceHostsStandIn publishes a newer
 * version. The newer version must show up as the resource's availableUpdate, and performUpdate
 * must swap the old jar for the new one. The provider, resource manager and update manager all
 * come from Rebase.get() once start has constructed Rebase under the class's temp directory. Each
 * later step relies on the state the earlier steps left: the installed file, then the published
 * version, then the updated file.
 */
package beldavex.rebase.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResourceVersion;

/** An update check finding what the Modrinth stand-in published after the install, and applying it. */
class UpdateManagerTest {
    @TempDir
    static Path home;
    /**
     * Opened in start and closed in stop, so it lives for the whole class.
     */
    private static ResourceHostsStandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        standIn = new ResourceHostsStandIn();
        new Rebase("Remotely", true, home.resolve("app"));
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    @Test
    void checkSetsTheAvailableUpdateAndTheUpdateReplacesTheFile() throws Exception {
        Instance instance = new Instance("server", "1.21.4", home.resolve("server").toString());
        instance.setServerSoftwareType("FABRIC");
        IResourceProvider modrinth = Rebase.get().getResourceProvider("Modrinth");
        UpdateManager updates = Rebase.get().getUpdateManager();
        // Taken before anything newer is published, so this is the version the 1.2.0 jar checked
        // later comes from.
        OnlineResourceVersion installedVersion = modrinth.getLatestCompatibleVersion("LumenL1t", instance, ResourceType.MOD).join().orElseThrow();
        updates.installVersion(instance, modrinth, installedVersion, ResourceType.MOD, null).join();
        // Clears the instance's cached resource listing after the install, so the following checks
        // and getResources read the instance as it is now.
        Rebase.get().getResourceManager().invalidateCache(instance);

        // Right after installing the latest version, an update check must come back empty.
        assertTrue(updates.checkForUpdates(instance).join().isEmpty(), "nothing newer yet");

        // publish returns the id of the new version, which the next assertions expect to find as
        // the available update.
        String newId = standIn.publish("modrinth", "lumen-lights", "1.3.0");
        Map<String, OnlineResourceVersion> found = updates.checkForUpdates(instance).join();
        // Only the project that got a new version is a key of the result.
        assertEquals(List.of("LumenL1t"), List.copyOf(found.keySet()));
        List<InstanceResource> resources = Rebase.get().getResourceManager().getResources(instance).join();
        InstanceResource lumen = resources.stream().filter(r -> "LumenL1t".equals(r.getProjectId())).findFirst().orElseThrow();
        assertEquals(newId, lumen.availableUpdate.id);
        assertEquals("1.3.0", lumen.availableUpdate.versionNumber);
        // L00mC0re is installed in the instance as well, but nothing was published for it, so it
        // keeps a null availableUpdate.
        assertNull(resources.stream().filter(r -> "L00mC0re".equals(r.getProjectId())).findFirst().orElseThrow().availableUpdate);

        // Updates to the version the check stored on the resource; the remaining arguments are
        // passed exactly as given.
        updates.performUpdate(instance, lumen, lumen.availableUpdate, null, null, false, 3).join();
        Path mods = Path.of(instance.getPath(), "mods");
        assertTrue(Files.exists(mods.resolve("lumen-lights-fabric-1.3.0.jar")));
        // The old file must be gone and not left beside the new one.
        assertFalse(Files.exists(mods.resolve("lumen-lights-fabric-1.2.0.jar")));
        // Once the update is applied the installed version is the newest, so a fresh check is
        // empty again.
        assertTrue(updates.checkForUpdates(instance).join().isEmpty());
    }
}
