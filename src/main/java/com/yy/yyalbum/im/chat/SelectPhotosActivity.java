/*
 * Lets the user pick local photos in a hosted LocalFragment that runs in select mode. The send
 * button passes the fragment's selected md5s to onPhotosChosen. That method either returns them to
 * the caller as a result or, in share-forward mode, opens ShareActivity and finishes once sharing
 * succeeds. onCreate also clears the notification that opened the activity, and back presses go to
 * the fragment first.
 */
package com.yy.yyalbum.im.chat;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.local.BackupNotiManager;
import com.yy.yyalbum.local.LocalAlbumPhotoSelectActivity;
import com.yy.yyalbum.local.LocalFragment;
import com.yy.yyalbum.share.ShareActivity;
import com.yy.yyalbum.space.SpaceModel;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

import java.util.ArrayList;

/**
 * Picks local photos and returns their md5s as "SELECT_MD5S"; with "SQUARE_SHARE_FWD" it hands
 * them on to sharing on the square instead.
 */
public class SelectPhotosActivity extends YYAlbumBaseActivity {
    /**
     * A boolean extra; when true, the picked photos go to ShareActivity instead of being returned.
     */
    public static final String EXTRA_SQUARE_SHARE_FWD = "SQUARE_SHARE_FWD";

    private LocalFragment mLocalFragment;
    private boolean mShareForward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_select_photos);

        Intent intent = getIntent();
        // Read once at creation; it decides which branch onPhotosChosen takes.
        mShareForward = intent.getBooleanExtra(EXTRA_SQUARE_SHARE_FWD, false);
        // opened from the "share photos" or "backup finished" notification
        NotificationManager notiMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Each notification is cancelled only when its own cancel flag is in the intent, so both,
        // one or neither may be cleared.
        if (intent.getBooleanExtra(SpaceModel.INTENT_KEY_CANCEL, false)) {
            notiMgr.cancel(SpaceModel.NOTI_ID_RECOMMEND_SHARE);
        }
        if (intent.getBooleanExtra(BackupNotiManager.INTENT_KEY_CANCEL, false)) {
            notiMgr.cancel(BackupNotiManager.NOTI_ID_BACKUP_FINISH);
        }

        DefaultRightTopBar topbar = (DefaultRightTopBar) findViewById(R.id.topbar);
        topbar.setTitle(R.string.choose_photos);
        // The selection is read from the fragment at the moment the button is tapped.
        topbar.setRightBtn(R.drawable.send_enable, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhotosChosen(mLocalFragment.getSelectedPhotoMd5s());
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment manager already holds the fragment, so it is reused and
        // not configured again.
        mLocalFragment = (LocalFragment) fm.findFragmentById(R.id.fragment_container);
        if (mLocalFragment == null) {
            mLocalFragment = new LocalFragment();
            mLocalFragment.setHeaderSpaceEnable(false);
            mLocalFragment.requestSetListMode(1);
            mLocalFragment.setSelectEnabled(true);
            fm.beginTransaction().add(R.id.fragment_container, mLocalFragment).commit();
        }
    }

    /**
     * Checks run in a fixed order: an empty selection shows a toast; without share-forward the
     * md5s are returned; with share-forward, a selection above MAX_SHARE_PHOTO_NUM shows a toast,
     * and otherwise sharing starts.
     */
    private void onPhotosChosen(ArrayList<String> md5s) {
        if (md5s.isEmpty()) {
            showToast(R.string.toast_local_photo_please_select_at_least_one);
        } else if (!mShareForward) {
            Intent data = new Intent();
            data.putStringArrayListExtra(LocalAlbumPhotoSelectActivity.EXTRA_SELECTED_MD5S, md5s);
            setResult(RESULT_OK, data);
            finish();
        } else if (md5s.size() > ShareActivity.MAX_SHARE_PHOTO_NUM) {
            showToast(R.string.share_selected_photos_too_more);
        } else {
            ShareActivity.startActivityForResult(this, md5s);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // shared to the square: done
        if (requestCode == ShareActivity.REQ_SHARE && resultCode == RESULT_OK) {
            finish();
        }
        // a folder's picker is started from this activity; its picks join the selection
        if (requestCode == LocalAlbumPhotoSelectActivity.REQ_SELECT_PHOTO) {
            // Results for requests other than REQ_SHARE and REQ_SELECT_PHOTO are not forwarded to
            // the fragment.
            mLocalFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // the first back leaves selection mode
        if (!mLocalFragment.onBackPressed()) {
            // The activity closes only when the fragment reports that it did not consume the back
            // press.
            super.onBackPressed();
        }
    }
}
