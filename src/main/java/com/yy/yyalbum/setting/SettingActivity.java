/*
 * Settings screen with three swipeable pages: general settings, cloud album and freeing space. A
 * ViewPager holds the pages, and a row of image buttons above it switches pages. Page changes
 * update the button highlight, the top-bar title and the nav indicator. The launching intent can
 * choose the starting page, and a Sina Weibo SSO result is passed to SNS.
 */
package com.yy.yyalbum.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.setting.qrcode.SettingScanActivity;
import com.yy.yyalbum.sns.bind.SNS;
import com.yy.yyalbum.sns.bind.SNSType;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

import java.util.Timer;
import java.util.TimerTask;

public class SettingActivity extends YYAlbumBaseActivity implements View.OnClickListener {

    /**
     * Intent extra holding the starting page, one of the INDEX_ constants.
     */
    public static final String INTENT_EXTRA_INDEX = "extra_index";
    public static final int INDEX_DEFAULT = 0;
    public static final int INDEX_CLOUD = 1;
    public static final int INDEX_CLEAN = 2;
    private DefaultRightTopBar mTopbar;
    private ViewPager mViewPager;
    /**
     * One fragment instance per page, created with the activity and returned as-is by the adapter.
     * The order must match SETTING_TITLE and the button indices used in onClick and updateUI.
     */
    private final Fragment[] SETTING_FRAGMENT = {new SettingDefaultFragment(), new SettingCloudFragment(), new SettingCleanFragment()};
    private ImageView mSettingBtn;
    private ImageView mCloudBtn;
    private ImageView mCleanBtn;
    private static final String[] SETTING_TITLE = {"设置", "云相册", "释放容量"};
    /**
     * Page count comes from the title array, so both arrays must keep the same length.
     */
    private static final int MAX_SETTING_FRAGMENT_COUNT = SETTING_TITLE.length;
    private SettingNavLinearLayout mNavView;
    private SettingPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        mTopbar = (DefaultRightTopBar) findViewById(R.id.topbar);

        mTopbar.setTitle(R.string.setting_title);
        // The scan button first appears without a click listener; the timer below attaches the
        // listener one second later.
        mTopbar.setRightBtn(R.drawable.setting_scan, null);

        new Timer().schedule(new TimerTask() {

            @Override
            public void run() {
                mTopbar.setRightBtn(R.drawable.setting_scan, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SettingScanActivity.startActivity(SettingActivity.this);
                    }
                });
            }
        }, 1000);

        mSettingBtn = (ImageView) findViewById(R.id.image_setting);
        mSettingBtn.setOnClickListener(this);
        mCloudBtn = (ImageView) findViewById(R.id.image_cloud);
        mCloudBtn.setOnClickListener(this);
        mCleanBtn = (ImageView) findViewById(R.id.image_clean);
        mCleanBtn.setOnClickListener(this);

        mNavView = (SettingNavLinearLayout) findViewById(R.id.view_setting_nav);

        mViewPager = (ViewPager) findViewById(R.id.setting_viewpager);
        mAdapter = new SettingPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(new SettingPageChangeListener());

        Intent it = getIntent();
        if (it != null) {
            // Defaults to -1 when the extra is missing; values outside 0–2 are ignored and the
            // first page stays selected.
            int index = it.getIntExtra(INTENT_EXTRA_INDEX, -1);
            if (index >= 0 && index <= 2)
                mViewPager.setCurrentItem(index);
        }

    }

    @Override
    public void onClick(View v) {

        if (v == mSettingBtn) {
            mViewPager.setCurrentItem(0);
        } else if (v == mCloudBtn) {
            mViewPager.setCurrentItem(1);
        } else if (v == mCleanBtn) {
            mViewPager.setCurrentItem(2);
        }
    }

    public class SettingPagerAdapter extends FragmentPagerAdapter {

        public SettingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            if (position >= 0 && position < MAX_SETTING_FRAGMENT_COUNT) {
                fragment = SETTING_FRAGMENT[position];
            } else {
                // A position outside the range asserts and returns null.
                VLDebug.Assert(false);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return MAX_SETTING_FRAGMENT_COUNT;
        }

    }

    public class SettingPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int fragNo, float offset, int offsetPx) {

            // Passes raw scroll progress on so the nav indicator follows the swipe.
            mNavView.onPageScrolled(fragNo, offset, offsetPx);
        }

        @Override
        public void onPageSelected(int curPosition) {

            updateUI(curPosition);

        }
    }

    private void updateUI(int position) {
        // Resets all three buttons to their normal images before highlighting the selected one.
        mSettingBtn.setImageResource(R.drawable.setting_default);
        mCloudBtn.setImageResource(R.drawable.setting_cloud);
        mCleanBtn.setImageResource(R.drawable.setting_clean);
        if (position >= 0 && position < MAX_SETTING_FRAGMENT_COUNT) {
            // The guard keeps a bad position from indexing past SETTING_TITLE.
            mTopbar.setTitle(SETTING_TITLE[position]);
        }
        if (position == 0) {
            mSettingBtn.setImageResource(R.drawable.setting_default_press);
        } else if (1 == position) {
            mCloudBtn.setImageResource(R.drawable.setting_cloud_press);
        } else if (2 == position) {
            mCleanBtn.setImageResource(R.drawable.setting_clean_press);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base activity gets the result only when it is RESULT_OK; other results are dropped
        // entirely.
        if (resultCode == RESULT_OK) {
            // SSO Authorization
            if (requestCode == 32973) {
                // Request code 32973 is routed to the Sina Weibo SNS handler, then the result
                // still goes to super.
                SNS.onActivityResult(requestCode, resultCode, data, SNSType.SNSSinaWeibo);
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
