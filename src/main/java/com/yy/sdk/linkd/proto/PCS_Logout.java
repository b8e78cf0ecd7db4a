/*
 * Logout request body that names the leaving user as a single int uid, so its size is always four
 * bytes.
 */
package com.yy.sdk.linkd.proto;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Logout request, uri 4887. Wire (decided here): i32 uid.
 */
public class PCS_Logout implements Marshallable {
    public int uid;

    public int size() {
        return 4;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(uid);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            uid = in.getInt();
        } catch (BufferUnderflowException e) {
            // A body shorter than four bytes becomes the checked InvalidProtocolData instead of an
            // unchecked underflow.
            throw new InvalidProtocolData(e);
        }
    }
}
