/*
 * Records which blocks of a file have already reached the server, keyed by the file's MD5, in an
 * uploaded_blocks table of the user database. onCreate must run on a database before the other
 * methods can find the table. The add, query and remove methods then record a finished block, list
 * the finished block ids so an upload can skip them, and clear them. Unlike the upload list, rows
 * carry no uid.
 */
package com.yy.yyalbum.file.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.vl.VLDebug;

import java.util.HashSet;
import java.util.Set;

public class UploadedBlockUtil {
    /**
     * The composite primary key lets one file hold many blocks and stores each block id only once
     * per file.
     */
    private static final String UPLOADED_BLOCKS_TABLE_CREATE = "create table if not exists uploaded_blocks(" +
	    "photo_md5 TEXT not null," +
	    "block_id TEXT not null," +
	    "primary key (photo_md5,block_id) " +
	    ");";
    private static NetModel mNetModel = null;

    private UploadedBlockUtil() {

    }

    public static void onCreate(SQLiteDatabase database){
	database.execSQL(UPLOADED_BLOCKS_TABLE_CREATE);
    }

    /**
     * Never returns null: a missing database or a file with no rows both give an empty set, so
     * callers can check membership directly.
     */
    public static Set<String> queryUploadedBlocksFromDb(String fileMd5){
	Set<String> uploadedBlockIdSet = new HashSet<String>();
	if(mNetModel == null) mNetModel = YYAlbumApplication.instance().getModel(NetModel.class);

	SQLiteDatabase db = mNetModel.getUserDatabase();
	if(db == null){
	    VLDebug.logW("queryUploadedBlocksFromDb, but db is null");
	    return uploadedBlockIdSet;
	}

	String sql ="select block_id from uploaded_blocks where photo_md5= ?;";

	Cursor cursor = db.rawQuery(sql, new String[]{fileMd5});

	if(cursor != null && cursor.moveToNext()){
	    int idxBlock = cursor.getColumnIndex("block_id");

	    do{
		uploadedBlockIdSet.add(cursor.getString(idxBlock));
	    }while(cursor.moveToNext());
	    cursor.close();
	}
	else{
	    if(cursor != null) cursor.close();
	}

	return uploadedBlockIdSet;
    }

    /**
     * Clears every block of the file at once, for example so that a new upload of the same MD5
     * starts from nothing.
     */
    public static void removeUploadedBlocksFromDb(String fileMd5){
	if(mNetModel == null) mNetModel = YYAlbumApplication.instance().getModel(NetModel.class);

	SQLiteDatabase db = mNetModel.getUserDatabase();
	if(db == null){
	    VLDebug.logW("removeUploadedBlocksFromDb, but db is null");
	    return;
	}

	String sql = "delete from uploaded_blocks where photo_md5=?;";
	SQLiteStatement sms = db.compileStatement(sql);
	sms.bindString(1, fileMd5);
	sms.execute();
	sms.clearBindings();
    }

    public static void addUploadedBlocksIntoDb(String fileMd5, String blockId) {
	if(mNetModel == null) mNetModel = YYAlbumApplication.instance().getModel(NetModel.class);

	SQLiteDatabase db = mNetModel.getUserDatabase();
	if(db == null)
	{
	    VLDebug.logW("addUploadedBlocksIntoDb, but db is null");
	    return;
	}

	// Because of the primary key, recording a block that is already stored replaces its row and
	// leaves a single row.
	String sql = "insert or replace into uploaded_blocks (photo_md5,block_id) values (?,?);";
	SQLiteStatement sms = db.compileStatement(sql);
	sms.bindString(1, fileMd5);
	sms.bindString(2, blockId);
	sms.execute();
	sms.clearBindings();
    }
}
