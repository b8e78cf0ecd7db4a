package com.yy.sdk.linkd.proto;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Logout reply, uri 5143. Wire (decided here, as PCS_UpdateDeviceTokenRes): i32 uid, u8 opRes,
 * where 1 means logged out.
 */
public class PCS_LogoutRes implements Marshallable {
    public int uid;
    /**
     * 1 means logged out; other values do not mean a completed logout.
     */
    public byte opRes;

    public int size() {
        // Four bytes of uid and one byte of opRes, with nothing between them.
        return 4 + 1;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(uid);
        out.put(opRes);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            uid = in.getInt();
            opRes = in.get();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
