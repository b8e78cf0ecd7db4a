// Stand-in for the app's servers: the LBS part (PIN request and check, register, login, version
// check with the update package's address and MD5), answering from the stand-in's accounts.
// Result codes are the ones LoginResCode names.
package stubserver;

import com.yy.sdk.lbs.proto.CImLinkdInfo;
import com.yy.sdk.lbs.proto.PAppUserRegister;
import com.yy.sdk.lbs.proto.PAppUserRegisterRes;
import com.yy.sdk.lbs.proto.PCS_LoginLbs;
import com.yy.sdk.lbs.proto.PCS_LoginLbsRes;
import com.yy.sdk.lbs.proto.PCheckPINCode;
import com.yy.sdk.lbs.proto.PCheckPINCodeRes;
import com.yy.sdk.lbs.proto.PLoginInfo;
import com.yy.sdk.lbs.req.LbsAuthType;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.LoginResCode;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

final class Lbs {
    private static final Random RND = new SecureRandom();
    private static final int APP_ID = 1;
    private static final int CLIENT_IP = 0x0100007f;

    private Lbs() {
    }

    static void install(final StubServer s) {
        // PIN request: telNo, verStr, macAddr, lang, reqId, appId, appSecret, uFlag, inviteCode.
        s.on(256001, (c, in) -> {
            long tel = in.getLong();
            Wire.bytes(in);
            Wire.bytes(in);
            in.getShort();
            in.getInt();
            Wire.str(in);
            Wire.str(in);
            short flag = in.getShort();
            int pin = 1000 + RND.nextInt(9000);
            s.pins.put(tel, pin);
            // The PIN goes back in the reply only when the app says the number is this phone's
            // own (no SMS); otherwise it would go by SMS, and the app waits for the user.
            ByteBuffer b = Wire.body();
            b.putInt(200).putLong(tel).putInt((flag & 0x8000) != 0 ? pin : 0).putShort((short) 0);
            c.send(Wire.pkt(b, 256257));
        });
        s.on(257537, (c, in) -> {
            PCheckPINCode q = new PCheckPINCode();
            q.unmarshall(in);
            PCheckPINCodeRes r = new PCheckPINCodeRes();
            r.deviceId = q.deviceId;
            r.seqId = q.seqId;
            r.telNo = String.valueOf(q.telNo);
            r.resCode = pinCheck(s, q.telNo, String.valueOf(q.pinCode));
            if (r.resCode == 200) {
                StubServer.Account a = s.accountByName(r.telNo);
                r.loginInfo = new PLoginInfo();
                if (a != null) {
                    r.resCode = 409;
                    loginInfo(s, r.loginInfo, a);
                } else {
                    r.loginInfo.cookie = cookie();
                    s.signUpCookies.add(r.loginInfo.cookie);
                    r.loginInfo.appId = APP_ID;
                    r.loginInfo.clientIp = CLIENT_IP;
                    r.loginInfo.linkds.add(linkd(s));
                }
            }
            c.send(IProtoHelper.protoToByteBuffer(257793, r));
        });
        s.on(770817, (c, in) -> {
            PAppUserRegister q = new PAppUserRegister();
            q.unmarshall(in);
            PAppUserRegisterRes r = new PAppUserRegisterRes();
            r.deviceId = q.deviceId;
            r.seqId = q.seqId;
            r.telNo = q.telNo;
            r.resCode = (q.flag & 2) != 0 ? pinCheck(s, q.telNo, q.pinCode) : 200;
            StubServer.Account a = s.accountByName(String.valueOf(q.telNo));
            if (r.resCode == 200 && a != null && (q.flag & 1) == 0) {
                r.resCode = 409;
            } else if (r.resCode == 200) {
                if (a == null) {
                    a = newAccount(s);
                    a.phone = q.telNo;
                    a.name = String.valueOf(q.telNo);
                    a.info.f8phone = a.name;
                }
                a.passwordMd5 = q.userInfos.get("user_password");
                a.info.f2name = q.userInfos.get("nick_name");
                a.info.f1head_icon_url = q.userInfos.get("data1");
            }
            if (a != null && (r.resCode == 200 || r.resCode == 409)) {
                r.uid = a.uid;
                r.cookie = a.cookie;
                r.timestamp = now();
                r.appId = APP_ID;
                r.clientIp = CLIENT_IP;
                r.linkds.add(linkd(s));
            }
            c.send(IProtoHelper.protoToByteBuffer(771329, r));
        });
        s.on(512257, (c, in) -> login(s, c, in));
        // Version check: lang, osType, channel, language, appid, uid, versionCode, versionName.
        s.on(259841, (c, in) -> {
            Wire.str(in);
            in.getInt();
            Wire.str(in);
            in.getShort();
            in.getInt();
            in.getInt();
            int code = in.getInt();
            boolean newer = s.latestVersionCode > code;
            ByteBuffer b = Wire.body();
            b.putInt(s.latestVersionCode).putInt(s.minimumVersionCode);
            IProtoHelper.marshall(b, newer ? "http://api.albumhost.example/update/yyalbum.apk" : "");
            IProtoHelper.marshall(b, "en-US");
            IProtoHelper.marshall(b, newer ? "{\"VersionName\":\"" + s.latestVersionName + "\",\"md5\":\""
                    + md5(s.latestPackage) + "\",\"Explain\":\"" + s.latestVersionName + "\"}" : "");
            b.putInt(0);
            c.send(Wire.pkt(b, 260097));
        });
    }

    private static void login(StubServer s, Conn c, ByteBuffer in) throws Exception {
        PCS_LoginLbs q = new PCS_LoginLbs();
        q.unmarshall(in);
        PCS_LoginLbsRes r = new PCS_LoginLbsRes();
        r.status = PCS_LoginLbsRes.STATUS_LOGIN;
        String token = q.token == null ? "" : new String(q.token);
        StubServer.Account a = null;
        LoginResCode res = LoginResCode.SUCCESS;
        if (q.authType == LbsAuthType.COOKIE) {
            a = s.accounts.get(q.uid);
            if (a == null || !Arrays.equals(a.cookie, q.token)) res = LoginResCode.INVALID_COOKIE;
        } else if (q.authType == LbsAuthType.PASSWD) {
            a = s.accountByName(q.userId);
            if (a == null) res = LoginResCode.USER_NON_EXIST;
            else if (!token.equalsIgnoreCase(a.passwordMd5)) res = LoginResCode.WRONG_PASSWORD;
        } else if (q.authType == LbsAuthType.PIN_CODE || q.authType == LbsAuthType.PINCODE_RESET) {
            a = s.accountByName(q.userId);
            res = LoginResCode.fromInt(pinCheck(s, Long.parseLong(q.userId), token));
            if (res == LoginResCode.SUCCESS && a == null) res = LoginResCode.USER_NON_EXIST;
            if (res == LoginResCode.SUCCESS) r.last_passwd = a.passwordMd5;
        } else if (q.authType == LbsAuthType.OAUTH) {
            for (StubServer.Account x : s.accounts.values()) {
                if (q.userId != null && q.userId.equals(x.openId)) a = x;
            }
            if (a == null) {
                a = newAccount(s);
                a.openId = q.userId;
                a.name = q.userId;
                r.status = PCS_LoginLbsRes.STATUS_REGISTER;
            }
            r.last_passwd = token;
        } else {
            res = LoginResCode.USER_AUTH_FAIL;
        }
        r.resCode = res;
        if (res == LoginResCode.SUCCESS) {
            r.userId = a.name;
            r.uid = a.uid;
            r.cookie = a.cookie;
            r.timestamp = now();
            r.appId = APP_ID;
            r.clientIp = CLIENT_IP;
            r.linkds.add(linkd(s));
        }
        c.send(IProtoHelper.protoToByteBuffer(512513, r));
    }

    /** The hex MD5 of the update package (served over HTTP at the address answered), or "". */
    private static String md5(byte[] apk) throws Exception {
        if (apk == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(apk)) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /** 200 when pin is the last PIN made for tel, 521 when it is another, 524 when none was made. */
    private static int pinCheck(StubServer s, long tel, String pin) {
        Integer want = s.pins.get(tel);
        if (want == null) return 524;
        return String.valueOf(want).equals(pin) ? 200 : 521;
    }

    static StubServer.Account newAccount(StubServer s) {
        StubServer.Account a = new StubServer.Account();
        a.uid = s.nextUid++;
        a.cookie = cookie();
        a.info.f0uid = a.uid;
        s.accounts.put(a.uid, a);
        return a;
    }

    static byte[] cookie() {
        byte[] b = new byte[16];
        RND.nextBytes(b);
        return b;
    }

    private static void loginInfo(StubServer s, PLoginInfo li, StubServer.Account a) {
        li.uid = a.uid;
        li.cookie = a.cookie;
        li.timestamp = now();
        li.appId = APP_ID;
        li.clientIp = CLIENT_IP;
        li.linkds.add(linkd(s));
        li.password = a.passwordMd5;
    }

    private static CImLinkdInfo linkd(StubServer s) {
        CImLinkdInfo l = new CImLinkdInfo();
        l.m_strIp = "127.0.0.1".getBytes();
        l.m_vecPort.add((short) s.linkdPort);
        return l;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
