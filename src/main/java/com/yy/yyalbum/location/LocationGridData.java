/*
 * Addresses one grid row by group, day and row indexes into a shared LocationGroups and resolves
 * those indexes on each call, so a row follows the current lists instead of holding photos itself.
 */
package com.yy.yyalbum.location;

import com.yy.yyalbum.location.LocationGroups.DateGroup;
import com.yy.yyalbum.location.LocationGroups.LocationGroup;

import java.util.ArrayList;

public class LocationGridData {
	
	public LocationGroups mLocationGroups;
	public int mGroupIndex;
	public int mDayIndex;
	public int mRowIndex;
	
	public LocationGridData(LocationGroups locationGroups, int groupIndex, int dayIndex, int rowIndex) {
		mLocationGroups = locationGroups;
		mGroupIndex = groupIndex;
		mDayIndex = dayIndex;
		mRowIndex = rowIndex;
	}
	
	public LocationGroup getLocationGroup() {
		if (mGroupIndex >= mLocationGroups.mLocationGroups.size())
			return null;
		return mLocationGroups.mLocationGroups.get(mGroupIndex);
	}
	
	/**
	 * Returns null rather than throwing when the location list is null, when either index is past
	 * the end of its list, or when the group has no date list. Row binders treat null as nothing
	 * to draw.
	 */
	public DateGroup getDateGroup() {
		DateGroup dateGroup = null;
		if (mLocationGroups.mLocationGroups != null) {
			if (mGroupIndex < mLocationGroups.mLocationGroups.size()) {
				final LocationGroup locationGroup = mLocationGroups.mLocationGroups.get(mGroupIndex);
				if (locationGroup.mDateGroups != null) {
					if (mDayIndex < locationGroup.mDateGroups.size()) {
						dateGroup = locationGroup.mDateGroups.get(mDayIndex);
					}
				}
			}
		}
		return dateGroup;
	}

	/**
	 * Flattens every photo of every group into a new list, location by location and then day by
	 * day. This is the sequence handed to the gallery.
	 */
	public ArrayList<String> getAllPhotoMd5s() {
		final ArrayList<String> res = new ArrayList<String>();
		for (final LocationGroup locationGroup : mLocationGroups.mLocationGroups) {
			for (final DateGroup dateGroup : locationGroup.mDateGroups) {
				res.addAll(dateGroup.mPhotoMd5s);
			}
		}
		return res;
	}

}
