/*
 * Helpers that decide whether a device can use GCM and start registration. isGSFPackageExist and
 * deviceHasGoogleAccount supply the inputs to isGCMOK, and checkPlayServices turns the
 * GCMRegistrar checks' exceptions into false. registerGcm either asks GCMRegistrar for a new id
 * or, when one is cached, sends it straight to YYAlubmService the same way
 * GcmIntentService.onRegistered does.
 */
package com.yy.sdk.push.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.yy.sdk.push.PushUtil;
import com.yy.yyalbum.service.YYAlubmService;
import com.yy.yyalbum.vl.VLDebug;

public class GcmUtils {

	/**
	 * Sender id used both by GCMRegistrar.register and by the GcmIntentService constructor, so
	 * both sides agree.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private static final String GSF_PACKAGE = "com.google.android.gsf";

	public static boolean isGSFPackageExist(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pkgInfo = null;
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent; the catch
			// swallows it and the method returns false.
			pkgInfo = pm.getPackageInfo(GSF_PACKAGE, 0);
			if (pkgInfo != null) {
				return true;
			}
		} catch (NameNotFoundException e) {
		}
		return false;
	}

	public static boolean deviceHasGoogleAccount(Context context) {
		AccountManager accMan = AccountManager.get(context);
		Account[] accArray = accMan.getAccountsByType("com.google");
		// True when at least one account of type com.google exists.
		return (accArray.length >= 1) ? true : false;
	}

	public static boolean isGCMOK(boolean hasGSF, boolean hasGAccount) {
		// On API 14 and below both the GSF package and a Google account are required; above that
		// GSF alone is enough. For example, SDK 19 with GSF but no account gives true, while SDK
		// 14 with the same inputs gives false.
		return ((Build.VERSION.SDK_INT <= 14) ? hasGSF & hasGAccount
				: hasGSF);
	}

	/**
	 * 检查是否支持GCM服务
	 */
	public static boolean checkPlayServices(Context context) {
		try {
			// Either check throws when the device or manifest lacks GCM support; any exception
			// makes the method return false.
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
		} catch (Exception e) {
			VLDebug.logW("Device not support gcm", e);
			return false;
		}

		return true;
	}

	/**
	 * 注册GCM服务
	 */
	public static void registerGcm(Context context) {
		String gcmRegId = GCMRegistrar.getRegistrationId(context);
		// An empty id means no registration yet; the new id arrives later through
		// GcmIntentService.onRegistered.
		if (TextUtils.isEmpty(gcmRegId)) {
			try {
				GCMRegistrar.register(context, GcmUtils.SENDER_ID);
			} catch (Exception e) {
				VLDebug.logW("fail to register gcm", e);
			}
			// Logged even when register threw.
			VLDebug.logI("GCMRegistrar.register:" + SENDER_ID);

		} else {
			VLDebug.logI("GCMRegistrar.getRegistrationId return " + gcmRegId);
			Intent serviceIntent = new Intent(context, YYAlubmService.class);
			serviceIntent
					.setAction(GcmIntentService.ACTION_GCM_REGISTERED);
			serviceIntent.putExtra(GcmIntentService.EXTRA_REG_ID, gcmRegId);

			PushUtil.startWakefulService(context, serviceIntent);
		}
	}

}
