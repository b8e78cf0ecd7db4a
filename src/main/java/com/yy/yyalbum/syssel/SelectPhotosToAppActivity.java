/*
 * Hosts a two-page picker that lets a caller choose a photo from local storage or the cloud and
 * returns it as a file Uri result. onCreate picks the layout from the login state, and only when
 * logged in does it configure both fragments and wire up the tab icons and the ViewPager. Tab
 * clicks move the pager. Page changes flow back through the listener to the nav indicator and the
 * tab icons, so all three stay in step whichever way the page changes.
 */
package com.yy.yyalbum.syssel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.cloud.CloudFragment;
import com.yy.yyalbum.local.LocalFragment;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.setting.SettingNavLinearLayout;
import com.yy.yyalbum.vl.VLDebug;

import java.io.File;

public class SelectPhotosToAppActivity extends YYAlbumBaseActivity implements View.OnClickListener {
    
    private ImageView mSelectLocal;
    private ImageView mSelectCloud;
    private SettingNavLinearLayout mNavView;
    private ViewPager mViewPager;
    private SettingPagerAdapter mAdapter;
    /**
     * Page count for the pager adapter. It must match the length of SELECT_PHOTOS_FRAGMENT, whose
     * two slots are named by INDEX_LOCAL and INDEX_CLOUD.
     */
    private static final int MAX_SETTING_FRAGMENT_COUNT = 2;
    
    /**
     * Both fragments are built once with the activity, so the adapter hands the pager the same
     * instances that onCreate configures.
     */
    private final LocalFragment mLocalFragment = new LocalFragment();
    private final CloudFragment mCloudFragment = new SysSelCloudFragment();
    private final Fragment[] SELECT_PHOTOS_FRAGMENT = new Fragment[] {
                mLocalFragment,
                mCloudFragment };
    
    private final int INDEX_LOCAL = 0;
    private final int INDEX_CLOUD = 1;
    
    public SelectPhotosToAppActivity()
    {
        super();
    }
    
    /**
     * The base class does not enforce login here. Instead, onCreate shows a separate layout when
     * there is no login.
     */
    @Override
    protected boolean needCheckLoginInfo() {
        return false;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNetModel = getModel(NetModel.class);
        /**
         * 未登录时无法使用系统选图功能
         */
        if (mNetModel.loginST() != 0) {
            setContentView(R.layout.select_photos_to_app);
            // The fragments are configured before the pager adapter is set, so their settings are
            // in place when the pager first attaches them.
            mLocalFragment.setHeaderSpaceEnable(false);
            mLocalFragment.requestSetListMode(2);
            mCloudFragment.setActived(false);
            mCloudFragment.removeHeaderSpaceView();
            mSelectLocal = (ImageView)findViewById(R.id.im_select_local);
            mSelectLocal.setOnClickListener(this);
            mSelectCloud = (ImageView)findViewById(R.id.im_select_cloud);
            mSelectCloud.setOnClickListener(this);
            mNavView = (SettingNavLinearLayout)findViewById(R.id.im_select_nav);
            mViewPager = (ViewPager)findViewById(R.id.im_select_viewpager);
            mAdapter = new SettingPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mAdapter);
            mViewPager.setOnPageChangeListener(new SettingPageChangeListener());
        } else {
            setContentView(R.layout.select_photos_to_app_not_login);
        }

    }

    @Override
    public void onClick(View v) {
        if (v == mSelectLocal) {
            mViewPager.setCurrentItem(INDEX_LOCAL);
        } else if (v == mSelectCloud) {
            mViewPager.setCurrentItem(INDEX_CLOUD);
        }
    }
    
    /**
     * Resets both tab icons to normal, then marks only the icon for the selected position as
     * pressed. Any other position leaves both icons normal.
     */
    private void updateUI(int position) {
        mSelectLocal.setImageResource(R.drawable.topbar_tab_local_normal);
        mSelectCloud.setImageResource(R.drawable.topbar_tab_cloud_normal);
        if (position == INDEX_LOCAL) {
            mSelectLocal.setImageResource(R.drawable.topbar_tab_local_pressed);
        } else if (INDEX_CLOUD == position) {
            mSelectCloud.setImageResource(R.drawable.topbar_tab_cloud_pressed);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 101 with RESULT_OK is handled. The path extra becomes a file Uri, is
        // passed back as this activity's result, and the activity closes. Any other code, or a
        // cancel, leaves the activity open.
        if (requestCode == 101 && RESULT_OK == resultCode) {
            String photoPath = data.getStringExtra("selected_photo_path");
            Intent result = new Intent();
            result.setData(Uri.fromFile(new File(photoPath)));
            setResult(RESULT_OK, result);
            finish();
        }
    }
    
    public class SettingPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int positionOrNo, float positionOffset, int offsetPixels) {
            // Forwarding scroll progress lets the nav view track the drag between the two tabs.
            mNavView.onPageScrolled(positionOrNo,positionOffset,offsetPixels);
        }

        @Override
        public void onPageSelected(int curPosition) {
            updateUI(curPosition);
        }

    }
    
    public class SettingPagerAdapter extends FragmentPagerAdapter {

        public SettingPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int itemId) {
            // Valid ids are 0 and 1. Anything else fails the debug assertion and yields null.
            if(itemId >= 0 && itemId < MAX_SETTING_FRAGMENT_COUNT)
            {
                return SELECT_PHOTOS_FRAGMENT[itemId];
            }
            else
            {
                VLDebug.Assert(false);
            }
            return null;
        }

        @Override
        public int getCount() {
            return MAX_SETTING_FRAGMENT_COUNT;
        }

    }
}
