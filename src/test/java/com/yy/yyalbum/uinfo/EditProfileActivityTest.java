/*
 * Checks that EditProfileActivity refuses bad field values with a toast and saves good ones. The
 * test first fetches the user's own info so the form opens filled with the server's name.
 * confirmWith then types a name, intro and mail, presses confirm and returns the toast that press
 * showed. Five refusals must leave the activity open and the server record unchanged. One valid
 * save must close the activity with RESULT_OK and update both the server record and the local
 * model.
 */
package com.yy.yyalbum.uinfo;

import static com.yy.yyalbum.TestSession.server;
import static com.yy.yyalbum.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.proto.cmn.PUserInfo;
import com.yy.yyalbum.square.SquareUsers;
import com.yy.yyalbum.user.UserInfoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 69: EditProfileActivity checks the fields (uinfo.Utils), then saves them to the server. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {
    /**
     * Set once the profile is loaded, then used by confirmWith.
     */
    private EditProfileActivity mActivity;

    private String confirmWith(String name, String intro, String mail) {
        ((EditText) mActivity.findViewById(R.id.et_name)).setText(name);
        ((EditText) mActivity.findViewById(R.id.et_intro)).setText(intro);
        ((EditText) mActivity.findViewById(R.id.et_mail)).setText(mail);
        // Toasts are reset first so the returned text can only come from this press.
        ShadowToast.reset();
        mActivity.findViewById(R.id.btn_comfirm).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void badFieldsAreRefusedGoodOnesSaved() {
        long ann = SquareUsers.register(SquareUsers.nick("Ann"));
        // as the login screens do once online
        UserInfoModel info = YYAlbumApplication.instance().getModel(UserInfoModel.class);
        // The form reads the user's own info from the model, so it is fetched before the activity
        // starts.
        assertEquals(0, TestSession.await(info::fetchMyUserInfo));
        // The checks at the end read this same object, so they see what the server holds after the
        // save.
        PUserInfo stored = server().account(String.valueOf(ann)).info;
        String oldName = stored.f2name;
        mActivity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals(oldName, ((EditText) mActivity.findViewById(R.id.et_name)).getText().toString());
        // The phone field holds the phone number, tested from its third digit on.
        assertTrue(((TextView) mActivity.findViewById(R.id.et_phone)).getText().toString().contains(String.valueOf(ann).substring(2)));

        // A space in the name is refused before the length is checked.
        assertEquals(mActivity.getString(R.string.invalid_name_with_space), confirmWith("Ann Lee", "", ""));
        assertEquals(mActivity.getString(R.string.invalid_name_length), confirmWith("A", "", ""));
        // "A" plus twenty digits is 21 characters, over the limit, while "A" alone is under it.
        assertEquals(mActivity.getString(R.string.invalid_name_length), confirmWith("A23456789012345678901", "", ""));
        // A string of 101 'x' characters, one more than the intro allows.
        assertEquals(mActivity.getString(R.string.invalid_intro_length), confirmWith("AnnLee", new String(new char[101]).replace('\0', 'x'), ""));
        // A mail address with nothing after the @ is refused.
        assertEquals(mActivity.getString(R.string.invalid_email), confirmWith("AnnLee", "", "ann@"));
        assertFalse(mActivity.isFinishing());
        // None of the five refusals reached the server.
        assertEquals(oldName, stored.f2name);

        String name = SquareUsers.nick("Annie");
        // The female choice is stored as sex 1, checked below.
        mActivity.findViewById(R.id.rb_female).performClick();
        confirmWith(name, "I take photos", "ann@example.com");
        // The activity only finishes after the server's answer, so it is polled.
        assertTrue(waitFor(() -> mActivity.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(name, stored.f2name);
        assertEquals("I take photos", stored.f9brief_intro);
        assertEquals("ann@example.com", stored.f7mail_addr);
        assertEquals(1, stored.f4sex);
        // The local model holds the new name as well as the server.
        assertEquals(name, info.myUserInfo().f2name);
    }
}
