package com.yy.sdk.lbs.proto;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.LoginResCode;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class PCS_LoginLbsRes implements Marshallable {
    /**
     * These are the values for status. A reply without the status byte leaves it at 0
     * (STATUS_UNKNOWN) on a fresh object.
     */
    public static final byte STATUS_LOGIN = (byte) 2;
    public static final byte STATUS_REGISTER = (byte) 1;
    public static final byte STATUS_UNKNOWN = (byte) 0;
    public static int URI = 512513;
    public int appId;
    public int clientIp;
    public byte[] cookie;
    public String last_dev;
    public String last_passwd;
    public Vector<CImLinkdInfo> linkds = new Vector();
    public LoginResCode resCode;
    public byte status;
    public int timestamp;
    public int uid;
    public String userId;

    public int size() {
        // 21 = 4 bytes each for resCode, uid, timestamp, appId and clientIp (20), plus 1 for the
        // status byte.
        return ((((IProtoHelper.calcMarshallSize(this.userId) + 21) + IProtoHelper.calcMarshallSize(this.cookie)) + IProtoHelper.calcMarshallSize(this.linkds)) + IProtoHelper.calcMarshallSize(this.last_dev)) + IProtoHelper.calcMarshallSize(this.last_passwd);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        // resCode must be non-null here, because intValue() is called on it.
        out.putInt(this.resCode.intValue());
        IProtoHelper.marshall(out, this.userId);
        out.putInt(this.uid);
        IProtoHelper.marshall(out, this.cookie);
        out.putInt(this.timestamp);
        out.putInt(this.appId);
        out.putInt(this.clientIp);
        IProtoHelper.marshall(out, this.linkds, CImLinkdInfo.class);
        IProtoHelper.marshall(out, this.last_dev);
        IProtoHelper.marshall(out, this.last_passwd);
        out.put(this.status);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // The raw int is mapped to a LoginResCode through fromInt before the rest is read.
            this.resCode = LoginResCode.fromInt(in.getInt());
            this.userId = IProtoHelper.unMarshallShortString(in);
            this.uid = in.getInt();
            this.cookie = IProtoHelper.unMarshallByteArray(in);
            this.timestamp = in.getInt();
            this.appId = in.getInt();
            this.clientIp = in.getInt();
            IProtoHelper.unMarshall(in, this.linkds, CImLinkdInfo.class);
            // trailing fields are optional
            if (in.remaining() > 0) {
                this.last_dev = IProtoHelper.unMarshallShortString(in);
            }
            if (in.remaining() > 0) {
                this.last_passwd = IProtoHelper.unMarshallShortString(in);
            }
            // status is a single byte, so one remaining byte is enough to read it.
            if (in.remaining() > 0) {
                this.status = in.get();
            }
        } catch (BufferUnderflowException ex) {
            throw new InvalidProtocolData(ex);
        }
    }

    public String toString() {
        // uid is widened and masked so it prints unsigned, e.g. -1 prints as 4294967295. The
        // cookie prints as the array's identity string, not as its bytes.
        return (((((((("PCS_LoginLbsRes resCode=" + this.resCode) + ", userId=" + this.userId) + ", uid=" + (0xffffffffL & this.uid)) + ", cookie=" + this.cookie) + ", timestamp=" + this.timestamp) + ", appId=" + this.appId) + ", clientIp=" + this.clientIp) + ",lastDev:" + this.last_dev) + ",status:" + this.status;
    }
}
