/*
 * Tracks uploads in memory by file MD5 and runs each file's upload on a three-thread pool,
 * recording task state and progress through UploadListUtil. Adding work first checks whether the
 * MD5 already has a live task, then writes a db row, builds an UploadFile and calls ScheduleTasks,
 * which submits every TASK_NEW entry that has an UploadFile and marks it TASK_WAIT. Each
 * UploadFile reports back to this model through the OnFileUploadProgressListener callbacks, which
 * set the task status, update the db, broadcast app messages and pass the event on to that MD5's
 * listeners. Login, logout, wifi and sync messages pause, resume, reload or tear down the work.
 * Batch adds also ask the server which MD5s it already holds before scheduling.
 */
package com.yy.yyalbum.file.upload;

import android.net.NetworkInfo.State;
import android.os.Process;

import com.loopj.android.http.FixedHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.YYAlbumBaseModel;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.file.OnFileUploadProgressListener;
import com.yy.yyalbum.file.PhotoType;
import com.yy.yyalbum.file.PriorityThreadFactory;
import com.yy.yyalbum.file.TaskResult;
import com.yy.yyalbum.file.TaskResultCode;
import com.yy.yyalbum.file.TaskStatus;
import com.yy.yyalbum.file.util.UploadListUtil;
import com.yy.yyalbum.file.util.UrlBuilder;
import com.yy.yyalbum.netreq.HttpTraffics;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.setting.SettingModel;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLActivity;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.vl.VLUmengAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model is itself the progress listener handed to every UploadFile it creates, so all upload
 * callbacks pass through the overrides at the end of this class before reaching per-file
 * listeners.
 */
public class UploadModel extends YYAlbumBaseModel implements
		OnFileUploadProgressListener {
	/**
	 * Static, so every instance shares one client; it carries the synchronous uploaded-check
	 * request in checkIsUploaded.
	 */
	public static FixedHttpClient httpUpClient;
	/**
	 * Keyed by file MD5. Entries come from addUploadListener placeholders or from
	 * addUploadTaskWithoutSchedule, and are removed by cancelUploadTask, by onFinish on a final
	 * outcome, and by logout.
	 */
	private ConcurrentHashMap<String, UploadingTask> mUploadingTaskMap;

	/**
	 * Static and lazily built by getBlockExecutorServices. releaseExecutorService shuts it down
	 * together with the per-instance file pool.
	 */
	private static ThreadPoolExecutor mUploadBlockExecutorService;
	/**
	 * Runs the UploadFile instances. It is null after logout until
	 * ensureUploadFileExecutorServiceValid rebuilds it.
	 */
	private ThreadPoolExecutor mUploadFileExecutorService = null;

	private NetModel mNetModel;
	private SettingModel mSettingModel;

	private int mCanAutoBackupOn2G3G = -1;
	/**
	 * Used both as the lock around mCanAutoBackupOn2G3G and as the wait/notify monitor that
	 * carries the 2G/3G dialog answer back to the waiting thread.
	 */
	private Object mLock = new Object();

	static {
		httpUpClient = new FixedHttpClient();
	}

	public UploadModel() {
		mUploadingTaskMap = new ConcurrentHashMap<String, UploadModel.UploadingTask>();
	}

	/**
	 * Builds the pool again if it was never made or has been shut down. Core and max size are both
	 * 3, so at most three jobs run at once. Jobs that wait in the PriorityBlockingQueue are
	 * ordered by their natural ordering, so they must be Comparable.
	 */
	static ExecutorService getBlockExecutorServices() {
		if (mUploadBlockExecutorService == null || mUploadBlockExecutorService.isShutdown()){
			mUploadBlockExecutorService = new ThreadPoolExecutor(3, 3, 0L,
					TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(),
					new PriorityThreadFactory("upload_block_thread", Process.THREAD_PRIORITY_BACKGROUND));
		}
		return mUploadBlockExecutorService;
	}

	/**
	 * Called before every path that calls execute on the file pool (scheduling, resume, login
	 * online). It makes a new pool after logout has shut the old one down and set it to null.
	 */
	private void ensureUploadFileExecutorServiceValid(){
		if(mUploadFileExecutorService == null || mUploadFileExecutorService.isShutdown()){
			mUploadFileExecutorService = new ThreadPoolExecutor(3, 3, 0L,
					TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(),
					new PriorityThreadFactory("upload_file_thread", Process.THREAD_PRIORITY_BACKGROUND));
		}
	}

	/**
	 * purge drops cancelled futures from the queues before shutdown. Setting both fields to null
	 * makes the next get or ensure call build fresh pools rather than reuse shut ones.
	 */
	private void releaseExecutorService(){
		if(mUploadBlockExecutorService != null && !mUploadBlockExecutorService.isShutdown()){
			mUploadBlockExecutorService.purge();
			mUploadBlockExecutorService.shutdown();
		}
		mUploadBlockExecutorService = null;

		if(mUploadFileExecutorService != null && !mUploadFileExecutorService.isShutdown()){
			mUploadFileExecutorService.purge();
			mUploadFileExecutorService.shutdown();
		}
		mUploadFileExecutorService = null;
	}

	@Override
	protected void onCreate() {
		super.onCreate();

	}

	@Override
	protected void onAfterCreate() {
		super.onAfterCreate();
		// Messages handled in onMessage: offline, logout, cloud space change (resumes backups), local
		// sync done (delayed db reload), and online (resets the 2G/3G answer).
		registerMessageIds(YYAlbumConstants.MSG_LOGIN_ST_ONLINED,
				YYAlbumConstants.MSG_LOGIN_ST_OFFLINED,
				YYAlbumConstants.MSG_LOGIN_ST_LGOUTED,
				YYAlbumConstants.MSG_CLOUD_SPACE_SIZE_CHANGED,
				YYAlbumConstants.MSG_PHOTO_LSYNC_DONE);
		// Both models are fetched here, so any path that reaches mSettingModel or mNetModel (the
		// wifi listener, the network gate, the server check) depends on onAfterCreate having run.
		mNetModel = getModel(NetModel.class);
		mSettingModel = getModel(SettingModel.class);

		NetworkStatUtils.addWifiStateListener(new NetworkStatUtils.WifiStateListener() {

			@Override
			public void onWifiStateChanged(State state) {
				VLDebug.logV("wifi state change:"+state.toString());
				if (state == State.CONNECTED) {
					// OP_TYPE_ALL resumes every type; OP_TYPE_BACKUP below covers only the two
					// backup bits.
					resumeUploadTasks(FileOpType.OP_TYPE_ALL);
				} else if(state == State.DISCONNECTED) {
					// On wifi loss only backup-kind tasks are paused, and only when the user chose
					// wifi-only uploads. Other op types keep running on mobile data.
					if (mSettingModel.isUploadOnlyWifi()) {
						VLDebug.logV("wifi state change, will "
								+ "pauseUploadFile(FileOpType.OP_TYPE_BACKUP)");
						pauseUploadFile(FileOpType.OP_TYPE_BACKUP);
					}
				}
			}
		});

	}

	@Override
	public void onMessage(int message, Object param) {
		super.onMessage(message, param);
		switch (message) {
		// Offline only pauses. The map and the pools stay, so a later online message, wifi
		// reconnect or cloud-space change can resume the same tasks.
		case YYAlbumConstants.MSG_LOGIN_ST_OFFLINED:
			VLDebug.logV("MSG_LOGIN_ST_OFFLINED, "
					+ "will pauseUploadFile(FileOpType.OP_TYPE_ALL)");
			pauseUploadFile(FileOpType.OP_TYPE_ALL);
			break;
		case YYAlbumConstants.MSG_LOGIN_ST_LGOUTED:
			VLDebug.logV("MSG_LOGIN_ST_LGOUTED, "
					+ "will pauseUploadFile(FileOpType.OP_TYPE_ALL)");
			// Logout pauses everything, shuts both pools and empties the map, so no in-memory task
			// survives. The db rows are not touched here, so loadTaskFromDb can bring them back
			// later.
			pauseUploadFile(FileOpType.OP_TYPE_ALL);
			releaseExecutorService();
			synchronized (mUploadingTaskMap) {
				mUploadingTaskMap.clear();
			}
			break;
		case YYAlbumConstants.MSG_CLOUD_SPACE_SIZE_CHANGED:
			// Only backup-kind tasks are resumed when the cloud space changes.
			resumeUploadTasks(FileOpType.OP_TYPE_BACKUP);
			break;
		case YYAlbumConstants.MSG_PHOTO_LSYNC_DONE:
			// reload unfinished tasks from the db after a delay
			VLTaskScheduler.instance.schedule(20000, 3, new VLBlock() {
				@Override
				protected void process(boolean canceled) {
					loadTaskFromDb();
				}
			});
			break;
		case YYAlbumConstants.MSG_LOGIN_ST_ONLINED:
			// Clearing the cached answer makes the next 2G/3G auto backup ask the user again. The
			// pool is rebuilt in case a logout released it.
			mCanAutoBackupOn2G3G = -1;
			ensureUploadFileExecutorServiceValid();
			break;
		}
	
	}

	/**
	 * Throws on a null or empty collection. Each item with no live task is written to the db and
	 * given a task; then the server is asked about those MD5s, and scheduling runs from the reply
	 * handler. If every item was already scheduled, the MD5 set is empty, checkIsUploaded returns
	 * without calling the handler, and ScheduleTasks does not run from here.
	 */
	public void addUploadTask(Collection<UploadItem> uploadItemSet) {
		if (uploadItemSet == null || uploadItemSet.size() == 0) {
			throw new IllegalArgumentException("upload item can not be null");
		}
		VLDebug.logD("add upload tasks,all size = " + uploadItemSet.size());
		final Collection<UploadItem> uploadItems = uploadItemSet;
		Set<String> needCheckMd5s = new HashSet<String>(uploadItemSet.size());
		for (UploadItem uploadItem : uploadItems) {
			// This check can also retarget the op type of a task that is not running and resume a
			// paused one, even though such items are then skipped.
			if (checkIsScheduled(uploadItem.fileMd5, uploadItem.opType)) {
				continue;
			}
			// The db row is written before the network gate in addUploadTaskWithoutSchedule. When
			// that gate refuses, the row stays but no task is created, unless a listener
			// placeholder already exists.
			UploadListUtil.addTaskToDb(uploadItem.fileMd5, uploadItem.imageCat, uploadItem.opType);
			addUploadTaskWithoutSchedule(uploadItem.fileMd5, uploadItem.filePath, uploadItem.imageCat, uploadItem.imageType, uploadItem.opType);
			needCheckMd5s.add(uploadItem.fileMd5);
		}

		checkIsUploaded(needCheckMd5s, new VLResHandler(3) {
			@Override
			protected void handler(boolean succeed) {
				if(succeed){
					// checkIsUploaded stores {notExistMd5s, allMd5sStatus}, so index 1 is the
					// per-MD5 status object.
					Object[] res = (Object[]) param();
					if(res != null && res.length >= 2){
						JSONObject allMd5sStatus = (JSONObject)res[1];
						if(allMd5sStatus != null){
							// This walks all items, including those skipped above as already
							// scheduled, so an existing task's uploaded flag is also updated when
							// its MD5 appears in the reply.
							for(UploadItem item : uploadItems){
								String tmpMd5 = item.fileMd5;
								if(allMd5sStatus.has(tmpMd5)){
									try {
										UploadingTask newTask = mUploadingTaskMap.get(tmpMd5);
										if(newTask != null && newTask.mUploadFile != null){
											// status 3 means the file already exists on the server
											newTask.mUploadFile.setUploaded(3 == allMd5sStatus.getInt(tmpMd5));
										}else{
											VLDebug.logW(tmpMd5 + " task not in map,is Impossible!!!");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
				// This runs whether succeed is true or false, so a failed check still lets the new
				// tasks upload without the uploaded flag.
				ScheduleTasks();
			}
		});
	}

	/**
	 * Adds a single file and schedules it at once, with no server check. A null MD5 is only
	 * logged.
	 */
	public void addUploadTask(String fileMd5, String filePath, ImageCat cat,
			PhotoType imageType, int opType) {
		VLDebug.logD("add upload task, fileMd5 = " + fileMd5 + ",opType="+opType);
		if (fileMd5 == null) {
			VLDebug.logW("addUploadTask, but fileMD5 is null");
			return;
		}
		if (checkIsScheduled(fileMd5, opType)) {
			return;
		}
		UploadListUtil.addTaskToDb(fileMd5, cat, opType);
		addUploadTaskWithoutSchedule(fileMd5, filePath, cat, imageType, opType);
		ScheduleTasks();
	}

	/**
	 * Returns true when a task exists in any state but TASK_NEW. For example, a TASK_FAILED task
	 * gives true and is neither resumed nor rebuilt, while a TASK_NEW listener placeholder gives
	 * false, so the caller goes on to build its UploadFile. A task that is not running takes the
	 * new opType, and a paused one is resubmitted.
	 */
	private boolean checkIsScheduled(String fileMd5, int opType) {
		boolean isScheduled = false;
		UploadingTask checkTask = mUploadingTaskMap.get(fileMd5);
		if (checkTask != null) {
			if (checkTask.mUploadStatus != TaskStatus.TASK_RUNNING) {
				checkTask.mOpType = opType;
				if (checkTask.mUploadFile != null) {
					checkTask.mUploadFile.setOpType(opType);
				}
			}
			if(checkTask.mUploadStatus == TaskStatus.TASK_PAUSE){
				VLDebug.logD("resume task " + fileMd5);
				resumeUploadTask(checkTask);
			}
			if(checkTask.mUploadStatus != TaskStatus.TASK_NEW){
				isScheduled = true;
			}
		}
		return isScheduled;
	}

	private void addUploadTaskWithoutSchedule(String fileMd5, String filePath, ImageCat imageCat,
			PhotoType imageType, int opType) {
		if (!candAutoBackUpOnDiffNetCases(opType)) {
			VLDebug.logD("opType = " + opType
					+ " candAutoBackUpOnDiffNetCases return false");
			return;
		}
		// This reuses a listener placeholder when one exists, so listeners added before the upload
		// are kept. The placeholder's default OP_TYPE_ALL is replaced just below.
		UploadingTask newTask = newUploadingTaskFor(fileMd5);
		// Passing this as the listener sends the UploadFile's callbacks to the overrides below.
		UploadFile uploadingFile = UploadFile.createInstance(fileMd5, filePath, imageCat, imageType, opType, this);
		newTask.mOpType = opType;
		newTask.mUploadFile = uploadingFile;

		// Either OP_TYPE_BACKUP bit marks a backup-kind op, and those get the MSG_BACKUP_*
		// broadcasts. For example, OP_TYPE_BACKUP matches and OP_TYPE_FACE does not.
		if ((opType & FileOpType.OP_TYPE_BACKUP) > 0) {
			broadcastMessage(YYAlbumConstants.MSG_BACKUP_ADDED, fileMd5, null);
		}
	}

	/**
	 * Only OP_TYPE_BACKUP_AUTO is gated by the network. Wifi always allows it. Otherwise the
	 * settings must allow auto backup, and on 2G/3G the user is asked once. Any other network
	 * refuses. Every other opType is always allowed.
	 */
	private boolean candAutoBackUpOnDiffNetCases(int opType) {
		boolean canBackUp;
		if (opType == FileOpType.OP_TYPE_BACKUP_AUTO) {
			if (NetworkStatUtils.isWifiAvailable(YYAlbumApplication.instance())) {
				canBackUp = true;
			} else if (!mSettingModel.isSatisfyAutoBackup()) {
				canBackUp = false;
			} else if (NetworkStatUtils.isNetwork2G(YYAlbumApplication.instance())
					|| NetworkStatUtils.isNetwork3G(YYAlbumApplication.instance())) {
				// mLock guards mCanAutoBackupOn2G3G: -1 means not yet asked, 1 means allowed, 0
				// means refused. Once answered, later calls reuse the cached answer without
				// showing the dialog again, until MSG_LOGIN_ST_ONLINED resets it to -1.
				synchronized(mLock) {
					if (mCanAutoBackupOn2G3G != -1) {
						canBackUp = mCanAutoBackupOn2G3G == 1;
					} else {
						VLActivity curActivity = YYAlbumApplication.instance().getCurrentActivity();
						// With no foreground activity the upload is allowed without asking, and
						// the cached value stays -1, so the next call asks again.
						if (curActivity == null) {
							VLDebug.logW("candAutoBackUpOnDiffNetCases. curActivity is null.");
							canBackUp = true;
						} else {
							curActivity.showOkCancelDialog(
									"提示",
									"您已经设置为可以在2G/3G的情况下自动备份，是否确定？",
									"确定",
									"下次再说",
									false, new VLResHandler() {

										@Override
										protected void handler(boolean succeed) {
											synchronized (mLock) {
												mCanAutoBackupOn2G3G = succeed ? 1 : 0;
												mLock.notifyAll();
											}
										}
									});
							// block until the user answers the dialog
							try {
								mLock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// If the wait was interrupted before an answer arrived, the value is
							// still -1 and this yields false.
							canBackUp =  mCanAutoBackupOn2G3G == 1;
						}
					}
				}
			}else {
				canBackUp = false;
			}

		} else {
			canBackUp = true;
		}
		return canBackUp;
	}

	/**
	 * Only entries that are TASK_NEW and have an UploadFile are submitted, so listener-only
	 * placeholders and already queued tasks are skipped. The status change to TASK_WAIT happens
	 * under the task's own monitor, so two concurrent schedule passes cannot submit the same file
	 * twice. Both broadcasts are sent even when nothing was submitted.
	 */
	private void ScheduleTasks() {
		VLDebug.logV("Schedule Upload Tasks");
		ensureUploadFileExecutorServiceValid();
		for (Entry<String, UploadingTask> entry : mUploadingTaskMap.entrySet()) {
			UploadingTask newTask = entry.getValue();
			if (newTask != null) {
				synchronized (newTask) {
					if (newTask.mUploadFile == null) {
						continue;
					}
					if (newTask.mUploadStatus != TaskStatus.TASK_NEW) {
						continue;
					}
					newTask.mUploadStatus = TaskStatus.TASK_WAIT;
					mUploadFileExecutorService.execute(newTask.mUploadFile);
				}
			}
		}

		broadcastMessage(YYAlbumConstants.MSG_UPLOAD_LIST_COUNT_CHANGE, null, null);
		broadcastMessage(YYAlbumConstants.MSG_UPLOAD_STATUS_CHANGED, null, null);
	}

	/**
	 * The entry is removed from the map before the file is cancelled, so any later callback for
	 * this MD5 finds no task and returns early. The db row is set to TASK_CANCELLED rather than
	 * deleted.
	 */
	public void cancelUploadTask(String fileMd5) {
		VLDebug.logI("cancelUploadTask " + fileMd5 + ",taskMap size ="
				+ mUploadingTaskMap.size());
		if (fileMd5 == null) {
			return;
		}
		UploadingTask cancelTask = mUploadingTaskMap.remove(fileMd5);
		if (cancelTask != null) {
			synchronized (cancelTask) {
				UploadListUtil.updateTaskStateFromDb(fileMd5, TaskStatus.TASK_CANCELLED);
				if (cancelTask.mUploadFile != null) {
					cancelTask.mUploadFile.cancel(true);
					if ((cancelTask.mOpType & FileOpType.OP_TYPE_BACKUP) > 0) {
						broadcastMessage(YYAlbumConstants.MSG_BACKUP_CANCELED,
								fileMd5, null);
					}
				}
			}
		}
	}

	public void addUploadListener(String fileMd5,
			OnFileUploadProgressListener listener) {
		if (fileMd5 == null) {
			return;
		}
		// Listeners can be registered before an upload exists. This creates a placeholder TASK_NEW
		// entry with OP_TYPE_ALL that a later addUploadTask fills in.
		UploadingTask newTask = newUploadingTaskFor(fileMd5);
		// The list is created on first use. Listeners are compared by identity, so adding the same
		// object twice stores it once.
		if (newTask.mListeners == null) {
			newTask.mListeners = new ArrayList<OnFileUploadProgressListener>();
		}
		synchronized (newTask.mListeners) {
			for (OnFileUploadProgressListener uploadListener : newTask.mListeners) {
				if (listener == uploadListener) {
					return;
				}
			}
			newTask.mListeners.add(listener);
		}
	}

	/**
	 * This removes the first entry identical to listener and stops there. Null entries met on the
	 * way are removed too.
	 */
	public void removeUploadListener(String fileMd5,
			OnFileUploadProgressListener listener) {
		if (fileMd5 == null) {
			return;
		}
		UploadingTask uploadTask = mUploadingTaskMap.get(fileMd5);
		if (uploadTask == null || uploadTask.mListeners == null) {
			return;
		}
		synchronized (uploadTask.mListeners) {
			Iterator<OnFileUploadProgressListener> iter = uploadTask.mListeners
					.iterator();
			while (iter.hasNext()) {
				final OnFileUploadProgressListener uploadListener = iter.next();
				if (uploadListener == null) {
					iter.remove();
					continue;
				}
				if (listener == uploadListener) {
					iter.remove();
					break;
				}
			}
		}
	}

	/**
	 * A snapshot built by getUploadInfo for callers. uploadedSize holds the last value onProgress
	 * reported, and totalSize is the file length in bytes narrowed to int, or 0 when there is no
	 * file.
	 */
	public static class UploadInfo{
		public String fileMd5;
		public TaskStatus status;
		public int uploadedSize;
		public boolean requestCancel;
		public int totalSize;
		public int opType;
	}

	/**
	 * Equality and hash use fileMd5 alone, so a Set keeps one item per MD5 whatever its path or
	 * opType. hashCode throws NullPointerException when fileMd5 is null.
	 */
	public static class UploadItem{
		public String fileMd5;
		public String filePath;
		public ImageCat imageCat = ImageCat.NORMAL;
		public PhotoType imageType;
		public int opType;

		@Override
		public int hashCode() {
			return fileMd5.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			boolean equal = false;
			if(obj == null){
				equal = false;
			}else if(this == obj){
				equal = true;
			}else{
				UploadItem item = (UploadItem) obj;
				equal = this.fileMd5.equals(item.fileMd5);
			}
			return equal;
		}
	}

	/**
	 * An MD5 with no task yields TASK_UNKNOWN with both sizes 0 and opType left at 0.
	 * requestCancel is set only when the task has a file.
	 */
	public UploadInfo getUploadInfo(String fileMd5) {
		UploadInfo uploadInfo = new UploadInfo();
		uploadInfo.fileMd5 = fileMd5;
		if (mUploadingTaskMap.get(fileMd5) == null) {
			uploadInfo.uploadedSize = 0;
			uploadInfo.totalSize = 0;
			uploadInfo.status = TaskStatus.TASK_UNKNOWN;
		} else {
			UploadingTask queryTask = mUploadingTaskMap.get(fileMd5);
			uploadInfo.status = queryTask.mUploadStatus;
			uploadInfo.uploadedSize = queryTask.mCurUploadedSize;
			if (queryTask.mUploadFile != null
					&& queryTask.mUploadFile.getFile() != null) {
				uploadInfo.totalSize = (int)queryTask.mUploadFile.getFile().length();
				uploadInfo.requestCancel = queryTask.mUploadFile.isCancelled();
			}else{
				uploadInfo.totalSize = 0;
			}
			uploadInfo.opType = queryTask.mOpType;
		}
		return uploadInfo;
	}

	/**
	 * type is a bit mask, and a task matches when it shares any bit with it. Listener placeholders
	 * carry OP_TYPE_ALL, so they match any type that has a bit in common with it.
	 */
	public List<UploadInfo> getUploadList(int type){
		List<UploadInfo> uploadList = new ArrayList<UploadInfo>();
		for (Entry<String, UploadingTask> entry : mUploadingTaskMap
				.entrySet()) {
			UploadingTask task = entry.getValue();
			if((task.mOpType & type) != 0){
				UploadInfo uploadInfo = getUploadInfo(entry.getKey());
				uploadList.add(uploadInfo);
			}
		}
		return uploadList;
	}

	/**
	 * A backup-kind task counts as running unless its file is cancelled, paused or uploaded, or
	 * its status is UNKNOWN, PAUSE or SUCESS. So a TASK_FAILED backup whose file reports none of
	 * those flags still makes this return true, and so does a task with no UploadFile yet.
	 */
	public boolean isBackupRunning(){
		for(UploadingTask task : mUploadingTaskMap.values()){
			if ((task.mOpType & FileOpType.OP_TYPE_BACKUP) != 0
					&& (task.mUploadFile == null ||
					(!task.mUploadFile.isCancelled() && !task.mUploadFile.isPause()
							&& !task.mUploadFile.isUploaded()))
					&& task.mUploadStatus != TaskStatus.TASK_UNKNOWN
					&& task.mUploadStatus != TaskStatus.TASK_PAUSE
					&& task.mUploadStatus != TaskStatus.TASK_SUCESS) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The request runs as a scheduled block with a delay of 0 and posts synchronously on that
	 * block's thread. resHandler is not called when the block is cancelled or md5s is empty.
	 */
	private void checkIsUploaded(final Collection<String> md5s, final VLResHandler resHandler) {
		VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				if (canceled) {
					return;
				}
				if (md5s == null || md5s.size() == 0) {
					return;
				}
				long uid = mNetModel.sdkUserData().uid;
				String url = UrlBuilder.buildCheckUri(uid, md5s,0);
				VLDebug.logV("start check is uploaded, size = " + md5s.size());
				httpUpClient.syncPost(url, null,
						new TextHttpResponseHandler() {
							@Override
							public void onFailure(int statusCode,
									Header[] headers, String responseBody,
									Throwable error) {
								if (resHandler == null) {
									VLDebug.logW("check failed: resCode="
											+ statusCode + "," + responseBody);
								}
								resHandler.handlerError(-3, "statusCode:"
										+ statusCode + "," + responseBody);
							}

							@Override
							public void onSuccess(String content) {
								VLDebug.logD("check success: " + content);
								// An empty or null body returns without calling resHandler, so a
								// caller that schedules from the handler, such as addUploadTask,
								// does not schedule in that case.
								if (resHandler == null || content == null || content.equalsIgnoreCase("")) {
									return;
								}
								int resCode = -1;
								JSONObject jsonResult;
								JSONArray notExistMd5s = null;
								JSONObject allMd5sStatus = null;
								try {
									jsonResult = new JSONObject(content);
									// The received body size (its bytes in the default charset) is
									// counted as MISC traffic.
									HttpTraffics.instance().markRecv(ImageCat.MISC, content.getBytes().length);
									if (jsonResult.has("rescode")) {
										resCode = jsonResult.getInt("rescode");
									}
									if (jsonResult.has("exist_status")) {
										allMd5sStatus = jsonResult.getJSONObject("exist_status");
									}
									if (jsonResult.has("not_exist_photos")) {
										notExistMd5s = jsonResult.getJSONArray("not_exist_photos");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// Success needs rescode 0. A missing rescode, or a parse failure
								// before it is read, leaves -1 and reports an error.
								if (resCode != 0) {
									resHandler.handlerError(-3, "resCode:" + resCode);
								} else {
									VLDebug.logV("check  reshandle sucess ");
									resHandler.setParam(new Object[]{notExistMd5s,allMd5sStatus});
									resHandler.handlerSuccess();
								}
							}
						});
			}
		});
	}

	/**
	 * opType is a mask matched against each task's opType. A task becomes TASK_PAUSE only if its
	 * UploadFile reports isPause after the request, so a file that does not honour pause keeps its
	 * old status. Placeholders without a file are skipped.
	 */
	public void pauseUploadFile(int opType) {
		VLDebug.logI("pauseUploadFile, opType =" + opType + ",taskMap size ="
				+ mUploadingTaskMap.size());
		for (Entry<String, UploadingTask> entry : mUploadingTaskMap.entrySet()) {
			UploadingTask pauseTask = entry.getValue();
			if (pauseTask == null) {
				continue;
			}
			if ((pauseTask.mOpType & opType) == 0) {
				continue;
			}
			synchronized (pauseTask) {
				if (pauseTask.mUploadFile == null) {
					VLDebug.logD("pauseUploadFile " + entry.getKey()
							+ " had been listened,but not submit ... ");
					continue;
				}
				pauseTask.mUploadFile.pause();
				if (pauseTask.mUploadFile.isPause()) {
					pauseTask.mUploadStatus = TaskStatus.TASK_PAUSE;
				}
			}
		}
		broadcastMessage(YYAlbumConstants.MSG_UPLOAD_STATUS_CHANGED, null, null);
	}

	/**
	 * The pool is made valid first because resumeUploadTask submits to it. MSG_BACKUP_RESUMED is
	 * sent for any mask, not only backup ones.
	 */
	public void resumeUploadTasks(int opType) {
		VLDebug.logI("resumeUploadTasks, opType =" + opType + ",taskMap size ="
				+ mUploadingTaskMap.size());
		ensureUploadFileExecutorServiceValid();
		for (Entry<String, UploadingTask> entry : mUploadingTaskMap.entrySet()) {
			UploadingTask resumeTask = entry.getValue();
			if (resumeTask == null) {
				continue;
			}
			if ((resumeTask.mOpType & opType) == 0) {
				continue;
			}
			if (!resumeUploadTask(resumeTask)) {
				VLDebug.logD("resumeUploadFile " + entry.getKey()
						+ "had been listened,but not submit ... ");
			}
		}
		broadcastMessage(YYAlbumConstants.MSG_BACKUP_RESUMED, null, null);
		broadcastMessage(YYAlbumConstants.MSG_UPLOAD_STATUS_CHANGED, null, null);
	}

	/**
	 * Only TASK_PAUSE tasks are resubmitted, as TASK_WAIT. It returns false only for a placeholder
	 * without an UploadFile, and true for any task with a file, even when nothing was done.
	 */
	protected boolean resumeUploadTask(UploadingTask resumeTask){
		synchronized (resumeTask) {
			if (resumeTask.mUploadFile == null) {
				return false;
			}
			if (resumeTask.mUploadStatus == TaskStatus.TASK_PAUSE) {
				resumeTask.mUploadFile.resume();
				resumeTask.mUploadStatus = TaskStatus.TASK_WAIT;
				mUploadFileExecutorService.execute(resumeTask.mUploadFile);
			}
			return true;
		}
	}

	/**
	 * Get-or-create. A new entry is TASK_NEW with OP_TYPE_ALL, no file, no listeners and size 0,
	 * and it goes into the map at once, so every lookup by this MD5 sees it.
	 */
	private UploadingTask newUploadingTaskFor(String fileMd5) {
		UploadingTask emptyTask = mUploadingTaskMap.get(fileMd5);
		if (emptyTask != null) {
			return emptyTask;
		}

		UploadingTask newTask = new UploadingTask();
		newTask.mUploadFile = null;
		newTask.mCurUploadedSize = 0;
		newTask.mOpType = FileOpType.OP_TYPE_ALL;
		newTask.mUploadStatus = TaskStatus.TASK_NEW;
		newTask.mListeners = null;

		mUploadingTaskMap.put(fileMd5, newTask);

		return newTask;
	}

	/**
	 * Inner class holding one MD5's state. Status and file changes are mostly made under the
	 * task's own monitor, and the listener list is guarded by its own monitor.
	 */
	public class UploadingTask {
		public UploadFile mUploadFile;
		public int mCurUploadedSize;
		public TaskStatus mUploadStatus;
		public int mOpType;
		public List<OnFileUploadProgressListener> mListeners;
	}

	/**
	 * A row whose MD5 already has a task is left in the db and dropped from the set. Every other
	 * row is deleted first, since addUploadTask writes it again, and rows whose file path is empty
	 * or missing on disk are then dropped, so they are gone for good.
	 */
	private void loadTaskFromDb() {
		Set<UploadItem> resumeTasks = UploadListUtil.queryAllTaskFromDb();
		if (resumeTasks == null || resumeTasks.isEmpty()) {
			return;
		}
		Iterator<UploadItem> iter = resumeTasks.iterator();
		while(iter.hasNext()) {
			UploadItem item = iter.next();
			String fileMd5 = item.fileMd5;
			if (mUploadingTaskMap.get(fileMd5) != null) {
				VLDebug.logD("loadTaskFromDb."+fileMd5+" exist in upload queue");
				iter.remove();
				continue;
			}
			UploadListUtil.removeTaskFromDb(fileMd5);
			String filePath = item.filePath;
			if ( filePath == null || filePath.equalsIgnoreCase("") || !new File(filePath).exists()) {
				VLDebug.logD("loadTaskFromDb."+fileMd5+" filepath is null");
				iter.remove();
				continue;
			}
		}
		// This check is needed because addUploadTask throws on an empty collection.
		if (resumeTasks.size() != 0) {
			VLDebug.logI("loadTaskFromDb. addUploadTask size = " + resumeTasks.size());
			addUploadTask(resumeTasks);
			broadcastMessage(YYAlbumConstants.MSG_UPLOAD_LIST_LOAD_DONE, null, null);
			broadcastMessage(YYAlbumConstants.MSG_UPLOAD_STATUS_CHANGED, null, null);
		}

	}

	@Override
	public void onProgress(String fileMd5, int perc) {
		UploadingTask uploadTask = mUploadingTaskMap.get(fileMd5);
		if (uploadTask == null) {
			return;
		}
		uploadTask.mCurUploadedSize = perc;
		UploadListUtil.updateTaskProgressFromDb(fileMd5, perc);
		if (uploadTask.mListeners == null) {
			return;
		}
		synchronized (uploadTask.mListeners) {
			Iterator<OnFileUploadProgressListener> iter = uploadTask.mListeners
					.iterator();
			while (iter.hasNext()) {
				final OnFileUploadProgressListener listener = iter.next();
				if (listener == null) {
					iter.remove();
					continue;
				}
				listener.onProgress(fileMd5, uploadTask.mCurUploadedSize);
			}
		}
	}

	@Override
	public void onStart(String fileMd5) {
		UploadingTask uploadTask = mUploadingTaskMap.get(fileMd5);
		if (uploadTask == null) {
			return;
		}
		synchronized (uploadTask) {
			uploadTask.mUploadStatus = TaskStatus.TASK_RUNNING;
			UploadListUtil.updateTaskStateFromDb(fileMd5, TaskStatus.TASK_RUNNING);
			if (uploadTask.mListeners == null) {
				return;
			}
			synchronized (uploadTask.mListeners) {
				Iterator<OnFileUploadProgressListener> iter = uploadTask.mListeners
						.iterator();
				while (iter.hasNext()) {
					final OnFileUploadProgressListener listener = iter.next();
					if (listener == null) {
						iter.remove();
						continue;
					}
					listener.onStart(fileMd5);
				}
			}
		}
	}

	@Override
	public void onFinish(String fileMd5) {
		UploadingTask uploadTask = mUploadingTaskMap.get(fileMd5);
		VLDebug.logD(fileMd5 + " onFinish. uploadTask is "
				+ (uploadTask == null ? "null" : " not null."));
		if (uploadTask == null || uploadTask.mUploadFile == null) {
			mUploadingTaskMap.remove(fileMd5);
			return;
		}
		synchronized (uploadTask) {
			if(uploadTask.mUploadFile.isPause() && uploadTask.mUploadStatus != TaskStatus.TASK_SUCESS){
					uploadTask.mUploadStatus = TaskStatus.TASK_PAUSE;
					VLDebug.logV(" onFinish:case 1. pause");
			}else {
				if(uploadTask.mUploadFile.needRetry() && !uploadTask.mUploadFile.isCancelled()){
					uploadTask.mUploadStatus = TaskStatus.TASK_PAUSE;
					VLDebug.logV(" onFinish:case 2. pause");
				}else {
					UploadListUtil.removeTaskFromDb(fileMd5);
					mUploadingTaskMap.remove(fileMd5);

					uploadTask.mUploadStatus = TaskStatus.TASK_FINISH;
					VLDebug.logV(" onFinish:case 3. finish");
					broadcastMessage(YYAlbumConstants.MSG_UPLOAD_LIST_COUNT_CHANGE, null, null);
				}
				if (uploadTask.mListeners != null) {
					synchronized (uploadTask.mListeners) {
						Iterator<OnFileUploadProgressListener> iter = uploadTask.mListeners
								.iterator();
						while (iter.hasNext()) {
							OnFileUploadProgressListener listener = iter
									.next();
							if (listener != null) {
								listener.onFinish(fileMd5);
							}
						}
						uploadTask.mListeners.clear();
					}
				}
			}
		}
	}

	@Override
	public void onSuccess(String fileMd5, TaskResult result) {
		UploadingTask sucessTask = mUploadingTaskMap.get(fileMd5);
		VLDebug.logI(fileMd5 + " upload success. uploadTask is "
				+ (sucessTask == null ? "null" : "not null"));
		if (sucessTask == null) {
			return;
		}
		synchronized (sucessTask) {
			VLUmengAdapter.onActionEvent(VLApplication.instance(), "UploadPhotoCnt", 1);
			broadcastMessage(YYAlbumConstants.MSG_FILE_UPLOAD_SUCCEESS, fileMd5,
					null);
			sucessTask.mUploadStatus = TaskStatus.TASK_SUCESS;
			if ((sucessTask.mOpType & FileOpType.OP_TYPE_BACKUP) > 0) {
				broadcastMessage(YYAlbumConstants.MSG_BACKUP_UPLOADED, fileMd5,
						null);
			}
			if (sucessTask.mListeners == null) {
				return;
			}
			synchronized (sucessTask.mListeners) {
				Iterator<OnFileUploadProgressListener> iter = sucessTask.mListeners
						.iterator();
				while (iter.hasNext()) {
					final OnFileUploadProgressListener listener = iter.next();
					if (listener == null) {
						iter.remove();
						continue;
					}
					listener.onSuccess(fileMd5, result);
				}
			}
		}
	}

	@Override
	public void onFailure(String fileMd5, TaskResult result) {
		UploadingTask failureTask = mUploadingTaskMap.get(fileMd5);
		VLDebug.logW(fileMd5 + " upload failure." + result + " uploadTask is "
				+ (failureTask == null ? "null" : "not null"));
		if (failureTask == null || failureTask.mUploadFile == null) {
			return;
		}
		synchronized (failureTask) {
			if (failureTask.mUploadFile.isPause()) {
				failureTask.mUploadStatus = TaskStatus.TASK_PAUSE;
				notifyFailure(fileMd5, result, failureTask);
				broadcastMessage(YYAlbumConstants.MSG_UPLOAD_STATUS_CHANGED, null, null);
				return;
			}
			failureTask.mUploadStatus = TaskStatus.TASK_FAILED;
			notifyFailure(fileMd5, result, failureTask);
			broadcastMessage(YYAlbumConstants.MSG_UPLOAD_STATUS_CHANGED, null, null);
			if (failureTask.mListeners == null) {
				return;
			}
			synchronized (failureTask.mListeners) {
				Iterator<OnFileUploadProgressListener> iter = failureTask.mListeners
						.iterator();
				while (iter.hasNext()) {
					final OnFileUploadProgressListener listener = iter.next();
					if (listener == null) {
						iter.remove();
						continue;
					}
					listener.onFailure(fileMd5, result);
				}
			}
		}
	}

	/**
	 * An invalid-MD5 result always sends MSG_UPLOAD_MD5_INVALID, plus MSG_BACKUP_CANCELED for
	 * backup ops. Any other failure sends MSG_BACKUP_FAILED with {md5, result code value}, for
	 * backup ops only, so non-backup failures send nothing here.
	 */
	private void notifyFailure(String fileMd5, TaskResult result, UploadingTask uploadTask) {
		if (result != null && TaskResultCode.ERROR_MD5_NOT_VALID.equals(result.resCode)) {
			broadcastMessage(YYAlbumConstants.MSG_UPLOAD_MD5_INVALID, fileMd5, null);
			if ((uploadTask.mOpType & FileOpType.OP_TYPE_BACKUP) > 0) {
				broadcastMessage(YYAlbumConstants.MSG_BACKUP_CANCELED, fileMd5, null);
			}
		} else if ((uploadTask.mOpType & FileOpType.OP_TYPE_BACKUP) > 0) {
			Object[] arg = {fileMd5, result.resCode.getValue()};
			broadcastMessage(YYAlbumConstants.MSG_BACKUP_FAILED, arg, null);
		}
	}

	@Override
	public void onCancelled(String fileMd5) {
		VLDebug.logI(fileMd5 + " upload cancel." );
		UploadingTask cancelTask = mUploadingTaskMap.get(fileMd5);
		if (cancelTask == null) {
			return;
		}
		synchronized (cancelTask) {
			cancelTask.mUploadStatus = TaskStatus.TASK_CANCELLED;
			if (cancelTask.mListeners == null || cancelTask.mListeners.size() == 0) {
				return;
			}
			synchronized (cancelTask.mListeners) {
				Iterator<OnFileUploadProgressListener> iter = cancelTask.mListeners
						.iterator();
				while (iter.hasNext()) {
					OnFileUploadProgressListener listener = iter.next();
					if (listener == null) {
						continue;
					}
					listener.onCancelled(fileMd5);
				}
			}
		}
	}
}
