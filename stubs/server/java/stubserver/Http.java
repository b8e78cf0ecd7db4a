// Stand-in for the app's servers: the HTTP(S) side on 127.0.0.1 for the names in stubs/hosts. Photo
// upload (whole file, or blocks then a merge), the uploaded check, download of what was uploaded
// (type 0 as stored, 1 and 2 scaled down to 1024 and 256 pixels), sharing, avatar upload with a
// thumbnail, a reverse geocoder that names the nearest of a few known cities, and the update
// package that the version check points at.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Http implements HttpHandler {
    private static final String AVATAR = "/FileUploadDownload/avatar/";
    /** lat, lng, then country, province, city; a photo is placed in the nearest. */
    private static final Object[][] CITIES = {
            {39.9042, 116.4074, "中国", "北京市", "北京市"}, {31.2304, 121.4737, "中国", "上海市", "上海市"},
            {23.1291, 113.2644, "中国", "广东省", "广州市"}, {22.5431, 114.0579, "中国", "广东省", "深圳市"},
            {30.5728, 104.0668, "中国", "四川省", "成都市"}, {30.2741, 120.1551, "中国", "浙江省", "杭州市"},
            {22.3193, 114.1694, "中国", "香港特别行政区", "香港"}, {35.6762, 139.6503, "Japan", "Tokyo", "Tokyo"},
            {48.8566, 2.3522, "France", "Île-de-France", "Paris"}, {51.5074, -0.1278, "United Kingdom", "England", "London"},
            {40.7128, -74.0060, "United States", "New York", "New York"}, {-33.8688, 151.2093, "Australia", "New South Wales", "Sydney"}};
    private final StubServer mSrv;

    private Http(StubServer srv) {
        mSrv = srv;
    }

    /**
     * Serves HTTP on port 80 and HTTPS on 443 (the geocoder's URL is https) with the self-signed
     * certificate in stubs/server/stub-tls.p12, which the JVM is told to trust with
     * -Djavax.net.ssl.trustStore=stubs/server/stub-tls.p12 -Djavax.net.ssl.trustStorePassword=stubpass.
     */
    static List<HttpServer> start(StubServer srv) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = "stubpass".toCharArray();
        try (InputStream in = new FileInputStream("stubs/server/stub-tls.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        return Arrays.asList(serve(srv, HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50)), serve(srv, https));
    }

    private static HttpServer serve(StubServer srv, HttpServer h) {
        h.createContext("/", new Http(srv));
        h.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        h.start();
        return h;
    }

    public void handle(HttpExchange x) throws IOException {
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            Map<String, String> q = params(x.getRequestURI().getRawQuery());
            String path = x.getRequestURI().getPath();
            byte[] out;
            synchronized (mSrv) {
                out = answer(x, path, q, body);
            }
            if (out == null) {
                x.sendResponseHeaders(404, -1);
            } else {
                x.sendResponseHeaders(200, out.length);
                try (OutputStream o = x.getResponseBody()) {
                    o.write(out);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            x.sendResponseHeaders(500, -1);
        } finally {
            x.close();
        }
    }

    private byte[] answer(HttpExchange x, String path, Map<String, String> q, byte[] body) throws Exception {
        String key = q.get("uid") + "/" + q.get("photo_md5");
        switch (path) {
            case "/photo/check": {
                JSONObject status = new JSONObject();
                JSONArray missing = new JSONArray();
                for (String md5 : q.get("photos_md5").split(",")) {
                    boolean has = mSrv.files.containsKey(q.get("uid") + "/" + md5);
                    status.put(md5, has ? 3 : 0);
                    if (!has) missing.put(md5);
                }
                return json(new JSONObject().put("rescode", 0).put("exist_status", status).put("not_exist_photos", missing));
            }
            case "/photo/upload_v2": {
                byte[] data = part(x, body);
                if (data.length != Integer.parseInt(q.get("size"))) return result(1, "size mismatch");
                mSrv.files.put(key, data);
                return result(0, "ok");
            }
            case "/photo/uploadblock_v2": {
                TreeMap<Integer, byte[]> blocks = mSrv.blocks.get(key);
                if (blocks == null) mSrv.blocks.put(key, blocks = new TreeMap<>());
                blocks.put(Integer.parseInt(q.get("block_id")), part(x, body));
                return result(0, "ok");
            }
            case "/photo/blockmerge_v2": {
                TreeMap<Integer, byte[]> blocks = mSrv.blocks.remove(key);
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (String id : params(new String(body, StandardCharsets.UTF_8)).get("blocks").split(",")) {
                    byte[] b = blocks == null ? null : blocks.get(Integer.parseInt(id));
                    if (b == null) return result(2, "block " + id + " missing");
                    all.write(b);
                }
                if (all.size() != Long.parseLong(q.get("size"))) return result(1, "size mismatch");
                mSrv.files.put(key, all.toByteArray());
                return result(0, "ok");
            }
            case "/photo/download":
            case "/square/download_photo": {
                byte[] data = mSrv.files.get(key);
                // a photo is its md5's content, so another uploader's copy is the same picture
                for (Map.Entry<String, byte[]> e : mSrv.files.entrySet()) {
                    if (data == null && e.getKey().endsWith("/" + q.get("photo_md5"))) data = e.getValue();
                }
                int type = Integer.parseInt(q.get("type"));
                return data == null || type == 0 ? data : scaled(data, type == 1 ? 1024 : 256);
            }
            case "/share_photo": {
                JSONObject r = new JSONObject();
                for (String md5 : q.get("photos_md5").split(",")) {
                    r.put(md5, mSrv.files.containsKey(q.get("uid") + "/" + md5) ? 0 : 404);
                }
                return json(r);
            }
            case "/FileUploadDownload/uploadv2.php":
            case "/FileUploadDownload/uploadv2_t.php": {
                if (!mSrv.knownCookie(q.get("cookie"))) return null;
                String name = "a" + (mSrv.avatars.size() + 1);
                byte[] data = part(x, body);
                mSrv.avatars.put(name + ".jpg", data);
                mSrv.avatars.put(name + "_t.jpg", scaled(data, 256));
                String url = "http://upload.example" + AVATAR + name;
                return json(new JSONObject().put("url", url + ".jpg").put("url_t", url + "_t.jpg"));
            }
            case "/gps/requery":
                return geocode(new JSONObject(q.get("request")));
            case "/update/yyalbum.apk":
                return mSrv.latestPackage;
            default:
                return path.startsWith(AVATAR) ? mSrv.avatars.get(path.substring(AVATAR.length())) : null;
        }
    }

    private static byte[] json(JSONObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] result(int code, String info) throws Exception {
        return json(new JSONObject().put("rescode", code).put("information", info));
    }

    private static Map<String, String> params(String query) throws Exception {
        Map<String, String> m = new HashMap<>();
        if (query != null) {
            for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }

    /** The file in a multipart/form-data body (the part with a file name), or the whole body. */
    private static byte[] part(HttpExchange x, byte[] body) {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return body;
        byte[] boundary = ("\r\n--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        int file = Math.max(0, indexOf(body, "filename=".getBytes(StandardCharsets.ISO_8859_1), 0));
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), file) + 4;
        int end = indexOf(body, boundary, start);
        return Arrays.copyOfRange(body, start, end < 0 ? body.length : end);
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** A JPEG at most max pixels on its longer side, or the data as it is when it is no image. */
    private static byte[] scaled(byte[] data, int max) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
        if (src == null || Math.max(src.getWidth(), src.getHeight()) <= max) return data;
        double k = (double) max / Math.max(src.getWidth(), src.getHeight());
        int w = Math.max(1, (int) (src.getWidth() * k));
        int h = Math.max(1, (int) (src.getHeight() * k));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(dst, "jpg", o);
        return o.toByteArray();
    }

    /** Request {"photoes":[{"md5","lat","lng"}]}; the answer carries its result as a JSON string. */
    private static byte[] geocode(JSONObject req) throws Exception {
        JSONArray infos = new JSONArray();
        JSONArray photos = req.getJSONArray("photoes");
        for (int i = 0; i < photos.length(); i++) {
            JSONObject p = photos.getJSONObject(i);
            double lat = p.getDouble("lat");
            double lng = p.getDouble("lng");
            Object[] near = CITIES[0];
            for (Object[] c : CITIES) {
                if (dist(lat, lng, c) < dist(lat, lng, near)) near = c;
            }
            JSONObject a = new JSONObject().put("n", near[2]).put("p", near[3]).put("c", near[4])
                    .put("d", "").put("s", "").put("h", "");
            JSONObject address = new JSONObject().put("f", "" + near[2] + near[3] + near[4]).put("a", a);
            infos.put(new JSONObject().put("md5", p.getString("md5")).put("address", address).put("poi", near[4]));
        }
        return json(new JSONObject().put("rescode", 0).put("response", new JSONObject().put("infos", infos).toString()));
    }

    private static double dist(double lat, double lng, Object[] c) {
        double dLat = lat - (Double) c[0];
        double dLng = (lng - (Double) c[1]) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLng * dLng;
    }
}
