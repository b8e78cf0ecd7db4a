/*
 * Upload counterpart of the empty download adapter: each callback does nothing, letting subclasses
 * override only the ones they need.
 */
package com.yy.yyalbum.file;

public class SimpleUploadListener implements OnFileUploadProgressListener {

	@Override
	public void onProgress(String fileMd5, int bytesWritten) {
		
	}

	@Override
	public void onStart(String fileMd5) {
		
	}

	@Override
	public void onFinish(String fileMd5) {
		
	}

	@Override
	public void onCancelled(String fileMd5) {
		
	}

	@Override
	public void onSuccess(String fileMd5, TaskResult rst) {
		
	}

	@Override
	public void onFailure(String fileMd5, TaskResult rst) {
		
	}

}
