/*
 * Uploads an avatar image with one shared async HTTP client and reads result URLs from the JSON
 * reply. uploadHeadIconWithThumb checks that the file exists and is non-empty, then posts it as
 * the multipart "file" field to the thumbnail endpoint, with the Base64 cookie appended to the
 * query. Results and progress go to the caller's OnHttpFile. A successful upload also records the
 * file's size in the avatar traffic statistics. The two parse helpers read the "url" and "url_t"
 * fields from the reply text.
 */
package com.yy.yyalbum.setavatar;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.netreq.HttpTraffics;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
    /**
     * Status codes passed as the first argument of OnHttpFile.onResult.
     */
    public static final int HTTP_SUCCESS= 1;
    public static final int HTTP_FAILED = 2;
    public static final int FILE_NOT_EXIST = 3;
    public static final int HTTP_UPLOADING = 4;
    /**
     * One static client is shared by every upload in the process.
     */
    private static final AsyncHttpClient mClient = new AsyncHttpClient();
    
    
    public static final String URL_FILE_UPLOAD = "http://upload.example/FileUploadDownload/uploadv2.php?cookie=";
    public static final String URL_IMAGE_UPLOAD_WITH_THUMB = "http://upload.example/FileUploadDownload/uploadv2_t.php?cookie=";
    
    /**
     * Returns null only for empty input or malformed JSON; a reply without "url" yields an empty
     * string, because optString returns that for a missing key.
     */
    public static String parseUrlFromResult(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                String originUrl = json.optString("url");
                return originUrl;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Never returns a null Pair: both parts are null on empty or malformed input, and each part is
     * an empty string when its key is missing.
     */
    public static Pair<String, String> parseUrlAndThumbFromResult(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                String originUrl = json.optString("url");
                String thumbUrl = json.optString("url_t");
                return new Pair<String, String>(originUrl, thumbUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new Pair<String, String>(null, null);
    }
    
    /**
     * @param cookie sent Base64-encoded in the upload URL
     * @param mContext context of Android OS
     * @param path upload path
     * @param listener callback
     */
    public static void uploadHeadIconWithThumb(byte[] cookie, Context mContext, String path, final OnHttpFile listener) {
        RequestParams params = new RequestParams();
        final File fileToUpload = new File(path);
        try {
            // A missing or zero-length file is reported as FILE_NOT_EXIST, with the path as the
            // message, and no request is sent.
            if (!fileToUpload.exists() || fileToUpload.length() <= 0) {
                listener.onResult(FILE_NOT_EXIST, path);
                return;
            }
            params.put("file", fileToUpload);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            listener.onResult(FILE_NOT_EXIST, path);
            return;
        }
        List<Header> headers = new ArrayList<Header>();
        
        // NO_WRAP keeps the encoded cookie on one line, so the URL holds no line breaks. The
        // header list is empty, and a null content type leaves RequestParams to build the
        // multipart body.
        mClient.post(mContext, URL_IMAGE_UPLOAD_WITH_THUMB + Base64.encodeToString(cookie, Base64.NO_WRAP), headers.toArray(new Header[headers.size()]), params, null, new TextHttpResponseHandler() {
            
            @Override
            public void onSuccess(String result) {
                // The file length is read again when the request succeeds, and that value is
                // counted as bytes sent.
                HttpTraffics.instance().markSend(ImageCat.AVATAR, fileToUpload.length());
                listener.onResult(HTTP_SUCCESS, result);
            }
            
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // Progress reports whose totalSize is exactly 4096 are dropped; every other report
                // is forwarded unchanged.
                if (totalSize != 4096) {
                    listener.onProgress(bytesWritten, totalSize);
                }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
                // The failure callback passes the response body, which may be null, rather than
                // the status code or the exception.
                listener.onResult(HTTP_FAILED, responseBody);
            }
        });
    }
    

    /**
     * Callers get exactly one onResult per upload attempt, and onProgress may be called any number
     * of times before it.
     */
    public interface OnHttpFile {
        public void onResult(int status, String msg);
        public void onProgress(int bytesWritten, int totalSize);
    };
}
