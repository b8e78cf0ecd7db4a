/*
 * Builds and posts one shared new-message notification, governed by static switches that the
 * enable* methods set. notifyNewMessage first checks the master switch and the night window. It
 * then looks up the sender, starting a background user-info fetch if the sender is unknown, and
 * counts unread messages and chats. From these it picks the ticker, title and text, then sets
 * sound, lights, vibration and the tap target. A per-chat count-and-time record lives in
 * mChatIdNotifyTime, which enableNotify, enableRing and clearChatIdNotifyTime clear. All state is
 * static and shared by every caller in the process.
 */
package com.yy.yyalbum.im.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Pair;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.album.AlbumMessageUtils;
import com.yy.yyalbum.im.chat.ChatListActivity;
import com.yy.yyalbum.im.chat.lib.ContactInfoUtils;
import com.yy.yyalbum.im.chat.lib.MessageUtils;
import com.yy.yyalbum.im.contact.lib.ContactInfoStruct;
import com.yy.yyalbum.im.datatypes.YYMessage;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.user.proto.PGetUserInfoResp;
import com.yy.yyalbum.vl.VLDebug;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class NotifyUtil {
    /**
     * Every post and cancel uses this one id (1001), so each new message replaces the previous
     * notification.
     */
    public static final int    NOTIFY_ID_NEW_MESSAGE    = 1000 + 1;
    public static final String OPEN_CHAT_SESSION_ACTION = "com.yy.yyalbum.OPEN_CHAT";

    public static final String INTENT_KEY_EXTRA_CHAT_SESSION_CONTACT = "extra_contact_info";
                                                                                            

    private static final int LED_ON_MS  = 500;
    private static final int LED_OFF_MS = 1000;

    private static final int MAX_NOTIFY_GROUP_MESSAGE_SIZE     = 3;
    /**
     * The interval is 600000 ms, ten minutes.
     */
    private static final int MAX_NOTIFY_GROUP_MESSAGE_INTERVAL = 10 * 60 * 1000;

    /**
     * The map goes from chatId to a (count, last update time in ms) pair, with the count capped at
     * MAX_NOTIFY_GROUP_MESSAGE_SIZE.
     */
    private static HashMap<Long, Pair<Integer, Long>> mChatIdNotifyTime =
            new HashMap<Long, Pair<Integer, Long>>();

    /**
     * For setVibrate the first value is the wait before vibrating and the second the vibration
     * length: 100 ms off, then 200 ms on.
     */
    private static final long[] VIBRATE_PATTERN = new long[] { 100, 200 };

    private static boolean mEnableNotify       = true;
    private static boolean mEnableRing         = true;
    private static boolean mEnableVibrate      = true;
    private static boolean mEnableLedTwinkle   = true;
    private static boolean mEnableMsgDetailed  = true;
    private static boolean mEnableNightMode    = true;

    public static void enableNotify(boolean enable) {
        mEnableNotify = enable;
        mChatIdNotifyTime.clear();
    }

    public static void enableRing(boolean enable) {
        mEnableRing = enable;
        mChatIdNotifyTime.clear();
    }

    public static void enableVibrate(boolean enable) {
        mEnableVibrate = enable;
    }

    public static void enableLedTwinkle(boolean enable) {
        mEnableLedTwinkle = enable;
    }

    public static void enableMsgDetailed(boolean enable) {
        mEnableMsgDetailed = enable;
    }

    public static void enableNightMode(boolean enable) {
        mEnableNightMode = enable;
    }

    public static int getCurrentHour() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY);
    }

    public static void clearNotify(Context ctx, int notifyId) {
        NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Any exception from cancel is swallowed, so clearing an absent notification is
            // harmless.
            mgr.cancel(notifyId);
        } catch (Exception e) {
        }
    }

    public static void clearChatIdNotifyTime(long chatId) {
        mChatIdNotifyTime.remove(chatId);
    }

    private static boolean checkNightMode() {
        if (mEnableNightMode) {
            int currentHour = getCurrentHour();
            // From 00:00 to 06:59 with night mode on (the default), no notification is posted at
            // all, not just silenced.
            if (currentHour < 7 && currentHour >= 0) {
                return true;
            }
        }
        return false;
    }

    public static void notifyNewMessage(Context ctx, YYMessage msg) {

        VLDebug.logD("notifyNewMessage notify:" + mEnableNotify +  ", ring:"
                + mEnableRing + ", vibrate:" + mEnableVibrate + ", chatId=" + msg.chatId + ", seq=" + msg.seq);

        if (!mEnableNotify) {
            return;
        }

        if (checkNightMode()) {
            return;
        }

        ContactInfoStruct contact = ContactInfoUtils.getFriendInfo(ctx, msg.uid);

        // An unknown sender triggers an async fetch whose result is only stored for later lookups.
        // This call goes on with contact null, so it uses the generic title and opens the chat
        // list.
        if (contact == null) {
            UserInfoModel userModel = YYAlbumApplication.instance().getModel(UserInfoModel.class);
            userModel.getUserInfo(msg.uid, new ResResultListener<PGetUserInfoResp>() {
                @Override
                public void onOpSuccess(PGetUserInfoResp res) {
                    ContactInfoStruct tempContact = new ContactInfoStruct(res.f1uinfo);
                    ContactInfoUtils.addOrUpdateUserInfos(YYAlbumApplication.instance().getApplicationContext(),
                            new ContactInfoStruct[]{tempContact});
                }

                @Override
                public void onOpFailed(int reqSeq, int reason) {
                    VLDebug.logE("PGetUserInfoResp fail:" + reason);
                }
            });
        }

        Set<Long> unReadChatIds = new HashSet<Long>();
        // The set is read afterwards as the number of chats that have unread messages.
        int unReadMessageNum = MessageUtils.unReadMessageNum(ctx, unReadChatIds);
        if (unReadMessageNum <= 0) {
            // With nothing unread, any shown notification is removed rather than a new one posted.
            clearNotify(ctx, NOTIFY_ID_NEW_MESSAGE);
            return;
        }

        String ticker;
        String title;
        String text;

        if (mEnableMsgDetailed) {
            String groupTextPrefix = null;
            String msgContent;
            String msgTitle;
            if (contact != null && !TextUtils.isEmpty(contact.name)) {
                msgTitle = contact.name;
            } else {
                msgTitle = ctx.getString(R.string.new_message);
            }
            msgContent = msg.content;
            int msgType = YYMessage.typeOfMessage(msgContent);
            // Types 1, 2 and 4 replace the content with the message_type entry at that index, so
            // the array needs at least five entries. Type 3 gets the album message text, and any
            // other type shows the raw content.
            switch (msgType) {
                case 1:
                case 2:
                case 4:
                    String[] msgTypeArray = ctx.getResources().getStringArray(R.array.message_type);
                    msgContent = msgTypeArray[msgType];
                    break;
                case 3:
                    msgContent = AlbumMessageUtils.getAlbumMessageString(msgContent);
                    break;
                default:
                    break;
            }

            // With one unread chat the title is the sender, plus a count suffix when there are two
            // or more messages. With several chats a generic title and a "chats, messages" summary
            // are shown.
            if (unReadChatIds.size() == 1) {
                title = msgTitle;
                if (unReadMessageNum > 1) {
                    title += ctx.getString(R.string.new_message_number, unReadMessageNum);
                }
                if (!TextUtils.isEmpty(groupTextPrefix)) {
                    text = groupTextPrefix + ": " + msgContent;
                } else {
                    text = msgContent;
                }
            } else {
                title = ctx.getString(R.string.default_message_title);
                text = ctx.getString(R.string.default_message_text,
                        unReadChatIds.size(), unReadMessageNum);
            }
            if (!TextUtils.isEmpty(groupTextPrefix)) {
                ticker = groupTextPrefix + ": " + msgContent;
            } else {
                ticker = msgTitle + ": " + msgContent;
            }
        } else {
            // With details off, no sender name or content appears anywhere in the notification.
            ticker = ctx.getString(R.string.default_message_ticker, unReadMessageNum);
            title = ctx.getString(R.string.default_message_title);
            text = ctx.getString(R.string.default_message_text,
                    unReadChatIds.size(), unReadMessageNum);
        }

        // Lights and sound are requested as default bits, while vibration uses the custom pattern.
        // When vibration is off, null is passed to setVibrate.
        int notifySetting = 0;
        long[] vibratePattern = null;

        if (mEnableLedTwinkle) {
            notifySetting |= Notification.DEFAULT_LIGHTS;
        }
        if (mEnableRing) {
            notifySetting |= Notification.DEFAULT_SOUND;
        }
        if (mEnableVibrate) {
            vibratePattern = VIBRATE_PATTERN;
        }

        // Trace for one chat: the first message stores (1, t1), the second (2, t2), and the third
        // (3, t3). Later messages leave the pair as it is, unless more than ten minutes have
        // passed since the stored time. In that case only the time is refreshed and the count
        // stays at 3.
        Pair<Integer, Long> pair = mChatIdNotifyTime.get(msg.chatId);
        if (pair == null) {
            pair = new Pair<Integer, Long>(1, System.currentTimeMillis());
            mChatIdNotifyTime.put(msg.chatId, pair);
        } else {
            if (pair.first < MAX_NOTIFY_GROUP_MESSAGE_SIZE) {
                pair = new Pair<Integer, Long>(pair.first + 1, System.currentTimeMillis());
                mChatIdNotifyTime.put(msg.chatId, pair);
            } else {
                if (System.currentTimeMillis() - pair.second > MAX_NOTIFY_GROUP_MESSAGE_INTERVAL) {
                    pair = new Pair<>(pair.first, System.currentTimeMillis());
                    mChatIdNotifyTime.put(msg.chatId, pair);
                }
            }
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ctx)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setTicker(ticker)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setDefaults(notifySetting)
                        .setVibrate(vibratePattern);

        Intent intent;
        // The chat itself is opened only when exactly one chat is unread and the contact is known,
        // and the contact goes along as an extra. Otherwise the chat list opens.
        if (unReadChatIds.size() == 1 && contact != null) {
            intent = new Intent(OPEN_CHAT_SESSION_ACTION);
            intent.putExtra(INTENT_KEY_EXTRA_CHAT_SESSION_CONTACT, contact);
        } else {
            intent = new Intent(ctx, ChatListActivity.class);
        }
        // Together these flags reuse an existing instance of the target activity at the top of its
        // task instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT means a single PendingIntent is reused with its
        // extras replaced each time. FLAG_ONE_SHOT lets it fire once.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        ctx, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        builder.setAutoCancel(true);

        if (mEnableLedTwinkle) {
            // An explicit blue colour and a 500/1000 ms on/off timing are set alongside the
            // DEFAULT_LIGHTS bit.
            builder.setLights(Color.BLUE, LED_ON_MS, LED_OFF_MS);
        }

        VLDebug.logD("ticker:" + ticker + ", title:" + title + ", text:" + text);

        NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first makes the new notification post afresh instead of updating the old one
        // in place.
        mgr.cancel(NOTIFY_ID_NEW_MESSAGE);
        mgr.notify(NOTIFY_ID_NEW_MESSAGE, builder.build());
    }
}
