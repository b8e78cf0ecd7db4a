/*
 * Base screen for editing an album's photos. It seeds the edit data source from the intent's
 * checked photos and album, then commits the edits either to a newly created album or to an
 * existing one. Both commit paths run the same steps in order: add newly checked photos (attaching
 * face ids per photo), remove unchecked photos, and apply changed attributes. The screen finishes
 * itself when the album being edited is removed. It shows a progress dialog while the data source
 * loads or an album is being created.
 */
package com.yy.yyalbum.albumui;

import android.content.Intent;
import android.os.Bundle;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.album.AlbumInfo;
import com.yy.yyalbum.album.AlbumMessageUtils;
import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.face.FaceModel;
import com.yy.yyalbum.photolist.PhotoItem;
import com.yy.yyalbum.photolist.PhotoListDS;
import com.yy.yyalbum.proto.cmn.PAlbumAttrs;
import com.yy.yyalbum.proto.cmn.PPhotoData;
import com.yy.yyalbum.vl.VLDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 *	相册编辑
 *
 */
public abstract class AlbumEditActivity extends YYAlbumBaseActivity implements PhotoListDS.OnPhotoListDSLoadChangeListener {
	/**
	 * Intent extra holding an ArrayList of CheckedItem parcelables to preselect in the editor.
	 */
	public static final String INTENT_KEY_SELECTED_PHOTOS = "selected_photos";
	/**
	 * Intent extra holding the AlbumInfo parcelable of the album to edit.
	 */
	public static final String INTENT_KEY_SELECTED_ALBUM = "selected_album";
	
	/**
	 * Called many times: the load listener set in initCheckData, its removal in onDestroy, and the
	 * checked state read on commit all rely on getting the same instance.
	 */
	abstract protected AlbumEditDS editDS();
	/**
	 * Returning null makes createAlbum do nothing and return false.
	 */
	abstract protected AlbumInfo getToCreateAlbumInfo();
	abstract protected int getAlbumType();
	/**
	 * Returning null skips the attribute update in doChangeAttrs.
	 */
	abstract protected PAlbumAttrs getChangedAlbumAttrs();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerMessageIds(YYAlbumConstants.MSG_ALBUMINFO_REMOVE);
	}
	
	@Override
	public void onMessage(int msgId, Object msgParam) {
		// Finishes only when the removed id matches the album loaded into the editor; the base
		// handler still runs afterwards.
		if (msgId == YYAlbumConstants.MSG_ALBUMINFO_REMOVE) {
			// Unboxing assumes this message always carries a non-null Long album id.
			long albumId = (Long)msgParam;
			AlbumInfo albumInfo = editDS().getAlbum();
			if (albumInfo != null && albumInfo.albumId == albumId) {
				finish();
			}
		}
		super.onMessage(msgId, msgParam);
	}
	
	protected void initCheckData() {
		Intent intent = getIntent();
		ArrayList<CheckedItem> checkedItems = intent.getParcelableArrayListExtra(INTENT_KEY_SELECTED_PHOTOS);
		// A missing or empty list leaves the data source's checks untouched.
		if (checkedItems != null && !checkedItems.isEmpty()) {
			editDS().setCheckedPhotos(checkedItems);
		}
		
		AlbumInfo ai = intent.getParcelableExtra(INTENT_KEY_SELECTED_ALBUM);
		if (ai != null) {
			editDS().setAlbumInfo(ai);
		}
		
		VLDebug.logD("initCheckData load init");
		// The listener is attached before loadSecs(0) so the loading state of this first load
		// reaches onPhotoListDSLoadChange.
		editDS().setOnPhotoListDSLoadChangeListener(this);
		editDS().loadSecs(0);
	}

	@Override
	protected void onDestroy() {
		// Detached before destruction so a load that finishes later does not drive this activity's
		// progress dialog.
		editDS().setOnPhotoListDSLoadChangeListener(null);
		super.onDestroy();
	}

	protected void OnCreateAlbumSuccess() {}
	protected void OnCreateAlbumFail() {}
	
	/**
	 * Returns true once the create request is sent, not when it succeeds; the outcome arrives
	 * through OnCreateAlbumSuccess or OnCreateAlbumFail.
	 */
	protected boolean createAlbum() {
		boolean ret = false;
		
		final AlbumInfo ai = getToCreateAlbumInfo();
		if (ai != null) {
			showProgressDialog(null, null, false);
			getModel(AlbumModel.class).createAlbum(ai, new AlbumModel.OnCreateAlbumListener() {
				
				@Override
				public void onCreateSuc(AlbumInfo albumInfo) {
					// Edits are applied only after the album exists, using the id it was given;
					// the dialog is hidden once all three steps have been issued.
					doAddToAlbum(albumInfo.albumId);
					doRemoveFromAlbum(albumInfo.albumId);
					doChangeAttrs(albumInfo.albumId);
					hideProgressDialog();
					OnCreateAlbumSuccess();
				}
				
				@Override
				public void onCreateFail(int errorInfo) {
					hideProgressDialog();
					OnCreateAlbumFail();
					showToast("创建相册失败");
				}
			});
			
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Applies the same add, remove and attribute steps directly to an existing album and always
	 * returns true.
	 */
	protected boolean changeAlbum(long albumId) {
		doAddToAlbum(albumId);
		doRemoveFromAlbum(albumId);
		doChangeAttrs(albumId);
		return true;
	}
	
	private void doAddToAlbum(long albumId) {
		// Maps each photo md5 to the distinct face ids checked on it; e.g. checked faces f1, f2
		// and f1 again on photo A give A -> [f1, f2].
		HashMap<String, List<String>> md5FaceIds = new HashMap<String, List<String>>();
		List<PhotoItem> checkedItems = editDS().getCheckedPhotos();
		String md5;
		String faceId;
		
		for (PhotoItem item : checkedItems) {
			if (item.isFace()) {
				md5 = item.photoMd5();
				
				List<String> allfaceids = md5FaceIds.get(md5);
				if (allfaceids == null) {
					allfaceids = new ArrayList<String>();
					md5FaceIds.put(md5, allfaceids);
				}
				faceId = item.faceId();
				if (!allfaceids.contains(faceId)) {
					allfaceids.add(faceId);
				}
			}
		}

		//tag faces
		if (getAlbumType() == 1) {
			ArrayList<String> allCheckedFaceIds = new ArrayList<String>();
			for (Map.Entry<String, List<String>> entry: md5FaceIds.entrySet()) {
				allCheckedFaceIds.addAll(entry.getValue());
			}
			FaceModel faceModel = null;
			if (!allCheckedFaceIds.isEmpty()) {
				faceModel = getModel(FaceModel.class);
				faceModel.tagFacesGrouped(allCheckedFaceIds, true);
			}
		}

		
		// Holds only md5s not already in the edited album, without duplicates when an album is
		// set.
		List<String> addedPhotoMd5s = editDS().getAddedPhotoMd5s();
		if (!addedPhotoMd5s.isEmpty()) {
			ArrayList<PPhotoData> datas = new ArrayList<PPhotoData>();
			for (String photoMd5 : addedPhotoMd5s) {
				PPhotoData photo = new PPhotoData();
				datas.add(photo);
				photo.f0photo_md5 = photoMd5; 
				// Photos with no checked face have no map entry, so list2Extra receives null for
				// them.
				photo.f1extra = AlbumModel.list2Extra(md5FaceIds.get(photoMd5));
			}
			getModel(AlbumModel.class).addPhotoToAlbum(albumId, getAlbumType(), datas);
			
			//add message for the original album
			if (getAlbumType() == 2) {
				AlbumInfo ai = editDS().getAlbum();
				if (ai != null && ai.albumId == albumId) {
					AlbumMessageUtils.sendMessageForNew(albumId, addedPhotoMd5s);
				}
			}
		}
	}
	
	private void doRemoveFromAlbum(long albumId) {
		List<String> removedphotos = editDS().getRemovedPhotoMd5s();
		if (!removedphotos.isEmpty()) {
			getModel(AlbumModel.class).removePhotoFromAlbum(albumId, getAlbumType(), removedphotos);
			
			AlbumInfo ai = editDS().getAlbum();
			// Delete messages follow the same rule as adds: type 2 and the target being the edited
			// album.
			if (getAlbumType() == 2 && ai != null && ai.albumId == albumId) {
				AlbumMessageUtils.sendMessageForDelete(ai, removedphotos);
			}
		}
	}
	
	private void doChangeAttrs(long albumId) {
		PAlbumAttrs attrs = getChangedAlbumAttrs();
		if (attrs != null) {
			getModel(AlbumModel.class).updateAlbum(albumId, attrs);
		}
	}
	
	protected List<Integer> getOtherMemberUids() {
		// May be null when no album came with the intent; it is passed to the model unchanged.
		AlbumInfo albumInfo = editDS().getAlbum();
		return getModel(AlbumModel.class).getOtherMemberUids(albumInfo);
	}

	@Override
	public void onPhotoListDSLoadChange(boolean isLoading) {
		VLDebug.logD("onPhotoListDSLoadChange:" + isLoading);
		// Shows the loading dialog while the data source loads and hides it when loading ends.
		if (isLoading) {
			showProgressDialog(null, getString(R.string.loading), false);
		}
		else {
			hideProgressDialog();
		}
	}
}
