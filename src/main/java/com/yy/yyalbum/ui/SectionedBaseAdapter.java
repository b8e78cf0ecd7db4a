package com.yy.yyalbum.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter over sections: each section is one header row followed by its item rows, and every
 * section has a header even when it has no rows. For example counts {2, 0, 1} give the rows
 * H0 r r H1 H2 r.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;

	/** Flat position of each section's header, with the total row count at the end; null = stale. */
	private int[] mHeaderPositions;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	private int[] headerPositions() {
		if (mHeaderPositions == null) {
			int count = getSectionCount();
			int[] positions = new int[count + 1];
			for (int i = 0; i < count; i++) {
				// Each section adds one header plus its rows. Counts {2, 0, 1} give {0, 3, 4, 6}.
				positions[i + 1] = positions[i] + 1 + getCountForSection(i);
			}
			// The cache holds until a notify call, so a subclass changing counts must notify or
			// rows go stale.
			mHeaderPositions = positions;
		}
		return mHeaderPositions;
	}

	@Override
	public void notifyDataSetChanged() {
		// The cache is cleared before observers are told, so they read counts from the new data.
		mHeaderPositions = null;
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		mHeaderPositions = null;
		super.notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		int[] positions = headerPositions();
		// The last entry is the total row count; with no sections it is 0.
		return positions[positions.length - 1];
	}

	/**
	 * The section the row belongs to; positions before the first row give section 0.
	 */
	public int getSectionForPosition(int position) {
		int[] positions = headerPositions();
		int section = 0;
		// This is a linear scan that stops at the last section, so positions at or past the end
		// map to it. With {0, 3, 4, 6}, position 3 gives 1 and 5 gives 2.
		while (section + 2 < positions.length && positions[section + 1] <= position) {
			section++;
		}
		return section;
	}

	public boolean isSectionHeader(int position) {
		return headerPositions()[getSectionForPosition(position)] == position;
	}

	/**
	 * The row's index within its section, or -1 for a header row.
	 */
	public int getPositionInSectionForPosition(int position) {
		// With {0, 3, 4, 6}, position 5 gives 5 - 4 - 1 = 0.
		return position - headerPositions()[getSectionForPosition(position)] - 1;
	}

	@Override
	public Object getItem(int position) {
		int section = getSectionForPosition(position);
		// Header rows have no item, so they give null here and id 0 below.
		return isSectionHeader(position) ? null : getItem(section, getPositionInSectionForPosition(position));
	}

	@Override
	public long getItemId(int position) {
		int section = getSectionForPosition(position);
		return isSectionHeader(position) ? 0 : getItemId(section, getPositionInSectionForPosition(position));
	}

	@Override
	public int getViewTypeCount() {
		// Two types keep header and item views from being recycled into each other.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		if (isSectionHeader(position)) {
			return getSectionHeaderView(section, convertView, parent);
		}
		return getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
	}
}
