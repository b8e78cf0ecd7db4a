/*
 * Shows one section listing the user's selected items, followed by the photos of an optional album
 * that are not already selected. setChecks and setAlbum mark the matching ids in the group's check
 * saver under this section's id, so those entries show as checked. The photo count and the paged
 * items both combine these two sources.
 */
package com.yy.yyalbum.albumui;

import com.yy.yyalbum.R;
import com.yy.yyalbum.album.AlbumInfo;
import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.album.AlbumPhoto;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photolist.DefPhotoItem;
import com.yy.yyalbum.photolist.DefPhotoSec;
import com.yy.yyalbum.photolist.PhotoItem;
import com.yy.yyalbum.photolist.PhotoSecGroup;
import com.yy.yyalbum.vl.VLApplication;

import java.util.ArrayList;
import java.util.List;

public class CheckedSec extends DefPhotoSec {
	private AlbumModel	mAlbumModel;
	private List<CheckedItem> mChecked = new ArrayList<CheckedItem>();
	private AlbumInfo mAlbum;

	public CheckedSec(PhotoSecGroup secGroup) {
		// Fixed section id; CheckedSecGroup uses a different fixed value.
		super(secGroup, Long.MIN_VALUE+2);
		mAlbumModel = VLApplication.instance().getModel(AlbumModel.class);
		mShowIcon = false;
		mState = 1;
		mDefState = 2;
	}
	
	/**
	 * Replaces the held list. Face items are keyed by face id and photo items by md5. Existing
	 * check-saver entries are not cleared.
	 */
	public void setChecks(List<CheckedItem> items) {
		mChecked.clear();
		mChecked.addAll(items);
		
		for (CheckedItem item : items) {
			secGroup().checkSaver()
				.add(secId(), item.isFace ? item.faceId : item.photoMd5);
		}
	}
	
	public List<CheckedItem> getChecked() {
		return mChecked;
	}
	
	/**
	 * album must be non-null. Reads the album's count first, then fetches that many photos from 0
	 * and marks each one checked.
	 */
	public void setAlbum(AlbumInfo album) {
		mAlbum = album;
		
		int totalCount = mAlbumModel.getPhotoCountExDB(mAlbum.albumId);
		List<AlbumPhoto> albumPhotos = mAlbumModel.getPhotosExDB(mAlbum.albumId, 0, totalCount);
		for (AlbumPhoto item : albumPhotos) {
			secGroup().checkSaver().add(secId(), item.photoMd5);
		}
	}
	
	
	public AlbumInfo getAlbum() {
		return mAlbum; 
	}
	
	/**
	 * Every held item counts, faces and duplicates included, plus album photos outside the
	 * distinct selected photo md5s. Example: a face plus photos A and B, with album photos A, C
	 * and D, gives 3 + 2 = 5.
	 */
	private void refreshPhotoCountDB() {
		int count = mChecked.size();
		if (mAlbum != null) {
			List<String> checkedMd5s = new ArrayList<String>();
			for (CheckedItem item : mChecked) {
				if (!item.isFace && !checkedMd5s.contains(item.photoMd5)) {
					checkedMd5s.add(item.photoMd5);
				}
			}
			count += mAlbumModel.getPhotoCountExDB(mAlbum.albumId, checkedMd5s);
		}
		mPhotoCountDB = count;
	}

	@Override
	protected void doLoadInfo() {
		mIcon = null;
		mName = VLApplication.instance().getString(R.string.long_press_set_head);
		mDate = null;
		mPlace = null;
		mIsTimeSec = false;
		mDateTime = 0;
		mQuickId = -1;
		mQuickName = VLApplication.instance().getString(R.string.selected_group);
		refreshPhotoCountDB();
	}

	
	@Override
	protected List<PhotoItem> doLoadPhotos(int offset, int limit) {
		List<PhotoItem> ret = new ArrayList<PhotoItem>();
		
		ArrayList<String> checkedMd5s = new ArrayList<String>();
		// i runs across both lists, so offset skips selected items first and then album photos.
		int i = 0;
		for (CheckedItem item : mChecked) {
			if (i++ < offset) continue;
			DefPhotoItem photo = new DefPhotoItem(this);
			ret.add(photo);
			if (item.isFace) {
				photo.setFace(item.faceId, item.faceMd5, item.photoMd5);
			}
			else {
				photo.setPhoto(item.photoMd5);
				if (!checkedMd5s.contains(item.photoMd5)) checkedMd5s.add(item.photoMd5);
			}
		}
		
		if (mAlbum != null) {
			int totalCount = mAlbumModel.getPhotoCountExDB(mAlbum.albumId);
			List<AlbumPhoto> albumPhotos = mAlbumModel.getPhotosExDB(mAlbum.albumId, 0, totalCount);
			for (AlbumPhoto item : albumPhotos) {
				if (i++ < offset) continue;
				// Album photos already listed as selected, or lacking a PhotoInfo, are left out.
				if (checkedMd5s.contains(item.photoMd5)) continue;
				
				PhotoInfo p = mAlbumModel.getAlbumPhotoInfoDB(item.photoMd5);
				if (p == null) continue;
				DefPhotoItem photo = createDefPhotoItem(p);	
				ret.add(photo);
			}
		}
		return ret;
	}

}
