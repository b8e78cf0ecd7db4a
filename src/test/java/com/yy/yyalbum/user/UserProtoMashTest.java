/*
 * Builds one PGetFansReq, mashes it and reads the buffer back field by field to pin the wire
 * layout.
 */
package com.yy.yyalbum.user;

import static org.junit.Assert.assertEquals;

import com.yy.yyalbum.proto.ProtoUris;
import com.yy.yyalbum.proto.YYMash;
import com.yy.yyalbum.user.proto.PGetFansReq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/**
 * A user request as NetModel.reqlinkd mashes it. The request's constructor takes the app id and
 * seq from the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProtoMashTest {

    @Test
    public void requestTravelsInPrefixOrder() {
        PGetFansReq req = new PGetFansReq();
        // Fields are set out of order on purpose; the layout follows the number after f, not the
        // order of assignment.
        req.f4key = "ann";
        req.f0uid = 7;
        req.f3limit = 50;
        req.f1owner_uid = 9;
        req.f2offset = 100;
        ByteBuffer buf = YYMash.mash(req, ProtoUris.kGetFansReq);
        // The first int is the whole packet's length, so it equals the buffer limit.
        assertEquals(buf.limit(), buf.getInt());
        assertEquals(786205, buf.getInt());
        assertEquals(200, buf.getShort());
        assertEquals(req.b0app_id, buf.getInt());
        assertEquals(req.b1seq, buf.getInt());
        assertEquals(7, buf.getInt());
        assertEquals(9, buf.getInt());
        assertEquals(100, buf.getInt());
        assertEquals(50, buf.getInt());
        // A string goes as a short length followed by its bytes: "ann" gives 3 and leaves exactly
        // 3 bytes.
        assertEquals(3, buf.getShort());
        assertEquals(3, buf.remaining());
    }
}
