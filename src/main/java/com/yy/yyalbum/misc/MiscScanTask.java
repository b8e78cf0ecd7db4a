/*
 * Scans the user's file records in small steps as a rerunnable VLTask. The first step loads every
 * file_info row with type 0 into a job list. Each later step checks up to five items against the
 * policy and collects photos whose stored misc flag disagrees. When the list empties, the
 * collected changes are written in one batch and the policy version is recorded as scanned. If the
 * login state reads 0, the task flushes what it has collected and stops without recording the
 * version, so the next login's version check starts a fresh scan.
 */
package com.yy.yyalbum.misc;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLTask;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MiscScanTask extends VLTask
{
    private PhotoModel mPhotoModel;
    private Policy mPolicy;
    
    /**
     * Null until the first doTask call loads it. After that, items are consumed from the front.
     */
    private List<ScanItem> mJobList;
    /**
     * Maps photo md5 to its new misc flag, holding only photos whose flag changes. A repeated md5
     * keeps the last value.
     */
    private HashMap<String, Boolean> mToMaskMiscs = new HashMap<String, Boolean>();
    /**
     * True before doTask first runs and again after reportFinish, false while steps are in
     * progress.
     */
    private boolean mIsFinished = true;
    
    public MiscScanTask(Policy policy)
    {
        super(3);
        mPolicy = policy;
        mPhotoModel = getModel(PhotoModel.class);
    }
    
    class ScanItem
    {
        String md5;
        String path;
        String mimeType;
    }
    
    private List<ScanItem> loadScanList()
    {
        List<ScanItem> items = new LinkedList<ScanItem>();
        // Returns an empty list when there is no user database or the query yields no cursor.
        SQLiteDatabase db = getModel(NetModel.class).getUserDatabase();
        if (db != null)
        {
            String sql = "select photo_md5, path, mime_type from file_info where type=0";
            Cursor cursor = db.rawQuery(sql, null);

            if (cursor != null)
            {
                // Column indices are looked up once, before the row loop.
                int idxMd5 = cursor.getColumnIndex("photo_md5");
                int idxPath = cursor.getColumnIndex("path");
                int idxMime = cursor.getColumnIndex("mime_type");
                while (cursor.moveToNext())
                {
                    ScanItem item = new ScanItem();
                    item.md5 = cursor.getString(idxMd5);
                    item.path = cursor.getString(idxPath);
                    item.mimeType = cursor.getString(idxMime);
                    items.add(item);
                }
                cursor.close();
            }
        }
        return items;
    }

    @Override
    protected void doTask(Object param)
    {
        mIsFinished = false;
        
        NetModel netStatus = getModel(NetModel.class);
        if (netStatus != null && netStatus.loginST() == 0)
        {
            reportFinish(false);
            return;
        }
        
        
        // Example with 10 items: one step removes 5 and reruns. The next step removes 5, the loop
        // ends, and the empty-list check below calls reportFinish. With 12 items, a third step
        // removes 2 and finishes inside the loop.
        if (mJobList != null)
        {   // check 5 items per step
            for (int count = 0; count < 5; count++)
            {
                if (mJobList.isEmpty())
                {
                    reportFinish(true);
                    return;
                }
                
                // get item to scan
                ScanItem si = mJobList.remove(0);
                if (si != null)
                {
                    checkAndUpdateMisc(si.md5, si.path, si.mimeType);
                }
            }
            
            // cycle end
            if (mJobList.isEmpty())
            {
                reportFinish(true);
            }
            else
            {
                notifyRerun(param);
            }
        }
        else
        {   // load the scan list
            // The loading step checks no items itself. It just reruns so the following steps start
            // consuming the list.
            mJobList = loadScanList();
            notifyRerun(param);
        }
    }
    
    private void checkAndUpdateMisc(String md5, String path, String mimeType)
    {
        // Items with no stored photo record are skipped.
        PhotoInfo pi = mPhotoModel.getPhotoDB(md5);
        if (pi != null)
        {
            // Exif is passed as null, so the policy decides from path, dimensions, size and mime
            // type. The boolean result is mapped to 1 or 0 to compare with mIsMisc.
            int isMisc = mPolicy.isMiscPhoto(path, pi.mWidth, pi.mHeight, pi.mSize, mimeType, null) ? 1 : 0;
            if (pi.mIsMisc != isMisc)
            {
                mToMaskMiscs.put(pi.mPhotoMd5, isMisc != 0);
            }
        }
    }
    
    private void reportFinish(boolean allFinish)
    {
        // Pending changes are applied in one batch, then cleared so a later reportFinish does not
        // apply them twice.
        if (!mToMaskMiscs.isEmpty())
        {
            mPhotoModel.batchMarkMisc(mToMaskMiscs);
            mToMaskMiscs.clear();
        }
        
        // The scanned version is saved only after the whole list is processed. An early stop
        // leaves the old version stored.
        if (allFinish)
        {
            VLDebug.logD("startMiscScan - finish ver: " + mPolicy.version);
            getModel(MiscModel.class).setLastScanVersion(mPolicy.version);
        }
        
        mIsFinished = true;
        notifyFinish(true, null, null);
    }
    
    public boolean isFinished()
    {
        return mIsFinished;
    }
    
}
