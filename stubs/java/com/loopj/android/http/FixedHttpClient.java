/* Stand-in for the android-async-http library in the modified form this app uses (ResponseResult
 * callbacks, blocking syncGet/syncPost), which no served release has. A small working replacement:
 * real HTTP over HttpURLConnection, with the httpcore types (Header, HttpEntity) the callers use. */
package com.loopj.android.http;

import android.content.Context;

import org.apache.http.HttpEntity;

/** Blocking calls: the handler's callbacks have all run on this thread when a call returns. */
public class FixedHttpClient extends AsyncHttpClient {

    public void syncPost(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        handler.mSynchronous = true;
        send("POST", url, null, params, null, null, handler);
    }

    public void syncPost(Context context, String url, HttpEntity entity, String contentType,
            AsyncHttpResponseHandler handler) {
        handler.mSynchronous = true;
        send("POST", url, null, null, entity, contentType, handler);
    }

    public void syncGet(String url, AsyncHttpResponseHandler handler) {
        handler.mSynchronous = true;
        send("GET", url, null, null, null, null, handler);
    }
}
