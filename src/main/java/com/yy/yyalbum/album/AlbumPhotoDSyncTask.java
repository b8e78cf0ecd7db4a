/*
 * Pulls one album's photo changes from the server in pages of at most LIMIT and applies them to
 * the local photo database. It reruns itself with the same album until a page comes back short.
 * The map of start sequences is shared between doTask and the response callback, so it is always
 * touched under its own lock. It holds the sequence at which a sync began, so the incremental flag
 * given to addOrUpdatePhotoDB stays the same on every page of one sync. When the last page
 * arrives, the entry is cleared, an album left with no photos is passed to deleteAlbum, and
 * reqDSyncUncachedPhotos is called for the album.
 */
package com.yy.yyalbum.album;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.album.proto.PGetAlbumPhotoChangeBySeqResp;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.proto.cmn.PAlbumPhoto;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLTask;

import java.util.HashMap;

public class AlbumPhotoDSyncTask extends VLTask{
    //单次同步上限
    public static final int LIMIT = 100;
    //记录相册的同步开始位置，如果ResultResponse未返回，可以再次从上次同步开始的位置同步
    private HashMap<Long, Long> mBeginSeqMap = new HashMap<Long, Long>();
    //用于检查本地用户是否在线
    private NetModel mNetModel;
    private AlbumModel mAlbumModel;

    public AlbumPhotoDSyncTask() {
        super(3);
        mNetModel = getModel(NetModel.class);
        mAlbumModel = getModel(AlbumModel.class);
    }

    @Override
    protected void doTask(Object param) {
        // Ends the task as failed, without sending any request, unless loginST() returns 2.
        if(mNetModel.loginST() != 2){
            notifyFinish(false, null, "not online");
            return;
        }

        final AlbumInfo album = (AlbumInfo)param;
        final long localSeq = mAlbumModel.getMaxPhotoSeq(album.albumId);
        long beginSeq = localSeq; //用于增量更新
        // On the first run the current local max is stored here. Reruns read back that earlier
        // value instead. Example: a sync starting from local seq 0 stores 0. After a full page the
        // local max may be 100, but the rerun still gets 0, so startSeq stays 0 for every page.
        synchronized(mBeginSeqMap) {
            Long builtinSeq =  mBeginSeqMap.get(album.albumId);
            if(builtinSeq == null){
                mBeginSeqMap.put(album.albumId, localSeq);
            }else{
                beginSeq = builtinSeq;
            }
        }//end-synchronized
        VLDebug.logD("albumId="+album.albumId+", type="+album.albumType+", seq="+localSeq);
        final long startSeq = beginSeq;
        // The request always starts after the current local max seq (localSeq), not after
        // beginSeq. That makes each rerun continue past the rows the previous page wrote. beginSeq
        // only feeds the startSeq != 0 flag.
        mAlbumModel.getAlbumPhotoChanges(album.albumId, album.createrUid, localSeq, LIMIT,
                new ResResultListener<PGetAlbumPhotoChangeBySeqResp>() {
            @Override
            public void onOpSuccess(PGetAlbumPhotoChangeBySeqResp res) {
                VLDebug.logD("album "+res.f1album_id +" get delta photo count:"+res.f4photos.size());
                AlbumModel albumModel = getModel(AlbumModel.class);
                for(PAlbumPhoto item : res.f4photos){
                    // Entries masked as cloud-deleted are removed by md5 and seq number. All other
                    // entries are converted and written with incremental = true, unless this sync
                    // started from seq 0.
                    if(PAlbumPhoto.isCloudDeleted(item.f4mask)){
                        albumModel.removePhotoDBForSync(res.f1album_id, item.f0photo_md5, item.f5seq_no);
                    }else {
                        AlbumPhoto model = item.toAlbumPhoto();
                        albumModel.addOrUpdatePhotoDB(res.f1album_id, model, startSeq != 0);
                    }
                }

                // A page of exactly LIMIT entries also triggers a rerun. If the next page is
                // empty, it takes the finishing branch.
                if(res.f4photos.size() >= LIMIT){
                    notifyRerun(album);
                }else{
                    int count = mAlbumModel.getPhotoCountDB(album.albumId);
                    if(count <= 0){
                        //相册为空，则从数据库清除
                        mAlbumModel.deleteAlbum(album.albumId);
                    }
                    //同步完成，清除记录的起始位置
                    synchronized(mBeginSeqMap) {
                        mBeginSeqMap.remove(album.albumId);
                    }
                    //同步本地没有缓存的图片的信息
                    mAlbumModel.reqDSyncUncachedPhotos(album);
                    notifyFinish(true, null, null);
                }
            }

            @Override
            public void onOpFailed(int reqSeq, int reason) {
                VLDebug.logE("PGetAlbumPhotoChangeBySeqResp failed: "+reason);
                // The start-sequence entry is left in place, so a later run keeps the same
                // incremental flag.
                notifyFinish(false, null, null);
            }
        });
    }
}
