/*
 * Runs one end-to-end test of album QR codes across two accounts. The owner creates an album of
 * type 2 and, in the create callback, adds one photo. The test then opens ShowQRCodeActivity for
 * that album and decodes the drawn bitmap back to text with QRCodeHelper, checking that the album
 * id is in it. It then logs out, registers a second account and feeds the same text to
 * SettingScanActivity.onQRCodeRead. The join is checked in three places: on the server, in the
 * local album database, and by the start of MainActivity. The decoded text is the only thing
 * carried across the account switch.
 */
package com.yy.yyalbum.setting.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.album.AlbumInfo;
import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.proto.cmn.PAlbumInfo;
import com.yy.yyalbum.proto.cmn.PPhotoData;
import com.yy.yyalbum.vl.VLResHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class AlbumQRCodeTest {
    /**
     * Jobs 39, 38 and 36: the owner's baby album (with a photo added) shows a QR code made with
     * zxing that names the album; another account that scans it joins the album, gets it with its
     * photo, and goes to the main screen.
     */
    @Test
    public void scannedAlbumCodeJoinsTheAlbum() {
        TestSession.registerAndLogin("owner");
        AlbumInfo baby = new AlbumInfo();
        // Type 2 is also the type the joiner's database is queried for at the end.
        baby.albumType = 2;
        baby.createrUid = TestSession.net().sdkUserData().uid;
        baby.name = "Little one";
        AtomicReference<AlbumInfo> created = new AtomicReference<>();
        AlbumModel albums = YYAlbumApplication.instance().getModel(AlbumModel.class);
        albums.createAlbum(baby, new AlbumModel.OnCreateAlbumListener() {
            public void onCreateSuc(AlbumInfo album) {
                PPhotoData photo = new PPhotoData();
                // A fixed 32-character md5 for the single photo; the joiner's photo count must
                // come to exactly 1.
                photo.f0photo_md5 = "0123456789abcdef0123456789abcdef";
                albums.addPhotoToAlbum(album.albumId, 2, Collections.singletonList(photo));
                // created is set after the add is requested, so the wait below ends once the album
                // exists, not when the photo upload is done.
                created.set(album);
            }

            // On failure created stays null, so the wait times out and the assertion fails.
            public void onCreateFail(int reason) {
            }
        });
        assertTrue(TestSession.waitFor(() -> created.get() != null));


        ShowQRCodeActivity show = Robolectric.buildActivity(ShowQRCodeActivity.class, new Intent()
                .putExtra(ShowQRCodeActivity.INTENT_KEY_QR_TYPE, ShowQRCodeActivity.QR_TYPE_ALBUM)
                .putExtra(ShowQRCodeActivity.INTENT_KEY_ALBUM, created.get())).setup().get();
        ImageButton code = show.findViewById(R.id.ibt_show_qrcode);
        // The code bitmap is produced after setup, so this waits until the image holds a
        // BitmapDrawable.
        assertTrue(TestSession.waitFor(() -> code.getDrawable() instanceof BitmapDrawable));
        Bitmap bmp = ((BitmapDrawable) code.getDrawable()).getBitmap();
        String text = QRCodeHelper.decodeQRImage(bmp);
        assertNotNull(text);
        // decode() turns the text into a keyed map whose album-id entry must equal the created
        // album's id.
        assertEquals(created.get().albumId, QRCodeHelper.decode(text).get(QRCodeHelper.KEY_ALBUM_ID));

        AtomicBoolean out = new AtomicBoolean();
        // The owner's pending requests must settle before logout, so the photo added in the
        // callback still belongs to the owner's album.
        assertTrue(TestSession.waitSettled());
        TestSession.net().logout(new VLResHandler(0) {
            protected void handler(boolean ok) {
                out.set(true);
            }
        });
        // The wait's result isn't asserted; the new login that follows is what the test depends
        // on.
        TestSession.waitFor(out::get);
        TestSession.registerAndLogin("joiner");
        int joiner = TestSession.net().sdkUserData().uid;
        SettingScanActivity scan = Robolectric.buildActivity(SettingScanActivity.class).setup().get();
        // The scan screen gets the owner's decoded text exactly as the camera view would hand it
        // over.
        scan.onQRCodeRead(text, null);
        TestSession.waitFor(() -> scan.isFinishing());
        // If the screen didn't finish, the failure message shows the latest toast and the login
        // state.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " " + TestSession.net().loginST(), scan.isFinishing());
        // The server must list exactly one album for the joiner, with the joiner among its
        // members.
        List<PAlbumInfo> joined = TestSession.server().albums(joiner);
        assertEquals(1, joined.size());
        assertTrue(joined.get(0).f8members.contains(joiner));
        // Local sync happens after the join, so this polls until the album of type 2 and its one
        // photo are both in the database.
        assertTrue(TestSession.waitFor(() -> albums.getAlbumsByTypeDB(2).size() == 1
                && albums.getPhotoCountDB(created.get().albumId) == 1));
        assertEquals(MainActivity.class.getName(), TestSession.nextStarted().getComponent().getClassName());
    }
}
