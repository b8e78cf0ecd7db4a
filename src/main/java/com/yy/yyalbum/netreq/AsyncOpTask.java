/*
 * Drains the stored request queue one item per run. Each run loads the queue from AsyncOpMgr when
 * the local batch is empty, takes the first item and sends it through NetModel.reqLinkd. On
 * success the reply goes to the registered handler; on success or failure the row is deleted and
 * notifyRerun starts the next run. When nothing is left, notifyFinish ends the task.
 */
package com.yy.yyalbum.netreq;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.proto.cmn.PRespBase;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLTask;

import java.util.ArrayList;

public class AsyncOpTask extends VLTask {
    private AsyncOpMgr mAsyncOpMgr;
    private NetModel mNetModel;

    private ArrayList<AsyncItem> mOpItems;

    public AsyncOpTask(AsyncOpMgr offlineMgr) {
        super(3);
        mAsyncOpMgr = offlineMgr;
        mNetModel = getModel(NetModel.class);
    }

    @Override
    protected void doTask(Object param) {
        // The database is read again only after the current batch is used up, so rows added
        // mid-batch wait for the next reload.
        if(mOpItems == null || mOpItems.isEmpty()) {
            mOpItems = mAsyncOpMgr.loadAll();
        }

        if(mOpItems == null || mOpItems.isEmpty()) {
            notifyFinish(true, null, null);
            return ;
        }

        final AsyncItem item = mOpItems.remove(0);
        mNetModel.reqLinkd(item.req.reqUri, item.req.seq, item.req.data, item.req.resUri, item.reg.resCls, new ResResultListener<PRespBase>() {
            @Override
            public void onOpSuccess(PRespBase obj) {
                // Splits the uri into the high bits and the low byte for logging, e.g. 0x1234
                // gives 0x12 (18) and 0x34 (52).
                int reqMod = (item.req.reqUri & ~0xFF) >> 8;
                int reqCmd = item.req.reqUri & 0xFF;
                VLDebug.logE("suc, reqUri=" + reqMod + "|" + reqCmd);
                item.reg.resHandler.onAsyncData(item.req.reqUri, obj);
                mAsyncOpMgr.deleteItem(item.req.seq);
                notifyRerun(param);
            }

            @Override
            public void onOpFailed(int reqSeq, int reason) {
                int reqMod = (item.req.reqUri & ~0xFF) >> 8;
                int reqCmd = item.req.reqUri & 0xFF;
                VLDebug.logE("fail, reqSeq=" + reqSeq + ", reason=" + reason + ", reqUri=" + reqMod + "|" + reqCmd);
                // Failed requests are deleted too, so each stored request is sent at most once and
                // is never retried.
                mAsyncOpMgr.deleteItem(item.req.seq);
                notifyRerun(param);
            }
        });
    }
}
