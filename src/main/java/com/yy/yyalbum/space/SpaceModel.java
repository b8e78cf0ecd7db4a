/*
 * Tracks the user's bonus cloud space and grants one-off rewards for daily login, a first square
 * share, a first message to a non-official uid and having all photos uploaded. Each grant reads a
 * JSON record from the server, changes it and writes it back. Grants are wrapped in Notify
 * subclasses and run one at a time from a queue, and each success broadcasts
 * MSG_CLOUD_SPACE_SIZE_CHANGED. mRefSpaceInfo caches the last record, which is mirrored to a
 * private file XOR-masked with the low byte of the uid. Separately, an RTC alarm near 20:00 drives
 * checkRecommend, which shows at most one reminder notification per check.
 */
package com.yy.yyalbum.space;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.YYAlbumBaseModel;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.im.chat.SelectPhotosActivity;
import com.yy.yyalbum.im.contact.ContactListActivity;
import com.yy.yyalbum.login.LaunchActivity;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.ui.DateUtils;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.user.proto.PGetOfficialResp;
import com.yy.yyalbum.user.proto.PGetUserDataResp;
import com.yy.yyalbum.user.proto.PSetUserDataResp;
import com.yy.yyalbum.vl.VLActivity;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class SpaceModel extends YYAlbumBaseModel {
	/**
	 * Gates the formatted alarm-time log line in scheduleAlarm.
	 */
	static final boolean DEBUG = true;
	/**
	 * Receives the outcome of a server read or write: onSpaceInfo gets the record, onFailure is
	 * called when the request fails.
	 */
	public interface SpaceInfoCallback {
		void onSpaceInfo(SpaceInfo space);
		void onFailure();
	}
	/**
	 * Key of the server-side user preference that holds the JSON record.
	 */
	private static final String USER_PREF_SPACE_INFO = "sp_ref";
	/**
	 * Request whose doWork is in progress; cleared in the finish handler before the next request
	 * starts.
	 */
	Notify mCurrReq;
	/**
	 * FIFO of pending requests; every add and remove synchronizes on the list itself.
	 */
	private List<Notify> mReqQueue = new LinkedList<Notify>();
	/**
	 * Set when a request is dequeued and cleared only when the finish handler finds the queue
	 * empty, so postRequest starts a new chain only when idle.
	 */
	private boolean mOnProcess = false;
	/**
	 * Last known record, set from server reads and writes and lazily from the local file; the
	 * Notify subclasses check its flags to skip a server round trip when a reward is already
	 * granted.
	 */
	private SpaceInfo mRefSpaceInfo; 
	private UserInfoModel mUserInfoModel;
	/**
	 * Null until the first successful getOfficial; after that the list is reused for every check.
	 */
	private List<Integer> mOfficalUids = null;
	/**
	 * Reports through callback.setParam a Boolean telling whether uid is official. The list is
	 * fetched only on the first call; if the fetch fails the list stays null, so the next call
	 * tries again.
	 */
	private void checkOffical(final int uid, final VLResHandler callback) {
		if (mOfficalUids != null) {
			checkOfficalInternal(uid, callback);
		} else {
			final ResResultListener<PGetOfficialResp> resListener = new ResResultListener<PGetOfficialResp>() {
				@Override
				public void onOpSuccess(PGetOfficialResp res) {
					mOfficalUids = new ArrayList<Integer>(res.f1official_uids);
					checkOfficalInternal(uid, callback);
				}

				@Override
				public void onOpFailed(int step, int reason) {
					callback.handlerError(-1, "getOffical onOpFailed " + reason);
					
				}
				
			};
			getModel(UserInfoModel.class).getOfficial(resListener);
		}
		
	}
	
	/**
	 * Linear scan of the cached list; a null list is reported as an error rather than as "not
	 * official".
	 */
	private void checkOfficalInternal(int uid, VLResHandler callback) {
		boolean ret = false;
		if (mOfficalUids != null) {
			for (Integer offUid : mOfficalUids) {
				if (offUid.intValue() == uid) {
					ret = true;
					break;
				}
			}
			callback.setParam(ret);
			callback.handlerSuccess();
		} else {
			callback.handlerError(-1, "mOfficalUid is empty");
		}
	}

	private String getString(int id) {
		return YYAlbumApplication.instance().getString(id);
	}
	/**
	 * Opens BonusActivity with the message as an extra; FLAG_ACTIVITY_NEW_TASK is required because
	 * the start comes from the application context. Any exception is logged and dropped.
	 */
	private void showMessage(String title, String pointString, String unit) {
		try {
			BonusMessage bm = new BonusMessage(title, pointString, unit);
			Intent intent = new Intent(YYAlbumApplication.instance(), BonusActivity.class);
			intent.putExtra("bonus_message", bm);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			YYAlbumApplication.instance().startActivity(intent);
		} catch (Exception e) {
			VLDebug.logD("launch error " + e);
		}
	}
	@Override
	protected void onCreate() {
		super.onCreate();
		// Cached for the preference get/set calls used by every server read and write.
		mUserInfoModel = getModel(UserInfoModel.class);
		// These five ids are the only ones handled in onMessage below.
		registerMessageIds(YYAlbumConstants.MSG_LOGIN_ST_ONLINED, YYAlbumConstants.MSG_LOGIN_ST_LOGINED, YYAlbumConstants.MSG_PHOTO_ADDED_TO_CLOUD, YYAlbumConstants.MSG_SHARE_TO_SQUARE, YYAlbumConstants.MSG_SEND_IM_MESSAGE);
	}
	@Override
	public void onMessage(int msgId, Object param) {
		if (msgId == YYAlbumConstants.MSG_LOGIN_ST_LOGINED) {
			scheduleAlarm(ACTION_ALARM_CHECK_RECOMMEND, getTriggerTime()); // 定时提醒
		} else if (msgId == YYAlbumConstants.MSG_LOGIN_ST_ONLINED) {
			// Going online refreshes mRefSpaceInfo from the server. The login bonus is queued only
			// when a non-launch activity is showing and the process is not in the background; the
			// recommend check runs on both success and failure.
			getSpaceInfoFromServer(new SpaceInfoCallback() {
				@Override
				public void onSpaceInfo(SpaceInfo space) {
					VLActivity curr = YYAlbumApplication.instance().getCurrentActivity();
                    if (curr instanceof LaunchActivity) {
                        VLDebug.logD("ignore LaunchActivity");
                    }
                    else if(isBackgroudRunning()){
                    	VLDebug.logD("YYAlbum is in background");
                    }
					else if (YYAlbumApplication.instance().getActivityCount() > 0) {
						onLogin();
					} else {
						VLDebug.logD("YYAlbum is not launched");
					}
					loginCheckRecommend();
				}

				@Override
				public void onFailure() {
					loginCheckRecommend();
				}
			});
		} else if (msgId == YYAlbumConstants.MSG_PHOTO_ADDED_TO_CLOUD) {
			// The cached flag skips the database scan once the upload bonus is granted.
			SpaceInfo space = getAvailableSpaceInfo();
			if (space.mAllPhotoUploadFlag == 0) {
				checkForAllUploaded();
			}
		} else if (msgId == YYAlbumConstants.MSG_SHARE_TO_SQUARE) {
			onShareToSquare();
		} else if (msgId == YYAlbumConstants.MSG_SEND_IM_MESSAGE) {
			// The param must be an Integer uid; it is unboxed here.
			onSendMessage((Integer)param);
		}
		super.onMessage(msgId, param);
	}
	
	/**
	 * Boolean extra put on every notification intent: true for action buttons, false for content
	 * taps.
	 */
	public static final String INTENT_KEY_CANCEL = "space_model_cancel_noti";
	/**
	 * Action of the broadcast that AlarmReceiver gets for the reminder alarm.
	 */
	static final String ACTION_ALARM_CHECK_RECOMMEND = "com.yy.yyalbum.space.ACTION_ALARM_CHECK_RECOMMEND";
	private static final String PREF_FILE = "sp_recom_noti_pref";
	/**
	 * Ids of the three reminder notifications; with UNIQUE_NOTI, showing one cancels the other
	 * two.
	 */
	public static final int NOTI_ID_RECOMMEND_LOGIN		= 6001;
	public static final int NOTI_ID_RECOMMEND_SHARE	= 6002;
	public static final int NOTI_ID_RECOMMEND_IM		= 6003;
	/**
	 * Distinct request codes keep each PendingIntent separate, so FLAG_UPDATE_CURRENT on one does
	 * not replace the extras of another.
	 */
	private static final int PENDING_REQCODE_LOGIN_CONTENT		= 6201;
	private static final int PENDING_REQCODE_SHARE_CONTENT		= PENDING_REQCODE_LOGIN_CONTENT + 1;
	private static final int PENDING_REQCODE_SHARE_ACTION		= PENDING_REQCODE_SHARE_CONTENT + 1;
	private static final int PENDING_REQCODE_IM_CONTENT		= PENDING_REQCODE_SHARE_ACTION + 1;
	private static final int PENDING_REQCODE_IM_ACTION		= PENDING_REQCODE_IM_CONTENT + 1;
	/**
	 * Time of the last reminder shown, kept in PREF_FILE; reads 0 when none was ever shown.
	 */
	private static final String KEY_LAST_NOTI_TIME = "last_noti_time";
	/**
	 * When true, each reminder cancels the other two, so at most one is visible.
	 */
	private static final boolean UNIQUE_NOTI = true;
	
	private void setLastNotiTime(long time) {
		SharedPreferences sp = app().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		sp.edit().putLong(KEY_LAST_NOTI_TIME, time).commit();
	}
	
	private long getLastNotiTime() {
		SharedPreferences sp = app().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		return sp.getLong(KEY_LAST_NOTI_TIME, 0);
	}
	/**
	 * A login during the 20:00 hour checks at once; the alarm is then rescheduled either way.
	 */
	private void loginCheckRecommend() {
		Calendar now = Calendar.getInstance();
		if (now.get(Calendar.HOUR_OF_DAY) == 20) {
			checkRecommend();
		}
		scheduleAlarm(ACTION_ALARM_CHECK_RECOMMEND, getTriggerTime());
	}
	/**
	 * Shows at most one reminder per calendar day. A reminder shown yesterday allows a new one
	 * only from 20:00 today; a gap of two or more days allows one at any hour.
	 */
	void checkRecommend() {
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		
	    long lastNoti = DateUtils.getBeginTimeMillisOfDay(getLastNotiTime());
	    long nowBegin = DateUtils.getBeginTimeMillisOfDay(now.getTimeInMillis());
	    VLDebug.logD("spaceModel checkRecommend " + nowBegin + "-" + lastNoti);
	    if (((nowBegin - lastNoti) == 86400000L && hour >= 20) || (nowBegin - lastNoti) > 86400000L) {
	    	SpaceInfo space = getAvailableSpaceInfo();
	    	// Counts days from registration, inclusive. Example: registered three days ago and now
	    	// 20:30 gives 3 + 1 = 4; at 19:00 the count drops to 3, since the evening check has
	    	// not yet come.
	    	long registerBegin = DateUtils.getBeginTimeMillisOfDay(space.mRegisterTime);
	    	long daysFromRegister = (nowBegin - registerBegin) / 86400000L + 1;
	    	if (hour < 20) {
	    		daysFromRegister -= 1;
	    	}
	    	// the day count since registration decides which recommendation is tried first
	    	if (daysFromRegister > 1) {
	    		if (daysFromRegister % 2 == 0) {
	    			if ((daysFromRegister / 2) % 2 == 0) {
	    				if (!checkAndShowNotificationIM() && !checkAndShowNotificationShareToSquare()) {
	    					checkAndShowNotificationLogin();
	    				}
	    			} else if (!checkAndShowNotificationShareToSquare() && !checkAndShowNotificationIM()) {
	    				checkAndShowNotificationLogin();
	    			}
	    		} else if (!checkAndShowNotificationLogin() && !checkAndShowNotificationShareToSquare()) {
	    			checkAndShowNotificationIM();
	    		}
	    	}
	    }
	    // Always re-arms the alarm, so the chain of daily checks continues.
	    scheduleAlarm(ACTION_ALARM_CHECK_RECOMMEND, getTriggerTime());
	}

	public void cancelNotification(int id) {
		NotificationManager notiMgr = (NotificationManager) app().getSystemService(
                Context.NOTIFICATION_SERVICE);
		notiMgr.cancel(id);
	}

	/**
	 * Offers the share reminder only while the first-share bonus is unclaimed, and records the
	 * time so the daily limit applies.
	 */
	private boolean checkAndShowNotificationShareToSquare() {
		SpaceInfo space = getAvailableSpaceInfo();
		if (space.mShareSqFlag == 0) {
			showNotificationShare();
			setLastNotiTime(Calendar.getInstance().getTimeInMillis());
			return true;
		}
		return false;
	}
	/**
	 * Same rule as the share check, keyed on the first-message flag.
	 */
	private boolean checkAndShowNotificationIM() {
		SpaceInfo space = getAvailableSpaceInfo();
		if (space.mMessageFlag == 0) {
			showNotificationIM();
			setLastNotiTime(Calendar.getInstance().getTimeInMillis());
			return true;
		}
		return false;
	}
	
	/**
	 * The login reminder appears only when no activity is open or the app is in the background,
	 * and only if the last recorded login was on an earlier day.
	 */
	private boolean checkAndShowNotificationLogin(){
		if (YYAlbumApplication.instance().getActivityCount() == 0 || isBackgroudRunning()) {
			SpaceInfo space = getAvailableSpaceInfo();
			Calendar cal = Calendar.getInstance();
			long lastLoginTimeStart = DateUtils.getBeginTimeMillisOfDay(space.mLastLoginTime);
			long nowStart = DateUtils.getBeginTimeMillisOfDay(cal.getTimeInMillis());
			if (nowStart > lastLoginTimeStart) {
				showNotificationLogin();
				setLastNotiTime(cal.getTimeInMillis());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A tap opens MainActivity with CLEAR_TOP and SINGLE_TOP, so an existing instance is reused.
	 */
	public void showNotificationLogin() {
		Context context = app();
		String content = context.getString(R.string.space_noti_login_content);
		NotificationCompat.Builder builder = getDefaultNotificationBuilder(context);
		builder.setTicker(content);
		builder.setContentText(content);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentIntent(getActivityPendingIntent(context, MainActivity.class, PENDING_REQCODE_LOGIN_CONTENT,false, false));
        NotificationManager notiMgr = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        notiMgr.notify(NOTI_ID_RECOMMEND_LOGIN, builder.build());
        if (UNIQUE_NOTI) {
        	notiMgr.cancel(NOTI_ID_RECOMMEND_IM);
        	notiMgr.cancel(NOTI_ID_RECOMMEND_SHARE);
        }
	}

	/**
	 * The action button and a content tap both open SelectPhotosActivity. Only the button carries
	 * isCancel true, and allowDuplicated true adds no CLEAR_TOP.
	 */
	public void showNotificationShare() {
		Context context = app();
		String shareToSquareNoti = context.getString(R.string.space_noti_share_content);
        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context);
        builder.setTicker(shareToSquareNoti);
        builder.setContentText(shareToSquareNoti);
        int actionIcon = android.R.drawable.ic_menu_share;
        String actionTitle = context.getString(R.string.space_noti_share_action);
        builder.addAction(
                actionIcon, actionTitle,
                getActivityPendingIntent(context, SelectPhotosActivity.class, PENDING_REQCODE_SHARE_ACTION, true, true));
        builder.setContentIntent(getActivityPendingIntent(
        		context, SelectPhotosActivity.class, PENDING_REQCODE_SHARE_CONTENT, false, true));
        NotificationManager notiMgr = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        notiMgr.notify(NOTI_ID_RECOMMEND_SHARE, builder.build());
        if (UNIQUE_NOTI) {
        	notiMgr.cancel(NOTI_ID_RECOMMEND_IM);
        	notiMgr.cancel(NOTI_ID_RECOMMEND_LOGIN);
        }
	}

	/**
	 * The action button and a content tap both open ContactListActivity with CLEAR_TOP and
	 * SINGLE_TOP; only the button carries isCancel true.
	 */
	public void showNotificationIM() {
		Context context = app();
        String message = context.getString(R.string.space_noti_im_content);
        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context);
        builder.setTicker(message);
        builder.setContentText(message);
        builder.addAction(
                android.R.drawable.ic_menu_share,
                context.getString(R.string.space_noti_im_action),
                getActivityPendingIntent(
                		context, ContactListActivity.class, PENDING_REQCODE_IM_ACTION, true, false));
        builder.setContentIntent(getActivityPendingIntent(
        		context, ContactListActivity.class, PENDING_REQCODE_IM_CONTENT, false, false));
        NotificationManager notiMgr = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        notiMgr.notify(NOTI_ID_RECOMMEND_IM, builder.build());
        if (UNIQUE_NOTI) {
        	notiMgr.cancel(NOTI_ID_RECOMMEND_LOGIN);
        	notiMgr.cancel(NOTI_ID_RECOMMEND_SHARE);
        }
	}
	
	/**
	 * Above API 10 it adds the launcher bitmap as a large icon and uses the tab icon as the small
	 * one. From API 16 it sets maximum priority, and auto-cancel removes the notification on tap.
	 */
	@SuppressLint("InlinedApi")
	public static NotificationCompat.Builder getDefaultNotificationBuilder(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        if (Build.VERSION.SDK_INT > 10) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
            builder.setLargeIcon(bitmap);
            builder.setSmallIcon(R.drawable.topbar_tab_square_normal);
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }
        if (Build.VERSION.SDK_INT >= 16) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setAutoCancel(true);
        return builder;
    }
	
	/**
	 * Builds a back stack from the parent activities declared for clazz, so Back from the opened
	 * screen leads to its parent. Only SelectPhotosActivity gets the SQUARE_SHARE_FWD extra.
	 */
	public static PendingIntent getActivityPendingIntent(
			Context context,final Class<?> clazz, int reqCode, boolean isCancel, boolean allowDuplicated) {
		
		Intent intent = new Intent(context, clazz);
		intent.putExtra(INTENT_KEY_CANCEL, isCancel);
		if (clazz.equals(SelectPhotosActivity.class)) {
			intent.putExtra("SQUARE_SHARE_FWD", true);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (!allowDuplicated) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(clazz);
        stackBuilder.addNextIntent(intent);
        PendingIntent pending = stackBuilder.getPendingIntent(
        		reqCode,
                PendingIntent.FLAG_UPDATE_CURRENT);
		return pending;
	}
	@SuppressLint({ "NewApi", "SimpleDateFormat" })
	private void scheduleAlarm(String privateAction, long triggerAtTime) {
		AlarmManager alarm = (AlarmManager)app().getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(app(), AlarmReceiver.class);
		i.setAction(privateAction);
		int requestCode = 0;
		PendingIntent pi = PendingIntent.getBroadcast(app(), requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
		if (DEBUG) {
		    Calendar tmp = Calendar.getInstance();
		    tmp.setTimeInMillis(triggerAtTime);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			VLDebug.logD("spaceModel scheduleAlarm " + privateAction  + " at " + df.format(tmp.getTime()));
		}
	    int SDK_INT = Build.VERSION.SDK_INT;
	    if (SDK_INT >= 19) {
	        try {
	            alarm.setExact(AlarmManager.RTC, triggerAtTime, pi);
	        } catch (Exception e) {
	        	alarm.set(AlarmManager.RTC, triggerAtTime, pi);
	        }
	    } else {
	    	alarm.set(AlarmManager.RTC, triggerAtTime, pi);
	    }
	}
	
	/**
	 * Returns 0 to num - 1; getRandom(59) gives minutes 0 to 58.
	 */
	private int getRandom(int num) {
		return (int) (Math.random() * num);
	}
	
	/**
	 * Picks 20:mm with a random minute. It moves to tomorrow when it is already 20:00 or later, or
	 * when the user logged in today and both the message and share flags are set. Example: at
	 * 14:10 with no login today, it gives today 20:mm. Seconds and milliseconds carry over from
	 * now.
	 */
	private long getTriggerTime() {
		Calendar now = Calendar.getInstance();
		SpaceInfo sp = getAvailableSpaceInfo();
		long lastLoginTime = DateUtils.getBeginTimeMillisOfDay(sp.mLastLoginTime);
		long nowTime = DateUtils.getBeginTimeMillisOfDay(now.getTimeInMillis());
		boolean loginLastON = ((nowTime == lastLoginTime)
				&& sp.mMessageFlag != 0 && sp.mShareSqFlag != 0) ? true : false;
		if (loginLastON || now.get(Calendar.HOUR_OF_DAY) >= 20) {
			now.add(Calendar.DATE, 1);
		}
		now.set(Calendar.HOUR_OF_DAY, 20);
		now.set(Calendar.MINUTE, getRandom(59));
		return now.getTimeInMillis();
	}
	 
	/**
	 * Runs the database check on VLTaskScheduler rather than inside the message handler.
	 */
	private void checkForAllUploaded() {
		VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				if (isAllPhotosInCloud()) {
					onAllPhotosUploaded();
				}
			}
		});
	}
	
	/**
	 * Looks for any local, non-misc, non-private photo whose incloud is not 2. One such row means
	 * not everything is uploaded; a missing database also counts as not done.
	 */
	private boolean isAllPhotosInCloud() {
		SQLiteDatabase db = getModel(NetModel.class).getUserDatabase();
		if (db == null) {
			return false;
		}
		String sql = "select * from photo_info where incloud<>2 and is_misc=0 and is_privacy=0 and inlocal=1 limit 1";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null && cursor.moveToNext()) {
			cursor.close();
			return false;
		}
		if (cursor != null) {
			cursor.close();
		}
		return true;
	}
	
    /**
     * Sums the size column over photos with incloud=2; returns 0 when there is no user database.
     */
    public long getUsedSpace() {
    	long usedSpace = 0;
        SQLiteDatabase db = getModel(NetModel.class).getUserDatabase();
        if (db == null) {
        	return 0;
        }
        String sql = "select sum(size) from photo_info where incloud=2";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.moveToNext()) {
			usedSpace = cursor.getLong(0);
		}
        if (cursor != null) {
        	cursor.close();
        }
        return usedSpace;
	}
    
	/**
	 * Enqueues on the scheduler and, if no chain is running, dequeues the head and runs it; later
	 * requests wait for the finish handler.
	 */
	private void postRequest(final Notify req) {
		VLTaskScheduler.instance.schedule(0, 3, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				synchronized (mReqQueue) {
					mReqQueue.add(req);
				}
				if (!mOnProcess) {
					mOnProcess = true;
					Notify req;
					synchronized (mReqQueue) {
						req = mReqQueue.remove(0);
					}
					excuteRequest(req);
				}
			}
		});
	}
	
	/**
	 * The finish handler broadcasts the size change only on success, then runs the next queued
	 * request or marks the queue idle, so requests run strictly in order.
	 */
	private void excuteRequest(Notify req) {
		mCurrReq = req;
		req.doWork(new VLResHandler(3) {
			@Override
			protected void handler(boolean isSuccess) {
				if (isSuccess) {
					broadcastMessage(YYAlbumConstants.MSG_CLOUD_SPACE_SIZE_CHANGED, null, null);
				}
				mCurrReq = null;
				Notify req = null;
				synchronized (mReqQueue) {
					if (mReqQueue.size() > 0) {
						req = mReqQueue.remove(0);
					}
				}
				if (req == null) {
					mOnProcess = false;
					VLDebug.logD("req queue is empty");
				} else {
					excuteRequest(req);
				}
			}
		});
	}
	
	/**
	 * Subclasses override doWork, call super first to store the finish callback, and must call
	 * notifyFinish once on every path, or the queue never advances.
	 */
	abstract class Notify {
		VLResHandler mCallback; 
		public void doWork(VLResHandler finishCallback) {
			setFinishCallback(finishCallback);
		}
		public void setFinishCallback(VLResHandler finishCallback) {
			mCallback = finishCallback;
		}		
		/**
		 * Posts the result to the scheduler instead of calling the handler inline, so the next
		 * request starts outside the current network callback.
		 */
		protected void notifyFinish(final boolean isSuccess) {
			VLTaskScheduler.instance.schedule(0, 3, new VLBlock() {

				@Override
				protected void process(boolean canceled) {
					if (mCallback != null) {
						if (isSuccess) {
							mCallback.handlerSuccess();
						} else {
							mCallback.handlerError(-1, "");
						}
					}
				}
				
			});
		}
	}
	
	/**
	 * Grants the daily login bonus at most once per calendar day and tracks a weekly streak.
	 */
	class LoginNotify extends Notify {
		@Override
		public void doWork(VLResHandler finishCallback) {
			super.doWork(finishCallback);
			Calendar now = Calendar.getInstance();
			// Local shortcut: a cached login under 24 hours ago on the same day of the year means
			// today's bonus was already granted.
			if (mRefSpaceInfo != null && now.getTimeInMillis() - mRefSpaceInfo.mLastLoginTime < 86400000L) {
				Calendar tmp = Calendar.getInstance();
				tmp.setTimeInMillis(mRefSpaceInfo.mLastLoginTime);
				if (tmp.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
					notifyFinish(false);
					return;
				}
			}
			getSpaceInfoFromServer(new SpaceInfoCallback() {
				@Override
				public void onSpaceInfo(SpaceInfo space) {
					long now = System.currentTimeMillis();
					long lastLoginTimeStart = DateUtils.getBeginTimeMillisOfDay(space.mLastLoginTime);
					long nowStart = DateUtils.getBeginTimeMillisOfDay(now);
					// A gap of more than one day resets the streak to 1. Consecutive days
					// increment it and wrap after 7. Example: count 6 becomes 7 and earns 200 MB;
					// count 7 becomes 8, resets to 1 and earns 50 MB.
					if (nowStart > lastLoginTimeStart) {
						if ((nowStart - lastLoginTimeStart) > 86400000L ) {
							space.mLoginCountWeek = 1;
							space.mLoginBonusWeek = 0;
						} else {
							++space.mLoginCountWeek;
							if (space.mLoginCountWeek > 7) {
								space.mLoginCountWeek = 1;
								space.mLoginBonusWeek = 0;
							}
						}
						long bonus = 0;
						if (space.mLoginCountWeek == 7) {
							bonus = SpaceInfo.getMegaSize(200);
						} else {
							bonus = SpaceInfo.getMegaSize(50);
						}
						// A last login of 0 marks the first login ever: it stamps the registration
						// time and shows the register message, then the daily one 1000 ms later.
						boolean showRegBonus = space.mLastLoginTime == 0;
						space.mLoginBonusWeek += bonus;
						space.mRefSpace += bonus;
						space.mLastLoginTime = now;
						if (showRegBonus) {
							space.mRegisterTime = now;
						}
						final long bonusSize = bonus;
						final boolean showReg = showRegBonus;
						updateSpaceInfoToServer(space, new SpaceInfoCallback() {
							@Override
							public void onSpaceInfo(SpaceInfo space) {
								notifyFinish(true);
								if (showReg) {
								    showMessage(getString(R.string.space_bonus_register), "500", "G");
								    VLTaskScheduler.instance.schedule(1000, 0, new VLBlock() {
										@Override
										protected void process(boolean canceled) {
											showMessage(getString(R.string.space_bonus_daily_login), SpaceInfo.getRawMegaSizeString(bonusSize), "M");
										}
									});
								} else {
									showMessage(getString(R.string.space_bonus_daily_login), SpaceInfo.getRawMegaSizeString(bonusSize), "M");
								}
								// Re-arms the alarm, since a login today can push the next trigger
								// to tomorrow.
								scheduleAlarm(ACTION_ALARM_CHECK_RECOMMEND, getTriggerTime());
							}
							@Override
							public void onFailure() {
								notifyFinish(false);
							}
						});
					} else {
						notifyFinish(false);
					}
				}
				@Override
				public void onFailure() {
					notifyFinish(false);
				}
			});
		}
	};
	
	/**
	 * One-off 500 MB reward for the first share to the square; the server copy is checked again
	 * before granting.
	 */
	class ShareToSquareNotify extends Notify {
		@Override
		public void doWork(VLResHandler finishCallback) {
			super.doWork(finishCallback);
			if (mRefSpaceInfo != null && mRefSpaceInfo.mShareSqFlag != 0) {
				notifyFinish(false);
				return;
			}
			getSpaceInfoFromServer(new SpaceInfoCallback() {
				@Override
				public void onSpaceInfo(SpaceInfo space) {
					if (space.mShareSqFlag == 0) {
						space.mShareSqFlag = 1;
						space.mRefSpace += SpaceInfo.getMegaSize(500);
						updateSpaceInfoToServer(space, new SpaceInfoCallback() {
							@Override
							public void onSpaceInfo(SpaceInfo space) {
								notifyFinish(true);
								showMessage(getString(R.string.space_bonus_fst_share_to_square), "500", "M");
								cancelNotification(NOTI_ID_RECOMMEND_SHARE);
							}
							@Override
							public void onFailure() {
								notifyFinish(false);
							}
						});
					} else {
						notifyFinish(false);
					}
				}
				@Override
				public void onFailure() {
					notifyFinish(false);
				}
			});
		}
	}
	
	/**
	 * One-off 500 MB reward for the first message, granted only when the recipient uid is not in
	 * the official list; a failed lookup grants nothing.
	 */
	class SendMessageNotify extends Notify {
		int mUid;
		public SendMessageNotify(int uid) {
			mUid = uid;
		}
		@Override
		public void doWork(VLResHandler finishCallback) {
			super.doWork(finishCallback);
			if (mRefSpaceInfo != null && mRefSpaceInfo.mMessageFlag != 0) {
				notifyFinish(false);
				return;
			}
			checkOffical(mUid, new VLResHandler() {
				@Override
				protected void handler(boolean isSuccess) {
					if (isSuccess && param() instanceof Boolean) {
						boolean ret = (Boolean)param();
						if (!ret) {
							handleBonus();
							return;
						}
					}
					notifyFinish(false);
				}
			});
		}
		
		private void handleBonus() {
			getSpaceInfoFromServer(new SpaceInfoCallback() {
				@Override
				public void onSpaceInfo(SpaceInfo space) {
					if (space.mMessageFlag == 0) {
						space.mMessageFlag = 1;
						space.mRefSpace += SpaceInfo.getMegaSize(500);
						updateSpaceInfoToServer(space, new SpaceInfoCallback() {
							@Override
							public void onSpaceInfo(SpaceInfo space) {
								notifyFinish(true);
								showMessage(getString(R.string.space_bonus_fst_send_message), "500", "M");
								cancelNotification(NOTI_ID_RECOMMEND_IM);
							}
							@Override
							public void onFailure() {
								notifyFinish(false);
							}
						});
					} else {
						notifyFinish(false);
					}
				}
				@Override
				public void onFailure() {
					notifyFinish(false);
				}
			});
		}
	}
	
	/**
	 * One-off reward for having every photo in the cloud. When the app is not visible, the message
	 * is deferred through markUploadBonus until checkShowUploadBonus.
	 */
	class AllPhotoUploadedNotify extends Notify {
		@Override
		public void doWork(VLResHandler finishCallback) {
			super.doWork(finishCallback);
			if (mRefSpaceInfo != null && mRefSpaceInfo.mAllPhotoUploadFlag != 0) {
				notifyFinish(false);
				return;
			}
			getSpaceInfoFromServer(new SpaceInfoCallback() {
				@Override
				public void onSpaceInfo(SpaceInfo space) {
					if (space.mAllPhotoUploadFlag == 0) {
						space.mAllPhotoUploadFlag = 1;
						space.mRefSpace += SpaceInfo.getGigaSize(500);
						updateSpaceInfoToServer(space, new SpaceInfoCallback() {
							@Override
							public void onSpaceInfo(SpaceInfo space) {
								notifyFinish(true);
								VLActivity curr = YYAlbumApplication.instance().getCurrentActivity();
								int count = YYAlbumApplication.instance().getActivityCount();
								if (curr instanceof LaunchActivity || count == 0 || isBackgroudRunning()) {
									markUploadBonus();
								} else {
									showMessage(getString(R.string.space_bonus_fst_upload_photo), "500", "G");
								}
							}
							@Override
							public void onFailure() {
								notifyFinish(false);
							}
						});
					} else {
						notifyFinish(false);
					}
				}
				@Override
				public void onFailure() {
					notifyFinish(false);
				}
			});
		}
	}
	
	/**
	 * Public entry points; each queues one request, and postRequest runs them in order.
	 */
	public void onLogin() {
		postRequest(new LoginNotify());
	}
	
	public void onAllPhotosUploaded() {
		postRequest(new AllPhotoUploadedNotify());
	}
	
	public void onShareToSquare() {
		postRequest(new ShareToSquareNotify());
	}
	
	public void onSendMessage(int uid) {
		postRequest(new SendMessageNotify(uid));
	}
	
	/**
	 * Combined with the uid to give one local file per user.
	 */
	private static final String FILE_NAME_SPACE_INFO = "spif_ref";
	/**
	 * A record that cannot be parsed becomes the default and is not written locally; a parsed one
	 * is saved as the raw server text. Either way it becomes mRefSpaceInfo before the callback
	 * runs.
	 */
	public void getSpaceInfoFromServer(final SpaceInfoCallback callback) {
		ResResultListener<PGetUserDataResp> resListener = new ResResultListener<PGetUserDataResp>() {
			@Override
			public void onOpSuccess(PGetUserDataResp res) {
			        SpaceInfo info = SpaceInfo.buildSpaceInfo(res.f2val);
			        if (info == null) {
                        info = SpaceInfo.getDefaultSpaceInfo();
                    } else {
                        writeTextToInternalFile(FILE_NAME_SPACE_INFO + res.f0uid, res.f2val, (byte) res.f0uid);
                    }
                    mRefSpaceInfo = info;
					if (callback != null) {
						callback.onSpaceInfo(info);
					}
			}

			@Override
			public void onOpFailed(int step, int reason) {
				if (callback != null) {
					callback.onFailure();
				}
			}
		};
		mUserInfoModel.getUserPreferenceData(USER_PREF_SPACE_INFO, resListener);
	}
	
	/**
	 * On success it saves the text the server returned and refreshes the cache if that text
	 * parses. The callback receives the space object passed in, not the reparsed one.
	 */
	void updateSpaceInfoToServer(final SpaceInfo space, final SpaceInfoCallback callback) {
		final ResResultListener<PSetUserDataResp> resListener = new ResResultListener<PSetUserDataResp>() {
			@Override
			public void onOpSuccess(PSetUserDataResp res) {
				writeTextToInternalFile(FILE_NAME_SPACE_INFO + res.f0uid, res.f2val, (byte) res.f0uid);
				SpaceInfo newInfo = SpaceInfo.buildSpaceInfo(res.f2val);
                if (newInfo != null) {
                    mRefSpaceInfo = newInfo;
                }
				if (callback != null) {
					callback.onSpaceInfo(space);
				}
			}

			@Override
			public void onOpFailed(int step, int reason) {
				VLDebug.logD("setUserPreferenceData onOpFailed " + reason);
				if (callback != null) {
				    callback.onFailure();
				}
			}
		};
		String jsonString = SpaceInfo.buildJson(space);
		if (TextUtils.isEmpty(jsonString)) {
			VLDebug.logD("empty string");
			return;
		}
		mUserInfoModel.setUserPreferenceData(USER_PREF_SPACE_INFO, jsonString, resListener);
	}

	/**
	 * Lazy fallback order: cache, then the local file, then the default, so it never returns null.
	 */
	public SpaceInfo getAvailableSpaceInfo() {
		if (mRefSpaceInfo == null) {
			mRefSpaceInfo = getLocalSpaceInfo();
			if (mRefSpaceInfo == null) {
			    mRefSpaceInfo = SpaceInfo.getDefaultSpaceInfo();
			}
		}
		return mRefSpaceInfo;
	}

	/**
	 * Reads the current uid's file, unmasked with the uid cast to a byte; a missing file yields
	 * whatever buildSpaceInfo returns for null.
	 */
	public SpaceInfo getLocalSpaceInfo() {
		int uid = getModel(NetModel.class).sdkUserData().uid;
		String jsonString = getTextFromInternalFile(FILE_NAME_SPACE_INFO + uid, (byte) uid);
		return SpaceInfo.buildSpaceInfo(jsonString);
	}

	/**
	 * Masks the bytes in place before writing; getBytes uses the platform default charset, as
	 * readText does.
	 */
	private void writeTextToInternalFile(String name, String content, byte pw) {
		OutputStream fos = null;
		try {
			fos = app().openFileOutput(name, Context.MODE_PRIVATE);
			byte[] writeBuff = content.getBytes();
			process(writeBuff, writeBuff.length, pw);
			fos.write(writeBuff);
			fos.flush();
		} catch (FileNotFoundException e) {
			VLDebug.logW("writeTextToInternalFile failed " + e);
		} catch (IOException e) {
			VLDebug.logW("writeTextToInternalFile failed " + e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					VLDebug.logW("writeTextToInternalFile close failed " + e);
				}
			}
		}
	}
	
	/**
	 * Returns null when the file does not exist.
	 */
	private String getTextFromInternalFile(String filename, byte pw) {
		InputStream fis = null;
		String text = null;
		try {
			fis = app().openFileInput(filename);
			text = readText(fis, pw);
		} catch (FileNotFoundException e) {
			VLDebug.logW("getTextFromInternalFile " + e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return text;
	}
	
	/**
	 * Reads 1024-byte chunks and unmasks each chunk separately. This works because the XOR is byte
	 * by byte, so chunk edges do not matter.
	 */
	private String readText(InputStream inputStream, byte pw) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = inputStream.read(buffer)) != -1) {
				process(buffer, len, pw);
				outputStream.write(buffer, 0, len);
			}
			outputStream.close();
		} catch (IOException e) {
			VLDebug.logW("readTextFile failed " + e.toString());
			return null;
		}
		return outputStream.toString();
	}
	
	/**
	 * XORs the first min(len, data.length) bytes with pw; applying it twice restores the input, so
	 * the same routine masks and unmasks. Example: 0x41 ^ 0x05 = 0x44, and 0x44 ^ 0x05 = 0x41.
	 */
	private static void process(byte[] data, int len, byte pw) {
		final int l = data.length;
		for (int i = 0; (i < l) && (i < len); i++) {
			data[i] ^= pw;
		}
	}

	private static final String SHARED_PREF_NAME	 								= "spif_pref";
	private static final String SP_KEY_SHOW_UPLOAD_BONUS								= "show_upload_bonus";
	/**
	 * Records that the upload bonus message is still owed to the user.
	 */
	private void markUploadBonus() {
		SharedPreferences sp = app().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		sp.edit().putBoolean(SP_KEY_SHOW_UPLOAD_BONUS, true).commit();
	}
	
	/**
	 * Shows the deferred upload message once and clears the mark, so it does not repeat.
	 */
	public void checkShowUploadBonus() {
		SharedPreferences sp = app().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		boolean show = sp.getBoolean(SP_KEY_SHOW_UPLOAD_BONUS, false);
		if (show) {
			showMessage(getString(R.string.space_bonus_fst_upload_photo), "500", "G");
			sp.edit().putBoolean(SP_KEY_SHOW_UPLOAD_BONUS, false).commit();
		}
	}

	/**
	 * True when this package's process has an importance value greater than IMPORTANCE_FOREGROUND;
	 * a larger value means less important.
	 */
	public boolean isBackgroudRunning() {
		ActivityManager activityManager = (ActivityManager) YYAlbumApplication.instance().getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    boolean ret = false;
	    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	         if (appProcess.processName.equals(YYAlbumApplication.instance().getPackageName()) && appProcess.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	             ret = true;
	             break;
	         }
	    }
	    return ret;
	}
	
	/**
	 * Overwrites the server record with the default one and ignores the result.
	 */
	public void clear() {
		updateSpaceInfoToServer(SpaceInfo.getDefaultSpaceInfo(), null);
	}
	
}
