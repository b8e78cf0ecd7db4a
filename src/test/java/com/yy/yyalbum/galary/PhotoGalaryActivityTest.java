/*
 * Tests the photo viewer over three real JPEGs placed in the test media store. setUp installs the
 * provider before login so the app's first scan sees the photos. It then adds the photos, logs in,
 * and waits until PhotoModel has a local path for every md5. open passes the whole md5 list, a
 * start index and a viewer type to PhotoGalaryActivity. The tests then act on it through views,
 * the confirm dialog and direct fragment callbacks.
 */
package com.yy.yyalbum.galary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestMedia;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.imagefilter.ImageFilterActivity;
import com.yy.yyalbum.photo.PhotoModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalaryActivityTest {
    private PhotoModel mPhotos;
    /**
     * The md5s in insertion order; open passes a copy of this list, so its indices match the
     * pager's pages.
     */
    private final ArrayList<String> mMd5s = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestMedia.install();
        mMd5s.add(TestMedia.add(1200, 0, 0, 1400000300000L)); // over 128 KB: keyed by the whole file
        // The widths differ so each file, and its md5, is distinct.
        mMd5s.add(TestMedia.add(310, 0, 0, 1400000200000L));
        mMd5s.add(TestMedia.add(320, 0, 0, 1400000100000L));
        TestSession.registerAndLogin("viewer");
        mPhotos = YYAlbumApplication.instance().getModel(PhotoModel.class);
        // Without this wait the viewer could open on md5s the model cannot yet resolve to files.
        assertTrue(TestSession.waitFor(() -> mMd5s.stream().allMatch(m -> mPhotos.getLocalPhotoPath(m) != null)));
    }

    /**
     * The list is copied into the intent, so the activity's deletions never change mMd5s.
     */
    private PhotoGalaryActivity open(int type, int index) {
        return Robolectric.buildActivity(PhotoGalaryActivity.class, new Intent()
                .putStringArrayListExtra(PhotoGalaryActivity.KEY_PHOTO_MD5S, new ArrayList<>(mMd5s))
                .putExtra(PhotoGalaryActivity.KEY_PHOTO_IDX, index)
                .putExtra(PhotoGalaryActivity.KEY_GALARY_TYPE, type)).setup().get();
    }

    /**
     * Jobs 40 and 41: the local viewer opens on the chosen photo and swipes to the next; deleting
     * the current photo (after the confirm dialog) removes its file and record and takes it out
     * of the pager.
     */
    @Test
    public void swipeThenDeleteTheCurrentPhoto() {
        PhotoGalaryActivity viewer = open(1, 1);
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        // The pager starts at the index from KEY_PHOTO_IDX.
        assertEquals(1, pager.getCurrentItem());
        // Stands in for a swipe; idling runs the page-change work so the viewer's current photo
        // becomes the third.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The path is read before deleting, because the model forgets it afterwards.
        String path = mPhotos.getLocalPhotoPath(mMd5s.get(2));

        viewer.findViewById(R.id.deletebtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait's result is not asserted; the next line checks the toast so a timeout fails
        // with the actual text.
        TestSession.waitFor(() -> viewer.getString(R.string.delete_suc_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(viewer.getString(R.string.delete_suc_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(path).exists());
        assertEquals(null, mPhotos.getLocalPhotoPath(mMd5s.get(2)));
        // Each poll moves the app clock 200 ms so the viewer's delayed pager update can run; the
        // count falls from three to two.
        assertTrue(TestSession.waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            return pager.getAdapter().getCount() == 2;
        }));
    }

    /**
     * Jobs 42 and 46: dragging up opens the photo editor; dragging down uploads the photo and
     * makes it private (the progress view and "Unhide" stay hidden until then); the private
     * viewer's "un-private" button makes it public again.
     */
    @Test
    public void dragToEditOrMakePrivateThenUndoInThePrivateViewer() {
        PhotoGalaryActivity viewer = open(3, 0);
        assertNotEquals(View.VISIBLE, viewer.findViewById(R.id.progressimageview).getVisibility());
        assertNotEquals(View.VISIBLE, viewer.findViewById(R.id.cancelprivacyview).getVisibility());
        String md5 = mMd5s.get(0);
        // The callback is called directly with the drag direction instead of simulating a touch:
        // -1 for up, 1 for down.
        viewer.onFragmentCustomAction(md5, -1);
        assertEquals(ImageFilterActivity.class.getName(),
                TestSession.nextStarted().getComponent().getClassName());

        viewer.onFragmentCustomAction(md5, 1);
        // Waits on the photo record's privacy flag, which is set once the upload has finished.
        assertTrue(TestSession.waitFor(() -> mPhotos.getPhotoDB(md5).mIsPrivacy == 1));
        int uid = TestSession.net().sdkUserData().uid;
        // The server must hold an upload of this md5 under the logged-in uid.
        assertTrue(TestSession.server().uploaded(uid, md5) != null);

        PhotoGalaryActivity privacy = open(7, 0);
        privacy.findViewById(R.id.unprivacybtn).performClick();
        // Asserted straight after the click with no wait, so the test depends on the flag changing
        // on the main thread.
        assertEquals(0, mPhotos.getPhotoDB(md5).mIsPrivacy);
    }
}
