/*
 * Base controller for the photo gallery pages. It tracks the list of photo md5s and the current
 * page index, owns the top and bottom edit panels and the drag-tip view, and routes every UI
 * request (toasts, dialogs, popups, activity starts, photo removal) to a PhotoGalaryCtrlCallback,
 * doing nothing when none is set. The host drives it through lifecycle calls: onCreate shows the
 * panels and may start the drag tip, onSave and onRestore carry the first-touch flag, and
 * onDestroy unregisters message handling and cancels the tip timer. Touch and tap events toggle
 * the panels and dismiss the tip, and subclasses change behavior by overriding the protected
 * hooks.
 */
package com.yy.yyalbum.galary;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.yy.yyalbum.R;
import com.yy.yyalbum.imagefilter.ImageFilterActivity;
import com.yy.yyalbum.privacy.PrivacyModel;
import com.yy.yyalbum.ui.EditPannelWrapper;
import com.yy.yyalbum.ui.GalaryDragTipViewWrapper;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLMessageManager;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.ArrayList;

public class PhotoGalaryCtrlBase implements BatchPhotoMd5sProvider, VLMessageManager.VLMessageHandler {
	
	/**
	 * Delay in milliseconds before the drag tip hides itself: 5000.
	 */
	public static final int HIDE_DRAG_TIP_TIMEOUT = 5 * 1000;
	
	protected Context mContext;
	
	/**
	 * Set by the host; getPhotoCurrentMd5 needs it to be non-null.
	 */
	protected ArrayList<String> mPhotoMd5s;

	protected EditPannelWrapper mTopEditPanel = null;
	protected EditPannelWrapper mBottomEditPanel = null;
	protected GalaryDragTipViewWrapper mDragTipWrapper = null;
	protected View mTopPanelView = null;
	protected View mBottomPanelView = null;
	protected View.OnClickListener mTopEditPanelDefaultClickListener = null;
	
	/**
	 * Once true, the drag tip is not shown again. The flag survives state saves under the key
	 * mFirstTouched.
	 */
	protected boolean mFirstTouched = false;
	/**
	 * Starts true because onCreate shows the panels; onTap uses this flag to decide which way to
	 * toggle.
	 */
	protected boolean mEditPanelShown = true;
	
	protected PhotoGalaryCtrlCallback mCallback = null;
	protected int mPageIndex = 0;
	
	/**
	 * Runs when the tip timer fires and treats the timeout like a first touch, so the tip will not
	 * come back.
	 */
	private VLBlock hideTimelyBlock = new VLBlock() {
		
		@Override
		protected void process(boolean bCanceled) {
			mFirstTouched = true;
			hideDragActionTips();			
		}
	};
	
	
	public interface PhotoGalaryCtrlCallback {
		//Toast显示
		void onGalaryCtrlShowToast(int resId);
		//进度提示框
		void onGalaryCtrlShowProcessDialog(boolean bShow, String title, String message, boolean cancelable);
		void onGalaryCtrlShowAlertDialog(String title, String content, boolean bCancelable, VLResHandler callback);
		void onGalaryCtrlShowOkCancelDialog(final String title, final String Content, final String okButtonText, final String cancelButtonText, final boolean bCancelable, VLResHandler callback);
		void onGalaryCtrlStartActivity(Class<?> activityType);
		void onGalaryCtrlShowMorePopupMenu(int showItemOptions);
		void onGalaryCtrlRemovePhoto(String photoMd5);
		void onGalaryCtrlRevertRemovedPhoto();
		void onGalaryCtrlCancelBtnClick();
		void onGalaryCtrlChangedExtraData();
		
		void onGalaryCtrlMakePhotoPrivacy(String photoMd5);
	}
	
	
	public PhotoGalaryCtrlBase(Context context) {
		mContext = context;
		mBottomEditPanel = new EditPannelWrapper(context);
		mTopEditPanel = new EditPannelWrapper(context);
		mDragTipWrapper = new GalaryDragTipViewWrapper(context);
	}
	
	/**
	 * Returns this so that construction and callback wiring can be chained.
	 */
	public PhotoGalaryCtrlBase setCallback(PhotoGalaryCtrlCallback callback) {
		mCallback = callback;
		return this;
	}
	
	public void setPhotoMd5s(ArrayList<String> photoMd5s) {
		mPhotoMd5s = photoMd5s;
	}
	
	/**
	 * Returns null when the page index lies outside the list. For example, index 3 with three md5s
	 * gives null.
	 */
	public String getPhotoCurrentMd5() {
		if (mPageIndex < 0 || mPageIndex >= mPhotoMd5s.size()) {
			return null;
		}
		
		return mPhotoMd5s.get(mPageIndex);
	}
	
	
	public Resources getResources() {
		return mContext.getResources();
	}
	
	
	public void setExtraDatas(ArrayList<PhotoGalaryExtraData> extraDatas) {
		
	}
	
	public void handleMenuItemClick(int itemId) {
		
	}
	
	public int getPageIndex() {
		return mPageIndex;
	}
	
	public void setPageIndex(int index) {
		mPageIndex = index;
	}
	
	/**
	 * Both drag hooks are off in the base; firstShowCustomDragTips runs only when
	 * showCustomDragTip returns true.
	 */
	public boolean allowCustomDragAction() {
		return false;
	}
	
	protected boolean showCustomDragTip() {
		return false;
	}
	
	
	protected void showProgressDialog(String title, String content, boolean iscanceled) {
		if (mCallback != null) {
			mCallback.onGalaryCtrlShowProcessDialog(true, title, content, iscanceled);
		}
	}
	
	protected void hideProgressDialog() {
		if (mCallback != null) {
			mCallback.onGalaryCtrlShowProcessDialog(false, null, null, false);
		}
	}
	
	protected void showToast(int messageResId) {
		if (mCallback != null) {
			mCallback.onGalaryCtrlShowToast(messageResId);
		}
	}
	
	
	protected void removePhotoFromDisplay(String photoMd5) {
		if (mCallback != null) {
			mCallback.onGalaryCtrlRemovePhoto(photoMd5);
		}
	}
	
	
	protected void revertRemovedPhoto() {
		if (mCallback != null) {
			mCallback.onGalaryCtrlRevertRemovedPhoto();
		}
	}
	
	protected void showOkCancelDialog(String title, String content, String okText, String cancelText, boolean cancelable, VLResHandler callback) {
		if (mCallback != null) {
			mCallback.onGalaryCtrlShowOkCancelDialog(title, content, okText, cancelText, cancelable, callback);
		}
	}
	
	
	

	protected void startActivity(Class<?> activityType) {
		if (mCallback != null) {
			mCallback.onGalaryCtrlStartActivity(activityType);
		}
	}
	
	


	
	
	protected void showMorePopupMenu(int showItems) {
		if (mCallback != null) {
			mCallback.onGalaryCtrlShowMorePopupMenu(showItems);
		}
	}
	
	protected void notifyChangedExtraData() {
		if (mCallback != null) {
			mCallback.onGalaryCtrlChangedExtraData();
		}
	}
	
	protected void showAlertDialog(String title, String content, boolean bCancelable, VLResHandler callback) {
		if (mCallback != null) {
			mCallback.onGalaryCtrlShowAlertDialog(title, content, bCancelable, callback);
		}
	}
	
	
	/**
	 * Registration goes through the application's message manager. onDestroy unregisters only this
	 * object, so a different handler passed here stays registered.
	 */
	protected void registerMessageHandler(VLMessageManager.VLMessageHandler msgHandler, int... msgCodes) {
		VLMessageManager msgMgr = VLApplication.instance().getMessageManager();
		msgMgr.registerMessageHandler(msgHandler, msgCodes);
	}
	
	
	
	private void unRegisterMessageHandler() {
		VLMessageManager msgMgr = VLApplication.instance().getMessageManager();
		msgMgr.unregisterMessageHandler(this);
	}
	
	
	/**
	 * Restores the first-touch flag before the panels are shown, so a restored instance does not
	 * show the drag tip again.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mFirstTouched = savedInstanceState.getBoolean("mFirstTouched", false);
		}
		
		// Panels come first; afterShowEditPanel then decides whether to show the tip.
		showEditPanel();
		afterShowEditPanel();
		
	}
	
	
	protected void afterShowEditPanel() {
		if (showCustomDragTip()) {
			firstShowCustomDragTips();
		}
	}
	
	
	public void onSave(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			savedInstanceState.putBoolean("mFirstTouched", mFirstTouched);
		}
	}
	
	
	public void onRestore(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mFirstTouched = savedInstanceState.getBoolean("mFirstTouched", false);
		}
	}
	
	
	
	
	
	
	/**
	 * Cancels the pending tip timer so that hideTimelyBlock cannot run after teardown.
	 */
	public void onDestroy() {
		unRegisterMessageHandler();
		VLTaskScheduler.instance.cancel(hideTimelyBlock, false);
	}
	
	public void onCustomAction(String photoMd5, int customCode) {
		switch (customCode) {
		// edit the photo
		case -1:
			ArrayList<String> tmpPhotoMd5s = new ArrayList<String>();
			tmpPhotoMd5s.add(photoMd5);
			// mContext must be an Activity here, or the cast throws ClassCastException.
			ImageFilterActivity.startActivity((Activity) mContext, this, tmpPhotoMd5s);
			break;
			
		// make the photo private
		case 1:
			makePhotoPrivacy(photoMd5);
			break;
			
		default:
			break;
		}
	}
	
	
	
	
	
	
	/**
	 * 设为隐私
	 * @param photoMd5
	 */
	protected void makePhotoPrivacy(String photoMd5) {
		// When offline, only a toast is shown and no privacy request is made. The panels are still
		// re-shown and the callback is still notified below.
		if (NetworkStatUtils.isNetworkAvailable(mContext)) {
			PrivacyModel privacyModel = VLApplication.instance().getModel(PrivacyModel.class);
			privacyModel.setPhotoPrivacy(photoMd5, true);
		} else {
			showToast(R.string.network_not_available);
		}
		
		if (mCallback != null) {
			// Brings back hidden panels before the host reacts.
			if (!mEditPanelShown) {
				showEditPanel();
			}
			mCallback.onGalaryCtrlMakePhotoPrivacy(photoMd5);
		}
	}
	
	
	
	
	public void onTouchDown(float x, float y) {
		// Only the first touch does any work: it hides the tip and cancels its timer, so later
		// touches do nothing.
		if (!mFirstTouched) {
			mFirstTouched = true;
			hideDragActionTips();
			VLTaskScheduler.instance.cancel(hideTimelyBlock, false);
		}
	}
	
	
	/**
	 * A tap toggles both panels together; mEditPanelShown records which way to go.
	 */
	public void onTap(float x, float y) {
		if (mEditPanelShown) {
			hideEditPanel();
		} else {
			showEditPanel();
		}
	}
	
	
	public void onPageScrollStateChange(int state) {
	}
	
	private void showDragActionTips() {
		mDragTipWrapper.showDragTipView();
	}
	
	
	private void hideDragActionTips() {
		mDragTipWrapper.hideDragTipView();
	}
	
	protected void firstShowCustomDragTips() {
		// Skipped once the user has touched the screen or the timer has fired.
		if (!mFirstTouched) {
			
			showDragActionTips();
			
			//5秒后自动隐藏
			VLTaskScheduler.instance.schedule(HIDE_DRAG_TIP_TIMEOUT, 0, hideTimelyBlock);
		}
	}
	
	
	protected void showEditPanel() {
		showTopEditPanel();
		showBottomEditPanel();
		
		mEditPanelShown = true;
	}
	
	
	protected void showTopEditPanel() {
		// A fresh listener is built on each show and bound to the cancel button below.
		mTopEditPanelDefaultClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.editpanel_cancelbtn:
					onCancelBtnClick();
					break;

				default: break;
				}
			}
		};
		
		// The top panel layout is inflated once and reused on later shows.
		if (mTopPanelView == null) {
			mTopPanelView = mTopEditPanel.showEditPannel(mContext, R.layout.galary_top_editpanel);	
		} else {
			mTopEditPanel.showEditPannel(mContext, mTopPanelView, 0);
		}
		
		
		// The cancel button is optional in the layout; without it, no listener is set.
		ImageButton cancelBtn = (ImageButton)mTopPanelView.findViewById(R.id.editpanel_cancelbtn);
		if (cancelBtn != null) {
			cancelBtn.setOnClickListener(mTopEditPanelDefaultClickListener);
		}
	}
	
	/**
	 * Empty here, so the base shows only the top panel.
	 */
	protected void showBottomEditPanel() {
		
	}
	
	
	protected void hideEditPanel() {
		if (mTopEditPanel != null) {
			mTopEditPanel.hideEditPannel();
		}
		
		if (mBottomEditPanel != null) {
			mBottomEditPanel.hideEditPannel();
		}
		
		// The flag is cleared even if a wrapper is missing, which keeps onTap's toggle in step.
		mEditPanelShown = false;
	}
	
	protected void onCancelBtnClick() {
		if (mCallback != null) {
			mCallback.onGalaryCtrlCancelBtnClick();
		}
	}

	/**
	 * Returns the same list object that was set through setPhotoMd5s, not a copy.
	 */
	@Override
	public ArrayList<String> getBatchPhotoMd5s() {
		return mPhotoMd5s;
	}
	
	
	@Override
	public void onMessage(int msgType, Object param) {
		
	}
	
	
}
