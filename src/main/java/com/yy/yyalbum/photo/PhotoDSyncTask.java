/*
 * Pulls photo changes from the cloud, starting after the highest sequence number stored locally,
 * in pages of up to LIMIT, and hands each one to PhotoModel to update or insert. It runs only when
 * loginST is 2. A full page triggers a rerun that starts from the new maximum sequence, and a
 * shorter page finishes the task.
 */
package com.yy.yyalbum.photo;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photo.proto.PGetPhotoChangeBySeqResp;
import com.yy.yyalbum.proto.cmn.PPhotoInfo;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLTask;

public class PhotoDSyncTask extends VLTask {
    private static final int LIMIT = 100;
    private PhotoModel mPhotoModel;
    private NetModel mNetModel;

    public PhotoDSyncTask() {
        super(3, 2, 0);
        mPhotoModel = getModel(PhotoModel.class);
        mNetModel = getModel(NetModel.class);
    }

    @Override
    protected void doTask(final Object param) {
        if (mNetModel.loginST() != 2) {
            notifyFinish(false, null, "not online");
            return;
        }

        final long localSeq = mPhotoModel.getMaxSeq();
        VLDebug.logD("localSeq=" + localSeq);
        mPhotoModel.getCloudChanges(localSeq, LIMIT, new ResResultListener<PGetPhotoChangeBySeqResp>() {
            @Override
            public void onOpSuccess(PGetPhotoChangeBySeqResp res) {
                VLDebug.logD("get photo count=" + res.f3photo_list.size());
                for (PPhotoInfo p : res.f3photo_list) {
                    PhotoInfo photo = p.toPhotoInfo();
                    mPhotoModel.updatePoiMaskSeqOrInsertDB(photo);
                }

                // A full page may mean more changes remain. The rerun relies on getMaxSeq having
                // advanced after the updates above, so the next call continues past this page.
                if (res.f3photo_list.size() >= LIMIT) {
                    notifyRerun(param);
                } else {
                    notifyFinish(true, null, null);
                }
            }

            @Override
            public void onOpFailed(int reqSeq, int reason) {
                VLDebug.logE("PGetPhotoChangeBySeqResp failed: " + reason);
                // On failure the task finishes unsuccessfully and does not retry.
                notifyFinish(false, null, "PGetPhotoChangeBySeqResp onOpFailed: " + reason);
            }
        });
    }
}
