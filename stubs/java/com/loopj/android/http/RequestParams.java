/* Stand-in for the android-async-http library in the modified form this app uses (ResponseResult
 * callbacks, blocking syncGet/syncPost), which no served release has. A small working replacement:
 * real HTTP over HttpURLConnection, with the httpcore types (Header, HttpEntity) the callers use. */
package com.loopj.android.http;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** Form fields and files: url-encoded without files, multipart/form-data with them. */
public class RequestParams {
    private final Map<String, String> mFields = new LinkedHashMap<String, String>();
    private final Map<String, File> mFiles = new LinkedHashMap<String, File>();

    public void put(String key, String value) {
        mFields.put(key, value);
    }

    public void put(String key, File file) throws FileNotFoundException {
        if (file == null || !file.exists()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        mFiles.put(key, file);
    }

    HttpEntity getEntity() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (mFiles.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : mFields.entrySet()) {
                sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            return new ByteArrayEntity(sb.toString().getBytes("UTF-8"), ContentType.APPLICATION_FORM_URLENCODED);
        }
        String boundary = "----form" + Long.toHexString(System.nanoTime());
        for (Map.Entry<String, String> e : mFields.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                    + e.getValue() + "\r\n").getBytes("UTF-8"));
        }
        for (Map.Entry<String, File> e : mFiles.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
                    + e.getValue().getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            out.write(Files.readAllBytes(e.getValue().toPath()));
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
        entity.setContentType("multipart/form-data; boundary=" + boundary);
        return entity;
    }
}
