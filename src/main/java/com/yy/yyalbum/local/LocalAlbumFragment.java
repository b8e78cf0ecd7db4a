/*
 * Shows the device's photo folders in a list, tracks upload progress for each folder, and reacts
 * to app-wide messages about uploads, cloud changes and local photo changes. initData marks the
 * list as loading and schedules initDataBackgroud on queue 2. That method rebuilds mProgressMap
 * and hands the sorted folders back on queue 0, the main-thread queue per its own comment, then
 * postWaiting returns the state to idle after 5 seconds. Messages that arrive while a load is in
 * progress only set mIsPhotoInfoInvalid, which triggers one reload at the end of the wait. Upload
 * and cloud events are queued into lists, drained in short delayed batches that update the shared
 * ProgressInfo entries, and followed by a list refresh.
 */
package com.yy.yyalbum.local;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.local.list.EmptyView;
import com.yy.yyalbum.local.list.LoadingView;
import com.yy.yyalbum.main.MainPageController;
import com.yy.yyalbum.main.PanelControlProxy;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photo.FolderGroup;
import com.yy.yyalbum.photo.PhotoDelUtils;
import com.yy.yyalbum.setting.SettingModel;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLDialog;
import com.yy.yyalbum.vl.VLMessageManager;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.vl.VLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalAlbumFragment extends LocalBaseFragment implements View.OnClickListener, AbsListView.OnScrollListener, VLMessageManager.VLMessageHandler {

	private static final boolean DEBUG = false;

	/**
	 * Load cycle: IDLE, then LOADING (initData), then WAITING (postWaiting), then IDLE again or
	 * back to LOADING. HOLD is set during a delete and keeps messages from starting a reload until
	 * the delete's own initData runs.
	 */
	protected static final int LOADING_STATE_IDLE = 0;
	protected static final int LOADING_STATE_LOADING = 1;
	protected static final int LOADING_STATE_WAITING = 2;
	protected static final int LOADING_STATE_HOLD = 3;

	protected boolean mFilterEnabled = false;
	protected boolean mSelectedEnabled = false;

	protected ListView mListView;
	protected MainPageController mPageController;
	protected PanelControlProxy mPanelControlProxy;

	protected boolean mPullDownHintEnabled = false;
	protected boolean mPullDownHintVisible = true;

	protected boolean mHeaderSpaceEnabled = true;
	protected View mPullDownHint;
	protected View mHeaderSpace;
	protected View.OnClickListener mPullDownClickListener;

	/**
	 * Index and summed pixel height of the first visible item as last seen by onScroll, used to
	 * turn list positions into a scroll offset.
	 */
	private int mListPosition = 0;
	private int mListPositionOffset = 0;

	/**
	 * Measured item heights keyed by adapter view type, with -1 meaning not yet measured.
	 */
	private SparseIntArray mListItemHeightCache = new SparseIntArray();

	/**
	 * Volatile because message handlers set these flags while scheduled blocks read them.
	 */
	protected volatile boolean mIsPhotoInfoInvalid = false;
	protected volatile int mLoadingState = LOADING_STATE_IDLE;

	protected int mMode = 0;
	protected FolderAdapter mAdapter = new FolderAdapter(this);

	/**
	 * Upload counters for one folder, keyed in mProgressMap by folder path. mFolder points at the
	 * FolderGroup currently shown, so count changes reach the list row.
	 */
	static class ProgressInfo {
		public int mUploadedCount;
		public int mInCloudCount;
		public int mTotalCount;
		public String mPath;
		public int mTotalUploadCount;
		public FolderGroup mFolder;
	}

	/**
	 * Debounce flag so that a burst of upload-status messages schedules only one 600 ms refresh.
	 */
	protected boolean mPostUploadStateChanged = false;
	protected Map<String, ProgressInfo> mProgressMap = new HashMap<String, ProgressInfo>(); // <path,progress>

	/**
	 * One batch of upload starts (opType 1) or cancels (opType 0), already expanded to local file
	 * paths.
	 */
	private class UploadMissionChangedInfo {
		int opType;
		List<String> pathList;
	}

	/**
	 * Filled by handleUploadMissionChanged and swapped out by consumeChangeList. mHandleChangeList
	 * is true while a drain is scheduled.
	 */
	private List<UploadMissionChangedInfo> mChangeList = new ArrayList<UploadMissionChangedInfo>();
	private boolean mHandleChangeList = false;
	private Object mChageListLock = new Object();

	protected FolderUploadController mUploadController = new FolderUploadController(this);

	/**
	 * Local paths of photos that were added to or removed from the cloud, waiting for
	 * consumePathList. mHandlingPathList is true while a drain is scheduled.
	 */
	private List<String> mAddedPathList = new ArrayList<String>();
	private List<String> mRemovedPathList = new ArrayList<String>();
	private boolean mHandlingPathList = false;
	private Object mPathListLock = new Object();

	/**
	 * While true, upload-status and path-drain handlers skip mode switches and list refreshes.
	 */
	boolean mWaitingOperation = false;

	protected ProgressInfo getFolderProgress(String path) {
		synchronized (mProgressMap) {
			return mProgressMap.get(path);
		}
	}

	@Override
	protected void onCancelClicked() {
		handleBack();
		super.onCancelClicked();
	}

	@Override
	protected void onPauseClicked() {
		// The auto-backup setting is passed along so the controller knows whether automatic backup
		// is on when stopping every upload.
		mUploadController.stopAllPhotoUpload(getModel(SettingModel.class)
				.isEnableAutoBackup());
		super.onPauseClicked();
	}

	@Override
	protected void onUploadClicked() {
		// Uploads start only when Utils.checkUploadState allows it. The base handler runs either
		// way.
		if (Utils.checkUploadState(getActivity(), true)) {
			mUploadController.uploadSelectedPhotos(true);
		}
		super.onUploadClicked();
	}

	@Override
	protected void onDeleteClicked() {

		final List<FolderGroup> selectedFolders = mAdapter
				.getSelectedItems();
		// A folder with cloudCount above zero allows the choice to delete from the cloud as well.
		// Only then does the dialog offer that checkbox, which starts unchecked.
		if (selectedFolders.size() > 0) { // delete photos
			boolean isCanDeleteAlsoFromCloud = false;
			for (FolderGroup folder : selectedFolders) {
				if (folder.cloudCount > 0) {
					isCanDeleteAlsoFromCloud = true;
					break;
				}
			}

			if (isCanDeleteAlsoFromCloud) {
				VLDialog.showMultySelectDialog(getActivity(),
						getString(R.string.photo_delete_local_confirm_msg),
						new String[] { getString(R.string.photo_delete_also_cloud_msg) },
						new boolean[] { false }, true, new VLResHandler(0) {

							@Override
							protected void handler(boolean succ) {
								if (succ) {
									// param() carries the checkbox state; a checked box also
									// deletes the cloud copies.
									boolean bCheck = (Boolean) param();
									deleteFolders(selectedFolders, bCheck);
								}
							}
						});
			} else {
				showOkCancelDialog(
						getString(R.string.photo_delete_title),
						getString(R.string.photo_delete_local_confirm_msg),
						getString(R.string.common_dialog_ok),
						getString(R.string.common_dialog_cancel), true,
						new VLResHandler(0) {

							@Override
							protected void handler(boolean succ) {
								if (succ) {
									deleteFolders(selectedFolders,
											false);
								}
							}
						});
			}
		} else { // nothing selected
			showToast(R.string.toast_local_photo_please_select_at_least_one);
		}
		super.onDeleteClicked();
	}

	protected void deleteFolders(
			final List<FolderGroup> folders, final boolean deleteCloud) {
		showProgressDialog(
				getString(R.string.photo_delete_title),
				getString(R.string.photo_delete_progress_msg), false);

		// Freezes list reloads for the whole delete, then clears the selection, returns to mode 0
		// and closes the progress dialog once doDelete reports completion.
		VLTaskScheduler.instance.schedule(0, 2,
				new VLBlock() {

					@Override
					protected void process(boolean cancelled) {
						mLoadingState = LOADING_STATE_HOLD;
						// hold view update

						// delete
						doDelete(folders, deleteCloud,
								new Integer[] { 0, 0 }, new VLResHandler(0) {

									@Override
									protected void handler(boolean succ) {
										setListMode(0, true);
										hideProgressDialog();
									}
								});
					}
				});
	}

	/**
	 * Deletes folders one at a time, taking each from the end of the list and recursing from the
	 * batch callback until the list is empty. For example, batches of (5 ok, 1 failed) then (3 ok,
	 * 0 failed) reach handleDeleteCompleted as 8 and 1. The folders list is emptied as it goes.
	 */
	private void doDelete(final List<FolderGroup> folders,
			final boolean deleteCloud, final Integer[] count,
			final VLResHandler callback) {
		if (folders.size() > 0) {
			FolderGroup folder = folders.remove(folders.size() - 1);
			Set<String> md5s = new HashSet<String>();
			final String path = folder.path;
			for (String md5 : folder.photoMd5s) {
				md5s.add(md5);
			}

			// Each folder's md5s go into a set, so a photo listed twice in one folder is sent
			// once.
			PhotoDelUtils.deletePhotos(md5s, deleteCloud, true, path,
					new PhotoDelUtils.BatchResultListener() {
						@Override
						public void onBatchOpFinish(int sucCount,
								boolean hasCloudDelete, int failCount,
								int failReason) {
							count[0] = count[0] + sucCount;
							count[1] = count[1] + failCount;
							if (folders.isEmpty()) {
								// hasCloudDelete comes from the last batch only.
								handleDeleteCompleted(count[0], hasCloudDelete,
										count[1], callback);
							} else {
								doDelete(folders, deleteCloud, count, callback);
							}
						}
					});
		} else {
			// Reached only when the list was empty at the start; deleteCloud stands in for the
			// cloud flag.
			handleDeleteCompleted(count[0], deleteCloud, count[1], callback);
		}

	}

	private void handleDeleteCompleted(int sucCount, boolean hasCloudDelete,
			int failCount, final VLResHandler callback) {
		// Any failure shows the failure count. Otherwise the message depends on whether cloud
		// deletion ran without a network connection.
		if (failCount > 0) {
			showToast(getString(R.string.delete_fail_msg,
					failCount));
		} else {
			if (hasCloudDelete
					&& !NetworkStatUtils
							.isNetworkAvailable(getActivity())) {
				showToast(R.string.delete_suc_msg_async);
			} else {
				showToast(R.string.delete_suc_msg);
			}
		}

		// Reloads the folders, which also moves the state from HOLD to LOADING.
		initData();

		// The callback is delayed by 1 second on the main-thread queue before the caller restores
		// the list mode.
		VLTaskScheduler.instance.schedule(1000, 0, new VLBlock() {

			@Override
			protected void process(boolean cancelled) {
				if (callback != null) {
					callback.handlerSuccess();
				}
			}
		});
	}

	public void setSelectEnabled(boolean bNotifyData) {
		mAdapter.setSelectEnabled(bNotifyData);
	}

	@SuppressLint("InlinedApi")
	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_local_album_list,
				null);
		// The root is cast to FrameLayout, so the layout's root has to be one.
		initRootView((FrameLayout) rootView);

		mListView = (ListView) rootView.findViewById(R.id.local_album_list);
		mListView.setOnScrollListener(this);

		// The pull-down hint is attached as a list header before setAdapter, because older
		// ListView versions reject headers added after an adapter is set.
		if (mPullDownHintEnabled) {
			mPullDownHint = inflater.inflate(R.layout.photo_list_pull_hint,
					null);

			mHeaderSpace = mPullDownHint.findViewById(R.id.header_space);
			mHeaderSpace
					.setVisibility(mHeaderSpaceEnabled ? View.VISIBLE
							: View.GONE);

			mPullDownHint.setOnClickListener(this);
			// INVISIBLE rather than GONE keeps the header's space when the hint is hidden.
			mPullDownHint
					.setVisibility(mPullDownHintVisible ? View.VISIBLE
							: View.INVISIBLE);
			mListView.addHeaderView(mPullDownHint);
		}

		mListView.setDividerHeight(0);
		mListView.setFadingEdgeLength(0);

		// Overscroll mode exists only from API level 9.
		if (Build.VERSION.SDK_INT >= 9) {
			ViewCompat.setOverScrollMode(mListView,
					ViewCompat.OVER_SCROLL_NEVER);
		}

		mListView.setAdapter(mAdapter);
		// A fully transparent selector hides the default press highlight.
		mListView.setSelector(new ColorDrawable(0x00000000));

		// The loading view appears only when there is no data yet. When the view is recreated with
		// data still in the adapter, the old rows stay visible during the reload.
		if (mAdapter.getData() == null || mAdapter.getData().isEmpty()) {
			showLoadingView();
		}

		// Reapplies the last requested mode without clearing selections, then starts a load.
		setListMode(mMode, false);
		initData();
		return rootView;
	}

	@Override
	protected LoadingView getLoadingView() {
		return new LoadingView(getActivity(), 1);
	}

	@Override
	protected EmptyView getEmptyView() {
		EmptyView emptyView = new EmptyView(getActivity());
		emptyView.setFragment(this);
		emptyView.setMainPageController(mPageController);
		return emptyView;
	}

	@Override
	protected boolean showEmptyView() {
		boolean ret = super.showEmptyView();
		if (mEmptyView != null) {
			// Style 1 is used when the folder filter is on.
			mEmptyView.setStyle(mFilterEnabled ? 1 : 0);
		}
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only these message ids reach onMessage.
		registerMessageIds(YYAlbumConstants.MSG_FILE_UPLOAD_SUCCEESS, YYAlbumConstants.MSG_PHOTOINFO_ADDED, YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED, YYAlbumConstants.MSG_PHOTO_ADDED_TO_CLOUD, YYAlbumConstants.MSG_PHOTO_REMOVED_FROM_CLOUD, YYAlbumConstants.MSG_PHOTO_BACKUP_CANCEL, YYAlbumConstants.MSG_PHOTO_BACKUP_START, YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED, YYAlbumConstants.MSG_UPLOAD_STATUS_CHANGED, YYAlbumConstants.MSG_PHOTO_LSYNC_DONE);
	}

	@Override
	public void requestSetListMode(int mode) {
		// Mode 3 is accepted only while a photo backup is running; every other mode is applied
		// directly.
		if (mode != 3 || isUploading()) {
			mMode = mode;
			setListMode(mode, false);
		}
	}

	public ListView getListView() {
		return mListView;
	}

	public void setFilterEnable(boolean enable) {
		mFilterEnabled = enable;

		// Before onCreateView there is no list yet, and onCreateView calls initData itself.
		if (mListView != null) {
			initData();
		}
	}

	@Override
	public boolean handleBack() {
		boolean bProcessed = true;
		if (mAdapter.mMode != 0) {
			if (mAdapter.mMode != 2) {
				setListMode(0, true);
			}
		} else { // already in normal list mode
			bProcessed = false;
		}

		return bProcessed;
	}

	public void setPullDownHintEnable(boolean bEnable) {
		mPullDownHintEnabled = bEnable;
	}

	public void setHeaderSpaceEnable(boolean bEnable) {
		mHeaderSpaceEnabled = bEnable;
		if (mHeaderSpace != null) {
			mHeaderSpace.setVisibility(bEnable ? View.VISIBLE : View.GONE);
		}
	}

	public void setPullDownHintClickListener(View.OnClickListener listener) {
		mPullDownClickListener = listener;
	}

	public void setMainPageController(MainPageController controller) {
		mPageController = controller;
	}

	/**
	 * Fades the hint in or out over 200 ms. When hiding, it becomes INVISIBLE only at the end of
	 * the animation, so the fade stays visible.
	 */
	public void setPullDownHintVisible(boolean bVisible) {
		mPullDownHintVisible = bVisible;
		if (mPullDownHint != null) {
			if (bVisible) {
				AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setDuration(200);
				mPullDownHint.setVisibility(View.VISIBLE);
				mPullDownHint.startAnimation(animation);
			} else {
				AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
				animation.setDuration(200);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mPullDownHint.setVisibility(View.INVISIBLE);
					}
				});
				mPullDownHint.startAnimation(animation);
			}
		}
	}

	private void initData() {
		mLoadingState = LOADING_STATE_LOADING;

		// Clearing the flag before the task runs means only messages that arrive during this load
		// cause the follow-up reload in postWaiting.
		mIsPhotoInfoInvalid = false; // reset data valid flag
		VLTaskScheduler.instance.schedule(0, 2,
				new VLBlock() {

					@Override
					protected void process(boolean cancelled) {
						initDataBackgroud();
					}
				});

	}

	protected void initDataBackgroud() {
		// Requests folders with the negated filter flag and sorts them with Utils.FolderComparator
		// before they are shown.
		final List<FolderGroup> covers = mPhotoModel
				.getLocalFolderGroups(!mFilterEnabled);
		Collections.sort(covers, new Utils.FolderComparator());
		synchronized (mProgressMap) {
			for (FolderGroup cover : covers) {
				ProgressInfo progress = mProgressMap.get(cover.path);
				// An existing entry is rebuilt only if it is missing, if the cloud count fell, or
				// if the folder's photo total changed. For example, a cached mInCloudCount of 10
				// against a new cloudCount of 8 forces a rebuild, while a count of 12 with the
				// same total keeps the entry and its upload counters.
				if (progress == null
						|| cover.cloudCount < progress.mInCloudCount
						|| cover.totalCount != progress.mTotalCount) {
					progress = new ProgressInfo();
					progress.mPath = cover.path;
					// Counts photos in the folder that are uploading right now; mUploadedCount
					// starts at 0 in the new entry.
					int count = 0;
					for (String md5 : cover.photoMd5s) {
						if (Utils.isPhotoUploading(md5)) {
							count++;
						}
					}
					progress.mTotalCount = cover.totalCount;
					progress.mTotalUploadCount = count;
					progress.mInCloudCount = cover.cloudCount;
					mProgressMap.put(cover.path, progress);
				}

				// Runs for every folder, so increments made later in consumePathList reach the
				// FolderGroup now held by the adapter.
				progress.mFolder = cover;
			}
		}

		VLTaskScheduler.instance.schedule(0,
				0, new VLBlock() { // run in
									// main
									// thread

					@Override
					protected void process(boolean cancelled) {
						// If the fragment has been detached, it returns to IDLE so that later
						// messages can start a fresh load.
						if (getActivity() == null) {
							VLDebug.logW("getActivity returns null, abort");
							mLoadingState = LOADING_STATE_IDLE;
							return;
						}

						mAdapter.setData(covers);
						// With no folders, the empty view appears only after the local sync is
						// done and no change came in during this load. Otherwise the loading view
						// stays up.
						if (covers != null && covers.size() != 0) {
							hideLoadingView();
							hideEmptyView();
						} else if (mPhotoModel.isLSyncDone()
								&& !mIsPhotoInfoInvalid) {
							hideLoadingView();
							showEmptyView();
						}
						postWaiting();
					}

				});
	}

	/**
	 * Waits 5 seconds before the next load can start. If any message marked the data invalid
	 * during the load or the wait, it reloads once instead of going idle.
	 */
	public void postWaiting() {
		mLoadingState = LOADING_STATE_WAITING;

		VLTaskScheduler.instance.schedule(5000,
				0, new VLBlock() {

					@Override
					protected void process(boolean cancelled) {
						if (mIsPhotoInfoInvalid) {
							initData();
						} else { // no need to initData
							mLoadingState = LOADING_STATE_IDLE;
						}
					}

				});

	}

	@Override
	public void onClick(View v) {
		if (v == mPullDownHint) {
			if (mPullDownClickListener != null) {
				mPullDownClickListener.onClick(v);
			}
		}
	}

	protected boolean isUploading() {
		return Utils.isPhotoBackupRunning();
	}

	/**
	 * Mode changes touch views, so calls from other threads are sent to the main-thread queue.
	 */
	public void setListMode(final int mode, final boolean clearSelectionState) {
		if (VLUtils.threadInMain()) {
			setListModeMainThread(mode, clearSelectionState);
		} else {
			VLTaskScheduler.instance.schedule(0, 0,
					new VLBlock() {

						@Override
						protected void process(boolean cancelled) {
							setListModeMainThread(mode, clearSelectionState);
						}
					});
		}
	}

	private void setListModeMainThread(int mode, boolean clearSelectionState) {
		if (mAdapter != null) {
			if (clearSelectionState) {
				mAdapter.clearSelectionState();
			}

			mMode = mode;
			// The edit panel changes only when the adapter reports a real mode change. Mode 1
			// opens panel style 0, mode 3 opens style 1, mode 0 closes it, and other modes leave
			// the panel as it is.
			boolean changed = mAdapter.setMode(mode);
			if(changed){
				if(mode == 0){
					hideEditPanel();
				}else if(mode == 1){
					showEditPanel(0);
				}else if(mode == 3){
					showEditPanel(1);
				}
			}
		}
	}

	@Override
	public void onMessage(final int msgId, final Object msgObj) {
		// Messages received before onCreateView are dropped. The first initData loads current data
		// anyway.
		if (mListView == null) { // not initialized
			VLDebug.logD("fragment not ready");
			return;
		}

		if (msgId == YYAlbumConstants.MSG_PHOTO_ADDED_TO_CLOUD) {
			if (msgObj instanceof String) {
				String photoMd5 = (String) msgObj;
				handleUploadSeccess(photoMd5);
			}

			// Only the filtered list depends on cloud state, so only it reloads, or marks its data
			// invalid while a load is running.
			if (mFilterEnabled) {
				if (mLoadingState == LOADING_STATE_IDLE) {
					initData();
				} else {
					mIsPhotoInfoInvalid = true;
				}
			}
		} else if (msgId == YYAlbumConstants.MSG_PHOTO_REMOVED_FROM_CLOUD) {
			if (msgObj instanceof String) {
				String photoMd5 = (String) msgObj;
				handleRemoveFromCloud(photoMd5);
			}

			if (mFilterEnabled) {
				if (mLoadingState == LOADING_STATE_IDLE) {
					initData();
				} else {
					mIsPhotoInfoInvalid = true;
				}
			}
		} else if (msgId == YYAlbumConstants.MSG_PHOTO_BACKUP_CANCEL) {
			// The message object is cast to a set of md5s without a check. Cancel maps to opType 0
			// and start to opType 1.
			handleUploadMissionChanged((Set<String>) msgObj, 0);
		} else if (msgId == YYAlbumConstants.MSG_PHOTO_BACKUP_START) {
			handleUploadMissionChanged((Set<String>) msgObj, 1);
		} else if (msgId == YYAlbumConstants.MSG_PHOTOINFO_ADDED
				|| msgId == YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED
				|| msgId == YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED
				|| msgId == YYAlbumConstants.MSG_PHOTO_LSYNC_DONE) {
			if (mLoadingState == LOADING_STATE_IDLE) {
				initData();
			} else {
				mIsPhotoInfoInvalid = true;
			}
		} else if (msgId == YYAlbumConstants.MSG_UPLOAD_STATUS_CHANGED) {
			// Batches status changes into one check after 600 ms. Mode 1 switches to mode 3 while
			// uploading, mode 3 falls back to mode 0 when uploading stops, and any other case just
			// refreshes the rows.
			if (!mWaitingOperation && mAdapter != null) {
				if (!mPostUploadStateChanged) {
					mPostUploadStateChanged = true;

					VLTaskScheduler.instance.schedule(
							600,
							0, new VLBlock() {

								@Override
								protected void process(boolean cancelled) {
									if (!mWaitingOperation) {
										boolean uploading = isUploading();
										if (mAdapter.mMode == 1
												&& uploading) {
											setListMode(3, true);
										} else if (mAdapter.mMode == 3
												&& !uploading) {
											setListMode(0, false);
										} else {
											mAdapter.notifyDataSetChanged();
										}
									}
									mPostUploadStateChanged = false;
								}
							});

				}
			}
		}
	}

	/**
	 * An md5 can map to several local files, and each file counts toward its own folder.
	 */
	protected void handleUploadMissionChanged(Set<String> md5s, int opType) {
		List<String> pathList = new ArrayList<String>();
		for (String md5 : md5s) {
			List<String> photoPaths = mPhotoModel.getPhotoLocalPath(md5);
			pathList.addAll(photoPaths);
		}

		UploadMissionChangedInfo change = new UploadMissionChangedInfo();
		change.pathList = pathList;
		change.opType = opType;

		synchronized (mChageListLock) {
			mChangeList.add(change);
		}

		// Only the first change schedules a drain. Later ones join the queue until
		// consumeChangeList clears the flag.
		if (!mHandleChangeList) {
			mHandleChangeList = true;
			VLTaskScheduler.instance.schedule(200,
					0, new VLBlock() {

						@Override
						protected void process(boolean cancelled) {
							consumeChangeList();
						}
					});
		}
	}

	/**
	 * Takes the queued list and puts a fresh one in its place, so new changes can pile up while
	 * this batch is applied.
	 */
	private void consumeChangeList() {
		List<UploadMissionChangedInfo> changeList = mChangeList;
		synchronized (mChageListLock) {
			mChangeList = new ArrayList<UploadMissionChangedInfo>();
		}

		for (UploadMissionChangedInfo change : changeList) {
			int opType = change.opType;

			synchronized (mProgressMap) {

				for (String path : change.pathList) {
					// Entries are looked up by each file's directory, which matches the
					// FolderGroup path used as the key in initDataBackgroud.
					ProgressInfo progress = mProgressMap.get(Utils
							.getDirectory(path));

					if (progress != null) {
						if (opType == 1) {
							progress.mTotalUploadCount++;
						} else if (opType == 0 && progress.mTotalUploadCount > 0) {
							progress.mTotalUploadCount--;
						}

						// Once every upload in a batch is either done or cancelled, both counters
						// reset to 0. For example, a total of 3 with 2 uploaded plus one cancel
						// gives 2 and 2, which resets both.
						if (progress.mTotalUploadCount == progress.mUploadedCount) {
							progress.mUploadedCount = 0;
							progress.mTotalUploadCount = 0;
						}
					}
				}
			}
		}

		// The check for new entries and the clearing of the flag share one lock with the enqueue,
		// so a change queued now is either drained later or finds the flag cleared and schedules
		// its own drain.
		synchronized (mChageListLock) {
			if (mChangeList.size() > 0) {
				VLTaskScheduler.instance.schedule(200,
						0, new VLBlock() {

							@Override
							protected void process(boolean cancelled) {
								consumeChangeList();
							}
						});
			} else {
				mHandleChangeList = false;
			}
		}

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Queues the photo's local paths and schedules a drain 300 ms later if none is pending.
	 * handleRemoveFromCloud does the same with the removed-path list.
	 */
	protected void handleUploadSeccess(final String photoMd5) {
		List<String> pathList = mPhotoModel.getPhotoLocalPath(photoMd5);
		synchronized (mPathListLock) {
			mAddedPathList.addAll(pathList);
		}

		if (!mHandlingPathList) {
			mHandlingPathList = true;
			VLTaskScheduler.instance.schedule(300,
					0, new VLBlock() {

						@Override
						protected void process(boolean cancelled) {
							consumePathList();
						}

					});
		}
	}

	protected void handleRemoveFromCloud(final String photoMd5) {
		List<String> pathList = mPhotoModel.getPhotoLocalPath(photoMd5);
		synchronized (mPathListLock) {
			mRemovedPathList.addAll(pathList);
		}

		if (!mHandlingPathList) {
			mHandlingPathList = true;
			VLTaskScheduler.instance.schedule(300,
					0, new VLBlock() {

						@Override
						protected void process(boolean cancelled) {
							consumePathList();
						}

					});
		}
	}

	/**
	 * Nothing is consumed before data is loaded or while loginST() is 0. The queued paths stay in
	 * the lists, and mHandlingPathList is cleared, so a later message schedules another drain.
	 */
	private void consumePathList() {
		if (mAdapter != null) {
			if (mAdapter.getData() == null
					|| getModel(NetModel.class).loginST() == 0) {
				mHandlingPathList = false;
				return;
			}

			List<String> pathList = mAddedPathList;
			synchronized (mPathListLock) {
				mAddedPathList = new ArrayList<String>();
			}

			// Each uploaded file adds one to its folder's uploaded count, its cloud count and the
			// shown folder's cloudCount.
			for (String s : pathList) {
				String folderPath = Utils.getDirectory(s);

				ProgressInfo progress;
				synchronized (mProgressMap) {
					progress = mProgressMap.get(folderPath);
					if (progress != null) {
						progress.mUploadedCount++;
						progress.mInCloudCount++;
						if(progress.mFolder != null){
							progress.mFolder.cloudCount++;
						}
						
					}
				}

				// With the filter on, a folder whose cloud count reaches its total is removed from
				// the adapter data. For example, a total of 5 with 4 in the cloud drops out after
				// one more upload.
				if (mFilterEnabled && progress != null) { // only process
															// uploading photos
															// when in local
															// uploading fragment
					Iterator<FolderGroup> iter = mAdapter.getData().iterator();
					while (iter.hasNext()) {
						FolderGroup folder = iter.next();
						if (TextUtils.equals(folder.path, folderPath)
								&& mFilterEnabled
								&& progress.mInCloudCount == folder.totalCount) {
							iter.remove();
						}
					}
				}
			}

			List<String> pathListReomvedFromCloud = mRemovedPathList;
			synchronized (mPathListLock) {
				mRemovedPathList = new ArrayList<String>();
			}
			// A cloud removal lowers the cloud counts but does not put a folder back into the
			// filtered list; that happens only on a reload.
			for (String s : pathListReomvedFromCloud) {
				String folderPath = Utils.getDirectory(s);

				synchronized (mProgressMap) {
					ProgressInfo progress = mProgressMap.get(folderPath);
					if (progress != null) {
						progress.mInCloudCount--;
						if(progress.mFolder != null ){
							progress.mFolder.cloudCount--;
						}
					}
				}
			}

			synchronized (mPathListLock) {
				if (mAddedPathList.size() > 0 || mRemovedPathList.size() > 0) {
					VLTaskScheduler.instance.schedule(300,
							0, new VLBlock() {

								@Override
								protected void process(boolean cancelled) {
									consumePathList();
								}

							});
				} else {
					mHandlingPathList = false;
				}
			}

			// When no backup is running any more, upload mode 3 returns to mode 0 with selections
			// cleared. Otherwise the rows are refreshed.
			if (!mWaitingOperation) {
				if (!isUploading() && mAdapter.mMode == 3) {
					setListMode(0, true);
				} else {
					mAdapter.notifyDataSetChanged();
				}
			}
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Builds an absolute scroll offset for the touch-scroll delegate by adding up the heights of
	 * items that passed the top. Moving from position 2 to 4 adds the heights of items 3 and 2.
	 * With a sum of 300 px and a first child top of -20, the offset passed on is 320.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mListViewTouchScrollDelegate != null) {
			View firstView = mListView.getChildAt(0);
			if (firstView == null)
				return;

			if (firstVisibleItem > mListPosition) {
				for (int itemPos = firstVisibleItem; itemPos > mListPosition; itemPos--) {
					int h = getItemHeight(itemPos - 1);
					mListPositionOffset += h;
				}
			} else if (firstVisibleItem < mListPosition) {
				for (int itemPos = firstVisibleItem; itemPos < mListPosition; itemPos++) {
					int h = getItemHeight(itemPos);
					mListPositionOffset -= h;
				}
			}

			mListPosition = firstVisibleItem;
			int totalOffset = mListPositionOffset - firstView.getTop();
			mListViewTouchScrollDelegate.onScrollChanged(totalOffset, this,
					null);
		}
	}

	/**
	 * Measures one view per view type with UNSPECIFIED specs and caches the result, so every item
	 * of a type is taken to have the same height.
	 */
	protected int getItemHeight(int position) {
		int type = mAdapter.getItemViewType(position);
		int height = mListItemHeightCache.get(type, -1);
		if (height == -1) {
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
			View tempView = mAdapter.getView(position, null, mListView);
			// measure needs layout params, and a view inflated without a parent may have none.
			if (tempView.getLayoutParams() == null) {
				tempView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			}
			tempView.measure(widthMeasureSpec, heightMeasureSpec);
			height = tempView.getMeasuredHeight();

			mListItemHeightCache.put(type, height);
		}

		return height;
	}

	@Override
	public ArrayList<String> getSelectedPhotoMd5s() {
		ArrayList<String> ret = new ArrayList<String>();
		List<FolderGroup> folders = mAdapter.getSelectedFolders();
		for (FolderGroup folder : folders) {
			ret.addAll(folder.photoMd5s);
		}

		return ret;
	}

	@Override
	public ArrayList<String> getBatchPhotoMd5s() {
		return getSelectedPhotoMd5s();
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
	}

}
