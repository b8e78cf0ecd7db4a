/*
 * Shows the privacy photos as a PhotoListFragment backed by a lazily created PrivacyDS, with no
 * header space and no bottom edit panel. A top edit panel is opened through the host's
 * PanelControlProxy; its buttons cancel, delete, or make the checked photos non-private. Making
 * photos non-private asks for confirmation and queues a cloud download for each one when the
 * network is available. It then clears their privacy flag through PrivacyModel. mEditPanelShown
 * guards the panel against a double show or hide, and the activity also reads and resets it on
 * back.
 */
package com.yy.yyalbum.privacy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yy.yyalbum.R;
import com.yy.yyalbum.albumui.PhotoUploadUtils;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.galary.PhotoGalaryActivity;
import com.yy.yyalbum.main.PanelControlProxy;
import com.yy.yyalbum.photolist.PhotoListFragment;
import com.yy.yyalbum.ui.EmptyView;
import com.yy.yyalbum.ui.LoadingView;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLResHandler;

import java.util.HashSet;
import java.util.List;

/**
 * 隐私模式
 * 
 */
public class PrivacyFragment extends PhotoListFragment {

	/**
	 * Created on the first ds() call; onCreateView calls ds(), so the source exists once the view
	 * does.
	 */
	private PrivacyDS mDS;

	protected PhotoUploadUtils.PhotoJobExecutor mDownloadJobExecutor = null;
	/**
	 * Holds the md5s queued since the last finish or cancel, so the same photo is not queued
	 * twice; the executor listener clears it in full.
	 */
	protected HashSet<String> mDownloadIdSet = new HashSet<String>();

	private boolean mEditPanelShown = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The proxy is set only for a PanelControlProxy host; the panel methods below check it for
		// null.
		if (activity instanceof PanelControlProxy) {
			mPanelControlProxy = (PanelControlProxy) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mShowMobileNetOffTip = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// 隐私空间不显示headerview
		removeHeaderSpaceView();
		ds().resumeReload();
		return view;
	}

	@Override
	public PrivacyDS ds() {
		if (mDS == null) {
			mDS = new PrivacyDS();
		}
		return mDS;
	}

	@Override
	protected void startPhotoGalary(Context context, String photoMd5) {
		PhotoGalaryActivity.startActivity(getActivity(), photoMd5, this, 7);
	}

	/**
	 * Empty overrides: privacy mode uses only the top panel.
	 */
	@Override
	public void showEditPanelBottom() {
	}

	@Override
	protected void hideEditPannelBottom() {
	}

	@Override
	protected View showEditPanelTop() {
		View toppanel = null;
		// While the flag is set, a repeated call does nothing and returns null, until
		// hideEditPanelTop or the activity clears it.
		if (mPanelControlProxy != null && !mEditPanelShown) {
			mEditPanelShown = true;
			toppanel = mPanelControlProxy.showEditPannel(R.layout.editpanel_top_privacy_edit, 0);
			if (toppanel != null) {
				toppanel.findViewById(R.id.editpanel_cancelbtn).setOnClickListener(mEditPanelListener);
				toppanel.findViewById(R.id.editpanel_deletebtn).setOnClickListener(mEditPanelListener);
				// 这就是取消私密
				toppanel.findViewById(R.id.editpanel_unprivacybtn).setOnClickListener(mEditPanelListener);
			}
		}
		return toppanel;
	}

	@Override
	protected void hideEditPanelTop() {
		// Hides only a panel this fragment marked as shown, so a second call is a no-op.
		if (mPanelControlProxy != null && mEditPanelShown) {
			mEditPanelShown = false;
			mPanelControlProxy.hideEditPannel(0);
		}
	}

	private View.OnClickListener mEditPanelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.editpanel_cancelbtn: // Top
				onTopEditCancel();
				break;
			case R.id.editpanel_deletebtn: // Top
				onTopEditDelete();
				break;
			case R.id.editpanel_unprivacybtn: // Top
				// The checked md5s are read at click time and passed to the confirmation dialog.
				onUnPrivacyPhotos(getModelCheckIds());
				break;
			}
		}

	};

	/** 取消私密  */
	protected void onUnPrivacyPhotos(final List<String> md5Set) {
		// An empty selection shows no dialog and changes nothing.
		if (md5Set.size() > 0) {
			showOkCancelDialog(null, getResources().getString(R.string.already_recover_incloud), "是", "否", false, new VLResHandler() {
				@Override
				protected void handler(boolean isOk) {
					if (isOk) {
						// Without a network only a toast is shown and no download is queued.
						if (NetworkStatUtils.isNetworkAvailable(getActivity())) {
							for (String photoMd5 : md5Set) {
								/** 下载图片  */
								downloadPhotoFromCloud(photoMd5);
							}
						} else {
							showToast(R.string.network_not_available);
						}
					}
					PrivacyModel privacyModel = getModel(PrivacyModel.class);
					privacyModel.setPhotosPrivacy(md5Set, false);
					onTopEditCancel();
				}
			});
		}
	}

	/**
	 * 从云端下载图片
	 */
	private void downloadPhotoFromCloud(final String photoMd5) {
		// A single executor is created on first use and shared by all later downloads; its
		// listener clears the whole md5 set on onFinish and onCancel.
		if (mDownloadJobExecutor == null) {
			mDownloadJobExecutor = new PhotoUploadUtils.PhotoJobExecutor(new PhotoUploadUtils.ExecutorListener() {

				@Override
				public void onProgress(PhotoUploadUtils.PhotoJobExecutor exe) {
				}

				@Override
				public void onFinish(PhotoUploadUtils.PhotoJobExecutor exe, boolean succeed) {
					mDownloadIdSet.clear();
				}

				@Override
				public void onCancel(PhotoUploadUtils.PhotoJobExecutor exe) {
					mDownloadIdSet.clear();
				}
			});
		}

		// Example: making A and B non-private and then A again before the executor finishes queues
		// A only once.
		if (!mDownloadIdSet.contains(photoMd5)) {
			mDownloadIdSet.add(photoMd5);
			PhotoUploadUtils.DownloadJob job = createDownloadJob(photoMd5);
			mDownloadJobExecutor.addDownloadJob(job);
			mDownloadJobExecutor.run();
		}
	}

	/**
	 * 创建下载任务
	 */
	private PhotoUploadUtils.DownloadJob createDownloadJob(String photoMd5) {
		return new PhotoUploadUtils.DownloadJob(photoMd5, ImageCat.NORMAL);
	}

	public boolean getEditPanelShown() {
		return this.mEditPanelShown;
	}

	/**
	 * Lets the activity's back handling reset the flag directly after it hides the panel itself.
	 */
	public void setEditPanelShown(boolean mEditPanelShown) {
		this.mEditPanelShown = mEditPanelShown;
	}

	List<String> getModelCheckIds() {
		// The checked md5s come from the data source's current selection.
		List<String> md5Set = ds().getCheckedPhotoMd5s();
		return md5Set;
	}

	@Override
	protected View getLoadingView() {
		LoadingView loadingView = new LoadingView(getActivity());
		loadingView.setMessageOnly(getString(R.string.photo_loading));
		return loadingView;
	}

	@Override
	protected View getEmptyView(boolean isChoiceView) {
		EmptyView emptyView = new EmptyView(getActivity());
		emptyView.setIcon(R.drawable.privacy_title_pic);
		// An empty action text is set, so the empty view carries only the icon and the message.
		emptyView.setActionText("");
		emptyView.setMessageText(getString(R.string.empty_view_tip));
		return emptyView;
	}
}
