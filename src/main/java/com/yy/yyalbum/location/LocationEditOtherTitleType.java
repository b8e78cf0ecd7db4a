/*
 * Renders the header row for the "other" photo group and handles its two controls: a text toggle
 * that expands or folds the group, and a checkbox that selects or clears all of it. onViewCreate
 * inflates the row and tags both controls with a ViewHolder. onViewUpdate stores the current
 * LocationEditData and list view in that holder, and onClick reads them back to change
 * mOtherExpanded or mOtherSelected.
 */
package com.yy.yyalbum.location;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.vl.VLListView;

public class LocationEditOtherTitleType implements View.OnClickListener, VLListView.VLListViewType<LocationEditData> {
    public static class ViewHolder {
        public VLListView mListView;
        public LocationEditData mData;

        public ImageView mSelect;
        public TextView mExpand;
    }

    @Override
    public View onViewCreate(VLListView listView, int index, LayoutInflater infater, LocationEditData data) {
        View view = infater.inflate(R.layout.location_edit_other_title, null);

        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.mSelect = (ImageView)view.findViewById(R.id.locationEditSelect);
        viewHolder.mSelect.setTag(viewHolder);
        viewHolder.mSelect.setOnClickListener(this);
        viewHolder.mExpand = (TextView)view.findViewById(R.id.locationEditExpand);
        viewHolder.mExpand.setTag(viewHolder);
        viewHolder.mExpand.setOnClickListener(this);

        view.setTag(viewHolder);

        return view;
    }

    @Override
    public void onViewUpdate(VLListView listView, int index, View view, LocationEditData data) {
        final ViewHolder viewHolder = (ViewHolder)view.getTag();

        viewHolder.mData = data;
        viewHolder.mListView = listView;

        // While folded, the select-all box is hidden, so it can only be used when the group is
        // expanded.
        if (!data.mOtherExpanded) {
            viewHolder.mExpand.setText(R.string.location_edit_other_folded);
            viewHolder.mSelect.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.mExpand.setText(R.string.location_edit_other_expanded);
            viewHolder.mSelect.setVisibility(View.VISIBLE);

            // Equal sizes count as all selected, so when both lists are empty the box shows as
            // checked.
            if (viewHolder.mData.mOtherSelected.size() == viewHolder.mData.mOtherSelection.size()) {
                viewHolder.mSelect.setImageResource(R.drawable.ic_checkbox_allselect);
            } else {
                viewHolder.mSelect.setImageResource(R.drawable.ic_checkbox_unselect);
            }
        }
    }

    @Override
    public void onClick(View view) {
        final ViewHolder viewHolder = (ViewHolder)view.getTag();
        if (view == viewHolder.mSelect) {
            // If all are selected, the tap clears the list. Otherwise it clears and then refills
            // it with all of mOtherSelection, so no id ends up in it twice.
            if (viewHolder.mData.mOtherSelected.size() == viewHolder.mData.mOtherSelection.size()) {
                viewHolder.mData.mOtherSelected.clear();
            } else {
                viewHolder.mData.mOtherSelected.clear();
                viewHolder.mData.mOtherSelected.addAll(viewHolder.mData.mOtherSelection);
            }
            viewHolder.mListView.notifyDataSetChanged();

        } else if (view == viewHolder.mExpand) {
            if (viewHolder.mData.mOtherExpanded) {
                viewHolder.mData.mOtherExpanded = false;
            } else {
                viewHolder.mData.mOtherExpanded = true;
            }
            // The expand toggle refreshes through the activity's notifyUpdate, while the
            // select-all toggle above refreshes only the list view.
            viewHolder.mData.mLocationEditActivity.notifyUpdate();
        }
    }
}
