/*
 * Adapter for a sectioned country list of SimpleListData rows: header rows use category_item and
 * are disabled, other rows show a Country's name and "+prefix" in a layout that can be swapped. It
 * also serves as a SectionIndexer over the fixed letters A to Z, mapping sections to positions
 * with per-letter row counts that the loader writes into mCounts. getSectionIndex turns a string
 * into a letter slot, passing non-alphabetic text through Pinyin and clamping the result into
 * 0..25.
 */
package com.yy.yyalbum.login;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.util.MyTextUtil;
import com.yy.yyalbum.util.Pinyin;

import java.util.List;

public class SimpleArrayAdapter extends ArrayAdapter<SimpleListData> implements SectionIndexer {
	/**
	 * Subtracted from a first letter to get its slot, e.g. 'C' - 'A' = 2.
	 */
	private static final char START_CHAR = 'A';
	public static String[] SECTIONS = {
		"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
		"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
	};
	
	/**
	 * One count per letter, filled from outside through counts(); getPositionForSection reads it.
	 */
	private int mCounts[] = new int[SECTIONS.length];
	private int mItemLayoutResId = android.R.layout.simple_list_item_1;
	/**
	 * Row data equal to this object is shown checked when the row view is a CheckedTextView.
	 */
	private Object mCurSelObj; 
	
	public SimpleArrayAdapter(
			Context context, 
			int resource, 
			int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public SimpleArrayAdapter(
			Context context, 
			int resource, 
			int textViewResourceId, 
			SimpleListData[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public SimpleArrayAdapter(
			Context context, 
			int resource, 
			int textViewResourceId, 
			List<SimpleListData> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public SimpleArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public SimpleArrayAdapter(Context context, int textViewResourceId,
			SimpleListData[] objects) {
		super(context, textViewResourceId, objects);
	}

	public SimpleArrayAdapter(Context context, int textViewResourceId,
			List<SimpleListData> objects) {
		super(context, textViewResourceId, objects);
	}
 
	public void setItemLayout(int resId) {
		mItemLayoutResId = resId;
	}
	
	public void setCurSelObj(Object obj) {
		mCurSelObj = obj;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SimpleListData item = getItem(position);
		// Recycled views match the row kind because getItemViewType returns 1 for headers and 0
		// otherwise, with getViewTypeCount 2.
		if (item.isSection) {
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.category_item, null);
			}
			((TextView) convertView).setText(item.title);
		} else {
			if (convertView == null) {
				convertView = View.inflate(getContext(), mItemLayoutResId, null);
			}
			// Each non-header row's data is cast to Country, and the item layout must contain
			// tv_country_name and tv_country_code.
			Country country = (Country) item.data;
			TextView tvCountryName = (TextView) convertView.findViewById(R.id.tv_country_name);
			TextView tvCountryCode = (TextView) convertView.findViewById(R.id.tv_country_code);
			tvCountryName.setText(country.name);
			tvCountryCode.setText("+" + country.prefix);
			if (convertView instanceof CheckedTextView) {
				((CheckedTextView) convertView).setChecked(mCurSelObj != null && item.data.equals(mCurSelObj));
			}
		}
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		SimpleListData item = getItem(position);
		return item.isSection ? 1 : 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public boolean isEnabled(int position) {
		SimpleListData item = getItem(position);
		return !item.isSection;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Sums the counts of all earlier letters; with A=3 and B=4 rows, section 2 starts at
		// position 7. Index 0 or less gives 0, 26 or more gives getCount().
		if (sectionIndex <= 0) {
			return 0;
		} else if (sectionIndex >= SECTIONS.length){
			return this.getCount();
		} else {
			int count = 0;
			for (int i = 0; i < sectionIndex; i++) {
				count += mCounts[i];
			}
			return count;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		// Positions past the end fall into the last section.
		if (position >= this.getCount()) {
			return SECTIONS.length - 1;
		}
		
		SimpleListData data = getItem(position);
		if (data.isSection) {
			return getSectionIndex(data.title);
		}
		// Country rows are placed by the pinyin of their name.
		return getSectionIndex(Pinyin.getPinYin(getContext(), ((Country) data.data).name));
	}

	@Override
	public Object[] getSections() {
		return SECTIONS;
	}
	
	public int getSectionIndex(String pinyin) {
		// Empty input falls into the first slot.
		if (MyTextUtil.isEmpty(pinyin)) {
			return 0;
		}
		
		int index = 0;
		if (MyTextUtil.isFirstLetterAlpha(pinyin)) {
			index = ((int)pinyin.charAt(0)) - START_CHAR;
		} else {
			String _pinyin = Pinyin.getPinYin(getContext(), pinyin);
			
			if (MyTextUtil.isFirstLetterAlpha(_pinyin)) {
				index = ((int)_pinyin.charAt(0)) - START_CHAR;
			} else {
				// If neither the text nor its pinyin starts with a letter, the last slot is used.
				index = SECTIONS.length - 1;
			}
		}
		// Clamps the index into 0..SECTIONS.length-1.
		if (index <= 0) {
			return 0;
		} else if (index >= SECTIONS.length) {
			return SECTIONS.length - 1;
		} 
		return index;
	}
	
	/**
	 * Returns the live array, so writes by the caller change the section positions.
	 */
	public int[] counts() {
		return mCounts;
	}
	
	/**
	 * Returns null for indexes outside 0..25.
	 */
	public String getSectionName(int section) {
		if (section < 0 || section >= SECTIONS.length) {
			return null;
		}
		return SECTIONS[section];
	}
}
