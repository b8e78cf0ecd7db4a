/*
 * Hosts the photo selection grid. newInstance stores the full and the checked photo id lists in
 * the arguments, onCreate reads them back, and onCreateView builds the list with a 4-column
 * adapter capped at 9 checked photos, scrolled to the row of the first checked photo. Selection
 * events from the adapter are forwarded to the hosting activity when it implements
 * PhotoSelectFragmentCallback. The inflated view is kept across onCreateView calls and detached
 * from its old parent before it is returned again.
 */
package com.yy.yyalbum.imagefilter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseFragment;

import java.util.ArrayList;

public class PhotoCheckFragment extends YYAlbumBaseFragment implements PhotoCheckAdapter.PhotoCheckChangeListener {

	    
	/**
	 * Implemented by the hosting activity, which onAttach picks up as the callback.
	 */
	public static interface PhotoSelectFragmentCallback {
	    public void onPhotoSelectCheckedChange(ArrayList<String> checkedPhotos); // 选中变化回调
	    
	    public void onPhotoSelectCheckedReachedMax(int maxCount); // 最大数回调
	}

	public static final int IMAGEFILTER_SELECTPHOTO_COLUMNCOUNT = 4; // 每行显示数目
	public static final int IMAGEFILTER_CHECKED_MAXCOUNT = 9; // 最多选中数目
	
	public static final String PHOTOSELECT_PHOTOS_KEY        = "PHOTOSELECT_PHOTOS_KEY";
	public static final String PHOTOSELECT_CHECKEDPHOTOS_KEY = "PHOTOSELECT_CHECKEDPHOTOS_KEY";
	
	private PhotoCheckAdapter  mPhotoCheckAdapter;
	private PhotoCheckListView mPhotoCheckListView;
	
	private ArrayList<String>   mCheckedPhotoIds;
	private ArrayList<String>   mAllPhotoIds;
	
	private View              mInnerView;
	private PhotoSelectFragmentCallback mCallback;
	
	
	public static PhotoCheckFragment newInstance(ArrayList<String> allPhotos, ArrayList<String> checkedPhotos) {
	    PhotoCheckFragment fragment = new PhotoCheckFragment();
	    Bundle args = new Bundle();
	    args.putStringArrayList(PHOTOSELECT_PHOTOS_KEY, allPhotos);
	    args.putStringArrayList(PHOTOSELECT_CHECKEDPHOTOS_KEY, checkedPhotos);
	    fragment.setArguments(args);
	    return fragment;
	}
	
	@SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement the callback, mCallback stays null and selection events
        // are dropped.
        if (activity instanceof PhotoSelectFragmentCallback) {
            mCallback = (PhotoSelectFragmentCallback) activity;
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
		    mAllPhotoIds = getArguments().getStringArrayList(PHOTOSELECT_PHOTOS_KEY);
		    mCheckedPhotoIds = getArguments().getStringArrayList(PHOTOSELECT_CHECKEDPHOTOS_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The view tree is built once. A later call returns the same view, removed first from its
		// previous parent, because Android will not add a view that already has a parent.
		if (mInnerView == null) {
			mInnerView = inflater.inflate(R.layout.imagefilter_fragment_photoselect, null);
			mPhotoCheckListView = (PhotoCheckListView) mInnerView
					.findViewById(R.id.imagefilter_photoselectlistview);

			mPhotoCheckAdapter = new PhotoCheckAdapter(getActivity(), IMAGEFILTER_SELECTPHOTO_COLUMNCOUNT);
			// The listener must be set before setAllPhotoIds so that the initial checked list also
			// reaches the activity.
			mPhotoCheckAdapter.setCheckedChangedListener(this);
			mPhotoCheckAdapter.setAllPhotoIds(mAllPhotoIds, mCheckedPhotoIds);
			// The limit only applies to later taps; a preset checked list longer than the limit is
			// kept as given.
			mPhotoCheckAdapter.setCheckedMaxCount(IMAGEFILTER_CHECKED_MAXCOUNT);
			mPhotoCheckListView.setAdapter(mPhotoCheckAdapter);
			// Opens the list at the row of the first checked photo.
			mPhotoCheckListView.setSelection(getFirstCheckItemRowIndex());
			mPhotoCheckAdapter.notifyDataSetChanged();
		} else {
			if (mInnerView.getParent() != null && mInnerView.getParent() instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) mInnerView.getParent();
				parent.removeView(mInnerView);
			}
		}
		return mInnerView;
	}
	
	private int getFirstCheckItemRowIndex() {
	    int rowIndex = 0;
	    if (mAllPhotoIds != null && mAllPhotoIds.size() > 0) {
	        if (mCheckedPhotoIds != null && mCheckedPhotoIds.size() > 0) {
	            String firstCheckPhotoMd5 = mCheckedPhotoIds.get(0);
	            int photoIndex = mAllPhotoIds.indexOf(firstCheckPhotoMd5);
	            // Example: the first checked photo at index 9 with 4 columns gives row 9 / 4 = 2.
	            // This uses the fragment's constant, so it must match the column count passed to
	            // the adapter.
	            rowIndex = (photoIndex >=0 ? (photoIndex / IMAGEFILTER_SELECTPHOTO_COLUMNCOUNT) : 0); // 有可能不成功，默认在第一页，索引为0
	        }
	    }
	    return rowIndex;
	}
	
    @Override
    public void onPhotoCheckedChange(ArrayList<String> checkedPhotos) {
        if (mCallback != null) {
            mCallback.onPhotoSelectCheckedChange(checkedPhotos);
        }
    }

    @Override
    public void onPhotoCheckedReachedMax(int maxCount) {
        if (mCallback != null) {
            mCallback.onPhotoSelectCheckedReachedMax(maxCount);
        }
    }

}
