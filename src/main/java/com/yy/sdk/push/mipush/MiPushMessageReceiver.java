/*
 * Receives MiPush SDK callbacks. A register command's id goes to PushManager to be sent to the
 * server. Each incoming message is flattened into a Bundle of its extras plus title, description
 * and content before PushManager handles it.
 */
package com.yy.sdk.push.mipush;

import android.content.Context;
import android.os.Bundle;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.yy.sdk.push.PushManager;
import com.yy.yyalbum.vl.VLDebug;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class MiPushMessageReceiver extends PushMessageReceiver {

	@Override
	public void onCommandResult(Context context,
			MiPushCommandMessage miPushCommandMessage) {

		String command = miPushCommandMessage.getCommand();
		VLDebug.logE("MiPushMessageReceiver#onCommandResult command=" + command);

		List<String> arguments = miPushCommandMessage.getCommandArguments();
		// Only a register command with exactly one argument is taken as carrying the registration
		// id; every other command result is only logged.
		if (arguments != null && MiPushClient.COMMAND_REGISTER.equals(command)
				&& arguments.size() == 1) {
			String regId = arguments.get(0);
			VLDebug.logE("regid=" + regId);

			PushManager.getInstance().sendRegistrationIdToServer(regId);
		}
	}

	@Override
	public void onReceiveMessage(Context context, MiPushMessage intent) {
		VLDebug.logE("MiPushMessageReceiver#onReceiveMessage");
		String title = intent.getTitle();
		String desc = intent.getDescription();
		String content = intent.getContent();

		Map<String, String> extras = intent.getExtra();

		Bundle bundle = new Bundle();

		if (extras.entrySet() != null) {
			for (Entry<String, String> entry : extras.entrySet()) {
				// Each extra is copied as a string under its own key.
				bundle.putString(entry.getKey(), extras.get(entry.getKey()));
			}
		}

		// Written after the extras, so these three keys overwrite any extra with the same name.
		bundle.putString("push_title", title);
		bundle.putString("push_desc", desc);
		bundle.putString("push_content", content);

		PushManager.getInstance().handlePushMessage(bundle);

		VLDebug.logE("mi recv: title:" + title + ",desc:" + desc + ",content:"
				+ content);
	}
}
