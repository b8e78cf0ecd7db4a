/*
 * Hosts a swipeable gallery of photos for the filter screen, with one child photo fragment per
 * item in the list taken from the hosting activity. The list is read once in onCreate, and the
 * pager adapter reads that same list for its count, pages and ids. Page selections are passed on
 * to the activity when it implements the callback interface. Each instantiated page goes through a
 * short recency list that clears the bitmap of the oldest page once five are kept. Filter and zoom
 * changes update state and then notify the adapter, whose POSITION_NONE answer makes the pager
 * drop and re-instantiate its pages.
 */
package com.yy.yyalbum.imagefilter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseFragment;
import com.yy.yyalbum.galary.PhotoGalaryViewPager;
import com.yy.yyalbum.vl.VLUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class PhotoEditGalaryFragment extends YYAlbumBaseFragment {
	public interface PhotoEditGalaryFragmentCallback {
		public void onGalaryPageChange(int index);
	}

	private FragmentManager mFragmentManager;
	private PhotoGalaryViewPager mViewPager;
	private FragmentPagerAdapter mPagerAdapter;
	private ArrayList<PhotoSelectItemData> mDatas;
	/**
	 * Page to show at the next onStart: set by updateFragmentDisplay, with negatives clamped to 0,
	 * and reset to 0 by onStop.
	 */
	private int mIndex = 0;
	private PhotoEditGalaryFragmentCallback mCallback;
	private GalaryPageChangeListener mPageChangeListener = new GalaryPageChangeListener();
	private View mInnerView;
	private boolean mZoomable = true;
	/**
	 * Recently instantiated pages, oldest first, capped at five entries by
	 * addFragmentToReleaseBmpArray.
	 */
	private ArrayList<PhotoEditGalaryPhotoFragment> mReserveFragments = new ArrayList<PhotoEditGalaryPhotoFragment>();

	public PhotoEditGalaryFragment() {
		super();
	}

	public int getCurrentPageIndex() {
		// Returns -1 until onCreateView has built the pager.
		return mViewPager == null ? -1 : mViewPager.getCurrentItem();
	}

	/**
	 * The new index does not move the pager at once; onStart applies it.
	 */
	public void updateFragmentDisplay(int startIndex) {
		if (mPagerAdapter != null) {
			mPagerAdapter.notifyDataSetChanged();
		}

		if (startIndex >= 0) {
			mIndex = startIndex;
		} else {
			mIndex = 0;
		}
	}

	/**
	 * Falls back to an empty list when the activity is missing or is not an ImageFilterActivity;
	 * the activity's list is used as returned, not copied here.
	 */
	private ArrayList<PhotoSelectItemData> getDatas() {
		ArrayList<PhotoSelectItemData> result = new ArrayList<PhotoSelectItemData>();
		Activity activity = this.getActivity();
		if (activity instanceof ImageFilterActivity) {
			ImageFilterActivity filterActivity = (ImageFilterActivity) activity;
			result = filterActivity.getDatas();
		}
		return result;
	}

	private class GalaryPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
			if (mCallback != null) {
				mCallback.onGalaryPageChange(index);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * Notifies even when the flag is unchanged, so instantiateItem passes the current flag to
	 * every page again.
	 */
	public void setZoomable(boolean zoomable) {
		if (mZoomable != zoomable) {
			mZoomable = zoomable;
		}

		if (mPagerAdapter != null) {
			mPagerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Writes the filter index into the current item; it needs mViewPager and mDatas, so it must
	 * run after onCreate and onCreateView.
	 */
	public void setImageFilter(int filterIndex) {
		int currentIndex = mViewPager.getCurrentItem();
		if (currentIndex < mDatas.size()) {
			PhotoSelectItemData itemData = mDatas.get(currentIndex);
			itemData.filterIndex = filterIndex;
			mPagerAdapter.notifyDataSetChanged();
		}
	}

	private class GalaryFragmentPagerAdapter extends FragmentPagerAdapter {
		public GalaryFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Only reached when the manager holds no fragment tagged with this position's item id.
			PhotoSelectItemData itemData = PhotoEditGalaryFragment.this.mDatas.get(position);
			PhotoEditGalaryPhotoFragment fragment = PhotoEditGalaryPhotoFragment.newInstance(itemData);
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PhotoEditGalaryPhotoFragment fragment = (PhotoEditGalaryPhotoFragment) super.instantiateItem(container,
					position);
			fragment.setZoomalbe(mZoomable);
			addFragmentToReleaseBmpArray(fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			return PhotoEditGalaryFragment.this.mDatas.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return FragmentPagerAdapter.POSITION_NONE;
		}

		@Override
		public long getItemId(int position) {
			// FragmentPagerAdapter tags fragments by this id, so two items with the same photoMd5
			// hash share one fragment.
			String photoMd5 = PhotoEditGalaryFragment.this.mDatas.get(position).photoMd5;
			long hashCode = photoMd5.hashCode();
			return hashCode;
		}
	}

	/**
	 * Keeps the list in use order: a known fragment moves to the end, and a new one evicts the
	 * oldest when five are held. Example: with five entries, a sixth page removes entry 0, clears
	 * its bitmap and is appended, leaving five.
	 */
	private void addFragmentToReleaseBmpArray(PhotoEditGalaryPhotoFragment fragment) {
		if (mReserveFragments.contains(fragment)) {
			mReserveFragments.remove(fragment);
			mReserveFragments.add(fragment);
		} else {
			int count = mReserveFragments.size();
			if (count > 4) {
				PhotoEditGalaryPhotoFragment firstFragment = mReserveFragments.get(0);
				mReserveFragments.remove(0);
				firstFragment.releaseBitmap();
			}
			mReserveFragments.add(fragment);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Without this interface on the activity, page changes go unreported.
		if (activity instanceof PhotoEditGalaryFragmentCallback) {
			mCallback = (PhotoEditGalaryFragmentCallback) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDatas = getDatas();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The view and adapter are built once per child fragment manager and reused; on later calls
		// the kept view is detached from its old parent, since a view can have only one parent.
		if (mInnerView == null || mFragmentManager != getChildFragmentManager()) {
			mFragmentManager = getChildFragmentManager();
			mPagerAdapter = new GalaryFragmentPagerAdapter(mFragmentManager);

			// Inflated with no parent, so the view can be returned and later re-parented.
			mInnerView = inflater.inflate(R.layout.photogalary_imagefilter, null);
			if (mInnerView != null) {
				mViewPager = (PhotoGalaryViewPager) mInnerView.findViewById(R.id.viewPager);
				mViewPager.setAdapter(mPagerAdapter);
				mViewPager.setPageMargin(VLUtils.dip2px(10.0f));
				mViewPager.setBackgroundResource(R.color.black);
				mViewPager.setOnPageChangeListener(this.mPageChangeListener);
			}
		} else {
			if (mInnerView.getParent() != null && mInnerView.getParent() instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) mInnerView.getParent();
				parent.removeView(mInnerView);
			}
		}
		return mInnerView;
	}

	@Override
	public void onStart() {
		// Jumps to the stored index before the base start runs.
		mViewPager.setCurrentItem(mIndex);
		super.onStart();
	}

	@Override
	public void onStop() {
		// The next start opens the first page unless updateFragmentDisplay sets another index
		// first.
		mIndex = 0;
		super.onStop();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Clears the support Fragment's private child manager by reflection, so the next
			// attach gets a new manager and onCreateView takes its rebuild branch; a missing field
			// throws RuntimeException.
			Field fieldObj = Fragment.class.getDeclaredField("mChildFragmentManager");
			fieldObj.setAccessible(true);
			fieldObj.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
