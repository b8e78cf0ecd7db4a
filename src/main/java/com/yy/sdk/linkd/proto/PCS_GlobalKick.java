package com.yy.sdk.linkd.proto;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Server push, uri 34839: the connection is being dropped. Wire (decided here): i32 kickCause.
 * KICK_CAUSE_COOKIE_EXPIRE makes the client log in again with its password; any other cause
 * counts as kicked off.
 */
public class PCS_GlobalKick implements Marshallable {
    /**
     * Only this cause leads to a fresh password login; every other value is treated as being
     * kicked off.
     */
    public static final int KICK_CAUSE_COOKIE_EXPIRE = 2;

    public int kickCause;

    public int size() {
        return 4;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(kickCause);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // A body shorter than four bytes becomes InvalidProtocolData instead of an unchecked
            // exception.
            kickCause = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
