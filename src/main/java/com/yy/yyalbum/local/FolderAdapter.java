/*
 * Binds a list of FolderGroup entries to album folder rows for LocalAlbumFragment and turns taps
 * on those rows into selection changes, upload actions or the launch of a folder photo screen. The
 * integer mode set through setMode decides what each row's control area shows: a selection
 * checkbox (1), an upload control or progress ring (3), nothing (2), or an unchecked box (any
 * other value). Selection lives in mSelectState, one flag per folder position, reallocated by
 * setData whenever it gets a non-null list. Every row view carries its position as a tag, and the
 * three inner listeners read that tag to find the folder they act on.
 */
package com.yy.yyalbum.local;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.file.TaskStatus;
import com.yy.yyalbum.photo.FolderGroup;
import com.yy.yyalbum.ui.CircleProgressView;
import com.yy.yyalbum.ui.PhotoImageView;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends BaseAdapter {
	// uploading state
	public static final int UPLOAD_STATE_UNKNOWN = 0;
	/**
	 * Values returned by getFolderUploadState; getView and the control-icon listener compare
	 * against them to pick a row's icon or the action a tap performs.
	 */
	public static final int UPLOAD_STATE_HAS_LOCAL_CANCELED = 1;
	public static final int UPLOAD_STATE_ALL_LOCAL_IN_QUEUE = 2;
	public static final int UPLOAD_STATE_UPLOADING = 3;
	public static final int UPLOAD_STATE_ALL_IN_CLOUD = 4;

	/**
	 * Supplies progress counts, the upload model and controller, resources, and the activity used
	 * to inflate rows and start screens.
	 */
	LocalAlbumFragment mFragment;
	List<FolderGroup> mData;
	/**
	 * Starts at 0; getView and the listeners handle 0, 1, 2 and 3, and getView treats any other
	 * value like an unchecked-checkbox mode.
	 */
	int mMode = 0;
	/**
	 * One flag per position in mData; it stays null until setData first receives a non-null list.
	 */
	boolean[] mSelectState;
	private View.OnClickListener mCtrlIconClickListener = new InternalControlIconClickListener();
	private View.OnClickListener mItemClickListener = new InternalItemClickListener();
	private View.OnLongClickListener mItemLongClickListener = new InternalItemLongClickListener();
	/**
	 * Picks which activity, and which request code, an item click opens.
	 */
	private boolean mSelectEnabled = false;

	public FolderAdapter(LocalAlbumFragment fragment) {
		mFragment = fragment;
	}

	public void setSelectEnabled(boolean selectEnabled) {
		mSelectEnabled = selectEnabled;
	}
	
	/**
	 * Keeps the array and its length and only resets every flag to false.
	 */
	public void clearSelectionState() {
		if (mSelectState != null) {
			for (int i = 0; i < mSelectState.length; i++)
				mSelectState[i] = false;
		}
	}

	/**
	 * Ignores the call when there is no array yet or the index is out of range.
	 */
	public void setSelectionState(int index, boolean select) {
		if (mSelectState != null && index >= 0 && index < mSelectState.length)
			mSelectState[index] = select;
	}

	/**
	 * Builds a new list on each call, so it is empty when there is no data or nothing is selected.
	 */
	public List<FolderGroup> getSelectedItems() {
		List<FolderGroup> items = new ArrayList<FolderGroup>();
		if (mSelectState != null && mData != null) {
			for (int i = 0; i < mData.size(); i++) {
				if (mSelectState[i])
					items.add(mData.get(i));
			}
		}
		return items;
	}

	public List<FolderGroup> getData() {
		return mData;
	}

	/**
	 * A fresh array means all selections reset whenever new data arrives; a null list leaves the
	 * previous array in place.
	 */
	public void setData(List<FolderGroup> data) {
		mData = data;
		if (data != null)
			mSelectState = new boolean[data.size()];
		notifyDataSetChanged();
	}

	/**
	 * Defers the refresh to a block run by VLTaskScheduler instead of refreshing inline; the
	 * upload blocks in FolderUploadController request refreshes this way.
	 */
	public void postNotifyDataSetChanged() {
		VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Collects the folders whose flag is set, looping over the selection array; it returns an
	 * empty list when either the array or the data is null.
	 */
	public List<FolderGroup> getSelectedFolders() {
		List<FolderGroup> folders = new ArrayList<FolderGroup>();
		if (mSelectState != null && mData != null) {
			for (int i = 0; i < mSelectState.length; i++) {
				if (mSelectState[i])
					folders.add(mData.get(i));
			}
		}
		return folders;
	}

	/**
	 * Returns true only when the mode actually changed, and in that case the list has already been
	 * refreshed; setting the current mode again does nothing and returns false.
	 */
	public boolean setMode(int mode) {
		boolean needPost = false;
		if (mode != mMode) {
			mMode = mode;
			notifyDataSetChanged();
			needPost = true;
		}
		return needPost;
	}

	/**
	 * Combines the fragment's per-folder counts with live task status; for example, total 10, in
	 * cloud 4 and 6 queued gives 6 + 4 >= 10, so ALL_LOCAL_IN_QUEUE, while only 3 queued gives 7 <
	 * 10, so HAS_LOCAL_CANCELED.
	 */
	public int getFolderUploadState(FolderGroup folder) {
		int state = UPLOAD_STATE_UNKNOWN;
		LocalAlbumFragment.ProgressInfo pi = mFragment
				.getFolderProgress(folder.path);
		int hasInCloud = pi.mInCloudCount;
		int needUpload = pi.mTotalUploadCount;
		// Checked first, so a folder with every photo in the cloud never reports uploading, even
		// if a task for one of its photos is still running.
		if (hasInCloud == folder.totalCount)
			state = UPLOAD_STATE_ALL_IN_CLOUD;
		else {
			// A single running task anywhere in the folder is enough to report UPLOADING; the loop
			// stops at the first one.
			for (String MD5 : folder.photoMd5s) {
				TaskStatus taskState = mFragment.mUploadModel
						.getUploadInfo(MD5).status;
				if (taskState == TaskStatus.TASK_RUNNING) {
					state = UPLOAD_STATE_UPLOADING;
					break;
				}
			}
			if (state == UPLOAD_STATE_UNKNOWN) {
				// Reached only when no photo is running: queued plus in-cloud covering the total
				// means nothing local was left out.
				if (needUpload + hasInCloud >= folder.totalCount)
					state = UPLOAD_STATE_ALL_LOCAL_IN_QUEUE;
				else
					state = UPLOAD_STATE_HAS_LOCAL_CANCELED;
			}
		}
		return state;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		if (mData == null || position < 0 || position >= mData.size())
			return null;
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * Formats a string resource through the fragment's resources, substituting formatArgs into the
	 * resource's placeholders.
	 */
	public String getString(int resid, Object... formatArgs) {
		return mFragment.getResources().getString(resid, formatArgs);
	}

	@Override
	public View getView(int position, View contentView, ViewGroup container) {
		ViewHolder holder = null;
		// Inflates and wires listeners only for a new row; a recycled row reuses its ViewHolder,
		// and the listeners stay valid because they read the position from tags rather than
		// capturing it.
		if(contentView == null) {
			contentView = LayoutInflater.from(mFragment.getActivity()).inflate(
					R.layout.photo_list_album_item, null);
			holder = new ViewHolder();
			holder.mPhotoView = (PhotoImageView) contentView
					.findViewById(R.id.photo_list_album_item_photo);
			holder.mTextName = (TextView) contentView
					.findViewById(R.id.photo_list_album_item_name);
			holder.mTextTotal = (TextView) contentView
					.findViewById(R.id.photo_list_album_item_total);
			holder.mTextUnupload = (TextView) contentView
					.findViewById(R.id.photo_list_album_item_unupload);
			holder.mControlView = (ImageView) contentView
					.findViewById(R.id.photo_list_album_item_control);
			holder.mProgressView = (CircleProgressView) contentView
					.findViewById(R.id.photo_list_album_item_progress);
			holder.mItemLayout = contentView
					.findViewById(R.id.photo_list_album_item_layout);
			holder.mPhotoView.setOnClickListener(mItemClickListener);
			holder.mPhotoView.setOnLongClickListener(mItemLongClickListener);
			holder.mItemLayout.setOnClickListener(mItemClickListener);
			holder.mItemLayout.setOnLongClickListener(mItemLongClickListener);
			holder.mControlView.setOnClickListener(mCtrlIconClickListener);
			holder.mProgressView.setOnClickListener(mCtrlIconClickListener);
			holder.mPhotoView.setTapScaleEnable(false);
			contentView.setTag(holder);
		}else{
			holder = (ViewHolder)contentView.getTag();
		}

		// A position outside the data yields null, and the recycled row is then returned without
		// being rebound.
		FolderGroup folder = (FolderGroup) getItem(position);
		if (folder != null) {
			LocalAlbumFragment.ProgressInfo pi = mFragment.getFolderProgress(folder.path);
			String name = null;
			// Camera folders get a localized label instead of their directory name.
			if (Utils.isCameraFolder(folder.path))
				name = getString(R.string.local_camera_directory);
			else
				name = Utils.getFolderName(folder.path);
			holder.mTextName.setText(name);
			holder.mTextTotal.setText(getString(R.string.local_album_total_count,
						folder.totalCount));
			// Counts as not uploaded every photo not yet in the cloud, e.g. total 10 with 4 in
			// cloud shows 6.
			holder.mTextUnupload.setText(getString(R.string.local_album_not_upload_count,
						folder.totalCount - pi.mInCloudCount));

			// Tags are rewritten on every bind because a recycled view may still carry the
			// position of the row it showed before.
			holder.mControlView.setTag(position);
			holder.mItemLayout.setTag(position);
			holder.mProgressView.setTag(position);
			holder.mPhotoView.setTag(position);
			holder.mPhotoView.notifyContentChanged();
			if (FolderAdapter.this.mMode == 1) {
				holder.mControlView.setVisibility(View.VISIBLE);
				holder.mProgressView.setVisibility(View.GONE);
				// Mode 1 shows a ticked or empty box from this row's selection flag.
				holder.mControlView.setImageResource(mSelectState[position] ? R.drawable.ic_checkbox_allselect
						: R.drawable.ic_checkbox_select);
			} else if (FolderAdapter.this.mMode == 3) {
				int state = getFolderUploadState(folder);
				if (state == FolderAdapter.UPLOAD_STATE_ALL_IN_CLOUD) {
					holder.mControlView.setVisibility(View.GONE);
					holder.mProgressView.setVisibility(View.GONE);
				} else if (state == FolderAdapter.UPLOAD_STATE_UPLOADING) {
					holder.mControlView.setVisibility(View.GONE);
					holder.mProgressView.setVisibility(View.VISIBLE);
					// Integer percent of this folder's queued photos already uploaded, e.g. 3 of 8
					// gives 300 / 8 = 37; zero queued shows 0 instead of dividing by zero.
					int progress = pi.mTotalUploadCount == 0 ? 0
							: (pi.mUploadedCount * 100)
								/ pi.mTotalUploadCount;
					holder.mProgressView.setProgress(progress);
				} else {
					holder.mControlView.setVisibility(View.VISIBLE);
					holder.mProgressView.setVisibility(View.GONE);
					// A folder whose local photos are all queued gets one icon; one with some
					// photos left out gets the other.
					holder.mControlView.setImageResource(state == FolderAdapter.UPLOAD_STATE_ALL_LOCAL_IN_QUEUE ? R.drawable.ic_item_ctrl_allupload
							: R.drawable.ic_item_ctrl_upload);
				}
			} else if (FolderAdapter.this.mMode == 2) {
				holder.mControlView.setVisibility(View.GONE);
				holder.mProgressView.setVisibility(View.GONE);
			} else {
				// other mode
				holder.mControlView.setVisibility(View.VISIBLE);
				holder.mProgressView.setVisibility(View.GONE);
				holder.mControlView.setImageResource(R.drawable.ic_checkbox_select);
			}

			// Loads the folder's cover photo as a thumbnail by its MD5.
			holder.mPhotoView.setPhoto(folder.cover.mPhotoMd5, ImageCat.NORMAL,
					ImageSizeType.THUMBNAIL);
		}

		return contentView;
	}

	/**
	 * Fills the extras the folder photo screens receive: filter flag, folder path, display title
	 * and the current mode.
	 */
	private void initIntent(int position, Intent intent) {
		FolderGroup folder = (FolderGroup) getItem(position);
		String title = Utils.getFolderName(folder.path);
		intent.putExtra("filter_state", mFragment.mFilterEnabled);
		intent.putExtra("folder_path", folder.path);
		intent.putExtra("title", title);
		intent.putExtra("mode",
				mMode);
		// The folder's selection flag is passed only in selection mode 1.
		if (mMode == 1) {
			intent.putExtra("select_all",
					mSelectState[position]);
		}
	}

	/**
	 * Caches a row's child views in the row's tag so rebinding skips findViewById.
	 */
	class ViewHolder
	{
		PhotoImageView mPhotoView;
		TextView mTextName;
		TextView mTextTotal;
		TextView mTextUnupload;
		ImageView mControlView;
		CircleProgressView mProgressView;
		View mItemLayout;
	}
	
	//点击列表
	class InternalItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Views without an Integer tag are ignored, so a click on them does nothing.
			Object obj = view.getTag();
			if (obj instanceof Integer) {
				int position = (Integer) obj;
				// With selection enabled the picker screen opens with request code 201; otherwise
				// the photo browser opens with 101.
				if(mSelectEnabled)
				{
					Intent intent = new Intent(FolderAdapter.this.mFragment.getActivity(),
							LocalAlbumPhotoSelectActivity.class);
					initIntent(position, intent);
					FolderAdapter.this.mFragment.getActivity().startActivityForResult(intent, 201);
				}
				else
				{
					Intent intent = new Intent(FolderAdapter.this.mFragment.getActivity(),
							LocalAlbumPhotoActivity.class);
					initIntent(position, intent);
					FolderAdapter.this.mFragment.getActivity().startActivityForResult(intent, 101);
				}
				
				// The opened folder's flag is cleared, and the list is refreshed after a 200 ms
				// delay.
				FolderAdapter.this.mSelectState[position] = false;
				VLTaskScheduler.instance.schedule(200, 0, new VLBlock() {
							@Override
							protected void process(boolean canceled) {
								FolderAdapter.this.notifyDataSetChanged();
							}
						});
			}
		}
	}
	
	//添加按钮点击
	class InternalControlIconClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Object obj = view.getTag();
			if (obj instanceof Integer) {
				int position = (Integer) obj;
				// In mode 0 the tap enters a new mode: the upload view (3) if uploads are running,
				// otherwise selection mode (1) with this row already ticked.
				if (FolderAdapter.this.mMode == 0) {
					if (FolderAdapter.this.mFragment.isUploading()) {
						FolderAdapter.this.mFragment
								.setListMode(
										3,
										true);
					} else {
						FolderAdapter.this.mSelectState[position] = true;
						// enable to select
						FolderAdapter.this.mFragment
								.setListMode(
										1,
										false);
					}
				} else if (FolderAdapter.this.mMode == 1) {
					// In selection mode the tap toggles this row and refreshes so its checkbox
					// redraws.
					mSelectState[position] = !mSelectState[position];
					FolderAdapter.this.notifyDataSetChanged();
				} else if (FolderAdapter.this.mMode == 3) {
					FolderGroup folder = (FolderGroup) getItem(position);
					int state = getFolderUploadState(folder);
					// In upload mode the tap starts uploading a folder that has photos left out,
					// and cancels a folder that is fully queued or uploading; an all-in-cloud
					// folder does nothing.
					if (state == UPLOAD_STATE_HAS_LOCAL_CANCELED) {
						// not all local photo is in queue
						mFragment.mUploadController.startFolderUpload(folder);
					} else if (state == UPLOAD_STATE_ALL_LOCAL_IN_QUEUE
							|| state == UPLOAD_STATE_UPLOADING) {
						// 本目录全部文件已经在队列中
						// 本目录有文件正在上传
						mFragment.mUploadController.cancelFolderUpload(folder);
					}
				}
			}
		}
	}
	
	//添加长按
	class InternalItemLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			// Returns true when the long press was handled; modes other than 0 and 1, or a view
			// with no Integer tag, return false so the press is left to default handling.
			boolean result = true;
			Object obj = v.getTag();
			if (obj instanceof Integer) {
				int position = (Integer) obj;
				if (FolderAdapter.this.mMode == 0) {
					if (FolderAdapter.this.mFragment.isUploading()) {
						// long press
						FolderAdapter.this.mFragment
								.setListMode(
										3,
										true);
					} else {
						// long press
						FolderAdapter.this.mSelectState[position] = true;
						// enable to select
						FolderAdapter.this.mFragment
								.setListMode(
										1,
										false);
					}
				} else if (FolderAdapter.this.mMode == 1) {
					mSelectState[position] = !mSelectState[position];
					FolderAdapter.this.notifyDataSetChanged();
				} else
					result = false;
			} else
				result = false;
			return result;
		}
	}

}
