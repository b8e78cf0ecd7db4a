/* Plain stand-in for the Sina Weibo SDK: no Weibo server is reached. A request is answered on the
 * main thread by what a test set in `server`; with none set, the listener gets a WeiboException. */
package com.sina.weibo.sdk.net;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;

public class AsyncWeiboRunner {
    /** Answers a request with the response body, or throws. */
    public interface Server {
        String answer(String url, WeiboParameters params, String httpMethod) throws WeiboException;
    }

    public static Server server;

    public static void requestAsync(final String url, final WeiboParameters params,
            final String httpMethod, final RequestListener listener) {
        final Server s = server;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    if (s == null) {
                        throw new WeiboException("no Weibo server: " + url);
                    }
                    response = s.answer(url, params, httpMethod);
                } catch (WeiboException e) {
                    listener.onWeiboException(e);
                    return;
                }
                listener.onComplete(response);
            }
        });
    }
}
