/*
 * Holds a user's login record and converts it to and from bytes. marshall and unmarshall visit the
 * same fields in the same order, so each can read what the other writes. size must give the exact
 * byte count that marshall writes, and toString hides the password.
 */
package com.yy.sdk.lbs.proto;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class PLoginInfo implements Marshallable {
    public int appId;
    public int clientIp;
    public byte[] cookie;
    public String last_dev;
    /**
     * The list starts empty rather than null, so size and marshall work on a fresh object.
     * unmarshall fills this list instead of assigning a new one.
     */
    public ArrayList<CImLinkdInfo> linkds = new ArrayList<>();
    public String password;
    public int reserver;
    public int timestamp;
    public int uid;

    public String toString() {
        // uid is shown unsigned, and the password appears only as *** or null, so its text never
        // reaches the string.
        return "[uid:" + (((long) this.uid) & 4294967295L) + ",appId:" + this.appId + ",last_dev:" + this.last_dev + "cookie:" + Arrays.toString(this.cookie) + ",passwd:" + (this.password == null ? null : "***") + "]";
    }

    public int size() {
        // The constant 20 covers the five int fields: uid, timestamp, appId, clientIp and
        // reserver.
        return (((IProtoHelper.calcMarshallSize(this.cookie) + 20) + IProtoHelper.calcMarshallSize(this.linkds)) + IProtoHelper.calcMarshallSize(this.last_dev)) + IProtoHelper.calcMarshallSize(this.password);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.uid);
        IProtoHelper.marshall(out, this.cookie);
        out.putInt(this.timestamp);
        out.putInt(this.appId);
        out.putInt(this.clientIp);
        IProtoHelper.marshall(out, this.linkds, CImLinkdInfo.class);
        IProtoHelper.marshall(out, this.last_dev);
        out.putInt(this.reserver);
        IProtoHelper.marshall(out, this.password);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.uid = in.getInt();
            this.cookie = IProtoHelper.unMarshallByteArray(in);
            this.timestamp = in.getInt();
            this.appId = in.getInt();
            this.clientIp = in.getInt();
            IProtoHelper.unMarshall(in, this.linkds, CImLinkdInfo.class);
            this.last_dev = IProtoHelper.unMarshallShortString(in);
            this.reserver = in.getInt();
            this.password = IProtoHelper.unMarshallShortString(in);
        } catch (BufferUnderflowException ex) {
            // Fields read before the underflow keep their new values, so the object is left partly
            // updated.
            throw new InvalidProtocolData(ex);
        }
    }
}
