package com.yy.sdk.lbs.proto;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PCheckPINCode implements Marshallable {
    public static final int URI;
    public String appId;
    public String appSecret;
    public String deviceId;
    public short pinCode;
    public int seqId;
    public long telNo;

    static {
        URI = 257537;
    }

    public int size() {
        // 14 = 8 for telNo + 4 for seqId + 2 for pinCode.
        return (((IProtoHelper.calcMarshallSize(this.appId) + 14) + IProtoHelper.calcMarshallSize(this.appSecret)) + IProtoHelper.calcMarshallSize(this.deviceId));
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putLong(this.telNo);
        out.putInt(this.seqId);
        IProtoHelper.marshall(out, this.appId);
        IProtoHelper.marshall(out, this.appSecret);
        out.putShort(this.pinCode);
        IProtoHelper.marshall(out, this.deviceId);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.telNo = in.getLong();
            this.seqId = in.getInt();
            this.appId = IProtoHelper.unMarshallShortString(in);
            this.appSecret = IProtoHelper.unMarshallShortString(in);
            // The PIN is read as a signed short, so a value above 32767 comes back negative.
            this.pinCode = in.getShort();
            this.deviceId = IProtoHelper.unMarshallShortString(in);
        } catch (BufferUnderflowException ex) {
            throw new InvalidProtocolData(ex);
        }
    }
}
