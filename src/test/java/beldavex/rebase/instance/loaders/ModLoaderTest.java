/*
 * Runs every `ModLoader` constant through `isModded` and expects exactly Fabric, Quilt, Forge and
 * NeoForge, with `null` giving false instead of throwing.
 */
package beldavex.rebase.instance.loaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ModLoaderTest {

    @Test
    void onlyFabricQuiltForgeAndNeoForgeAreModded() {
        // `EnumSet` equality ignores insertion order, so only membership is compared.
        Set<ModLoader> modded = EnumSet.noneOf(ModLoader.class);
        for (ModLoader loader : ModLoader.values()) {
            if (ModLoader.isModded(loader)) modded.add(loader);
        }
        assertEquals(EnumSet.of(ModLoader.FABRIC, ModLoader.QUILT, ModLoader.FORGE, ModLoader.NEOFORGE), modded);
        assertFalse(ModLoader.isModded(null));
    }
}
