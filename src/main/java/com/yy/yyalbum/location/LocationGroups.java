/*
 * Holds a screen's photos grouped by location and then by day, together with the selection state
 * that grid rows read and change. Each LocationGroup is filled one photo at a time with addPhoto,
 * then mergeCoverGroup folds early days together and picks the cover row types. Selection is
 * stored per DateGroup and gathered back with getSelection.
 */
package com.yy.yyalbum.location;

import com.yy.yyalbum.vl.VLUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationGroups {

	public static class DateGroup {
		public long mStartTs;
		public long mEndTs;
		public List<String> mPhotoMd5s;
		/**
		 * Subset of mPhotoMd5s toggled by grid rows. It is a list, so membership checks scan it
		 * linearly.
		 */
		public List<String> mSelectedPhotoMd5s;
		public int mDateOffset;
	}

	public static class LocationGroup {
		public String mName;
		public long mStartTs;
		public long mEndTs;
		public int mEndsDate;
		public int mPhotoCount;
		public boolean mExpansible = false;
		public boolean mExpanded = false;
		public int mCoverRow0Type = -1;
		public int mCoverRow1Type = -1;
		public int mExpandCount = -1;
		public List<DateGroup> mDateGroups;

		public int getSelectedPhotoCount() {
			int count = 0;
			for (DateGroup dateGroup : mDateGroups) {
				count += dateGroup.mSelectedPhotoMd5s.size();
			}
			return count;
		}

		/**
		 * A day whose selected list already has as many entries as its photo list is left as is.
		 * Every other day's selection is replaced with all of its photos.
		 */
		public void selectAll() {
			for (DateGroup dateGroup : mDateGroups) {
				if (dateGroup.mSelectedPhotoMd5s.size() != dateGroup.mPhotoMd5s.size()) {
					dateGroup.mSelectedPhotoMd5s.clear();
					dateGroup.mSelectedPhotoMd5s.addAll(dateGroup.mPhotoMd5s);
				}
			}
		}

		public void deselectAll() {
			for (DateGroup dateGroup : mDateGroups) {
				if (dateGroup.mSelectedPhotoMd5s.size() != 0) {
					dateGroup.mSelectedPhotoMd5s.clear();
				}
			}
		}

		public void addPhoto(String md5, long gtime) {
			// Whole days since the epoch by integer division; for example, gtime 172800000 gives
			// 2. Photos can join only the last date group, so they must arrive grouped by day.
			int dayBeginTs = (int)(gtime / 86400000);
			DateGroup dateGroup = null;
			if (mDateGroups.size() > 0) {
				dateGroup = mDateGroups.get(mDateGroups.size() - 1);
			}
			// && binds tighter than ||. A group with any other name opens a new date group when it
			// has none or when the last one's mDateOffset differs from dayBeginTs. A group named
			// by this literal opens one only for its first photo and puts every later photo into
			// it.
			if (!mName.equals("未知地点") && (dateGroup == null || dateGroup.mDateOffset != dayBeginTs) || mName.equals("未知地点") 
					&& mDateGroups.size() == 0) {
				dateGroup = new DateGroup();
				dateGroup.mEndTs = gtime;
				dateGroup.mStartTs = gtime;
				dateGroup.mDateOffset = VLUtils.dateMillisToDayOffset(gtime);
				dateGroup.mPhotoMd5s = new ArrayList<String>();
				dateGroup.mPhotoMd5s.add(md5);
				dateGroup.mSelectedPhotoMd5s = new ArrayList<String>();
				mDateGroups.add(dateGroup);
			} else {
				// Each appended photo overwrites mStartTs with its time, while mEndTs keeps the
				// first photo's time.
				dateGroup.mStartTs = gtime;
				dateGroup.mPhotoMd5s.add(md5);
			}
		}
		
		public void mergeCoverGroup() {
			// Fold the following date groups into the first one until it holds more than 6 photos
			final DateGroup coverGroup = mDateGroups.get(0);
			int dateGroupCount = mDateGroups.size();
			// Index 1 is removed each time so the next remaining day merges into the cover. For
			// example, days of 2, 3 and 4 photos merge to 5, then to 9, and the loop stops. Needs
			// at least one date group.
			for (int i = 1; coverGroup.mPhotoMd5s.size() <= 6 && i < dateGroupCount; ++i) {
				final DateGroup ndg = mDateGroups.remove(1);
				coverGroup.mStartTs = ndg.mStartTs;
				coverGroup.mPhotoMd5s.addAll(ndg.mPhotoMd5s);
			}
			// Past 6 photos the group becomes expansible, and mExpandCount holds the count beyond
			// 6.
			if (mPhotoCount > 6) {
				mExpansible = true;
				mExpandCount = mPhotoCount - 6;
				// The row type is seeded from the summed hash codes of the first three cover md5s,
				// so the cover group must hold at least three photos here and in the 4-to-6
				// branch.
				long md5value = 0;
				for (int i = 0; i < 3; ++i) {
					md5value += mDateGroups.get(0).mPhotoMd5s.get(i).hashCode();
				}
				mCoverRow0Type = VLUtils.random(3, md5value);
				mCoverRow1Type = mCoverRow0Type == 0 ? 1 : 0;
			} else {
				mExpansible = false;
				mExpandCount = -1;
				// Small groups get fixed types: up to 2 photos give row type 0 and row 1 -1, and
				// exactly 3 give 1 and -1. From 4 to 6, row 0 is derived and row 1 is 0.
				if (mPhotoCount <= 2) {
					mCoverRow0Type = 0;
					mCoverRow1Type = -1;
				} else if (mPhotoCount == 3) {
					mCoverRow0Type = 1;
					mCoverRow1Type = -1;
				} else if (mPhotoCount <= 6) {
					long md5value = 0;
					for (int i = 0; i < 3; ++i) {
						md5value += mDateGroups.get(0).mPhotoMd5s.get(i).hashCode();
					}
					mCoverRow0Type = VLUtils.random(2, md5value) + 1;
					mCoverRow1Type = 0;
				}
			}
		}
	}
	
	public LocationFragment mLocationFragment;
	public List<LocationGroup> mLocationGroups;
	public boolean mSelecting;

	/**
	 * Returns -1 when no list is loaded, distinct from the 0 of a loaded empty list. The total
	 * sums each group's mPhotoCount, not its date lists.
	 */
	public int getTotalCount() {
		if (mLocationGroups == null) {
			return -1;
		}
		int count = 0;
		for (LocationGroup lg : mLocationGroups) {
			count += lg.mPhotoCount;
		}
		return count;
	}
	
	/**
	 * Also leaves selection mode, so a caller that keeps selecting must set mSelecting back to
	 * true afterwards, as the grid's long press does.
	 */
	public void clearSelection() {
		mSelecting = false;
		if (mLocationGroups != null) {
			for (LocationGroup locationGroup : mLocationGroups) {
				locationGroup.deselectAll();
			}
		}
	}
	
	public ArrayList<String> getSelection() {
		final ArrayList<String> selectedPhotoMd5s = new ArrayList<String>();
		if (mLocationGroups != null) {
			for (LocationGroup locationGroup : mLocationGroups) {
				for (DateGroup dateGroup : locationGroup.mDateGroups) {
					selectedPhotoMd5s.addAll(dateGroup.mSelectedPhotoMd5s);
				}
			}
		}
		return selectedPhotoMd5s;
	}
}
