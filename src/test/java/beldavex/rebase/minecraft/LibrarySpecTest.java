/*
 * Checks how `LibrarySpec.fromMavenCoordinate` turns `group:artifact:version[:classifier][@ext]`
 * into a maven path, a download URL and a coordinate key. A `null` base means Mojang's library
 * server; a custom base may or may not end in a slash. Coordinates with too few parts or a blank
 * part give `null`.
 */
package beldavex.rebase.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LibrarySpecTest {

    @Test
    void plainCoordinateMapsToMavenLayoutOnMojangServer() {
        LibrarySpec spec = LibrarySpec.fromMavenCoordinate("org.ow2.asm:asm:9.8", null);
        // Dots of the group become folders, then artifact and version folders, then
        // `artifact-version.jar`, with `jar` as the default extension.
        assertEquals("org/ow2/asm/asm/9.8/asm-9.8.jar", spec.getPath());
        assertEquals("https://libraries.minecraft.net/org/ow2/asm/asm/9.8/asm-9.8.jar", spec.getUrl());
        // The key leaves out the version, so two versions of the same artifact share one key.
        assertEquals("org.ow2.asm:asm", spec.getCoordinateKey());
    }

    @Test
    void classifierAndExtensionGoIntoPathAndClassifierIntoKey() {
        LibrarySpec spec = LibrarySpec.fromMavenCoordinate("a.b:art:1.0:natives-linux@zip", null);
        // The classifier is appended with a hyphen and `@zip` replaces the `jar` extension.
        assertEquals("a/b/art/1.0/art-1.0-natives-linux.zip", spec.getPath());
        // The key keeps the classifier, so a natives jar and the main jar of one artifact have
        // different keys.
        assertEquals("a.b:art:natives-linux", spec.getCoordinateKey());

        LibrarySpec noClassifier = LibrarySpec.fromMavenCoordinate("a.b:art:1.0@zip", null);
        assertEquals("a/b/art/1.0/art-1.0.zip", noClassifier.getPath());
        assertEquals("a.b:art", noClassifier.getCoordinateKey());
    }

    @Test
    void customBaseUrlIsUsedWithOrWithoutTrailingSlash() {
        assertEquals("https://maven.fabricmc.net/net/fabricmc/loader/0.16/loader-0.16.jar",
                LibrarySpec.fromMavenCoordinate("net.fabricmc:loader:0.16", "https://maven.fabricmc.net").getUrl());
        // A trailing slash on the base is not doubled in the URL.
        assertEquals("https://maven.fabricmc.net/net/fabricmc/loader/0.16/loader-0.16.jar",
                LibrarySpec.fromMavenCoordinate("net.fabricmc:loader:0.16", "https://maven.fabricmc.net/").getUrl());
    }

    @Test
    void tooShortOrBlankCoordinateGivesNull() {
        assertNull(LibrarySpec.fromMavenCoordinate("a.b:art", null));
        // An empty artifact part counts like a missing one, giving `null`.
        assertNull(LibrarySpec.fromMavenCoordinate("a.b::1.0", null));
        assertNull(LibrarySpec.fromMavenCoordinate("", null));
        assertNull(LibrarySpec.fromMavenCoordinate(null, null));
    }
}
