/*
 * Uploads a large file in 512000-byte blocks. The file is split into UploadBlock runnables, with
 * blocks that the database records as already stored marked done, and these run on the shared
 * block executor. As every block's listener, this class counts successes, failures and
 * cancellations. Once the count reaches the block total, handleResult reports pause, cancel or
 * failure, or posts a merge request listing every block id, whose outcome goes to the file
 * listener before the stored block records are cleared. pause and cancel flag every block, and
 * resume resets the counters and latch so the next round counts from zero.
 */
package com.yy.yyalbum.file.upload;

import android.util.SparseArray;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.file.OnFileUploadProgressListener;
import com.yy.yyalbum.file.PhotoType;
import com.yy.yyalbum.file.TaskResult;
import com.yy.yyalbum.file.TaskResultCode;
import com.yy.yyalbum.file.util.UploadedBlockUtil;
import com.yy.yyalbum.file.util.UrlBuilder;
import com.yy.yyalbum.vl.VLDebug;

import java.io.File;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadBigFile extends UploadFile implements OnBlockUploadProgressListener {

    /**
     * Block tasks keyed by their 1-based block id; rebuilt by spliteFileBlock on each upload
     * round.
     */
    protected SparseArray<UploadBlockTask> mUploadingBlockTaskList = null;
    protected int mTotalBlockCount;
    /**
     * Incremented from block threads; the sum of these three counters is compared with
     * mTotalBlockCount in handleResult.
     */
    protected AtomicInteger mCurUploadedBlocks;
    protected AtomicInteger mFailureBlocks;
    protected AtomicInteger mCancelledBlocks;

    /**
     * Ids, as decimal strings, of blocks the database records as already uploaded for this md5;
     * loaded during the split.
     */
    protected Set<String> mUploadedBlockIdSet;
    /**
     * Set once onStart has been forwarded to the file listener; needRetry only allows a retry
     * while this is false.
     */
    protected boolean mHadStart;
    /**
     * Makes handleResult report the final outcome only once, even though every block's onFinish
     * calls it.
     */
    protected volatile boolean mLatch;

    public UploadBigFile(String fileMd5, String path, ImageCat imageCat, PhotoType imageType, int opType,
            OnFileUploadProgressListener fileListener) {
        super(fileMd5, path, imageCat, imageType, opType, fileListener);

        init();
    }

    private void init() {
        mCurUploadedBlocks = new AtomicInteger(0);
        mFailureBlocks = new AtomicInteger(0);
        mCancelledBlocks = new AtomicInteger(0);
        mHadStart = false;
        mLatch = false;

    }

    @Override
    protected void doUpload() {
        if (this.checkRunCondition()) {
            handleMultiFileBlockUpload();
        }
    }

    /**
     * Retry is only allowed if no block ever reported a start and the merge has not succeeded.
     */
    @Override
    public boolean needRetry() {
        return !mHadStart && !mWasUploaded;
    }

    /**
     * Flags every block as cancelled, so an in-flight write throws and a queued block reports
     * cancellation instead of posting.
     */
    @Override
    public void cancel(boolean bCancel) {
        super.cancel(bCancel);
        if (true == mIsCancel) {
            cancelAllBlockTask(mIsCancel);
        }
    }

    @Override
    public void pause() {
        super.pause();
        // Blocks are stopped through the same cancel flag; handleResult tells pause from cancel by
        // asking isPause first.
        this.cancelAllBlockTask(true);
    }

    @Override
    public void resume() {
        super.resume();
        // Clears the counters, start flag and latch so a fresh round is not judged by the previous
        // one.
        init();
    }

    /**
     * Fails the file at once if the executor is shut down; otherwise submits every block,
     * including ones already uploaded, which only report success without posting.
     */
    private void handleMultiFileBlockUpload() {
        if (UploadModel.getBlockExecutorServices().isShutdown()) {
            VLDebug.logW("block executor is shut down.");
            notifyFailure(mFileMd5, TaskResultCode.ERROR_UPLOAD_FAIL, "block executor is shut down.");
            return;
        }

        spliteFileBlock(mFile);

        VLDebug.Assert(mUploadingBlockTaskList != null);
        mTotalBlockCount = mUploadingBlockTaskList.size();
        VLDebug.Assert(mTotalBlockCount > 0);

        for (int i = 0; i < mTotalBlockCount; i++) {
            UploadBlockTask newBlockTask = (UploadBlockTask) mUploadingBlockTaskList.valueAt(i);
            UploadModel.getBlockExecutorServices().execute(newBlockTask.mBlock);
        }
    }

    /**
     * Builds one task per 512000-byte range and marks each as uploaded if its id appears in the
     * stored set.
     */
    private void spliteFileBlock(File file) {
        VLDebug.Assert(file != null);
        long len = file.length();
        // For example, 1200000 bytes gives ceil(2.34) = 3 blocks of 512000, 512000 and 176000
        // bytes. The division is done in long arithmetic so very large files keep their last block.
        mTotalBlockCount = (int) ((len + 511999L) / 512000L);

        // The list is reused across rounds and cleared, so stale tasks from an earlier split never
        // remain.
        if (mUploadingBlockTaskList == null) {
            mUploadingBlockTaskList = new SparseArray<UploadBlockTask>(mTotalBlockCount);
        }

        mUploadingBlockTaskList.clear();

        VLDebug.logV(mFileMd5 + " split " + String.valueOf(mTotalBlockCount) + " blocks");
        mUploadedBlockIdSet = UploadedBlockUtil.queryUploadedBlocksFromDb(mFileMd5);

        for (int i = 0; i < mTotalBlockCount; i++) {
            UploadBlockTask newBlockTask = new UploadBlockTask();
            // The last block takes only the remaining bytes; offsets are longs, so files over
            // 2 GB keep theirs.
            int curBlockSize = (int) Math.min(512000L, (len - 512000L * i));
            // Block ids start at 1; cancelAllBlockTask and the merge request both rely on ids
            // running 1 to mTotalBlockCount.
            int blockId = i + 1;
            newBlockTask.mBlock = new UploadBlock(mFileMd5, mFile, mImageCat, mImageType.getType(), blockId,
                    512000L * i, curBlockSize, this, mNetModel.sdkUserData().uid);
            newBlockTask.mBlock.setOpType(mOpType);
            // A marked block reports its full size as uploaded, so progress starts from the bytes
            // already stored.
            newBlockTask.mBlock.setUploaded(mUploadedBlockIdSet.contains(String.valueOf(blockId)));

            mUploadingBlockTaskList.put(blockId, newBlockTask);
        }
    }

    /**
     * Holder for one block runnable, stored in mUploadingBlockTaskList.
     */
    public class UploadBlockTask {
        public UploadBlock mBlock;
    }

    /**
     * Looks blocks up by id 1 to mTotalBlockCount; before any split the list is null and the count
     * is zero, so the loop does nothing.
     */
    private void cancelAllBlockTask(boolean bCancel) {
        for (int i = 0; i < mTotalBlockCount; i++) {
            UploadBlockTask cancelTask = mUploadingBlockTaskList.get(i + 1);
            if (cancelTask != null && cancelTask.mBlock != null) {
                cancelTask.mBlock.cancel(bCancel);
            }
        }
    }

    /**
     * Posts the merge request listing every block id; with three blocks the blocks parameter is
     * "1,2,3".
     */
    private void mergeFileBlock() {
        if (checkRunCondition()) {
            RequestParams mergeRp = new RequestParams();

            StringBuilder blockIdSb = new StringBuilder();
            int blockCnt = mUploadingBlockTaskList.size();
            for (int i = 0; i < blockCnt; i++) {
                blockIdSb.append(i + 1);
                if (i != blockCnt - 1) {
                    blockIdSb.append(",");
                }
            }
            mergeRp.put("blocks", blockIdSb.toString());

            long fileTime = mFile.lastModified();
            String url = UrlBuilder.buildMergeBlockUri(mNetModel.sdkUserData().uid, mFileMd5, fileTime, null,
                    mFile.length(), mImageType.getType());
            VLDebug.logV(mFileMd5 + " request merge block.");
            // The response handler reports success only when the parsed result code is SUCCESS,
            // and records that in mWasUploaded for needRetry.
            UploadModel.httpUpClient.syncPost(url, mergeRp, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(AsyncHttpResponseHandler.ResponseResult result) {
                    TaskResult uploadResult = handleUploadFileResult(result);
                    if (TaskResultCode.SUCCESS != uploadResult.resCode) {
                        mWasUploaded = false;
                        mFileListener.onFailure(mFileMd5, uploadResult);
                    } else {
                        mWasUploaded = true;
                        mFileListener.onSuccess(mFileMd5, uploadResult);
                    }
                }

                @Override
                public void onFailure(AsyncHttpResponseHandler.ResponseResult result) {
                    TaskResult uploadResult = handleUploadFileResult(result);
                    mFileListener.onFailure(mFileMd5, uploadResult);
                }

                @Override
                public void onFinish() {
                    // Stored block records are removed after the merge whether it succeeded or
                    // failed, so a later attempt uploads all blocks again.
                    UploadedBlockUtil.removeUploadedBlocksFromDb(mFileMd5);
                    if (mFileListener != null) {
                        mFileListener.onFinish(mFileMd5);
                    }
                }
            });
        }
    }

    /**
     * mHadStart is set only when a listener exists, so without one needRetry keeps allowing
     * retries.
     */
    private void notifyStart() {
        if (mFileListener != null) {
            mFileListener.onStart(mFileMd5);
            mHadStart = true;
        }
    }

    /**
     * Recomputes the total as the sum of every block's uploaded size rather than adding
     * bytesWritten, so block threads reporting at once cannot double count; the lock keeps the sum
     * and its report together.
     */
    @Override
    public void onProgress(int uploadingBlockId, int bytesWritten) {
        if (mFileListener != null) {
            synchronized (this) {
                mUploadedSize = 0L;
                for (int i = 0; i < mUploadingBlockTaskList.size(); i++) {
                    UploadBlockTask blockStatus = mUploadingBlockTaskList.valueAt(i);
                    mUploadedSize += blockStatus.mBlock.getUploadedSize();
                }
                mFileListener.onProgress(mFileMd5, (int) mUploadedSize);
            }
        }
    }

    /**
     * Forwards only the first start: the unlocked counter check skips the lock once any block has
     * succeeded, and mHadStart inside the lock stops a second notify.
     */
    @Override
    public void onStart() {
        if (mCurUploadedBlocks.get() == 0) {
            synchronized (this) {
                if (!mHadStart) {
                    notifyStart();
                }
            }
        }
    }

    // NOTIFY OnBlockUploadProgressListener
    @Override
    public void onFinish() {
        // Each block calls this once after its final report, so handleResult sees the counters
        // grow to the block total.
        handleResult();
    }

    /**
     * Blocks loaded as already uploaded are counted but not written to the database again.
     */
    @Override
    public void onSuccess(int uploadingBlockId, TaskResult result) {
        UploadBlockTask sucessTask = mUploadingBlockTaskList.get(uploadingBlockId);
        if (sucessTask != null) {
            // 避免重复插入
            if (!mUploadedBlockIdSet.contains(String.valueOf(uploadingBlockId))) {
                UploadedBlockUtil.addUploadedBlocksIntoDb(mFileMd5, String.valueOf(uploadingBlockId));
            }
            mCurUploadedBlocks.incrementAndGet();
        }
    }

    /**
     * One failed block cancels all others; those then report cancellation, and handleResult
     * reports failure unless the file was paused or cancelled.
     */
    @Override
    public void onFailure(int uploadingBlockId, TaskResult result) {
        UploadBlockTask failTask = mUploadingBlockTaskList.get(uploadingBlockId);
        if (failTask != null) {
            VLDebug.logW(mFileMd5 + ", blockid=" + uploadingBlockId + ",failed");
            cancelAllBlockTask(true);
            mFailureBlocks.incrementAndGet();
        }
    }

    @Override
    public void onCancelled(int uploadingBlockId) {
        VLDebug.logW(mFileMd5 + ",blockid=" + uploadingBlockId + ",onCancelled");
        UploadBlockTask cancelTask = mUploadingBlockTaskList.get(uploadingBlockId);
        if (cancelTask != null) {
            mCancelledBlocks.incrementAndGet();
        }

    }

    /**
     * Cancellation is checked before failure. For example, with 3 blocks where block 2 fails and
     * blocks 1 and 3 are then cancelled, the count reaches 3 and, if not paused or cancelled,
     * failure is reported; only when all 3 succeed is the merge posted.
     */
    private synchronized void handleResult() {
        int curHandledCnt = mCancelledBlocks.get() + mFailureBlocks.get() + mCurUploadedBlocks.get();
        if (curHandledCnt >= mTotalBlockCount && true != mLatch) {
            mLatch = true;
            if (mCancelledBlocks.get() > 0) {
                if (this.isPause()) {
                    notifyPause(mFileMd5);
                } else if (this.isCancelled()) {
                    notifyCancelled(mFileMd5);
                } else {
                    notifyFailure(mFileMd5, TaskResultCode.ERROR_UPLOAD_FAIL, "");
                }
            } else if (mFailureBlocks.get() > 0) {
                notifyFailure(mFileMd5, TaskResultCode.ERROR_UPLOAD_FAIL, "");
            } else {
                mergeFileBlock();
            }

        }
    }

}
