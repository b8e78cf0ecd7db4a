/*
 * Runnable that downloads one image identified by md5 and reports each stage to an optional
 * listener. run skips the work if cancel was already called; otherwise handleDownloadFile picks a
 * size code and a URI by image category, then issues a GET through the shared
 * DownloadModel.httpDownClient. The handler for that request turns HTTP outcomes into TaskResult
 * callbacks. The cancel flag is read again just before the request, and isCancel exposes it to
 * others, such as the handler, which is given this task.
 */
package com.yy.yyalbum.file.download;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.file.OnFileDownloadProgressListener;
import com.yy.yyalbum.file.TaskResult;
import com.yy.yyalbum.file.TaskResultCode;
import com.yy.yyalbum.file.util.UrlBuilder;
import com.yy.yyalbum.vl.VLDebug;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class DownloadFile implements Runnable{
	
	private File mFile;
	private int mUid;
	private ImageCat mImageCat;
	private String mFileMd5;
	
	/**
	 * Set by cancel and never cleared; it gates both run and the request in handleDownloadFile.
	 */
	private boolean mIsCancel;
	
	private ImageSizeType mSizeType;
	
	private OnFileDownloadProgressListener mListener;
	
	public DownloadFile(String fileMd5, String saveFilePath, int uid, ImageCat imageCat, ImageSizeType sizeType,  
			OnFileDownloadProgressListener listener) {
		
		this.mFileMd5 = fileMd5;
		// The File object is built from the path at construction; getFile exposes it, for example
		// to the handler that receives this task.
		this.mFile = new File(saveFilePath);
		this.mUid = uid;
		this.mImageCat = imageCat;
		this.mSizeType = sizeType;
		this.mListener = listener;
		this.mIsCancel = false;
	}
	
	@Override
	public void run() {
		if (true != this.mIsCancel) {
			handleDownloadFile();
		}
	}
	
	public File getFile() {
		return mFile;
	}
	
	public ImageCat getImageCat() {
		return mImageCat;
	}
	
	public String getFileMd5() {
		return mFileMd5;
	}
	
	public void cancel() {
		this.mIsCancel = true;
	}
	
	public boolean isCancel() {
		return this.mIsCancel;
	}
	
	private void handleDownloadFile() {
		// Defaults to small, so any size type other than ORIGIN or MIDDLE, including null, sends
		// 2.
		int mSizeTypeValue = 2;  //0-origin, 1-middle, 2-small
		
		if (mSizeType == ImageSizeType.ORIGIN) {
			mSizeTypeValue = 0;
		} else if (mSizeType == ImageSizeType.MIDDLE) {
			mSizeTypeValue = 1;
		}
		String downloadUri = null;
		if (mImageCat == ImageCat.SQUARE) {
			downloadUri = UrlBuilder.buildSquareDownloadUri(this.mUid, this.mFileMd5, mSizeTypeValue);
		} else if (mImageCat == ImageCat.AVATAR) {
			// avatar md5 field holds the download url itself
			downloadUri = mFileMd5;
		} else {
			downloadUri = UrlBuilder.buildSingleFileDownloadUri(mUid, mFileMd5, mSizeTypeValue);
		}
		VLDebug.logV(this.mFileMd5 + " start download...");
		// Checked again because cancel may be called between run starting and the request being
		// sent.
		if (true != mIsCancel) {
			DownloadModel.httpDownClient.syncGet(downloadUri, new FileAsyncHttpResponseHandler(this) {
				
				@Override
				public void onStart() {
					if (mListener != null) {
						mListener.onStart(mFileMd5);
					}
				}
				
				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					if (mListener != null) {
						mListener.onProgress(mFileMd5, bytesWritten, totalSize);
					}
				}
				
				@Override
				public void onFinish() {
					if (mListener != null) {
						mListener.onFinish(mFileMd5);
					}
				}
				
				@Override
				public void onSuccess(AsyncHttpResponseHandler.ResponseResult result) {
					if (mListener != null) {
						String content = null;
						try {
							if (result.getBtyeData() != null) {
								// Body bytes are decoded with the handler's charset; if decoding
								// fails, content stays null and only the stack trace is printed.
								content = new String(result.getBtyeData(), this.getCharset());
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						TaskResult rst = new TaskResult();
						// For example, status 200 with body ok gives "resCode:200,content:ok", and
						// SUCCESS is set whatever the status number.
						rst.description = "resCode:" + result.getStatuStates() + ",content:" + content;
						rst.resCode = TaskResultCode.SUCCESS;
						VLDebug.logD(mFileMd5 + " download success. " + rst.description);
						mListener.onSuccess(mFileMd5, rst);
					}
				}
				
				@Override
				public void onFailure(AsyncHttpResponseHandler.ResponseResult result) {
					if (mListener != null) {
						TaskResult downResult = new TaskResult();
						downResult.resCode = TaskResultCode.ERROR_UNKOWN;
						String failCause = "";
						// The message is the error's message plus, when present, its cause, as in
						// "timeout.cause:reset"; with no error it stays empty.
						if (result.getError() != null) {
							failCause = result.getError().getMessage();
							if (result.getError().getCause() != null) {
								failCause += ".cause:" + result.getError().getCause().getMessage();
							}
						}
						downResult.description = "resCode:" + result.getStatuStates() + ",errMsg=" + failCause;
						mListener.onFailure(mFileMd5, downResult);
						
					}
					// Logged outside the listener check, so a failure is recorded even when no
					// listener is set.
					VLDebug.logW(mFileMd5 + " download failed. code:" + result.getStatuStates() + ",errMsg="
							+ (result.getError() != null ? result.getError().getMessage() : ""));
				}
			});
		}
	}
}
