/*
 * Data source for the editor that exposes a single section group, mCheckedSecGroup, whose section
 * mCheckedSec holds the checked photos and the album being edited. It compares the checked md5s
 * against the album's stored photos to work out which photos to add and which to remove.
 */
package com.yy.yyalbum.albumui;

import com.yy.yyalbum.album.AlbumInfo;
import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.album.AlbumPhoto;
import com.yy.yyalbum.photolist.PhotoListDS;
import com.yy.yyalbum.photolist.PhotoSecGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class AlbumEditDS extends PhotoListDS {
	
	protected AlbumModel mAlbumModel = getModel(AlbumModel.class);

	public AlbumEditDS() {
		super();
		// Field initializers run before this body, so both objects exist when the group is linked
		// to its section.
		mCheckedSecGroup.setCheckedSec(mCheckedSec);
	}
	
	protected CheckedSecGroup mCheckedSecGroup = new CheckedSecGroup(this);
	protected CheckedSec mCheckedSec = new CheckedSec(mCheckedSecGroup);
	
	public void setCheckedPhotos(List<CheckedItem> checked) {
		mCheckedSec.setChecks(checked);
	}
	
	public AlbumInfo getAlbum() {
		return mCheckedSec.getAlbum();
	}
	public void setAlbumInfo(AlbumInfo ai) {
		mCheckedSec.setAlbum(ai);
	}
	
	public List<String> getAddedPhotoMd5s() {
		// E.g. checked [a, b, b, c] with the album holding [b] gives [a, c]; without an album the
		// checked list is returned unfiltered, duplicates included.
		List<String> ret = getCheckedPhotoMd5s();
		//排除已经在相册里的照片
		AlbumInfo ai = mCheckedSec.getAlbum();
		if (ai != null) {
			// The count is read first so the whole album comes back in one page starting at offset
			// 0.
			int count = mAlbumModel.getPhotoCountExDB(ai.albumId);
			List<AlbumPhoto> albumPhotos = mAlbumModel.getPhotosExDB(ai.albumId, 0, count);
			ArrayList<String> albumPhotoMd5s = new ArrayList<String>();
			for (AlbumPhoto item : albumPhotos) {
				albumPhotoMd5s.add(item.photoMd5);
			}
			ArrayList<String> tmp = new ArrayList<String>();
			for (String md5 : ret) {
				if (!albumPhotoMd5s.contains(md5) && !tmp.contains(md5)) {
					tmp.add(md5);
				}
			}
			ret = tmp;
		}
		
		return ret;
	}
	
	/**
	 * Album photos whose md5 is no longer checked; e.g. album [a, b, c] with checked [a] gives [b,
	 * c], and no album gives an empty list.
	 */
	public List<String> getRemovedPhotoMd5s() {
		ArrayList<String> ret = new ArrayList<String>(); 

		AlbumInfo ai = mCheckedSec.getAlbum();
		if (ai != null) {
			int count = mAlbumModel.getPhotoCountExDB(ai.albumId);
			List<AlbumPhoto> albumPhotos = mAlbumModel.getPhotosExDB(ai.albumId, 0, count);
			List<String> checkedMd5s = getCheckedPhotoMd5s();
			
			for (AlbumPhoto ap : albumPhotos) {
				if (!checkedMd5s.contains(ap.photoMd5)) {
					ret.add(ap.photoMd5);
				}
			}
		}
		
		return ret;
	}
	
	
	
	@Override
	protected int secGroupCount() {
		return 1;
	}

	@Override
	protected List<PhotoSecGroup> doLoadSecGroups(int offset, int count) {
		List<PhotoSecGroup> ret = new ArrayList<PhotoSecGroup>();
		// Only the first page gets the group, so any later offset yields an empty page.
		if (offset == 0) {
			ret.add(mCheckedSecGroup);
		}
		return ret;
	}

}
