/*
 * Turns a numeric result code into a localized message string, reading each text from the given
 * Context's resources. Success codes map to a success message, known failure codes to specific
 * messages, and any other code to a generic failure message.
 */
package com.yy.yyalbum.util;

import android.content.Context;

import com.yy.sdk.udata.YYError;
import com.yy.yyalbum.R;

public class ResUtil {
	
	public static String error2String(Context context, int errorCode) {

		// With no context no resource can be read, so an empty string is returned rather than a
		// message.
		if (context == null) {
			return "";
		}

		String result = "";
		// Both RES_SUCCESS and a plain 0 are treated as success and give the error_success text.
		if (errorCode != YYError.RES_SUCCESS && errorCode != 0) {
			// Branches are tested in order and the first match wins, e.g. code 2 gives
			// error_no_network; if a YYError constant equals one of the literal codes, the earlier
			// literal branch takes it.
			if (errorCode == 2) {
				result = context.getString(R.string.error_no_network);
			} else if (errorCode == 3) {
				result = context.getString(R.string.error_disconnected);
			} else if (errorCode == 4) {
				result = context.getString(R.string.error_connected);
			} else if (errorCode == 5) {
				result = context.getString(R.string.error_connecting);
			} else if (errorCode == 6) {
				result = context.getString(R.string.error_invalid_pin);
			} else if (errorCode == 8) {
				result = context.getString(R.string.error_invalid_arg);
			} else if (errorCode == 10) {
				result = context.getString(R.string.error_connect_fail);
			} else if (errorCode == 11) {
				result = context.getString(R.string.error_network);
			} else if (errorCode == 13) {
				result = context.getString(R.string.error_timeout);
			} else if (errorCode == 14) {
				result = context.getString(R.string.error_null_data);
			} else if (errorCode == 15) {
				result = context.getString(R.string.error_invalid_data);
			} else if (errorCode == 16) {
				result = context.getString(R.string.error_server_reject);
			} else if (errorCode == 17) {
				 result = context.getString(R.string.error_server_disconnect);
			} else if (errorCode == 18) {
				 result = context.getString(R.string.error_server_kick);
			} else if (errorCode == 19) {
				 result = context.getString(R.string.error_cancelled);
			} else if (errorCode == YYError.RES_ENONEXIST) {
				 result = context.getString(R.string.login_user_no_exist);
			} else if (errorCode == YYError.RES_USER_NO_ACTIVE) {
				result = context.getString(R.string.user_not_active);
			}else if(errorCode == YYError.RES_USER_NO_PASSWORD){
				result = context.getString(R.string.pwd_no_set);
			}else if (errorCode == 21) {
				result = context.getString(R.string.invalid_appsecret);
			} else if (errorCode == 28) {
				result = context.getString(R.string.need_relogin);
			} else if (errorCode == 23) {
				result = context.getString(R.string.user_auth_fail);
			} else if (errorCode == 24) {
				result = context.getString(R.string.app_black);
			} else if (errorCode == 25) {
				result = context.getString(R.string.user_black);
			} else if (errorCode == YYError.RES_PIN_WRONG) {
				result = context.getString(R.string.input_wrong_pin);
			} else if (errorCode == YYError.RES_PIN_NOEXIST) {
				result = context.getString(R.string.pin_code_timeout);
			} else {
				// Unknown error code.
				result = context.getString(R.string.error_failed);
			}
		} else {
			result = context.getString(R.string.error_success);			
		}
		
		return result;
	}
}
