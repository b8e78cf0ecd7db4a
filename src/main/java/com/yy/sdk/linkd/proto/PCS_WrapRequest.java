package com.yy.sdk.linkd.proto;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A packet wrapped by linkd, uri 68119; only ever received. Wire (decided here): i32 mUri,
 * bytes16 mPacketData, the inner packet for mUri.
 */
public class PCS_WrapRequest implements Marshallable {
    public int mUri;
    public byte[] mPacketData;

    public int size() {
        // mUri plus the length-prefixed packet, e.g. a 30-byte inner packet gives 4 + 2 + 30 = 36.
        return 4 + IProtoHelper.calcMarshallSize(mPacketData);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(mUri);
        IProtoHelper.marshall(out, mPacketData);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            mUri = in.getInt();
            // The inner packet is left undecoded here; handlers registered for mUri interpret it.
            mPacketData = IProtoHelper.unMarshallByteArray(in);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
