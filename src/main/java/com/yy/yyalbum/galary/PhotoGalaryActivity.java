/*
 * Shows a swipeable, full-screen pager of photos keyed by md5 strings; the list, start index,
 * gallery type and optional extra data arrive through the intent that the static launchers build.
 * onCreate builds the pager, then picks a controller by gallery type and hands it the md5 list,
 * extra data and current page. Fragment and pager events are forwarded to that controller, which
 * calls back here to show dialogs, remove or restore photos, or flag changed extra data. The md5
 * list is shared by the pager adapter and the remove/undo logic, so each change to it is followed
 * by notifyDataSetChanged.
 */
package com.yy.yyalbum.galary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.vl.VLUtils;

import java.util.ArrayList;

public class PhotoGalaryActivity extends YYAlbumBaseActivity implements PhotoGalaryCtrlBase.PhotoGalaryCtrlCallback, PhotoGalaryFragment.GalaryFragmentCallback
{
	public static final String KEY_PHOTO_IDX = "key_start_index";
	public static final String KEY_PHOTO_MD5S = "key_photo_md5s";
	public static final String KEY_GALARY_TYPE = "KEY_GALARY_TYPE";
	public static final String KEY_GALARY_EXTRA_DATAS = "KEY_GALARY_EXTRA_DATAS";
	/**
	 * Only the launcher that also passes extra data starts for a result with this code.
	 */
	public static final int GALARY_GRAM_REQUEST_CODE = 1001;
	
	private PhotoGalaryViewPager mViewPager;
	private PhotoGalaryCtrlBase mGalaryCtrl;
	private int mIndex;
	/**
	 * Stays 0 when the intent carries no extras, which selects the base controller.
	 */
	private int mGalaryType = 0;
	private ArrayList<String> mPhotoMd5s;
	private ArrayList<PhotoGalaryExtraData> mExtraDatas;
	private GalaryPageChangeListener mPageChangeListener = new GalaryPageChangeListener();
	/**
	 * Decides whether leaving the screen reports RESULT_OK or RESULT_CANCELED.
	 */
	private boolean mExtraDataChanged = false;
	private PopupWindow mPopupWindow;
	
	/**
	 * The md5 and former index of the last removed photo are kept so an undo can reinsert it; both
	 * survive instance-state save and restore.
	 */
	private String mRevertRemovedPhotoId = "";
	private int mRevertRemovedPhotoIndex = 0;
	/**
	 * Recently instantiated fragments, oldest first; see addFragmentToReleaseBmpArray.
	 */
	private ArrayList<PhotoGalaryFragment> mReserveFragments = new ArrayList<PhotoGalaryFragment>();
	private FragmentPagerAdapter mPagerAdapter = new GalaryPagerAdapter(getSupportFragmentManager());
	
	/**
	 * Ships no extra data and expects no result; if the first md5 is not in the list, indexOf
	 * returns -1 and the gallery opens at page 0.
	 */
	public static void startActivity(Context context, String firstPhotoMd5, BatchPhotoMd5sProvider provider, int galaryType)
	{
		ArrayList<String> photoIds = provider.getBatchPhotoMd5s();
		int startIdx = photoIds.indexOf(firstPhotoMd5);
		if (startIdx < 0)
		{
			startIdx = 0;
		}

		Intent intent = new Intent(context, PhotoGalaryActivity.class);
		intent.putExtra(KEY_PHOTO_IDX, startIdx);
		intent.putStringArrayListExtra(KEY_PHOTO_MD5S, photoIds);
		intent.putExtra(KEY_GALARY_TYPE, galaryType);
		context.startActivity(intent);
	}
		
	/**
	 * Like the other launcher, but also passes the extra data and starts for a result, so the
	 * cancel handler can report whether that data changed.
	 */
	public static void startActivity(Activity context, String firstPhotoMd5, int galaryType, BatchPhotoMd5sProvider provider1, 
			BatchPhotoExtraDataProvider provider2)
	{
		ArrayList<String> photoMd5s = provider1.getBatchPhotoMd5s();
		ArrayList<PhotoGalaryExtraData> extraDatas = provider2.getBatchPhotoExtraDatas();
		int startIdx = photoMd5s.indexOf(firstPhotoMd5);
		if (startIdx < 0)
		{
			startIdx = 0;
		}

		Intent intent = new Intent(context, PhotoGalaryActivity.class);
		intent.putExtra(KEY_PHOTO_IDX, startIdx);
		intent.putStringArrayListExtra(KEY_PHOTO_MD5S, photoMd5s);
		intent.putExtra(KEY_GALARY_TYPE, galaryType);
		intent.putParcelableArrayListExtra(KEY_GALARY_EXTRA_DATAS, extraDatas);
		context.startActivityForResult(intent, GALARY_GRAM_REQUEST_CODE);
	}
		
	/**
	 * Back goes through the cancel handler so that a result is set before finishing.
	 */
	@Override
	public void onBackPressed()
	{
		onGalaryCtrlCancelBtnClick();
	}
	
	/**
	 * Keeps a least-recently-instantiated order: a fragment already held moves to the end; a new
	 * one is appended, and if five are already held the first one is dropped and its bitmap
	 * released. For example, with A to E held, instantiating F releases A and leaves B to F.
	 */
	private void addFragmentToReleaseBmpArray(PhotoGalaryFragment fragment)
	{
		if (mReserveFragments.contains(fragment))
		{
			mReserveFragments.remove(fragment);
			mReserveFragments.add(fragment);
		}
		else
		{
			if (mReserveFragments.size() > 4)
			{
				PhotoGalaryFragment oldFragment = mReserveFragments.get(0);
				mReserveFragments.remove(0);
				oldFragment.releaseBitmap();
			}
			mReserveFragments.add(fragment);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photogalary_main);

		// The start index is clamped into the list; for example, index 7 with 5 md5s becomes 4.
		mIndex = getIntent().getIntExtra(KEY_PHOTO_IDX, 0);
		mPhotoMd5s = getIntent().getStringArrayListExtra(KEY_PHOTO_MD5S);
		if(getIntent().getExtras() != null)
			mGalaryType = getIntent().getExtras().getInt(KEY_GALARY_TYPE);
		// This is null when the first launcher was used, and the cancel handler relies on that to
		// skip setting a result.
		mExtraDatas = getIntent().getParcelableArrayListExtra(KEY_GALARY_EXTRA_DATAS);
		
		if (mIndex < 0)
		{
			mIndex = 0;
		}
		if (mIndex >= mPhotoMd5s.size())
		{
			mIndex = mPhotoMd5s.size() - 1;
		}
		
		mViewPager = (PhotoGalaryViewPager) findViewById(R.id.viewPager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(mIndex);
		mViewPager.setPageMargin(VLUtils.dip2px(10.0f));
		mViewPager.setBackgroundResource(R.color.black);
		// The listener is attached before setupGalaryCtrl creates the controller, which is why its
		// callbacks check mGalaryCtrl for null.
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		
		setupGalaryCtrl(savedInstanceState);
	}
	
	/**
	 * Order matters: the controller gets the md5s and extra data before its own onCreate, and the
	 * page index after it.
	 */
	private void setupGalaryCtrl(Bundle saveData)
	{
		setupGalaryType();
		mGalaryCtrl.setPhotoMd5s(mPhotoMd5s);
		mGalaryCtrl.setExtraDatas(mExtraDatas);
		mGalaryCtrl.onCreate(saveData);
		mGalaryCtrl.setPageIndex(mIndex);
	}
	
	/**
	 * Maps the gallery type to a controller: types 3 and 4 share one class, and any other value
	 * falls back to the base controller. The callback is set whichever branch runs.
	 */
	private void setupGalaryType()
	{
		switch(mGalaryType)
		{
		case 1:
			mGalaryCtrl = new PhotoGalaryCtrlLocal(this);
			break;
		case 2:
			mGalaryCtrl = new PhotoGalaryCtrlCloud(this);
			break;
		case 3:
			mGalaryCtrl = new PhotoGalaryCtrlDownloadDeleteUpload(this);
			break;
		case 4:
			mGalaryCtrl = new PhotoGalaryCtrlDownloadDeleteUpload(this);
			break;
		case 5:
			mGalaryCtrl = new PhotoGalaryCtrlBaby(this);
			break;
		case 6:
			mGalaryCtrl = new PhotoGalaryCtrlSquare(this);
			break;
		case 7:
			mGalaryCtrl = new PhotoGalaryCtrlPrivacy(this);
			break;
		case 8:
			mGalaryCtrl = new PhotoGalaryCtrlGram(this);
			break;
		case 9:
			mGalaryCtrl = new PhotoGalaryCtrlChat(this);
			break;
		default:
			mGalaryCtrl = new PhotoGalaryCtrlBase(this);
			break;
		}
		mGalaryCtrl.setCallback(this);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		mGalaryCtrl.onDestroy();
	}
	
	/**
	 * Records the photo for undo, then moves the pager off it in two timed hops before removing it
	 * from the list. The first hop comes after 80 ms; the second, 200 ms later, settles the page,
	 * removes the md5 and refreshes the adapter.
	 */
	private void removePhotoAndSwitchNext(final String md5)
	{
		mRevertRemovedPhotoId = md5;
		mRevertRemovedPhotoIndex = mPhotoMd5s.indexOf(md5);
		// If the md5 is absent, undo will reinsert it at position 0.
		if (mRevertRemovedPhotoIndex < 0)
		{
			mRevertRemovedPhotoIndex = 0;
		}
		
		final int curIndex;
		final boolean forwardSide;
		// When a page follows the current one, it is used. For example, with 5 photos on page 1,
		// curIndex is 1: the pager hops to page 2, then returns to page 1, which after the removal
		// shows the former page 2.
		if (mViewPager.getCurrentItem() + 1 < mPhotoMd5s.size())
		{
			curIndex = mViewPager.getCurrentItem();
			forwardSide = true;
		}
		else if (mPhotoMd5s.size() > 1)
		{
			// When the last page is removed, the pager falls back a page. For example, with 5
			// photos on page 4, curIndex is 2: the pager hops to page 3 and stays there while page
			// 4 is dropped.
			curIndex = mViewPager.getCurrentItem() -2;
			forwardSide = false;
		}
		else if (mPhotoMd5s.size() == 1)
		{
			curIndex = 0;
			forwardSide = true;
			// The scheduled steps are still queued after finish() is requested, and the inner one
			// checks isFinished() before touching the pager.
			finish();
		}
		else
		{
			curIndex = 0;
			forwardSide = true;
		}
		
		final VLBlock task1 = new VLBlock()
		{
			@Override
			protected void process(boolean canceled) 
			{
				if (!canceled)
				{
					// The first hop slides to the neighbouring page, so the removed page is not
					// showing when the list shrinks.
					mViewPager.setCurrentItem(curIndex + 1);
					VLTaskScheduler.instance.schedule(200, 0, new VLBlock()
					{
						@Override
						protected void process(boolean canceled) 
						{
							if (!PhotoGalaryActivity.this.isFinished())
							{
								if (forwardSide)
								{
									mViewPager.setCurrentItem(curIndex);
								}
								else
								{
									mViewPager.setCurrentItem(curIndex + 1);
								}
								// remove(Object) drops the first equal md5. getItemPosition
								// returns POSITION_NONE, so the notify rebuilds every page.
								mPhotoMd5s.remove(md5);
								mPagerAdapter.notifyDataSetChanged();
							}
						}
					});
				}
			}
		};
		VLTaskScheduler.instance.schedule(80, 0, task1);
	}
	
	/**
	 * Reinserts the last removed md5 and then clears the stored id to null, so a second call does
	 * nothing until another removal.
	 */
	private void revertRemovedPhotoAndSwitch()
	{
		if (mRevertRemovedPhotoId != null)
		{
			// A saved index past the end means the photo was last: it is appended, and after 200
			// ms the pager animates to the new last page.
			if (mRevertRemovedPhotoIndex >= mPhotoMd5s.size())
			{
				mPhotoMd5s.add(mRevertRemovedPhotoId);
				mPagerAdapter.notifyDataSetChanged();
				VLTaskScheduler.instance.schedule(200, 0, new VLBlock()
				{
					@Override
					protected void process(boolean canceled) 
					{
						mViewPager.setCurrentItem(mPhotoMd5s.size() - 1, true);
					}
				});
			}
			else
			{
				// Inserting at the old index shifts later pages one step right. The pager jumps
				// one page forward without animation, then 200 ms later animates one page back.
				mPhotoMd5s.add(mRevertRemovedPhotoIndex, mRevertRemovedPhotoId);
				mPagerAdapter.notifyDataSetChanged();
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, false);
				VLTaskScheduler.instance.schedule(200, 0, new VLBlock()
				{
					@Override
					protected void process(boolean canceled) 
					{
						mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
					}
				});
			}
			mRevertRemovedPhotoId = null;
			mRevertRemovedPhotoIndex = 0;
		}
	}

	@Override
	public void onFragmentCustomAction(String photoMd5, int actionType) 
	{
		mGalaryCtrl.onCustomAction(photoMd5, actionType);
	}
	
	@Override
	public void onFragmentPhotoViewTouchDown(float pointX, float pointY) 
	{
		mGalaryCtrl.onTouchDown(pointX, pointY);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// A null id is stored as null; on restore, the field then keeps its current value.
		outState.putCharSequence("mRevertRemovedPhotoId", mRevertRemovedPhotoId);
		outState.putInt("mRevertRemovedPhotoIndex", mRevertRemovedPhotoIndex);
		mGalaryCtrl.onSave(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null)
		{
			CharSequence revertidCharSequence = savedInstanceState.getCharSequence("mRevertRemovedPhotoId");
			if (revertidCharSequence != null)
			{
				mRevertRemovedPhotoId = revertidCharSequence.toString();
			}
			mRevertRemovedPhotoIndex = savedInstanceState.getInt("mRevertRemovedPhotoIndex", 0);
			// onRestoreInstanceState runs after onCreate, so the controller already exists here.
			mGalaryCtrl.onRestore(savedInstanceState);
		}
	}
	
	@Override
	public void onFragmentTapView(float pointX, float pointY) 
	{
		mGalaryCtrl.onTap(pointX, pointY);
	}

	@Override
	public void onGalaryCtrlCancelBtnClick() 
	{
		// A result is set only when extra data was supplied, that is, when the gallery was started
		// for a result.
		if (mExtraDatas != null)
		{
			if (mExtraDataChanged)
			{
				setResult(RESULT_OK);
			}
			else
			{
				setResult(RESULT_CANCELED);
			}
		}
		finish();
	}

	@Override
	public void onGalaryCtrlMakePhotoPrivacy(String photoMd5) 
	{
		// Making a photo private takes it out of this gallery just as a removal does.
		removePhotoAndSwitchNext(photoMd5);
	}

	@Override
	public void onGalaryCtrlShowToast(int textId) 
	{
		showToast(textId);
	}

	@Override
	public void onGalaryCtrlShowProcessDialog(boolean isShown, String title, String message, boolean cancelable) 
	{
		if (isShown)
		{
			showProgressDialog(title, message, cancelable);
		}
		else
		{
			hideProgressDialog();
		}
	}

	@Override
	public void onGalaryCtrlShowOkCancelDialog(String title, String message, String okLabel, String cancelLabel, boolean cancelable, VLResHandler resHandler) 
	{
		showOkCancelDialog(title, message, okLabel, cancelLabel, cancelable, resHandler);
	}
	
	@Override
	public void onGalaryCtrlShowAlertDialog(String title, String message, boolean cancelable, VLResHandler resHandler)
	{
		showAlertDialog(title, message, cancelable, resHandler);
	}

	@Override
	public void onGalaryCtrlRemovePhoto(String photoMd5) 
	{
		removePhotoAndSwitchNext(photoMd5);
	}

	@Override
	public void onGalaryCtrlRevertRemovedPhoto() 
	{
		revertRemovedPhotoAndSwitch();
	}

	@Override
	public void onGalaryCtrlStartActivity(Class<?> className) 
	{
		startActivity(className);
	}
	
	@Override
	public void onGalaryCtrlChangedExtraData() 
	{
		// The flag only ever turns on; once any edit is reported, leaving the screen returns
		// RESULT_OK.
		if (!mExtraDataChanged)
		{
			mExtraDataChanged = true;
		}
	}
	
	@Override
	public void onGalaryCtrlShowMorePopupMenu(int resourceid) 
	{
		// Any open popup is dismissed first, so at most one exists at a time.
		if (mPopupWindow != null)
		{
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.layout_galary_grampopup, null);
		
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
		
		View downloadBtn = view.findViewById(R.id.downloadbtn);
		downloadBtn.setOnClickListener(mPopupClickListener);
		View complaintBtnView = view.findViewById(R.id.complaintbtn);
		complaintBtnView.setOnClickListener(mPopupClickListener);
		
		// The popup sits at the top-right corner, pushed down by the editpanel_height dimension.
		int offsetY = (int)getResources().getDimension(R.dimen.editpanel_height);
		mPopupWindow.setAnimationStyle(R.style.PopupMenuAnimateStyle);
		mPopupWindow.showAtLocation(mViewPager, Gravity.TOP|Gravity.RIGHT, 0, offsetY);
	}
    
    /**
     * Shared by the download and complaint buttons: it closes the popup, then lets the controller
     * act on the clicked view's id.
     */
    private View.OnClickListener mPopupClickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v) 
		{
			if (mPopupWindow != null)
			{
				mPopupWindow.dismiss();
			}
			if (mGalaryCtrl != null)
			{
				mGalaryCtrl.handleMenuItemClick(v.getId());
			}
		}
	};
	
	private class GalaryPageChangeListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrollStateChanged(int state) 
		{
			// Only the dragging state reaches the controller; idle and settling are ignored.
			if (state == ViewPager.SCROLL_STATE_DRAGGING && mGalaryCtrl != null)
			{
				mGalaryCtrl.onPageScrollStateChange(state);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
		{
		}

		@Override
		public void onPageSelected(int position) 
		{
			if (mGalaryCtrl != null)
			{
				// Keeps the controller's page index in step with swipes and with the programmatic
				// page moves made during removal and undo.
				mGalaryCtrl.setPageIndex(position);
			}
		}
	}
	
	private class GalaryPagerAdapter extends FragmentPagerAdapter
	{
		public GalaryPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position) 
		{
			String photoMd5 = mPhotoMd5s.get(position);
			PhotoGalaryFragment fragment = PhotoGalaryFragment.newInstance(photoMd5, mGalaryType, mGalaryCtrl.allowCustomDragAction());
			return fragment;
		}

		@Override
		public int getCount() 
		{
			return mPhotoMd5s.size();
		}
		
		/**
		 * POSITION_NONE makes every page be recreated on notifyDataSetChanged, which is needed
		 * because removals and inserts shift positions in the md5 list.
		 */
		@Override
		public int getItemPosition(Object object) 
		{
			return POSITION_NONE;
		}

		/**
		 * FragmentPagerAdapter tags cached fragments by this id, so keying it on the md5 ties a
		 * fragment to its photo rather than to its position.
		 */
		@Override
		public long getItemId(int position) 
		{
			return mPhotoMd5s.get(position).hashCode();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) 
		{
			// Both newly created and reattached fragments pass through here, so each page that is
			// shown enters the release order.
			PhotoGalaryFragment fragment = (PhotoGalaryFragment) super.instantiateItem(container, position);
			addFragmentToReleaseBmpArray(fragment);
			return fragment;
		}
	}
}
