/*
 * Installs mods into 1.21.4 Fabric server instances from the HTTP server that ResourceHostsStandIn
 * runs, each instance in its own folder under a shared temporary home. The install helper installs
 * a version, then every required dependency the service reports as missing, and then drops the
 * manager's cache so getResources sees the new jars. The tests check the jars on disk and how
 * installed resources are identified, for two providers. The last test saves a preset from one
 * instance and applies it to another through the feature that instance's backend offers, comparing
 * the installed jars by SHA-1.
 */
package beldavex.rebase.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import beldavex.rebase.backend.feature.ResourceCollectionFeature;
import beldavex.rebase.backend.feature.ResourceCollectionFeature.ResourceCollectionApplyResult;
import beldavex.rebase.backend.feature.ResourceCollectionFeature.ResourceCollectionProgress;
import beldavex.rebase.feature.FeatureResolver;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.preset.ResourceList;
import beldavex.rebase.preset.ResourceListManager;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.service.ResourceInstallationService;
import beldavex.rebase.util.FileUtils;

/** Installing from the providers' stand-ins into a local Fabric server, as the resource overview does. */
class ResourceInstallationServiceTest {
    /**
     * Static so BeforeAll can build the application folder in it; all tests share it.
     */
    @TempDir
    static Path home;
    private static ResourceHostsStandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        // Runs first so the providers, made along with Rebase, read its URLs.
        standIn = new ResourceHostsStandIn();
        new Rebase("Remotely", true, home.resolve("app"));
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    /**
     * Each test names its own instance, so the instances' mods folders are never shared.
     */
    private static Instance fabricServer(String name) {
        Instance instance = new Instance(name, "1.21.4", home.resolve(name).toString());
        instance.setServerSoftwareType("FABRIC");
        return instance;
    }

    /** The version, then its required dependencies not yet installed (ResourceOverviewScreen.downloadVersion). */
    private static void install(Instance instance, IResourceProvider provider, OnlineResourceVersion version) {
        ResourceInstallationService service = ResourceInstallationService.getInstance();
        // The main version is installed with ResourceType.MOD and the "test" argument; the
        // dependencies below use the shorter overload.
        service.installResource(instance, provider, version, null, ResourceType.MOD, "test").join();
        // Resolved after the main install, so the list holds what is still missing; each install
        // is joined before the next one starts.
        for (OnlineResourceVersion dependency : service.resolveDependencies(provider, version, instance).join()) {
            service.installResource(instance, provider, dependency, null).join();
        }
        // Dropped so that the getResources calls that follow reflect the new jars.
        Rebase.get().getResourceManager().invalidateCache(instance);
    }

    @Test
    void modrinthVersionComesWithItsRequiredLibraryAndShowsAsInstalled() {
        Instance instance = fabricServer("modrinth-server");
        IResourceProvider modrinth = Rebase.get().getResourceProvider("Modrinth");
        // Picks the newest version compatible with the instance; orElseThrow fails the test if
        // there is none.
        OnlineResourceVersion lumen = modrinth.getLatestCompatibleVersion("LumenL1t", instance, ResourceType.MOD).join().orElseThrow();
        install(instance, modrinth, lumen);

        Path mods = Path.of(instance.getPath(), "mods");
        assertTrue(Files.isRegularFile(mods.resolve("lumen-lights-fabric-1.2.0.jar")));
        // The required library arrives even though only the main mod was asked for.
        assertTrue(Files.isRegularFile(mods.resolve("loom-core-fabric-1.1.0.jar")), "the latest Loom Core for 1.21.4");

        List<InstanceResource> installed = Rebase.get().getResourceManager().getResources(instance).join();
        // Sorted so the check does not depend on listing order.
        assertEquals(List.of("L00mC0re", "LumenL1t"), installed.stream().map(InstanceResource::getProjectId).sorted().toList());
        InstanceResource resource = installed.stream().filter(r -> "LumenL1t".equals(r.getProjectId())).findFirst().orElseThrow();
        assertEquals("Modrinth", resource.getProviderName());
        // The installed resource is tied back to the exact version that was installed.
        assertEquals(lumen.id, resource.getVersionId());
        assertEquals("Lumen Lights", resource.getName());
        assertEquals("1.2.0", resource.getVersion());
    }

    @Test
    void curseForgeFileIsKnownAsInstalledThoughItsHashCannotBeLookedUp() {
        Instance instance = fabricServer("curseforge-server");
        IResourceProvider curseForge = Rebase.get().getResourceProvider("CurseForge");
        // This provider's project ids are numeric strings.
        OnlineResourceVersion lumen = curseForge.getLatestCompatibleVersion("900002", instance, ResourceType.MOD).join().orElseThrow();
        install(instance, curseForge, lumen);

        List<InstanceResource> installed = Rebase.get().getResourceManager().getResources(instance).join();
        assertEquals(List.of("900001", "900002"), installed.stream().map(InstanceResource::getProjectId).sorted().toList());
        // Every installed file, the dependency included, is credited to this provider.
        assertTrue(installed.stream().allMatch(r -> "CurseForge".equals(r.getProviderName())));
    }

    /** A preset saved from one server as "Import from Instance" saves it, applied to another through its backend's feature. */
    @Test
    void presetOfOneServerAppliedToAnotherInstallsTheSameJars() {
        Instance source = fabricServer("preset-source");
        IResourceProvider modrinth = Rebase.get().getResourceProvider("Modrinth");
        install(source, modrinth, modrinth.getLatestCompatibleVersion("LumenL1t", source, ResourceType.MOD).join().orElseThrow());
        List<String> projectIds = Rebase.get().getResourceManager().getResources(source).join().stream()
                .map(InstanceResource::getProjectId).toList();
        // Saved through the running application's manager.
        Rebase.get().getResourceListManager().addResourceList(new ResourceList("Lights", projectIds));
        // A fresh manager over the same folder reads the list back from disk, which shows it was
        // saved there.
        ResourceList preset = new ResourceListManager(home.resolve("app")).getResourceLists().getFirst();

        Instance target = fabricServer("preset-target");
        // Resolved from the target instance, so it is whatever that instance's backend provides.
        ResourceCollectionFeature feature = FeatureResolver.resolve(target, ResourceCollectionFeature.class);
        // Both projects are installable because the target has none yet.
        assertEquals(2, feature.planCollection(target, preset).join().installableCount());
        List<ResourceCollectionProgress> progress = new CopyOnWriteArrayList<>();
        // Every progress report is collected so the final one can be checked.
        ResourceCollectionApplyResult result = feature.applyCollection(target, preset, progress::add).join();

        // The installed, skipped and failed counts: everything was installed and nothing was
        // skipped or failed.
        assertEquals(List.of(2, 0, 0), List.of(result.installedCount(), result.skippedCount(), result.failedCount()));
        // The last report shows 2 of 2 completed.
        assertEquals(List.of(2, 2), List.of(progress.getLast().completed(), progress.getLast().total()));
        for (String jar : List.of("lumen-lights-fabric-1.2.0.jar", "loom-core-fabric-1.1.0.jar")) {
            // The same SHA-1 in both folders means the target received the same files.
            assertEquals(FileUtils.calculateSHA1(Path.of(source.getPath(), "mods", jar)),
                    FileUtils.calculateSHA1(Path.of(target.getPath(), "mods", jar)));
        }
    }
}
