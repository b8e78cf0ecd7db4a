/*
 * Feeds a grid of share targets. setItems stores the list and redraws, and getView fills each
 * cell, reusing a recycled view when there is one, with its icon and label. It then works out the
 * cell's column and row from the parent GridView's column count and hides the divider lines on the
 * grid's outer edge.
 */
package com.yy.yyalbum.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.yy.yyalbum.R;

import java.util.List;

/**
 * Share targets as a grid of icon + label cells with divider lines between them: the last
 * column has no right line and the last row no bottom line.
 */
public class ShareGridAdapter extends BaseAdapter {

	public static class Item {
		public int iconId;
		public int textId;

		public Item() {
		}
	}

	private Context mContext;
	private List<Item> mItems;

	public ShareGridAdapter(Context context) {
		mContext = context;
	}

	public void setItems(List<Item> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_share, parent, false);
		}
		Item item = mItems.get(position);
		((ImageView) convertView.findViewById(R.id.share_icon)).setImageResource(item.iconId);
		((TextView) convertView.findViewById(R.id.share_text)).setText(item.textId);

		// Falls back to one column when the parent is not a GridView or reports no positive count,
		// so the modulo and divisions below never divide by zero.
		int columns = 1;
		if (parent instanceof GridView && ((GridView) parent).getNumColumns() > 0) {
			columns = ((GridView) parent).getNumColumns();
		}
		// Rounds up: 7 items in 3 columns give (7 + 2) / 3 = 3 rows.
		int rows = (getCount() + columns - 1) / columns;
		// With 7 items and 3 columns, position 5 gives 5 % 3 = 2, the last column, and 5 / 3 = 1,
		// not the last row; position 6 gives column 0 and row 2, the last row.
		boolean lastColumn = position % columns == columns - 1;
		boolean lastRow = position / columns == rows - 1;
		convertView.findViewById(R.id.share_item_rightline).setVisibility(lastColumn ? View.INVISIBLE : View.VISIBLE);
		convertView.findViewById(R.id.share_item_bottomline).setVisibility(lastRow ? View.INVISIBLE : View.VISIBLE);
		return convertView;
	}
}
