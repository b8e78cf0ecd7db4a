package com.yy.sdk.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The plain-text reply to PExchangeKey: bytes16 encSessionKey, the RC4 session key encrypted
 * with RSA/ECB/PKCS1Padding under the client's public key.
 */
public class PExchangeKeyRes implements Marshallable {
    public byte[] encSessionKey;

    public int size() {
        return IProtoHelper.calcMarshallSize(encSessionKey);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        IProtoHelper.marshall(out, encSessionKey);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // Still RSA-encrypted here; ProtoRSA.decryptData recovers the RC4 key, or returns null
            // for a bad block.
            encSessionKey = IProtoHelper.unMarshallByteArray(in);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
