/*
 * Two checks before going online: whether the app holds the INTERNET permission, through the
 * context's permission check, and whether a network is up, which NetworkStatUtils decides.
 */
package com.yy.yyalbum.sns.bind.yyoauth.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.yy.yyalbum.util.NetworkStatUtils;

public class NetworkHelper {

	public static boolean hasInternetPermission(Context context) {
		return context.checkCallingOrSelfPermission(Manifest.permission.INTERNET)
				== PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isNetworkAvailable(Context context) {
		return NetworkStatUtils.isNetworkAvailable(context);
	}
}
