package com.yy.sdk.proto;

/**
 * RC4 for one connection. Each direction is one continuous keystream: encrypt and decrypt keep
 * separate states, both keyed with the same session key, and neither restarts between calls.
 */
public class EncryptCipher {
    private final Rc4 mEnc;
    private final Rc4 mDec;

    public EncryptCipher(byte[] key) {
        mEnc = new Rc4(key);
        // Two states from one key; a single shared Rc4 would mix the send and receive keystreams.
        mDec = new Rc4(key);
    }

    /** In place. */
    public void encrypt(byte[] data) {
        mEnc.apply(data);
    }

    /** In place. */
    public void decrypt(byte[] data) {
        mDec.apply(data);
    }

    private static class Rc4 {
        private final int[] s = new int[256];
        private int i, j;

        Rc4(byte[] key) {
            for (int k = 0; k < 256; k++) {
                s[k] = k;
            }
            for (int k = 0, m = 0; k < 256; k++) {
                // Key bytes are used unsigned and repeated cyclically; an empty key throws
                // ArithmeticException from k % 0.
                m = (m + s[k] + (key[k % key.length] & 0xff)) & 0xff;
                swap(k, m);
            }
        }

        void apply(byte[] data) {
            // i and j persist across calls, so packets must be decrypted in the order they were
            // encrypted.
            for (int k = 0; k < data.length; k++) {
                i = (i + 1) & 0xff;
                j = (j + s[i]) & 0xff;
                swap(i, j);
                data[k] ^= s[(s[i] + s[j]) & 0xff];
            }
        }

        private void swap(int a, int b) {
            int t = s[a];
            s[a] = s[b];
            s[b] = t;
        }
    }
}
