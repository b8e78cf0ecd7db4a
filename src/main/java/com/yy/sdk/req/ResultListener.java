package com.yy.sdk.req;

/**
 * Listener for ReqBase outcomes: onOpSuccess on code 200, otherwise onOpFailed with the failure
 * code.
 */
public interface ResultListener {
    void onOpSuccess();
    void onOpFailed(int reason);
}
