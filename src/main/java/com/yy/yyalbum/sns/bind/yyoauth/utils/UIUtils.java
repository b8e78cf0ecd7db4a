/*
 * Shows a message either as an alert with a title and an OK button that only closes it, or as a
 * toast for the given duration.
 */
package com.yy.yyalbum.sns.bind.yyoauth.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

public class UIUtils {

	public static void showAlert(Context context, String title, String text) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(text)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
