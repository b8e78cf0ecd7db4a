/*
 * Carries one list of offline message records, an int count then each OfflineMsgRec, handing
 * sizing, writing and reading to IProtoHelper's container helpers; PSC_OfflineMsgRequestNormalRes
 * keeps these lists as its map values.
 */
package com.yy.sdk.linkd.proto;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Wire: list<OfflineMsgRec> (i32 count, then the records).
 */
public class OfflineMsgRecList implements Marshallable {
    public ArrayList<OfflineMsgRec> m_MsgList = new ArrayList<OfflineMsgRec>();

    public int size() {
        return IProtoHelper.calcMarshallSize(m_MsgList);
    }

    public ByteBuffer marshall(ByteBuffer out) {
        return IProtoHelper.marshall(out, m_MsgList, OfflineMsgRec.class);
    }

    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // Records are created through OfflineMsgRec's implicit public no-arg constructor, which
        // container reading requires.
        IProtoHelper.unMarshall(in, m_MsgList, OfflineMsgRec.class);
    }
}
