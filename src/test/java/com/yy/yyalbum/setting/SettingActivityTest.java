/*
 * Tests the settings screen with Robolectric, each test starting from open(), which registers and
 * logs in a test account and fetches its user info before building SettingActivity. The first test
 * checks the pager's page count and the account line, then taps feedback until a chat screen
 * starts with the official contact, and waits for that chat to hold a message. The second test
 * moves the pager to its last page, draws the nav bar and samples pixels to find where the
 * selected colour lands. The third test sets the server's latest version and drives the
 * check-for-update button through three steps: the up-to-date dialog, the "later" answer and the
 * download that ends in an install intent. The version test always puts the server back to "no
 * newer version" in its finally block, so later tests see no update.
 */
package com.yy.yyalbum.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.im.chat.ChatPeers;
import com.yy.yyalbum.im.chat.ChatSessionActivity;
import com.yy.yyalbum.im.chat.lib.ChatUtils;
import com.yy.yyalbum.im.contact.lib.ContactInfoStruct;
import com.yy.yyalbum.im.datatypes.YYMessage;
import com.yy.yyalbum.user.UserInfoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Jobs 77-79 and 73: the settings pages, account line, feedback and version check. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Every test starts from this helper. It requires the user-info fetch to report 0, and only
     * after that is the activity built with setup(), so the account line has fetched data to show.
     */
    private static SettingActivity open() {
        TestSession.registerAndLogin("setter");
        // as the sign-up screen does before settings can be reached
        assertEquals(0, TestSession.await(l -> YYAlbumApplication.instance().getModel(UserInfoModel.class).fetchMyUserInfo(l)));
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void showsAccountAndOpensFeedbackWithTheOfficialAccount() {
        SettingActivity a = open();
        // The pager must hold three pages, and the account line must contain the name registered
        // above, "setter".
        assertEquals(3, ((ViewPager) a.findViewById(R.id.setting_viewpager)).getAdapter().getCount());
        assertTrue(((TextView) a.findViewById(R.id.setting_login_no)).getText().toString().contains("setter"));

        // the official account is fetched on the first tap when not yet known
        Intent[] next = new Intent[1];
        // waitAdvancing re-runs this block until it returns true. The click is made only while
        // next[0] is still null, so later polls don't tap again. The assignment inside the OR
        // keeps the first started intent in next[0], and every poll after that returns true.
        assertTrue(ChatPeers.waitAdvancing(() -> {
            if (next[0] == null) a.findViewById(R.id.setting_default_feedback).performClick();
            return next[0] != null || (next[0] = TestSession.nextStarted()) != null;
        }));
        assertEquals(ChatSessionActivity.class.getName(), next[0].getComponent().getClassName());
        // The contact is passed as a parcelable extra, and its uid yields the chat id used below.
        ContactInfoStruct c = next[0].getParcelableExtra(ChatSessionActivity.EXTRA_CONTACT_INFO);
        assertEquals("Album Team", c.name);
        // The message lands in the chat after the screen starts, so this polls until a last
        // message exists and then requires its direction field to be 1.
        assertTrue(ChatPeers.waitAdvancing(() -> ChatUtils.loadLastMessage(a, ChatUtils.genChatIdByUid(c.uid)) != null));
        YYMessage hint = ChatUtils.loadLastMessage(a, ChatUtils.genChatIdByUid(c.uid));
        assertEquals(1, hint.direction);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void navMarksThePageShown() {
        SettingActivity a = open();
        ImageView setting = a.findViewById(R.id.image_setting);
        // Before any paging, the settings icon shows the pressed drawable resource.
        assertEquals(R.drawable.setting_default_press, shadowOf(setting.getDrawable()).getCreatedFromResId());

        // the highlight behind the icons follows the pager, drawn as the window draws the nav
        ((ViewPager) a.findViewById(R.id.setting_viewpager)).setCurrentItem(2, false);
        // Idling the main looper runs the pending page change and layout, so the bitmap drawn next
        // reflects page 2.
        shadowOf(Looper.getMainLooper()).idle();
        View nav = a.findViewById(R.id.view_setting_nav);
        // The nav's parent is rendered into a bitmap. NATIVE graphics mode makes the pixel reads
        // below return real drawn colours.
        Bitmap b = TestSession.drawn((View) nav.getParent());
        int selected = a.getResources().getColor(R.color.tapbar_selected_bg);
        // The first sample falls 2 px into the nav's last third. For a nav at left 0 that is 300
        // px wide, x = 0 + 300*2/3 + 2 = 202, inside page 2's slot. The second sample sits 2 px
        // into the first third and must not have the selected colour.
        assertEquals(selected, b.getPixel(nav.getLeft() + nav.getWidth() * 2 / 3 + 2, nav.getTop() + 2));
        assertTrue(selected != b.getPixel(nav.getLeft() + 2, nav.getTop() + 2));
    }

    @Test
    public void checkForUpdateSaysUpToDateOrDownloadsTheNewerVersion() throws Exception {
        SettingActivity a = open();
        // The installed version code; the "newer" server version below is built from it.
        int code = YYAlbumApplication.instance().appVersionCode();
        try {
            // A latest version of 0 with no package is not newer than the installed code, so the
            // check must show the up-to-date message.
            TestSession.server().setLatestVersion(0, null, 0, null);
            a.findViewById(R.id.setting_default_check_version).performClick();
            assertTrue(ChatPeers.waitAdvancing(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("最新版本")));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();

            byte[] apk = "the newer package".getBytes();
            // code + 1 is newer than what is installed, so the dialog's title names 9.9.9. These
            // bytes are what the download must deliver to the install file.
            TestSession.server().setLatestVersion(code + 1, "9.9.9", 0, apk);
            a.findViewById(R.id.setting_default_check_version).performClick();
            assertTrue(ChatPeers.waitAdvancing(() -> title().contains("9.9.9")));
            // "later" ends this check, so the next tap asks again
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Clearing the recorded dialogs makes title() return "" until a new dialog appears, so
            // the poll below can tell a fresh dialog from the dismissed one.
            ShadowAlertDialog.reset();
            assertTrue(ChatPeers.waitAdvancing(() -> {
                // The button is tapped again only while no 9.9.9 dialog is up, so a slow check
                // doesn't get several taps stacked on it.
                if (!title().contains("9.9.9")) a.findViewById(R.id.setting_default_check_version).performClick();
                return title().contains("9.9.9");
            }));
            // "download now" fetches the package, checks it and asks to install it
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Intent[] install = new Intent[1];
            // Polls started intents until one appears and keeps the first of them in install[0].
            assertTrue(TestSession.waitFor(() -> install[0] != null || (install[0] = TestSession.nextStarted()) != null));
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            // The file named by the intent's data path must hold exactly the bytes the server
            // served.
            assertArrayEquals(apk, Files.readAllBytes(Paths.get(install[0].getData().getPath())));
        } finally {
            TestSession.server().setLatestVersion(0, null, 0, null);
        }
    }

    /**
     * Returns "" when there is no dialog or it has no title, so the callers' contains() checks
     * never meet null.
     */
    private static String title() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || shadowOf(d).getTitle() == null ? "" : shadowOf(d).getTitle().toString();
    }
}
