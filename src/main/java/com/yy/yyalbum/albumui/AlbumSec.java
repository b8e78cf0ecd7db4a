/*
 * Builds one album section of a photo list from a primary time group plus any extra time groups
 * merged into it. doLoadInfo reads the album's cover and name from the database, builds a date
 * range and a place list across all the groups, and sums their photo counts. doLoadPhotos pages
 * items from the primary group through the base class first, then walks the extra groups in order,
 * reading photos already in memory before querying the album model for the rest. Every returned
 * item gets its new-photo badge from the album model.
 */
package com.yy.yyalbum.albumui;

import android.text.TextUtils;

import com.yy.yyalbum.album.AlbumInfo;
import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.TimePhotoGroup;
import com.yy.yyalbum.photolist.DefPhotoItem;
import com.yy.yyalbum.photolist.PhotoItem;
import com.yy.yyalbum.photolist.PhotoSecGroup;
import com.yy.yyalbum.photolist.TimeGroupSec;
import com.yy.yyalbum.ui.DateUtils;
import com.yy.yyalbum.vl.VLApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class AlbumSec extends TimeGroupSec {

	protected long 						mAlbumId;
	protected AlbumModel 				mAlbumModel;
	/**
	 * Extra groups are appended in the order received; getDateStr takes the range's start from the
	 * last one.
	 */
	protected List<TimePhotoGroup> 		mMoreTimeGs = new ArrayList<TimePhotoGroup>();
	
	public AlbumSec(PhotoSecGroup secGroup, long albumId, TimePhotoGroup tGroup) {
		// The section id is the primary group's start time plus the album id.
		super(secGroup, tGroup.timeBegin + albumId, tGroup);
		mAlbumId = albumId;
		mAlbumModel = VLApplication.instance().getModel(AlbumModel.class);
		mState = 2;
		mDefState = 0;
	}
	
	public AlbumInfo album() {
		return mAlbumModel.getAlbumByIdDB(mAlbumId);
	}
	
	public void setMoreTimePhotoGroups(List<TimePhotoGroup> gs) {
		mMoreTimeGs.addAll(gs);
	}
	
	/**
	 * Sums totalCount over the primary and every extra group, e.g. 4 + 1 + 2 gives 7, so merged
	 * groups count toward this section.
	 */
	private void refreshPhotoCountDB() {
		int count = 0;
		if (mPhotoGroup != null) {
			count += mPhotoGroup.totalCount;
		}
		for (TimePhotoGroup g : mMoreTimeGs) {
			count += g.totalCount;
		}
		mPhotoCountDB = count;
	}
	
	/**
	 * Needs a non-null primary group; doLoadInfo only calls it under that guard. With extra
	 * groups, the range runs from the last extra group's start to the primary group's end. Without
	 * them, a single date is shown when start and end format alike.
	 */
	protected String getDateStr() {
		String dateStr = DateUtils.formatDisplayDateWithSameMonth(
				VLApplication.instance(), new Date(mPhotoGroup.timeEnd));
		
		if (!mMoreTimeGs.isEmpty()) {
			TimePhotoGroup last = mMoreTimeGs.get(mMoreTimeGs.size()-1);
			String lastDateStr = DateUtils.formatDisplayDateWithSameMonth(
					VLApplication.instance(), new Date(last.timeBegin));
			dateStr = lastDateStr + " ~ " + dateStr;
		}
		else {
			String beginDateStr = DateUtils.formatDisplayDateWithSameMonth(
					VLApplication.instance(), new Date(mPhotoGroup.timeBegin));	
			if (!beginDateStr.equals(dateStr)) {
				dateStr = beginDateStr + " ~ " + dateStr;
			}
		}
		
		return dateStr;
	}
	/**
	 * Collects distinct non-empty place groups, skipping the fixed unknown-place label, from
	 * photos already held in memory by every group, not from the database. A HashSet is used, so
	 * the comma-joined order is not defined.
	 */
	@Override
	protected String getPlaceStr() {
		if (mPhotoGroup == null) return null;
		
		HashSet<String> places = new HashSet<String>();
		for (PhotoInfo p : mPhotoGroup.photos) {
			String loc = p.mPoi.mPoiGroup;
			if (!TextUtils.isEmpty(loc) && !places.contains(loc) && !loc.equals("未知地点")) {
				places.add(p.mPoi.mPoiGroup);
			}
		}
		for (TimePhotoGroup g : mMoreTimeGs) {
			for (PhotoInfo p : g.photos) {
				String loc = p.mPoi.mPoiGroup;
				if (!TextUtils.isEmpty(loc) && !places.contains(loc) && !loc.equals("未知地点")) {
					places.add(p.mPoi.mPoiGroup);
				}
			}
		}

		StringBuilder sb = new StringBuilder();
		Iterator<String> it = places.iterator();
		while (it.hasNext()) {
			String place = it.next();
			sb.append(place);
			if (it.hasNext()) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	protected void updateAlbumInfo(AlbumInfo album) {
        mIcon = album.cover;
        mName = album.name;
	}

	/**
	 * Does nothing until a primary group exists. The quick name is copied after updateAlbumInfo so
	 * it carries the album name; if the album row is missing, the previous name stays.
	 */
	@Override
	protected void doLoadInfo() {
		if (mPhotoGroup != null) {
	        AlbumInfo album = mAlbumModel.getAlbumByIdDB(mAlbumId);
	        if (album != null) {
	        	updateAlbumInfo(album);
	        }
	        mDate = getDateStr();
	        mPlace = getPlaceStr();
	        mIsTimeSec = false;
	        mDateTime = mPhotoGroup.timeBegin;
	        mQuickId = mAlbumId;
	        mQuickName = mName;
	        refreshPhotoCountDB();
		}
	}

	/**
	 * offset is a position inside group g. In-memory photos are used first, from offset on; the
	 * remainder is queried. Example: 3 photos held, totalCount 10, offset 1, limit 5 gives photos
	 * 1 and 2 (count 2), then a query at offset 3 with limit 3.
	 */
	private void loadFromMoreG(List<PhotoItem> ret, TimePhotoGroup g, int offset, int limit) {
		int count = 0;
		// When offset is past the in-memory list, the whole request goes to the database.
		if (offset < g.photos.size()) {
			int i = 0;
			for (PhotoInfo photo : g.photos) {
				if (i++ < offset) continue;
				DefPhotoItem item = new DefPhotoItem(this);
				ret.add(item);
				item.setPhoto(photo.mPhotoMd5);
				if (++count >= limit) return;
			}
		}	
		if (offset + count < g.totalCount) {
			List<PhotoInfo> photos = doLoadMorePhotos(
					g.timeBegin, g.timeEnd, offset+count, limit - count);
			for (PhotoInfo photo : photos) {
				DefPhotoItem item = new DefPhotoItem(this);
				ret.add(item);
				item.setPhoto(photo.mPhotoMd5);
				++count;
			}
		}
	}
	
	@Override
	protected List<PhotoInfo> doLoadMorePhotos(long timeBegin, long timeEnd, int offset, int limit) {
		return mAlbumModel.getAlbumTimeGroupPhotos(
				mAlbumId, timeBegin, timeEnd, offset, limit);
	}
	
	
	/**
	 * offset and limit address the combined sequence: primary group, then each extra group. The
	 * early return means extra groups are read only when the base class returns fewer than limit
	 * items.
	 */
	@Override 
	protected List<PhotoItem> doLoadPhotos(int offset, int limit) {
		List<PhotoItem> ret = super.doLoadPhotos(offset, limit);
		if (ret.size() >= limit) {
			this.handleNotiFlag(ret);
			return ret;
		}

		// groupOff starts at super.photoCount() and grows by each extra group's totalCount.
		// readOff = offset + items gathered so far - groupOff. Example: groupOff 4, offset 0 and 4
		// items gathered give readOff 0, the first extra group's start.
		int groupOff = super.photoCount();
		for (TimePhotoGroup g : mMoreTimeGs) {
			int totalOff = offset + ret.size();
			int readOff = totalOff - groupOff;
			if (readOff < g.totalCount) {
				loadFromMoreG(ret, g, readOff, limit-ret.size());
				if (ret.size() >= limit) {
					handleNotiFlag(ret);
					return ret;
				}
			}
			groupOff += g.totalCount;
		}
		this.handleNotiFlag(ret);
		
		return ret;
	}
	
	/**
	 * Sets the badge for each item when the album model reports a non-zero new-photo state. It
	 * runs on every return path.
	 */
	private void handleNotiFlag(List<PhotoItem> items) {
		for (PhotoItem item : items) {
			item.setShowNoti(mAlbumModel.getNewPhotoState(mAlbumId, item.photoMd5()) != 0);
		}
	}
	
}
