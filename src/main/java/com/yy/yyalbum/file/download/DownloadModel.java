/*
 * Runs photo downloads keyed by file md5 on a pool of three background-priority threads, and
 * passes each download's reports to per-md5 listeners and a per-request result handler.
 * addDownloadTask checks the network and login state, then gets or creates the md5's
 * DownloadingTask in a shared concurrent map. It then either submits a DownloadFile that reports
 * back to this model or, if that md5 is already busy, queues the request behind it. The model's
 * own listener callbacks update the task's status and sizes and notify its listeners; onFinish
 * removes the entry and starts the next queued request. Cancels, a Wi-Fi disconnect, and offline
 * or logout messages end the work; the last two also shut the pool, which is rebuilt on the next
 * request.
 */
package com.yy.yyalbum.file.download;

import android.net.NetworkInfo;
import android.os.Process;

import com.loopj.android.http.FixedHttpClient;
import com.yy.yyalbum.YYAlbumBaseModel;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.file.OnFileDownloadProgressListener;
import com.yy.yyalbum.file.PriorityThreadFactory;
import com.yy.yyalbum.file.TaskResult;
import com.yy.yyalbum.file.TaskResultCode;
import com.yy.yyalbum.file.TaskStatus;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLResHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Each DownloadFile it creates gets this model as its listener, so the on* callbacks below receive
 * the worker reports, keyed by md5.
 */
public class DownloadModel extends YYAlbumBaseModel implements OnFileDownloadProgressListener{
	
	public static FixedHttpClient httpDownClient = new FixedHttpClient();
	/**
	 * One entry per md5: created by a request or a listener registration, and removed by onFinish,
	 * by a cancel of work that never started, or by clearing on logout; check-then-change
	 * sequences hold this map's monitor.
	 */
	private ConcurrentHashMap<String, DownloadingTask> mDownloadingTaskMap = new ConcurrentHashMap<String, DownloadingTask>();
	/**
	 * Null after an offline or logout message, until the next request or queued start rebuilds it.
	 */
	private ExecutorService mDownloadFileService;
	
	@Override
	protected void onCreate() {

		ensureDownloadExectorServiceValid();
		
		// Only a Wi-Fi disconnect triggers this; it cancels every download but leaves the pool
		// running, unlike the logout path.
		NetworkStatUtils.addWifiStateListener(new NetworkStatUtils.WifiStateListener() {

			@Override
			public void onWifiStateChanged(final NetworkInfo.State networkState) {
				
				VLDebug.logV("wifi state change:" + networkState.toString());
			    if (NetworkInfo.State.DISCONNECTED == networkState) {
					cancelAllDownloadTask();
			        }
			}
		});
		super.onCreate();
	}

	private void ensureDownloadExectorServiceValid(){
		// Three threads cap concurrent downloads; further submits wait in the pool's queue.
		if (mDownloadFileService == null || mDownloadFileService.isShutdown()) {
			mDownloadFileService = Executors.newFixedThreadPool(3,
					new PriorityThreadFactory("download_file_thread", Process.THREAD_PRIORITY_BACKGROUND));
		}
	}
	
	private void releaseExecutorService(){

		if(mDownloadFileService != null && !mDownloadFileService.isShutdown()){
			// shutdown refuses new submits; futures that cancelAllDownloadTask cancelled just
			// before never run.
			mDownloadFileService.shutdown();
		}
		mDownloadFileService = null;
		
	}
	
	@Override
	protected void onAfterCreate() {
		super.onAfterCreate();
		// Subscribing here is what routes the offline and logout messages to onMessage.
		registerMessageIds(YYAlbumConstants.MSG_LOGIN_ST_OFFLINED, YYAlbumConstants.MSG_LOGIN_ST_LGOUTED);
	}
	
	@Override
	public void onMessage(int eventId, Object eventObj) {
		super.onMessage(eventId, eventObj);
		switch(eventId){
		case YYAlbumConstants.MSG_LOGIN_ST_OFFLINED:
		case YYAlbumConstants.MSG_LOGIN_ST_LGOUTED:
			cancelAllDownloadTask();
			releaseExecutorService();
			// Clearing after the cancel also drops entries kept for started workers, so their
			// later reports find no entry and are ignored.
			mDownloadingTaskMap.clear();			
			break;
		default:
			break;
		}
			
	}
	
	public void addDownloadTask(String fileMd5, String filePath,int uid, ImageCat imageCat, ImageSizeType sizeType, VLResHandler resHandler) {
		
		if (fileMd5 == null || filePath == null || sizeType == null) {
			throw new IllegalArgumentException("fileMd5, path or sizeType can not be null");
		}
		// These early exits answer the handler with code 11 or 9 and touch the map only through
		// handleFailure, so a download already under way for this md5 keeps running.
		if(!NetworkStatUtils.isNetworkAvailable(app())){
			handleFailure(fileMd5, "network is not available");
			if(resHandler != null){
				resHandler.handlerError(11, "network is not available");
			}
			return ;
		}
		
		NetModel netModel = getModel(NetModel.class);
		if(netModel == null || netModel.loginST() == NetModel.ST_LOGOUT)
		{
			handleFailure(fileMd5, "not login");
			if(resHandler != null){
				resHandler.handlerError(9, "not login");
			}
			return ;
		}
		
		VLDebug.logD("start down " + fileMd5 +", imagecat = "+imageCat+",sizeType=" +sizeType);

		// The whole check-then-create-then-submit sequence runs under the map lock, so two callers
		// with the same md5 get one task and only the first submits a DownloadFile; a call that
		// finds the task past TASK_NEW (e.g. for another size) waits in its mWaitingTasks and is
		// submitted when that task finishes, so its handler is answered too.
		synchronized (mDownloadingTaskMap) {
			// The pool may have been shut down and nulled by an offline or logout message, so it is rebuilt here
			// before any submit.
			ensureDownloadExectorServiceValid();
			DownloadingTask downTask = newDownloadingTaskFor(fileMd5);
			// TASK_NEW means no download yet: either a fresh entry or one made by
			// addDownloadListener, whose listeners then follow this download.
			if (downTask.mCurStatus == TaskStatus.TASK_NEW) {
				
				DownloadFile downFile = new DownloadFile(fileMd5, filePath,uid, imageCat, sizeType, this);
				downTask.mDownloadFile = downFile;
				downTask.mResHandler = resHandler;
				downTask.mSizeType = sizeType;
				downTask.mFuture = mDownloadFileService.submit(downFile);
				
				downTask.mCurStatus = TaskStatus.TASK_WAIT;
			} else {
				// A queued request gets its own DownloadFile and stays TASK_NEW with no future
				// until onFinish promotes it.
				DownloadingTask next = new DownloadingTask();
				next.mDownloadFile = new DownloadFile(fileMd5, filePath,uid, imageCat, sizeType, this);
				next.mResHandler = resHandler;
				next.mSizeType = sizeType;
				next.mCurStatus = TaskStatus.TASK_NEW;
				if (downTask.mWaitingTasks == null) {
					downTask.mWaitingTasks = new ArrayList<DownloadingTask>();
				}
				downTask.mWaitingTasks.add(next);
			}
		}
	}
	
	public void cancelAllDownloadTask() {

		VLDebug.logD("cancelAllDownloadTask ");

		synchronized (mDownloadingTaskMap) {

			for (Map.Entry<String, DownloadingTask> entry : mDownloadingTaskMap.entrySet()) {
				DownloadingTask cancelDownTask = entry.getValue();
				if (cancelDownTask != null) {

					if (cancelDownTask.mResHandler != null) {
						// The handler is answered here and nulled, so a later onCancelled from the
						// worker does not answer it again.
						cancelDownTask.mResHandler.handlerError(-1, "status: Cancelled.");
						cancelDownTask.mResHandler = null;
					}
					cancelWaitingTasks(cancelDownTask);
					
					if(cancelDownTask.mListeners != null){
						cancelDownTask.mListeners.clear();
					}				
					
					if (cancelDownTask.mDownloadFile != null) {
						cancelDownTask.mDownloadFile.cancel();
						// cancel(true) interrupts a started worker; a still-queued one never runs.
						if (!cancelDownTask.mFuture.isDone()) {
							if (!cancelDownTask.mFuture.cancel(true)) {
								VLDebug.logD(entry.getKey() + " cancel download failed.");
							}
						}
					}
					
				}

			}

			// A task whose worker has started stays until that worker reports finish, as with a
			// single cancel, so a new request for the same md5 waits for it instead of taking its
			// reports; the others are dropped at once.
			Iterator<DownloadingTask> it = mDownloadingTaskMap.values().iterator();
			while (it.hasNext()) {
				DownloadingTask task = it.next();
				if (task.mDownloadFile == null || task.mCurStatus == TaskStatus.TASK_WAIT) {
					it.remove();
				}
			}
		}

	}
	
	
	/**
	 * Unlike cancelAllDownloadTask, this keeps the handler reference; an md5 with no entry is
	 * ignored.
	 */
	public void cancelDownloadTask(String fileMd5) {
		
		if (fileMd5 != null) {
			synchronized (mDownloadingTaskMap) {
				// A single cancel leaves the entry in the map; it is removed when the worker
				// reports finish, or here if the worker never started.
				DownloadingTask cancelDownTask = mDownloadingTaskMap.get(fileMd5);
				if (cancelDownTask != null) {

					if (cancelDownTask.mResHandler != null) {
						cancelDownTask.mResHandler.handlerError(-1, "status: Cancelled.");
					}
					cancelWaitingTasks(cancelDownTask);
					
					if(cancelDownTask.mListeners != null){
						cancelDownTask.mListeners.clear();
					}				
					if (cancelDownTask.mDownloadFile != null) {
						cancelDownTask.mDownloadFile.cancel();
						if (cancelDownTask.mFuture != null && !cancelDownTask.mFuture.isDone()) {
							if (!cancelDownTask.mFuture.cancel(true)) {
								VLDebug.logD(fileMd5 + " cancel download failed.");
							} else if (cancelDownTask.mCurStatus == TaskStatus.TASK_WAIT) {
								onFinish(fileMd5);
							}
						}
					}
				}
			}
		}
	}



	/** The requests waiting for this task are answered as cancelled too, and dropped. */
	private void cancelWaitingTasks(DownloadingTask downTask) {
		if (downTask.mWaitingTasks != null) {
			for (DownloadingTask waiting : downTask.mWaitingTasks) {
				if (waiting.mResHandler != null) {
					waiting.mResHandler.handlerError(-1, "status: Cancelled.");
				}
			}
			downTask.mWaitingTasks = null;
		}
	}
	
	public void addDownloadListener(String fileMd5, OnFileDownloadProgressListener listener) {
		if (fileMd5 != null) {
			// Creates the entry if absent, so a listener can register before the download is
			// requested, and addDownloadTask then reuses this task.
			DownloadingTask downtask = newDownloadingTaskFor(fileMd5);
			if (downtask.mListeners == null) {
				downtask.mListeners = new ArrayList<OnFileDownloadProgressListener>();
			}

			synchronized (downtask.mListeners) {
				// Duplicate registrations are ignored, so each listener is called once per report.
				if (!downtask.mListeners.contains(listener)) {
					downtask.mListeners.add(listener);
				}
			}
		}
	}
	
	
	public void removeDownloadListener(String fileMd5, OnFileDownloadProgressListener listener) {
		if (fileMd5 != null) {
			// Uses a plain lookup, so removing a listener never creates an entry.
			DownloadingTask downTask = mDownloadingTaskMap.get(fileMd5);
			if (downTask != null && downTask.mListeners != null) {
				synchronized (downTask.mListeners) {
					downTask.mListeners.remove(listener);
				}
			}
		}
	}
	
	private DownloadingTask newDownloadingTaskFor(String fileMd5) {
		synchronized (mDownloadingTaskMap) {
			DownloadingTask downloadingTask = mDownloadingTaskMap.get(fileMd5);
			if (downloadingTask != null) {
				return downloadingTask;
			}
			downloadingTask = new DownloadingTask();
			mDownloadingTaskMap.put(fileMd5, downloadingTask);
			// These resets equal Java's field defaults; TASK_NEW is what tells addDownloadTask to
			// submit.
			downloadingTask.mCurDownloadedSize = 0;
			downloadingTask.mTotalSize = 0;
			downloadingTask.mFuture = null;
			downloadingTask.mDownloadFile = null;
			downloadingTask.mListeners = null;
			downloadingTask.mResHandler = null;
			downloadingTask.mSizeType = null;
			downloadingTask.mCurStatus = TaskStatus.TASK_NEW;
			return downloadingTask;
		}
	}
	
	/**
	 * 获取照片下载信息
	 * @param fileMd5
	 */
	public DownloadInfo getDownloadInfo(String fileMd5) {
		DownloadInfo downloadInfo = new DownloadInfo();
		downloadInfo.fileMd5 = fileMd5;
		// A missing md5 reports TASK_UNKNOWN with zero sizes and a null sizeType.
		if (mDownloadingTaskMap.get(fileMd5) == null) {
			downloadInfo.downloadedSize = 0;
			downloadInfo.totalSize = 0;
			downloadInfo.status = TaskStatus.TASK_UNKNOWN;
		} else {
			DownloadingTask queryDownTask = mDownloadingTaskMap.get(fileMd5);
			downloadInfo.status = queryDownTask.mCurStatus;
			downloadInfo.downloadedSize = queryDownTask.mCurDownloadedSize;
			downloadInfo.totalSize = queryDownTask.mTotalSize;
			downloadInfo.sizeType = queryDownTask.mSizeType;
		}

		return downloadInfo;

	}
	
	public static class DownloadInfo {
		public TaskStatus status;
		public int downloadedSize;
		public int totalSize;
		public String fileMd5;
		public ImageSizeType sizeType;
	}
	
	public boolean isPhotoDownloading(String photoMd5){
		// True for any entry, including a listener-only one or a task that has succeeded but not
		// yet reached onFinish.
		return mDownloadingTaskMap.get(photoMd5) !=null;
	}
	
	/**
	 * 失败分发内部函数调用
	 * @param fileMd5
	 * @param cause
	 */
	private void handleFailure(String fileMd5, String cause) {
		// A task that already holds a download belongs to a request in progress and is left to its worker.
		DownloadingTask downTask = mDownloadingTaskMap.get(fileMd5);
		if (downTask != null && downTask.mDownloadFile != null) {
			return;
		}
		// With no entry, onFailure and onFinish find nothing and only log; with a listener-only
		// entry, its listeners hear failure and finish and the entry is removed.
		onFailure(fileMd5, new TaskResult(TaskResultCode.ERROR_UPLOAD_FAIL, cause));
		onFinish(fileMd5);
	}
	
	private void notifyCancelled(String fileMd5) {
		// Cancel then finish, so listeners hear both and the entry is removed, starting its next
		// queued request.
		onCancelled(fileMd5);
		onFinish(fileMd5);
	}
	
	public class DownloadingTask {

		/**
		 * Goes TASK_NEW, TASK_WAIT on submit, TASK_RUNNING on onStart, then success, failed or
		 * cancelled; cancelAllDownloadTask keeps only entries with a download whose status is past
		 * TASK_WAIT.
		 */
		public TaskStatus mCurStatus;
		/**
		 * Last values from onProgress; zero until the first report.
		 */
		public int mCurDownloadedSize;
		public int mTotalSize;
		public ImageSizeType mSizeType;
		public DownloadFile mDownloadFile;
		public List<OnFileDownloadProgressListener> mListeners;
		public Future<?> mFuture;
		public VLResHandler mResHandler;
		/**
		 * Requests for this md5 that arrived while it was busy, in arrival order; null when none.
		 */
		public List<DownloadingTask> mWaitingTasks;
	}

	
	/**
	 * 下载进度监听
	 * @param fileMd5
	 * @param curSize
	 * @param totalSize
	 */
	@Override
	public void onProgress(String fileMd5, int curSize, int totalSize) {

		DownloadingTask downTask = mDownloadingTaskMap.get(fileMd5);
		if (downTask != null) {
			// Stored before notifying, so getDownloadInfo sees the numbers the listeners get; a
			// report for an md5 with no entry is dropped.
			downTask.mCurDownloadedSize = curSize;
			downTask.mTotalSize = totalSize;
			if (downTask.mListeners != null) {
				// Listeners are iterated while holding their list lock, so adding or removing a
				// listener waits until the callback loop ends.
				synchronized (downTask.mListeners) {
					for (OnFileDownloadProgressListener l : downTask.mListeners) {
						l.onProgress(fileMd5, downTask.mCurDownloadedSize, totalSize);
					}
				}
			}
		}
	}

	@Override
	public void onStart(String fileMd5) {

		VLDebug.logV(fileMd5 + " download start");
		DownloadingTask downTask = mDownloadingTaskMap.get(fileMd5);
		if (downTask != null) {
			// RUNNING marks the worker as started, which makes a cancel keep the entry until
			// finish.
			downTask.mCurStatus = TaskStatus.TASK_RUNNING;
			if (downTask.mListeners != null) {
				synchronized (downTask.mListeners) {
					for (OnFileDownloadProgressListener l : downTask.mListeners) {
						l.onStart(fileMd5);
					}
				}
			}

		}
	}

	@Override
	public void onFinish(String fileMd5) {

		VLDebug.logV(fileMd5 + " download finish");
		DownloadingTask downTask = mDownloadingTaskMap.get(fileMd5);
		if (downTask != null) {
			synchronized (mDownloadingTaskMap) {
				if (downTask.mListeners != null) {
					synchronized (downTask.mListeners) {
						for (OnFileDownloadProgressListener l : downTask.mListeners) {
							l.onFinish(fileMd5);
						}
					}
				}				
				// Removal comes after the listeners run and before promotion, so the next request
				// takes an empty slot.
				mDownloadingTaskMap.remove(fileMd5);
				// The first request that waited for this one takes its place and starts; the
				// others wait for it.
				if (downTask.mWaitingTasks != null && !downTask.mWaitingTasks.isEmpty()) {
					DownloadingTask next = downTask.mWaitingTasks.remove(0);
					// Example: requests A, B and C for one md5; A runs while B and C wait. When A
					// finishes, B takes the slot with [C] as its queue and is submitted; when B
					// finishes, C starts. B starts with no listeners, since A's list is not
					// carried over.
					next.mWaitingTasks = downTask.mWaitingTasks;
					mDownloadingTaskMap.put(fileMd5, next);
					// The pool may have been released by a logout since this request was queued.
					ensureDownloadExectorServiceValid();
					next.mFuture = mDownloadFileService.submit(next.mDownloadFile);
					next.mCurStatus = TaskStatus.TASK_WAIT;
				}
			}
		}
	}

	@Override
	public void onSuccess(String fileMd5, TaskResult result) {

		VLDebug.logI(fileMd5 + " download success.");
		DownloadingTask downTask = mDownloadingTaskMap.get(fileMd5);
		if (downTask != null) {
			// The entry stays until onFinish, so queries can briefly see TASK_SUCESS.
			downTask.mCurStatus = TaskStatus.TASK_SUCESS;
			if (downTask.mResHandler != null) {
				downTask.mResHandler.handlerSuccess();
			}
			if (downTask.mListeners != null) {
				synchronized (downTask.mListeners) {
					for (OnFileDownloadProgressListener l : downTask.mListeners) {
						l.onSuccess(fileMd5, result);
					}
				}
			}
		}
	}

	@Override
	public void onFailure(String fileMd5, TaskResult result) {

		VLDebug.logW(fileMd5 + " download failure. result:" + result);
		DownloadingTask downTask = mDownloadingTaskMap.get(fileMd5);
		if (downTask != null) {
			if (downTask.mResHandler != null) {
				// -3 marks a worker failure, distinct from -1 for cancel, 9 for not logged in and
				// 11 for no network used above.
				downTask.mResHandler.handlerError(-3, "status:" + result.resCode + "," +result.description);
			}
			downTask.mCurStatus = TaskStatus.TASK_FAILED;
			if (downTask.mListeners != null) {
				synchronized (downTask.mListeners) {
					for (OnFileDownloadProgressListener l : downTask.mListeners) {
						l.onFailure(fileMd5, result);
					}
				}
			}
		}
	}

	@Override
	public void onCancelled(String fileMd5) {

		VLDebug.logW(fileMd5 + " download failure. been cancelled");
		DownloadingTask cancelTask = mDownloadingTaskMap.get(fileMd5);
		if (cancelTask != null) {
			if (cancelTask.mResHandler != null) {
				cancelTask.mResHandler.handlerError(-1, "status: Cancelled.");
			}
			// After a cancel-all, the handler is null and the listener list is empty, so only the
			// status changes.
			cancelTask.mCurStatus = TaskStatus.TASK_CANCELLED;
			if (cancelTask.mListeners != null) {
				synchronized (cancelTask.mListeners) {
					for (OnFileDownloadProgressListener l : cancelTask.mListeners) {
						l.onCancelled(fileMd5);
					}
				}
			}
		}
	}
}
