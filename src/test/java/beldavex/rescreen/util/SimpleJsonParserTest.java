/*
 * Pins down SimpleJsonParser's output. Objects parse into a Map that keeps key order, and arrays
 * into Lists that can be sorted and appended to. Integers that fit come back as Long, while
 * fractions, exponents and integers too large for a long come back as Double. String escapes,
 * including surrogate pairs, are decoded. Malformed input throws IllegalArgumentException, and in
 * the case checked the message names the position.
 */
package beldavex.rescreen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SimpleJsonParserTest {

    @Test
    @SuppressWarnings("unchecked")
    void parsesNestedStructuresIntoMutableCollections() {
        Map<String, Object> root = new SimpleJsonParser(
                "{\"providers\": [{\"type\": \"bitmap\", \"chars\": [\"a\", \"b\"]}, {\"type\": \"space\"}],"
                        + " \"flag\": true, \"off\": false, \"none\": null}").parse();

        List<Object> providers = (List<Object>) root.get("providers");
        assertEquals(2, providers.size());
        Map<String, Object> first = (Map<String, Object>) providers.get(0);
        assertEquals("bitmap", first.get("type"));
        assertEquals(List.of("a", "b"), first.get("chars"));
        assertEquals(Boolean.TRUE, root.get("flag"));
        assertEquals(Boolean.FALSE, root.get("off"));
        assertTrue(root.containsKey("none"));
        assertNull(root.get("none"));

        providers.sort((a, b) -> -1); // TextRendererLwjgl sorts the providers list in place
        providers.add("extra");
        assertEquals(3, providers.size());
        // Keys must come back in document order, so the returned map keeps insertion order.
        assertEquals(List.of("providers", "flag", "off", "none"), List.copyOf(root.keySet()));
    }

    @Test
    void integralNumbersAreLongsAndOthersDoubles() {
        // 123456789012345678901 exceeds Long.MAX_VALUE (about 9.22e18), so it must come back as a
        // Double rather than fail. 1e3 has no fraction but is a Double because of its exponent.
        Map<String, Object> root = new SimpleJsonParser(
                "{\"a\": 7, \"b\": -12, \"c\": 2.5, \"d\": 1e3, \"e\": -0.25E-1, \"big\": 123456789012345678901}").parse();

        assertEquals(7L, root.get("a"));
        assertEquals(-12L, root.get("b"));
        assertEquals(2.5, root.get("c"));
        assertEquals(1000.0, root.get("d"));
        // -0.25E-1 is -0.025, compared with a tolerance because it has no exact binary form.
        assertEquals(-0.025, ((Number) root.get("e")).doubleValue(), 1e-12);
        assertInstanceOf(Double.class, root.get("big"));
        assertEquals(7, ((Number) root.get("a")).intValue());
    }

    @Test
    void decodesEscapesIncludingSurrogatePairs() {
        // The Java literal doubles each backslash, so the parser sees JSON escapes. The escaped
        // slash must become a plain slash, and the last two unicode escapes must become one
        // character pair.
        Map<String, Object> root = new SimpleJsonParser(
                "{\"s\": \"q\\\" b\\\\ s\\/ \\b\\f\\n\\r\\t \\u00e9 \\uD83D\\uDE00\"}").parse();

        assertEquals("q\" b\\ s/ \b\f\n\r\t \u00e9 \uD83D\uDE00", root.get("s"));
        // The last two chars are the surrogate pair, which together must form the code point
        // U+1F600.
        assertEquals(0x1F600, ((String) root.get("s")).codePointAt(((String) root.get("s")).length() - 2));
    }

    @Test
    void malformedInputThrowsWithPosition() {
        // In {"a" 1} the 1 sits at index 5, where a colon was expected, and the message must name
        // that position.
        IllegalArgumentException missingColon = assertThrows(IllegalArgumentException.class,
                () -> new SimpleJsonParser("{\"a\" 1}").parse());
        assertTrue(missingColon.getMessage().contains("position 5"), missingColon.getMessage());

        // The remaining cases are a bracket closed by a brace, an unterminated string, an unknown
        // escape, a leading zero, a misspelled literal, trailing text and empty input.
        assertThrows(IllegalArgumentException.class, () -> new SimpleJsonParser("{\"a\": [1, 2}").parse());
        assertThrows(IllegalArgumentException.class, () -> new SimpleJsonParser("{\"a\": \"open").parse());
        assertThrows(IllegalArgumentException.class, () -> new SimpleJsonParser("{\"a\": \"\\x\"}").parse());
        assertThrows(IllegalArgumentException.class, () -> new SimpleJsonParser("{\"a\": 01}").parse());
        assertThrows(IllegalArgumentException.class, () -> new SimpleJsonParser("{\"a\": tru}").parse());
        assertThrows(IllegalArgumentException.class, () -> new SimpleJsonParser("{} extra").parse());
        assertThrows(IllegalArgumentException.class, () -> new SimpleJsonParser("").parse());
    }
}
