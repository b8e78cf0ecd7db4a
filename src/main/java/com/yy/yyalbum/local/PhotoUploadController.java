/*
 * Drives backup actions from the local photo list: queuing the selected photos, cancelling chosen
 * ones and pausing all backup. Each action runs its upload-model work in a block scheduled on
 * VLTaskScheduler with second argument 2, and that block then schedules a follow-up block with
 * second argument 0 that hides the progress dialog, sets the list mode or refreshes the adapter.
 * The controller reads and writes the fragment's data, adapter and flags directly.
 */
package com.yy.yyalbum.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.file.upload.FileOpType;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.local.list.BasePhotoAdapter;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.photo.TimePhotoGroup;
import com.yy.yyalbum.setting.SettingActivity;
import com.yy.yyalbum.setting.SettingModel;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDialog;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhotoUploadController {
	PhotoModel mPhotoModel;
	LocalPhotoFragment mFragment;
	
	public PhotoUploadController(LocalPhotoFragment lpf) {
		mPhotoModel = YYAlbumApplication.instance().getModel(PhotoModel.class);
		mFragment = lpf;
	}
	
	public Activity getActivity() {
		return mFragment.getActivity();
	}
	
	public String getString(int id) {
		return YYAlbumApplication.instance().getString(id);
	}

	/**
	 * Builds items for photos not yet loaded into the fragment, so a select-all can cover the
	 * whole timeline. The query starts one day (86,400,000 ms) before the date of the last loaded
	 * partition, passes the negated filter flag and -1 through, and flattens every group's photos
	 * into one list. mData must not be empty, because its last element is read directly.
	 */
	protected List<PhotoItem> getRestOfPhotoItems(boolean withMisc) {
		List<PhotoItem> items = new ArrayList<PhotoItem>();
		boolean filterEnabled = mFragment.mFilterEnabled;
		String folderPath = mFragment.mFolderPath;
		
		// start one day before the last loaded partition
		long lastTime = ((DatePartition) mFragment.mData.get(mFragment.mData.size() - 1)).mDate.getTime() - 86400000L;
		List<TimePhotoGroup> groups = mPhotoModel.getLocalTimeGroups(lastTime, !filterEnabled, folderPath, withMisc, -1);
		for (TimePhotoGroup group : groups) {
			List<PhotoInfo> photoInfo = group.photos;
			for (PhotoInfo pi : photoInfo) {
				PhotoItem item = new PhotoItem(pi);
				items.add(item);
			}
		}
		return items;
	}
	
	public void uploadSelectedPhotos(final boolean needConfirm, final boolean withMisc) {
		final List<PhotoItem> itemList = PhotoPartition.getSelectedItem(mFragment.mData);
		// After a select-all on a partly loaded list, the loaded selection is extended with the
		// unloaded photos.
		if (mFragment.mInitSelectAll && !mFragment.mAllLoaded) {
			itemList.addAll(getRestOfPhotoItems(withMisc));
		}
		// Confirmation matters only on a mobile network. With no network, or with Wi-Fi, the
		// upload starts at once. Only a connection without Wi-Fi shows the continue/stop dialog,
		// and choosing stop leaves the selection as it is.
		if (!needConfirm) {
			startPhotoUpload(itemList, true);
		} else {
			if (!NetworkStatUtils.isNetworkAvailable(getActivity())) {
				startPhotoUpload(itemList, true);
			} else {
				if (!NetworkStatUtils.isWifiAvailable(getActivity())) {
					VLDialog.showOkCancelDialog(getActivity(), getString(R.string.local_backup_dialog_title),
							getString(R.string.local_backup_confirm_message_mobile_network),
							getString(R.string.local_backup_continue), getString(R.string.local_backup_stop),
							true, new VLResHandler(0) {
								protected void handler(boolean fromOK) {
									if (fromOK) {
										startPhotoUpload(itemList, true);
									}
								}
							});
				} else {
					startPhotoUpload(itemList, true);
				}
			}
		}
	}
	
	/**
	 * The background block resumes automatic backup tasks when the setting is on, then queues the
	 * chosen photos. The follow-up block then updates the list from the fragment's uploading
	 * state.
	 */
	protected void startPhotoUpload(final List<PhotoItem> itemList, final boolean showProgressDialog) {
		if (showProgressDialog) {
			mFragment.showProgressDialog("", mFragment.getString(R.string.op_running), true);
		}
		VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
			protected void process(boolean canceled) {
				UploadModel uploadModel = YYAlbumApplication.instance().getModel(UploadModel.class);
				SettingModel settingModel = YYAlbumApplication.instance().getModel(SettingModel.class);
				if (settingModel.isEnableAutoBackup()) {
					uploadModel.resumeUploadTasks(FileOpType.OP_TYPE_BACKUP);
				}
				Set<String> md5Set = new HashSet<String>();
				for (PhotoItem item : itemList) {
					// Only photos whose mInCloud is not 2 and whose upload state is 0 or 1 are
					// queued. The set collapses items that share an md5 into one entry.
					if (item.getPhotoInfo().mInCloud != 2 && (item.getUploadState() == 0 || item.getUploadState() == 1)) {
						md5Set.add(item.getPhotoInfo().mPhotoMd5);
					}
				}
				// uploadPhoto removes oversized md5s from the set and returns how many there were.
				// Any skip at all shows the size-limit toast.
				int skip = UploadHelper.uploadPhoto(md5Set);
				if (skip > 0) {
					mFragment.showToast(R.string.local_photo_backup_size_limit);
				}
				// Waits 200 ms when a progress dialog was shown. If nothing is uploading
				// afterwards, checks are cleared and list mode 0 is set. Otherwise mode 3 is
				// entered, or, if the adapter is already in mode 3, the list is only redrawn.
				VLTaskScheduler.instance.schedule(showProgressDialog ? 200 : 0, 0, new VLBlock(){
					protected void process(boolean canceled) {
						if (showProgressDialog) {
							mFragment.hideProgressDialog();
						}
						BasePhotoAdapter adpater = mFragment.mAdapter;
						if (!mFragment.isUploading()) {
							PhotoPartition.clearCheckState(adpater.getListData());
							mFragment.setListMode(0);
						} else {
							if (adpater.getMode() == 3) {
								adpater.notifyDataSetChanged();
							} else {
								mFragment.setListMode(3);
							}
						}
						// The auto-backup suggestion is offered only for uploads that showed the
						// dialog, and Utils limits it to once per day.
						if (showProgressDialog) {
							Utils.checkShowEnableAutoBackupDialog(getActivity());
						}
					}
				});
			}
		});
	}
	
	/**
	 * Collects the md5s of items in upload state 2 or 3 and cancels them. After 100 ms it either
	 * redraws the list if uploads remain, or clears checks, returns the adapter to mode 0 and
	 * hides the edit panel.
	 */
	protected void cancelPhotoUpload(final List<PhotoItem> itemList) {
		VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
			protected void process(boolean canceled) {
				Set<String> md5Set = new HashSet<String>();
				for (PhotoItem item : itemList) {
					if (item.getUploadState() == 2 ||
							item.getUploadState() == 3) {
						md5Set.add(item.getPhotoInfo().mPhotoMd5);
					}
				}
				UploadHelper.cancelPhotoUpload(md5Set);
				VLTaskScheduler.instance.schedule(100, 0, new VLBlock() {
					protected void process(boolean canceled) {
						BasePhotoAdapter adpater = mFragment.mAdapter;
						if (mFragment.isUploading()) {
							adpater.notifyDataSetChanged();
						} else {
							PhotoPartition.clearCheckState(adpater.getListData());
							adpater.setMode(0);
							mFragment.hideEditPanel();
						}
					}
				});
			}
		});
	}

	/**
	 * With autoBackupCancle true, the user is asked first. "Stop forever" opens SettingActivity
	 * with extra_index 1, and "pause temporary" calls the no-argument overload. With false, all
	 * uploads pause at once.
	 */
	protected void stopAllPhotoUpload(boolean autoBackupCancle) {
		if (autoBackupCancle) {
			AlertDialog.Builder builder = new AlertDialog.Builder(VLDialog.getThemeContext(getActivity()));
			builder.setTitle(getString(R.string.local_cancel_backup_dlg_title));
			builder.setMessage(getString(R.string.local_cancel_backup_dlg_message));
			builder.setCancelable(true);
			builder.setPositiveButton(getString(R.string.local_cancel_backup_dlg_stop_forever),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getActivity(), SettingActivity.class);
					intent.putExtra("extra_index", 1);
					getActivity().startActivity(intent);
				}
			});
			builder.setNegativeButton(getString(R.string.local_cancel_backup_dlg_pause_temporary),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					stopAllPhotoUpload();
				}
			});
			builder.create().show();
		} else {
			stopAllPhotoUpload();
		}
	}
	
	/**
	 * mWaitingOperation is set before the background block runs and cleared once list mode 1 is
	 * set. Items in state 2 or 3 end up checked and all others unchecked, so list mode 1 starts
	 * with the paused uploads selected.
	 */
	protected void stopAllPhotoUpload() {
		mFragment.showProgressDialog("", mFragment.getString(R.string.op_running), true);
		BackupNotiManager.instance().onBackupPaused();
		mFragment.mWaitingOperation = true;
		VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
			protected void process(boolean canceled) {
				if (mFragment.mData != null) {
					for (PhotoPartition pp : mFragment.mData) {
						for (PhotoItem pi : pp.getPhotoItems()) {
							int state = pi.getUploadState(); 
							pi.setChecked(state == 2 ||
									state == 3);
						}
					}
				}
				UploadModel uploadModel = YYAlbumApplication.instance().getModel(UploadModel.class);
				// Backup is paused only after the check states were set, so the checks reflect
				// upload states as read before the pause.
				uploadModel.pauseUploadFile(FileOpType.OP_TYPE_BACKUP);
				// 500 ms pass before the dialog is dismissed and list mode 1 is entered.
				VLTaskScheduler.instance.schedule(500, 0, new VLBlock() {
					protected void process(boolean canceled) {
						mFragment.hideProgressDialog();
						mFragment.setListMode(1);
						mFragment.mWaitingOperation = false;
					}
				});
			}
		});
	}
}
