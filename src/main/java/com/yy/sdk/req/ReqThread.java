/*
 * Lazily starts one shared "sdk-req" HandlerThread and returns a Handler on its looper; the method
 * is synchronized so concurrent first calls create only one thread and one handler.
 */
package com.yy.sdk.req;

import android.os.Handler;
import android.os.HandlerThread;

public class ReqThread {
    private static HandlerThread sReqHT;
    private static Handler sReqHandler;
    public synchronized static Handler handler() {
        if (sReqHT == null) {
            sReqHT = new HandlerThread("sdk-req");
            sReqHT.start();
        }
        if (sReqHandler == null) {
            sReqHandler = new Handler(sReqHT.getLooper());
        }
        return sReqHandler;
    }
}
