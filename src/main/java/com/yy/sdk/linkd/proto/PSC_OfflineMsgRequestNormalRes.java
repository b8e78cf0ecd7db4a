package com.yy.sdk.linkd.proto;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

/**
 * Reply to PCS_OfflineMsgRequestNormal, uri 1716. Wire (decided here):
 * map<i32, OfflineMsgRecList>; the key (the sender uid, say) is not used by the client.
 */
public class PSC_OfflineMsgRequestNormalRes implements Marshallable {
    /**
     * LinkedHashMap keeps entries in insertion order, so the lists come out in the order they were
     * read.
     */
    public LinkedHashMap<Integer, OfflineMsgRecList> m_MsgListMap = new LinkedHashMap<Integer, OfflineMsgRecList>();

    public int size() {
        return IProtoHelper.calcMarshallSize(m_MsgListMap);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        return IProtoHelper.marshall(out, m_MsgListMap, OfflineMsgRecList.class);
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // Integer.class reads each key as an i32, matching the map<i32, ...> layout.
        IProtoHelper.unMarshall(in, m_MsgListMap, Integer.class, OfflineMsgRecList.class);
    }
}
