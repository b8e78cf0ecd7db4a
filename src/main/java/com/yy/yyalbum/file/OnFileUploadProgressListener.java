/*
 * Callbacks for an upload's lifecycle keyed by md5; unlike the download listener, progress carries
 * no total size.
 */
package com.yy.yyalbum.file;

public interface OnFileUploadProgressListener {
	void onProgress(String fileMd5, int bytesWritten);
	void onStart(String fileMd5);
	void onFinish(String fileMd5);
	void onCancelled(String fileMd5);
	void onSuccess(String fileMd5, TaskResult rst);
	void onFailure(String fileMd5, TaskResult rst);
}
