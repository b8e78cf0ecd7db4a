/*
 * Tests the user's own QR code. ShowQRCodeActivity is opened with raw extras "qr_type" 0 and
 * "uid", the drawn bitmap is scaled up 4x onto a white border, and the result is decoded, which
 * must give text starting with QRCodeHelper.URL_TEMP. That text is fed to SettingScanActivity,
 * which must open UserProfileActivity for the same uid and finish. Other text must go to
 * QRCodeScanResultActivity, with the text passed unchanged.
 */
package com.yy.yyalbum.setting.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.uinfo.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 85 and 84: my QR code is shown; scanning it (or plain text) leads to the right screen. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {
    @Test
    public void myCodeShowsAndScansBackToMyProfile() {
        TestSession.registerAndLogin("qr");
        int uid = TestSession.net().sdkUserData().uid;
        Intent show = new Intent(YYAlbumApplication.instance(), ShowQRCodeActivity.class).putExtra("qr_type", 0).putExtra("uid", uid);
        ShowQRCodeActivity s = Robolectric.buildActivity(ShowQRCodeActivity.class, show).setup().get();
        ImageView code = s.findViewById(R.id.ibt_show_qrcode);
        assertTrue(TestSession.waitFor(() -> code.getDrawable() instanceof BitmapDrawable));
        Bitmap bmp = ((BitmapDrawable) code.getDrawable()).getBitmap();
        // as a camera sees it: shown 60 dp wide on a dense screen, on white
        int w = bmp.getWidth(), h = bmp.getHeight(), k = 4, pad = 16;
        // The canvas is the scaled code plus a 16 px border on each side. A 60×60 code gives 60*4
        // + 32 = 272 px square.
        Bitmap seen = Bitmap.createBitmap(w * k + 2 * pad, h * k + 2 * pad, Bitmap.Config.ARGB_8888);
        seen.eraseColor(Color.WHITE);
        for (int y = 0; y < h * k; y++) {
            // Each source pixel fills a 4×4 block, since x / k and y / k map every target pixel
            // back to its source.
            for (int x = 0; x < w * k; x++) seen.setPixel(x + pad, y + pad, bmp.getPixel(x / k, y / k));
        }
        String text = QRCodeHelper.decodeQRImage(seen);
        // The decoded text is the failure message, so a mismatch shows what was read.
        assertTrue(text, text.startsWith(QRCodeHelper.URL_TEMP));

        // the camera view hands what it reads to the screen
        SettingScanActivity scan = Robolectric.buildActivity(SettingScanActivity.class).setup().get();
        scan.onQRCodeRead(text, null);
        Intent next = TestSession.nextStarted();
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uid, next.getIntExtra(UserProfileActivity.KEY_OWNER_UID, 0));
        assertTrue(scan.isFinishing());

        // A fresh screen is built because the first one has already finished.
        SettingScanActivity other = Robolectric.buildActivity(SettingScanActivity.class).setup().get();
        other.onQRCodeRead("just some text", null);
        next = TestSession.nextStarted();
        assertEquals(QRCodeScanResultActivity.class.getName(), next.getComponent().getClassName());
        // Text that isn't a profile code is passed on under "scanContent" unchanged.
        assertEquals("just some text", next.getStringExtra("scanContent"));
    }
}
