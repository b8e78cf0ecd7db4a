package com.yy.sdk.req;

/**
 * Listener for ResReqBase: it gets the parsed response on success, or the failed request's
 * sequence and failure code.
 */
public interface ResResultListener<T> {
    void onOpSuccess(T res);
    void onOpFailed(int seq, int reason);
}
