/*
 * Checks that Identifier.icon maps a file name to a classpath path under the icons texture folder,
 * with type ICON. It also checks that identifiers work as value keys: equal ones share a HashMap
 * entry and a hash code, while a different file name, or a different first constructor argument
 * with the same path, makes them unequal.
 */
package beldavex.rescreen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IdentifierTest {

    @Test
    void iconResolvesToTheIconsFolderOnTheClasspath() {
        assertEquals("/assets/beldavex/textures/icons/x.png", Identifier.icon("x.png").toResourcePath());
        assertEquals(Identifier.Type.ICON, Identifier.icon("x.png").type());
    }

    @Test
    void equalIdentifiersShareOneCacheEntry() {
        Map<Identifier, Object> cache = new HashMap<>();
        Object image = new Object();
        cache.put(Identifier.icon("x.png"), image);

        assertSame(image, cache.get(Identifier.icon("x.png")));
        assertEquals(Identifier.icon("x.png").hashCode(), Identifier.icon("x.png").hashCode());
        assertNotEquals(Identifier.icon("x.png"), Identifier.icon("y.png"));
        assertNotEquals(Identifier.icon("x.png"),
                new Identifier("other", "textures/icons/x.png", Identifier.Type.ICON));
    }
}
