/*
 * Binds one list row to up to three photos from a single date group and handles taps on them. Each
 * row shows the photos at indexes mRowIndex*3 through mRowIndex*3+2 of the group's mPhotoMd5s. The
 * first two slots are square thumbnails and the third is a larger image two thumbnails tall.
 * onViewCreate stores one ViewHolder as the tag of the row and of every image and checkbox, so
 * onViewUpdate, onClick and onLongClick all reach the same slot state. Selection lives in the
 * shared LocationGroups: the mSelecting flag plus each DateGroup's mSelectedPhotoMd5s. The
 * handlers change it and then call notifyDataSetChanged, so onViewUpdate redraws the checkboxes.
 */
package com.yy.yyalbum.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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

public class LocationGrid2Type implements View.OnClickListener, View.OnLongClickListener,
		VLListView.VLListViewType<LocationGridData> {

	/**
	 * Image loader, fetched once from the application in the constructor and shared by every row
	 * this type binds.
	 */
	private CacheModel mCacheModel;

	/**
	 * Per-row state reused across rebinds: the six views, the md5 last shown in each slot (null
	 * when the slot is empty), and the data and list view from the latest onViewUpdate, which the
	 * click handlers dereference.
	 */
	public static class ViewHolder {
		public ImageView mImage0;
		public ImageView mImage1;
		public ImageView mImage2;
		public ImageView mSelect0;
		public ImageView mSelect1;
		public ImageView mSelect2;

		public LocationGridData mData;
		/**
		 * Compared in onViewUpdate to skip the placeholder reset when the slot keeps the same
		 * photo, and in load callbacks to drop bitmaps for a photo the slot no longer shows.
		 */
		public String mPhotoMd50;
		public String mPhotoMd51;
		public String mPhotoMd52;
		public VLListView mListView;
	}

	public LocationGrid2Type() {
		mCacheModel = VLApplication.instance().getModel(CacheModel.class);
	}

	@Override
	public View onViewCreate(VLListView listView, int position,
			LayoutInflater inflater, LocationGridData data) {
		View view = inflater.inflate(R.layout.location_grid2, null);
		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.mImage0 = (ImageView) view
				.findViewById(R.id.locationGridImage0);
		// Tagging each view with the holder lets the shared click handlers find the row's state
		// from the view alone.
		viewHolder.mImage0.setTag(viewHolder);
		viewHolder.mImage0.setOnClickListener(this);
		viewHolder.mImage0.setOnLongClickListener(this);
		viewHolder.mImage1 = (ImageView) view
				.findViewById(R.id.locationGridImage1);
		viewHolder.mImage1.setTag(viewHolder);
		viewHolder.mImage1.setOnClickListener(this);
		viewHolder.mImage1.setOnLongClickListener(this);
		viewHolder.mImage2 = (ImageView) view
				.findViewById(R.id.locationGridImage2);
		viewHolder.mImage2.setTag(viewHolder);
		viewHolder.mImage2.setOnClickListener(this);
		viewHolder.mImage2.setOnLongClickListener(this);
		// Checkboxes get only click listeners, so a long press on them never reaches onLongClick.
		viewHolder.mSelect0 = (ImageView) view
				.findViewById(R.id.locationGridSelect0);
		viewHolder.mSelect0.setTag(viewHolder);
		viewHolder.mSelect0.setOnClickListener(this);
		viewHolder.mSelect1 = (ImageView) view
				.findViewById(R.id.locationGridSelect1);
		viewHolder.mSelect1.setTag(viewHolder);
		viewHolder.mSelect1.setOnClickListener(this);
		viewHolder.mSelect2 = (ImageView) view
				.findViewById(R.id.locationGridSelect2);
		viewHolder.mSelect2.setTag(viewHolder);
		viewHolder.mSelect2.setOnClickListener(this);

		// The casts below assume the images sit in a RelativeLayout. Slots 0 and 1 are wh by wh
		// squares. Slot 2 takes the rest of the screen width and the height of both squares plus
		// the margin between them. For example, screen 720, wh 230 and margin 4 give a 486 by 464
		// image.
		final int margin = CalcSize.MARGIN_WIDTH;
		final int wh = CalcSize.IMAGE_WIDTH;

		RelativeLayout.LayoutParams params;
		params = (RelativeLayout.LayoutParams) viewHolder.mImage0
				.getLayoutParams();
		params.width = wh;
		params.height = wh;
		params.topMargin = margin;
		viewHolder.mImage0.setLayoutParams(params);
		params = (RelativeLayout.LayoutParams) viewHolder.mImage1
				.getLayoutParams();
		params.width = wh;
		params.height = wh;
		params.topMargin = margin;
		viewHolder.mImage1.setLayoutParams(params);
		params = (RelativeLayout.LayoutParams) viewHolder.mImage2
				.getLayoutParams();
		params.width = VLApplication.instance().screenWidth() - wh - margin;
		params.height = wh * 2 + margin;
		params.topMargin = margin;
		viewHolder.mImage2.setLayoutParams(params);

		// onViewUpdate reads the holder back from this tag.
		view.setTag(viewHolder);
		return view;
	}

	@Override
	public void onViewUpdate(VLListView listView, int position, View view,
			LocationGridData data) {
		// Nothing is rebound when the indexes no longer resolve to a date group.
		final ViewHolder viewHolder = (ViewHolder) view.getTag();
		LocationGroups.DateGroup dateGroup = data.getDateGroup();
		if (dateGroup != null) {
			viewHolder.mListView = listView;
			viewHolder.mData = data;

			final int len = dateGroup.mPhotoMd5s.size();
			// First photo of this row. For example, row 2 covers indexes 6, 7 and 8, and any index
			// at or past len empties its slot.
			int i = data.mRowIndex * 3;
			if (i < len) {
				String photoMd5 = dateGroup.mPhotoMd5s.get(i);
				// The placeholder colour is set only when the slot switches photo, so rebinding
				// the same photo keeps the bitmap already shown.
				if (!TextUtils.equals(photoMd5, viewHolder.mPhotoMd50)) {
					viewHolder.mPhotoMd50 = photoMd5;
					viewHolder.mImage0.setImageResource(R.color.photo_view_bg);
				}
				// The load is requested on every bind. Its callback may arrive after the holder
				// was rebound to another photo, so it applies the bitmap only while the slot still
				// shows that imageId.
				mCacheModel.requestLoadBitmap(viewHolder.mPhotoMd50,
						ImageCat.NORMAL, ImageSizeType.THUMBNAIL,
						new CacheModel.ImageLoadListener() {
							@Override
							public void onLoad(String imageId, Bitmap bitmap) {
								if (imageId.equals(viewHolder.mPhotoMd50)
										&& bitmap != null) {
									viewHolder.mImage0.setImageBitmap(bitmap);
								}
							}
						});
				viewHolder.mImage0.setVisibility(View.VISIBLE);
				// In selection mode the checkbox shows whether this md5 is in the group's selected
				// list. Otherwise it is cleared and hidden but keeps its layout space.
				if (data.mLocationGroups.mSelecting) {
					viewHolder.mSelect0.setVisibility(View.VISIBLE);
					if (dateGroup.mSelectedPhotoMd5s
							.indexOf(viewHolder.mPhotoMd50) >= 0) {
						viewHolder.mSelect0
								.setImageResource(R.drawable.ic_checkbox_allselect);
					} else {
						viewHolder.mSelect0
								.setImageResource(R.drawable.ic_checkbox_unselect);
					}
				} else {
					viewHolder.mSelect0.setImageBitmap(null);
					viewHolder.mSelect0.setVisibility(View.INVISIBLE);
				}
			} else {
				// Clearing mPhotoMd50 makes taps on the empty slot do nothing and forces a
				// placeholder reset when a photo returns.
				viewHolder.mPhotoMd50 = null;
				viewHolder.mImage0.setImageBitmap(null);
				viewHolder.mImage0.setVisibility(View.INVISIBLE);
				viewHolder.mSelect0.setImageBitmap(null);
				viewHolder.mSelect0.setVisibility(View.INVISIBLE);
			}
			// Slots 1 and 2 repeat the same steps for the next two indexes.
			++i;
			if (i < len) {
				String photoMd5 = dateGroup.mPhotoMd5s.get(i);
				if (!TextUtils.equals(photoMd5, viewHolder.mPhotoMd51)) {
					viewHolder.mPhotoMd51 = photoMd5;
					viewHolder.mImage1.setImageResource(R.color.photo_view_bg);
				}
				mCacheModel.requestLoadBitmap(viewHolder.mPhotoMd51,
						ImageCat.NORMAL, ImageSizeType.THUMBNAIL,
						new CacheModel.ImageLoadListener() {
							@Override
							public void onLoad(String imageId, Bitmap bitmap) {
								if (imageId.equals(viewHolder.mPhotoMd51)
										&& bitmap != null) {
									viewHolder.mImage1.setImageBitmap(bitmap);
								}
							}
						});
				viewHolder.mImage1.setVisibility(View.VISIBLE);
				if (data.mLocationGroups.mSelecting) {
					viewHolder.mSelect1.setVisibility(View.VISIBLE);
					if (dateGroup.mSelectedPhotoMd5s
							.indexOf(viewHolder.mPhotoMd51) >= 0) {
						viewHolder.mSelect1
								.setImageResource(R.drawable.ic_checkbox_allselect);
					} else {
						viewHolder.mSelect1
								.setImageResource(R.drawable.ic_checkbox_unselect);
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
			++i;
			if (i < len) {
				String photoMd5 = dateGroup.mPhotoMd5s.get(i);
				if (!TextUtils.equals(photoMd5, viewHolder.mPhotoMd52)) {
					viewHolder.mPhotoMd52 = photoMd5;
					viewHolder.mImage2.setImageResource(R.color.photo_view_bg);
				}
				// The large slot requests the MIDDLE size rather than THUMBNAIL.
				mCacheModel.requestLoadBitmap(viewHolder.mPhotoMd52,
						ImageCat.NORMAL, ImageSizeType.MIDDLE,
						new CacheModel.ImageLoadListener() {
							@Override
							public void onLoad(String imageId, Bitmap bitmap) {
								if (imageId.equals(viewHolder.mPhotoMd52)
										&& bitmap != null) {
									viewHolder.mImage2.setImageBitmap(bitmap);
								}
							}
						});
				viewHolder.mImage2.setVisibility(View.VISIBLE);
				if (data.mLocationGroups.mSelecting) {
					viewHolder.mSelect2.setVisibility(View.VISIBLE);
					if (dateGroup.mSelectedPhotoMd5s
							.indexOf(viewHolder.mPhotoMd52) >= 0) {
						viewHolder.mSelect2
								.setImageResource(R.drawable.ic_checkbox_allselect);
					} else {
						viewHolder.mSelect2
								.setImageResource(R.drawable.ic_checkbox_unselect);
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
		}
	}

	@Override
	public void onClick(View view) {
		// The tag gives the row's holder, and an identity check on the view picks the slot. A tap
		// on an image whose md5 is null matches no branch and does nothing.
		final ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (view == viewHolder.mImage0 && viewHolder.mPhotoMd50 != null) {
			String photoId = viewHolder.mPhotoMd50;
			// Opens the gallery at the tapped photo. The provider is queried lazily and returns
			// every photo of every location group, not just this row's.
			Context context = viewHolder.mData.mLocationGroups.mLocationFragment
					.getActivity();
			PhotoGalaryActivity.startActivity(context, photoId,
					new BatchPhotoMd5sProvider() {
						@Override
						public ArrayList<String> getBatchPhotoMd5s() {
							return viewHolder.mData.getAllPhotoMd5s();
						}
					}, 3);
		} else if (view == viewHolder.mImage1 && viewHolder.mPhotoMd51 != null) {
			String photoId = viewHolder.mPhotoMd51;
			Context context = viewHolder.mData.mLocationGroups.mLocationFragment
					.getActivity();
			PhotoGalaryActivity.startActivity(context, photoId,
					new BatchPhotoMd5sProvider() {
						@Override
						public ArrayList<String> getBatchPhotoMd5s() {
							return viewHolder.mData.getAllPhotoMd5s();
						}
					}, 3);
		} else if (view == viewHolder.mImage2 && viewHolder.mPhotoMd52 != null) {
			String photoId = viewHolder.mPhotoMd52;
			Context context = viewHolder.mData.mLocationGroups.mLocationFragment
					.getActivity();
			PhotoGalaryActivity.startActivity(context, photoId,
					new BatchPhotoMd5sProvider() {
						@Override
						public ArrayList<String> getBatchPhotoMd5s() {
							return viewHolder.mData.getAllPhotoMd5s();
						}
					}, 3);
		} else if (view == viewHolder.mSelect0
				&& viewHolder.mData.mLocationGroups.mSelecting) {
			// Checkbox taps act only while selecting. The md5 is removed if present, else
			// appended, and then the list redraws so the checkbox reflects the change.
			LocationGroups.DateGroup dateGroup = viewHolder.mData
					.getDateGroup();
			if (dateGroup != null) {
				final int loc = dateGroup.mSelectedPhotoMd5s
						.indexOf(viewHolder.mPhotoMd50);
				if (loc >= 0) {
					dateGroup.mSelectedPhotoMd5s.remove(loc);
				} else {
					dateGroup.mSelectedPhotoMd5s.add(viewHolder.mPhotoMd50);
				}
				viewHolder.mListView.notifyDataSetChanged();
			}
		} else if (view == viewHolder.mSelect1
				&& viewHolder.mData.mLocationGroups.mSelecting) {
			LocationGroups.DateGroup dateGroup = viewHolder.mData
					.getDateGroup();
			if (dateGroup != null) {
				final int loc = dateGroup.mSelectedPhotoMd5s
						.indexOf(viewHolder.mPhotoMd51);
				if (loc >= 0) {
					dateGroup.mSelectedPhotoMd5s.remove(loc);
				} else {
					dateGroup.mSelectedPhotoMd5s.add(viewHolder.mPhotoMd51);
				}
				viewHolder.mListView.notifyDataSetChanged();
			}
		} else if (view == viewHolder.mSelect2
				&& viewHolder.mData.mLocationGroups.mSelecting) {
			LocationGroups.DateGroup dateGroup = viewHolder.mData
					.getDateGroup();
			if (dateGroup != null) {
				final int loc = dateGroup.mSelectedPhotoMd5s
						.indexOf(viewHolder.mPhotoMd52);
				if (loc >= 0) {
					dateGroup.mSelectedPhotoMd5s.remove(loc);
				} else {
					dateGroup.mSelectedPhotoMd5s.add(viewHolder.mPhotoMd52);
				}
				viewHolder.mListView.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Consumes the long press unless the row's date group cannot be resolved.
		boolean rc = true;

		final ViewHolder viewHolder = (ViewHolder) view.getTag();
		// The first long press enters selection mode. clearSelection empties every selection and
		// resets mSelecting to false, so the flag must be set to true after that call, and then
		// the edit panel is shown.
		if (!viewHolder.mData.mLocationGroups.mSelecting) {
			viewHolder.mData.mLocationGroups.clearSelection();
			viewHolder.mData.mLocationGroups.mSelecting = true;
			viewHolder.mData.mLocationGroups.mLocationFragment
					.showEditPannel();
		}

		// The pressed photo is then toggled as a checkbox tap would toggle it, so one long press
		// both starts selecting and selects that photo. A long press on an empty slot still enters
		// selection mode and returns true.
		final LocationGroups.DateGroup dateGroup = viewHolder.mData
				.getDateGroup();
		if (dateGroup == null) {
			rc = false;
		} else if (view == viewHolder.mImage0 && viewHolder.mPhotoMd50 != null) {
			if (dateGroup.mSelectedPhotoMd5s.indexOf(viewHolder.mPhotoMd50) >= 0) {
				// remove(Object) drops the first matching md5.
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

		return rc;
	}

}
