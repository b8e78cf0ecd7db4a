/*
 * Fetches the missing photo info for an album's photos, asking the cloud once per uploader uid and
 * caching the results. The first run groups the context's photos by fromUid into a queue of uid
 * plus distinct md5 lists, then empties the context's photo list. Each run pops one queue entry,
 * sends one getPhotoListFromCloud request, stores every returned photo not already in the
 * database, and reruns with the same context whether the request succeeds or fails. Once the queue
 * is empty, it broadcasts MSG_ALBUMPHOTO_CHANGED for the album and finishes successfully. The
 * queue lives in the task instance, so reruns share it.
 */
package com.yy.yyalbum.album;

import android.annotation.SuppressLint;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.photo.proto.PGetPhotoInfoListResp;
import com.yy.yyalbum.proto.cmn.PPhotoInfo;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册同步后，相册内的图片信息有可能在磁存中缺失，该任务用于同步这部分的信息
 * （这部分图片需要从其它人拉取）
 */
public class UncachedPhotoDSyncTask extends VLTask{
    /**
     * Pending requests, one entry per uploader uid, consumed from the front one per run.
     */
    private ArrayList<UidMd5sItem> mUidMd5s = new ArrayList<UidMd5sItem>();
    //用于检查本地用户是否在线
    private NetModel mNetModel;
    private AlbumModel mAlbumModel;
    private PhotoModel mPhotoModel;

    public UncachedPhotoDSyncTask() {
        super(3);
        mNetModel = getModel(NetModel.class);
        mAlbumModel = getModel(AlbumModel.class);
        mPhotoModel = getModel(PhotoModel.class);
    }

    @SuppressLint("UseSparseArrays")
    @Override
    protected void doTask(Object param) {
        if(mNetModel.loginST() != NetModel.ST_LOGIN_ONLINE){
            notifyFinish(false, null, "not online");
            return;
        }
        final SyncContext syncCtx = (SyncContext)param;

        //第一次先建立slist
        if(mUidMd5s.isEmpty() && !syncCtx.mPhotos.isEmpty()){
            // Groups md5s by uploader. Example: photos (uid 7, a), (uid 7, a), (uid 9, b) give {7:
            // [a], 9: [b]}, which becomes two queue entries. The duplicate a is dropped by the
            // contains check, a linear scan of that uid's list.
            HashMap<Integer, List<String>> md5map = new HashMap<Integer, List<String>>();
            List<AlbumPhoto> photos = syncCtx.mPhotos;
            for(AlbumPhoto item : photos){
                Integer key = item.fromUid;
                List<String> md5s = md5map.get(key);
                if(md5s == null){
                    md5s = new ArrayList<>();
                    md5map.put(key, md5s);
                }

                //避免存在相同的md5
                if(!md5s.contains(item.photoMd5)) {
                    md5s.add(item.photoMd5);
                }
            }
            //translate to slist
            for(Map.Entry<Integer, List<String>> entry : md5map.entrySet()){
                Integer uid = entry.getKey();
                List<String> md5s = entry.getValue();
                //uid对应的md5s应该都会有值
                if(!md5s.isEmpty()) {
                    UidMd5sItem item = new UidMd5sItem();
                    mUidMd5s.add(item);
                    item.uid = uid;
                    item.md5s = md5s;
                }
            }
            // Emptying the input keeps the grouping block from running again once the queue
            // drains. Otherwise the photos would be regrouped and the task would never reach the
            // finishing branch.
            syncCtx.mPhotos.clear();
        }//end-if(mUidMd5s.isEmpty())

        // Reached after the last entry is processed, or at once when the context held no photos.
        // Either way the change broadcast is still sent.
        if(mUidMd5s.isEmpty()){
            //广播更新消息
            broadcastMessage(YYAlbumConstants.MSG_ALBUMPHOTO_CHANGED, syncCtx.mAlbum.albumId, null);
            notifyFinish(true, null, null);
        }else{
            // The entry is removed before the request is sent, so a failed request is not retried
            // for that uid; the rerun moves on to the next one.
            UidMd5sItem item = mUidMd5s.remove(0);
            mPhotoModel.getPhotoListFromCloud(item.uid, item.md5s, new ResResultListener<PGetPhotoInfoListResp>() {
                @Override
                public void onOpSuccess(PGetPhotoInfoListResp res) {
                    if(res != null) {
                        for (PPhotoInfo photoInfo : res.f1photo_list) {
                            //for safe, check whether add repeat times
                            if(mAlbumModel.getAlbumPhotoInfoDB(photoInfo.f0photo_md5) == null) {
                                mAlbumModel.addOrUpdatePhotoInfoToCacheDB(photoInfo.toPhotoInfo());
                            }
                        }
                    }else{
                        VLDebug.logE("album sync getPhotoListFromCloud receive null");
                    }
                    notifyRerun(param);
                }

                @Override
                public void onOpFailed(int reqSeq, int reason) {
                    VLDebug.logE("album sync getPhotoListFromCloud failed: "+reason);
                    notifyRerun(param);
                }
            });
        }
    }

    /**
     * One request's worth of work: an uploader uid and the distinct md5s to ask that uid's photos
     * for.
     */
    static class UidMd5sItem{
        public int uid;
        public List<String> md5s;
    }

    /**
     * Input to the task. mPhotos is emptied by the first run; mAlbum supplies the id sent with the
     * final broadcast.
     */
    static class SyncContext{
        List<AlbumPhoto> mPhotos;
        AlbumInfo mAlbum;
    }
}
