/*
 * Tests ShareActivity, opened with the intent the image editor starts after rendering two local
 * photos with filter 5. The rendered file paths are kept in mFiles in the order of
 * SHARE_PHOTO_MD5S. Share targets are tapped by grid position: 0 and 1 go to the client package
 * com.tencent.mm, and 3 goes through the Weibo SDK. The Weibo sign-in and request handling are set
 * through the static hooks SsoHandler.signInResult and AsyncWeiboRunner.server, which @After
 * clears. Posting to the square is checked through the server's post list for the logged-in uid.
 */
package com.yy.yyalbum.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.file.util.Utils;
import com.yy.yyalbum.imagefilter.ImageFilterActivity;
import com.yy.yyalbum.imagefilter.ImageFilterActivityTest;
import com.yy.yyalbum.imagefilter.ImageFilterModel;
import com.yy.yyalbum.proto.cmn.PPostInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.WeiboParameters;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 51-52: share the edited photos to other networks' clients and to the Square. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time. It fills in
     * the order of SHARE_PHOTO_MD5S.
     */
    private List<String> mFiles = new ArrayList<String>();

    @After
    public void signOut() {
        // Both hooks are static and would otherwise carry one test's sign-in and fake server into
        // the next.
        SsoHandler.signInResult = null;
        AsyncWeiboRunner.server = null;
    }

    /** Edits two local photos (black-and-white) and opens the share screen the editor starts. */
    private ShareActivity open(String description) throws Exception {
        ImageFilterActivity editor = ImageFilterActivityTest.open(new String[2]);
        ImageFilterActivityTest.pickFilter(editor, 5);
        Intent next = ImageFilterActivityTest.renderAndNext(editor);
        // Each md5 from the editor's intent is mapped to the local file the editor rendered.
        for (String id : next.getStringArrayListExtra("SHARE_PHOTO_MD5S")) {
            mFiles.add(editor.getModel(ImageFilterModel.class).getLocalPhotoPath(id));
        }
        ShareActivity a = Robolectric.buildActivity(ShareActivity.class, next).setup().get();
        ((EditText) a.findViewById(R.id.share_edit_text)).setText(description);
        return a;
    }

    private static void tapTarget(ShareActivity a, int position) {
        GridView grid = (GridView) a.findViewById(R.id.share_grid);
        // Builds the item's view and fires the grid's click listener, with position and id both
        // set to the position.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** The next intent started for the client package, passing over the app's own screens. */
    private static Intent sentTo(ShareActivity a, String pkg) {
        // Drains the started intents, skipping those with no component or another package. Intents
        // that are passed over are consumed. Null comes back once the queue is empty.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && pkg.equals(i.getComponent().getPackageName())) {
                return i;
            }
        }
        return null;
    }

    private static void installClient(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registering the package with the shadow package manager makes installed-client checks
        // find it.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static List<PPostInfo> posts() {
        // Posts made by whichever account is logged in right now.
        return TestSession.server().posts(TestSession.net().sdkUserData().uid);
    }

    @Test
    public void shareToWeixinClientOnlyWhenInstalled() throws Exception {
        ShareActivity a = open("trip");
        tapTarget(a, 0);
        // With the client not installed, the tap only shows a toast and starts nothing for that
        // package.
        assertEquals("WeChat is not installed", ShadowToast.getTextOfLatestToast());
        assertNull(sentTo(a, "com.tencent.mm"));

        installClient("com.tencent.mm");
        tapTarget(a, 0);
        Intent sent = sentTo(a, "com.tencent.mm");
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        // The shared text is the typed description followed by a fixed suffix.
        assertEquals("trip (shared from my photo album)", sent.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The stream URIs are the two rendered files, in order.
        assertEquals(Arrays.asList(Uri.fromFile(new File(mFiles.get(0))), Uri.fromFile(new File(mFiles.get(1)))), uris);
        // Sharing to a client alone creates no square post.
        assertTrue(posts().isEmpty());
    }

    @Test
    public void shareToSquareUploadsThenPosts() throws Exception {
        ShareActivity a = open("at the lake");
        // The md5s are taken before posting, because the rendered files are deleted afterwards.
        List<String> md5s = Arrays.asList(Utils.fileMd5(mFiles.get(0)), Utils.fileMd5(mFiles.get(1)));
        a.findViewById(R.id.share_to_square_btn).performClick();
        // The screen finishes once the post is made and must report RESULT_OK.
        TestSession.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        List<PPostInfo> posts = posts();
        assertEquals(1, posts.size());
        assertEquals("at the lake", posts.get(0).f3description);
        assertEquals(md5s, posts.get(0).f4photos);
        int uid = TestSession.net().sdkUserData().uid;
        // The server must have received the first photo's upload under this uid.
        assertNotNull(TestSession.server().uploaded(uid, md5s.get(0)));
        // the rendered files are cleared once posted
        TestSession.waitFor(() -> !new File(mFiles.get(0)).exists());
        // waitFor's result isn't checked, so the file's absence is asserted here.
        assertTrue(!new File(mFiles.get(0)).exists());
    }

    @Test
    public void tickedSquareBoxPostsAfterClientShare() throws Exception {
        ShareActivity a = open("both");
        ((CheckBox) a.findViewById(R.id.share_to_square_checkbox)).setChecked(true);
        installClient("com.tencent.mm");
        // Position 1 goes to the client's timeline screen rather than the chat share screen.
        tapTarget(a, 1);
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI",
                sentTo(a, "com.tencent.mm").getComponent().getClassName());
        // With the square box ticked, a post follows the client share while the screen stays open.
        TestSession.waitFor(() -> posts().size() == 1);
        assertEquals("both", posts().get(0).f3description);
        assertTrue(!a.isFinishing());
    }

    @Test
    public void weiboWithoutClientSignsInAndUploadsTheMergedPhotos() throws Exception {
        ShareActivity a = open("city");
        tapTarget(a, 3);
        TestSession.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The first tap has no sign-in result set, so authorization fails with the oauth_failed
        // toast.
        assertEquals(a.getString(R.string.oauth_failed), ShadowToast.getTextOfLatestToast());

        Bundle token = new Bundle();
        token.putString("uid", "77");
        token.putString("access_token", "tok");
        token.putString("expires_in", "3600");
        SsoHandler.signInResult = token;
        final List<WeiboParameters> sent = new ArrayList<WeiboParameters>();
        // Answers every SDK request: it checks the endpoint, records the parameters and returns an
        // empty JSON object.
        AsyncWeiboRunner.server = (url, params, method) -> {
            assertTrue(url.endsWith("/statuses/upload.json"));
            sent.add(params);
            return "{}";
        };
        // The second tap signs in with the token above and uploads.
        tapTarget(a, 3);
        TestSession.waitFor(() -> a.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, sent.size());
        assertEquals("city (shared from my photo album)", sent.get(0).get("status"));
        assertEquals("tok", sent.get(0).get("access_token"));
        // The picture parameter is a Bitmap, not a file path.
        assertTrue(sent.get(0).get("pic") instanceof Bitmap);
        // the two photos were merged into one 480 px wide picture beside them
        boolean merged = false;
        // Scans every file in the rendered photos' folder for a 480×32 image made by merging them.
        for (File f : new File(mFiles.get(0)).getParentFile().listFiles()) {
            Bitmap b = BitmapFactory.decodeFile(f.getPath());
            merged |= b.getWidth() == 480 && b.getHeight() == 32;
        }
        assertTrue(merged);
    }
}
