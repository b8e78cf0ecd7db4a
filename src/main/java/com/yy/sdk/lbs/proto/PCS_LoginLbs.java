package com.yy.sdk.lbs.proto;

import com.yy.sdk.lbs.req.LbsAuthType;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PCS_LoginLbs implements Marshallable {
    public static int URI = 512257;
    public String appId;
    public String appSecret;
    public LbsAuthType authType;
    public String dev_name;
    public String deviceId;
    public int sdkVersion;
    public long telphone_c;
    public byte[] token;
    public int uid;
    public int userFlag;
    public String userId;

    public int size() {
        // The fixed part so far is 12 = 4 bytes each for authType, sdkVersion and userFlag.
        int size = ((12 + IProtoHelper.calcMarshallSize(this.appId)) + IProtoHelper.calcMarshallSize(this.appSecret)) + IProtoHelper.calcMarshallSize(this.userId);
        size += IProtoHelper.calcMarshallSize(this.token);
        size += IProtoHelper.calcMarshallSize(this.deviceId);
        // uid is only sent for cookie authentication
        if (this.authType == LbsAuthType.COOKIE) {
            size += 4;
        }
        // The 8 is for telphone_c. For example, with COOKIE the fixed bytes total 12 + 4 + 8 = 24,
        // and otherwise 20, besides the six variable-length fields.
        int size2 = size + 8;
        return size2 + IProtoHelper.calcMarshallSize(this.dev_name);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        IProtoHelper.marshall(out, this.appId);
        IProtoHelper.marshall(out, this.appSecret);
        // authType must be set before marshalling, because intValue() is called on it directly.
        out.putInt(this.authType.intValue());
        IProtoHelper.marshall(out, this.userId);
        IProtoHelper.marshall(out, this.token);
        IProtoHelper.marshall(out, this.deviceId);
        out.putInt(this.sdkVersion);
        out.putInt(this.userFlag);
        if (this.authType == LbsAuthType.COOKIE) {
            out.putInt(this.uid);
        }
        out.putLong(this.telphone_c);
        IProtoHelper.marshall(out, this.dev_name);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.appId = IProtoHelper.unMarshallShortString(in);
            this.appSecret = IProtoHelper.unMarshallShortString(in);
            this.authType = LbsAuthType.fromInt(in.getInt());
            this.userId = IProtoHelper.unMarshallShortString(in);
            this.token = IProtoHelper.unMarshallByteArray(in);
            this.deviceId = IProtoHelper.unMarshallShortString(in);
            this.sdkVersion = in.getInt();
            this.userFlag = in.getInt();
            if (this.authType == LbsAuthType.COOKIE) {
                this.uid = in.getInt();
            }
            // telphone_c and dev_name share one check, so a message with a few bytes left but
            // fewer than 8 underflows and becomes InvalidProtocolData.
            if (in.remaining() > 0) {
                this.telphone_c = in.getLong();
                this.dev_name = IProtoHelper.unMarshallShortString(in);
            }
        } catch (BufferUnderflowException ex) {
            throw new InvalidProtocolData(ex);
        }
    }

    public String toString() {
        // The token bytes are shown as text in the platform default charset, or as empty when the
        // token is null or has zero length.
        return "PCS_LoginLbs appId=" + this.appId + ", appSecret=" + this.appSecret + ", authType=" + this.authType + ", userId=" + this.userId + ", token=" + (this.token != null && this.token.length > 0 ? new String(this.token) : "") + ", deviceId=" + this.deviceId + ", sdkVersion=" + this.sdkVersion + ", userFlag=" + this.userFlag + ", uid=" + this.uid + ",curPhone:" + this.telphone_c + ",curDev:" + this.dev_name;
    }
}
