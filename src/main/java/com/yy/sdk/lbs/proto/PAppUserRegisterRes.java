package com.yy.sdk.lbs.proto;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class PAppUserRegisterRes implements Marshallable {
    public static final int URI;
    public int appId;
    public int clientIp;
    public byte[] cookie;
    public String deviceId;
    public ArrayList<CImLinkdInfo> linkds = new ArrayList();
    public String last_dev;
    public int resCode;
    public int reserver;
    public int seqId;
    public long telNo;
    public int timestamp;
    public int uid;

    static {
        URI = 771329;
    }

    public int size() {
        // 36 = 4 bytes each for resCode, seqId, uid, timestamp, appId, clientIp and reserver (28),
        // plus 8 for telNo.
        return ((((IProtoHelper.calcMarshallSize(this.deviceId) + 36) + IProtoHelper.calcMarshallSize(this.cookie)) + IProtoHelper.calcMarshallSize(this.linkds)) + IProtoHelper.calcMarshallSize(this.last_dev));
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.resCode);
        IProtoHelper.marshall(out, this.deviceId);
        out.putInt(this.seqId);
        out.putLong(this.telNo);
        out.putInt(this.uid);
        IProtoHelper.marshall(out, this.cookie);
        out.putInt(this.timestamp);
        out.putInt(this.appId);
        out.putInt(this.clientIp);
        IProtoHelper.marshall(out, this.linkds, CImLinkdInfo.class);
        IProtoHelper.marshall(out, this.last_dev);
        out.putInt(this.reserver);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            this.resCode = in.getInt();
            this.deviceId = IProtoHelper.unMarshallShortString(in);
            this.seqId = in.getInt();
            this.telNo = in.getLong();
            this.uid = in.getInt();
            this.cookie = IProtoHelper.unMarshallByteArray(in);
            this.timestamp = in.getInt();
            this.appId = in.getInt();
            this.clientIp = in.getInt();
            // Entries are read into the existing linkds list as CImLinkdInfo objects, each in the
            // IP, group id, ports layout.
            IProtoHelper.unMarshall(in, this.linkds, CImLinkdInfo.class);
            this.last_dev = IProtoHelper.unMarshallShortString(in);
            this.reserver = in.getInt();
        } catch (BufferUnderflowException ex) {
            throw new InvalidProtocolData(ex);
        }
    }
}
