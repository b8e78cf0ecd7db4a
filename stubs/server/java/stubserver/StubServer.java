// Stand-in for the app's servers (LBS, linkd, app requests, HTTP and HTTPS), on loopback, for the
// tests and the start. The JVM maps the app's server names to 127.0.0.1
// (-Djdk.net.hosts.file=stubs/hosts). LBS listens on the ports the client dials (14001, 15001,
// 16001), linkd on a free port that the LBS login reply hands out with "127.0.0.1". All state lives
// in memory, shared by every account.
package stubserver;

import com.sun.net.httpserver.HttpServer;
import com.yy.sdk.linkd.proto.OfflineMsgRec;
import com.yy.yyalbum.gram.proto.PReportPostReq;
import com.yy.yyalbum.im.protocol.imchat.PCS_MultiRouteChatMsg;
import com.yy.yyalbum.proto.YYMash;
import com.yy.yyalbum.proto.cmn.PAlbumInfo;
import com.yy.yyalbum.proto.cmn.PAlbumPhoto;
import com.yy.yyalbum.proto.cmn.PFaceInfo;
import com.yy.yyalbum.proto.cmn.PPhotoInfo;
import com.yy.yyalbum.proto.cmn.PPostInfo;
import com.yy.yyalbum.proto.cmn.PReqBase;
import com.yy.yyalbum.proto.cmn.PRespBase;
import com.yy.yyalbum.proto.cmn.PUserInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;

public final class StubServer {
    static final int[] LBS_PORTS = {14001, 15001, 16001};
    /** The official account, there from the start; it cannot log in. */
    static final int OFFICIAL_UID = 10000;
    /** A server started by another class loader (another Robolectric sandbox) stops when this port is dialled. */
    private static final int CONTROL_PORT = 14000;
    private static StubServer sRunning;

    /** An account as the stand-in keeps it. */
    public static final class Account {
        public int uid;
        public long phone;
        public String name;
        public String passwordMd5;
        public String openId;
        public byte[] cookie;
        public PUserInfo info = new PUserInfo();
    }

    /** A chat message (to 0 for the official account's), its text as the app wrote it. */
    public static final class Message {
        public int from;
        public int to;
        public int seq;
        public int time;
        public String text;
        byte[] body;
    }

    interface Handler {
        void on(Conn c, ByteBuffer in) throws Exception;
    }

    private final List<ServerSocket> mListeners = new ArrayList<>();
    private final Map<Integer, Handler> mHandlers = new HashMap<>();
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<Long, Integer> pins = new HashMap<>();
    /** Cookies a PIN check gave a phone not yet registered: sign-up uploads its avatar with one. */
    final List<byte[]> signUpCookies = new ArrayList<>();
    final Map<Integer, List<Conn>> online = new HashMap<>();
    final Map<Integer, List<OfflineMsgRec>> offline = new HashMap<>();
    final Map<Integer, Map<String, PPhotoInfo>> photos = new HashMap<>();
    final Map<Integer, Map<String, PFaceInfo>> faces = new HashMap<>();
    final Map<Long, PAlbumInfo> albums = new LinkedHashMap<>();
    final Map<Long, Map<String, PAlbumPhoto>> albumPhotos = new HashMap<>();
    final Map<Integer, Map<String, String>> userData = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, TreeMap<Integer, byte[]>> blocks = new HashMap<>();
    final Map<String, byte[]> avatars = new HashMap<>();
    final Map<Integer, Map<Integer, Long>> follows = new HashMap<>();
    final Map<Integer, Long> fansFetched = new HashMap<>();
    final List<Social.Post> posts = new ArrayList<>();
    final List<PReportPostReq> reports = new ArrayList<>();
    final Map<Integer, Map<Integer, String>> bindings = new HashMap<>();
    final List<Message> chats = new ArrayList<>();
    final List<Message> official = new ArrayList<>();
    final Map<Integer, String> deviceTokens = new HashMap<>();
    long seq;
    int linkdPort;
    private List<HttpServer> mHttp = new ArrayList<>();
    int nextUid = 10001;
    int latestVersionCode;
    int minimumVersionCode;
    String latestVersionName;
    byte[] latestPackage;

    /**
     * Starts the stand-in once and returns the running one. One started by another class loader
     * (another Robolectric sandbox) holds the ports, so it is stopped first through its control port.
     */
    public static synchronized StubServer start() {
        if (sRunning == null) {
            stopOther();
            StubServer s = new StubServer();
            try {
                s.control();
                for (int port : LBS_PORTS) {
                    s.listen(port);
                }
                s.linkdPort = s.listen(0);
                s.mHttp = Http.start(s);
            } catch (Exception e) {
                s.close();
                throw new IllegalStateException("stand-in server cannot listen", e);
            }
            Lbs.install(s);
            Linkd.install(s);
            AppData.install(s);
            Social.install(s);
            Chat.install(s);
            Account o = new Account();
            o.uid = o.info.f0uid = OFFICIAL_UID;
            o.name = "official";
            o.info.f2name = "Album Team";
            s.accounts.put(o.uid, o);
            sRunning = s;
        }
        return sRunning;
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.close();
            sRunning = null;
        }
    }

    /** Dials the control port of a server another class loader runs; it answers once it has closed. */
    private static void stopOther() {
        try (Socket sock = new Socket(InetAddress.getByName("127.0.0.1"), CONTROL_PORT)) {
            sock.getInputStream().read();
        } catch (IOException e) {
            // none running
        }
    }

    private void control() throws IOException {
        final ServerSocket ss = new ServerSocket(CONTROL_PORT, 50, InetAddress.getByName("127.0.0.1"));
        mListeners.add(ss);
        daemon(new Runnable() {
            public void run() {
                try (Socket sock = ss.accept()) {
                    synchronized (StubServer.class) {
                        if (sRunning == StubServer.this) {
                            stop();
                        } else {
                            close();
                        }
                    }
                    sock.getOutputStream().write(0);
                } catch (IOException e) {
                    // listener closed
                }
            }
        });
    }

    private int listen(int port) throws IOException {
        final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        mListeners.add(ss);
        daemon(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Socket sock = ss.accept();
                        sock.setTcpNoDelay(true);
                        daemon(new Conn(StubServer.this, sock));
                    }
                } catch (IOException e) {
                    // listener closed
                }
            }
        });
        return ss.getLocalPort();
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        t.start();
    }

    private synchronized void close() {
        for (HttpServer h : mHttp) h.stop(0);
        for (ServerSocket ss : mListeners) {
            try {
                ss.close();
            } catch (IOException e) {
                // already closed
            }
        }
        for (List<Conn> cs : online.values()) {
            for (Conn c : cs) c.close();
        }
    }

    void on(int uri, Handler h) {
        mHandlers.put(uri, h);
    }

    /** An app request (YYMash body): the reply goes out at uri + 256 with the request's seq. */
    <Q extends PReqBase> void onReq(int uri, final Class<Q> cls, final BiFunction<Conn, Q, ? extends PRespBase> f) {
        final int resUri = uri + 256;
        on(uri, new Handler() {
            public void on(Conn c, ByteBuffer in) {
                Q q = Wire.read(in, cls);
                PRespBase r = f.apply(c, q);
                if (r != null) {
                    r.b0app_id = q.b0app_id;
                    r.b1seq = q.b1seq;
                    c.send(YYMash.mash(r, resUri));
                }
            }
        });
    }

    synchronized void dispatch(Conn c, ByteBuffer p) throws Exception {
        int uri = p.getInt(4);
        Handler h = mHandlers.get(uri);
        if (h == null) {
            System.err.println("stand-in server: no handler for uri " + uri);
            return;
        }
        h.on(c, p);
    }

    synchronized void closed(Conn c) {
        List<Conn> cs = online.get(c.uid);
        if (cs != null) cs.remove(c);
    }

    /** Sends a packet to every linkd connection of uid; false when it has none. */
    synchronized boolean sendTo(int uid, ByteBuffer pkt) {
        List<Conn> cs = online.get(uid);
        if (cs == null || cs.isEmpty()) return false;
        for (Conn c : cs) c.send(pkt.duplicate());
        return true;
    }

    /**
     * Pushes a packet to uid, or keeps it as an offline message (text type 4: the bare body,
     * replayed by the client under m_uOUri) until uid fetches offline messages.
     */
    synchronized void push(int uid, int fromUid, ByteBuffer pkt) {
        if (!sendTo(uid, pkt)) {
            byte[] body = new byte[pkt.limit() - 10];
            pkt.duplicate().position(10).get(body);
            keepOffline(uid, fromUid, 4, pkt.getInt(4), body);
        }
    }

    synchronized OfflineMsgRec keepOffline(int uid, int fromUid, int textType, int uri, byte[] text) {
        OfflineMsgRec m = new OfflineMsgRec();
        m.uid = fromUid;
        m.m_uTextType = textType;
        m.m_uOUri = uri;
        m.text = text;
        m.m_uSendTime = (int) (System.currentTimeMillis() / 1000);
        List<OfflineMsgRec> l = offline.get(uid);
        if (l == null) offline.put(uid, l = new ArrayList<>());
        m.m_uSeqId = l.size() + 1;
        l.add(m);
        return m;
    }

    Account accountByName(String name) {
        for (Account a : accounts.values()) {
            if (name != null && (name.equals(a.name) || name.equals(String.valueOf(a.phone)))) return a;
        }
        return null;
    }

    /** Whether the Base64 text is an account's cookie or a sign-up one (avatar upload URL). */
    boolean knownCookie(String b64) {
        byte[] cookie = b64 == null ? null : Base64.getDecoder().decode(b64.replace(' ', '+'));
        for (byte[] c : signUpCookies) {
            if (Arrays.equals(c, cookie)) return true;
        }
        return accountByCookie(b64) != null;
    }

    /** The account whose cookie is the Base64 text (as the avatar upload URL carries it). */
    Account accountByCookie(String b64) {
        byte[] cookie = b64 == null ? null : Base64.getDecoder().decode(b64.replace(' ', '+'));
        for (Account a : accounts.values()) {
            if (Arrays.equals(a.cookie, cookie)) return a;
        }
        return null;
    }

    // ---- for the tests and the start ----

    /** The bytes uid uploaded for a photo md5 (whole, or its blocks merged), or null. */
    public synchronized byte[] uploaded(int uid, String md5) {
        return files.get((uid & 0xFFFFFFFFL) + "/" + md5);
    }

    /** The last PIN the stand-in made for a phone (the one a real server would send by SMS), or 0. */
    public synchronized int lastPin(long phone) {
        Integer pin = pins.get(phone);
        return pin == null ? 0 : pin;
    }

    /** The account whose name or phone is nameOrPhone, or null. */
    public synchronized Account account(String nameOrPhone) {
        return accountByName(nameOrPhone);
    }

    public synchronized List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    /** uid's photos in the cloud (those not deleted). */
    public synchronized List<PPhotoInfo> photos(int uid) {
        List<PPhotoInfo> l = new ArrayList<>();
        for (PPhotoInfo p : AppData.of(photos, uid).values()) {
            if (!PPhotoInfo.isCloudDeleted(p.fdmask)) l.add(p);
        }
        return l;
    }

    /** The albums uid made or is a member of. */
    public synchronized List<PAlbumInfo> albums(int uid) {
        List<PAlbumInfo> l = new ArrayList<>();
        for (PAlbumInfo a : albums.values()) {
            if (a.f2creater_uid == uid || a.f8members.contains(uid)) l.add(a);
        }
        return l;
    }

    /** The square posts of uid, newest first, as uid sees them. */
    public synchronized List<PPostInfo> posts(int uid) {
        return Social.infos(this, Social.postsOf(this, uid), uid);
    }

    /** The chat messages uid sent or was sent, oldest first. */
    public synchronized List<Message> messages(int uid) {
        List<Message> l = new ArrayList<>();
        for (Message m : chats) {
            if (m.from == uid || m.to == uid) l.add(m);
        }
        return l;
    }

    /** A text from one account to another, as from's client sends it: pushed to to, or kept offline. */
    public synchronized void chat(int from, int to, String text) {
        PCS_MultiRouteChatMsg m = new PCS_MultiRouteChatMsg();
        m.uid = to;
        m.m_uSeqId = chats.size() + 1;
        m.m_uClientGuid = from;
        m.prevSeq = 0;
        m.text = Chat.body(text);
        Chat.route(this, from, m);
    }

    /** A new message of the official account, pushed to every account online. */
    public synchronized void officialMessage(String text) {
        Chat.official(this, text);
    }

    /** The push token uid's app last registered, or null. */
    public synchronized String deviceToken(int uid) {
        return deviceTokens.get(uid);
    }

    /**
     * The version the version check answers with, and its package (the bytes served at the
     * download address it answers); code 0 means the app is up to date.
     */
    public synchronized void setLatestVersion(int code, String name, int minimum, byte[] apk) {
        latestVersionCode = code;
        latestVersionName = name;
        minimumVersionCode = minimum;
        latestPackage = apk;
    }

    /** Kicks uid off linkd: cookie expired (the client logs in again with its password), or not. */
    public synchronized void kick(int uid, boolean cookieExpired) {
        Linkd.kick(this, uid, cookieExpired);
    }
}
