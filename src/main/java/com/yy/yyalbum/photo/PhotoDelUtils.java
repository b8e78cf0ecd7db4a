/*
 * Deletes photos from the cloud, from local storage or from both, starting from an optional
 * confirmation dialog. ShowDeleteDialog reads each photo's PhotoInfo to pick a confirmation
 * message, then hands the chosen cloud and local flags to a caller's callback; those flags can
 * then be passed to deletePhotos. deletePhotos runs as a VLTaskScheduler task and decides for each
 * md5 whether to delete it in the cloud, locally, or just count it. A DeleteContext tallies these
 * outcomes and notifies the BatchResultListener once every md5 has reported. Local deletion fans
 * out to each stored path of an md5 through tryLocalDelete, which retries failed deletes and can
 * fall back to the MediaStore content provider.
 */
package com.yy.yyalbum.photo;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.yy.sdk.req.ResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.file.TaskStatus;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.local.BackupNotiManager;
import com.yy.yyalbum.local.Utils;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLDialog;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PhotoDelUtils {
    
    /**
     * Number of rescheduled attempts tryLocalDelete allows after the first failure. retryCont runs
     * from 0 to 7, so a file gets at most 8 delete attempts before onOpFailed(1).
     */
    private static final int MAX_RETRY_COUNT = 7;
    
    /**
     * Looks up the shared model instance of the given class from the application object.
     */
    private static <T> T getModel(Class<T> clazz) {
        return YYAlbumApplication.instance().getModel(clazz);
    }
    
    /**
     * Receives the photo list and the cloud and local flags once the user confirms the dialog.
     */
    public static interface DeleteListenerCallback {
        void OnDoDelete(final List<String> srcImgMd5List, final boolean checkedDeleteCloud, final boolean checkedDeleteLocal);
    }
    
    /**
     * Validates the selection, then shows either a not-owner alert or an OK/Cancel confirmation
     * whose text reflects where the photos live. A photo whose PhotoInfo is missing, or is neither
     * local nor INCLOUD_ADDED, stops the scan and triggers the alert even if earlier photos were
     * fine. With alwyasDeleteCloud set, an empty list still reaches the confirmation: an empty
     * list shows the cloud-only message and leads to OnDoDelete(emptyList, true, false).
     */
    public static void ShowDeleteDialog(FragmentActivity activity, final List<String> photos, boolean alwyasDeleteCloud, final DeleteListenerCallback listener)
    {
        if (photos.size() > 0 || alwyasDeleteCloud) {
            // Stays 0 only when neither flag is set, and in that case no dialog reads it.
            int tipStringId = 0;
            boolean anyPhotoInLocal = false;
            boolean anyPhotoInCloud = alwyasDeleteCloud;
            boolean invalidPhoto = false;
            for (int i=0; i<photos.size(); i++) {
                PhotoModel photoMdl = getModel(PhotoModel.class);
                PhotoInfo pi = photoMdl.getPhotoDB(photos.get(i));
                
                boolean localPhoto = (pi != null && pi.mInLocal != 0 );// 本地图片
                // Only INCLOUD_ADDED counts as being in the cloud; INCLOUD_UPLOADED and
                // INCLOUD_DELETED entries do not.
                boolean cloudPhoto = (pi != null && pi.mInCloud == PhotoInfo.INCLOUD_ADDED);// 云端图片
                
                if (!localPhoto && !cloudPhoto) {
                    invalidPhoto = true;
                    break;
                }
                
                if (cloudPhoto){
                    anyPhotoInCloud = true;
                }
                if (localPhoto) {
                    anyPhotoInLocal = true;
                }
            }
            
            // Picks the message from the two flags. For example, one local-only photo plus one
            // cloud-only photo sets both flags and selects the combined local-and-cloud text.
            if (anyPhotoInLocal && anyPhotoInCloud) {
                tipStringId = R.string.photo_delete_local_cloud_confirm_msg;
            } else if(anyPhotoInLocal) {
                tipStringId = R.string.photo_delete_local_confirm_msg;
            } else if (anyPhotoInCloud) {
                tipStringId = R.string.photo_delete_cloud_confirm_msg;
            }
            
            if (invalidPhoto) {
                // 不是我的相片
                VLDialog.showAlertDialog(activity, 
                        activity.getString(R.string.photo_delete_title),
                        activity.getString(R.string.delete_fail_not_owner), 
                        true, 
                        null);
            } else if (anyPhotoInLocal || anyPhotoInCloud) {
                // 弹出确认对话框
                final boolean bRequestCloudDel = anyPhotoInCloud;
                // Copied into finals so the anonymous handler can still read them after this
                // method has returned.
                final boolean bRequestDelLocal = anyPhotoInLocal;
                
                VLDialog.showOkCancelDialog(activity, 
                        activity.getString(R.string.photo_delete_title),
                        activity.getString(tipStringId),
                        activity.getString(R.string.common_dialog_ok),
                        activity.getString(R.string.common_dialog_cancel),
                        true, 
                        new VLResHandler(0) {
                            @Override
                            protected void handler(boolean succeed) {
                                // The callback runs only when the handler reports success; any
                                // other result deletes nothing.
                                if(succeed) {
                                    listener.OnDoDelete(photos, bRequestCloudDel, bRequestDelLocal);
                                }
                            }
                        });
            }
        }else {
            // Reached only when the list is empty and alwyasDeleteCloud is false.
            Toast.makeText(activity, R.string.toast_local_photo_please_select_at_least_one, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Reports one batch: the success count, whether cloud deletion was requested, the failure
     * count and the last failure code.
     */
    public static interface BatchResultListener {
        void onBatchOpFinish(int nSuccessCount, boolean deletedCloud, int failCount, int reason);
    }
    
    /**
     * Per-batch tally shared by every per-md5 deletion in one deletePhotos or
     * deletePhotoFromLocalSilent call. The listener is reached once mSucCount + mFailCount reaches
     * mTotalCount.
     */
    static class DeleteContext {
        private int mTotalCount;
        private int mSucCount;
        private int mFailCount;
        /**
         * Holds only the code from the most recent onDelFailed call; each new failure overwrites
         * the previous code.
         */
        private int mReason;
        private BatchResultListener mListener;
        
        public DeleteContext(int totalCount, BatchResultListener l) {
            mTotalCount = totalCount;
            mListener = l;
        }
        
        /**
         * The caller sets these after construction and before any deletion is counted.
         * mDeleteCloud is passed back to the listener.
         */
        boolean mDeleteCloud;
        boolean mDeleteLocal;
        /**
         * Directory filter for local deletion; an empty value means every stored path of an md5 is
         * deleted.
         */
        String mFolderPath;
        
        /**
         * When the count is complete, it first notifies AlbumModel directly and then posts the
         * listener call as a separate task, so the listener reads the counters as they are when
         * that task runs. For example, a total of 3 with 2 successes and 1 failure reports (2,
         * mDeleteCloud, 1, last code).
         */
        private void tryReportResult() {
            if(mSucCount + mFailCount >= mTotalCount) {
                getModel(AlbumModel.class).notifyPhotoDeleteComplete();
                VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                    @Override
                    protected void process(boolean canceled) {
                        if(mListener != null) {
                            mListener.onBatchOpFinish(mSucCount, mDeleteCloud, mFailCount, mReason);
                        }
                    }
                });
                
            }
        }
        
        public void onDelSuccess(String photoMd5) {
            mSucCount++;
            tryReportResult();
        }
        
        public void onDelFailed(String photoMd5, int res) {
            mFailCount++;
            mReason = res;
            tryReportResult();
            VLDebug.logE("deletePhoto failed");
        }
        
    }
    
    /**
     * Runs the whole batch as a VLTaskScheduler task, so this call returns before any deletion
     * happens. folder limits local deletion to paths in that directory; a null or empty folder
     * deletes every copy.
     */
    public static void deletePhotos(final Collection<String> photoMd5s, final boolean checkedDeleteCloud, final boolean checkedDeleteLocal, 
            final String folder, final BatchResultListener listener) {
        
        VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
            @Override
            protected void process(boolean canceled) {
                PhotoModel photoModel = getModel(PhotoModel.class);
                AlbumModel album = getModel(AlbumModel.class);
                
                // The total comes from the collection size. Each md5 below reports exactly once,
                // either directly or through deletePhotoFromLocal.
                DeleteContext delCtx = new DeleteContext(photoMd5s.size(), listener);
                delCtx.mDeleteCloud = checkedDeleteCloud;
                delCtx.mDeleteLocal = checkedDeleteLocal;
                delCtx.mFolderPath = folder;
                
                for (String photoMd5: photoMd5s) {
                    PhotoInfo pi = photoModel.getPhotoDB(photoMd5);
                    // No photo record exists. If cloud deletion is checked and the album cache
                    // holds the md5, only that cache entry is removed; either way the md5 counts
                    // as a success.
                    if (pi == null) {
                        if(album.getAlbumPhotoInfoFromCacheDB(photoMd5) != null && checkedDeleteCloud) {
                            album.removePhotoInfoFromCacheDB(photoMd5);
                        } else {
                            VLDebug.logW("can not get PhotoInfo");
                        }
                        delCtx.onDelSuccess(photoMd5);
                    } else {
                        // Cloud deletion is requested only for INCLOUD_ADDED photos and is counted
                        // without waiting for its outcome; the local copy also goes when local
                        // deletion is checked too. For example, a photo that is both local and in
                        // the cloud, with only cloud checked, is removed from the cloud and its
                        // file is kept.
                        if (pi.mInCloud == PhotoInfo.INCLOUD_ADDED && delCtx.mDeleteCloud) {
                            photoModel.deletePhotoFromCloud(photoMd5);
                            
                            if (pi.mInLocal != 0 && delCtx.mDeleteLocal) {
                                deletePhotoFromLocal(photoMd5, delCtx);
                            } else {
                                delCtx.onDelSuccess(photoMd5);
                            }
                        } else if (pi.mInLocal != 0 && checkedDeleteLocal){
                            deletePhotoFromLocal(photoMd5, delCtx);
                        } else {
                            VLDebug.logD("unknown state, treat as deleted");
                            delCtx.onDelSuccess(photoMd5);
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Deletes every stored copy of md5, limited to counter.mFolderPath when that is set, and
     * reports a single result for the md5 to counter. Before touching any file it cancels an
     * upload task that has a known status and notifies the backup manager.
     */
    private static void deletePhotoFromLocal(final String md5, final DeleteContext counter) {
        final PhotoModel photoModel = getModel(PhotoModel.class);
        UploadModel uploadModel = getModel(UploadModel.class);
        
        UploadModel.UploadInfo info = uploadModel.getUploadInfo(md5);
        // A status of TASK_UNKNOWN is treated as having no upload task to cancel.
        if(info != null && info.status != TaskStatus.TASK_UNKNOWN) {
            uploadModel.cancelUploadTask(md5);
        }
        
        // 通知备份管理该相片已删除
        BackupNotiManager.instance().onFileDeleted(md5);
        
        // 有些相片可能多份，只要删除所有同路径下同md5的相片
        final List<String> pathList = photoModel.getPhotoLocalPath(md5);
        List<String> pathToDel = new ArrayList<String>();
        
        String folderPath = counter.mFolderPath;
        for(String path:pathList) {
            // With a folder set, copies whose Utils.getDirectory result differs from it are
            // skipped. For example, two copies with only one in the folder give a total of 1.
            if(!TextUtils.isEmpty(folderPath)) {
                String dir = Utils.getDirectory(path);
                if(!TextUtils.equals(folderPath, dir)) {
                    continue;
                }
            }
            
            pathToDel.add(path);
        }
        
        // If no path matches, total is 0 and the md5 is counted as done straight away.
        final int total = pathToDel.size();
        if (total == 0) {
            counter.onDelSuccess(md5);
            return;
        }
        
        // Aggregates the results for this md5's paths. The counter hears once, after all total
        // paths have answered: failure code 1 if any path failed, success otherwise. For example,
        // 3 paths with 2 successes and 1 failure give onDelFailed(md5, 1).
        ResultListener l = new ResultListener() {
            int mSucCount;
            int mFailCount;
            private void tryReportResult() {
                if(mSucCount + mFailCount >= total) {
                    if(mFailCount > 0) {
                        counter.onDelFailed(md5, 1);
                    } else {
                        counter.onDelSuccess(md5);
                    }
                }
            }
            @Override
            public void onOpSuccess() {
                mSucCount++;
                tryReportResult();
            }

            @Override
            public void onOpFailed(int res) {
                mFailCount++;
                tryReportResult();
            }
        };
        
        // Each path starts its own chain of attempts, so results may arrive later from rescheduled
        // retries.
        for(String path:pathToDel) {
            tryLocalDelete(md5, path, 0, l);
        }
    }
    
    
    /**
     * Removes the MediaStore image rows whose DATA column equals the given path, so the media
     * index no longer lists the deleted file.
     */
    private static void deleteFromMediaDB(String fileName) {
        ContentResolver mResolver = YYAlbumApplication.instance().getContentResolver();
        mResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                MediaStore.Images.Media.DATA + "=?", new String[] {fileName});
    }
    
    /**
     * Deletes one file, then its local record and its MediaStore row, and reports to l exactly
     * once per chain of attempts. On failure it schedules itself again through VLTaskScheduler
     * (first argument 2000) with retryCont + 1 while retryCont < MAX_RETRY_COUNT; the final
     * failure reports onOpFailed(1). The record is removed only after the file is gone, so a
     * failed delete leaves the record in place.
     */
    public static void tryLocalDelete(final String md5, final String path, final int retryCont, final ResultListener l) {
        PhotoModel photoModel = getModel(PhotoModel.class);
        
        File f = new File(path);
        if(f.exists()) {
            boolean result = deleteFile(f);
            if(result) {
                photoModel.deleteLocalPhoto(md5, path);
                deleteFromMediaDB(f.getAbsolutePath());
                l.onOpSuccess();
            } else if(retryCont < MAX_RETRY_COUNT){
                VLTaskScheduler.instance.schedule(2000, 2, new VLBlock() {
                    @Override
                    protected void process(boolean canceled) {
                        tryLocalDelete(md5, path, retryCont+1, l);
                    }
                });
            } else {
                l.onOpFailed(1);
            }
        } else {
          // 文件不存在，只需要删除本地的记录即可
            photoModel.deleteLocalPhoto(md5, path);
            l.onOpSuccess();
        }
    }
    
    /**
     * Deletes all local copies of one md5 with no dialog and no folder filter. The listener is
     * told deletedCloud is false, and the counts come out of a total of 1.
     */
    public static void deletePhotoFromLocalSilent(String photoMd5, BatchResultListener listener) {
        DeleteContext delcnt = new DeleteContext(1, listener);
        delcnt.mDeleteCloud = false;
        delcnt.mDeleteLocal = true;
        delcnt.mFolderPath = "";
        
        deletePhotoFromLocal(photoMd5, delcnt);
    }
    
    /**
     * Tries File.delete first. Only if that returns false and the API level is HONEYCOMB or later
     * does it fall back to the MediaStore route.
     */
    public static boolean deleteFile(File file)
    {
        boolean ret = file.delete();
        if (!ret && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ret = deleteViaContentProvider(YYAlbumApplication.instance(), file.getAbsolutePath()); 
        }
        return ret;
    }
    
    /**
     * Deletes a file through the MediaStore Files provider. It gets or creates the row for
     * fullname, sets its media type, deletes the row and returns true when at least one row was
     * removed. A null uri or any Throwable gives false.
     */
    @SuppressLint("InlinedApi")
    public static boolean deleteViaContentProvider(Context context, String fullname) {
        Uri uri = getFileUri(context, fullname);
        if (uri != null)
        {
            try
            {
                ContentResolver mr = context.getContentResolver();
                int fileType = 1; // MEDIA_TYPE_IMAGE
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Files.FileColumns.MEDIA_TYPE, fileType);
                mr.update(uri, contentValues, null, null);
                // now delete it
                int ret = mr.delete(uri, null, null);
                return (ret > 0);
            }
            catch (Throwable th)
            {
                return false;
            }
        }

        return false;
    }
    
    /**
     * get uri to fileName
     * @param context
     * @param fileName
     * @return uri
     */
    @SuppressLint("NewApi")
    private static Uri getFileUri(Context context, String fileName)
    {
        Uri mediaUri = null;
        
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null)
                return null;
            // MediaStore.Files is available only from API level 11, which matches the HONEYCOMB
            // check in deleteFile.
            Uri fileUri = MediaStore.Files.getContentUri("external");        
            final String[] columns = { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA};
            final String whereClause = MediaStore.Files.FileColumns.DATA + " = ? ";
            final String[] whereArgs = { fileName };
            
            final String orderBy = MediaStore.Files.FileColumns._ID;
            // Sorted by _ID, so when several rows share the path the first row is the one with the
            // lowest id.
            Cursor cursor = contentResolver.query(fileUri, columns, whereClause, whereArgs, orderBy);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) { 
                        // file is found, get uri
                        cursor.moveToFirst();
                        // DATA is the full pathname
                        int dataColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                        String data = cursor.getString(dataColumn);
                        // Returns null unless the stored path equals fileName exactly.
                        if (!data.equals(fileName))
                            return null;
                        int fileIdColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                        long fileId = cursor.getLong(fileIdColumn);
        
                        mediaUri = MediaStore.Files.getContentUri("external", fileId);
                    } else {
                        // file not found in MediaStore.Files, insert a new record and get uri
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Files.FileColumns.DATA, fileName);
                        fileUri = MediaStore.Files.getContentUri("external");
                        // No row exists yet, so this inserts one with only DATA set; the returned
                        // uri is then used for the delete.
                        mediaUri = contentResolver.insert(fileUri, values);             
                    }   
                }
                catch (Throwable e2) { mediaUri = null; }
                cursor.close();
            }
        }
        catch (Throwable e) { mediaUri = null; }
        
        // Null when there is no resolver, the stored path does not match, the insert fails or any
        // exception is thrown.
        return mediaUri;
    }

    
}
