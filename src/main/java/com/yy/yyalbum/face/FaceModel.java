/*
 * Keeps the per-user face_info table in the local SQLite database in step with the server, and
 * drives face detection and upload through a set of background tasks. onCreate builds the tasks
 * and subscribes to photo, album and login messages. onMessage then wakes, terminates or runs
 * those tasks as the login state and photo data change, chaining the first detection pass into
 * upload, an mAddMTask run and idle detection. The remaining public methods read and write
 * face_info: queries that pick photos to detect and faces to upload, group or delete, and writers
 * that keep seq numbers, incloud states and grouping masks. Add, delete and tag-status requests
 * update the local rows first, and each response that comes back schedules a delayed mDSyncTask
 * run.
 */
package com.yy.yyalbum.face;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.YYAlbumBaseModel;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.face.proto.PAddFaceReq;
import com.yy.yyalbum.face.proto.PAddFaceResp;
import com.yy.yyalbum.face.proto.PDeleteFaceReq;
import com.yy.yyalbum.face.proto.PDeleteFaceResp;
import com.yy.yyalbum.face.proto.PGetFaceChangeBySeqReq;
import com.yy.yyalbum.face.proto.PGetFaceChangeBySeqResp;
import com.yy.yyalbum.face.proto.PGetSimilarFacesReq;
import com.yy.yyalbum.face.proto.PGetSimilarFacesResp;
import com.yy.yyalbum.face.proto.PSetFaceTagStatusReq;
import com.yy.yyalbum.face.proto.PSetFaceTagStatusResp;
import com.yy.yyalbum.netreq.AsyncOpMgr;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.proto.ProtoUris;
import com.yy.yyalbum.proto.cmn.PFaceInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLMessageManager;
import com.yy.yyalbum.vl.VLResHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FaceModel extends YYAlbumBaseModel {

	/**
	 * Built in onCreate; onMessage, uploadFace and reqDSync wake, run or terminate them, and none
	 * is null once onCreate has run.
	 */
	private FstDetectTask	mFstDetectTask;
	private IdleDetectTask	mIdleDetectTask;
	private FaceDSyncTask	mDSyncTask;
	private FaceUSyncTask	mUSyncTask;
	private FaceUploadTask	mUploadTask;
	private FaceAddMTask	mAddMTask;
	private NetModel		mNetModel;
	/**
	 * Cleared when the user comes online and set when an mDSyncTask run reports back, whether or
	 * not that run succeeded.
	 */
	private boolean			mIsDSyncDone;
	/**
	 * Set only after a first-pass detection run finishes while logged in; nothing in this class
	 * clears it again.
	 */
	private boolean			mDetectDone;

	/**
	 * Results of addOrUpdateFaceDB: IGNORED when nothing was written, ADDED for an insert or a
	 * deleted face coming back, CHANGED for any other update.
	 */
	public static final int	IGNORED		= 0;
	public static final int	ADDED		= 1;
	public static final int	CHANGED		= 2;

	/**
	 * Delay in ms that reqDSync puts on mDSyncTask before it runs: 1000 * 5 = 5000.
	 */
	private static final int	MAX_WAIT_MS	= 1000 * 5;

	@Override
	protected void onCreate() {
		super.onCreate();

		// Fetched first because regAsyncOps and every database and request method below go through
		// mNetModel.
		mNetModel = getModel(NetModel.class);

		mUSyncTask = new FaceUSyncTask();
		mDSyncTask = new FaceDSyncTask();

		mFstDetectTask = new FstDetectTask();
		mIdleDetectTask = new IdleDetectTask();

		mUploadTask = new FaceUploadTask();
		mAddMTask = new FaceAddMTask();

		// Every case in onMessage depends on its id being listed here; dropping an id silently
		// stops that reaction.
		registerMessageIds(YYAlbumConstants.MSG_PHOTOINFO_ADDED, YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED, YYAlbumConstants.MSG_PHOTOINFO_CLOUD_CHANGED, YYAlbumConstants.MSG_PHOTO_DSYNC_DONE, YYAlbumConstants.MSG_LOGIN_ST_LOGINED, YYAlbumConstants.MSG_LOGIN_ST_ONLINED, YYAlbumConstants.MSG_LOGIN_ST_OFFLINED, YYAlbumConstants.MSG_LOGIN_ST_LGOUTED, YYAlbumConstants.MSG_FACE_DETECT_DONE, YYAlbumConstants.MSG_ALBUMPHOTO_CHANGED, YYAlbumConstants.MSG_ALBUMINFO_REMOVE);
		// Must come after the mNetModel assignment, since it registers response handlers on it.
		regAsyncOps();
	}

	/**
	 * Runs mUploadTask, then mAddMTask once the upload run reports back, whatever its outcome,
	 * unless the user has logged out in the meantime.
	 */
	private void uploadFace(){
		mUploadTask.requestRun(null, new VLResHandler(2){

			@Override
			protected void handler(boolean isSucc) {
				// Checked when the callback arrives, not when the upload was requested, so a
				// logout in between stops the chain here.
				if (mNetModel.loginST() == NetModel.ST_LOGOUT) {
					VLDebug.logW("mUploadTask but logout");
					return;
				}
				mAddMTask.requestRun(null, null);
			}
		});
	}

	@Override
	public void onMessage(int msgId, Object msgParam) {
		super.onMessage(msgId, msgParam);
		switch (msgId) {
		// Detection tasks are woken but not put into service here; the DSYNC_DONE/ADDED/LOCAL_CHANGED cases
		// decide when they may serve.
		case YYAlbumConstants.MSG_LOGIN_ST_LOGINED:
			mFstDetectTask.wakeup();
			mFstDetectTask.setServicing(false);
			mIdleDetectTask.wakeup();
			mIdleDetectTask.setServicing(false);
			break;
		case YYAlbumConstants.MSG_LOGIN_ST_OFFLINED:
			VLDebug.logD("start offline");

			// msgParam carries a set of async handlers; each of the four tasks registers one,
			// which is completed from its terminate callback, or at once when requestTerminate
			// returns false.
			VLMessageManager.VLAsynHandlers ahs1 = (VLMessageManager.VLAsynHandlers) msgParam;
			final VLResHandler hDs = ahs1.registerHandler(2);
			// A false return is treated as nothing to wait for, so hDs is completed right here
			// instead of from the callback; the three blocks below follow the same pattern.
			if (!mDSyncTask.requestTerminate(new VLResHandler(2) {

				@Override
				protected void handler(boolean isSucc) {
					hDs.handlerSuccess();
					VLDebug.logD("offline done1");
				}
			})) {
				hDs.handlerSuccess();
				VLDebug.logD("offline done1");
			}
			final VLResHandler hUs = ahs1.registerHandler(2);
			if (!mUSyncTask.requestTerminate(new VLResHandler(2) {

				@Override
				protected void handler(boolean isSucc) {
					hUs.handlerSuccess();
					VLDebug.logD("offline done2");
				}
			})) {
				hUs.handlerSuccess();
				VLDebug.logD("offline done2");
			}
			// mUploadTask alone is cancelled before its terminate request.
			mUploadTask.cancel();
			final VLResHandler hUp = ahs1.registerHandler(2);
			if (!mUploadTask.requestTerminate(new VLResHandler(2) {

				@Override
				protected void handler(boolean isSucc) {
					hUp.handlerSuccess();
					VLDebug.logD("offline done3");
				}
			})) {
				hUp.handlerSuccess();
				VLDebug.logD("offline done3");
			}
			final VLResHandler hAd = ahs1.registerHandler(2);
			if (!mAddMTask.requestTerminate(new VLResHandler(2) {

				@Override
				protected void handler(boolean isSucc) {
					hAd.handlerSuccess();
					VLDebug.logD("offline done4");
				}
			})) {
				hAd.handlerSuccess();
				VLDebug.logD("offline done4");
			}
			break;
		case YYAlbumConstants.MSG_LOGIN_ST_LGOUTED:
			VLDebug.logD("start logout");

			VLMessageManager.VLAsynHandlers ahs2 = (VLMessageManager.VLAsynHandlers) msgParam;
			// Logout stops only the two detection tasks; in this class the sync, upload and
			// mAddMTask tasks are terminated only by the offline case above.
			final VLResHandler h1 = ahs2.registerHandler(2);
			if (!mFstDetectTask.requestTerminate(new VLResHandler(2) {

				@Override
				protected void handler(boolean isSucc) {
					h1.handlerSuccess();
					VLDebug.logD("logout done1");
				}
			})) {
				h1.handlerSuccess();
				VLDebug.logD("logout done1");
			}
			final VLResHandler h2 = ahs2.registerHandler(2);
			if (!mIdleDetectTask.requestTerminate(new VLResHandler(2) {

				@Override
				protected void handler(boolean isSucc) {
					h2.handlerSuccess();
					VLDebug.logD("logout done2");
				}
			})) {
				h2.handlerSuccess();
				VLDebug.logD("logout done2");
			}
			break;
		case YYAlbumConstants.MSG_LOGIN_ST_ONLINED:
			mDSyncTask.wakeup();
			// Cleared after the wakeups and before the run below, so isDSyncDone reads false until
			// this run reports back.
			mIsDSyncDone = false;
			mUSyncTask.wakeup();
			// mUSyncTask serves at once only if PhotoModel has finished its own sync; otherwise
			// servicing is switched on later by the DSYNC_DONE or photo-added cases.
			if (getModel(PhotoModel.class).isDSyncDone()) {
				mUSyncTask.setServicing(true);
			} else {
				mUSyncTask.setServicing(false);
			}
			mUploadTask.wakeup();
			mAddMTask.wakeup();

			//运行DSync
			mDSyncTask.requestRun(null, new VLResHandler(2) {

				@Override
				protected void handler(boolean isSucc) {
					// Set whether isSucc is true or false, so a failed run still counts as done.
					mIsDSyncDone = true;
				}
			});

			//运行USync
			mUSyncTask.requestRun(null, null);
			break;
		// Falls through on purpose: DSYNC_DONE forces every task into service and then runs the
		// same start-up as ADDED/LOCAL_CHANGED.
		case YYAlbumConstants.MSG_PHOTO_DSYNC_DONE:
			mFstDetectTask.setServicing(true);
			mIdleDetectTask.setServicing(true);
			mUSyncTask.setServicing(true);
			// falls through
		case YYAlbumConstants.MSG_PHOTOINFO_ADDED:
		case YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED:
			// With no network the two detection tasks serve at once, so detection can proceed
			// offline; mUSyncTask is left as it was.
			if (!NetworkStatUtils.isNetworkAvailable(app())) {
				mFstDetectTask.setServicing(true);
				mIdleDetectTask.setServicing(true);
			}

			// Once PhotoModel has synced, all three tasks serve regardless of network state.
			if (getModel(PhotoModel.class).isDSyncDone()) {
				mFstDetectTask.setServicing(true);
				mIdleDetectTask.setServicing(true);
				mUSyncTask.setServicing(true);
			}

			// Idle detection is requested only from this callback, so it never starts before a
			// first pass has reported back while logged in.
			mFstDetectTask.requestRun(true, new VLResHandler(2) {

				@Override
				protected void handler(boolean isSucc) {
					if (mNetModel.loginST() == NetModel.ST_LOGOUT) {
						VLDebug.logW("mFstDetectTask but logout");
						return;
					}
					mDetectDone = true;
					uploadFace();
					mIdleDetectTask.requestRun(null, null);
				}
			});

			mUSyncTask.requestRun(null, null);
			break;
		// Cloud photo changes, finished detection and album edits push local face state and retry
		// the upload chain; detection itself is not restarted here.
		case YYAlbumConstants.MSG_PHOTOINFO_CLOUD_CHANGED:
		case YYAlbumConstants.MSG_FACE_DETECT_DONE:
		case YYAlbumConstants.MSG_ALBUMINFO_REMOVE:
		case YYAlbumConstants.MSG_ALBUMPHOTO_CHANGED:
			mUSyncTask.requestRun(null, null);
			uploadFace();
			break;
		}
	}

	/**
	 * False from each online event until the mDSyncTask run it starts, or one started by reqDSync,
	 * reports back.
	 */
	public boolean isDSyncDone() {
		return mIsDSyncDone;
	}

	public boolean isDetectDone() {
		return mDetectDone;
	}

	/**
	 * True while the first-pass task has not finished; the idle task is not considered.
	 */
	public boolean isDetecting() {
		if (mFstDetectTask != null && !mFstDetectTask.isFinished()) {
			return true;
		}
		return false;
	}

	/**
	 * Tolerance fraction for isSimilarRect: each edge may differ by 20% of the mean of the smaller
	 * width and the smaller height.
	 */
	private static final double EPS = 0.2;

	/**
	 * Each of the three face write responses triggers reqDSync, so the local table is refreshed
	 * from the server after every add, delete or tag response arrives.
	 */
	private void regAsyncOps() {
		mNetModel.regAsyncOp(ProtoUris.kAddFaceReq, ProtoUris.kAddFaceResp, PAddFaceResp.class, new AsyncOpMgr.AsyncDataHandler() {

			@Override
			public void onAsyncData(int resUri, PRespBase obj) {
				reqDSync();
			}
		});
		mNetModel.regAsyncOp(ProtoUris.kDeleteFaceReq, ProtoUris.kDeleteFaceResp, PDeleteFaceResp.class, new AsyncOpMgr.AsyncDataHandler() {

			@Override
			public void onAsyncData(int resUri, PRespBase obj) {
				reqDSync();
			}
		});
		mNetModel.regAsyncOp(ProtoUris.kSetFaceTagStatusReq, ProtoUris.kSetFaceTagStatusResp
				, PSetFaceTagStatusResp.class, new AsyncOpMgr.AsyncDataHandler() {

					@Override
					public void onAsyncData(int resUri, PRespBase obj) {
						reqDSync();
					}
				});
	}

	/**
	 * Skipped after logout; otherwise delays mDSyncTask by MAX_WAIT_MS and requests a run that
	 * sets mIsDSyncDone when it reports back.
	 */
	private void reqDSync() {
		if (mNetModel.loginST() == NetModel.ST_LOGOUT) {
			VLDebug.logW("reqDSync but logout");
			return;
		}
		mDSyncTask.setDelay(MAX_WAIT_MS);
		mDSyncTask.requestRun(null, new VLResHandler(2) {

			@Override
			protected void handler(boolean isSucc) {
				mIsDSyncDone = true;
			}
		});
	}

	/**
	 * Builds "<external app home>/faces/<uid>/"; the trailing slash lets getFaceFilePath append
	 * the face md5 directly.
	 */
	public String faceDir() {
		int uid = mNetModel.sdkUserData().uid;
		// Masking into a long gives the unsigned decimal form of the uid, so -1 becomes
		// "4294967295" and the folder name is never negative.
		String suid = String.valueOf(uid & 0xffffffffL);
		return VLApplication.instance().getExternalAppHomeDir() + "/faces" + "/" + suid + "/";
	}

	public String getFaceFilePath(String faceMd5) {
		return faceDir() + faceMd5;
	}

	/**
	 * Copies one face_info row into a new FaceInfo and never returns null; the cursor must sit on
	 * a row that has every column read here, as a select * gives.
	 */
	public static FaceInfo cursor2FaceInfo(Cursor cursor) {
		FaceInfo ret = new FaceInfo();
		ret.mFaceId = cursor.getString(cursor.getColumnIndex("face_id"));

		ret.mFaceMd5 = cursor.getString(cursor.getColumnIndex("face_md5"));
		ret.mPhotoMd5 = cursor.getString(cursor.getColumnIndex("photo_md5"));
		ret.mTime = cursor.getLong(cursor.getColumnIndex("time"));
		ret.mScanRound = cursor.getInt(cursor.getColumnIndex("scan_round"));
		ret.mAge = cursor.getInt(cursor.getColumnIndex("age"));
		ret.mSex = cursor.getInt(cursor.getColumnIndex("sex"));
		ret.mConfidence = cursor.getLong(cursor.getColumnIndex("confidence"));
		ret.mYaw = cursor.getInt(cursor.getColumnIndex("yaw"));
		ret.mPitch = cursor.getInt(cursor.getColumnIndex("pitch"));
		ret.mRip = cursor.getInt(cursor.getColumnIndex("rip"));
		ret.mWidth = cursor.getInt(cursor.getColumnIndex("width"));
		ret.mHeight = cursor.getInt(cursor.getColumnIndex("height"));
		String tmpS = cursor.getString(cursor.getColumnIndex("rect_in_photo"));
		// A null or empty string leaves the rect field unparsed, at whatever FaceInfo holds by
		// default.
		if (!TextUtils.isEmpty(tmpS)) {
			ret.mRectInPhoto = Rect.fromIntString(tmpS);
		}
		tmpS = cursor.getString(cursor.getColumnIndex("rect_in_face"));
		if (!TextUtils.isEmpty(tmpS)) {
			ret.mRectInFace = Rect.fromIntString(tmpS);
		}
		// Stored as an integer column but narrowed to a byte, so only the low 8 bits are kept.
		ret.mRotate = (byte) cursor.getInt(cursor.getColumnIndex("rotate"));
		ret.mIsGrouped = cursor.getInt(cursor.getColumnIndex("is_grouped"));

		ret.mInCloud = cursor.getInt(cursor.getColumnIndex("incloud"));
		ret.mSeqNo = cursor.getLong(cursor.getColumnIndex("seq"));
		ret.mLibVer = cursor.getInt(cursor.getColumnIndex("lib_ver"));
		return ret;
	}

	/**
	 * @return true if the two rects nearly coincide, or their overlap covers
	 *         more than half of the smaller one
	 */
	private static boolean isSimilarRect(Rect r1, Rect r2) {
		int a1 = r1.width * r1.height;
		int a2 = r2.width * r2.height;

		int x = Math.max(r1.x, r2.x);
		int y = Math.max(r1.y, r2.y);

		int w = Math.max(0, Math.min(r1.x + r1.width, r2.x + r2.width) - x);
		int h = Math.max(0, Math.min(r1.y + r1.height, r2.y + r2.height) - y);
		// For r1 = (0,0,100,100) and r2 = (10,10,100,100): delta = 0.2 * (100 + 100) * 0.5 = 20,
		// every edge differs by 10, so the rects count as coinciding.
		double delta = EPS * (Math.min(r1.width, r2.width) + Math.min(r1.height, r2.height)) * 0.5f; //允许差别

		boolean isIncluded = false;
		if (Math.abs(r1.x - r2.x) <= delta && Math.abs(r1.y - r2.y) <= delta
				&& Math.abs(r1.x + r1.width - r2.x - r2.width) <= delta
				&& Math.abs(r1.y + r1.height - r2.y - r2.height) <= delta) {
			isIncluded = true;
		}
		// Containment also passes: r1 = (0,0,100,100) and r2 = (60,0,40,40) overlap by 40 * 40 =
		// 1600, which is more than 0.5 * 1600 = 800.
		return isIncluded || w * h > 0.5 * Math.min(a1, a2);
	}

	/**
	 * 判断人脸face是否已存在于exist中
	 */
	public static boolean isExist(List<FaceInfo> exist, FaceInfo face) {
		// A null face is reported as present, so it counts as a duplicate.
		if (face == null) {
			return true;
		}

		// Nothing to compare against, so any non-null face is new.
		if ((exist == null || exist.isEmpty())) {
			return false;
		}
        for (FaceInfo f : exist) {
			// Only mRectInPhoto is compared, and it must be set on both faces because
			// isSimilarRect reads its fields; the photo md5 is not checked.
			if (isSimilarRect(f.mRectInPhoto, face.mRectInPhoto)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an empty list when there is no user database; rows come sorted by photo_md5, so
	 * faces of one photo are adjacent.
	 */
	public List<FaceInfo> loadUngroupedFacesDB() {
		ArrayList<FaceInfo> ret = new ArrayList<>();

		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return ret;
		}
		// incloud 3 is the value deleteFaceDB writes, so this skips soft-deleted faces, as well as
		// faces in photos with a non-zero is_privacy.
		String sql = "select * from face_info where is_grouped=0 and incloud!=3 and photo_md5 not in (select photo_md5 from photo_info where is_privacy!=0) order by photo_md5 asc";

		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				FaceInfo face = cursor2FaceInfo(cursor);
				if (face != null) {
					ret.add(face);
				}
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Same filter as the no-argument overload, plus a face_id exclusion list built from quoted
	 * literals; excludeFaceIds must not be null.
	 */
	public List<FaceInfo> loadUngroupedFacesDB(List<String> excludeFaceIds) {
		ArrayList<FaceInfo> ret = new ArrayList<>();
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return ret;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("select * from face_info where is_grouped=0 and incloud!=3 and photo_md5 not in (select photo_md5 from photo_info where is_privacy!=0) and face_id not in (");
        for (int i = 0; i < excludeFaceIds.size(); i++) {
			// quotes are doubled so an id can't break out of its literal
			sb.append("'").append(String.valueOf(excludeFaceIds.get(i)).replace("'", "''")).append("'");
			if (i < excludeFaceIds.size() - 1) {
				sb.append(",");
			}
		}
		sb.append(") order by photo_md5 asc");
		Cursor cursor = db.rawQuery(sb.toString(), null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				FaceInfo face = cursor2FaceInfo(cursor);
				if (face != null) {
					ret.add(face);
				}
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Counts the rows loadUngroupedFacesDB() would return, so the two where clauses must be kept
	 * identical; returns 0 with no database.
	 */
	public int getUngroupedFaceCountDB() {
		int ret = 0;

		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return ret;
		}

		String sql = "select count(face_id) from face_info where is_grouped=0 and incloud!=3 and photo_md5 not in (select photo_md5 from photo_info where is_privacy!=0)";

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
	 * Count counterpart of loadUngroupedFacesDB(List); its filter and exclusion list must match
	 * that method's.
	 */
	public int getUngroupedFaceCountDB(List<String> excludeFaceIds) {
		int ret = 0;

		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return ret;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("select count(face_id) from face_info where is_grouped=0 and incloud!=3 and photo_md5 not in (select photo_md5 from photo_info where is_privacy!=0) and face_id not in (");
        for (int i = 0; i < excludeFaceIds.size(); i++) {
			// quotes are doubled so an id can't break out of its literal
			sb.append("'").append(String.valueOf(excludeFaceIds.get(i)).replace("'", "''")).append("'");
			if (i < excludeFaceIds.size() - 1) {
				sb.append(",");
			}
		}
		sb.append(")");

		Cursor cursor = db.rawQuery(sb.toString(), null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret = cursor.getInt(0);
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Photos for the first detection pass: local, non-misc, type-0 files that are undetected in
	 * both counters, or that have no face rows and an older face_lib_ver than
	 * FaceDetector.LIB_VER.
	 */
	public List<DetectItem> loadFstUndetectedPhotos() {
		List<DetectItem> itemList = new ArrayList<DetectItem>();

		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return itemList;
		}

		// round is the higher of the two detection counters; for example, face_detected 1 and
		// face_detected_local 2 give curRound 2.
		String sql = "SELECT file_info.path, file_info.photo_md5, photo_info.gtime, max(photo_info.face_detected, photo_info.face_detected_local) round  FROM file_info, photo_info WHERE file_info.type=0 AND file_info.photo_md5=photo_info.photo_md5 AND (photo_info.inlocal=1 AND photo_info.is_misc=0) AND ( (photo_info.face_detected=0 AND photo_info.face_detected_local=0) OR (photo_info.photo_md5 not in (select distinct(photo_md5) from face_info) AND photo_info.face_lib_ver<?) )";

		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(FaceDetector.LIB_VER) });
		if (cursor != null) {
			// Column indexes are looked up once, before the loop, since every row has the same
			// layout.
			int idxMd5 = cursor.getColumnIndex("photo_md5");
			int idxPath = cursor.getColumnIndex("path");
			int idxGTime = cursor.getColumnIndex("gtime");
			int idxRound = cursor.getColumnIndex("round");

			while (cursor.moveToNext()) {
				DetectItem item = new DetectItem();

				item.md5 = cursor.getString(idxMd5);
				item.filePath = cursor.getString(idxPath);
				item.gtime = cursor.getInt(idxGTime);
				item.curRound = cursor.getInt(idxRound);

				itemList.add(item);
			}
			cursor.close();
		}
		return itemList;
	}

	/**
	 * Photos for idle detection: local, non-misc, type-0 files with both counters below 2 or an
	 * older face_lib_ver, and with no face rows.
	 */
	public List<DetectItem> loadIdleUndetectedPhotos() {
		List<DetectItem> itemList = new ArrayList<DetectItem>();

		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return itemList;
		}

		// Unlike the first-pass query, the no-face-rows condition applies to both branches here,
		// so a photo with any face row, deleted ones included, is never picked.
		String sql = "SELECT file_info.path, file_info.photo_md5, photo_info.gtime, max(photo_info.face_detected, photo_info.face_detected_local) round  FROM file_info, photo_info WHERE file_info.type=0 AND file_info.photo_md5=photo_info.photo_md5 AND (photo_info.inlocal=1 AND photo_info.is_misc=0) AND ( (photo_info.face_detected<2 AND photo_info.face_detected_local<2) OR (photo_info.face_lib_ver<?) ) AND photo_info.photo_md5 not in (select distinct(photo_md5) from face_info)";

		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(FaceDetector.LIB_VER) });
		if (cursor != null) {
			int idxMd5 = cursor.getColumnIndex("photo_md5");
			int idxPath = cursor.getColumnIndex("path");
			int idxGTime = cursor.getColumnIndex("gtime");
			int idxRound = cursor.getColumnIndex("round");

			while (cursor.moveToNext()) {
				DetectItem item = new DetectItem();

				item.md5 = cursor.getString(idxMd5);
				item.filePath = cursor.getString(idxPath);
				item.gtime = cursor.getInt(idxGTime);
				item.curRound = cursor.getInt(idxRound);

				itemList.add(item);
			}
			cursor.close();
		}
		return itemList;
	}

	/**
	 * Soft-deletes, locally and on the server, every non-deleted face whose photo has no
	 * photo_info row with inlocal non-zero or incloud 2.
	 */
	public void syncDeletedFaces() {
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return;
		}

		ArrayList<String> faceIds = new ArrayList<>();
		String sql = "select face_id from face_info WHERE incloud!=3 and photo_md5 not in (select photo_md5 from photo_info where inlocal!=0 or incloud=2)";

		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			int idxFaceId = cursor.getColumnIndex("face_id");
			while (cursor.moveToNext()) {
				String faceId = cursor.getString(idxFaceId);
				faceIds.add(faceId);
			}
			cursor.close();
		}

		// No request is sent when nothing matched.
		if (!faceIds.isEmpty()) {
			VLDebug.logD("syncDeletedFaces count:" + faceIds.size());
			deleteFaces(faceIds);
		}
	}

	/**
	 * Clears the grouped flag, locally and on the server, for grouped non-deleted faces whose
	 * photo has no album_photo row with incloud other than 2.
	 */
	public void syncUngroupedFaces() {
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return;
		}

		// The outer photo_info subquery also leaves out faces whose photo_md5 has no photo_info
		// row.
		String sql = "select face_id from face_info where is_grouped=1 and incloud!=3 and photo_md5 in (select photo_md5 from photo_info where photo_md5 not in (select distinct(photo_md5) from album_photo where incloud!=2) )";

		ArrayList<String> faceIds = new ArrayList<>();
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				faceIds.add(cursor.getString(0));
			}
			cursor.close();
		}

		if (!faceIds.isEmpty()) {
			VLDebug.logD("syncUngroupedFaces count:" + faceIds.size());
			tagFacesGrouped(faceIds, false);
		}
	}

	/**
	 * Every row with incloud 0, in table order; an empty list when there is no database.
	 */
	public List<FaceInfo> loadUnuploadFaces() {
		ArrayList<FaceInfo> faces = new ArrayList<>();

		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return faces;
		}

		String sql = "select * from face_info where incloud=0";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				FaceInfo face = cursor2FaceInfo(cursor);
				faces.add(face);
			}
			cursor.close();
		}
		return faces;
	}

	/**
	 * Every row with incloud 1, so deleted rows and other states are left out.
	 */
	public List<FaceInfo> loadUnAddedFaces() {
		ArrayList<FaceInfo> ret = new ArrayList<>();

		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return ret;
		}

		String sql = " select * from face_info where incloud=1";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				FaceInfo face = cursor2FaceInfo(cursor);
				if (face != null) {
					ret.add(face);
				}
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Photos whose local detection counter equals round while face_detected is still behind it;
	 * round 2 matches counters 1 and 2, but not 2 and 2.
	 */
	public List<String> loadUnMarkedPhotoMd5s(int round) {
		ArrayList<String> ret = new ArrayList<String>();

		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return ret;
		}

		String sql = "select photo_md5 from photo_info where face_detected<face_detected_local and face_detected_local=?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(round) });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ret.add(cursor.getString(0));
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Inserts or updates by face_id and reports which one happened; both rects of face must be
	 * set, since both are serialized on either path.
	 */
	public int addOrUpdateFaceDB(FaceInfo face) {
		int ret = IGNORED; //表示数据完全没变化

		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return ret;
		}

		String sql = "select * from face_info where face_id=?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(face.mFaceId) });
		// On a fresh cursor, moveToNext lands on the first match; face_id is treated as unique, so
		// any further rows are ignored.
		if (cursor != null && cursor.moveToNext()) {
			FaceInfo old = cursor2FaceInfo(cursor);
			// Older server data is dropped: with stored seq 10, an incoming 8 or 10 is IGNORED and
			// 12 is written. A seq of 0 or less skips the check and always overwrites.
			if (face.mSeqNo > 0 && old.mSeqNo >= face.mSeqNo) {
				ret = IGNORED;
				cursor.close();
			} else {
				sql = "update face_info set face_md5=?,photo_md5=?,time=?,scan_round=?,age=?,sex=?,confidence=?,yaw=?,pitch=?,rip=?,width=?,height=?,rect_in_photo=?,rect_in_face=?,rotate=?,is_grouped=?,incloud=?,seq=?,lib_ver=? where face_id=?";
				db.execSQL(sql, new Object[] {

				face.mFaceMd5, face.mPhotoMd5, face.mTime, face.mScanRound, face.mAge, face.mSex,
						face.mConfidence, face.mYaw, face.mPitch, face.mRip, face.mWidth, face.mHeight,
						face.mRectInPhoto.toIntString(), face.mRectInFace.toIntString(), face.mRotate, face.mIsGrouped,
						face.mInCloud, face.mSeqNo, face.mLibVer, face.mFaceId });

				// A row that was deleted and now returns as INCLOUD_ADDED is reported as ADDED,
				// not CHANGED.
				if (old.mInCloud == FaceInfo.INCLOUD_DELETED
						&& face.mInCloud == FaceInfo.INCLOUD_ADDED) { // 已删除的人脸重新出现，视为新增
					ret = ADDED;
				} else {
					ret = CHANGED; //表示数据有所变化
				}
				cursor.close();
			}
		} else {
			//插入
			sql = "insert into face_info (face_id,face_md5,photo_md5,time,scan_round,age,sex,confidence,yaw,pitch,rip,width,height,rect_in_photo,rect_in_face,rotate,is_grouped,incloud,seq,lib_ver) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// The value order must follow the insert column list: 20 values for 20 placeholders.
			db.execSQL(sql, new Object[] { face.mFaceId,
					face.mFaceMd5,
					face.mPhotoMd5,
					face.mTime,
					face.mScanRound,
					face.mAge,
					face.mSex,
					face.mConfidence,
					face.mYaw,
					face.mPitch,
					face.mRip,
					face.mWidth,
					face.mHeight,
					face.mRectInPhoto.toIntString(),
					face.mRectInFace.toIntString(),
					face.mRotate,
					face.mIsGrouped,
					face.mInCloud,
					face.mSeqNo,
					face.mLibVer });

			// Closed here as well, because the cursor may be non-null but empty.
			if (cursor != null) {
				cursor.close();
			}
			ret = ADDED; //表示要求插入了数据
		}
		return ret;
	}

	/**
	 * Sets incloud on one face_id and broadcasts nothing, unlike deleteFaceDB and tagFaceMaskDB.
	 */
	public void markFaceInCloudDB(String faceId, int inCloud) {
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return;
		}

		String sql = " update face_info set incloud=? where face_id=? ";
		db.execSQL(sql, new Object[] { inCloud, faceId });
	}

	/**
	 * Updates every row that shares faceMd5, which can cover more than one face_id.
	 */
	public void markFaceInCloudByMd5DB(String faceMd5, int inCloud) {
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return;
		}

		String sql = " update face_info set incloud=? where face_md5=? ";
		db.execSQL(sql, new Object[] { inCloud, faceMd5 });
	}

	/**
	 * First row for faceId, or null when there is no database or no row; soft-deleted rows are
	 * returned too.
	 */
	public FaceInfo getFaceDB(String faceId) {
		FaceInfo ret = null;

		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return ret;
		}

		String sql = "select * from face_info where face_id=?";
		Cursor cursor = db.rawQuery(sql, new String[] { faceId });

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret = cursor2FaceInfo(cursor);
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Same as getFaceDB but keyed on face_md5; with several matches, only the first is returned.
	 */
	public FaceInfo getFaceByMd5DB(String md5) {
		FaceInfo ret = null;

		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return ret;
		}

		String sql = "select * from face_info where face_md5=?";
		Cursor cursor = db.rawQuery(sql, new String[] { md5 });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret = cursor2FaceInfo(cursor);
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Ids of non-deleted faces on one photo, with null or empty ids skipped.
	 */
	public List<String> getFaceIdsByPhotoMd5(String md5) {
		List<String> ret = new ArrayList<>();

		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return ret;
		}

		String sql = "select face_id from face_info where photo_md5=? and incloud!=3";
		Cursor cursor = db.rawQuery(sql, new String[] { md5 });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String faceId = cursor.getString(0);
				if (!TextUtils.isEmpty(faceId)) {
					ret.add(faceId);
				}
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Non-deleted faces on one photo; an empty list when there is no database.
	 */
	public List<FaceInfo> getFacesByPhotoMd5(String photoMd5) {
		List<FaceInfo> ret = new ArrayList<>();

		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return ret;
		}

		String sql = "select * from face_info where photo_md5=? and incloud!=3";
		Cursor cursor = db.rawQuery(sql, new String[] { photoMd5 });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				FaceInfo face = cursor2FaceInfo(cursor);
				ret.add(face);
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Soft delete: the face image file is removed but the row stays with incloud 3, so getMaxSeq
	 * still sees its seq and the incloud!=3 queries skip it.
	 */
	public void deleteFaceDB(String faceId) {
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return;
		}
		// Read before the update, because the image path needs the row's face_md5; when the row is
		// missing, no file is touched.
		FaceInfo face = getFaceDB(faceId);
		if (face != null) {
			File f = new File(getFaceFilePath(face.mFaceMd5));
			// The result of delete is ignored, so a missing file does not stop the row update.
			f.delete();
		}
		String sql = "update face_info set incloud=3 where face_id=?";
		db.execSQL(sql, new Object[] { faceId });
		// Sent on every call, even when no row matched, so deleteFaces broadcasts once per id.
		broadcastMessage(YYAlbumConstants.MSG_FACES_REMOVED, null, null);
	}

	/**
	 * Writes the grouped flag and library version decoded from mask to each listed non-deleted
	 * face, then broadcasts MSG_FACES_CHANGE.
	 */
	public void tagFaceMaskDB(List<String> faceIds, int mask) {
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return;
		}

		StringBuilder sql = new StringBuilder();
		sql.append("update face_info set is_grouped=?, lib_ver=? where incloud<>3 and face_id in (");
        for (int i = 0; i < faceIds.size(); i++) {
			// quotes are doubled so an id can't break out of its literal
			sql.append("'").append(String.valueOf(faceIds.get(i)).replace("'", "''")).append("'");
			if (i < faceIds.size() - 1) {
				sql.append(",");
			}
		}
		sql.append(")");

		// Both column values are decoded from the one mask, so is_grouped and lib_ver are always
		// written together.
		int isGrouped = PFaceInfo.isGrouped(mask) ? 1 : 0;
		int libVer = PFaceInfo.libVer(mask);
		db.execSQL(sql.toString(), new Object[] { isGrouped, libVer });
		broadcastMessage(YYAlbumConstants.MSG_FACES_CHANGE, null, null);
	}

	/**
	 * Highest stored seq, counting soft-deleted rows, or 0 when the table is empty or there is no
	 * database.
	 */
	public long getMaxSeq() {
		long ret = 0;

		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (null == db) {
			return ret;
		}

		// Only the first row of the descending order is read.
		String sql = " select seq from face_info order by seq desc ";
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
	 * Marks each face INCLOUD_ADDED locally before sending one request that carries them all; no
	 * listener is passed, so the regAsyncOps handler takes the response and calls reqDSync.
	 */
	public void addFaces(List<FaceInfo> faces) {
		for (FaceInfo face : faces) {
			markFaceInCloudDB(face.mFaceId, FaceInfo.INCLOUD_ADDED);
		}

		PAddFaceReq req = new PAddFaceReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		ArrayList<PFaceInfo> pfaces = new ArrayList<>();
		for (FaceInfo face : faces) {
			pfaces.add(new PFaceInfo(face));
		}
		req.f1face_list = pfaces;
		mNetModel.asyncReqlinkd(ProtoUris.kAddFaceReq, req, ProtoUris.kAddFaceResp, PAddFaceResp.class, null);
	}

	/**
	 * Soft-deletes each id locally, broadcasting once per id, then sends the same list to the
	 * server in one request.
	 */
	public void deleteFaces(List<String> faceIds) {
        for (String faceId : faceIds) {
			deleteFaceDB(faceId);
		}

		PDeleteFaceReq req = new PDeleteFaceReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1face_id_list = faceIds;
		mNetModel.asyncReqlinkd(ProtoUris.kDeleteFaceReq, req, ProtoUris.kDeleteFaceResp, PDeleteFaceResp.class, null);
	}

	/**
	 * Asks for up to limit face changes after localSeq, such as getMaxSeq(); the boolean is
	 * whatever reqlinkd returns, and results go to l.
	 */
	public boolean getCloudChanges(long localSeq, int limit, ResResultListener<PGetFaceChangeBySeqResp> l) {
		PGetFaceChangeBySeqReq req = new PGetFaceChangeBySeqReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1seq_no = localSeq;
		req.f2limit = limit;

		return mNetModel.reqlinkd(ProtoUris.kGetFaceChangeBySeqReq, req, ProtoUris.kGetFaceChangeBySeqResp,
				PGetFaceChangeBySeqResp.class, l, false);
	}

	public boolean getSimilarFaces(List<String> faceIds, int pageIdx, int pageSize,
			ResResultListener<PGetSimilarFacesResp> l) {
		// With nothing to query, returns false without sending a request.
		if (faceIds == null || faceIds.isEmpty()) {
			return false;
		}
		PGetSimilarFacesReq req = new PGetSimilarFacesReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1face_list = faceIds;
		req.f2page_index = pageIdx;
		req.f3page_size = pageSize;

		return mNetModel.reqlinkd(ProtoUris.kGetSimilarFacesReq, req, ProtoUris.kGetSimilarFacesResp,
				PGetSimilarFacesResp.class, l, false);
	}

	/**
	 * The local update covers every id, but the server request lists only faces whose incloud
	 * equals INCLOUD_ADDED after that update; it is sent even when that list is empty.
	 */
	public void tagFacesGrouped(List<String> faceIds, boolean isGrouped) {
		int mask = PFaceInfo.genMask(isGrouped);
		// Local rows are updated before the server request and regardless of how it ends.
		tagFaceMaskDB(faceIds, mask);

		ArrayList<String> assignedFaces = new ArrayList<>();
        for (String faceId : faceIds) {
			// A missing row gives null and leaves that id out of the request.
			FaceInfo face = getFaceDB(faceId);
			if (face != null && face.mInCloud == FaceInfo.INCLOUD_ADDED) {
				assignedFaces.add(faceId);
			}
		}

		PSetFaceTagStatusReq req = new PSetFaceTagStatusReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1face_id_list = assignedFaces;
		req.f2mask = mask;

		mNetModel.asyncReqlinkd(ProtoUris.kSetFaceTagStatusReq, req, ProtoUris.kSetFaceTagStatusResp,
				PSetFaceTagStatusResp.class, null);
	}
}
