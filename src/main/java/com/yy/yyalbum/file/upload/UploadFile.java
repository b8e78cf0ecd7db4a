/*
 * Models one photo upload task that runs on a worker thread, and picks a single-request or
 * block-split subclass by file size. run() hands off to the subclass's doUpload(), which calls
 * checkRunCondition() before each attempt. That check validates the parameters, the file, the
 * network, the backup settings, the login, the space quota and the pause/cancel state. Every
 * outcome reaches the optional listener through the notify methods, each of which ends with
 * onFinish. The cancel and pause flags are volatile so another thread can set them while the
 * upload thread polls them.
 */
package com.yy.yyalbum.file.upload;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.file.OnFileUploadProgressListener;
import com.yy.yyalbum.file.PhotoType;
import com.yy.yyalbum.file.TaskResult;
import com.yy.yyalbum.file.TaskResultCode;
import com.yy.yyalbum.file.util.Utils;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.setting.SettingModel;
import com.yy.yyalbum.space.SpaceInfo;
import com.yy.yyalbum.space.SpaceModel;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLDebug;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

//一个上传文件的任务
//一个大文件的上传任务，需要分解为多个小的任务，由多个小任务组合成为一个上传文件的任务
public abstract class UploadFile extends UploadPriority implements Runnable {
	/**
	 * The total size is read once here, so later changes to the file do not update mTotalSize. The
	 * network and setting models are fetched from the application singleton for the later login
	 * and auto-backup checks.
	 */
	public UploadFile(String fileMd5, String filePath, ImageCat cat, PhotoType imageType, int opType, OnFileUploadProgressListener listener) {
		super(opType);
		this.mFileMd5 = fileMd5;
		this.mFilePath = filePath;
		this.mImageCat = cat;
		this.mImageType = imageType;
		this.mWasUploaded = false;
		this.mIsCancel = false;
		this.mFileListener = listener;
		this.mUploadedSize = 0;

		this.mFile = new File(mFilePath);
		mTotalSize =  mFile != null ? mFile.length() : 0;

		YYAlbumApplication yyApp = (YYAlbumApplication) YYAlbumApplication.instance();
		mNetModel = yyApp.getModel(NetModel.class);
		mSettingModel = yyApp.getModel(SettingModel.class);
	}
	
	/**
	 * Files larger than 716800 bytes (700 * 1024) use UploadBigFile. A file of exactly 716800
	 * bytes still goes to UploadSmallFile. A missing file reports length 0 and is also treated as
	 * small.
	 */
	public static UploadFile createInstance(String fileMd5, String filePath, ImageCat cat, PhotoType imageType,
											int opType, OnFileUploadProgressListener listener) {
		UploadFile file;
		if (needSplitBlock(new File(filePath))) {
			VLDebug.logV(fileMd5 + " Upload big file");
			file = new UploadBigFile(fileMd5, filePath, cat, imageType, opType, listener);
		} else {
			VLDebug.logV(fileMd5 + " Upload small file");
			file = new UploadSmallFile(fileMd5, filePath, cat, imageType, opType, listener);
		}
		return file;
	}

	private static boolean needSplitBlock(File file) {
		if (file != null && file.length() > 700 * 1024) {
			return true;
		}
		
		return false;
	}

	@Override
	public void run() {
		doUpload();
	}

	protected abstract void doUpload();
	
	public void setUploaded(boolean isUploaded) {
		this.mWasUploaded = isUploaded;
	}

	public boolean isUploaded() {
		return mWasUploaded;
	}
	
	/**
	 * cancel(true) has no effect once the task is marked uploaded. Cancelling also clears pause,
	 * so the cancel is what checkRunCondition reports. cancel(false) only clears the flag.
	 */
	public void cancel(boolean bCancel) {
		if(!bCancel) {
			mIsCancel = false;
		} else {
			if(!isUploaded()) {
				mIsCancel = true;
				mIsPause = false;
			}
		}
	}
	
	public boolean isCancelled() {
		return mIsCancel;
	}
	
	/**
	 * Pause is ignored once the task is cancelled or uploaded, so it cannot hide those final
	 * states.
	 */
	public void pause() {
		if(!isCancelled() && !isUploaded()) {
			mIsPause  = true;
		}
	}
	
	public void resume() {
		mIsPause = false;
	}
	
	public boolean isPause() {
		return mIsPause;
	}
	
	public File getFile() {
		return mFile;
	}
	
	/**
	 * Decodes the response body as UTF-8 and reads "rescode" and "information" from the JSON. An
	 * empty, null or unparsable body leaves the code at -1, which is then mapped through
	 * TaskResultCode.instance.
	 */
	protected TaskResult handleUploadFileResult(AsyncHttpResponseHandler.ResponseResult result) {
		TaskResult uploadResult = new TaskResult();

		String content = null;
		try {
			if(result.getBtyeData() != null) {
				content = new String(result.getBtyeData(), "UTF-8");
			} else {
				content = null;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		int resCode = -1;
		if(content != null && !content.equalsIgnoreCase("")) {
			try {
				JSONObject jsonResult = new JSONObject(content);
				
				if (jsonResult.has("rescode")) {
					resCode = jsonResult.getInt("rescode");
				}
				
				if(jsonResult.has("information")){
					uploadResult.description = jsonResult.getString("information");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		VLDebug.logV(mFileMd5 + " parse ResponseResult. resCode:" + resCode + ",info:" + uploadResult.description);
		
		uploadResult.resCode = TaskResultCode.instance(resCode);
		
		//rescode  0正常
		if( resCode != 0) {
			// For any non-zero code, the transport error's message (plus its cause's message)
			// replaces the server's "information" text when an error is present.
			Throwable e = result.getError();
			if(e != null) {
				uploadResult.description = e.getMessage();
				if(e.getCause() != null) {
					uploadResult.description += ".cause:" + e.getCause().getMessage();
				}
			}
			
			VLDebug.logW(mFileMd5 + " upload error: rescode=" + resCode + ",description:" + uploadResult.description);
		}
		
		return uploadResult;
	}

	/**
	 * The checks run in a fixed order, and the first that fails notifies the listener and returns
	 * false. An already-uploaded task therefore reports success before network, login or quota are
	 * checked. The size limit is 20971520 bytes (20 * 1024 * 1024), and a file of exactly that
	 * size is rejected.
	 */
	protected boolean checkRunCondition() {
		
		if(mFileMd5 == null || mImageCat == null || mImageType == null) {
			notifyError(mFileMd5, TaskResultCode.ERROR_BAD_PARAM, "");
			return false;
		}
		
		if(mFile == null || !mFile.exists() || mFile.length() == 0) {
			notifyError(mFileMd5, TaskResultCode.ERROR_FILE_NOT_VALID, "file  not exist or length is 0");
			return false;
		}
		
		if (mFile.length() >= 20 * 1024 * 1024) {
			notifyError(mFileMd5, TaskResultCode.ERROR_FILE_NOT_VALID, "file length must less 20M");
			return false;
		}
		
		if(isUploaded()) {
			notifySucessfully(mFileMd5);
			return false;
		}
		
		if(!NetworkStatUtils.isNetworkAvailable(YYAlbumApplication.instance())) {
			notifyFailure(mFileMd5, TaskResultCode.FAILURE_NETWORK_NOT_AVAILABLE, "");
			return false;
		}
		
		// The OP_TYPE_BACKUP_AUTO bit gates on the auto-backup settings check.
		if((mOpType & FileOpType.OP_TYPE_BACKUP_AUTO) == FileOpType.OP_TYPE_BACKUP_AUTO &&
				!mSettingModel.isSatisfyAutoBackup()) {
			notifyFailure(mFileMd5, TaskResultCode.ERROR_UPLOAD_FAIL, "(network or battery and so on) cann't satisfy auto backup conditon.");
			return false;
		}
		
		if(null == mNetModel || NetModel.ST_LOGOUT == mNetModel.loginST()) {
			notifyFailure(mFileMd5, TaskResultCode.FAILURE_NOT_LOGIN, " not login");
			return false;
		}
		
		// The space quota is checked only when both OP_TYPE_BACKUP bits are set; the upload stops once
		// used space reaches mRefSpace.
		if((mOpType & FileOpType.OP_TYPE_BACKUP) == FileOpType.OP_TYPE_BACKUP) {
			SpaceModel spaceModel = YYAlbumApplication.instance().getModel(SpaceModel.class);
			SpaceInfo info = spaceModel.getAvailableSpaceInfo();
			if(info.mRefSpace <= spaceModel.getUsedSpace()) {
				notifyFailure(mFileMd5, TaskResultCode.FAILURE_STORAGE_LIMITED, "");
				return false;
			}
		}
		
		// Pause is checked before cancel. cancel(true) clears pause, so both flags are normally
		// not set together.
		if(isPause()) {
			notifyPause(mFileMd5);
			return false;
		} else if(isCancelled()) {
			notifyCancelled(mFileMd5);
			return false;
		} else if(Thread.currentThread().isInterrupted()) {
			if(isPause()){
				notifyPause(mFileMd5);
			} else if(isCancelled())
				notifyCancelled(mFileMd5);
			
			notifyFailure(mFileMd5, TaskResultCode.ERROR_UPLOAD_FAIL, "upload is isInterrupted(not cancel,not pause)");
			return false;
		}
		
		// Only in debug builds, the whole file is hashed again and compared with the given md5
		// before each attempt.
		if(VLDebug.DEBUG) {
			String tmpMd5 = Utils.fileMd5(mFile);
			if(!tmpMd5.equals(mFileMd5)) {
				VLDebug.logW(" md5 is inconsistent.real : "+tmpMd5+",but is setted " + mFileMd5);
				notifyError(mFileMd5, TaskResultCode.ERROR_MD5_NOT_VALID, "");
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * The base task never asks to be retried. Subclasses override this to count attempts.
	 */
	public boolean needRetry() {
		return false;
	}
	
	/**
	 * Logs and reports using mFileMd5, not the parameter.
	 */
	protected void notifySucessfully(String fileMd5) {
		VLDebug.logV(mFileMd5 + " had uploaded.");
		if (mFileListener != null) {
			mFileListener.onSuccess(mFileMd5, new TaskResult((TaskResultCode.SUCCESS), ""));
			mFileListener.onFinish(mFileMd5);
		}
	}

	/**
	 * A pause reaches the listener as a failure with FAILURE_PAUSE, followed by onFinish.
	 */
	protected void notifyPause(String fileMd5) {
		VLDebug.logD(mFileMd5 + " had been paused");
		notifyFailure(fileMd5, TaskResultCode.FAILURE_PAUSE, "");
	}
	
	protected void notifyCancelled(String fileMd5) {
		VLDebug.logD(mFileMd5 + " had been cancelled.");
		if (mFileListener != null) {
			mFileListener.onCancelled(mFileMd5);
			mFileListener.onFinish(mFileMd5);
		}
	}
	
	protected void notifyFailure(String fileMd5, TaskResultCode resState, String description) {
		VLDebug.logW(mFileMd5 + " failure.resState:" + resState + " desc:" + description);
		if(mFileListener != null) {
			mFileListener.onFailure(mFileMd5, new TaskResult(resState, description));
			mFileListener.onFinish(mFileMd5);
		}
	}
	
	protected void notifyError(String fileMd5, TaskResultCode resState, String desc) {
		VLDebug.logW(mFileMd5 + " error. desc: " + desc);
		notifyFailure(fileMd5, resState, desc);
	}

	protected volatile boolean mIsCancel;
	protected	volatile boolean mIsPause;
	protected String mFileMd5;
	protected String mFilePath;
	protected ImageCat mImageCat;
	protected PhotoType mImageType;
	/**
	 * Byte counts used for progress. mUploadedSize is advanced by the subclass as data is written.
	 */
	protected long mTotalSize;
	protected long mUploadedSize;
	protected boolean mWasUploaded;
	protected File mFile;
	protected OnFileUploadProgressListener mFileListener;
	protected static final String TAG = UploadFile.class.getSimpleName();

	protected NetModel mNetModel;
	protected SettingModel mSettingModel;
	
}
