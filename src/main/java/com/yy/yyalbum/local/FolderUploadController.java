/*
 * Runs folder-level backup actions for LocalAlbumFragment: queuing the photos of the selected
 * folders or of one folder, cancelling a folder's upload tasks, and pausing all backup uploads.
 * Each action gathers photo MD5s through PhotoModel, filters them by their UploadModel task
 * status, and passes them to UploadHelper or UploadModel. It then switches the fragment's list
 * mode or asks the fragment's FolderAdapter to refresh. The work runs in VLBlock jobs on
 * VLTaskScheduler; the two whole-list actions also show a modal progress dialog and set
 * mFragment.mWaitingOperation until their job finishes.
 */
package com.yy.yyalbum.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.file.TaskStatus;
import com.yy.yyalbum.file.upload.FileOpType;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.photo.FolderGroup;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.setting.SettingActivity;
import com.yy.yyalbum.setting.SettingModel;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDialog;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class FolderUploadController {
	/**
	 * Both models are fetched once from the application in the constructor and shared by every
	 * action below.
	 */
	UploadModel mUploadModel;
	PhotoModel mPhotoModel;
	LocalAlbumFragment mFragment;

	public FolderUploadController(LocalAlbumFragment fragment) {
		mFragment = fragment;
		mUploadModel = YYAlbumApplication.instance().getModel(
				UploadModel.class);
		mPhotoModel = YYAlbumApplication.instance().getModel(
				PhotoModel.class);
	}

	public Activity getActivity() {
		return mFragment.getActivity();
	}

	/**
	 * Reads strings from the application, not the fragment, so dialog texts resolve without going
	 * through the fragment.
	 */
	public String getString(int resid) {
		return YYAlbumApplication.instance().getString(resid);
	}

	/**
	 * With confirmation requested, the user is asked only when a network is available but Wi-Fi is
	 * not; with no network, or on Wi-Fi, the upload starts at once.
	 */
	public void uploadSelectedPhotos(boolean needConfirm) {
		if (!needConfirm)
			uploadSelectedPhotos();
		else {
			if (!NetworkStatUtils.isNetworkAvailable(getActivity()))
				uploadSelectedPhotos();
			else {
				if (NetworkStatUtils.isWifiAvailable(getActivity()))
					uploadSelectedPhotos();
				else {
					VLDialog.showOkCancelDialog(getActivity(),
							getString(R.string.local_backup_dialog_title),
							getString(R.string.local_backup_confirm_message_mobile_network),
							getString(R.string.local_backup_continue),
							getString(R.string.local_backup_stop),
							true, new VLResHandler(0) {
								@Override
								protected void handler(boolean success) {
									// Only the continue answer starts the upload; stopping or
									// dismissing leaves everything unchanged.
									if (success)
										uploadSelectedPhotos();
								}
							});
				}
			}
		}
	}

	/**
	 * Shows a modal progress dialog and raises mWaitingOperation before scheduling, and both are
	 * undone at the end of the block.
	 */
	protected void uploadSelectedPhotos() {
		mFragment.showProgressDialog("", mFragment.getString(R.string.op_running),
				true);// show modal progress dialog
		mFragment.mWaitingOperation = true;
		VLTaskScheduler.instance.schedule(0, 2,
				new VLBlock() {
					@Override
					protected void process(boolean canceled) {
						// resume auto backup tasks if auto backup is enabled
						SettingModel settingModel = YYAlbumApplication.instance()
								.getModel(SettingModel.class);
						// Auto backup tasks are resumed before the manual selection is queued, and
						// only when auto backup is enabled in settings.
						if (settingModel.isEnableAutoBackup()) {
							// Uses the same op type OP_TYPE_BACKUP as pauseUploadFile in stopAllPhotoUpload.
							mUploadModel.resumeUploadTasks(FileOpType.OP_TYPE_BACKUP);
						}
						// A set, so a photo reached twice across the selected folders is queued
						// only once.
						Set<String> md5s = new HashSet<String>();
						List<FolderGroup> folders = mFragment.mAdapter.getSelectedItems();
						for (FolderGroup folder : folders) {
							List<PhotoInfo> photos = mPhotoModel
									.getLocalPhotosInFolder(folder.path, false);
							for (PhotoInfo item : photos) {
								// Only photos whose mInCloud is not 2 and that have no upload task
								// yet (TASK_UNKNOWN) are queued; photos already queued, running or
								// finished are skipped.
								if (item.mInCloud != 2) {
									TaskStatus state = mUploadModel
											.getUploadInfo(item.mPhotoMd5).status;
									if (state == TaskStatus.TASK_UNKNOWN)
										md5s.add(item.mPhotoMd5);
								}
							}
						}
						
						// With nothing new to queue, the list goes to upload mode 3 if other
						// uploads are running, otherwise back to mode 0.
						if (md5s.size() == 0) {
							if (mFragment.isUploading()) {
								mFragment.setListMode(
										3, false);
							} else {
								mFragment.setListMode(
										0, true);
							}
						} else {
							// A positive return makes the size-limit toast appear.
							int overSize = UploadHelper.uploadPhoto(md5s);
							if (overSize > 0)
								mFragment.showToast(R.string.local_photo_backup_size_limit);
							if (md5s.size() == 0) {
								mFragment.setListMode(
										0, true);
							} else {
								mFragment.setListMode(
										3, false);
							}
						}
						// Cleared after the mode switch so the operation counts as pending until
						// the list has changed.
						mFragment.mWaitingOperation = false;
						mFragment.hideProgressDialog();// hidden modal progress
														// dialog

						Utils.checkShowEnableAutoBackupDialog(getActivity());
					}
				});
	}

	/**
	 * Same filter as uploadSelectedPhotos but for one folder, and with no progress dialog, network
	 * check or mode change; the row is refreshed through the adapter afterwards.
	 */
	protected void startFolderUpload(final FolderGroup folder) {
		// upload all photo
		VLTaskScheduler.instance.schedule(0, 2,
				new VLBlock() {
					@Override
					protected void process(boolean canceled) {
						Set<String> md5s = new HashSet<String>();
						List<PhotoInfo> photos = mPhotoModel
								.getLocalPhotosInFolder(folder.path, false);
						for (PhotoInfo item : photos) {
							if (item.mInCloud != 2) {
								TaskStatus state = mUploadModel
										.getUploadInfo(item.mPhotoMd5).status;
								if (state == TaskStatus.TASK_UNKNOWN)
									md5s.add(item.mPhotoMd5);
							}
						}

						int overSize = UploadHelper.uploadPhoto(md5s);
						if (overSize > 0)
							mFragment.showToast(R.string.local_photo_backup_size_limit);
						mFragment.mAdapter.postNotifyDataSetChanged();
					}
				});
	}

	/**
	 * Cancels every photo in the folder that has any known task status, whether queued, running or
	 * in another known state.
	 */
	protected void cancelFolderUpload(final FolderGroup folder) {
		VLTaskScheduler.instance.schedule(0, 2,
				new VLBlock() {
					@Override
					protected void process(boolean canceled) {
						Set<String> md5s = new HashSet<String>();
						List<PhotoInfo> photos = mPhotoModel
								.getLocalPhotosInFolder(folder.path, false);
						for (PhotoInfo item : photos) {
							TaskStatus state = mUploadModel
									.getUploadInfo(item.mPhotoMd5).status;
							if (state != TaskStatus.TASK_UNKNOWN)
								md5s.add(item.mPhotoMd5);
						}
						UploadHelper.cancelPhotoUpload(md5s);
						// With no uploads left, the list returns to mode 0; otherwise it stays put
						// and only refreshes.
						if (!mFragment.isUploading()) {
							// jump to normal mode
							mFragment.setListMode(
									0, true);
						} else
							mFragment.mAdapter.postNotifyDataSetChanged();
					}
				});
	}
	
	/**
	 * The dialog's positive button opens SettingActivity with extra_index 1 and does not pause
	 * anything; only the negative button pauses the uploads.
	 */
	public void stopAllPhotoUpload(boolean showAutoBackupDlg) {
		if (showAutoBackupDlg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(VLDialog.getThemeContext(getActivity()));
			builder.setTitle(getString(R.string.local_cancel_backup_dlg_title))
					.setMessage(getString(R.string.local_cancel_backup_dlg_message))
					.setCancelable(true)
					.setPositiveButton(getString(R.string.local_cancel_backup_dlg_stop_forever),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(getActivity(),
											SettingActivity.class);
									intent.putExtra("extra_index",
											1);
									getActivity().startActivity(intent);
								}
							})
					.setNegativeButton(getString(R.string.local_cancel_backup_dlg_pause_temporary),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									stopAllPhotoUpload();
								}
							})
					.create()
					.show();
		} else {
			stopAllPhotoUpload();
		}
	}

	/**
	 * Marks each folder that has any photo with a known task status, pauses all backup uploads,
	 * then shows those folders ticked in selection mode 1.
	 */
	public void stopAllPhotoUpload() {
		mFragment.showProgressDialog("", mFragment.getString(R.string.op_running),
				true);// show modal progress dialog
		mFragment.mWaitingOperation = true;
		// Reported before the scheduled work, so the pause notice does not wait on the folder
		// scan.
		BackupNotiManager.instance().onBackupPaused();

		VLTaskScheduler.instance.schedule(0, 2,
				new VLBlock() {
					@Override
					protected void process(boolean canceled) {
						FolderAdapter adapter = mFragment.mAdapter;
						List<FolderGroup> folders = adapter.getData();
						// Clears old selections first so only folders with tasks end up ticked.
						adapter.clearSelectionState();
						for (int i = 0; i < folders.size(); i++) {
							FolderGroup folder = folders.get(i);
							List<PhotoInfo> photos = mPhotoModel
									.getLocalPhotosInFolder(folder.path, false);
							for (PhotoInfo item : photos) {
								TaskStatus state = mUploadModel
										.getUploadInfo(item.mPhotoMd5).status;
								if (state != TaskStatus.TASK_UNKNOWN) {
									// A folder is ticked as soon as one of its photos has a known
									// status; later photos only set the same flag again.
									adapter.setSelectionState(i, true);
								}
							}
						}
						mUploadModel.pauseUploadFile(
								FileOpType.OP_TYPE_BACKUP);
						// The mode switch, dialog dismissal and flag reset are delayed 500 ms
						// after the pause call.
						VLTaskScheduler.instance.schedule(500, 0, new VLBlock() {
							@Override
							protected void process(boolean canceled) {
								mFragment.setListMode(
										1, false);
								mFragment.hideProgressDialog();// hidden
																// modal
																// progress
																// dialog
								mFragment.mWaitingOperation = false;
							}
						});
					}
				});
	}
	
}
