/*
 * Caches the square feed for each feed type and signed-in user. The post list is serialized to an
 * app-private file, and the time of that save goes to SharedPreferences; both names are built from
 * a prefix, the type and the uid that NetModel reports. save writes the list before it stamps the
 * time, getLastRefreshPosts and getLastRefreshTime read them back, and the resets set the stamp to
 * zero. The class also builds camera output paths under the public Pictures directory and
 * remembers the last one made. It formats Chinese "time ago" labels and posts notifications for
 * post activity and new followers, only while the app is in the background.
 */
package com.yy.yyalbum.square;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.yy.sdk.push.PushManager;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.gram.PostInfo;
import com.yy.yyalbum.gram.PostMessage;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.uinfo.FollowFansActivity;
import com.yy.yyalbum.user.MiniUserInfo;
import com.yy.yyalbum.user.proto.PFollowUserNotify;
import com.yy.yyalbum.vl.VLApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SquareUtils {

	/**
	 * Subdirectory created under the public Pictures directory by getOutputMediaFile.
	 */
	private static final String CAMERA_DICTIONARY = "YYAlbum"; // 拍照目录

	/**
	 * 广场帖子缓存文件名前缀，文件名中带有用户uid，以区分不同的用户
	 */
	private static final String PREFIX_LAST_REFRESH_POSTS = "square_last_refresh_posts";

	/**
	 * Joined with the type and uid by getLastRefreshTimePrefsName; the result is both the
	 * preferences file name and the key inside it.
	 */
	private static final String PREFIX_LAST_REFRESH_TIME = "square_last_refresh_time";

	/**
	 * 保存最近一次刷新得到的帖子列表，并更新刷新时间
	 * @param context
	 * @param type
	 * @param posts
	 * @throws IOException
	 */
	public static void save(Context context, int type, List<PostInfo> posts)
			throws IOException {
		// A null or empty list returns before anything is opened, so the earlier cache file and
		// refresh time stay as they were.
		if (posts == null || posts.size() == 0) {
			return;
		}
		String filename = getLastRefreshPostsFileName(type);

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		if (context == null) {
			if (oos != null) {
				oos.close();
			}
			if (fos != null) {
				fos.close();
			}
			return;
		}
		try {
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(posts);
			oos.flush();
			// The refresh time is stamped only after the list is fully written and flushed; a
			// failed write skips it because the exception jumps to the catch.
			updateLastRefreshTime(context, new Date(), type);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (oos != null) {
				oos.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * 读取上一次刷新保存的帖子列表，没有或为空时返回null
	 */
	@SuppressWarnings("unchecked")
	public static List<PostInfo> getLastRefreshPosts(Context context, int type)
			throws IOException {
		List<PostInfo> posts = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;

		String filename = getLastRefreshPostsFileName(type);

		try {
			// A missing file is the normal first-run case and yields null without a stack trace;
			// any other read or cast failure is printed and also yields null.
			fis = context.openFileInput(filename);
			ois = new ObjectInputStream(fis);
			posts = (List<PostInfo>) ois.readObject();
			int size = posts.size();
			// An empty stored list is reported as null, so callers test only for null.
			if (size == 0) {
				posts = null;
			}
		} catch (FileNotFoundException e) {
			posts = null;
		} catch (Exception e) {
			e.printStackTrace();
			posts = null;
		} finally {
			if (fis != null) {
				fis.close();
			}
			if (ois != null) {
				ois.close();
			}
		}
		return posts;
	}

	/**
	 * 生成文件名，用于拍照录像之后保存用
	 */
	public static String generateCaptureImageFile(Context context) {

		SharedPreferences sp = context.getSharedPreferences("CaptureImageFile",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// getOutputMediaFile can return null when the directory cannot be created, and that null
		// is what gets stored and returned.
		String file = getOutputMediaFile(MEDIA_TYPE_IMAGE);
		// Persisting the path lets getCaptureImageFile return the same path later, after this call
		// has finished.
		editor.putString("CaptureImageFile", file);
		editor.commit();
		return file;
	}

	/**
	 * 获取之前保存的图片文件
	 */
	public static String getCaptureImageFile(Context context) {

		String file = context.getSharedPreferences("CaptureImageFile",
				Context.MODE_PRIVATE).getString("CaptureImageFile", null);
		return file;
	}
	/**
	 * 获取上一次刷新帖子的时间
	 */
	public static Date getLastRefreshTime(Context context, int type) {
		String prefsName = getLastRefreshTimePrefsName(type);

		long millSeconds = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE).getLong(prefsName, 0);
		return new Date(millSeconds);
	}

	/**
	 * 重置上一次刷新帖子的时间
	 */
	public static void resetLastRefreshTime(Context context, int type) {
		String prefsName = getLastRefreshTimePrefsName(type);
		SharedPreferences sp = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(prefsName, 0);
		editor.commit();
	}

	/**
	 * 重置上一次刷新的时间
	 */
	public static void resetLastRefreshTime(Context context) {
		// Only types 0 and 1 are reset; a stamp saved under any other type keeps its value.
		resetLastRefreshTime(context, 0);
		resetLastRefreshTime(context, 1);
	}

	/**
	 * 更新上一次刷新的时间
	 */
	private static void updateLastRefreshTime(Context context, Date date,
			int type) {
		String prefsName = getLastRefreshTimePrefsName(type);

		SharedPreferences sp = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(prefsName, date.getTime());
		editor.commit();
	}

	/**
	 * 根据type和当前用户uid，返回帖子缓存文件名
	 */
	private static String getLastRefreshPostsFileName(int type) {
		// The uid comes from the current session, so the same type gives a different file for each
		// signed-in user, and calling this before a user is set uses whatever uid the session
		// holds.
		int uid = VLApplication.instance().getModel(NetModel.class)
				.sdkUserData().uid;
		String filename = PREFIX_LAST_REFRESH_POSTS + "_" + type + "_" + uid;
		return filename;
	}

	/**
	 * 根据type和当前用户uid，返回保存刷新时间的配置名
	 */
	private static String getLastRefreshTimePrefsName(int type) {
		int uid = VLApplication.instance().getModel(NetModel.class)
				.sdkUserData().uid;
		String prefsName = PREFIX_LAST_REFRESH_TIME + "_" + type + "_" + uid;
		return prefsName;
	}

	/**
	 * 获取几天、几个小时或者几分钟前
	 * 
	 * @param date
	 *            需要比较的时间
	 * @return 时间不大于0时返回空字符串
	 */
	public static String timeago(Date date) {

		if (date == null) {
			throw new IllegalArgumentException("The date must not be null");
		}

		String timeago = "";
		long time = date.getTime();

		// Non-positive times, such as the Date(0) from an unsaved refresh time, yield an empty
		// label.
		if (time <= 0) {
			return timeago;
		}

		Date now = new Date();

		// A date later than now, for example from clock skew, is shown as "刚刚" instead of a
		// negative difference.
		if (date.after(now)) {
			timeago = "刚刚";
			return timeago;
		}

		String strNow = getNow();
		String strTime = dateToString(date);

		// Both strings come from dateToString in "yyyy-MM-dd HH:mm:ss" form, so the year is always
		// the first four characters.
		int nowYear = Integer.valueOf(strNow.substring(0, 4));
		int year = Integer.valueOf(strTime.substring(0, 4));

		Calendar cal = Calendar.getInstance();

		cal.setTime(date);
		// The number of days in the date's own month is the modulus used when a day difference
		// crosses a month boundary.
		int dayCountOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

		// The text between the first and last '-' is "-MM"; the dash is removed and a leading zero
		// is stripped, so "05" becomes 5 and "00" falls back to "0".
		String strnd = strNow.substring(strNow.indexOf("-"),
				strNow.lastIndexOf("-")).replace("-", " ").trim();
		if (strnd.indexOf("0") == 0)
			strnd = strnd.replaceAll("0", " ").trim();
		if (strnd.equals(""))
			strnd = "0";
		int nowMonth = Integer.valueOf(strnd);

		String strm = strTime.substring(strTime.indexOf("-"),
				strTime.lastIndexOf("-")).replace("-", " ").trim();
		if (strm.indexOf("0") == 0)
			strm = strm.replaceAll("0", " ").trim();
		if (strm.equals(""))
			strm = "0";
		int month = Integer.valueOf(strm);

		// The day is the text from the last '-' up to the space, parsed the same way.
		strnd = strNow.substring(strNow.lastIndexOf("-"),
				strNow.indexOf(" ")).replace("-", " ").trim();
		if (strnd.indexOf("0") == 0)
			strnd = strnd.replaceAll("0", " ").trim();
		if (strnd.equals(""))
			strnd = "0";
		int nowDay = Integer.valueOf(strnd);

		String strd = strTime.substring(strTime.lastIndexOf("-"),
				strTime.indexOf(" ")).replace("-", " ").trim();
		if (strd.indexOf("0") == 0)
			strd = strd.replaceAll("0", " ").trim();
		if (strd.equals(""))
			strd = "0";
		int day = Integer.valueOf(strd);

		// The hour lies between the space and the first ':'.
		strnd = strNow.substring(strNow.indexOf(" "),
				strNow.indexOf(":")).trim();
		if (strnd.indexOf("0") == 0)
			strnd = strnd.replaceAll("0", " ").trim();
		if (strnd.equals(""))
			strnd = "0";
		int nowHour = Integer.valueOf(strnd);

		String strh = strTime.substring(strTime.indexOf(" "),
				strTime.indexOf(":")).trim();
		if (strh.indexOf("0") == 0)
			strh = strh.replaceAll("0", " ").trim();
		if (strh.equals(""))
			strh = "0";
		int hour = Integer.valueOf(strh);

		// The minute lies between the first and last ':'; seconds are never parsed.
		strnd = strNow.substring(strNow.indexOf(":"),
				strNow.lastIndexOf(":")).replace(":", "").trim();
		if (strnd.indexOf("0") == 0)
			strnd = strnd.replaceAll("0", " ").trim();
		if (strnd.equals(""))
			strnd = "0";
		int nowMinute = Integer.valueOf(strnd);

		String strn = strTime.substring(strTime.indexOf(":"),
				strTime.lastIndexOf(":")).replace(":", "").trim();
		if (strn.indexOf("0") == 0)
			strn = strn.replaceAll("0", " ").trim();
		if (strn.equals(""))
			strn = "0";
		int minute = Integer.valueOf(strn);

		// Each level accepts an equal value, or a difference of one where the lower unit has not
		// yet wrapped. For example, now 10:05 against 09:58 passes the hour test because
		// (5+60-58)/60 is 0, and the minute branch gives 7 分钟前.
		if (nowYear - year == 0
				|| (nowYear - year == 1 && (nowMonth + 12 - month) / 12 == 0)) {
			if (nowMonth - month == 0
					|| (nowMonth - month == 1 && (nowDay + dayCountOfMonth - day)
							/ dayCountOfMonth == 0)) {
				if (nowDay - day == 0
						|| (nowDay - day == 1 && (nowHour + 24 - hour) / 24 == 0)) {
					if (nowHour - hour == 0
							|| (nowHour - hour == 1 && (nowMinute + 60 - minute) / 60 == 0)) {
						// A minute difference below one, meaning the same minute, shows "刚刚".
						if ((nowMinute + 60 - minute) % 60 < 1) {
							timeago = "刚刚";
						} else {
							timeago = (nowMinute + 60 - minute) % 60 + " 分钟前";
						}
					} else {
						timeago = (nowHour + 24 - hour) % 24 + " 小时前";
					}
				} else {
					// Wraps across months. With nowDay 3, day 30 and a 31-day month, (3+31-30)%31
					// gives 4 天前.
					int timeDiff = (nowDay + dayCountOfMonth - day)
							% dayCountOfMonth;
					// Day counts are capped, so anything beyond a week still reads 7 天前.
					if(timeDiff > 7) {
						timeDiff = 7;
					}
					timeago = timeDiff + " 天前";
				}
			} else {
				// Month differences wrap across the year. With nowMonth 1 and month 12 in the
				// previous year, (1+12-12)%12 gives 1 月前.
				timeago = (nowMonth + 12 - month) % 12 + " 月前";
			}
		} else {
			timeago = (nowYear - year) + " 年前";
		}
		return timeago;
	}

	/**
	 * 将日期格式化为 yyyy-MM-dd HH:mm:ss 形式的字符串
	 * 
	 * @param date
	 *            需要格式化的日期
	 * @return 格式化后的字符串
	 */
	public static String dateToString(Date date) {

		if (date == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// callers.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		return simpleDateFormat.format(date);
	}

	/**
	 * 获取现在时间
	 */
	public static String getNow() {
		return SquareUtils.dateToString(new Date());
	}

	/**
	 * Type codes accepted by getOutputMediaFile; any other value leaves the path null.
	 */
	static final public int MEDIA_TYPE_IMAGE = 1;
	static final public int MEDIA_TYPE_VIDEO = 2;

	/**
	 * 在公共图片目录下生成拍照或录像的文件路径，目录无法创建时返回null
	 */

	public static String getOutputMediaFile(int type) {

		String filepath = null;

		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				CAMERA_DICTIONARY);

		// Create the storage directory if it does not exist
		if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {

			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
					Locale.CHINA).format(new Date());
			// The timestamp has one-second resolution, so two calls within the same second produce
			// the same path.
			if (type == MEDIA_TYPE_IMAGE) {
				filepath = mediaStorageDir.getPath() + File.separator + "IMG_"
						+ timeStamp + ".jpg";
			} else if (type == MEDIA_TYPE_VIDEO) {
				filepath = mediaStorageDir.getPath() + File.separator + "VID_"
						+ timeStamp + ".mp4";
			}
		}
		return filepath;
	}

	// replace whitespace characters in string with a single space.
	public static String filterString(String str) {
		if (str == null) {
			return null;
		}
		// Every run of whitespace collapses to one space, for example "a \t\nb" becomes "a b";
		// leading and trailing runs become single spaces and are not removed.
		Pattern p = Pattern.compile("\\s+|\\t|\\r|\\n");
		Matcher m = p.matcher(str);
		String strNoBlank = m.replaceAll(" ");
		return strNoBlank;
	}

	public static boolean isEmptyUser(MiniUserInfo user) {
		// A uid of 0 counts as no user, the same as null.
		return  user == null || user.uid == 0;
	}
	
	/**
	 * Both notification methods post under this one id, so a new post or follower notification
	 * replaces whichever is showing.
	 */
	private static final int SQUARE_NOFITY_ID = 201212;

	public static void showPostNotification(Context context, PostMessage pm) {
		// Nothing is posted while the app is in the foreground.
		if (YYAlbumApplication.instance().isBackground()) {
			long postId = pm.postId;
			String content;
			// Type 0 uses the comment string; every other type uses the like string.
			if (pm.type == 0) {
				content = pm.miniUserInfo.name + " "
						+ context.getString(R.string.square_nofity_comment);
			} else {
				content = pm.miniUserInfo.name + " "
						+ context.getString(R.string.square_nofity_like);
			}

			// Gets an instance of the NotificationManager service
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context).setSmallIcon(R.drawable.ic_launcher)
					.setDefaults(getNotifySetting())
					.setVibrate(PushManager.VIBRATE_PATTERN)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(content).setAutoCancel(true);

			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(context,
					SquarePostDetailActivity.class);
			// The detail screen receives the post id under "post_id".
			resultIntent.putExtra("post_id", postId);
			// The stack builder object will contain an artificial back stack for
			// the
			// started Activity.
			// This ensures that navigating backward from the Activity leads out
			// of
			// your application to the Home screen.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(SquarePostDetailActivity.class);

			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(resultIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
			// replaced by those of the newest notification.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			notificationManager.notify(SQUARE_NOFITY_ID, mBuilder.build());
		}
	}

	public static void showNewFansNotification(Context context,
			PFollowUserNotify notify) {
		if (YYAlbumApplication.instance().isBackground()) {
			int uid = notify.f2uid_to;
			String content = notify.f1name_from + " "
					+ context.getString(R.string.square_nofity_follow);
			// Gets an instance of the NotificationManager service
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context).setSmallIcon(R.drawable.ic_launcher)
					.setDefaults(getNotifySetting())
					.setVibrate(PushManager.VIBRATE_PATTERN)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(content).setAutoCancel(true);

			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(context, FollowFansActivity.class);
			// FollowFansActivity receives the target uid under "owner_uid" and a fixed "type" of
			// 0.
			resultIntent.putExtra("owner_uid", uid);
			resultIntent.putExtra("type", 0);
			// The stack builder object will contain an artificial back stack for
			// the
			// started Activity.
			// This ensures that navigating backward from the Activity leads out
			// of
			// your application to the Home screen.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(FollowFansActivity.class);

			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			notificationManager.notify(SQUARE_NOFITY_ID, mBuilder.build());
		}
	}

	/**
	 * Only default lights and sound are requested; vibration comes separately from setVibrate with
	 * PushManager's pattern.
	 */
	private static int getNotifySetting() {
		int notifySetting = Notification.DEFAULT_LIGHTS;
		notifySetting |= Notification.DEFAULT_SOUND;
		return notifySetting;
	}
}
