/* Plain stand-in for the GCM client library: dispatches the registration and message intents
 * (com.google.android.c2dm.intent.REGISTRATION / RECEIVE) to the app's callbacks. */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    /**
     * The library keeps these sender ids and hands them back from getSenderIds; this stub drops
     * them.
     */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context ctx = getApplicationContext();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            String regId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (regId != null) {
                GCMRegistrar.setRegistrationId(ctx, regId);
                onRegistered(ctx, regId);
            } else if (intent.hasExtra("unregistered")) {
                String old = GCMRegistrar.getRegistrationId(ctx);
                GCMRegistrar.setRegistrationId(ctx, "");
                onUnregistered(ctx, old);
            } else if (error != null && !onRecoverableError(ctx, error)) {
                onError(ctx, error);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                onDeletedMessages(ctx, total == null ? 0 : Integer.parseInt(total));
            } else {
                onMessage(ctx, intent);
            }
        }
    }

    protected abstract void onMessage(Context context, Intent intent);
    protected abstract void onError(Context context, String errorId);
    protected abstract void onRegistered(Context context, String registrationId);
    protected abstract void onUnregistered(Context context, String registrationId);

    protected void onDeletedMessages(Context context, int total) {}

    /** Returns false: the error is then passed to onError, since nothing here retries. */
    protected boolean onRecoverableError(Context context, String errorId) {
        // The library's default returns true and retries with backoff instead of calling onError.
        return false;
    }
}
