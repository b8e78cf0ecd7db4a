/*
 * Encodes a request asking the server to issue a PIN code for a phone number. It only works in the
 * sending direction: marshall writes the fields in a fixed wire order, size predicts that byte
 * count, and unmarshall throws. Callers may OR flag bits into uFlag before encoding.
 */
package com.yy.sdk.lbs.proto;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class PGetPINCode implements Marshallable {
    public static final short UFLAG_DEFAULT = 0;
    /**
     * As a short this is 0x8000, the top bit alone, so it never overlaps the low flag values 1 and
     * 2.
     */
    public static final short UFLAG_NOT_SEND_SMS = (short) -32768;
    public static final int URI = 256001;
    public static final short UFLAG_RESERVED_USER = 1;
    public static final short UFLAG_INVITED_USER = 2;
    public String appId;
    public String appSecret;
    public String inviteCode;
    public short lang;
    public byte[] macAddr;
    public int reqId;
    public long telNo;
    public short uFlag = UFLAG_DEFAULT;
    public byte[] verStr;

    public int size() {
        // The fixed part is 16 bytes: telNo takes 8, lang plus reqId take 6, and uFlag takes 2.
        // Keep this in step with marshall.
        return ((((((IProtoHelper.calcMarshallSize(this.verStr) + 8) + IProtoHelper.calcMarshallSize(this.macAddr)) + 6) + IProtoHelper.calcMarshallSize(this.appId)) + IProtoHelper.calcMarshallSize(this.appSecret)) + 2) + IProtoHelper.calcMarshallSize(this.inviteCode);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        out.putLong(this.telNo);
        IProtoHelper.marshall(out, this.verStr);
        IProtoHelper.marshall(out, this.macAddr);
        out.putShort(this.lang);
        out.putInt(this.reqId);
        IProtoHelper.marshall(out, this.appId);
        IProtoHelper.marshall(out, this.appSecret);
        out.putShort(this.uFlag);
        IProtoHelper.marshall(out, this.inviteCode);
        return out;
    }

    public void unmarshall(ByteBuffer in) {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        // Masking prints reqId as unsigned, so -1 prints as 4294967295.
        return "telNo=" + this.telNo + ", lang=" + this.lang + ", reqId=" + (((long) this.reqId) & 4294967295L);
    }
}
