package com.yy.yyalbum.im;

import android.content.Context;

import com.yy.sdk.linkd.LinkdManager;
import com.yy.sdk.linkd.OfflineUriDataHandler;
import com.yy.sdk.linkd.proto.OfflineMsgRec;
import com.yy.sdk.req.ReqThread;
import com.yy.sdk.udata.SDKUserData;
import com.yy.yyalbum.im.contact.lib.ContactInfoStruct;
import com.yy.yyalbum.im.datatypes.YYMessage;
import com.yy.yyalbum.im.util.NotifyUtil;
import com.yy.yyalbum.vl.VLDebug;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the sender, the one-to-one reader and the official-message manager, and tracks which chat
 * is open so messages for that chat are not shown as notifications.
 */
public class MsgManager {

    /**
     * Delay in ms that collapses bursts of unread messages into one notification.
     */
    private static final int SEND_NOTIFY_MSG_TIMEOUT = 500;

    private Context mContext;
    private MsgSender mMsgSender;
    private One2OneMsgReader mOne2OneMsgReader;

    private OfficialMsgManager mOfficialMsgManager;

    private long mCurChatId;
    private MsgReader.OnSaveMessageListener mOnSaveMessageListener;
    private YYMessage mLastestUnreadMsg = null;
    private Object mLock = new Object();
    private SDKUserData mUserData;
    private OfflineUriDataHandler mOfflineUriDataHandler;

    private Runnable mSendNotifyMsgTask = new Runnable() {

        @Override
        public void run() {
            // Shows only the newest message collected during the delay, then clears it so the next
            // burst starts empty.
            synchronized (mLock) {
                if (mLastestUnreadMsg != null) {
                    NotifyUtil.notifyNewMessage(mContext, mLastestUnreadMsg);
                }
                mLastestUnreadMsg = null;
            }
        }
    };

    public MsgSender sender() {
        return mMsgSender;
    }

    public long curChatId() {
        return mCurChatId;
    }

    public MsgManager(Context context, LinkdManager mLinkdManager, SDKUserData userData) {
        mContext = context;
        mUserData = userData;

        mOne2OneMsgReader = new One2OneMsgReader(context, mLinkdManager, mUserData, this);
        mMsgSender = new MsgSender(context, mLinkdManager, mUserData, this);
        mOfficialMsgManager = new OfficialMsgManager(context, mLinkdManager, mUserData, this);

        mOnSaveMessageListener = new MsgReader.OnSaveMessageListener() {

            @Override
            public boolean onSaveMessage(YYMessage msg, long chatId) {
                return handleSaveMessage(mUserData.cookie, msg, chatId);
            }
        };
        mOne2OneMsgReader.setOnSaveMessageListener(mOnSaveMessageListener);
        mOfficialMsgManager.setOnSaveMessageListener(mOnSaveMessageListener);
        mOfflineUriDataHandler = new OfflineUriDataHandler() {

            @Override
            public void onOfflineData(int uri, List<OfflineMsgRec> datas) {
                if(datas!=null){
                    mOne2OneMsgReader.processOfflineIMText(datas);
                }
            }
        };
        // Offline records under URI 0 go to the one-to-one reader; a null list is ignored.
        mLinkdManager.regOfflineUriHandler(0, mOfflineUriDataHandler);
    }

    /**
     * Always returns false, so saveMessage never stops at the listener and always stores the
     * message itself.
     */
    private boolean handleSaveMessage(byte[] selfCookie, YYMessage msg, long chatId) {
        if (YYMessage.typeOfMessage(msg.content) == 1) {
        }
        return false;
    }

    public void enterChat(long chatId) {
        mCurChatId = chatId;
    }

    public void leaveChat(long chatId) {
        // The argument is ignored; leaving any chat clears the current chat.
        mCurChatId = 0;
    }

    public long sendWithSeq(YYMessage msg) {
        return mMsgSender.queueSendMessage(msg);
    }

    public void sendExitingMsg(YYMessage msg) {
        mMsgSender.sendExisting(msg);
    }

    public void resend(YYMessage msg) {
        mMsgSender.sendExisting(msg);
    }

    /**
     * A null or empty uid array returns before the welcome-message flag is set.
     */
    public void syncOfficialMsg(int[] uids, boolean needWelcomeMsg) {
        if (uids == null || uids.length == 0) {
            return;
        }
        List<Integer> uidList = new ArrayList<Integer>();
        for (int i = 0; i < uids.length; i++) {
            uidList.add(uids[i]);
        }
        if (needWelcomeMsg) {
            mOfficialMsgManager.setNeedSugguestWelcomeMsg();
        }
        mOfficialMsgManager.syncOfficialMsg(uidList);
    }

    public void setIsFirstRegist(boolean isFirsetRegist) {
        mOfficialMsgManager.setIsFirstRegist(isFirsetRegist);
    }

    public boolean isFirstRegist() {
        return mOfficialMsgManager.isFirstRegist();
    }

    public void updateLanguageType() {
        mOfficialMsgManager.updateLanguageType();
    }

    public void sugguestFeedbackMsg(int uid) {
        mOfficialMsgManager.sugguestFeedbackMsg(uid);
    }

    public void sugguestEnableAutobackupNoticeMsg(int uid, String allText, String clickableText) {
        mOfficialMsgManager.sugguestEnableAutobackupNoticeMsg(uid, allText, clickableText);
    }

    public ContactInfoStruct getOfficialContact() {
        return mOfficialMsgManager.getOfficialContact();
    }

    public boolean needSyncOfficialMsg() {
        return mOfficialMsgManager.needSyncOfficialMsg();
    }

    public void startFetchOfficialUserList() {
        mOfficialMsgManager.fetchOfficialUserList();
    }

    public void reset() {
        mMsgSender.reset();
        mOne2OneMsgReader.reset();
        mOfficialMsgManager.reset();
    }

    public void setLastestUnreadMsg(YYMessage in) {
        synchronized (mLock) {
            // Keeps the newer message; a message with an equal time does not replace it.
            if (mLastestUnreadMsg == null || (mLastestUnreadMsg != null && mLastestUnreadMsg.time < in.time)) {
                mLastestUnreadMsg = in;
            }
        }
        scheduleSendNotifyMsgTimer();
    }

    /**
     * Removing the pending task first restarts the 500 ms delay, so the notification fires 500 ms
     * after the last unread message.
     */
    private void scheduleSendNotifyMsgTimer() {
        VLDebug.logV("scheduleSendNotifyMsgTimer");
        ReqThread.handler().removeCallbacks(mSendNotifyMsgTask);
        ReqThread.handler().postDelayed(mSendNotifyMsgTask, SEND_NOTIFY_MSG_TIMEOUT);
    }
}
