package com.yy.sdk.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Sent in plain text right after connecting: bytes16 publicExponent | bytes16 modulus, each as
 * BigInteger.toByteArray() (big-endian two's complement, maybe a leading 0). uri only goes in the
 * header.
 */
public class PExchangeKey implements Marshallable {
    /**
     * Used for the header only; marshall never writes it and size never counts it.
     */
    public int uri;
    public byte[] publicExponent;
    public byte[] modulus;

    public PExchangeKey(int uri, byte[] publicExponent, byte[] modulus) {
        this.uri = uri;
        this.publicExponent = publicExponent;
        this.modulus = modulus;
    }

    public int size() {
        // Each array adds a 2-byte length, e.g. a 3-byte exponent and a 129-byte modulus give 5 +
        // 131 = 136.
        return IProtoHelper.calcMarshallSize(publicExponent) + IProtoHelper.calcMarshallSize(modulus);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        IProtoHelper.marshall(out, publicExponent);
        IProtoHelper.marshall(out, modulus);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            publicExponent = IProtoHelper.unMarshallByteArray(in);
            modulus = IProtoHelper.unMarshallByteArray(in);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
