/*
 * Decodes the sync reply: appId, myUid, seqId and a list of OfficialMsgInfo entries, then
 * optionally an integer list and a short lang. It is receive-only, so size and marshall throw
 * UnsupportedOperationException. The two optional fields are read in that order, each only if
 * bytes remain, and any underflow becomes InvalidProtocolData.
 */
package com.yy.yyalbum.im.protocol.official;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PCS_SyncOfficialMsgRes implements Marshallable {
    
    public final static int mUri = 0x7F81D;
    public int appId;
    public int myUid;
    public int seqId;
    public List<OfficialMsgInfo> msgDataMap;
    public short lang;
    /**
     * Stays empty when the packet ends right after the message list.
     */
    public List<Integer> msgTsRemarks;
    
    public PCS_SyncOfficialMsgRes()
    {
        msgDataMap = new ArrayList<OfficialMsgInfo>();
        msgTsRemarks = new ArrayList<Integer>();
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
            myUid = in.getInt();
            seqId = in.getInt();
            IProtoHelper.unMarshall(in, msgDataMap, OfficialMsgInfo.class);
            // trailing fields are optional
            if(in.remaining() > 0)
            {
                IProtoHelper.unMarshall(in, msgTsRemarks, Integer.class);
            }
            if(in.remaining() > 0)
            {
                // Reached only after the integer list has been read. If just one byte is left,
                // getShort underflows and the whole read fails as InvalidProtocolData.
                lang = in.getShort();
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
        sb.append("myUid(" + (myUid & 0xFFFFFFFFL) + ") ");
        sb.append("seqId(" + (seqId & 0xFFFFFFFFL) + ") ");
        sb.append("msgDataMap(" + (msgDataMap == null ? 0 : msgDataMap.size()) + ") ");
        // Omits msgTsRemarks and shows only the number of messages.
        sb.append("lang(" + (lang) + ") ");
        return sb.toString();
    }

}
