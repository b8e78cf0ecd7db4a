/*
 * Base for the local photo list fragments, holding what they share: the two models from the
 * application, an edit panel shown through a PanelControlProxy, and loading and empty overlays.
 * Subclasses supply the selected MD5s and the overlay views, and override the list-mode, back and
 * panel-button hooks, which do nothing here except share. Every panel button click goes through
 * one listener that dispatches on view id to these hooks. The loading view, and the empty view
 * when there is no parent fragment, are added to mRootView, so initRootView must run before they
 * are shown.
 */
package com.yy.yyalbum.local;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.YYAlbumBaseFragment;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.galary.BatchPhotoMd5sProvider;
import com.yy.yyalbum.imagefilter.ImageFilterActivity;
import com.yy.yyalbum.local.list.EmptyView;
import com.yy.yyalbum.local.list.LoadingView;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.main.OnTouchScrollEventListener;
import com.yy.yyalbum.main.PanelControlProxy;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.ui.QuickScrollBar;

import java.util.ArrayList;

public abstract class LocalBaseFragment extends YYAlbumBaseFragment implements BatchPhotoMd5sProvider, QuickScrollBar.ScrollOffsetCallback {
	/**
	 * Both panel modes in showEditPanel ask for position 0, the only position
	 * LocalAlbumPhotoActivity serves.
	 */
	protected static final int EDIT_PANNEL_SELECTION = 0;
	protected static final int EDIT_PANNEL_UPLOAD_CONTROL = 1;

	protected PanelControlProxy mPanelControlProxy;
	protected FrameLayout mRootView;
	protected LoadingView mLoadingView;
	protected EmptyView mEmptyView;

	protected OnTouchScrollEventListener mListViewTouchScrollDelegate = null;

	protected LocalFragment mParentFragment;

	protected PhotoModel mPhotoModel = YYAlbumApplication.instance().getModel(
			PhotoModel.class);
	protected UploadModel mUploadModel = YYAlbumApplication.instance()
			.getModel(UploadModel.class);

	private InternalOnClickListener mClickListener = new InternalOnClickListener();

	/**
	 * Clearing the overlay references makes the next show call create fresh views and add them to
	 * this root.
	 */
	public void initRootView(FrameLayout root) {
		mRootView = root;
		mEmptyView = null;
		mLoadingView = null;
	}

	public void setParent(LocalFragment parent) {
		mParentFragment = parent;
	}

	public LocalBaseFragment setListTouchScrollDelegate(
			OnTouchScrollEventListener delegate) {
		mListViewTouchScrollDelegate = delegate;
		return this;
	}

	public LocalBaseFragment setPanelControlProxy(PanelControlProxy proxy) {
		mPanelControlProxy = proxy;
		return this;
	}

	@Override
	public void onAttach(Activity activity) {
		// Under MainActivity, page 0's initial values may carry an Integer "mode" that becomes the
		// list mode; the page values are cleared afterwards so a later attach does not apply it
		// again. Other hosts set the mode themselves, as both local album activities do.
		if (activity instanceof MainActivity) {
			MainActivity mainAct = (MainActivity) activity;
			Object objMode = mainAct.getInitValues(0).get("mode");
			if (objMode instanceof Integer) {
				int mode = (Integer) objMode;
				requestSetListMode(mode);
			}
			mainAct.clearPageValues(0);
		}
		super.onAttach(activity);
	}

	/**
	 * No-op hook; subclasses with list modes override it.
	 */
	public void requestSetListMode(int mode) {
	}

	/**
	 * Mode 0 shows the selection panel with cancel, upload, delete and share; mode 1 shows the
	 * pause panel with pause and cancel; any other mode shows nothing. A null layout from the
	 * proxy leaves the buttons unwired.
	 */
	protected void showEditPanel(int mode) {
		if (mPanelControlProxy != null) {
			final View.OnClickListener listner = mClickListener;
			if (mode == 0) {
				View layout = mPanelControlProxy.showEditPannel(
						R.layout.editpanel_top_local_menu,
						EDIT_PANNEL_SELECTION);
				if (layout != null) {
					layout.findViewById(R.id.editpanel_cancelbtn)
							.setOnClickListener(listner);
					layout.findViewById(R.id.editpanel_uploadbtn)
							.setOnClickListener(listner);
					layout.findViewById(R.id.editpanel_deletebtn)
							.setOnClickListener(listner);
					layout.findViewById(R.id.editpanel_sharebtn)
							.setOnClickListener(listner);
				}
			} else if (mode == 1) {
				View layout = mPanelControlProxy.showEditPannel(
						R.layout.editpanel_top_pause, EDIT_PANNEL_SELECTION);
				if (layout != null) {
					layout.findViewById(R.id.editpanel_pausebtn)
							.setOnClickListener(listner);
					layout.findViewById(R.id.editpanel_cancelbtn)
							.setOnClickListener(listner);
				}
			}
		}
	}

	protected void hideEditPanel() {
		if (mPanelControlProxy != null) {
			mPanelControlProxy.hideEditPannel(EDIT_PANNEL_SELECTION);
		}
	}

	protected void onCancelClicked() {
	}

	protected void onUploadClicked() {
	}

	protected void onDeleteClicked() {
	}

	/**
	 * Sharing needs 1 to 9 selected photos: 0 gives the none-selected toast, 10 gives the too-many
	 * toast, and 3 opens ImageFilterActivity with those MD5s.
	 */
	protected void onShareClicked() {
		ArrayList<String> md5s = getSelectedPhotoMd5s();
		if(md5s.isEmpty()){
			showToast(R.string.share_no_selected_photos);
		}else if(md5s.size() > 9){
			showToast(R.string.share_selected_photos_too_more);
		}else{
			ImageFilterActivity.startActivity(this, this, md5s);
		}
	}

	protected void onPauseClicked() {
	}

	protected abstract ArrayList<String> getSelectedPhotoMd5s();

	/**
	 * Ids not matched below are ignored.
	 */
	private class InternalOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			final int viewId = view.getId();
			if (viewId == R.id.editpanel_cancelbtn) {
				onCancelClicked();
			} else if (viewId == R.id.editpanel_uploadbtn) {
				onUploadClicked();
			} else if (viewId == R.id.editpanel_deletebtn) {
				onDeleteClicked();
			} else if (viewId == R.id.editpanel_pausebtn) {
				onPauseClicked();
			} else if (viewId == R.id.editpanel_sharebtn) {
				onShareClicked();
			}
		}
	}

	public boolean handleBack() {
		return false;
	}

	@Override
	public void onFragmentDisappear() {
		// Runs the same hook as the back key when the fragment leaves view; whether it consumed
		// anything is ignored.
		handleBack();
		super.onFragmentDisappear();
	}

	@Override
	public void onListViewTotalOffsetChanged(int y) {
		if (mListViewTouchScrollDelegate != null) {
			// Passes the quick scroll bar's total offset on to the delegate with this fragment as
			// source and null as the third argument.
			mListViewTouchScrollDelegate.onScrollChanged(y, this, null);
		}
	}

	protected abstract LoadingView getLoadingView();

	protected abstract EmptyView getEmptyView();

	/**
	 * Returns false without a host activity; otherwise creates and adds the loading view once, so
	 * repeated calls add nothing more.
	 */
	protected boolean showLoadingView() {
		if (getActivity() == null) {
			return false;
		}
		if (mLoadingView == null) {
			mLoadingView = getLoadingView();
			mRootView.addView(mLoadingView);
		}
		return true;
	}

	protected boolean hideLoadingView() {
		if (mLoadingView != null) {
			mRootView.removeView(mLoadingView);
			mLoadingView = null;
		}
		return true;
	}

	/**
	 * Without a parent fragment the empty view goes into mRootView; with one it goes into the
	 * parent's over-layout for this child. A null over-layout returns false with nothing created,
	 * so a later call tries again.
	 */
	protected boolean showEmptyView() {
		if (getActivity() == null) {
			return false;
		}
		if (mEmptyView == null) {
			if (mParentFragment == null) {
				mEmptyView = getEmptyView();
				mRootView.addView(mEmptyView);
			} else {
				ViewGroup layout = mParentFragment.getOverLayout(this);
				if (layout == null) {
					return false;
				} else {
					mEmptyView = getEmptyView();
					layout.addView(mEmptyView);
				}
			}
		}
		return true;
	}

	/**
	 * Removes the view from the same place showEmptyView used; if the parent's over-layout is now
	 * null, only the reference is dropped.
	 */
	protected boolean hideEmptyView() {
		if (mEmptyView != null) {
			if (mParentFragment == null) {
				mRootView.removeView(mEmptyView);
			} else {
				ViewGroup layout = mParentFragment.getOverLayout(this);
				if (layout != null) {
					layout.removeView(mEmptyView);
				}
			}
			mEmptyView = null;
		}
		return true;
	}

	/**
	 * Forgets the empty view without touching any layout, so the next showEmptyView builds and
	 * adds a new one.
	 */
	public void onOverLayoutClear() {
		mEmptyView = null;
	}
}
