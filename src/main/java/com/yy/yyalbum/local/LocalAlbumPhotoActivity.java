/*
 * Shows the photos of one local folder in a LocalPhotoFragment under a title bar with back and
 * filter buttons. The folder path, title and filter flag come from the launching intent on first
 * creation and from the saved bundle after recreation, while the select-all flag and list mode are
 * read from the intent on every creation. The activity acts as the fragment's PanelControlProxy,
 * so the fragment asks it to show or hide the top edit panel. The back key goes to the fragment
 * first. Toggling the filter button updates the flag, the fragment and the button's look together.
 */
package com.yy.yyalbum.local;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.main.PanelControlProxy;
import com.yy.yyalbum.ui.EditPannelWrapper;

public class LocalAlbumPhotoActivity extends YYAlbumBaseActivity implements View.OnClickListener, PanelControlProxy {
    /**
     * Extra keys a caller uses to launch this screen; the saved-state bundle uses its own keys
     * ("filter", "folder", "title") instead.
     */
    public static final String INTENT_KEY_TITLE = "title";
    public static final String INTENT_KEY_FOLDER_PATH = "folder_path";
    public static final String INTENT_KEY_SELECT_ALL = "select_all";
    public static final String INTENT_KEY_MODE = "mode";
    public static final String INTENT_KEY_FILTER_STATE = "filter_state";

    protected boolean mFilterEnabled;
    protected String mFolderPath;
    protected String mTitle;

    LocalPhotoFragment mPhotoFragment;

    protected ImageButton mBtnBack;
    protected Button mBtnFilter;
    protected TextView mTvTitle;
    protected EditPannelWrapper mTopPannelWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_local_album);

        // Created before the fragment gets this activity as its proxy at the end of onCreate, so
        // showEditPannel never finds the wrapper null.
        mTopPannelWrapper = new EditPannelWrapper(this);
        mBtnBack = (ImageButton) findViewById(R.id.local_album_photo_back_btn);
        mBtnFilter = (Button) findViewById(R.id.local_album_photo_filter_btn);
        mTvTitle = (TextView) findViewById(R.id.local_album_photo_title_tv);
        mBtnBack.setOnClickListener(this);
        mBtnFilter.setOnClickListener(this);

        Intent intent = getIntent();
        boolean selectAll = intent.getBooleanExtra(INTENT_KEY_SELECT_ALL, false);
        int mode = intent.getIntExtra(INTENT_KEY_MODE, 0);
        // After recreation the bundle wins for these three values, so a filter the user toggled
        // survives it; selectAll and mode still come from the intent.
        if (savedInstanceState != null) {
            mFilterEnabled = savedInstanceState.getBoolean("filter", false);
            mFolderPath = savedInstanceState.getString("folder");
            mTitle = savedInstanceState.getString("title");
        } else {
            mFilterEnabled = intent.getBooleanExtra(INTENT_KEY_FILTER_STATE, false);
            mFolderPath = intent.getStringExtra(INTENT_KEY_FOLDER_PATH);
            mTitle = intent.getStringExtra(INTENT_KEY_TITLE);
        }

        // A null title keeps whatever text the layout gives the view.
        if (mTitle != null) {
            mTvTitle.setText(mTitle);
        }
        // The same two lines are in setFilterEnable; the selected and normal looks must stay in
        // step in both places.
        mBtnFilter.setBackgroundResource(mFilterEnabled ? R.drawable.btn_filter_selected : R.drawable.btn_filter_normal);
        mBtnFilter.setTextColor(mFilterEnabled ? getResources().getColor(R.color.photo_list_pannel_text_selected) : getResources().getColor(R.color.photo_list_pannel_text_not_selected));

        final FragmentManager fragmentMgr = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment under this tag,
        // so a new one is made and given the select-all flag only on first creation; otherwise a
        // second copy would be added to the same container.
        mPhotoFragment = (LocalPhotoFragment) fragmentMgr.findFragmentByTag("LocalAlbumPhoto");
        if (mPhotoFragment == null) {
            mPhotoFragment = new LocalPhotoFragment();
            mPhotoFragment.setInitSelectAll(selectAll);
            final FragmentTransaction transaction = fragmentMgr.beginTransaction();
            transaction.add(R.id.local_album_photo_list_container, mPhotoFragment, "LocalAlbumPhoto");
            transaction.commit();
        }

        // These run for both new and restored fragments, so the proxy, folder, filter and mode are
        // set again on each creation.
        mPhotoFragment.setPanelControlProxy(this);
        mPhotoFragment.setFolderPath(mFolderPath);
        mPhotoFragment.setFilterEnable(mFilterEnabled);
        mPhotoFragment.requestSetListMode(mode);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("filter", mFilterEnabled);
        outState.putString("folder", mFolderPath);
        outState.putString("title", mTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to consume back; only when handleBack returns false
        // does the activity go back as usual.
        boolean handled = false;
        if (mPhotoFragment != null) {
            handled = mPhotoFragment.handleBack();
        }
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public View showEditPannel(int layout, int position) {
        // Only position 0 is served; any other position gets null, which
        // LocalBaseFragment.showEditPanel checks before wiring buttons.
        if (position == 0) {
            return mTopPannelWrapper.showEditPannel(this, layout, 0);
        }
        return null;
    }

    @Override
    public void hideEditPannel(int position) {
        if (position == 0) {
            mTopPannelWrapper.hideEditPannel();
        }
    }

    /**
     * mPhotoFragment is assigned in onCreate, so this must not be called before it.
     */
    public void setFilterEnable(boolean enable) {
        mFilterEnabled = enable;
        mPhotoFragment.setFilterEnable(mFilterEnabled);
        mBtnFilter.setBackgroundResource(mFilterEnabled ? R.drawable.btn_filter_selected : R.drawable.btn_filter_normal);
        mBtnFilter.setTextColor(mFilterEnabled ? getResources().getColor(R.color.photo_list_pannel_text_selected) : getResources().getColor(R.color.photo_list_pannel_text_not_selected));
    }

    @Override
    public void onClick(View view) {
        if (view == mBtnBack) {
            finish();
            return;
        }
        if (view == mBtnFilter) {
            // Toggling first means the toast reads the new state: going from false to true shows
            // the not-uploaded-only message, going from true to false shows the all-local one.
            setFilterEnable(!mFilterEnabled);
            Toast.makeText(this, mFilterEnabled ? R.string.toast_local_photo_show_not_upload_only : R.string.toast_local_photo_show_all_local, Toast.LENGTH_SHORT).show();
            return;
        }
    }
}
