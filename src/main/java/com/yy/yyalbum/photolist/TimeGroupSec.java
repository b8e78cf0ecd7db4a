/*
 * Builds a photo section from a TimePhotoGroup that covers one time range. doLoadInfo derives the
 * header name, places and quick-scroll month from the group. doLoadPhotos serves photos from the
 * group's in-memory list first, then asks the subclass for the rest through doLoadMorePhotos.
 */
package com.yy.yyalbum.photolist;

import android.text.TextUtils;

import com.yy.yyalbum.R;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.TimePhotoGroup;
import com.yy.yyalbum.ui.DateUtils;
import com.yy.yyalbum.vl.VLApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public abstract class TimeGroupSec extends DefPhotoSec {

	protected TimePhotoGroup mPhotoGroup;
	
	public TimeGroupSec(PhotoSecGroup secGroup, long secId, TimePhotoGroup tg) {
		super(secGroup, secId);
		mPhotoGroup = tg;
	}
	
	/**
	 * The count comes from the group's totalCount, not the size of its loaded list; with no group
	 * it is 0.
	 */
	private void refreshPhotoCountDB() {
		if (mPhotoGroup == null) { mPhotoCountDB = 0; return; }
		mPhotoCountDB = mPhotoGroup.totalCount;
	}
	
	/**
	 * Distinct non-empty place names, minus the unknown-place literal, joined with commas in
	 * HashSet order, which is not stable; no usable place gives an empty string, and no group
	 * gives null.
	 */
	protected String getPlaceStr() {
		if (mPhotoGroup == null) { return null; }
		
		HashSet<String> places = new HashSet<String>();
		for (PhotoInfo p : mPhotoGroup.photos) {
			String place = p.mPoi.mPoiGroup;
			if (!TextUtils.isEmpty(place) && !places.contains(place) && !place.equals("未知地点")) {
				places.add(p.mPoi.mPoiGroup);
			}
		}
		
		StringBuilder builder = new StringBuilder();
		for (Iterator<String> iter = places.iterator(); iter.hasNext(); ) {
			String s = iter.next();
			builder.append(s);
			if (iter.hasNext()) { builder.append(","); }
		}
		return builder.toString();
	}
	
	@Override
	protected void doLoadInfo() {
		if (mPhotoGroup != null) {
			mIcon = null;
			mName = DateUtils.formatDisplayDateWithSameDay(VLApplication.instance(), new Date(mPhotoGroup.timeBegin));
			mDate = null;
			mPlace = getPlaceStr();
			mIsTimeSec = true;
			mDateTime = mPhotoGroup.timeBegin;
			
			Calendar calendar = Calendar.getInstance();
		    calendar.setTime(new Date(mDateTime));
		    int curYear = calendar.get(Calendar.YEAR);
		    int curMonth = calendar.get(Calendar.MONTH);
		    // Months are 0-based, so March 2015 gives 2015 * 12 + 2 = 24182, an id unique to each
		    // month across years, while the label shows month 3.
		    mQuickId = curYear * 12 + curMonth;
		    mQuickName =  VLApplication.instance().getString(R.string.x_month, curMonth + 1);
			
			refreshPhotoCountDB();
		}
	}
	
	/**
	 * Md5s of photos to leave out of loaded pages; null or empty excludes nothing.
	 */
	private List<String> mExcludes;
	public void setExcludes(List<String> excludes) {
		mExcludes = excludes;
	}
	/**
	 * Positions count every photo, excluded or not, so from is an index into the group; excluded
	 * photos are dropped, so a page can hold fewer than count items. mPhotoGroup must not be null
	 * here.
	 */
	@Override
	protected List<PhotoItem> doLoadPhotos(int from, int count) {
		List<PhotoItem> retList = new ArrayList<PhotoItem>();
		int index = 0;
		for (Iterator<PhotoInfo> iter = mPhotoGroup.photos.iterator(); iter.hasNext(); ) {
			PhotoInfo photo = iter.next();
			index++;
			if (index-1 < from) continue;
			if (mExcludes != null && !mExcludes.isEmpty()) {
				if (mExcludes.contains(photo.mPhotoMd5)) continue;
			}
			DefPhotoItem item = createDefPhotoItem(photo);
			retList.add(item);
			if (retList.size() >= count) {
				return retList;
			}
		}
		
		// Example: with 50 cached, from 30, count 40, no excludes and totalCount above 50, memory
		// gives 20 photos, then read 50 and count 20 fetch positions 50 to 69.
		int read = Math.max(from, index);
		count -= retList.size();
		if (read >= mPhotoGroup.totalCount || count <= 0) {
			return retList;
		}
		
		List<PhotoInfo> photos = doLoadMorePhotos(mPhotoGroup.timeBegin, mPhotoGroup.timeEnd, read, count);
		// Loaded photos that directly follow the cached ones are added to the group so later calls serve them from memory.
		if (read == mPhotoGroup.photos.size()) { mPhotoGroup.photos.addAll(photos); }
		index = read;
		for (Iterator<PhotoInfo> iter = photos.iterator(); iter.hasNext(); ) {
			PhotoInfo photo = iter.next();
			index++;
			if (index-1 < from) continue;
			if (mExcludes != null && !mExcludes.isEmpty()) {
				if (mExcludes.contains(photo.mPhotoMd5)) continue;
			}
			DefPhotoItem item = createDefPhotoItem(photo);
			retList.add(item);
		}
		return retList;
	}
	
	/**
	 * Implementations return up to count photos in the time range from..to, starting at position
	 * offset.
	 */
	protected abstract List<PhotoInfo> doLoadMorePhotos(long from, long to, int offset, int count);
}
