/*
 * Runs the download and delete buttons in a photo gallery's bottom edit panel, plus a download
 * progress bar for the photo on the current page. A shared click listener routes each button to
 * its flow. A download starts a job on a PhotoUploadUtils.PhotoJobExecutor and registers a
 * progress listener with DownloadModel. That listener's callbacks are rescheduled through
 * VLTaskScheduler and write into a per-md5 progress map, which updatePhotoProgressDisplay reads.
 * Three structures keyed by photo md5 are shared state: the set of downloads in flight, the
 * listener map and the progress map, which downloadDone clears and onDestroy detaches. Subclasses
 * tune behaviour through the boolean hooks and createDownloadJob.
 */
package com.yy.yyalbum.galary;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.yy.yyalbum.R;
import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.albumui.PhotoUploadUtils;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.file.OnFileDownloadProgressListener;
import com.yy.yyalbum.file.TaskResult;
import com.yy.yyalbum.file.TaskStatus;
import com.yy.yyalbum.file.download.DownloadModel;
import com.yy.yyalbum.photo.PhotoDelUtils;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.ui.SimpleProgressBar;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDialog;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class PhotoGalaryCtrlDownloadDelete extends PhotoGalaryCtrlBase
{
    /**
     * Found in the panel layout by showBottomEditPanel and null before that, so
     * updatePhotoProgressDisplay returns early until the panel has been shown.
     */
    protected SimpleProgressBar mDownloadProgressBar;
    /**
     * Both buttons stay null until the panel is shown, which is why the visibility setters check
     * for null.
     */
    private ImageButton mDownloadBtn;
    private ImageButton mDeleteBtn;
    
    /**
     * Holds the executor created for the most recent new download; each new md5 replaces it.
     */
    protected PhotoUploadUtils.PhotoJobExecutor mDownloadJobExecutor = null;
    /**
     * Md5s of downloads started here or adopted from elsewhere; downloadPhotoFromCloud never
     * starts a second download for an md5 already in this set.
     */
    protected HashSet<String> mDownloadIdSet = new HashSet<String>();
    /**
     * Listener registered with DownloadModel for each md5, kept so it can be removed again in
     * downloadDone or onDestroy.
     */
    private HashMap<String, PhotoDownloadProgressListener> mDownloadProgressListenerMap = new HashMap<String, PhotoDownloadProgressListener>();
    /**
     * Last known percentage per md5; an entry exists only while this screen is tracking that
     * download.
     */
    private HashMap<String, PhotoDownloadProgressData> mDownloadProgressDataMap = new HashMap<String, PhotoDownloadProgressData>();
    
    /**
     * One listener instance serves both buttons and dispatches by view id.
     */
    private View.OnClickListener mDownloadDeleteOnClickListener = new DownloadDeletePanelOnClickListener();
    
    
    public PhotoGalaryCtrlDownloadDelete(Context context)
    {
        super(context);
    }
    
    
    @Override
    public void onDestroy()
    {
        // 移除下载进度及UI更新listener
        for (Map.Entry<String, PhotoDownloadProgressListener> entry : mDownloadProgressListenerMap.entrySet())
        {
            String id = entry.getKey();
            PhotoDownloadProgressListener listener = entry.getValue();
            DownloadModel downloadModel = VLApplication.instance().getModel(DownloadModel.class);
            downloadModel.removeDownloadListener(id, listener);
        }
        
        super.onDestroy();
    }


    @Override
    protected boolean showCustomDragTip()
    {
        return true;
    }


    @Override
    public boolean allowCustomDragAction()
    {
        return true;
    }
    
    /**
     * Overridable switch read by showBottomEditPanel; returning false removes the button with
     * GONE, so it takes no layout space.
     */
    protected boolean showDeleteBtn()
    {
        return true;
    }
    
    protected boolean showDownloadBtn()
    {
        return true;
    }

    /**
     * When true, setPageIndex shows or hides the download button for each photo depending on
     * whether it is in the cloud.
     */
    protected boolean dynamicCheckDownloadBtn()
    {
        return true;
    }
    
    
    /**
     * When true, page changes and progress callbacks refresh the progress bar.
     */
    protected boolean showDownloadProgress()
    {
        return true;
    }
    
    
    public void setDownloadBtnVisibility(int visibility)
    {
        if(mDownloadBtn!=null)
            mDownloadBtn.setVisibility(visibility);
    }
    
    public void setDeleteBtnVisibility
    (int visibility)
    {
        if(mDeleteBtn!=null)
            mDeleteBtn.setVisibility(visibility);
    }
    
    
    /**
     * Looks the photo up in PhotoModel's database; only a stored mInCloud of 2 counts as in the
     * cloud, and an unknown id gives false.
     */
    protected boolean isPhotoInCloud(String photoId)
    {
        PhotoInfo pi = VLApplication.instance().getModel(PhotoModel.class).getPhotoDB(photoId);
        return pi!=null?(pi.mInCloud == 2):false;
    }
    
    

    @Override
    public void setPageIndex(int pageIndex)
    {
        super.setPageIndex(pageIndex);
        
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
        // between pages; with no current md5 the button is hidden.
        if(dynamicCheckDownloadBtn())
        {
            String photoId = getPhotoCurrentMd5();
            if(photoId != null)
            {
                if(isPhotoInCloud(photoId))
                {
                    setDownloadBtnVisibility(View.VISIBLE);
                }
                else
                {
                    setDownloadBtnVisibility(View.INVISIBLE);
                }   
            }
            else
            {
                setDownloadBtnVisibility(View.INVISIBLE);
            }
            
        }
        
        // Refreshes the bar so it shows the new page's photo rather than the download of the
        // previous one.
        if(showDownloadProgress())
        {
            String photoId = getPhotoCurrentMd5();
            if(photoId != null)
                updatePhotoProgressDisplay(photoId);
        }
    }


    // 进度条虽放在编辑面板中，但进度条显示不受编辑面板显隐状态所影响
    private void updatePhotoProgressDisplay(final String md5Id)
    {
        // Only the photo on screen drives the bar; callbacks for other md5s still update the map,
        // and that progress shows once the user pages to that photo.
        String curMd5Id = getPhotoCurrentMd5();
        if (mDownloadProgressBar == null || curMd5Id == null || !md5Id.equals(curMd5Id))
        {
            return;
        }
        
        // Tracked progress takes priority: 100 hides the bar and any lower value is shown as at
        // least 5, e.g. 3 shows 5 and 42 shows 42.
        final PhotoDownloadProgressData downloadProgressData = mDownloadProgressDataMap.get(md5Id);
        if (downloadProgressData != null)
        {
            if (downloadProgressData.mProgress == 100)
            {
                // 下载完成
                mDownloadProgressBar.setVisibility(View.INVISIBLE);
            }
            else
            {
                //进度小于5%时按5%显示
                mDownloadProgressBar.setVisibility(View.VISIBLE);
                mDownloadProgressBar.setProgress(downloadProgressData.mProgress > 5 ? downloadProgressData.mProgress : 5);
            }
        }
        else
        {
            //没有进度信息时也要显示原图下载的进度
            DownloadModel downloadModel = VLApplication.instance().getModel(DownloadModel.class);
            // Without a tracked entry, DownloadModel's own record is used; the result is
            // dereferenced without a null check.
            DownloadModel.DownloadInfo  downloadInfo = downloadModel.getDownloadInfo(md5Id);
            if (downloadInfo.sizeType == ImageSizeType.ORIGIN &&
                    downloadInfo.status != TaskStatus.TASK_UNKNOWN)
            {
                mDownloadProgressBar.setVisibility(View.VISIBLE);
                // Ratio computed in float before scaling, e.g. 300 of 1200 bytes gives 25; integer
                // division would give 0.
                mDownloadProgressBar.setProgress((int)(((float)downloadInfo.downloadedSize/downloadInfo.totalSize)*100));
                // Adding the md5 also stops downloadPhotoFromCloud from starting a duplicate. The
                // new zeroed entry moves later updates onto the tracked path and immediately shows
                // the bar at its 5% floor.
                if (!mDownloadIdSet.contains(md5Id))
                {
                    //将其他地方发起的下载加入进度跟踪
                    mDownloadIdSet.add(md5Id);
                    setDownloadDataAndListener(md5Id);
                }
            }
            else
            {
                mDownloadProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    
    
    @Override
    protected void showBottomEditPanel()
    {
        // The layout is inflated once and the cached view is reused on later shows, while button
        // references and listeners are re-bound each time.
        if(mBottomPanelView == null)
        {
            View downloadAndDeletePanelView = mBottomEditPanel.showEditPannel(mContext, R.layout.galary_editpanel_download_delete, 1);
            mBottomPanelView = downloadAndDeletePanelView;
        }
        else
        {
            mBottomEditPanel.showEditPannel(mContext, mBottomPanelView, 1);
        }
        mDownloadBtn = (ImageButton) mBottomPanelView.findViewById(R.id.downloadbtn);
        mDeleteBtn = (ImageButton) mBottomPanelView.findViewById(R.id.deletebtn);
        mDownloadBtn.setOnClickListener(mDownloadDeleteOnClickListener);
        mDeleteBtn.setOnClickListener(mDownloadDeleteOnClickListener);
        if(!showDeleteBtn())
            mDeleteBtn.setVisibility(View.GONE);
        if(!showDownloadBtn())
            mDownloadBtn.setVisibility(View.GONE);
        
        // Assigned last, so any progress update made before the first show is ignored.
        mDownloadProgressBar = (SimpleProgressBar) mBottomPanelView.findViewById(R.id.downloadprogressbar);
    }
    
    
    /**
     * Reads AlbumModel's record: an mInLocal of exactly 1 only shows the already-local toast, and
     * any other value or a missing record goes on to the network check.
     */
    protected void onDownloadBtnClick()
    {
        String photoId = getPhotoCurrentMd5();
        if(photoId != null)
        {
            AlbumModel model =VLApplication.instance().getModel(AlbumModel.class);
            PhotoInfo pi = model.getAlbumPhotoInfoDB(photoId);
        
            if(pi != null)
            {
                if(pi.mInLocal == 1)
                {
                    showToast(R.string.galary_already_in_local);
                }
                else
                { 
                    //判断网络情况
                    checkNetworkAndDownload(photoId);
                }
            }
            else
            {
                checkNetworkAndDownload(photoId);
            }
        }
    }
    
    private void checkNetworkAndDownload(String photoId)
    {
        // The in-progress toast appears right after the job is started, not when it completes;
        // when offline, nothing is started.
        if(NetworkStatUtils.isNetworkAvailable(mContext))
        {
            downloadPhotoFromCloud(photoId);
            showToast(R.string.galary_already_in_download);
        }
        else
        {
            showToast(R.string.network_not_available);
        }
    }
    
    
    
    protected void downloadPhotoFromCloud(final String photoMd5)
    {
        // The non-silent form, which also attaches progress tracking and result toasts.
        downloadPhotoFromCloud(photoMd5, false);
    }
    
    /**
     * Silent downloads skip the listener and progress entry, so they produce no progress bar and
     * none of the listener's success or failure toasts.
     */
    protected void downloadPhotoFromCloud(final String photoMd5, boolean silent)
    {
        // A new executor is created for each download not already in flight. Its callbacks capture
        // that download's md5, so onFinish and onCancel remove that md5 from mDownloadIdSet.
        if (!mDownloadIdSet.contains(photoMd5))
        {
            //下载
            mDownloadJobExecutor = new PhotoUploadUtils.PhotoJobExecutor(new PhotoUploadUtils.ExecutorListener()
            {
                @Override
                public void onProgress(PhotoUploadUtils.PhotoJobExecutor executor)
                {
                }
                @Override
                public void onFinish(PhotoUploadUtils.PhotoJobExecutor executor, boolean succeed)
                {
                    mDownloadIdSet.remove(photoMd5);
                }
                @Override
                public void onCancel(PhotoUploadUtils.PhotoJobExecutor executor)
                {
                    mDownloadIdSet.remove(photoMd5);
                }
            });
        }
        
        // 检查id是否已经正在被下载
        if (!mDownloadIdSet.contains(photoMd5))
        {
            // Added before the job runs, so a repeated click during the download does nothing.
            mDownloadIdSet.add(photoMd5);
            if (!silent)
            {
                setDownloadDataAndListener(photoMd5);
            }
            // The job comes from the overridable createDownloadJob, is queued on the executor just
            // created, and is started at once.
            PhotoUploadUtils.DownloadJob job = createDownloadJob(photoMd5);
            mDownloadJobExecutor.addDownloadJob(job);
            mDownloadJobExecutor.run();
        }
    }


    private void setDownloadDataAndListener(final String photoMd5)
    {
        // The listener and the zeroed entry are stored under the md5 before the refresh, so the
        // display call takes the tracked path.
        DownloadModel downloadModel = VLApplication.instance().getModel(DownloadModel.class);
        PhotoDownloadProgressListener downloadProgressListener = new PhotoDownloadProgressListener();
        mDownloadProgressListenerMap.put(photoMd5, downloadProgressListener);
        downloadModel.addDownloadListener(photoMd5,downloadProgressListener);
        PhotoDownloadProgressData pdpd = new PhotoDownloadProgressData();
        mDownloadProgressDataMap.put(photoMd5, pdpd);
        updatePhotoProgressDisplay(photoMd5);
    }
    
   
    
    

    // 子类可以重写此函数指定特定的下载任务类型
    protected PhotoUploadUtils.DownloadJob createDownloadJob(String photoId)
    {
        // Default download job uses ImageCat.NORMAL for the given id.
        PhotoUploadUtils.DownloadJob job = new PhotoUploadUtils.DownloadJob(photoId, ImageCat.NORMAL);
        return job;
    }
    
    
    protected void onDeleteBtnClick()
    {
        // The location decides the confirmation text: mInCloud of 2 counts as cloud and any
        // nonzero mInLocal as local, e.g. a photo with both set gets the combined message. A photo
        // found in neither place, or missing from PhotoModel, gets no dialog.
        String photoId = getPhotoCurrentMd5();
        if(photoId != null)
        {
            boolean bLocal = false, bCloud = false;
            PhotoModel pModel = VLApplication.instance().getModel(PhotoModel.class);
            PhotoInfo pi = pModel.getPhotoDB(photoId);
            int tip;
            if(pi != null)
            {
                if(pi.mInCloud == 2)
                {
                    bCloud = true;
                }
                if(pi.mInLocal != 0)
                {
                    bLocal = true;
                }
                
                if(bLocal && bCloud)
                {
                    tip = R.string.photo_delete_local_cloud_confirm_msg;
                }
                else if(bLocal)
                {
                    tip = R.string.photo_delete_local_confirm_msg;
                }
                else if(bCloud)
                {
                    tip = R.string.photo_delete_cloud_confirm_msg;
                }
                else
                {
                    return;
                }
                
                // Copied into finals so the anonymous dialog handler can pass them on to doDelete.
                final boolean bCloudFinal = bCloud;
                final boolean bLocalFinal = bLocal;
                VLDialog.showOkCancelDialog(mContext, mContext.getString(R.string.photo_delete_title),
                        mContext.getString(tip),
                        mContext.getString(R.string.common_dialog_ok),
                        mContext.getString(R.string.common_dialog_cancel), true,
                        new VLResHandler(0)
                        {
                            @Override
                            protected void handler(boolean succeed)
                            {
                                // Only the OK outcome shows the blocking progress dialog and
                                // deletes; cancel leaves everything as is.
                                if (succeed)
                                {
                                    showProgressDialog("", mContext.getResources().getString(R.string.op_running), false);
                                    doDelete(photoId,  bCloudFinal,  bLocalFinal);
                                } 
                            }
                        });
               
            }
        }
    }
    
    protected void doDelete(final String checkedId, boolean bCloud, boolean bLocal)
    {
        // The single id is wrapped in a list because PhotoDelUtils works on batches.
        ArrayList<String> checkedIds = new ArrayList<String>();
        checkedIds.add(checkedId);
        PhotoDelUtils.deletePhotos(checkedIds, bCloud, bLocal, null, new PhotoDelUtils.BatchResultListener()
        {
            @Override
            public void onBatchOpFinish(int succCount, boolean hasCloudDelete, int failCount, int failCode)
            {
                // The progress dialog is hidden first on every outcome. Any failure keeps the
                // photo on display. A success that involved the cloud while offline gets the
                // asynchronous-success message, and every success removes the photo from the
                // gallery.
                hideProgressDialog();
                if(failCount > 0)
                {
                    showToast(R.string.delete_fail_msg0);
                }
                else
                {
                    if(hasCloudDelete && !NetworkStatUtils.isNetworkAvailable(mContext))
                    {
                        showToast(R.string.delete_suc_msg_async);
                    }
                    else
                    {
                        showToast(R.string.delete_suc_msg);
                    }
                    removePhotoFromDisplay(checkedId);
                }
            }
            
        });
    }
    
    
    
    
   
    /**
     * Mutable holder so progress callbacks can update the percentage in place inside the map.
     */
    private class PhotoDownloadProgressData
    {
        public int mProgress = 0;
    }

    
    /**
     * Progress and finish callbacks are rescheduled through VLTaskScheduler before they touch the
     * maps or views, while success and failure only show toasts.
     */
    private class PhotoDownloadProgressListener implements OnFileDownloadProgressListener
    {
        public PhotoDownloadProgressListener()
        {
        }

        @Override
        public void onProgress(final String resId, final int bytesWritten, final int totalSize)
        {
            VLTaskScheduler.instance.schedule(0, 0, new VLBlock()
            {
                
                @Override
                protected void process(boolean canceled)
                {
                    // E.g. 512 of 2048 bytes gives 25. Only md5s still in the map are updated, so
                    // a callback arriving after downloadDone is dropped.
                    int progress = (int)(((float)bytesWritten / totalSize) * 100);
                    PhotoDownloadProgressData downloadProgressData = mDownloadProgressDataMap.get(resId);
                    if (downloadProgressData != null)
                    {
                        downloadProgressData.mProgress = progress;
                        if(showDownloadProgress())
                            updatePhotoProgressDisplay(resId);
                    }
                }
            });
            
        }

        @Override
        public void onStart(final String resId)
        {
        }
        
        @Override
        public void onFinish(final String resId)
        {
            final String md5 = resId;
            VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                @Override
                protected void process(boolean canceled)
                {
                    downloadDone(md5);    
                }
            });
        }
        
        private void downloadDone(final String resId)
        {
            // Expects a progress entry for resId, since it is dereferenced directly. Setting 100
            // first makes the refresh hide the bar. The entry and listener are then removed, so
            // the final refresh falls back to DownloadModel's record.
            PhotoDownloadProgressData downloadProgressData = mDownloadProgressDataMap.get(resId);
            downloadProgressData.mProgress = 100;
            updatePhotoProgressDisplay(resId);
            mDownloadProgressDataMap.remove(resId);
            PhotoDownloadProgressListener listener = mDownloadProgressListenerMap.get(resId);
            if(listener != null)
            {
                DownloadModel downloadModel = VLApplication.instance().getModel(DownloadModel.class);
                downloadModel.removeDownloadListener(resId, listener);
            }
            mDownloadProgressListenerMap.remove(resId);
            if(showDownloadProgress())
                updatePhotoProgressDisplay(resId);
        }

        @Override
        public void onSuccess(String resId, TaskResult result)
        {
            showToast(R.string.galary_download_success);
        }

        @Override
        public void onFailure(String resId, TaskResult result)
        {
            showToast(R.string.galary_download_fail);
        }

        @Override
        public void onCancelled(String resId)
        {
        }
    }
    
    
    private class DownloadDeletePanelOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Dispatches on the clicked view's id; other ids are ignored.
            switch (v.getId())
            {
                case R.id.downloadbtn:
                    onDownloadBtnClick();
                    break;
                    
                case R.id.deletebtn:
                    onDeleteBtnClick();
                    break;
                    
                default:
                    break;
            }
        }
    }
    
    
}
