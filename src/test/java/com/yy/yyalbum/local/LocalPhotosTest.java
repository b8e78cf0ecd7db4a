package com.yy.yyalbum.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.photo.PhotoModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocalPhotosTest {
    private static final long DAY = 86400000L;
    private PhotoModel mPhotos;
    private MainActivity mMain;

    @Before
    public void scan() throws Exception {
        TestMedia.install();
        long now = System.currentTimeMillis();
        TestMedia.addPhoto("Camera", "a.jpg", 0xffff0000, now - 10 * DAY);
        TestMedia.addPhoto("Camera", "b.jpg", 0xff00ff00, now - 10 * DAY + 60000);
        TestMedia.addPhoto("Trip", "c.jpg", 0xff0000ff, now - 3 * DAY);
        TestSession.registerAndLogin("local");
        mPhotos = YYAlbumApplication.instance().getModel(PhotoModel.class);
        assertTrue(TestSession.waitFor(() -> {
            ArrayList<String> md5s = new ArrayList<String>();
            mPhotos.getLocalPhotoMd5s(true, null, md5s, false);
            return md5s.size() == 3 && mPhotos.isLSyncDone();
        }));
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private LocalPhotoFragment photoFragment() {
        for (Fragment f : mMain.getSupportFragmentManager().getFragments()) {
            if (f instanceof LocalFragment) {
                return ((LocalFragment) f).mPhotoFragment;
            }
        }
        return null;
    }

    @Test
    public void browseByDate() {
        assertTrue(TestSession.waitFor(() -> photoFragment() != null && photoFragment().mData != null
                && photoFragment().mData.size() == 2));
        LocalPhotoFragment f = photoFragment();
        assertEquals(1, f.mData.get(0).getPhotoItems().size());
        assertEquals(2, f.mData.get(1).getPhotoItems().size());
    }
}
