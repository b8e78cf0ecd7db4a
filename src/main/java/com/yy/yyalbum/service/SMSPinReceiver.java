/*
 * Pulls a PIN code out of incoming SMS text and hands it to every registered listener. On an
 * SMS_RECEIVED broadcast, onReceive joins the bodies of all message parts, parses a PIN with
 * MyTextUtil and notifies the listeners. It also registers an inbox observer, which on the next
 * provider change scans the newest inbox rows, reports the first PIN found and then unregisters
 * itself. The same PIN can therefore be reported twice, once from the broadcast and once from the
 * observer. The listener set is static, shared by all receiver instances and guarded by
 * synchronizing on the set itself.
 */
package com.yy.yyalbum.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.yy.yyalbum.util.MyTextUtil;
import com.yy.yyalbum.vl.VLDebug;

import java.util.HashSet;

public class SMSPinReceiver extends BroadcastReceiver {
    /**
     * Static, so a listener added before any broadcast arrives is seen by whichever receiver
     * instance handles it; adding the same listener twice keeps one entry.
     */
    private static HashSet<OnSMSPinListener> sListeners = new HashSet<SMSPinReceiver.OnSMSPinListener>();
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Set in onReceive and read by the observer, so the observer only works after onReceive has
     * run on this instance.
     */
    private Context               mContext;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this receiver, and
     * onChange callbacks are delivered there.
     */
    private SmsContentObserver mSmsObserver = new SmsContentObserver(new Handler());
    private static final Uri SMS_URI = Uri.parse("content://sms/inbox");

    public static void addListener(OnSMSPinListener l) {
        synchronized (sListeners) {
            sListeners.add(l);
        }
    }

    public static void removeListener(OnSMSPinListener l) {
        synchronized (sListeners) {
            sListeners.remove(l);
        }
    }

    /**
     * The lock is held while callbacks run, and Java locks are reentrant, so a listener must not
     * add or remove listeners from inside onSMSPinReceived on the same thread while this loop
     * iterates.
     */
    private void notifyListeners(String pinCode) {
        synchronized (sListeners) {
            for (OnSMSPinListener l : sListeners) {
                l.onSMSPinReceived(pinCode);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        if (SMS_RECEIVED.equals(intent.getAction())) {
            // Registered before parsing, so an inbox scan still happens even when the PDUs below
            // give no PIN; notifyForDescendants is true, so changes to child URIs also trigger it.
            mContext.getContentResolver().registerContentObserver(SMS_URI, true, mSmsObserver);

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Each element is the raw byte array of one PDU, and a multipart message arrives
                // as several PDUs whose bodies are joined in order.
                Object[] pdus = (Object[])bundle.get("pdus");
                SmsMessage[] smsContents = new SmsMessage[pdus.length];
                StringBuilder stringBuilder = new StringBuilder();
                // A failure while decoding any part ends the loop, and the text gathered so far is
                // still parsed below.
                try {
                    for (int i = 0; i < pdus.length; i++) {
                        smsContents[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                        String body = smsContents[i].getMessageBody();
                        if (!TextUtils.isEmpty(body)) {
                            stringBuilder.append(body);
                        }
                    }
                }
                catch (Exception e) {

                }
                catch (Error e) {
                }

                String smsText = stringBuilder.toString();
                VLDebug.logI("parse sms, length:" + smsText.length());
                String pinCode = MyTextUtil.parsePinCodeFromSms(smsText);
                // A null or empty result means no PIN was found, and no listener is called.
                if (!TextUtils.isEmpty(pinCode)) {
                    notifyListeners(pinCode);
                }
            }
        }
    }

    public interface OnSMSPinListener {
        public void onSMSPinReceived(String pinCode);
    }
    private class SmsContentObserver extends ContentObserver {
        public SmsContentObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Cursor cursor = null;
            try {
                // Sorted by date descending, so the newest messages come first.
                cursor = mContext.getContentResolver().query(SMS_URI, null, null, null, "date desc");
                if (null != cursor) {
                    int columnIndex = cursor.getColumnIndex("body");
                    int count = 0;
                    // moveToNext runs before the count test, so rows are examined while count is 0
                    // through 4 and the loop stops when count reaches 5. At most five rows are
                    // read, and the loop breaks at the first PIN.
                    while (cursor.moveToNext() && count++ < 5) {
                        String body = cursor.getString(columnIndex);
                        String pinCode = MyTextUtil.parsePinCodeFromSms(body);
                        if (!TextUtils.isEmpty(pinCode)) {
                            notifyListeners(pinCode);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                if ( null != cursor) {
                    cursor.close();
                }
                // Unregistering in finally makes each registration one-shot, even when the query
                // throws.
                mContext.getContentResolver().unregisterContentObserver(this);
            }
        }
    }

}
