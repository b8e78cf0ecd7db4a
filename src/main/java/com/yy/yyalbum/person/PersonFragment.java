/*
 * A person-photo list built on FaceFragment: it lazily creates a PersonDS and supplies tip
 * strings, a bottom-edit icon and empty-list views for it. When the bottom edit action fires, the
 * checked photos are copied into CheckedItem records and sent to PersonEditActivity. An OK result
 * for that request reloads the data source and calls handleBack. Checking items shows a hint toast
 * at one selection, and at two or more it may replace the toast with tip guide 2. The data
 * source's new-photo flag is cleared on destroy, before the base class tears down.
 */
package com.yy.yyalbum.person;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.albumui.AlbumSec;
import com.yy.yyalbum.albumui.CheckedItem;
import com.yy.yyalbum.albumui.FaceFragment;
import com.yy.yyalbum.galary.PhotoGalaryActivity;
import com.yy.yyalbum.photolist.PhotoItem;
import com.yy.yyalbum.photolist.PhotoItemView;
import com.yy.yyalbum.photolist.PhotoSec;
import com.yy.yyalbum.photolist.PhotoSecView;
import com.yy.yyalbum.ui.EmptyView;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.vl.VLUmengAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 人物照片列表
 * 提供功能:
 *   1. 可以查看大图
 *   2. 点击人物，打开人物编辑界面
 */
public class PersonFragment extends FaceFragment{

	@Override
	protected void startPhotoGalary(Context context, String curPhotoMd5){
		// The context argument is not used; the gallery is always started from getActivity(), with
		// this fragment and the value 4 passed through.
		PhotoGalaryActivity.startActivity(getActivity(), curPhotoMd5, this, 4);
	}

	@Override
	protected int getDetectingTipRes() {
		return R.string.tip_face_detecting;
	}

	@Override
	protected int getDetectingCountRes() {
		return R.string.tip_face_detecting_count;
	}

	@Override
	public PersonDS ds() {
		// mDS starts null and is only read here, so this is the sole place the PersonDS is
		// created, on the first ds() call.
		if (null == mDS) {
			mDS = new PersonDS();
		}
		return mDS;
	}
	
	@Override
	protected int getBottonIconId() {
		return R.drawable.editpanel_bot_person_edit;
	}



    @Override
	protected void onBottomEdit() {
		// Each checked PhotoItem becomes a CheckedItem holding its face flag, photo md5, face id
		// and face md5.
		List<PhotoItem> checkedPics =  ds().getCheckedPhotos();
        ArrayList<CheckedItem> selected = new ArrayList<CheckedItem>();
        for (PhotoItem f : checkedPics) {
            CheckedItem item = new CheckedItem();
            selected.add(item);
            item.isFace = f.isFace();
            item.photoMd5 = f.photoMd5();
            item.faceId = f.faceId();
            item.faceMd5 = f.faceMd5();
        }
		Intent i = new Intent(getActivity(), PersonEditActivity.class);
		// The receiving activity finds the list under the key selected_photos.
		i.putParcelableArrayListExtra("selected_photos", selected);
		// REQUEST_EDIT lets onActivityResult tell this return apart from other results.
		startActivityForResult(i, REQUEST_EDIT);
		((YYAlbumBaseActivity) getActivity()).finishTipGuide(2);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an edit that returns RESULT_OK reloads; a cancel, or any other request code, is
		// handled by the base class alone.
		if (requestCode == REQUEST_EDIT && Activity.RESULT_OK == resultCode) {
			ds().reload(0, 0, false);
			handleBack();
		}
	}

	private static final int REQUEST_EDIT = 1;
	/**
	 * Kept so the hint can be cancelled once the edit guide takes over.
	 */
	private Toast mSamePersonToast;
	
	@Override
	public void onPhotoItemStateChanged(PhotoItemView v, View cv, PhotoItem item) {
		super.onPhotoItemStateChanged(v, cv, item);
		// For example, checking a first photo shows the same-person hint unless a guide is on
		// screen; checking a second one cancels it and, while guide 2 is unfinished, shows the
		// edit-face tip.
		if (ds().getCheckedPhotos().size() == 1) {
			YYAlbumBaseActivity actv = (YYAlbumBaseActivity) getActivity();
			if (!actv.isGuideShowing()) {
				mSamePersonToast = Toast.makeText(getActivity(), R.string.select_same_person, Toast.LENGTH_SHORT);
				mSamePersonToast.show();
			}
        }
		if (ds().getCheckedPhotos().size() >= 2) {
			UserInfoModel userModel = getModel(UserInfoModel.class);
			if (!userModel.isGuideFinish(2)) {
				if (mSamePersonToast != null) {
					mSamePersonToast.cancel();
				}
				YYAlbumBaseActivity actv = (YYAlbumBaseActivity) getActivity();
				actv.showTipGuide(getString(R.string.guide_tip_edit_face));
			}
		}
	}
	
	@Override
	public void onPhotoSecClicked(PhotoSecView v, View cv, PhotoSec sec) {
		// Only AlbumSec headers open the editor, for that album. It is started without a result,
		// so no reload follows its return.
		if(sec != null && sec instanceof AlbumSec){
			AlbumSec s = (AlbumSec)sec;
			Intent i = new Intent(getActivity(), PersonEditActivity.class);
			i.putExtra("selected_album", s.album());
			startActivity(i);
		}
	}
	
    @Override
    public void onDestroy() {
    	ds().clearNewPhotoFlag();
    	super.onDestroy();
    }

	/**
	 * 需要显示未分组人物
	 */
	public void onExpandChange(boolean expand) {
		// Nothing happens unless setShowMore returns true. Expanding then reloads from the no-face
		// group's id before refresh, while collapsing only refreshes.
		if(ds().noFaceSecGroup().setShowMore(expand)){
			if(expand){
				ds().reload(0, ds().noFaceSecGroup().groupId(), false);
			}
			ds().refresh();
		}
	}
	
	/**
	 * EmptyView instances are configured here before the base class updates the view, and other
	 * views go straight to super.
	 */
	protected void updateEmtpyView(View view, boolean showSuggest) {
		if (view instanceof EmptyView) {
			EmptyView emptyView = (EmptyView) view;
			setEmptyView(emptyView, showSuggest);
		}
		super.updateEmtpyView(view, showSuggest);
	}

	/**
	 * Builds a fresh EmptyView each time, with the same setup that updateEmtpyView applies.
	 */
	protected View getEmptyView(boolean showSuggest) {
		EmptyView view = new EmptyView(getActivity());
		setEmptyView(view, showSuggest);
		return view;
	}

	private void setEmptyView(EmptyView view, boolean showSuggest) {
		// With showSuggest, the action reveals the no-face group as onExpandChange(true) does.
		// Otherwise it launches the camera.
		if (showSuggest) {
			view.setIcon(R.drawable.ic_hint_face);
			view.setMessageText(getString(R.string.no_person_photo));
			view.setActionText(getString(R.string.add_manually));
			view.setOnActionTriggeredListener(new EmptyView.OnActionTriggeredListener() {
				@Override
				public void onActionTriggered(EmptyView v) {
					if(ds().noFaceSecGroup().setShowMore(true)){
						ds().reload(0, ds().noFaceSecGroup().groupId(), false);
						ds().refresh();
					}
				}
			});
		} else {
			view.setIcon(R.drawable.ic_hint_face);
			view.setMessageText(getString(R.string.no_person_photo_tips));
			view.setActionText(getString(R.string.take_photo_now));
			view.setOnActionTriggeredListener(new EmptyView.OnActionTriggeredListener() {
				@Override
				public void onActionTriggered(EmptyView v) {
					EmptyView.launchCameraApp(getActivity());
				}
			});
		}
	}

    private PersonDS mDS = null;

	/* UI事件回调动作 */
	public void onResume() {
		super.onResume();
		// Page timing starts here and ends in onPause under the same name, so the two names must
		// match.
		VLUmengAdapter.onPageStart("PersonFragment");
	}

	public void onPause() {
		super.onPause();
		VLUmengAdapter.onPageEnd("PersonFragment");
	}
}
