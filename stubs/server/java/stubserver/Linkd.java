// Stand-in for the app's servers: the linkd part (prepare-login and login with the LBS cookie, a
// new login kicking the account's older connection, ping echo, kick, offline message fetch and
// ack, push token).
package stubserver;

import com.yy.sdk.linkd.proto.OfflineMsgRec;
import com.yy.sdk.linkd.proto.OfflineMsgRecList;
import com.yy.sdk.linkd.proto.PCS_GlobalKick;
import com.yy.sdk.linkd.proto.PCS_LoginLinkdRes;
import com.yy.sdk.linkd.proto.PCS_PrepareLoginLinkd;
import com.yy.sdk.linkd.proto.PCS_PrepareLoginLinkdRes;
import com.yy.sdk.linkd.proto.PSC_OfflineMsgRequestNormalRes;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.LoginResCode;
import com.yy.sdk.push.proto.PCS_UpdateDeviceTokenReq;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Linkd {
    private Linkd() {
    }

    static void install(final StubServer s) {
        s.on(512279, (c, in) -> {
            PCS_PrepareLoginLinkd q = new PCS_PrepareLoginLinkd();
            q.unmarshall(in);
            StubServer.Account a = s.accounts.get(q.uid);
            PCS_PrepareLoginLinkdRes r = new PCS_PrepareLoginLinkdRes();
            r.res = a != null && Arrays.equals(a.cookie, q.cookie) ? LoginResCode.SUCCESS : LoginResCode.INVALID_COOKIE;
            c.preparedUid = r.res == LoginResCode.SUCCESS ? q.uid : 0;
            c.send(IProtoHelper.protoToByteBuffer(512535, r));
        });
        s.on(512791, (c, in) -> {
            PCS_LoginLinkdRes r = new PCS_LoginLinkdRes();
            r.res = c.preparedUid != 0 ? LoginResCode.SUCCESS : LoginResCode.INVALID_COOKIE;
            if (c.preparedUid != 0 && c.uid == 0) {
                c.uid = c.preparedUid;
                // a new login of the account kicks its older connection off
                kick(s, c.uid, false);
                List<Conn> cs = s.online.get(c.uid);
                if (cs == null) s.online.put(c.uid, cs = new ArrayList<>());
                cs.clear();
                cs.add(c);
            }
            c.send(IProtoHelper.protoToByteBuffer(513047, r));
        });
        // ping: echoed as it came
        s.on(791, (c, in) -> c.send(in.rewind()));
        s.on(1460, (c, in) -> {
            PSC_OfflineMsgRequestNormalRes r = new PSC_OfflineMsgRequestNormalRes();
            List<OfflineMsgRec> l = s.offline.get(c.uid);
            c.offlineSent = l == null ? 0 : l.size();
            if (c.offlineSent > 0) {
                OfflineMsgRecList rl = new OfflineMsgRecList();
                rl.m_MsgList.addAll(l);
                r.m_MsgListMap.put(c.uid, rl);
            }
            c.send(IProtoHelper.protoToByteBuffer(1716, r));
        });
        s.on(1972, (c, in) -> {
            List<OfflineMsgRec> l = s.offline.get(c.uid);
            if (l != null) l.subList(0, Math.min(c.offlineSent, l.size())).clear();
            c.offlineSent = 0;
        });
        // push token (uid, token, type, appId), answered with uid and opRes 0; 138269 drops it
        s.on(134429, (c, in) -> {
            PCS_UpdateDeviceTokenReq q = new PCS_UpdateDeviceTokenReq();
            q.unmarshall(in);
            s.deviceTokens.put(c.uid, new String(q.token));
            c.send(Wire.pkt(Wire.body().putInt(c.uid).put((byte) 0), 134685));
        });
        s.on(138269, (c, in) -> s.deviceTokens.remove(c.uid));
    }

    static void kick(StubServer s, int uid, boolean cookieExpired) {
        PCS_GlobalKick k = new PCS_GlobalKick();
        k.kickCause = cookieExpired ? PCS_GlobalKick.KICK_CAUSE_COOKIE_EXPIRE : 1;
        if (cookieExpired && s.accounts.containsKey(uid)) {
            s.accounts.get(uid).cookie = Lbs.cookie();
        }
        s.sendTo(uid, IProtoHelper.protoToByteBuffer(34839, k));
    }
}
