package com.yy.sdk.lbs.proto;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PAppCheckVersion implements Marshallable {
    public static final int URI;
    int appid;
    public String channel;
    public String lang;
    short language;
    /**
     * Starts at 2 and has no setter, so it is sent as 2 unless changed from inside the package.
     */
    int osType = 2;
    public int uid;
    public int versionCode;
    public String versionName;

    static {
        URI = 259841;
    }

    public int size() {
        // The fixed part is 4 for osType, 2 for language, 4 for appid and 8 for uid plus
        // versionCode, which makes 18 bytes besides the three strings.
        return ((((((IProtoHelper.calcMarshallSize(this.lang) + 4) + IProtoHelper.calcMarshallSize(this.channel)) + 2) + 4) + 8) + IProtoHelper.calcMarshallSize(this.versionName));
    }

    public ByteBuffer marshall(ByteBuffer out) {
        IProtoHelper.marshall(out, this.lang);
        out.putInt(this.osType);
        IProtoHelper.marshall(out, this.channel);
        out.putShort(this.language);
        out.putInt(this.appid);
        out.putInt(this.uid);
        out.putInt(this.versionCode);
        IProtoHelper.marshall(out, this.versionName);
        return out;
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setAppid(int appid) {
        this.appid = appid;
    }

    public String toString() {
        return "PAppCheckVersion [lang=" + this.lang + ", osType=" + this.osType + ", channel=" + this.channel + ", language=" + this.language + ", appid=" + this.appid + "verCode:" + this.versionCode + ",verName:" + this.versionName + "]";
    }
}
