/*
 * Splits an album's photos into time sections, creating one AlbumSec per time group loaded from
 * the album model. On a first-page load, groups that follow the first one are folded into the
 * first section until it reaches at least 6 photos. mSecCountMinus records how many groups were
 * folded, so secCount shrinks and later page offsets skip them. The first section's new-photo
 * badge follows the album's new-photo count on every load.
 */
package com.yy.yyalbum.albumui;

import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.photo.TimePhotoGroup;
import com.yy.yyalbum.photolist.DefPhotoSecGroup;
import com.yy.yyalbum.photolist.PhotoListDS;
import com.yy.yyalbum.photolist.PhotoSec;
import com.yy.yyalbum.vl.VLApplication;

import java.util.ArrayList;
import java.util.List;

public class AlbumSecGroup extends DefPhotoSecGroup {
	protected long 				mAlbumId;
	protected AlbumModel 		mAlbumModel;
	/**
	 * Number of time groups folded into the first section. It is subtracted from secCount, added
	 * to later load offsets, and recomputed on each offset-0 load.
	 */
	protected int 				mSecCountMinus;
	/**
	 * End time of the first group from the last offset-0 load.
	 */
	protected long 				mGroupTime;
	
	public AlbumSecGroup(long albumId, PhotoListDS ds) {
		super(albumId, ds);
		mAlbumId = albumId;
		mAlbumModel = VLApplication.instance().getModel(AlbumModel.class);
		mIsEnableCover = true;
	}
	
	
	@Override
	public int secCount() {
		return super.secCount() - mSecCountMinus;
	}
	
	@Override
	protected void doLoadInfo() {
		mSecCountDB = mAlbumModel.getAlbumTimeGroupCount(mAlbumId);
		mPhotoCountDB = mAlbumModel.getPhotoCountExDB(mAlbumId);
	}
	
	protected AlbumSec createSec(TimePhotoGroup group) {
		return new AlbumSec(this, mAlbumId, group);
	}
	
	protected List<TimePhotoGroup> doLoadTimeGroups(int offset, int limit) {
		return mAlbumModel.getAlbumTimeGroups(
				mAlbumId, offset, limit,
				100);
	}
	
	@Override
	protected List<PhotoSec> doLoadSecs(int offset, int limit) {
		List<PhotoSec> ret = new ArrayList<PhotoSec>();
		// Section offsets map to time-group offsets shifted by the folded groups. With 2 folded,
		// section offset 20 reads from group 22. Offset 0 needs no shift, and mSecCountMinus is
		// recomputed below.
		List<TimePhotoGroup> groups = doLoadTimeGroups(offset == 0 ? 0 : offset + mSecCountMinus, limit);
		if (groups.isEmpty()) return ret;
		
		int newCount = mAlbumModel.getNewPhotoCountDB(mAlbumId);
		
		if (offset == 0) {
			int readOff = 0, photoCount = 0;

			TimePhotoGroup g = groups.get(0);
			AlbumSec sec = createSec(g);
			ret.add(sec);
			mGroupTime = g.timeEnd;
			
			photoCount += g.totalCount;
			++readOff;
			
			// Small leading groups are merged into the first section
			mSecCountMinus = 0;
			List<TimePhotoGroup> moreGroups = new ArrayList<TimePhotoGroup>();
			// Folding only looks at groups in this page. Example: counts 2, 3, 1 fold the second
			// (total 5 < 6) and the third (total 6), leaving mSecCountMinus at 2.
			while (readOff < groups.size() && photoCount < 6) {
				g = groups.get(readOff);
				moreGroups.add(g);
				photoCount += g.totalCount;
				++readOff;
				++mSecCountMinus;
			}
			
			sec.setShowNoti(newCount > 0);
			sec.setMoreTimePhotoGroups(moreGroups);
	
			for (int i = readOff; i < groups.size(); ++i) {
				g = groups.get(i);
				sec = createSec(g);
				ret.add(sec); 
			}
		}
		else {
			// A later page updates the badge on the first section already loaded.
			if (mSecs.get(0) != null) {
				mSecs.get(0).setShowNoti(newCount > 0);
			}

			for (TimePhotoGroup g : groups) {
				AlbumSec sec = createSec(g);
				ret.add(sec); 
			}
		}
		
		return ret;
	}
}
