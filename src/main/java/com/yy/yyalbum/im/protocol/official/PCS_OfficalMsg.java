/*
 * Decodes a pushed message of three ints, a byte-array payload and an optional trailing int
 * timestamp. It is receive-only: size and marshall throw UnsupportedOperationException. Any
 * underflow while reading becomes InvalidProtocolData.
 */
package com.yy.yyalbum.im.protocol.official;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PCS_OfficalMsg implements Marshallable {

    public final static int mUri = 0x7F61D;
    public int appId;
    public int msgId;
    public int officialUid;
    /**
     * Keeps its prior value, 0 for a new object, when the packet carries no timestamp.
     */
    public int msgTs;
    public byte[] msgData;
    
    public PCS_OfficalMsg()
    {
        
    }
    
    @Override
    public int size() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try
        {
            appId = in.getInt();
            msgId = in.getInt();
            officialUid = in.getInt();
            // Read through IProtoHelper. The payload comes before the optional tail, so the
            // remaining-bytes check below sees only what follows it.
            msgData = IProtoHelper.unMarshallByteArray(in);
            // the timestamp is optional at the end of the packet
            if (in.remaining() >= 4)
            {
                // With 1 to 3 bytes left the tail is skipped rather than underflowing; with 4 or
                // more, only the first 4 are read.
                msgTs = in.getInt();
            }
        }
        catch (BufferUnderflowException e)
        {
            throw new InvalidProtocolData(e);
        }
    }

    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("appId(" + (appId & 0xFFFFFFFFL) + ") ");
        sb.append("msgId(" + (msgId & 0xFFFFFFFFL) + ") ");
        sb.append("officialUid(" + (officialUid & 0xFFFFFFFFL) + ") ");
        sb.append("msgTs(" + (msgTs & 0xFFFFFFFFL) + ") ");
        sb.append("msgData(" + (msgData == null ? 0 : msgData.length) + ") ");
        sb.append("value(" + (msgData == null ? "null" : new String(msgData)) + ") ");
        return sb.toString();
    }

}
