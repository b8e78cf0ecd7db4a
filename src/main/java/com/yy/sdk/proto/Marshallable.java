package com.yy.sdk.proto;

import java.nio.ByteBuffer;

/**
 * A message body in the IProtoHelper layout (little-endian, short-prefixed strings and byte
 * arrays, int-counted containers). Elements read from containers need a public no-arg constructor.
 */
public interface Marshallable {
    /** Writes the body at the current position and returns the buffer written to. */
    ByteBuffer marshall(ByteBuffer out);

    /**
     * Reads from the current position; the implementations here turn a short buffer into
     * InvalidProtocolData.
     */
    void unmarshall(ByteBuffer in) throws InvalidProtocolData;

    /** The exact byte count marshall writes. */
    int size();
}
