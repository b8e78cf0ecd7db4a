/*
 * Keeps a user's profile (country code, uid, icon, name, sex, birthdate, link, mail, phone, intro)
 * in memory and persists the whole object to an app-private file. The constructor loads at once:
 * it reads the file, decrypts it with SDKCipher, deserializes a copy and copies its fields into
 * this instance, and save runs the same path in reverse. A decrypt failure deletes the file, while
 * read and class errors are only logged, so the instance keeps its default field values. clear
 * resets most fields and saves straight away.
 */
package com.yy.sdk.udata;

import android.content.Context;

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

public class AppUserData  implements Serializable {
    private static final String  FILE_NAME = "appuser.dat";
    private static final int     CONFIG_VERSION = 2;

    /**
     * Must stay unchanged for files written earlier to deserialize; a mismatch throws
     * InvalidClassException, which is an IOException and so is only logged in load.
     */
    private static final long    serialVersionUID = 2;

    public static final int      MALE = 0;
    public static final int      FEMALE = 1;

    /**
     * Stays 0 for an instance that was never loaded; clear sets it to CONFIG_VERSION.
     */
    public int                   configVersion = 0;

    public String                countryISOCode;
    public int                   uid;
    public String                headIcon;
    public String                name;
    public int                   sex;
    public long                  birthdate = 0;
    public String                link;
    public String                mailAddr;
    public String                phone;
    public String                briefIntro;

    /**
     * Transient so the Context is not written into the file; after copy this instance keeps the
     * Context passed to the constructor.
     */
    private transient Context    mContext;

    public AppUserData(Context context) {
        mContext = context;
        load();
    }

    /**
     * Copies every persisted field but not mContext, which the deserialized copy does not have.
     */
    private void copy(AppUserData data) {
        this.configVersion = data.configVersion;

        this.countryISOCode = data.countryISOCode;
        this.uid = data.uid;
        this.headIcon = data.headIcon;
        this.name = data.name;
        this.sex = data.sex;
        this.birthdate = data.birthdate;
        this.link = data.link;
        this.mailAddr = data.mailAddr;
        this.phone = data.phone;
        this.briefIntro = data.briefIntro;
    }

    /**
     * countryISOCode is left as it is; the cleared state is saved at once, overwriting the file.
     */
    public void clear() {
        this.configVersion = CONFIG_VERSION;

        this.uid = 0;
        this.headIcon = null;
        this.name = null;
        this.sex = 0;
        this.birthdate = 0;
        this.link = null;
        this.mailAddr = null;
        this.phone = null;
        this.briefIntro = null;

        save();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[appUser countryISOCode:").append(countryISOCode);
        // Masks to an unsigned long so a uid with the top bit set prints as a positive number: uid
        // -1 prints 4294967295.
        sb.append(",uid:").append(0xFFFFFFFFl & uid);
        sb.append(",headIcon:").append(headIcon);
        sb.append(",name:").append(name);
        sb.append(",sex").append(sex);
        sb.append(",birthdate:").append(birthdate);
        sb.append(",link:").append(link);
        sb.append(",mailAddr:").append(mailAddr);
        sb.append(",phone:").append(phone);
        sb.append(",briefIntro:").append(briefIntro);
        sb.append("]");

        return sb.toString();
    }

    private void load() {
        try {
            FileInputStream ins = mContext.openFileInput(FILE_NAME);
            // The file's size sets the read buffer; openFileInput above opens the same file inside
            // getFilesDir.
            File aFile = new File(mContext.getFilesDir(), FILE_NAME);
            byte[] data = new byte[(int)aFile.length()];
            ins.read(data);
            ins.close();
            // Null means neither key in SDKCipher could decrypt, so the unreadable file is deleted
            // and later loads find nothing.
            byte[] decData = SDKCipher.decrypt(mContext, data);
            if (decData == null) {
                VLDebug.logE("## AppUserData data decrypt failed, remove.");
                mContext.deleteFile(FILE_NAME);
            } else {
                ByteArrayInputStream bis = new ByteArrayInputStream(decData);
                ObjectInputStream istr = new ObjectInputStream(bis);
                AppUserData ret = (AppUserData) istr.readObject();
                if (ret != null) {
                    doUpgrade(ret.configVersion, CONFIG_VERSION);
                }

                copy(ret);
                istr.close();
                bis.close();
            }
        }
        catch (IOException e1) {
            // A missing file arrives here as FileNotFoundException, leaving the defaults in place.
            VLDebug.logD("AppUserData not found when loading");
        }
        catch (ClassNotFoundException e2) {
            VLDebug.logD("AppUserData class error when loading");
        }
    }

    public void save() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream ostr = new ObjectOutputStream(bos);
            // Serializes the whole instance; the transient mContext is skipped.
            ostr.writeObject(this);
            byte[] data = bos.toByteArray();
            ostr.close();
            bos.close();

            byte[] encData = SDKCipher.encrypt(mContext, data);
            if (encData == null) {
                VLDebug.logE("## app user data encrypt failed.");
            } else {
                // MODE_PRIVATE replaces any existing file with the new encrypted bytes.
                FileOutputStream outs = mContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
                outs.write(encData);
                outs.close();
            }
        }
        catch (IOException e) {
            VLDebug.logD("AppUserData not found when saving");
        }
    }

    /**
     * Only sets configVersion to toVer when the two differ; no field is migrated.
     */
    private void doUpgrade(int fromVer, int toVer) {
        if (fromVer == toVer) {
            return;
        }

        this.configVersion = toVer;
    }
}
