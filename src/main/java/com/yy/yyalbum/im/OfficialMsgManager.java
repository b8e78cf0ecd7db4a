/*
 * Keeps local chat copies of official-account messages in step with the server and adds local
 * welcome, feedback and notice messages. fetchOfficialUserList sends a request, and onData decodes
 * the user-info reply, official-message pushes and sync replies. handleGetUserInfoRes builds the
 * official contact and, at most about once an hour, calls syncOfficialMsg with the returned uids.
 * The last message id seen for each official uid is stored in SharedPreferences so that only newer
 * ids are parsed and saved. The fields mNeedSuggestWelcomeMsg, mFirstRegist and mOfficialUids are
 * shared by the sync reply, the push handler and the delayed runnable, and whichever of them runs
 * first sends the welcome.
 */
package com.yy.yyalbum.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import com.yy.sdk.linkd.LinkdManager;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.req.ReqThread;
import com.yy.sdk.udata.SDKUserData;
import com.yy.yyalbum.im.chat.lib.ChatUtils;
import com.yy.yyalbum.im.chat.lib.ContactInfoUtils;
import com.yy.yyalbum.im.contact.lib.ContactInfoStruct;
import com.yy.yyalbum.im.datatypes.YYMessage;
import com.yy.yyalbum.im.datatypes.YYNoticeMessage;
import com.yy.yyalbum.im.protocol.imchat.ImTextChatX;
import com.yy.yyalbum.im.protocol.official.AppUserInfoMap;
import com.yy.yyalbum.im.protocol.official.PCS_AppGetUserInfoRes;
import com.yy.yyalbum.im.protocol.official.PCS_GetAppOfficialInfo;
import com.yy.yyalbum.im.protocol.official.PCS_OfficalMsg;
import com.yy.yyalbum.im.protocol.official.PCS_SyncOfficialMsg;
import com.yy.yyalbum.im.protocol.official.PCS_SyncOfficialMsgRes;
import com.yy.yyalbum.im.util.ImUtil;
import com.yy.yyalbum.vl.VLDebug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Inherits from MsgReader the mContext and mMsgManager fields set in the constructor and the
 * saveMessage call used to store every generated or received message.
 */
public class OfficialMsgManager extends MsgReader implements UriDataHandler {

    /**
     * Keys of each user's info map in PCS_AppGetUserInfoRes; handleGetUserInfoRes reads several of
     * them into the official contact.
     */
    public static final String COL_ACCOUNT_EMAIL = "account_mail";
    public static final String COL_BIND_STATUS = "bind_status";
    public static final String COL_CURRENT_PHONE = "current_phone";
    private static final String COL_DATA1 = "data1";
    private static final String COL_DATA2 = "data2";
    public static final String COL_NICKNAME = "nick_name";
    public static final String COL_PASSWORD = "user_password";
    public static final String COL_REMARK = "remark";
    public static final String COL_TELEPHONE = "telphone";
    public static final String COL_UINFO_VERSION = "version";
    public static final String COL_USERNAME = "user_name";

    /**
     * 获取官方用户信息时请求的列
     */
    public static final ArrayList<String> BASIC_USER_INFO_COLS = new ArrayList<String>();
    static{
        // fetchOfficialUserList assigns this same static list object as the requested columns in
        // every request.
        BASIC_USER_INFO_COLS.add(COL_USERNAME);
        BASIC_USER_INFO_COLS.add(COL_TELEPHONE);
        BASIC_USER_INFO_COLS.add(COL_NICKNAME);
        BASIC_USER_INFO_COLS.add(COL_BIND_STATUS);
        BASIC_USER_INFO_COLS.add(COL_DATA1);
        BASIC_USER_INFO_COLS.add(COL_DATA2);
    }

    /**
     * Name of the SharedPreferences file. Each key is an official uid written as a decimal string,
     * and each value is the last message id stored for that uid.
     */
    private static final String OFFICIAL_MSG_INFO="official_msg_info";

    /**
     * Language code sent in both the sync request and the official-info request.
     */
    private static final short LANGUAGE_ZH_CN = 1;

    /**
     * Sequence ids for fetchOfficialUserList start at 0 and go up by one per call; syncOfficialMsg
     * uses elapsedRealtime instead.
     */
    private AtomicInteger mSeqIdCounter=new AtomicInteger(0);

    /**
     * 12000 ms, so the welcome runnable fires 12 seconds after setNeedSugguestWelcomeMsg.
     */
    private static final int WAIT_SUGGEST_MSG_INTERVAL = 12000;

    private LinkdManager mLinkd;

    private Handler mHandler;

    /**
     * An elapsedRealtime value; 0 means no sync reply since construction or reset, which makes
     * needSyncOfficialMsg return true.
     */
    private long mLastSyncOfficialMsgTs = 0L;		// 记录上次收到同步官方消息回应的时间

    /**
     * 3600000 ms, one hour between automatic syncs.
     */
    private static final int SYNC_OFFICIAL_MSG_INTERVAL = 3600000;

    /**
     * Uids passed to the last syncOfficialMsg call; both welcome loops send to each of these.
     */
    private List<Integer> mOfficialUids = null;
    private boolean mFirstRegist = false;
    private boolean mNeedSuggestWelcomeMsg = false;

    /*
     * 注册成功时，同步官方消息超过12秒，强制发送欢迎消息
     */
    private Runnable mWelcomeRunnable = new Runnable() {

        @Override
        public void run() {
            // Acts only while the flag is still set; the sync reply and handleOfficalMsg clear it,
            // so a late run does nothing.
            if(mNeedSuggestWelcomeMsg) {
                VLDebug.logI("run mWelcomeRunnable.");
                if(mOfficialUids != null) {
                    for(int i=0; i<mOfficialUids.size(); ++i) {
                        int uid = mOfficialUids.get(i);
                        // A first registration gets the welcome text; any other login gets the
                        // welcome-back text.
                        if (mFirstRegist) {
                            sugguestWelcomeMsg(uid);
                        } else {
                            suggestWelcomeBackMsg(uid);
                        }
                    }
                }

                // Clearing both flags stops a later sync reply or push from sending the welcome a
                // second time.
                mNeedSuggestWelcomeMsg = false;
                mFirstRegist = false;
            }
        }
    };

    private ContactInfoStruct mOfficialContact;
    private SDKUserData mUserData;

    public OfficialMsgManager(Context context, LinkdManager mgr, SDKUserData userData, MsgManager msgMgr){
        this.mContext=context;
        this.mLinkd=mgr;
        this.mMsgManager=msgMgr;
        this.mUserData= userData;

        // mWelcomeRunnable is posted to and removed from this handler.
        mHandler = ReqThread.handler();

        // Registers for the three URIs that onData dispatches on.
        mLinkd.regUriHandler(IProtoHelper.PCS_OfficialMsgURI, this);
        mLinkd.regUriHandler(IProtoHelper.PCS_SyncOfficialMsgResURI, this);
        mLinkd.regUriHandler(IProtoHelper.PCS_AppGetUserInfoResURI, this);
    }

    public void reset(){
        // Clearing the whole file makes getLastOfficialMsgId return 0 for every uid, so the next
        // sync asks for all messages. The zeroed timestamp makes needSyncOfficialMsg true again.
        SharedPreferences.Editor editor=mContext.getSharedPreferences(OFFICIAL_MSG_INFO,Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
        mLastSyncOfficialMsgTs = 0l;
        mOfficialUids = null;
        mFirstRegist = false;
        mNeedSuggestWelcomeMsg = false;
    }

    /**
     * 获取 最近一条官方消息的 ID
     */
    public int getLastOfficialMsgId(int officialUid){
        SharedPreferences sharedata=mContext.getSharedPreferences(OFFICIAL_MSG_INFO,Context.MODE_PRIVATE);
        // Returns 0 when nothing is stored, so any server id above 0 counts as new.
        return sharedata.getInt(String.valueOf(officialUid),0);
    }

    public void saveLastOfficialMsgId(int officialUid,int msgId){
        SharedPreferences.Editor editor=mContext.getSharedPreferences(OFFICIAL_MSG_INFO,Context.MODE_PRIVATE).edit();
        // commit writes synchronously before returning.
        editor.putInt(String.valueOf(officialUid),msgId);
        editor.commit();
    }

    public void setIsFirstRegist(boolean firstRegist){
        VLDebug.logI("setIsFirstRegist firstRegist(" + firstRegist + ")");
        mFirstRegist = firstRegist;
    }

    public boolean isFirstRegist(){
        return mFirstRegist;
    }

    public ContactInfoStruct getOfficialContact() {
        return mOfficialContact;
    }

    public void updateLanguageType(){
    }

    /**
     * 标记需要发送欢迎消息，超时后强制发送
     */
    public void setNeedSugguestWelcomeMsg(){
        mNeedSuggestWelcomeMsg = true;
        // If the sync reply arrives within 12 seconds, handleSyncOfficialMsgRes removes this
        // pending post and sends the welcome itself.
        mHandler.postDelayed(mWelcomeRunnable, WAIT_SUGGEST_MSG_INTERVAL);
    }

    /**
     * 发送可点击跳转的通知信息。
     */
    public void sugguestEnableAutobackupNoticeMsg(int uid, String allText, String clickableText){
        // A uid of 0 adds nothing. The same guard is used in each of the local message builders
        // below.
        if(uid == 0){
            return;
        }
        long chatId=ChatUtils.genChatIdByUid(uid);
        YYMessage yyMsg = YYNoticeMessage.genClickableNotice(allText, clickableText);
        yyMsg.uid=uid;
        yyMsg.chatId= chatId;
        // Local messages take their seq from the current millis cast to int. They use the same
        // direction 1 and status 8 as messages parsed from the server.
        yyMsg.seq=(int)System.currentTimeMillis();
        yyMsg.direction= 1;
        yyMsg.status=8;
        yyMsg.time=System.currentTimeMillis();

        saveMessage(yyMsg, chatId);
    }

    /**
     * Builds the welcome text locally and stores it in the chat derived from the uid; nothing is
     * sent to the server.
     */
    private void sugguestWelcomeMsg(int uid){
        if(uid == 0){
            return;
        }
        long chatId=ChatUtils.genChatIdByUid(uid);
        String str = "欢迎使用 YY 相册";
        YYMessage yyMsg = YYMessage.getInstanceAndValidate(str);
        yyMsg.uid=uid;
        yyMsg.chatId= chatId;
        yyMsg.seq=(int)System.currentTimeMillis();
        yyMsg.direction= 1;
        yyMsg.status=8;
        yyMsg.content = str;
        yyMsg.time=System.currentTimeMillis();

        saveMessage(yyMsg, chatId);
    }

    private void suggestWelcomeBackMsg(int uid){
        if(uid == 0){
            return;
        }
        long chatId=ChatUtils.genChatIdByUid(uid);
        String str = "欢迎再次回到 YY 相册";
        YYMessage yyMsg = YYMessage.getInstanceAndValidate(str);
        yyMsg.uid=uid;
        yyMsg.chatId= chatId;
        yyMsg.seq=(int)System.currentTimeMillis();
        yyMsg.direction=1;
        yyMsg.status=8;
        yyMsg.content = str;
        yyMsg.time=System.currentTimeMillis();

        saveMessage(yyMsg, chatId);
    }

    public void sugguestFeedbackMsg(int uid){
        if(uid == 0){
            return;
        }
        long chatId=ChatUtils.genChatIdByUid(uid);
        String str = "您好，欢迎反馈使用中遇到的问题";
        YYMessage yyMsg = YYMessage.getInstanceAndValidate(str);
        yyMsg.uid=uid;
        yyMsg.chatId= chatId;
        yyMsg.seq=(int)System.currentTimeMillis();
        yyMsg.direction= 1;
        yyMsg.status=8;
        yyMsg.content = str;
        yyMsg.time=System.currentTimeMillis();

        saveMessage(yyMsg, chatId);
    }

    /**
     * 将APP上所有的官方消息 同步 回来。
     * @param uids  官方用户的uid集合
     */
    public void syncOfficialMsg(List<Integer> uids){
        // A null or empty list sends nothing and leaves mOfficialUids as it was.
        if(uids == null || uids.size() == 0){
            VLDebug.logE("syncOfficialMsg return for uids null.");
            return;
        }
        PCS_SyncOfficialMsg msg=new PCS_SyncOfficialMsg();
        msg.appId=mUserData.appId;
        msg.myUid=mUserData.uid;
        // elapsedRealtime is cast to int to give the request's seqId.
        msg.seqId=(int)SystemClock.elapsedRealtime();
        for(int i=0; i<uids.size(); ++i){
            int uid = uids.get(i);
            // Tells the server the last id held for each uid; an unknown uid reports 0.
            msg.myMsgInfo.put(uid, getLastOfficialMsgId(uid));
        }
        msg.lang=LANGUAGE_ZH_CN;
        VLDebug.logV("syncOfficialMsg " + msg.toString());

        // Remembered so the welcome loops know which official accounts to greet.
        mOfficialUids = uids;
        // ensureSend is given the response URI that onData routes to handleSyncOfficialMsgRes.
        mLinkd.ensureSend(IProtoHelper.protoToByteBuffer(IProtoHelper.PCS_SyncOfficialMsgURI,msg),IProtoHelper.PCS_SyncOfficialMsgResURI);
    }

    private void handleSyncOfficialMsgRes(PCS_SyncOfficialMsgRes msg){
        // Set even for an empty or null reply, so an empty answer still postpones the next sync
        // for an hour.
        mLastSyncOfficialMsgTs = SystemClock.elapsedRealtime();
        if(msg == null || msg.msgDataMap == null || msg.msgDataMap.size() == 0){
            VLDebug.logV("handleSyncOfficialMsgRes msg == null || msg.msgDataMap == null || msg.msgDataMap.size() == 0");
        }else{
            VLDebug.logV("handleSyncOfficialMsgRes " + msg.toString());
            // Fallback timestamp, cast to int, used when the reply has no timestamp for an entry.
            int curTs = (int)System.currentTimeMillis();
            // Holds the highest id applied per uid in this reply and is checked before the stored
            // value. Example: stored 5, entries for one uid with ids 6, 8, 7. Id 6 is parsed (map
            // 6), id 8 is parsed (map 8), and id 7 is skipped because 7 < 8. The saved id is 8.
            Map<Integer, Integer> curMaxMsgIds = new HashMap<Integer, Integer>();
            // Uids found in this response. The welcome loop below walks the field mOfficialUids,
            // the uids passed to syncOfficialMsg, not this list.
            List<Integer> officialUids = new ArrayList<Integer>();
            for(int i=0; i<msg.msgDataMap.size(); ++i){
                int officialMsgId = msg.msgDataMap.get(i).msgId;
                int officialUid = msg.msgDataMap.get(i).officialUid;
                if(!officialUids.contains(officialUid)){
                    officialUids.add(officialUid);
                }
                int localMaxId = 0;
                if(curMaxMsgIds.containsKey(officialUid)){
                    localMaxId = curMaxMsgIds.get(officialUid);
                }else{
                    localMaxId = getLastOfficialMsgId(officialUid);
                }
                if(localMaxId < msg.msgDataMap.get(i).msgId){
                    int msgTs = curTs;
                    // Timestamps are matched to entries by index; if the list is shorter, curTs is
                    // used.
                    if(msg.msgTsRemarks!=null && msg.msgTsRemarks.size()>i){
                        msgTs = msg.msgTsRemarks.get(i);
                    }
                    VLDebug.logV("handleSyncOfficialMsgRes msgId(" + officialMsgId + ") msgTs(" + msgTs + ")");
                    // The parse result is ignored, so the max id advances even when an entry fails
                    // to decode.
                    parseMsgData(officialUid, officialMsgId, msg.msgDataMap.get(i).text, msgTs);
                    curMaxMsgIds.put(officialUid, officialMsgId);
                }
            }

            // Ids are written only after the whole reply is processed, with one commit per uid.
            Set<Integer> keyset = curMaxMsgIds.keySet();
            Iterator<Integer> it =keyset.iterator();
            while(it.hasNext()){
                Integer key = it.next();
                saveLastOfficialMsgId(key, curMaxMsgIds.get(key));
            }
        }

        // 收到官方消息回应之后，需要检查是否需要发送欢迎消息
        if(mNeedSuggestWelcomeMsg){
            // Cancels the pending 12-second runnable, then greets every uid from the last sync
            // request rather than those found in this reply.
            mHandler.removeCallbacks(mWelcomeRunnable);
            for(int i=0; mOfficialUids != null && i<mOfficialUids.size(); ++i) {
                if (mFirstRegist) {
                    sugguestWelcomeMsg(mOfficialUids.get(i));
                } else {
                    suggestWelcomeBackMsg(mOfficialUids.get(i));
                }
            }

            mNeedSuggestWelcomeMsg = false;
            mFirstRegist = false;
        }
    }

    /**
     * 数据通道回调
     */
    @Override
    public void onData(int uri, ByteBuffer data, boolean hasHead) {
        // Byte order must be set before the header is skipped or any field is read.
        data.order(ByteOrder.LITTLE_ENDIAN);
        if(hasHead){
            IProtoHelper.skipHeader(data);
        }
        if(uri==IProtoHelper.PCS_AppGetUserInfoResURI){
            PCS_AppGetUserInfoRes res = new PCS_AppGetUserInfoRes();
            try {
                // A decode failure logs an error and returns without updating the contact or
                // triggering a sync.
                res.unmarshall(data);
            } catch (InvalidProtocolData e) {
                VLDebug.logE("AppUserInfoMgr unmarshall PCS_AppGetUserInfoRes fail" + e.getMessage());
                return;
            }
            handleGetUserInfoRes(res);
        }else if (uri == IProtoHelper.PCS_OfficialMsgURI) {
            PCS_OfficalMsg msg = new PCS_OfficalMsg();
            try {
                // For the other two URIs, a decode failure prints the stack trace and the handler
                // is not called.
                msg.unmarshall(data);
                handleOfficalMsg(msg);
            } catch (InvalidProtocolData e1) {
                e1.printStackTrace();
            }
        }else if (uri == IProtoHelper.PCS_SyncOfficialMsgResURI) {
            PCS_SyncOfficialMsgRes msg = new PCS_SyncOfficialMsgRes();
            try {
                msg.unmarshall(data);
                handleSyncOfficialMsgRes(msg);
            } catch (InvalidProtocolData e1) {
                e1.printStackTrace();
            }
        }
    }

    private void handleGetUserInfoRes(PCS_AppGetUserInfoRes response){
        HashMap<Integer, AppUserInfoMap> userInfos = response.userInfos;
        // An empty reply returns before the contact is rebuilt, so mOfficialContact keeps its
        // previous value.
        if(userInfos.size() == 0){
            return;
        }else{
            if(mFirstRegist){
            }
            // Syncs every uid in the reply, but only when needSyncOfficialMsg allows it.
            if(needSyncOfficialMsg()){
                List<Integer> uids = new ArrayList<Integer>(userInfos.keySet().size());
                for(Integer officialUid : userInfos.keySet()){
                    uids.add(officialUid);
                }
                syncOfficialMsg(uids);
            }
        }
        // The contact is filled from the first entry that the HashMap iterator returns. With
        // several official users, which one is chosen depends on the map's iteration order.
        mOfficialContact = new ContactInfoStruct();
        Iterator<Map.Entry<Integer, AppUserInfoMap>> iterator = userInfos.entrySet().iterator();
        if(iterator.hasNext()){
            Map.Entry<Integer, AppUserInfoMap> entry = iterator.next();
            mOfficialContact.uid = entry.getKey();
            HashMap<String, String> uinfo = entry.getValue().infos;
            // The data1 column supplies the head icon URL.
            mOfficialContact.headIconUrl=uinfo.get(OfficialMsgManager.COL_DATA1);
            mOfficialContact.othername=uinfo.get(OfficialMsgManager.COL_USERNAME);
            mOfficialContact.name = uinfo.get(OfficialMsgManager.COL_NICKNAME);
            mOfficialContact.phone = uinfo.get(OfficialMsgManager.COL_TELEPHONE);
            mOfficialContact.remark = uinfo.get(OfficialMsgManager.COL_REMARK);
            mOfficialContact.email = uinfo.get(OfficialMsgManager.COL_ACCOUNT_EMAIL);
        }
        // The contact is written through ContactInfoUtils even if the map entry lacks some
        // columns; those fields stay null.
        ContactInfoUtils.addOrUpdateUserInfos(mContext, new ContactInfoStruct[]{mOfficialContact});
    }

    private boolean parseMsgData(int officialUid, int msgId, byte[] data, int msgTs){
        if(data == null){
            VLDebug.logE("parseMsgData fail for data == null.");
            return false;
        }
        // The payload is a serialized ImTextChatX, decoded little-endian like the outer packet.
        ImTextChatX x = new ImTextChatX();
        ByteBuffer xbuf = ByteBuffer.wrap(data);
        xbuf.order(ByteOrder.LITTLE_ENDIAN);
        try {
            x.unmarshall(xbuf);
        } catch (InvalidProtocolData e) {
            e.printStackTrace();
            return false;
        }
        try{
            long chatId = ChatUtils.genChatIdByUid(officialUid);
            // A null result means the text could not be turned into a message, and the method
            // returns false.
            YYMessage yyMsg = YYMessage.getInstanceAndValidate(x.m_strMsg);
            if(yyMsg == null){
                VLDebug.logE("handleOfficalMsg parse failed:" + x.m_strMsg);
                return false;
            }
            yyMsg.uid=officialUid;
            yyMsg.chatId= chatId;
            // Unlike local messages, seq is the server message id.
            yyMsg.seq=msgId;
            yyMsg.direction=1;
            yyMsg.status=8;
            yyMsg.content=x.m_strMsg;
            // The server timestamp is converted to local time before saving.
            yyMsg.time = ImUtil.severTs2LocalTs(msgTs);
            saveMessage(yyMsg, chatId);
        }catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 处理接收到的官方消息，并储存内容
     */
    private void handleOfficalMsg(PCS_OfficalMsg msg){
        if(msg == null || msg.msgData == null || msg.msgData.length == 0){
            VLDebug.logE("handleOfficalMsg return for msg == null || msg.msgData == null || msg.msgData.length == 0");
            return;
        }
        VLDebug.logV("handleOfficalMsg " + msg.toString());

        // 本地记录的最大消息ID已大于该消息ID时忽略
        if(getLastOfficialMsgId(msg.officialUid) > msg.msgId){
            VLDebug.logE("handleOfficalMsg return curLastOfficialId(" + getLastOfficialMsgId(msg.officialUid) + ") in msgId(" + msg.msgId + ")");
            return;
        }

        // Parse A msg pushed.
        parseMsgData(msg.officialUid, msg.msgId, msg.msgData, msg.msgTs);

        // Stored even when parseMsgData fails, so a later sync will not fetch this id again.
        saveLastOfficialMsgId(msg.officialUid, msg.msgId);

        // Greets only the pushing uid, always with the first-registration text. It leaves
        // mFirstRegist and the posted runnable alone, and the runnable then finds the flag cleared
        // and does nothing.
        if(mNeedSuggestWelcomeMsg){
            sugguestWelcomeMsg(msg.officialUid);
            mNeedSuggestWelcomeMsg = false;
        }
    }

    public boolean needSyncOfficialMsg(){
        long curTs = SystemClock.elapsedRealtime();
        // True when no sync reply has been seen yet or more than an hour has passed since the last
        // one.
        return mLastSyncOfficialMsgTs == 0 || Math.abs(curTs - mLastSyncOfficialMsgTs) > SYNC_OFFICIAL_MSG_INTERVAL;
    }

    public void fetchOfficialUserList() {
        {
            final PCS_GetAppOfficialInfo msg = new PCS_GetAppOfficialInfo();
            msg.appId = mUserData.appId;
            msg.myUid = mUserData.uid;
            // getAndIncrement gives each request its own seqId, starting at 0.
            msg.seqId = mSeqIdCounter.getAndIncrement();
            msg.userInfoColumns = OfficialMsgManager.BASIC_USER_INFO_COLS;
            msg.lang = OfficialMsgManager.LANGUAGE_ZH_CN;
            final ByteBuffer rawData = IProtoHelper.protoToByteBuffer(IProtoHelper.PCS_GetAppOfficialInfoURI,msg);
            // Sent with send, whereas syncOfficialMsg uses ensureSend with an expected response
            // URI.
            mLinkd.send(rawData);
        }
    }
}
