/*
 * Decides whether a photo counts as "misc" by asking a Policy, and keeps stored photo flags in
 * step with that policy's version. The Policy is built lazily, once. It is loaded from a saved
 * internal file and from a bundled asset, and whichever has the higher version wins. On login, any
 * existing scan task is woken. After a one-second delay, the policy version is compared with the
 * last scanned version in SharedPreferences, and a MiscScanTask is started when the policy is
 * newer. On logout, any scan task is asked to terminate, and the logout handler is signalled once
 * it has stopped.
 */
package com.yy.yyalbum.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.yy.yyalbum.YYAlbumBaseModel;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.photo.PhotoExif;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLMessageManager;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MiscModel extends YYAlbumBaseModel
{
    /**
     * These preferences back the last-scanned version and the update result and time. A missing
     * last version reads as -1.
     */
    private final static String PREFNAME_MISC = "misc_model_pref";
    private final static String PREF_KEY_LAST_VERSION = "lastVersion";
    private final static String PREF_KEY_UPDATE_RESULT = "updateResult";
    private final static String PREF_KEY_UPDATE_TIME = "updateTime";

    
    /**
     * Assigned only inside initPolicy while still null, so once built it is kept for the life of
     * the model.
     */
    private Policy mPolicy;
    /**
     * Replaced only by startMiscScan, and only when no task exists or the previous one reports
     * finished.
     */
    private MiscScanTask mScanTask;
    
    
    @Override
    protected void onCreate()
    {
        super.onCreate();
        // Without this registration, onMessage would not receive the login and logout messages
        // handled below.
        registerMessageIds(YYAlbumConstants.MSG_LOGIN_ST_LOGINED, YYAlbumConstants.MSG_LOGIN_ST_LGOUTED);
    }
    
    @Override
    public void onMessage(int msgId, Object msgParam)
    {
        super.onMessage(msgId, msgParam);

        switch (msgId)
        {
            case YYAlbumConstants.MSG_LOGIN_ST_LOGINED:
            {   // wake up the task if needed
                if (mScanTask != null)
                {
                    mScanTask.wakeup();
                }
                
                // do startup tasks
                VLTaskScheduler.instance.schedule(1000/* delay for 1s */, 2, new VLBlock() {
                    @Override
                    protected void process(boolean canceled)
                    {
                        checkScanVersion();
                    }
                });
                break;
            }
            case YYAlbumConstants.MSG_LOGIN_ST_LGOUTED:
                {
                    if (mScanTask != null)
                    {
                        VLDebug.logD("start logout");
                        
                        // For logout, msgParam is cast to VLAsynHandlers. Registering a handler
                        // makes the logout wait until hMi.handlerSuccess is called. When no scan
                        // task exists, nothing is registered and nothing waits.
                        VLMessageManager.VLAsynHandlers asynHs = (VLMessageManager.VLAsynHandlers) msgParam;
                        final VLResHandler hMi = asynHs.registerHandler(2);
                        
                        // handlerSuccess runs in exactly one place: inside the callback when
                        // requestTerminate returns true, or right away when it returns false.
                        // Either way, the registered logout handler is always released.
                        if (!mScanTask.requestTerminate(new VLResHandler(2) {
                            @Override
                            protected void handler(boolean terminated)
                            {
                                hMi.handlerSuccess();
                                VLDebug.logD("logout done");
                            }}))
                        {   // no "wait", return directly
                            hMi.handlerSuccess();
                            VLDebug.logD("logout done");
                        }
                    }
                    
                    break;
                }
        }
    }
    
    /**
     * A stored -1 means no version was ever recorded. On that first run the current policy version
     * is saved without scanning, so a scan happens only when a later policy raises the version.
     * Example: stored 3 and policy 5 starts a scan; stored 5 or 7 with policy 5 does nothing.
     */
    private void checkScanVersion()
    {
        Policy policy = getPolicy();
        int lastScanVersion = getLastScanVersion();
        if (lastScanVersion == -1)
        {
            setLastScanVersion(policy.version);
        }
        else if (policy.version > lastScanVersion)
        {
            startMiscScan();
        }
    }
    
    public int getLastScanVersion()
    {
        SharedPreferences sp = app().getSharedPreferences(PREFNAME_MISC, Context.MODE_PRIVATE);
        return sp.getInt(PREF_KEY_LAST_VERSION, -1);
    }
    
    void setLastScanVersion(int version)
    {
        SharedPreferences sp = app().getSharedPreferences(PREFNAME_MISC, Context.MODE_PRIVATE);
        // commit writes synchronously before returning. MiscScanTask relies on this to record the
        // finished version.
        sp.edit().putInt(PREF_KEY_LAST_VERSION, version).commit();
    }
    
    void setUpdateResult(int result, long time)
    {
        SharedPreferences sp = app().getSharedPreferences(PREFNAME_MISC, Context.MODE_PRIVATE);
        // The result and the time are written in a single commit, so they are stored together.
        sp.edit().putInt(PREF_KEY_UPDATE_RESULT, result).putLong(PREF_KEY_UPDATE_TIME, time).commit();
    }
    
    /**
     * Reads the stream to end-of-file in 1024-byte chunks and decodes it with the platform default
     * charset. It returns null on any IOException. It does not close inputStream; the callers do
     * that in their finally blocks.
     */
    private String readText(InputStream inputStream)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        try
        {
            while ((len = inputStream.read(buf)) != -1)
            {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
        }
        catch (IOException e)
        {
            VLDebug.logW("readTextFile failed " + e.toString());
            return null;
        }
        return outputStream.toString();
    }
    
    /**
     * Returns null when the file does not exist in the app's private files directory, for example
     * before any update has been saved, or when reading fails.
     */
    private String getTextFromInternalFile(String filename)
    {
        String ret = null;
        InputStream in = null;
        
        try
        {
            in = app().openFileInput(filename);
            ret = readText(in);
        }
        catch (FileNotFoundException e1)
        {
            VLDebug.logW("getTextFromInternalFile " + e1);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Returns null when the asset cannot be opened or read. Either failure is logged as a warning.
     */
    private String getTextFromAssets(String filename)
    {
        String ret = null;
        
        AssetManager assetManager = app().getAssets();
        InputStream in = null;
        
        try
        {
            in = assetManager.open(filename);
            if (in != null)
            {
                ret = readText(in);
            }
        }
        catch (IOException e1)
        {
            VLDebug.logW("getTextFromAssets failed " + e1.toString());
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
        }
        return ret;
    }
    
    private String getDefaultPolicyJsonString()
    {
        return getTextFromAssets("default_misc_policy.json");
    }
    
    /**
     * if has update, they will be saved in the file
     */
    private String getCurrentPolicyJsonString()
    {
        return getTextFromInternalFile("misc_policy.json");
    }
    
    /**
     * compare internal file's policy version, use which has bigger version
     */
    private void initPolicy()
    {
        synchronized (this)
        {
            if (mPolicy == null)
            {
                Policy currPolicy = Policy.buildPolicy(getCurrentPolicyJsonString());
                Policy defPolicy = Policy.buildPolicy(getDefaultPolicyJsonString());
                
                if (currPolicy != null && defPolicy != null)
                {   // use bigger version
                    mPolicy = currPolicy.version > defPolicy.version ? currPolicy : defPolicy;
                }
                else if (currPolicy != null)
                {
                    mPolicy = currPolicy;
                }
                else if (defPolicy != null)
                {
                    mPolicy = defPolicy;
                }

                // create one as a start policy
                if (mPolicy == null)
                {
                    // When neither source yields a policy, a freshly constructed Policy is used.
                    // As a result, getPolicy never returns null after this.
                    mPolicy = new Policy();
                }
            }
        }
    }
    
    private Policy getPolicy()
    {
        // This null check happens without the lock. initPolicy checks again under the lock before
        // building anything.
        if (mPolicy == null)
        {
            initPolicy();
        }
        
        return mPolicy;
    }
    
    public boolean isMiscPhoto(String srcPath, int width, int height, int fileSize, String mimeType, PhotoExif exif)
    {
        // An empty or null path returns false without loading the policy.
        if (!TextUtils.isEmpty(srcPath))
        {
            Policy policy = getPolicy();
            if (policy != null)
            {
                return policy.isMiscPhoto(srcPath, width, height, fileSize, mimeType, exif);
            }
        }
        return false;
    }
    
    void startMiscScan()
    {
        // Only one scan runs at a time. A finished task is discarded, and a new one is built from
        // the current policy.
        if (mScanTask == null || mScanTask.isFinished())
        {
            VLDebug.logD("startMiscScan - start");
            mScanTask = new MiscScanTask(getPolicy());
            mScanTask.requestRun(null, null);    // no timeout and handler
        }
        else
        {
            VLDebug.logW("startMiscScan - misc scan task is still running");
        }
    }
    
}
