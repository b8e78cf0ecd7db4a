package com.yy.sdk.linkd.proto;

import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

/**
 * Acknowledges a PSC_OfflineMsgRequestNormalRes, uri 1972. The body is empty (decided here): the connection already tells who sends it.
 */
public class PCS_OfflineMsgNormalACK implements Marshallable {
    public int size() {
        // Empty body; it names no record ids and acknowledges the reply as a whole.
        return 0;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        return out;
    }

    public void unmarshall(ByteBuffer in) {
    }
}
