/*
 * Draws one list row of up to three square photo thumbnails from a date group inside a location
 * group, each with a selection checkbox, plus a mask that shows how many items are still
 * collapsed. onViewCreate inflates the row and wires every image, checkbox and the mask to this
 * one shared listener, tagging each with the row's ViewHolder. onViewUpdate maps the row index to
 * three consecutive photo md5s, asks CacheModel for thumbnails asynchronously and reflects the
 * selection state. Taps open the gallery, toggle a checkbox or expand the group, and a long press
 * first switches the shared LocationGroups into selection mode. Every selection change edits
 * DateGroup.mSelectedPhotoMd5s and then redraws the list.
 */
package com.yy.yyalbum.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.cache.CacheModel;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.galary.BatchPhotoMd5sProvider;
import com.yy.yyalbum.galary.PhotoGalaryActivity;
import com.yy.yyalbum.photolist.CalcSize;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLListView;

import java.util.ArrayList;

/**
 * One instance serves every row of this type, so all per-row state lives in the ViewHolder tagged
 * onto the views, never in fields of this class.
 */
public class LocationGrid0Type implements View.OnClickListener, View.OnLongClickListener, VLListView.VLListViewType<LocationGridData> {
    /**
     * Thumbnail cache shared by all rows; it is fetched once from the application in the
     * constructor.
     */
    private CacheModel mCacheModel;

    public LocationGrid0Type() {
        // Requires VLApplication to be initialised before this type is constructed.
        mCacheModel = VLApplication.instance().getModel(CacheModel.class);
    }

    /**
     * Per-row state found through view tags; the md5 fields record which photo each slot currently
     * shows and are null for an empty slot.
     */
    public static class ViewHolder {
        /**
         * The row data from the latest onViewUpdate, read later by the click handlers.
         */
        public LocationGridData mData;
        public ImageView mImage0;
        public ImageView mImage1;
        public ImageView mImage2;
        public ImageView mSelect0;
        public ImageView mSelect1;
        public ImageView mSelect2;
        public TextView mMask;
        /**
         * Compared against in the load callbacks so a late bitmap is not drawn into a slot that
         * now shows another photo.
         */
        public String mPhotoMd50;
        public String mPhotoMd51;
        public String mPhotoMd52;
        /**
         * Kept so selection toggles can refresh the list that owns this row.
         */
        public VLListView mListView;
    }

    @Override
    public View onViewCreate(VLListView listView, int position, LayoutInflater inflater, LocationGridData data) {
        // The cast of the images' layout params below requires their parent in location_grid0 to
        // be a RelativeLayout.
        View view = inflater.inflate(R.layout.location_grid0, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mImage0 = (ImageView) view.findViewById(R.id.locationGridImage0);
        // Each child carries the holder so onClick and onLongClick can tell which row and slot was
        // touched from the view alone.
        viewHolder.mImage0.setTag(viewHolder);
        viewHolder.mImage0.setOnClickListener(this);
        viewHolder.mImage0.setOnLongClickListener(this);
        viewHolder.mImage1 = (ImageView) view.findViewById(R.id.locationGridImage1);
        viewHolder.mImage1.setTag(viewHolder);
        viewHolder.mImage1.setOnClickListener(this);
        viewHolder.mImage1.setOnLongClickListener(this);
        viewHolder.mImage2 = (ImageView) view.findViewById(R.id.locationGridImage2);
        viewHolder.mImage2.setTag(viewHolder);
        viewHolder.mImage2.setOnClickListener(this);
        viewHolder.mImage2.setOnLongClickListener(this);
        // Checkboxes get a click listener only, so a long press on one does nothing here.
        viewHolder.mSelect0 = (ImageView) view.findViewById(R.id.locationGridSelect0);
        viewHolder.mSelect0.setTag(viewHolder);
        viewHolder.mSelect0.setOnClickListener(this);
        viewHolder.mSelect1 = (ImageView) view.findViewById(R.id.locationGridSelect1);
        viewHolder.mSelect1.setTag(viewHolder);
        viewHolder.mSelect1.setOnClickListener(this);
        viewHolder.mSelect2 = (ImageView) view.findViewById(R.id.locationGridSelect2);
        viewHolder.mSelect2.setTag(viewHolder);
        viewHolder.mSelect2.setOnClickListener(this);
        // The mask is click-only; its click expands the group.
        viewHolder.mMask = (TextView) view.findViewById(R.id.locationGridMask);
        viewHolder.mMask.setTag(viewHolder);
        viewHolder.mMask.setOnClickListener(this);

        // All three images are IMAGE_WIDTH squares with a top margin; only the middle one gets
        // left and right margins, which puts one MARGIN_WIDTH gap between each pair of neighbours.
        int marginWidth = CalcSize.MARGIN_WIDTH;
        int imageWidth = CalcSize.IMAGE_WIDTH;
        RelativeLayout.LayoutParams imageLp0 = (RelativeLayout.LayoutParams) viewHolder.mImage0.getLayoutParams();
        imageLp0.width = imageWidth;
        imageLp0.height = imageWidth;
        imageLp0.topMargin = marginWidth;
        viewHolder.mImage0.setLayoutParams(imageLp0);
        RelativeLayout.LayoutParams imageLp1 = (RelativeLayout.LayoutParams) viewHolder.mImage1.getLayoutParams();
        imageLp1.width = imageWidth;
        imageLp1.height = imageWidth;
        imageLp1.topMargin = marginWidth;
        imageLp1.leftMargin = marginWidth;
        imageLp1.rightMargin = marginWidth;
        viewHolder.mImage1.setLayoutParams(imageLp1);
        RelativeLayout.LayoutParams imageLp2 = (RelativeLayout.LayoutParams) viewHolder.mImage2.getLayoutParams();
        imageLp2.width = imageWidth;
        imageLp2.height = imageWidth;
        imageLp2.topMargin = marginWidth;
        viewHolder.mImage2.setLayoutParams(imageLp2);

        // The row view's own tag lets onViewUpdate recover the holder when the view is reused.
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void onViewUpdate(VLListView listView, int position, View view, final LocationGridData data) {
        // The view may be recycled from another row, so every slot below is either fully set or
        // fully cleared.
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        LocationGroups.LocationGroup locationGroup = data.getLocationGroup();
        // Without both groups the method returns early and the row keeps whatever it showed from
        // its previous binding.
        if (locationGroup == null) {
            return;
        }
        LocationGroups.DateGroup dateGroup = data.getDateGroup();
        if (dateGroup == null) {
            return;
        }

        // Stored before the slots are filled so the click handlers see this row's list and data.
        viewHolder.mListView = listView;
        viewHolder.mData = data;
        int photoCount = dateGroup.mPhotoMd5s.size();
        // each row shows three photos
        int photoIndex = data.mRowIndex * 3;
        // Example: with 7 photos and mRowIndex 2, slot 0 takes index 6 while indices 7 and 8 fail
        // the bound check, so slots 1 and 2 are cleared.
        if (photoIndex < photoCount) {
            String photoMd5 = dateGroup.mPhotoMd5s.get(photoIndex);
            // The placeholder colour is set only when the photo changes, so rebinding the same
            // photo does not flash.
            if (!TextUtils.equals(photoMd5, viewHolder.mPhotoMd50)) {
                viewHolder.mPhotoMd50 = photoMd5;
                viewHolder.mImage0.setImageResource(R.color.photo_view_bg);
            }
            // A load is requested on every update; the callback draws only if the holder still
            // shows this md5 and a bitmap arrived, otherwise the placeholder stays.
            mCacheModel.requestLoadBitmap(viewHolder.mPhotoMd50, ImageCat.NORMAL, ImageSizeType.THUMBNAIL, new CacheModel.ImageLoadListener() {
                @Override
                public void onLoad(String imageId, Bitmap bitmap) {
                    if (imageId.equals(viewHolder.mPhotoMd50) && bitmap != null) {
                        viewHolder.mImage0.setImageBitmap(bitmap);
                    }
                }
            });
            viewHolder.mImage0.setVisibility(View.VISIBLE);
            if (data.mLocationGroups.mSelecting) {
                viewHolder.mSelect0.setVisibility(View.VISIBLE);
                // indexOf compares md5 strings with equals, so membership means the same photo,
                // not the same list entry.
                int index0 = dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd50);
                if (index0 >= 0) {
                    viewHolder.mSelect0.setImageResource(R.drawable.ic_checkbox_allselect);
                } else {
                    viewHolder.mSelect0.setImageResource(R.drawable.ic_checkbox_unselect);
                }
            } else {
                // Outside selection mode the checkbox is cleared and hidden but still occupies its
                // space.
                viewHolder.mSelect0.setImageBitmap(null);
                viewHolder.mSelect0.setVisibility(View.INVISIBLE);
            }
        } else {
            // A null md5 makes taps and long presses on this slot fall through every branch, and
            // any later photo differs from it, so the next bind resets the placeholder.
            viewHolder.mPhotoMd50 = null;
            viewHolder.mImage0.setImageBitmap(null);
            viewHolder.mImage0.setVisibility(View.INVISIBLE);
            viewHolder.mSelect0.setImageBitmap(null);
            viewHolder.mSelect0.setVisibility(View.INVISIBLE);
        }
        // Slot 1 repeats slot 0's logic for the next photo index.
        photoIndex++;
        if (photoIndex < photoCount) {
            String photoMd5 = dateGroup.mPhotoMd5s.get(photoIndex);
            if (!TextUtils.equals(photoMd5, viewHolder.mPhotoMd51)) {
                viewHolder.mPhotoMd51 = photoMd5;
                viewHolder.mImage1.setImageResource(R.color.photo_view_bg);
            }
            mCacheModel.requestLoadBitmap(viewHolder.mPhotoMd51, ImageCat.NORMAL, ImageSizeType.THUMBNAIL, new CacheModel.ImageLoadListener() {
                @Override
                public void onLoad(String imageId, Bitmap bitmap) {
                    if (imageId.equals(viewHolder.mPhotoMd51) && bitmap != null) {
                        viewHolder.mImage1.setImageBitmap(bitmap);
                    }
                }
            });
            viewHolder.mImage1.setVisibility(View.VISIBLE);
            if (data.mLocationGroups.mSelecting) {
                viewHolder.mSelect1.setVisibility(View.VISIBLE);
                int index1 = dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd51);
                if (index1 >= 0) {
                    viewHolder.mSelect1.setImageResource(R.drawable.ic_checkbox_allselect);
                } else {
                    viewHolder.mSelect1.setImageResource(R.drawable.ic_checkbox_unselect);
                }
            } else {
                viewHolder.mSelect1.setImageBitmap(null);
                viewHolder.mSelect1.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.mPhotoMd51 = null;
            viewHolder.mImage1.setImageBitmap(null);
            viewHolder.mImage1.setVisibility(View.INVISIBLE);
            viewHolder.mSelect1.setImageBitmap(null);
            viewHolder.mSelect1.setVisibility(View.INVISIBLE);
        }
        // Slot 2 repeats the same logic for the third photo of the row.
        photoIndex++;
        if (photoIndex < photoCount) {
            String photoMd5 = dateGroup.mPhotoMd5s.get(photoIndex);
            if (!TextUtils.equals(photoMd5, viewHolder.mPhotoMd52)) {
                viewHolder.mPhotoMd52 = photoMd5;
                viewHolder.mImage2.setImageResource(R.color.photo_view_bg);
            }
            mCacheModel.requestLoadBitmap(viewHolder.mPhotoMd52, ImageCat.NORMAL, ImageSizeType.THUMBNAIL, new CacheModel.ImageLoadListener() {
                @Override
                public void onLoad(String imageId, Bitmap bitmap) {
                    if (imageId.equals(viewHolder.mPhotoMd52) && bitmap != null) {
                        viewHolder.mImage2.setImageBitmap(bitmap);
                    }
                }
            });
            viewHolder.mImage2.setVisibility(View.VISIBLE);
            if (data.mLocationGroups.mSelecting) {
                viewHolder.mSelect2.setVisibility(View.VISIBLE);
                int index2 = dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd52);
                if (index2 >= 0) {
                    viewHolder.mSelect2.setImageResource(R.drawable.ic_checkbox_allselect);
                } else {
                    viewHolder.mSelect2.setImageResource(R.drawable.ic_checkbox_unselect);
                }
            } else {
                viewHolder.mSelect2.setImageBitmap(null);
                viewHolder.mSelect2.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.mPhotoMd52 = null;
            viewHolder.mImage2.setImageBitmap(null);
            viewHolder.mImage2.setVisibility(View.INVISIBLE);
            viewHolder.mSelect2.setImageBitmap(null);
            viewHolder.mSelect2.setVisibility(View.INVISIBLE);
        }

        // The mask appears only on the second row of the first day of a collapsed expansible
        // group; mDayIndex 0 with mRowIndex 1 shows it, any other row hides it.
        if (locationGroup.mExpansible && !locationGroup.mExpanded && data.mDayIndex == 0 && data.mRowIndex == 1) {
            viewHolder.mMask.setText(String.valueOf(locationGroup.mExpandCount));
            viewHolder.mMask.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mMask.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // The tag set in onViewCreate identifies the row; the branches below tell apart which of
        // its views was tapped.
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        // Expanding happens at most once; taps after mExpanded is set return without a refresh.
        if (view == viewHolder.mMask) {
            LocationGroups.LocationGroup locationGroup = viewHolder.mData.getLocationGroup();
            if (locationGroup == null) {
                return;
            }
            if (locationGroup.mExpanded) {
                return;
            }
            locationGroup.mExpanded = true;
            // The fragment is asked to rebuild its rows now that the group is expanded.
            viewHolder.mData.mLocationGroups.mLocationFragment.notifyUpdate();
        } else if (view == viewHolder.mImage0 && viewHolder.mPhotoMd50 != null) {
            // A tap on a filled slot opens the gallery at that photo.
            String selectPhotoMd5 = viewHolder.mPhotoMd50;
            Context context = viewHolder.mData.mLocationGroups.mLocationFragment.getActivity();
            // The provider is read when the gallery calls it and returns the holder's data at that
            // moment, not at tap time.
            PhotoGalaryActivity.startActivity(context, selectPhotoMd5, new BatchPhotoMd5sProvider() {
                @Override
                public ArrayList<String> getBatchPhotoMd5s() {
                    return viewHolder.mData.getAllPhotoMd5s();
                }
            }, 3);
        } else if (view == viewHolder.mImage1 && viewHolder.mPhotoMd51 != null) {
            String selectPhotoMd5 = viewHolder.mPhotoMd51;
            Context context = viewHolder.mData.mLocationGroups.mLocationFragment.getActivity();
            PhotoGalaryActivity.startActivity(context, selectPhotoMd5, new BatchPhotoMd5sProvider() {
                @Override
                public ArrayList<String> getBatchPhotoMd5s() {
                    return viewHolder.mData.getAllPhotoMd5s();
                }
            }, 3);
        } else if (view == viewHolder.mImage2 && viewHolder.mPhotoMd52 != null) {
            String selectPhotoMd5 = viewHolder.mPhotoMd52;
            Context context = viewHolder.mData.mLocationGroups.mLocationFragment.getActivity();
            PhotoGalaryActivity.startActivity(context, selectPhotoMd5, new BatchPhotoMd5sProvider() {
                @Override
                public ArrayList<String> getBatchPhotoMd5s() {
                    return viewHolder.mData.getAllPhotoMd5s();
                }
            }, 3);
        } else if (view == viewHolder.mSelect0 && viewHolder.mData.mLocationGroups.mSelecting) {
            // Checkbox taps toggle only while selecting; a photo already in the list is removed,
            // otherwise it is appended.
            LocationGroups.DateGroup dateGroup = viewHolder.mData.getDateGroup();
            if (dateGroup == null) {
                return;
            }
            int index0 = dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd50);
            if (index0 >= 0) {
                dateGroup.mSelectedPhotoMd5s.remove(index0);
            } else {
                dateGroup.mSelectedPhotoMd5s.add(viewHolder.mPhotoMd50);
            }
            // The whole list is redrawn so onViewUpdate repaints the checkbox from the new
            // selection list.
            viewHolder.mListView.notifyDataSetChanged();
        } else if (view == viewHolder.mSelect1 && viewHolder.mData.mLocationGroups.mSelecting) {
            // Same toggle for the middle photo.
            LocationGroups.DateGroup dateGroup = viewHolder.mData.getDateGroup();
            if (dateGroup == null) {
                return;
            }
            int index1 = dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd51);
            if (index1 >= 0) {
                dateGroup.mSelectedPhotoMd5s.remove(index1);
            } else {
                dateGroup.mSelectedPhotoMd5s.add(viewHolder.mPhotoMd51);
            }
            viewHolder.mListView.notifyDataSetChanged();
        } else if (view == viewHolder.mSelect2 && viewHolder.mData.mLocationGroups.mSelecting) {
            // Same toggle for the third photo.
            LocationGroups.DateGroup dateGroup = viewHolder.mData.getDateGroup();
            if (dateGroup == null) {
                return;
            }
            int index2 = dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd52);
            if (index2 >= 0) {
                dateGroup.mSelectedPhotoMd5s.remove(index2);
            } else {
                dateGroup.mSelectedPhotoMd5s.add(viewHolder.mPhotoMd52);
            }
            viewHolder.mListView.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        // The first long press starts selection mode: the earlier selection is cleared, the flag
        // is set and the edit panel shown, and the pressed photo is then toggled below, so it ends
        // up selected.
        if (!viewHolder.mData.mLocationGroups.mSelecting) {
            viewHolder.mData.mLocationGroups.clearSelection();
            viewHolder.mData.mLocationGroups.mSelecting = true;
            viewHolder.mData.mLocationGroups.mLocationFragment.showEditPannel();
        }
        LocationGroups.DateGroup dateGroup = viewHolder.mData.getDateGroup();
        if (dateGroup == null) {
            // Returning false leaves the press unconsumed, but selection mode may already have
            // been entered above.
            return false;
        }
        if (view == viewHolder.mImage0 && viewHolder.mPhotoMd50 != null) {
            int index0 = dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd50);
            if (index0 >= 0) {
                // Removing by value drops the first matching md5, which has the same effect as
                // removing at the found index.
                dateGroup.mSelectedPhotoMd5s.remove(viewHolder.mPhotoMd50);
            } else {
                dateGroup.mSelectedPhotoMd5s.add(viewHolder.mPhotoMd50);
            }
            viewHolder.mListView.notifyDataSetChanged();
        } else if (view == viewHolder.mImage1 && viewHolder.mPhotoMd51 != null) {
            // Same toggle for the middle photo.
            int index1 = dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd51);
            if (index1 >= 0) {
                dateGroup.mSelectedPhotoMd5s.remove(viewHolder.mPhotoMd51);
            } else {
                dateGroup.mSelectedPhotoMd5s.add(viewHolder.mPhotoMd51);
            }
            viewHolder.mListView.notifyDataSetChanged();
        } else if (view == viewHolder.mImage2 && viewHolder.mPhotoMd52 != null) {
            // Same toggle for the third photo.
            int index2 = dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd52);
            if (index2 >= 0) {
                dateGroup.mSelectedPhotoMd5s.remove(viewHolder.mPhotoMd52);
            } else {
                dateGroup.mSelectedPhotoMd5s.add(viewHolder.mPhotoMd52);
            }
            viewHolder.mListView.notifyDataSetChanged();
        }
        // Consuming the long press stops the platform from also delivering a click, which would
        // otherwise open the gallery.
        return true;
    }
}
