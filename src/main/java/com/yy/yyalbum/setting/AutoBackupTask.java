/*
 * Periodic background task that queues local photos with no cloud backup for automatic upload.
 * Each run queries the user database for matching photos, drops entries whose file is missing or
 * empty, and passes the rest to UploadModel. It then reports through notifyFinish and sets a 30 s
 * delay before the next run.
 */
package com.yy.yyalbum.setting;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.file.PhotoType;
import com.yy.yyalbum.file.upload.FileOpType;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLTask;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class AutoBackupTask extends VLTask {
    private NetModel mNetModel;
    private UploadModel mUploadModel;
    /**
     * Reused across runs and cleared at the start of each one, so it holds only the current scan's
     * items.
     */
    private Set<UploadModel.UploadItem> mFileUploadItemSet;
    
    /** 30s检查一次 */
    public AutoBackupTask() {
        super(3, 2, 10000);
    }

	protected void doTask(Object param) {
        // The delay is set after every run, whether the scan succeeded or not.
        startUploadFilesOnlyInLocal();
        setDelay(30000);
    };

    protected void onCreate() {
        mNetModel = getModel(NetModel.class);
        mUploadModel = getModel(UploadModel.class);
        
        //获取自动备份模块数据
        mFileUploadItemSet = new HashSet<UploadModel.UploadItem>(); 
    };
    
    /**
     * 把只有本地路径, 但是没有云端备份的图片(is_misc字段等于0)加入上传任务
     */
    private void startUploadFilesOnlyInLocal() {
    	//清空本次需要备份的列表
    	mFileUploadItemSet.clear();
    	
        SQLiteDatabase db = mNetModel.getUserDatabase();
        // No user database, for example no signed-in user, ends the run as failed.
        if(db == null) {
        	notifyFinish(false, null, null);
            return;
        }

        // Selects photos marked present locally whose incloud value is neither 2 nor 3, with
        // is_misc 0, and skips any md5 already in upload_list, so a photo is never queued twice.
        String sql = "select photo_info.[photo_md5],file_info.[path],file_info.[mime_type] from photo_info"
                     + " join file_info on photo_info.[photo_md5] = file_info.[photo_md5]"
                     + " where photo_info.[inlocal]=1 and photo_info.[incloud]<>2 and photo_info.[incloud]<>3 "
                     + " and photo_info.[is_misc]=0 and photo_info.[photo_md5] not in (select upload_list.[photo_md5] from upload_list);";

        Cursor cursor = db.rawQuery(sql, null);
        if(null == cursor) {
            notifyFinish(false, null, null);
        } else {
            int idxMd5 = cursor.getColumnIndex("photo_md5");
            int idxPath = cursor.getColumnIndex("path");
            int idxMimeType = cursor.getColumnIndex("mime_type");
            while(cursor.moveToNext()) {
                UploadModel.UploadItem item = new UploadModel.UploadItem();
                item.fileMd5 = cursor.getString(idxMd5);
                item.filePath = cursor.getString(idxPath);

                // 文件不存在则过滤掉
                if (TextUtils.isEmpty(item.filePath)) {
                    continue;
                }

                File tmpFile = new File(item.filePath);
                // A zero-length file counts the same as a missing one.
                if (!tmpFile.exists() || tmpFile.length() == 0) {
                    continue;
                }

                item.imageCat = ImageCat.NORMAL;
                item.imageType = PhotoType.mimeType2PhotoType(cursor.getString(idxMimeType));
                item.opType = FileOpType.OP_TYPE_BACKUP_AUTO;
                // Duplicate detection depends on UploadItem's own equality, for example when one
                // md5 appears with several file_info rows.
                if (!mFileUploadItemSet.contains(item)) {
                    mFileUploadItemSet.add(item);
                }
            }
            cursor.close();
            
            VLDebug.logI("start auto back up, Upload size = " + mFileUploadItemSet.size());
            if (!mFileUploadItemSet.isEmpty()) {
                mUploadModel.addUploadTask(mFileUploadItemSet);
            }

            // Reported as success even when nothing was queued.
            notifyFinish(true, null, null);
        }
    }
}
