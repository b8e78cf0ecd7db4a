/*
 * Hands pending faces from FaceModel.loadUnAddedFaces to FaceModel.addFaces, then marks photos as
 * face-detected for each scan round. doTask first checks the login state from NetModel and
 * finishes with failure unless it is online. Both the empty and the non-empty branch end in
 * doMark, so photo marking runs even when there were no faces to add.
 */
package com.yy.yyalbum.face;

import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLTask;

import java.util.List;

public class FaceAddMTask extends VLTask {

    private NetModel mNetModel;
    private FaceModel mFaceModel;
    private PhotoModel mPhotoModel;

    public FaceAddMTask() {
        super(3, 2, 0);

        mNetModel = getModel(NetModel.class);
        mFaceModel = getModel(FaceModel.class);
        mPhotoModel = getModel(PhotoModel.class);
    }

    @Override
    protected void doTask(Object param) {
        int state = mNetModel.loginST();
        // 2 means online
        if (state != 2) {
            notifyFinish(false, null, "not online");
            return;
        }

        List<FaceInfo> faces = mFaceModel.loadUnAddedFaces();
        if (faces.isEmpty()) {
            doMark();
        } else {
            VLDebug.logD("run addCount=" + faces.size());
            // addFaces runs before doMark, so marking only starts once the faces have been handed
            // over.
            mFaceModel.addFaces(faces);
            doMark();
        }
    }

    /**
     * With MAX_SCAN_ROUND = 2 this queries rounds 1 and 2. A round with no md5s is skipped, so no
     * empty batch is sent. notifyFinish runs once after every round, so the task reports success
     * even when nothing was marked.
     */
    private void doMark() {
        for (int round = 1; round <= FaceDetectTask.MAX_SCAN_ROUND; round++) {
            List<String> photoMd5s = mFaceModel.loadUnMarkedPhotoMd5s(round);
            if (!photoMd5s.isEmpty()) {
                VLDebug.logD("mark round=" + round + ", count=" + photoMd5s.size());
                mPhotoModel.batchMarkFaceDetected(photoMd5s, round, FaceDetector.LIB_VER);
            }
        }
        notifyFinish(true, null, null);
    }

}
