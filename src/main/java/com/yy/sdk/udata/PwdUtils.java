package com.yy.sdk.udata;

import com.yy.yyalbum.file.util.Utils;

/**
 * Password hashing, and the TEA cipher that keeps the password MD5 in SDKUserData. Hex is
 * lowercase both ways, so a stored password comes back as the same login token md5() gave.
 */
public class PwdUtils {
    /**
     * Changing these keys leaves every password stored under the old ones undecryptable.
     */
    public static final int[] TEA_KEYS = {0x3c6ef372, 0x7a1b2c4d, 0x5e9f0a13, 0x2468ace0};
    private static final int DELTA = 0x9e3779b9;

    /** Lowercase hex MD5 of s.getBytes(). */
    public static String md5(String s) {
        return Utils.stringMd5(s);
    }

    /** TEA, 32 rounds, over each pair of ints; plain must have an even length. */
    public static int[] teaEncrypt(int[] plain, int[] key) {
        int[] out = plain.clone();
        // b + 1 < length skips a trailing odd int, which is copied through unencrypted.
        for (int b = 0; b + 1 < out.length; b += 2) {
            int v0 = out[b], v1 = out[b + 1], sum = 0;
            for (int r = 0; r < 32; r++) {
                // sum grows before each round; teaDecrypt starts at the final sum and shrinks it
                // after each round.
                sum += DELTA;
                v0 += ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
                v1 += ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
            }
            out[b] = v0;
            out[b + 1] = v1;
        }
        return out;
    }

    public static int[] teaDecrypt(int[] cipher, int[] key) {
        int[] out = cipher.clone();
        for (int b = 0; b + 1 < out.length; b += 2) {
            // DELTA * 32 overflows, and the wrapped int equals sum after 32 encryption rounds.
            int v0 = out[b], v1 = out[b + 1], sum = DELTA * 32;
            for (int r = 0; r < 32; r++) {
                // v1 is undone before v0, the reverse of the encryption order.
                v1 -= ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
                v0 -= ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
                sum -= DELTA;
            }
            out[b] = v0;
            out[b + 1] = v1;
        }
        return out;
    }

    /** Big-endian, 4 bytes per int. */
    public static byte[] intArrayToByteArray(int[] ints) {
        byte[] bytes = new byte[ints.length * 4];
        for (int i = 0; i < bytes.length; i++) {
            // The shift takes the top byte first, e.g. 0x12345678 gives 12 34 56 78.
            bytes[i] = (byte) (ints[i / 4] >>> (24 - 8 * (i % 4)));
        }
        return bytes;
    }

    /** Big-endian; the length must be a multiple of 4. */
    public static int[] byteArrayToIntArray(byte[] bytes) {
        int[] ints = new int[bytes.length / 4];
        // Trailing bytes past a multiple of 4 are dropped.
        for (int i = 0; i < ints.length * 4; i++) {
            ints[i / 4] = (ints[i / 4] << 8) | (bytes[i] & 0xff);
        }
        return ints;
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Character.forDigit gives lowercase letters, e.g. byte 0xAB gives "ab".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // An odd-length string drops its last character; a non-hex pair throws
            // NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
