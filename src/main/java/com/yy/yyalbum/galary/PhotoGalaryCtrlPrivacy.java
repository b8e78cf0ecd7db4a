/*
 * Gallery controller for private photos. Its bottom panel carries delete and un-privacy buttons.
 * Drag actions, the drag tip, the dynamic download check and download progress are all turned off.
 * Un-privacy clears the photo's privacy flag, asks whether to download it from the cloud and then
 * removes it from this gallery.
 */
package com.yy.yyalbum.galary;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.yy.yyalbum.R;
import com.yy.yyalbum.privacy.PrivacyModel;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLResHandler;

public class PhotoGalaryCtrlPrivacy extends PhotoGalaryCtrlDownloadDelete {

	private View.OnClickListener mPrivacyEditPanelOnClickListener = null;

	public PhotoGalaryCtrlPrivacy(Context context) {
		super(context);
		// A single listener instance is shared by both panel buttons.
		mPrivacyEditPanelOnClickListener = new PrivacyPanelOnClickListener();
	}

	@Override
	public boolean allowCustomDragAction() {
		return false;
	}

	@Override
	protected boolean showCustomDragTip() {
		return false;
	}

	@Override
	protected boolean dynamicCheckDownloadBtn() {
		return false;
	}

	@Override
	protected boolean showDownloadProgress() {
		return false;
	}

	@Override
	protected void showBottomEditPanel() {
		// The panel is created once and re-shown afterwards. Listeners are bound only when both
		// buttons exist in the layout.
		if (mBottomPanelView == null) {
			View privacyPanelView = mBottomEditPanel.showEditPannel(mContext,
					R.layout.galary_editpanel_privacy, 1);
			mBottomPanelView = privacyPanelView;
		} else {
			mBottomEditPanel
					.showEditPannel(mContext, mBottomPanelView, 1);
		}
		ImageButton deleteBtn = (ImageButton) mBottomPanelView
				.findViewById(R.id.deletebtn);
		ImageButton unPrivacyBtn = (ImageButton) mBottomPanelView
				.findViewById(R.id.unprivacybtn);
		if (deleteBtn != null && unPrivacyBtn != null) {
			deleteBtn.setOnClickListener(mPrivacyEditPanelOnClickListener);
			unPrivacyBtn.setOnClickListener(mPrivacyEditPanelOnClickListener);
		}
	}

	private void onUnPrivacyBtnClick() {
		final String photoMd5 = getPhotoCurrentMd5();
		if (photoMd5 != null) {
			PrivacyModel privacyModel = VLApplication.instance().getModel(
					PrivacyModel.class);
			// The flag is cleared before the dialog, so it stays cleared whichever answer is
			// chosen.
			privacyModel.setPhotoPrivacy(photoMd5, false);
			showOkCancelDialog(null, getResources().getString(R.string.already_recover_incloud), "是", "否",
					false, new VLResHandler() {
						@Override
						protected void handler(boolean isConfirmed) {
							if (isConfirmed) {
								// The download runs only with a network, and otherwise a toast is
								// shown. In every case the photo then leaves this gallery.
								if (NetworkStatUtils.isNetworkAvailable(mContext)) {
									downloadPhotoFromCloud(photoMd5, true);
								} else {
									showToast(R.string.network_not_available);
								}
							}
							removePhotoFromDisplay(photoMd5);
						}
					});
		}
	}

	private class PrivacyPanelOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.deletebtn:
				onDeleteBtnClick();
				break;
			case R.id.unprivacybtn:
				onUnPrivacyBtnClick();
				break;
			}
		}

	}
}
