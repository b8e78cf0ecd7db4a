package com.yy.sdk.linkd.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yy.sdk.proto.IProtoHelper;

import org.junit.Test;

import java.nio.ByteBuffer;

public class LinkdMessageTest {
    private static ByteBuffer bodyOf(int uri, com.yy.sdk.proto.Marshallable m) {
        ByteBuffer buf = IProtoHelper.protoToByteBuffer(uri, m);
        assertEquals(buf.limit(), IProtoHelper.peekLength(buf));
        assertEquals(uri, IProtoHelper.peekUri(buf));
        IProtoHelper.skipHeader(buf);
        return buf;
    }

    @Test
    public void prepareLoginComesBackFieldForField() throws Exception {
        PCS_PrepareLoginLinkd msg = new PCS_PrepareLoginLinkd();
        msg.uid = 1001;
        msg.cookie = new byte[] {1, 2, 3};
        msg.userName = "8613800000000";
        msg.deviceId = "dev";
        msg.status = 7;
        msg.passwordMd5 = "0123456789abcdef0123456789abcdef";
        msg.sdkVersion = 16910080;
        ByteBuffer buf = bodyOf(512279, msg);
        PCS_PrepareLoginLinkd back = new PCS_PrepareLoginLinkd();
        back.unmarshall(buf);
        assertEquals(0, buf.remaining());
        assertEquals(1001, back.uid);
        assertEquals(3, back.cookie.length);
        assertEquals("8613800000000", back.userName);
        assertEquals(7, back.status);
        assertEquals(msg.passwordMd5, back.passwordMd5);
        assertEquals(16910080, back.sdkVersion);
    }

    @Test
    public void offlineReplyComesBackRecordForRecord() throws Exception {
        OfflineMsgRec rec = new OfflineMsgRec();
        rec.uid = 1002;
        rec.m_uSeqId = 5;
        rec.m_uSendTime = 1400000000;
        rec.m_uTextType = 4;
        rec.m_uOUri = 784925;
        rec.text = "body".getBytes();
        OfflineMsgRecList list = new OfflineMsgRecList();
        list.m_MsgList.add(rec);
        PSC_OfflineMsgRequestNormalRes res = new PSC_OfflineMsgRequestNormalRes();
        res.m_MsgListMap.put(1002, list);
        res.m_MsgListMap.put(1003, new OfflineMsgRecList());

        ByteBuffer buf = bodyOf(1716, res);
        PSC_OfflineMsgRequestNormalRes back = new PSC_OfflineMsgRequestNormalRes();
        back.unmarshall(buf);
        assertEquals(0, buf.remaining());
        OfflineMsgRec got = back.m_MsgListMap.get(1002).m_MsgList.get(0);
        assertEquals(1002, got.uid);
        assertEquals(5, got.m_uSeqId);
        assertEquals(1400000000, got.m_uSendTime);
        assertEquals(4, got.m_uTextType);
        assertEquals(784925, got.m_uOUri);
        assertEquals("body", new String(got.text));
        assertTrue(back.m_MsgListMap.get(1003).m_MsgList.isEmpty());
    }
}
