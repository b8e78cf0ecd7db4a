package com.yy.yyalbum.vl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Drives a ListView whose rows are (type, data) pairs. Each type is a VLListViewType class
 * registered once; it creates a row's view and fills it with the row's data. Rows are collected
 * with dataClear/dataAddTail and shown by dataCommit.
 */
public class VLListView {

	public interface VLListViewType<T> {
		View onViewCreate(VLListView listView, int position, LayoutInflater inflater, T data);

		void onViewUpdate(VLListView listView, int position, View view, T data);
	}

	/**
	 * An empty row of the given height in dp.
	 */
	public static class VLDummyHeightType implements VLListViewType<Integer> {
		@Override
		public View onViewCreate(VLListView listView, int position, LayoutInflater inflater, Integer data) {
			return new View(inflater.getContext());
		}

		@Override
		public void onViewUpdate(VLListView listView, int position, View view, Integer data) {
			// Set on each update because a recycled view may come from a row of another height;
			// e.g. 10 dp at density 2 gives 20 px.
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, VLUtils.dip2px(data)));
		}
	}

	public static class VLDummyStringType implements VLListViewType<String> {
		@Override
		public View onViewCreate(VLListView listView, int position, LayoutInflater inflater, String data) {
			return new TextView(inflater.getContext());
		}

		@Override
		public void onViewUpdate(VLListView listView, int position, View view, String data) {
			((TextView)view).setText(data);
		}
	}

	private static class Row {
		VLListViewType<Object> mType;
		Object mData;
	}

	// ListView reads the type count once, when the adapter is set, before any type is registered.
	private static final int MAX_TYPES = 16;

	private final ListView mListView;
	private final LayoutInflater mInflater;
	private final HashMap<Class<?>, VLListViewType<Object>> mTypes = new HashMap<Class<?>, VLListViewType<Object>>();
	private final ArrayList<Class<?>> mTypeOrder = new ArrayList<Class<?>>();
	private ArrayList<Row> mRows = new ArrayList<Row>();
	private ArrayList<Row> mPendingRows = new ArrayList<Row>();
	// The type that created each row view, so a recycled view is reused only for its own type.
	private final WeakHashMap<View, VLListViewType<Object>> mViewTypes = new WeakHashMap<View, VLListViewType<Object>>();

	private final BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mRows.size();
		}

		@Override
		public Object getItem(int position) {
			return mRows.get(position).mData;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// getItemViewType must stay below this count, so at most 16 types can be registered
			// per list.
			return MAX_TYPES;
		}

		@Override
		public int getItemViewType(int position) {
			// The index in registration order, so a type keeps its view type for the life of the
			// list.
			return mTypeOrder.indexOf(mRows.get(position).mType.getClass());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Row row = mRows.get(position);
			// A recycled view is reused only when the same type instance created it; otherwise a
			// fresh view is built.
			if (convertView == null || mViewTypes.get(convertView) != row.mType) {
				convertView = row.mType.onViewCreate(VLListView.this, position, mInflater, row.mData);
				// Weak keys let views the ListView drops be collected without any cleanup here.
				mViewTypes.put(convertView, row.mType);
			}
			// Runs for new and recycled views alike, so a type must set every piece of state its
			// row shows.
			row.mType.onViewUpdate(VLListView.this, position, convertView, row.mData);
			return convertView;
		}
	};

	public VLListView(Context context, ListView listView) {
		mListView = listView;
		mInflater = LayoutInflater.from(context);
		mListView.setAdapter(mAdapter);
	}

	public ListView listView() {
		return mListView;
	}

	/**
	 * Types are created with their no-argument constructor.
	 */
	@SuppressWarnings("unchecked")
	public void registerType(Class<? extends VLListViewType<?>> type) {
		// Registering a class twice keeps the first instance; one instance serves every row of
		// that type.
		if (mTypes.containsKey(type)) return;
		mTypes.put(type, (VLListViewType<Object>)VLUtils.classNew(type.getName()));
		mTypeOrder.add(type);
	}

	public void dataClear() {
		// Only the pending rows are dropped; the shown rows stay until dataCommit.
		mPendingRows = new ArrayList<Row>();
	}

	public <T> void dataAddTail(Class<? extends VLListViewType<T>> type, T data) {
		Row row = new Row();
		// The type must be registered first; otherwise the row has no type and getView cannot
		// build it.
		row.mType = mTypes.get(type);
		row.mData = data;
		mPendingRows.add(row);
	}

	/**
	 * Shows the rows added since dataClear. Main thread only.
	 */
	public void dataCommit() {
		// Swapped in whole, so the adapter never sees a half-built list; committing with no rows
		// added shows an empty list.
		mRows = mPendingRows;
		mPendingRows = new ArrayList<Row>();
		mAdapter.notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}
}
