/*
 * Callbacks a single block upload sends to its owning file upload; in UploadBlock, every success,
 * failure or cancellation report is followed by onFinish.
 */
package com.yy.yyalbum.file.upload;

import com.yy.yyalbum.file.TaskResult;

interface OnBlockUploadProgressListener {
    void onStart();

    void onFinish();

    void onProgress(int blockId, int bytesWritten);

    void onSuccess(int blockId, TaskResult result);

    void onFailure(int blockId, TaskResult result);

    void onCancelled(int blockId);

}
