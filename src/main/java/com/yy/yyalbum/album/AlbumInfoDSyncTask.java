/*
 * Synchronises the local album table for one album type with the server's list. doTask checks the
 * login state and asks AlbumModel for the server list. In the callback it adds or updates each
 * returned album and requests a photo sync for it. It then deletes any local album of that type
 * the server no longer returned. Completion is reported through notifyFinish on every path:
 * offline, request failure or success.
 */
package com.yy.yyalbum.album;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.album.proto.PGetAlbumInfoListResp;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.proto.cmn.PAlbumInfo;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLTask;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * D操作，包括：
 * dsync album list
 * - add and dsync photo for each album.
 * - delete album.
 */
public class AlbumInfoDSyncTask extends VLTask {

    private AlbumModel mAlbumModel;
    private NetModel mNetModel;

    public AlbumInfoDSyncTask() {
        super(3);

        mNetModel = getModel(NetModel.class);
        mAlbumModel = getModel(AlbumModel.class);
    }

    @Override
    protected void doTask(Object param) {
        if (mNetModel.loginST() != NetModel.ST_LOGIN_ONLINE) {
            notifyFinish(false, null, "not online");
        } else {
            // The task parameter must be an Integer album type; a null or any other type throws on
            // this cast.
            int type = (Integer) param;

            mAlbumModel.getAlbumInfoList(type, new ResResultListener<PGetAlbumInfoListResp>() {
                @Override
                public void onOpSuccess(PGetAlbumInfoListResp resp) {
                    List<AlbumInfo> allLocalAlbums = mAlbumModel.getAlbumsByTypeDB(resp.f1album_type);
                    // Ids of local albums of the response's type; each album seen in the server
                    // list is removed below, so what remains are albums to delete.
                    HashSet<Long> localAlbumIdSet = new HashSet<Long>();
                    for (AlbumInfo aInfo: allLocalAlbums) {
                        localAlbumIdSet.add(aInfo.albumId);
                    }

                    // The counts only decide whether to broadcast, so at most one add and one
                    // changed message go out, however many albums were affected.
                    int numAdded = 0;
                    int numChanged = 0;
                    Iterator<PAlbumInfo> iter = resp.f2album_list.iterator();
                    while (iter.hasNext()) {
                        PAlbumInfo pAInfo = iter.next();
                        AlbumInfo aInfo = pAInfo.toAlbumInfo();
                        int ret = mAlbumModel.addOrUpdateAlbumDB(aInfo);
                        if (ret == AlbumModel.ADDED) {
                            numAdded += 1;
                        }
                        if (ret == AlbumModel.CHANGED) {
                            numChanged += 1;
                        }
                        // 该相册在服务器端未删除
                        localAlbumIdSet.remove(pAInfo.f0album_id);

                        mAlbumModel.reqDSyncPhotos(aInfo);
                    }

                    if (numAdded > 0) {
                        broadcastMessage(YYAlbumConstants.MSG_ALBUMINFO_ADD, null, null);
                    }

                    if (numChanged > 0) {
                        broadcastMessage(YYAlbumConstants.MSG_ALBUMINFO_CHANGED, null, null);
                    }

                    // Deletion runs after every server album has been processed, so the set holds
                    // only ids absent from the server list; each is removed together with its
                    // photos.
                    for (Long delAlbumId: localAlbumIdSet) {
                        mAlbumModel.deleteAlbumAndPhotoDB(delAlbumId);
                        VLDebug.logD("deleteAlbum: " + delAlbumId);
                    }

                    VLDebug.logD("PGetAlbumInfoListResp type:" + resp.f1album_type + ", count: " + resp.f2album_list.size());

                    notifyFinish(true, null, null);
                }

                @Override
                public void onOpFailed(int reqSeq, int reason) {
                    VLDebug.logE("PGetAlbumInfoListResp failed: " + reason);
                    // A failed request leaves the local albums untouched.
                    notifyFinish(false, null, null);
                }
            });
        }
    }
}
