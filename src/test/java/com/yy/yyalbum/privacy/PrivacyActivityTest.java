/*
 * Covers the private album. privatePhoto logs in with one local photo and marks it private, then
 * waits until the local count and the server's copy agree. start() opens PrivacyActivity, which
 * shows a password check fragment first and the album fragment after the right password. The
 * helpers type the password through the editor's done action, collect visible photo cells,
 * long-press a cell to select it and confirm the latest alert. They idle the main looper between
 * steps so posted UI work has run. The cloud side is read from the StubServer and the device side
 * from PhotoModel.
 */
package com.yy.yyalbum.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestMedia;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.imagefilter.ImageFilterActivityTest;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.photolist.PhotoItemView;
import com.yy.yyalbum.proto.cmn.PPhotoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Jobs 75-76: the password-protected private album, un-privating and deleting its photos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivacyActivityTest {
    /**
     * MD5 of the photo made private, used by the later local checks.
     */
    private String mMd5;

    private static PhotoModel photos() {
        return YYAlbumApplication.instance().getModel(PhotoModel.class);
    }

    private static List<PPhotoInfo> cloud() {
        // Reads the server's photo list for the logged-in uid afresh on each call, so waits see
        // later changes.
        return TestSession.server().photos(TestSession.net().sdkUserData().uid);
    }

    /** Keeps the account's password in the user data, as the sign-up screen (BasicSetupActivity) does. */
    private static void passwordLogin(long phone) {
        // Stores the shared test password hash that the password check compares against; the tests
        // expect "secret" to match it.
        TestSession.net().sdkUserData().setPasswordMd5(TestSession.PASSWORD_MD5);
    }

    /** Logs in with one local photo and makes it private (uploaded, privacy bit set). */
    private void privatePhoto() throws Exception {
        TestMedia.install();
        String path = TestMedia.addPhoto("Camera", "green.jpg", Color.GREEN, System.currentTimeMillis() - 3600000L);
        passwordLogin(TestSession.registerAndLogin("private"));
        mMd5 = TestMedia.md5(path);
        // Private means uploaded with the privacy bit set, so the wait covers the local count, the
        // server's single photo and its mask.
        YYAlbumApplication.instance().getModel(PrivacyModel.class).setPhotoPrivacy(mMd5, true);
        assertTrue(TestSession.waitFor(() -> photos().getPrivacyPhotoCount() == 1
                && cloud().size() == 1 && PPhotoInfo.isPrivacy(cloud().get(0).fdmask)));
    }

    private static PrivacyActivity start() {
        Bundle b = new Bundle();
        // The login-from value 0 goes into a nested bundle stored under PRIVACY_BUNDLE_NAME.
        b.putInt(PrivacyActivity.PRIVACY_BUNDLE_LOGINFROM_KEY, 0);
        Intent it = new Intent(YYAlbumApplication.instance(), PrivacyActivity.class)
                .putExtra(PrivacyActivity.PRIVACY_BUNDLE_NAME, b);
        PrivacyActivity a = Robolectric.buildActivity(PrivacyActivity.class, it).setup().get();
        // Idling runs the work the activity posted during setup, so the fragment shown has settled
        // before the test looks at it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return a;
    }

    private static Fragment shown(PrivacyActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void typePassword(PrivacyActivity a, String pwd) {
        EditText input = (EditText) a.findViewById(R.id.privacypwdinputview);
        input.setText(pwd);
        // The editor's done action, not a button, submits the password.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The photo cells the album list shows. */
    private static List<PhotoItemView> cells(PrivacyActivity a) {
        List<PhotoItemView> l = ImageFilterActivityTest.find(a.getWindow().getDecorView(), PhotoItemView.class);
        // Only cells that are visible on screen are counted.
        l.removeIf(v -> v.getVisibility() != View.VISIBLE);
        return l;
    }

    /** Opens the album with the password and selects the private photo in it. */
    private PrivacyActivity openAndSelect() {
        PrivacyActivity a = start();
        typePassword(a, "secret");
        assertTrue(TestSession.waitFor(() -> cells(a).size() == 1));
        // A long press on the image selects the photo, after which the edit panel's buttons are
        // used.
        cells(a).get(0).findViewById(R.id.iv_image).performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return a;
    }

    private static void confirm() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        // The dialog must exist, or the action asked nothing; the positive button confirms it.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void passwordOpensAlbumAndIsSkippedWithinAMinute() throws Exception {
        privatePhoto();
        PrivacyActivity a = start();
        assertTrue(shown(a) instanceof PrivacyPwdCheckFragment);

        typePassword(a, "wrong");
        assertTrue(shown(a) instanceof PrivacyPwdCheckFragment);
        assertEquals(a.getString(R.string.password_error),
                ((TextView) a.findViewById(R.id.privacytiptextview)).getText().toString());

        typePassword(a, "secret");
        // The right password swaps in the album fragment.
        assertTrue(shown(a) instanceof PrivacyFragment);
        assertTrue(TestSession.waitFor(() -> cells(a).size() == 1));

        // leaving after a successful check lets the album open again without the password
        a.onBackPressed();
        // A new activity built straight away is well within the minute, so it opens directly on
        // the album.
        assertTrue(shown(start()) instanceof PrivacyFragment);
    }

    @Test
    public void unPrivateClearsThePrivacyBitHereAndInTheCloud() throws Exception {
        privatePhoto();
        PrivacyActivity a = openAndSelect();
        a.findViewById(R.id.editpanel_unprivacybtn).performClick();
        confirm();
        // The photo stays on the server with the bit cleared and stays in the local database,
        // leaving only the private count.
        assertTrue(TestSession.waitFor(() -> !PPhotoInfo.isPrivacy(cloud().get(0).fdmask)));
        assertEquals(0, photos().getPrivacyPhotoCount());
        assertNotNull(photos().getPhotoDB(mMd5));
    }

    @Test
    public void deleteRemovesThePrivatePhotoFromTheCloud() throws Exception {
        privatePhoto();
        PrivacyActivity a = openAndSelect();
        a.findViewById(R.id.editpanel_deletebtn).performClick();
        confirm();
        // Both sides are polled, since the removal runs after the confirm has returned.
        assertTrue(TestSession.waitFor(() -> cloud().isEmpty()));
        assertTrue(TestSession.waitFor(() -> photos().getPrivacyPhotoCount() == 0));
    }

    /**
     * For an account without private photos, the right password keeps the check fragment but hides
     * the input and shows the empty tip, whose link closes the album.
     */
    @Test
    public void emptyAlbumAfterPasswordPointsBackToOtherPhotos() throws Exception {
        passwordLogin(TestSession.registerAndLogin("noprivate"));
        PrivacyActivity a = start();
        typePassword(a, "secret");
        assertTrue(shown(a) instanceof PrivacyPwdCheckFragment);
        assertEquals(View.GONE, a.findViewById(R.id.privacypwdview).getVisibility());
        assertEquals(a.getString(R.string.empty_view_tip),
                ((TextView) a.findViewById(R.id.privacytiptextview)).getText().toString());
        a.findViewById(R.id.lookforunprivacytxt).performClick();
        assertTrue(a.isFinishing());
    }
}
