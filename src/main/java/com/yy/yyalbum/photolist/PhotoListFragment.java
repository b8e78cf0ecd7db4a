/*
 * Base fragment that shows a sectioned photo list, backed by a data source that each subclass
 * supplies through ds(), and runs a check-to-edit mode on top of it. The data source pushes item
 * changes into onPhotoListItemsChange, which fills the list adapter, switches between the empty,
 * loading and list states, and applies any pending quick-scroll target; the quick scroll bar is
 * fed separately by a QuickAdapter. Item and section callbacks from the adapter change the check
 * state, and refreshEditState then opens or closes the top and bottom edit panels through the host
 * activity's PanelControlProxy. Listeners are wired in onCreateView and cleared in onDestroyView,
 * and reloading is paused while the fragment is hidden or a delete is running.
 */
package com.yy.yyalbum.photolist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.YYAlbumBaseFragment;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.album.AlbumInfo;
import com.yy.yyalbum.album.AlbumMessageUtils;
import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.albumui.AlbumSec;
import com.yy.yyalbum.cache.CacheModel;
import com.yy.yyalbum.face.FaceModel;
import com.yy.yyalbum.galary.BatchPhotoMd5sProvider;
import com.yy.yyalbum.galary.PhotoGalaryActivity;
import com.yy.yyalbum.imagefilter.ImageFilterActivity;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.main.MainPageController;
import com.yy.yyalbum.main.OnBackPressListener;
import com.yy.yyalbum.main.OnTouchScrollEventListener;
import com.yy.yyalbum.main.PanelControlProxy;
import com.yy.yyalbum.main.TriggerCallback;
import com.yy.yyalbum.photo.PhotoDelUtils;
import com.yy.yyalbum.ui.QuickScrollBar;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLDialog;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class PhotoListFragment extends YYAlbumBaseFragment implements BatchPhotoMd5sProvider,
		OnBackPressListener, OnTouchScrollEventListener, ExpandSectionView.OnExpandChangeListener,
		LoadMoreView.OnLoadMoreListener, PhotoItemView.OnPhotoItemClickListener,
		PhotoItemView.OnPhotoItemLongClickListener, PhotoItemView.OnPhotoItemMaskListener,
		PhotoItemView.OnPhotoItemStateListener, PhotoListDS.OnPhotoListItemsChangeListener,
		PhotoSecView.OnPhotoSecClickListener, PhotoSecView.OnPhotoSecStateListener, QuickScrollBar.ScrollOffsetCallback {
	/**
	 * Request code handled in onActivityResult: when such a request returns RESULT_OK, a media
	 * scan broadcast for external storage is sent.
	 */
	public static final int REQ_CAMERA_CAPTURE = 200;
	
	protected PhotoListView mList;
	protected PhotoListAdapter mListAdapter;
	protected QuickAdapter mQuickAdapter;
	protected QuickScrollBar mQuickBar;
	private ViewGroup mRootView;
	protected View mEmptyView;
	protected View mLoadingView;

	/**
	 * When false, the list's header space view is removed. removeHeaderSpaceView clears this flag,
	 * so a call made before onCreateView still takes effect once the list exists.
	 */
	protected boolean mHeaderSpaceEnabled = true;
	/**
	 * Holds the canExpand value used when showEmptyView created the empty view; onCreateView
	 * passes it again if the new view starts with no items.
	 */
	protected boolean mCanExpand = false;
	private ViewGroup mTipPbTvGroup;
	private ProgressBar mTip0_pb;
	private TextView mTip0_tv;

	private ViewGroup mTipTvBtnGroup;
	private Button mTip1_btn;
	/**
	 * False by default, so showTurnonMobileTip does nothing unless a subclass turns this on.
	 */
	protected boolean mShowMobileNetOffTip = false;

	/**
	 * If true and the data source is empty, onCreateView shows the loading view and calls
	 * loadSecs(0).
	 */
	protected boolean mLoadWhenCreate = true;

	/**
	 * Both animations are loaded on first use and then reused; see animSlideDown and animSlideUp.
	 */
	private Animation mAnimSlideDown;
	private Animation mAnimSlideUp;

	/**
	 * Receives the scroll and touch events that this fragment forwards. It is set in onAttach when
	 * the activity implements the interface, and it stays null otherwise.
	 */
	protected OnTouchScrollEventListener mListViewTouchScrollDelegate;
	
	protected PanelControlProxy mPanelControlProxy;

	private View mEditPanelTopView;
	/**
	 * Dispatches top edit panel clicks by view id; a click on any other id is ignored.
	 */
	private View.OnClickListener mTopEditPanelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int vid = v.getId();
			if (vid == R.id.editpanel_cancelbtn) {
				onTopEditCancel();
			} else if (vid == R.id.editpanel_downloadbtn) {
				onTopEditDownload();
			} else if (vid == R.id.editpanel_deletebtn) {
				onTopEditDelete();
			} else if (vid == R.id.editpanel_sharebtn) {
				onTopEditShare();
			} else if (vid == R.id.editpanel_excludebtn) {
				onTopEditExclude();
			}
		}
	};
	/**
	 * Guards showEditPanelTop and hideEditPanelTop so that each proxy call happens once per
	 * transition; handleBack also reads it to tell that edit mode is open.
	 */
	private boolean mEditPanelTopShown = false;

	protected MainPageController mMainPageController;
	/**
	 * Set by hideQuickBar so that hideEmptyView and hideLoadingView do not make the quick bar
	 * visible again.
	 */
	private boolean mHideQuickBar;
	private View.OnClickListener mBottomEditClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.edit_btn) {
				onBottomEdit();
			}
		}
	};
	/**
	 * Same guard as mEditPanelTopShown, but for the bottom panel, which uses proxy slot 1.
	 */
	private boolean mEditPanelBottomShown = false;
	
	/**
	 * Called many times, including to register listeners in onCreateView and to clear them in
	 * onDestroyView, so it must return the same object each time for those calls to pair up.
	 */
	public abstract PhotoListDS ds();

	/**
	 * Resets the lazily built empty, loading and tip views to null, so a recreated view builds
	 * fresh ones instead of touching children of the old root. An override must still supply views
	 * with the ids lv_photo and fb_photo, because onCreateView looks them up.
	 */
	protected View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_photolist, null);
		mEmptyView = null;
		mLoadingView = null;
		
		mTipPbTvGroup= null;
		mTip0_pb = null;
		mTip0_tv = null;
		
		mTipTvBtnGroup = null;
		mTip1_btn = null;
		
		return mRootView;
	}
	
	@Override
	public void onPhotoListItemsChange(PhotoListDS ds) {
		// A fresh list on every change; handleListItems may clear it (the single expand item case)
		// before the adapter receives it.
		ArrayList<PhotoDataWrap> listItems = new ArrayList<PhotoDataWrap>();
		ds.listItems(listItems);
		handleListItems(listItems);
		if(mListAdapter != null){
			 mListAdapter.setListItems(listItems);
			 // A quick id stored by postQuickPosition before the data was ready is applied once
			 // the adapter has the new items, then cleared; 0 means nothing is pending.
			 if(mPostedQuickId != 0){
			 	 quickPosition(mPostedQuickId);
			 	 mPostedQuickId = 0;
			 }
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Each host capability is optional, and the code that uses one checks it for null. They
		// are picked up before super.onAttach runs.
		if (activity instanceof PanelControlProxy) {
			setPannelControlProxy((PanelControlProxy)activity);
		}
		if(activity instanceof OnTouchScrollEventListener){
			setListTouchScrollDelegate((OnTouchScrollEventListener)activity);
		}
		if(activity instanceof MainPageController){
			mMainPageController = (MainPageController)activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapters are created once per fragment instance, so they survive view destruction;
		// only their listeners are rebound for each new view.
		mListAdapter = new PhotoListAdapter();
		mQuickAdapter = new QuickAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup)inflateView(inflater, container, savedInstanceState);
		// 添加listeners
		mListAdapter.setOnPhotoItemClickListener(this);
		mListAdapter.setOnPhotoItemLongClickListener(this);
		mListAdapter.setOnPhotoItemStateListener(this);
		mListAdapter.setOnPhotoItemMaskListener(this);
		mListAdapter.setOnPhotoSecStateListener(this);
		mListAdapter.setOnPhotoSecClickListener(this);
		mListAdapter.setOnLoadMoreListener(this);
		mListAdapter.setOnExpandChangeListener(this);

		// From here on, changes in the data source reach onPhotoListItemsChange.
		ds().setOnPhotoListItemsChangeListener(this);

		// 设置adapter
		mList = (PhotoListView)v.findViewById(R.id.lv_photo);
		mList.setAdapter(mListAdapter);
		// Applies a removeHeaderSpaceView call that was made before the view existed.
		if (!mHeaderSpaceEnabled) {
			mList.removeHeaderSpaceView();
		}

		ds().setOnPhotoQuickItemsChangeListener(mQuickAdapter);

		mQuickBar = (QuickScrollBar)v.findViewById(R.id.fb_photo);
		mQuickBar.setup(mList, mQuickAdapter);
		mQuickBar.setScrollOffsetCallback(this);
		
		// Later changes to the mobile switch arrive in onMessage; the current state is checked
		// once here.
		registerMessageIds(YYAlbumConstants.MSG_CACHE_MOBILE_SWITCH_CHANGE);
		if (getModel(CacheModel.class).isMobileNetOff()) {
			showTurnonMobileTip();
		}

		if(mLoadWhenCreate && ds().isEmpty()){
			// 显示背景处理中
			showLoadingView();
			ds().loadSecs(0);
		}

		// With no adapter items yet, the empty view is shown if the data source has no section
		// groups; otherwise the loading view stays up until items arrive.
		if(mListAdapter.getCount() <= 0){
			if(ds().secGroupCount() <= 0){
				showEmptyView(mCanExpand);
			}else{
				showLoadingView();
			}
		}
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// The adapter and the data source outlive the view, so they are unhooked here; without
		// this they would keep calling into a fragment that has no view.
		mListAdapter.setOnPhotoItemClickListener(null);
		mListAdapter.setOnPhotoItemLongClickListener(null);
		mListAdapter.setOnPhotoItemStateListener(null);
		mListAdapter.setOnPhotoItemMaskListener(null);
		mListAdapter.setOnPhotoSecStateListener(null);
		mListAdapter.setOnPhotoSecClickListener(null);
		mListAdapter.setOnLoadMoreListener(null);
		mListAdapter.setOnExpandChangeListener(null);

		ds().setOnPhotoListItemsChangeListener(null);
		ds().setOnPhotoQuickItemsChangeListener(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The data source is released only with the fragment itself, not with each view.
		ds().onDestroy();
	}

	@Override
	public void onMessage(int msgId, Object msgParam) {
		super.onMessage(msgId, msgParam);
		switch (msgId) {
		case YYAlbumConstants.MSG_CACHE_MOBILE_SWITCH_CHANGE: {
			handleMobileSwitchChange();
			ds().refresh();
			break;
		}
		default:
			break;
		}
	}
	
	private void handleMobileSwitchChange() {
		// The check is deferred through the scheduler. The tip shows only when mobile data is off
		// and Wi-Fi is not available; for example, mobile data off while on Wi-Fi hides it.
		VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				boolean isWifi = NetworkStatUtils.isWifiAvailable(VLApplication.instance());
				boolean showTip = (getModel(CacheModel.class).isMobileNetOff() && !isWifi);
				if (showTip) {
					showTurnonMobileTip();
				} else {
					hideTurnonMobileTip();
				}
			}
		});
	}
	
	private Animation animSlideDown() {
		if (mAnimSlideDown == null) {
			mAnimSlideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
		}
		return mAnimSlideDown;
	}
	
	private Animation animSlideUp() {
		if (mAnimSlideUp == null) {
			mAnimSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
		}
		return mAnimSlideUp;
	}
	
	/**
	 * Inflated once without a parent and left hidden; showPbTvTopTip attaches it when it is
	 * needed.
	 */
	private void ensureTipPbTv() {
		if (mTipPbTvGroup == null) {
			mTipPbTvGroup = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.photolist_tip_pb_tv, null);
			mTipPbTvGroup.setVisibility(View.GONE);
			mTip0_pb = (ProgressBar)mTipPbTvGroup.findViewById(R.id.pb_tip);
			mTip0_tv = (TextView)mTipPbTvGroup.findViewById(R.id.tv_tip);
		}
	}

	/**
	 * The progress tip takes precedence: the mobile tip is removed first, and showTurnonMobileTip
	 * refuses to show while this tip is visible. The tip goes into the list's space header if
	 * there is one, else into the root view. The slide-down plays only on the change from hidden
	 * to visible, so repeated calls just update the text and the spinner.
	 */
	protected void showPbTvTopTip(String tip, boolean loading) {
		hideTurnonMobileTip();
		ensureTipPbTv();
		if (mTipPbTvGroup != null) {
			mTip0_tv.setText(tip);
			if (loading) {
				mTip0_pb.setVisibility(View.VISIBLE);
			} else {
				mTip0_pb.setVisibility(View.GONE);
			}
			if (mTipPbTvGroup.getParent() == null) {
				LinearLayout ll = mList.getSpaceHeader();
				if (ll != null) {
					ll.addView(mTipPbTvGroup);
				} else {
					mRootView.addView(mTipPbTvGroup);
				}
			}
			if (mTipPbTvGroup.getVisibility() != View.VISIBLE) {
				mTipPbTvGroup.setVisibility(View.VISIBLE);
				mTipPbTvGroup.startAnimation(animSlideDown());
			}
		}
	}

	protected void hidePbTvTopTip() {
		// Acts only on a visible tip. The view is set GONE and detached when the slide-up ends,
		// and at that point the mobile tip comes back if mobile data is still off.
		if (mTipPbTvGroup != null && mTipPbTvGroup.getVisibility() == View.VISIBLE) {
			Animation anim = animSlideUp();
			// The slide-up animation object is shared, so its listener is replaced on every hide.
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mTipPbTvGroup.setVisibility(View.GONE);
					ViewParent parent = mTipPbTvGroup.getParent();
					if (parent != null) {
						((ViewGroup)parent).removeView(mTipPbTvGroup);
					}
					if (getModel(CacheModel.class).isMobileNetOff()) {
						showTurnonMobileTip();
					}
				}
			});
			mTipPbTvGroup.startAnimation(anim);
		}
	}
	
	/**
	 * Returns without inflating when no activity is attached, which is why callers test
	 * mTipTvBtnGroup for null afterwards. The button turns the mobile network on through
	 * CacheModel.
	 */
	private void ensureTurnonMobileTip() {
		if (mTipTvBtnGroup == null) {
			Activity act = getActivity();
			if (act == null) {
				return;
			}
			mTipTvBtnGroup = (ViewGroup)LayoutInflater.from(act).inflate(R.layout.photolist_tip_tv_btn, null);
			mTipTvBtnGroup.setVisibility(View.GONE);
			mTip1_btn = (Button)mTipTvBtnGroup.findViewById(R.id.btn_tip);
			mTip1_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getModel(CacheModel.class).turnonMobileNet();
				}
			});
		}
	}
	
	/**
	 * Skipped while the feature flag is off or while the progress tip is visible, so the two tips
	 * never share the header.
	 */
	protected void showTurnonMobileTip() {
		if (!mShowMobileNetOffTip || (mTipPbTvGroup != null && mTipPbTvGroup.getVisibility() == View.VISIBLE)) {
			return;
		}
		ensureTurnonMobileTip();
		if (mTipTvBtnGroup != null) {
			if (mTipTvBtnGroup.getParent() == null) {
				LinearLayout ll = mList.getSpaceHeader();
				if (ll != null) {
					ll.addView(mTipTvBtnGroup);
				} else {
					mRootView.addView(mTipTvBtnGroup);
				}
			}
			if (mTipTvBtnGroup.getVisibility() != View.VISIBLE) {
				mTipTvBtnGroup.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Detached as well as hidden, so the next show re-adds it to whichever container exists at
	 * that time.
	 */
	protected void hideTurnonMobileTip() {
		if (mTipTvBtnGroup != null) {
			mTipTvBtnGroup.setVisibility(View.GONE);
			ViewParent parent = mTipTvBtnGroup.getParent();
			if (parent != null) {
				((ViewGroup)parent).removeView(mTipTvBtnGroup);
			}
		}
	}
	
	public void setPannelControlProxy(PanelControlProxy controller) {
		mPanelControlProxy = controller;
	}

	// Edit Panel : top

	protected void onTopEditCancel() {
		// Clears the checks in both the check saver and the data source, then closes both panels.
		// Back, disappearing and a confirmed exclude all end edit mode through here.
		ds().checkSaver().clear();
		ds().clearChceck();
		hideEditPanelTop();
		hideEditPannelBottom();
	}

	/**
	 * Override to enable download-photos feature for subclass.
	 */
	protected void onTopEditDownload() {
	}

	/**
	 * Keeps a non-cancelable progress dialog up and reloading paused until the batch callback. The
	 * toast is chosen in this order: any failure wins, for example failCount 2 gives
	 * delete_fail_msg with 2; otherwise a cloud delete without network gives the async message;
	 * otherwise the plain success message. The reload runs before reloading resumes.
	 */
	private void _doDeletePhotos(final List<String> photos, boolean bCloud, boolean bLocal) {
		showProgressDialog(getString(R.string.photo_delete_title),getString(R.string.photo_delete_progress_msg), false);
		ds().pauseReload();
		PhotoDelUtils.deletePhotos(photos, bCloud, bLocal, null, new PhotoDelUtils.BatchResultListener(){
		
			@Override
			public void onBatchOpFinish(int sucCount, boolean hasCloudDelete, int failCount, int failReason) {
				hideEditPanelTop();
				hideEditPannelBottom();
				hideProgressDialog();
				
				if(failCount > 0){
					showToast(getString(R.string.delete_fail_msg, failCount));
				}else if(hasCloudDelete){
					if(!NetworkStatUtils.isNetworkAvailable(getActivity())){
						showToast(R.string.delete_suc_msg_async);
					}else{
						showToast(R.string.delete_suc_msg);
					}
				}else{
					showToast(R.string.delete_suc_msg);
				}
				ds().reload(0, 0, false);
				
				ds().resumeReload();
			}
		});
	}
	
	protected void doDeletePhotos(final List<String> photos, boolean bCloud, boolean bLocal){
		// The deletion is deferred through the scheduler instead of running inside the dialog
		// callback.
		VLTaskScheduler.instance.schedule(0, 2, new VLBlock(){
			@Override
			protected void process(boolean canceled) {
				_doDeletePhotos(photos, bCloud, bLocal);
			}
		});
	}

	protected void onTopEditDelete() {
		// Splits the checked items: face items by faceId and other items by photoId. Only the
		// photo ids are passed to the delete dialog; the face ids are deleted through FaceModel
		// once the user confirms.
		List<PhotoItem> checkedPhotos = ds().getCheckedPhotos();
		if (checkedPhotos.isEmpty()) {
			hideEditPanelTop();
			hideEditPannelBottom();
		} else {
			List<String> photoMd5s = new ArrayList<String>();
			final List<String> faceMd5s = new ArrayList<String>();
			for (PhotoItem item : checkedPhotos) {
				if(item.isFace()){
					faceMd5s.add(item.faceId());
				}else{
					photoMd5s.add(item.photoId());
				}
			}
			PhotoDelUtils.ShowDeleteDialog(getActivity(), photoMd5s, true, new PhotoDelUtils.DeleteListenerCallback() {
				@Override
				public void OnDoDelete(final List<String> photos, boolean bCloud, boolean bLocal) {
					// Face and photo deletion can both run on one confirm. Each path pauses
					// reloading and later resumes it; for example, three faces and no photos run
					// only this branch.
					if(faceMd5s.size() > 0){
						showProgressDialog(null, getString(R.string.op_running), false);
						ds().pauseReload();
						VLTaskScheduler.instance.schedule(0, 2, new VLBlock(){

							@Override
							protected void process(boolean canceled) {
								FaceModel faceModel = getModel(FaceModel.class);
								faceModel.deleteFaces(faceMd5s);
								// After deleteFaces returns, the UI update is scheduled
								// separately, the same way as other UI work in this class.
								VLTaskScheduler.instance.schedule(0, 0, new VLBlock(){

									@Override
									protected void process(boolean canceled) {
										hideEditPanelTop();
										hideEditPannelBottom();
										hideProgressDialog();
										if(!NetworkStatUtils.isNetworkAvailable(getActivity())){
											showToast(R.string.delete_suc_msg_async);
										}else{
											showToast(R.string.delete_suc_msg);
										}
										ds().reload(0, 0, false);
										ds().resumeReload();
									}});
							}
						});
					}
					if(photos.size() > 0){
						doDeletePhotos(photos, bCloud, bLocal);
					}
				}
			});
		}
	}

	protected void onTopEditShare() {
		// Sharing accepts 1 to 9 photos; for example, 10 checked photos show the too-many toast
		// and do not open the filter screen.
		ArrayList<String> photoMd5s = ds().getCheckedPhotoMd5s();
		if (photoMd5s.isEmpty()) {
			showToast(R.string.share_no_selected_photos);
		} else if (photoMd5s.size() > 9) {
			showToast(R.string.share_selected_photos_too_more);
		} else {
			ImageFilterActivity.startActivity(this, this, photoMd5s);
		}
	}

	protected void onTopEditExclude() {
		// Keys are section ids and values are the checked md5s in each section. The confirm count
		// is their sum; for example, {1:[a,b], 2:[c]} asks about 3.
		final Map<Long, List<String>> checkedSecMd5s = ds().getCheckedSecMd5s();
		if (checkedSecMd5s.isEmpty()) {
			hideEditPanelTop();
			hideEditPannelBottom();
		} else {
			int total = 0;
			for (List<String> md5s : checkedSecMd5s.values()) {
				total += md5s.size();
			}
			VLDialog.showOkCancelDialog(getActivity(), getString(R.string.warning_title),
					getString(R.string.exclude_confirm_msg, total),
					getString(R.string.common_dialog_ok), getString(R.string.common_dialog_cancel), true,
					new VLResHandler(0) {
						@Override
						protected void handler(boolean succeed) {
							if (succeed) {
								doExclude(checkedSecMd5s);
								// The selection is cleared only after the user confirms; cancel
								// keeps edit mode as it is.
								onTopEditCancel();
							}
						}
					});
		}
	}

	/**
	 * Only sections that resolve to an AlbumSec are changed, and unknown ids are skipped. An
	 * AlbumSec without an album triggers a refresh and is skipped.
	 */
	protected void doExclude(Map<Long, List<String>> checkedSecMd5s) {
		AlbumModel albumModel = getModel(AlbumModel.class);
		for (Map.Entry<Long, List<String>> entry : checkedSecMd5s.entrySet()) {
			Long secId = entry.getKey();
			PhotoSec sec = ds().secById(secId);
			if (sec == null) {
				continue;
			}
			if(sec instanceof AlbumSec){
				AlbumSec albumSec = (AlbumSec)sec;
				AlbumInfo album = albumSec.album();
				if (album == null) {
					ds().refresh();
					continue;
				}
				long albumId = album.albumId;
				int albumType = album.albumType;
				List<String> md5s = entry.getValue();
				albumModel.removePhotoFromAlbum(albumId, albumType, md5s);
				if (album.albumType == 2) {
					// 发送通知服务器删除的消息
					AlbumMessageUtils.sendMessageForDelete(album, md5s);
				}
			}
		}
	}

	/**
	 * True only if every checked section id that resolves is an AlbumSec; ids that do not resolve
	 * are ignored. For example, checks in one album section and one other section give false,
	 * while an empty map gives false.
	 */
	protected boolean showExcludeEditBtn() {
		Map<Long, List<String>> checkedSecMd5s = ds().getCheckedSecMd5s();
		if (checkedSecMd5s.isEmpty()) {
			return false;
		}
		for (Long secId : checkedSecMd5s.keySet()) {
			PhotoSec sec = ds().secById(secId);
			if (sec == null) {
				continue;
			}
			if (sec instanceof AlbumSec) {
				continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * Selections change after the panel opens, so the exclude button's visibility is recomputed
	 * for a panel that is already shown.
	 */
	protected void updateEditPanelTop() {
		if (mEditPanelTopView != null && mEditPanelTopShown) {
			// Show/Hide exclude button
			View exclude = mEditPanelTopView.findViewById(R.id.editpanel_excludebtn);
			if (showExcludeEditBtn()) {
				exclude.setVisibility(View.VISIBLE);
			} else {
				exclude.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The top panel uses proxy slot 0. An override must return a view that has cancel, delete,
	 * share and exclude ids; the download button is optional.
	 */
	protected View inflateEditPanelTop() {
		View view = mPanelControlProxy.showEditPannel(R.layout.photolist_editpannel_top_menu, 0);
		return view;
	}

	protected View showEditPanelTop() {
		View view = null;
		// The flag is set even when the proxy returns no view, so a later hideEditPanelTop still
		// tells the proxy to hide slot 0.
		if (mPanelControlProxy != null && !mEditPanelTopShown) {
			mEditPanelTopShown = true;
			view = inflateEditPanelTop();
			if (view != null) {
				view.findViewById(R.id.editpanel_cancelbtn).setOnClickListener(mTopEditPanelListener);
				view.findViewById(R.id.editpanel_deletebtn).setOnClickListener(mTopEditPanelListener);
				view.findViewById(R.id.editpanel_sharebtn).setOnClickListener(mTopEditPanelListener);
				View download = view.findViewById(R.id.editpanel_downloadbtn);
				if(download != null){
					download.setOnClickListener(mTopEditPanelListener);
				}
				// Show/Hide exclude button
				View exclude = view.findViewById(R.id.editpanel_excludebtn);
				if (showExcludeEditBtn()) {
					exclude.setVisibility(View.VISIBLE);
				} else {
					exclude.setVisibility(View.GONE);
				}
				exclude.setOnClickListener(mTopEditPanelListener);
			}
			mEditPanelTopView = view;
		}
		return view;
	}

	protected void hideEditPanelTop() {
		if (mPanelControlProxy != null && mEditPanelTopShown) {
			mEditPanelTopShown = false;
			mPanelControlProxy.hideEditPannel(0);
			mEditPanelTopView = null;
		}
	}
	
	protected void onBottomEdit(){};
	
	/**
	 * Icon for the bottom edit button; subclasses override it to change the image.
	 */
	protected int getBottonIconId(){
		return R.drawable.editpanel_editbtn;
	}
	
	public void showEditPanelBottom() {
		if (mPanelControlProxy != null && !mEditPanelBottomShown) {
			mEditPanelBottomShown = true;
			View view = mPanelControlProxy.showEditPannel(R.layout.editpanel_bottom_edit, 1);
			if (view != null) {
				view.findViewById(R.id.edit_btn).setOnClickListener(mBottomEditClickListener);
				ImageView icon = (ImageView)view.findViewById(R.id.iv_icon);
				icon.setImageResource(getBottonIconId());
			}
		}
	}

	/**
	 * Also hides the host activity's tip guide, which assumes that the activity is a
	 * YYAlbumBaseActivity.
	 */
	protected void hideEditPannelBottom() {
		if (mPanelControlProxy != null && mEditPanelBottomShown) {
			mEditPanelBottomShown = false;
			mPanelControlProxy.hideEditPannel(1);
			FragmentActivity actv = getActivity();
			if(actv != null){
				YYAlbumBaseActivity albumActv = (YYAlbumBaseActivity)actv;
				albumActv.hideTipGuide();
			}
		}
	}

	/**
	 * Back is consumed when any photo is checked or the top panel is open, and consuming it ends
	 * edit mode.
	 */
	protected boolean handleBack() {
		boolean handled;
		List<String> photos = ds().getCheckedPhotoMd5s();
		if (photos.isEmpty() && !mEditPanelTopShown) {
			handled = false;
		} else {
			onTopEditCancel();
			handled = true;
		}
		return handled;
	}

	/**
	 * 显示照片
	 */
	protected void startPhotoGalary(Context context, String curPhotoMd5) {
		// Passes this fragment, a BatchPhotoMd5sProvider, so the gallery can get the photo list
		// from getBatchPhotoMd5s.
		PhotoGalaryActivity.startActivity(getActivity(), curPhotoMd5, this, 0);
	}

	@Override
	public boolean onBackPressed() {
		return handleBack();
	}

	public void removeHeaderSpaceView() {
		mHeaderSpaceEnabled = false;
		if (mList != null) {
			mList.removeHeaderSpaceView();
		}
	}

	/**
	 * The flag persists, so later empty and loading transitions keep the bar hidden.
	 */
	public void hideQuickBar(){
		mHideQuickBar = true;
		if(mQuickBar != null){
			mQuickBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPhotoItemClicked(PhotoItemView item, View v, PhotoItem photo) {
		startPhotoGalary(getActivity(), photo.photoMd5());
	}

	@Override
	public void onPhotoItemMask(PhotoItemView item, View v, PhotoItem photo, boolean isAuto) {
		// A mask event on a photo that has no mask fails the debug assertion. In an expanded
		// group, the mask is removed and the section's photos are loaded; in a collapsed group,
		// only a manual click expands it, and automatic events are ignored.
		if(!photo.showMask()){
			VLDebug.Assert(false);
			return;
		}
		if(photo.sec().secGroup().isExpand()){
			 photo.setShowMask(false);
			 ds().loadPhotos(photo.sec());
		}else{
			if(!isAuto){
				// 手动点击，而且尚未展开处理
				photo.setShowMask(false);
				photo.sec().secGroup().expand(true);
				ds().refresh();
			}
		}
	}

	@Override
	public boolean onPhotoItemLongClicked(PhotoItemView item, View v, PhotoItem photo) {
		return false;
	}
	
	@Override
	public void onPhotoListLoadMore(Object data, boolean isAuto) {
		// The load-more payload is the section group id to load from; any other type fails this
		// cast.
		Long secGroupId = (Long)data;
		ds().loadSecs(secGroupId);
	}

	protected void refreshEditState(){
		// The panels are shown while anyCheck(0) is true; the exclude button is re-evaluated in
		// both cases.
		if(ds().checkSaver().anyCheck(0)){
			showEditPanelTop();
			showEditPanelBottom();
		}else{
			hideEditPanelTop();
			hideEditPannelBottom();
		}
		updateEditPanelTop();
	}
	
	@Override
	public void onPhotoItemStateChanged(PhotoItemView item, View v, PhotoItem photo) {
		refreshEditState();
		ds().refresh();
	}

	@Override
	public void onPhotoSecStateChanged(PhotoSecView secView, View v, PhotoSec sec) {
		// When the section reports state 1, a collapsed group is expanded, fully checked and all
		// its sections are loaded; in an expanded group, only that section's photos are loaded.
		if(sec.state() == 1){
			if (!sec.secGroup().isExpand()) {
				sec.secGroup().expand(true);
				sec.secGroup().setAllCheck(true);
				ds().loadAllSecs(sec.secGroup());
			}else{
				ds().loadAllPhotos(sec);
			}
		}
		ds().refresh();
		refreshEditState();
	}

	@Override
	public void onPhotoSecClicked(PhotoSecView secView, View v, PhotoSec sec) {
	}


	@Override
	public void onExpandChange(boolean isExpand) {
	}

	@Override
	public void onListViewTotalOffsetChanged(int offsetY) {
		// Offsets from the quick bar are forwarded with this fragment as the caller and with no
		// callback.
		if(mListViewTouchScrollDelegate != null){
			mListViewTouchScrollDelegate.onScrollChanged(offsetY, this, null);
		}
	}

	@Override
	public void onScrollChanged(int scrollY, Object caller, TriggerCallback callback) {
		if(mListViewTouchScrollDelegate != null){
			mListViewTouchScrollDelegate.onScrollChanged(scrollY, this, callback);
		}
	}

	@Override
	public void onDownMotionEvent() {
		if(mListViewTouchScrollDelegate != null){
			mListViewTouchScrollDelegate.onDownMotionEvent();
		}
	}

	@Override
	public void onUpOrCancelMotionEvent() {
		if(mListViewTouchScrollDelegate != null){
			mListViewTouchScrollDelegate.onUpOrCancelMotionEvent();
		}
	}

	public PhotoListFragment setListTouchScrollDelegate(OnTouchScrollEventListener listener) {
		mListViewTouchScrollDelegate = listener;
		return this;
	}

	@Override
	public void onFragmentAppear() {
		// Appearing resumes reloading and rechecks the mobile tip; onFragmentDisappear pauses
		// reloading and ends edit mode.
		ds().resumeReload();
		handleMobileSwitchChange();
		super.onFragmentAppear();
	}

	@Override
	public void onFragmentDisappear() {
		ds().pauseReload();
		onTopEditCancel();
		super.onFragmentDisappear();
	}
	
	/**
	 * Subclasses return true to show the loading view instead of the empty view when the list is
	 * empty.
	 */
	protected boolean isBackgroundProcessing(){
		return false;
	}
	
	/**
	 * Get the view to show when dataList is empty.
	 * @param canExpand current desc can enter more desc
	 * @return The view to be shown if dataList is empty.
	 */
	protected View getEmptyView(boolean canExpand) {
		return null;
	}
	
	protected View getLoadingView() {
		return null;
	}
	
	protected void updateEmtpyView(View view, boolean canExpand){}

	protected void handleListItems(List<PhotoDataWrap> listItems){
		// For example, a list of [EXPAND] is cleared and canExpand becomes true; the empty view
		// then gets true, unless background processing shows loading instead.
		boolean canExpand = false;
		// A list holding exactly one TYPE_EXPAND item is shown as empty, with canExpand set so the
		// empty view can offer expanding.
		if(listItems.size() == 1 && listItems.get(0).type == PhotoDataWrap.TYPE_EXPAND){
			listItems.clear();
			canExpand = true;
		}

		if (listItems.isEmpty()) {
			if(isBackgroundProcessing()){
				hideEmptyView();
				showLoadingView();
			}else{
				hideLoadingView();
				showEmptyView(canExpand);
			}
		} else {
			hideLoadingView();
			hideEmptyView();
		}
	}
	
	/**
	 * The empty view is added only once; later calls pass canExpand to updateEmtpyView, and
	 * mCanExpand changes only on creation. The quick bar is hidden even when the subclass supplies
	 * no view.
	 */
	private void showEmptyView(boolean canExpand) {
		if(mEmptyView == null){
			mCanExpand = canExpand;
			View view = getEmptyView(canExpand);
			if(view != null ){
				mRootView.addView(view);
				mEmptyView = view;
			}
		}else{
			updateEmtpyView(mEmptyView, canExpand);
		}
		mQuickBar.setVisibility(View.GONE);
	}

	/**
	 * The quick bar comes back unless hideQuickBar was called.
	 */
	private void hideEmptyView() {
		if(mEmptyView != null){
			mRootView.removeView(mEmptyView);
			mEmptyView = null;
		}
		if (!mHideQuickBar){
			mQuickBar.setVisibility(View.VISIBLE);
		}
	}

	public boolean isLoadingViewOnShow(){
		return (mLoadingView != null && mLoadingView.getVisibility() == View.VISIBLE);
	}
	/**
	 * If getLoadingView returns null, nothing is added, but the quick bar is still hidden.
	 */
	private void showLoadingView() {
		if(mLoadingView == null){
			View view = getLoadingView();
			if(view != null ){
				mRootView.addView(view);
				mLoadingView = view;
			}
		}
		mQuickBar.setVisibility(View.GONE);
	}

	private void hideLoadingView() {
		if(mLoadingView != null){
			mRootView.removeView(mLoadingView);
			mLoadingView = null;
		}
		if (!mHideQuickBar) {
			mQuickBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 476) {
			if (resultCode == Activity.RESULT_OK) {
				MainActivity.backToMain(getActivity(), 5);
			}
		}else if(requestCode == REQ_CAMERA_CAPTURE){
			if(resultCode == Activity.RESULT_OK){
				// KitKat and later get a scan-file intent and older versions get media mounted,
				// both for the external storage root, so the media store picks up the capture.
				Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
						? Intent.ACTION_MEDIA_SCANNER_SCAN_FILE : Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
						+ Environment.getExternalStorageDirectory()));
				getActivity().sendBroadcast(intent);
			}
		}
	}
	
	@Override
	public ArrayList<String> getBatchPhotoMd5s() {
		ArrayList<String> md5s = new ArrayList<String>();
		ds().getAllPhotoMd5s(md5s);
		return md5s;
	}
	
	/**
	 * Returns whether a jump was scheduled; a negative position means that the quick id was not
	 * found. The list header count is added, so one header and position 4 select row 5. The main
	 * page is also asked to hide its tab bar.
	 */
	public boolean quickPosition(final long quickId){
		boolean posted = false;
		final int position = ds().getQuickPosition(quickId);
		if(position >= 0){
			VLTaskScheduler.instance.schedule(0, 0, new VLBlock(){

				@Override
				protected void process(boolean canceled) {
					mList.setSelection(mList.getHeaderViewsCount() + position);
					if(mMainPageController != null){
						mMainPageController.requestHideTabBar();
					}
				}});
			posted = true;
		}
		return posted;
	}
	
	/**
	 * Applied in onPhotoListItemsChange when the items next change, not at once; 0 means none is
	 * pending, so a quick id of 0 cannot be posted.
	 */
	private long mPostedQuickId = 0;
	public void postQuickPosition(long quickId){
		mPostedQuickId = quickId;
	}
}
