/*
 * Variant of ReqBase whose listener gets a typed response object on success and the request
 * sequence on failure. The base ResultListener is left null, and the int-only notifyResult is
 * overridden to send base-class outcomes here.
 */
package com.yy.sdk.req;

import com.yy.sdk.proto.DataSource;

public abstract class ResReqBase<T> extends ReqBase {
    private ResResultListener<T> mResResultListener;

    public ResReqBase(DataSource dataSource, int reqUri, int resUri, 
            ResResultListener<T> l, boolean cbInMainthread) {

        // Passing null as the base listener means base-class failures reach this class only
        // through the overridden notifyResult(int).
        super(dataSource, reqUri, resUri, null, cbInMainthread);

        mResResultListener = l;
    }

    public void notifyResult(final int reason, final T res) {
        if (mResResultListener != null) {
            if (mCBInMainThread) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doNotifyResult(reason, res);
                    }
                });
            } else {
                doNotifyResult(reason, res);
            }
        }
    }

    private void doNotifyResult(int reason, T res) {
        if (reason == 200) {
            mResResultListener.onOpSuccess(res);

        } else {
            // reqSeq lets the listener tell which request failed.
            mResResultListener.onOpFailed(reqSeq(), reason);
        }
    }

    @Override
    public void notifyResult(final int reason) {
        if (mResResultListener == null) {
            super.notifyResult(reason);
        } else {
            // Success needs a response object, so a success through the int-only path throws;
            // subclasses must call notifyResult(200, res) instead.
            if (reason == 200) {
                throw new RuntimeException();
            }
            // Failures raised inside ReqBase, such as codes 8, 11 and 13, arrive here and are
            // passed on with a null result.
            notifyResult(reason, null);
        }
    }
}
