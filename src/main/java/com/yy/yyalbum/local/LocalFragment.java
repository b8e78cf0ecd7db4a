/*
 * Hosts two child fragments on the local photos page, a photo list and a folder list, and shows
 * one at a time by attaching it and detaching the other through the child fragment manager. Shared
 * settings (filter, header space, list mode, select support, gallery type) live in fields and are
 * pushed into each child when it is created or found again, so a child made later still gets the
 * current values. The class also relays for its children: they report panel requests and
 * touch-scroll events here, and these go on to the host activity's interfaces captured in
 * onAttach. onAttach must run before onCreateView, because the init methods hand mPageController
 * to the children. Selected photo MD5s merge folder picks returned through onActivityResult with
 * the current tab's own selection.
 */
package com.yy.yyalbum.local;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseFragment;
import com.yy.yyalbum.im.chat.SelectPhotosActivity;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.main.MainPageController;
import com.yy.yyalbum.main.OnBackPressListener;
import com.yy.yyalbum.main.OnTouchScrollEventListener;
import com.yy.yyalbum.main.PanelControlProxy;
import com.yy.yyalbum.main.TriggerCallback;
import com.yy.yyalbum.ui.PreHandleTouchEventViewPager;
import com.yy.yyalbum.ui.PullDownView;
import com.yy.yyalbum.vl.VLUmengAdapter;

import java.util.ArrayList;

public class LocalFragment extends YYAlbumBaseFragment implements View.OnClickListener, OnBackPressListener, OnTouchScrollEventListener, PanelControlProxy, PreHandleTouchEventViewPager.QuickScrollBarCallback, PullDownView.PanelStateChangeListener, PullDownView.PullDownChecker {
    /**
     * Argument key read in onCreate into mGalaryTypeApply, which is then put into the photo
     * child's arguments.
     */
    public static final String LOCAL_GALARTYPE_APPLY_KEY = "LOCAL_GALARTYPE_APPLY_KEY";

    /**
     * Tab ids kept in mCurrentTab and saved under STATE_CURR_TAB so the same tab comes back after
     * the fragment is recreated.
     */
    public static final int TAB_PHOTO = 0;
    public static final int TAB_ALBUM = 1;
    private static final String STATE_CURR_TAB = "state_curr_tab";
    protected int mCurrentTab = TAB_PHOTO;// 0为照片模式，1为文件夹模式
    protected boolean mFilterEnabled;// 是否打开过滤
    protected boolean mSelectEnabled;// 是否支持选择模式

    /**
     * MD5s picked per folder through LocalAlbumPhotoSelectActivity; null until the first such
     * result, and put ahead of the tab's own picks in getSelectedPhotoMd5s.
     */
    private ArrayList<String> mSelectedExtra;

    protected LocalPhotoFragment mPhotoFragment;
    protected LocalAlbumFragment mAlbumFragment;
    protected ViewGroup mOverLayout;
    protected ViewGroup mBottomContainer;
    protected PullDownView mPullDownView;
    protected Button mBtPhoto;
    protected Button mBtAlbum;
    protected Button mBtFilter;

    /**
     * Set by onPanelStateChanged, and cleared by onScrollChanged when the list scrolls by a
     * positive delta while the panel is out.
     */
    protected boolean mPanelAvailable; // 当前是否可以下拉出导航面板
    protected boolean mHeaderSpaceEnabled = true;// 当前是否打开header的空位置的支持

    protected PanelControlProxy mPanelControlProxy;
    protected OnTouchScrollEventListener mListViewTouchScrollDelegate;
    protected MainPageController mPageController;

    /**
     * A LocalListMode value; every child gets it at init, but requestSetListMode pushes it only to
     * the current tab's child.
     */
    protected int mMode = LocalListMode.NORMAL;

    public static final int REQ_CAMERA_CAPTURE = 200;
    private static final String FRAGMENT_TAG_PHOTO = "tag_local_photo";
    private static final String FRAGMENT_TAG_FOLDER = "tag_local_folder";

    protected int mGalaryTypeApply = 1;

    /**
     * One listener serves the pull-down hints of both children; a tap opens the panel.
     */
    protected InternalPullDownClickListener mPullDownClickListener = new InternalPullDownClickListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved tab is restored here so that the forced setTab in onCreateView rebuilds that
        // tab rather than the default.
        if (savedInstanceState != null) {
            mCurrentTab = savedInstanceState.getInt(STATE_CURR_TAB, TAB_PHOTO);
        }

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mGalaryTypeApply = bundle.getInt(LOCAL_GALARTYPE_APPLY_KEY,
                    mGalaryTypeApply);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        VLUmengAdapter.onPageStart("LocalFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        VLUmengAdapter.onPageEnd("LocalFragment");
    }

    /**
     * Hands the shared overlay only to the child of the current tab; any other caller gets null.
     * For example, the album child asking while the photo tab shows gets null, so a hidden child
     * cannot draw over the visible one.
     */
    public ViewGroup getOverLayout(Object caller) {
        if (mCurrentTab == TAB_ALBUM && caller == mAlbumFragment)
            return mOverLayout;
        else if (mCurrentTab == TAB_PHOTO && caller == mPhotoFragment)
            return mOverLayout;
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_local, null);

        mOverLayout = (ViewGroup) root
                .findViewById(R.id.local_photo_overlayout);
        mPullDownView = (PullDownView) root
                .findViewById(R.id.local_photo_pull_down_view);

        mBtPhoto = (Button) root.findViewById(R.id.local_photo_bt_photo);
        mBtAlbum = (Button) root.findViewById(R.id.local_photo_bt_album);
        mBtFilter = (Button) root.findViewById(R.id.local_photo_bt_filter);
        mBottomContainer = (ViewGroup) root.findViewById(R.id.local_bottom_container);
        mBtPhoto.setOnClickListener(this);
        mBtAlbum.setOnClickListener(this);
        mBtFilter.setOnClickListener(this);

        mPullDownView.setPullDownChecker(this);
        mPullDownView.setPanelStateChangeListener(this);
        // With header space on, the tab row keeps the view's default fixed offset; with it off,
        // the offset is 0.
        mPullDownView.setTabFixOffset(this.mHeaderSpaceEnabled ? mPullDownView.getDefaultTabFixOffset() : 0);

        // forceUpdate makes the filter button take its unselected look even though mFilterEnabled
        // may already be false, and it turns the filter off each time the view is rebuilt.
        this.setFilterEnable(false, true);

        FragmentManager fragmentMgr = this.getChildFragmentManager();
        // After a recreation the child manager gives back the children by tag; looking them up
        // lets the init calls rewire the restored instances, while tags that were never added give
        // null, which the init methods skip.
        mPhotoFragment = (LocalPhotoFragment) fragmentMgr.findFragmentByTag(FRAGMENT_TAG_PHOTO);
        mAlbumFragment = (LocalAlbumFragment) fragmentMgr.findFragmentByTag(FRAGMENT_TAG_FOLDER);

        initLocalPhotoFragment(mPhotoFragment);
        initLocalAlbumFragment(mAlbumFragment);

        // Forced so the tab buttons, the bottom bar and the attach/detach state are set up even
        // when mCurrentTab has not changed, creating the current tab's child if it is missing.
        setTab(mCurrentTab, true);

        // When setTab selected the album tab, mPhotoFragment can still be null here; this creates
        // it and adds it under the photo tag.
        if (mPhotoFragment == null) {
            mPhotoFragment = genLocalPhotoFragment();
            FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            trans.add(R.id.local_photo_container, mPhotoFragment, FRAGMENT_TAG_PHOTO).commit();
        }

        if (mPanelAvailable) {
            if (mCurrentTab == TAB_PHOTO) {
                mPhotoFragment.setPullDownHintVisible(true);
            } else if (mCurrentTab == TAB_ALBUM) {
                mAlbumFragment.setPullDownHintVisible(true);
            }
        }
        return root;
    }

    @Override
    public void onAttach(Activity act) {
        // Each interface is optional: if the activity lacks one, its field stays null and the
        // matching relay method does nothing (showEditPannel then returns null).
        if (act instanceof PanelControlProxy) {
            this.setPannelControlProxy((PanelControlProxy) act);
        }
        if (act instanceof OnTouchScrollEventListener) {
            this.setListTouchScrollDelegate((OnTouchScrollEventListener) act);
        }
        if (act instanceof MainPageController) {
            this.setMainPageController((MainPageController) act);
        }
        super.onAttach(act);
    }

    /**
     * A new photo child is wired through initLocalPhotoFragment and carries mGalaryTypeApply in
     * its arguments.
     */
    private LocalPhotoFragment genLocalPhotoFragment() {
        LocalPhotoFragment fragment = new LocalPhotoFragment();
        initLocalPhotoFragment(fragment);
        Bundle bundle = new Bundle();
        bundle.putInt("LOCAL_GALARYTYPE_APPLY_KEY", mGalaryTypeApply);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Accepts null so it can run on a by-tag lookup that found nothing. Unlike the album variant,
     * it leaves the hint visibility and the select support untouched.
     */
    private void initLocalPhotoFragment(LocalPhotoFragment fragment) {
        if (fragment != null) {
            fragment.setParent(this);
            fragment.setPullDownHintEnable(true);
            fragment.setFilterEnable(mFilterEnabled);
            fragment.setPanelControlProxy(this);
            fragment.setListTouchScrollDelegate(this);
            fragment.setMainPageController(mPageController);
            fragment.setHeaderSpaceEnable(mHeaderSpaceEnabled);
            fragment.setPullDownHintClickListener(mPullDownClickListener);
            fragment.requestSetListMode(mMode);
        }
    }

    private void initLocalAlbumFragment(LocalAlbumFragment fragment) {
        if (fragment != null) {
            fragment.setParent(this);
            fragment.setPullDownHintEnable(true);
            fragment.setFilterEnable(mFilterEnabled);
            fragment.setPanelControlProxy(this);
            fragment.setListTouchScrollDelegate(this);
            fragment.setMainPageController(mPageController);
            fragment.setHeaderSpaceEnable(mHeaderSpaceEnabled);
            fragment.setPullDownHintVisible(!mPanelAvailable);
            fragment.setPullDownHintClickListener(mPullDownClickListener);
            fragment.requestSetListMode(mMode);
            fragment.setSelectEnabled(mSelectEnabled);
        }
    }

    /**
     * Only stores the flag. It reaches the album child at its next initLocalAlbumFragment call
     * (new creation in setTab, or a lookup in onCreateView), and the photo child never receives
     * it.
     */
    public void setSelectEnabled(boolean enabled) {
        mSelectEnabled = enabled;
    }

    /**
     * Safe to call before the view exists thanks to the null checks; the stored value is applied
     * when onCreateView builds the view and the children.
     */
    public void setHeaderSpaceEnable(boolean headerSpaceEnabled) {
        this.mHeaderSpaceEnabled = headerSpaceEnabled;
        if (mPhotoFragment != null) {
            mPhotoFragment.setHeaderSpaceEnable(headerSpaceEnabled);
        }
        if (mAlbumFragment != null) {
            mAlbumFragment.setHeaderSpaceEnable(headerSpaceEnabled);
        }
        if (mPullDownView != null) {
            mPullDownView.setTabFixOffset(headerSpaceEnabled ? mPullDownView
                    .getDefaultTabFixOffset() : 0);
        }
    }

    private void setPannelControlProxy(PanelControlProxy proxy) {
        this.mPanelControlProxy = proxy;
    }

    private void setMainPageController(MainPageController controller) {
        this.mPageController = controller;
    }

    private void setListTouchScrollDelegate(OnTouchScrollEventListener delegate) {
        this.mListViewTouchScrollDelegate = delegate;
    }

    /**
     * Does nothing when the value is unchanged unless forced. mBtFilter is used without a null
     * check, so this needs the view from onCreateView. Example: the filter is off and the button
     * is tapped, so enable is true; both children get filtering and the button switches to its
     * selected drawable and color.
     */
    public void setFilterEnable(boolean enable, boolean forceUpdate) {
        if (this.mFilterEnabled != enable || forceUpdate) {
            this.mFilterEnabled = enable;
            if (this.mPhotoFragment != null) {
                this.mPhotoFragment.setFilterEnable(enable);
            }
            if (this.mAlbumFragment != null) {
                this.mAlbumFragment.setFilterEnable(enable);
            }
            if (enable) {
                this.mBtFilter.setBackgroundResource(R.drawable.btn_filter_selected);
                this.mBtFilter.setTextColor(getResources().getColor(R.color.photo_list_pannel_text_selected));
            } else {
                this.mBtFilter.setBackgroundResource(R.drawable.btn_filter_normal);
                this.mBtFilter.setTextColor(getResources().getColor(R.color.photo_list_pannel_text_not_selected));
            }
        }
    }

    /**
     * Unforced, so choosing the tab already shown changes nothing.
     */
    public void setTab(int tab) {
        setTab(tab, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_CURR_TAB, mCurrentTab);
        super.onSaveInstanceState(outState);
    }

    /**
     * Switches the shown child within one transaction: the new tab's child is added or attached
     * and the other is detached, so only one child is in the container at a time. A tab value
     * other than TAB_PHOTO or TAB_ALBUM updates mCurrentTab but nothing else.
     */
    private void setTab(int tab, boolean forceUpdate) {
        if (this.mCurrentTab != tab || forceUpdate) {
            // This runs while mCurrentTab still holds the outgoing tab, so onOverLayoutClear
            // reaches the child that owned the overlay; assigning the new tab first would notify
            // the wrong child.
            mOverLayout.removeAllViews();
            if (mCurrentTab == TAB_PHOTO && mPhotoFragment != null) {
                mPhotoFragment.onOverLayoutClear();
            } else if (mCurrentTab == TAB_ALBUM && mAlbumFragment != null) {
                mAlbumFragment.onOverLayoutClear();
            }
            this.mCurrentTab = tab;
            if (tab == TAB_PHOTO) {
                mBottomContainer.setVisibility(View.VISIBLE);
                mBtPhoto.setTextColor(getResources().getColor(R.color.photo_list_pannel_text_selected));
                mBtPhoto.setBackgroundResource(R.drawable.btn_pulldown_pannel_left_selected);
                mBtAlbum.setTextColor(getResources().getColor(R.color.photo_list_pannel_text_not_selected));
                mBtAlbum.setBackgroundResource(R.drawable.btn_pulldown_pannel_right_normal);
                FragmentTransaction trans = getChildFragmentManager().beginTransaction();
                if (mPhotoFragment == null) {
                    mPhotoFragment = genLocalPhotoFragment();
                    trans.add(R.id.local_photo_container, mPhotoFragment, FRAGMENT_TAG_PHOTO);
                } else {
                    trans.attach(mPhotoFragment);
                }
                if (mAlbumFragment != null) {
                    trans.detach(mAlbumFragment);
                }
                trans.commit();
            } else if (tab == TAB_ALBUM) {
                // The bottom container is shown only on the photo tab.
                mBottomContainer.setVisibility(View.GONE);
                mBtPhoto.setTextColor(getResources().getColor(R.color.photo_list_pannel_text_not_selected));
                mBtPhoto.setBackgroundResource(R.drawable.btn_pulldown_pannel_left_normal);
                mBtAlbum.setTextColor(getResources().getColor(R.color.photo_list_pannel_text_selected));
                mBtAlbum.setBackgroundResource(R.drawable.btn_pulldown_pannel_right_selected);
                FragmentTransaction trans = getChildFragmentManager().beginTransaction();
                if (mAlbumFragment == null) {
                    // The album child is created lazily on the first switch to that tab, wired
                    // before it is added.
                    mAlbumFragment = new LocalAlbumFragment();
                    initLocalAlbumFragment(mAlbumFragment);
                    trans.add(R.id.local_photo_container, mAlbumFragment, FRAGMENT_TAG_FOLDER);
                } else {
                    trans.attach(mAlbumFragment);
                }
                if (mPhotoFragment != null) {
                    trans.detach(mPhotoFragment);
                }
                trans.commit();
            }
        }
    }

    /**
     * If no photo child exists yet, this returns a new instance with only the hint enabled; it is
     * not wired through initLocalPhotoFragment or added to the fragment manager here.
     */
    public LocalPhotoFragment getPhotoFragment() {
        if (mPhotoFragment == null) {
            mPhotoFragment = new LocalPhotoFragment();
            mPhotoFragment.setPullDownHintEnable(true);
        }
        return mPhotoFragment;
    }

    @Override
    public boolean isReadyForPull() {
        boolean isReadyForPull = false;
        ListView listView = null;
        if (mCurrentTab == TAB_PHOTO) {
            if (mPhotoFragment != null) listView = mPhotoFragment.getListView();
        } else if (mCurrentTab == TAB_ALBUM) {
            if (mAlbumFragment != null) listView = mAlbumFragment.getListView();
        }
        if (listView != null) {
            View firstItem = listView.getChildAt(0);
            int top = firstItem == null ? 0 : firstItem.getTop();
            if (listView.getFirstVisiblePosition() == 0 && top == 0) {
                isReadyForPull = true;
            }
        }
        return isReadyForPull;
    }

    @Override
    public void onClick(View v) {
        // Switching tabs calls handleBack on the outgoing child, and inside SelectPhotosActivity
        // it also resets that child to list mode 0 (LocalListMode.NORMAL).
        if (v == mBtPhoto) {
            this.setTab(TAB_PHOTO);
            if (mAlbumFragment != null) {
                mAlbumFragment.handleBack();
                if (this.getActivity().getClass().equals(SelectPhotosActivity.class)) {
                    mAlbumFragment.requestSetListMode(0);
                }
            }
        } else if (v == mBtAlbum) {
            this.setTab(TAB_ALBUM);
            if (mPhotoFragment != null) {
                mPhotoFragment.handleBack();
                if (this.getActivity().getClass().equals(SelectPhotosActivity.class)) {
                    mPhotoFragment.requestSetListMode(0);
                }
            }
        } else if (v == mBtFilter) {
            // The toast reflects the state after the toggle, so it tells the user what the list
            // now shows.
            this.setFilterEnable(!mFilterEnabled, false);
            if (mFilterEnabled) {
                Toast.makeText(this.getActivity(), R.string.toast_local_photo_show_not_upload_only, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this.getActivity(), R.string.toast_local_photo_show_all_local, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPanelStateChanged(boolean panelAvailable) {
        mPanelAvailable = panelAvailable;
        if (mCurrentTab == TAB_ALBUM && mAlbumFragment != null) {
            mAlbumFragment.setPullDownHintVisible(!panelAvailable);
        } else if (mCurrentTab == TAB_PHOTO && mPhotoFragment != null) {
            mPhotoFragment.setPullDownHintVisible(!panelAvailable);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (mCurrentTab == TAB_PHOTO) {
            return mPhotoFragment.handleBack();
        } else if (mCurrentTab == TAB_ALBUM) {
            return mAlbumFragment.handleBack();
        }
        return false;
    }

    @Override
    public View showEditPannel(int layoutId, int gravity) {
        return this.mPanelControlProxy != null ? this.mPanelControlProxy
                .showEditPannel(layoutId, gravity) : null;
    }

    @Override
    public void hideEditPannel(int gravity) {
        if (this.mPanelControlProxy != null) {
            this.mPanelControlProxy.hideEditPannel(gravity);
        }
    }

    @Override
    public void onScrollChanged(int scrollDelta, Object caller, TriggerCallback callback) {
        if (scrollDelta > 0 && this.mPanelAvailable) {
            this.mPanelAvailable = false;
            this.mPullDownView.showPanel(false);
        }
        if (this.mListViewTouchScrollDelegate != null) {
            this.mListViewTouchScrollDelegate.onScrollChanged(scrollDelta,
                    this, callback);
        }
    }

    @Override
    public void onDownMotionEvent() {
        if (this.mListViewTouchScrollDelegate != null) {
            this.mListViewTouchScrollDelegate.onDownMotionEvent();
        }
    }

    @Override
    public void onUpOrCancelMotionEvent() {
        if (this.mListViewTouchScrollDelegate != null) {
            this.mListViewTouchScrollDelegate.onUpOrCancelMotionEvent();
        }
    }

    @Override
    public boolean isQuickScrollBarAvailable() {
        boolean isQuicBarShow = true;
        if (mCurrentTab == TAB_ALBUM) {
            isQuicBarShow = false;
        }
        return isQuicBarShow;
    }

    @Override
    public void onFragmentDisappear() {
        if (mCurrentTab == TAB_PHOTO) {
            if (mPhotoFragment != null) {
                mPhotoFragment.onFragmentDisappear();
            }
        } else if (mCurrentTab == TAB_ALBUM) {
            if (mAlbumFragment != null) {
                mAlbumFragment.onFragmentDisappear();
            }
        }
        super.onFragmentDisappear();
    }

    /**
     * Builds a new list on each call: mSelectedExtra first, then the current tab's selection; the
     * hidden tab is ignored and duplicates are kept. Example: extras [a, b] and photo tab picks
     * [b, c] give [a, b, b, c].
     */
    public ArrayList<String> getSelectedPhotoMd5s() {
        ArrayList<String> photoMd5s = new ArrayList<String>();
        if (mSelectedExtra != null) {
            photoMd5s.addAll(mSelectedExtra);
        }
        if (mCurrentTab == TAB_PHOTO) {
            if (mPhotoFragment != null) {
                photoMd5s.addAll(mPhotoFragment.getSelectedPhotoMd5s());
            }
        } else if (mCurrentTab == TAB_ALBUM) {
            if (mAlbumFragment != null) {
                photoMd5s.addAll(mAlbumFragment.getSelectedPhotoMd5s());
            }
        }
        return photoMd5s;
    }

    public void requestSetListMode(int mode) {
        // Stored so a child created or re-found later gets this mode at init; only the visible
        // child is updated now.
        mMode = mode;
        if (mCurrentTab == TAB_PHOTO) {
            if (mPhotoFragment != null) {
                mPhotoFragment.requestSetListMode(mode);
            }
        } else if (mCurrentTab == TAB_ALBUM) {
            if (mAlbumFragment != null) {
                mAlbumFragment.requestSetListMode(mode);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (476 == requestCode && resultCode == Activity.RESULT_OK) {
            MainActivity.backToMain(getActivity(), 5);
        }
        if (REQ_CAMERA_CAPTURE == requestCode && resultCode == Activity.RESULT_OK) {
            // Asks for a rescan of the external storage root so a new camera photo gets picked
            // up; media-mounted is only broadcast where the platform still allows it.
            Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
            Intent scannerIntent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    ? Intent.ACTION_MEDIA_SCANNER_SCAN_FILE : Intent.ACTION_MEDIA_MOUNTED, uri);
            this.getActivity().sendBroadcast(scannerIntent);
        }
        if (LocalAlbumPhotoSelectActivity.REQ_SELECT_PHOTO == requestCode && resultCode == Activity.RESULT_OK) {
            // a folder's picks replace only that folder's earlier picks
            if (mSelectedExtra == null) {
                mSelectedExtra = new ArrayList<String>();
            }
            // Example: extras [x, a] and a folder returning all [a, b, c] with selected [c] leave
            // [x, c]. data must carry both lists, since neither is checked for null.
            mSelectedExtra.removeAll(data.getStringArrayListExtra(LocalAlbumPhotoSelectActivity.EXTRA_ALL_MD5S));
            mSelectedExtra.addAll(data.getStringArrayListExtra(LocalAlbumPhotoSelectActivity.EXTRA_SELECTED_MD5S));
        }
    }

    /**
     * Opens the pull-down panel when a child's pull-down hint is tapped.
     */
    private class InternalPullDownClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            LocalFragment.this.mPullDownView.showPanel(true);
        }

    }

}
