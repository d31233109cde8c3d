/*
 * Recursive-descent parser in which every method shares one cursor, pos. Each parse method is
 * entered with pos on its opening character and returns with pos just past the value. Errors
 * report pos at the point of failure. parse resets the cursor, skips a leading byte-order mark,
 * requires an object at the top level and rejects anything but whitespace after it.
 */
package beldavex.rescreen.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON parser: objects become {@link LinkedHashMap}, arrays mutable {@link ArrayList},
 * integral numbers {@link Long} (Double when out of range), other numbers {@link Double}.
 * Malformed input throws an {@link IllegalArgumentException} naming the position.
 */
public class SimpleJsonParser {
    private final String json;
    private int pos;

    public SimpleJsonParser(String json) {
        this.json = json == null ? "" : json;
    }

    /**
     * Because pos is reset here, the same parser may be called again on its string.
     */
    public Map<String, Object> parse() {
        pos = 0;
        if (json.startsWith("\uFEFF")) pos = 1;
        skipWhitespace();
        // Top-level arrays and bare values are rejected. Empty or null input fails here too,
        // because peek returns '\0'.
        if (peek() != '{') throw error("Expected '{' at top level");
        Map<String, Object> result = parseObject();
        skipWhitespace();
        if (pos < json.length()) throw error("Unexpected trailing character '" + json.charAt(pos) + "'");
        return result;
    }

    private Object parseValue() {
        skipWhitespace();
        char c = peek();
        return switch (c) {
            case '{' -> parseObject();
            case '[' -> parseArray();
            case '"' -> parseString();
            case 't' -> literal("true", Boolean.TRUE);
            case 'f' -> literal("false", Boolean.FALSE);
            case 'n' -> literal("null", null);
            default -> {
                if (c == '-' || (c >= '0' && c <= '9')) yield parseNumber();
                throw error(pos >= json.length() ? "Unexpected end of input" : "Unexpected character '" + c + "'");
            }
        };
    }

    private Map<String, Object> parseObject() {
        Map<String, Object> map = new LinkedHashMap<>();
        // The caller has already checked that this character is '{'.
        pos++; // '{'
        skipWhitespace();
        if (peek() == '}') {
            pos++;
            return map;
        }
        while (true) {
            skipWhitespace();
            // After a comma only a key may follow, so a trailing comma such as {"a":1,} fails
            // here. A duplicate key keeps the later value.
            if (peek() != '"') throw error("Expected string key");
            String key = parseString();
            skipWhitespace();
            expect(':');
            map.put(key, parseValue());
            skipWhitespace();
            char c = peek();
            // The cursor advances past the separator before the check and steps back on error, so
            // the reported position points at the offending character.
            pos++;
            if (c == '}') return map;
            if (c != ',') {
                pos--;
                throw error("Expected ',' or '}'");
            }
        }
    }

    private List<Object> parseArray() {
        List<Object> list = new ArrayList<>();
        pos++; // '['
        skipWhitespace();
        if (peek() == ']') {
            pos++;
            return list;
        }
        while (true) {
            // A trailing comma such as [1,] fails inside parseValue, at the closing bracket.
            list.add(parseValue());
            skipWhitespace();
            char c = peek();
            pos++;
            if (c == ']') return list;
            if (c != ',') {
                pos--;
                throw error("Expected ',' or ']'");
            }
        }
    }

    private String parseString() {
        pos++; // opening quote
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= json.length()) throw error("Unterminated string");
            char c = json.charAt(pos++);
            if (c == '"') return sb.toString();
            // Raw characters below 0x20 must be escaped in JSON strings.
            if (c < 0x20) {
                pos--;
                throw error("Control character in string");
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos >= json.length()) throw error("Unterminated escape");
            char e = json.charAt(pos++);
            switch (e) {
                case '"' -> sb.append('"');
                case '\\' -> sb.append('\\');
                case '/' -> sb.append('/');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                // surrogate pairs arrive as two \\u escapes and are appended unit by unit
                case 'u' -> sb.append(parseHex4());
                default -> {
                    pos--;
                    throw error("Invalid escape '\\" + e + "'");
                }
            }
        }
    }

    private char parseHex4() {
        // All four hex digits must be present before any are read. The value becomes a single
        // UTF-16 unit.
        if (pos + 4 > json.length()) throw error("Incomplete \\u escape");
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int digit = Character.digit(json.charAt(pos), 16);
            if (digit < 0) throw error("Invalid hex digit in \\u escape");
            value = (value << 4) | digit;
            pos++;
        }
        return (char) value;
    }

    private Number parseNumber() {
        int start = pos;
        if (peek() == '-') pos++;
        // A leading 0 ends the integer part, so "0123" yields 0 and the caller then fails on the
        // '1'.
        if (peek() == '0') {
            pos++;
        } else if (!digits()) {
            throw error("Invalid number");
        }
        boolean integral = true;
        if (peek() == '.') {
            integral = false;
            pos++;
            if (!digits()) throw error("Expected digits after '.'");
        }
        if (peek() == 'e' || peek() == 'E') {
            integral = false;
            pos++;
            if (peek() == '+' || peek() == '-') pos++;
            if (!digits()) throw error("Expected digits in exponent");
        }
        String text = json.substring(start, pos);
        if (integral) {
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException outOfRange) {
                return Double.parseDouble(text);
            }
        }
        return Double.parseDouble(text);
    }

    private boolean digits() {
        int start = pos;
        while (pos < json.length() && json.charAt(pos) >= '0' && json.charAt(pos) <= '9') pos++;
        return pos > start;
    }

    private Object literal(String word, Object value) {
        if (!json.startsWith(word, pos)) throw error("Invalid literal");
        pos += word.length();
        return value;
    }

    private void expect(char c) {
        if (peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private char peek() {
        return pos < json.length() ? json.charAt(pos) : '\0';
    }

    /**
     * Only the four whitespace characters JSON allows are skipped.
     */
    private void skipWhitespace() {
        while (pos < json.length()) {
            char c = json.charAt(pos);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
            pos++;
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw error(...) and the
     * compiler sees that the branch ends.
     */
    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + pos);
    }
}
