package com.yy.sdk.linkd.proto;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Keep-alive, uri 791; the server echoes a packet with the same uri. Wire (decided here):
 * u8 screenOn, 1 when the screen is on, else 0.
 */
public class PCS_PingImLinkd implements Marshallable {
    private byte mScreenOn;

    public void markIsScreenOn(boolean isScreenOn) {
        // Set this before marshalling each ping; otherwise the byte keeps its last value, 0 on a
        // new instance.
        mScreenOn = (byte) (isScreenOn ? 1 : 0);
    }

    public int size() {
        return 1;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.put(mScreenOn);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // Any byte the echo carries is stored as is, not only 0 or 1.
            mScreenOn = in.get();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
