/*
 * Syncs deleted faces, then ungrouped faces, through FaceModel, and reports success once both
 * calls return.
 */
package com.yy.yyalbum.face;

import com.yy.yyalbum.vl.VLTask;

public class FaceUSyncTask extends VLTask {

    public FaceUSyncTask() {
        super(3, 2, 5000);
    }

    @Override
    protected void doTask(Object param) {
        FaceModel faceModel = getModel(FaceModel.class);
        faceModel.syncDeletedFaces();
        faceModel.syncUngroupedFaces();
        notifyFinish(true, null, null);
    }

}
