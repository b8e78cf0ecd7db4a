/*
 * Round-trips a PSC_OfflineMsgRequestNormalRes holding one record for uid 1002 through
 * protoToByteBuffer and unmarshall, then compares each field.
 */
package com.yy.sdk.linkd.proto;

import static org.junit.Assert.assertEquals;

import com.yy.sdk.proto.IProtoHelper;

import org.junit.Test;

import java.nio.ByteBuffer;

/** An offline reply that holds records: the logins of the other tests only get empty ones. */
public class LinkdMessageTest {
    @Test
    public void offlineReplyComesBackRecordForRecord() throws Exception {
        OfflineMsgRec rec = new OfflineMsgRec();
        rec.uid = 1002;
        rec.m_uSeqId = 5;
        rec.m_uSendTime = 1400000000;
        rec.m_uTextType = 4;
        rec.m_uOUri = 784925;
        rec.text = "body".getBytes();
        PSC_OfflineMsgRequestNormalRes res = new PSC_OfflineMsgRequestNormalRes();
        res.m_MsgListMap.put(1002, new OfflineMsgRecList());
        res.m_MsgListMap.get(1002).m_MsgList.add(rec);

        ByteBuffer buf = IProtoHelper.protoToByteBuffer(1716, res);
        // The header written with uri 1716 is skipped so unmarshall starts at the body.
        IProtoHelper.skipHeader(buf);
        PSC_OfflineMsgRequestNormalRes back = new PSC_OfflineMsgRequestNormalRes();
        back.unmarshall(buf);
        // Nothing left over: unmarshall read exactly the bytes that marshalling wrote.
        assertEquals(0, buf.remaining());
        // The record is found under the same uid key it was put under.
        OfflineMsgRec got = back.m_MsgListMap.get(1002).m_MsgList.get(0);
        assertEquals(1002, got.uid);
        assertEquals(5, got.m_uSeqId);
        assertEquals(1400000000, got.m_uSendTime);
        assertEquals(4, got.m_uTextType);
        assertEquals(784925, got.m_uOUri);
        assertEquals("body", new String(got.text));
    }
}
