package com.yy.sdk.linkd.proto;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * First linkd login step, uri 512279. Wire (decided here, in LinkdConn's order of assignment):
 * i32 uid, bytes16 cookie, str secret, str userName, str deviceId, i32 userFlag, i32 status,
 * str passwordMd5, i32 sdkVersion, i32 pbVersion. status is 7 in the foreground, 0 in the background.
 */
public class PCS_PrepareLoginLinkd implements Marshallable {
    public int uid;
    public byte[] cookie;
    public String secret;
    public String userName;
    public String deviceId;
    public int userFlag;
    public int status;
    public String passwordMd5;
    public int sdkVersion;
    public int pbVersion;

    public int size() {
        // uid, userFlag, status, sdkVersion and pbVersion are 5 ints.
        return 20 + IProtoHelper.calcMarshallSize(cookie) + IProtoHelper.calcMarshallSize(secret)
                + IProtoHelper.calcMarshallSize(userName) + IProtoHelper.calcMarshallSize(deviceId)
                + IProtoHelper.calcMarshallSize(passwordMd5);
    }

    /**
     * Ints and strings interleave, so this order must match unmarshall and the class comment field
     * for field; size() cannot catch a swap.
     */
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(uid);
        IProtoHelper.marshall(out, cookie);
        IProtoHelper.marshall(out, secret);
        IProtoHelper.marshall(out, userName);
        IProtoHelper.marshall(out, deviceId);
        out.putInt(userFlag);
        out.putInt(status);
        IProtoHelper.marshall(out, passwordMd5);
        out.putInt(sdkVersion);
        out.putInt(pbVersion);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            uid = in.getInt();
            cookie = IProtoHelper.unMarshallByteArray(in);
            // Strings are short-prefixed, so each one must fit a 16-bit length.
            secret = IProtoHelper.unMarshallShortString(in);
            userName = IProtoHelper.unMarshallShortString(in);
            deviceId = IProtoHelper.unMarshallShortString(in);
            userFlag = in.getInt();
            status = in.getInt();
            passwordMd5 = IProtoHelper.unMarshallShortString(in);
            sdkVersion = in.getInt();
            pbVersion = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public String toString() {
        // secret, cookie and password are left out of the log line.
        return "PCS_PrepareLoginLinkd uid=" + (uid & 0xFFFFFFFFL) + ", userName=" + userName + ", deviceId="
                + deviceId + ", userFlag=" + userFlag + ", status=" + status + ", sdkVersion=" + sdkVersion
                + ", pbVersion=" + pbVersion;
    }
}
