package com.yy.yyalbum.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.yy.yyalbum.R;
import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.main.MainPageController;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.setting.SettingModel;
import com.yy.yyalbum.ui.PreHandleTouchEventViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 27: an account with nothing in the cloud turns on auto backup from the empty Cloud tab. */
@RunWith(RobolectricTestRunner.class)
public class CloudEmptyTest {
    @Test
    public void enableAutoBackupFromEmptyView() {
        TestSession.registerAndLogin("nocloud");
        SettingModel settings = YYAlbumApplication.instance().getModel(SettingModel.class);
        // Asserting the default first means the later check proves the click turned backup on.
        assertTrue(settings.isEnableAutoBackup()); // on by default; this user has turned it off
        settings.disableAutoBackup();
        // the list's first load shows the empty view once the cloud sync is done
        assertTrue(TestSession.waitFor(YYAlbumApplication.instance().getModel(PhotoModel.class)::isDSyncDone));
        Intent intent = new Intent(YYAlbumApplication.instance(), MainActivity.class);
        intent.putExtra(MainActivity.KEY_PAGEID, MainPageController.PAGE_CLOUD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // tv_action does not exist until the empty view is inflated, hence the null check.
        boolean ok = TestSession.waitFor(() -> main.findViewById(R.id.tv_action) != null
                && main.findViewById(R.id.tv_action).getVisibility() == View.VISIBLE);
        assertTrue(ok);
        main.findViewById(R.id.tv_action).performClick();
        assertTrue(settings.isEnableAutoBackup());
        assertEquals(main.getString(R.string.toast_auto_backup_enabled), ShadowToast.getTextOfLatestToast());
        // and the user is taken to the Local tab to watch the backup
        assertEquals(0, ((PreHandleTouchEventViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
    }
}
