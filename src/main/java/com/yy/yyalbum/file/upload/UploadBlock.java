/*
 * Uploads one byte range of a file as a runnable task. run repeatedly calls checkRunCondition,
 * which either reports success, cancellation or failure to the listener and stops the loop, or
 * allows another attempt. Each attempt posts the range synchronously through BlockFileHttpEntry,
 * which streams the bytes via writeTo. The HTTP callbacks set mSuccess, mResult and the retry
 * count, which the next checkRunCondition reads, while cancel and the owner's progress sum act on
 * the same fields from other threads.
 */
package com.yy.yyalbum.file.upload;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.file.TaskResult;
import com.yy.yyalbum.file.TaskResultCode;
import com.yy.yyalbum.file.util.UrlBuilder;
import com.yy.yyalbum.netreq.HttpTraffics;
import com.yy.yyalbum.setting.SettingModel;
import com.yy.yyalbum.vl.VLDebug;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadBlock extends UploadPriority implements Runnable {

    private String mFileMd5;

    private ImageCat mImageCat;
    
    private File mFile;

    private int mImageType;

    private int mBlockId;

    private long mStartPos;

    private int mBlockSize;

    /**
     * Bytes of this block sent in the current attempt, or the full block size once marked as
     * uploaded.
     */
    private int mUploadedBlcokSize;
    
    private long mUid;

    /**
     * Number of attempts made; checkRunCondition stops retrying at three.
     */
    protected AtomicInteger mRetryCnt;

    private OnBlockUploadProgressListener mListener;

    /**
     * Volatile because cancel is called from other threads while writeTo polls it.
     */
    private volatile boolean mCancelled;

    private boolean mSuccess;

    protected TaskResult mResult;

    protected SettingModel mSettingModel;

    public UploadBlock(String md5, File file, ImageCat imageCat, int imageType, int blockId, long startPos,
            int blockSize, OnBlockUploadProgressListener listener, long uid) {
        // The superclass gets OP_TYPE_BACKUP_AUTO here; UploadBigFile then calls setOpType with
        // the file's own type.
        super(FileOpType.OP_TYPE_BACKUP_AUTO);

        mFileMd5 = md5;
        mImageCat = imageCat;
        mImageType = imageType;
        mBlockId = blockId;
        mStartPos = startPos;
        mBlockSize = blockSize;
        mListener = listener;
        mFile = file;
        mUploadedBlcokSize = 0;
        mRetryCnt = new AtomicInteger(0);
        mUid = uid;
        mCancelled = false;
        mSuccess = false;
        YYAlbumApplication yyApp = (YYAlbumApplication)YYAlbumApplication.instance();
        mSettingModel = yyApp.getModel(SettingModel.class);
    }

    /**
     * A block marked uploaded never posts: run reports success on its first check, and its size
     * counts fully toward progress.
     */
    public void setUploaded(boolean isUploaded) {
        mSuccess = isUploaded;
        mUploadedBlcokSize = mSuccess ? mBlockSize : 0;
    }

    public boolean isUploaded() {
        return mSuccess;
    }

    /**
     * Each pass counts an attempt. For example, with three failures the count goes 1, 2, 3, and
     * the fourth check reports failure with the last result.
     */
    @Override
    public void run() {
        while (checkRunCondition()) {
            mRetryCnt.incrementAndGet();
            handleSingleBlockUpload();
        }
    }

    /**
     * Success is tested before cancellation, so a finished block is never reported as cancelled.
     * Each reporting branch is followed by onFinish exactly once, because returning false ends
     * run.
     */
    protected boolean checkRunCondition() {
        boolean isRun = false;
        if (mSuccess) {
            VLDebug.logV(mFileMd5 + ",block id=" + mBlockId + " upload sucess");
            if (mListener != null) {
                mListener.onSuccess(mBlockId, mResult);
                mListener.onFinish();
            }
        } else if (isCancelled()) {
            VLDebug.logI(mFileMd5 + ",block id=" + mBlockId + " checkRunCondition isCancelled");
            if (mListener != null) {
                mListener.onCancelled(mBlockId);
                mListener.onFinish();
            }
        } else if (FileOpType.OP_TYPE_BACKUP_AUTO == (mOpType & FileOpType.OP_TYPE_BACKUP_AUTO)
                && !mSettingModel.isSatisfyAutoBackup()) {
            mResult = new TaskResult(TaskResultCode.ERROR_UPLOAD_FAIL,
                    "(network or battery) cann't satisfy auto backup conditon.");
            notifyFailure(mBlockId, mResult);
        } else if (mRetryCnt.get() >= 3) {
            VLDebug.logW(mFileMd5 + ",block id=" + mBlockId + " failure");
            notifyFailure(mBlockId, mResult);
        } else {
            isRun = true;
        }

        return isRun;
    }

    public void cancel(boolean bCancel) {
        mCancelled = bCancel;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    private void notifyFailure(int blockId, TaskResult result) {
        VLDebug.logW(mFileMd5 + ",Block id =" + blockId + ", result=" + result);
        if (mListener != null) {
            mListener.onFailure(blockId, result);
            mListener.onFinish();
        }
    }

    /**
     * The post is synchronous, so the callbacks have set mSuccess or mResult before run checks
     * again.
     */
    private void handleSingleBlockUpload() {
        final BlockFileHttpEntry httpEntry = new BlockFileHttpEntry(this, "photo");
        String url = UrlBuilder.buildUploadBlockUrl(mUid, mFileMd5, null, mImageType,
                mBlockId, mStartPos, mBlockSize);
        
        UploadModel.httpUpClient.syncPost(null, url, httpEntry, null, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                // Progress for this block restarts from zero on every attempt.
                mUploadedBlcokSize = 0;
                mListener.onStart();
                VLDebug.logV(mFileMd5 + ",start block id=" + "begin block(" + String.valueOf(mBlockId)
                        + ") : startPos:" + String.valueOf(mStartPos) + " :  blockSize:" + String.valueOf(mBlockSize));
            }

            @Override
            public void onSuccess(AsyncHttpResponseHandler.ResponseResult result) {
                long length = httpEntry.getContentLength();
                HttpTraffics.instance().markSend(mImageCat, length);
                // Setting the count to the cap ensures no further attempt starts; the next check
                // reports success.
                mRetryCnt.set(3);
                mSuccess = true;
            }

            @Override
            public void onFailure(AsyncHttpResponseHandler.ResponseResult result) {
                mSuccess = false;
                // The failure description is the response body decoded as UTF-8, followed by the
                // error message when one exists.
                mResult = new TaskResult();
                mResult.resCode = TaskResultCode.ERROR_UPLOAD_BLOCK_FAIL;
                try {
                    mResult.description = result.getBtyeData() != null ? new String(result.getBtyeData(), "UTF-8")
                            : null;
                    Throwable e = result.getError();
                    if (e != null) {
                        mResult.description += ". errorMsg:" + e.getMessage();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                VLDebug.logV(mFileMd5 + ",block id= (" + String.valueOf(mBlockId) + ") :finish");
            }
        });
    }

    public String getFileName() {
        return mFile.getName();
    }

    public int getBlockSize() {
        return mBlockSize;
    }

    public int getBlockId() {
        return mBlockId;
    }

    public int getUploadedSize() {

        return mUploadedBlcokSize;
    }

    /**
     * When cancelled or interrupted after a write, it closes both streams and throws IOException,
     * so the post fails and the next check reports cancellation.
     */
    void writeTo(OutputStream out) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(mFile, "r");
        // Only bytes from mStartPos up to mBlockSize are sent; the final read is shortened so it
        // stops at the block end.
        raf.seek(mStartPos);

        byte[] b = new byte[4096];
        int n = 0;
        mUploadedBlcokSize = 0;
        // report progress every 16 buffer writes
        int freq = 16;
        // The loop stops at the block size or at end of file. A 176000-byte block takes 42 full
        // 4096-byte reads (172032 bytes), then a final read of 3968.
        while ((mUploadedBlcokSize < mBlockSize)
                && (n = raf.read(b, 0, Math.min(4096, mBlockSize - mUploadedBlcokSize))) != -1) {
            out.write(b, 0, n);
            mUploadedBlcokSize += n;
            if (Thread.currentThread().isInterrupted() || isCancelled()) {
                raf.close();
                out.close();
                VLDebug.logV(mFileMd5 + ",block id=" + "block(" + mBlockId + ") interrupted. close all io."
                        + mUploadedBlcokSize + "/" + mBlockSize);
                throw new IOException("block(" + mBlockId + ") cancelled or paused." + mUploadedBlcokSize + "/"
                        + mBlockSize);
            } else if (mListener != null) {
                // With full buffers, progress is reported every 65536 bytes.
                freq--;
                if (freq == 0) {
                    out.flush();
                    freq = 16;
                    mListener.onProgress(mBlockId, mUploadedBlcokSize);
                }
            }
        }
        out.flush();
        raf.close();
    }
}
