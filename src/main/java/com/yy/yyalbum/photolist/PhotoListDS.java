/*
 * Abstract data source that loads photo section groups in pages off the calling thread, flattens
 * them into display rows plus a quick-jump index, and tells listeners about loading state and row
 * changes. Subclasses supply groups through doLoadSecGroups and the total through secGroupCount.
 * Each load runs in a VLTaskScheduler block that reports loading true first and false at the end;
 * the false report rebuilds mListItems and mQuickItems and posts the listener callbacks. Reload
 * requests are merged per group id in mPendReloads and handled by one ReloadBlock, and are only
 * held while reload is paused, which it is from construction until resumeReload. Checked-item
 * queries read ids from mCheckSaver and resolve them against the loaded sections.
 */
package com.yy.yyalbum.photolist;

import android.text.TextUtils;

import com.yy.yyalbum.R;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLMessageManager;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PhotoListDS implements VLMessageManager.VLMessageHandler {

    /**
     * 如果连续触发reload,则可能会合并操作
     */
    private static final long MAX_WAIT_MS = 3000;

    /**
     * 缺省触发reload时的延时
     */
    private static final int DEF_RELOAD_DELAY = 800;

    /**
     * 每次加载的分组数量
     */
    public static final int SECGROUP_PER_LOAD = 20;

    /**
     * While this is null, notifyPhotoListItemsChange rebuilds nothing, so neither listener is told
     * of changes.
     */
    private OnPhotoListItemsChangeListener mOnPhotoListItemsChangeListener;

    private OnPhotoQuickItemsChangeListener mOnPhotoQuickItemsChangeListener;

    private OnPhotoListDSLoadChangeListener mOnPhotoListDSLoadChangeListener;

    /**
     * Set by every notifyPhotoListDSLoadChange call; only loadSecs refuses to start while it is
     * true.
     */
    private boolean mIsLoading;

    /**
     * 当前的分组列表
     */
    protected List<PhotoSecGroup> mSecGroups;

    /**
     * 需要Reload的分组列表
     */
    private HashMap<Long, Boolean> mPendReloads;

    /**
     * ds刷新延时
     */
    private ReloadBlock mReloadBlock;

    /**
     * 最近一次ds刷新给UI的时间戳
     */
    private long mLastReloadTS;

    /**
     * 当前的显示项列表
     */
    private List<PhotoDataWrap> mListItems;

    /**
     * 当前的快速索引列表
     */
    private List<QuickItemData> mQuickItems;

    /**
     * 当前模式
     */
    private int mMode;

    /**
     * 当前状态保存器
     */
    protected StateSaver mStateSaver;

    /**
     * 当前选择项保存器
     */
    protected CheckSaver mCheckSaver;

    /**
     * reload 的前后台标志
     */
    private boolean mIsReloadPaused;

    /**
     * Reload starts paused, so reload() only queues requests until resumeReload is called.
     */
    public PhotoListDS() {
        mSecGroups = new ArrayList<PhotoSecGroup>();
        mPendReloads = new HashMap<Long, Boolean>();
        mListItems = new ArrayList<PhotoDataWrap>();
        mQuickItems = new ArrayList<QuickItemData>();
        mMode = 0;
        mStateSaver = new DefStateSaver();
        mCheckSaver = new DefCheckSaver();
        mIsReloadPaused = true;
    }

    /**
     * Asked for secGroupCnt groups starting at startIndex; doLoad either appends the result as the
     * next page or swaps it in as the whole list, after calling loadSecs or reload on each group.
     */
    protected abstract List<PhotoSecGroup> doLoadSecGroups(int startIndex, int secGroupCnt);

    /**
     * Compared with the loaded group count to decide whether more groups remain and a load-more
     * row is needed.
     */
    protected abstract int secGroupCount();

    /**
     * Subclasses register here to receive onMessage calls; onDestroy unregisters the handler.
     */
    protected void registerMessageIds(int... ids) {
        app().getMessageManager().registerMessageHandler(this, ids);
    }

    protected VLApplication app() {
        return VLApplication.instance();
    }

    protected void broadcastMessage(int id, Object object, VLResHandler handler) {
        app().broadcastMessage(id, object, handler);
    }

    protected <T> T getModel(Class<T> clazz) {
        return app().getModel(clazz);
    }

    @Override
    public void onMessage(int id, Object object) {
    }

    public void setOnPhotoListItemsChangeListener(OnPhotoListItemsChangeListener listener) {
        mOnPhotoListItemsChangeListener = listener;
    }

    /**
     * Rebuilds rows and quick items on the calling thread, then posts both callbacks with zero
     * delay; each listener is checked again inside the block because it may be cleared before the
     * block runs.
     */
    private void notifyPhotoListItemsChange() {
        if (mOnPhotoListItemsChangeListener != null) {
            rebuildListItems();
            rebuildQuickItems();

            VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {

                @Override
                protected void process(boolean cancelled) {
                    if (mOnPhotoListItemsChangeListener != null) {
                        mOnPhotoListItemsChangeListener.onPhotoListItemsChange(PhotoListDS.this);
                    }
                    if (mOnPhotoQuickItemsChangeListener != null) {
                        mOnPhotoQuickItemsChangeListener.onPhotoQuickItemsChange(PhotoListDS.this);
                    }
                }
            });
        }
    }

    public void setOnPhotoQuickItemsChangeListener(OnPhotoQuickItemsChangeListener listener) {
        mOnPhotoQuickItemsChangeListener = listener;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void setOnPhotoListDSLoadChangeListener(OnPhotoListDSLoadChangeListener listener) {
        mOnPhotoListDSLoadChangeListener = listener;
    }

    /**
     * The flag is stored before anything else, and on false the rows are rebuilt before the
     * load-change callback is posted.
     */
    private void notifyPhotoListDSLoadChange(final boolean isLoading) {
        mIsLoading = isLoading;

        // 数据变化在加载完毕后通知
        if (!isLoading) {
            notifyPhotoListItemsChange();
        }

        if (mOnPhotoListDSLoadChangeListener != null) {
            VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {

                @Override
                protected void process(boolean cancelled) {
                    if (mOnPhotoListDSLoadChangeListener != null) {
                        mOnPhotoListDSLoadChangeListener.onPhotoListDSLoadChange(isLoading);
                    }

                }
            });
        }
    }

    /**
     * Hook called with both locks held just before the groups are flattened.
     */
    protected void onListItemsRebuild(List<PhotoSecGroup> secGroups) {

    }

    /**
     * Returns without touching the old rows while loginST() is 0. dsLoading is true when fewer
     * groups are loaded than secGroupCount(), e.g. 20 loaded of 35, and is passed to each group as
     * well as deciding the load-more row.
     */
    private void rebuildListItems() {
        boolean dsLoading = false; 
        if (getModel(NetModel.class).loginST() == 0) {
            return;
        }

        synchronized (mListItems) {
            mListItems.clear();

            synchronized (mSecGroups) {
                onListItemsRebuild(mSecGroups);

                dsLoading = mSecGroups.size() < secGroupCount();
                for (PhotoSecGroup g : mSecGroups) {
                    int cnt = 0;
                    // This lock is already held; Java monitors are reentrant, so the inner block
                    // does not wait.
                    synchronized (mListItems) {
                        cnt = g.listItems(mListItems, dsLoading);
                    }
                    // A group that adds no rows is only logged and stays in the list.
                    if (cnt <= 0) {
                        VLDebug.logW(g + " empty listItems");
                    }
                }

                // 仍有分组未加载时, 末尾追加"加载更多"项
                if (!mListItems.isEmpty() && dsLoading) {
                    PhotoDataWrap moreW = new PhotoDataWrap();
                    mListItems.add(moreW);
                    moreW.type = PhotoDataWrap.TYPE_LOADMORE;
                    moreW.data = 0L;
                    VLDebug.logD(this + " ds loading curSize=" + mSecGroups.size() + ", secCount=" + secGroupCount());
                }
            }
        }
    }

    /**
     * Copies a snapshot under the lock; a null target is ignored.
     */
    public void listItems(List<PhotoDataWrap> ret) {
        if (ret != null) {
            synchronized (mListItems) {
                ret.addAll(mListItems);
            }
        }
    }

    /**
     * Builds one quick-index entry per change of quickId among TYPE_SEC items. Time sections
     * produce a year entry when the year changes and a month entry when only the month changes.
     * Entries for the current year start at month level.
     */
    protected void buildQuickItems(List<QuickItemData> ret, int offset, List<PhotoDataWrap> listItems) {
        // 缺省是年
        int recentYear = Calendar.getInstance().get(Calendar.YEAR);
        // -1 matches no month, so the first section of the current year always yields a month
        // entry.
        int recentMonth = -1;

        // Starts below every real quickId, so the first section always produces an entry.
        long recentTimeId = Long.MIN_VALUE;
        for (int i = 0; i < listItems.size(); i++) {
            PhotoDataWrap w = listItems.get(i);
            if (w.type != PhotoDataWrap.TYPE_SEC) {
                continue;
            }

            PhotoSec s = (PhotoSec) w.data;
            // Only a change from the previous section's quickId counts; consecutive equal ids give
            // one entry.
            if (s.quickId() != recentTimeId) {
                recentTimeId = s.quickId();

                if (s.isTimeSec()) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date(s.datetime()));

                    int y = calendar.get(Calendar.YEAR);
                    int m = calendar.get(Calendar.MONTH);
                    // Example with current year Y: sections in March Y, January Y, December Y-1
                    // give month entries 3 and 1, then a year entry Y-1. recentMonth is not
                    // updated by a year entry, so a later section of Y-1 in another month than
                    // January gets a month entry.
                    if (y != recentYear) {
                        QuickItemData itemData = new QuickItemData();
                        // 年月
                        itemData.id = y * 12 + m;
                        itemData.name = String.valueOf(y);
                        // offset shifts the index for callers that place these rows after other
                        // rows; rebuildQuickItems passes 0.
                        itemData.listIndex = offset + i;
                        ret.add(itemData);

                        recentYear = y;
                    } else {
                        if (m != recentMonth) {
                            QuickItemData itemData = new QuickItemData();
                            itemData.id = y * 12 + m;
                            itemData.name = app().getString(R.string.x_month, m + 1);
                            itemData.listIndex = offset + i;
                            ret.add(itemData);

                            recentMonth = m;
                        }
                    }
                } else {
                    // Non-time sections provide their own id and label.
                    QuickItemData itemData = new QuickItemData();
                    itemData.id = s.quickId();
                    itemData.name = s.quickName();
                    itemData.listIndex = offset + i;
                    ret.add(itemData);
                }
            }
        }
    }

    /**
     * Linear search returning the row index of the first entry with this id, or -1 when none
     * matches.
     */
    public int getQuickPosition(long quickId) {
        for (QuickItemData data : mQuickItems) {
            if (data.id == quickId) {
                return data.listIndex;
            }
        }

        return -1;
    }

    /**
     * Copies the rows first so building happens without holding the row lock while the quick-item
     * lock is held.
     */
    private void rebuildQuickItems() {
        List<PhotoDataWrap> listItems = new ArrayList<PhotoDataWrap>();
        synchronized (mListItems) {
            listItems.addAll(mListItems);
        }

        synchronized (mQuickItems) {
            mQuickItems.clear();
            buildQuickItems(mQuickItems, 0, listItems);
        }
    }

    public void quickItems(List<QuickItemData> ret) {
        if (ret != null) {
            synchronized (mQuickItems) {
                ret.addAll(mQuickItems);
            }
        }
    }

    public int mode() {
        return mMode;
    }

    /**
     * Applies the mode to every loaded group, then posts a refresh so rows are rebuilt with it.
     */
    public void setMode(int mode) {
        mMode = mode;
        synchronized (mSecGroups) {
            for (PhotoSecGroup g : mSecGroups) {
                g.setMode(mode);

                if (mode == 0) {
                    for (PhotoSec s : g.secs()) {
                        s.setDownCount(0);
                    }
                }
            }
        }

        refresh();
    }

    public StateSaver stateSaver() {
        return mStateSaver;
    }

    public CheckSaver checkSaver() {
        return mCheckSaver;
    }

    /**
     * Clears state in each loaded group and posts a refresh.
     */
    public void clearChceck() {
        synchronized (mSecGroups) {
            for (PhotoSecGroup g : mSecGroups) {
                g.clearState();
            }
        }

        refresh();
    }

    /**
     * For each checked section id, finds the loaded section (ids of unloaded sections are
     * skipped), scans its photos and collects distinct md5s. The scan stops once as many matches
     * as checked ids are found: with ids [a, b] and b at index 3 of 100 photos, only indices 0 to
     * 3 are read.
     */
    public ArrayList<String> getCheckedPhotoMd5s() {
        ArrayList<String> ret = new ArrayList<String>();

        Map<Long, List<String>> secIds = mCheckSaver.getCheckSecPhotoIds();
        for (Map.Entry<Long, List<String>> entry : secIds.entrySet()) {
            PhotoSec sec = secById(entry.getKey());
            if (sec != null) {
                List<String> secIds2 = entry.getValue();
                int secIdCnt = 0;
                for (PhotoItem i : sec.photos()) {
                    if (secIds2.contains(i.photoId())) {
                        String md5 = i.photoMd5();
                        if (!ret.contains(md5)) {
                            ret.add(md5);
                        }

                        ++secIdCnt;
                        if (secIdCnt >= secIds2.size()) {
                            break;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Same scan as getCheckedPhotoMd5s, but photos with an empty face id are skipped and do not
     * count toward the early stop.
     */
    public List<String> getCheckedFaceIds() {
        List<String> ret = new ArrayList<String>();

        Map<Long, List<String>> secIds = mCheckSaver.getCheckSecPhotoIds();
        for (Map.Entry<Long, List<String>> entry : secIds.entrySet()) {
            PhotoSec sec = secById(entry.getKey());
            if (sec != null) {
                List<String> secIds2 = entry.getValue();
                int secIdCnt = 0;
                for (PhotoItem photo : sec.photos()) {
                    if (secIds2.contains(photo.photoId())) {
                        String faceId = photo.faceId();
                        if (TextUtils.isEmpty(faceId)) {
                            // no face id
                            continue;
                        }
                        if (!ret.contains(faceId)) {
                            ret.add(faceId);
                        }
                        ++secIdCnt;
                        if (secIdCnt >= secIds2.size()) {
                            break;
                        }
                    }
                }
            }
        }

        return ret;
    }
    
    /**
     * Keyed by section id; only sections with at least one matching photo get an entry.
     */
    public Map<Long, List<String>> getCheckedSecMd5s() {
        HashMap<Long, List<String>> ret = new HashMap<Long, List<String>>();

        Map<Long, List<String>> secIds = mCheckSaver.getCheckSecPhotoIds();
        for (Map.Entry<Long, List<String>> entry : secIds.entrySet()) {
            PhotoSec sec = secById(entry.getKey());
            if (sec != null) {
                List<String> secIds2 = entry.getValue();
                int secIdCnt = 0;
                for (PhotoItem i : sec.photos()) {
                    if (secIds2.contains(i.photoId())) {
                        List<String> md5s = ret.get(sec.secId());
                        if (md5s == null) {
                            md5s = new ArrayList<String>();
                            ret.put(sec.secId(), md5s);
                        }

                        String md5 = i.photoMd5();
                        if (!md5s.contains(md5)) {
                            md5s.add(md5);
                        }

                        ++secIdCnt;
                        if (secIdCnt >= secIds2.size()) {
                            break;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Duplicates are dropped using the photos' equals.
     */
    public List<PhotoItem> getCheckedPhotos() {
        List<PhotoItem> ret = new ArrayList<PhotoItem>();

        Map<Long, List<String>> secIds = mCheckSaver.getCheckSecPhotoIds();
        for (Map.Entry<Long, List<String>> entry : secIds.entrySet()) {
            PhotoSec sec = secById(entry.getKey());
            if (sec != null) {
                List<String> secIds2 = entry.getValue();
                int secIdCnt = 0;
                for (PhotoItem photo : sec.photos()) {
                    if (secIds2.contains(photo.photoId())) {
                        if (!ret.contains(photo)) {
                            ret.add(photo);
                        }
                        ++secIdCnt;
                        if (secIdCnt >= secIds2.size()) {
                            break;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Keyed by the section object; sections with no matching photo are left out.
     */
    public Map<PhotoSec, List<PhotoItem>> getCheckedSecPhotos() {
        Map<PhotoSec, List<PhotoItem>> ret = new HashMap<PhotoSec, List<PhotoItem>>();

        Map<Long, List<String>> secIds = mCheckSaver.getCheckSecPhotoIds();
        for (Map.Entry<Long, List<String>> entry : secIds.entrySet()) {
            PhotoSec sec = secById(entry.getKey());
            if (sec != null) {
                List<String> secIds2 = entry.getValue();
                int secIdCnt = 0;
                for (PhotoItem i : sec.photos()) {
                    if (secIds2.contains(i.photoId())) {
                        List<PhotoItem> photos = ret.get(sec);
                        if (photos == null) {
                            photos = new ArrayList<PhotoItem>();
                            ret.put(sec, photos);
                        }
                        if (!photos.contains(i)) {
                            photos.add(i);
                        }

                        ++secIdCnt;
                        if (secIdCnt >= secIds2.size()) {
                            break;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Counts loaded groups, not photos.
     */
    public boolean isEmpty() {
        synchronized (mSecGroups) {
            return mSecGroups.isEmpty();
        }
    }

    /**
     * Linear search over loaded groups only; returns null for sections that are not loaded.
     */
    public PhotoSec secById(long secId) {
        synchronized (mSecGroups) {
            for (PhotoSecGroup g : mSecGroups) {
                for (PhotoSec s : g.secs()) {
                    if (s.secId() == secId) {
                        return s;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Appends to ret without clearing it.
     */
    public void getAllPhotoMd5s(List<String> ret) {
        synchronized (mSecGroups) {
            for (PhotoSecGroup g : mSecGroups) {
                g.getAllPhotoMd5s(ret);
            }
        }
    }

    /**
     * Null returns null without touching loading state. The block reports false even when
     * cancelled, so loading state always ends; the returned block can be cancelled.
     */
    public VLBlock loadAllSecs(final PhotoSecGroup secGroup) {
        if (secGroup == null) {
            return null;
        } else {
            notifyPhotoListDSLoadChange(true);

            return VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {

                @Override
                protected void process(boolean cancelled) {
                    if (!cancelled) {
                        secGroup.loadAllSecs();
                    }
                    notifyPhotoListDSLoadChange(false);
                }
            });
        }
    }

    /**
     * Same pattern as loadAllSecs, applied to one section's photos.
     */
    public VLBlock loadAllPhotos(final PhotoSec sec) {
        if (sec == null) {
            return null;
        } else {
            notifyPhotoListDSLoadChange(true);

            return VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {

                @Override
                protected void process(boolean cancelled) {
                    if (!cancelled) {
                        sec.loadAllPhotos();
                    }
                    notifyPhotoListDSLoadChange(false);
                }
            });
        }
    }

    /**
     * A non-zero id of a loaded group touches only that group. Otherwise: an MD5-only reload
     * reloads each loaded group; a full reload fetches max(loaded, 20) groups from index 0 (45
     * loaded gives 45, 5 gives 20) and swaps them in; without reload the next 20 groups are
     * appended.
     */
    protected void doLoad(long secGroupId, boolean reload, boolean onlyMD5Info) {
        boolean secGroupIsExist = false;

        /*
         * 首先尝试根据reload secGroupId
         */
        if (secGroupId != 0L) {
            PhotoSecGroup reloadGroup = null;
            synchronized (mSecGroups) {
                for (PhotoSecGroup g : mSecGroups) {
                    if (g.groupId() == secGroupId) {
                        reloadGroup = g;
                        secGroupIsExist = true;
                        break;
                    }
                }
            }

            // The group is reloaded outside the lock so readers are not blocked during the load.
            if (reloadGroup != null) {
                if (reload) {
                    reloadGroup.reload(onlyMD5Info);
                } else {
                    reloadGroup.loadSecs();
                }
            }
        }

        if (!secGroupIsExist) {
            // 未找到对应分组时, reload所有的数据
            if (reload) {
                if (onlyMD5Info) {
                    // Works on a snapshot so group reloads run without holding the lock.
                    List<PhotoSecGroup> secGroups = new ArrayList<>();
                    synchronized (mSecGroups) {
                        secGroups.addAll(mSecGroups);
                    }
                    for (PhotoSecGroup g : secGroups) {
                        g.reload(onlyMD5Info);
                    }

                } else {
                    // mSecGroups需要保留至reload+load完成后
                    int size = 0;
                    synchronized (mSecGroups) {
                        size = mSecGroups.size();
                    }
                    if (size < SECGROUP_PER_LOAD) {
                        size = SECGROUP_PER_LOAD;
                    }

                    // Fetching and reloading happen before the swap, so readers keep seeing the
                    // old groups until it is done.
                    List<PhotoSecGroup> reloadGroups = doLoadSecGroups(0, size);
                    for (PhotoSecGroup g : reloadGroups) {
                        g.reload(onlyMD5Info);
                    }

                    // 保留原列表对象, 调用clear()后addAll()
                    synchronized (mSecGroups) {
                        mSecGroups.clear();
                        mSecGroups.addAll(reloadGroups);
                    }
                }

            } else {
                // 继续加载
                int size = 0;
                synchronized (mSecGroups) {
                    size = mSecGroups.size();
                }
                // Example: with 20 groups loaded this asks for groups 20 to 39.
                List<PhotoSecGroup> secGroups = doLoadSecGroups(size, SECGROUP_PER_LOAD);
                for (PhotoSecGroup g : secGroups) {
                    g.loadSecs();
                }

                synchronized (mSecGroups) {
                    mSecGroups.addAll(secGroups);
                }
            }
        }
    }

    /**
     * 根据secGroupId载入, 使用task进行异步调用
     */
    public VLBlock loadSecs(final long secGroupId) {
        // mIsLoading is set to true synchronously below, so a second call before the block
        // finishes returns null; callers must handle null.
        if (mIsLoading) {
            VLDebug.logD("loadSecs:" + secGroupId + " but is loading");
            return null;
        } else {
            VLDebug.logD("loadSecs:" + secGroupId);

            notifyPhotoListDSLoadChange(true);

            return VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {

                @Override
                protected void process(boolean cancelled) {
                    if (!cancelled) {
                        PhotoListDS.this.doLoad(secGroupId, false, false);
                    }
                    notifyPhotoListDSLoadChange(false);
                }
            });
        }
    }

    /**
     * 载入图片, 使用task进行异步调用
     */
    public VLBlock loadPhotos(final PhotoSec sec) {
        // Not checked against mIsLoading; the flag shows whichever load reported last.
        if (sec == null) {
            return null;
        } else {
            VLDebug.logD("loadPhotos:" + sec.secId());

            notifyPhotoListDSLoadChange(true);

            return VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {

                @Override
                protected void process(boolean cancelled) {
                    if (!cancelled) {
                        sec.loadPhotos();
                    }
                    notifyPhotoListDSLoadChange(false);
                }
            });
        }
    }

    /**
     * Merges the request into mPendReloads: once a group id is stored with false it stays false,
     * so reload(g, true) then reload(g, false), or the reverse, both leave false.
     */
    public synchronized void reload(int delayMS, long secGroupId, boolean disableMD5Info) {
        synchronized (mPendReloads) {
            Long key = secGroupId;
            Boolean old = mPendReloads.get(key);
            if (old == null) {
                mPendReloads.put(key, disableMD5Info);
            } else {
                // old is unboxed here, so this compares values, not Boolean objects.
                if (old != disableMD5Info) {
                    if (!disableMD5Info) {
                        mPendReloads.put(key, false);   
                    }
                }
            }
        }

        // While paused the waiting block is cancelled and nothing is scheduled; the request stays
        // pending for resumeReload.
        if (mIsReloadPaused) {
            if (mReloadBlock != null) {
                VLTaskScheduler.instance.cancel(mReloadBlock, false);
            }
        } else {
            long curTime = System.currentTimeMillis();
            if (curTime - mLastReloadTS < MAX_WAIT_MS && mReloadBlock != null) {
                VLTaskScheduler.instance.cancel(mReloadBlock, false);
            }

            // A new block each call, so mReloadBlock always refers to the latest one.
            mReloadBlock = new ReloadBlock();
            VLTaskScheduler.instance.schedule(delayMS, 2, mReloadBlock);
        }
    }

    public void reload(long secGroupId, boolean disableMD5Info) {
        reload(DEF_RELOAD_DELAY, secGroupId, disableMD5Info);
    }

    /**
     * Only stops future scheduling; a block already scheduled still runs.
     */
    public void pauseReload() {
        mIsReloadPaused = true;
    }

    /**
     * The zero-delay block returns at once if nothing is pending.
     */
    public void resumeReload() {
        mIsReloadPaused = false;
        /*
         * 立即执行未执行的Reload
         */
        VLTaskScheduler.instance.schedule(0, 2, new ReloadBlock());
    }

    /**
     * Posts an items-change notification; the returned block can be cancelled before it runs.
     */
    public VLBlock refresh() {
        return VLTaskScheduler.instance.schedule(0, 1,
            new VLBlock() {

                @Override
                protected void process(boolean cancelled) {
                    if (!cancelled) {
                        notifyPhotoListItemsChange();
                    }
                }
            });
    }

    /**
     * Only the message handler is removed; listeners and scheduled blocks are left as they are.
     */
    public void onDestroy() {
        app().getMessageManager().unregisterMessageHandler(this);
    }

    /**
     * Takes the pending requests and processes them. Requests added while it runs stay pending for
     * the block that reload() schedules for them.
     */
    class ReloadBlock extends VLBlock {
        /**
         * Cancelled or logged-out runs return early and leave pending requests for a later block;
         * an empty queue returns without reporting loading.
         */
        @Override
        protected void process(boolean cancelled) {
            if (cancelled) {
                return;
            }

            if (getModel(NetModel.class).loginST() == 0) {
                return;
            }

            synchronized (mPendReloads) {
                if (mPendReloads.isEmpty()) {
                    return;
                }
            }

            notifyPhotoListDSLoadChange(true);
            // Recorded after loading is reported, so reload() measures MAX_WAIT_MS from the start
            // of this run.
            mLastReloadTS = System.currentTimeMillis();

            // Takes and clears the requests under the lock, so reload() can queue new ones while
            // doLoad runs.
            HashMap<Long, Boolean> tmps = new HashMap<Long, Boolean>();
            synchronized (mPendReloads) {
                tmps.putAll(mPendReloads);
                mPendReloads.clear();
            }

            for (Map.Entry<Long, Boolean> entry : tmps.entrySet()) {
                Long key = entry.getKey();
                Boolean v = entry.getValue();
                // Each stored flag is passed as onlyMD5Info; HashMap gives no fixed order among
                // groups.
                PhotoListDS.this.doLoad(key, true, v);
            }

            notifyPhotoListDSLoadChange(false);
        }
    }

    /**
     * Called through a scheduled block, not directly from the loading thread.
     */
    public interface OnPhotoListDSLoadChangeListener {

        void onPhotoListDSLoadChange(boolean isLoading);
    }

    public interface OnPhotoListItemsChangeListener {

        public void onPhotoListItemsChange(PhotoListDS sender);
    }

    public interface OnPhotoQuickItemsChangeListener {

        public void onPhotoQuickItemsChange(PhotoListDS sender);
    }
}
