/*
 * Runs the screen where the photos checked in the album are edited before sharing. The upper
 * container switches between a grid of the selected photos and a paged large preview. The lower
 * container switches by tab between a photo check list, a filter strip and a watermark panel. The
 * fragments report back through the callback interfaces this class implements, and those callbacks
 * change the per-photo state held in mDataManager: filter index, watermark flag and text color.
 * The next button then loads and filters each photo in turn, counts the results, and opens the
 * share screen with the photos that succeeded or offers a retry.
 */
package com.yy.yyalbum.imagefilter;

import HaoRan.ImageFilter.IImageFilter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.cache.CacheModel;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.galary.BatchPhotoMd5sProvider;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.share.ShareActivity;
import com.yy.yyalbum.ui.BaseTabView;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.widget.topbar.ImageFilterTopBar;

import java.io.File;
import java.util.ArrayList;

/**
 * 
 * 图片处理的主界面<br/>
 * 界面组成包括上面的2个Fragment和下面的Fragment
 * 
 */
public class ImageFilterActivity extends YYAlbumBaseActivity implements
        View.OnClickListener, FilterSelectFragment.FilterSelectFragmentCallback,
        PhotoCheckFragment.PhotoSelectFragmentCallback,
        PhotoEditGalaryFragment.PhotoEditGalaryFragmentCallback,
        PhotoSelectFragment.EditSelectFragmentCallback,
        WaterMarkFragment.WaterMarkFragmentCallback,
        BaseTabView.BaseTabViewCallback, BaseTabView.IconTabProvider {

    private static final boolean DEBUG = false;

    /**
     * 顶部按钮
     */
    private ImageButton mGridButton;
    private ImageFilterTopBar mTopbar;
    /**
     * Tab strip for the lower area; this activity supplies its icons and receives its clicks, and
     * the code moves it off the watermark tab when the grid is shown.
     */
    private BaseTabView mTabView;

    /**
     * 上面部分的Fragment, 包括选中图片列表(PhotoSelectFragment)和图片的大图预览(处理不同效果)(PhotoEditGalaryFragment)
     */
    private PhotoSelectFragment mPhotoEditSelectFragment;
    /**
     * Created on the first switch to the preview and then only detached and reattached; the
     * watermark tab and several callbacks call into it directly.
     */
    private PhotoEditGalaryFragment mPhotoEditGalaryFragment;
    /**
     * Created the first time the watermark tab is chosen; page changes push the current photo's
     * watermark state into it.
     */
    private WaterMarkFragment mWaterMarkFragment;

    /**
     * 下面部分的Fragment, 用来选择操作处理图片的操作
     */
    private PhotoCheckFragment mPhotoCheckFragmentFragment;
    /**
     * Created with mContentArray the first time the filter tab is chosen; page changes scroll it
     * to the current photo's filter.
     */
    private FilterSelectFragment mFilterSelectFragment;

    /**
     * 上面部分和下面部分的Fragment当前显示的是什么
     */
    private int mUpsideFragmentIndex = -1;
    /**
     * Starts at 0, the photo select tab, and changes only through onDownsideIndexChanged. The
     * upper index above starts at -1, so the first setUpsideFragmentSelection call from onCreate
     * is not skipped as a repeat and really adds the grid.
     */
    private int mDownsideFragmentIndex = 0;

    /**
     * 管理所有选中图片的数据.
     */
    private PhotoSelectItemDataManager mDataManager = new PhotoSelectItemDataManager();

    /*
     * 从上一个activity中传递过来的相册中所有图片的所有id,
     */
    private ArrayList<String> mAllPhotoMd5s;
    /*
     * 从上一个activity中传递过来的相册中选中需要处理的图片的所有id,
     */
    private ArrayList<String> mCheckedPhotoMd5s;
    /**
     * Support library manager, set in onCreate before the first fragment switch; every upper and
     * lower switch builds its transaction from it.
     */
    private FragmentManager mFragmentManager;

    /**
     * 上面部分和下面部分当前attach的Fragment
     */
    private Fragment mUpsideFragmentAttached;
    /**
     * Only one fragment is attached in each container: the old one is detached before the next is
     * added or attached.
     */
    private Fragment mDownsideFragmentAttached;

    /**
     * 下面部分Fragment, 特效选择界面所用到的效果数据
     */
    private ArrayList<FilterSelectItemContent> mContentArray;
    /**
     * 下面tab控件的几个icon的资源id
     */
    private final int[] mNormalIcons = { R.drawable.imagefilter_import_normal,
            R.drawable.imagefilter_filterbtn_normal,
            R.drawable.imagefilter_watermark_normal };
    /**
     * Indexed by tab position in parallel with mNormalIcons; because getTabCount returns 2, the
     * getters return only the first two entries.
     */
    private final int[] mPressedIcons = { R.drawable.imagefilter_import_pressed,
            R.drawable.imagefilter_filterbtn_pressed,
            R.drawable.imagefilter_watermark_pressed };

    /**
     * Loads the photo bitmaps that the output run filters and saves.
     */
    private CacheModel mCacheModel;

    /* 下面部分照片选择Fragment的索引 */
    public static final int IMAGEFILTER_PHOTOSELECT_INDEX = 0;
    /* 上面部分PhotoEditGalaryFragment的索引 */
    public static final int IMAGEFILTER_PHOTOEDITGALARY_INDEX = 1;

    /* 上面部分PhotoSelectFragment的索引 */
    public static final int IMAGEFILTER_PHOTOEDITSELECT_INDEX = 0;
    /* 下面部分特效选择Fragment的索引 */
    public static final int IMAGEFILTER_FILTERSELECT_INDEX = 1;
    /* 下面部分水印Fragment的索引 */
    public static final int IMAGEFILTER_WATERMARK_INDEX = 2;

    private Bitmap mOrgBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads both id lists from the keys that startActivity writes, fills mDataManager before
        // the layout and fragments exist, and finds mGridButton before the upper setup hides it.
        // The lower container gets a fragment only through setTabSelection, which runs when a tab
        // is clicked.
        super.onCreate(savedInstanceState);
        mAllPhotoMd5s = getIntent().getExtras()
                .getStringArrayList("allPhotoMd5");
        mCheckedPhotoMd5s = getIntent().getExtras()
                .getStringArrayList("checkedPhotoMd5");

        mFragmentManager = getSupportFragmentManager();

        // Turns the checked ids into one data item per photo; the grid, preview and output run all
        // read these items.
        mDataManager.setDatasByPhotoIds(mCheckedPhotoMd5s);

        setContentView(R.layout.activity_imagefilter);

        mGridButton = (ImageButton) findViewById(R.id.imagefilter_gridbtn);
        mCacheModel = getModel(CacheModel.class);

        setupDownsideFragmentContent();
        setupUpsideFragmentContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mOrgBitmap != null && !mOrgBitmap.isRecycled()) {
            mOrgBitmap.recycle();
            mOrgBitmap = null;
        }
    }

    /**
     * Puts the album's full id list and the checked ids under the keys onCreate reads, then slides
     * the screen up; finishActivity plays the matching slide down.
     */
    public static void startActivity(Activity activity,
            BatchPhotoMd5sProvider provider, ArrayList<String> checkedPhotoMd5) {
        Intent intent = new Intent(activity, ImageFilterActivity.class);
        intent.putStringArrayListExtra("allPhotoMd5",
                provider.getBatchPhotoMd5s());
        intent.putStringArrayListExtra("checkedPhotoMd5", checkedPhotoMd5);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_up_in,
                R.anim.alpha_hide);
    }

    /**
     * Starts the screen from a fragment by using the activity that hosts it.
     */
    public static void startActivity(Fragment fragment,
            BatchPhotoMd5sProvider provider, ArrayList<String> checkedPhotoMd5) {
        startActivity(fragment.getActivity(), provider, checkedPhotoMd5);
    }

    /**
     * Closes with the reverse of the opening animation.
     */
    private void finishActivity() {
        finish();
        overridePendingTransition(R.anim.alpha_show, R.anim.push_down_out);
    }

    @Override
    public void onBackPressed() {
        // In the large preview, back returns to the grid of selected photos instead of leaving
        // the screen.
        if (getUpsideFragmentIndex() == IMAGEFILTER_PHOTOEDITGALARY_INDEX) {
            setUpsideFragmentSelection(IMAGEFILTER_PHOTOEDITSELECT_INDEX, null);
        } else {
            finishActivity();

            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {
        // Cancel closes the screen, next starts the output run, and the grid button returns the
        // upper area from the preview to the grid.
        switch (v.getId()) {
        default:
            break;
        case R.id.imagefilter_cancelbtn:
            finishActivity();
            break;
        case R.id.imagefilter_nextbtn:
            onNextBtnClick();
            break;
        case R.id.imagefilter_gridbtn:
            setUpsideFragmentSelection(IMAGEFILTER_PHOTOEDITSELECT_INDEX, null);
            break;
        }
    }

    public int getDatasCount() {
        return mDataManager.getDatasCount();
    }

    public PhotoSelectItemData getItemDataAtIndex(int index) {
        return mDataManager.getItemDataAtIndex(index);
    }

    /**
     * Returns the manager's list. Code in this class changes mEnabled and mTextColor on its items
     * in place, so fragments that read the same items see the change after MSG_WATERMARK_UPDATED.
     */
    public ArrayList<PhotoSelectItemData> getDatas() {
        return mDataManager.getDatas();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // 处理完图片之后, 保存到本地
    //
    private int mOutputFileTaskCount;
    /**
     * Queue of items still waiting to be processed in the current run; its head is taken by each
     * step. mOutputFileTaskCount above starts at the run's item count and drops by one per task
     * that reports back, and zero ends the run.
     */
    private ArrayList<PhotoSelectItemData> mOutputFileItemDatas = new ArrayList<PhotoSelectItemData>();
    /**
     * Tasks of the current run. Also the lock shared by the cancel handler and
     * isCurrentOutputTask, and the list from which successful photo ids are collected at the end.
     */
    private ArrayList<ImageFilterProcessTask> mOutputFileTasks = new ArrayList<ImageFilterProcessTask>();
    private OutputImageFileListener mOutputImageFileListener = new OutputImageFileListener();
    private int mSuccessTaskCount = 0;
    private int mFailTaskCount = 0;
    /**
     * Raised on cancel; each bitmap load captures it, so a load that completes after a cancel can
     * tell it belongs to an old run.
     */
    private int mOutputRunId = 0;

    /**
     * A task dropped by a cancel is no longer in the list, so its late callbacks are ignored.
     */
    private boolean isCurrentOutputTask(ImageFilterProcessTask task) {
        synchronized (mOutputFileTasks) {
            return mOutputFileTasks.contains(task);
        }
    }

    /**
     * Copies the current items into the queue and sets the count. For example, with 3 photos the
     * count is 3, the dialog appears, and the first job starts; the count then goes 3, 2, 1, 0 as
     * tasks report back. With no photos, nothing happens and no dialog is shown.
     */
    private void onNextBtnClick() {
        mSuccessTaskCount = 0;
        mFailTaskCount = 0;
        mOutputFileItemDatas.clear();
        mOutputFileItemDatas.addAll(mDataManager.getDatas());
        mOutputFileTaskCount = mOutputFileItemDatas.size();

        if (mOutputFileTaskCount > 0) {

            // The dialog can be cancelled, and cancelling runs the listener below.
            showProgressDialog(null, "处理中", true,
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling empties the queue, so processNextOutputFileJob stops
                            // picking up new items. A task that is already running is ignored
                            // when it reports back.
                            synchronized (mOutputFileTasks) {
                                // Raising the run id makes bitmap loads still pending from this
                                // run drop their result, so no task is created for them.
                                // mOutputFileTaskCount is not reset here; onNextBtnClick sets it
                                // again for the next run.
                                ++mOutputRunId;
                                mSuccessTaskCount = 0;
                                mFailTaskCount = 0;

                                mOutputFileItemDatas.clear();
                                mOutputFileTasks.clear();
                            }
                        }
                    });

            processNextOutputFileJob();
        }
    }

    /**
     * Processes one item per call. The listener calls it again after each task reports back, so
     * photos are loaded and filtered one at a time. It does nothing once the queue is empty.
     */
    private void processNextOutputFileJob() {
        if (mOutputFileItemDatas.size() > 0) {
            // Shows successes so far over all selected photos; after 1 of 3 has succeeded, the
            // text reads 处理中(1/3).
            updateProgressDialog("", "处理中(" + mSuccessTaskCount + "/"
                    + mDataManager.getDatas().size() + ")");

            final PhotoSelectItemData itemData = mOutputFileItemDatas.get(0);
            // The head is removed before the asynchronous load, so the next call takes the
            // following item.
            mOutputFileItemDatas.remove(itemData);
            // Captured for the load callback, which compares it with the field to detect a cancel
            // in between.
            final int runId = mOutputRunId;

            // Loads the middle-size normal image; filtering starts only when the bitmap arrives.
            mCacheModel.requestLoadBitmap(itemData.photoMd5, ImageCat.NORMAL,
                    ImageSizeType.MIDDLE, new CacheModel.ImageLoadListener() {
                        @Override
                        public void onLoad(String imageId, Bitmap bitmap) {
                            super.onLoad(imageId, bitmap);
                            if (runId != mOutputRunId) {
                                return;
                            }

                            // The task is registered before execute, so its callback passes
                            // isCurrentOutputTask and takes part in counting.
                            final ImageFilterProcessTask task = new ImageFilterProcessTask();
                            task.setTaskCallback(mOutputImageFileListener);
                            synchronized (mOutputFileTasks) {
                                mOutputFileTasks.add(task);
                            }

                            ImageFilterModel filterModel = getModel(ImageFilterModel.class);
                            // Each photo is filtered with the effect stored in its own item,
                            // chosen earlier in the grid or the preview.
                            final IImageFilter filter = filterModel
                                    .getImageFilter(itemData.filterIndex);
                            // The output-file task type makes the task save a result file; it
                            // reports back through onTaskFinished or onTaskCanceled.
                            task.execute(bitmap, imageId, ImageSizeType.MIDDLE,
                                    filter, ImageFilterProcessTask.FILTER_TASK_TYPE_OUTPUTFILE);
                        }
                    });
        }

    }

    /**
     * Receives task results. Both callbacks check that the task belongs to the current run before
     * counting it, then go through taskFinishOrCanceled.
     */
    private class OutputImageFileListener implements
            ImageFilterProcessTask.ImageFilterProcessTaskCallback {

        /**
         * Counts one task down. At zero it hides the dialog, collects the ids of successful tasks,
         * clears the task list, and then either offers a retry or opens sharing. Otherwise it
         * starts the next job. Example: with 2 photos, 1 finished and 1 canceled, the retry dialog
         * appears and the share screen is not opened.
         */
        private void taskFinishOrCanceled(ImageFilterProcessTask task) {
            if (task != null) {
                // Tasks from a canceled run are ignored before reaching here, so they do not
                // change the count.
                --mOutputFileTaskCount;
                if (mOutputFileTaskCount == 0) {
                    // 全部任务完成
                    hideProgressDialog();

                    final ArrayList<String> photoIds = new ArrayList<String>();

                    // 收集处理成功的图片id, 然后清空任务队列
                    synchronized (mOutputFileTasks) {
                        for (int i = 0; i < mOutputFileTasks.size(); ++i) {
                            ImageFilterProcessTask oneTask = mOutputFileTasks.get(i);
                            int resultCode = oneTask.getResultCode();

                            // Only tasks that report success give their photo id to the share
                            // screen. Tasks that failed are left out even if others succeeded.
                            if (resultCode == ImageFilterProcessTask.FILTER_TASK_RESULT_CODE_SUCCESS) {
                                photoIds.add(oneTask.getPhotoId());
                            }
                        }

                        // Clearing here means late callbacks from these tasks fail the
                        // isCurrentOutputTask check.
                        mOutputFileTasks.clear();
                    }

                    // 显示结果
                    if (mFailTaskCount > 0) {
                        // Any failure takes the retry branch, even when some photos succeeded.
                        mSuccessTaskCount = 0;
                        mFailTaskCount = 0;

                        showOkCancelDialog(null, "图片处理失败，是否重试？", "重试", "放弃",
                                false, new VLResHandler() {
                                    @Override
                                    protected void handler(boolean succeed) {
                                        if (succeed) {
                                            // A retry restarts the whole run over the current
                                            // items, including photos that already succeeded.
                                            onNextBtnClick();
                                        }
                                    }
                                });
                    } else if (mSuccessTaskCount > 0) {
                        // Started for a result; onActivityResult handles REQ_SHARE when the share
                        // screen returns.
                        ShareActivity.startActivityForResult(
                                ImageFilterActivity.this, photoIds);
                    }

                    mSuccessTaskCount = 0;
                    mFailTaskCount = 0;

                } else {
                    // The queue still holds items, so the next photo is loaded only after this
                    // task has reported back.
                    processNextOutputFileJob();
                }
            }
        }

        @Override
        public void onTaskFinished(ImageFilterProcessTask task) {
            boolean current = isCurrentOutputTask(task);
            if (current) {
                ++mSuccessTaskCount;
            }
            String filePath = task.getOutputFilePath();
            if (filePath != null) {
                File file = new File(filePath);
                String fileName = file.getName();

                ImageFilterModel filterModel = getModel(ImageFilterModel.class);
                filterModel.setLocalPhotoPath(fileName, filePath);
            }

            if (current) {
                taskFinishOrCanceled(task);
            }
        }

        @Override
        public void onTaskCanceled(ImageFilterProcessTask task) {
            if (!isCurrentOutputTask(task)) {
                return;
            }
            ++mFailTaskCount;
            taskFinishOrCanceled(task);
        }
    }

    /**
     * Sets this activity as the top bar's click listener, which routes to onClick, and as the tab
     * view's icon provider and callback; both views are null-checked.
     */
    private void setupDownsideFragmentContent() {
        mTopbar = (ImageFilterTopBar) findViewById(R.id.imagefilter_topbar);
        if (mTopbar != null) {
            mTopbar.setTopbarClickListener(this);
        }

        mTabView = (BaseTabView) findViewById(R.id.pagescrolltabs);
        if (mTabView != null) {
            mTabView.setIconTabProvider(this);
            mTabView.setTabViewCallback(this);
        }
    }

    private void setupUpsideFragmentContent() {
        setUpsideFragmentSelection(IMAGEFILTER_PHOTOEDITSELECT_INDEX, null);
    }

    /**
     * Hidden while the grid is shown and visible in the preview, where it leads back to the grid.
     */
    private void setTopbarGridBtnVisibility(int visibility) {
        if (mGridButton != null) {
            mGridButton.setVisibility(visibility);
        }
    }

    public int getUpsideFragmentIndex() {
        return mUpsideFragmentIndex;
    }

    public int getDownsideFragmentIndex() {
        return mDownsideFragmentIndex;
    }

    /**
     * PhotoCheckFragmentFragment中选择照片的列表发生变化...
     */
    @Override
    public void onPhotoSelectCheckedChange(ArrayList<String> checkedPhotoIds) {
        // Rebuilds the items from the new checked ids and refreshes the grid. If the list is now
        // empty and the preview is showing, the upper area falls back to the grid; otherwise the
        // preview is reset to page 0.
        mDataManager.setDatasByPhotoIds(checkedPhotoIds);

        if (mPhotoEditSelectFragment != null) {
            mPhotoEditSelectFragment.updateFragmentDisplay();
        }

        if (mPhotoEditGalaryFragment != null) {
            if (mDataManager.getDatas() == null
                    || mDataManager.getDatas().size() == 0) {
                if (mUpsideFragmentIndex == IMAGEFILTER_PHOTOEDITGALARY_INDEX) {
                    setUpsideFragmentSelection(IMAGEFILTER_PHOTOEDITSELECT_INDEX, null);
                }
            } else {
                mPhotoEditGalaryFragment.updateFragmentDisplay(0);
            }
        }
    }

    /**
     * PhotoCheckFragmentFragment中选择照片达到最大张数时提示出来
     */
    @Override
    public void onPhotoSelectCheckedReachedMax(int maxCount) {
        // Shows a fixed message; the limit value passed in is not used.
        showToast(R.string.share_selected_photos_too_more);
    }

    /************************************************************************************************
	 * 
	 * 上面部分的PhotoEditSelectFragment中图片的点击回调，切换到大图预览
	 */
    @Override
    public void onEditSelectFragmentClick(PhotoSelectItemView itemView) {
        // Opens the preview at the tapped photo.
        setUpsideFragmentSelection(IMAGEFILTER_PHOTOEDITGALARY_INDEX, itemView);
    }

    /**
     * Does nothing when index is already shown. Otherwise it detaches the current upper fragment,
     * then adds the target the first time or reattaches it, all in one commit. For the preview,
     * arg is the tapped PhotoSelectItemView or null.
     */
    private void setUpsideFragmentSelection(int index, Object arg) {
        if (index != getUpsideFragmentIndex()) {
            FragmentTransaction transaction = mFragmentManager
                    .beginTransaction();

            if (mUpsideFragmentAttached != null) {
                transaction.detach(mUpsideFragmentAttached);
                mUpsideFragmentAttached = null;
            }

            switch (index) {
            case IMAGEFILTER_PHOTOEDITSELECT_INDEX:
                // Watermarking works only in the large preview. Going back to the grid therefore
                // moves the bottom tab off the watermark tab to the photo select tab.
                if (getDownsideFragmentIndex() == IMAGEFILTER_WATERMARK_INDEX) {
                    mTabView.setCurrentTab(IMAGEFILTER_PHOTOSELECT_INDEX, true);
                }

                // The index is set before commit, so getUpsideFragmentIndex already reports the
                // new fragment while the transaction is pending.
                mUpsideFragmentIndex = IMAGEFILTER_PHOTOEDITSELECT_INDEX;
                setTopbarGridBtnVisibility(View.INVISIBLE);
                if (mPhotoEditSelectFragment == null) {
                    mPhotoEditSelectFragment = new PhotoSelectFragment();
                    transaction.add(R.id.upside_fragment_container,
                            mPhotoEditSelectFragment);
                } else {
                    transaction.attach(mPhotoEditSelectFragment);
                }
                mUpsideFragmentAttached = mPhotoEditSelectFragment;
                break;
            case IMAGEFILTER_PHOTOEDITGALARY_INDEX:
                mUpsideFragmentIndex = IMAGEFILTER_PHOTOEDITGALARY_INDEX;
                setTopbarGridBtnVisibility(View.VISIBLE);
                if (mPhotoEditGalaryFragment == null) {
                    mPhotoEditGalaryFragment = new PhotoEditGalaryFragment();
                    transaction.add(R.id.upside_fragment_container,
                            mPhotoEditGalaryFragment);
                } else {
                    transaction.attach(mPhotoEditGalaryFragment);
                }
                PhotoSelectItemView itemView = (PhotoSelectItemView) arg;
                PhotoSelectItemData itemData = null;
                if (itemView != null) {
                    itemData = itemView.getItemData();
                }

                // indexOf gives the start page; it is -1 when arg is null, as when the watermark
                // tab opens the preview, or when the item is not in the list.
                int startIndex = mDataManager.getDatas().indexOf(itemData);
                mPhotoEditGalaryFragment.updateFragmentDisplay(startIndex);
                mUpsideFragmentAttached = mPhotoEditGalaryFragment;
                break;
            }

            transaction.commit();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    // 下面部分fragment的内容和tab控件相关回调
    //
    @SuppressLint("CommitTransaction")
    private void setTabSelection(int index) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        if (mDownsideFragmentAttached != null) {
            transaction.detach(mDownsideFragmentAttached);
            mDownsideFragmentAttached = null;
        }

        switch (index) {
        case IMAGEFILTER_PHOTOSELECT_INDEX:
            if (mPhotoCheckFragmentFragment == null) {
                // Built from the intent's id lists, so the check list starts with the photos
                // checked at launch.
                mPhotoCheckFragmentFragment = PhotoCheckFragment.newInstance(
                        mAllPhotoMd5s, mCheckedPhotoMd5s);
                transaction.add(R.id.downside_fragment_container,
                        mPhotoCheckFragmentFragment);
            } else {
                transaction.attach(mPhotoCheckFragmentFragment);
            }
            mDownsideFragmentAttached = mPhotoCheckFragmentFragment;

            /* 关闭所有图片的水印显示 */
            ArrayList<PhotoSelectItemData> datas = mDataManager.getDatas();
            for (PhotoSelectItemData data : datas) {
                data.mEnabled = false;
            }

            broadcastMessage(YYAlbumConstants.MSG_WATERMARK_UPDATED, null, null);
            break;
        case IMAGEFILTER_FILTERSELECT_INDEX:
            if (mFilterSelectFragment == null) {
                // The filter contents are loaded only when the fragment is first created and are
                // reused when it is reattached.
                setupFilterSelectItemContentArray();
                mFilterSelectFragment = FilterSelectFragment
                        .newInstance(mContentArray);
                transaction.add(R.id.downside_fragment_container,
                        mFilterSelectFragment);
            } else {
                transaction.attach(mFilterSelectFragment);
            }
            mDownsideFragmentAttached = mFilterSelectFragment;

            /* 关闭所有图片的水印显示 */
            datas = mDataManager.getDatas();
            for (PhotoSelectItemData data : datas) {
                data.mEnabled = false;
            }

            broadcastMessage(YYAlbumConstants.MSG_WATERMARK_UPDATED, null, null);
            break;
        case IMAGEFILTER_WATERMARK_INDEX:
            // The watermark panel only works against the preview, so the upper area switches first
            // with no start item, in its own transaction. That switch also ensures
            // mPhotoEditGalaryFragment exists before setZoomable is called.
            if (getUpsideFragmentIndex() != IMAGEFILTER_PHOTOEDITGALARY_INDEX) {
                setUpsideFragmentSelection(IMAGEFILTER_PHOTOEDITGALARY_INDEX, null);
            }
            // Zoom stays off while the watermark tab is shown; onDownsideIndexChanged turns it
            // back on when another tab is chosen.
            mPhotoEditGalaryFragment.setZoomable(false);

            if (mWaterMarkFragment == null) {
                mWaterMarkFragment = new WaterMarkFragment();
                transaction.add(R.id.downside_fragment_container,
                        mWaterMarkFragment);
            } else {
                transaction.attach(mWaterMarkFragment);
            }
            mDownsideFragmentAttached = mWaterMarkFragment;

            /* 打开所有图片的水印显示 */
            datas = mDataManager.getDatas();
            for (PhotoSelectItemData data : datas) {
                data.mEnabled = true;
            }

            broadcastMessage(YYAlbumConstants.MSG_WATERMARK_UPDATED, null, null);
            break;
        }

        transaction.commit();

        // Runs after the commit so the zoom is restored only when leaving the watermark tab.
        onDownsideIndexChanged(index);
    }

    /**
     * Updates the index only on a real change. For example, going from tab 2 to tab 0 turns zoom
     * back on in the preview and stores 0.
     */
    private void onDownsideIndexChanged(int index) {
        if (mDownsideFragmentIndex != index) {
            if (mDownsideFragmentIndex == IMAGEFILTER_WATERMARK_INDEX) {
                mPhotoEditGalaryFragment.setZoomable(true);
            }

            mDownsideFragmentIndex = index;
        }
    }

    /**
     * Replaces the filter item list with the one the filter model builds.
     */
    private void setupFilterSelectItemContentArray() {
        if (mContentArray != null) {
            mContentArray.clear();
            mContentArray = null;
        }

        ImageFilterModel filterModel = getModel(ImageFilterModel.class);
        mContentArray = filterModel.getFilterSelectItemContents();
    }

    @Override
    public void onClickTabOnIndex(int index) {
        setTabSelection(index);
    }

    @Override
    public int getTabCount() {
        // Only the photo and filter tabs are reported, so the watermark icons at position 2 are
        // never returned.
        return 2;
    }

    @Override
    public int getTabNormalIconResId(int position) {
        // Out-of-range positions give 0 instead of an icon id; position 2 also gives 0, because
        // the count is 2.
        return (position < 0 || position >= getTabCount()) ? 0
                : mNormalIcons[position];
    }

    @Override
    public int getTabCheckedIconResId(int position) {
        return (position < 0 || position >= getTabCount()) ? 0
                : mPressedIcons[position];
    }

    // ///////////////////////////////////////////////////////////////////
    //
    // 特效图片选择发生变化的回调
    //
    @Override
    public void onFilterSelectAtIndex(int index) {
        // Applies the chosen filter to whichever upper fragment is showing; out-of-range indexes
        // are ignored.
        if (index >= 0 && index < mContentArray.size()) {
            switch (getUpsideFragmentIndex()) {
            case IMAGEFILTER_PHOTOEDITSELECT_INDEX:
                if (mPhotoEditSelectFragment != null) {
                    mPhotoEditSelectFragment.setImageFilter(index);
                }
                break;
            case IMAGEFILTER_PHOTOEDITGALARY_INDEX:
                if (mPhotoEditGalaryFragment != null) {
                    mPhotoEditGalaryFragment.setImageFilter(index);
                }
                break;
            }
        }
    }

    //
    // //////////////////////////////////////////////////////////////////////////////////////////
    //
    // 上面部分加水印的PhotoEditGalaryFragment的回调函数
    //

    @Override
    public void onGalaryPageChange(int pageIndex) {
        // Syncs the lower panels to the photo on the new page: the filter strip scrolls to its
        // filter index, and the watermark panel shows its watermark flag and text color.
        if (mPhotoEditGalaryFragment != null && mFilterSelectFragment != null) {
            PhotoSelectItemData itemData = mDataManager
                    .getItemDataAtIndex(pageIndex);

            mFilterSelectFragment.setScrollViewSelectIndex(itemData.filterIndex);
        }

        if (mWaterMarkFragment != null) {
            PhotoSelectItemData itemData = mDataManager
                    .getItemDataAtIndex(pageIndex);

            mWaterMarkFragment.setTextBtnChecked(itemData.mEnabled);
            mWaterMarkFragment.setColorPanelCursorColor(itemData.mTextColor);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    //
    // 下面部分的WaterMarkFragment的回调函数
    //
    @Override
    public void onWaterMarkKeyboardBtnClick() {
    }

    @Override
    public void onWaterMarkTextBtnCheckChange(boolean checked) {

        // Turns the watermark on or off for the photo on the current preview page only; a negative
        // page index is ignored.
        if (mPhotoEditGalaryFragment != null) {
            int pageIndex = mPhotoEditGalaryFragment.getCurrentPageIndex();
            if (pageIndex >= 0) {
                ArrayList<PhotoSelectItemData> datas = mDataManager.getDatas();
                PhotoSelectItemData data = datas.get(pageIndex);

                data.mEnabled = checked;
                broadcastMessage(YYAlbumConstants.MSG_WATERMARK_UPDATED, null, null);
            }
        }
    }

    @Override
    public void onWaterMarkLocationBtnCheckChange(boolean checked) {
        // Only logs the new state; no item data changes.
        VLDebug.logD("onWaterMarkLocationBtnCheckChange()=" + checked);
    }

    @Override
    public void onWaterMarkPickerColorChange(int alpha, int red, int green,
            int blue) {
        // Packs the channels into one ARGB color for the current page's photo; 255, 255, 0, 0
        // gives opaque red, 0xFFFF0000.
        if (mPhotoEditGalaryFragment != null) {
            int pageIndex = mPhotoEditGalaryFragment.getCurrentPageIndex();
            if (pageIndex >= 0) {
                ArrayList<PhotoSelectItemData> datas = mDataManager.getDatas();
                PhotoSelectItemData data = datas.get(pageIndex);

                data.mTextColor = Color.argb(alpha, red, green, blue);
                broadcastMessage(YYAlbumConstants.MSG_WATERMARK_UPDATED, null, null);
            }
        }
    }
    //
    // //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A share that ends with RESULT_OK leaves this screen for the main screen; any other
        // result keeps the editor open.
        super.onActivityResult(requestCode, resultCode, data);

        // A successful return from the share screen goes straight back to the main screen.
        if (requestCode == ShareActivity.REQ_SHARE && resultCode == RESULT_OK) {
            MainActivity.backToMain(this, 5);
        }
    }
}
