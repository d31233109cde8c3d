/*
 * Builds a fake launcher folder on disk in the Prism or MultiMC layout and runs
 * `LauncherInstanceImporter.discover` on it. It then imports the result through
 * `ImportInstancesPopup.importInstance`, the same call the home screen's import uses. Each test
 * constructs a `Rebase` on `dir/app` before importing. The second test keeps no reference to it,
 * so the import is expected to reach the application through shared state. The checks cover
 * display name, icon, copied files, game and loader versions, modpack fields, and name clashes on
 * a second import. A restart over the same folder confirms both imports were saved.
 */
package beldavex.rebase.instance.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.ui.screens.instance.ImportInstancesPopup;

/** Other launchers' instance folders, discovered and imported as the home's "Import" does it. */
class LauncherInstanceImporterTest {

    /** A launcher folder: its config file, one instance with instance.cfg, mmc-pack.json and a game folder, and icons/. */
    private static Path launcher(Path root, String config, String folder, String cfg, String minecraftDir, String... components) throws IOException {
        Files.createDirectories(root);
        // `InstanceDir` points at the `instances` subfolder created below, where the one instance
        // folder lives.
        Files.writeString(root.resolve(config), "InstanceDir=instances\n");
        Path instance = Files.createDirectories(root.resolve("instances").resolve(folder));
        // The given `cfg` lines are appended under a `[General]` header as they are, so each must
        // end with its own newline.
        Files.writeString(instance.resolve("instance.cfg"), "[General]\n" + cfg);
        // `components` are ready-made JSON objects from `component()`, joined with commas into the
        // pack's component array.
        Files.writeString(instance.resolve("mmc-pack.json"), "{\"formatVersion\":1,\"components\":[" + String.join(",", components) + "]}");
        // `minecraftDir` differs per launcher (`minecraft` for Prism, `.minecraft` for MultiMC
        // here); `mods` goes inside it and `options.txt` beside it through `getParent()`.
        Path game = Files.createDirectories(instance.resolve(minecraftDir).resolve("mods"));
        Files.writeString(game.getParent().resolve("options.txt"), "fov:0.5\n");
        Files.writeString(game.resolve("lumen-lights.jar"), "jar");
        Files.createDirectories(root.resolve("icons"));
        // A valid 16×16 PNG so that anything reading it as an image succeeds; its name matches
        // `iconKey=sky` in the Prism cfg.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", root.resolve("icons/sky.png").toFile());
        return root;
    }

    private static String component(String uid, String version) {
        // Values are pasted in unescaped, so a uid or version must not contain quotes or
        // backslashes.
        return "{\"uid\":\"" + uid + "\",\"version\":\"" + version + "\"}";
    }

    @Test
    void aPrismInstanceIsImportedAndListed(@TempDir Path dir) throws Exception {
        // A Prism instance managed as a modrinth pack, with Quilt loader 0.26.4 on game version
        // 1.20.1.
        Path prism = launcher(dir.resolve("PrismLauncher"), "prismlauncher.cfg", "skyblock",
                "name=Sky Block\niconKey=sky\nManagedPack=true\nManagedPackType=modrinth\nManagedPackID=SkyB10ck\n"
                        + "ManagedPackVersionID=v120\nManagedPackVersionName=1.2.0\n", "minecraft",
                component("net.minecraft", "1.20.1"), component("org.quiltmc.quilt-loader", "0.26.4"));
        Rebase rebase = new Rebase("Remotely", true, dir.resolve("app"));

        List<ImportableInstance> found = new LauncherInstanceImporter().discover(LauncherImportType.PRISM, prism);
        assertEquals(1, found.size());
        ImportableInstance sky = found.getFirst();
        assertEquals("Sky Block", sky.displayName());
        // Found by joining `iconKey=sky` with the launcher's `icons` folder and a `.png`
        // extension.
        assertEquals(prism.resolve("icons/sky.png").normalize(), sky.iconSource());

        List<String> steps = new ArrayList<>();
        // The callback records step names only; exactly two steps are expected, in this order.
        Instance imported = ImportInstancesPopup.importInstance(sky, (step, percent) -> steps.add(step));
        assertEquals(List.of("Copying Files", "Import Complete"), steps);
        assertTrue(rebase.getInstanceManager().getLocalInstances().contains(imported));
        Path copy = Path.of(imported.getPath());
        // The copy is named after the display name, not the source folder `skyblock`, and sits in
        // the app's instances folder.
        assertEquals(rebase.getInstancesDir().resolve("Sky Block"), copy);
        // `options.txt` from the game subfolder lands at the copy's root, so the `minecraft` level
        // is flattened away.
        assertEquals("fov:0.5\n", Files.readString(copy.resolve("options.txt")));
        assertTrue(Files.isRegularFile(copy.resolve("mods/lumen-lights.jar")));
        // The launcher icon is copied into the instance as `instance.png`.
        assertTrue(Files.isRegularFile(copy.resolve("instance.png")));
        assertEquals("1.20.1", imported.getVersionId());
        // Loader and loader version come from the `mmc-pack.json` components: the `quilt-loader`
        // uid maps to `QUILT`, and the `net.minecraft` uid gives the game version.
        assertEquals(ModLoader.QUILT, imported.getModLoader());
        assertEquals("0.26.4", imported.getModLoaderVersion());
        // The modpack provider is the pack's host, which resource updates look up by name, not the launcher
        assertEquals("Modrinth", imported.getModpackProvider());
        assertEquals("SkyB10ck", imported.getModpackProjectId());
        assertEquals("PRISM", imported.getImportSourceLauncher());

        // A second import of the same source gets a ` (2)` suffix instead of overwriting; a `null`
        // progress callback is accepted.
        assertEquals("Sky Block (2)", ImportInstancesPopup.importInstance(sky, null).getName());
        // A new `Rebase` over the same app folder reloads instances from disk; sorting makes the
        // check independent of listing order.
        Rebase restarted = new Rebase("Remotely", true, dir.resolve("app"));
        assertEquals(List.of("Sky Block", "Sky Block (2)"),
                restarted.getInstanceManager().getLocalInstances().stream().map(Instance::getName).sorted().toList());
    }

    @Test
    void aMultiMcInstanceWithoutAPackHasNoProvider(@TempDir Path dir) throws Exception {
        // MultiMC layout with a `.minecraft` game folder, NeoForge on 1.21.1 and no managed-pack
        // keys.
        Path multiMc = launcher(dir.resolve("MultiMC"), "multimc.cfg", "vanilla", "name=Plain\n", ".minecraft",
                component("net.minecraft", "1.21.1"), component("net.neoforged", "21.1.77"));
        new Rebase("Remotely", true, dir.resolve("app"));

        // `getFirst` throws if discovery found nothing, which fails the test.
        ImportableInstance plain = new LauncherInstanceImporter().discover(LauncherImportType.MULTIMC, multiMc).getFirst();
        Instance imported = ImportInstancesPopup.importInstance(plain, null);
        assertEquals(ModLoader.NEOFORGE, imported.getModLoader());
        assertTrue(Files.isRegularFile(Path.of(imported.getPath(), "mods/lumen-lights.jar")));
        assertEquals("MULTIMC", imported.getImportSourceLauncher());
        // Either `null` or empty counts as having no provider.
        assertTrue(imported.getModpackProvider() == null || imported.getModpackProvider().isEmpty());
    }
}
