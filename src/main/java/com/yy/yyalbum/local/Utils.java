/*
 * Static helpers for the local album. They store per-type "last time" stamps in the
 * local_album_pref SharedPreferences, run once-per-day checks for a not-uploaded notification and
 * an auto-backup suggestion dialog, and check network and login readiness. They also work on
 * folder paths, query upload status and order folders. Both day checks compare start-of-day
 * values, so their answer changes at most once per calendar day.
 */
package com.yy.yyalbum.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.file.TaskStatus;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photo.FolderGroup;
import com.yy.yyalbum.setting.SettingModel;
import com.yy.yyalbum.ui.DateUtils;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLDialog;
import com.yy.yyalbum.vl.VLResHandler;

import java.io.File;
import java.util.Comparator;

public class Utils {
	/**
	 * Stored keys are the prefix plus a type, for example "lasttime_not_ul_photo_noti".
	 */
	public static final String LASTTIME_PREFIX = "lasttime_";
	public static final String LASTTIME_TYPE_NOT_UL_PHOTO_NOTI = "not_ul_photo_noti";
	public static final String LASTTIME_TYPE_UL_SHOW_BK_RCM_DLG = "ul_show_backup_dlg";
	public static final String LOCAL_ALBUM_PREF_NAME = "local_album_pref";
	protected static String sCameraPath = null;
	
	public static long getLastTime(Context context, String type) {
		SharedPreferences sp = context.getSharedPreferences(LOCAL_ALBUM_PREF_NAME, 0);
		// Returns 0 when nothing was stored, so a day check passes the first time.
		return sp.getLong(LASTTIME_PREFIX + type, 0);
	}
	
	public static void setLastTime(Context context, String type, long time) {
		SharedPreferences sp = context.getSharedPreferences(LOCAL_ALBUM_PREF_NAME, 0);
		sp.edit().putLong(LASTTIME_PREFIX + type, time).commit();
	}
	
	/**
	 * Answers only; storing the time is left to the caller. It uses inequality, so a stored day
	 * later than today also passes.
	 */
	public static boolean canShowNotUploadNotification(Context context) {
		boolean result = false;
		if (!YYAlbumApplication.instance().getModel(SettingModel.class).isEnableAutoBackup()) {
			long time = getLastTime(context, LASTTIME_TYPE_NOT_UL_PHOTO_NOTI);
			long current = System.currentTimeMillis();
			long timeDay = DateUtils.getBeginTimeMillisOfDay(time);
			long currentDay = DateUtils.getBeginTimeMillisOfDay(current);
			if (currentDay != timeDay) {
				result = true;
			}
		}
		return result;
	}
	
	public static boolean checkShowEnableAutoBackupDialog(Context context) {
		boolean result = false;
		if (!YYAlbumApplication.instance().getModel(SettingModel.class).isEnableAutoBackup()) {
			long time = getLastTime(context, LASTTIME_TYPE_UL_SHOW_BK_RCM_DLG);
			long current = System.currentTimeMillis();
			long timeDay = DateUtils.getBeginTimeMillisOfDay(time);
			long currentDay = DateUtils.getBeginTimeMillisOfDay(current);
			// Shows the dialog only on a later day than the stored one. The stamp is saved as soon
			// as the dialog is shown, whether or not the user accepts.
			if (currentDay > timeDay) {
				VLDialog.showOkCancelDialog(context, context.getString(R.string.local_enable_auto_backup_dlg_title),
						context.getString(R.string.local_enable_auto_backup_dlg_message),
						context.getString(R.string.ok), context.getString(R.string.cancel),
						false, new VLResHandler() {
							@Override
							protected void handler(boolean arg) {
								if (arg) {
									SettingModel settingModel = YYAlbumApplication.instance().getModel(SettingModel.class);
									settingModel.enalbeAutoBackup();
									Toast.makeText(YYAlbumApplication.instance(), R.string.toast_auto_backup_enabled, Toast.LENGTH_SHORT).show();
								}
							}
				});
				setLastTime(context, LASTTIME_TYPE_UL_SHOW_BK_RCM_DLG, current);
				result = true;
			}
		}
		return result;
	}

	/**
	 * True when the default-charset encoding gives one byte per char. Spaces and ASCII punctuation
	 * pass too, while any multi-byte character fails.
	 */
	public static boolean isDigitsAndAlphabetsOnly(String folderName) {
		return folderName.getBytes().length == folderName.length();
	}
	
	/**
	 * Returns true only when a network is available and loginST() returns 2. Separate toasts tell
	 * a missing network apart from a missing login.
	 */
	public static boolean checkUploadState(final Context context, boolean toastError) {
		boolean result = false;
		if (!NetworkStatUtils.isNetworkAvailable(context)) {
			if (toastError) {
				Toast.makeText(context, R.string.toast_local_photo_network_not_available, Toast.LENGTH_SHORT).show();
			}
		} else {
			final NetModel netModel = YYAlbumApplication.instance().getModel(NetModel.class);
			if (netModel != null && netModel.loginST() == 2) {
				result = true;
			} else {
				if (toastError) {
					Toast.makeText(context, R.string.toast_local_photo_not_login, Toast.LENGTH_SHORT).show();
				}
			}
		}
		return result;
	}

	public static boolean isCameraFolder(final String folderPath) {
		// The camera path is built once and cached in the static field. Comparison is exact, so a
		// trailing slash or another case does not match.
		if (sCameraPath == null) {
			File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			sCameraPath = file.getAbsolutePath() + "/Camera";
		}
		return TextUtils.equals(sCameraPath, folderPath);
	}

	/**
	 * "/sdcard/DCIM/Camera" gives "Camera". A path with no slash, or ending in one, is returned
	 * unchanged.
	 */
	public static String getFolderName(String path) {
		int pos = path.lastIndexOf('/');
		String name;
		if (pos >= 0 && pos + 1 < path.length()) {
			name = path.substring(pos+1, path.length());
		} else {
			name = path;
		}
		return name;
	}
	
	/**
	 * "/a/b/c.jpg" gives "/a/b", and both "/x" and a path with no slash give "".
	 */
	public static String getDirectory(String path) {
		int pos = path.lastIndexOf('/');
		if (pos < 0) {
			pos = 0;
		}
		return path.substring(0, pos);
	}
	
	public static boolean isPhotoUploading(String md5) {
		UploadModel uploadModel = YYAlbumApplication.instance().getModel(UploadModel.class);
		UploadModel.UploadInfo info = uploadModel.getUploadInfo(md5);
		// A task whose status is TASK_UNKNOWN counts as not uploading.
		return (info != null && info.status != TaskStatus.TASK_UNKNOWN);
	}
	
	public static boolean isPhotoBackupRunning() {
		UploadModel uploadModel = YYAlbumApplication.instance().getModel(UploadModel.class);
		return uploadModel.isBackupRunning();
	}

	/**
	 * Sorts by type, highest first: the camera folder (2), then names with multi-byte characters
	 * (1), then the rest (0). Ties are broken by folder name, ignoring case. Types lie in 0 to 2,
	 * so the subtraction cannot overflow.
	 */
	static class FolderComparator implements Comparator<FolderGroup> {
		@Override
		public int compare(FolderGroup fg0, FolderGroup fg1) {
			int type0 = getType(fg0.path);
			int type1 = getType(fg1.path);
			if (type0 != type1) {
				return type1 - type0;
			}
			String name0 = getFolderName(fg0.path);
			String name1 = getFolderName(fg1.path);
			return name0.compareToIgnoreCase(name1);
		}
		
		public int getType(String path) {
			if (isCameraFolder(path)) {
				return 2;
			}
			String name = getFolderName(path);
			return isDigitsAndAlphabetsOnly(name) ? 0 : 1;
		}
	}
}
