/*
 * Builds an outgoing sync request of appId, myUid, seqId, an integer-to-integer map and then a
 * short lang, which marshall writes in that order. It is send-only, so unmarshall throws
 * UnsupportedOperationException. size counts exactly those parts.
 */
package com.yy.yyalbum.im.protocol.official;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PCS_SyncOfficialMsg implements Marshallable {

    public static final int mUri = 0x7F71D;
    public int appId;
    
    public int myUid;
    public int seqId;
    /**
     * Created empty in the constructor, so marshall and toString can rely on it being non-null
     * unless it is replaced.
     */
    public Map<Integer, Integer> myMsgInfo;
    public short lang;
    
    public PCS_SyncOfficialMsg()
    {
        myMsgInfo = new HashMap<Integer, Integer>();
    }
    
    @Override
    public int size() {
        // 12 bytes for the three ints, the map's size from IProtoHelper, and 2 bytes for lang.
        return (3 * 4) 
                + IProtoHelper.calcMarshallSize(myMsgInfo)
                + 2;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(appId);
        out.putInt(myUid);
        out.putInt(seqId);
        IProtoHelper.marshall(out, myMsgInfo, Integer.class);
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
        sb.append("myUid(" + (myUid & 0xFFFFFFFFL) + ") ");
        sb.append("seqId(" + (seqId & 0xFFFFFFFFL) + ") ");
        sb.append("myMsgInfo(" + (myMsgInfo.size()) + ") ");
        Set<Integer> keyset = myMsgInfo.keySet();
        for(Integer key : keyset) {
            // Each key and value is masked so it prints as unsigned; for example, a key of -2
            // shows as 4294967294.
            sb.append("key(" + (key & 0xFFFFFFFFL) + ") " + "value(" + (myMsgInfo.get(key) & 0xFFFFFFFFL) + ")");
        }
        sb.append("lang(" + (int)lang + ") ");
        return sb.toString();
    }
}
