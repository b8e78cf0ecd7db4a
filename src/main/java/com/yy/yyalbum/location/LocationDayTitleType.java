/*
 * Renders the header row of one day inside a location group, showing the group name and that day's
 * date range, and toggles selection of that day's photos. Row data holds a group index and a day
 * index into the shared LocationGroups rather than the objects themselves. A day's selection is a
 * list of photo MD5s on its DateGroup, compared by size against the day's full MD5 list. A tap
 * switches the shared groups into selection mode and opens the edit panel if needed, then flips
 * the day's selection and redraws the list.
 */
package com.yy.yyalbum.location;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.location.LocationGroups.DateGroup;
import com.yy.yyalbum.location.LocationGroups.LocationGroup;
import com.yy.yyalbum.vl.VLListView;
import com.yy.yyalbum.vl.VLUtils;

public class LocationDayTitleType implements OnClickListener, VLListView.VLListViewType<LocationDayTitleType.LocationDayTitleData> {
	public static class LocationDayTitleData {
		public LocationGroups	mLocationGroups;
		public int				mGroupIndex;
		public int				mDayIndex;

		public LocationDayTitleData (LocationGroups locationGroups, int groupIndex, int dayIndex) {
			mLocationGroups = locationGroups;
			mGroupIndex = groupIndex;
			mDayIndex = dayIndex;
		}

		public LocationGroup getLocationGroup () {
			// Returns null for a missing list or an out-of-range group index; onViewUpdate checks
			// this before calling getDateGroup, which indexes directly.
			if (mLocationGroups.mLocationGroups == null || mGroupIndex >= mLocationGroups.mLocationGroups.size ()) {
				return null;
			}
			return mLocationGroups.mLocationGroups.get (mGroupIndex);
		}

		/**
		 * Looks the day up by both indices with no checks, so an out-of-range index throws
		 * IndexOutOfBoundsException.
		 */
		public DateGroup getDateGroup () {
			LocationGroup locationGroup = mLocationGroups.mLocationGroups.get (mGroupIndex);
			return locationGroup.mDateGroups.get (mDayIndex);
		}
	}

	public static class ViewHolder {
		public TextView					mCountry;
		public TextView					mDate;
		public TextView					mSpot;
		public ImageView				mSelect;
		public LocationDayTitleData		mData;
		public VLListView				mListView;
	}

	@Override
	public View onViewCreate (VLListView listView, int index, LayoutInflater inflater, LocationDayTitleData data) {
		View view = inflater.inflate (R.layout.location_day_title, null);
		ViewHolder viewHolder = new ViewHolder ();
		viewHolder.mListView = listView;
		viewHolder.mCountry = (TextView)view.findViewById (R.id.locationTitleCountry);
		viewHolder.mDate = (TextView)view.findViewById (R.id.locationTitleDate);
		viewHolder.mSpot = (TextView)view.findViewById (R.id.locationTitleSpot);
		viewHolder.mSelect = (ImageView)view.findViewById (R.id.locationTitleSelect);
		viewHolder.mSelect.setTag (viewHolder);
		viewHolder.mSelect.setOnClickListener (this);
		view.setTag (viewHolder);
		return view;
	}

	@Override
	public void onViewUpdate (VLListView listView, int index, View view, LocationDayTitleData data) {
		LocationGroups.LocationGroup locationGroup = data.getLocationGroup ();
		if (locationGroup == null) {
			return;
		}
		LocationGroups.DateGroup dateGroup = data.getDateGroup ();
		ViewHolder viewHolder = (ViewHolder)view.getTag ();
		viewHolder.mData = data;
		viewHolder.mCountry.setText (locationGroup.mName);
		final String DATE_FMT = "yyyy年MM月dd日";
		String endDate = VLUtils.timeMillisToString (dateGroup.mEndTs, DATE_FMT);
		String startDate = VLUtils.timeMillisToString (dateGroup.mStartTs, DATE_FMT);
		// A day whose start and end format to the same string shows a single full date.
		if (endDate.equals (startDate) == true) {
			viewHolder.mDate.setText (endDate);
		} else {
			// Same year: drop the year prefix from both ends of the range
			if (endDate.substring (0, 5).equals (startDate.substring (0, 5)) == true) {
				// The first five characters are the four-digit year plus its suffix, so a
				// same-year range shows only month and day on both sides of the tilde.
				viewHolder.mDate.setText (startDate.substring (5) + "~" + endDate.substring (5));
			} else {
				viewHolder.mDate.setText (startDate + "~" + endDate);
			}
		}
		// Outside selection mode the plain image is always shown; in selection mode a day counts
		// as full when both MD5 lists have equal size, which also holds for a day with no photos
		// (0 == 0).
		if (data.mLocationGroups.mSelecting == false) {
			viewHolder.mSelect.setImageResource (R.drawable.ic_checkbox_select);
		} else if (dateGroup.mSelectedPhotoMd5s.size () == dateGroup.mPhotoMd5s.size ()) {
			viewHolder.mSelect.setImageResource (R.drawable.ic_checkbox_allselect);
		} else {
			viewHolder.mSelect.setImageResource (R.drawable.ic_checkbox_select);
		}
	}

	@Override
	public void onClick (View view) {
		ViewHolder viewHolder = (ViewHolder)view.getTag ();
		do {
			if (view == viewHolder.mSelect) {
				if (viewHolder.mData.mLocationGroups.mSelecting == false) {
					viewHolder.mData.mLocationGroups.mSelecting = true;
					viewHolder.mData.mLocationGroups.mLocationFragment.showEditPannel ();
				}
				DateGroup dateGroup = viewHolder.mData.getDateGroup ();
				// A full day is cleared; otherwise the list is cleared before adding every MD5, so
				// no MD5 ends up in it twice.
				if (dateGroup.mSelectedPhotoMd5s.size () == dateGroup.mPhotoMd5s.size ()) {
					dateGroup.mSelectedPhotoMd5s.clear ();
				} else {
					dateGroup.mSelectedPhotoMd5s.clear ();
					dateGroup.mSelectedPhotoMd5s.addAll (dateGroup.mPhotoMd5s);
				}
				// Unlike the group header, a day row never needs to expand anything, so redrawing
				// the list is enough.
				viewHolder.mListView.notifyDataSetChanged ();
				break;
			}
		} while (false);
	}
}
