/*
 * Shows the user's cloud photos through a CloudDS and lets them delete checked photos or download
 * them to the device. A download sets the data source to mode 1 and queues md5s in mDownloadIdSet.
 * doDownload then runs them one at a time: it takes the head, records it in mRunningMd5, and each
 * task callback reports through handleDone and calls doDownload again until the queue empties,
 * when handleAllDone reports the result on the UI thread. The list, mRunningMd5 and
 * mDownloadFailed are shared with those callbacks and change only under the list's lock.
 */
package com.yy.yyalbum.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.albumui.PhotoUploadUtils;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.file.download.DownloadModel;
import com.yy.yyalbum.galary.PhotoGalaryActivity;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.photolist.PhotoItem;
import com.yy.yyalbum.photolist.PhotoItemView;
import com.yy.yyalbum.photolist.PhotoListFragment;
import com.yy.yyalbum.photolist.PhotoSec;
import com.yy.yyalbum.setting.SettingModel;
import com.yy.yyalbum.ui.EmptyView;
import com.yy.yyalbum.ui.LoadingView;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDialog;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.vl.VLUmengAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class CloudFragment extends PhotoListFragment {
    /**
     * Bundle key for an int that is forwarded to the gallery activity; when it is absent, the
     * default of 2 stays.
     */
    public static final String CLOUD_GALARYTYPE_APPLY_KEY = "CLOUD_GALARYTYPE_APPLY_KEY";
    
    private CloudDS mDS;
    private boolean mActived = false;
    /**
     * Gallery type passed to PhotoGalaryActivity; onCreate may replace it from the fragment
     * arguments.
     */
    private int mGalaryTypeApply = 2;
    /**
     * Ordered queue of md5s still waiting to download; doDownload always takes index 0. The list
     * object is also the lock for mRunningMd5 and mDownloadFailed.
     */
    protected ArrayList<String> mDownloadIdSet = new ArrayList<String>();
    // Guarded by mDownloadIdSet
    private boolean mDownloadFailed = false;
    /**
     * Md5 taken off the queue and now downloading, or null; it is kept so that cancel and done
     * callbacks can tell the running id apart.
     */
    private String mRunningMd5;
    protected ImageButton mDownloadBtn;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null) {
            mGalaryTypeApply = bundle.getInt(CLOUD_GALARYTYPE_APPLY_KEY, mGalaryTypeApply);
        }
        mShowMobileNetOffTip = true;
        // Registered so that onMessage can rebuild the empty view when the auto-backup setting
        // changes.
        registerMessageIds(YYAlbumConstants.MSG_AUTO_BACKUP_SWITCH_CHANGE);
    }
    
    @Override
    public void onMessage(int msgId, Object msgParam) {
        if(msgId == YYAlbumConstants.MSG_AUTO_BACKUP_SWITCH_CHANGE && mEmptyView != null) {
            // Rebuilding goes through the scheduler, and mEmptyView is checked again inside the
            // block because it may have changed before the block runs.
            VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                @Override
                protected void process(boolean canceled) {
                    if(mEmptyView != null && mEmptyView instanceof EmptyView) {
                        setEmptyView((EmptyView) mEmptyView);
                    }
                }
            });
        }
        super.onMessage(msgId, msgParam);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        VLUmengAdapter.onPageStart("CloudFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        VLUmengAdapter.onPageEnd("CloudFragment");
    }

    @Override
    public CloudDS ds() {
        if (mDS == null) {
            mDS = new CloudDS(mActived);
        }
        return mDS;
    }
    
    @Override
    protected void startPhotoGalary(Context context, String curPhotoMd5) {
        PhotoGalaryActivity.startActivity(getActivity(), curPhotoMd5, this, mGalaryTypeApply);
    }

    /**
     * Treated as still processing while online and the photo sync has not finished.
     */
    @Override
    protected boolean isBackgroundProcessing() {
        return getModel(NetModel.class).loginST() == NetModel.ST_LOGIN_ONLINE 
            && !getModel(PhotoModel.class).isDSyncDone();
    }

    @Override
    protected View getEmptyView(boolean canExpand) {
        EmptyView view = new EmptyView(getActivity());
        setEmptyView(view);
        return view;
    }

    private void setEmptyView(EmptyView view) {
        view.setIcon(R.drawable.ic_hint_cloud);
        // Without a network, only the no-network text shows and the action is hidden. With a
        // network, the text depends on whether auto-backup is already on.
        if(NetworkStatUtils.isNetworkAvailable(getActivity())) {
            if(getModel(SettingModel.class).isEnableAutoBackup()) {
                view.setMessageText(getString(R.string.cloud_no_photo_tops_backup_enabled));
                view.hideActionText();
            } else {
                view.setMessageText(getString(R.string.cloud_no_photo_tips_backup_disabled));
                view.showActionText();
                view.setActionText(getString(R.string.cloud_upload_enable));
            }
            
            // The listener is attached in both network cases; when backup is already on, the
            // action text is hidden.
            view.setOnActionTriggeredListener(new EmptyView.OnActionTriggeredListener() {
                @Override
                public void onActionTriggered(EmptyView v) {
                    // Enabling turns auto-backup on, switches this view to the enabled text at
                    // once, shows a toast and, if a page controller is attached, changes the main
                    // page.
                    getModel(SettingModel.class).enalbeAutoBackup();
                    v.setMessageText(getString(R.string.cloud_no_photo_tops_backup_enabled));
                    v.hideActionText();
                    showToast(R.string.toast_auto_backup_enabled);
                    if(mMainPageController != null){
                        mMainPageController.setCurrentPage(0, 0, 3, false);
                    }
                }
            });
        } else {
            view.setMessageText(getString(R.string.nonetwork));
            view.hideActionText();
        }
    }
    
    @Override
    protected View getLoadingView() {
        LoadingView view = new LoadingView(getActivity());
        view.setMessageOnly(getString(R.string.photo_loading));
        return view;
    }
    
    public void setActived(boolean actived) {
        mActived = actived;
    }
    
    @Override
    protected void onTopEditCancel() {
        // Mode 1 is the downloading mode
        if(ds().mode() != 1) {
            super.onTopEditCancel();
        } else {
            hideEditPanelTop();
            hideEditPannelBottom();
        }
    }
    
    @Override
    protected void refreshEditState() {
        // The top panel shows only while at least one photo is checked; its contents are refreshed
        // in either case.
        List<PhotoItem> photoList = ds().getCheckedPhotos();
        if(photoList.isEmpty()) {
            hideEditPanelTop();
        } else {
            showEditPanelTop();
        }
        updateEditPanelTop();
    }
    
    @Override
    protected View inflateEditPanelTop() {
        View editPanelTop = mPanelControlProxy.showEditPannel(R.layout.cloud_editpanel_top_menu, 0);
        // The button icon mirrors the queue: pause while mDownloadIdSet has entries, download
        // otherwise. The lock is held only for the emptiness check.
        mDownloadBtn = (ImageButton) editPanelTop.findViewById(R.id.editpanel_downloadbtn);
        boolean isDownloading = false;
        synchronized (mDownloadIdSet) {
            if(!mDownloadIdSet.isEmpty()) {
                isDownloading = true;
            }
        }
        if(isDownloading) {
            mDownloadBtn.setImageResource(R.drawable.editpanel_pausebtn_selector);
        } else {
            mDownloadBtn.setImageResource(R.drawable.editpanel_downloadbtn_selector);
        }
        return editPanelTop;
    }

    @Override
    public void onPhotoItemStateChanged(PhotoItemView itemView, View btn, PhotoItem photo) {
        super.onPhotoItemStateChanged(itemView, btn, photo);
        // Only in download mode does checking or unchecking a photo start or cancel its download;
        // in other modes only the superclass behaviour runs.
        if(ds().mode() == 1) {
            int downloadCount = 0;
            String photoMd5 = photo.photoMd5();
            // State 1 counts as checked: the md5 is queued if it is absent, and doDownload is
            // called only when a new id was actually added.
            if(photo.state() == 1) {
                synchronized (mDownloadIdSet) {
                    if(!mDownloadIdSet.contains(photoMd5)) {
                        mDownloadIdSet.add(photoMd5);
                        ++downloadCount;
                    }
                }
                if(downloadCount > 0) {
                    doDownload();
                }
                photo.sec().setDownCount(photo.sec().downCount() + 1);
            } else {
                // The running id is let go first, so its cancel does not count as a failure.
                synchronized(mDownloadIdSet) {
                    mDownloadIdSet.remove(photoMd5);
                    if (photoMd5.equals(mRunningMd5)) {
                        mRunningMd5 = null;
                    }
                }
                DownloadModel dm = getModel(DownloadModel.class);
                dm.cancelDownloadTask(photoMd5);
            }
        }
    }
    
    @Override
    protected void onTopEditDelete() {
        List<PhotoItem> photoList = ds().getCheckedPhotos();
        if(photoList.isEmpty()) {
            hideEditPanelTop();
            hideEditPannelBottom();
        } else {
            // photoId() values of non-face items are collected for deletion, while every checked
            // item, faces included, counts toward the in-local check.
            boolean bHasInLocalPhoto = false;
            final List<String> photoMd5s = new ArrayList<String>();
            for(final PhotoItem item:photoList) {
                if(!item.isFace()) {
                    photoMd5s.add(item.photoId());
                }
                if(item.inLocal() != 0) {
                    bHasInLocalPhoto = true;
                }
            }
            // If any checked photo also exists locally, the dialog offers one checkbox, unchecked
            // by default, whose value becomes the third argument of doDeletePhotos; otherwise a
            // plain OK/Cancel dialog deletes with that argument false.
            if(bHasInLocalPhoto) {
                String[] itemStrs = new String[] {getString(R.string.photo_delete_also_local_msg)};
                boolean[] booleans = new boolean[] {false};
                VLDialog.showMultySelectDialog(getActivity(), getString(R.string.photo_delete_cloud_confirm_msg), itemStrs, booleans, true, new VLResHandler(0) {
                    
                    @Override
                    protected void handler(boolean succeed) {
                        if(succeed) {
                            // The checkbox value comes back through param() and is read as a
                            // Boolean.
                            boolean bCheck = (Boolean)param();
                            doDeletePhotos(photoMd5s, true, bCheck);
                        }
                    }
                });
            } else {
                showOkCancelDialog(getString(R.string.photo_delete_title), getString(R.string.photo_delete_cloud_confirm_msg),
                        getString(R.string.common_dialog_ok), getString(R.string.common_dialog_cancel), true,
                        new VLResHandler(0) {
                            @Override
                            protected void handler(boolean succeed) {
                                if(succeed) {
                                    doDeletePhotos(photoMd5s, true, false);
                                }
                            }
                        });
            }
        }
    }

    @Override
    protected void onTopEditDownload() {
        int mode = ds().mode();
        // Pressed in download mode, the button acts as pause: it cancels every queued and running
        // download, leaves download mode, clears the checks and restores the download icon.
        // Otherwise it starts a DownloadTask.
        if (mode == 1) {
            cancelDownload();
            hideEditPanelTop();
            ds().setMode(0);
            ds().clearChceck();
            mDownloadBtn.setImageResource(R.drawable.editpanel_downloadbtn_selector);
        } else {
            new DownloadTask().execute();
        }
    }
    
    /**
     * Runs startDownload off the UI thread, since it reads the photo database once per checked
     * photo. The icon switches to pause first, and if nothing needed downloading, a notice shows
     * and the panel hides.
     */
    class DownloadTask extends AsyncTask<Void, Void, Integer>{
        
        @Override
        protected void onPreExecute() {
            mDownloadBtn.setImageResource(R.drawable.editpanel_pausebtn_selector);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return startDownload();
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            // A result of 0 means every checked photo was already local.
            if(result <= 0) {
                showToast(getString(R.string.cloud_download_already));
                hideEditPanelTop();
            }
        }
    }
    
    /**
     * Walks the checked photos section by section. Photos already local are set to state 0 and get
     * their local flag; the rest are queued with no duplicates, yet each one is counted even if it
     * was already queued. Example: with 3 checked photos and 1 of them local, 2 are queued, the
     * section's down count becomes 2, mode becomes 1 and doDownload starts.
     */
    protected int startDownload() {
        PhotoModel pm = getModel(PhotoModel.class);
        Map<PhotoSec, List<PhotoItem>> map = ds().getCheckedSecPhotos();
        Iterator<Entry<PhotoSec, List<PhotoItem>>> iter = map.entrySet().iterator();
        int downCount = 0;
        while(iter.hasNext()) {
            Entry<PhotoSec, List<PhotoItem>> entry = iter.next();
            PhotoSec sec = entry.getKey();
            List<PhotoItem> photoList = entry.getValue();
            int secDowncount = 0;
            for(PhotoItem p : photoList) {
                PhotoInfo info = pm.getPhotoDB(p.photoMd5());
                if(info != null && info.mInLocal != 0) {
                    p.setState(0);
                    p.setInLocal(info.mInLocal);
                } else {
                    String photoMd5 = p.photoMd5();
                    synchronized (mDownloadIdSet) {
                        if(!mDownloadIdSet.contains(photoMd5)) {
                            mDownloadIdSet.add(photoMd5);
                        }
                        ++secDowncount;
                        ++downCount;
                    }
                }
            }
            // Each section's down count is overwritten with the number of its photos that needed
            // downloading.
            sec.setDownCount(secDowncount);
        }
        // With nothing to download, the checks are cleared and the mode returns to 0; the task's
        // post step then shows the already-downloaded notice.
        if(downCount > 0) {
            ds().setMode(1);
            doDownload();
        } else {
            ds().clearChceck();
            ds().setMode(0);
        }
        return downCount;
    }
    
    protected void cancelDownload() {
        // Every id, including the running one, is gathered and the state is reset under the lock;
        // the cancel calls are made after the lock is released. Clearing mRunningMd5 makes
        // handleDone ignore the cancelled task's callback.
        ArrayList<String> ids = new ArrayList<String>();
        synchronized (mDownloadIdSet) {
            ids.addAll(mDownloadIdSet);
            mDownloadIdSet.clear();
            if (mRunningMd5 != null) {
                ids.add(mRunningMd5);
                mRunningMd5 = null;
            }
            // Resetting the flag keeps an earlier failure from being reported after a cancel.
            mDownloadFailed = false;
        }
        DownloadModel dm = getModel(DownloadModel.class);
        for(String o: ids) {
            dm.cancelDownloadTask(o);
        }
    }

    
    /**
     * The queue is cleared first. The UI step runs only while the fragment still has an activity,
     * and only in download mode, so after a pause has already set mode 0 no toast appears. On
     * success the panel hides and the checks clear; on failure the checks stay and the download
     * icon returns.
     */
    protected void handleAllDone(final boolean suc) {
        synchronized (mDownloadIdSet) {
            mDownloadIdSet.clear();
        }
        final Activity act = getActivity();
        if(act != null) {
            act.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    if(ds().mode() == 1) {
                        ds().setMode(0);
                        if(suc) {
                            showToast(act.getString(R.string.cloud_download_done));
                            hideEditPanelTop();
                            ds().clearChceck();
                        } else {
                            showToast(act.getString(R.string.cloud_download_fail));
                            mDownloadBtn.setImageResource(R.drawable.editpanel_downloadbtn_selector);
                        }
                    }
                }
            });
        }
    }
    
    protected void handleDone(String photoMd5, boolean suc) {
        synchronized (mDownloadIdSet) {
            // A failure only sets mDownloadFailed, which doDownload reads once the queue empties,
            // so a single failed photo makes the whole batch report failure.
            mDownloadIdSet.remove(photoMd5);
            // Only the running id counts; one the user cancelled was let go before its callback.
            if (photoMd5.equals(mRunningMd5)) {
                mRunningMd5 = null;
                if (!suc) {
                    mDownloadFailed = true;
                }
            }
        }
    }
    
    private void handleDownloadSuccess(final String fullPath) {
        // Adds the file to the photo model, then broadcasts a media-scanner request for it.
        getModel(PhotoModel.class).manuallyAddLocalPhoto(fullPath);
        Uri uri = Uri.fromFile(new File(fullPath));
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        YYAlbumApplication.instance().sendBroadcast(intent);
    }
    
    // Downloads queued photos one at a time; each completion starts the next one
    protected void doDownload() {
        String md5;
        synchronized (mDownloadIdSet) {
            // An empty queue ends the batch: the failure flag is read and reset under the lock,
            // and the result is passed to handleAllDone.
            if (mDownloadIdSet.isEmpty()) {
                boolean suc = !mDownloadFailed;
                mDownloadFailed = false;
                handleAllDone(suc);
                return;
            }
            // Taking the head off the list while holding the lock keeps a concurrent
            // doDownload from starting the same id; mRunningMd5 lets cancelDownload still cancel it.
            md5 = mDownloadIdSet.remove(0);
            mRunningMd5 = md5;
        }
        // The download lands at a path with no extension; on success it is renamed with the suffix
        // from PhotoTypeUtils.getFileType, or jpg when that suffix is empty.
        final String path = PhotoUploadUtils.getDownloadFilePath(md5);
        int uid = getModel(PhotoModel.class).getPhotoUid(md5);
        final String fMd5 = md5;
        DownloadModel dm = getModel(DownloadModel.class);
        dm.addDownloadTask(md5, path, uid, ImageCat.NORMAL, ImageSizeType.ORIGIN, new VLResHandler(2) {
            
            @Override
            protected void handler(boolean succeed) {
                if(succeed) {
                    File file = new File(path);
                    String suffix = PhotoUploadUtils.PhotoTypeUtils.getFileType(path);
                    if(TextUtils.isEmpty(suffix)) {
                        suffix = "jpg";
                    }
                    String newFileName = path + "." + suffix;
                    // If the rename fails, the photo counts as failed and is not added to the
                    // local library.
                    if (file.renameTo(new File(newFileName))) {
                        handleDownloadSuccess(newFileName);
                        handleDone(fMd5, true);
                    } else {
                        handleDone(fMd5, false);
                    }
                } else {
                    handleDone(fMd5, false);
                }
                // Called after every outcome, including a cancelled task, so the queue keeps
                // draining until handleAllDone runs.
                doDownload();
            }
        });
    }
}
