/*
 * Shows the device's local photos as a list of day partitions, one per time group, and keeps it in
 * step with photo and backup events. Data is loaded a page at a time on scheduler queue 2, then
 * handed to queue 0, the queue setListMode uses to reach the main thread, which swaps in mData,
 * mPhotoItemMap and the adapter contents. mLoadingState decides whether an incoming change message
 * reloads at once or only sets mIsPhotoInfoInvalid, which postWaiting checks five seconds after
 * each load. Upload-success and backup start/cancel events are queued under their own locks and
 * drained by short delayed tasks that update per-partition progress. The adapter's mode decides
 * how clicks act: 0 normal, 1 selection, 2 pick, 3 upload control.
 */
package com.yy.yyalbum.local;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.file.TaskStatus;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.galary.BatchPhotoMd5sProvider;
import com.yy.yyalbum.galary.PhotoGalaryActivity;
import com.yy.yyalbum.local.list.BasePhotoAdapter;
import com.yy.yyalbum.local.list.BasePhotoListView;
import com.yy.yyalbum.local.list.EmptyView;
import com.yy.yyalbum.local.list.LoadingView;
import com.yy.yyalbum.local.list.TimeScrollBarAdapter;
import com.yy.yyalbum.main.MainPageController;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photo.PhotoDelUtils;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.TimePhotoGroup;
import com.yy.yyalbum.setting.SettingModel;
import com.yy.yyalbum.ui.QuickScrollBar;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.util.SelectPictureUtil;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLDialog;
import com.yy.yyalbum.vl.VLMessageManager;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.vl.VLUmengAdapter;
import com.yy.yyalbum.vl.VLUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the listener for its own adapter, load-more footer, pull-down hint, scroll bar and
 * message manager, so every callback here comes from views or events this fragment wires up
 * itself.
 */
public class LocalPhotoFragment extends LocalBaseFragment implements
        View.OnClickListener,
        BatchPhotoMd5sProvider,
        BasePhotoAdapter.OnHeaderControlClickListener,
        BasePhotoAdapter.OnItemClickListener,
        BasePhotoAdapter.OnItemControlClickListener,
        BasePhotoAdapter.OnItemLongClickListener,
        VLMessageManager.VLMessageHandler,
        QuickScrollBar.ScrollListenerCallback {
    /**
     * Argument key read in onCreate; the int it carries replaces mGalaryTypeApply, which is passed
     * on to PhotoGalaryActivity when a photo is opened.
     */
    public static final String LOCAL_GALARYTYPE_APPLY_KEY = "LOCAL_GALARYTYPE_APPLY_KEY";
    private static final boolean DEBUG = false;
    // override methods for empty/loading view
    @Override
    protected LoadingView getLoadingView() {
        // The loading view style depends on whether a folder path was set: 0 for the all-photos
        // list, 2 for a single folder.
        LoadingView foreground = new LoadingView(getActivity(),
                TextUtils.isEmpty(mFolderPath) ? 0 : 2);
        return foreground;
    }

    @Override
    protected EmptyView getEmptyView() {
        EmptyView emptyView = new EmptyView(getActivity());
        emptyView.setFragment(this);
        emptyView.setMainPageController(mPageController);
        return emptyView;
    }

    @Override
    protected boolean showLoadingView() {
        // The base class returns true only when the view state actually changed, so the scroll bar
        // is hidden only in that case and stays hidden while the loading view covers the list.
        boolean ret = super.showLoadingView();
        if (ret) {
            mScrollBar.setVisibility(View.GONE);
        }
        return ret;
    }

    @Override
    protected boolean hideLoadingView() {
        // Brings the scroll bar back only when the loading view was really removed.
        boolean ret = super.hideLoadingView();
        if (ret) {
            mScrollBar.setVisibility(View.VISIBLE);
        }
        return ret;
    }

    @Override
    protected boolean showEmptyView() {
        boolean ret = super.showEmptyView();
        if (ret) {
            mScrollBar.setVisibility(View.GONE);
            // mEmptyView may not exist yet, so its style is set only when it does.
            if (mEmptyView != null) {
                // Empty-view styles: 0 for an unfiltered list, 1 for a filtered all-photos list, 2
                // for a filtered folder list.
                if (mFilterEnabled) {
                    mEmptyView.setStyle(TextUtils.isEmpty(mFolderPath) ? 1 : 2);
                } else {
                    mEmptyView.setStyle(0);
                }
            }
        }
        return ret;
    }

    @Override
    protected boolean hideEmptyView() {
        boolean ret = super.hideEmptyView();
        if (ret) {
            mScrollBar.setVisibility(View.VISIBLE);
        }
        return ret;
    }

    /**
     * LOADING is set by initData, LOADING_MORE by loadMore, WAITING by postWaiting after each
     * load, and HOLD while a delete runs. Only IDLE lets a change message reload at once; in any
     * other state the message just marks the data invalid. IDLE and WAITING also allow a
     * load-more.
     */
    protected static final int LOADING_STATE_IDLE = 0;
    protected static final int LOADING_STATE_LOADING = 1;
    protected static final int LOADING_STATE_WAITING = 2;
    protected static final int LOADING_STATE_LOADING_MORE = 3;
    protected static final int LOADING_STATE_HOLD = 4;

    protected MainPageController mPageController;
    protected QuickScrollBar mScrollBar;
    protected BasePhotoListView mListView;
    protected BasePhotoAdapter mAdapter;
    /**
     * Partitions in display order, newest first. They are replaced on a full load and appended to
     * by loadMore, on the scheduler's queue 0 in both cases.
     */
    protected List<PhotoPartition> mData;
    /**
     * Maps photo md5 to its current PhotoItem, so messages and reloads can find an item and carry
     * its checked state over. Every read or merge here is done under the map's own monitor.
     */
    protected Map<String, PhotoItem> mPhotoItemMap;
    /**
     * Filled only when a folder path is set; in the all-photos list it stays empty.
     */
    protected ArrayList<String> mAllPhotoMd5s;
    protected TimeScrollBarAdapter mScrollAdapter = new TimeScrollBarAdapter();
    protected View mLoadMoreView;
    protected boolean mInitSelectAll = false;
    protected boolean mFilterEnabled = false;
    protected String mFolderPath = null;
    protected View mPullDownHint;
    protected boolean mPullDownHintEnabled = false;
    protected boolean mPullDownHintVisible = true;
    protected boolean mHeaderSpaceEnabled = true;
    protected View mHeaderSpace;
    /**
     * Volatile because the load tasks, the message handler and the delayed tasks all read and
     * write it.
     */
    protected volatile int mLoadingState = LOADING_STATE_IDLE;
    /**
     * Set when data changed during a load; postWaiting and initData use it to start one more
     * reload later.
     */
    protected volatile boolean mIsPhotoInfoInvalid = false;
    /**
     * Set when a load-more is asked for during an initial load; initDataBackgroud runs it once
     * that load is done.
     */
    protected boolean mNeedLoadMore = false;
    /**
     * True once a query returned fewer groups than asked for, which means there are no older
     * groups; it stops further load-more requests.
     */
    protected boolean mAllLoaded = false;
    /**
     * Number of time groups fetched per page. Each query asks for one extra group to find out
     * whether more exist.
     */
    protected int mLoadingStep = 20;
    protected int mInitLoadingCount = 20;

    // list modes: 0 normal, 1 selection, 2 pick, 3 upload control
    protected int mMode = 0;
    protected int mGalaryTypeApply = 1;

    /**
     * Both helpers are given this fragment; mProgressHolder hands out the per-day UploadProgress
     * records shared by partitions across reloads.
     */
    protected PhotoUploadController mUploadController = new PhotoUploadController(this);
    protected PhotoProgressHolder mProgressHolder = new PhotoProgressHolder(this);
    protected View.OnClickListener mPullDownClickListener;
    /**
     * Collapses a burst of MSG_UPLOAD_STATUS_CHANGED messages into a single check one second
     * later.
     */
    protected boolean mPostUploadStateChanged = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A folder list uses its own layout and scroll bar. The all-photos list uses the hosting
        // activity's bottom scroll bar, so that activity must contain R.id.local_bottom_scrollbar.
        View v = null;
        if (mFolderPath != null) {
            v = inflater.inflate(R.layout.fragment_local_photo_list_folder, null);
        } else {
            v = inflater.inflate(R.layout.fragment_local_photo_list, null);
        }
        initRootView((FrameLayout) v);
        mListView = (BasePhotoListView) v.findViewById(R.id.local_photo_list);
        if (mFolderPath != null) {
            mScrollBar = (QuickScrollBar) v.findViewById(R.id.local_photo_scrollbar);
        } else {
            mScrollBar = (QuickScrollBar) getActivity().findViewById(R.id.local_bottom_scrollbar);
        }
        mScrollBar.setScrollOffsetCallback(this);
        mScrollBar.setScrollListenerCallback(this);
        mLoadMoreView = inflater.inflate(R.layout.layout_photo_list_load_more, null);
        mLoadMoreView.setOnClickListener(this);
        // The header and footer are added before setAdapter, as older ListView versions require.
        if (mPullDownHintEnabled) {
            mPullDownHint = inflater.inflate(R.layout.photo_list_pull_hint, null);
            mHeaderSpace = mPullDownHint.findViewById(R.id.header_space);
            mHeaderSpace.setVisibility(mHeaderSpaceEnabled ? View.VISIBLE : View.GONE);
            mPullDownHint.setOnClickListener(this);
            mPullDownHint.setVisibility(mPullDownHintVisible ? View.VISIBLE : View.INVISIBLE);
            mListView.addHeaderView(mPullDownHint);
        }
        mListView.addFooterView(mLoadMoreView);
        // The footer starts hidden; initDataBackgroud shows it only when more groups remain.
        mLoadMoreView.setVisibility(View.GONE);
        // An adapter kept from an earlier view is bound to the new list instead of being rebuilt,
        // so its data and mode outlast view recreation.
        if (mAdapter == null) {
            mAdapter = new LocalPhotoAdapter(getActivity().getApplicationContext(), mListView);
        } else {
            mAdapter.bindListView(mListView);
        }

        mListView.setAdapter(mAdapter);
        mScrollBar.setup(mListView, mScrollAdapter);
        mAdapter.setOnHeaderControlClickListener(this);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);
        mAdapter.setOnItemControlClickListener(this);
        // Applies a mode requested before the adapter existed, because setListMode does nothing
        // while mAdapter is null.
        setListMode(mMode);
        // The loading view is shown only when there is no data yet, so a view recreated with data
        // does not flash it.
        if (mData == null || mData.isEmpty()) {
            showLoadingView();
        }
        initData();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ids registered here are the ones onMessage handles.
        registerMessageIds(YYAlbumConstants.MSG_FILE_UPLOAD_SUCCEESS, YYAlbumConstants.MSG_PHOTOINFO_ADDED, YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED, YYAlbumConstants.MSG_PHOTO_BACKUP_CANCEL, YYAlbumConstants.MSG_PHOTO_BACKUP_START, YYAlbumConstants.MSG_PHOTO_ADDED_TO_CLOUD, YYAlbumConstants.MSG_PHOTO_REMOVED_FROM_CLOUD, YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED, YYAlbumConstants.MSG_UPLOAD_STATUS_CHANGED, YYAlbumConstants.MSG_PHOTO_LSYNC_DONE);
        Bundle bundle = getArguments();
        if (null != bundle) {
            mGalaryTypeApply = bundle.getInt(LOCAL_GALARYTYPE_APPLY_KEY, mGalaryTypeApply);
        }
    }

    @Override
    public void requestSetListMode(int mode) {
        // Upload-control mode 3 is accepted only while a backup is running; other modes always
        // pass.
        if (mode != 3 || isUploading()) {
            mMode = mode;
            setListMode(mode);
        }
    }

    public ListView getListView() {
        return mListView;
    }

    public void setFolderPath(String folderPath) {
        mFolderPath = folderPath;
    }

    public void setPullDownHintEnable(boolean enable) {
        mPullDownHintEnabled = enable;
    }

    public void setHeaderSpaceEnable(boolean enable) {
        mHeaderSpaceEnabled = enable;
        if (mHeaderSpace != null) {
            mHeaderSpace.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    public void setPullDownHintClickListener(View.OnClickListener listener) {
        mPullDownClickListener = listener;
    }

    public void setMainPageController(MainPageController pageController) {
        mPageController = pageController;
    }

    public void setFilterEnable(boolean enable) {
        mFilterEnabled = enable;
        // A non-null list view means the page has already been built, so the change must reload
        // the data now. Before that, onCreateView's own initData picks up the new flag.
        if (mListView != null) {
            // list view ready, which means user has been in this page, need refresh
            initData();
        }
    }

    public void setInitSelectAll(boolean selectAll) {
        mInitSelectAll = selectAll;
    }

    /**
     * The hint fades over 200 ms. INVISIBLE is used instead of GONE so the header keeps its space
     * and the rows below do not shift.
     */
    public void setPullDownHintVisible(boolean visible) {
        mPullDownHintVisible = visible;
        if (mPullDownHint != null) {
            if (visible) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(200);
                mPullDownHint.setVisibility(View.VISIBLE);
                mPullDownHint.startAnimation(alphaAnimation);
            } else {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(200);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Without this, the view would show fully opaque again once the fade
                        // ended, because the animation does not keep its final alpha.
                        mPullDownHint.setVisibility(View.INVISIBLE);
                    }
                });
                mPullDownHint.startAnimation(alphaAnimation);
            }
        }
    }

    protected void initData() {
        // The invalid flag is cleared before the background work starts, so any change message
        // that arrives during the load sets it again and causes one more reload.
        mLoadingState = LOADING_STATE_LOADING;
        mIsPhotoInfoInvalid = false;
        VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
            @Override
            protected void process(boolean cancelled) {
                initDataBackgroud();
            }
        });
    }

    /**
     * Builds one DatePartition per time group. Each photo gets a PhotoItem that is put in
     * itemMapOut and keeps the checked state of any older item with the same md5. The partition's
     * location text joins the distinct, non-empty POI group names in photo order, skipping the
     * literal unknown-place label. For example, A, B, A gives "A,B". The partition's upload
     * progress is fetched from mProgressHolder by the group's start time.
     */
    protected List<PhotoPartition> coversToPartitionList(List<TimePhotoGroup> covers, Map<String, PhotoItem> itemMapOut) {
        List<PhotoPartition> partitionList = new ArrayList<PhotoPartition>();
        for (TimePhotoGroup cover : covers) {
            DatePartition dp = new DatePartition();
            dp.mProgress = mProgressHolder.requireUploadProgress(cover.timeBegin);
            dp.mDate = new Date(cover.timeBegin);
            List<PhotoInfo> infos = cover.photos;
            StringBuffer sb = new StringBuffer();
            Set<String> locs = new HashSet<String>();
            for (PhotoInfo info : infos) {
                String loc = info.mPoi.mPoiGroup;
                // locs removes duplicates while sb keeps the first-seen order of the names.
                if (!TextUtils.isEmpty(loc) && !locs.contains(loc) && !loc.equals("未知地点")) {
                    locs.add(loc);
                    if (sb.length() == 0) {
                        sb.append(loc);
                    } else {
                        sb.append(",");
                        sb.append(loc);
                    }
                }
            }
            dp.mLocation = sb.toString();
            int loadingCount = 0;
            boolean needGetUploadCount = false;
            // An mId of 0 marks a progress record that was never filled, so only then are the
            // photos with a known upload task counted to set its total. A record that was already
            // filled keeps the counts it has built up.
            if (dp.mProgress.mId == 0) {
                needGetUploadCount = true;
            }
            for (PhotoInfo info : infos) {
                PhotoItem item = new PhotoItem(info);
                if (mPhotoItemMap != null) {
                    PhotoItem oldItem = null;
                    // Read under the map's monitor because loadMore merges into the same map.
                    synchronized (mPhotoItemMap) {
                        oldItem = mPhotoItemMap.get(info.mPhotoMd5);
                    }
                    if (oldItem != null) {
                        // 2: photo is in cloud
                        if (info.mInCloud == 2 &&
                                oldItem.getPhotoInfo().mInCloud != 2) {
                            oldItem.getPhotoInfo().mInCloud = 2;
                            // A photo now reported in the cloud that was not before counts as an
                            // upload success for the progress counters.
                            handlePhotoUploadSuccess(info);
                        }
                        item.setChecked(oldItem.isChecked());
                    } else if (mInitSelectAll) {
                        item.setChecked(true);
                    }
                } else if (mInitSelectAll) {
                    item.setChecked(true);
                }
                item.mShowStateIcon = true;
                dp.addPhotoItem(item);
                itemMapOut.put(info.mPhotoMd5, item);
                if (needGetUploadCount) {
                    UploadModel.UploadInfo uploadInfo = mUploadModel.getUploadInfo(info.mPhotoMd5);
                    // Counts photos whose upload task has a status other than TASK_UNKNOWN. For
                    // example, 5 photos with 2 known tasks give a total of 2.
                    if (uploadInfo != null && uploadInfo.status != TaskStatus.TASK_UNKNOWN) {
                        loadingCount++;
                    }
                }
            }
            if (needGetUploadCount) {
                dp.mProgress.mId = cover.timeBegin;
                dp.mProgress.mTotalUploadCount = loadingCount;
            }
            partitionList.add(dp);
        }
        return partitionList;
    }

    /**
     * Reloads the first page from scratch. It runs on queue 2, then applies the result on queue 0
     * and shows the loading, empty or list view to match.
     */
    protected void initDataBackgroud() {
        final ArrayList<String> photoMd5s = new ArrayList<String>();
        final Map<String, PhotoItem> photoItemMap = new HashMap<String, PhotoItem>();
        // A reload fetches at least as many groups as are already shown, so the list does not
        // shrink after the user has loaded more. For example, with 60 partitions loaded and an
        // initial count of 20, 61 groups are asked for.
        int loadingCount = mInitLoadingCount;
        if (null != mData && mData.size() > mInitLoadingCount) {
            loadingCount = mData.size();
        }
        boolean showFolder = TextUtils.isEmpty(mFolderPath);
        if (!showFolder) {
            // The full md5 list is fetched only for a folder list.
            mPhotoModel.getLocalPhotoMd5s(!mFilterEnabled, mFolderPath, photoMd5s, !showFolder);
        }
        // The upper time bound is close to Long.MAX_VALUE, so every group is included. One more
        // group than loadingCount is asked for to find out whether more exist.
        final List<TimePhotoGroup> covers = mPhotoModel.getLocalTimeGroups(Long.MAX_VALUE - 24 * 60 * 60 * 1000L, !mFilterEnabled, mFolderPath, !showFolder, loadingCount + 1);
        // For example, with loadingCount 20: 21 groups returned means more exist and the 21st is
        // dropped, while 15 returned means all are loaded.
        mAllLoaded = covers.size() >= loadingCount + 1 ? false : true;
        if (!mAllLoaded) {
            covers.remove(covers.size() - 1);
        }
        final List<PhotoPartition> list = coversToPartitionList(covers, photoItemMap);
        VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
            @Override
            protected void process(boolean cancelled) {
                // The fragment is detached. The state goes back to IDLE so a later message can
                // reload, and nothing is applied.
                if (getActivity() == null) {
                    VLDebug.logW("getActivity returns null, abort");
                    mLoadingState = LOADING_STATE_IDLE;
                    return;
                }
                // All three fields are swapped together on queue 0, so the adapter and the item
                // map always describe the same load.
                mData = list;
                mPhotoItemMap = photoItemMap;
                mAllPhotoMd5s = photoMd5s;
                mAdapter.setListData(mData);
                mAdapter.notifyDataSetChanged();
                mScrollAdapter.setEntriesFromPartitions(mData, mAdapter.getColumnCount());
                mScrollAdapter.notifyDataSetChanged();
                if (mAllLoaded) {
                    mListView.removeFooterView(mLoadMoreView);
                } else {
                    // A reload after everything was loaded had removed the footer, so it is added
                    // back before being shown.
                    if (mListView.getFooterViewsCount() == 0) {
                        mListView.addFooterView(mLoadMoreView);
                    }
                    mLoadMoreView.setVisibility(View.VISIBLE);
                }
                if (list == null || list.size() == 0) {
                    // An empty result shows the empty view only once the local sync is done and no
                    // change is pending. Otherwise the loading view stays up until
                    // MSG_PHOTO_LSYNC_DONE or the pending reload brings new data.
                    if (mPhotoModel.isLSyncDone() && !mIsPhotoInfoInvalid) {
                        hideLoadingView();
                        showEmptyView();
                    }
                } else {
                    hideLoadingView();
                    hideEmptyView();
                    // A select-all request moves the normal list into selection mode once items
                    // are there to check.
                    if (mInitSelectAll
                            && mAdapter.getMode() == 0) {
                        setListMode(1);
                    }
                }
                // Runs a load-more that was asked for during this load. It moves on to WAITING
                // when its own page is done.
                if (mNeedLoadMore) {
                    loadMore();
                } else {
                    postWaiting();
                }
            }
        });
    }

    /**
     * Loads the next page of groups older than the last shown partition. The bound is one day
     * before that partition's date: a last partition dated D asks for groups before D minus
     * 86,400,000 ms.
     */
    protected void loadMore() {
        mLoadingState = LOADING_STATE_LOADING_MORE;
        long time = 0L;
        if (null == mData || mData.size() == 0) {
            // With no partitions yet, the page starts from the current time.
            time = Calendar.getInstance().getTimeInMillis();
        } else {
            time = ((DatePartition) mData.get(mData.size() - 1)).mDate.getTime() - 24 * 60 * 60 * 1000L;
        }
        final long timeBefore = time;
        VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
            @Override
            protected void process(boolean cancelled) {
                final Map<String, PhotoItem> itemMapOut = new HashMap<String, PhotoItem>();
                // The same one-extra trick as initDataBackgroud, with mLoadingStep groups per
                // page.
                List<TimePhotoGroup> covers = mPhotoModel.getLocalTimeGroups(timeBefore, !mFilterEnabled, mFolderPath, !TextUtils.isEmpty(mFolderPath), mLoadingStep + 1);
                mAllLoaded = covers.size() >= mLoadingStep + 1 ? false : true;
                if (!mAllLoaded) {
                    covers.remove(covers.size() - 1);
                }
                final List<PhotoPartition> moreList = coversToPartitionList(covers, itemMapOut);
                VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                    @Override
                    protected void process(boolean cancelled) {
                        if (getActivity() == null) {
                            VLDebug.logW("getActivity returns null, abort");
                            mLoadingState = LOADING_STATE_IDLE;
                            return;
                        }
                        // The new items are merged into the existing map instead of replacing it,
                        // so earlier pages stay reachable by md5.
                        synchronized (mPhotoItemMap) {
                            for (Map.Entry<String, PhotoItem> entry : itemMapOut.entrySet()) {
                                mPhotoItemMap.put(entry.getKey(), entry.getValue());
                            }
                        }
                        for (int i = 0; i < moreList.size(); i++) {
                            mData.add(moreList.get(i));
                        }
                        // The same list object is extended in place, so the scroll bar entries are
                        // rebuilt from the whole list.
                        mAdapter.setListData(mData);
                        mAdapter.notifyDataSetChanged();
                        mScrollAdapter.setEntriesFromPartitions(mData, mAdapter.getColumnCount());
                        mScrollAdapter.notifyDataSetChanged();
                        if (mAllLoaded) {
                            mListView.removeFooterView(mLoadMoreView);
                        }

                        mNeedLoadMore = false;
                        postWaiting();
                    }
                });
            }
        });
    }

    /**
     * Called from the footer click and from onScroll reaching the bottom. During LOADING the
     * request is kept for later; during LOADING_MORE or HOLD it is dropped.
     */
    public void onPhotoListLoadMore() {
        if (!mIsPhotoInfoInvalid && !mAllLoaded) {
            if (mLoadingState == LOADING_STATE_IDLE || mLoadingState == LOADING_STATE_WAITING) {
                loadMore();
            } else if (mLoadingState == LOADING_STATE_LOADING) {
                mNeedLoadMore = true;
            }
        }
    }

    /**
     * Holds off immediate reloads for five seconds after each load. At the end of that time, a
     * change seen meanwhile triggers one reload; otherwise the state goes back to IDLE.
     */
    public void postWaiting() {
        mLoadingState = LOADING_STATE_WAITING;
        VLTaskScheduler.instance.schedule(5000, 0, new VLBlock() {
            @Override
            protected void process(boolean cancelled) {
                if (mIsPhotoInfoInvalid) {
                    initData();
                } else {
                    mLoadingState = LOADING_STATE_IDLE;
                }
            }
        });
    }

    public boolean isUploading() {
        boolean uploading = Utils.isPhotoBackupRunning();
        return uploading;
    }

    @Override
    public void onHeaderControlClicked(PhotoPartition partition, int section) {
        int mode = mAdapter.getMode();
        if (mode == 0) {
            if (isUploading()) {
                setListMode(3);
            } else {
                partition.setAllItemsCheckState(true);
                setListMode(1);
            }
        } else if (mode == 3) {
            int state = partition.getUploadState();
            // States 0 and 1 start an upload and 2 and 3 cancel it, the same split as
            // onItemControlClicked uses for single items.
            if (state == 1 || state == 0) {
                mUploadController.startPhotoUpload(partition.getPhotoItems(), false);
            } else if (state == 2 || state == 3) {
                mUploadController.cancelPhotoUpload(partition.getPhotoItems());
            }
        }
    }

    @Override
    public void onItemControlClicked(PhotoItem item, int section, int positionInList) {
        if (mAdapter.getMode() == 3) {
            int state = item.getUploadState();
            if (state == 0 || state == 1) {
                List<PhotoItem> items = new ArrayList<PhotoItem>();
                items.add(item);
                mUploadController.startPhotoUpload(items, false);
            } else if (state == 2 || state == 3) {
                List<PhotoItem> items = new ArrayList<PhotoItem>();
                items.add(item);
                mUploadController.cancelPhotoUpload(items);
            }
        }
    }

    @Override
    public void onItemClicked(PhotoItem item, int section, int positionInList) {
        // In pick mode the tapped photo's md5 is handed to SelectPictureUtil for the calling app.
        // Otherwise the gallery opens with this fragment as its BatchPhotoMd5sProvider.
        if (mAdapter.getMode() == 2) {
            SelectPictureUtil.SelectPictureToApp(getActivity(), item.getPhotoInfo().mPhotoMd5);
        } else {
            String photoMd5 = item.getPhotoInfo().mPhotoMd5;
            PhotoGalaryActivity.startActivity(getActivity(), photoMd5, this, mGalaryTypeApply);
        }
    }


    @Override
    public boolean onItemLongClicked(PhotoItem item, int section, int positionInList) {
        boolean ret = false;
        int mode = mAdapter.getMode();
        if (mode == 0) {
            if (isUploading()) {
                setListMode(3);
            } else {
                item.setChecked(true);
                setListMode(1);
            }
            ret = true;
        } else if (mode == 1) {
            item.setChecked(!item.isChecked());
            mAdapter.notifyDataSetChanged();
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean handleBack() {
        boolean ret = false;
        mInitSelectAll = false;
        if (mAdapter != null && mAdapter.getMode() != 0) {
            List<PhotoPartition> list = mAdapter.getListData();
            PhotoPartition.clearCheckState(list);
            if (mMode != 2) {
                mMode = 0;
                mAdapter.setMode(0);
            }
            hideEditPanel();
            ret = true;
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        // The pull-down hint's click goes to the listener set from outside, if there is one.
        if (v == mPullDownHint) {
            if (mPullDownClickListener != null) {
                mPullDownClickListener.onClick(v);
            }
        } else if (v == mLoadMoreView) {
            onPhotoListLoadMore();
        }
    }

    @Override
    protected void onCancelClicked() {
        handleBack();
        super.onCancelClicked();
    }

    @Override
    protected void onPauseClicked() {
        // Auto-backup is on when the upload controller is told to stop all uploads.
        VLUmengAdapter.onActionEvent(getActivity(), "PauseBackup", 1);
        SettingModel sm = getModel(SettingModel.class);
        mUploadController.stopAllPhotoUpload(sm.isEnableAutoBackup());
        super.onPauseClicked();
    }

    @Override
    protected void onUploadClicked() {
        // Uploads the selected photos only if Utils.checkUploadState allows it. The second
        // argument is true for the all-photos list and false for a folder.
        if (Utils.checkUploadState(getActivity(), true)) {
            mUploadController.uploadSelectedPhotos(true, TextUtils.isEmpty(mFolderPath));
        }
        super.onUploadClicked();
    }

    /**
     * Shows a modal progress dialog and sets HOLD, so change messages and load-more wait while the
     * delete runs. When the batch ends, a toast reports the result and initData reloads at once,
     * which replaces HOLD. One second later the selection is cleared and the dialog is hidden.
     */
    protected void _doDeletePhotos(final List<String> photos, boolean bCheckCloud, boolean bCheckLocal) {
        showProgressDialog(getString(R.string.photo_delete_title),
                getString(R.string.photo_delete_progress_msg), false);
        mLoadingState = LOADING_STATE_HOLD;
        PhotoDelUtils.deletePhotos(photos, bCheckCloud, bCheckLocal, mFolderPath,
                new PhotoDelUtils.BatchResultListener() {
                    @Override
                    public void onBatchOpFinish(int sucCount, final boolean bNeedDelCloud, final int nFailCount, int failType) {
                        final Activity act = getActivity();
                        if (act != null) {
                            // Failures take priority in the toast. A cloud delete with no network
                            // gets the message for a delete finished later, and anything else gets
                            // the plain success message.
                            if (nFailCount > 0) {
                                showToast(getString(R.string.delete_fail_msg, nFailCount));
                            } else if (bNeedDelCloud && !NetworkStatUtils.isNetworkAvailable(act)) {
                                showToast(R.string.delete_suc_msg_async);
                            } else {
                                showToast(R.string.delete_suc_msg);
                            }
                            initData();
                            // The one-second delay lets the reload started just above run before
                            // edit mode is closed and the dialog is hidden.
                            VLTaskScheduler.instance.schedule(1000, 0, new VLBlock() {
                                @Override
                                protected void process(boolean cancelled) {
                                    Activity act = getActivity();
                                    if (act != null) {
                                        PhotoPartition.clearCheckState(mData);
                                        mAdapter.setMode(0);
                                        hideEditPanel();
                                        hideProgressDialog();
                                        List<PhotoInfo> listTmp = mPhotoModel.getLocalPhotosInFolder(mFolderPath, true);
                                        // A folder that has no local photos left closes its
                                        // activity.
                                        if (!TextUtils.isEmpty(mFolderPath) && (listTmp == null || listTmp.size() == 0)) {
                                            act.finish();
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
    }

    protected void doDeletePhotos(final List<String> photos, final boolean bCheckCloud, final boolean bCheckLocal) {
        // The delete starts from scheduler queue 2, the same queue the data loads use.
        VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
            @Override
            protected void process(boolean cancelled) {
                _doDeletePhotos(photos, bCheckCloud, bCheckLocal);
            }
        });
    }

    @Override
    protected void onDeleteClicked() {
        List<PhotoItem> items = getSelectedPhotoItems();
        // The md5 list is built before the dialog opens, so the delete acts on the selection as it
        // was when delete was tapped.
        final List<String> md5s = new ArrayList<String>();
        boolean delCloud = false;
        for (PhotoItem item : items) {
            md5s.add(item.getPhotoInfo().mPhotoMd5);
            if (item.mPhotoInfo.mInCloud == 2) {
                delCloud = true;
            }
        }
        if (delCloud) {
            VLDialog.showMultySelectDialog(getActivity(),
                    getString(R.string.photo_delete_local_confirm_msg),
                    new String[]{getString(R.string.photo_delete_also_cloud_msg)},
                    new boolean[]{false}, true, new VLResHandler(0) {
                        @Override
                        protected void handler(boolean confirmed) {
                            if (confirmed) {
                                boolean delCloud = (Boolean) param();
                                doDeletePhotos(md5s, delCloud, true);
                            }
                        }
                    });
        } else {
            showOkCancelDialog(getString(R.string.photo_delete_title), getString(R.string.photo_delete_local_confirm_msg),
                    getString(R.string.common_dialog_ok), getString(R.string.common_dialog_cancel), true, new VLResHandler(0) {
                        @Override
                        protected void handler(boolean ok) {
                            if (ok) {
                                doDeletePhotos(md5s, false, true);
                            }
                        }
                    });
        }
        super.onDeleteClicked();
    }

    protected List<PhotoItem> getSelectedPhotoItems() {
        // Collects the checked items across all partitions in mData.
        List<PhotoItem> items = PhotoPartition.getSelectedItem(mData);
        return items;
    }

    @Override
    public ArrayList<String> getSelectedPhotoMd5s() {
        ArrayList<String> photoMd5s = new ArrayList<String>();
        List<PhotoItem> items = getSelectedPhotoItems();
        for (PhotoItem item : items) {
            photoMd5s.add(item.getPhotoInfo().mPhotoMd5);
        }
        return photoMd5s;
    }

    /**
     * Differs from BasePhotoAdapter only in showing count info in normal mode while a backup is
     * running.
     */
    class LocalPhotoAdapter extends BasePhotoAdapter {
        public LocalPhotoAdapter(Context context, ListView view) {
            super(context, view);
        }

        @Override
        public boolean showCountInfoInNormalMode() {
            return isUploading();
        }
    }

    @Override
    public void onMessage(int id, Object param) {
        // Messages that arrive before onCreateView has set up the list are dropped; the first
        // initData loads fresh data anyway.
        if (null == mListView) {
            VLDebug.logD("fragment not ready");
            return;
        }
        // Changes to the local photo set reload at once when idle. Otherwise they mark the data
        // invalid, and postWaiting or initData acts on that later.
        if (id == YYAlbumConstants.MSG_PHOTOINFO_ADDED ||
                id == YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED ||
                id == YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED ||
                id == YYAlbumConstants.MSG_PHOTO_LSYNC_DONE) {
            if (mLoadingState == LOADING_STATE_IDLE) {
                initData();
            } else {
                mIsPhotoInfoInvalid = true;
            }
        } else if (id == YYAlbumConstants.MSG_PHOTO_ADDED_TO_CLOUD) {
            // The item is marked as in the cloud and counted as an upload success. If the md5 is
            // not loaded, the consumer still runs so the adapter refreshes.
            if (mPhotoItemMap != null &&  param instanceof String) {
                String md5 = (String) param;
                PhotoItem item = null;
                synchronized (mPhotoItemMap) {
                    item = mPhotoItemMap.get(md5);
                }
                if (item != null) {
                    PhotoInfo info = item.getPhotoInfo();
                    item.setSuccess(false);
                    info.mInCloud = 2;
                    handlePhotoUploadSuccess(info);
                } else {
                    requestConsumUploaded();
                }
            }
            // With the filter on, the shown set depends on cloud state, so the list is reloaded,
            // or marked invalid if a load is running.
            if (mFilterEnabled) {
                // need to update list view
                if (mLoadingState == LOADING_STATE_IDLE) {
                    initData();
                } else {
                    mIsPhotoInfoInvalid = true;
                }
            }
        } else if (id == YYAlbumConstants.MSG_PHOTO_REMOVED_FROM_CLOUD) {
            if (mPhotoItemMap != null) {
                String md5 = (String) param;
                PhotoItem item = null;
                synchronized (mPhotoItemMap) {
                    item = mPhotoItemMap.get(md5);
                }
                if (item != null) {
                    PhotoInfo info = item.getPhotoInfo();
                    // 3: upload canceled
                    info.mInCloud = 3;
                    // The consumer is run so the adapter redraws the item; no success is counted
                    // here.
                    item.setSuccess(false);
                    requestConsumUploaded();
                }
            }
            if (mFilterEnabled) {
                // need to update list view
                if (mLoadingState == LOADING_STATE_IDLE) {
                    initData();
                } else {
                    mIsPhotoInfoInvalid = true;
                }
            }
        } else if (id == YYAlbumConstants.MSG_PHOTO_BACKUP_CANCEL) {
            // Start and cancel are queued as change records and drained together by
            // consumeChangeList.
            handleUploadMissionChanged((Set<String>) param, UploadMissionChangedInfo.OP_TYPE_CANCEL);
        } else if (id == YYAlbumConstants.MSG_PHOTO_BACKUP_START) {
            handleUploadMissionChanged((Set<String>) param, UploadMissionChangedInfo.OP_TYPE_ADD);
        } else if (id == YYAlbumConstants.MSG_UPLOAD_STATUS_CHANGED) {
            // Only one delayed check is pending at a time; later messages before it runs are
            // absorbed.
            if (mAdapter != null && !mPostUploadStateChanged) {
                mPostUploadStateChanged = true;
                VLTaskScheduler.instance.schedule(1000, 0, new VLBlock() {
                    @Override
                    protected void process(boolean cancelled) {
                        boolean uploading = isUploading();
                        // A backup that starts ends selection mode and clears its checks. A backup
                        // that stops ends upload-control mode. Otherwise the list just redraws.
                        if (mAdapter.getMode() == 1 && uploading) {
                            VLDebug.logD("upload state changed set mode LIST_MODE_SELECTION -> LIST_MODE_NORMAL");
                            List<PhotoPartition> list = mAdapter.getListData();
                            PhotoPartition.clearCheckState(list);
                            setListMode(0);
                        } else if (mAdapter.getMode() == 3 && !uploading) {
                            VLDebug.logD("upload state changed set mode LIST_MODE_UPLOAD_CONTROL -> LIST_MODE_NORMAL");
                            setListMode(0);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                        mPostUploadStateChanged = false;
                    }
                });
            }
        }
    }

    /**
     * Mode changes touch views, so a call from another thread is re-posted to queue 0. Before the
     * adapter exists the call does nothing, and onCreateView applies mMode later.
     */
    public void setListMode(final int mode) {
        if (mAdapter != null) {
            if (VLUtils.threadInMain()) {
                setListModeMainThread(mode);
            } else {
                VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                    @Override
                    protected void process(boolean cancelled) {
                        setListModeMainThread(mode);
                    }
                });
            }
        }
    }

    private void setListModeMainThread(int mode) {
        int oldMode = mAdapter.getMode();
        // Asking for the current mode again does nothing, so the edit panel is not shown twice.
        if (oldMode == mode) {
            return;
        }
        mAdapter.setMode(mode);
        mMode = mode;
        switch (mode) {
            // Edit panel variant 0 goes with selection mode and variant 1 with upload control.
            // Pick mode 2 changes only the adapter.
            case 1: // selection
                showEditPanel(0);
                break;
            case 3: // upload control
                showEditPanel(1);
                break;
            case 0: // normal
                hideEditPanel();
                break;
            default:
                break;
        }
    }

    /**
     * One queued backup start or cancel event: the md5s it names and whether they were added or
     * cancelled.
     */
    private class UploadMissionChangedInfo {
        public static final int OP_TYPE_ADD = 1;
        public static final int OP_TYPE_CANCEL = 0;

        Set<String> md5s;
        int opType;
    }

    private void requestConsumUploaded() {
        // mHandlingUploaded lets only one consumer task be pending. Successes that arrive within
        // the 300 ms delay are handled in the same pass.
        if (!mHandlingUploaded) {
            mHandlingUploaded = true;
            VLTaskScheduler.instance.schedule(300, 0, new VLBlock() {
                @Override
                protected void process(boolean cancelled) {
                    consumeUploaded();
                }
            });
        }
    }

    /**
     * Upload successes waiting to be counted. The field is replaced with a new list when a pass
     * begins, so new arrivals go to the next batch.
     */
    private List<PhotoInfo> mUploadedList = new ArrayList<PhotoInfo>();
    private boolean mHandlingUploaded = false;
    private Object mUploadedListLock = new Object();

    protected void handlePhotoUploadSuccess(PhotoInfo info) {
        synchronized (mUploadedListLock) {
            mUploadedList.add(info);
        }
        requestConsumUploaded();
    }

    /**
     * Counts each queued photo once toward the progress record found for its mGTime; photos with
     * no record are skipped. While no backup runs, all partition counters are reset and
     * upload-control mode is left. If more successes arrived during the pass, it runs again 300 ms
     * later.
     */
    private void consumeUploaded() {
        NetModel nm = getModel(NetModel.class);
        // A login status of 0 ends the pass and clears the pending flag, and nothing is counted.
        if (nm.loginST() == 0) {
            VLDebug.logW("handlePhotoUploadSuccess but already logout");
            synchronized (mUploadedListLock) {
                mHandlingUploaded = false;
            }
            return;
        }
        List<PhotoInfo> list = mUploadedList;
        synchronized (mUploadedListLock) {
            mUploadedList = new ArrayList<PhotoInfo>();
        }
        for (PhotoInfo info : list) {
            DatePartition.UploadProgress progress = mProgressHolder.findUploadProgress(info.mGTime);
            if (progress != null) {
                progress.mUploadedCount++;
            }
        }
        boolean uploading = isUploading();
        if (!uploading) {
            if (mData != null) {
                for (PhotoPartition item : mData) {
                    if (item instanceof DatePartition) {
                        DatePartition.UploadProgress p = ((DatePartition) item).mProgress;
                        // With no backup running, the counters are zeroed, so the next
                        // coversToPartitionList call on an unfilled record counts the totals
                        // again.
                        p.mTotalUploadCount = 0;
                        p.mUploadedCount = 0;
                    }
                }
            }
            // mWaitingOperation holds the current mode and skips the redraw while it is set.
            if (!mWaitingOperation) {
                if (mAdapter != null) {
                    if (mAdapter.getMode() == 3) {
                        PhotoPartition.clearCheckState(mAdapter.getListData());
                        setListMode(0);
                    } else if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        synchronized (mUploadedListLock) {
            // The check and the flag reset share the lock with handlePhotoUploadSuccess, so a
            // success added at that moment is either seen here or schedules its own pass.
            if (mUploadedList.size() > 0) {
                VLTaskScheduler.instance.schedule(300, 0, new VLBlock() {
                    @Override
                    protected void process(boolean cancelled) {
                        consumeUploaded();
                    }
                });
            } else {
                mHandlingUploaded = false;
            }
        }
    }

    /**
     * Drains queued backup start and cancel events the same way consumeUploaded drains successes,
     * with a 200 ms delay. Each md5 found in mPhotoItemMap tells mProgressHolder about a start or
     * a cancel for that photo's mGTime; md5s that are not loaded are skipped.
     */
    private void consumeChangeList() {
        List<UploadMissionChangedInfo> list = mChangeList;
        synchronized (mChageListLock) {
            mChangeList = new ArrayList<UploadMissionChangedInfo>();
        }
        if (mPhotoItemMap != null) {
            for (UploadMissionChangedInfo info : list) {
                for (String md5 : info.md5s) {
                    PhotoItem item = null;
                    synchronized (mPhotoItemMap) {
                        item = mPhotoItemMap.get(md5);
                    }
                    if (item != null) {
                        if (info.opType == UploadMissionChangedInfo.OP_TYPE_ADD) {
                            mProgressHolder.notifyUploadStart(item.getPhotoInfo().mGTime);
                        } else if (info.opType == UploadMissionChangedInfo.OP_TYPE_CANCEL) {
                            mProgressHolder.notifyUploadCancel(item.getPhotoInfo().mGTime);
                        }
                    }
                }
            }

        }
        synchronized (mChageListLock) {
            if (mChangeList.size() > 0) {
                VLTaskScheduler.instance.schedule(200, 0, new VLBlock() {
                    @Override
                    protected void process(boolean cancelled) {
                        consumeChangeList();
                    }
                });
            } else {
                mHandleChangeList = false;
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Queues the event under mChageListLock. The first event while none is pending schedules the
     * drain, and later ones join the same batch.
     */
    protected void handleUploadMissionChanged(Set<String> md5s, int opType) {
        UploadMissionChangedInfo info = new UploadMissionChangedInfo();
        info.md5s = md5s;
        info.opType = opType;
        synchronized (mChageListLock) {
            mChangeList.add(info);
        }
        if (!mHandleChangeList) {
            mHandleChangeList = true;
            VLTaskScheduler.instance.schedule(200, 0, new VLBlock() {
                @Override
                protected void process(boolean cancelled) {
                    consumeChangeList();
                }
            });
        }
    }

    private List<UploadMissionChangedInfo> mChangeList = new ArrayList<UploadMissionChangedInfo>();
    private boolean mHandleChangeList = false;
    private Object mChageListLock = new Object();
    /**
     * Package-private flag. While it is true, consumeUploaded leaves the list mode and skips the
     * redraw after a backup ends.
     */
    boolean mWaitingOperation = false;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Ignores lists that hold only the header and footer rows, for example a total of 2 with
        // one of each. That way an empty list does not keep asking for more.
        if (totalItemCount > mListView.getHeaderViewsCount() + mListView.getFooterViewsCount()) {
            // Fires each time the last row is visible. Repeat calls are filtered by mLoadingState
            // and mAllLoaded in onPhotoListLoadMore.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                onPhotoListLoadMore();
            }
        }
    }

    @Override
    public ArrayList<String> getBatchPhotoMd5s() {
        ArrayList<String> photoMd5s = new ArrayList<String>();
        mPhotoModel.getLocalPhotoMd5s(!mFilterEnabled, mFolderPath, photoMd5s, !TextUtils.isEmpty(mFolderPath));
        return photoMd5s;
    }
}
