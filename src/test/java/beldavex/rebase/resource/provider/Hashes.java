/*
 * Hex digests through MessageDigest and CurseForge's MurmurHash2 fingerprint, which the provider
 * tests compare against what the providers report for downloaded files.
 */
package beldavex.rebase.resource.provider;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

/** Digests of downloaded bytes, and CurseForge's fingerprint as CurseForge documents it, for the provider tests. */
final class Hashes {
    private Hashes() {
    }

    static String hex(String algorithm, byte[] data) throws Exception {
        // The algorithm name goes straight to MessageDigest, e.g. "SHA-1" or "MD5"; the result is
        // lower-case hex.
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
    }

    /** MurmurHash2 (32 bit, seed 1) of the bytes without whitespace (9, 10, 13, 32). */
    static long murmur2(byte[] data) {
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        for (byte b : data) if (b != 9 && b != 10 && b != 13 && b != 32) kept.write(b);
        byte[] d = kept.toByteArray();
        final int m = 0x5bd1e995;
        // The seed 1 is XORed with the length of the filtered bytes, not the original length; e.g.
        // "a b\n" keeps "ab", so h starts at 1 ^ 2 = 3.
        int h = 1 ^ d.length;
        int i = 0;
        while (d.length - i >= 4) {
            // Each 4-byte block is read little-endian; masking with 0xff stops negative bytes from
            // sign-extending into the upper bits.
            int k = (d[i] & 0xff) | (d[i + 1] & 0xff) << 8 | (d[i + 2] & 0xff) << 16 | (d[i + 3] & 0xff) << 24;
            k *= m;
            k ^= k >>> 24;
            k *= m;
            h *= m;
            h ^= k;
            i += 4;
        }
        // Mixes in the 1 to 3 trailing bytes with deliberate fall-through: for "ab", rest is 2, so
        // 'b' is shifted by 8, then 'a' is XORed and h is multiplied by m.
        int rest = d.length - i;
        if (rest == 3) h ^= (d[i + 2] & 0xff) << 16;
        if (rest >= 2) h ^= (d[i + 1] & 0xff) << 8;
        if (rest >= 1) {
            h ^= d[i] & 0xff;
            h *= m;
        }
        h ^= h >>> 13;
        h *= m;
        h ^= h >>> 15;
        // Masking turns the signed int into its unsigned value, so a result of -1 is returned as
        // 4294967295.
        return h & 0xffffffffL;
    }
}
