/*
 * Front end for the current user's account and social data. It builds request objects, sends them
 * through NetModel.reqlinkd and returns that call's boolean, with results delivered to the
 * caller's listener. Some results are also kept locally: profile fields in AppUserData, a new-fans
 * count and guide flags in SharedPreferences named per uid, and official uids in a shared prefs
 * file refreshed at most hourly. Local changes are broadcast as messages. onCreate must run first,
 * because almost every method reads the session uid through mNetModel. Follow notifications are
 * only handled after the login-online message arrives.
 */
package com.yy.yyalbum.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.yy.sdk.req.GlobalSeq;
import com.yy.sdk.req.ResResultListener;
import com.yy.sdk.req.ResultListener;
import com.yy.sdk.udata.AppUserData;
import com.yy.sdk.udata.YYError;
import com.yy.sdk.user.proto.PUpdatePassword;
import com.yy.sdk.user.proto.PUpdatePasswordRes;
import com.yy.yyalbum.YYAlbumBaseModel;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.netreq.NetNotifyListener;
import com.yy.yyalbum.proto.ProtoUris;
import com.yy.yyalbum.proto.cmn.PUserInfo;
import com.yy.yyalbum.square.SquareUtils;
import com.yy.yyalbum.user.proto.PBatchGetMiniUserInfoReq;
import com.yy.yyalbum.user.proto.PBatchGetMiniUserInfoResp;
import com.yy.yyalbum.user.proto.PFollowUserNotify;
import com.yy.yyalbum.user.proto.PFollowUserReq;
import com.yy.yyalbum.user.proto.PFollowUserResp;
import com.yy.yyalbum.user.proto.PGetFansReq;
import com.yy.yyalbum.user.proto.PGetFansResp;
import com.yy.yyalbum.user.proto.PGetFollowersReq;
import com.yy.yyalbum.user.proto.PGetFollowersResp;
import com.yy.yyalbum.user.proto.PGetNewFansCountReq;
import com.yy.yyalbum.user.proto.PGetNewFansCountResp;
import com.yy.yyalbum.user.proto.PGetOfficialReq;
import com.yy.yyalbum.user.proto.PGetOfficialResp;
import com.yy.yyalbum.user.proto.PGetPostsByUserReq;
import com.yy.yyalbum.user.proto.PGetPostsByUserResp;
import com.yy.yyalbum.user.proto.PGetRecommendedUserReq;
import com.yy.yyalbum.user.proto.PGetRecommendedUserResp;
import com.yy.yyalbum.user.proto.PGetRelationReq;
import com.yy.yyalbum.user.proto.PGetRelationResp;
import com.yy.yyalbum.user.proto.PGetUserDataReq;
import com.yy.yyalbum.user.proto.PGetUserDataResp;
import com.yy.yyalbum.user.proto.PGetUserInfoReq;
import com.yy.yyalbum.user.proto.PGetUserInfoResp;
import com.yy.yyalbum.user.proto.PGetUserProfileReq;
import com.yy.yyalbum.user.proto.PGetUserProfileResp;
import com.yy.yyalbum.user.proto.PSearchFriendReq;
import com.yy.yyalbum.user.proto.PSearchFriendResp;
import com.yy.yyalbum.user.proto.PSearchUserReq;
import com.yy.yyalbum.user.proto.PSearchUserResp;
import com.yy.yyalbum.user.proto.PSetUserDataReq;
import com.yy.yyalbum.user.proto.PSetUserDataResp;
import com.yy.yyalbum.user.proto.PUndoFollowUserReq;
import com.yy.yyalbum.user.proto.PUndoFollowUserResp;
import com.yy.yyalbum.user.proto.PUpdateFansLastFetchTimeReq;
import com.yy.yyalbum.user.proto.PUpdateFansLastFetchTimeResp;
import com.yy.yyalbum.user.proto.PUpdateUserInfoReq;
import com.yy.yyalbum.user.proto.PUpdateUserInfoResp;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;

import java.util.ArrayList;
import java.util.List;

public class UserInfoModel extends YYAlbumBaseModel {
    public static final String USER_INFO_PREFS_NAME = "user_info_prefs";
    /**
     * Key for the unread new-fans counter, stored in the per-uid prefs file from
     * getUserInfoPrefsName.
     */
    private static final String NEW_FANS_COUNT_PREFS_KEY = "new_fans_count";

    private static final String FINISHED_GUIDE_PREFS_KEY = "finished_guide";
    /**
     * Bitmask of completed guides, mirrored to the per-uid prefs. Flags combine, so finishing the
     * location and baby guides gives 0x01 | 0x04 = 0x05.
     */
    private int mFinishedGuideFlags;
    public static final int GuideFlagEditLocation = 0x01;
    public static final int GuideFlagEditFace = 0x02;
    public static final int GuideFlagEditBaby = 0x04;

    /**
     * Used both as the prefs file name and as the key inside it. That file has no uid in its name,
     * so all accounts on the device share the official list.
     */
    private static final String OFFICIAL_UIDS_KEY = "official_uids";
    private static final String OFFICIAL_UIDS_UPDATED_AT_KEY = "official_uids_updated_at";
    /**
     * 1 * 60 * 60 * 1000 = 3,600,000 ms, one hour. A stored list older than this makes
     * getOfficialUsers ask the server again.
     */
    private static final long MAX_OFFICIAL_UIDS_REFRESH_INTERVAL = 1 * 60 * 60 * 1000;

    private NetModel mNetModel;
    private AppUserData mAppUserData;
    /**
     * Starts empty, so the first getOfficialUsers call loads from prefs. It is later replaced as a
     * whole, never edited in place.
     */
    private List<Integer> mOfficialUsers = new ArrayList<Integer>();

    @Override
    protected void onCreate() {
        super.onCreate();

        // Must be assigned before anything else here runs, since getUserInfoPrefsName and the
        // request builders all read the session uid from it.
        mNetModel = getModel(NetModel.class);

        // Subscribes to the login-online message, so onMessage can register the follow notifier
        // once a connection exists.
        registerMessageIds(YYAlbumConstants.MSG_LOGIN_ST_ONLINED);

        Context ctx = VLApplication.instance();
        SharedPreferences sharedPrefTotal = ctx.getSharedPreferences(
                getUserInfoPrefsName(), Context.MODE_PRIVATE);
        // Reads the flags from the prefs file named for the uid known at creation time.
        // finishThisGuide later writes to the file for the uid current at that call.
        mFinishedGuideFlags = sharedPrefTotal.getInt(FINISHED_GUIDE_PREFS_KEY, 0);
    }

    @Override
    public void onMessage(int msgId, Object msgParam) {
        super.onMessage(msgId, msgParam);

        if (msgId == YYAlbumConstants.MSG_LOGIN_ST_ONLINED) {
            // Registration happens each time the online message arrives, not in onCreate.
            mNetModel.regNetNotifyListener(ProtoUris.kFollowUserNotify,
                    PFollowUserNotify.class, mFollowedListener);
        }
    }

    //////////////////////
    /// net notifier ////
    /////////////////////
    private NetNotifyListener mFollowedListener = new NetNotifyListener() {
        @Override
        public void onRecvNetNotify(Object data) {
            PFollowUserNotify notify =  (PFollowUserNotify) data;
            // A notification whose sender is the current user is ignored, so the user's own follow
            // actions never raise the fans counter.
            if (notify.f0uid_from != getModel(NetModel.class).sdkUserData().uid) {
                // This call already broadcasts MSG_NEW_FANS_COUNT_CHANGE with a null parameter.
                // The broadcast below sends it again carrying the notify, so listeners get two
                // messages for each follow.
                addNewFansCountLocal(VLApplication.instance());
                SquareUtils.showNewFansNotification(app(), notify);
                broadcastMessage(YYAlbumConstants.MSG_NEW_FANS_COUNT_CHANGE, notify, null);
            }
        }
    };

    ////////////////
    //// user ////
    ////////////////
    public boolean isOfficial(Context ctx, int uid) {
        return getOfficialUsers(ctx).contains(uid);
    }

    /**
     * Returns the in-memory list if it is non-empty. Otherwise it loads the comma-joined string
     * from prefs and may start a background refresh whose result reaches saveOfficialUids, not the
     * caller.
     */
    public List<Integer> getOfficialUsers(final Context ctx) {
        // An empty stored list never fills memory, so every call in that state reads prefs again
        // and repeats the staleness check.
        if (mOfficialUsers == null || mOfficialUsers.size() == 0) {
            SharedPreferences sp = ctx.getSharedPreferences(
                    OFFICIAL_UIDS_KEY, Context.MODE_PRIVATE);
            long updateAt = sp.getLong(OFFICIAL_UIDS_UPDATED_AT_KEY, 0);
            String uids = sp.getString(OFFICIAL_UIDS_KEY, "");

            // because this is only a cache mechanism, so we don't tell the caller
            // what we got. instead, please consume the data when you get
            // notified
            if (System.currentTimeMillis() - updateAt > MAX_OFFICIAL_UIDS_REFRESH_INTERVAL) {
                getOfficial(new ResResultListener<PGetOfficialResp>() {

                    @Override
                    public void onOpSuccess(PGetOfficialResp res) {
                        saveOfficialUids(ctx, res.f1official_uids);
                    }

                    @Override
                    public void onOpFailed(int reqSeq, int reason) {
                        // nothing to do; will retry when the next time
                        // this API was called
                    }

                });
            }

            // The prefs value is returned at once, without waiting for the request. An empty
            // string splits into one empty token that fails to parse, giving an empty list.
            mOfficialUsers = stringToList(uids, ",");
        }

        return mOfficialUsers;
    }

    /**
     * Replaces the memory list with the caller's own list object, persists it joined with commas
     * together with the current time, then tells listeners through MSG_OFFICIAL_USER_CHANGE.
     */
    public void saveOfficialUids(
            final Context ctx, final List<Integer> uids) {
        mOfficialUsers = uids;

        SharedPreferences sp = ctx.getSharedPreferences(
                OFFICIAL_UIDS_KEY, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(OFFICIAL_UIDS_KEY, listToString(uids, ","));
        editor.putLong(OFFICIAL_UIDS_UPDATED_AT_KEY, System.currentTimeMillis());
        // commit writes synchronously, so the prefs are up to date before the broadcast below
        // reaches listeners.
        editor.commit();

        broadcastMessage(YYAlbumConstants.MSG_OFFICIAL_USER_CHANGE, null, null);
    }

    /**
     * Joins the ints with the delimiter: [5, 7] gives "5,7", an empty list gives "", and null
     * gives null.
     */
    private static String listToString(List<Integer> l, String del) {
        if (l == null) {
            return null;
        }

        final StringBuilder result = new StringBuilder();
        // Set after the first item, so separators go only between items and never lead or trail.
        boolean needDelimiter = false;
        for (Integer i : l) {
            if (needDelimiter) {
                result.append(del);
            } else {
                needDelimiter = true;
            }

            result.append(i);
        }

        return result.toString();
    }

    /**
     * Splits on del, which String.split reads as a regular expression. Each token that fails to
     * parse is logged and dropped: "5,x,7" gives [5, 7]. Null gives an empty list.
     */
    private static List<Integer> stringToList(String ls, String del) {
        if (ls == null) {
            return new ArrayList<Integer>();
        }

        List<Integer> l = new ArrayList<Integer>();
        for (String s : ls.split(del)) {
            try {
                l.add(Integer.parseInt(s));
            } catch (Exception e) {
                VLDebug.logD("square string to list, "
                        + "error: " + e.getMessage());
            }
        }

        return l;
    }

    /////////////////////
    //// my userinfo ////
    ////////////////////
    public AppUserData appUserData() {
        // Created lazily on first use and kept for the model's lifetime. Every accessor below goes
        // through this method.
        if (mAppUserData == null) {
            mAppUserData = new AppUserData(app());
        }
        return mAppUserData;
    }

    /**
     * Built fresh on each call. The uid comes from the network session, while the icon and name
     * come from the cached profile.
     */
    public  MiniUserInfo myMiniInfo() {
        MiniUserInfo ret = new  MiniUserInfo();
        ret.uid =  mNetModel.sdkUserData().uid;
        ret.iconUrl = appUserData().headIcon;
        ret.name = appUserData().name;
        return ret;
    }

    /**
     * Copies the cached profile into a new PUserInfo, for example as a base for updateMyInfo.
     * Edits to the returned object do not touch the cache.
     */
    public PUserInfo myUserInfo() {
        PUserInfo ret = new PUserInfo();
        ret.f0uid =  mNetModel.sdkUserData().uid;
        ret.f1head_icon_url = appUserData().headIcon;
        ret.f2name = appUserData().name;
        ret.f4sex = appUserData().sex;
        ret.f5birthdate = appUserData().birthdate;
        ret.f6link = appUserData().link;
        ret.f7mail_addr = appUserData().mailAddr;
        ret.f8phone = appUserData().phone;
        ret.f9brief_intro = appUserData().briefIntro;
        return ret;
    }

    /**
     * Copies the profile fields into the cache and persists them with save(). The uid is taken
     * from the session, not from info.f0uid.
     */
    private void setAppUserData(PUserInfo info){
        appUserData().uid = mNetModel.sdkUserData().uid;
        appUserData().headIcon = info.f1head_icon_url;
        appUserData().name = info.f2name;
        appUserData().sex = info.f4sex;
        appUserData().birthdate = info.f5birthdate;
        appUserData().link = info.f6link;
        appUserData().mailAddr = info.f7mail_addr;
        appUserData().phone = info.f8phone;
        appUserData().briefIntro = info.f9brief_intro;
        appUserData().save();
    }

    /**
     * Fetches the current user's info, stores it through setAppUserData and reports to a plain
     * ResultListener, which may be null. Returns whether reqlinkd accepted the request.
     */
    public boolean fetchMyUserInfo(final ResultListener l){
        return getUserInfo(mNetModel.sdkUserData().uid, new ResResultListener<PGetUserInfoResp>() {
            @Override
            public void onOpSuccess(PGetUserInfoResp res) {
                setAppUserData(res.f1uinfo);
                if(l!=null){
                    l.onOpSuccess();
                }
            }

            @Override
            public void onOpFailed(int reqSeq, int reason) {
                VLDebug.logE("PGetUserInfoResp fail:"+reason);
                if(l!=null){
                    l.onOpFailed(reason);
                }
            }
        });
    }

    /**
     * Writes info into the local cache before sending, so readers see the new values at once. If
     * the request fails, those unconfirmed values stay cached.
     */
    public boolean updateMyInfo(final PUserInfo info, final ResultListener l){
        setAppUserData(info);
        return updateUserInfo(mNetModel.sdkUserData().uid, info,new ResResultListener<PUpdateUserInfoResp>() {
            @Override
            public void onOpSuccess(PUpdateUserInfoResp res) {
                // On success, the server's copy in the response overwrites the values written
                // locally before the send.
                setAppUserData(res.f1uinfo);
                if(l!=null){
                    l.onOpSuccess();
                }
            }

            @Override
            public void onOpFailed(int reqSeq, int reason) {
                VLDebug.logE("PUpdateUserInfoResp fail:"+reason);
                if(l!=null){
                    l.onOpFailed(reason);
                }
            }
        });
    }

    /**
     * When oldPasswdMd5 is null, the network layer's cached old password is tried instead. If that
     * is also null, the request goes out with a null old value.
     */
    public boolean changePwd(byte[] oldPasswdMd5, byte[] newPasswdMd5, final ResultListener l){
        if(oldPasswdMd5==null){
            String cachedPasswd = mNetModel.lbs().getCachedOldPasswd();
            if(cachedPasswd!=null){
                // String.getBytes uses the platform default charset.
                oldPasswdMd5 = cachedPasswd.getBytes();
            }
        }

        PUpdatePassword msg = new PUpdatePassword();
        msg.appId = mNetModel.sdkUserData().appId;
        msg.seqId = GlobalSeq.nextSeq();
        msg.oldPasswdMd5 = oldPasswdMd5;
        msg.passwdMd5 = newPasswdMd5;
        return mNetModel.reqlinkd(
                PUpdatePassword.URI,
                msg,
                PUpdatePasswordRes.URI,
                PUpdatePasswordRes.class,
                new ResResultListener<PUpdatePasswordRes>() {
                    @Override
                    public void onOpSuccess(PUpdatePasswordRes res) {
                        // Any parsed reply arrives here, so a resCode other than 200 is a refusal.
                        if (res.resCode != YYError.RES_SUCCESS) {
                            // Routes a refusal into the failure path with reqSeq 0, so the caller
                            // receives the server's resCode as the reason.
                            onOpFailed(0, res.resCode);
                            return;
                        }
                        // The cached old password is cleared only after a confirmed change, so a
                        // failed attempt can still fall back to it.
                        mNetModel.lbs().setCachedOldPasswd(null);
                        if(l!=null){
                            l.onOpSuccess();
                        }
                    }

                    @Override
                    public void onOpFailed(int reqSeq, int reason) {
                        VLDebug.logE("PUpdatePasswordRes fail:"+reason);
                        if(l!=null){
                            l.onOpFailed(reason);
                        }
                    }
                }
        );
    }

    //////////////////
    ///// Server ////
    /////////////////
    public boolean getUserProfile(int targetUid, final ResResultListener<PGetUserProfileResp> l) {
        PGetUserProfileReq req = new PGetUserProfileReq();
        req.f0uid = mNetModel.sdkUserData().uid;
        req.f1owner_uid = targetUid;

        return mNetModel.reqlinkd(
                ProtoUris.kGetUserProfileReq,
                req,
                ProtoUris.kGetUserProfileResp,
                PGetUserProfileResp.class,
                l
        );
    }

    public boolean getUserInfo(int targetUid, final ResResultListener<PGetUserInfoResp> l) {
        // The mask prints the uid as unsigned: -1 logs as 4294967295.
        VLDebug.logD("getUserInfo uid="+(targetUid & 0xFFFFFFFFL));
        PGetUserInfoReq req = new PGetUserInfoReq();
        // Here the target uid fills f0uid, whereas most requests below put the session uid in that
        // field.
        req.f0uid = targetUid;

        return mNetModel.reqlinkd(
                ProtoUris.kGetUserInfoReq,
                req,
                ProtoUris.kGetUserInfoResp,
                PGetUserInfoResp.class,
                l
        );
    }

    /**
     * The uid list is passed to the request as it is. The response listener receives the batch
     * result directly.
     */
    public boolean getMiniUserInfos(List<Integer> targetUids, final ResResultListener<PBatchGetMiniUserInfoResp> l) {
        PBatchGetMiniUserInfoReq req = new PBatchGetMiniUserInfoReq();
        req.f0uid = mNetModel.sdkUserData().uid;
        req.f1uid_list = targetUids;

        return mNetModel.reqlinkd(
                ProtoUris.kBatchGetMiniUserInfoReq,
                req,
                ProtoUris.kBatchGetMiniUserInfoResp,
                PBatchGetMiniUserInfoResp.class,
                l
        );
    }

    /**
     * As in getUserInfo, the target uid goes in f0uid. The caller passes the session uid when
     * updating itself, as updateMyInfo does.
     */
    public boolean updateUserInfo(int targetUid, PUserInfo info, final ResResultListener<PUpdateUserInfoResp> l) {
        PUpdateUserInfoReq req = new PUpdateUserInfoReq();
        req.f0uid = targetUid;
        req.f1uinfo = info;

        return mNetModel.reqlinkd(
                ProtoUris.kUpdateUserInfoReq,
                req,
                ProtoUris.kUpdateUserInfoResp,
                PUpdateUserInfoResp.class,
                l
        );
    }

    /**
     * Returns 0 when ctx is null or no count has been stored yet.
     */
    public int getNewFansCountLocal(Context ctx) {
        SharedPreferences sharedPrefTotal = null;
        if (ctx != null) {
            sharedPrefTotal = ctx.getSharedPreferences(
                    getUserInfoPrefsName(), Context.MODE_PRIVATE);
            return sharedPrefTotal.getInt(NEW_FANS_COUNT_PREFS_KEY, 0);
        } else {
            return 0;
        }
    }

    /**
     * Reads, adds one and commits, so a stored 4 becomes 5. With a null ctx nothing is written and
     * nothing is broadcast.
     */
    public void addNewFansCountLocal(Context ctx) {
        SharedPreferences sharedPrefTotal = null;
        if (ctx != null) {
            sharedPrefTotal = ctx.getSharedPreferences(
                    getUserInfoPrefsName(), Context.MODE_PRIVATE);
            int newFansCount = sharedPrefTotal.getInt(NEW_FANS_COUNT_PREFS_KEY, 0);
            Editor editor = sharedPrefTotal.edit();
            newFansCount++;
            editor.putInt(NEW_FANS_COUNT_PREFS_KEY, newFansCount);
            editor.commit();

            broadcastMessage(YYAlbumConstants.MSG_NEW_FANS_COUNT_CHANGE, null, null);
        }
    }

    /**
     * Overwrites the stored count with an absolute value, unlike addNewFansCountLocal, and
     * broadcasts the change. A null ctx does nothing.
     */
    public void updateNewFansCountLocal(Context ctx, int count) {
        SharedPreferences sharedPrefTotal = null;
        if (ctx != null) {
            sharedPrefTotal = ctx.getSharedPreferences(
                    getUserInfoPrefsName(), Context.MODE_PRIVATE);
            Editor editor = sharedPrefTotal.edit();
            editor.putInt(NEW_FANS_COUNT_PREFS_KEY, count);
            editor.commit();
            broadcastMessage(YYAlbumConstants.MSG_NEW_FANS_COUNT_CHANGE, null, null);
        }
    }

    /**
     * Appends the session uid, so uid 123 gives "user_info_prefs123". Fan counts and guide flags
     * are kept apart per account.
     */
    private String getUserInfoPrefsName() {
        return USER_INFO_PREFS_NAME + mNetModel.sdkUserData().uid;
    }

    /**
     * Asks the server for the session user to follow uidTo. Nothing local changes, and the result
     * is forwarded to l, which may be null.
     */
    public boolean follow(int uidTo, final ResultListener l) {
        PFollowUserReq req = new PFollowUserReq();
        req.f0uid_from = mNetModel.sdkUserData().uid;
        req.f1uid_to = uidTo;
        return mNetModel.reqlinkd(
                ProtoUris.kFollowUserReq,
                req,
                ProtoUris.kFollowUserResp,
                PFollowUserResp.class,
                new ResResultListener<PFollowUserResp>() {
                    @Override
                    public void onOpSuccess(PFollowUserResp res) {
                        if(l!=null){
                            l.onOpSuccess();
                        }
                    }

                    @Override
                    public void onOpFailed(int reqSeq, int reason) {
                        VLDebug.logE("PFollowUserResp fail:"+reason);
                        if(l!=null){
                            l.onOpFailed(reason);
                        }
                    }
                }
        );
    }

    /**
     * Mirror of follow using the unfollow URIs. It likewise changes no local state.
     */
    public boolean unfollow(int uidTo, final ResultListener l) {
        PUndoFollowUserReq req = new PUndoFollowUserReq();
        req.f0uid_from = mNetModel.sdkUserData().uid;
        req.f1uid_to = uidTo;
        return mNetModel.reqlinkd(
                ProtoUris.kUnfollowUserReq,
                req,
                ProtoUris.kUnfollowUserResp,
                PUndoFollowUserResp.class,
                new ResResultListener<PUndoFollowUserResp>() {

                    @Override
                    public void onOpSuccess(PUndoFollowUserResp res) {
                        if(l!=null){
                            l.onOpSuccess();
                        }
                    }

                    @Override
                    public void onOpFailed(int reqSeq, int reason) {
                        VLDebug.logE("PUndoFollowUserResp fail:"+reason);
                        if(l!=null){
                            l.onOpFailed(reason);
                        }
                    }
                }
        );
    }

    /**
     * Same request as the keyed overload, with an empty key.
     */
    public boolean getFansList(final int ownerUid, final int offset, final int limit,
            final ResResultListener<PGetFansResp> l) {
        return getFansList(ownerUid, "", offset, limit, l);
    }

    /**
     * Pages the fans of ownerUid by offset and limit. The session uid goes along as the requester,
     * and key is passed through as f4key.
     */
    public boolean getFansList(final int ownerUid, String key, final int offset, final int limit,
            final ResResultListener<PGetFansResp> l) {
        PGetFansReq req = new PGetFansReq();
        req.f0uid = mNetModel.sdkUserData().uid;
        req.f1owner_uid = ownerUid;
        req.f2offset = offset;
        req.f3limit = limit;
        req.f4key = key;

        return mNetModel.reqlinkd(
                ProtoUris.kGetFansReq,
                req,
                ProtoUris.kGetFansResp,
                PGetFansResp.class,
                l
        );
    }

    /**
     * Same layout as getFansList, but for the users ownerUid follows.
     */
    public boolean getFollowList(final int ownerUid, String key, final int offset, final int limit,
            final ResResultListener<PGetFollowersResp> l) {
        PGetFollowersReq req = new PGetFollowersReq();
        req.f0uid = mNetModel.sdkUserData().uid;
        req.f1owner_uid = ownerUid;
        req.f2offset = offset;
        req.f3limit = limit;
        req.f4key = key;

        return mNetModel.reqlinkd(
                ProtoUris.kGetFollowsReq,
                req,
                ProtoUris.kGetFollowsResp,
                PGetFollowersResp.class,
                l
        );
    }

    /**
     * Carries only the session uid. The server response is handed to l unchanged.
     */
    public boolean updateFansLastFetchTime(final ResResultListener<PUpdateFansLastFetchTimeResp> l) {
        PUpdateFansLastFetchTimeReq req = new PUpdateFansLastFetchTimeReq();
        req.f0uid = mNetModel.sdkUserData().uid;

        return mNetModel.reqlinkd(
                ProtoUris.kUpdateFansLastFetchTimeReq,
                req,
                ProtoUris.kUpdateFansLastFetchTimeResp,
                PUpdateFansLastFetchTimeResp.class,
                l
        );
    }

    /**
     * Pages search results by offset and limit, with the session uid as the requester.
     */
    public boolean searchUser(String key, final int offset, final int limit,
            final ResResultListener<PSearchUserResp> l) {
        PSearchUserReq req = new PSearchUserReq();
        req.f0uid = mNetModel.sdkUserData().uid;
        req.f1offset = offset;
        req.f2limit = limit;
        req.f3key = key;

        return mNetModel.reqlinkd(
                ProtoUris.kSearchUserReq,
                req,
                ProtoUris.kSearchUserResp,
                PSearchUserResp.class,
                l
        );
    }

    /**
     * Same fields as searchUser, sent with the friend-search URIs.
     */
    public boolean searchFriend(String key, final int offset, final int limit,
            final ResResultListener<PSearchFriendResp> l) {
        PSearchFriendReq req = new PSearchFriendReq();
        req.f0uid = mNetModel.sdkUserData().uid;
        req.f1offset = offset;
        req.f2limit = limit;
        req.f3key = key;

        return mNetModel.reqlinkd(
                ProtoUris.kSearchFriendReq,
                req,
                ProtoUris.kSearchFriendResp,
                PSearchFriendResp.class,
                l
        );
    }

    /**
     * Same as the keyed getFollowList, with an empty key.
     */
    public boolean getFollowList(final int ownerUid, final int offset, final int limit,
            final ResResultListener<PGetFollowersResp> l) {
        return getFollowList(ownerUid, "", offset, limit, l);
    }

    /**
     * Pages the posts of targetUid, with the session uid as the viewer.
     */
    public boolean getUserPosts(final int targetUid, final int offset, final int limit,
            final ResResultListener<PGetPostsByUserResp> l) {
        PGetPostsByUserReq req = new PGetPostsByUserReq();
        req.f0uid = mNetModel.sdkUserData().uid;
        req.f1owner_uid = targetUid;
        req.f2offset = offset;
        req.f3limit = limit;

        return mNetModel.reqlinkd(
                ProtoUris.kGetPostsByUserReq,
                req,
                ProtoUris.kGetPostsByUserResp,
                PGetPostsByUserResp.class,
                l
        );
    }

    /**
     * Asks the server for the count. The local counter is not updated by this method.
     */
    public boolean getNewFansCount(final ResResultListener<PGetNewFansCountResp> l) {
        PGetNewFansCountReq req = new PGetNewFansCountReq();
        req.f0uid = mNetModel.sdkUserData().uid;

        return mNetModel.reqlinkd(
                ProtoUris.kGetNewFansCountReq,
                req,
                ProtoUris.kGetNewFansCountResp,
                PGetNewFansCountResp.class,
                l
        );
    }

    /**
     * Reads one server-side value for the session user under key.
     */
    public boolean getUserPreferenceData(String key, final ResResultListener<PGetUserDataResp> l) {
        PGetUserDataReq req = new PGetUserDataReq();
        req.f0uid = mNetModel.sdkUserData().uid;
        req.f1key = key;

        return mNetModel.reqlinkd(
                ProtoUris.kGetUserDataReq,
                req,
                ProtoUris.kGetUserDataResp,
                PGetUserDataResp.class,
                l
        );
    }

    /**
     * Stores one server-side key/value pair for the session user. Nothing is cached locally.
     */
    public boolean setUserPreferenceData(String key, String value,
            final ResResultListener<PSetUserDataResp> l) {
        PSetUserDataReq req = new PSetUserDataReq();
        req.f0uid = mNetModel.sdkUserData().uid;
        req.f1key = key;
        req.f2val = value;

        return mNetModel.reqlinkd(
                ProtoUris.kSetUserDataReq,
                req,
                ProtoUris.kSetUserDataResp,
                PSetUserDataResp.class,
                l
        );
    }

    /**
     * Also used by getOfficialUsers for its hourly refresh.
     */
    public boolean getOfficial(final ResResultListener<PGetOfficialResp> l) {
        PGetOfficialReq req = new PGetOfficialReq();
        req.f0uid = mNetModel.sdkUserData().uid;

        return mNetModel.reqlinkd(
                ProtoUris.kGetOfficialReq,
                req,
                ProtoUris.kGetOfficialResp,
                PGetOfficialResp.class,
                l
        );
    }

    /**
     * Looks up the session user's relation to each uid in the list.
     */
    public boolean getRelations(List<Integer> uids, final ResResultListener<PGetRelationResp> l) {
        PGetRelationReq req = new PGetRelationReq();
        req.f0uid = mNetModel.sdkUserData().uid;
        req.f1uid_list = uids;

        return mNetModel.reqlinkd(
                ProtoUris.kGetRelationReq,
                req,
                ProtoUris.kGetRelationResp,
                PGetRelationResp.class,
                l
        );
    }

    /**
     * Pages suggested users by offset and limit.
     */
    public boolean getRecommendedUsers(final int offset, final int limit,
            final ResResultListener<PGetRecommendedUserResp> l) {
        PGetRecommendedUserReq req = new PGetRecommendedUserReq();
        req.f0uid = mNetModel.sdkUserData().uid;
        req.f1offset = offset;
        req.f2limit = limit;

        return mNetModel.reqlinkd(
                ProtoUris.kGetRecommendedUserReq,
                req,
                ProtoUris.kGetRecommendedUserResp,
                PGetRecommendedUserResp.class,
                l
        );
    }

    /////////////////////
    /// user guide //////
    /////////////////////
    public boolean isGuideFinish(int guide) {
        // True if any bit of guide is set: with flags 0x01, asking for 0x03 returns true.
        return (mFinishedGuideFlags & guide) != 0;
    }

    /**
     * ORs the bits into the mask and persists the whole mask. No method here clears a bit, so a
     * finished guide stays finished for that uid.
     */
    public void finishThisGuide(int guide) {
        mFinishedGuideFlags |= guide;

        Context ctx = VLApplication.instance();
        SharedPreferences sharedPrefTotal = ctx.getSharedPreferences(
                getUserInfoPrefsName(), Context.MODE_PRIVATE);
        Editor editor = sharedPrefTotal.edit();
        editor.putInt(FINISHED_GUIDE_PREFS_KEY, mFinishedGuideFlags);
        editor.commit();
    }
}
