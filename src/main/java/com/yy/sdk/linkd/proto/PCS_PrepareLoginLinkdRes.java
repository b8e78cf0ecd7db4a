/*
 * Decodes the answer to the first linkd login step, which comes before PCS_LoginLinkd: one int
 * turned into a LoginResCode, 200 meaning go on. The layout matches PCS_LoginLinkdRes and only the
 * uri differs.
 */
package com.yy.sdk.linkd.proto;

import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.LoginResCode;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Reply to PCS_PrepareLoginLinkd, uri 512535. Wire (decided here): i32 res, a LoginResCode value; 200 goes on.
 */
public class PCS_PrepareLoginLinkdRes implements Marshallable {
    public LoginResCode res;

    public int size() {
        // Fixed at four because marshall writes exactly one int, and Marshallable requires size to
        // equal the bytes written.
        return 4;
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(res.intValue());
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            res = LoginResCode.fromInt(in.getInt());
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        return "PCS_PrepareLoginLinkdRes res=" + res;
    }
}
