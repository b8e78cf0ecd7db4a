/*
 * Encrypts buffers into a new buffer and decrypts them in place with a keyed cipher; before setKey
 * both return the data unchanged.
 */
package com.yy.sdk.proto;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RC4Crypt {

    private byte[] mKey;
    private EncryptCipher mJavaCrypt;

    /**
     * Each key gets a fresh cipher object, and encrypt and decrypt share it.
     */
    public void setKey(byte[] key) {
        mKey = key;
        mJavaCrypt = new EncryptCipher(mKey);
    }

    public ByteBuffer encrypt(ByteBuffer buffer) {

        ByteBuffer out = null;

        if (mKey != null) {
            if (mJavaCrypt != null) {

                // Copies up to the limit, then rewinds so the input stays readable from its start;
                // the ciphertext is returned in a separate wrapped array.
                byte[] bytes = new byte[buffer.limit()];
                buffer.get(bytes);
                ((Buffer) buffer).rewind();

                mJavaCrypt.encrypt(bytes);
                out = ByteBuffer.wrap(bytes);
            }
        } else {
            return buffer;
        }

        return out;
    }

    public boolean decrypt(ByteBuffer buffer) {

        boolean isSuccess = true;

        if (mKey != null) {
            if (mJavaCrypt != null) {

                byte[] bytes = new byte[buffer.limit()];
                buffer.get(bytes);

                // After the copy is decrypted, clear then flip refill the same buffer with the
                // plain bytes from position zero.
                mJavaCrypt.decrypt(bytes);
                ((Buffer) buffer).clear();
                buffer.put(bytes);
                ((Buffer) buffer).flip();
            } else {
                isSuccess = false;
            }
        } else {
            return true;
        }

        return isSuccess;
    }
}
