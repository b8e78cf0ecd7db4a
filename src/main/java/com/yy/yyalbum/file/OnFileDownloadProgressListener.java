/*
 * Callbacks for a download's lifecycle, each keyed by the file's md5 string, with progress also
 * reporting the total size.
 */
package com.yy.yyalbum.file;

public interface OnFileDownloadProgressListener {
	void onProgress(String fileMd5, int bytesWritten, int totalSize);
	void onStart(String fileMd5);
	void onFinish(String fileMd5);
	void onCancelled(String fileMd5);
	void onSuccess(String fileMd5, TaskResult rst);
	void onFailure(String fileMd5, TaskResult rst);
}
