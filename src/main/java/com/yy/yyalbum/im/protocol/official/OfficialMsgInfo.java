/*
 * Decodes one message entry from a byte buffer: two ints, then a byte array read through
 * IProtoHelper. It is receive-only, so size and marshall throw UnsupportedOperationException;
 * PCS_SyncOfficialMsgRes reads a list of these.
 */
package com.yy.yyalbum.im.protocol.official;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class OfficialMsgInfo implements Marshallable {
    
    public int officialUid;
    public int msgId;
    public byte[] text;
    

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
            officialUid = in.getInt();
            msgId = in.getInt();
            text = IProtoHelper.unMarshallByteArray(in);
        }
        catch (BufferUnderflowException e)
        {
            throw new InvalidProtocolData(e);
        }
    }

    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xFFFFFFFFL prints the int as unsigned, so -1 appears as 4294967295.
        sb.append("officialUid(" + (officialUid & 0xFFFFFFFFL) + ") ");
        sb.append("msgId(" + (msgId & 0xFFFFFFFFL) + ") ");
        sb.append("text(" + (text == null ? 0 : text.length) + ") ");
        // Decodes the bytes with the platform default charset; a null array prints as null.
        sb.append("text(" + (text == null ? "null": new String(text)) + ") ");
        return sb.toString();
    }

}
