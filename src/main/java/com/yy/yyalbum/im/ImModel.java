package com.yy.yyalbum.im;

import android.content.Context;
import android.content.SharedPreferences;

import com.yy.sdk.linkd.LinkdManager;
import com.yy.sdk.udata.SDKUserData;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.YYAlbumBaseModel;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.im.chat.lib.ChatUtils;
import com.yy.yyalbum.im.contact.lib.ContactInfoStruct;
import com.yy.yyalbum.im.datatypes.YYMessage;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.setting.SettingModel;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLTaskScheduler;

/**
 * Holds one process-wide MsgManager in a static field, built once the linkd connection reaches
 * state 2 or MSG_LOGIN_ST_ONLINED arrives; every static entry point below does nothing, or
 * returns null or -1, until then.
 */
public class ImModel extends YYAlbumBaseModel implements LinkdManager.LinkdConnStatListener {

    private static MsgManager mMsgManager = null;
    private static SettingModel mSettingModel;

    @Override
    protected void onCreate() {
        // Clears the static so a new model instance never reuses a manager from an earlier
        // instance.
        mMsgManager = null;
    }

    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
        registerMessageIds(YYAlbumConstants.MSG_LOGIN_ST_ONLINED, YYAlbumConstants.MSG_LOGIN_ST_OFFLINED, YYAlbumConstants.MSG_LOGIN_ST_LGOUTED);
        mNetModel = YYAlbumApplication.instance().getModel(NetModel.class);
        mSettingModel = YYAlbumApplication.instance().getModel(SettingModel.class);
        // Registers only after mNetModel is assigned, because onLinkdConnStat calls init, which
        // needs it.
        mNetModel.linkd().addConnStatListener(this);
    }

    private NetModel mNetModel;
    @Override
    public void onLinkdConnStat(int state) {
        if(2 == state){
            init();
        }
    }

    /**
     * Builds the manager at most once; later calls are no-ops. The warning is also logged when the
     * manager already exists, not only when mNetModel is null.
     */
    private void init() {
        if (mNetModel != null && mMsgManager == null) {
            SDKUserData userData = mNetModel.sdkUserData();
            mMsgManager = new MsgManager(app(), mNetModel.linkd(), userData);
        }else{
            VLDebug.logW("NetModel is null");
        }
    }

    @Override
    public void onMessage(int message, Object object) {
        super.onMessage(message, object);
        switch (message) {
        // Logout clears state in the sender, the readers and the official-message manager but
        // keeps the MsgManager instance.
        case YYAlbumConstants.MSG_LOGIN_ST_LGOUTED:
            if (mMsgManager != null) {
                mMsgManager.reset();
            }
            break;
        case YYAlbumConstants.MSG_LOGIN_ST_ONLINED:
            // Runs init and the official user fetch as a scheduled task rather than inline in
            // onMessage; init may also run from the connection callback, and the null check keeps
            // it to one manager.
            VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {

                @Override
                protected void process(boolean canceled) {
                    init();
                    fetchOfficialUserList();
                }
            });

            break;
        default:
            break;
        }
    }

    public static void fetchOfficialUserList() {
        if (mMsgManager != null) {
            mMsgManager.startFetchOfficialUserList();
        }
    }

    public static void enterChat(long chatId) {
        if (mMsgManager == null) {
            VLDebug.logE("enter chat failed,chatId=" + chatId);
            return;
        }
        mMsgManager.enterChat(chatId);
        sugguestEnableAutobackupMsg(chatId);
    }

    public static void leaveChat(long chatId) {
        if (mMsgManager != null) {
            mMsgManager.leaveChat(chatId);
        }
    }

    /**
     * Returns -1 when there is no manager or sending throws.
     */
    public static long sendWithSeq(YYMessage msg) {
        if (mMsgManager == null) {
            VLDebug.logD("mMsgManager is null");
        } else {
            try {
                return mMsgManager.sendWithSeq(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public static void resend(YYMessage msg) {
        if (mMsgManager != null) {
            try {
                mMsgManager.resend(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void syncOfficialMsgAfterRegist(int[] officialUids) {
        if (mMsgManager != null) {
            try {
                mMsgManager.syncOfficialMsg(officialUids, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static ContactInfoStruct getOfficialContact() {
        return mMsgManager == null ? null : mMsgManager.getOfficialContact();
    }

    public static void sugguestFeedbackMsg(int uid) {
        if (mMsgManager != null) {
            try {
                mMsgManager.sugguestFeedbackMsg(uid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a one-per-day notice asking the user to turn on auto backup, only while it is off.
     * mMsgManager is not null-checked, so without a manager the call throws and is caught below.
     */
    public static void sugguestEnableAutobackupMsg(long chatId) {
        if (mSettingModel == null) {
            return;
        }
        boolean isEnableAutoBackup = mSettingModel.isEnableAutoBackup();
        if (true == isEnableAutoBackup) {
            return;
        }

        // notify at most once a day per chat
        long lastestNotyTime = getLastestNotyTimeOfUid(chatId);
        long now = System.currentTimeMillis();
        // 86400000 ms = 24 h; the stored time defaults to 0, so the first notice for a chat is
        // always sent. The time is saved before sending, so a failed send still waits a day.
        if (now - lastestNotyTime > 86400000L) {
            setLastestNotyTimeOfUid(chatId, now);
            try {
                String allText = YYAlbumApplication.instance().getString(R.string.im_notify_enable_autobackup,
                        mSettingModel.getEnableAutoBackupRate());
                String clickableText = "我也要加入";
                mMsgManager.sugguestEnableAutobackupNoticeMsg(ChatUtils.getUidFromChatId(chatId), allText, clickableText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keyed by the decimal chat id in "settingPrefs", so these entries share that file with any
     * other key stored there.
     */
    private static long getLastestNotyTimeOfUid(long uid) {
        SharedPreferences prefs = YYAlbumApplication.instance().getSharedPreferences("settingPrefs", Context.MODE_PRIVATE);
        return prefs.getLong(String.valueOf(uid), 0);
    }

    private static void setLastestNotyTimeOfUid(long uid, long time) {
        SharedPreferences prefs = YYAlbumApplication.instance().getSharedPreferences("settingPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(String.valueOf(uid), time);
        edit.commit();
    }
}
