/*
 * Uploads a file of at most 716800 bytes as one POST and tries up to three times. doUpload loops
 * on checkRunCondition(), and each pass increments the attempt counter and makes a request. The
 * response callbacks store the parsed result and mark success. The counter is the shared state:
 * reaching 3 ends the loop, whether through success, an error or too many failures.
 */
package com.yy.yyalbum.file.upload;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.file.OnFileUploadProgressListener;
import com.yy.yyalbum.file.PhotoType;
import com.yy.yyalbum.file.TaskResult;
import com.yy.yyalbum.file.TaskResultCode;
import com.yy.yyalbum.file.util.UrlBuilder;
import com.yy.yyalbum.netreq.HttpTraffics;
import com.yy.yyalbum.vl.VLDebug;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadSmallFile extends UploadFile {
	public UploadSmallFile(String fileMd5, String filePath, ImageCat cat, PhotoType imageType,
						   int opType, OnFileUploadProgressListener listener) {
		super(fileMd5, filePath, cat, imageType, opType, listener);
	}

	/**
	 * After a success the next check finds the task uploaded, so the superclass check sends the
	 * success notification. After three failures the override reports the last result as an error.
	 */
	@Override
	protected void doUpload() {
		while(checkRunCondition()) {
			mRetryFileCnt.incrementAndGet();
			handleSingleUpload();
		}
	}
	
	@Override
	protected boolean checkRunCondition() {
		boolean rest = super.checkRunCondition();
		
		if(rest) {
			// Example: attempts 1, 2 and 3 fail and the counter reads 3, so the last stored result
			// is reported and the loop stops.
			if(mRetryFileCnt.get() == 3) {
				if(mResult != null) {
					notifyError(mFileMd5, mResult.resCode, mResult.description);
				} else {
					notifyError(mFileMd5, TaskResultCode.ERROR_UPLOAD_FAIL, "");
				}
			} else {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Clears the last result and the attempt count, so a resumed task gets three fresh attempts.
	 */
	@Override
	public void resume() {
		super.resume();		
		mResult = null;
		mRetryFileCnt.set(0);
	}

	@Override
	public boolean needRetry() {
		return !mWasUploaded && mRetryFileCnt.get() < 3;
	}

	/**
	 * Pins the counter at 3, so needRetry() returns false and any later check stops. This includes
	 * errors raised by the superclass checks, which dispatch here.
	 */
	@Override
	protected void notifyError(String fileMd5, TaskResultCode resState, String desc) {
		VLDebug.logW(fileMd5 + ", notify error");
		mRetryFileCnt.set(3);
		super.notifyError(fileMd5, resState, desc);
	}

	/**
	 * The URI carries the user id, md5, modification time, length and photo type. The entity
	 * streams the file back through this object.
	 */
	private void handleSingleUpload() {
		long time = mFile.lastModified();

		long uid = mNetModel.sdkUserData().uid;
		String uri = UrlBuilder.buildSingleFileUploadUri(uid, mFileMd5, time, (int) mFile.length(), mImageType.getType());

		VLDebug.logV(mFileMd5 + " handleSingleUpload");

		final SingleFileHttpEntity entity = new SingleFileHttpEntity("photo", UploadSmallFile.this);
		UploadModel.httpUpClient.syncPost(null, uri, entity, null, new TextHttpResponseHandler() {

					@Override
					public void onStart() {
						// The byte count restarts on each attempt.
						mUploadedSize = 0;
						if (mFileListener != null) {
							mFileListener.onStart(mFileMd5);
						}
					}

					@Override
					public void onFinish() {
						VLDebug.logD("small file " + mFileMd5 + " upload finish.");
					}

					@Override
					public void onSuccess(AsyncHttpResponseHandler.ResponseResult result) {
						// Sent bytes are counted in traffic statistics only when the request
						// succeeds.
						long length = entity.getContentLength();
						HttpTraffics.instance().markSend(mImageCat, length);
						handleResultByRetry(result);
					}

					@Override
					public void onFailure(AsyncHttpResponseHandler.ResponseResult result) {
						handleResultByRetry(result);
					}
				});


	}
	
	
	/**
	 * Setting the counter to 3 on success keeps needRetry() false. mWasUploaded then makes the
	 * next checkRunCondition send the success notification.
	 */
	private void handleResultByRetry(AsyncHttpResponseHandler.ResponseResult result) {		
		mResult = handleUploadFileResult(result);
		if (TaskResultCode.SUCCESS == mResult.resCode) {
			mRetryFileCnt.set(3);
			mWasUploaded = true;
			VLDebug.logD("small file " + mFileMd5 + " upload sucess.");
		}else {				
			VLDebug.logW("small file " + mFileMd5 + " upload failure.");
		}
	}
	
	/**
	 * Copies the file in 4096-byte chunks. Throwing IOException on interrupt, cancel or pause
	 * aborts the request mid-body.
	 */
	void writeFileTo(OutputStream outstream) throws IOException {
		InputStream is = new FileInputStream(mFile);
		byte[] tmp = new byte[4096];
		int len;
		int freq = 4;

		while ((len = is.read(tmp)) != -1) {
			mUploadedSize += len;
			outstream.write(tmp, 0, len);
			if (Thread.currentThread().isInterrupted()
					|| isCancelled()
					|| isPause()) {
				outstream.close();
				is.close();
				VLDebug.logV("small file " + mFileMd5 + " cancelled or paused. will throw ioexception.");
				throw new IOException("file (" + mFileMd5 + ") cancelled or paused." + mUploadedSize + "/"+ mTotalSize);
			}

			// Progress is reported every fourth chunk. Example: a 20000-byte file yields chunks of
			// 4096, 4096, 4096, 4096 and 3616 bytes, so one report of 16384 is sent, followed by
			// only the final flush.
			if(mFileListener != null && --freq == 0) {
				outstream.flush();
				mFileListener.onProgress(mFileMd5, (int)mUploadedSize);
				freq = 4;
			}
		}
		outstream.flush();
		is.close();
	}
	
	protected TaskResult mResult;
	protected AtomicInteger mRetryFileCnt = new AtomicInteger(0);
}
