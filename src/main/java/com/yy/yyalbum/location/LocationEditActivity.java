/*
 * Lets the user assign a typed location name to a set of photos passed in by MD5. Preparation
 * copies the given set into a picked list, gathers photos of the unknown-location group not
 * already in the set as extra candidates, and collects known location names for autocomplete. The
 * list shows a title row, grid rows of three for the given photos, then a second title followed,
 * when expanded, by grid rows for the candidates. Confirm merges both picked lists, writes the
 * name through PhotoModel and returns RESULT_OK to the starting fragment.
 */
package com.yy.yyalbum.location;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.location.LocationEditGridType.LocationEditGridData;
import com.yy.yyalbum.location.LocationGroups.DateGroup;
import com.yy.yyalbum.location.LocationGroups.LocationGroup;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.vl.VLListView;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

import java.util.ArrayList;
import java.util.List;

public class LocationEditActivity extends YYAlbumBaseActivity implements OnClickListener {
	private DefaultRightTopBar			mTopbar;
	private VLListView					mListView;
	private AutoCompleteTextView		mInputView;
	private View						mConfirmBtn;

	private PhotoModel					mPhotoModel;
	private List<String>				mSelection;

	public static final String			KEY_PHOTO_MD5S = "key_photo_md5s";
	public static final int				REQ_EDIT = 1;

	/**
	 * The result is delivered to the fragment's onActivityResult with request code REQ_EDIT.
	 */
	public static void startActivity (Fragment fragment, ArrayList<String> selection) {
		Intent intent = new Intent (fragment.getActivity (), LocationEditActivity.class);
		intent.putStringArrayListExtra (KEY_PHOTO_MD5S, selection);
		fragment.startActivityForResult (intent, REQ_EDIT);
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		
		mPhotoModel = getModel (PhotoModel.class);

		mSelection = getIntent ().getStringArrayListExtra (KEY_PHOTO_MD5S);
		// A missing extra becomes an empty list so later code never meets null.
		if (mSelection == null) {
			mSelection = new ArrayList<String> ();
		}

		setContentView (R.layout.location_edit);

		mInputView = (AutoCompleteTextView)findViewById (R.id.locationEditInput);
		mInputView.setOnClickListener (this);
		mInputView.setDropDownBackgroundResource (R.drawable.bg_name_pulldown);
		// Starts with no suggestions; onUpdateUi swaps in an adapter over the known names.
		mInputView.setAdapter (new ArrayAdapter<String> (this, R.layout.layout_name_item, new String [0]));

		mTopbar = (DefaultRightTopBar)findViewById (R.id.topbar);
		mTopbar.setTitle (R.string.location_edit_title);

		mConfirmBtn = findViewById (R.id.locationEditConfirmBtn);
		mConfirmBtn.setOnClickListener (this);

		mListView = new VLListView (this, (ListView)findViewById (R.id.locationEditList));
		mListView.registerType (LocationEditGridType.class);
		mListView.registerType (LocationEditTitleType.class);
		mListView.registerType (LocationEditOtherTitleType.class);
		mListView.listView ().setDivider (null);
	}

	@Override
	protected Object onUpdatePrepare () {
		LocationEditData data = new LocationEditData ();
		data.mLocationEditActivity = this;
		data.mSelection = mSelection;
		data.mSelected = new ArrayList<String> (mSelection);
		data.mOtherSelection = new ArrayList<String> ();
		data.mOtherSelected = new ArrayList<String> ();
		data.mLocations = new ArrayList<String> ();
		data.mOtherExpanded = false;

		List<LocationGroup> locations = mPhotoModel.getLocationGroups ();
		for (LocationGroup locationGroup : locations) {
			// Photos of the unknown-location group become the "other" candidates
			if (locationGroup.mName.equals ("未知地点") == true) {
				for (DateGroup dateGroup : locationGroup.mDateGroups) {
					for (String md5 : dateGroup.mPhotoMd5s) {
						// Candidates skip photos already in the given set; each check is a linear
						// indexOf scan.
						if (data.mSelection.indexOf (md5) < 0) {
							data.mOtherSelection.add (md5);
						}
					}
				}
			} else {
				// Names are kept once each, in the order first met.
				if (data.mLocations.indexOf (locationGroup.mName) < 0) {
					data.mLocations.add (locationGroup.mName);
				}
			}
		}
		return data;
	}

	@Override
	protected void onUpdateUi () {
		LocationEditData data = (LocationEditData)mPreparedData;
		mInputView.setAdapter (new ArrayAdapter<String> (this, R.layout.layout_name_item, data.mLocations));
		mListView.dataClear ();
		mListView.dataAddTail (LocationEditTitleType.class, data);
		// Rows of three, rounded up: 7 photos give (7 - 1) / 3 + 1 = 3 rows, and 0 photos give -1
		// / 3 + 1 = 1 row because integer division truncates toward zero.
		int count = (data.mSelection.size () - 1) / 3 + 1;
		for (int index = 0; index < count; index ++) {
			mListView.dataAddTail (LocationEditGridType.class, new LocationEditGridData (data, 0, index));
		}
		mListView.dataAddTail (LocationEditOtherTitleType.class, data);
		// Candidate grid rows use section 1 and are added only while the candidate section is
		// expanded.
		if (data.mOtherExpanded == true) {
			count = (data.mOtherSelection.size () - 1) / 3 + 1;
			for (int index = 0; index < count; index ++) {
				mListView.dataAddTail (LocationEditGridType.class, new LocationEditGridData (data, 1, index));
			}
		}
		mListView.dataCommit ();
	}

	@Override
	public void onClick (View view) {
		if (view == mInputView) {
			mInputView.showDropDown ();
		} else if (view == mConfirmBtn) {
			// mPreparedData is cast without a type check and is null until preparation has
			// produced data, in which case the tap does nothing.
			LocationEditData data = (LocationEditData)mPreparedData;
			if (data != null) {
				List<String> selection = new ArrayList<String> ();
				selection.addAll (data.mSelected);
				selection.addAll (data.mOtherSelected);
				// An empty selection is reported first, then an empty name; only when both are
				// non-empty are the photos updated and the screen closed.
				if (selection.size () == 0) {
					showToast ("没有选择图片");
				} else {
					String location = mInputView.getText ().toString ();
					if (location.length () == 0) {
						showToast ("请输入地点名称");
					} else {
						mPhotoModel.updatePhotosLocation (selection, location);
						setResult (RESULT_OK);
						finish ();
					}
				}
			}
		}
	}
}
