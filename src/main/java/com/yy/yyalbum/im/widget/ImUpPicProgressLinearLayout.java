/*
 * Shows upload progress for a batch of photos identified by MD5, uploads the ones that are not yet
 * in the cloud, and then asks the server to share the whole batch with the recipients. setMd5s
 * resets the counters and calls startUploadImPic, which runs a scheduled block that looks up each
 * MD5's cloud flag, file path and mime type in the user database. Photos already in the cloud
 * count as successes, photos with no path count as failures, and the rest go to UploadModel with
 * mUploadListener attached. Each callback bumps mCurrent or mFailedCount and calls checkAllFinish,
 * which either reports failure or starts sharePhotos2Others. mToUids must hold the recipient by
 * the time every photo is accounted for, or the share step reports an args error.
 */
package com.yy.yyalbum.im.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.TextHttpResponseHandler;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.file.OnFileUploadProgressListener;
import com.yy.yyalbum.file.PhotoType;
import com.yy.yyalbum.file.SimpleUploadListener;
import com.yy.yyalbum.file.TaskResult;
import com.yy.yyalbum.file.upload.FileOpType;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.file.util.UrlBuilder;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI上传图片进度Layout
 *
 */
public class ImUpPicProgressLinearLayout extends ImPicProgressLinearLayout {

    /**
     * Looked up from the layout in setMd5s rather than in init, so it is null until the first
     * batch starts.
     */
    private ProgressBar mPb;

    private UploadModel mUploadModel;
    private NetModel mNetModel;

    /**
     * Items handed to UploadModel in one batch; the contains() guard below relies on UploadItem
     * equality to skip duplicates.
     */
    private Set<UploadModel.UploadItem> mNeedUploadItems;

    // 上传失败次数
    private AtomicInteger mFailedCount;
    /**
     * Set once the share request has been scheduled, so checkAllFinish sends the share at most
     * once per batch.
     */
    private boolean mFinished;

    // 消息发送给某个用户
    private List<Integer> mToUids;
    // 上传监听器
    private OnFileUploadProgressListener mUploadListener = new SimpleUploadListener() {


        // Also called directly from the database loop for photos already in the cloud, with a null
        // result, so they advance progress like finished uploads.
        @Override
        public void onSuccess(String fileId , TaskResult result) {
            mCurrent.incrementAndGet();
            // 更新UI
            post(new Runnable() {
                @Override
                public void run() {
                    updateProgress();
                }
            });
            // Runs after the counter increment so that the callback for the last photo sees the
            // full count and triggers completion.
            checkAllFinish();
        }
        @Override
        public void onFailure(String md5 , TaskResult result) {
            // A failure only raises the count; the bar is not redrawn here, and completion is
            // still checked so a batch with failures can end.
            mFailedCount.incrementAndGet();
            checkAllFinish();
        }
    };

    public ImUpPicProgressLinearLayout(Context context) {
        super(context);
        init();
    }

    public ImUpPicProgressLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImUpPicProgressLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setMd5s(List<String> md5s) {
        super.setMd5s(md5s);
        mPb = (ProgressBar) findViewById(R.id.pb_up_pic);
        if(null == mPb){
            VLDebug.logD(" ProgressBar cann't find.");
        }
        mPb.setProgress(0);
        // Resets the failure state so a layout reused for a new batch starts clean before the
        // upload begins.
        mFailedCount = new AtomicInteger(0);
        mFinished = false;
        startUploadImPic();
    }

    /**
     * Replaces the list instead of appending, so only the most recent recipient is kept.
     */
    public void addToUid(int toUid){
        mToUids.clear();
        mToUids.add(toUid);
    }

    @Override
    protected void updateProgress(){
        if(null == mPb){
            return;
        }
        // While some photos are still pending, the bar shows successes out of mTotal, e.g. 5
        // photos with 2 done and 1 failed shows 2/5.
        int count = mCurrent.get();
        int failCount = mFailedCount.get();
        if(failCount + count < mTotal){//只有成功和失败加起来等于总数时才能认为是完成了
            mPb.setMax(mTotal);
            mPb.setProgress(count);
        }
        else{
            // The layout hides itself only when every photo succeeded; with failures it stays
            // visible and the parent's updateProgress still runs.
            if(failCount == 0){
                this.setVisibility(GONE);
            }
            super.updateProgress();
        }
    }
    /**
     * init
     */
    @Override
    protected void init() {
        // Called from every constructor, so the models and collections exist before setMd5s or
        // addToUid is used.
        super.init();
        mUploadModel = YYAlbumApplication.instance().getModel(UploadModel.class);
        mNetModel = YYAlbumApplication.instance().getModel(NetModel.class);
        mNeedUploadItems = new HashSet<UploadModel.UploadItem>();
        mToUids = new ArrayList<Integer>();
        // 上传失败次数
        mFailedCount = new AtomicInteger(0);
        mFinished = false;
    }

    /**
     * 开始上传图片
     */
    private void startUploadImPic() {
        // With no network the listener is told at once, without a toast, and no counters change.
        if (!NetworkStatUtils.isNetworkAvailable(getContext())) {
            if (null != mListener) {
                mListener.onFailure();
            }
            return;
        }
        // The database lookup and the listener registration run inside a scheduled VLBlock rather
        // than directly in setMd5s.
        VLTaskScheduler.instance.schedule(0, 3, new VLBlock() {
            @Override
            protected void process(boolean canceled) {

                if (null == mUploadModel) {
                    handleFail();
                    return;
                }
                if (null == mMd5s || mMd5s.size() == 0) {
                    handleFail();
                    return;
                }
                mNeedUploadItems.clear();
                // Builds one bind placeholder per MD5 so the values pass as query arguments, e.g.
                // 3 MD5s give "?,?,?".
                StringBuilder sb = new StringBuilder();
                int size = mMd5s.size();
                for (int i = 0; i < size; ++i) {
                    sb.append("?");
                    if (i < size - 1) {
                        sb.append(",");
                    }
                }
                // The left join keeps photos with no file_info row; their path is empty and they
                // count as failures below. Grouping by MD5 yields one row per photo.
                String strSql = "select photo_info.[photo_md5],photo_info.[incloud],file_info.[path],file_info.[mime_type] from photo_info left join file_info on photo_info.[photo_md5]=file_info.[photo_md5] where photo_info.[photo_md5]  in ("
                        + sb.toString() + ") group by photo_info.[photo_md5];";

                SQLiteDatabase db = mNetModel.getUserDatabase();
                if (null == db) {
                    handleFail();
                    return;
                }
                Cursor cursor = db.rawQuery(strSql, mMd5s.toArray(new String[size]));
                // Fewer rows than MD5s fails the whole batch, including when an MD5 is unknown or
                // is listed twice and collapsed by the grouping. mFailedCount is set to the batch
                // size so the toast counts every photo.
                if (null == cursor || cursor.getCount() < mMd5s.size()) {
                    mFailedCount.set(mMd5s.size());
                    handleFail();
                    if (null != cursor) {
                        cursor.close();
                    }
                    return;
                }
                final int idx_md5 = cursor.getColumnIndex("photo_md5");
                final int idx_path = cursor.getColumnIndex("path");
                final int idx_mime = cursor.getColumnIndex("mime_type");
                final int idx_cloud = cursor.getColumnIndex("incloud");
                // 把只存在本地的图片写入NeedUploadItems列表
                while (cursor.moveToNext()) {
                    String fileMd5Key = cursor.getString(idx_md5);
                    int inCloud = cursor.getInt(idx_cloud);
                    // 已在云端(incloud == 2)的直接计为成功，其余加入待上传列表
                    if (2 == inCloud) {
                        mUploadListener.onSuccess(fileMd5Key, null);
                        continue;
                    }
                    UploadModel.UploadItem task = new UploadModel.UploadItem();
                    task.fileMd5 = fileMd5Key;
                    task.filePath = cursor.getString(idx_path);
                    // 如果上传没找到路径的话，则直接报错
                    if (TextUtils.isEmpty(task.filePath)) {
                        mUploadListener.onFailure(fileMd5Key, null);
                        continue;
                    }
                    task.imageCat = ImageCat.NORMAL;
                    String strMime = cursor.getString(idx_mime);
                    task.imageType = PhotoType.mimeType2PhotoType(strMime);
                    task.opType = FileOpType.OP_TYPE_SHARE;
                    // Registers the listener once per new item, keyed by the file MD5, so
                    // duplicate rows do not double-count callbacks.
                    if (!mNeedUploadItems.contains(task)) {
                        mNeedUploadItems.add(task);
                        mUploadModel.addUploadListener(task.fileMd5, mUploadListener);
                    }
                }
                cursor.close();
                // If every photo was already in the cloud or lacked a path, no task is submitted
                // and completion came from the direct listener calls above.
                if (!mNeedUploadItems.isEmpty()) {
                    mUploadModel.addUploadTask(mNeedUploadItems);
                }

            }
        });
    }
    /**
     * 将图片分享信息发送给其他用户
     *
     * @param fromUid
     *            分享用户
     * @param toUids
     *            分享给用户列表
     * @param md5s
     *            文件md5
     * @param resHandler
     *            结果回调
     */
    private void sharePhotos2Others(final int fromUid, final List<Integer> toUids, final List<String> md5s,
            final VLResHandler resHandler) {
        // Posts a share request built by UrlBuilder from sender, recipients and MD5s,
        // synchronously inside a scheduled block. resHandler gets success only if the response
        // maps every MD5 to code 0.
        VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
            @Override
            protected void process(boolean canceled) {
                VLDebug.logV("IM send pic msg. start share");
                // A canceled block sends nothing and never calls resHandler.
                if (!canceled) {
                    if (null == toUids || toUids.size() == 0 || null == md5s || md5s.size() == 0) {
                        resHandler.handlerError(-3, "args error");
                        return;
                    }

                    String postUrl = UrlBuilder.buildShareToOthersUrl(fromUid, toUids, md5s);
                    UploadModel.httpUpClient.syncPost(postUrl, null, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                            if (resHandler == null) {
                                VLDebug.logW("IM share failed: resCode=" + statusCode + "," + errorResponse);
                            }
                            resHandler.handlerError(-3, "statusCode:" + statusCode + "," + errorResponse);
                        }

                        @Override
                        public void onSuccess(String result) {
                            VLDebug.logD("im share success: " + result);
                            if (resHandler == null || result == null || result.equalsIgnoreCase("")) {
                                return;
                            }
                            boolean bErr = false;
                            try {
                                JSONObject jobj = new JSONObject(result);
                                // Iterates the MD5s as JSON keys; e.g. {"a":0,"b":5} reports an
                                // error at "b" and stops. A missing key throws JSONException and
                                // is reported as a parse failure.
                                for (String strUid : md5s) {
                                    int code = jobj.getInt(strUid);
                                    if (0 != code) {
                                        VLDebug.logW("send im pic(" + strUid + ") to other failed. resCode=" + code);
                                        resHandler.handlerError(-3, "share to other fail.");
                                        // 只要有一个失败就不再继续
                                        bErr = true;
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                resHandler.handlerError(-3, "parse json fail.");
                                bErr = true;
                            }
                            if (!bErr) {
                                resHandler.handlerSuccess();
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Synchronized so that the check of mFinished and the start of the share happen together even
     * when several upload callbacks finish at once. With mTotal 3, 2 successes and 1 failure go to
     * handleFail; 3 successes start the share.
     */
    private synchronized void checkAllFinish() {
        boolean bSuccess = true;
        if (mFailedCount.get() + mCurrent.get() >= mTotal && true != mFinished) {
            if (mFailedCount.get() != 0) {
                // 有失败
                bSuccess = false;
            }
            if (!bSuccess) {
                handleFail();
            } else {
                // The sender is the current user's uid from the network model's SDK data.
                sharePhotos2Others(mNetModel.sdkUserData().uid, mToUids, mMd5s, new VLResHandler() {
                    @Override
                    protected void handler(boolean succeed) {
                        if (!succeed) {
                            handleFail();
                        } else {
                            handleSuccess();
                        }
                    }
                });
                // Set right after scheduling, before the asynchronous share has answered, so a
                // late callback cannot schedule a second share.
                mFinished = true;
            }
        }
    }

    private void handleSuccess() {
        // Posted so that mListener is always called on the view's UI thread, even when the result
        // arrives from a scheduled block or a network callback.
        post(new Runnable() {
            @Override
            public void run() {
                if (null != mListener) {
                    mListener.onSuccess();
                }
            }
        });
    }

    private void handleFail() {
        post(new Runnable() {
            @Override
            public void run() {
                if (null != mListener) {
                    mListener.onFailure();
                }
                // A nonzero failure count means photos could not be uploaded or looked up; zero
                // means uploads succeeded but the share or an early check failed.
                if (mFailedCount.get() > 0) {
                    Toast.makeText(getContext(), "图片发送失败 ,还有" + mFailedCount.get() + " 张未能发送。", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "共享图片给好友失败.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
