/*
 * Lets the user pick photos from one local folder and hands the choice back to the caller. It
 * reuses LocalPhotoFragment in list mode 1, with folder path and title read from the launching
 * intent on every creation. The top bar's right button puts two MD5 lists into the launching
 * intent, all MD5s of the shown batch and the selected ones, and returns it with RESULT_OK. Back
 * goes to the fragment first.
 */
package com.yy.yyalbum.local;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

public class LocalAlbumPhotoSelectActivity extends YYAlbumBaseActivity {
    public static final String INTENT_KEY_TITLE = "title";
    public static final String INTENT_KEY_FOLDER_PATH = "folder_path";
    public static final String INTENT_KEY_SELECT_ALL = "select_all";
    public static final String INTENT_KEY_FILTER_STATE = "filter_state";
    /**
     * Request code for callers that start this screen for a result; the two EXTRA_ keys name the
     * lists in that result.
     */
    public static final int REQ_SELECT_PHOTO = 201;
    public static final String EXTRA_SELECTED_MD5S = "SELECT_MD5S";
    public static final String EXTRA_ALL_MD5S = "ALL_MD5S";
    protected String mFolderPath;
    protected String mTitle;

    LocalPhotoFragment mPhotoFragment;
    private DefaultRightTopBar mTopbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_local_album_select);

        Intent intent = getIntent();
        boolean selectAll = intent.getBooleanExtra(INTENT_KEY_SELECT_ALL, false);
        mFolderPath = intent.getStringExtra(INTENT_KEY_FOLDER_PATH);
        mTitle = intent.getStringExtra(INTENT_KEY_TITLE);
        mTopbar = (DefaultRightTopBar) findViewById(R.id.topbar);
        mTopbar.setTitle(mTitle);
        mTopbar.setRightBtn(R.drawable.send_enable, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The launching intent is reused as the result, so the caller also gets back the
                // extras it sent, such as title and folder path.
                Intent intent = getIntent();
                intent.putStringArrayListExtra(EXTRA_ALL_MD5S, mPhotoFragment.getBatchPhotoMd5s());
                intent.putStringArrayListExtra(EXTRA_SELECTED_MD5S, mPhotoFragment.getSelectedPhotoMd5s());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        final FragmentManager fragmentMgr = getSupportFragmentManager();
        mPhotoFragment = (LocalPhotoFragment) fragmentMgr.findFragmentByTag("LocalAlbumPhoto");
        // A restored fragment is found here by its tag and keeps its selection; the folder and
        // mode below are set on it again, as it has lost them.
        if (mPhotoFragment == null) {
            mPhotoFragment = new LocalPhotoFragment();
            mPhotoFragment.setInitSelectAll(selectAll);
            final FragmentTransaction transaction = fragmentMgr.beginTransaction();
            transaction.add(R.id.local_album_photo_list_container, mPhotoFragment, "LocalAlbumPhoto");
            transaction.commit();
        }
        mPhotoFragment.requestSetListMode(1);
        mPhotoFragment.setFolderPath(mFolderPath);
    }

    @Override
    public void onBackPressed() {
        // The fragment may consume back itself; only when handleBack returns false does the
        // activity go back as usual.
        boolean handled = false;
        if (mPhotoFragment != null) {
            handled = mPhotoFragment.handleBack();
        }
        if (!handled) {
            super.onBackPressed();
        }
    }

}
