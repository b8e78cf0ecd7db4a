/*
 * Renders the header row for the main photo group with one select-all checkbox. It works on
 * mSelection and mSelected and, unlike the other-group header, has no folding. The ViewHolder
 * tagged on the row and checkbox carries the data and list view stored in onViewUpdate over to
 * onClick.
 */
package com.yy.yyalbum.location;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.vl.VLListView;

public class LocationEditTitleType implements View.OnClickListener, VLListView.VLListViewType<LocationEditData> {
    public static class ViewHolder {
        public VLListView mListView;
        public LocationEditData mData;

        public ImageView mSelect;
    }

    public LocationEditTitleType() {
    }

    @Override
    public View onViewCreate(VLListView listView, int index, LayoutInflater infater, LocationEditData data) {
        View view = infater.inflate(R.layout.location_edit_title, null);

        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.mSelect = (ImageView)view.findViewById(R.id.locationEditSelect);
        viewHolder.mSelect.setTag(viewHolder);
        viewHolder.mSelect.setOnClickListener(this);

        view.setTag(viewHolder);

        return view;
    }

    @Override
    public void onViewUpdate(VLListView listView, int index, View view, LocationEditData data) {
        final ViewHolder viewHolder = (ViewHolder)view.getTag();

        viewHolder.mData = data;
        viewHolder.mListView = listView;

        // Equal sizes count as all selected, so empty lists show the checked icon.
        if (data.mSelected.size() == data.mSelection.size()) {
            viewHolder.mSelect.setImageResource(R.drawable.ic_checkbox_allselect);
        } else {
            viewHolder.mSelect.setImageResource(R.drawable.ic_checkbox_unselect);
        }
    }

    @Override
    public void onClick(View view) {
        final ViewHolder viewHolder = (ViewHolder)view.getTag();
        if (view == viewHolder.mSelect) {
            // Switches between an empty list and a full copy of mSelection. Clearing before addAll
            // keeps ids from being added twice, and the list refresh after it lets rows redraw
            // with the new selection.
            if (viewHolder.mData.mSelected.size() == viewHolder.mData.mSelection.size()) {
                viewHolder.mData.mSelected.clear();
            } else {
                viewHolder.mData.mSelected.clear();
                viewHolder.mData.mSelected.addAll(viewHolder.mData.mSelection);
            }
            viewHolder.mListView.notifyDataSetChanged();
        }
    }
}
