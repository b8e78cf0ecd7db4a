/*
 * Keeps the user database's copy of albums, album photos, members and invitations in step with the
 * server, and answers the UI's queries against it. Login messages drive the lifecycle: going
 * online registers the server-notify listeners, wakes the three sync tasks and asks for an
 * album-info sync; going offline asks each task to terminate and reports back through the handler
 * chain it was given. User actions write the local tables first (remove-photo sends its request
 * first) and then send an async request; the response handlers from regAsyncOps and the notify
 * listeners turn server events into resyncs or direct table edits. Photo syncs driven by server
 * events for one album are batched through a delayed PhotoDSyncBlock. album_photo rows with
 * incloud=2 are kept but left out of the visible counts and lists, and most writes finish with a
 * broadcastMessage so views can reload.
 */
package com.yy.yyalbum.album;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.yy.sdk.req.ResResultListener;
import com.yy.sdk.req.ResultListener;
import com.yy.yyalbum.YYAlbumBaseModel;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.album.proto.PAddPhotoToAlbumNotify;
import com.yy.yyalbum.album.proto.PAddPhotoToAlbumReq;
import com.yy.yyalbum.album.proto.PAddPhotoToAlbumResp;
import com.yy.yyalbum.album.proto.PCreateAlbumReq;
import com.yy.yyalbum.album.proto.PCreateAlbumResp;
import com.yy.yyalbum.album.proto.PDeleteAlbumMemberNotify;
import com.yy.yyalbum.album.proto.PDeleteAlbumMemberReq;
import com.yy.yyalbum.album.proto.PDeleteAlbumMemberResp;
import com.yy.yyalbum.album.proto.PDeleteAlbumReq;
import com.yy.yyalbum.album.proto.PDeleteAlbumResp;
import com.yy.yyalbum.album.proto.PGetAlbumInfoListReq;
import com.yy.yyalbum.album.proto.PGetAlbumInfoListResp;
import com.yy.yyalbum.album.proto.PGetAlbumInfoReq;
import com.yy.yyalbum.album.proto.PGetAlbumInfoResp;
import com.yy.yyalbum.album.proto.PGetAlbumPhotoChangeBySeqReq;
import com.yy.yyalbum.album.proto.PGetAlbumPhotoChangeBySeqResp;
import com.yy.yyalbum.album.proto.PInviteAlbumMemberNotify;
import com.yy.yyalbum.album.proto.PInviteAlbumMemberReq;
import com.yy.yyalbum.album.proto.PInviteAlbumMemberResp;
import com.yy.yyalbum.album.proto.PMemberInvitationReplyNotify;
import com.yy.yyalbum.album.proto.PNewMemberNotify;
import com.yy.yyalbum.album.proto.PRemovePhotoFromAlbumNotify;
import com.yy.yyalbum.album.proto.PRemovePhotoFromAlbumReq;
import com.yy.yyalbum.album.proto.PRemovePhotoFromAlbumResp;
import com.yy.yyalbum.album.proto.PReplyMemberInvitationReq;
import com.yy.yyalbum.album.proto.PReplyMemberInvitationResp;
import com.yy.yyalbum.album.proto.PUpdateAlbumInfoNotify;
import com.yy.yyalbum.album.proto.PUpdateAlbumInfoReq;
import com.yy.yyalbum.album.proto.PUpdateAlbumInfoResp;
import com.yy.yyalbum.netreq.AsyncOpMgr;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.netreq.NetNotifyListener;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.photo.TimePhotoGroup;
import com.yy.yyalbum.proto.ProtoUris;
import com.yy.yyalbum.proto.cmn.PAlbumAttrs;
import com.yy.yyalbum.proto.cmn.PPhotoData;
import com.yy.yyalbum.proto.cmn.PRespBase;
import com.yy.yyalbum.ui.DateUtils;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLMessageManager;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The database methods below fetch the user database from NetModel on each call; where they check
 * it for null they quietly return their empty default (0, null or an empty list) instead of
 * failing.
 */
public class AlbumModel extends YYAlbumBaseModel{
	// results of addOrUpdateAlbumDB
	public static final int IGNORED = 0;
	/**
	 * Returned by addOrUpdateAlbumDB when no row with the album id existed and one was inserted;
	 * createAlbum and refreshAlbum answer it with MSG_ALBUMINFO_ADD.
	 */
	public static final int ADDED = 1;
	/**
	 * Returned when a row existed and differed from the given album, so it was overwritten;
	 * callers then broadcast MSG_ALBUMINFO_CHANGED. IGNORED comes back when the row was equal or
	 * the database was null.
	 */
	public static final int CHANGED = 2;
	
	/**
	 * Callback for createAlbum. Both methods fire after the local album row has already been
	 * written, so a failure leaves that row in place; onCreateSuc receives the same AlbumInfo,
	 * which by then carries the generated albumId.
	 */
	public static interface OnCreateAlbumListener{
		void onCreateSuc(AlbumInfo album);
		void onCreateFail(int reason);
	}
	/**
	 * Fed by updateAlbumFromCloud with the run arguments 1 and 2; woken when online, asked to
	 * terminate when offline.
	 */
	private AlbumInfoDSyncTask mInfoDSyncTask;
	/**
	 * Runs a photo sync for one AlbumInfo; reached directly through the public reqDSyncPhotos and
	 * with a delay through PhotoDSyncBlock.
	 */
	private AlbumPhotoDSyncTask mPhotoDSyncTask;
	/**
	 * Runs with an UncachedPhotoDSyncTask.SyncContext holding an album and its photos that have no
	 * usable local or cached info.
	 */
	private UncachedPhotoDSyncTask mUncachedDSyncTask;
	/**
	 * Supplies the user database, the login state, the own uid and the request transport; set in
	 * onCreate and used by nearly every method.
	 */
	private NetModel mNetModel;
	/**
	 * Sets up fields and registrations once. mNetModel has to be assigned before regAsyncOps,
	 * which calls regAsyncOp on it.
	 */
	@Override
	protected void onCreate() {
		super.onCreate();
		
		mNetModel = getModel(NetModel.class);
		mInfoDSyncTask = new AlbumInfoDSyncTask();
		mPhotoDSyncTask = new AlbumPhotoDSyncTask();
		mUncachedDSyncTask = new UncachedPhotoDSyncTask();
		
		// Messages handled in onMessage: online registers notify listeners and starts syncing,
		// offline stops the sync tasks, and the two photo-removed messages carry the removed md5.
		registerMessageIds(YYAlbumConstants.MSG_LOGIN_ST_ONLINED,
				YYAlbumConstants.MSG_LOGIN_ST_OFFLINED,
				YYAlbumConstants.MSG_PHOTO_REMOVED,
				YYAlbumConstants.MSG_PHOTO_REMOVED_FROM_CACHE);
		
		// Response handlers are registered once here, while the notify listeners are registered in
		// onMessage on each online message.
		regAsyncOps();
	}
	/**
	 * Dispatches the four message ids registered in onCreate; any other id is only passed to the
	 * base class.
	 */
	@Override
	public void onMessage(int messageId, Object param) {
		super.onMessage(messageId, param);
		// Notify listeners for the seven server notifications handled below; each casts the body
		// to the class given here, so the class and URI must stay paired.
		if(messageId == YYAlbumConstants.MSG_LOGIN_ST_ONLINED){
			mNetModel.regNetNotifyListener(ProtoUris.kAddPhotoToAlbumNotify, PAddPhotoToAlbumNotify.class,  mAddPhotoListener);
			mNetModel.regNetNotifyListener(ProtoUris.kRemovePhotoFromAlbumNotify, PRemovePhotoFromAlbumNotify.class,  mRemovePhotoListener);
			mNetModel.regNetNotifyListener(ProtoUris.kDeleteMemberFromAlbumNotify, PDeleteAlbumMemberNotify.class, mDeleteMemberListener);
			mNetModel.regNetNotifyListener(ProtoUris.kInviteMemberToAlbumNotify, PInviteAlbumMemberNotify.class, mInviteMemberListener);
			mNetModel.regNetNotifyListener(ProtoUris.kMemberInvitationReplyNotify, PMemberInvitationReplyNotify.class, mInviteReplyListener);
			mNetModel.regNetNotifyListener(ProtoUris.kNewMemberNotify, PNewMemberNotify.class, mNewMemberListener);
			mNetModel.regNetNotifyListener(ProtoUris.kUpdateAlbumInfoNotify, PUpdateAlbumInfoNotify.class, mUpdateAlbumInfoListener);
			
			// The tasks are woken before the sync request so the runs queued by
			// updateAlbumFromCloud can proceed.
			mInfoDSyncTask.wakeup();
			mPhotoDSyncTask.wakeup();
			mUncachedDSyncTask.wakeup();
			
			updateAlbumFromCloud(false);
		}else if(messageId == YYAlbumConstants.MSG_LOGIN_ST_OFFLINED){
			// For the offline message the param is a VLAsynHandlers chain; each registerHandler
			// call hands out a handler this code has to signal, one per sync task.
			VLDebug.logD("start offline");
			
			VLMessageManager.VLAsynHandlers chain = (VLMessageManager.VLAsynHandlers)param;
			final VLResHandler handler1 = chain.registerHandler(2);
			// When requestTerminate returns false the handler is signalled right away in the block
			// below; when it returns true the VLResHandler passed in signals it once termination
			// reports back. The other two tasks follow the same pattern.
			if(!mInfoDSyncTask.requestTerminate(new VLResHandler(2) {
				@Override
				protected void handler(boolean isSuc) {
					handler1.handlerSuccess();
					VLDebug.logD("offline done1");
				}
			}))
			{
				handler1.handlerSuccess();
				VLDebug.logD("offline done1");
			}
			final VLResHandler handler2 = chain.registerHandler(2);
			if(!mPhotoDSyncTask.requestTerminate(new VLResHandler(2) {
				@Override
				protected void handler(boolean isSuc) {
					handler2.handlerSuccess();
					VLDebug.logD("offline done2");
				}
			}))
			{
				handler2.handlerSuccess();
				VLDebug.logD("offline done2");
			}
			final VLResHandler handler3 = chain.registerHandler(2);
			if(!mUncachedDSyncTask.requestTerminate(new VLResHandler(2) {
				@Override
				protected void handler(boolean isSuc) {
					handler3.handlerSuccess();
					VLDebug.logD("offline done3");
				}
			}))
			{
				handler3.handlerSuccess();
				VLDebug.logD("offline done3");
			}
		}else if(messageId == YYAlbumConstants.MSG_PHOTO_REMOVED){
			// Both the removed and removed-from-cache messages carry the photo md5 as param and
			// are treated alike.
			String md5 = (String) param;
			onPhotoRemoved(md5);
		}else if(messageId == YYAlbumConstants.MSG_PHOTO_REMOVED_FROM_CACHE){
			String md5 = (String) param;
			onPhotoRemoved(md5);
		}
	}
	
	/**
	 * The add notify schedules the delayed, batched photo sync for the album it names rather than
	 * syncing at once.
	 */
	private NetNotifyListener mAddPhotoListener = new NetNotifyListener() {
		@Override
		public void onRecvNetNotify(Object body) {
			PAddPhotoToAlbumNotify b = (PAddPhotoToAlbumNotify)body;
			VLDebug.logD("RecvNetNotify[AddPhotoToAlbum] "+b.f1album_id);
			reqDSyncPhotos(b.f1album_id);
		}
	};
	
	/**
	 * A removal notify triggers an info sync with onlyBaby true, which queues only run 2 of
	 * mInfoDSyncTask, not a photo sync of the named album.
	 */
	private NetNotifyListener mRemovePhotoListener = new NetNotifyListener() {
		@Override
		public void onRecvNetNotify(Object body) {
			PRemovePhotoFromAlbumNotify b = (PRemovePhotoFromAlbumNotify)body;
			VLDebug.logD("RecvNetNotify[RemovePhotoFromAlbum] "+b.f1album_id);
			updateAlbumFromCloud(true);
		}
	};
	
	/**
	 * If the removed member is this user, the album list is re-synced from the server; for anyone
	 * else only the members string of the local album row is edited.
	 */
	private NetNotifyListener mDeleteMemberListener = new NetNotifyListener() {
		@Override
		public void onRecvNetNotify(Object body) {
			PDeleteAlbumMemberNotify b = (PDeleteAlbumMemberNotify)body;
			VLDebug.logD("RecvNetNotify[DeleteAlbumMember] "+b.f2member_uid+"/"+b.f3album_id);
			int uid = getModel(NetModel.class).sdkUserData().uid;
			if( uid == b.f2member_uid )
			{
				updateAlbumFromCloud(true);
			}
			else
			{
				removeMemberDB(b.f3album_id, b.f2member_uid);
			}
		}
	};
	
	/**
	 * Stores the incoming invitation. The owner uid is passed both as the first and as the fifth
	 * argument of buildAlbumInvitationInfo, with 0 in the seventh; addOrUpdateInvitationDB then
	 * inserts or updates it by its four-part key.
	 */
	private NetNotifyListener mInviteMemberListener = new NetNotifyListener() {
		@Override
		public void onRecvNetNotify(Object body) {
			PInviteAlbumMemberNotify b = (PInviteAlbumMemberNotify)body;
			VLDebug.logD("onRecvNetNotify[MemberNotify] %d/%s/%d/%d/%s/%d", b.f0owner_uid, b.f1owner_name, b.f2member_uid, b.f3album_id, b.f4album_name, b.f5timestamp);
			
			InvitationInfo invitationInfo = InvitationInfo.buildAlbumInvitationInfo(b.f0owner_uid, b.f1owner_name, b.f2member_uid, b.f3album_id, b.f0owner_uid, b.f4album_name, 0, b.f5timestamp);
			addOrUpdateInvitationDB(invitationInfo);
		}
	};
	
	/**
	 * A reply to an invitation removes the matching type-0 invitation row, if any, before acting
	 * on the reply.
	 */
	private NetNotifyListener mInviteReplyListener = new NetNotifyListener() {
		@Override
		public void onRecvNetNotify(Object body) {
			PMemberInvitationReplyNotify b = (PMemberInvitationReplyNotify)body;
			VLDebug.logD("onRecvNetNotify[InvitationReply]  %d/%d/%s/%d/%s/%d/%d", b.f0owner_uid, b.f1member_uid,b.f2member_name, b.f3album_id,b.f4album_name, b.f5reply ,b.f6timestamp);
			
			InvitationInfo info = getInvitation(b.f0owner_uid, b.f1member_uid, b.f3album_id, 0);
			
			//remove the invitation
			if( info != null )
				removeInvitationDB(info);
			
			// Reply 0 adds the member locally at once and also queues an info sync, so the local
			// row updates before the server state arrives.
			if(b.f5reply == 0)//accept, now add to album
			{
				addMemberDB(b.f3album_id, b.f1member_uid);
				updateAlbumFromCloud(true);
			}
		}
	};
	/**
	 * If the new member is this user the albums are re-synced; otherwise the uid is appended to
	 * the local members string. Either way the invitation keyed by own uid as sender is removed
	 * afterwards.
	 */
	private NetNotifyListener mNewMemberListener = new NetNotifyListener() {
		@Override
		public void onRecvNetNotify(Object body) {
			PNewMemberNotify b = (PNewMemberNotify)body;
			VLDebug.logD("onRecvNetNotify[NewMember] %d/%d/%s/%d/%s/%d", b.f0owner_uid, b.f1member_uid,b.f2member_name, b.f3album_id,b.f4album_name, b.f5timestamp);
			
			int uid = getModel(NetModel.class).sdkUserData().uid;
			if(uid == b.f1member_uid)
			{
				updateAlbumFromCloud(true);
			}
			else
			{
				addMemberDB(b.f3album_id, b.f1member_uid);
			}
			
			InvitationInfo info = getInvitation(uid, b.f1member_uid, b.f3album_id, 0);
			if( info != null )
				removeInvitationDB(info);
		}
	};
	
	/**
	 * Writes the four attributes from the notify into the local row; updateAlbumDB also broadcasts
	 * MSG_ALBUMINFO_CHANGED.
	 */
	private NetNotifyListener mUpdateAlbumInfoListener = new NetNotifyListener() {
		@Override
		public void onRecvNetNotify(Object body) {
			PUpdateAlbumInfoNotify b = (PUpdateAlbumInfoNotify)body;
			VLDebug.logD("onRecvNetNotify[UpdateAlbumInfo] %d/%d",b.f0uid,b.f1album_id);
			
			updateAlbumDB(b.f1album_id, b.f2attrs);
		}
	};
	
	/**
	 * Registers handlers for responses to the async requests sent by createAlbum, deleteAlbum,
	 * addPhotoToAlbum, removePhotoFromAlbum and updateAlbum; each handler turns a response into a
	 * resync rather than editing tables itself.
	 */
	private void regAsyncOps(){
		// A created album triggers a full info sync plus a delayed photo sync for the album id
		// returned in the response.
		mNetModel.regAsyncOp(ProtoUris.kCreateAlbumReq, ProtoUris.kCreateAlbumResp, PCreateAlbumResp.class, new AsyncOpMgr.AsyncDataHandler() {
			@Override
			public void onAsyncData(int reqSeq, PRespBase body) {
				PCreateAlbumResp b = (PCreateAlbumResp)body;
				updateAlbumFromCloud(false);
				reqDSyncPhotos(b.f1album.f0album_id);
			}
		});
		
		// Delete and update responses only trigger a full info sync; the local table was changed
		// before the request went out.
		mNetModel.regAsyncOp(ProtoUris.kDeleteAlbumReq, ProtoUris.kDeleteAlbumResp, PDeleteAlbumResp.class, new AsyncOpMgr.AsyncDataHandler(){
			@Override
			public void onAsyncData(int reqSeq, PRespBase body) {
				updateAlbumFromCloud(false);
			}
		});
		
		// Add and remove responses both schedule the delayed photo sync for the album id in the
		// response.
		mNetModel.regAsyncOp(ProtoUris.kAddPhotoToAlbumReq, ProtoUris.kAddPhotoToAlbumResp, PAddPhotoToAlbumResp.class, new AsyncOpMgr.AsyncDataHandler() {
			@Override
			public void onAsyncData(int reqSeq, PRespBase body) {
				PAddPhotoToAlbumResp b = (PAddPhotoToAlbumResp)body;
				reqDSyncPhotos(b.f2album_id);
			}
		});
		
		mNetModel.regAsyncOp(ProtoUris.kRemovePhotoFromAlbumReq, ProtoUris.kRemovePhotoFromAlbumResp, PRemovePhotoFromAlbumResp.class, new AsyncOpMgr.AsyncDataHandler() {
			@Override
			public void onAsyncData(int reqSeq, PRespBase body) {
				PRemovePhotoFromAlbumResp b = (PRemovePhotoFromAlbumResp)body;
				reqDSyncPhotos(b.f2album_id);
			}
		});
		
		mNetModel.regAsyncOp(ProtoUris.kUpdateAlbumInfoReq, ProtoUris.kUpdateAlbumInfoResp, PUpdateAlbumInfoResp.class, new AsyncOpMgr.AsyncDataHandler(){
			@Override
			public void onAsyncData(int reqSeq, PRespBase body) {
				updateAlbumFromCloud(false);
			}
		});
	}
	
	/**
	 * Serves as both the delay before a scheduled photo sync runs and the window in which repeat
	 * requests for the same album replace the pending one.
	 */
	private static final int MAX_WAIT_MS = 5000;
	/**
	 * Start of the current batching window in reqDSyncPhotos(long); kept unchanged while requests
	 * keep arriving inside the window.
	 */
	private long mStartWaitTS;
	
	/**
	 * Does nothing but log when logged out. onlyBaby false queues run 1 and then run 2 of
	 * mInfoDSyncTask; onlyBaby true queues only run 2.
	 */
	private void updateAlbumFromCloud(boolean onlyBaby){
		if(mNetModel.loginST() == NetModel.ST_LOGOUT)
			VLDebug.logW("updateAlbumFromCloud but logout");
		else{
			if(!onlyBaby)
				mInfoDSyncTask.requestRun(1, null);
			mInfoDSyncTask.requestRun(2, null);
		}
	}
	
	/**
	 * Public, undelayed photo sync for an album already loaded; unlike the private overload it is
	 * not batched and a null album is only logged.
	 */
	public void reqDSyncPhotos(AlbumInfo album){
		if(mNetModel.loginST() == NetModel.ST_LOGOUT)
			VLDebug.logW("reqDSyncPhotos but logout");
		else{
			if(album == null)
				VLDebug.logE("reqDSyncPhotos but null album");
			else
				mPhotoDSyncTask.requestRun(album, null);
		}
	}
	
	/**
	 * Collects the album's photos that have neither a usable photo_info row nor a photo_cache row
	 * and queues them as one context; an empty list queues nothing. The album must not be null,
	 * since its albumId is read before any check.
	 */
	public void reqDSyncUncachedPhotos(AlbumInfo album){
		if(mNetModel.loginST() == NetModel.ST_LOGOUT)
			VLDebug.logW("reqDSyncUncachedPhotos but logout");
		else{
			List<AlbumPhoto> uncachedPhotos = getUnCachedAlbumPhotosDB(album.albumId);
			if( !uncachedPhotos.isEmpty() ){
				UncachedPhotoDSyncTask.SyncContext context = new UncachedPhotoDSyncTask.SyncContext();
				context.mAlbum = album;
				context.mPhotos = uncachedPhotos;
				
				mUncachedDSyncTask.requestRun(context, null);
			}
		}
	}
	
	/**
	 * Batches photo syncs for one album. Trace: request for album 7 at t=0 sets mStartWaitTS=0 and
	 * schedules a block for t=5000; another at t=3000 is inside the window, so that block is
	 * cancelled and a new one scheduled for t=8000; one at t=6000 is outside, so the t=8000 block
	 * is kept, mStartWaitTS becomes 6000 and a third is scheduled. Returns null when logged out,
	 * otherwise what schedule returns.
	 */
	private VLBlock reqDSyncPhotos(long albumId){
		if(mNetModel.loginST() == NetModel.ST_LOGOUT){
			VLDebug.logW("reqDSyncPhotos but logout");
			return null;
		}
		
		// A request for a different album does not cancel the pending block; the field is just
		// replaced, so both blocks still run.
		long timeNow = System.currentTimeMillis();
		boolean isInPhotoWait = false;
		if(mPhotoDSyncBlock.albumId() == albumId
				&& timeNow - mStartWaitTS < MAX_WAIT_MS)
		{
			VLTaskScheduler.instance.cancel(mPhotoDSyncBlock, false);
			isInPhotoWait = true;
		}
		// Only a request outside the window starts a new window; requests inside it keep the old
		// start so the wait cannot be pushed back forever.
		if(!isInPhotoWait)
			mStartWaitTS = timeNow;
		
		// A fresh block is created each time because a cancelled block is not reused.
		mPhotoDSyncBlock = new PhotoDSyncBlock();
		mPhotoDSyncBlock.setAlbumId(albumId);
		return VLTaskScheduler.instance.schedule(MAX_WAIT_MS, 2, mPhotoDSyncBlock);
	}
	
	/**
	 * Removes a photo that is gone locally from every album still listing it as visible: for each
	 * such album found in album_info it sends the remove request and soft-deletes the row through
	 * removePhotoFromAlbum. Albums of type 2 also get the md5 recorded so handleRemovedRecord can
	 * send one delete message per album later.
	 */
	private void onPhotoRemoved(String photoMd5){
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			// Only rows not already marked incloud=2 are picked, so an album where the photo is
			// already removed is skipped.
			String sql = "select album_id from album_photo where photo_md5=? and incloud<>2";
			Cursor cursor = db.rawQuery(sql, new String[]{photoMd5});
			if(cursor != null)
			{
				// One single-element list is reused for every album; addToRemovedRecord copies its
				// contents with addAll, so sharing it is harmless.
				List<String> photos = new ArrayList<String>();
				photos.add(photoMd5);
				
				while(cursor.moveToNext())
				{
					long abmId = cursor.getLong(0);
					AlbumInfo abm = getAlbumByIdDB(abmId);
					// Album ids found in album_photo without an album_info row are skipped.
					if(abm != null)
					{
						removePhotoFromAlbum(abmId, abm.albumType, photos);
						
						if(abm.albumType == 2)
							addToRemovedRecord(abm, photos);
					}
				}
				cursor.close();
			}
		}
	}
	
	/**
	 * Removed md5s collected for one album between notifyPhotoDeleteComplete calls.
	 */
	private class AlbumPhotoRecord{
		AlbumInfo album;
		List<String> photoMd5s;
	}
	
	/**
	 * Keyed by album id; both readers and writers synchronize on the map itself, so any new access
	 * must do the same.
	 */
	Map<Long, AlbumPhotoRecord> mDelRecord = new HashMap<Long, AlbumPhotoRecord>();
	
	/**
	 * The first AlbumInfo stored for an album is kept; later calls only append md5s. A list is
	 * used, so the same md5 removed twice appears twice.
	 */
	private void addToRemovedRecord(AlbumInfo album, List<String> photos){
		synchronized (mDelRecord) {
			AlbumPhotoRecord record = mDelRecord.get(album.albumId);
			if(record == null)
			{
				record = new AlbumPhotoRecord();
				record.album = album;
				record.photoMd5s = new ArrayList<String>();
				
				mDelRecord.put(album.albumId, record);
			}
			
			record.photoMd5s.addAll(photos);
		}
	}
	
	/**
	 * Drains the removal records 2000 ms later, so removals reported in that time go out together;
	 * the block runs handleRemovedRecord without looking at isCancelled.
	 */
	public void notifyPhotoDeleteComplete(){
		VLTaskScheduler.instance.schedule(2000, 3, new VLBlock() {
			@Override protected void process(boolean isCancelled) {
				handleRemovedRecord();
			}
		});
	}
	
	/**
	 * Sends one delete message per recorded album with all its md5s, then empties the map under
	 * the same lock so records added later start a new batch.
	 */
	private void handleRemovedRecord(){
		synchronized (mDelRecord) {
			
			for(Map.Entry<Long, AlbumPhotoRecord> entry : mDelRecord.entrySet()){
				Long id = entry.getKey();
				AlbumPhotoRecord record = entry.getValue();
				if(id != null && record != null){
					AlbumMessageUtils.sendMessageForDelete(record.album, record.photoMd5s);
				}
			}
			
			mDelRecord.clear();
		}
	}
	
	//-------------------------------query-------------------------------
	public static String toMemberString(List<Integer> members){
		// Joins uids with ';' and no trailing separator: [101, 202, 303] gives "101;202;303", an
		// empty list gives "". The list must not be null.
		StringBuilder memberStr = new StringBuilder();
		for (int i = 0; i < members.size(); i++) {
			Integer uid = members.get(i);
			memberStr.append(uid.intValue());
			if(i < members.size()-1)
				memberStr.append(";");
		}
		return memberStr.toString();
	}
	/**
	 * Reverse of toMemberString: null or empty input gives an empty list, and tokens that fail
	 * Integer.parseInt are dropped, so "101;;x;202" gives [101, 202].
	 */
	public static List<Integer> fromMemberString(String memberStr){
		List<Integer> members = new ArrayList<Integer>();
		if(!TextUtils.isEmpty(memberStr)){
			String[] ms = memberStr.split(";");
			for(String s:ms){
				try{
					int id = Integer.parseInt(s);
					members.add(id);
				}catch(Exception e){}
			}
		}
		return members;
	}
	/**
	 * Reads columns by name, so it works on any album_info cursor that includes all these columns.
	 * The creation time comes from the creater_time column and members go through
	 * fromMemberString.
	 */
	public static AlbumInfo cursor2AlbumInfo(Cursor cursor){
		AlbumInfo info = new AlbumInfo();
		info.albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
		info.albumType = cursor.getInt(cursor.getColumnIndex("album_type"));
		info.createrUid = cursor.getInt(cursor.getColumnIndex("creater_uid"));
		info.createTime = cursor.getLong(cursor.getColumnIndex("creater_time"));
		info.birthdate = cursor.getLong(cursor.getColumnIndex("birthdate"));
		info.sex = cursor.getInt(cursor.getColumnIndex("sex"));
		info.name = cursor.getString(cursor.getColumnIndex("name"));
		info.description = cursor.getString(cursor.getColumnIndex("description"));
		info.cover = cursor.getString(cursor.getColumnIndex("cover"));
		String memberStr = cursor.getString(cursor.getColumnIndex("members"));
		info.members = AlbumModel.fromMemberString(memberStr);
		return info;
	}
	
	/**
	 * Returns the albums of a type in whatever order the database yields; the paged overload
	 * further down sorts by newest photo.
	 */
	public List<AlbumInfo> getAlbumsByTypeDB(int albumType){
		List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "select * from album_info where album_type=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumType)});
			if(cursor != null)
			{
				while(cursor.moveToNext())
				{
					AlbumInfo info = cursor2AlbumInfo(cursor);
					albums.add(info);
				}
				cursor.close();
			}
		}
		return albums;
	}
	
	/**
	 * Counts album rows of the type; 0 when the database is missing or no row matches.
	 */
	public int getAlbumCountByTypeDB(int albumType){
		int count = 0;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "select count(album_id) from album_info where album_type=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumType)});
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					count = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Walks every matching row, so if several rows shared an id the last one would be returned;
	 * null when none match.
	 */
	public AlbumInfo getAlbumByIdDB(long albumId){
		AlbumInfo album = null;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "select * from album_info where album_id=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumId)});
			if(cursor != null)
			{
				while(cursor.moveToNext())
				{
					album = cursor2AlbumInfo(cursor);
				}
				cursor.close();
			}
		}
		return album;
	}
	/**
	 * Maps one album_photo row; the seq column goes to seqNo and is_new to isNew.
	 */
	public static AlbumPhoto cursor2AlbumPhoto(Cursor cursor){
		AlbumPhoto info = new AlbumPhoto();
		info.photoMd5 = cursor.getString(cursor.getColumnIndex("photo_md5"));
		info.extra = cursor.getString(cursor.getColumnIndex("extra"));
		info.fromUid = cursor.getInt(cursor.getColumnIndex("from_uid"));
		info.groupTime = cursor.getLong(cursor.getColumnIndex("group_time"));
		info.inCloud = cursor.getInt(cursor.getColumnIndex("incloud"));
		info.seqNo = cursor.getLong(cursor.getColumnIndex("seq"));
		info.isNew = cursor.getInt(cursor.getColumnIndex("is_new"));
		return info;
	}
	
	/**
	 * Counts visible rows (incloud not 2) that still carry a nonzero is_new flag.
	 */
	public int getNewPhotoCountDB(long albumId){
		int count = 0;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "select count(photo_md5) from album_photo where album_id=? and incloud<>2 and is_new<>0";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumId)});
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					count = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return count;
	}
	
	/**
	 * Returns is_new of the first visible row for the album and md5, or 0 when the row is missing
	 * or marked incloud=2.
	 */
	public int getNewPhotoState(long albumId, String photoMd5){
		int photoState = 0;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "select is_new from album_photo where album_id=? and photo_md5=? and incloud<>2";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumId), photoMd5});
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					photoState = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return photoState;
	}
	
	/**
	 * Does nothing for album id 0 or an empty md5. The change message is broadcast whether or not
	 * a row was updated.
	 */
	public void clearNewPhotoFlagDB(long albumId, String md5){
		if(albumId == 0 || TextUtils.isEmpty(md5))return;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "update album_photo set is_new=0 where album_id=? and photo_md5=?";
			db.execSQL(sql, new String[]{String.valueOf(albumId), md5});
			broadcastMessage(YYAlbumConstants.MSG_ALBUMPHOTO_CHANGED, albumId, null);
		}
	}
	/**
	 * Clears every set flag in the album, removed rows included, since this statement does not
	 * filter on incloud; the broadcast follows regardless of how many rows changed.
	 */
	public void clearNewPhotoFlagDB(long albumId){
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "update album_photo set is_new=0 where album_id=? and is_new<>0";
			db.execSQL(sql, new String[]{String.valueOf(albumId)});
			broadcastMessage(YYAlbumConstants.MSG_ALBUMPHOTO_CHANGED, albumId, null);
		}
	}
	
	/**
	 * Visits only albums of the type that have at least one visible flagged photo, so each of them
	 * produces one MSG_ALBUMPHOTO_CHANGED through clearNewPhotoFlagDB.
	 */
	public void clearNewPhotoFlagByTypeDB(int albumType){
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null && db.isOpen())
		{
			// The nested select picks album ids from album_photo; the outer one keeps those whose
			// album_info row has the requested type.
			String sql = "select album_id from album_info where album_type=? and album_id in (select distinct(album_id) from album_photo where is_new<>0 and incloud<>2)";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumType)});
			if(cursor != null)
			{
				while(cursor.moveToNext()){
					long albumId = cursor.getLong(0);
					clearNewPhotoFlagDB(albumId);
				}
				cursor.close();
			}
			
		}
	}
	
	/**
	 * Appended after "and" in the album_photo queries below to leave out rows marked removed.
	 */
	private static final String COUNT_CONDITION = "incloud!=2";
	/**
	 * Also requires the md5 to appear, with is_privacy=0, in photo_info or photo_cache where
	 * incloud=2 or where inlocal is nonzero and is_misc=0; the union merges the md5s of both
	 * tables.
	 */
	private static final String COUNT_EX_CONDITION = "incloud!=2 and photo_md5 in ( select distinct(photo_md5) from photo_info where is_privacy=0 and (incloud=2 or (inlocal!=0 and is_misc=0)) union select distinct(photo_md5) from photo_cache where is_privacy=0 and (incloud=2 or (inlocal!=0 and is_misc=0)) )";
	/**
	 * The condition is pasted into the SQL text as is; only the album id is bound as a parameter.
	 */
	private int getPhotoCountByConditionDB(long albumId, String condition){
		int count = 0;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			// Example: with COUNT_CONDITION this reads "select count(photo_md5) from album_photo
			// where album_id=? and incloud!=2".
			String sql = "select count(photo_md5) from album_photo where album_id=? and "+condition;
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumId)});
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					count = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return count;
	}
	
	/**
	 * Adds an exclusion list as a quoted "not in" clause, e.g. [a1, b2] gives "photo_md5 not in
	 * ('a1','b2') and incloud!=2". The list must have at least one entry; the public callers send
	 * null or empty lists to the overload above.
	 */
	private int getPhotoCountByConditionDB(long albumId, List<String> exclMd5s, String condition){
		int count = 0;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			StringBuilder condSql = new StringBuilder();
			
			condSql.append("select count(photo_md5) from album_photo where album_id=? and photo_md5 not in (");
			
			// A comma follows each entry except the last, so the clause has no trailing separator.
			for(int i = 0; i < exclMd5s.size(); ++i){
				condSql.append("'");
				condSql.append(exclMd5s.get(i));
				condSql.append("'");
				
				if(i < exclMd5s.size() - 1)
					condSql.append(",");
			}
			
			condSql.append(") and ");
			condSql.append(condition);
			
			Cursor cursor = db.rawQuery(condSql.toString(), new String[]{String.valueOf(albumId)});
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					count = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return count;
	}
	
	/**
	 * Paging happens in the cursor, not in SQL: all matching rows are fetched, moveToPosition
	 * skips to indexBegin and up to count rows are taken. With 10 rows, indexBegin 8 and count 5
	 * the result is rows 8 and 9. There is no ORDER BY, so pages follow the database's own order.
	 */
	private List<AlbumPhoto> getPhotosByConditionDB(long albumId, int indexBegin, int count, String condition){
		List<AlbumPhoto> photos = new ArrayList<AlbumPhoto>();
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "select * from album_photo where album_id=? and "+condition;
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumId)});
			if(cursor != null)
			{
				// If indexBegin is past the last row, moveToPosition fails and the list stays
				// empty.
				if(cursor.moveToPosition(indexBegin))
				{
					do 
					{
						// The size check comes before reading a row, so count 0 yields an empty
						// list.
						if(photos.size() >= count)
							break;
						
						AlbumPhoto info = cursor2AlbumPhoto(cursor);
						photos.add(info);
					}while(cursor.moveToNext());
				}
				cursor.close();
			}
		}
		return photos;
	}
	
	/**
	 * Visible photos of the album, without the privacy and availability rules of the Ex variants.
	 */
	public int getPhotoCountDB(long albumId){
		return getPhotoCountByConditionDB(albumId, COUNT_CONDITION);
	}
	
	/**
	 * A null or empty exclusion list falls back to the plain count, which also keeps the "not in"
	 * builder from getting an empty list.
	 */
	public int getPhotoCountDB(long albumId, List<String> exclMd5s){
		if(exclMd5s == null || exclMd5s.isEmpty())
			return getPhotoCountByConditionDB(albumId, COUNT_CONDITION);
		
		return getPhotoCountByConditionDB(albumId, exclMd5s, COUNT_CONDITION);
	}
	
	/**
	 * Page of visible album photos, using the cursor paging of getPhotosByConditionDB.
	 */
	public List<AlbumPhoto> getPhotosDB(long albumId, int indexBegin, int count){
		return getPhotosByConditionDB(albumId, indexBegin, count, COUNT_CONDITION);
	}
	
	
	/**
	 * Ex variants count or list only photos that COUNT_EX_CONDITION finds in photo_info or
	 * photo_cache.
	 */
	public int getPhotoCountExDB(long albumId){
		return getPhotoCountByConditionDB(albumId, COUNT_EX_CONDITION);
	}
	
	/**
	 * Same null or empty fallback as getPhotoCountDB, with the stricter condition.
	 */
	public int getPhotoCountExDB(long albumId, List<String> exclMd5s){
		if(exclMd5s == null || exclMd5s.isEmpty())
			return getPhotoCountByConditionDB(albumId, COUNT_EX_CONDITION);
		return getPhotoCountByConditionDB(albumId, exclMd5s, COUNT_EX_CONDITION);
	}
	
	/**
	 * Page of album photos under the Ex condition, unsorted like getPhotosDB.
	 */
	public List<AlbumPhoto> getPhotosExDB(long albumId, int indexBegin, int count){
		return getPhotosByConditionDB(albumId, indexBegin, count, COUNT_EX_CONDITION);
	}
	
	/**
	 * Visible album rows whose md5 has no photo_info row with inlocal or incloud nonzero; rows
	 * with no photo_info row at all are included.
	 */
	public List<AlbumPhoto> getPhotosOfOtherUsers(long albumId){
		List<AlbumPhoto> photos = new ArrayList<AlbumPhoto>();
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			// The correlated subquery matches on photo_md5 against the outer album_photo row.
			String sql = "select * from album_photo where album_id=? and incloud<>2"
					+" and not exists (select photo_md5 from photo_info where photo_info.photo_md5=album_photo.photo_md5 and (photo_info.inlocal<>0 or photo_info.incloud<>0))"; 
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumId)});
			if(cursor != null)
			{
				while(cursor.moveToNext())
				{
					AlbumPhoto info = cursor2AlbumPhoto(cursor);
					photos.add(info);
				}
				cursor.close();
			}
		}
		return photos;
	}
	
	/**
	 * Visible album rows whose photo_info row has inlocal=1 and incloud other than 2.
	 */
	public List<AlbumPhoto> getPhotosOnlyInLocal(long albumId){
		List<AlbumPhoto> photos = new ArrayList<AlbumPhoto>();
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "select * from album_photo where album_id=? and incloud<>2"
					+" and exists (select photo_md5 from photo_info where photo_info.photo_md5=album_photo.photo_md5"
						+" and photo_info.incloud<>2"
						+" and photo_info.inlocal=1)"; 
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumId)});
			if(cursor != null)
			{
				while(cursor.moveToNext())
				{
					AlbumPhoto info = cursor2AlbumPhoto(cursor);
					photos.add(info);
				}
				cursor.close();
			}
		}
		return photos;
	}
	
	
	/**
	 * Deletes photo_cache rows whose md5 has a photo_info row with incloud=2 or inlocal nonzero,
	 * so the unions over both tables in the time-group queries take that photo from photo_info.
	 */
	public void clearDuplicatedCacheInfo(){
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null) {
			String sql = "delete from photo_cache where exists (select photo_md5 from photo_info where photo_info.photo_md5=photo_cache.photo_md5 and ("
							+"photo_info.incloud=2"
							+" or photo_info.inlocal<>0))";
			
			db.execSQL(sql);
		}
	}
	
	/**
	 * Photos of the album whose gtime lies in the days spanning timeStart to timeEnd, newest
	 * first, combining qualifying photo_info rows with photo_cache rows that pass the privacy
	 * filter. Paging is split: SQL limits to offset+limit rows and the cursor skips offset, so
	 * offset 20 and limit 10 fetch 30 rows and return rows 20 to 29.
	 */
	public List<PhotoInfo> getAlbumTimeGroupPhotos(long albumId, long timeStart, long timeEnd, int offset, int limit)
	{
		ArrayList<PhotoInfo> list = new ArrayList<PhotoInfo>();
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			// The bounds are widened by 1 ms on both sides around the day bounds from DateUtils;
			// "between" is inclusive, so photos at the exact edges are kept.
			long dateStartTS = DateUtils.getBeginTimeMillisOfDay(timeStart) - 1;
			long dateEndTS = DateUtils.getEndTimeMillisOfDay(timeEnd) + 1;
			// The timestamps are written into the SQL as numbers, and both album subqueries use a
			// ? placeholder bound below.
			String sql = "select * from (" + "select * from photo_info where is_privacy=0 and (incloud=2 or inlocal=1)" + " and photo_md5 in (" + "select distinct(photo_md5) from album_photo where incloud<>2 and album_id=?)" +
					" and gtime between " + dateStartTS + " and " + dateEndTS +
					" union select * from photo_cache where is_privacy=0 and photo_md5 in (select distinct(photo_md5) from album_photo where incloud<>2 and album_id=?)" +
					" and gtime between " + dateStartTS + " and " + dateEndTS +
					") a order by gtime desc limit " + (offset + limit);
			// The two parameters are the same album id, one per branch of the union.
			Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(albumId), String.valueOf(albumId) });
			if(cursor != null)
			{
				// An offset beyond the fetched rows leaves the list empty.
				if(cursor.moveToPosition(offset))
				{
					do 
					{
						if(list.size() >= limit)
							break;
						
						PhotoInfo info = PhotoModel.cursor2PhotoInfo(cursor);
						// Rows that cursor2PhotoInfo cannot map are skipped but still count
						// against the cursor position, not against limit.
						if(info != null)
							list.add(info);
					}while(cursor.moveToNext());
				}
				cursor.close();
			}
		}
		
		return list;
	}
	
	/**
	 * Uses the same day window and filters as getAlbumTimeGroupPhotos but counts distinct md5s, so
	 * a photo present in both tables counts once.
	 */
	public int getAlbumTimeGroupPhotoCount(long albumId, long timeStart, long timeEnd){
		int count = 0;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null){
			long dateStartTS = DateUtils.getBeginTimeMillisOfDay(timeStart) - 1;
			long dateEndTS = DateUtils.getEndTimeMillisOfDay(timeEnd) + 1;
			String dateCond = " and gtime between "+dateStartTS+" and "+dateEndTS;
			
			// Only photo_md5 is selected in each branch, so the union and the distinct count
			// collapse duplicates across the two tables.
			String sql = "select count(distinct(photo_md5)) from ("
							+ " select photo_md5 from photo_info where is_privacy=0 and (incloud=2 or inlocal=1)" 
								+" and photo_md5 in (select distinct(photo_md5) from album_photo where incloud<>2 and album_id=?)"
								+dateCond
							+" union "
								+" select photo_md5 from photo_cache where is_privacy=0 and photo_md5 in (select distinct(photo_md5) from album_photo where incloud<>2 and album_id=?)"
								+dateCond
							+") a";
			
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumId), String.valueOf(albumId)});
			if(cursor != null){
				if(cursor.moveToFirst()){
					count = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return count;
	}
	
	/**
	 * Groups photos by calendar month: year*12+month, e.g. March 2014 gives 2014*12+3 = 24171. The
	 * month is taken in the device's local time through 'localtime'; the count query below uses
	 * the same expression so both agree.
	 */
	public List<TimePhotoGroup> getAlbumTimeGroups(long albumId, int offset, int limitCount, int limitPhotoCount){
		// Returns at most limitCount month groups starting at group index offset, each with up to
		// limitPhotoCount photos and its full distinct photo count.
		ArrayList<TimePhotoGroup> groups = new ArrayList<TimePhotoGroup>();
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			// Writes to the database as a side effect: duplicated cache rows are deleted before
			// grouping so photo_info wins for photos present in both tables.
			clearDuplicatedCacheInfo();
			
			int offsetMS = TimeZone.getDefault().getRawOffset();
			// Groups by the month key, orders groups newest first by their latest gtime, and
			// limits to offset+limitCount; the cursor then skips offset groups.
			String sql = "select min(gtime) min_gtime, max(gtime) max_gtime,"
							+ " count(distinct(photo_md5)) photo_count,"
							+ " (strftime('%Y', gtime/1000, 'unixepoch', 'localtime')*12"
							+ " + strftime('%m', gtime/1000, 'unixepoch', 'localtime')) total_month"
							+ " from ("
										+ " select photo_md5, gtime"
											+" from photo_info where is_privacy=0"
											+" and (incloud=2 or inlocal=1)"
											+" and photo_md5 in (select distinct(photo_md5) from album_photo where album_id=? and incloud<>2)"
										+" union"
											+" select photo_md5, gtime"
											+" from photo_cache where is_privacy=0"
											+" and photo_md5 in (select distinct(photo_md5) from album_photo where album_id=? and incloud<>2)"
							+") a"
							+" group by total_month order by max_gtime desc"
							+" limit "+(offset + limitCount);
			
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumId), String.valueOf(albumId)});
			if(cursor != null) 
			{
				// Column positions are looked up once by alias before the loop.
				int gTimeMin = cursor.getColumnIndex("min_gtime");
				int gTimeMax = cursor.getColumnIndex("max_gtime");
				int photoCount = cursor.getColumnIndex("photo_count");
				// With offset 2 and limitCount 3 the SQL returns 5 groups and groups 2 to 4 are
				// kept.
				if(cursor.moveToPosition(offset))
				{
					do 
					{
						if(groups.size() >= limitCount)
							break;
						
						long timeMin = cursor.getLong(gTimeMin);
						long timeMax = cursor.getLong(gTimeMax);
						int count = cursor.getInt(photoCount);
						
						TimePhotoGroup group = new TimePhotoGroup();
						group.timeBegin = timeMin;
						group.timeEnd = timeMax;
						group.totalCount = count;
						// The photo query runs once per group, with the group's own min and max
						// gtime widened to whole days, and takes the first limitPhotoCount photos
						// newest first.
						group.photos = getAlbumTimeGroupPhotos(albumId, group.timeBegin, group.timeEnd, 0, limitPhotoCount);
						
						groups.add(group);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		
		return groups;
	}
	
	/**
	 * Counts distinct month keys over gtime from both tables; the set of months matches the groups
	 * of getAlbumTimeGroups without its limit.
	 */
	public int getAlbumTimeGroupCount(long albumId){
		int count = 0;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null){
			int offsetMS = TimeZone.getDefault().getRawOffset();
			String sql = "select count(distinct(strftime('%Y', gtime/1000,  'unixepoch', 'localtime')*12"
					+" + strftime('%m', gtime/1000, 'unixepoch', 'localtime'))) from ("
							+" select gtime"
							+" from photo_info where is_privacy=0"
							+" and (incloud=2 or inlocal=1)"
							+" and photo_md5 in (select distinct(photo_md5) from album_photo where album_id=? and incloud<>2)"
						+" union"
							+" select gtime"
							+" from photo_cache where is_privacy=0"
							+" and photo_md5 in (select distinct(photo_md5) from album_photo where album_id=? and incloud<>2)"
					+") a";
			
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumId), String.valueOf(albumId)});
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					count = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return count;
	}
	
	/**
	 * Highest seq across all albums, counting removed rows too since removePhotoDBForSync stores a
	 * seq on them; 0 when the table is empty.
	 */
	public long getMaxPhotoSeq(){
		long maxSeq = 0;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			// Sorts the whole table by seq and reads only the first row.
			String sql = "select seq from album_photo order by seq desc";
			Cursor cursor = db.rawQuery(sql, null);
			if(cursor != null)
			{
				if(cursor.moveToNext())
				{
					maxSeq = cursor.getLong(cursor.getColumnIndex("seq"));
				}
				cursor.close();
			}
		}
		return maxSeq;
	}
	/**
	 * Same as above but restricted to one album; 0 when it has no rows.
	 */
	public long getMaxPhotoSeq(long albumId){
		long maxSeq = 0;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "select seq from album_photo where album_id=? order by seq desc";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumId)});
			if(cursor != null)
			{
				if(cursor.moveToNext())
				{
					maxSeq = cursor.getLong(cursor.getColumnIndex("seq"));
				}
				cursor.close();
			}
		}
		return maxSeq;
	}
	
	//-------------------------------update-------------------------------
	public int addOrUpdateAlbumDB(AlbumInfo album){
		// Inserts or updates one album row by id. An existing row is compared with
		// AlbumInfo.equals and left untouched when equal; members are stored as the ';' string
		// from toMemberString.
		int ret = IGNORED;
		
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			boolean isNew = false;
			String sql;
			String memberStr = toMemberString(album.members);
			// Every column is selected so cursor2AlbumInfo can rebuild the stored album for the
			// comparison.
			Cursor cursor = db.rawQuery("select * from album_info where album_id=?", new String[]{String.valueOf(album.albumId)});
			if(cursor != null && cursor.moveToNext())
			{
				AlbumInfo old = cursor2AlbumInfo(cursor);
				if(!album.equals(old))
				{
					sql = "update album_info set album_type=?,creater_uid=?,creater_time=?,birthdate=?,sex=?,name=?,description=?,cover=?,members=? where album_id=?";
					db.execSQL(sql, new Object[]{album.albumType, album.createrUid, album.createTime, album.birthdate, album.sex, album.name, album.description, album.cover, memberStr, album.albumId});
				}else{
					// The early return has to close the cursor itself because it skips the close
					// further down.
					cursor.close();
					return ret;
				}
			}else{
				// No row (or no cursor) means insert, including the id given by the caller.
				isNew = true;
				sql = "insert into album_info (album_id,album_type,creater_uid,creater_time,birthdate,sex,name,description,cover,members) values(?,?,?,?,?,?,?,?,?,?)";
				db.execSQL(sql, new Object[]{album.albumId, album.albumType, album.createrUid, album.createTime, album.birthdate, album.sex, album.name, album.description, album.cover, memberStr});
			}
			
			if(cursor != null)
				cursor.close();
			
			// Reached only after an update or insert, so IGNORED is left only for the equal case
			// and a missing database.
			ret = isNew ? ADDED: CHANGED;
		}
		return ret;
	}
	
	/**
	 * Overwrites only birthdate, sex, name and cover; type, creator, description and members stay
	 * as stored. The broadcast is sent even if no row has that id.
	 */
	public void updateAlbumDB(long albumId, PAlbumAttrs attrs){
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "update album_info set birthdate=?,sex=?,name=?,cover=? where album_id=?";
			db.execSQL(sql, new Object[]{attrs.f0birthdate, attrs.f1sex, attrs.f2name, attrs.f3cover_md5, albumId});
			broadcastMessage(YYAlbumConstants.MSG_ALBUMINFO_CHANGED, albumId, null);
		}
	}
	/**
	 * Physically deletes the album's photo rows (not the incloud=2 marking) before deleting the
	 * album row, whose removal broadcasts MSG_ALBUMINFO_REMOVE.
	 */
	public void deleteAlbumAndPhotoDB(long albumId){
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			// Runs before deleteAlbumDB so the photo rows are gone by the time listeners react to
			// the remove message.
			String sql = "delete from album_photo where album_id=?";
			db.execSQL(sql, new Object[]{albumId});
			deleteAlbumDB(albumId);
		}
	}
	/**
	 * Deletes the album row only; its album_photo rows stay in the table.
	 */
	public void deleteAlbumDB(long albumId){
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "delete from album_info where album_id=?";
			db.execSQL(sql, new Object[]{albumId});
			broadcastMessage(YYAlbumConstants.MSG_ALBUMINFO_REMOVE, albumId, null);
		}
	}
	
	/**
	 * First album with exactly this name and type, or null.
	 */
	public AlbumInfo getAlbumByNameDB(String albumName, int albumType){
		AlbumInfo result = null;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "select * from album_info where name=? and album_type=?";
			Cursor cursor = db.rawQuery(sql, new String[]{albumName, String.valueOf(albumType)});
			if(cursor != null)
			{
				if(cursor.moveToNext()){
					result = cursor2AlbumInfo(cursor);
				}
				cursor.close();
			}
		}
			
		return result;
	}
	
	/**
	 * Latest gtime among the album's visible photos, taking the larger of the maxima from
	 * photo_info and photo_cache.
	 */
	public long getLatestAlbumPhotoTime(long albumId){
		long gTime = 0;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "select max(gtime) from photo_info where photo_md5 in (select photo_md5 from album_photo where album_id=? and incloud<>2)";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumId)});
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					gTime = cursor.getLong(0);
				}
				cursor.close();
			}
			
			// The cache maximum replaces the photo_info one only when larger.
			sql = "select max(gtime) from photo_cache where photo_md5 in (select photo_md5 from album_photo where album_id=? and incloud<>2)";
			cursor = db.rawQuery(sql, new String[]{String.valueOf(albumId)});
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					long cacheGtime = cursor.getLong(0);
					if(cacheGtime > gTime)
						gTime = cacheGtime;
				}
				cursor.close();
			}
		}
		return gTime;
	}
	
	/**
	 * Loads every album of the type, looks up each one's latest photo time (two queries per
	 * album), sorts newest first and returns count albums from indexBegin. Example: A at 300, B at
	 * 100, C at 200 sort to A, C, B, so indexBegin 1 and count 1 give [C].
	 */
	public List<AlbumInfo> getAlbumsByTypeDB(int albumType, int indexBegin, int count){
		List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			final List<Object[]> dataList = new ArrayList<Object[]>();
			String sql = "select * from album_info where album_type=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumType)});
			if(cursor != null)
			{
				while(cursor.moveToNext())
				{
					AlbumInfo info = cursor2AlbumInfo(cursor);
					
					// Stored next to the album as a boxed Long so the comparator can read it back.
					long gTime = getLatestAlbumPhotoTime(info.albumId);
					Object[] objs = {info, gTime};
					dataList.add(objs);
				}
				cursor.close();
			}
			
			// newest photo time first
			Collections.sort(dataList, new Comparator<Object[]>() {  
			    // Orders by descending time; equal times compare as 0, so those albums keep their
			    // query order because Collections.sort is stable.
			    @Override  
			    public int compare(Object[] lValue, Object[] rValue) {  
			    	long timeLeft = 0;
			    	if(lValue[1] != null)
			    		timeLeft = (Long)lValue[1];
			    	long timeRight = 0;
			    	if(rValue[1] != null)
			    		timeRight = (Long)rValue[1];  
			          
			        return timeLeft > timeRight ? -1 : (timeLeft < timeRight ? 1 : 0);  
			    }  
			}); 
			
			// The size check follows the add, so a count of 0 or less still yields one album when
			// indexBegin is in range.
			for(int i = indexBegin; i < dataList.size(); ++i){
				AlbumInfo info = (AlbumInfo) (dataList.get(i)[0]);
				albums.add(info);
				if(albums.size() >= count)
					break;
			}
		}
		return albums;
	}
	
	/**
	 * from_uid of the first album_photo row with the md5, in any album and including removed rows;
	 * 0 when none.
	 */
	public int getAlbumPhotoUid(String photoMd5){
		int uid = 0;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql =  " select from_uid from album_photo" 
						+ " where photo_md5=?"; 
			Cursor c = db.rawQuery(sql, new String[]{photoMd5});
			if( c != null && c.moveToNext() )
			{
				uid = c.getInt(0);
			}
			
			if( c != null )
				c.close();
		}
		return uid;
	}
	
	/**
	 * Encodes extras for the extra column: null or empty gives "", one entry is stored as is,
	 * several get a ';' after each, so ["a","b"] gives "a;b;".
	 */
	public static String list2Extra(List<String> extras){
		String extra;
		if(extras == null || extras.isEmpty())
			extra = "";
		else if(extras.size() == 1)
			extra = extras.get(0);
		else{
			StringBuilder sb = new StringBuilder();
			for(String s : extras){
				sb.append(s);
				sb.append(';');
			}
			extra = sb.toString();
		}
		return extra;
	}
	/**
	 * Splits every row's extra on ';' and flattens the parts; split drops trailing empty strings,
	 * so "a;b;" gives a and b. Removed rows are included.
	 */
	public List<String> getAlbumExtrasDB(long albumId){
		List<String> result = new ArrayList<String>();
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql =  " select extra from album_photo" 
						+ " where album_id=?"; 
			Cursor c = db.rawQuery(sql, new String[]{String.valueOf(albumId)});
			if( c != null )
			{
				while(c.moveToNext()){
					String extra = c.getString(0);
					if(!TextUtils.isEmpty(extra)){
						// A single extra stored without ';' splits into one element, matching the
						// one-entry form of list2Extra.
						String[] s = extra.split(";");
						for(int i = 0; i < s.length; ++i)
							result.add(s[i]);
					}
				}
				c.close();
			}
		}
		return result;
	}
	
	/**
	 * Prefers the photo_info row and falls back to photo_cache when there is none or it has
	 * neither incloud=2 nor a nonzero inlocal; the result can still be null.
	 */
	public PhotoInfo getAlbumPhotoInfoDB(String photoMd5){
		PhotoModel photoModel = getModel(PhotoModel.class);
		PhotoInfo info = photoModel.getPhotoDB(photoMd5);
		// The condition mirrors the photo_info filter used in the uncached and duplicate-cache
		// queries.
		if(info == null || (info.mInCloud != 2 && info.mInLocal == 0))
		{
			info = getAlbumPhotoInfoFromCacheDB(photoMd5);
		}
		return info;
	}
	
	/**
	 * First photo_cache row for the md5 mapped with PhotoModel.cursor2PhotoInfo, or null.
	 */
	public PhotoInfo getAlbumPhotoInfoFromCacheDB(String photoMd5){
		PhotoInfo photoInfo = null;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if (db != null) {
			String sql = " select * from photo_cache"  
					 + " where photo_md5=?";
			Cursor c = db.rawQuery(sql, new String[]{photoMd5});
			if( c != null && c.moveToNext() )
			{
				photoInfo = PhotoModel.cursor2PhotoInfo(c);
			}
			
			if( c != null )
				c.close();
		}
		return photoInfo;
	}
	/**
	 * Visible album rows with no photo_info row having incloud=2 or nonzero inlocal and no
	 * photo_cache row at all; reqDSyncUncachedPhotos queues these.
	 */
	public List<AlbumPhoto> getUnCachedAlbumPhotosDB(long albumId){
		List<AlbumPhoto> unCachedPhotos = new ArrayList<AlbumPhoto>();
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			// Both "not exists" subqueries are correlated on photo_md5 of the outer row.
			String sql = " select * from album_photo" 
						+ " where album_id=?"
							+" and incloud<>2"
							+" and not exists (select photo_md5 from photo_info where photo_info.photo_md5=album_photo.photo_md5 and (photo_info.incloud=2 or photo_info.inlocal<>0))"
							+" and not exists (select photo_md5 from photo_cache where photo_cache.photo_md5=album_photo.photo_md5)"; 
			
			Cursor c = db.rawQuery(sql, new String[]{String.valueOf(albumId)});
			if( c != null )
			{
				while(c.moveToNext())
				{
					AlbumPhoto photo = cursor2AlbumPhoto(c);
					unCachedPhotos.add(photo);
				}
				
				c.close();
			}
		}
		return unCachedPhotos;
	}
	
	/**
	 * Deletes the cache row and broadcasts MSG_PHOTO_REMOVED_FROM_CACHE, which onMessage above
	 * routes to onPhotoRemoved, so the photo is then also removed from the albums still listing
	 * it.
	 */
	public void removePhotoInfoFromCacheDB(String photoMd5){
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null){
			String sql = "delete from photo_cache"  
					+ " where photo_md5=?";
			db.execSQL(sql, new Object[]{photoMd5});
			
			// The message param is the md5 string that onMessage casts back.
			broadcastMessage(YYAlbumConstants.MSG_PHOTO_REMOVED_FROM_CACHE, photoMd5, null);
		}
	}
	
	/**
	 * Inserts or updates a photo_cache row by md5. info and info.mPoi must not be null, since
	 * their fields are read for both statements.
	 */
	public void addOrUpdatePhotoInfoToCacheDB(PhotoInfo info){
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			boolean exist = false;
			
			String sql = "select photo_md5 from photo_cache where photo_md5=?";
			Cursor cursor = db.rawQuery(sql, new String[]{info.mPhotoMd5});
			if(cursor != null)
			{
				if(cursor.moveToNext()){
					exist = true;
					
					// The update rewrites the metadata only; inlocal, incloud, is_privacy, is_misc
					// and seq keep their stored values.
					sql =   "update photo_cache set" +
							" type=?,width=?,height=?,size=?,gtime=?,otime=?,camera=?,rotate=?,latitude=?,longitude=?,altitude=?,face_detected=?,face_lib_ver=?,face_detected_local=?,"
							+ "formated_addr=?,country=?,province=?,city=?,district=?,street=?,street_no=?,scenic_spots=?, poi_nearest=? where photo_md5=? ";
					db.execSQL(sql, new Object[]{info.mType, info.mWidth, info.mHeight, 
							info.mSize, info.mGTime, info.mOTime, info.mCamera, info.mRotate,
							info.mLatitiude, info.mLongitude, info.mAltitude
							, info.mFaceDetectRound, info.mFaceLibVer, info.mFaceDetectRoundLocal,
							info.mPoi.mFormatedAddr, info.mPoi.mCountry, info.mPoi.mProvince, info.mPoi.mCity,
							info.mPoi.mDistrict, info.mPoi.mStreet, info.mPoi.mStreetNo, info.mPoi.mScenicSpots, info.mPoi.mPoiNearest, 
							info.mPhotoMd5
					});
				}
				cursor.close();
			}
			// The insert runs when no row was found, including when rawQuery returned no cursor.
			if(!exist)
			{
				// New cache rows get inlocal 0, incloud 2, is_privacy 0 and is_misc 0, which lets
				// them pass the is_privacy=0 filters of the time-group queries.
				sql = " insert into photo_cache(photo_md5,type,width,height,size,gtime,otime,camera,rotate,latitude,longitude,altitude,face_detected,face_lib_ver,face_detected_local,"
							+ "formated_addr,country,province,city,district,street,street_no,scenic_spots,poi_nearest,inlocal,incloud,is_privacy,is_misc,seq) "
							+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
				db.execSQL(sql, new Object[]{info.mPhotoMd5, info.mType, info.mWidth, info.mHeight, 
						info.mSize, info.mGTime, info.mOTime, info.mCamera, info.mRotate,
						info.mLatitiude, info.mLongitude, info.mAltitude
						, info.mFaceDetectRound, info.mFaceLibVer, info.mFaceDetectRoundLocal,
						info.mPoi.mFormatedAddr, info.mPoi.mCountry, info.mPoi.mProvince, info.mPoi.mCity,
						info.mPoi.mDistrict, info.mPoi.mStreet, info.mPoi.mStreetNo, info.mPoi.mScenicSpots, info.mPoi.mPoiNearest, 
						0, 2, 0, 0, info.mSeqNo
				});
			}
		}
	}
	
	/**
	 * Local step of addPhotoToAlbum. An existing row is set to incloud=0 (bringing back a removed
	 * one) with the new extra; a missing row is inserted with the own uid as from_uid and the
	 * current time as group_time, leaving seq and is_new to the table. One change message covers
	 * the whole batch.
	 */
	public void addOrUpdatePhotoDB(long albumId, List<PPhotoData> photos){
		boolean isChange = false;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql;
			// Read once before the loop; used as from_uid on every inserted row.
			int myUid = mNetModel.sdkUserData().uid;
			for(PPhotoData data : photos)
			{
				sql = "select * from album_photo where album_id=? and photo_md5=?";
				Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumId), data.f0photo_md5});
				if(cursor != null && cursor.moveToNext())
				{ //update
					AlbumPhoto info = cursor2AlbumPhoto(cursor);
					// An existing row counts as a change when its extra differs or it was not at
					// incloud 0, e.g. a row at incloud 2 being re-added.
					if(!TextUtils.equals(info.extra, data.f1extra)
							|| info.inCloud != 0)
						isChange = true;
					
					// Runs for every existing row, even unchanged ones, which only matters for the
					// change flag.
					sql = "update album_photo set incloud=0, extra=? where album_id=? and photo_md5=?";
					db.execSQL(sql, new Object[]{data.f1extra, albumId, data.f0photo_md5});
				}
				else //add
				{
					isChange = true;
					// group_time is taken in milliseconds, the unit of System.currentTimeMillis.
					sql = "insert into album_photo (album_id,photo_md5,extra,from_uid,group_time) values(?,?,?,?,?)";
					db.execSQL(sql, new Object[]{albumId, data.f0photo_md5, data.f1extra, myUid, new Date().getTime()});
				}
				if(cursor != null)
					cursor.close();
			}
			
			if(isChange)
				broadcastMessage(YYAlbumConstants.MSG_ALBUMPHOTO_CHANGED, albumId, null);
		}
	}
	
	/**
	 * Writes one photo from a sync. deltaUpadte true sets is_new to 1 for a new row or one that
	 * was at incloud 2; an existing visible row gets 0. E.g. with deltaUpadte true: missing row
	 * gives 1, row at incloud 2 gives 1, row at incloud 0 gives 0.
	 */
	public void addOrUpdatePhotoDB(long albumId, AlbumPhoto photo, boolean deltaUpadte){
		boolean isChange = false;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			// Starting value of is_new; the update branch may lower it to 0.
			int photoNew = deltaUpadte ? 1 : 0;
			
			String sql;
			sql = "select * from album_photo where album_id=? and photo_md5=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumId), photo.photoMd5});
			if(cursor != null && cursor.moveToNext())
			{ //update
				AlbumPhoto old = cursor2AlbumPhoto(cursor);
				// Change detection uses equalsNSeq on the stored row, so the seq compare depends
				// on that method.
				if(!old.equalsNSeq(photo))
					isChange = true;
				
				// Writing 0 here also clears an is_new flag the visible row already had.
				if(old.inCloud != 2)
					photoNew = 0;
				
				// Every field is overwritten and incloud is reset to 0, so a row removed earlier
				// becomes visible again.
				sql = "update album_photo set extra=?,from_uid=?,group_time=?,incloud=0,seq=?,is_new=? where album_id=? and photo_md5=?";
				db.execSQL(sql, new Object[]{photo.extra, photo.fromUid, photo.groupTime, photo.seqNo, photoNew, albumId, photo.photoMd5});
			}
			else //add
			{
				isChange = true;
				sql = "insert into album_photo (album_id,photo_md5,extra,from_uid,group_time,seq,is_new) values(?,?,?,?,?,?,?)";
				db.execSQL(sql, new Object[]{albumId, photo.photoMd5, photo.extra, photo.fromUid, photo.groupTime, photo.seqNo, photoNew});
			}
			if(cursor != null)
				cursor.close();
			
			if(isChange){
				broadcastMessage(YYAlbumConstants.MSG_ALBUMPHOTO_CHANGED, albumId, null);
			}
		}
	}
	
	/**
	 * Soft-deletes one photo from a sync and stores the given seq, so getMaxPhotoSeq still
	 * reflects it; broadcasts even if no row matched.
	 */
	public void removePhotoDBForSync(long albumId, String photoMd5, long seq){
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "update album_photo set incloud=2,seq=? where album_id=? and photo_md5=?";
			db.execSQL(sql, new Object[]{seq, albumId, photoMd5});
			
			broadcastMessage(YYAlbumConstants.MSG_ALBUMPHOTO_CHANGED, albumId, null);
		}
	}
	
	/**
	 * Soft-deletes the given md5s with incloud=2, then deletes the album through deleteAlbum,
	 * which also sends a server request, once no visible photo is left. Example: an album with
	 * three visible photos and all three removed counts 0 and is deleted.
	 */
	public void removePhotoDB(long albumId, List<String> photoMd5s){
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			// Rows keep their seq and stay in the table; the visible-row queries skip them through
			// the incloud filter.
			String sql = "update album_photo set incloud=2 where album_id=? and photo_md5=?";
			for(String md5 : photoMd5s)
			{
				db.execSQL(sql, new Object[]{albumId, md5});
			}
			
			// Counted after the updates so the just-removed photos are already excluded.
			String countSql =  "select count(photo_md5) from album_photo where album_id=? and incloud!=2";
			Cursor cursor = db.rawQuery(countSql, new String[]{String.valueOf(albumId)});
			if(cursor != null)
			{
				if(cursor.moveToNext()){
					int count = cursor.getInt(0);
					// deleteAlbum removes the album_info row and broadcasts MSG_ALBUMINFO_REMOVE
					// before the photo-changed message below.
					if(count <= 0)
						deleteAlbum(albumId);
				}
				cursor.close();
			}
			
			// Broadcast for the album id even when the album was deleted above.
			broadcastMessage(YYAlbumConstants.MSG_ALBUMPHOTO_CHANGED, albumId, null);
		}
	}

	/**
	 * Same visible-photo count as getPhotoCountDB, using count(*).
	 */
	public int getAlbumPhotoCountDB(long albumId)
	{
		SQLiteDatabase db = mNetModel.getUserDatabase();
		String countSql =  "select count(*) from album_photo"  
							+ " where album_id=?"
							+ " and incloud!=2";
		Cursor cursor = db.rawQuery(countSql, new String[]{String.valueOf(albumId)});
		int ret = 0;
		if( cursor != null )
		{
			if(cursor.moveToNext()){
				ret = cursor.getInt(0);
			}
			cursor.close();
		}
		return ret;
	}
	
	/**
	 * Returns null, not an empty list, when the database is missing or the album has no row; an
	 * album with an empty members string gives an empty list.
	 */
	public List<Integer> getMembers(long albumId)
	{
		// Stays null unless an album row is read below.
		List<Integer> uids = null;
		
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "select members from album_info where album_id=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumId)});
			if(cursor != null)
			{
				if(cursor.moveToNext())
				{
					String memberStr = cursor.getString(cursor.getColumnIndex("members"));
					uids = AlbumModel.fromMemberString(memberStr);
				}
				cursor.close();
			}
		}
		
		return uids;
	}
	
	/**
	 * Returns the album's member uids without duplicates. When this user is not the creator, the
	 * own uid is dropped and the creator put first. Example: own uid 5, creator 9, members [5,7,7]
	 * give [9,7]. When this user is the creator the deduplicated list is returned as is.
	 */
	public List<Integer> getOtherMemberUids(AlbumInfo album)
	{
		List<Integer> uids = new ArrayList<Integer>();
		if( album != null )
		{
			int myUid = getModel(NetModel.class).sdkUserData().uid;
			if( album.members != null )
			{
				// contains keeps the first occurrence order while skipping repeats.
				for( Integer uid : album.members )
				{
					if( !uids.contains( uid ) )
						uids.add( uid );
				}
			}
			
			// The creator is inserted here but not removed from the list first, so a creator
			// listed in members would appear twice.
			if( album.createrUid != myUid )
			{
				Iterator<Integer> iter = uids.iterator();
				while( iter.hasNext() )
				{
					final Integer uid = iter.next();
					if( uid.intValue() == myUid )
						iter.remove();
				}
				
				uids.add( 0, album.createrUid );
			}
		}
		
		return uids;
	}
	
	/**
	 * Appends the uid to the stored members string; a uid already present is added again. The
	 * broadcast goes out even if no album row exists.
	 */
	public void addMemberDB(long albumId, int memberUid)
	{
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "select members from album_info where album_id=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumId)});
			if(cursor != null)
			{
				if(cursor.moveToNext())
				{
					String memberStr = cursor.getString(cursor.getColumnIndex("members"));
					List<Integer> mems = fromMemberString(memberStr);
					// fromMemberString returns a new ArrayList, so it can be appended to.
					mems.add(memberUid);
					memberStr = toMemberString(mems);
					
					sql = "update album_info set members=? where album_id=?";
					db.execSQL(sql, new Object[]{memberStr, albumId});
				}
				cursor.close();
			}
			// Outside the cursor check, so listeners are told even if nothing was written.
			broadcastMessage(YYAlbumConstants.MSG_ALBUMINFO_CHANGED, albumId, null);
		}
	}
	
	/**
	 * Removes one occurrence of the uid from the members string; an empty string is left as is.
	 */
	public void removeMemberDB(long albumId, int memberUid)
	{
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "select members from album_info where album_id=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(albumId)});
			if(cursor != null)
			{
				if(cursor.moveToNext())
				{
					String memberStr = cursor.getString(cursor.getColumnIndex("members"));
					// An empty members string means there is nothing to remove, so no update is
					// written.
					if( !TextUtils.isEmpty(memberStr) )
					{
						List<Integer> mems = fromMemberString(memberStr);
						// The cast picks List.remove(Object), removing the first element equal to
						// the uid; without it remove(int) would treat the uid as an index.
						mems.remove((Object)memberUid);
						memberStr = toMemberString(mems);
						
						sql = "update album_info set members=? where album_id=?";
						db.execSQL(sql, new Object[]{memberStr, albumId});
					}
				}
				cursor.close();
			}
			
			broadcastMessage(YYAlbumConstants.MSG_ALBUMINFO_CHANGED, albumId, null);
		}
	}
	//-------------------------------invitation-------------------------------
	public static InvitationInfo cursor2InvitationInfo(Cursor cursor){
		// Maps one invitation_list row; the album_owner column is not read into the result.
		InvitationInfo info = new InvitationInfo();
		info.fromUid = cursor.getInt(cursor.getColumnIndex("from_uid"));
		info.fromName = cursor.getString(cursor.getColumnIndex("from_name"));
		info.toUid = cursor.getInt(cursor.getColumnIndex("to_uid"));
		info.albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
		info.albumName = cursor.getString(cursor.getColumnIndex("album_name")); 
		info.type = cursor.getInt(cursor.getColumnIndex("type"));
		info.status = cursor.getInt(cursor.getColumnIndex("status"));
		info.timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		return info;
	}
	/**
	 * Invitations of the given type addressed to this user, in database order.
	 */
	public List<InvitationInfo> getIncommingInvitations(int type){
		List<InvitationInfo> list = new ArrayList<InvitationInfo>();
		
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			int myUid = mNetModel.sdkUserData().uid;
			if(db != null)
			{
				String sql = "select * from invitation_list where to_uid=? and type=?";
				Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(myUid), String.valueOf(type)});
				if(cursor != null)
				{
					while(cursor.moveToNext())
					{
						InvitationInfo info = cursor2InvitationInfo(cursor);
						list.add(info);
					}
					cursor.close();
				}
			}
		}
		
		return list;
	}
	/**
	 * Invitations of the given type that this user sent for one album.
	 */
	public List<InvitationInfo> getOutgoingInvitations(int type, long albumId){
		List<InvitationInfo> list = new ArrayList<InvitationInfo>();
		
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			int myUid = mNetModel.sdkUserData().uid;
			
			String sql = "select * from invitation_list where from_uid=? and type=? and album_id=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(myUid), String.valueOf(type), String.valueOf(albumId)});
			if(cursor != null)
			{
				while(cursor.moveToNext())
				{
					InvitationInfo info = cursor2InvitationInfo(cursor);
					list.add(info);
				}
				cursor.close();
			}
			
		}
		
		return list;
	}
	
	/**
	 * Looks an invitation up by its four-part key (sender, receiver, album, type); null when none.
	 */
	public InvitationInfo getInvitation(int fromUid, int toUid,long albumId,int type)
	{
		InvitationInfo info = null;
		
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if(db != null)
		{
			String sql = "select * from invitation_list where from_uid=? and to_uid=? and album_id=? and type=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(fromUid), String.valueOf(toUid), String.valueOf(albumId), String.valueOf(type)});
			if(cursor != null)
			{
				if(cursor.moveToNext())
				{
					info = cursor2InvitationInfo(cursor);
				}
				cursor.close();
			}
		}
		
		return info;
	}
	
	/**
	 * Upserts by the same four-part key: an existing row has names, status, timestamp and owner
	 * overwritten, otherwise a row is inserted. MSG_INVITATION_LIST_CHANGED is broadcast after
	 * either.
	 */
	public void addOrUpdateInvitationDB(InvitationInfo invitation)
	{
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if( db != null )
		{
			String sql = "select from_uid from invitation_list where from_uid=? and to_uid=? and album_id=? and type=?";
			Cursor c = db.rawQuery( sql, new String[]{ String.valueOf(invitation.fromUid), String.valueOf(invitation.toUid), String.valueOf(invitation.albumId) ,String.valueOf(invitation.type) });
			
			// Only the key columns are selected because the row's existence is all that is
			// checked.
			if( c != null && c.moveToNext() )
			{//update
				sql = "update invitation_list set from_name=?,album_name=?,status=?,timestamp=?,album_owner=? where from_uid=? and to_uid=? and album_id=? and type=?";
				db.execSQL(sql, new Object[]{invitation.fromName, invitation.albumName, invitation.status, invitation.timeStamp, invitation.albumOwner,
						invitation.fromUid, invitation.toUid, invitation.albumId, invitation.type});
			}
			else
			{
				//insert
				sql = "insert into invitation_list (from_uid,from_name,to_uid,album_id,album_owner,album_name,status,type,timestamp) " +
						"values(?,?,?,?,?,?,?,?,?)";
				db.execSQL(sql, new Object[]{invitation.fromUid, invitation.fromName, invitation.toUid, 
						invitation.albumId, invitation.albumOwner, invitation.albumName,invitation.status,invitation.type,invitation.timeStamp});
			}
			
			if( c != null )
				c.close();
			
			// The message has no payload; listeners have to re-query the lists.
			broadcastMessage(YYAlbumConstants.MSG_INVITATION_LIST_CHANGED, null, null);
		}
	}
	
	/**
	 * Deletes the type-0 invitation from albumOwner to this user for the album.
	 */
	public void removeIncommingAlbumInvitationDB(int albumOwner, long albumId)
	{
		final int myUid = mNetModel.sdkUserData().uid;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if( db != null )
		{
			String sql = "delete from invitation_list where from_uid=? and to_uid=? and album_id=? and type=?";
			db.execSQL(sql, new Object[]{albumOwner, myUid, albumId, 0});
			
			broadcastMessage(YYAlbumConstants.MSG_INVITATION_LIST_CHANGED, null, null);
		}
	}
	
	/**
	 * Deletes the type-0 invitation from this user to memberUid for the album.
	 */
	public void removeOutgoingAlbumInvitationDB(int memberUid, long albumId)
	{
		final int myUid = mNetModel.sdkUserData().uid;
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if( db != null )
		{
			String sql = "delete from invitation_list where from_uid=? and to_uid=? and album_id=? and type=?";
			db.execSQL(sql, new Object[]{myUid, memberUid, albumId, 0});
			
			broadcastMessage(YYAlbumConstants.MSG_INVITATION_LIST_CHANGED, null, null);
		}
	}
	
	/**
	 * Deletes by the key fields of the given invitation; other fields are ignored.
	 */
	public void removeInvitationDB(InvitationInfo invitation)
	{
		SQLiteDatabase db = mNetModel.getUserDatabase();
		if( db != null )
		{
			String sql = "delete from invitation_list where from_uid=? and to_uid=? and album_id=? and type=?";
			db.execSQL(sql, new Object[]{invitation.fromUid, invitation.toUid, invitation.albumId, invitation.type});
			
			broadcastMessage(YYAlbumConstants.MSG_INVITATION_LIST_CHANGED, null, null);
		}
	}
	//-------------------------------request-------------------------------
	public long createAlbum(final AlbumInfo album, final OnCreateAlbumListener listener)
	{
		// The uid is masked to its low 32 bits so a negative uid cannot spread into the time half.
		// Example: 3 seconds and uid 7 give (3 << 32) | 7 = 12884901895. Ids are unique only per
		// user per second, and the caller's album object is changed in place.
		long maxAId = mNetModel.sdkUserData().uid & 0x0ffffffffL;
		// creation time in seconds in the high half, own uid in the low half
		album.albumId = ((System.currentTimeMillis()/1000) << 32) | maxAId;
		//first add to local db
		int status = addOrUpdateAlbumDB(album);
		//then notify all the listeners
		if(status == ADDED)
			broadcastMessage(YYAlbumConstants.MSG_ALBUMINFO_ADD, album.albumId, null);
		else if(status == CHANGED)
			broadcastMessage(YYAlbumConstants.MSG_ALBUMINFO_CHANGED, album.albumId, null);
		
		//then update cloud
		PCreateAlbumReq req = new PCreateAlbumReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1album_type = album.albumType;
		req.f2album_id = album.albumId;
		req.f3birthdate = album.birthdate;
		req.f4sex = album.sex;
		req.f5name = album.name;
		req.f6description = album.description;
		req.f7cover_md5 = album.cover;
		// The listener reports the request result only; the response handler from regAsyncOps also
		// triggers the resync and photo sync for the created album.
		mNetModel.asyncReqlinkd(ProtoUris.kCreateAlbumReq, req, ProtoUris.kCreateAlbumResp, PCreateAlbumResp.class, 
				new ResultListener() {
					@Override
					public void onOpSuccess() {
						if(listener != null) listener.onCreateSuc(album);
					}
					@Override
					public void onOpFailed(int res) {
						if(listener != null) listener.onCreateFail(res);
					}
				});
		return album.albumId;
	}
	
	/**
	 * Writes the attributes locally, then sends them with no listener; the response handler queues
	 * a full info sync.
	 */
	public void updateAlbum(long albumId, PAlbumAttrs attrs){
		updateAlbumDB(albumId, attrs);
		
		PUpdateAlbumInfoReq req = new PUpdateAlbumInfoReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1album_id = albumId;
		req.f2attrs = attrs;
		mNetModel.asyncReqlinkd(ProtoUris.kUpdateAlbumInfoReq, req, ProtoUris.kUpdateAlbumInfoResp, PUpdateAlbumInfoResp.class, null);
	}
	
	/**
	 * Fetches one album, upserts it and broadcasts ADD or CHANGED to match the result of
	 * addOrUpdateAlbumDB.
	 */
	public void refreshAlbum(long albumId, final ResultListener listener){
		getAlbumInfo(albumId, new ResResultListener<PGetAlbumInfoResp>() {
			@Override
			public void onOpSuccess(PGetAlbumInfoResp body) {
				// A successful reply without album info calls neither listener method.
				if(body != null && body.f2album_info != null)
				{
					AlbumInfo album = body.f2album_info.toAlbumInfo();
					int status = addOrUpdateAlbumDB(album);
					//then notify all the listeners
					if(status == ADDED)
						broadcastMessage(YYAlbumConstants.MSG_ALBUMINFO_ADD, album.albumId, null);
					else if(status == CHANGED)
						broadcastMessage(YYAlbumConstants.MSG_ALBUMINFO_CHANGED, album.albumId, null);
					if(listener != null) listener.onOpSuccess();
				}
			}
			@Override
			public void onOpFailed(int reqSeq, int reason) {
				if(listener != null) listener.onOpFailed(reason);
			}
		});
	}
	
	/**
	 * Writes the photos locally before the request, so they show at once; the response handler
	 * schedules the delayed photo sync for the album.
	 */
	public void addPhotoToAlbum(long albumId, int albumType, List<PPhotoData> photoDatas)
	{
		addOrUpdatePhotoDB(albumId, photoDatas);
		
		PAddPhotoToAlbumReq req = new PAddPhotoToAlbumReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1album_type = albumType;
		req.f2album_id = albumId;
		req.f3photos = photoDatas;
		mNetModel.asyncReqlinkd(ProtoUris.kAddPhotoToAlbumReq, req, ProtoUris.kAddPhotoToAlbumResp, PAddPhotoToAlbumResp.class, null);
	}
	
	/**
	 * Sends the request before the local soft-delete; removePhotoDB may then delete the whole
	 * album, which sends a second, delete-album request.
	 */
	public void removePhotoFromAlbum(long albumId, int type, List<String> photoMd5s)
	{
		//first update cloud
		PRemovePhotoFromAlbumReq req = new PRemovePhotoFromAlbumReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1album_type = type;
		req.f2album_id = albumId;
		req.f3photos = photoMd5s;
		mNetModel.asyncReqlinkd(ProtoUris.kRemovePhotoFromAlbumReq, req, ProtoUris.kRemovePhotoFromAlbumResp, PRemovePhotoFromAlbumResp.class, null);
		
		//then remove it from local db
		removePhotoDB(albumId, photoMd5s);
	}
	
	/**
	 * Deletes only the album_info row locally, leaving its album_photo rows, then sends the
	 * request; the response handler queues a full info sync.
	 */
	public void deleteAlbum(final long albumId)
	{
		VLDebug.logD("deleteAlbum with albumId:"+albumId);
		//first delete from local db
		deleteAlbumDB(albumId);
		
		//then update cloud
		PDeleteAlbumReq req = new PDeleteAlbumReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1album_id = albumId;
		
		mNetModel.asyncReqlinkd(ProtoUris.kDeleteAlbumReq, req, ProtoUris.kDeleteAlbumResp, PDeleteAlbumResp.class, null);
		
	}
	
	/**
	 * ownerId 0 means this user's own uid. On success the outgoing invitation is stored with empty
	 * names, 0 in the seventh argument and the current time; returns what reqlinkd returns.
	 */
	public boolean inviteMember(long albumId, int ownerId, int memberId, final ResResultListener<PInviteAlbumMemberResp> listener )
	{
		PInviteAlbumMemberReq req = new PInviteAlbumMemberReq();
		req.f0owner_id = (ownerId == 0) ? mNetModel.sdkUserData().uid : ownerId;
		req.f1member_uid = memberId;
		req.f2album_id = albumId;
		return mNetModel.reqlinkd(ProtoUris.kInviteMemberToAlbumReq, req, ProtoUris.kInviteMemberToAlbumResp, PInviteAlbumMemberResp.class, 
				new ResResultListener<PInviteAlbumMemberResp>() {
					@Override
					public void onOpSuccess(PInviteAlbumMemberResp body) 
					{
						final int myUid = mNetModel.sdkUserData().uid;
						// Built from the response body rather than the request, with this user as
						// sender.
						InvitationInfo invitationInfo = InvitationInfo.buildAlbumInvitationInfo(
								myUid, "", body.f1member_uid, body.f2album_id, 
								body.f0owner_id, "", 0, System.currentTimeMillis());
						addOrUpdateInvitationDB(invitationInfo);
						
						if(listener != null)
							listener.onOpSuccess(body);
					}
					
					@Override
					public void onOpFailed(int reqSeq, int reason) 
					{
						VLDebug.logW("kInviteMemberToAlbumReq failed: "+reason);
						if( listener != null )
							listener.onOpFailed(reqSeq, reason);
					}
				});
	}
	
	/**
	 * fromUid is sent as f0uid and uid as f1owner_uid, exactly as passed in. On success the
	 * incoming invitation from the owner named in the response is deleted, and reply 0 also queues
	 * an info sync.
	 */
	public boolean replyMemberInvitation(int fromUid, int uid, long albumId, int reply, final ResResultListener<PReplyMemberInvitationResp> listener)
	{
		PReplyMemberInvitationReq req = new PReplyMemberInvitationReq();
		req.f0uid = fromUid;
		req.f1owner_uid = uid;
		req.f2album_id = albumId;
		req.f3reply = reply;
		return mNetModel.reqlinkd(ProtoUris.kReplyMemberInvitationReq, req, ProtoUris.kReplyMemberInvitationResp, PReplyMemberInvitationResp.class, 
				new ResResultListener<PReplyMemberInvitationResp>() {
				@Override
				public void onOpSuccess(PReplyMemberInvitationResp body) 
				{
					// Uses the owner and album echoed in the response body to key the deletion.
					removeIncommingAlbumInvitationDB(body.f1owner_uid, body.f2album_id);
					
					if(body.f3reply == 0)//accept, now add to album
					{
						updateAlbumFromCloud(true);
					}
					
					if(listener != null)
						listener.onOpSuccess(body);
				}
				
				@Override
				public void onOpFailed(int reqSeq, int reason) 
				{
					VLDebug.logW("kReplyMemberInvitationReq failed: "+reason);
					if(listener != null)
						listener.onOpFailed(reqSeq, reason);
				}
			});
	}
	
	/**
	 * Sends the same request as accepting an invitation: own uid as f0uid, fromUid as owner and
	 * reply fixed at 0; success handling matches replyMemberInvitation.
	 */
	public boolean requestJoinAlbum(int fromUid, final long albumId, final ResultListener listener)
	{
		PReplyMemberInvitationReq req = new PReplyMemberInvitationReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1owner_uid = fromUid;
		req.f2album_id = albumId;
		req.f3reply = 0;
		return mNetModel.reqlinkd(ProtoUris.kReplyMemberInvitationReq, req, ProtoUris.kReplyMemberInvitationResp, PReplyMemberInvitationResp.class, 
				new ResResultListener<PReplyMemberInvitationResp>() {
					@Override
					public void onOpSuccess(PReplyMemberInvitationResp body) {
						removeIncommingAlbumInvitationDB(body.f1owner_uid, body.f2album_id);
						
						if(body.f3reply == 0)//accept, now add to album
						{
							updateAlbumFromCloud(true);
						}
						
						if(listener != null)
							listener.onOpSuccess();
					}
					
					@Override
					public void onOpFailed(int reqSeq, int reason) {
						VLDebug.logW("requestJoinAlbum failed: "+reason);
						if(listener != null)
							listener.onOpFailed(reason);
					}
				});
	}
	
	/**
	 * On success deletes this user's outgoing invitation to the member, then re-syncs: the whole
	 * album list if the member is this user, otherwise just this album through refreshAlbum with
	 * no listener.
	 */
	public boolean deleteMember(int uid, final long albumId, int memberUid, final ResResultListener<PDeleteAlbumMemberResp> listener)
	{
		PDeleteAlbumMemberReq req = new PDeleteAlbumMemberReq();
		req.f0owner_id = uid;
		req.f1member_uid = memberUid;
		req.f2album_id = albumId;
		return mNetModel.reqlinkd(ProtoUris.kDeleteMemberFromAlbumReq, req, ProtoUris.kDeleteMemberFromAlbumResp, PDeleteAlbumMemberResp.class, 
				new ResResultListener<PDeleteAlbumMemberResp>() {
					@Override
					public void onOpSuccess(PDeleteAlbumMemberResp body) {
						removeOutgoingAlbumInvitationDB(body.f1member_uid, body.f2album_id);
						
						// Compares against the member uid in the response, not the one passed in.
						if(body.f1member_uid == mNetModel.sdkUserData().uid)//it's self that quit from the album
						{
							updateAlbumFromCloud(true);
						}
						else
						{
							refreshAlbum(albumId, null);
						}
						
						if(listener != null)
							listener.onOpSuccess(body);
					}
					
					@Override
					public void onOpFailed(int reqSeq, int reason) {
						VLDebug.logW("kDeleteMemberFromAlbumReq failed: "+reason);
						if( listener != null )
							listener.onOpFailed(reqSeq, reason);
					}
				});
		
	}
	
	/**
	 * Requests one album's info; the listener receives the raw response.
	 */
	public boolean getAlbumInfo(long albumId, ResResultListener<PGetAlbumInfoResp> listener){
		PGetAlbumInfoReq req = new PGetAlbumInfoReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1album_id = albumId;
		return mNetModel.reqlinkd(ProtoUris.kGetAlbumInfoReq, req, ProtoUris.kGetAlbumInfoResp, PGetAlbumInfoResp.class, listener);
	}
	/**
	 * Requests the album list of a type; the extra false argument is passed through to reqlinkd.
	 */
	public boolean getAlbumInfoList(int type, ResResultListener<PGetAlbumInfoListResp> listener){
		PGetAlbumInfoListReq req = new PGetAlbumInfoListReq();
		req.f0uid = mNetModel.sdkUserData().uid;
		req.f1album_type = type;
		return mNetModel.reqlinkd(ProtoUris.kGetAlbumInfoListReq, req, ProtoUris.kGetAlbumInfoListResp, PGetAlbumInfoListResp.class, listener, false);
	}
	/**
	 * Requests album photo changes after seq, at most limit entries, for the uid given by the
	 * caller.
	 */
	public boolean getAlbumPhotoChanges(long albumId, int uid, long seq, int limit, ResResultListener<PGetAlbumPhotoChangeBySeqResp> listener){
		PGetAlbumPhotoChangeBySeqReq req = new PGetAlbumPhotoChangeBySeqReq();
		req.f0uid = uid;
		req.f1album_id = albumId;
		req.f2seq_no = seq;
		req.f3limit = limit;
		return mNetModel.reqlinkd(ProtoUris.kGetAlbumPhotoChangeBySeqReq, req, ProtoUris.kGetAlbumPhotoChangeBySeqResp, PGetAlbumPhotoChangeBySeqResp.class, listener, false);
	}
	
	/**
	 * Delayed task created by reqDSyncPhotos(long) for one album id; when run it reloads the album
	 * and queues a photo sync.
	 */
	class PhotoDSyncBlock extends VLBlock
	{
		private long mAlbumId;
		
		public long albumId() {
			return mAlbumId;
		}
		
		public void setAlbumId(long albumId) {
			mAlbumId = albumId;
		}
		
		/**
		 * process does not look at isCancelled; an album that no longer has a local row is
		 * skipped.
		 */
		@Override protected void process(boolean isCancelled) {
			AlbumInfo album = getAlbumByIdDB(mAlbumId);
			
			if(album != null)
				mPhotoDSyncTask.requestRun(album, null);
		}
	}
	
	/**
	 * Starts with album id 0 so the first reqDSyncPhotos(long) call has a block to compare
	 * against; each call replaces it with a new one.
	 */
	private PhotoDSyncBlock mPhotoDSyncBlock = new PhotoDSyncBlock();
}
