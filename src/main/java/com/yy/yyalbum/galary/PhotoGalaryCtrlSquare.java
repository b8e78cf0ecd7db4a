/*
 * Configures the photo gallery controller for public square photos. The delete button is hidden,
 * the download button is shown without any dynamic check, and custom drag actions and drag tips
 * are turned off. Downloads are tagged with the SQUARE image category. The top panel holds a
 * cancel button and a complaint button. The complaint button looks up the extra data for the
 * current page in the list passed to setExtraDatas, and opens the complaint screen with that
 * post's owner and post id.
 */
package com.yy.yyalbum.galary;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.yy.yyalbum.R;
import com.yy.yyalbum.albumui.PhotoUploadUtils;
import com.yy.yyalbum.cache.ImageCat;

import java.util.ArrayList;

public class PhotoGalaryCtrlSquare extends
		PhotoGalaryCtrlDownloadDelete {
	public PhotoGalaryCtrlSquare(Context context) {
		super(context);
	}

	/**
	 * A single listener instance serves both top panel buttons and picks the action from the
	 * clicked view's id, so re-registering it on every panel show changes nothing.
	 */
	private View.OnClickListener mSquarePanelClickListener = new SquarePanelClickListener();
	/**
	 * Indexed by mPageIndex, position for position with the gallery pages; it stays null until
	 * setExtraDatas is called, and then complaints do nothing.
	 */
	private ArrayList<PhotoGalaryExtraData> mExtraDatas;

	@Override
	protected boolean showDeleteBtn() {
		return false;
	}

	@Override
	protected boolean showDownloadBtn() {
		return true;
	}

	@Override
	protected boolean dynamicCheckDownloadBtn() {
		// 普通广场不需要动态检查是否需要隐藏下载按钮
		return false;
	}

	@Override
	public void setExtraDatas(ArrayList<PhotoGalaryExtraData> galaryExtraDatas) {
		mExtraDatas = galaryExtraDatas;
	}

	/**
	 * Returns null when mPageIndex falls outside mExtraDatas, or when setExtraDatas was never
	 * called.
	 */
	private PhotoGalaryExtraData getCurrentExtraData() {
		if (mExtraDatas != null && mPageIndex >= 0 && mPageIndex < mExtraDatas.size())
			return mExtraDatas.get(mPageIndex);
		else
			return null;
	}

	@Override
	protected boolean showCustomDragTip() {
		return false;
	}

	@Override
	public boolean allowCustomDragAction() {
		// 公共空间打开这个图片预览的时候不允许滑动
		return false;
	}

	@Override
	protected void showTopEditPanel() {
		// 顶部操作栏
		if (mTopPanelView == null) {
			// The square panel layout is inflated only on the first show; later shows reuse the
			// cached view, so the button lookups below always find the same buttons.
			mTopPanelView = mTopEditPanel.showEditPannel(mContext,
					R.layout.galary_editpanel_square,
					0);
		}else {
			mTopEditPanel.showEditPannel(mContext,
					mTopPanelView, 0);
		}

		ImageButton cancelBtn = (ImageButton) mTopPanelView
				.findViewById(R.id.editpanel_cancelbtn);
		ImageButton complaintBtn = (ImageButton) mTopPanelView
				.findViewById(R.id.square_complaintbtn);

		cancelBtn.setOnClickListener(mSquarePanelClickListener);
		complaintBtn.setOnClickListener(mSquarePanelClickListener);
	}

	@Override
	protected PhotoUploadUtils.DownloadJob createDownloadJob(String photoMd5) {
		// Uses the same SQUARE category that PhotoGalaryFragment loads square photos under.
		PhotoUploadUtils.DownloadJob downloadJob = new PhotoUploadUtils.DownloadJob(photoMd5,
				ImageCat.SQUARE);
		return downloadJob;
	}
	
	private class SquarePanelClickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			final int id = view.getId();
			switch (id) {
			case R.id.editpanel_cancelbtn:
				onCancelBtnClick();
				break;
			case R.id.square_complaintbtn:
				PhotoGalaryExtraData currentExtraData = getCurrentExtraData();
				// If there is no extra data for the current page, the complaint click is dropped
				// and no screen opens.
				if (currentExtraData == null) {
					break;
				}
				// A null current md5 is replaced with an empty string, so the transfer data never
				// carries a null photo id.
				ComplaintTransferData data = new ComplaintTransferData(
						currentExtraData.getOwnerUid(),
						currentExtraData.getPostId(), getPhotoCurrentMd5() == null?"": getPhotoCurrentMd5());
				PhotoGalaryComplaintActivity
						.startActivitiy(mContext, data);
				break;
			default:
				break;
			}
		}
		
	}
}
