/*
 * Routes incoming GCM broadcasts to GcmIntentService by returning its class name when the GCM
 * library asks which intent service should handle them.
 */
package com.yy.sdk.push.gcm;

import android.content.ComponentName;
import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.yy.yyalbum.vl.VLDebug;

public class GcmBroadcastReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		VLDebug.logD("getGCMIntentServiceClassName");

		// Only the class name is returned, so the package part of the ComponentName is never used.
		ComponentName componentName = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		return componentName.getClassName();
	}
}
