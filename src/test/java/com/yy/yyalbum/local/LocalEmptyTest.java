/*
 * Starts with no photos added and one camera activity registered for ACTION_IMAGE_CAPTURE. It logs
 * in, waits for the local sync, opens MainActivity and takes the Local tab's photo fragment.
 * Tapping the empty view's jump button must start that camera component with ACTION_MAIN. A photo
 * then added to the media store must reach PhotoModel and show as the only folder in the album
 * view. The ResolveInfo has to be registered before the tap, since the launched component comes
 * from it.
 */
package com.yy.yyalbum.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestMedia;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.vl.VLApplication;

import org.junit.Test;

import java.util.ArrayList;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 22: with no photos, the Local tab's empty view opens the camera; its new photo is scanned in. */
@RunWith(RobolectricTestRunner.class)
public class LocalEmptyTest {
    @Test
    public void takePhotoFromEmptyView() throws Exception {
        TestMedia.install();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        VLApplication app = YYAlbumApplication.instance();
        // The launched intent keeps this class name but has ACTION_MAIN, so the app starts the
        // resolved component itself rather than sending the capture intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        TestSession.registerAndLogin("empty");
        PhotoModel photos = app.getModel(PhotoModel.class);
        // MainActivity is built only after the sync is done, so its list loads from a finished,
        // empty scan.
        TestSession.waitFor(photos::isLSyncDone);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalPhotoFragment list = null;
        // A missing LocalFragment leaves list null, which fails at the wait below.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof LocalFragment) {
                list = ((LocalFragment) f).mPhotoFragment;
            }
        }
        final LocalPhotoFragment f = list;
        // The empty view is created after the data loads, so it is polled.
        assertTrue(TestSession.waitFor(() -> f.mEmptyView != null));
        f.mEmptyView.findViewById(R.id.empty_view_jump).performClick();
        Intent launched = TestSession.nextStarted();
        assertEquals("com.example.camera.Capture", launched.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, launched.getAction());

        // the camera saves a photo; the media store change makes the app scan it in
        String path = TestMedia.addPhoto("Camera", "IMG_1.jpg", 0x336699, System.currentTimeMillis());
        final ArrayList<String> md5s = new ArrayList<String>();
        // The list is cleared on each poll, so every check counts one fresh fill.
        assertTrue(TestSession.waitFor(() -> {
            md5s.clear();
            photos.getLocalPhotoMd5s(true, null, md5s, false);
            return md5s.size() == 1;
        }));
        assertEquals(path, photos.getLocalPhotoPath(md5s.get(0)));
        // the folder view lists the camera folder with it
        LocalFragment local = (LocalFragment) f.getParentFragment();
        // The photo fragment's parent is the LocalFragment whose Albums button switches to
        // folders.
        local.mBtAlbum.performClick();
        assertTrue(TestSession.waitFor(() -> local.mAlbumFragment != null && local.mAlbumFragment.mAdapter.getCount() == 1));
        // The single folder group holds exactly the one scanned md5.
        assertEquals(md5s, local.mAlbumFragment.mAdapter.getData().get(0).photoMd5s);
    }
}
