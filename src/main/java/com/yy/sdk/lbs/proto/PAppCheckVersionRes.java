package com.yy.sdk.lbs.proto;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PAppCheckVersionRes implements Marshallable {
    public static final int URI;
    public String jsonData;
    public String lang;
    public int minimum;
    int reserved;
    public String url;
    public int versionCode;

    static {
        URI = 260097;
    }

    public int size() {
        return ((((IProtoHelper.calcMarshallSize(this.url) + 8) + IProtoHelper.calcMarshallSize(this.lang)) + IProtoHelper.calcMarshallSize(this.jsonData)) + 4);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        return null;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // These reads are not wrapped, so a short reply raises BufferUnderflowException straight
        // to the caller instead of InvalidProtocolData.
        this.versionCode = in.getInt();
        this.minimum = in.getInt();
        this.url = IProtoHelper.unMarshallShortString(in);
        this.lang = IProtoHelper.unMarshallShortString(in);
        this.jsonData = IProtoHelper.unMarshallShortString(in);
        this.reserved = in.getInt();
    }

    public String toString() {
        return "PAppCheckVersionRes [versionCode=" + this.versionCode + ", minimum=" + this.minimum + ", url=" + this.url + ", jsonData=" + this.jsonData + ", reserved=" + this.reserved + "]";
    }
}
