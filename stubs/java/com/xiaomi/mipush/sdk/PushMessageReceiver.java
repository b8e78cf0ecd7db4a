/* Plain stand-in for the Xiaomi MiPush SDK: a broadcast carrying a MiPushCommandMessage or a
 * MiPushMessage (Serializable extra "message") is handed to the matching callback. */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Serializable msg = intent.getSerializableExtra("message");
        if (msg instanceof MiPushCommandMessage) {
            onCommandResult(context, (MiPushCommandMessage) msg);
        } else if (msg instanceof MiPushMessage) {
            onReceiveMessage(context, (MiPushMessage) msg);
        }
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {}

    public void onReceiveMessage(Context context, MiPushMessage message) {}
}
