/*
 * Builds and refreshes one row of the location photo list: one large tile sized to span two small
 * square tiles, each filled from a date group's photo list by the row's index. onViewCreate
 * inflates the row, makes this object the listener for the tiles, checkboxes and mask, and tags
 * each with a shared ViewHolder so handlers can recover the row. onViewUpdate binds
 * LocationGridData into that holder. Taps open the gallery, toggle selection or expand a collapsed
 * group, while long presses switch the shared LocationGroups into selection mode and toggle the
 * pressed photo, with redraws going through the list view.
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

public class LocationGrid1Type implements View.OnClickListener, View.OnLongClickListener, VLListView.VLListViewType<LocationGridData> {

    /**
     * Per-row state reached from every child view through its tag. Each md5 field holds the photo
     * a slot shows, or null when the slot is empty. The bind code compares against it to skip
     * resetting placeholders, bitmap callbacks use it to drop stale results, and click handlers
     * use null to ignore empty slots.
     */
    public static class ViewHolder {
        public ImageView mImage0;
        public ImageView mImage1;
        public ImageView mImage2;
        public ImageView mSelect0;
        public ImageView mSelect1;
        public ImageView mSelect2;
        public TextView mMask;
        public LocationGridData mData;
        public VLListView mListView;
        public String mPhotoMd50;
        public String mPhotoMd51;
        public String mPhotoMd52;
    }

    /**
     * Taken once from the application singleton in the constructor and used for every bitmap load
     * this row type starts.
     */
    private CacheModel mCacheModel;

    public LocationGrid1Type() {
        mCacheModel = VLApplication.instance().getModel(CacheModel.class);
    }

    /**
     * Creates the row view once. Each child gets the same holder as its tag because onClick and
     * onLongClick receive only the clicked view. Only the three image tiles get long-click
     * listeners; the checkboxes and the mask react to plain clicks only.
     */
    @Override
    public View onViewCreate(final VLListView listView, final int groupIndex, LayoutInflater inflater, LocationGridData data) {
        View convertView = inflater.inflate(R.layout.location_grid1, null);
        final ViewHolder viewHolder = new ViewHolder();

        viewHolder.mImage0 = (ImageView) convertView.findViewById(R.id.locationGridImage0);
        viewHolder.mImage0.setTag(viewHolder);
        viewHolder.mImage0.setOnClickListener(this);
        viewHolder.mImage0.setOnLongClickListener(this);
        viewHolder.mImage1 = (ImageView) convertView.findViewById(R.id.locationGridImage1);
        viewHolder.mImage1.setTag(viewHolder);
        viewHolder.mImage1.setOnClickListener(this);
        viewHolder.mImage1.setOnLongClickListener(this);
        viewHolder.mImage2 = (ImageView) convertView.findViewById(R.id.locationGridImage2);
        viewHolder.mImage2.setTag(viewHolder);
        viewHolder.mImage2.setOnClickListener(this);
        viewHolder.mImage2.setOnLongClickListener(this);
        viewHolder.mSelect0 = (ImageView) convertView.findViewById(R.id.locationGridSelect0);
        viewHolder.mSelect0.setTag(viewHolder);
        viewHolder.mSelect0.setOnClickListener(this);
        viewHolder.mSelect1 = (ImageView) convertView.findViewById(R.id.locationGridSelect1);
        viewHolder.mSelect1.setTag(viewHolder);
        viewHolder.mSelect1.setOnClickListener(this);
        viewHolder.mSelect2 = (ImageView) convertView.findViewById(R.id.locationGridSelect2);
        viewHolder.mSelect2.setTag(viewHolder);
        viewHolder.mSelect2.setOnClickListener(this);
        viewHolder.mMask = (TextView) convertView.findViewById(R.id.locationGridMask);
        viewHolder.mMask.setTag(viewHolder);
        viewHolder.mMask.setOnClickListener(this);

        // Sizes the tiles in code. For example, with screen width 1080, image width 340 and margin
        // 10, the large tile is 1080 - 340 - 10 = 730 wide and 340 * 2 + 10 = 690 high. That
        // equals two small 340 tiles stacked with one margin between them.
        int marginWidth = CalcSize.MARGIN_WIDTH;
        int imageWidth = CalcSize.IMAGE_WIDTH;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.mImage0.getLayoutParams();
        params.width = VLApplication.instance().screenWidth() - imageWidth - marginWidth;
        params.height = imageWidth * 2 + marginWidth;
        params.topMargin = marginWidth;
        viewHolder.mImage0.setLayoutParams(params);
        params = (RelativeLayout.LayoutParams) viewHolder.mImage1.getLayoutParams();
        params.width = imageWidth;
        params.height = imageWidth;
        params.topMargin = marginWidth;
        viewHolder.mImage1.setLayoutParams(params);
        params = (RelativeLayout.LayoutParams) viewHolder.mImage2.getLayoutParams();
        params.width = imageWidth;
        params.height = imageWidth;
        params.topMargin = marginWidth;
        viewHolder.mImage2.setLayoutParams(params);
        // The root view also carries the holder so onViewUpdate can retrieve it from the recycled
        // view.
        convertView.setTag(viewHolder);

        return convertView;
    }

    /**
     * Rebinds a possibly recycled row. If either the location group or the date group is missing
     * it returns before touching any view, so the row keeps whatever it showed last.
     */
    @Override
    public void onViewUpdate(final VLListView listView, final int groupIndex, View convertView, LocationGridData data) {
        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        LocationGroups.LocationGroup locationGroup = data.getLocationGroup();
        if (locationGroup == null) {
            return;
        }
        LocationGroups.DateGroup dateGroup = data.getDateGroup();
        if (dateGroup == null) {
            return;
        }

        // The list view and data are stored before the slots are filled so the click handlers act
        // on the latest binding rather than the one the view was created with.
        viewHolder.mListView = listView;
        viewHolder.mData = data;

        int count = dateGroup.mPhotoMd5s.size();
        // Each row covers three consecutive photos starting at row index times three. With 8
        // photos, row 2 covers indexes 6 and 7, and slot 2 gets index 8, which is not below the
        // count of 8, so that slot is hidden.
        int photoIndex = data.mRowIndex * 3;
        if (photoIndex < count) {
            String photoMd5 = dateGroup.mPhotoMd5s.get(photoIndex);
            // The background placeholder is set only when the slot's photo changes. Rebinding the
            // same photo keeps the bitmap already shown instead of flashing back to the background
            // colour.
            if (!TextUtils.equals(photoMd5, viewHolder.mPhotoMd50)) {
                viewHolder.mPhotoMd50 = photoMd5;
                viewHolder.mImage0.setImageResource(R.color.photo_view_bg);
            }
            // A load is requested on every bind, even for an unchanged photo. Slot 0 asks for the
            // MIDDLE size because it is the large tile. The callback checks the returned id
            // against the holder's current md5, so a result arriving after the holder was rebound
            // to another photo is ignored.
            mCacheModel.requestLoadBitmap(viewHolder.mPhotoMd50, ImageCat.NORMAL, ImageSizeType.MIDDLE, new CacheModel.ImageLoadListener() {
                @Override
                public void onLoad(String remoteId, Bitmap bitmap) {
                    if (remoteId.equals(viewHolder.mPhotoMd50) && bitmap != null) {
                        viewHolder.mImage0.setImageBitmap(bitmap);
                    }
                }
            });
            viewHolder.mImage0.setVisibility(View.VISIBLE);
            // Checkboxes are visible only while the shared groups are in selection mode. The
            // checked image depends on whether this md5 is in the date group's selected list.
            if (viewHolder.mData.mLocationGroups.mSelecting) {
                viewHolder.mSelect0.setVisibility(View.VISIBLE);
                if (dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd50) >= 0) {
                    viewHolder.mSelect0.setImageResource(R.drawable.ic_checkbox_allselect);
                } else {
                    viewHolder.mSelect0.setImageResource(R.drawable.ic_checkbox_unselect);
                }
            } else {
                viewHolder.mSelect0.setImageBitmap(null);
                viewHolder.mSelect0.setVisibility(View.INVISIBLE);
            }
        } else {
            // An empty slot clears its md5 to null. That null is what makes the click and
            // long-click handlers skip this tile.
            viewHolder.mPhotoMd50 = null;
            viewHolder.mImage0.setImageBitmap(null);
            viewHolder.mImage0.setVisibility(View.INVISIBLE);
            viewHolder.mSelect0.setImageBitmap(null);
            viewHolder.mSelect0.setVisibility(View.INVISIBLE);
        }

        // Slots 1 and 2 repeat the same steps at the next two indexes, both with the THUMBNAIL
        // size.
        photoIndex++;
        if (photoIndex < count) {
            String photoMd5 = dateGroup.mPhotoMd5s.get(photoIndex);
            if (!TextUtils.equals(photoMd5, viewHolder.mPhotoMd51)) {
                viewHolder.mPhotoMd51 = photoMd5;
                viewHolder.mImage1.setImageResource(R.color.photo_view_bg);
            }
            mCacheModel.requestLoadBitmap(viewHolder.mPhotoMd51, ImageCat.NORMAL, ImageSizeType.THUMBNAIL, new CacheModel.ImageLoadListener() {
                @Override
                public void onLoad(String remoteId, Bitmap bitmap) {
                    if (remoteId.equals(viewHolder.mPhotoMd51) && bitmap != null) {
                        viewHolder.mImage1.setImageBitmap(bitmap);
                    }
                }
            });
            viewHolder.mImage1.setVisibility(View.VISIBLE);
            if (viewHolder.mData.mLocationGroups.mSelecting) {
                viewHolder.mSelect1.setVisibility(View.VISIBLE);
                if (dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd51) >= 0) {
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

        photoIndex++;
        if (photoIndex < count) {
            String photoMd5 = dateGroup.mPhotoMd5s.get(photoIndex);
            if (!TextUtils.equals(photoMd5, viewHolder.mPhotoMd52)) {
                viewHolder.mPhotoMd52 = photoMd5;
                viewHolder.mImage2.setImageResource(R.color.photo_view_bg);
            }
            mCacheModel.requestLoadBitmap(viewHolder.mPhotoMd52, ImageCat.NORMAL, ImageSizeType.THUMBNAIL, new CacheModel.ImageLoadListener() {
                @Override
                public void onLoad(String remoteId, Bitmap bitmap) {
                    if (remoteId.equals(viewHolder.mPhotoMd52) && bitmap != null) {
                        viewHolder.mImage2.setImageBitmap(bitmap);
                    }
                }
            });
            viewHolder.mImage2.setVisibility(View.VISIBLE);
            if (viewHolder.mData.mLocationGroups.mSelecting) {
                viewHolder.mSelect2.setVisibility(View.VISIBLE);
                if (dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd52) >= 0) {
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

        // The mask with mExpandCount is shown in only one position: the second row of the first
        // day, in a group that is expansible and still collapsed. Every other row hides it.
        if (locationGroup.mExpansible && !locationGroup.mExpanded && data.mDayIndex == 0 && data.mRowIndex == 1) {
            viewHolder.mMask.setText(String.valueOf(locationGroup.mExpandCount));
            viewHolder.mMask.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mMask.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Works out which child was tapped by comparing identity with the holder's fields, and the
     * first matching branch wins. Image taps need a non-null md5. Checkbox taps need selection
     * mode to be on.
     */
    @Override
    public void onClick(View view) {
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (view == viewHolder.mMask) {
            LocationGroups.LocationGroup locationGroup = viewHolder.mData.getLocationGroup();
            // Expanding only sets the flag and asks the fragment to refresh. Once expanded,
            // further mask taps do nothing, and the mask is hidden on the next bind.
            if (locationGroup != null && !locationGroup.mExpanded) {
                locationGroup.mExpanded = true;
                viewHolder.mData.mLocationGroups.mLocationFragment.notifyUpdate();
            }
        } else if (view == viewHolder.mImage0 && viewHolder.mPhotoMd50 != null) {
            Context context = viewHolder.mData.mLocationGroups.mLocationFragment.getActivity();
            // Opens the gallery at the tapped photo. The provider reads the data's full photo list
            // only when the gallery calls it, so it reflects the data as it stands at that moment.
            PhotoGalaryActivity.startActivity(context, viewHolder.mPhotoMd50, new BatchPhotoMd5sProvider() {
                @Override
                public ArrayList<String> getBatchPhotoMd5s() {
                    return viewHolder.mData.getAllPhotoMd5s();
                }
            }, 3);
        } else if (view == viewHolder.mImage1 && viewHolder.mPhotoMd51 != null) {
            Context context = viewHolder.mData.mLocationGroups.mLocationFragment.getActivity();
            PhotoGalaryActivity.startActivity(context, viewHolder.mPhotoMd51, new BatchPhotoMd5sProvider() {
                @Override
                public ArrayList<String> getBatchPhotoMd5s() {
                    return viewHolder.mData.getAllPhotoMd5s();
                }
            }, 3);
        } else if (view == viewHolder.mImage2 && viewHolder.mPhotoMd52 != null) {
            Context context = viewHolder.mData.mLocationGroups.mLocationFragment.getActivity();
            PhotoGalaryActivity.startActivity(context, viewHolder.mPhotoMd52, new BatchPhotoMd5sProvider() {
                @Override
                public ArrayList<String> getBatchPhotoMd5s() {
                    return viewHolder.mData.getAllPhotoMd5s();
                }
            }, 3);
        } else if (view == viewHolder.mSelect0 && viewHolder.mData.mLocationGroups.mSelecting) {
            // Toggles membership: it removes the entry at its found position, or appends the md5
            // when absent. The list view is then refreshed so every row redraws its checkbox
            // state.
            LocationGroups.DateGroup dateGroup = viewHolder.mData.getDateGroup();
            if (dateGroup != null) {
                int pos = dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd50);
                if (pos >= 0) {
                    dateGroup.mSelectedPhotoMd5s.remove(pos);
                } else {
                    dateGroup.mSelectedPhotoMd5s.add(viewHolder.mPhotoMd50);
                }
                viewHolder.mListView.notifyDataSetChanged();
            }
        } else if (view == viewHolder.mSelect1 && viewHolder.mData.mLocationGroups.mSelecting) {
            LocationGroups.DateGroup dateGroup = viewHolder.mData.getDateGroup();
            if (dateGroup != null) {
                int pos = dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd51);
                if (pos >= 0) {
                    dateGroup.mSelectedPhotoMd5s.remove(pos);
                } else {
                    dateGroup.mSelectedPhotoMd5s.add(viewHolder.mPhotoMd51);
                }
                viewHolder.mListView.notifyDataSetChanged();
            }
        } else if (view == viewHolder.mSelect2 && viewHolder.mData.mLocationGroups.mSelecting) {
            LocationGroups.DateGroup dateGroup = viewHolder.mData.getDateGroup();
            if (dateGroup != null) {
                int pos = dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd52);
                if (pos >= 0) {
                    dateGroup.mSelectedPhotoMd5s.remove(pos);
                } else {
                    dateGroup.mSelectedPhotoMd5s.add(viewHolder.mPhotoMd52);
                }
                viewHolder.mListView.notifyDataSetChanged();
            }
        }
    }

    /**
     * The first long press clears any old selection, enables selection mode and shows the edit
     * panel, all before the pressed photo is toggled. That means the press that starts selection
     * also selects its own photo.
     */
    @Override
    public boolean onLongClick(View view) {
        boolean ret = true;
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (!viewHolder.mData.mLocationGroups.mSelecting) {
            viewHolder.mData.mLocationGroups.clearSelection();
            viewHolder.mData.mLocationGroups.mSelecting = true;
            viewHolder.mData.mLocationGroups.mLocationFragment.showEditPannel();
        }
        LocationGroups.DateGroup dateGroup = viewHolder.mData.getDateGroup();
        // Returns false only when the date group is missing. Long presses on an empty slot still
        // enter selection mode and return true, consuming the event.
        if (dateGroup == null) {
            ret = false;
        } else if (view == viewHolder.mImage0 && viewHolder.mPhotoMd50 != null) {
            if (dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd50) >= 0) {
                // Removing by object drops the first equal entry, the same effect as the
                // index-based removal used in onClick.
                dateGroup.mSelectedPhotoMd5s.remove(viewHolder.mPhotoMd50);
            } else {
                dateGroup.mSelectedPhotoMd5s.add(viewHolder.mPhotoMd50);
            }
            viewHolder.mListView.notifyDataSetChanged();
        } else if (view == viewHolder.mImage1 && viewHolder.mPhotoMd51 != null) {
            if (dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd51) >= 0) {
                dateGroup.mSelectedPhotoMd5s.remove(viewHolder.mPhotoMd51);
            } else {
                dateGroup.mSelectedPhotoMd5s.add(viewHolder.mPhotoMd51);
            }
            viewHolder.mListView.notifyDataSetChanged();
        } else if (view == viewHolder.mImage2 && viewHolder.mPhotoMd52 != null) {
            if (dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd52) >= 0) {
                dateGroup.mSelectedPhotoMd5s.remove(viewHolder.mPhotoMd52);
            } else {
                dateGroup.mSelectedPhotoMd5s.add(viewHolder.mPhotoMd52);
            }
            viewHolder.mListView.notifyDataSetChanged();
        }
        return ret;
    }
}
