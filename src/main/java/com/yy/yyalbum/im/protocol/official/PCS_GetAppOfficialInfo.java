/*
 * Builds an outgoing request of three ints, a string list and a short lang, which marshall writes
 * in that order. It is send-only: unmarshall throws UnsupportedOperationException. size must agree
 * with marshall byte for byte.
 */
package com.yy.yyalbum.im.protocol.official;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class PCS_GetAppOfficialInfo implements Marshallable {

    public static final int mUri = 0x7FA1D;
    public int appId; 
    
    public int seqId;
    public int myUid;
    
    public ArrayList<String> userInfoColumns;
    
    public short lang;
    
    
    public PCS_GetAppOfficialInfo()
    {
        userInfoColumns = new ArrayList<String>();
    }
    
    @Override
    public int size() {
        // 12 bytes for appId, seqId and myUid, the list as IProtoHelper sizes it, and 2 bytes for
        // the short lang.
        return 3 * 4 //appId, seqId, myUid
                + IProtoHelper.calcMarshallSize(userInfoColumns) //userInfoColumns
                + 2; // lang
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(appId);
        out.putInt(seqId);
        out.putInt(myUid);
        IProtoHelper.marshall(out, userInfoColumns, String.class);
        out.putShort(lang);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        throw new UnsupportedOperationException();
    }

    
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("appId(" + (appId & 0xFFFFFFFFL) + ") ");
        sb.append("seqId(" + (seqId & 0xFFFFFFFFL) + ") ");
        sb.append("myUid(" + (myUid & 0xFFFFFFFFL) + ") ");
        sb.append("lang(" + (lang & 0xFFFFFFFFL) + ") ");
        // Logs only the number of list entries, not their text; a null list counts as 0.
        sb.append("otherAttr(" + (userInfoColumns == null ? 0 : userInfoColumns.size()) + ") ");
        return sb.toString();
    }

}
