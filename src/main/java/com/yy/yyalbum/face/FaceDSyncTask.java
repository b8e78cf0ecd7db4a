/*
 * Pulls face changes from the cloud one page at a time and applies them to the local face store.
 * Each run uses FaceModel.getMaxSeq as its cursor and requests up to LIMIT changes. It writes
 * every returned face through addOrUpdateFaceDB, broadcasts at most one added message and one
 * changed message, and reruns while a full page came back. The task finishes with failure when not
 * online or when the request fails.
 */
package com.yy.yyalbum.face;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.face.proto.PGetFaceChangeBySeqResp;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.proto.cmn.PFaceInfo;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLTask;

public class FaceDSyncTask extends VLTask {

    /**
     * Page size for one request; a response holding at least this many entries triggers a rerun to
     * fetch the next page.
     */
    public static final int LIMIT = 100;
    
    private NetModel mNetModel;
    private FaceModel mFaceModel;

    public FaceDSyncTask() {
        super(3, 2, 0);

        mNetModel = getModel(NetModel.class);
        mFaceModel = getModel(FaceModel.class);
    }
    
    @Override
    protected void doTask(final Object param) {
        final int state = mNetModel.loginST();
        // only runs while online
        if (state != NetModel.ST_LOGIN_ONLINE) {
            notifyFinish(false, null, "not online");
            return;
        }
        
        // Read fresh on every run, including runs started by notifyRerun, so each page continues
        // from whatever sequence the store holds by then.
        long localSeq = mFaceModel.getMaxSeq();
        
        VLDebug.logD("localSeq=" + localSeq);
        mFaceModel.getCloudChanges(localSeq, LIMIT, new ResResultListener<PGetFaceChangeBySeqResp>() {

            @Override
            public void onOpSuccess(PGetFaceChangeBySeqResp res) {
                VLDebug.logD("PGetFaceChangeBySeqResp get count: " + res.f3face_list.size());
                int addCount = 0;
                int changeCount = 0;
                for (PFaceInfo p: res.f3face_list) {
                    FaceInfo face = p.toFaceInfo();
                    // ADDED counts as an add and CHANGED as a change; any other value is counted
                    // as neither.
                    int ret = mFaceModel.addOrUpdateFaceDB(face);
                    if (ret == FaceModel.ADDED) {
                        addCount++;
                    }
                    if (ret == FaceModel.CHANGED) {
                        changeCount++;
                    }
                }
                // Broadcasts are sent once per page, not once per face: a page with 30 adds and 5
                // changes sends one message of each kind.
                if (addCount > 0) {
                    // faces added
                    broadcastMessage(YYAlbumConstants.MSG_FACES_ADDED, null, null);
                }
                if (changeCount > 0) {
                    // faces changed
                    broadcastMessage(YYAlbumConstants.MSG_FACES_CHANGE, null, null);
                }
                // Example: 100 entries returned causes a rerun, 37 entries finishes. A page of
                // exactly LIMIT entries still triggers one more request, which may return zero
                // entries and then finishes.
                if (res.f3face_list.size() >= LIMIT) {
                    notifyRerun(param);
                } else {
                    notifyFinish(true, null, null);
                }
            }

            @Override
            public void onOpFailed(int reqSeq, int reason) {
                VLDebug.logE("PGetFaceChangeBySeqResp onOpFailed: " + reason);
                // A failed request ends the task without a rerun; pages applied in earlier runs
                // stay in the store.
                notifyFinish(false, null, "PGetFaceChangeBySeqResp onOpFailed: " + reason);
            }

        });
    }

}
