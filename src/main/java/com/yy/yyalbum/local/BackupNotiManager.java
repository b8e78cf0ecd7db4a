/*
 * Tracks a backup state for each photo, keyed by MD5, and turns those states into system
 * notifications: a finish notification once photos reach the cloud, a reminder about photos not
 * backed up, and hide calls for the progress, pause and finish ids. Upload callbacks update
 * mStatusMap under its own lock, and onUploadAdded and onAddedToCloud then call
 * updateNotification. That call throttles redraws through doUpdate on VLTaskScheduler. The
 * scheduled step counts states with getStatucConut and, when backup is no longer running, posts
 * the finish notification, whose cover thumbnail comes from getUploadedCoverMd5. Pause and logout
 * set mPaused, which drops further updates until onUploadResume or onUploadAdded clears it.
 */
package com.yy.yyalbum.local;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.cache.CacheModel;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.file.TaskResultCode;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.im.chat.SelectPhotosActivity;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.util.ExternalStorageUtil;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public class BackupNotiManager{
	
	private static final String TAG = "BackupNoti";
	private static final boolean DEBUG = true;
	/**
	 * Reason codes produced by resultCode2Reason and read by showPauseNotification to pick its
	 * text; REASON_NONE equals the 0 left in mReason once an update has consumed it.
	 */
	public static final int REASON_NONE = 0;
	public static final int REASON_NO_NETWORK = 1;
	public static final int REASON_STORAGE_LIMITED = 2;
	public static final int REASON_COMMON_ERROR = 3;
	
	public static int PAUSE_REASON_NETWORK = 1;
	public static int PAUSE_REASON_STORAGE_LIMITED = 2;
	/**
	 * Ids passed to NotificationManager; posting again with the same id replaces the earlier
	 * notification instead of adding another.
	 */
	public static int NOTI_ID_BACKUP_PROGRESS = 0x1389;
	public static int NOTI_ID_BACKUP_PAUSE = 0x138a;
	public static int NOTI_ID_BACKUP_FINISH = 0x138b;
	public static int NOTI_ID_BACKUP_RECOMMEND = 0x138c;
	/**
	 * Request codes for getLaunchIntent; each one selects the target screen and also keeps the
	 * resulting PendingIntents apart.
	 */
	private static int PENDING_INTENT_REQUEST_CODE_PROGRESS = 0x1389;
	private static int PENDING_INTENT_REQUEST_CODE_PAUSE = 0x138a;
	private static int PENDING_INTENT_REQUEST_CODE_FINISH = 0x138b;
	private static int PENDING_INTENT_REQUEST_CODE_SHARE = 0x138c;
	private static int PENDING_INTENT_REQUEST_CODE_ENBALE_AUTO_BACKUP = 0x13ED;
	public static final String INTENT_KEY_CANCEL = "backup_mgr_cancel_noti";
	
	/**
	 * Events passed through updateNotification; this class sends only EVENT_PROGRESS and
	 * EVENT_ADDED, and 0 in mLastEvent means no event is pending.
	 */
	static final int EVENT_START = 1;
	static final int EVENT_PROGRESS = 2;
	static final int EVENT_CANCEL = 3;
	static final int EVENT_ADDED = 4;
	static final int EVENT_FAIL = 5;
	
	/**
	 * States stored per MD5 in mStatusMap; ST_MAX is the array size in getStatucConut, so a state
	 * is counted only if it stays below it.
	 */
	static final int ST_UNKNOWN = 0;
	static final int ST_UPLOADING = 1;
	static final int ST_FAILED = 2;
	static final int ST_FINISHED = 3;
	static final int ST_ADDED = 4;
	static final int ST_MAX = 5;
	
	private static BackupNotiManager sInstance;
	/**
	 * Latest event and reason waiting for the scheduled update; a newer call overwrites them, so
	 * only the last one is drawn.
	 */
	int mLastEvent;
	int mReason;
	/**
	 * Throttle phase, one of the STATE_ constants; mInvalid records that an event arrived during
	 * drawing or cool-down, so the wait step runs another update.
	 */
	int mUpdateState = 0;
	boolean mInvalid = false;
	boolean mPaused = false;
	/**
	 * MD5 to ST_ state; every access in this class synchronizes on the map itself.
	 */
	HashMap<String, Integer> mStatusMap = new HashMap<String, Integer>();
	
	/**
	 * Throttle phases: idle, waiting 300 ms before drawing, drawing, and a 1000 ms cool-down after
	 * drawing.
	 */
	private static final int STATE_IDEL = 0;
	private static final int STATE_DELAY = 1;
	private static final int STATE_UPDATE = 2;
	private static final int STATE_WAIT = 3;
	
	private BackupNotiManager(){
	}
	
	/**
	 * Created on the first call and reused after that.
	 */
	public static BackupNotiManager instance(){
		if (sInstance == null){
			sInstance = new BackupNotiManager();
		}
		
		return sInstance;
	}
	
	/**
	 * Runs one throttled redraw: after 300 ms it takes and clears the pending event and draws it
	 * unless paused, then waits 1000 ms and starts again only if mInvalid is set and an event is
	 * pending. Example: events at 0, 100 and 500 ms give a draw at 300 ms for the 100 ms event;
	 * the 500 ms event sets mInvalid, so a second draw follows at about 1600 ms.
	 */
	private void doUpdate(){
		mInvalid = false;
		mUpdateState = STATE_DELAY;
		
		VLTaskScheduler.instance.schedule(300, 3,  new VLBlock() {
			
			@Override
			protected void process(boolean canceled) {
				mUpdateState = STATE_UPDATE;
				int event = mLastEvent;
				int reason = mReason;
				// Clearing before drawing lets an event that arrives during the draw remain
				// pending for the wait step.
				mLastEvent = 0;
				mReason = 0;;
				
				if (!mPaused){
					doUpdateNotification(event, reason);
				}
				else{
					if (DEBUG){
						VLDebug.logD(TAG + "doUpdate ignore update when paused");
					}
				}

				mUpdateState = STATE_WAIT;
				VLTaskScheduler.instance.schedule(1000, 3, new VLBlock() {
					
					@Override
					protected void process(boolean canceled) {
						// Otherwise the manager goes idle, so the next updateNotification starts a
						// fresh doUpdate.
						if (mInvalid && (mLastEvent != 0)){
							doUpdate();
						}
						else{
							mUpdateState = STATE_IDEL;
						}
					}
				});
			}
		});
	}
	
	/**
	 * Counts entries per ST_ state into an array indexed by state, skipping values outside 0 to
	 * ST_MAX-1; e.g. states {1, 3, 4, 4} give [0, 1, 0, 1, 2].
	 */
	private int[] getStatucConut(){
		int[] ret = new int[ST_MAX];
		
		synchronized (mStatusMap) {
			
			Set<Entry<String, Integer>> entrys = mStatusMap.entrySet();
			for (Entry<String, Integer> entry : entrys){
				int value = entry.getValue();
				if ((value >= 0) && (value < ST_MAX)){
					ret[value]++;
				}
			}
		}
		
		return ret;
	}
	
	private void updateNotification(int event, int reason){
		if (mPaused){
			if (DEBUG){
				VLDebug.logD(TAG + "updateNotification ignore update when paused");
			}
		}
		else{
			
			mLastEvent = event;
			mReason = reason;
			
			// While idle, a new cycle starts. During the 300 ms delay the overwritten fields are
			// picked up by the pending step, so only the drawing and cool-down phases need
			// mInvalid.
			if (mUpdateState == STATE_IDEL){
				doUpdate();
			}
			else{
				if (mUpdateState != STATE_DELAY){
					mInvalid = true;
				}
			}
		}
	}
	
	/**
	 * Draws only when backup is not running or nothing is tracked. After an EVENT_ADDED with at
	 * least one photo added or finished, it shows the finish notification and hides the reminder.
	 */
	private void doUpdateNotification(int event, int reason){
		Context context = YYAlbumApplication.instance();
		
		int[] recordSt = getStatucConut();
		boolean uploading = YYAlbumApplication.instance().getModel(UploadModel.class).isBackupRunning();
		int finished = recordSt[ST_FINISHED];
		// total skips ST_UNKNOWN entries, and progress counts photos finished or added; e.g. 2
		// added, 1 finished and 1 failed give total 4 and progress 3, so the notice reports 3 and
		// the map is kept.
		int total = recordSt[ST_UPLOADING] + recordSt[ST_FAILED] + recordSt[ST_FINISHED] + recordSt[ST_ADDED];
		int progress = recordSt[ST_ADDED] + finished;

		if (!uploading || (total == 0)){
			if (event != EVENT_FAIL){
				if (event == EVENT_ADDED){
					if (progress > 0){
						showFinishNotification(context, total, progress);
						hideNotification(context, NOTI_ID_BACKUP_RECOMMEND);
					}
				}
			}
			
			// Once every tracked photo is added or finished, the map is cleared, so the next
			// backup run counts from zero.
			if (progress == total){
				synchronized (mStatusMap) {
					mStatusMap.clear();
				}
			}
		}
	}
	
	/**
	 * Drops all tracking and removes the finish, pause and progress notifications; the reminder is
	 * left in place.
	 */
	public void reset(){
		synchronized (mStatusMap) {
			mStatusMap.clear();
		}
		
		Context context = YYAlbumApplication.instance();
		hideNotification(context, NOTI_ID_BACKUP_FINISH);
		hideNotification(context, NOTI_ID_BACKUP_PAUSE);
		hideNotification(context, NOTI_ID_BACKUP_PROGRESS);
	}
	
	public void onUploadResume(){
		mPaused = false;
		if (DEBUG){
			VLDebug.logD(TAG + " onUploadResume");
		}
	}

	public void onUploadAdded(String md5){
		
		// A new upload ends a pause, so its updates are shown again.
		mPaused = false;
		synchronized (mStatusMap) {
			// Adding an MD5 that is already tracked resets it to ST_UPLOADING.
			mStatusMap.put(md5, ST_UPLOADING);
		}
		
		updateNotification(EVENT_PROGRESS, 0);
	}
	
	/**
	 * Removes the entry without scheduling a redraw.
	 */
	public void onUploadCanceled(String md5){
		synchronized (mStatusMap) {
			mStatusMap.remove(md5);
		}
		
		if (DEBUG){
			VLDebug.logD(TAG + " onUploadCanceled " + md5);
		}
	}
	
	/**
	 * Returns early for untracked MD5s; tracked entries keep their current state.
	 */
	public void onUploadFailed(String md5, int reason){
		synchronized (mStatusMap) {
			if (!mStatusMap.containsKey(md5)){
				if (DEBUG){
					VLDebug.logD(TAG, "onUploadFailed not in map: " + md5);
				}
				return;
			}
		}
	}
	
	public void onUploadFinish(String md5){
		
		synchronized (mStatusMap) {
			if (!mStatusMap.containsKey(md5)){
				
				if (DEBUG){
					VLDebug.logD(TAG, "onUploadFinish not in map: " + md5);
				}
				return;
			}
			
			// An entry already in ST_ADDED keeps that state, so a late finish callback cannot move
			// it back from added to finished.
			Integer stat = mStatusMap.get(md5);
			if (stat == null || stat != ST_ADDED){
				mStatusMap.put(md5, ST_FINISHED);
			}
		}
		
		if (DEBUG){
			VLDebug.logD(TAG + " onUploadFinish " + md5);
		}
	}
	
	public void onFileDeleted(String md5){
		synchronized (mStatusMap) {
			int size = mStatusMap.size();
			if (size > 0){
				mStatusMap.remove(md5);
			}
		}
	}
	
	public void onRemovedFromCloud(String md5){
		synchronized (mStatusMap) {
			mStatusMap.remove(md5);
		}
	}
	
	/**
	 * Only tracked MD5s are promoted to ST_ADDED; this event is the one that can lead
	 * doUpdateNotification to show the finish notification.
	 */
	public void onAddedToCloud(String md5){
		
		synchronized (mStatusMap) {
			if (!mStatusMap.containsKey(md5)){
				if (DEBUG){
					VLDebug.logD(TAG, "onAddedToCloud not in map: " + md5);
				}
				return;
			}
			
			mStatusMap.put(md5, ST_ADDED);
		}
		
		if (DEBUG){
			VLDebug.logD(TAG + " onAddedToCloud " + md5);
		}
		updateNotification(EVENT_ADDED, 0);
	}
	
	/**
	 * Forgets all tracking, then pauses and hides the pause notification.
	 */
	public void onLogout(){
		synchronized (mStatusMap) {
			mStatusMap.clear();
		}
		
		onBackupPaused();
	}
	
	/**
	 * Sets the flag that both updateNotification and the scheduled step check, so no redraw
	 * happens until onUploadResume or onUploadAdded.
	 */
	public void onBackupPaused(){
		mPaused = true;
		Context context = YYAlbumApplication.instance();
		hideNotification(context, NOTI_ID_BACKUP_PAUSE);
	}
	
	/**
	 * Maps a TaskResultCode value to a REASON_ code: the storage limit gives
	 * REASON_STORAGE_LIMITED; no network, not logged in or upload failure give REASON_NO_NETWORK;
	 * anything else gives REASON_COMMON_ERROR, so REASON_NONE is never returned.
	 */
	public static int resultCode2Reason(int resultCode){
		
		int reason = 0;
		if (resultCode == TaskResultCode.FAILURE_STORAGE_LIMITED.getValue()){
			reason = REASON_STORAGE_LIMITED;
		}
		else if (resultCode == TaskResultCode.FAILURE_NETWORK_NOT_AVAILABLE.getValue()
				|| resultCode == TaskResultCode.FAILURE_NOT_LOGIN.getValue()
				|| resultCode == TaskResultCode.ERROR_UPLOAD_FAIL.getValue()){
			reason = REASON_NO_NETWORK;
		}
		else{
			reason = REASON_COMMON_ERROR;
		}
		
		return reason;
	}
	
	public void hidePauseAndFinishNoti(Context context){
		hideNotification(context, NOTI_ID_BACKUP_FINISH);
		hideNotification(context, NOTI_ID_BACKUP_PAUSE);
	}
	
	private void showUploadProgress(Context context, int total, int progress){
		// API 14 and above use the builder's own progress bar; older versions set a custom
		// RemoteViews layout as the content view.
		if (Build.VERSION.SDK_INT >= 14){
			showUploadProgressNormal(context, total, progress);
		}
		else{
			showUploadProgressCompat(context, total, progress);
		}
	}
	
	private void showUploadProgressNormal(Context context, int total, int progress){
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		builder.setContentTitle(context.getString(R.string.notification_backup_progress));
		builder.setContentText(context.getString(R.string.notification_backup_count, progress, total));
		
		setProgressBuilder(context, builder, total, progress);
		// With progress 0 the bar is shown as indeterminate until the first photo completes.
		builder.setProgress(total, progress, progress == 0);
		
		showNotificatoin(context, builder.build(), NOTI_ID_BACKUP_PROGRESS);
	}
	
	private void showUploadProgressCompat(Context context, int total, int progress){
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		setProgressBuilder(context, builder, total, progress);

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.noti_backup_progress);
		remoteViews.setTextViewText(R.id.tv_progress_text, getProgressText(context, total, progress));
		remoteViews.setProgressBar(R.id.pb_progress, total, progress, progress == 0);
		
		Notification noti = builder.build();
		noti.contentView = remoteViews;
		
		showNotificatoin(context, noti, NOTI_ID_BACKUP_PROGRESS);
	}
	
	/**
	 * Shows the reminder when Utils allows it and some photos are not backed up, and hides it when
	 * the count is zero; when Utils does not allow it, nothing changes.
	 */
	public void checkUnbackupNotification(Context context){
		
		if (canShowNotUploadNotification(context)){
			
			PhotoModel photoModel = YYAlbumApplication.instance().getModel(PhotoModel.class);
			int count = photoModel.getUnbackupPhotoCount();
			if (count > 0){
				showUnbackupNotification(context, count);
			}
			else{
				hideUnbackupNotification(context);
			}
		}
	}
	
	public boolean canShowNotUploadNotification(Context context){
		return Utils.canShowNotUploadNotification(context);
	}
	
	public void showUnbackupNotification(Context context, int unbackupCount){
		long available = ExternalStorageUtil.getExternalStorageAvailableSize();
		long total = ExternalStorageUtil.getExternalStorageTotalSize();
		// Percentage of free external storage: 0 when the total size is 0, and capped at 100; e.g.
		// 8 GB free of 32 GB gives 100 * 8 / 32 = 25.
		long percentAvailable = total == 0 ? 0 : (100 * available / total);
		if (percentAvailable > 100){
			percentAvailable = 100;
		}
		
		String content = context.getString(R.string.notification_unbackup_count, unbackupCount);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		getDefaultStyle(builder);
		
		builder.setOngoing(false);
		builder.setAutoCancel(true);
		builder.setTicker(content);
		builder.setContentTitle(content);
		builder.setContentText(context.getString(R.string.notification_enable_auto_backup_now, percentAvailable + "%"));

		// Tapping sends a broadcast to CommandReceiver, which turns on auto backup, instead of
		// opening an activity.
		Intent intent = new Intent(context, CommandReceiver.class);
		intent.setAction(CommandReceiver.ACTION_ENABLE_AUTO_BACKUP);
		PendingIntent pending = PendingIntent.getBroadcast(context, PENDING_INTENT_REQUEST_CODE_ENBALE_AUTO_BACKUP, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pending);
		
		showNotificatoin(context, builder.build(), NOTI_ID_BACKUP_RECOMMEND);
		
		// Records when the reminder was shown, under this key in Utils.
		Utils.setLastTime(context, "not_ul_photo_noti", System.currentTimeMillis());
	}
	
	public void hideUnbackupNotification(Context context){
		hideNotification(context, NOTI_ID_BACKUP_RECOMMEND);
	}
	
	private void showNotificatoin(Context context, Notification noti, int id){
		NotificationManager notiMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notiMgr.notify(id, noti);
	}
	
	public void hideNotification(Context context, int id){
		NotificationManager notiMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notiMgr.cancel(id);
	}

	/**
	 * Builds a PendingIntent over a back stack: the share code opens SelectPhotosActivity with its
	 * parents, and any other code opens MainActivity on a page chosen by the code.
	 * FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same request
	 * code.
	 */
	private PendingIntent getLaunchIntent(Context context, int reqCode){
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		
		Intent intent = null;
		if (reqCode == PENDING_INTENT_REQUEST_CODE_SHARE){
			intent = new Intent(context, SelectPhotosActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(INTENT_KEY_CANCEL, true);
			intent.putExtra("SQUARE_SHARE_FWD", true);
			stackBuilder.addParentStack(SelectPhotosActivity.class);
		}
		else{
			intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			if (reqCode == PENDING_INTENT_REQUEST_CODE_PROGRESS){
				intent.putExtra("pageId", 0);
				intent.putExtra("mode", 3);
			}
			else if (reqCode == PENDING_INTENT_REQUEST_CODE_FINISH){
				intent.putExtra("pageId", 1);
			}
			else if (reqCode == PENDING_INTENT_REQUEST_CODE_PAUSE){
				intent.putExtra("pageId", 0);
			}
		}
		
		stackBuilder.addNextIntent(intent);
		
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(reqCode, PendingIntent.FLAG_UPDATE_CURRENT);
		
		return pendingIntent;
	}
	
	/**
	 * Shared settings for the progress notification: ongoing keeps it from being swiped away, and
	 * onlyAlertOnce keeps each refresh from alerting again.
	 */
	private void setProgressBuilder(Context context, NotificationCompat.Builder builder, int total, int progress){
		builder.setWhen(System.currentTimeMillis());
		getDefaultStyle(builder);
		builder.setTicker(context.getString(R.string.notification_backup_progress));
		builder.setOngoing(true);
		builder.setOnlyAlertOnce(true);
		
		builder.setContentIntent(getLaunchIntent(context, PENDING_INTENT_REQUEST_CODE_PROGRESS));
	}
	
	private String getProgressText(Context context, int total, int progress){
		return context.getString(R.string.notification_backup_progress) + context.getString(R.string.notification_backup_count, progress, total);
	}
	
	@SuppressLint("InlinedApi")
	private void showFinishNotification(final Context context, final int total, final int progress){
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		final String newPhotoString = context.getString(R.string.notification_backup_new_photo, progress);
		builder.setTicker(newPhotoString);
		builder.setContentText(newPhotoString);
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setOngoing(false);
		builder.setAutoCancel(true);
		builder.setContentIntent(getLaunchIntent(context, PENDING_INTENT_REQUEST_CODE_SHARE));
		builder.addAction(android.R.drawable.ic_menu_share, context.getString(R.string.space_noti_share_action), getLaunchIntent(context, PENDING_INTENT_REQUEST_CODE_SHARE));
		if (Build.VERSION.SDK_INT >= 16){
            builder.setPriority(Notification.PRIORITY_MAX);
        }
		
		if (Build.VERSION.SDK_INT > 10){
			
			builder.setSmallIcon(R.drawable.topbar_tab_square_normal);
			
			final CacheModel cacheModel = YYAlbumApplication.instance().getModel(CacheModel.class);
			
			final String md5 = getUploadedCoverMd5();
			if (TextUtils.isEmpty(md5)){
				builder.setLargeIcon(getDefaultAppIcon());
				showNotificatoin(context, builder.build(), NOTI_ID_BACKUP_FINISH);
			}
			else{

		        cacheModel.requestLoadBitmap(md5, ImageCat.NORMAL, ImageSizeType.THUMBNAIL, new CacheModel.ImageLoadListener(){

		            @Override
		            @SuppressLint("InlinedApi")
		            public void onLoad(String imageId, Bitmap bitmap) {
		                
		                if (bitmap == null){
		                	//暂时只用应用的icon
		                	
		                	builder.setLargeIcon(getDefaultAppIcon());
		                }
		                else{
		                	
		                	//压缩到指定的大小

		                	int maxWidth = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
		                	int maxheight = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
		                	
		                	// Takes the larger of the two ratios so the thumbnail covers the icon
		                	// box in both dimensions; e.g. a 64x64 box and a 128x256 bitmap give
		                	// ratios 0.5 and 0.25, so the bitmap becomes 64x128.
		                	float ratioWidth = (float)maxWidth / (float)bitmap.getWidth();
		                	float ratioHeight = (float)maxheight / (float)bitmap.getHeight();
		                	if (ratioHeight > ratioWidth){
		                		ratioWidth = ratioHeight;
		                	}
		                	int dstWidth = (int)(ratioWidth * bitmap.getWidth());
		                	int dstHeight = (int)(ratioWidth * bitmap.getHeight());
		                	Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, false);
		                	
		                	builder.setLargeIcon(scaled);
		                }
		                showNotificatoin(context, builder.build(), NOTI_ID_BACKUP_FINISH);
		                
		                super.onLoad(imageId, bitmap);
		            }
		            
		        });
			}
		}
		else{
			builder.setSmallIcon(R.drawable.ic_launcher);
			showNotificatoin(context, builder.build(), NOTI_ID_BACKUP_FINISH);
		}
	}
	
	private Bitmap getDefaultAppIcon(){
		Bitmap ret = BitmapFactory.decodeResource(YYAlbumApplication.instance().getResources(), R.drawable.ic_launcher);
		
		return ret;
	}
	
	/**
	 * Chooses the cover MD5 among entries in ST_ADDED. With more than 20 it takes the first in map
	 * order, without database lookups. Otherwise it loads each photo, sorts them with
	 * PhotoInfo.TimeComparator and takes the first. It returns null when no photo is found.
	 */
	private String getUploadedCoverMd5(){

		String md5 = null;
		
		List<String> addedMd5s = new ArrayList<String>();
		
		synchronized (mStatusMap) {
			Set<Entry<String, Integer>> entrys = mStatusMap.entrySet();

			for (Entry<String, Integer> entry : entrys){
				Integer value = entry.getValue();
				String key = entry.getKey();
				
				if (value != null){
					if (value == ST_ADDED){
						if (key != null){
							addedMd5s.add(key);
						}
					}
				}
			}
		}
		
		final int COUNT_MAX = 20;
		if (addedMd5s.size() > COUNT_MAX){
			md5 = addedMd5s.get(0);
		}
		else{

			List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
			PhotoModel photoModel = YYAlbumApplication.instance().getModel(PhotoModel.class);
			
			for (String item : addedMd5s){

				PhotoInfo photo = photoModel.getPhotoDB(item);
				if (photo != null){
					photos.add(photo);
				}
			}
			
			if (photos.size() == 0){
				md5 = null;
			}
			else{
				
				Collections.sort(photos, new PhotoInfo.TimeComparator());
				md5 = photos.get(0).mPhotoMd5;
			}
		}
		return md5;
	}
	
	/**
	 * Picks the text from the reason code; REASON_COMMON_ERROR and any unknown code share the
	 * generic error text.
	 */
	private void showPauseNotification(Context context, int total, int progress, int reason){
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		getDefaultStyle(builder);
		
		String reasonStr;
		if (reason == REASON_STORAGE_LIMITED){
			reasonStr = context.getString(R.string.notification_backup_pause_storage_limited);
		}
		else if (reason == REASON_NO_NETWORK){
			reasonStr = context.getString(R.string.notification_backup_pause_no_network);
		}
		else{
			reasonStr = context.getString(R.string.notification_backup_pause_error);
		}
		builder.setTicker(reasonStr);
		
		builder.setContentText(reasonStr);
		builder.setContentTitle(getProgressText(context, total, progress));
	    builder.setContentIntent(getLaunchIntent(context, PENDING_INTENT_REQUEST_CODE_PAUSE));
		builder.setOngoing(false);
		builder.setAutoCancel(true);
		
		showNotificatoin(context, builder.build(), NOTI_ID_BACKUP_PAUSE);
	}
	
	/**
	 * Above API 10 the builder gets the app bitmap as its large icon plus a separate small icon;
	 * older versions get only the launcher small icon.
	 */
	private void getDefaultStyle(NotificationCompat.Builder builder){
		if (Build.VERSION.SDK_INT > 10){
			builder.setLargeIcon(getDefaultAppIcon());
			builder.setSmallIcon(R.drawable.topbar_tab_square_normal);
		}
		else{
			builder.setSmallIcon(R.drawable.ic_launcher);
		}
	}
}
