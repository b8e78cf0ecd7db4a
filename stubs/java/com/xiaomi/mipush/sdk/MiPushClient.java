/* Plain stand-in for the Xiaomi MiPush SDK: there is no MiPush service here, so registerPush sends
 * nothing; a registration result reaches the app only as a command message a test broadcasts to
 * its PushMessageReceiver. */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    public static void registerPush(Context context, String appId, String appKey) {}
}
