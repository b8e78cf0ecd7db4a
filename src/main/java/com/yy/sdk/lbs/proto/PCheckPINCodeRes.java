package com.yy.sdk.lbs.proto;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PCheckPINCodeRes implements Marshallable {
    public static final int URI;
    public String deviceId;
    public PLoginInfo loginInfo;
    public int resCode;
    public int seqId;
    public int status;
    public String telNo;

    static {
        URI = 257793;
    }

    public int size() {
        // 12 = 4 bytes each for resCode, seqId and status, and a null loginInfo adds nothing.
        return (((IProtoHelper.calcMarshallSize(this.telNo) + 12) + IProtoHelper.calcMarshallSize(this.deviceId)) + (this.loginInfo != null ? this.loginInfo.size() : 0));
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.resCode);
        IProtoHelper.marshall(out, this.deviceId);
        out.putInt(this.seqId);
        IProtoHelper.marshall(out, this.telNo);
        out.putInt(this.status);
        if (this.loginInfo != null) {
            this.loginInfo.marshall(out);
        }
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.resCode = in.getInt();
            this.deviceId = IProtoHelper.unMarshallShortString(in);
            this.seqId = in.getInt();
            this.telNo = IProtoHelper.unMarshallShortString(in);
            this.status = in.getInt();
            // login info is only present when bytes remain
            if (in.remaining() > 0) {
                // A fresh PLoginInfo replaces any earlier one. When no bytes remain, loginInfo
                // keeps its old value, which is null on a new object.
                this.loginInfo = new PLoginInfo();
                this.loginInfo.unmarshall(in);
            }
        } catch (BufferUnderflowException ex) {
            throw new InvalidProtocolData(ex);
        }
    }
}
