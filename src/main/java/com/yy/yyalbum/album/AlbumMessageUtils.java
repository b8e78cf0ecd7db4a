/*
 * Builds album notification chat messages for the other members of an album, sends them, and turns
 * a received one back into display text. Every message is the prefix "/{rmtextpicture:" followed
 * by a JSON object whose op_invite code selects the event: 3 new photos, 4 deleted photos, 5 join,
 * 6 quit, 7 removed member, with 0, 1 and 2 handled on the reading side. The public senders look
 * up or refresh album data, collect recipients through AlbumModel.getOtherMemberUids and hand each
 * text to sendMsg, which sends it through ImModel and can delete the local copy, while
 * getAlbumMessageString parses the same JSON keys back.
 */
package com.yy.yyalbum.album;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;

import com.yy.sdk.req.ResResultListener;
import com.yy.sdk.req.ResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.album.proto.PGetAlbumInfoResp;
import com.yy.yyalbum.im.ImModel;
import com.yy.yyalbum.im.chat.lib.ChatUtils;
import com.yy.yyalbum.im.chat.lib.MessageUtils;
import com.yy.yyalbum.im.datatypes.YYMessage;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.user.MiniUserInfo;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumMessageUtils {
    /**
     * Every model is fetched from the application singleton at call time rather than cached in
     * static fields.
     */
    private static <T> T getModel(Class<T> modelClass) { return YYAlbumApplication.instance().getModel(modelClass); }

    /**
     * Returns the md5 of the photo with the greatest mGTime among those found in the photo DB;
     * e.g. times 100, 300, 200 give the second md5. Md5s with no DB record are skipped; if none is
     * found the first input md5 is returned, so an empty list throws.
     */
    public static String getNewestPhotoMd5(List<String> photoMd5s) {
        final PhotoModel photoModel = getModel(PhotoModel.class);
        List<PhotoInfo> photoInfoList = new ArrayList<>();
        for (String photoMd5: photoMd5s) {
            PhotoInfo pInfo = photoModel.getPhotoDB(photoMd5);
            if (pInfo != null) {
                photoInfoList.add(pInfo);
            }
        }

        Collections.sort(photoInfoList, new Comparator<PhotoInfo>() {
            @Override
            public int compare(PhotoInfo lhs, PhotoInfo rhs) {
                // Compares instead of subtracting, so the descending order holds for any long
                // values without overflow.
                return (lhs.mGTime > rhs.mGTime ? -1 : (lhs.mGTime < rhs.mGTime ) ? 1 : 0);
            }
        });

        if (photoInfoList.isEmpty()) {
            return photoMd5s.get(0);
        }

        return photoInfoList.get(0).mPhotoMd5;
    }

    /**
     * A null list sends nothing. The album is refreshed first, but the send runs on both success
     * and failure, so a failed refresh still notifies with whatever the DB holds.
     */
    public static void sendMessageForNew(final long albumId, final List<String> photoMd5s) {
        if (photoMd5s != null) {
            AlbumModel model = getModel(AlbumModel.class);
            model.refreshAlbum(albumId, new ResultListener() {
                @Override
                public void onOpSuccess() {
                    doSendMessageForNew(albumId, photoMd5s);
                }

                @Override
                public void onOpFailed(int res) {
                    doSendMessageForNew(albumId, photoMd5s);
                }
            });
        }
    }

    private static void doSendMessageForNew(final long albumId, final List<String> photoMd5s) {
        VLTaskScheduler.instance.schedule(0, 3, new VLBlock() {
            @Override
            protected void process(boolean isNoticeImmediately) {
                // Checked here as well because getNewestPhotoMd5 below throws on an empty list.
                if (photoMd5s == null || photoMd5s.isEmpty()) {
                    return;
                }

                String text;
                AlbumModel model = AlbumMessageUtils.getModel(AlbumModel.class);
                AlbumInfo albumInfo = model.getAlbumByIdDB(albumId);
                List<Integer> otherMemberUids = model.getOtherMemberUids(albumInfo);

                // The newest photo among the added ones becomes the cover md5 carried in every
                // message.
                String coverMd5 = getNewestPhotoMd5(photoMd5s);

                for (Integer toUid: otherMemberUids) {
                    text = buildPhotoNotifyMessage(toUid, albumInfo, photoMd5s, coverMd5, 3);
                    if (!TextUtils.isEmpty(text)) {
                        sendMsg(text, toUid, true);
                    } else {
                        // An empty text (null album or JSON failure) ends the whole loop, so no
                        // later member is notified either.
                        return;
                    }
                }
            }
        });
    }

    /**
     * Needs both arguments non-null. After a successful refresh the fresh DB copy is preferred; if
     * the album is no longer in the DB, or the refresh fails, the caller's AlbumInfo is used so
     * recipients can still be found.
     */
    public static void sendMessageForDelete(final AlbumInfo albumInfo, final List<String> photoMd5s) {
        if (albumInfo != null && photoMd5s != null) {
            AlbumModel model = getModel(AlbumModel.class);
            model.refreshAlbum(albumInfo.albumId, new ResultListener() {
                @Override
                public void onOpSuccess() {
                    AlbumInfo newInfo = AlbumMessageUtils.getModel(AlbumModel.class).getAlbumByIdDB(albumInfo.albumId);
                    if (newInfo != null) {
                        doSendMessageForDelete(newInfo, photoMd5s);
                    } else {
                        doSendMessageForDelete(albumInfo, photoMd5s);
                    }
                }

                @Override
                public void onOpFailed(int res) {
                    doSendMessageForDelete(albumInfo, photoMd5s);
                }
            });
        }
    }


    private static void doSendMessageForDelete(final AlbumInfo albumInfo, final List<String> photoMd5s) {
        VLTaskScheduler.instance.schedule(0, 3, new VLBlock() {
            @Override
            protected void process(boolean isNoticeImmediately) {
                // Besides an empty list, a null album skips the send entirely.
                if (photoMd5s == null || photoMd5s.isEmpty() || albumInfo == null) {
                    return;
                }

                String text;
                AlbumModel model = AlbumMessageUtils.getModel(AlbumModel.class);
                List<Integer> otherMemberUids = model.getOtherMemberUids(albumInfo);
                for (Integer toUid: otherMemberUids) {
                    // Deletions carry an empty cover md5 and op code 4; count is the number of
                    // deleted photos.
                    text = buildPhotoNotifyMessage(toUid, albumInfo, photoMd5s, "", 4);
                    if (!TextUtils.isEmpty(text)) {
                        sendMsg(text, toUid, true);
                    } else {
                        return;
                    }
                }
            }
        });
    }

    /**
     * Album details, including members, come from a server request rather than the local DB, and
     * the message is sent as the current user. A failed request or a response without album info
     * only logs; nothing is sent.
     */
    public static void sendJoinMsgToOthers(final long albumId) {
        AlbumModel model = getModel(AlbumModel.class);
        model.getAlbumInfo(albumId, new ResResultListener<PGetAlbumInfoResp>() {
            @Override
            public void onOpSuccess(PGetAlbumInfoResp resp) {
                if (resp != null && resp.f2album_info != null) {
                    AlbumInfo albumInfo = resp.f2album_info.toAlbumInfo();
                    int myUid = AlbumMessageUtils.getModel(NetModel.class).sdkUserData().uid;
                    AlbumModel model = AlbumMessageUtils.getModel(AlbumModel.class);
                    List<Integer> otherMemberUids = model.getOtherMemberUids(albumInfo);
                    for (Integer toUid: otherMemberUids) {
                        sendJoinMsg(albumInfo.albumId, albumInfo.name, albumInfo.cover, myUid, toUid);
                    }
                } else {
                    VLDebug.logW("sendJoinMsgToOthers onOpSuccess but null " + (resp == null));
                }
            }

            @Override
            public void onOpFailed(int reqSeq, int reason) {
                VLDebug.logW("getAlbumInfo onOpFailed: " + reason);
            }
        });
    }

    /**
     * Uses the caller's AlbumInfo as given, without a refresh, to choose recipients; the send runs
     * later on the scheduler.
     */
    public static void sendQuitMsgToOthers(final AlbumInfo albumInfo) {
        VLTaskScheduler.instance.schedule(0, 3, new VLBlock() {
            @Override
            protected void process(boolean isNoticeImmediately) {
                // The sender uid is read when the block runs, not when it is scheduled.
                int myUid = AlbumMessageUtils.getModel(NetModel.class).sdkUserData().uid;
                AlbumModel model = AlbumMessageUtils.getModel(AlbumModel.class);
                List<Integer> otherMemberUids = model.getOtherMemberUids(albumInfo);
                for (Integer toUid: otherMemberUids) {
                    sendQuitMsg(albumInfo.albumId, albumInfo.name, albumInfo.cover, myUid, toUid);
                }
            }
        });
    }

    public static void sendJoinMsg(long albumId, String albumName, String md5, int fromUid, int toUid) {
        sendSimpleNotifyMessage(albumId, albumName, md5, fromUid, toUid, 5);
    }

    public static void sendQuitMsg(long albumId, String albumName, String md5, int fromUid, int toUid) {
        sendSimpleNotifyMessage(albumId, albumName, md5, fromUid, toUid, 6);
    }

    /**
     * Writes the shared keys plus op_invite; any exception during building or sending is printed
     * and that one message is dropped.
     */
    public static void sendSimpleNotifyMessage(long albumId, String albumName, String md5, int fromUid, int toUid, int opType) {
        JSONObject json = new JSONObject();
        try {
            json.put("albumId", albumId);
            json.put("albumName", albumName);
            json.put("coverMd5", md5);
            json.put("senderName", getMyDisplayName());
            json.put("fromUid", fromUid);
            json.put("toUid", toUid);
            json.put("op_invite", opType);

            // The same prefix that getAlbumMessageString strips before parsing.
            String textContent = "/{rmtextpicture:" + json.toString();
            sendMsg(textContent, toUid, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the scheduler like the other group senders; the removed user's uid and name go into
     * each message so receivers can name that user.
     */
    public static void sendRmMemberMsgToOthers(final AlbumInfo albumInfo, final int removedUid, final String removedUserName) {
        VLTaskScheduler.instance.schedule(0, 3, new VLBlock() {
            @Override
            protected void process(boolean isNoticeImmediately) {
                int myUid = AlbumMessageUtils.getModel(NetModel.class).sdkUserData().uid;
                AlbumModel model = AlbumMessageUtils.getModel(AlbumModel.class);
                List<Integer> otherMemberUids = model.getOtherMemberUids(albumInfo);
                for (Integer toUid: otherMemberUids) {
                    sendRemoveMemberMessage(albumInfo.albumId, albumInfo.name, albumInfo.cover, myUid, toUid,
                            removedUid, removedUserName);
                }
            }
        });
    }


    private static void sendRemoveMemberMessage(long albumId, String albumName, String md5, int fromUid, int toUid,
                                                int removedUid, String removedUserName) {
        JSONObject json = new JSONObject();
        try {
            json.put("albumId", albumId);
            json.put("albumName", albumName);
            json.put("coverMd5", md5);
            json.put("senderName", getMyDisplayName());
            json.put("fromUid", fromUid);
            json.put("toUid", toUid);
            json.put("opUid", removedUid);
            // A null name becomes empty, which getAlbumMessageString treats as absent and replaces
            // with the uid label.
            json.put("opName", removedUserName == null ? "" : removedUserName);
            json.put("op_invite", 7);

            String textContent = "/{rmtextpicture:" + json.toString();
            sendMsg(textContent, toUid, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null album or an empty photo list, and photoMd5s must not be null. E.g.
     * three md5s with modifyOp 3 yield JSON with count 3 and op_invite 3 after the prefix.
     */
    public static String buildPhotoNotifyMessage(int toUid, AlbumInfo albumInfo, List<String> photoMd5s, String coverMd5, int modifyOp) {
        if (albumInfo == null || photoMd5s.isEmpty()) {
            return null;
        }

        NetModel model = getModel(NetModel.class);
        int myUid = model.sdkUserData().uid;
        String senderName = getMyDisplayName();

        JSONObject json = new JSONObject();
        try {
            json.put("albumId", albumInfo.albumId);
            json.put("albumName", albumInfo.name);
            json.put("coverMd5", coverMd5);
            json.put("senderName", senderName);
            json.put("fromUid", myUid);
            json.put("toUid", toUid);
            json.put("op_invite", modifyOp);
            json.put("count", photoMd5s.size());

        } catch (JSONException e) {
            VLDebug.logE("buildNotifyNewMessage error: " + e);
            return null;
        }

        return "/{rmtextpicture:" + json.toString();
    }

    /**
     * Returns null for empty text or text YYMessage rejects; otherwise it returns the sent message
     * carrying the id from ImModel.sendWithSeq. The sender uid and the chat id derived from toUid
     * are filled in before sending.
     */
    public static YYMessage sendMsg(String text, int toUid, boolean isDel) {
        if (!TextUtils.isEmpty(text)) {
            YYMessage message = YYMessage.getInstanceAndValidate(text);
            if (message == null) {
                VLDebug.logW("sendTextMsg() meet invalid format text:" + text);
                message = null;
            } else {
                YYAlbumApplication yyApp = (YYAlbumApplication) YYAlbumApplication.instance();
                long uid = yyApp.getModel(NetModel.class).sdkUserData().uid;
                message.chatId = ChatUtils.genChatIdByUid(toUid);
                message.uid = (int) uid;
                message.direction = 0;
                message.status = 1;
                message.content = text;
                message.time = System.currentTimeMillis();

                message.id = ImModel.sendWithSeq(message);

                // With isDel the local copy is deleted right after sending; a failed delete is
                // only logged and the message is still returned.
                if (isDel) {
                    try {
                        MessageUtils.delete(YYAlbumApplication.instance(), message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        VLDebug.logD("delete fail " + e);
                    }
                }
            }

            return message;
        }

        return null;
    }

    public static String getPlainText(String text) {
        // Strips HTML markup from the formatted resource text.
        return Html.fromHtml(text).toString();
    }

    public static String getAlbumMessageString(String content) {
        Context context = YYAlbumApplication.instance();
        // Skips the prefix and its colon, e.g. "/{rmtextpicture:{...}" leaves "{...}". This runs
        // outside the try, so content shorter than the prefix throws to the caller.
        String jsonStr = content.substring("/{rmtextpicture".length() + 1);

        int myUid = AlbumMessageUtils.getModel(NetModel.class).sdkUserData().uid;
        try {
            // albumId, albumName, fromUid, toUid and op_invite are required; if one is missing or
            // malformed the catch below returns an empty string. The other keys default to 0 or
            // null.
            final JSONObject json = new JSONObject(jsonStr);
            long albumId = json.getLong("albumId");
            String albumName = json.getString("albumName");
            int fromUid = json.getInt("fromUid");
            int toUid = json.getInt("toUid");
            int opInvite = json.getInt("op_invite");
            int count = json.has("count") ? json.getInt("count") : 0;
            String senderName = json.has("senderName") ? json.getString("senderName") : null;
            int opUid = json.has("opUid") ? json.getInt("opUid"): 0;
            String opName = json.has("opName") ? json.getString("opName") : null;

            // An empty sender name falls back to the uid label, and an empty album name to the
            // album id.
            String fromName = android.text.TextUtils.isEmpty(senderName) ? getUserId(fromUid) : senderName;
            String albumText = android.text.TextUtils.isEmpty(albumName) ? String.valueOf(albumId) : albumName;
            // When the removed user is the reader, the R.string.you text replaces the name.
            opName = (opUid == myUid) ? context.getString(R.string.you) : (TextUtils.isEmpty(opName) ? getUserId(opUid) : opName);
            if (opInvite == 0) {
                return getPlainText(context.getString(R.string.im_share_baby_request_recv, fromName, albumText));
            } else if (opInvite == 5) {
                return getPlainText(context.getString(R.string.im_share_baby_notify_join, fromName, albumText ));
            } else if (opInvite == 4) {
                return getPlainText(context.getString(R.string.im_share_baby_notify_delete, fromName, albumText, String.valueOf(count)));
            } else if (opInvite == 3){
                return getPlainText(context.getString(R.string.im_share_baby_notify_new, fromName, albumText, count));
            } else if (opInvite == 1) {
                // Codes 1 and 2 read differently by side: the recipient sees the request text, the
                // sender sees the agree or deny text naming senderName, which falls back to the
                // recipient's uid label; any other reader falls through to an empty string.
                if (toUid == myUid) { // to me, show request message
                    return getPlainText(context.getString(R.string.im_share_baby_request_recv, fromName, albumText));
                } else if (fromUid == myUid) { // send to other, show accept message
                    if (TextUtils.isEmpty(senderName)) {
                        senderName = getUserId(toUid);
                    }
                    return getPlainText(context.getString(R.string.im_share_baby_respone_agree, senderName, albumText));
                }
            } else if (opInvite == 2) {
                if (toUid == myUid) { // to me, show request message
                    return getPlainText(context.getString(R.string.im_share_baby_request_recv, fromName, albumText));
                } else if (fromUid == myUid) { // send to other, show deny message
                    if (TextUtils.isEmpty(senderName)) {
                        senderName = getUserId(toUid);
                    }
                    return getPlainText(context.getString(R.string.im_share_baby_respone_deny, senderName, albumText));
                }
            } else if (opInvite == 7) {
                return getPlainText(context.getString(R.string.im_share_baby_notify_remove_member, fromName, opName, albumText));
            } else if (opInvite == 6) {
                return getPlainText(context.getString(R.string.im_share_baby_notify_quit, fromName, albumText));
            }

            // Unknown op codes yield an empty string.
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String getMyDisplayName() {
        MiniUserInfo mine = getModel(UserInfoModel.class).myMiniInfo();
        // Falls back to the uid label when the user has no name.
        String name = TextUtils.isEmpty(mine.name) ? getUserId(mine.uid) : mine.name;
        return name;
    }

    public static String getUserId(int uid) {
        // The label is the im_chat_user format filled with the chat id derived from the uid.
        return YYAlbumApplication.instance().getString(R.string.im_chat_user, String.valueOf(ChatUtils.genChatIdByUid(uid)));
    }
}
