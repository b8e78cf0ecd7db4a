/* Stand-in for the android-async-http library in the modified form this app uses (ResponseResult
 * callbacks, blocking syncGet/syncPost), which no served release has. A small working replacement:
 * real HTTP over HttpURLConnection, with the httpcore types (Header, HttpEntity) the callers use. */
package com.loopj.android.http;

import org.apache.http.Header;

import java.io.UnsupportedEncodingException;

/** Hands the body on as text: onSuccess(String) and onFailure(status, headers, text, error). */
public class TextHttpResponseHandler extends AsyncHttpResponseHandler {

    public void onSuccess(String content) {
    }

    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
    }

    @Override
    public void onSuccess(ResponseResult result) {
        onSuccess(text(result));
    }

    @Override
    public void onFailure(ResponseResult result) {
        onFailure(result.getStatuStates(), result.getHeaders(), text(result), result.getError());
    }

    private String text(ResponseResult result) {
        try {
            return result.getBtyeData() == null ? null : new String(result.getBtyeData(), getCharset());
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
