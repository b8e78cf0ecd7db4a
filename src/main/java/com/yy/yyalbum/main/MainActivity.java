/*
 * Runs the main album screen: a ViewPager whose page count, order, fragments, ids and icons all
 * come from a TabBarSortManager, shown under a top bar, a scrolling tab bar and top and bottom
 * edit panels. Intent extras or saved state choose the opening page through setCurrentPage, both
 * on creation and on each new intent. Scroll reports from the current page hide or show the tab
 * bar, and page changes tell fragments that they appear or disappear. The sort screen's result
 * string resets the manager's order. Back is offered first to the current fragment; otherwise a
 * second press within 1500 ms exits.
 */
package com.yy.yyalbum.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.yy.sdk.push.PushManager;
import com.yy.sdk.req.ResultListener;
import com.yy.sdk.udata.AppUserData;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.YYAlbumBaseFragment;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.im.chat.ChatListActivity;
import com.yy.yyalbum.local.BackupNotiManager;
import com.yy.yyalbum.local.LocalFragment;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photolist.CalcSize;
import com.yy.yyalbum.photolist.PhotoListFragment;
import com.yy.yyalbum.space.SpaceModel;
import com.yy.yyalbum.square.SquareFragment;
import com.yy.yyalbum.ui.EditPannelWrapper;
import com.yy.yyalbum.ui.PageScrollTabBar;
import com.yy.yyalbum.ui.PageScrollTabView;
import com.yy.yyalbum.ui.PreHandleTouchEventViewPager;
import com.yy.yyalbum.ui.PreHandleTouchEventViewPager.QuickScrollBarCallback;
import com.yy.yyalbum.uinfo.UserProfileActivity;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLUtils;
import com.yy.yyalbum.widget.topbar.AlbumMainViewTopBar;

import java.util.HashMap;

public class MainActivity extends YYAlbumBaseActivity implements View.OnClickListener, InitValueProvider, MainPageController,
        OnTouchScrollEventListener, PanelControlProxy, TabBarSortManager.TabBarSortCallBack,
        PageScrollTabView.OnPageChangedCallback, PreHandleTouchEventViewPager.QuickScrollBarCallback {

    /**
     * Reads everything by position from mTabBarSortManager, so positions are sort indices (the
     * user's tab order), not the fixed alias indices that setCurrentPage works with.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter implements PageScrollTabView.IconTabProvider {
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public int getCount() {
            return mTabBarSortManager.getSortIndexFragmentCount();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = mTabBarSortManager.getSortIndexFragment(position);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every object makes the ViewPager drop and re-add all
            // pages on notifyDataSetChanged, so a new tab order takes effect instead of pages
            // staying at their old positions.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter may hand back a fragment the FragmentManager already holds
            // (found by the tag built from getItemId) without calling getItem. Recording it here
            // keeps getExistSortIndexFragment pointing at the live instance. Fragments that are
            // not YYAlbumBaseFragment are returned but not recorded.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment != null && fragment instanceof YYAlbumBaseFragment) {
                mTabBarSortManager.putSortIndexFragment((YYAlbumBaseFragment) fragment, position);
            }
            return fragment;
        }

        @Override
        public long getItemId(int position) {
            // The item id feeds the fragment tag, so an id tied to the tab rather than to its
            // position lets a moved tab find its existing fragment. When the manager gives -1, the
            // position itself is used as the id.
            long sortIndexItemId = mTabBarSortManager.getSortIndexItemId(position);
            if (sortIndexItemId == -1)
                sortIndexItemId = super.getItemId(position);
            return sortIndexItemId;
        }

        @Override
        public int getPageNormalIconResId(int position) {
            return mTabBarSortManager.getSortIndexNormalIconResId(position);
        }

        @Override
        public int getPagePressedIconResId(int position) {
            return mTabBarSortManager.getSortIndexPressedIconResId(position);
        }

        @Override
        public int getAlbumType(int position) {
            int aliasIndex = mTabBarSortManager.sortIndexToAliasIndex(position);
            // Alias indices equal the PAGE_ constants (setCurrentPage maps PAGE_BABY to 4,
            // PAGE_PERSON to 3), so alias 4 gives type 2, alias 3 gives type 1, and every other
            // tab gives 0.
            return aliasIndex == PAGE_BABY ? 2 : (aliasIndex == PAGE_PERSON ? 1 : 0);
        }

        /**
         * Unlike getItem, this only returns a fragment the manager already holds, so callers must
         * handle null for pages that have not been created yet.
         */
        public Fragment getFragment(int position) {
            return mTabBarSortManager.getExistSortIndexFragment(position);
        }
    }

    public static final int SORT_TAB_REQUEST_CODE = 101;
    public static final int SETTING_REQUEST_CODE = 102;

    /**
     * Thresholds are in dp and are turned into pixels with VLUtils.dip2px in onScrollChanged.
     * Hiding needs more than 40 dp of accumulated downward scroll; showing needs more than 100 dp
     * upward.
     */
    private static final int TABBAR_HIDE_TRIGGER_OFFSETSUM = 40;
    private static final int TABBAR_SHOW_TRIGGER_OFFSETSUM = 100;

    /**
     * After the distance threshold is passed, more than this many further reports in the same
     * direction are needed before the tab bar toggles.
     */
    private static final int TABBAR_SHOWHIDE_TRIGGER_INCREASECOUNT = 3;

    private MainPagerAdapter mAdapter;
    private PageScrollTabBar mScrollTabBar;
    private PageScrollTabView mScrollTabView;
    private PreHandleTouchEventViewPager mViewPager;
    private AlbumMainViewTopBar mTopbar;
    private EditPannelWrapper mTopPannelWrapper;
    private EditPannelWrapper mBottomPannelWrapper;
    /**
     * Last scrollY seen from the current page; onScrollChanged computes each step as the
     * difference from it.
     */
    private int mPreScrollY = 0;
    /**
     * Tracks whether the tab bar is visible. showTabBar and hideTabBar do not set it, so every
     * caller updates it after calling them.
     */
    private boolean mTabBarShown = true;
    /**
     * Signed count: it rises for downward reports past the hide threshold and falls for upward
     * reports past the show threshold.
     */
    private int mScrollYIncreaseCount = 0;
    private int mScrollYOffsetSum = 0;
    private ImageButton mTabBarMoreBtn;
    private TabBarSortManager mTabBarSortManager;
    /**
     * Page that last received onFragmentAppear, so onPageSelected knows which page to tell to
     * disappear.
     */
    private int mPreSelectedPageIndex = 0;
    /**
     * Time of the last back press that showed the quit toast. It starts at 0, so the first press
     * never exits.
     */
    private long mLastPressBackTime = 0;
    private Toast mQuitToast;

    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run before initLoader below, which passes mTopbar as the loader callbacks.
        setupTopBar();

        mTopPannelWrapper = new EditPannelWrapper(this);
        mBottomPannelWrapper = new EditPannelWrapper(this);

        mScrollTabBar = (PageScrollTabBar) findViewById(R.id.pagescrolltabbar);
        mScrollTabView = (PageScrollTabView) findViewById(R.id.pagescrolltabs);

        // Created before the adapter because every adapter method reads it; it receives this
        // activity, which implements TabBarSortCallBack.
        mTabBarSortManager = new TabBarSortManager(this);

        mAdapter = new MainPagerAdapter(getSupportFragmentManager());
        mViewPager = (PreHandleTouchEventViewPager) findViewById(R.id.viewPager);
        mViewPager.setQuickScrollBarCallback(this);
        
        // The adapter must be set before the tab view is bound to the pager and before
        // handleIntent moves to a page.
        mViewPager.setAdapter(mAdapter);
        mViewPager.setPageMargin(CalcSize.MARGIN_WIDTH);
        mScrollTabView.setViewPager(mViewPager);
        mScrollTabView.setPageChangedCallback(this);

        mTabBarMoreBtn = (ImageButton) findViewById(R.id.pagescrolltabbar_morebtn);
        mTabBarMoreBtn.setOnClickListener(this);

        // Made once and kept so that onBackPressed cancels the same toast it showed. The lint
        // suppression covers creating a toast here without calling show().
        mQuitToast = Toast.makeText(this, R.string.double_click_back_to_quit_text, Toast.LENGTH_SHORT);

        final LoaderManager lm = getSupportLoaderManager();
        lm.initLoader(0, null, mTopbar);

        // Inside handleIntent, saved state, when present, overrides the intent extras.
        handleIntent(getIntent(), savedInstanceState);
        VLApplication.instance().updateCheckStart(3 * 1000);
        // These ids are handled in onMessage; onDestroy unregisters this activity from the message
        // manager.
        registerMessageIds(YYAlbumConstants.MSG_NEW_POST_MESSAGE_COUNT_CHANGE, YYAlbumConstants.MSG_NEW_FANS_COUNT_CHANGE, YYAlbumConstants.MSG_OFFICIAL_USER_CHANGE);
        
        PushManager pushm = PushManager.getInstance();
        
        // Push registration happens only when PushManager reports its condition is met, and it
        // uses the application context rather than the activity.
        if (pushm.checkPushCondition()) {
        	pushm.register(YYAlbumApplication.instance().getApplicationContext());
        }

        NetModel netModel = getModel(NetModel.class);
        netModel.releaseLoginSTNoti();
    }

    @Override
    protected void onStart() {
        SpaceModel spaceModel = getModel(SpaceModel.class);
        NetModel netModel = getModel(NetModel.class);
        // The space model's login work and upload-bonus check run only when the net model's login
        // state is 2. Notification 6001 is cancelled on every start either way.
        if (netModel.loginST() == 2) {
            spaceModel.onLogin();
            spaceModel.checkShowUploadBonus();
        }
        spaceModel.cancelNotification(6001);
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the cached user data on every resume so the top bar shows the current avatar
        // and name, then reloads the notification state.
        UserInfoModel infoModel = getModel(UserInfoModel.class);
        AppUserData dat = infoModel.appUserData();
        mTopbar.setUserImageUrl(dat.headIcon);
        mTopbar.setUserNameText(dat.name);
        mTopbar.initNotificaion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        YYAlbumApplication.instance().getMessageManager().unregisterMessageHandler(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        VLDebug.logD("onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode);
        // Only an OK result from the sort screen is used. SortTabActivity sets RESULT_OK only
        // after putting a non-null string under the key, and the null check below guards that too.
        if (requestCode == SORT_TAB_REQUEST_CODE && resultCode == RESULT_OK) {
            final String configstr = intent.getExtras().getString(SortTabActivity.SORT_TAB_REQUEST_DATAKEY);
            if (configstr != null) {
                // This only resets the manager's order; the pager and tab view refresh only when
                // notifyDataSetChanged runs, which onTabBarSortFinished does.
                mTabBarSortManager.resetConfigSortIndexString(configstr);
            }
        }
    }

    /**
     * Both must be told: the adapter rebuilds the pages and the tab view rebuilds its icons, so
     * updating only one leaves them out of step.
     */
    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
        mScrollTabView.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        int position = mViewPager.getCurrentItem();
        Fragment fragment = mAdapter.getFragment(position);
        // The current page gets the back key first. The double-press exit applies only when that
        // page is null, is not an OnBackPressListener, or returns false.
        if (!(fragment instanceof OnBackPressListener) || !((OnBackPressListener) fragment).onBackPressed()) {
            // Example: a press at 10,000 ms shows the toast and stores that time. A press at
            // 11,000 ms (1,000 ms later) exits, while a press at 12,000 ms shows the toast again
            // and restarts the window.
            if ((System.currentTimeMillis() - mLastPressBackTime) < 1500) {
                super.onBackPressed();
                // Cancelled after exiting so the quit toast does not stay on screen.
                mQuitToast.cancel();
            } else {
                mQuitToast.setDuration(2);
                mQuitToast.show();
                mLastPressBackTime = System.currentTimeMillis();
            }
        }
    }

    public void setupTopBar() {
        mTopbar = (AlbumMainViewTopBar) findViewById(R.id.tb_topbar);
        // A layout without the top bar skips all top bar setup, including the delayed user-info
        // fetch.
        if (mTopbar != null) {
            mTopbar.setTopBarClickListener(this);
            final UserInfoModel infoModel = getModel(UserInfoModel.class);
            AppUserData dat = infoModel.appUserData();
            mTopbar.setUserImageUrl(dat.headIcon);
            mTopbar.setUserNameText(dat.name);
            // After 2000 ms on the main thread, fetches fresh user info. On success the top bar is
            // updated again; on failure it keeps the cached values. The official-users request is
            // sent whether or not that fetch succeeds.
            scheduleMain(2000, new VLBlock() {

                @Override
                protected void process(boolean canceled) {
                    infoModel.fetchMyUserInfo(new ResultListener() {

                        @Override
                        public void onOpSuccess() {
                            AppUserData dat = infoModel.appUserData();
                            mTopbar.setUserImageUrl(dat.headIcon);
                            mTopbar.setUserNameText(dat.name);
                        }

                        @Override
                        public void onOpFailed(int res) {
                        }
                    });
                    infoModel.getOfficialUsers(MainActivity.this);
                }
            });
        }
    }

    public void hideAllEditPannel() {
        mTopPannelWrapper.hideEditPannel();
        mBottomPannelWrapper.hideEditPannel();
    }

    private int getPressedIconResId(int pos) {
        return mAdapter.getPagePressedIconResId(pos);
    }

    private int getTopbarTitleResId(int pos) {
        return mTabBarSortManager.getSortIndexTopbarTitleResId(pos);
    }

    /**
     * Showing the bar puts the current page's title back in the top bar and clears the middle
     * icon.
     */
    public void showTabBar() {
        mScrollTabBar.showTabBar();
        mTopbar.setMidIconDrawable(null);
        mTopbar.setCenterText(getResources().getString(getTopbarTitleResId(mViewPager.getCurrentItem())));
    }

    /**
     * While the tab bar is hidden, the top bar shows the current page's pressed icon in place of
     * its title text, so the page stays identified.
     */
    public void hideTabBar() {
        mScrollTabBar.hideTabBar();
        mTopbar.setMidIconDrawable(getResources().getDrawable(getPressedIconResId(mViewPager.getCurrentItem())));
        mTopbar.setCenterText("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.editpanel_cancelbtn:
            hideAllEditPannel();
            break;
        case R.id.pagescrolltabbar_morebtn:
            Intent intent = new Intent(this, SortTabActivity.class);
            // The sort screen gets the current order string and returns its new one to
            // onActivityResult under the same key.
            intent.putExtra(SortTabActivity.SORT_TAB_REQUEST_DATAKEY, mTabBarSortManager.getSortConfigString());
            startActivityForResult(intent, SORT_TAB_REQUEST_CODE);
            // The page behind the sort screen is told it disappears, since the sort screen covers
            // it.
            YYAlbumBaseFragment fragment = mTabBarSortManager.getExistSortIndexFragment(mViewPager.getCurrentItem());
            if (fragment != null)
                fragment.onFragmentDisappear();
            break;
        case R.id.album_topbar_left:
        case R.id.user_image:
            // Both the left area and the avatar open the profile of the logged-in uid.
            UserProfileActivity.startActivity(this, getModel(NetModel.class).sdkUserData().uid);
            break;
        case R.id.msg_action_btn:
        	Intent chat_intent = new Intent(this,ChatListActivity.class);
        	startActivity(chat_intent);
            break;
        case R.id.more_action_btn:
            if (mTopbar != null)
                mTopbar.showCustomMenu();
            break;
        default:
            break;
        }
    }

    @Override
    public View showEditPannel(int layoutRes, int pannelPosition) {
        // Any position other than PANNEL_POSITION_BOTTOM, not only PANNEL_POSITION_TOP, uses the
        // top wrapper. Only the bottom wrapper is given a position argument.
        return pannelPosition == PANNEL_POSITION_BOTTOM ? mBottomPannelWrapper.showEditPannel(this, layoutRes,
                PANNEL_POSITION_BOTTOM) : mTopPannelWrapper.showEditPannel(this, layoutRes);
    }

    @Override
    public void hideEditPannel(int pannelPosition) {
        // Uses the same split as showEditPannel: anything but bottom hides the top panel.
        if (pannelPosition == PANNEL_POSITION_BOTTOM) {
            mBottomPannelWrapper.hideEditPannel();
        } else {
            mTopPannelWrapper.hideEditPannel();
        }
    }

    @Override
    public void onScrollChanged(int scrollY, Object caller, TriggerCallback callback) {
        // Reports from any page other than the current one are ignored entirely, including the
        // update to mPreScrollY.
        if (caller == mTabBarSortManager.getExistSortIndexFragment(mViewPager.getCurrentItem())) {
            // Reaching the top shows the tab bar if it is hidden and resets the report count, but
            // leaves the offset sum unchanged.
            if (scrollY == 0) {
                if (!mTabBarShown) {
                    showTabBar();
                    mTabBarShown = true;
                    if (callback != null)
                        callback.downTrigger();
                }
                mScrollYIncreaseCount = 0;
            } else {
                // The offset sum grows by each step. When the direction turns, the sum is cut to 0
                // after the step is added, so the first step in the new direction is dropped.
                int scrollYDif = scrollY - mPreScrollY;
                mScrollYOffsetSum += scrollYDif;
                if (scrollYDif > 0) {
                    if (mScrollYOffsetSum < 0)
                        mScrollYOffsetSum = 0;
                    // Example, at a density where 40 dp is 80 px, scrolling down 30 px per report:
                    // the sum goes 30, 60, 90, so the third report is the first one counted. The
                    // count reaches 4 on the sixth report, which hides the bar, calls upTrigger
                    // and clears both sum and count. The sum is not cleared between counted
                    // reports, so each further downward report counts.
                    if (mScrollYOffsetSum > VLUtils.dip2px(TABBAR_HIDE_TRIGGER_OFFSETSUM)) {
                        ++mScrollYIncreaseCount;
                        if (mScrollYIncreaseCount > TABBAR_SHOWHIDE_TRIGGER_INCREASECOUNT) {
                            if (mTabBarShown) {
                                hideTabBar();
                                mTabBarShown = false;
                            }
                            // The reset and upTrigger run even if the bar was already hidden.
                            mScrollYIncreaseCount = 0;
                            mScrollYOffsetSum = 0;
                            if (callback != null)
                                callback.upTrigger();
                        }
                    }
                } else if (scrollYDif < 0) {
                    if (mScrollYOffsetSum > 0)
                        mScrollYOffsetSum = 0;
                    // The count is not reset when the direction changes, so leftover downward
                    // counts must be worked off first. Starting from +2, it takes six counted
                    // upward reports to drop below -3.
                    if (mScrollYOffsetSum < -VLUtils.dip2px(TABBAR_SHOW_TRIGGER_OFFSETSUM)) {
                        --mScrollYIncreaseCount;
                        if (mScrollYIncreaseCount < -TABBAR_SHOWHIDE_TRIGGER_INCREASECOUNT) {
                            if (!mTabBarShown) {
                                showTabBar();
                                mTabBarShown = true;
                            }
                            mScrollYIncreaseCount = 0;
                            mScrollYOffsetSum = 0;
                            if (callback != null)
                                callback.downTrigger();
                        }
                    }
                }
            }
            mPreScrollY = scrollY;
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent() {
    }

    @Override
    public void onTabBarSortFinished() {
        // Refreshes the pager and the tab view once the new order is set.
        notifyDataSetChanged();
    }


    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Any page change shows the tab bar, so a page is never entered with the bar hidden.
        showTabBar();
        mTabBarShown = true;
        // Either fragment may be null when the manager holds no instance yet; its notification is
        // then skipped.
        if (mPreSelectedPageIndex != position) {
            YYAlbumBaseFragment prefragment = mTabBarSortManager.getExistSortIndexFragment(mPreSelectedPageIndex);
            if (prefragment != null)
                prefragment.onFragmentDisappear();
        }
        YYAlbumBaseFragment fragment = mTabBarSortManager.getExistSortIndexFragment(position);
        if (fragment != null)
            fragment.onFragmentAppear();
        mPreSelectedPageIndex = position;
        
    }

    @Override
    public boolean isQuickScrollBarAvailable() {
        int position = mViewPager.getCurrentItem();
        Fragment fragment = mAdapter.getFragment(position);
        // Defaults to true when the page is null or does not implement the callback, since
        // instanceof is false for null.
        return fragment instanceof QuickScrollBarCallback ? ((QuickScrollBarCallback) fragment).isQuickScrollBarAvailable() : true;
    }

    @Override
    public void requestHideTabBar() {
        // The flag guard makes repeated requests no-ops; requestShowTabBar works the same way.
        if (mTabBarShown) {
            hideTabBar();
            mTabBarShown = false;
        }
    }

    @Override
    public void requestShowTabBar() {
        if (!mTabBarShown) {
            showTabBar();
            mTabBarShown = true;
        }
    }
    
    @Override
    public void setCurrentPage(final int pageId) {
        // A plain page switch: no quick position (0), mode -1 (which matches no mode), and no
        // back-to flag.
        setCurrentPage(pageId, 0, -1, false);
    }

    @Override
    public void setCurrentPage(final int pageId, final long quickId, final int mode, final boolean backTo) {

        // Maps each page id to a fixed alias index. An unknown id stays -1 and is passed to the
        // manager as is.
        int aliasIdx = -1;
        switch (pageId) {
        case PAGE_LOCAL:
            aliasIdx = 0;
            break;
        case PAGE_CLOUD:
            aliasIdx = 1;
            break;
        case PAGE_LOCATION:
            aliasIdx = 2;
            break;
        case PAGE_PERSON:
            aliasIdx = 3;
            break;
        case PAGE_BABY:
            aliasIdx = 4;
            break;
        case PAGE_SQUARE:
            aliasIdx = 5;
            break;
        }

        int sortIndex = mTabBarSortManager.aliasIndexToSortIndex(aliasIdx);
        // Does nothing when the manager has no sort position for the alias index.
        if (sortIndex != -1) {
            Fragment fragment = mTabBarSortManager.getExistSortIndexFragment(sortIndex);
            // Visibility is read before switching, because setCurrentItem can create or show the
            // page.
            boolean visible = fragment == null ? false : fragment.isVisible();
            mViewPager.setCurrentItem(sortIndex);
            // Re-read after the switch, because instantiating the page may record it in the
            // manager through instantiateItem.
            if (fragment == null)
                fragment = mTabBarSortManager.getExistSortIndexFragment(sortIndex);
            
            // A quickId of 0 means there is no position to jump to. A visible list jumps now; any
            // other list queues the jump through postQuickPosition.
            if (quickId != 0 && fragment instanceof PhotoListFragment) {
                if (visible) {
                    ((PhotoListFragment) fragment).quickPosition(quickId);
                } else {
                    ((PhotoListFragment) fragment).postQuickPosition(quickId);
                }
            } else if (aliasIdx == PAGE_LOCAL && mode == MODE_UPLOAD_CTRL) {
                // aliasIdx is compared with PAGE_LOCAL, which works because both are 0. If the
                // local page has no fragment yet, the mode is stored in the map that
                // getInitValues(PAGE_LOCAL) returns; otherwise a LocalFragment is switched
                // directly.
                if (fragment == null) {
                    mLocalPageInitValues.put(KEY_MODE, mode);
                } else if (fragment instanceof LocalFragment){
                    ((LocalFragment) fragment).requestSetListMode(mode);
                }
            }

            // Only a square page gets the back-to flag, and only when the flag is true.
            if (backTo && fragment instanceof SquareFragment) {
                ((SquareFragment) fragment).setBackTo(backTo);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent comes with no saved state, so its extras always decide the page.
        handleIntent(intent, null);
    }

    private void handleIntent(Intent intent, Bundle savedInstanceState) {
        int pageId = 0;
        long quickId = 0;
        int mode = MODE_NORMAL;
        boolean backTo = false;
        // Saved state wins and restores only the page id (0, the local page, if absent); quick id,
        // mode and back-to keep their defaults, including MODE_NORMAL. When read from an intent, a
        // missing mode becomes -1 rather than MODE_NORMAL.
        if (savedInstanceState != null) {
            pageId = savedInstanceState.getInt(KEY_PAGEID);
        } else if (intent != null) {
            pageId = intent.getIntExtra(KEY_PAGEID, 0);
            quickId = intent.getLongExtra(KEY_QUICKID, 0);
            mode = intent.getIntExtra(KEY_MODE, -1);
            backTo = intent.getBooleanExtra(KEY_BACKTO, false);
        }
        setCurrentPage(pageId, quickId, mode, backTo);

        // Backup pause and finish notifications are hidden each time an intent is handled, from
        // onCreate and onNewIntent alike.
        BackupNotiManager.instance().hidePauseAndFinishNoti(getApplicationContext());
    }

    /**
     * With CLEAR_TOP plus SINGLE_TOP, a running MainActivity is brought forward, the activities
     * above it are removed, and it receives the intent in onNewIntent. No mode extra is set, so
     * handleIntent reads -1; back-to is always true.
     */
    public static void backToMain(Context context, int pageId, long quickId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(KEY_PAGEID, pageId);
        intent.putExtra(KEY_QUICKID, quickId);
        intent.putExtra(KEY_BACKTO, true);
        context.startActivity(intent);
    }

    public static void backToMain(Context context, int pageId) {
        // A quick id of 0 means no list position.
        backToMain(context, pageId, 0L);
    }

    @Override
    public void onMessage(int msgId, Object msgParam) {
        // These are the ids registered in onCreate.
        if (msgId == YYAlbumConstants.MSG_NEW_POST_MESSAGE_COUNT_CHANGE || msgId == YYAlbumConstants.MSG_NEW_FANS_COUNT_CHANGE) {
            // Either count change reloads the top bar's notification state.
            mTopbar.initNotificaion();
        }
        if (msgId == YYAlbumConstants.MSG_OFFICIAL_USER_CHANGE) {
            mTopbar.updateOfficailTag();
        }
    }
    
    /**
     * Extra keys shared by backToMain, handleIntent and the saved-state bundle.
     */
    public static final String KEY_PAGEID = "pageId";
    public static final String KEY_QUICKID = "quickId";
    public static final String KEY_MODE = "mode";
    public static final String KEY_BACKTO = "backto";

    /**
     * Holds start-up values only for the local page; setCurrentPage fills it when that page has no
     * fragment yet.
     */
    HashMap<String, Object> mLocalPageInitValues = new HashMap<String, Object>();

    @Override
    public HashMap<String, Object> getInitValues(int pageId) {
        // Every page id other than PAGE_LOCAL gets null.
        return PAGE_LOCAL == pageId ? mLocalPageInitValues : null;
    }

    @Override
    public void clearPageValues(int pageId) {
        // Only the local page's map is cleared; other ids are ignored.
        if (PAGE_LOCAL == pageId)
            mLocalPageInitValues.clear();
    }
}
