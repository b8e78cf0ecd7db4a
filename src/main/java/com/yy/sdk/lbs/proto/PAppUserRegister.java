package com.yy.sdk.lbs.proto;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class PAppUserRegister implements Marshallable {
    /**
     * flag goes on the wire as a plain int, and these constants are the values it can be set to.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_PIN_CODE = 2;
    public static final int FLAG_REGISTER_AGAIN = 1;
    public static final int URI;
    public String appId;
    public String appSecret;
    public String dev_name;
    public String deviceId;
    public int flag;
    public String inviteCode;
    public short lang;
    public String pinCode;
    public int seqId;
    public long telNo;
    /**
     * Starts empty, and unmarshall fills it through the helper only when bytes remain after
     * pinCode.
     */
    public HashMap<String, String> userInfos = new HashMap();

    static {
        URI = 770817;
    }

    public String toString() {
        return ((((((((("deviceId=" + this.deviceId) + ", seqId=" + this.seqId) + ", telNo=" + this.telNo) + ", lang=" + this.lang) + ", appId=" + this.appId) + ", appSecret=" + this.appSecret) + ", devname=" + this.dev_name) + ", flag=" + this.flag) + ", pinCode=" + this.pinCode) + ", userInfos:" + this.userInfos + "inviteCode:[" + this.inviteCode + "]";
    }

    public int size() {
        // 18 = 4 for seqId + 8 for telNo + 2 for lang + 4 for flag.
        return (((((((IProtoHelper.calcMarshallSize(this.deviceId) + 18) + IProtoHelper.calcMarshallSize(this.appId)) + IProtoHelper.calcMarshallSize(this.appSecret)) + IProtoHelper.calcMarshallSize(this.dev_name)) + IProtoHelper.calcMarshallSize(this.pinCode)) + IProtoHelper.calcMarshallSize(this.userInfos)) + IProtoHelper.calcMarshallSize(this.inviteCode));
    }

    public ByteBuffer marshall(ByteBuffer out) {
        IProtoHelper.marshall(out, this.deviceId);
        out.putInt(this.seqId);
        out.putLong(this.telNo);
        out.putShort(this.lang);
        IProtoHelper.marshall(out, this.appId);
        IProtoHelper.marshall(out, this.appSecret);
        IProtoHelper.marshall(out, this.dev_name);
        out.putInt(this.flag);
        IProtoHelper.marshall(out, this.pinCode);
        // The map is written through the helper as string keys with string values.
        IProtoHelper.marshall(out, this.userInfos, String.class);
        IProtoHelper.marshall(out, this.inviteCode);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.deviceId = IProtoHelper.unMarshallShortString(in);
            this.seqId = in.getInt();
            this.telNo = in.getLong();
            this.lang = in.getShort();
            this.appId = IProtoHelper.unMarshallShortString(in);
            this.appSecret = IProtoHelper.unMarshallShortString(in);
            this.dev_name = IProtoHelper.unMarshallShortString(in);
            this.flag = in.getInt();
            // trailing fields are optional
            if (in.remaining() > 0) {
                this.pinCode = IProtoHelper.unMarshallShortString(in);
            }
            // Each optional field has its own remaining-bytes check, so a message that ends right
            // after pinCode leaves userInfos untouched and inviteCode null on a fresh object.
            if (in.remaining() > 0) {
                IProtoHelper.unMarshall(in, this.userInfos, String.class, String.class);
            }
            if (in.remaining() > 0) {
                this.inviteCode = IProtoHelper.unMarshallShortString(in);
            }
        } catch (BufferUnderflowException ex) {
            // A field cut off partway, such as a long with fewer than 8 bytes left, ends up here
            // as InvalidProtocolData.
            throw new InvalidProtocolData(ex);
        }
    }
}
