/* Plain stand-in for the RenRen SDK: no RenRen server is reached. A request is answered on the main
 * thread with what a test set in `answer`; with none set, it fails. */
package com.renn.rennsdk;

import android.os.Handler;
import android.os.Looper;

import com.renn.rennsdk.exception.RennException;

public class RennService {
    public static RennResponse answer;

    public void sendAsynRequest(RennParam param, final RennExecutor.CallBack callBack) throws RennException {
        final RennResponse res = answer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (res != null) {
                    callBack.onSuccess(res);
                } else {
                    callBack.onFailed("unavailable", "no RenRen server");
                }
            }
        });
    }
}
