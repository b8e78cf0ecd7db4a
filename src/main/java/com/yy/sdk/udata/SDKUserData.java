/*
 * Holds the login session (uid, name, cookie, login time, app id, client IP and a TEA-encrypted
 * password MD5) and persists it to an app-private file. The constructor loads at once, and load
 * and save move the whole object through serialization and SDKCipher. load, save, clear and
 * clearForLogout are synchronized on the instance, so they cannot run at the same time on one
 * object. clear wipes the fields and deletes the file, while clearForLogout keeps uid and name and
 * then saves.
 */
package com.yy.sdk.udata;

import android.content.Context;
import android.text.TextUtils;

import com.yy.sdk.lbs.proto.IPInfo;
import com.yy.yyalbum.vl.VLDebug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class SDKUserData  implements Serializable {
    private static final String FILE_NAME = "yyuser.dat";
    /**
     * Must stay the same for files written earlier to deserialize.
     */
    private static final long    serialVersionUID = 1000;

    private transient Context mContext;

    public String name;
    public int    uid;
    public byte[] cookie;
    public int    loginTS;
    /**
     * -1 marks that no app id is set; clear and clearForLogout restore it.
     */
    public int    appId = -1;
    public int    clientIp;
    /**
     * Held TEA-encrypted; passwordMd5 and setPasswordMd5 convert to and from the hex MD5.
     */
    public int[]  encryptedPasswordMd5;
    /**
     * Transient, so it is never written to the file and comes back null from a deserialized copy.
     */
    public transient List<IPInfo> linkAddrs;

    public SDKUserData(Context context) {
        mContext = context;
        load();
    }

    public boolean isCookieValid() {
        // An empty array counts as no cookie, the same as null.
        return this.cookie != null && this.cookie.length > 0;
    }

    public boolean hasValidLoginInfo() {
        // True with either a uid plus a cookie or a name plus a stored password; for example, uid
        // 0 with name "a" and a password set still returns true.
        return (this.uid != 0 && isCookieValid()) ||
               (!TextUtils.isEmpty(this.name) && this.encryptedPasswordMd5 != null && this.encryptedPasswordMd5.length > 0);
    }

    private void copy(SDKUserData data) {
        this.uid = data.uid;
        this.name = data.name;
        this.cookie = data.cookie;
        // Always null from a deserialized copy because the field is transient.
        this.linkAddrs = data.linkAddrs;
        this.loginTS = data.loginTS;
        this.appId = data.appId;
        this.clientIp = data.clientIp;
        this.encryptedPasswordMd5 = data.encryptedPasswordMd5;
    }

    private synchronized void load() {
        try {
            File aFile = new File(mContext.getFilesDir(), FILE_NAME);
            // Checking that the file exists first lets a fresh install skip the read without going
            // through the IOException path.
            if (aFile.exists()) {
                FileInputStream ins  = mContext.openFileInput(FILE_NAME);
                byte[] data = new byte[(int)aFile.length()];
                ins.read(data);
                ins.close();
                byte[] decData = SDKCipher.decrypt(mContext, data);
                if (decData == null) {
                    VLDebug.logE("## sdk user data decrypt failed, remove.");
                    mContext.deleteFile(FILE_NAME);
                } else {
                    ByteArrayInputStream bis = new ByteArrayInputStream(decData);
                    ObjectInputStream istr = new ObjectInputStream(bis);
                    SDKUserData ret = (SDKUserData) istr.readObject();
                    copy(ret);

                    istr.close();
                    bis.close();
                }
            }
        }
        catch (IOException e1) {
            VLDebug.logD("YYUserData not found when loading");
            e1.printStackTrace();
        }
        catch (ClassNotFoundException e2) {
            e2.printStackTrace();
            VLDebug.logD("YYUserData class error when loading");
        }
    }

    public synchronized void save()  {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream ostr = new ObjectOutputStream(bos);
            ostr.writeObject(this);
            byte[] data = bos.toByteArray();
            ostr.close();
            bos.close();

            // Unlike a decrypt failure in load, an encrypt failure leaves the old file untouched.
            byte[] encData = SDKCipher.encrypt(mContext, data);
            if (encData == null) {
                VLDebug.logE("## sdk user data encrypt failed.");
            } else {
                FileOutputStream outs  = mContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
                outs.write(encData);
                outs.close();
            }
        }
        catch ( IOException e) {
            VLDebug.logD("YYUserData not found when saving");
        }
    }

    public synchronized void clear() {
        this.uid = 0;
        // name becomes an empty string rather than null, and hasValidLoginInfo treats both as no
        // name.
        this.name = "";
        this.cookie = null;
        this.linkAddrs = null;
        this.loginTS = 0;
        this.appId = -1;
        this.clientIp = 0;
        this.encryptedPasswordMd5 = null;

        // Deletes the file without saving, so the next load finds nothing.
        mContext.getFileStreamPath(SDKUserData.FILE_NAME).delete();
    }

    /**
     * Keeps uid and name but drops the cookie and password before saving, so hasValidLoginInfo
     * returns false afterward.
     */
    public synchronized void clearForLogout() {
        this.cookie = null;
        this.linkAddrs = null;
        this.loginTS = 0;
        this.appId = -1;
        this.clientIp = 0;
        this.encryptedPasswordMd5 = null;

        save();
    }

    public String passwordMd5() {
        if (encryptedPasswordMd5 == null) {
            return null;
        } else {
            // Reverses setPasswordMd5: TEA-decrypts with TEA_KEYS, turns the ints back into bytes
            // and hex-encodes them.
            int[] plainBytes = PwdUtils.teaDecrypt(encryptedPasswordMd5, PwdUtils.TEA_KEYS);
            String md5 = PwdUtils.bytesToHexString(PwdUtils.intArrayToByteArray(plainBytes));
            return md5;
        }
    }

    public void setPasswordMd5(String md5) {
        if (md5 == null) {
            encryptedPasswordMd5 = null;
        } else {
            // Expects a hex string; its bytes are packed into ints before TEA encryption.
            byte[] resultBytes = PwdUtils.hexStringToBytes(md5);
            int[] plainText = PwdUtils.byteArrayToIntArray(resultBytes);
            encryptedPasswordMd5 = PwdUtils.teaEncrypt(plainText, PwdUtils.TEA_KEYS);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The cookie bytes are decoded with the platform default charset.
        sb.append("SDKUserData uid=" + uid + ", name=" + name + ", cookie=" + (cookie == null ? "null" : new String(cookie)) + ", linkAddrs size=" + (linkAddrs == null ? "null" : linkAddrs.size()) + ": ");
        if (linkAddrs != null) {
            for (IPInfo ii : linkAddrs) {
                sb.append(ii.toString() + ";");
            }
        }
        sb.append(", loginTS=" + loginTS + ", appId=" + appId + ", clientIp=" + clientIp + ", encryptedPasswordMd5=" + encryptedPasswordMd5);
        return sb.toString();
    }
}
