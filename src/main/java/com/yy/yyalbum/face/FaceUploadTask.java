/*
 * Uploads face-crop files over Wi-Fi while logged in, and marks each successful upload as
 * INCLOUD_UPLOADED. doTask loads pending faces and deletes those whose crop file is missing. It
 * registers itself as listener for each remaining md5, then submits them to UploadModel as one
 * batch. mUploadingMd5s holds the outstanding md5s: each onFinish removes one, and the task
 * finishes when none remain. cancel asks UploadModel to cancel every md5 still outstanding.
 */
package com.yy.yyalbum.face;

import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.file.OnFileUploadProgressListener;
import com.yy.yyalbum.file.PhotoType;
import com.yy.yyalbum.file.TaskResult;
import com.yy.yyalbum.file.upload.FileOpType;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLTask;
import com.yy.yyalbum.vl.VLUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FaceUploadTask extends VLTask implements OnFileUploadProgressListener {
    
    private NetModel mNetModel;
    private FaceModel mFaceModel;
    private UploadModel mUploadModel;
    
    /**
     * Every access synchronizes on this list, since doTask, cancel and the upload callbacks all
     * read or change it.
     */
    private List<String> mUploadingMd5s = new ArrayList<String>();

    public FaceUploadTask() {
        super(3, 2, 0);
        
        mNetModel = getModel(NetModel.class);
        mFaceModel = getModel(FaceModel.class);
        mUploadModel = getModel(UploadModel.class);
    }
    
    public void cancel() {
        synchronized (mUploadingMd5s) {
            if (!mUploadingMd5s.isEmpty()) {
                for (String md5: mUploadingMd5s) {
                    mUploadModel.cancelUploadTask(md5);
                }
            }
        }
    }

    @Override
    public void onStart(String fileMd5) {
    }
    
    @Override
    public void onProgress(String fileMd5, int bytesWritten) {
    }
    
    @Override
    public void onFinish(String fileMd5) {
        handleFinished(fileMd5);
    }
    
    /**
     * Success only records the cloud state; the task's own completion is driven by onFinish.
     */
    @Override
    public void onSuccess(String fileMd5, TaskResult result) {
        mFaceModel.markFaceInCloudByMd5DB(fileMd5, FaceInfo.INCLOUD_UPLOADED);
    }
    
    @Override
    public void onFailure(String fileMd5, TaskResult result) {
    }
    
    @Override
    public void onCancelled(String fileMd5) {
    }

    /**
     * Removes the md5 under the lock and returns while others remain; notifyFinish is called
     * outside the lock. Example: with three md5s queued, the third onFinish triggers
     * notifyFinish(true).
     */
    private void handleFinished(String md5) {
        synchronized (mUploadingMd5s) {
            mUploadingMd5s.remove(md5);
            if (!mUploadingMd5s.isEmpty()) {
                return;
            }
        }
        
        notifyFinish(true, null, null);
    }

    @Override
    protected void doTask(Object param) {
        if (!NetworkStatUtils.isWifiAvailable(VLApplication.instance())) {
            VLDebug.logW("try to upload faces but not wifi");
            // Without Wi-Fi the task fails with no message.
            notifyFinish(false, null, null);
            return;
        }

        final int state = mNetModel.loginST();
        // only runs while online
        if (state != NetModel.ST_LOGIN_ONLINE) {
            notifyFinish(false, null, "not online");
            return;
        }

        List<FaceInfo> faces = mFaceModel.loadUnuploadFaces();
        if (faces.isEmpty()) {
            notifyFinish(true, null, null);
        } else {
            VLDebug.logD("run uploadCount=" + faces.size());
            
            synchronized (mUploadingMd5s) {
                // Cleared first, so leftover md5s from an earlier run cannot hold back this run's
                // finish.
                mUploadingMd5s.clear();
            }
            
            List<String> toDeleteFaceIds = new ArrayList<String>();
            HashSet<UploadModel.UploadItem> ups = new HashSet<UploadModel.UploadItem>();
            for (FaceInfo face : faces) {
                UploadModel.UploadItem item = new UploadModel.UploadItem();
                item.fileMd5 = face.mFaceMd5;
                item.filePath = mFaceModel.getFaceFilePath(face.mFaceMd5);
                
                // A face whose crop file is gone is queued for deletion instead of upload.
                if (!VLUtils.fileExisted(item.filePath)) {
                    toDeleteFaceIds.add(face.mFaceId);
                    continue;
                }
                
                item.imageCat = ImageCat.FACE;
                item.imageType = PhotoType.JPEG_WITHOUT_EXIF;
                item.opType = FileOpType.OP_TYPE_FACE;
                ups.add(item);
                
                synchronized (mUploadingMd5s) {
                    // Added and registered before addUploadTask, so a callback arriving early
                    // still finds its md5 in the list.
                    mUploadingMd5s.add(item.fileMd5);
                }
                
                mUploadModel.addUploadListener(item.fileMd5, this);
            }
            
            mFaceModel.deleteFaces(toDeleteFaceIds);
            
            // If every face lacked its file, no upload starts and no onFinish would arrive, so the
            // task finishes here.
            if (!ups.isEmpty()) {
                VLDebug.logD("start upload faces, count=" + ups.size());
                mUploadModel.addUploadTask(ups);
            } else {
                notifyFinish(true, null, null);
            }
        }
    }

}
