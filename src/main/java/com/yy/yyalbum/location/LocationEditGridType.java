/*
 * Renders one row of a selectable photo grid for location editing, showing up to three square
 * thumbnails from either the main or the "other" photo list, picked by the row's type.
 * onViewCreate inflates the row once, sizes the thumbnails from the screen width and makes this
 * object the click listener for the three checkbox views. onViewUpdate binds a
 * LocationEditGridData to the row, asks the cache model for thumbnails and ticks each box whose
 * photo id is in the matching selected list. onClick toggles that id in the selected list and asks
 * the list view to refresh. The ViewHolder, set as tag on the row and on each checkbox, carries
 * the state these three steps share.
 */
package com.yy.yyalbum.location;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.yy.yyalbum.R;
import com.yy.yyalbum.cache.CacheModel;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLListView;

import java.util.List;

public class LocationEditGridType implements View.OnClickListener, VLListView.VLListViewType<LocationEditGridType.LocationEditGridData> {
    /**
     * Points one grid row at a slice of the shared LocationEditData: mRowType picks which pair of
     * lists it reads, and mRowIndex picks the slice, items mRowIndex*3 to mRowIndex*3+2.
     */
    public static class LocationEditGridData {
        public static final int ROW_SELECT = 0;
        public static final int ROW_OTHER = 1;

        public LocationEditData mData;
        public int mRowType;
        public int mRowIndex;

        public LocationEditGridData(LocationEditData data, int rowType, int rowIndex) {
            mData = data;
            mRowType = rowType;
            mRowIndex = rowIndex;
        }

        /**
         * ROW_SELECT reads mSelection, and any other row type, ROW_OTHER included, reads
         * mOtherSelection.
         */
        public List<String> getSelection() {
            return mRowType == ROW_SELECT ? mData.mSelection : mData.mOtherSelection;
        }

        /**
         * Returns the field itself, so edits made in onClick change the shared LocationEditData
         * directly.
         */
        public List<String> getSelected() {
            return mRowType == ROW_SELECT ? mData.mSelected : mData.mOtherSelected;
        }
    }

    /**
     * Each mPhotoMd5N holds the id shown in slot N, or null when the slot is empty. Load callbacks
     * and clicks check against these ids.
     */
    public static class ViewHolder {
        public VLListView mListView;
        public LocationEditGridData mData;
        public ImageView mImage0;
        public ImageView mImage1;
        public ImageView mImage2;
        public String mPhotoMd50;
        public String mPhotoMd51;
        public String mPhotoMd52;
        public ImageView mSelect0;
        public ImageView mSelect1;
        public ImageView mSelect2;
    }

    /**
     * Taken from the application instance and used to request every thumbnail this type shows.
     */
    private CacheModel mCacheModel;

    public LocationEditGridType() {
        mCacheModel = VLApplication.instance().getModel(CacheModel.class);
    }

    @Override
    public View onViewCreate(VLListView listView, int index, LayoutInflater infater, LocationEditGridData data) {
        View view = infater.inflate(R.layout.location_grid0, null);

        final ViewHolder viewHolder = new ViewHolder();

        viewHolder.mListView = listView;
        viewHolder.mImage0 = (ImageView)view.findViewById(R.id.locationGridImage0);
        viewHolder.mImage1 = (ImageView)view.findViewById(R.id.locationGridImage1);
        viewHolder.mImage2 = (ImageView)view.findViewById(R.id.locationGridImage2);
        viewHolder.mSelect0 = (ImageView)view.findViewById(R.id.locationGridSelect0);
        // Tagging each checkbox with the holder lets the single shared onClick find the row's data
        // and tell which slot was tapped.
        viewHolder.mSelect0.setTag(viewHolder);
        viewHolder.mSelect0.setOnClickListener(this);
        viewHolder.mSelect1 = (ImageView)view.findViewById(R.id.locationGridSelect1);
        viewHolder.mSelect1.setTag(viewHolder);
        viewHolder.mSelect1.setOnClickListener(this);
        viewHolder.mSelect2 = (ImageView)view.findViewById(R.id.locationGridSelect2);
        viewHolder.mSelect2.setTag(viewHolder);
        viewHolder.mSelect2.setOnClickListener(this);

        view.findViewById(R.id.locationGridMask).setVisibility(View.INVISIBLE);

        // three square thumbnails per row, separated by two margins
        int width = VLApplication.instance().screenWidth() - 20;
        // Uses integer division. A 1080-pixel screen gives (1080 - 20) / 3 = 353 per thumbnail,
        // and 3 × 353 plus the two 10-pixel gaps fills 1079 pixels.
        width = width / 3;
        int margin = 10;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewHolder.mImage0.getLayoutParams();
        params.width = width;
        params.height = width;
        params.topMargin = margin;
        viewHolder.mImage0.setLayoutParams(params);
        // Only the middle image gets left and right margins, and these give the two gaps between
        // the three images.
        params = (RelativeLayout.LayoutParams)viewHolder.mImage1.getLayoutParams();
        params.width = width;
        params.height = width;
        params.topMargin = margin;
        params.leftMargin = margin;
        params.rightMargin = margin;
        viewHolder.mImage1.setLayoutParams(params);
        params = (RelativeLayout.LayoutParams)viewHolder.mImage2.getLayoutParams();
        params.width = width;
        params.height = width;
        params.topMargin = margin;
        viewHolder.mImage2.setLayoutParams(params);

        view.setTag(viewHolder);

        return view;
    }

    @Override
    public void onViewUpdate(VLListView listView, int index, View view, LocationEditGridData data) {
        // Reads back the holder stored by onViewCreate, so the view must have come from this
        // type's onViewCreate.
        final ViewHolder viewHolder = (ViewHolder)view.getTag();

        int index0 = 0;
        int index1 = 0;
        int index2 = 0;

        viewHolder.mData = data;
        // Rows are reused, so ids, bitmaps and visibility are cleared first. Otherwise a row with
        // fewer than three photos would keep thumbnails and checkboxes from its last binding, and
        // late loads for old ids would still match.
        viewHolder.mPhotoMd50 = null;
        viewHolder.mPhotoMd51 = null;
        viewHolder.mPhotoMd52 = null;
        viewHolder.mImage0.setImageBitmap(null);
        viewHolder.mImage1.setImageBitmap(null);
        viewHolder.mImage2.setImageBitmap(null);
        viewHolder.mImage0.setVisibility(View.INVISIBLE);
        viewHolder.mImage1.setVisibility(View.INVISIBLE);
        viewHolder.mImage2.setVisibility(View.INVISIBLE);
        viewHolder.mSelect0.setVisibility(View.INVISIBLE);
        viewHolder.mSelect1.setVisibility(View.INVISIBLE);
        viewHolder.mSelect2.setVisibility(View.INVISIBLE);

        final List<String> selection = data.getSelection();
        final List<String> selected = data.getSelected();

        if (data.mRowType == LocationEditGridData.ROW_OTHER) {

        }

        // Slots take consecutive indices from mRowIndex * 3. For row 2 they are 6, 7 and 8, so
        // with 7 items only slot 0 is filled and the other two stay hidden.
        index0 = data.mRowIndex * 3;
        if (index0 < selection.size()) {
            viewHolder.mPhotoMd50 = selection.get(index0);
            viewHolder.mImage0.setVisibility(View.VISIBLE);
            // The load may finish after the row has been rebound to another photo, so the callback
            // sets the bitmap only if the slot still holds the same id. A null bitmap leaves the
            // slot blank.
            mCacheModel.requestLoadBitmap(viewHolder.mPhotoMd50, ImageCat.NORMAL, ImageSizeType.THUMBNAIL, new CacheModel.ImageLoadListener() {
                @Override
                public void onLoad(String imgId, Bitmap bitmap) {
                    if (bitmap != null  && viewHolder.mPhotoMd50 != null && viewHolder.mPhotoMd50.equals(imgId)) {
                        viewHolder.mImage0.setImageBitmap(bitmap);
                    }
                }
            });
            viewHolder.mSelect0.setVisibility(View.VISIBLE);
            // The checkbox icon comes from whether this id is in the selected list for the row
            // type, matched with String equals.
            if (selected.indexOf(viewHolder.mPhotoMd50) >= 0) {
                viewHolder.mSelect0.setImageResource(R.drawable.ic_checkbox_allselect);
            } else {
                viewHolder.mSelect0.setImageResource(R.drawable.ic_checkbox_unselect);
            }
        }

        index1 = index0 + 1;
        if (index1 < selection.size()) {
            viewHolder.mPhotoMd51 = selection.get(index1);
            viewHolder.mImage1.setVisibility(View.VISIBLE);
            mCacheModel.requestLoadBitmap(viewHolder.mPhotoMd51, ImageCat.NORMAL, ImageSizeType.THUMBNAIL, new CacheModel.ImageLoadListener() {
                @Override
                public void onLoad(String imgId, Bitmap bitmap) {
                    if (bitmap != null  && viewHolder.mPhotoMd51 != null && viewHolder.mPhotoMd51.equals(imgId)) {
                        viewHolder.mImage1.setImageBitmap(bitmap);
                    }
                }
            });
            viewHolder.mSelect1.setVisibility(View.VISIBLE);
            if (selected.indexOf(viewHolder.mPhotoMd51) >= 0) {
                viewHolder.mSelect1.setImageResource(R.drawable.ic_checkbox_allselect);
            } else {
                viewHolder.mSelect1.setImageResource(R.drawable.ic_checkbox_unselect);
            }
        }

        index2 = index1 + 1;
        if (index2 < selection.size()) {
            viewHolder.mPhotoMd52 = selection.get(index2);
            viewHolder.mImage2.setVisibility(View.VISIBLE);
            mCacheModel.requestLoadBitmap(viewHolder.mPhotoMd52, ImageCat.NORMAL, ImageSizeType.THUMBNAIL, new CacheModel.ImageLoadListener() {
                @Override
                public void onLoad(String imgId, Bitmap bitmap) {
                    if (bitmap != null  && viewHolder.mPhotoMd52 != null && viewHolder.mPhotoMd52.equals(imgId)) {
                        viewHolder.mImage2.setImageBitmap(bitmap);
                    }
                }
            });
            viewHolder.mSelect2.setVisibility(View.VISIBLE);
            if (selected.indexOf(viewHolder.mPhotoMd52) >= 0) {
                viewHolder.mSelect2.setImageResource(R.drawable.ic_checkbox_allselect);
            } else {
                viewHolder.mSelect2.setImageResource(R.drawable.ic_checkbox_unselect);
            }
        }
    }

    /**
     * Toggles the tapped slot's id in the selected list, removing it if present and adding it if
     * not, so this path never adds an id twice. A slot whose id is null is ignored.
     * notifyDataSetChanged then asks the list to redraw with the updated selection.
     */
    @Override
    public void onClick(View view) {
        ViewHolder viewHolder = (ViewHolder)view.getTag();
        List<String> selected = viewHolder.mData.getSelected();

        if (view == viewHolder.mSelect0 && viewHolder.mPhotoMd50 != null) {
            if (selected.indexOf(viewHolder.mPhotoMd50) >= 0) {
                selected.remove(viewHolder.mPhotoMd50);
            } else {
                selected.add(viewHolder.mPhotoMd50);
            }
            viewHolder.mListView.notifyDataSetChanged();
        } else if (view == viewHolder.mSelect1 && viewHolder.mPhotoMd51 != null) {
            if (selected.indexOf(viewHolder.mPhotoMd51) >= 0) {
                selected.remove(viewHolder.mPhotoMd51);
            } else {
                selected.add(viewHolder.mPhotoMd51);
            }
            viewHolder.mListView.notifyDataSetChanged();
        } else if (view == viewHolder.mSelect2 && viewHolder.mPhotoMd52 != null) {
            if (selected.indexOf(viewHolder.mPhotoMd52) >= 0) {
                selected.remove(viewHolder.mPhotoMd52);
            } else {
                selected.add(viewHolder.mPhotoMd52);
            }
            viewHolder.mListView.notifyDataSetChanged();
        }
    }
}
