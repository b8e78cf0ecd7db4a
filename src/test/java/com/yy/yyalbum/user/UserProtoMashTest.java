package com.yy.yyalbum.user;

import static org.junit.Assert.assertEquals;

import com.yy.yyalbum.proto.ProtoUris;
import com.yy.yyalbum.proto.YYMash;
import com.yy.yyalbum.proto.cmn.PFollowFanInfo;
import com.yy.yyalbum.proto.cmn.PMiniUserInfo;
import com.yy.yyalbum.user.proto.PGetFansReq;
import com.yy.yyalbum.user.proto.PGetFansResp;
import com.yy.yyalbum.user.proto.PGetRelationResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A user request as NetModel.reqlinkd mashes it, and responses as its handler reads them back.
 * The request's constructor takes the app id and seq from the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProtoMashTest {

    @Test
    public void requestTravelsInPrefixOrderAndItsResponseComesBackIntact() {
        PGetFansReq req = new PGetFansReq();
        req.f4key = "ann";
        req.f0uid = 7;
        req.f3limit = 50;
        req.f1owner_uid = 9;
        req.f2offset = 100;
        ByteBuffer buf = YYMash.mash(req, ProtoUris.kGetFansReq);
        assertEquals(buf.limit(), buf.getInt());
        assertEquals(786205, buf.getInt());
        assertEquals(200, buf.getShort());
        assertEquals(req.b0app_id, buf.getInt());
        assertEquals(req.b1seq, buf.getInt());
        assertEquals(7, buf.getInt());
        assertEquals(9, buf.getInt());
        assertEquals(100, buf.getInt());
        assertEquals(50, buf.getInt());
        assertEquals(3, buf.getShort());
        assertEquals(3, buf.remaining());

        PGetFansResp resp = new PGetFansResp();
        resp.b1seq = req.b1seq;
        resp.f0uid = 7;
        resp.f1owner_uid = 9;
        resp.f4key = "ann";
        resp.f5fans = new ArrayList<PFollowFanInfo>();
        PFollowFanInfo fan = new PFollowFanInfo();
        fan.f0uinfo = new PMiniUserInfo();
        fan.f0uinfo.f0uid = 11;
        fan.f0uinfo.name = "Ann";
        fan.f1timestamp = 1234567890123L;
        fan.f2relation = Relation.FANS;
        resp.f5fans.add(fan);
        resp.f6last_fetch_time = 99L;
        buf = YYMash.mash(resp, ProtoUris.kGetFansResp);
        assertEquals(ProtoUris.kGetFansReq + 256, buf.getInt(4));
        YYMash.skipHeader(buf);
        PGetFansResp back = YYMash.unmash(buf, PGetFansResp.class);
        assertEquals(0, buf.remaining());
        assertEquals(req.b1seq, back.b1seq);
        assertEquals(0, back.b2err);
        assertEquals(1, back.f5fans.size());
        assertEquals(11, back.f5fans.get(0).f0uinfo.f0uid);
        assertEquals("Ann", back.f5fans.get(0).f0uinfo.name);
        assertEquals(1234567890123L, back.f5fans.get(0).f1timestamp);
        assertEquals(Relation.FANS, back.f5fans.get(0).f2relation);
        assertEquals(99L, back.f6last_fetch_time);
    }

    @Test
    public void relationMapComesBackIntact() {
        PGetRelationResp resp = new PGetRelationResp();
        resp.f1uid_relation_map = new HashMap<Integer, Byte>();
        resp.f1uid_relation_map.put(5, Relation.MUTUAL);
        resp.f1uid_relation_map.put(6, Relation.NONE);
        ByteBuffer buf = YYMash.mash(resp, ProtoUris.kGetRelationResp);
        YYMash.skipHeader(buf);
        PGetRelationResp back = YYMash.unmash(buf, PGetRelationResp.class);
        assertEquals(resp.f1uid_relation_map, back.f1uid_relation_map);
    }
}
