/*
 * Round-trips protocol responses through YYMash. mash writes a header and then the fields,
 * skipHeader moves past the header, and unmash reads the fields back into a new object. The tests
 * check the two header ints, field values including a long wider than 32 bits and an int list,
 * that no bytes are left over, and that an empty string inside a list survives.
 */
package com.yy.yyalbum.proto;

import static org.junit.Assert.assertEquals;

import com.yy.yyalbum.album.proto.PCreateAlbumResp;
import com.yy.yyalbum.album.proto.PRemovePhotoFromAlbumResp;
import com.yy.yyalbum.proto.cmn.PAlbumInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A plain Application replaces the app's own one, so its startup stays out of these encoding-only
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class YYMashTest {

    @Test
    public void responseComesBackFieldForFieldAfterTheHeader() {
        PCreateAlbumResp resp = new PCreateAlbumResp();
        resp.b1seq = 7;
        resp.b3err_msg = "";
        resp.f0uid = 1001;
        resp.f1album = new PAlbumInfo();
        // 1L << 40 (1099511627776) needs more than 32 bits, so reading it back checks that all 64
        // are kept.
        resp.f1album.f0album_id = 1L << 40;
        resp.f1album.f6name = "Trip";
        resp.f1album.f7cover_md5 = "";
        resp.f1album.fcreserved = "";
        resp.f1album.f8members = new ArrayList<Integer>(Arrays.asList(1001, 1002));

        ByteBuffer buf = YYMash.mash(resp, 0x1234);
        // The first int is the total length and equals the buffer's limit; the second is the value
        // passed to mash.
        assertEquals(buf.limit(), buf.getInt(0));
        assertEquals(0x1234, buf.getInt(4));

        // unmash expects the position just after the header, so skipHeader must run first.
        YYMash.skipHeader(buf);
        PCreateAlbumResp back = YYMash.unmash(buf, PCreateAlbumResp.class);
        assertEquals(7, back.b1seq);
        assertEquals(1001, back.f0uid);
        assertEquals(1L << 40, back.f1album.f0album_id);
        assertEquals("Trip", back.f1album.f6name);
        assertEquals(Arrays.asList(1001, 1002), back.f1album.f8members);
        // Nothing remaining shows that unmash read exactly what mash wrote.
        assertEquals(0, buf.remaining());
    }

    @Test
    public void anEmptyStringInAListComesBack() {
        PRemovePhotoFromAlbumResp resp = new PRemovePhotoFromAlbumResp();
        resp.b3err_msg = "";
        // An empty string at the end of the list checks that it is neither dropped nor lost at the
        // list's end.
        resp.f3photos = new ArrayList<String>(Arrays.asList("md5a", ""));

        ByteBuffer buf = YYMash.mash(resp, 0x1234);
        YYMash.skipHeader(buf);
        PRemovePhotoFromAlbumResp back = YYMash.unmash(buf, PRemovePhotoFromAlbumResp.class);
        assertEquals(Arrays.asList("md5a", ""), back.f3photos);
    }
}
