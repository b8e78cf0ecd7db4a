/*
 * Renders the header row of one location group in the photo list and toggles selection of all that
 * group's photos when its checkbox is tapped. Each row's data holds the shared LocationGroups plus
 * an index rather than the group itself, so a stale index yields null and the row is left
 * unchanged. A tap first switches the shared groups into selection mode and opens the edit panel,
 * then flips the group's selection and refreshes either the fragment or just the list.
 */
package com.yy.yyalbum.location;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.location.LocationGroups.LocationGroup;
import com.yy.yyalbum.vl.VLListView;
import com.yy.yyalbum.vl.VLUtils;

public class LocationCoverTitleType implements OnClickListener, VLListView.VLListViewType<LocationCoverTitleType.LocationCoverTitleData> {
	public static class LocationCoverTitleData {
		public LocationGroups	mLocationGroups;
		public int				mGroupIndex;

		public LocationCoverTitleData (LocationGroups locationGroups, int groupIndex) {
			mLocationGroups = locationGroups;
			mGroupIndex = groupIndex;
		}

		public LocationGroup getLocationGroup () {
			// An index at or past the end returns null instead of throwing, e.g. index 3 when
			// there are 3 groups.
			if (mLocationGroups.mLocationGroups.size () <= mGroupIndex) {
				return null;
			}
			return mLocationGroups.mLocationGroups.get (mGroupIndex);
		}
	}

	public static class ViewHolder {
		public TextView					mCountry;
		public TextView					mDays;
		public TextView					mCount;
		public ImageView				mSelect;
		public LocationCoverTitleData	mData;
		public VLListView				mListView;
	}

	@Override
	public View onViewCreate (VLListView listView, int index, LayoutInflater inflater, LocationCoverTitleData data) {
		View view = inflater.inflate (R.layout.location_cover_title, null);
		ViewHolder viewHolder = new ViewHolder ();
		viewHolder.mListView = listView;
		viewHolder.mCountry = (TextView)view.findViewById (R.id.locationTitleCountry);
		viewHolder.mDays = (TextView)view.findViewById (R.id.locationTitleDays);
		viewHolder.mCount = (TextView)view.findViewById (R.id.locationTitleCount);
		viewHolder.mSelect = (ImageView)view.findViewById (R.id.locationTitleSelect);
		// The holder is tagged on the checkbox itself so onClick can recover the row's data from
		// the clicked view alone.
		viewHolder.mSelect.setTag (viewHolder);
		viewHolder.mSelect.setOnClickListener (this);
		view.setTag (viewHolder);
		return view;
	}

	@Override
	public void onViewUpdate (VLListView listView, int index, View view, LocationCoverTitleData data) {
		LocationGroup localGroup = data.getLocationGroup ();
		if (localGroup == null) {
			return;
		}
		ViewHolder viewHolder = (ViewHolder)view.getTag ();
		viewHolder.mData = data;
		viewHolder.mCountry.setText (localGroup.mName);
		// Counts calendar days inclusively: a group that starts and ends on the same day gives 0 +
		// 1 = 1, one spanning two consecutive days gives 2.
		long day = VLUtils.dateMillisToDayOffset (localGroup.mEndTs) - VLUtils.dateMillisToDayOffset (localGroup.mStartTs) + 1;
		viewHolder.mDays.setText (day + "天");
		viewHolder.mCount.setText (localGroup.mPhotoCount + "张照片");
		// Outside selection mode the checkbox always shows the plain image; the all-selected image
		// appears only when every photo of the group is selected.
		if (data.mLocationGroups.mSelecting == false) {
			viewHolder.mSelect.setImageResource (R.drawable.ic_checkbox_select);
		} else if (localGroup.getSelectedPhotoCount () == localGroup.mPhotoCount) {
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
				LocationGroup locationGroup = viewHolder.mData.getLocationGroup ();
				if (locationGroup == null) {
					break;
				}
				if (viewHolder.mData.mLocationGroups.mSelecting == false) {
					viewHolder.mData.mLocationGroups.mSelecting = true;
					viewHolder.mData.mLocationGroups.mLocationFragment.showEditPannel ();
				}
				// A fully selected group is cleared; any partial or empty selection becomes full.
				if (locationGroup.getSelectedPhotoCount () == locationGroup.mPhotoCount) {
					locationGroup.deselectAll ();
				} else {
					locationGroup.selectAll ();
				}
				// A collapsed group is marked expanded and the fragment is notified; an already
				// expanded group only needs the list redrawn to show the new checkbox states.
				if (locationGroup.mExpanded == false) {
					locationGroup.mExpanded = true;
					viewHolder.mData.mLocationGroups.mLocationFragment.notifyUpdate ();
				} else {
					viewHolder.mListView.notifyDataSetChanged ();
				}
				break;
			}
		} while (false);
	}
}
