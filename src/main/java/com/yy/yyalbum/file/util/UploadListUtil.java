/*
 * Keeps the per-user upload queue in the upload_list table of the user database that NetModel
 * supplies. addTaskToDb queues a file by its MD5, the update methods write its status or uploaded
 * byte count as the upload proceeds, removeTaskFromDb drops it, and queryAllTaskFromDb rebuilds
 * the pending items, joined with file_info for path and MIME type. Every row read or written is
 * scoped to the current SDK user's uid. Each method logs and does nothing when no database is
 * open.
 */
package com.yy.yyalbum.file.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.file.PhotoType;
import com.yy.yyalbum.file.TaskStatus;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.vl.VLDebug;

import java.util.HashSet;
import java.util.Set;

public class UploadListUtil {

    /**
     * Fetched from the application on the first call of any method and then reused by all the
     * others.
     */
    private static NetModel mNetModel = null;
    private UploadListUtil() {
	
    }

    public static Set<UploadModel.UploadItem> queryAllTaskFromDb(){
	if(mNetModel == null) mNetModel = YYAlbumApplication.instance().getModel(NetModel.class);

	SQLiteDatabase db = mNetModel.getUserDatabase();
	if(db == null){
	    VLDebug.logW("queryAllTaskFromDb, but db is null");
	    // Returns null here, not an empty set, so callers must check for null.
	    return null;
	}

	int uid = mNetModel.sdkUserData().uid;
	// The left outer join keeps tasks with no file_info row; their path and mime_type come back
	// null. Cancelled tasks are filtered out.
	String sql ="select upload_list.[photo_md5],file_info.[path],upload_list.[image_cat],upload_list.[op_type],file_info.[mime_type] "
		+ "from upload_list left outer join file_info on upload_list.[photo_md5] = file_info.[photo_md5] "
		+ "where upload_list.[uid] = ? and upload_list.[upload_status] <> ?;";

	Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(uid), String.valueOf(TaskStatus.TASK_CANCELLED.getValue())});

	// An empty result also gives null, so "no database" and "no tasks" look the same to callers.
	if(cursor != null && cursor.moveToNext()){
	    int idxFileMd5 = cursor.getColumnIndex("photo_md5");
	    int idxPath = cursor.getColumnIndex("path");
	    int idxCat = cursor.getColumnIndex("image_cat");
	    int idxOpType = cursor.getColumnIndex("op_type");
	    int idxMimeType = cursor.getColumnIndex("mime_type");

	    // Rows are gathered in a HashSet, so the item type's equality decides which rows count as
	    // duplicates.
	    Set<UploadModel.UploadItem> allTask = new HashSet<UploadModel.UploadItem>();
	    do{
		String scat = cursor.getString(idxCat);
		String mimeType = cursor.getString(idxMimeType);
		UploadModel.UploadItem item = new UploadModel.UploadItem();
		item.fileMd5 = cursor.getString(idxFileMd5);
		item.filePath = cursor.getString(idxPath);
		item.imageType = PhotoType.mimeType2PhotoType(mimeType);
		item.opType = cursor.getInt(idxOpType);
		// Reverses the cat.toString() that addTaskToDb stores.
		item.imageCat = ImageCat.fromString(scat);
		allTask.add(item);
	    }while(cursor.moveToNext());
	    cursor.close();
	    return allTask;
	}
	else{
	    if(cursor != null) cursor.close();
	    return null;
	}
    }

    public static void addTaskToDb(String fileMd5, ImageCat cat, int opType){
	if(mNetModel == null) mNetModel = YYAlbumApplication.instance().getModel(NetModel.class);

	SQLiteDatabase db = mNetModel.getUserDatabase();
	if(db == null){
	    VLDebug.logW("addTaskToDb, but db is null");
	    return;
	}

	// Insert or replace resets an existing row that clashes on the table's key, so re-adding a
	// file restarts it as TASK_WAIT with uploaded_size and upload_flag at 0. groupid is always
	// written as 0.
	String sql = "insert or replace into upload_list (uid, groupid, photo_md5, image_cat, op_type, upload_status, uploaded_size, upload_flag) values(?,?,?,?,?,?,?,?);";
	SQLiteStatement sms = db.compileStatement(sql);
	sms.bindLong(1, mNetModel.sdkUserData().uid);
	sms.bindLong(2, 0);
	sms.bindString(3, fileMd5);
	sms.bindString(4, cat.toString());
	sms.bindLong(5, opType);
	sms.bindLong(6, TaskStatus.TASK_WAIT.getValue());
	sms.bindLong(7, 0);
	sms.bindLong(8, 0);
	sms.execute();
	sms.clearBindings();
    }

    public static void updateTaskStateFromDb(String fileMd5, TaskStatus curState) {
	if(mNetModel == null) mNetModel = YYAlbumApplication.instance().getModel(NetModel.class);

	SQLiteDatabase db = mNetModel.getUserDatabase();
	if(db == null){
	    VLDebug.logW("updateTaskStateFromDb, but db is null");
	    return;
	}

	// Matches only uid and photo_md5, so a status change applies whatever the groupid.
	String sql = "UPDATE upload_list " +
		"set upload_status =? " +
		"where uid =? and photo_md5=?;";

	SQLiteStatement sms = db.compileStatement(sql);
	sms.bindLong(1, curState.getValue());
	sms.bindLong(2, mNetModel.sdkUserData().uid);
	sms.bindString(3, fileMd5);
	sms.execute();
	sms.clearBindings();
    }

    public static void updateTaskProgressFromDb(String fileMd5, int uploadedSize){
	if(mNetModel == null) mNetModel = YYAlbumApplication.instance().getModel(NetModel.class);

	SQLiteDatabase db = mNetModel.getUserDatabase();
	if(db == null){
	    VLDebug.logW("updateTaskProgressFromDb, but db is null");
	    return;
	}

	// Stores the byte count reported by the caller as is; nothing here checks it against the file
	// size.
	String sql = "UPDATE upload_list " +
		"set uploaded_size =? " +
		"where uid =? and photo_md5=?;";

	SQLiteStatement sms = db.compileStatement(sql);
	sms.bindLong(1, uploadedSize);
	sms.bindLong(2, mNetModel.sdkUserData().uid);
	sms.bindString(3, fileMd5);
	sms.execute();
	sms.clearBindings();
    }

    public static void removeTaskFromDb(String fileMd5){
	if(mNetModel == null) mNetModel = YYAlbumApplication.instance().getModel(NetModel.class);

	SQLiteDatabase db = mNetModel.getUserDatabase();
	if(db == null){
	    VLDebug.logW("removeTaskFromDb, but db is null");
	    return;
	}

	// Also requires groupid 0, the only value addTaskToDb writes, so rows with any other groupid
	// are left in place.
	String sql = "DELETE FROM upload_list where uid =? and groupid=? and photo_md5 =?;";
	SQLiteStatement sms = db.compileStatement(sql);
	sms.bindLong(1, mNetModel.sdkUserData().uid);
	sms.bindLong(2, 0);
	sms.bindString(3, fileMd5);
	sms.execute();
	sms.clearBindings();
    }
}
