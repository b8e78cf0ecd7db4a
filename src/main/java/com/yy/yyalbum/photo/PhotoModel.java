/*
 * Keeps the signed-in user's photo_info and file_info tables in step with the phone's files and
 * the cloud, and answers the photo queries the album screens make. Three background tasks run in a
 * fixed order driven by login messages: going online starts a diff sync, and only its completion
 * handler starts the GPS query task and the local sync task, while a timer started at login runs
 * local sync on its own if going online takes too long. Local edits to privacy, misc, face rounds,
 * POI details and location groups are written to SQLite first; a server request follows only for
 * rows whose incloud flag marks them as cloud photos. The server's responses to those requests are
 * not applied directly; each one schedules a delayed diff sync instead. Most read queries share
 * the same filter of non-private photos that are in the cloud or are local non-misc files, and
 * group them into local days with the same day key.
 */
package com.yy.yyalbum.photo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.YYAlbumBaseModel;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.local.UploadHelper;
import com.yy.yyalbum.location.LocationGroups;
import com.yy.yyalbum.netreq.AsyncOpMgr;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photo.proto.PAddPhotoReq;
import com.yy.yyalbum.photo.proto.PAddPhotoResp;
import com.yy.yyalbum.photo.proto.PBatchUpdatePhotoMaskReq;
import com.yy.yyalbum.photo.proto.PBatchUpdatePhotoMaskResp;
import com.yy.yyalbum.photo.proto.PBatchUpdatePhotoPoiGroupReq;
import com.yy.yyalbum.photo.proto.PBatchUpdatePhotoPoiGroupResp;
import com.yy.yyalbum.photo.proto.PBatchUpdatePhotoPoiReq;
import com.yy.yyalbum.photo.proto.PBatchUpdatePhotoPoiResp;
import com.yy.yyalbum.photo.proto.PDeletePhotoReq;
import com.yy.yyalbum.photo.proto.PDeletePhotoResp;
import com.yy.yyalbum.photo.proto.PGetPhotoChangeBySeqReq;
import com.yy.yyalbum.photo.proto.PGetPhotoChangeBySeqResp;
import com.yy.yyalbum.photo.proto.PGetPhotoInfoListReq;
import com.yy.yyalbum.photo.proto.PGetPhotoInfoListResp;
import com.yy.yyalbum.photo.proto.PGetPhotoInfoReq;
import com.yy.yyalbum.photo.proto.PGetPhotoInfoResp;
import com.yy.yyalbum.photo.proto.PUpdatePhotoMaskReq;
import com.yy.yyalbum.photo.proto.PUpdatePhotoMaskResp;
import com.yy.yyalbum.photo.proto.PUpdatePhotoPoiGroupResp;
import com.yy.yyalbum.photo.proto.PUpdatePhotoPoiResp;
import com.yy.yyalbum.proto.ProtoUris;
import com.yy.yyalbum.proto.cmn.PPhotoInfo;
import com.yy.yyalbum.proto.cmn.PPoiInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;
import com.yy.yyalbum.ui.DateUtils;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLMessageManager;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.vl.VLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class PhotoModel extends YYAlbumBaseModel {
	/**
	 * Catch-all location group name: getLocationGroups puts photos with an empty group or this
	 * name into one group placed last, and replenishPoiGroup assigns it when the nearest located
	 * photo is more than a day away.
	 */
	public static final String POI_NAME_OTHER = "未知地点";
	/**
	 * Delay in milliseconds that reqDSync sets on the diff sync task before asking it to run.
	 */
	private static final int MAX_WAIT_MS = 5000;

	/**
	 * Md5 and gtime pair used only by getLocalPhotoMd5s to sort its rows by time in memory.
	 */
	public static class QuickSortInfo{
		String md5;
		long time;
	}
	
	// 本地/云端同步任务
	private NetModel mNetModel;
	private LocalSyncTask mLSyncTask;
	private GpsQueryTask mGpsQueryTask;
	private PhotoDSyncTask mDSyncTask;
	/**
	 * Becomes false when MSG_LOGIN_ST_ONLINED starts a diff sync, and true only in that run's
	 * completion handler, and then only if the user is still logged in.
	 */
	private boolean mDSyncDone;
	/**
	 * Starts true; each login sets it false and mLResListener sets it true again when a local sync
	 * pass reports back. ConnectTimeoutBlock reads it to decide whether to force a local sync run.
	 */
	private boolean mLSyncDone = true;
	
	public boolean isDSyncDone(){
		return mDSyncDone;
	}
	
	public boolean isLSyncDone(){
		return mLSyncDone;
	}
	
	@Override
	protected void onCreate() {
		super.onCreate();
		mNetModel = getModel(NetModel.class);
		mLSyncTask = new LocalSyncTask();
		mDSyncTask = new PhotoDSyncTask();
		mGpsQueryTask = new GpsQueryTask();
		registerMessageIds(YYAlbumConstants.MSG_LOGIN_ST_LOGINED, YYAlbumConstants.MSG_LOGIN_ST_ONLINED, YYAlbumConstants.MSG_LOGIN_ST_OFFLINED, YYAlbumConstants.MSG_LOGIN_ST_LGOUTED, YYAlbumConstants.MSG_PHOTOINFO_ADDED, YYAlbumConstants.MSG_FILE_UPLOAD_SUCCEESS, YYAlbumConstants.MSG_UPLOAD_MD5_INVALID);
		regAsyncOps();
	}
	
	@Override
	public void onMessage(int eid, Object param) {
		super.onMessage(eid, param);
		// On MSG_LOGIN_ST_LOGINED, local sync restarts. It runs at once when offline. Otherwise it
		// waits for diff sync, with a 15000 ms fallback replacing any earlier timer. mLSyncDone is
		// set to false after the timeout check so the fallback sees the sync as still pending.
		if(YYAlbumConstants.MSG_LOGIN_ST_LOGINED == eid) {
			mLSyncTask.wakeup();
			mLSyncTask.setServicing(false);
			mLSyncDone = true;
			if(!NetworkStatUtils.isNetworkAvailable(app())) {
				mLSyncTask.setServicing(true);
			} else {
				// 连接超时后仍未完成本地同步，则直接启动本地同步
				if(mConnectTimeoutBlock != null) {
					VLTaskScheduler.instance.cancel(mConnectTimeoutBlock, false);
				}
				mConnectTimeoutBlock = new ConnectTimeoutBlock();
				VLTaskScheduler.instance.schedule(15000, 2, mConnectTimeoutBlock);
			}
			mLSyncDone = false;
			mLSyncTask.requestRun(null, mLResListener);
		} else if(YYAlbumConstants.MSG_LOGIN_ST_ONLINED == eid) {
			mDSyncTask.wakeup();
			mGpsQueryTask.wakeup();
			mGpsQueryTask.setServicing(false);
			
			if(mConnectTimeoutBlock != null) {
				VLTaskScheduler.instance.cancel(mConnectTimeoutBlock, false);
				mConnectTimeoutBlock = null;
			}
			
			mDSyncDone = false;
			mDSyncTask.requestRun(null, new VLResHandler(2) {
				@Override
				protected void handler(boolean isOK) {
					// A loginST of 0 means the user logged out while diff sync ran; then nothing
					// else is started and mDSyncDone stays false.
					if(mNetModel.loginST() == 0) {
						VLDebug.logW("mDSyncTask done but logout");
						return;
					}
					// 差分同步完成后，再启动定位查询和本地同步
					mDSyncDone = true;
					// GPS query and local sync are opened for service only here, so neither runs
					// ahead of a finished diff sync while online.
					mGpsQueryTask.setServicing(true);
					mGpsQueryTask.requestRun(null, null);

					mLSyncTask.setServicing(true);
					mLSyncTask.requestRun(null, mLResListener);
					broadcastMessage(YYAlbumConstants.MSG_PHOTO_DSYNC_DONE, null, null);
				}		
			});
		} else if(YYAlbumConstants.MSG_FILE_UPLOAD_SUCCEESS == eid) {
			// The message carries the md5 of the uploaded photo.
			String photoMd5 = (String)param;
			handlePhotoUploaded(photoMd5);
		} else if(YYAlbumConstants.MSG_PHOTOINFO_ADDED == eid){
			// A freshly inserted photo row may carry coordinates without a location group, so the
			// GPS query task is asked to run again.
			mGpsQueryTask.requestRun(null, null);
		}else if(YYAlbumConstants.MSG_UPLOAD_MD5_INVALID == eid){
			handleInvalidMd5((String)param);
		}else if(YYAlbumConstants.MSG_LOGIN_ST_LGOUTED == eid) {
			VLDebug.logD("start logout");
			// Logout waits on every handler registered here; hD must report success exactly once,
			// either from the termination callback or right away when requestTerminate returns
			// false.
			VLMessageManager.VLAsynHandlers hAsynHandlers = (VLMessageManager.VLAsynHandlers) param;
			// Only local sync is stopped on logout; the diff sync and GPS tasks are stopped by the
			// offline branch below.
			final VLResHandler hD = hAsynHandlers.registerHandler(2);
			if (!mLSyncTask.requestTerminate(new VLResHandler(2) {
				@Override
				protected void handler(boolean isOK) {
					hD.handlerSuccess();
					VLDebug.logD("logout done");
				}
			})){
				hD.handlerSuccess();
				VLDebug.logD("logout done");
			}
			
		} else if(YYAlbumConstants.MSG_LOGIN_ST_OFFLINED == eid) {
			VLDebug.logD("start offline");
			VLMessageManager.VLAsynHandlers hAsynHandlers = (VLMessageManager.VLAsynHandlers) param;
			// Going offline stops diff sync and GPS query but leaves local sync running, since it
			// needs no network.
			final VLResHandler hD = hAsynHandlers.registerHandler(2);
			if (!mDSyncTask.requestTerminate(new VLResHandler(2) {
				@Override
				protected void handler(boolean isOK) {
					hD.handlerSuccess();
					VLDebug.logD("offline done1");
				}
			})){
				hD.handlerSuccess();
				VLDebug.logD("offline done1");
			}
			// A separate handler lets the offline step finish only after both tasks have reported.
			final VLResHandler hG = hAsynHandlers.registerHandler(2);
			if (!mGpsQueryTask.requestTerminate(new VLResHandler(2) {
				@Override
				protected void handler(boolean isOK) {
					hG.handlerSuccess();
					VLDebug.logD("offline done2");
				}
			})){
				hG.handlerSuccess();
				VLDebug.logD("offline done2");
			}
		} 
	}
	
	/**
	 * The md5 was reported invalid, so each local copy is hashed again over the whole file, as
	 * local hashing does. A file whose content no longer matches is moved to a new md5 record.
	 */
	private void handleInvalidMd5(String md5) {
		Set<String> newMd5Set = new HashSet<String>();
		// Every file_info path recorded for this md5 is checked, whatever its file type.
		final List<String> pathList = getPhotoLocalPath(md5);
		for(String path: pathList) {
			String currMd5 = VLUtils.fileMd5(path, 131072);
			// A copy whose hash still equals md5 is left alone. A changed copy loses its row under
			// the old md5 and is added again through manuallyAddLocalPhoto, which files it under
			// its current hash.
			if(!TextUtils.equals(currMd5, md5)) {
				deleteLocalPhoto(md5, path);
				manuallyAddLocalPhoto(path);
				newMd5Set.add(currMd5);
			}
		}
		
		// The old md5's upload is cancelled only when at least one copy changed; the new hashes
		// are then queued for upload as a set, so two copies with the same new content upload
		// once.
		if(newMd5Set.size() > 0) {
			getModel(UploadModel.class).cancelUploadTask(md5);
			UploadHelper.uploadPhoto(newMd5Set);
		}
	}
	
	/**
	 * Fallback timer set on login when the network is up, with a 15000 ms delay.
	 * MSG_LOGIN_ST_ONLINED cancels it, so it only acts when going online takes longer than that.
	 */
	private class ConnectTimeoutBlock extends VLBlock {
		@Override
		protected void process(boolean isCanceled) {
			// Runs only if local sync is still unfinished and the timer was not cancelled. It
			// always clears the field so a later MSG_LOGIN_ST_LOGINED schedules a new one.
			if(!mLSyncDone && !isCanceled) { // LSync没有完成，默认认为连接超时，重启LSync！
				mLSyncTask.setServicing(true);
				mLSyncTask.requestRun(null, mLResListener);
			}	
			mConnectTimeoutBlock = null;
		}
	}
	/**
	 * At most one pending timer: the login branch cancels the old one before storing a new one,
	 * and the online branch and the block itself set this back to null.
	 */
	private ConnectTimeoutBlock mConnectTimeoutBlock;
	
	/**
	 * Passed to every local sync run request in this class. It marks local sync done and
	 * broadcasts MSG_PHOTO_LSYNC_DONE whether or not the run succeeded.
	 */
	private VLResHandler mLResListener = new VLResHandler(2) {
		@Override
		protected void handler(boolean isOK) {
			mLSyncDone = true;
			broadcastMessage(YYAlbumConstants.MSG_PHOTO_LSYNC_DONE, null, null);
		}
	};
	
	/**
	 * Registers eight photo-change request and response pairs: add, delete, POI, POI group and
	 * mask, single and batch. Each handler ignores the response body and calls reqDSync, so the
	 * local tables catch up through diff sync and not by applying the response.
	 */
	private void regAsyncOps() {
		mNetModel.regAsyncOp(ProtoUris.kAddPhotoReq,
				ProtoUris.kAddPhotoResp, PAddPhotoResp.class,
				new AsyncOpMgr.AsyncDataHandler() {
					@Override
					public void onAsyncData(int suid, PRespBase data) {
						reqDSync();
					}
				});
		mNetModel.regAsyncOp(ProtoUris.kDeletePhotoReq,
				ProtoUris.kDeletePhotoResp, PDeletePhotoResp.class,
				new AsyncOpMgr.AsyncDataHandler() {
					@Override
					public void onAsyncData(int suid, PRespBase data) {
						reqDSync();
					}
				});
		mNetModel.regAsyncOp(ProtoUris.kUpdatePhotoPoiReq,
				ProtoUris.kUpdatePhotoPoiResp, PUpdatePhotoPoiResp.class,
				new AsyncOpMgr.AsyncDataHandler() {
					@Override
					public void onAsyncData(int suid, PRespBase data) {
						reqDSync();
					}
				});
		mNetModel.regAsyncOp(ProtoUris.kUpdatePhotoPoiGroupReq,
				ProtoUris.kUpdatePhotoPoiGroupResp, PUpdatePhotoPoiGroupResp.class,
				new AsyncOpMgr.AsyncDataHandler() {
					@Override
					public void onAsyncData(int suid, PRespBase data) {
						reqDSync();
					}
				});
		mNetModel.regAsyncOp(ProtoUris.kUpdatePhotoMaskReq,
				ProtoUris.kUpdatePhotoMaskResp, PUpdatePhotoMaskResp.class,
				new AsyncOpMgr.AsyncDataHandler() {
					@Override
					public void onAsyncData(int suid, PRespBase data) {
						reqDSync();
					}
				});
		
		mNetModel.regAsyncOp(ProtoUris.kBatchUpdatePhotoPoiReq,
				ProtoUris.kBatchUpdatePhotoPoiResp, PBatchUpdatePhotoPoiResp.class,
				new AsyncOpMgr.AsyncDataHandler() {
					@Override
					public void onAsyncData(int suid, PRespBase data) {
						reqDSync();
					}
				});
		mNetModel.regAsyncOp(ProtoUris.kBatchUpdatePhotoPoiGroupReq,
				ProtoUris.kBatchUpdatePhotoPoiGroupResp, PBatchUpdatePhotoPoiGroupResp.class,
				new AsyncOpMgr.AsyncDataHandler() {
					@Override
					public void onAsyncData(int suid, PRespBase data) {
						reqDSync();
					}
				});
		mNetModel.regAsyncOp(ProtoUris.kBatchUpdatePhotoMaskReq,
				ProtoUris.kBatchUpdatePhotoMaskResp, PBatchUpdatePhotoMaskResp.class,
				new AsyncOpMgr.AsyncDataHandler() {
					@Override
					public void onAsyncData(int suid, PRespBase data) {
						reqDSync();
					}
				});
	}
	
	private void reqDSync() {
		// Same logged-out test as in the diff sync completion handler; nothing is scheduled while
		// logged out.
		if(mNetModel.loginST() == 0) {
			VLDebug.logW("reqDSync but logout");
			return;
		}
		// 延迟5秒再做差分同步
		mDSyncTask.setDelay(MAX_WAIT_MS);
		mDSyncTask.requestRun(null, null);
	}
	
	// 数据库基本操作
	protected void onLocalPhotoDel(String photoMd5, int type, boolean isManuallyDel) {
		final SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db == null)
			return;
		String sql = " select inlocal,incloud,poi_group from photo_info where photo_md5=? ";
		
		Cursor c = db.rawQuery(sql, new String[] { photoMd5 });
		if (c != null && c.moveToNext()) {
			int idx = c.getColumnIndex("inlocal");
			int inLocal = c.getInt(idx);
			if (inLocal != type) {
				idx = c.getColumnIndex("incloud");
				int inCloud = c.getInt(idx);
				
				sql = " update photo_info set inlocal=? where photo_md5=? ";
				db.execSQL(sql, new Object[] { type, photoMd5 });
				broadcastMessage(YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED, photoMd5, null);
				
				//当用户手动删除本地图片的时候，并且该图片没有在云端，由于会影响poiGroup，调用更新poiGroup的接口，并且改变广播
				if(isManuallyDel&&inCloud != 2){
					idx = c.getColumnIndex("poi_group");
					String poigroup = c.getString(idx);
					// Rows with an empty group or POI_NAME_OTHER are skipped, since clearing them
					// would change no named group.
					if(!TextUtils.isEmpty(poigroup)&&!TextUtils.equals(poigroup, PhotoModel.POI_NAME_OTHER)){
						List<String> photoLists = new ArrayList<String>();
						photoLists.add(photoMd5);
						updatePhotosLocation(photoLists, "");
					}
					broadcastMessage(YYAlbumConstants.MSG_PHOTO_REMOVED, photoMd5, null);
				}
			}
		}
		
		if(c!=null){
			c.close();
		}
	}

	/**
	 * Records a local file's metadata for photoMd5 and sets inlocal to 1, inserting the row if it
	 * is missing.
	 */
	protected void onLocalPhotoNew(String photoMd5, int type, int width,
			int height, int size, long gtime, long otime, String camera,
			int rotate, int latitude, int longitude, int altitude, int isMisc) {
		final SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db == null)
			return;

		// Long.MAX_VALUE times are stored as 0, the same rule updatePoiMaskSeqOrInsertDB applies.
		if(otime == Long.MAX_VALUE)
			otime = 0;
		if(gtime == Long.MAX_VALUE)
			gtime = 0;
		
		String sql = " select inlocal from photo_info where photo_md5=? ";
		Cursor c = db.rawQuery(sql, new String[] { photoMd5 });
		if (c != null && c.moveToNext()) {
			int inlocal = c.getInt(0);
			// An existing row keeps its gtime, otime, incloud and location data; only the file
			// metadata and is_misc are rewritten and inlocal is set to 1.
			sql = " update photo_info set type=?,width=?,height=?,size=?,camera=?,rotate=?,latitude=?,longitude=?,altitude=?,inlocal=?,is_misc=? where photo_md5=? ";
			db.execSQL(sql, new Object[] { type, width, height, size, camera,
					rotate, latitude, longitude, altitude, 1, isMisc ,photoMd5});
			// Only a row that was not already local counts as a local change, so rescanning an
			// unchanged file broadcasts nothing.
			if (inlocal != 1) {
				broadcastMessage(YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED, photoMd5, null);
			}
		} else {
			// A new row starts with incloud 0. The MSG_PHOTOINFO_ADDED broadcast makes onMessage
			// run the GPS query task.
			sql = " insert or replace into photo_info("
					+ "photo_md5,type,width,height,size,gtime,otime,camera,rotate,latitude,longitude,altitude,inlocal,incloud,is_misc) "
					+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,'0',?) ";
			db.execSQL(sql, new Object[] { photoMd5, type, width, height, size,
					gtime, otime, camera, rotate, latitude, longitude, altitude,
					1 , isMisc});
			broadcastMessage(YYAlbumConstants.MSG_PHOTOINFO_ADDED, photoMd5, null);
		}

		if(c!=null){
			c.close();
		}
	}
	
	/**
	 * Returns the first file_info path with type 0 or above, or null when there is no database or
	 * no such row.
	 */
	public String getLocalPhotoPath(String photoMd5) {
		String path = null;
		final SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db == null)
			return path;
		String sql = " select path from file_info where photo_md5=? and type>=0 limit 1 ";
		Cursor c = db.rawQuery(sql, new String[]{photoMd5});
		if (c != null && c.moveToNext()) {
			path = c.getString(0);
		}
		if (c != null)
			c.close();
		return path;
	}
	
	/**
	 * With a path, only that file row is removed, and type becomes 1 if another row for the md5
	 * remains. Without a path, every row goes and type stays 0. Example: an md5 stored at two
	 * paths, one deleted, gives type 1, so onLocalPhotoDel leaves inlocal at 1.
	 */
	public void deleteLocalPhoto(String photoMd5, String path) {
		int type = 0;
		String sql;
		final SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db == null)
			return;
		if(path != null && path.length() > 0) {
			sql = " delete from file_info where photo_md5=? and path=? ";
			db.execSQL(sql, new Object[] { photoMd5, path });
			sql = " select photo_md5 from file_info where photo_md5=? limit 1 ";
			Cursor c = db.rawQuery(sql, new String[]{photoMd5});
			if(c != null && c.moveToNext()) {
				type = 1;
			}
			if(c!=null){
				c.close();
			}
		} else {
			sql = " delete from file_info where photo_md5=? ";
			db.execSQL(sql, new Object[] { photoMd5 });
		}
		
		// Always reports the deletion as manual, so a photo that is also gone from the cloud has
		// its group cleared.
		onLocalPhotoDel(photoMd5, type, true);
	}
	
	/**
	 * Manually added files get negative file_info ids, one below the smallest existing negative
	 * id, or -1 when none exists. Example: existing ids -1 and -3 give -4.
	 */
	public boolean manuallyAddLocalPhoto(String path) {
		final SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db == null)
			return false;
		int id = -1;
		String sql = " select id from file_info where id<0 order by id asc limit 1 ";
		Cursor c = db.rawQuery(sql, null);
		if (c != null && c.moveToNext()) {
			id = c.getInt(0);
			--id;
		}
		
		if(c!=null){
			c.close();
		}
		
		// The insert itself and the photo row update are left to the local sync task, which
		// receives the open database and the chosen id.
		return mLSyncTask.onManuallyNew(db, id, path);
	}
	
	public boolean manuallyDelLocalPhoto(String path) {
		return true;
	}
	
	/**
	 * Sets the same group for every md5; an empty string clears it. A null or empty list does
	 * nothing.
	 */
	public void updatePhotosLocation(List<String> photoMd5s,String location){
		if(photoMd5s==null||photoMd5s.isEmpty()){
			return;
		}
		
		Map<String, String> md5GroupMap = new HashMap<String, String>();
		for(String md5:photoMd5s){
			md5GroupMap.put(md5, location);
		}
		batchUpdatePhotoPoiGroup(md5GroupMap);
	}
	
	
	// 为一张没有GPS的图片补充地点分组，返回true表示无需再补充
	public boolean replenishPoiGroup() {
		final SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db == null)
			return true;
		
		// timeA is the earliest photo with neither coordinates nor a group; timeB is the earliest
		// photo that has both. A found gtime of 0 is treated like no row.
		long timeA = 0;
		String sql = " select gtime from photo_info where (incloud=2 or (inlocal=1 and is_misc=0)) and is_privacy=0 and latitude=0 and longitude=0 and poi_group='' order by gtime asc limit 1 ";
		Cursor c = db.rawQuery(sql, null);
		if(c != null && c.moveToNext()) {
			timeA = c.getLong(0);
		}
		
		if(c != null)
			c.close();
		
		if(timeA == 0)
			return true;
		
		long timeB = 0;
		sql = " select gtime from photo_info where (incloud=2 or (inlocal=1 and is_misc=0)) and is_privacy=0 and latitude<>0 and longitude<>0 and poi_group<>'' order by gtime asc limit 1 ";
		c = db.rawQuery(sql, null);
		if(c != null && c.moveToNext()) {
			timeB = c.getLong(0);
		}
		
		if(c != null)
			c.close();
		
		if(timeB == 0)
			return true;
		
		long gtimeT; 
		String md5T;
		// If the earliest unlocated photo is no later than the earliest located one, the candidate
		// is the latest unlocated photo at or before timeB; otherwise it is the first unlocated
		// photo after timeB. Example: timeA on day 1 and timeB on day 5 picks the unlocated photo
		// closest before day 5.
		if(timeA <= timeB) {
			sql = new StringBuilder()
			.append(" select gtime,photo_md5 from photo_info where (incloud=2 or (inlocal=1 and is_misc=0)) and is_privacy=0 and latitude=0 and longitude=0 and poi_group=''")
			.append(" and gtime<='").append(timeB).append("' order by gtime desc limit 1 ")
			.toString();
		} else {
			sql = new StringBuilder()
			.append(" select gtime,photo_md5 from photo_info where (incloud=2 or (inlocal=1 and is_misc=0)) and is_privacy=0 and latitude=0 and longitude=0 and poi_group=''")
			.append(" and gtime>'").append(timeB).append("' order by gtime asc limit 1 ")
			.toString();
		}
		
		// Both branches are bound to find a row, since the photo at timeA itself meets the first
		// branch's bound and lies after timeB in the second.
		c = db.rawQuery(sql, null);
		VLDebug.Assert(c != null && c.moveToNext());
		gtimeT = c.getLong(0);
		md5T = c.getString(1);
		c.close();
		
		// 先在前面去找有GPS的点
		long preTime = 0;
		// With no located photo at or before the candidate, preTime stays 0, so the candidate is
		// far from it and POI_NAME_OTHER is used on that side.
		String prePoiGroup = POI_NAME_OTHER;
		sql = new StringBuilder()
		.append(" select gtime,poi_group from photo_info where (incloud=2 or (inlocal=1 and is_misc=0)) and is_privacy=0 and latitude<>0 and longitude<>0 and poi_group<>''")
		.append(" and gtime<='").append(gtimeT).append("' order by gtime desc limit 1 ")
		.toString();
		
		c = db.rawQuery(sql, null);
		if (c != null && c.moveToNext()) {
			preTime = c.getLong(0);
			prePoiGroup = c.getString(1);
		}
		if (c != null)
			c.close();
		
		// 再在后面去找有GPS的点
		long nextime = Long.MAX_VALUE;
		// With no later located photo, nextime stays Long.MAX_VALUE, so that side is also too far
		// away.
		String nextPoiGroup = POI_NAME_OTHER;
		sql = new StringBuilder()
		.append(" select gtime,poi_group from photo_info where (incloud=2 or (inlocal=1 and is_misc=0)) and is_privacy=0 and latitude<>0 and longitude<>0 and poi_group<>''")
		.append(" and gtime>'").append(gtimeT).append("' order by gtime asc limit 1 ")
		.toString();
		
		c = db.rawQuery(sql, null);
		if (c != null && c.moveToNext()) {
			nextime = c.getLong(0);
			nextPoiGroup = c.getString(1);
		}
		if (c != null)
			c.close();
		
		// 前后分组相同且相隔不到3天则直接沿用，否则取时间上更近一侧的分组（超过1天视为未知地点）
		String finalGroup;
		// Example: neighbours 2 hours before and 30 hours after with different groups. The later
		// one is over a day away and becomes POI_NAME_OTHER; 2 hours is not more than 30 hours, so
		// the earlier group is used. Equal distances also pick the earlier side.
		if(nextime - preTime < 86400000L * 3 && prePoiGroup.equals(nextPoiGroup))
			finalGroup = prePoiGroup;
		else {
			if(gtimeT - preTime > 86400000L) {
				prePoiGroup = POI_NAME_OTHER;
			}
			if(nextime - gtimeT > 86400000L) {
				nextPoiGroup = POI_NAME_OTHER;
			}
			
			if(gtimeT - preTime <= nextime - gtimeT) 
				finalGroup = prePoiGroup;
			else
				finalGroup = nextPoiGroup;
		}
		
		// The write goes through batchUpdatePhotoPoiGroup, so a changed row broadcasts and cloud
		// photos are sent to the server; returning false asks for another call.
		updatePhotosLocation(VLUtils.listWithValues(new String[]{md5T}), finalGroup);
		
		return false;
	}
	
	/**
	 * Returns null unless the GPS query task is running. Otherwise element 0 counts photos that
	 * have a group and element 1 counts all photos in the view filter, e.g. {40, 100} when 40 of
	 * 100 are grouped.
	 */
	public int[] getGpsQueryProgress() {
		if(!mGpsQueryTask.isRunning())
			return null;
		
		final SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db == null)
			return null;
		
		int[] pieB = new int[2];
		String sql = " select count(*) from photo_info where poi_group<>'' and (incloud=2 or (inlocal=1 and is_misc=0)) and is_privacy=0";
		Cursor c = db.rawQuery(sql, null);
		while (c != null && c.moveToNext()) {
			pieB[0] = c.getInt(0);
		}
		if (c != null)
			c.close();
		
		sql = " select count(*) from photo_info where (incloud=2 or (inlocal=1 and is_misc=0)) and is_privacy=0";
		c = db.rawQuery(sql, null);
		while (c != null && c.moveToNext()) {
			pieB[1] = c.getInt(0);
		}
		if (c != null)
			c.close();
		
		return pieB;
	}
	
	/**
	 * Compares the current number of photos in the view filter with the caller's earlier count;
	 * any difference returns true. A change that leaves the count the same, or a missing database,
	 * returns false.
	 */
	public boolean getLocationGroupChanges(int preCount) {
		SQLiteDatabase db = mNetModel.getUserDatabase();
		
		if (db != null) {
			int currentCount;
			String query = " select count(*) from photo_info where (incloud=2 or (inlocal=1 and is_misc=0)) and is_privacy=0 order by gtime desc ";
			
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToNext();
			currentCount = cursor.getInt(0);
			cursor.close();
			
			if (currentCount != preCount) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Walks photos newest first and builds location groups in that order, tracking each group's
	 * newest time in mEndTs and its oldest so far in mStartTs.
	 */
	public List<LocationGroups.LocationGroup> getLocationGroups() {
		ArrayList<LocationGroups.LocationGroup> groups = new ArrayList<LocationGroups.LocationGroup>();
		SQLiteDatabase db = mNetModel.getUserDatabase();

		if (db != null) {
			LocationGroups.LocationGroup unKnowGroup = null;
			String query = " select gtime,photo_md5,poi_group from photo_info where (incloud=2 or (inlocal=1 and is_misc=0)) and is_privacy=0 order by gtime desc ";

			Cursor cursor = db.rawQuery(query, null);

			while (cursor != null && cursor.moveToNext()) {
				LocationGroups.LocationGroup group = null;

				if(groups.size() > 0) {
					group = groups.get(groups.size()-1);
				}

				long gTime = cursor.getLong(0);
				String photoMd5 = cursor.getString(1);
				String poiGroup = cursor.getString(2);
				
				// 兼容旧版数据
				if(poiGroup.equals("其他"))
					poiGroup = POI_NAME_OTHER;
				
				// All photos without a real group gather in one group, no matter how far apart in
				// time, and it is added after all named groups.
				if (poiGroup.length() == 0 || poiGroup.equals(POI_NAME_OTHER)) {
					if (unKnowGroup == null) {
						unKnowGroup = new LocationGroups.LocationGroup();
						unKnowGroup.mName = POI_NAME_OTHER;
						unKnowGroup.mEndTs = gTime;
						unKnowGroup.mStartTs = gTime;
						unKnowGroup.mEndsDate = VLUtils.dateMillisToDayOffset(gTime);
						unKnowGroup.mPhotoCount = 0;
						unKnowGroup.mDateGroups = new ArrayList<>();
					}

					unKnowGroup.mStartTs = gTime;
					unKnowGroup.mPhotoCount++;
					unKnowGroup.addPhoto(photoMd5, gTime);

					continue;
				}
				if (group == null || !group.equals(poiGroup) ||
						(gTime - group.mEndTs) > 86400000L * 3)
				{
					group = null;
					
					// 找同名且时间相近（3天内）的分组，合过来
					for (int i = groups.size() - 1; i >= 0; --i) {
						LocationGroups.LocationGroup gTmp = groups.get(i);
						if (gTmp.mName.equals(poiGroup)) { 
							if ((gTmp.mStartTs - gTime) < 86400000L * 3)
								group = gTmp;
							break;
						}
					}

					if (group == null) {
						group = new LocationGroups.LocationGroup();
						group.mName = poiGroup;
						group.mEndTs = gTime;
						group.mStartTs = gTime;
						group.mEndsDate = VLUtils.dateMillisToDayOffset(gTime);
						group.mPhotoCount = 0;
						group.mDateGroups = new ArrayList<>();

						groups.add(group); 
					}
				}
				
				group.mStartTs = gTime;
				group.mPhotoCount++;
				group.addPhoto(photoMd5, gTime);
			}

			if (cursor != null)
				cursor.close();

			// other is the last one
			if (unKnowGroup != null) {
				groups.add(unKnowGroup);
			}

			for (LocationGroups.LocationGroup group : groups) {
				// Each finished group gets mergeCoverGroup once, after all photos are added.
				group.mergeCoverGroup();
			}
		}

		return groups;
	}
	
	/**
	 * Appends to the three lists in step, so index i of each describes the same photo. It adds up
	 * to count newest non-misc photos that have coordinates but no group, with no cloud or privacy
	 * filter, and never clears the lists first.
	 */
	public void getPhotoNoneGpsQuery(int count,
			List<String> photoMd5s, List<Integer> latitudes, List<Integer> longitudes) {
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null) {
			String sql = " select photo_md5,latitude,longitude from photo_info where latitude<>0 and longitude<>0 and poi_group='' and is_misc=0 order by gtime desc limit " + count;
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor != null && cursor.moveToNext()) {
				String md5 = cursor.getString(0);
				int lat = cursor.getInt(1);
				int lon = cursor.getInt(2);
				photoMd5s.add(md5);
				latitudes.add(lat);
				longitudes.add(lon);
			}

			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * POI details are written before groups; each batch updates the database and then sends cloud
	 * photos to the server.
	 */
	protected void onPhotoGpsUpdate(Map<String, PoiInfo> md5PoiMap, Map<String, String> md5GroupMap) {
		batchUpdatePhotoPoi(md5PoiMap);
		batchUpdatePhotoPoiGroup(md5GroupMap);
	}
	
	/**
	 * Doubles each single quote so the text can sit inside a quoted SQL literal, e.g. it's becomes
	 * it''s; null stays null.
	 */
	public static String sqliteEscape(String keyWord) {
		return keyWord == null ? null : keyWord.replace("'", "''");
	}
	
	//////////////过滤不符合条件的图片//////////////
	public List<TimePhotoGroup> getLocalTimeGroups(long timeBegin, boolean includeUploaded, String filterKey, boolean withMisc, int limit)
	{
		List<TimePhotoGroup> timePhotos = new ArrayList<TimePhotoGroup>();
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db != null) {
			String inCloudCheck;
			if (includeUploaded) {
				inCloudCheck = "";
			} else {
				// Without includeUploaded, photos already in the cloud are left out.
				inCloudCheck = " and incloud!=2";
			}
			
			String miscCheck;
			if (withMisc) {
				miscCheck = "";
			} else {
				// Without withMisc, misc photos are kept only if they are in the cloud.
				miscCheck = " and (is_misc=0 or incloud=2)";
			}
			
			String pathCheck = "";
			String photoTable = " from photo_info where";
			if (!TextUtils.isEmpty(filterKey)) {
				String path = sqliteEscape(filterKey);
				// Matches files directly inside filterKey only. Example: /sdcard/DCIM matches
				// /sdcard/DCIM/a.jpg but not /sdcard/DCIM/x/b.jpg; the join to file_info supplies
				// the path column.
				pathCheck = " and path like '" + path + "/%'" + " and path not like '" + path + "/%/%'";
				photoTable = " from photo_info, file_info where photo_info.photo_md5=file_info.photo_md5 and";
			}
			
			// The day key adds the zone's raw offset, which leaves out daylight saving. Example:
			// with an offset of 28800000, a gtime of 72000000 gives (72000000+28800000)/86400000 =
			// 1.
			int dstOffset = java.util.TimeZone.getDefault().getRawOffset();
			long timeEnd = DateUtils.getBeginTimeMillisOfDay(timeBegin) + 86400000L;
			
			String selectPhotos = "select max(gtime) max_gtime, count(*) photo_count " + photoTable +
					" inlocal=1 and is_privacy!=1" + miscCheck + inCloudCheck +
					pathCheck + " and gtime < " + timeEnd + " group by (gtime+(" + dstOffset + "))/86400000 order by max_gtime desc";
			if(limit >= 0) {
				selectPhotos += " limit " + limit;
			}
			
			Cursor cursor = db.rawQuery(selectPhotos, null);
			if (cursor != null) {
				int indexTime = cursor.getColumnIndex("max_gtime");
				int indexCount = cursor.getColumnIndex("photo_count");
				
				while (cursor.moveToNext()) {
					long gTime = cursor.getLong(indexTime);
					int photoCount = cursor.getInt(indexCount);
					TimePhotoGroup group = new TimePhotoGroup();
					group.timeBegin = gTime;
					group.totalCount = photoCount;
					// Each day runs one more query through getLocalPhotosOfDay, keyed by that
					// day's newest gtime.
					group.photos = getLocalPhotosOfDay(group.timeBegin, includeUploaded, filterKey, withMisc);
					timePhotos.add(group);
				}
				cursor.close();
			}
		}
		return timePhotos;
	}
	
	/**
	 * Returns the photos of timeBegin's local day using the same filters as getLocalTimeGroups,
	 * sorted by PhotoInfo.TimeComparator after loading.
	 */
	public List<PhotoInfo> getLocalPhotosOfDay(long timeBegin, boolean includeUploaded, String filterKey, boolean withMisc) {
		List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db != null) {
			String inCloudCheck;
			if (includeUploaded) {
				inCloudCheck = "";
			} else {
				inCloudCheck = " and incloud!=2";
			}
			
			String miscCheck;
			if (withMisc) {
				miscCheck = "";
			} else {
				miscCheck = " and (is_misc=0 or incloud=2)";
			}
			
			String pathCheck = "";
			String photoTable = " from photo_info where";
			if (!TextUtils.isEmpty(filterKey)) {
				String path = sqliteEscape(filterKey);
				pathCheck = " and path like '" + path + "/%'" + " and path not like '" + path + "/%/%'";
				photoTable = " from photo_info, file_info where photo_info.photo_md5=file_info.photo_md5 and";
			}

			// between is inclusive, so with day start S the range runs from S-1 to S+86400000.
			long timeMin = DateUtils.getBeginTimeMillisOfDay(timeBegin) - 1;
			long timeMax = timeMin + 86400000L + 1;
			
			String where = "select * " + photoTable + 
					" inlocal=1 and is_privacy!=1" + miscCheck + inCloudCheck + 
					" and gtime between " + timeMin + " and " + timeMax + pathCheck + " ";
			Cursor cursor = db.rawQuery(where, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					PhotoInfo info = cursor2PhotoInfo(cursor);
					if(info != null) 
						photos.add(info);
				}
				cursor.close();
			}
			Collections.sort(photos, new PhotoInfo.TimeComparator());
		}
		return photos;
	}
	
	/**
	 * Counts local photos not yet in the cloud, skipping private and misc ones.
	 */
	public int getUnbackupPhotoCount() {
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db == null)
			return 0;
		int ret = 0;
		String sql = "select count(photo_md5) from photo_info where inlocal=1 and incloud!=2 and is_privacy=0 and is_misc=0";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret = cursor.getInt(0);
			}
			cursor.close();
		}
		return ret;
	}
	
	/**
	 * Sums the size column over the same rows that getUnbackupPhotoCount counts.
	 */
	public long getUnbackupPhotoTotalSize() {
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db == null)
			return 0;
		long ret = 0;
		String sql = "select sum(size) from photo_info where inlocal=1 and incloud!=2 and is_privacy=0 and is_misc=0";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret = cursor.getLong(0);
			}
			cursor.close();
		}
		return ret;
	}
	
	/**
	 * Appends, newest first, the md5 of each non-private photo that is local or in the cloud, misc
	 * ones included.
	 */
	public void getAllLocalCloudPhotoMd5s(Collection<String> md5s)
	{
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db == null)
			return;

		String front = "select photo_info.photo_md5";
		String end = " order by gtime desc";
		String body = " from photo_info where  (incloud=2 or inlocal=1) and is_privacy=0 ";
		
		String sql = front + body + end;
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			int indexMd5 = c.getColumnIndex("photo_md5");
			
			while (c.moveToNext()) {
				String md5 = c.getString(indexMd5);
				md5s.add(md5);
			}
			c.close();
		}
	}
	
	/**
	 * 按时间倒序把本地图片的md5加入result
	 */
	public void getLocalPhotoMd5s(boolean includeUploaded, String filterKey, Collection<String> result, boolean withMisc){
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db == null)
			return;

		String front = "select photo_info.photo_md5, photo_info.gtime";

		String inCloudCheck;
		if (includeUploaded) {
			inCloudCheck = "";
		} else {
			inCloudCheck = " and incloud!=2";
		}
		
		String miscCheck;
		if (withMisc) {
			miscCheck = "";
		} else {
			miscCheck = " and (is_misc=0 or incloud=2)";
		}
		
		String pathCheck = "";
		String body = " from photo_info where";
		if (!TextUtils.isEmpty(filterKey)) {
			String path = sqliteEscape(filterKey);
			pathCheck = " and path like '" + path + "/%'" + " and path not like '" + path + "/%/%'";
			body = " from photo_info, file_info where photo_info.photo_md5=file_info.photo_md5 and";
		}
		
		String where = " inlocal=1 and is_privacy!=1" + miscCheck + inCloudCheck + pathCheck + " ";

		String sql = front + body + where;
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			List<QuickSortInfo> allSorts = new ArrayList<QuickSortInfo>();
			int indexMd5 = c.getColumnIndex("photo_md5");
			int indexGTime = c.getColumnIndex("gtime");
			
			while (c.moveToNext()) {
				QuickSortInfo info = new QuickSortInfo();
				info.md5 = c.getString(indexMd5);
				info.time = c.getLong(indexGTime);
				allSorts.add(info);
			}
			c.close();
			
			// The query has no order, so sorting happens here by gtime descending.
			// Collections.sort is stable, so equal times keep query order.
			Collections.sort(allSorts, new Comparator<QuickSortInfo>() {
				@Override
				public int compare(QuickSortInfo lhs,
						QuickSortInfo rhs) {
					return lhs.time > rhs.time ? -1 : lhs.time < rhs.time ? 1 : 0;
				}
			});
			
			for(int index = 0 ; index < allSorts.size() ; index++){
			    QuickSortInfo info = allSorts.get(index);	
				result.add(info.md5);
			}
		}
	}
	
	/**
	 * Groups local non-private photos with file type 0 by the directory part of their path, or an
	 * empty string when the path has no slash. Result order follows the HashMap and is not sorted.
	 */
	public List<FolderGroup> getLocalFolderGroups(boolean includeUploaded) {
		List<FolderGroup> folders = new ArrayList<FolderGroup>();
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db != null) {
			HashMap<String, FolderGroup> pathMap = new HashMap<String, FolderGroup>();
			String selectPhotos = "select file_info.path, file_info.photo_md5, photo_info.gtime, photo_info.incloud" +
					" from file_info, photo_info where file_info.type=0 and file_info.photo_md5=photo_info.photo_md5 and" +
					" photo_info.inlocal=1 and photo_info.is_privacy!=1 order by photo_info.gtime desc";
			Cursor cursor = db.rawQuery(selectPhotos, null);
			if (cursor != null) {
				int indexPath = cursor.getColumnIndex("path");
				int indexPhotoMd5 = cursor.getColumnIndex("photo_md5");
				int indexInCloud = cursor.getColumnIndex("incloud");
				int indexTime = cursor.getColumnIndex("gtime");
				while (cursor.moveToNext()) {
					String path = cursor.getString(indexPath);
					String md5 = cursor.getString(indexPhotoMd5);
					int inCloud = cursor.getInt(indexInCloud);
					int index = path.lastIndexOf('/');
					if (index < 0)
						index = 0;
					String folderPath = path.substring(0, index);
					FolderGroup group = pathMap.get(folderPath);
					if(group == null) {
						group = new FolderGroup();
						group.path = folderPath;
						group.photoMd5s = new ArrayList<String>();
						pathMap.put(folderPath, group);
					}
					group.totalCount++;
					if(inCloud == 2) {
						group.cloudCount++;
					}
					group.photoMd5s.add(md5);
					long currTime = cursor.getLong(indexTime);
					// Rows come newest first, so the first photo of a folder becomes its cover; a
					// later row replaces it only if strictly newer or if the earlier lookup
					// returned null.
					if(group.cover == null || group.cover.mGTime < currTime) {
						group.cover = getPhotoDB(md5);
					}
				}
				cursor.close();
				Iterator<FolderGroup> iter = pathMap.values().iterator();
				while(iter.hasNext()) {
					FolderGroup group = iter.next();
					// Folders whose photos are all in the cloud are dropped unless includeUploaded
					// is set.
					if(includeUploaded || group.totalCount != group.cloudCount) {
						folders.add(group);
					}
				}
			}
		}
		return folders;
	}
	
	public List<PhotoInfo> getLocalPhotosInFolder(String path, boolean includeUploaded) {
		List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db != null) {
			String escapedPath = sqliteEscape(path);
			
			String inCloudCheck;
			if (includeUploaded) {
				inCloudCheck = "";
			} else {
				inCloudCheck = " and incloud!=2";
			}
			
			String selectPhotos = "select photo_info.photo_md5, path from photo_info, file_info where file_info.photo_md5=photo_info.photo_md5" +
					" and file_info.type=0 and photo_info.inlocal=1 and is_privacy!=1 " + inCloudCheck +
					" and file_info.path like '" + escapedPath + "%'";
			Cursor cursor = db.rawQuery(selectPhotos, null);
			if (cursor != null) {
				int indexPath = cursor.getColumnIndex("path");
				int indexMd5 = cursor.getColumnIndex("photo_md5");
				while (cursor.moveToNext()) {
					String match = cursor.getString(indexPath);
					int index = match.lastIndexOf('/');
					if (index < 0)
						index = 0;
					String dir = match.substring(0, index);
					if (dir.equals(path)) {
						String md5 = cursor.getString(indexMd5);
						PhotoInfo info = getPhotoDB(md5);
						if (info != null) {
							photos.add(info);
						}
					}
				}
				cursor.close();
			}
		}
		return photos;
	}
	////////////////////////////////////////// 

	public List<String> getPhotoLocalPath(String md5) {
		List<String> ret = new ArrayList<String>();
		SQLiteDatabase db = getModel(NetModel.class).getUserDatabase();
		if (db == null)
			return ret;
		String sql = "select path from file_info where photo_md5='" + sqliteEscape(md5) + "'";
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			int pathIndex = c.getColumnIndex("path");
			while (c.moveToNext()) {
				String path = c.getString(pathIndex);
				ret.add(path);
			}
			c.close();
		}
		return ret;
	}
	
	/**
	 * Reads all of file_info and filters in Java; only md5s with at least one path appear as keys.
	 */
	public Map<String, List<String>> getPhotoLocalPath(Set<String> md5s) {
		Map<String, List<String>> ret = new HashMap<String, List<String>>();
		SQLiteDatabase db = getModel(NetModel.class).getUserDatabase();
		if (db == null)
			return ret;
		String sql = "select path, photo_md5 from file_info";
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			int pathIndex = c.getColumnIndex("path");
			int indexMd5 = c.getColumnIndex("photo_md5");
			while (c.moveToNext()) {
				String path = c.getString(pathIndex);
				String md5 = c.getString(indexMd5);
				if(md5s.contains(md5)) {
					List<String> paths = ret.get(md5);
					if(paths == null) {
						paths = new ArrayList<String>(1);
						ret.put(md5, paths);
					}
					paths.add(path);
				}
			}
			c.close();
		}
		return ret;
	}
	
	/**
	 * Takes column indexes computed once by the caller, so a loop does not look them up per row.
	 */
	private static FileInfo cursor2FileInfo(Cursor c, int indexPath, int indexMd5, int indexMimeType) {
		String path = c.getString(indexPath);
		String md5 = c.getString(indexMd5);
		String mimeType = c.getString(indexMimeType);
		
		FileInfo info = new FileInfo();
		info.mPath = path;
		info.mMd5 = md5;
		info.mMimeType = mimeType;
		
		return info;
	}

	/**
	 * Returns the path, md5 and mime type of every file stored for the md5; the list is empty when
	 * there is none or no database.
	 */
	public List<FileInfo> getPhotoFileInfo(String md5) {
		List<FileInfo> ret = new ArrayList<FileInfo>(1);
		SQLiteDatabase db = getModel(NetModel.class).getUserDatabase();
		if (db == null)
			return ret;
		String sql = "select path, photo_md5, mime_type from file_info where photo_md5=?";
		Cursor c = db.rawQuery(sql, new String[]{md5});
		if (c != null) {
			int indexPath = c.getColumnIndex("path");
			int indexMd5 = c.getColumnIndex("photo_md5");
			int indexMimeType = c.getColumnIndex("mime_type");
			while (c.moveToNext()) {
				FileInfo info = cursor2FileInfo(c, indexPath, indexMd5, indexMimeType);
				ret.add(info);
			}
			c.close();
		}
		return ret;
	}
	
	/**
	 * Same whole-table scan as the set form of getPhotoLocalPath, but returns FileInfo objects.
	 */
	public Map<String, List<FileInfo>> getPhotoFileInfo(Set<String> md5s) {
		Map<String, List<FileInfo>> ret = new HashMap<String, List<FileInfo>>();
		SQLiteDatabase db = getModel(NetModel.class).getUserDatabase();
		if (db == null)
			return ret;
		String sql = "select path, photo_md5, mime_type from file_info";
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			int indexPath = c.getColumnIndex("path");
			int indexMd5 = c.getColumnIndex("photo_md5");
			int indexMimeType = c.getColumnIndex("mime_type");
			while (c.moveToNext()) {
				FileInfo info = cursor2FileInfo(c, indexPath, indexMd5, indexMimeType);
				if(md5s.contains(info.mMd5)) {
					List<FileInfo> infos = ret.get(info.mMd5);
					if(infos == null) {
						infos = new ArrayList<FileInfo>(1);
						ret.put(info.mMd5, infos);
					}
					infos.add(info);
				}
			}
			c.close();
		}
		return ret;
	}
	
	/**
	 * Returns, newest first, photos in the view filter that have a face_info row with age 1 and
	 * incloud other than 3, and that are not in any album of album_type 2 through an album_photo
	 * row whose incloud is not 2.
	 */
	public List<PhotoInfo> getUngroupedBabyPhotos()
	{
		List<PhotoInfo> allPhotos = new ArrayList<PhotoInfo>();
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null) {
			String sql = 
					"select * from photo_info where is_privacy=0 and (incloud=2 or (inlocal<>0 and is_misc=0)) and photo_md5 in " +
					"(select distinct photo_md5 from face_info where age=1 and incloud<>3 and photo_md5 not in " +
					"(select distinct photo_md5 from album_photo where incloud<>2 and album_id in " + 
					"(select distinct album_id from album_info where album_type=2))) order by gtime desc";
			Cursor c = db.rawQuery(sql, null);
			if(c != null) {
				while (c.moveToNext()) {
					PhotoInfo info = PhotoModel.cursor2PhotoInfo(c);
					allPhotos.add(info);
				}
				c.close();
			}
		}
		return allPhotos;
	}
	
	public List<PhotoInfo> getUngroupedBabyPhotos(List<String> sortedFilter)
	{
		List<PhotoInfo> allPhotos = new ArrayList<PhotoInfo>();
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null) {
			StringBuilder sb = new StringBuilder(
					"select * from photo_info where is_privacy=0 and (incloud=2 or (inlocal<>0 and is_misc=0)) and photo_md5 in " +
					"(select distinct photo_md5 from face_info where age=1 and incloud<>3 and photo_md5 not in " +
					"(select distinct photo_md5 from album_photo where incloud<>2 and album_id in " + 
					"(select distinct album_id from album_info where album_type=2)) and photo_md5 not in (");
			// Each excluded md5 is quoted and escaped, then joined with commas inside the not in
			// list.
			for(int i=0;i<sortedFilter.size();i++){
				sb.append("'");
				sb.append(sqliteEscape(sortedFilter.get(i)));
				sb.append("'");
				if(i<sortedFilter.size()-1){
					sb.append(",");
				}
			}
			sb.append(")) order by gtime desc");
			Cursor c = db.rawQuery(sb.toString(), null);
			if(c != null) {
				while (c.moveToNext()) {
					PhotoInfo info = PhotoModel.cursor2PhotoInfo(c);
					allPhotos.add(info);
				}
				c.close();
			}
		}
		return allPhotos;
	}
	
	/**
	 * Counts the rows that the no-argument getUngroupedBabyPhotos would return.
	 */
	public int getUngroupedBabyPhotoCount()
	{
		int ret = 0;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null) {
			String sql = 
					"select count(photo_md5) from photo_info where is_privacy=0 and (incloud=2 or (inlocal<>0 and is_misc=0)) and photo_md5 in " +
					"(select distinct photo_md5 from face_info where age=1 and incloud<>3 and photo_md5 not in " +
					"(select distinct photo_md5 from album_photo where incloud<>2 and album_id in " + 
					"(select distinct album_id from album_info where album_type=2))) order by gtime desc";
			Cursor c = db.rawQuery(sql, null);
			if(c != null) {
				if(c.moveToFirst()) {
					ret = c.getInt(0);
				}
				c.close();
			}
		}
		return ret;
	}
	
	/**
	 * Counts the same rows as getUngroupedBabyPhotos with sortedFilter, using the same exclusion
	 * list.
	 */
	public int getUngroupedBabyPhotoCount(List<String> sortedFilter)
	{
		int ret = 0;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null) {
			StringBuilder sb = new StringBuilder(
					"select count(photo_md5) from photo_info where is_privacy=0 and (incloud=2 or (inlocal<>0 and is_misc=0)) and photo_md5 in " +
					"(select distinct photo_md5 from face_info where age=1 and incloud<>3 and photo_md5 not in " +
					"(select distinct photo_md5 from album_photo where incloud<>2 and album_id in " + 
					"(select distinct album_id from album_info where album_type=2)) and photo_md5 not in (");
			for(int i=0;i<sortedFilter.size();i++){
				sb.append("'");
				sb.append(sqliteEscape(sortedFilter.get(i)));
				sb.append("'");
				if(i<sortedFilter.size()-1){
					sb.append(",");
				}
			}
			sb.append("))");
			Cursor c = db.rawQuery(sb.toString(), null);
			if(c != null) {
				if(c.moveToFirst()) {
					ret = c.getInt(0);
				}
				c.close();
			}
		}
		return ret;
	}
	
	/**
	 * The four conditions below are appended after where in photo_info queries: cloud photos that
	 * are not private, photos with no face_info row and not in album_type 1, photos with no age-1
	 * face and not in album_type 2, and private cloud photos.
	 */
	private static final String CLOUD_COND = "incloud=2 and is_privacy=0";
	private static final String NO_FACE_COND = "is_privacy=0 and (incloud=2 or (inlocal<>0 and is_misc=0)) and photo_md5 not in " +
			"(select distinct(photo_md5) from face_info union " +
			"select distinct(photo_md5) from album_photo where incloud<>2 and album_id in " +
			"(select album_id from album_info where album_type=1))";
	private static final String NO_BABY_COND = "is_privacy=0 and (incloud=2 or (inlocal<>0 and is_misc=0)) and photo_md5 not in " +
			"(select distinct(photo_md5) from face_info where age=1 union " +
			"select distinct(photo_md5) from album_photo where incloud<>2 and album_id in " +
			"(select album_id from album_info where album_type=2))";
	private static final String PRIVACY_COND = "incloud=2 and is_privacy=1";
	
	/**
	 * Returns 0 when there is no database or no row.
	 */
	private int getPhotoCountByCondition(String condition) {
		String sql = "select count(photo_md5) from photo_info where " + condition;
		int ret = 0;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null) {
			Cursor c = db.rawQuery(sql, null);
			if(c != null) {
				if(c.moveToFirst()) {
					ret = c.getInt(0);
				}
				c.close();
			}
		}
		return ret;
	}
	
	/**
	 * Pages through photos between the start of timeBegin's day and the end of timeEnd's day,
	 * newest first. It fetches offset+limit rows and skips the first offset; e.g. offset 20 and
	 * limit 10 fetch 30 rows and keep rows 20 to 29.
	 */
	private List<PhotoInfo> getTimePhotosByConditon(long timeBegin, long timeEnd, 
			int offset, int limit, String condition) {
		ArrayList<PhotoInfo> ret = new ArrayList<PhotoInfo>();
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null) {
			long timeMin = DateUtils.getBeginTimeMillisOfDay(timeBegin) - 1;
			long timeMax = DateUtils.getEndTimeMillisOfDay(timeEnd) + 1;
			String sql = "select * from photo_info where " + condition +
					" and gtime between " + timeMin + " and " + timeMax +
					" order by gtime desc limit " + (offset + limit);
			Cursor c = db.rawQuery(sql, null);
			if(c != null) {
				do {
					// If there are no more than offset rows, moveToPosition fails and the list
					// stays empty; do-while(false) is only a target for break.
					if(!c.moveToPosition(offset)) {
						break;
					}
					do {
						if(ret.size() >= limit) {
							break;
						}
						PhotoInfo info = cursor2PhotoInfo(c);
						if(info != null) {
							ret.add(info);
						}
					}while(c.moveToNext());
				}while(false);
				c.close();
			}
		}
		return ret;
	}
	
	/**
	 * Pages through local-day groups, newest first, using the same day key and offset rule as the
	 * photo paging. Each group loads up to photoLimit photos, and the helper widens its min and
	 * max gtime to whole days.
	 */
	private List<TimePhotoGroup> getTimeGroupsByCondition(int offset, int groupLimit,
			int photoLimit, String condition) {
		ArrayList<TimePhotoGroup> ret = new ArrayList<TimePhotoGroup>();
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null) {
			int dstOffset = java.util.TimeZone.getDefault().getRawOffset();
			String sql = "select min(gtime) min_gtime, max(gtime) max_gtime, count(*) photo_count" +
					" from photo_info where " + condition +
					" group by (gtime+(" + dstOffset + "))/86400000 order by max_gtime desc limit " + (offset + groupLimit);
			Cursor c = db.rawQuery(sql, null);
			if(c != null) {
				int indexMinTime = c.getColumnIndex("min_gtime");
				int indexMaxTime = c.getColumnIndex("max_gtime");
				int indexPhotoCount = c.getColumnIndex("photo_count");
				do {
					if(!c.moveToPosition(offset)) {
						break;
					}
					do{
						if(ret.size() >= groupLimit) {
							break;
						}
						long timeBegin = c.getLong(indexMinTime);
						long timeEnd = c.getLong(indexMaxTime);
						int count = c.getInt(indexPhotoCount);
						TimePhotoGroup group = new TimePhotoGroup();
						group.timeBegin = timeBegin;
						group.timeEnd = timeEnd;
						group.totalCount = count;
						group.photos = getTimePhotosByConditon(group.timeBegin,
								group.timeEnd, 0, photoLimit, condition);
						ret.add(group);
					}
					while(c.moveToNext());
				} while(false);
				c.close();
			}
		}
		return ret;
	}
	
	/**
	 * Uses the same day key as getTimeGroupsByCondition, so the count matches the number of groups
	 * it can page through.
	 */
	private int getTimeGroupCountByCondition(String condition) {
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db == null)
			return 0;
		int ret = 0;
		int dstOffset = java.util.TimeZone.getDefault().getRawOffset();
		String sql = "select count(distinct((gtime+(" + dstOffset + "))/86400000)) from photo_info where " + condition;
		Cursor c = db.rawQuery(sql, null);
		if(c != null) {
			if(c.moveToFirst()) {
				ret = c.getInt(0);
			}
			c.close();
		}
		return ret;
	}
	
	/**
	 * The public counters, pages and day groups from here on pair one of the four conditions with
	 * one of the three helpers.
	 */
	public int getCloudPhotoCount() {
		return getPhotoCountByCondition(CLOUD_COND);
	}
	
	public List<PhotoInfo> getCloudPhotos(long timeBegin, long timeEnd, 
			int offset, int limit) {
		return getTimePhotosByConditon(timeBegin, timeEnd, offset, limit, CLOUD_COND);
	}
	
	public List<TimePhotoGroup> getCloudGroups(int offset, int groupLimit,
			int photoLimit) {
		return getTimeGroupsByCondition(offset, groupLimit, photoLimit, CLOUD_COND);
	}
	
	public int getCloudTimeGroupCount() {
		return getTimeGroupCountByCondition(CLOUD_COND);
	}
	
	public int getPrivacyPhotoCount() {
		return getPhotoCountByCondition(PRIVACY_COND);
	}
	
	public List<PhotoInfo> getPrivacyPhotos(long timeBegin,
			long timeEnd, int offset, int limit) {
		return getTimePhotosByConditon(timeBegin, timeEnd, offset, limit, PRIVACY_COND);
	}
	
	public List<TimePhotoGroup> getPrivacyGroups(int offset, int groupLimit,
			int photoLimit) {
		return getTimeGroupsByCondition(offset, groupLimit, photoLimit, PRIVACY_COND);
	}
	
	public int getPrivacyTimeGroupCount() {
		return getTimeGroupCountByCondition(PRIVACY_COND);
	}
	
	public int getNoFacePhotoCount() {
		return getPhotoCountByCondition(NO_FACE_COND);
	}
	
	public List<PhotoInfo> getNoFacePhotos(long timeBegin, long timeEnd,
			int offset, int limit) {
		return getTimePhotosByConditon(timeBegin, timeEnd, offset, limit, NO_FACE_COND);
	}
	
	public List<TimePhotoGroup> getNoFaceGroups(int offset, int groupLimit,
			int photoLimit) {
		return getTimeGroupsByCondition(offset, groupLimit, photoLimit, NO_FACE_COND);
	}
	
	public int getNoFaceTimeGroupCount() {
		return getTimeGroupCountByCondition(NO_FACE_COND);
	}
	
	public int getNoBabyPhotoCount() {
		return getPhotoCountByCondition(NO_BABY_COND);
	}
	
	public List<PhotoInfo> getNoBabyPhotos(long timeBegin, long timeEnd,
			int offset, int limit) {
		return getTimePhotosByConditon(timeBegin, timeEnd, offset, limit, NO_BABY_COND);
	}
	
	public List<TimePhotoGroup> getNoBabyGroups(int offset, int groupLimit,
			int photoLimit) {
		return getTimeGroupsByCondition(offset, groupLimit, photoLimit, NO_BABY_COND);
	}
	
	public int getNoBabyTimeGroupCount() {
		return getTimeGroupCountByCondition(NO_BABY_COND);
	}
	
	/////////////////////PhotoInfo
	
	public static PhotoInfo cursor2PhotoInfo(Cursor cursor) {
		PhotoInfo info = new PhotoInfo();
		info.mPhotoMd5 = cursor.getString(cursor.getColumnIndex("photo_md5"));
		info.mType = cursor.getInt(cursor.getColumnIndex("type"));
		info.mWidth = cursor.getInt(cursor.getColumnIndex("width"));
		info.mHeight = cursor.getInt(cursor.getColumnIndex("height"));
		info.mSize = cursor.getInt(cursor.getColumnIndex("size"));
		info.mGTime = cursor.getLong(cursor.getColumnIndex("gtime"));
		info.mOTime = cursor.getLong(cursor.getColumnIndex("otime"));
		info.mCamera = cursor.getString(cursor.getColumnIndex("camera"));
		info.mRotate = cursor.getInt(cursor.getColumnIndex("rotate"));
		info.mLatitiude = cursor.getInt(cursor.getColumnIndex("latitude"));
		info.mLongitude = cursor.getInt(cursor.getColumnIndex("longitude"));
		info.mAltitude = cursor.getInt(cursor.getColumnIndex("altitude"));
		info.mFaceDetectRound = cursor.getInt(cursor.getColumnIndex("face_detected"));
		info.mFaceLibVer = cursor.getInt(cursor.getColumnIndex("face_lib_ver"));
		info.mFaceDetectRoundLocal = cursor.getInt(cursor.getColumnIndex("face_detected_local"));
		
		info.mPoi = new PoiInfo();
		info.mPoi.mFormatedAddr = cursor.getString(cursor.getColumnIndex("formated_addr"));
		info.mPoi.mCountry = cursor.getString(cursor.getColumnIndex("country"));
		info.mPoi.mProvince = cursor.getString(cursor.getColumnIndex("province"));
		info.mPoi.mCity = cursor.getString(cursor.getColumnIndex("city"));
		info.mPoi.mDistrict = cursor.getString(cursor.getColumnIndex("district"));
		info.mPoi.mStreet = cursor.getString(cursor.getColumnIndex("street"));
		info.mPoi.mStreetNo = cursor.getString(cursor.getColumnIndex("street_no"));
		info.mPoi.mScenicSpots = cursor.getString(cursor.getColumnIndex("scenic_spots"));
		info.mPoi.mPoiNearest = cursor.getString(cursor.getColumnIndex("poi_nearest"));
		info.mPoi.mPoiGroup = cursor.getString(cursor.getColumnIndex("poi_group"));
		
		info.mInLocal = cursor.getInt(cursor.getColumnIndex("inlocal"));
		info.mInCloud = cursor.getInt(cursor.getColumnIndex("incloud"));
		info.mIsPrivacy = cursor.getInt(cursor.getColumnIndex("is_privacy"));
		info.mIsMisc = cursor.getInt(cursor.getColumnIndex("is_misc"));
		info.mSeqNo = cursor.getLong(cursor.getColumnIndex("seq"));
		
		return info;
	}
	
	/**
	 * Photos with no row, or neither in the cloud nor local, take the uid from AlbumModel; a
	 * result of 0 falls back to the signed-in user's uid.
	 */
	public int getPhotoUid(String md5){
		PhotoInfo info = getPhotoDB(md5);
		int uid = 0;
		if (info == null || (info.mInCloud != 2 && info.mInLocal == 0)) {
			AlbumModel albumModel = getModel(AlbumModel.class);
			uid = albumModel.getAlbumPhotoUid(md5);
		}
		
		if(uid == 0) {
			uid = getModel(NetModel.class).sdkUserData().uid;
		}
		
		return uid;
	}
	
	/**
	 * Returns null for an empty md5, a missing database, no row, or any exception during the
	 * query.
	 */
	public PhotoInfo getPhotoDB(String md5) {
		if(TextUtils.isEmpty(md5))
			return null;
		final SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db == null)
			return null;

		PhotoInfo photoInfo = null;
		String sql = " select * from photo_info where photo_md5=? ";
		Cursor c=null;
		try {
			c = db.rawQuery(sql, new String[] { md5 });
			if (c != null && c.moveToNext()) {
				photoInfo = cursor2PhotoInfo(c);
			}
		} catch (Exception e) {
			// 查询失败时返回null
		} finally {
			if (c != null)
				c.close();
		}
		return photoInfo;
	}

	/**
	 * Each call broadcasts MSG_PHOTOINFO_CLOUD_CHANGED; values 2, 0 and 3 also send the messages
	 * below, while 1 sends nothing more.
	 */
	public void updateInCloudDB(String md5, int cloudTag) {
		final SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db == null)
			return;
		String sql = " update photo_info set incloud=? where photo_md5=? ";
		db.execSQL(sql, new Object[] { cloudTag, md5 });
		broadcastMessage(YYAlbumConstants.MSG_PHOTOINFO_CLOUD_CHANGED,
				null, null);
		
		if(cloudTag == 2) {
			//finishUpload
			broadcastMessage(YYAlbumConstants.MSG_PHOTO_ADDED_TO_CLOUD, md5, null);
		} else if(cloudTag == 0 || cloudTag == 3) {
			//finishDelete
			broadcastMessage(YYAlbumConstants.MSG_PHOTO_REMOVED_FROM_CLOUD, md5, null);
			// When a photo leaves the cloud and has no local copy, it disappears from view, so a
			// real location group is cleared and MSG_PHOTO_REMOVED is sent, as onLocalPhotoDel
			// does for local deletion.
			sql = "select inlocal,poi_group from photo_info where photo_md5=? ";
			Cursor c = db.rawQuery(sql, new String[] { md5 });
			if (c != null && c.moveToNext()) {
				int idx = c.getColumnIndex("inlocal");
				int inLocal = c.getInt(idx);
				if(inLocal == 0){
					idx = c.getColumnIndex("poi_group");
					String poigroup = c.getString(idx);
					if(!TextUtils.isEmpty(poigroup)&&!TextUtils.equals(poigroup, PhotoModel.POI_NAME_OTHER)){
						List<String> photoLists = new ArrayList<String>();
						photoLists.add(md5);
						updatePhotosLocation(photoLists, "");
					}
					broadcastMessage(YYAlbumConstants.MSG_PHOTO_REMOVED, md5, null);
				}
			}
			
			if(c!=null){
				c.close();
			}
		}
	}
	
	/**
	 * Unpacks the mask with PPhotoInfo into four columns; it writes the database only and sends no
	 * broadcast.
	 */
	public void updateMaskDB(String md5, int mask) {
		final SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db == null)
			return;
		int faceDetected = PPhotoInfo.faceDetectRound(mask);
		int faceLibVer = PPhotoInfo.faceLibVer(mask);
		int isPrivacy = PPhotoInfo.isPrivacy(mask) ? 1 : 0;
		int isMisc = PPhotoInfo.isMisc(mask) ? 1 : 0;
		String sql = " update photo_info set face_detected=?, face_lib_ver=?, is_privacy=?, is_misc=? where photo_md5=? ";
		db.execSQL(sql, new Object[] { faceDetected, faceLibVer, isPrivacy, isMisc, md5 });
	}
	
	/**
	 * Writes POI detail columns only; poi_group is changed separately by updatePoiGroupDB.
	 */
	public void updatePoiDB(String md5, PoiInfo info) {
		final SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db == null)
			return;
		String sql = " update photo_info set formated_addr=?, country=?, province=?, city=?, district=?, street=?, street_no=?, scenic_spots=?, poi_nearest=? where photo_md5=? ";
		db.execSQL(sql, new Object[] {
				info.mFormatedAddr, info.mCountry, info.mProvince, info.mCity, info.mDistrict,
				info.mStreet, info.mStreetNo, info.mScenicSpots, info.mPoiNearest, md5
				});
	}
	
	public boolean updatePoiGroupDB(String md5, String group) {
		final SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db == null)
			return false;
		
		ContentValues values = new ContentValues();
		values.put("poi_group", group);
		// The extra poi_group!=? clause makes an unchanged group update no rows, so false means no
		// row or nothing changed; batchUpdatePhotoPoiGroup relies on this to broadcast only real
		// changes.
		int ret = db.update("photo_info", values, "photo_md5=? and poi_group!=?", new String[]{ md5, group });
		if(ret <= 0)
			return false;
		return true;
	}

	/**
	 * Writes a PhotoInfo into photo_info, updating an existing row or inserting a new one.
	 */
	public void updatePoiMaskSeqOrInsertDB(PhotoInfo info) { 
		final SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db == null)
			return;

		// Normalizes the caller's object in place, so its times read 0 afterwards.
		if(info.mGTime == Long.MAX_VALUE)
			info.mGTime = 0;
		if(info.mOTime == Long.MAX_VALUE)
			info.mOTime = 0;
		
		String sql = " select incloud,is_privacy from photo_info where photo_md5=? ";
		Cursor c = db.rawQuery(sql, new String[] { info.mPhotoMd5 });
		if (c != null && c.moveToNext()) {
			int preIncloud = c.getInt(0);
			int preIsPrivacy = c.getInt(1);
			
			// An update keeps the row's type, size, camera, coordinates and inlocal, and
			// overwrites the time, face, POI, group, cloud, privacy, misc and seq columns.
			sql = " update photo_info set gtime=?, otime=?, face_detected=?, face_lib_ver=?, formated_addr=?, country=?, "
					+ "province=?, city=?, district=?, street=?, street_no=?, scenic_spots=?, poi_nearest=?, poi_group=?, "
					+ "incloud=?, is_privacy=?, is_misc=?, seq=? where photo_md5=? ";
			db.execSQL(sql, new Object[] { info.mGTime, info.mOTime, info.mFaceDetectRound, info.mFaceLibVer,
					info.mPoi.mFormatedAddr, info.mPoi.mCountry, info.mPoi.mProvince, info.mPoi.mCity, info.mPoi.mDistrict,
					info.mPoi.mStreet, info.mPoi.mStreetNo, info.mPoi.mScenicSpots, info.mPoi.mPoiNearest, info.mPoi.mPoiGroup, info.mInCloud, 
					info.mIsPrivacy, info.mIsMisc, info.mSeqNo, info.mPhotoMd5 });

			// Broadcasts only when the cloud or privacy flag actually changed, not for every
			// update.
			if(preIncloud != info.mInCloud)
				broadcastMessage(YYAlbumConstants.MSG_PHOTOINFO_CLOUD_CHANGED, null, null);
			if(preIsPrivacy != info.mIsPrivacy)
				broadcastMessage(YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED, null, null);
		} else {
			sql = " insert into photo_info("
					+ "photo_md5,type,width,height,size,gtime,otime,camera,rotate,latitude,longitude,altitude,face_detected,face_lib_ver,"
					+ "formated_addr,country,province,city,district,street,street_no,scenic_spots,poi_nearest,poi_group,inlocal,incloud,is_privacy,is_misc,seq) "
					+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
			db.execSQL(sql, new Object[] { info.mPhotoMd5, info.mType, info.mWidth, info.mHeight,
					info.mSize, info.mGTime, info.mOTime, info.mCamera, info.mRotate,
					info.mLatitiude, info.mLongitude, info.mAltitude, info.mFaceDetectRound, info.mFaceLibVer,
					info.mPoi.mFormatedAddr, info.mPoi.mCountry,info.mPoi.mProvince, info.mPoi.mCity, info.mPoi.mDistrict,
					info.mPoi.mStreet, info.mPoi.mStreetNo, info.mPoi.mScenicSpots, info.mPoi.mPoiNearest, info.mPoi.mPoiGroup,
					info.mInLocal, info.mInCloud, info.mIsPrivacy, info.mIsMisc, info.mSeqNo});
			// An inserted row broadcasts MSG_PHOTOINFO_ADDED, which makes onMessage run the GPS
			// query task.
			broadcastMessage(YYAlbumConstants.MSG_PHOTOINFO_ADDED,info.mPhotoMd5, null);
		}
		
		if(c!=null){
			c.close();
		}
	}


	/**
	 * Returns the highest seq in photo_info, or 0 when there is no database or no row.
	 */
	public long getMaxSeq() {
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db == null)
			return 0;
		long ret = 0;
		String sql = " select max(seq) from photo_info ";
		Cursor c = db.rawQuery(sql, null);
		if (c != null && c.moveToNext()) {
			ret = c.getLong(0);
		}
		if(c!=null){
			c.close();
		}
		
		return ret;
	}
	
	/**
	 * Sets incloud to 1 and then at once to 2 through addPhotoToCloud, so two cloud-changed
	 * broadcasts follow. An md5 with no row is only logged.
	 */
	private void handlePhotoUploaded(String md5) {
		PhotoInfo info = getPhotoDB(md5);
		if(info == null) {
			VLDebug.logD("handlePhotoUploaded but PhotoInfo null: " + md5);
			return;
		}
		updateInCloudDB(md5, 1); // indicate data transmitted done
		addPhotoToCloud(info);
	}

	/**
	 * The local flag becomes 2 before the request is sent. The call passes no listener; its
	 * registered async response only triggers reqDSync.
	 */
	public void addPhotoToCloud(PhotoInfo info) {
		// update cloud flag
		updateInCloudDB(info.mPhotoMd5, 2);
		// add photo to cloud
		PAddPhotoReq req = new PAddPhotoReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1photo_info = new PPhotoInfo(info);
		
		mNetModel.asyncReqlinkd(ProtoUris.kAddPhotoReq, req, ProtoUris.kAddPhotoResp, PAddPhotoResp.class, null);
	}
	
	/**
	 * Marks the row with incloud 3 first, which broadcasts the removal and may clear its group,
	 * and then sends the delete; its response schedules a diff sync.
	 */
	public void deletePhotoFromCloud(String md5) {
		// unmark as incloud
		updateInCloudDB(md5, 3);
		// delete photo from cloud
		PDeletePhotoReq req = new PDeletePhotoReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1photo_md5 = md5;
		mNetModel.asyncReqlinkd(ProtoUris.kDeletePhotoReq, req, ProtoUris.kDeletePhotoResp, PDeletePhotoResp.class, null);
	}
	
	/**
	 * Queries one photo's cloud record for the given owner uid; the result reaches listener and
	 * the return value is that of reqlinkd.
	 */
	public boolean getPhotoFromCloud(int uid, String md5, ResResultListener<PGetPhotoInfoResp> listener)
	{
		PGetPhotoInfoReq req = new PGetPhotoInfoReq();
		req.f0uid = uid;
		req.f1photo_md5 = md5;
		return mNetModel.reqlinkd(ProtoUris.kGetPhotoInfoReq, req, ProtoUris.kGetPhotoInfoResp, PGetPhotoInfoResp.class, listener, false);
	}
	
	/**
	 * A null or empty list returns false without sending a request.
	 */
	public boolean getPhotoListFromCloud(int uid, List<String> md5s, ResResultListener<PGetPhotoInfoListResp> listener) {
		if(md5s == null || md5s.isEmpty()) {
			return false;
		}
		PGetPhotoInfoListReq req = new PGetPhotoInfoListReq();
		req.f0uid = uid;
		req.f1photo_md5s = md5s;
		return mNetModel.reqlinkd(ProtoUris.kGetPhotoInfoListReq, req, ProtoUris.kGetPhotoInfoListResp, PGetPhotoInfoListResp.class, listener, false);
	}
	
	/**
	 * Rebuilds the mask from the row's face round, library version and misc flag with the new
	 * privacy bit; no row means no change and no broadcast.
	 */
	public void markPrivacy(String md5, boolean isPrivacy) {
		PhotoInfo info = getPhotoDB(md5);
		if(info != null) {
			int mask = PPhotoInfo.genMask(isPrivacy, info.mFaceDetectRound, info.mFaceLibVer, info.mIsMisc != 0);
			updatePhotoMask(md5, mask);
			broadcastMessage(YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED, null, null);
		}
	}
	
	/**
	 * Md5s with no row are skipped, yet the privacy broadcast is sent even when none were found.
	 */
	public void batchMarkPrivacy(List<String> md5s, boolean isPrivacy) {
		if(md5s == null || md5s.isEmpty()) {
			return;
		}
		HashMap<String, Integer> changes = new HashMap<String, Integer>();
		for(String md5: md5s) {
			PhotoInfo info = getPhotoDB(md5);
			if(info != null) {
				int mask = PPhotoInfo.genMask(isPrivacy, info.mFaceDetectRound, info.mFaceLibVer, info.mIsMisc != 0);
				changes.put(md5, mask);
			}
		}
		batchUpdatePhotoMask(changes);
		broadcastMessage(YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED, null, null);
	}
	
	/**
	 * Writes face_detected_local and face_lib_ver only; no server request follows, and an SQL
	 * error is swallowed.
	 */
	public void markFaceDetectedLocal(String md5, int round, int masklibver)
	{
		final SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db == null)
			return;
		String sql = "update photo_info set face_detected_local=?, face_lib_ver=? where photo_md5=?";
		try {
			db.execSQL(sql, new Object[] {round,masklibver, md5});
		} catch (Exception e) {

		}
	}
	
	/**
	 * Keeps each photo's privacy and misc bits and sets the new face round and library version; it
	 * sends no broadcast.
	 */
	public void batchMarkFaceDetected(List<String> md5s, int faceDetectRound, int faceLibVer) {
		if(md5s == null || md5s.isEmpty()) {
			return;
		}
		HashMap<String, Integer> maskMap = new HashMap<String, Integer>();
		for(String md5: md5s) {
			PhotoInfo info = getPhotoDB(md5);
			if(info != null) {
				int mask = PPhotoInfo.genMask(info.mIsPrivacy != 0, faceDetectRound, faceLibVer, info.mIsMisc != 0);
				maskMap.put(md5, mask);
			}
		}
		
		batchUpdatePhotoMask(maskMap);
	}
	
	/**
	 * Each map value gives the new misc state for its md5; privacy and face fields come from the
	 * stored row.
	 */
	public void batchMarkMisc(HashMap<String, Boolean> changes) {
		if(changes == null || changes.isEmpty()) {
			return;
		}
		HashMap<String, Integer> maskMap = new HashMap<String, Integer>();
		for(String md5: changes.keySet()) {
			PhotoInfo info = getPhotoDB(md5);
			if(info != null) {
				Boolean isMisc = changes.get(md5);
				int mask = PPhotoInfo.genMask(info.mIsPrivacy != 0, info.mFaceDetectRound, info.mFaceLibVer, isMisc);
				maskMap.put(md5, mask);
			}
		}
		
		batchUpdatePhotoMask(maskMap);
		broadcastMessage(YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED, null, null);
	}
	
	public void updatePhotoMask(String md5, int mask) {
		// 1. update local
		// 2. update cloud
		updateMaskDB(md5, mask);
		
		// The row is read again after the write so that only photos with incloud 2 are sent to the
		// server.
		PhotoInfo info = getPhotoDB(md5);
		if(info != null && info.mInCloud == 2) {
			// update cloud
			PUpdatePhotoMaskReq req = new PUpdatePhotoMaskReq();
			req.f0uid = mNetModel.sdkUserData().uid;
			req.f1photo_md5 = md5;
			req.f2mask = mask;
			
			mNetModel.asyncReqlinkd(ProtoUris.kUpdatePhotoMaskReq, req, ProtoUris.kUpdatePhotoMaskResp, PUpdatePhotoMaskResp.class, null);
		}
	}
	
	/**
	 * Writes every mask locally, then sends all cloud photos' masks in one batch request; no
	 * request is sent if none are in the cloud.
	 */
	public void batchUpdatePhotoMask(Map<String, Integer> changes) {
		if(changes == null || changes.isEmpty()) {
			return;
		}
		HashMap<String, Integer> reqChanges = new HashMap<String, Integer>();
		for(Map.Entry<String, Integer> entry: changes.entrySet()) {
			String md5 = entry.getKey();
			Integer mask = entry.getValue();
			updateMaskDB(md5, mask);
			
			PhotoInfo info = getPhotoDB(md5);
			if(info != null && info.mInCloud == 2) {
				reqChanges.put(md5, mask);
			}
		}
		if(!reqChanges.isEmpty()) {
			// update cloud
			PBatchUpdatePhotoMaskReq req = new PBatchUpdatePhotoMaskReq();
			req.f0uid = mNetModel.sdkUserData().uid;
			req.f1mask_map = reqChanges;
			
			mNetModel.asyncReqlinkd(ProtoUris.kBatchUpdatePhotoMaskReq, req, ProtoUris.kBatchUpdatePhotoMaskResp, PBatchUpdatePhotoMaskResp.class, null);
		}
	}
	
	/**
	 * Same pattern as batchUpdatePhotoMask: POI details are written for each md5, and only cloud
	 * rows go into a single server request.
	 */
	public void batchUpdatePhotoPoi(Map<String, PoiInfo> changes) {
		if(changes == null || changes.isEmpty()) {
			return;
		}
		HashMap<String, PPoiInfo> reqChanges = new HashMap<String, PPoiInfo>();
		for(Map.Entry<String, PoiInfo> entry: changes.entrySet()) {
			String md5 = entry.getKey();
			PoiInfo poi = entry.getValue();
			updatePoiDB(md5, poi);
			
			PhotoInfo info = getPhotoDB(md5);
			if(info != null && info.mInCloud == 2) {
				reqChanges.put(md5, new PPoiInfo(poi));
			}
		}
		if(!reqChanges.isEmpty()) {
			// update cloud
			PBatchUpdatePhotoPoiReq req = new PBatchUpdatePhotoPoiReq();
			req.f0uid = mNetModel.sdkUserData().uid;
			req.f1poi_map = reqChanges;
			
			mNetModel.asyncReqlinkd(ProtoUris.kBatchUpdatePhotoPoiReq, req, ProtoUris.kBatchUpdatePhotoPoiResp, PBatchUpdatePhotoPoiResp.class, null);
		}
	}
	
	public void batchUpdatePhotoPoiGroup(Map<String, String> changes) {
		if(changes == null || changes.isEmpty()) {
			return;
		}
		// countOK counts rows whose group actually changed, so one broadcast covers the whole
		// batch and none is sent when nothing changed.
		int countOK = 0;
		HashMap<String, String> reqChanges = new HashMap<String, String>();

		for(Map.Entry<String, String> entry: changes.entrySet()) {
			String md5 = entry.getKey();
			String group = entry.getValue();
			if(updatePoiGroupDB(entry.getKey(), group)) {
				countOK++;
			}
			
			PhotoInfo info = getPhotoDB(md5);
			// Unlike mask and POI changes, rows with incloud 3 are sent too, and a cloud row is
			// sent even when its local group was already equal.
			if(info != null && (info.mInCloud == 2 || info.mInCloud == 3)) {
				reqChanges.put(md5, group);
			}
		}
		
		if(countOK > 0) {
			broadcastMessage(YYAlbumConstants.MSG_PHOTOINFO_POIGROUP_CHANGED, null, null);
		}
		
		if(!reqChanges.isEmpty()) {
			// update cloud
			PBatchUpdatePhotoPoiGroupReq req = new PBatchUpdatePhotoPoiGroupReq();
			req.f0uid = mNetModel.sdkUserData().uid;
			req.f1poi_map = reqChanges;
			mNetModel.asyncReqlinkd(ProtoUris.kBatchUpdatePhotoPoiGroupReq, req, ProtoUris.kBatchUpdatePhotoPoiGroupResp, PBatchUpdatePhotoPoiGroupResp.class, null);
		}
	}

	/**
	 * Asks the server for the signed-in user's photo changes for the given seq and limit; the
	 * result reaches listener and the return value is that of reqlinkd.
	 */
	public boolean getCloudChanges(long seq, int limit, ResResultListener<PGetPhotoChangeBySeqResp> listener) {
		PGetPhotoChangeBySeqReq req = new PGetPhotoChangeBySeqReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1seq_no = seq;
		req.f2limit = limit;
		return mNetModel.reqlinkd(ProtoUris.kGetPhotoChangeBySeqReq, req, 
				ProtoUris.kGetPhotoChangeBySeqResp, PGetPhotoChangeBySeqResp.class, listener, false);
	}
}
