/*
 * Checks verifyChecksum against a file holding "abc". The hex digest matches in upper or lower
 * case and with a sha256: prefix in either case. A changed digest, an empty or null expected
 * value, or a missing file give false rather than an exception.
 */
package beldavex.rebase.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateHttpClientTest {
    /** SHA-256 of "abc". */
    private static final String ABC_SHA256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @Test
    void verifyChecksumComparesSha256(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("release.bin"), "abc");
        UpdateHttpClient client = new UpdateHttpClient();

        assertTrue(client.verifyChecksum(file, ABC_SHA256));
        assertTrue(client.verifyChecksum(file, ABC_SHA256.toUpperCase()));
        assertTrue(client.verifyChecksum(file, "sha256:" + ABC_SHA256));
        assertTrue(client.verifyChecksum(file, "SHA256:" + ABC_SHA256));

        // Swapping every 'a' for 'b' keeps a well-formed 64-character hex string that simply
        // differs.
        assertFalse(client.verifyChecksum(file, ABC_SHA256.replace('a', 'b')));
        assertFalse(client.verifyChecksum(file, ""));
        assertFalse(client.verifyChecksum(file, null));
        assertFalse(client.verifyChecksum(dir.resolve("missing.bin"), ABC_SHA256));
    }
}
