package com.yy.sdk.proto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

/**
 * The per-connection RSA key pair of the key exchange: the public key goes to the server in
 * PExchangeKey, and the server's RSA/ECB/PKCS1Padding-encrypted session key is recovered here.
 */
public class ProtoRSA {
    private static final String CIPHER = "RSA/ECB/PKCS1Padding";
    private final KeyPair mKeyPair;

    private ProtoRSA(KeyPair keyPair) {
        mKeyPair = keyPair;
    }

    public static ProtoRSA generate() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // With 1024-bit keys the encrypted session key arrives as a 128-byte block.
        gen.initialize(1024);
        return new ProtoRSA(gen.generateKeyPair());
    }

    public RSAPublicKey getPublicKey() {
        return (RSAPublicKey) mKeyPair.getPublic();
    }

    /** Returns null when the data does not decrypt under the private key. */
    public byte[] decryptData(byte[] enc) {
        try {
            // A new Cipher for each call, because a Cipher instance cannot be shared between
            // threads.
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, mKeyPair.getPrivate());
            return cipher.doFinal(enc);
        } catch (Exception e) {
            // Any failure, padding errors included, ends in null; callers treat null as a failed
            // key exchange.
            return null;
        }
    }
}
