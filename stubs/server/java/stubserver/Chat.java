// Stand-in for the app's servers: one-to-one chat and the official account. A chat message is
// answered to its sender with an ack (5920) and routed to the receiver's linkd connections, or
// kept as an offline message (text type 0) until the receiver fetches; the chat history also
// answers missed-message requests. The official account's messages are pushed to whoever is
// online and synced by the rest.
package stubserver;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.yyalbum.im.protocol.imchat.ImTextChatX;
import com.yy.yyalbum.im.protocol.imchat.PCS_MultiRouteChatMsg;
import com.yy.yyalbum.im.protocol.official.AppUserInfoMap;
import com.yy.yyalbum.im.protocol.official.PCS_AppGetUserInfoRes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Chat {
    private Chat() {
    }

    static String text(byte[] x) {
        ImTextChatX t = new ImTextChatX();
        try {
            t.unmarshall(ByteBuffer.wrap(x).order(ByteOrder.LITTLE_ENDIAN));
        } catch (Exception e) {
            return null;
        }
        return t.m_strMsg;
    }

    static byte[] body(String text) {
        ImTextChatX t = new ImTextChatX();
        t.m_strMsg = text;
        ByteBuffer b = ByteBuffer.allocate(t.size()).order(ByteOrder.LITTLE_ENDIAN);
        t.marshall(b);
        return b.array();
    }

    static void install(final StubServer s) {
        s.on(3360, (c, in) -> {
            PCS_MultiRouteChatMsg m = new PCS_MultiRouteChatMsg();
            m.unmarshall(in);
            int to = m.uid;
            route(s, c.uid, m);
            // ack: appId, from, to, seq, newSeq, sendAck (0 sent), prevSeq
            ByteBuffer b = Wire.body();
            b.putInt(m.appId).putInt(c.uid).putInt(to).putInt(m.m_uSeqId).putInt(m.m_uSeqId).put((byte) 0).putInt(m.prevSeq);
            c.send(Wire.pkt(b, 5920));
        });
        // the receiver's ack: the sender already had the server's
        s.on(3616, (c, in) -> {
        });
        // missed messages: appId, toUid, fromUid, seq, startSeq, maxCount; the answer lists the
        // messages fromUid sent toUid after startSeq.
        s.on(6176, (c, in) -> {
            in.getInt();
            int to = in.getInt();
            int from = in.getInt();
            int seq = in.getInt();
            int start = in.getInt();
            int max = in.getShort();
            List<StubServer.Message> l = new ArrayList<>();
            for (StubServer.Message m : s.chats) {
                if (m.from == from && m.to == to && m.seq > start && l.size() < max) l.add(m);
            }
            ByteBuffer b = Wire.body();
            b.putInt(to).putInt(from).putInt(seq).putInt(l.size()).putInt(l.size());
            for (StubServer.Message m : l) {
                b.putInt(m.seq);
                IProtoHelper.marshall(b, m.body);
                b.putInt(m.time);
            }
            c.send(Wire.pkt(b, 6432));
        });
        // official account info: appId, seqId, myUid, columns, lang
        s.on(522781, (c, in) -> {
            PCS_AppGetUserInfoRes r = new PCS_AppGetUserInfoRes();
            r.appId = in.getInt();
            r.seqId = in.getInt();
            r.myUid = in.getInt();
            StubServer.Account a = s.accounts.get(StubServer.OFFICIAL_UID);
            AppUserInfoMap info = new AppUserInfoMap();
            info.version = 1;
            info.infos.put("user_name", a.name);
            info.infos.put("nick_name", a.info.f2name);
            r.userInfos.put(a.uid, info);
            c.send(IProtoHelper.protoToByteBuffer(518941, r));
        });
        // sync: appId, myUid, seqId, map<officialUid, last msgId>, lang; the answer holds the newer
        // messages (officialUid, msgId, text), then their times, then lang.
        s.on(522013, (c, in) -> {
            int appId = in.getInt();
            int myUid = in.getInt();
            int seqId = in.getInt();
            Map<Integer, Integer> last = new HashMap<>();
            IProtoHelper.unMarshall(in, last, Integer.class, Integer.class);
            Integer after = last.get(StubServer.OFFICIAL_UID);
            List<StubServer.Message> l = new ArrayList<>();
            for (StubServer.Message m : s.official) {
                if (after != null && m.seq > after) l.add(m);
            }
            ByteBuffer b = Wire.body();
            b.putInt(appId).putInt(myUid).putInt(seqId).putInt(l.size());
            for (StubServer.Message m : l) {
                b.putInt(m.from).putInt(m.seq);
                IProtoHelper.marshall(b, m.body);
            }
            b.putInt(l.size());
            for (StubServer.Message m : l) b.putInt(m.time);
            b.putShort((short) 0);
            c.send(Wire.pkt(b, 522269));
        });
    }

    /** Keeps m (uid: its receiver) from uid from, and routes it to the receiver or keeps it offline. */
    static void route(StubServer s, int from, PCS_MultiRouteChatMsg m) {
        StubServer.Message msg = new StubServer.Message();
        msg.from = from;
        msg.to = m.uid;
        msg.seq = m.m_uSeqId;
        msg.time = (int) Social.now();
        msg.body = m.text;
        msg.text = text(m.text);
        s.chats.add(msg);
        m.uid = from;
        m.m_uSendTime = msg.time;
        if (!s.sendTo(msg.to, IProtoHelper.protoToByteBuffer(3360, m))) {
            s.keepOffline(msg.to, from, 0, 3360, m.text).m_uSeqId = m.m_uSeqId;
        }
    }

    /** A new message of the official account, pushed (521757) to every account online. */
    static void official(StubServer s, String text) {
        StubServer.Message m = new StubServer.Message();
        m.from = StubServer.OFFICIAL_UID;
        m.seq = s.official.size() + 1;
        m.time = (int) Social.now();
        m.text = text;
        m.body = body(text);
        s.official.add(m);
        // appId, msgId, officialUid, msgData, msgTs
        ByteBuffer b = Wire.body();
        b.putInt(1).putInt(m.seq).putInt(m.from);
        IProtoHelper.marshall(b, m.body);
        b.putInt(m.time);
        ByteBuffer pkt = Wire.pkt(b, 521757);
        for (int uid : s.online.keySet()) s.sendTo(uid, pkt);
    }
}
