/*
 * Lays out one horizontal row of tab items, one for each alias index in its list, each with an
 * icon, a title and a button tagged with that index. setIndexArray replaces the list and rebuilds
 * every child through notifyDataSetChanged. A click on a tagged button is passed to the listener
 * together with this view, so one listener can tell which of several panels it came from.
 * onMeasure gives each child a quarter of the row width.
 */
package com.yy.yyalbum.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.yyalbum.R;

import java.util.ArrayList;

public class SortTabPannelView extends LinearLayout implements View.OnClickListener {
	/**
	 * Fixed divisor for child width: the row leaves room for four items however many are present.
	 */
	public static final int TABPANNEL_TABCOUNT = 4;

	public interface SortTabPannelViewItemClickListener {
		public void onClickTabItem(View view, int aliasIndex);
	}

	private Context mContext;
	private SortTabPannelViewItemClickListener mItemClickListener;
	private ArrayList<Integer> mIndexArray;

	public SortTabPannelView(Context context) {
		super(context);
		init(context);
	}

	public SortTabPannelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	public SortTabPannelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void init(Context context) {
		mContext = context;
		mIndexArray = new ArrayList<Integer>();
		LayoutParams params = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		setOrientation(LinearLayout.HORIZONTAL);
	}
	
	public void setItemClickListener(SortTabPannelViewItemClickListener listener) {
		mItemClickListener = listener;
	}
	
	public void setIndexArray(ArrayList<Integer> indexArray) {
		// Stores the caller's list itself, so later changes to that list show up on the next
		// rebuild.
		mIndexArray = indexArray;
		notifyDataSetChanged();
	}
	
	public ArrayList<Integer> getIndexArray() {
		return mIndexArray;
	}
	
	public void notifyDataSetChanged() {
		// Children are rebuilt from scratch on every call.
		removeAllViews();
		View oneView = null;
		if (mIndexArray != null) {
			for (int i = 0; i < mIndexArray.size(); i++) {
				oneView = generateTabItem(mIndexArray.get(i));
				if (oneView != null) {
					addView(oneView);
				}
			}
			
			// When no index produced a view, an invisible placeholder is added so the row still
			// holds one item-sized child; a null list leaves the row empty.
			if (getChildCount() == 0) {
				addView(generateBlankItem());
			}
		}
	}
	
	public View generateTabItem(int aliasIndex) {
		// Local (0), cloud (1), negative values and anything at or above the max value get no
		// item.
		if ((aliasIndex <= TabBarSortManager.TAB_ALIAS_INDEX_CLOUD)
				|| (aliasIndex >= TabBarSortManager.TAB_ALIAS_INDEX_MAXVALUE))
			return null;
		View view = null;
		int tabIconResId = 0;
		int tabTitleResId = 0;
		switch (aliasIndex) {
		case TabBarSortManager.TAB_ALIAS_INDEX_LOCATION:
			tabIconResId = R.drawable.tabsort_location;
			tabTitleResId = R.string.sorttabactivity_location_album;
			break;
		case TabBarSortManager.TAB_ALIAS_INDEX_PERSON:
			tabIconResId = R.drawable.tabsort_person;
			tabTitleResId = R.string.sorttabactivity_person_album;
			break;
		case TabBarSortManager.TAB_ALIAS_INDEX_BABY:
			tabIconResId = R.drawable.tabsort_baby;
			tabTitleResId = R.string.sorttabactivity_baby_album;
			break;
		case TabBarSortManager.TAB_ALIAS_INDEX_SQUARE:
			tabIconResId = R.drawable.tabsort_square;
			tabTitleResId = R.string.sorttabactivity_square;
			break;
		}
		
		if ((tabIconResId == 0) || (tabTitleResId == 0))
			return null;
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		if (inflater == null)
			return null;
		
		view = inflater.inflate(R.layout.sorttab_item, null);
		if (view != null) {
			ImageView iconImageView = (ImageView) view.findViewById(R.id.tabitem_icon);
			if (iconImageView != null) {
				iconImageView.setImageResource(tabIconResId);
			}
			
			TextView tabItemTextView = (TextView) view.findViewById(R.id.tabitem_name);
			if (tabItemTextView != null) {
				tabItemTextView.setText(tabTitleResId);;
			}
			
			Button tabItemBtn = (Button) view.findViewById(R.id.tabitem_btn);
			if (tabItemBtn != null) {
				// The tag carries the alias index that onClick reads back; the boxed Integer
				// matches its instanceof check.
				tabItemBtn.setTag(Integer.valueOf(aliasIndex));
				tabItemBtn.setOnClickListener(this);
			}
		}
		return view;
	}
	
	public View generateBlankItem() {
		View view = null;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		if (inflater != null) {
			view = inflater.inflate(R.layout.sorttab_item, null);
			// Reuses the item layout so the placeholder takes up the same space; only its button
			// is hidden.
			Button btn = (Button) view.findViewById(R.id.tabitem_btn);
			if (btn != null) {
				btn.setVisibility(INVISIBLE);
			}
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		// Only buttons with an Integer tag are forwarded, so the placeholder, whose button has no
		// tag, never reports a click.
		if (v instanceof Button && v.getTag() instanceof Integer) {
			if (mItemClickListener != null) {
				mItemClickListener.onClickTabItem(this, (Integer)v.getTag());
			}
		}
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int measureMode = MeasureSpec.getMode(widthMeasureSpec);
		// With an UNSPECIFIED width the first measurement stands and children keep their own
		// widths.
		if (measureMode == MeasureSpec.UNSPECIFIED) {
			return ;
		} else {
			int myWidth = getMeasuredWidth();
			// Example: a measured width of 720 gives 180 per child; integer division drops any
			// remainder.
			int perChildWidth = myWidth/TABPANNEL_TABCOUNT;
			View oneview = null;
			for (int i = 0; i<getChildCount(); i++) {
				oneview = getChildAt(i);
				if (oneview != null) {
					ViewGroup.LayoutParams lp = oneview.getLayoutParams();
					// The children's layout params are changed in place, so the second
					// super.onMeasure below is needed for the new widths to take effect.
					lp.width = perChildWidth;
					lp.height = LayoutParams.WRAP_CONTENT;
				}
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
