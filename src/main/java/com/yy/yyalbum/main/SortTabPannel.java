/*
 * Edits a tab order held as a comma-separated string of alias indices, split between a panel of
 * selected tabs and a panel of unselected ones. setSortConfigString parses the string into the
 * selected list, drops the local and cloud indices, and gives the selected indices and the
 * remaining ones to the two child views. sortConfigString rebuilds the string with the ignored
 * indices first. A click in either child view moves one index between the lists by rebuilding and
 * reparsing the string, so both panels are redrawn together.
 */
package com.yy.yyalbum.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.yy.yyalbum.R;

import java.util.ArrayList;

public class SortTabPannel extends LinearLayout implements SortTabPannelView.SortTabPannelViewItemClickListener {

	private Context mContext;
	private View mInnerPannel;
	private SortTabPannelView mSelectedPannelView;
	private SortTabPannelView mUnSelectedPannelView;
	/**
	 * Indices kept out of both panels but always written at the front of the output string, so
	 * they stay first in any saved order.
	 */
	private ArrayList<Integer> mIgnoreIndexArray;
	/**
	 * Every tab index except the ignored ones; the unselected panel shows whatever part of it is
	 * not selected.
	 */
	private ArrayList<Integer> mFullIndexArray;
	private ArrayList<Integer> mSelectedIndexArray;
	private String mSortConfigString;
	
	public SortTabPannel(Context context) {
		super(context);
		init(context);
	}
	
	public SortTabPannel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	@SuppressLint("NewApi")
	public SortTabPannel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void init(Context context) {
		mContext = context;
		mSelectedIndexArray = new ArrayList<Integer>();
		mIgnoreIndexArray = new ArrayList<Integer>();
		mIgnoreIndexArray.add(TabBarSortManager.TAB_ALIAS_INDEX_LOCAL);
		mIgnoreIndexArray.add(TabBarSortManager.TAB_ALIAS_INDEX_CLOUD);
		
		mFullIndexArray = new ArrayList<Integer>();
		mFullIndexArray.add(TabBarSortManager.TAB_ALIAS_INDEX_LOCAL);
		mFullIndexArray.add(TabBarSortManager.TAB_ALIAS_INDEX_CLOUD);
		mFullIndexArray.add(TabBarSortManager.TAB_ALIAS_INDEX_LOCATION);
		mFullIndexArray.add(TabBarSortManager.TAB_ALIAS_INDEX_PERSON);
		mFullIndexArray.add(TabBarSortManager.TAB_ALIAS_INDEX_SQUARE);
		mFullIndexArray.add(TabBarSortManager.TAB_ALIAS_INDEX_BABY);
		// After removal this holds 2,3,5,4 (location, person, square, baby), which fixes the order
		// in which unselected tabs appear.
		mFullIndexArray.removeAll(mIgnoreIndexArray);
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		if (inflater == null)
			return ;
		
		mInnerPannel = inflater.inflate(R.layout.sorttab_pannel, null);
		if (mInnerPannel == null)
			return ;
		
		mInnerPannel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(mInnerPannel);
		
		mSelectedPannelView = (SortTabPannelView)findViewById(R.id.sorttab_selectedview);
		if (mSelectedPannelView != null) {
			mSelectedPannelView.setItemClickListener(this);
		}
		
		mUnSelectedPannelView = (SortTabPannelView)findViewById(R.id.sorttab_unselectedview);
		if (mUnSelectedPannelView != null) {
			mUnSelectedPannelView.setItemClickListener(this);
		}
	}
	
	public void setSortConfigString(String configString) {
		mSortConfigString = configString;
		// Each piece goes through Integer.valueOf, so an empty or non-numeric piece throws
		// NumberFormatException. Example: "0,1,3,2" gives selected [3,2] once 0 and 1 are removed,
		// and unselected [5,4] from [2,3,5,4].
		String[] configIndexs = configString.split(",");
		if (configIndexs != null) {
			mSelectedIndexArray.clear();
			for (int i = 0; i<configIndexs.length; i++) {
				mSelectedIndexArray.add(Integer.valueOf(configIndexs[i]));
			}
			mSelectedIndexArray.removeAll(mIgnoreIndexArray);
			// Relies on the child views found in init; the view keeps this same list object rather
			// than a copy.
			mSelectedPannelView.setIndexArray(mSelectedIndexArray);
			
			ArrayList<Integer> unSelectedArray = new ArrayList<Integer>();
			unSelectedArray.addAll(mFullIndexArray);
			unSelectedArray.removeAll(mSelectedIndexArray);
			mUnSelectedPannelView.setIndexArray(unSelectedArray);
		}
	}
	
	public String sortConfigString() {
		// Every entry gets a trailing comma, e.g. ignored [0,1] and selected [3,2] give
		// "0,1,3,2,"; String.split drops trailing empty strings, so the result parses back
		// cleanly.
		mSortConfigString = "";
		for (int i = 0; i<mIgnoreIndexArray.size(); i++) {
			mSortConfigString = mSortConfigString + String.valueOf(mIgnoreIndexArray.get(i)) + ",";
		}
		for (int i = 0; i<mSelectedIndexArray.size(); i++) {
			mSortConfigString = mSortConfigString + String.valueOf(mSelectedIndexArray.get(i)) + ",";
		}
		return mSortConfigString;
	}

	@Override
	public void onClickTabItem(View view, int aliasIndex) {
		if (mSelectedPannelView == view) {
			// Boxing with Integer.valueOf selects remove(Object), which removes by value; a plain
			// int would remove by position instead.
			mSelectedIndexArray.remove(Integer.valueOf(aliasIndex));
			setSortConfigString(sortConfigString());
		} else if (mUnSelectedPannelView == view) {
			// Appended at the end, so a newly chosen tab goes last among the selected ones.
			mSelectedIndexArray.add(Integer.valueOf(aliasIndex));
			setSortConfigString(sortConfigString());
		}
	}

}
