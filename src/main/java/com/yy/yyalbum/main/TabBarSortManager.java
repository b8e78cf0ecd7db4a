/*
 * Keeps the user's top-bar tab order as a list of alias indices, loaded from per-user shared
 * preferences, and maps between a tab's position (sort index) and its identity (alias index).
 * Callers use the sort-index methods to get the fragment, icons, title and item ID for each
 * position; the alias-index methods read fixed resource tables indexed by alias.
 * resetConfigSortIndexString replaces the order, clears cached fragments, notifies the context if
 * it implements TabBarSortCallBack and saves the string. The constructor reads preferences at
 * once, so getUid runs during construction.
 */
package com.yy.yyalbum.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseFragment;
import com.yy.yyalbum.baby.BabyFragment;
import com.yy.yyalbum.cloud.CloudFragment;
import com.yy.yyalbum.local.LocalFragment;
import com.yy.yyalbum.location.LocationFragment;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.person.PersonFragment;
import com.yy.yyalbum.square.SquareFragment;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;

import java.util.ArrayList;

public class TabBarSortManager {
	
	/**
	 * Alias indices double as positions in the three resource arrays below, so they run 0 to 5 in
	 * the same order as those arrays.
	 */
	public static final int TAB_ALIAS_INDEX_LOCAL = 0;
	public static final int TAB_ALIAS_INDEX_CLOUD = 1;
	public static final int TAB_ALIAS_INDEX_LOCATION = 2;
	public static final int TAB_ALIAS_INDEX_PERSON = 3;
	public static final int TAB_ALIAS_INDEX_BABY = 4;
	public static final int TAB_ALIAS_INDEX_SQUARE = 5;
	public static final int TAB_ALIAS_INDEX_MAXVALUE = 6;

	public static final String MAINTABBAR_PREFS_NAME = "MainTabbarPrefs";
	public static final String MAINTABBAR_PREFS_SORTORDER_KEY = "MAINTABBAR_PREFS_SORTORDER_KEY";
	/**
	 * Resolves to "0,1,2,3,4,5".
	 */
	public static final String MAINTABBAR_SORTORDER_DEFAULT = 
			String.valueOf(TAB_ALIAS_INDEX_LOCAL) + "," +
			String.valueOf(TAB_ALIAS_INDEX_CLOUD) + "," +
			String.valueOf(TAB_ALIAS_INDEX_LOCATION) + "," +
			String.valueOf(TAB_ALIAS_INDEX_PERSON) + "," +
			String.valueOf(TAB_ALIAS_INDEX_BABY) + "," +
			String.valueOf(TAB_ALIAS_INDEX_SQUARE);

	private String mSortConfigString = null;
	/**
	 * Fragment cache keyed by sort index, not alias index, which is why it is cleared whenever the
	 * order changes.
	 */
	private SparseArray<YYAlbumBaseFragment> mFragments = new SparseArray<YYAlbumBaseFragment>();
	/**
	 * Position i holds the alias index of the i-th tab.
	 */
	private ArrayList<Integer> mCustomSortIndexArray = new ArrayList<Integer>();
	private Context mContext;
	private TabBarSortCallBack mSortCallback = null;

	/**
	 * Indexed by alias index, as are the two arrays after it.
	 */
	private final int[] mNormalIcons = new int[] {
			R.drawable.topbar_tab_local_normal, R.drawable.topbar_tab_cloud_normal,
			R.drawable.topbar_tab_location_normal, R.drawable.topbar_tab_person_normal,
			R.drawable.topbar_tab_baby_normal, R.drawable.topbar_tab_square_normal };

	private final int[] mPressedIcons = new int[] {
			R.drawable.topbar_tab_local_pressed, R.drawable.topbar_tab_cloud_pressed,
			R.drawable.topbar_tab_location_pressed, R.drawable.topbar_tab_person_pressed,
			R.drawable.topbar_tab_baby_pressed, R.drawable.topbar_tab_square_pressed };

	private final int[] mTopbarTitles = new int[] {
			R.string.topbar_local_title, R.string.topbar_cloud_title,
			R.string.topbar_location_title, R.string.topbar_person_title,
			R.string.topbar_baby_title, R.string.topbar_square_title };
	
	public TabBarSortManager(Context context) {
		mContext = context;
		// The callback is set only when the context itself implements TabBarSortCallBack.
		if ((mContext != null) && (mContext instanceof TabBarSortCallBack)) {
			mSortCallback = (TabBarSortCallBack)mContext;
		}
		loadTabBarSortConfig();
	}
	
	public static interface TabBarSortCallBack {
		public abstract void onTabBarSortFinished();
	}
	
	private int getUid() {
		final NetModel netModel = VLApplication.instance().getModel(NetModel.class);
		int uid = netModel.sdkUserData().uid;
		return uid;
	}
	
	private void loadTabBarSortConfig() {
		// The file name has the uid appended, e.g. uid 42 gives "MainTabbarPrefs42", so each user
		// keeps a separate order; a missing key yields "".
		mSortConfigString = mContext.getSharedPreferences(
				MAINTABBAR_PREFS_NAME + getUid(),
                Context.MODE_PRIVATE).getString(MAINTABBAR_PREFS_SORTORDER_KEY, "");
		
		if (mSortConfigString.equals("")) {
			mSortConfigString = MAINTABBAR_SORTORDER_DEFAULT;
		}
		
		// Entries are parsed without range or duplicate checks; out-of-range aliases later give 0
		// resource IDs or null fragments.
		String[] configSortIndex = mSortConfigString.split(",");
		if (configSortIndex != null) {
			for (int i = 0; i<configSortIndex.length; i++) {
				mCustomSortIndexArray.add(Integer.valueOf(configSortIndex[i]));
			}
		}
	}
	
	public void resetConfigSortIndexString(String configString) {
		// A null string leaves the current order in place, but the callback and the write below
		// still run.
		if (configString != null) {
			String[] configSortIndex = configString.split(",");
			if (configSortIndex != null) {
				mSortConfigString = configString;
				mCustomSortIndexArray.clear();
				// Cached fragments are dropped because their sort index may now point to a
				// different tab.
				mFragments.clear();
				for (int i = 0; i<configSortIndex.length; i++) {
					mCustomSortIndexArray.add(Integer.valueOf(configSortIndex[i]));
				}
			}
		}
		
		// Fires before the preferences write, but after the in-memory order is updated, so the
		// listener already sees the new order.
		if (mSortCallback != null) {
			mSortCallback.onTabBarSortFinished();
		}
		
		SharedPreferences sp = mContext.getSharedPreferences(
				MAINTABBAR_PREFS_NAME + getUid(),
                Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(MAINTABBAR_PREFS_SORTORDER_KEY, configString);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	
	public YYAlbumBaseFragment getAliasIndexFragment(int aliasIndex) {
		YYAlbumBaseFragment fragment = null;
		
		switch (aliasIndex) {
		case TAB_ALIAS_INDEX_LOCAL:
			fragment = new LocalFragment();
			break;
		case TAB_ALIAS_INDEX_CLOUD:
			fragment = new CloudFragment();
			break;
		case TAB_ALIAS_INDEX_LOCATION:
			fragment = new LocationFragment();
			break;
		case TAB_ALIAS_INDEX_PERSON:
			fragment = new PersonFragment();
			break;
		case TAB_ALIAS_INDEX_BABY:
			fragment = new BabyFragment();
			break;
		case TAB_ALIAS_INDEX_SQUARE:
			fragment = new SquareFragment();
			break;
		default:
			// An unknown alias trips the debug assert and returns null.
			VLDebug.Assert(false);
			break;
		}
		
		return fragment;
	}
	
	public int getAliasIndexNormalIconResId(int aliasIndex) {
		// Out-of-range aliases return 0, meaning no resource.
		if (aliasIndex >= TAB_ALIAS_INDEX_MAXVALUE
				|| aliasIndex < 0) {
			return 0;
		} else {
			return mNormalIcons[aliasIndex];
		}
	}
	
	public int getAliasIndexPressedIconResId(int aliasIndex) {
		if (aliasIndex >= TAB_ALIAS_INDEX_MAXVALUE
				|| aliasIndex < 0) {
			return 0;
		} else {
			return mPressedIcons[aliasIndex];
		}
	}
	
	public int getAliasIndexTopbarTitleResId(int aliasIndex) {
		if (aliasIndex >= TAB_ALIAS_INDEX_MAXVALUE
				|| aliasIndex < 0) {
			return 0;
		} else {
			return mTopbarTitles[aliasIndex];
		}
	}
	
	public int aliasIndexToSortIndex(int aliasIndex) {
		int sortIndex = -1;
		// Linear scan returning the first position that holds the alias, or -1 if none does.
		for (int i = 0; i<mCustomSortIndexArray.size(); i++) {
			if (mCustomSortIndexArray.get(i).intValue() == aliasIndex) {
				sortIndex = i;
				break;
			}
		}
		return sortIndex;
	}
	
	public int sortIndexToAliasIndex(int sortIndex) {
		int aliasIndex = -1;
		// Only the upper bound is checked, returning -1 past the end, so callers must pass a
		// non-negative index; the sort-index methods below share this rule.
		if (sortIndex < mCustomSortIndexArray.size()) {
			aliasIndex = mCustomSortIndexArray.get(sortIndex);
		}
		return aliasIndex;
	}
			
	/**
	 * Always builds a new fragment; caching goes separately through putSortIndexFragment and
	 * getExistSortIndexFragment.
	 */
	public YYAlbumBaseFragment getSortIndexFragment(int sortIndex) {
		YYAlbumBaseFragment fragment = null;
		if (sortIndex < mCustomSortIndexArray.size()) {
			int aliasIndex = mCustomSortIndexArray.get(sortIndex);
			if (aliasIndex >= 0 && aliasIndex < TAB_ALIAS_INDEX_MAXVALUE) {
				fragment = getAliasIndexFragment(aliasIndex);
			}
		}
		return fragment;
	}
	
	public void putSortIndexFragment(YYAlbumBaseFragment fragment, int sortIndex) {
		if ((fragment != null) && (sortIndex >= 0)) {
			// Null fragments and negative positions are ignored.
			mFragments.put(sortIndex, fragment);
		}
	}
	
	public YYAlbumBaseFragment getExistSortIndexFragment(int sortIndex) {
		// Returns null if nothing is cached for that position, including after a reset.
		return mFragments.get(sortIndex);
	}
	
	public long getSortIndexItemId(int sortIndex) {
		long itemId = -1;
		if (sortIndex < mCustomSortIndexArray.size()) {
			int aliasIndex = mCustomSortIndexArray.get(sortIndex);
			// The item ID is the alias index itself, so it follows the tab rather than its
			// position.
			itemId = aliasIndex;
		}

		return itemId;
	}
	
	public int getSortIndexNormalIconResId(int sortIndex) {
		int resId = 0;
		if (sortIndex < mCustomSortIndexArray.size()) {
			int aliasIndex = mCustomSortIndexArray.get(sortIndex);
			resId = getAliasIndexNormalIconResId(aliasIndex);
		}
		return resId;
	}
	
	public int getSortIndexPressedIconResId(int sortIndex) {
		int resId = 0;
		if (sortIndex < mCustomSortIndexArray.size()) {
			int aliasIndex = mCustomSortIndexArray.get(sortIndex);
			resId = getAliasIndexPressedIconResId(aliasIndex);
		}
		return resId;
	}
	
	public int getSortIndexTopbarTitleResId(int sortIndex) {
		int resId = 0;
		if (sortIndex < mCustomSortIndexArray.size()) {
			int aliasIndex = mCustomSortIndexArray.get(sortIndex);
			resId = getAliasIndexTopbarTitleResId(aliasIndex);
		}
		return resId;
	}
	
	public int getSortIndexFragmentCount() {
		// Counts every parsed entry, duplicates and out-of-range ones included.
		return mCustomSortIndexArray.size();
	}
	
	public String getSortConfigString() {
		return mSortConfigString;
	}
}
