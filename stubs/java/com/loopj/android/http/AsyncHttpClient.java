/* Stand-in for the android-async-http library in the modified form this app uses (ResponseResult
 * callbacks, blocking syncGet/syncPost), which no served release has. A small working replacement:
 * real HTTP over HttpURLConnection, with the httpcore types (Header, HttpEntity) the callers use. */
package com.loopj.android.http;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sends requests on its own threads; the handler hears back on its looper. */
public class AsyncHttpClient {
    private static final int TIMEOUT = 30 * 1000;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    /**
     * The context is ignored here, while the library records requests per context so that
     * cancelRequests can stop them.
     */
    public void post(Context context, final String url, final Header[] headers, final RequestParams params,
            final String contentType, final AsyncHttpResponseHandler handler) {
        mExecutor.execute(new Runnable() {
            public void run() {
                send("POST", url, headers, params, null, contentType, handler);
            }
        });
    }

    /** Runs one request on the calling thread, calling the handler as it goes. */
    void send(String method, String url, Header[] headers, RequestParams params, HttpEntity entity,
            String contentType, final AsyncHttpResponseHandler handler) {
        handler.post(new Runnable() {
            public void run() {
                handler.onStart();
            }
        });
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(method);
            if (headers != null) {
                for (Header h : headers) {
                    conn.addRequestProperty(h.getName(), h.getValue());
                }
            }
            if ("POST".equals(method)) {
                if (params != null) {
                    entity = params.getEntity();
                }
                conn.setDoOutput(true);
                if (contentType == null && entity != null && entity.getContentType() != null) {
                    contentType = entity.getContentType().getValue();
                }
                if (contentType != null) {
                    conn.setRequestProperty("Content-Type", contentType);
                }
                long len = entity == null ? 0 : entity.getContentLength();
                if (len >= 0) {
                    conn.setFixedLengthStreamingMode(len);
                } else {
                    conn.setChunkedStreamingMode(8192);
                }
                OutputStream out = conn.getOutputStream();
                if (entity != null) {
                    entity.writeTo(out);
                }
                out.close();
            }
            final int status = conn.getResponseCode();
            List<Header> got = new ArrayList<Header>();
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                if (e.getKey() != null) {
                    for (String v : e.getValue()) {
                        got.add(new BasicHeader(e.getKey(), v));
                    }
                }
            }
            final Header[] respHeaders = got.toArray(new Header[got.size()]);
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            final byte[] body = in == null ? null : handler.getResponseData(in, conn.getContentLength());
            if (in != null) {
                in.close();
            }
            if (status >= 200 && status < 300) {
                handler.post(new Runnable() {
                    public void run() {
                        handler.onSuccess(new AsyncHttpResponseHandler.ResponseResult(status, respHeaders, body, null));
                    }
                });
            } else {
                fail(handler, status, body, new HttpResponseException(status, conn.getResponseMessage()));
            }
        } catch (IOException e) {
            // An IOException fails the request at once; the library retries such errors a set
            // number of times before reporting failure.
            fail(handler, 0, null, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            handler.post(new Runnable() {
                public void run() {
                    handler.onFinish();
                }
            });
        }
    }

    private static void fail(final AsyncHttpResponseHandler handler, final int status, final byte[] body,
            final Throwable error) {
        handler.post(new Runnable() {
            public void run() {
                handler.onFailure(new AsyncHttpResponseHandler.ResponseResult(status, null, body, error));
            }
        });
    }
}
