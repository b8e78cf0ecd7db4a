/*
 * Lays out a list of PhotoPartition sections in a sectioned ListView, giving each section a header
 * row and packing its photos into rows of mColumnCount square cells. The cell side comes from the
 * row width passed to setValidRowWidth, minus the row layout's padding and the gaps between cells.
 * A recycled row is rebuilt if its cells were sized with an older width. Header and cell events
 * pass through internal listeners and overridable handle* hooks to optional public listeners.
 * Targeted refreshes are posted to a Handler, which finds the one visible header or row and
 * rebinds it in place instead of redrawing the whole list.
 */
package com.yy.yyalbum.local.list;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.local.PhotoItem;
import com.yy.yyalbum.local.PhotoPartition;
import com.yy.yyalbum.ui.CircleProgressView;
import com.yy.yyalbum.ui.SectionedBaseAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

public class BasePhotoAdapter extends SectionedBaseAdapter implements PhotoItemView.SectionChangedHandler {
	
	/* internal message type */
	private static final int MSG_NOTIFY_DATASET_CHANGED = 0x1001;	
	/**
	 * Child-update messages carry the section in arg1 and the row index within that section in
	 * arg2; group updates use only arg1.
	 */
	private static final int MSG_NOTIFY_CHILD_ITEM_UPDATE = 0x1004;
	private static final int MSG_NOTIFY_GROUP_ITEM_UPDATE = 0x1005;
	
	protected Context mContext;
	/**
	 * Set by setListData and kept by reference; while null, getSectionCount and getCellCount
	 * return 0.
	 */
	List<PhotoPartition> mPhotoPartitions;
	private int mColumnCount;
	/**
	 * Side of each square cell in pixels; stays 0 until a nonzero row width reaches
	 * calculateAdapterSize.
	 */
	private int mItemWidth;
	
	/**
	 * Last row width reported, normally by BasePhotoListView.onMeasure; a changed value triggers a
	 * new cell size.
	 */
	private int mValidRowWidth;
	private ListView mListView;
	
	/**
	 * Values 0 to 3 select the header layout in updateAdapterGroupItemView and are passed to every
	 * PhotoItemView; in modes 1 and 2 a header click toggles the checks of the whole section.
	 */
	private int mMode = 0;
	
	private OnHeaderControlClickListener mOnHeaderControlClickListener;
	private OnItemControlClickListener mOnItemControlClickListener;
	private OnHeaderCheckStateChangedListener mOnHeaderCheckStateChangedListener;
	private OnItemCheckStateChangedListener mOnItemCheckStateChangedListener;
	
	private OnItemClickListener mOnItemClickListener;
	private OnItemLongClickListener mOnItemLongClickListener;
		
	private View.OnClickListener mGroupControlClickListener = new InternalGroupControlClickListener();
	private PhotoItemEventHandler mPhotoItemEventHandler = new PhotoItemEventHandler();
	
	/**
	 * Holds the adapter only weakly so queued messages do not keep it reachable; messages that
	 * arrive after the adapter is gone are dropped.
	 */
	private static class InternalHandler extends Handler {
		WeakReference<BasePhotoAdapter> mAdapterRef;
		public InternalHandler(BasePhotoAdapter adapter){
			mAdapterRef = new WeakReference<BasePhotoAdapter>(adapter);
		} 
		@Override
		public void handleMessage(Message msg) {
			BasePhotoAdapter adapter = mAdapterRef.get();
			if (adapter == null) {
				return;
			}
			switch (msg.what) {
			case MSG_NOTIFY_DATASET_CHANGED:
				adapter.notifyDataSetChanged();
				break;
			case MSG_NOTIFY_GROUP_ITEM_UPDATE:
				adapter.handleUpdateGroupView(msg.arg1);
				break;
			case MSG_NOTIFY_CHILD_ITEM_UPDATE:
				adapter.handleUplateChildView(msg.arg1, msg.arg2);
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds the
	 * adapter, so every refresh runs on that thread.
	 */
	private Handler mHandler = new InternalHandler(this);
	
	
	public BasePhotoAdapter(Context context, int column, ListView listview) {
		mContext = context;
		mColumnCount = column;
		mListView = listview;
	}
	
	/**
	 * Uses three columns by default.
	 */
	public BasePhotoAdapter(Context context, ListView listview) {
		mContext = context;
		mColumnCount = 3;
		mListView = listview;
	}
	
	public void bindListView(ListView view) {
		mListView = view;
	}
	
	public int getMode() {
		return mMode;
	}
	
	public void setMode(int mode) {
		mMode = mode;
		notifyDataSetChanged();
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}
	
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}
	
	public void setOnItemControlClickListener(OnItemControlClickListener listener) {
		mOnItemControlClickListener = listener;
	}
	
	public void setOnHeaderControlClickListener(OnHeaderControlClickListener listener) {
		mOnHeaderControlClickListener = listener;
	}
	
	public void setOnItemCheckStateChangedListener(OnItemCheckStateChangedListener listener) {
		mOnItemCheckStateChangedListener = listener;
	}
	
	public void setOnHeaderCheckStateChangedListener(OnHeaderCheckStateChangedListener listener) {
		mOnHeaderCheckStateChangedListener = listener;
	}	
	
	public int getCellWidth() {
		// square
		return mItemWidth;
	}
	
	public int getCellHeight() {
		return mItemWidth;
	}
	
	public int getValidRowWidth() {
		return mValidRowWidth;
	}
	
	/**
	 * An unchanged width is ignored; a new width recomputes the cell size, which may rebind the
	 * whole list.
	 */
	public void setValidRowWidth(int width) {
		if (mValidRowWidth != width) {
			mValidRowWidth = width;
			calculateAdapterSize(mValidRowWidth);
		}
		
	}
	
	public int getColumnCount() {
		return mColumnCount;
	}
	
	
	/**
	 * Counts photos, not rows; getCountForSection gives the row count.
	 */
	private int getCellCount(int groupPosition) {
		return mPhotoPartitions == null ? 0 : mPhotoPartitions.get(groupPosition).getChildCount();
	}
	
	private int getCellHorizontalSpace() {
		return mContext.getResources().getDimensionPixelSize(R.dimen.photo_list_grid_item_space);
	}
	
	/**
	 * A recycled row is reused only if its cells were sized with the current, known cell width;
	 * rows built while the width was still 0 got 0x0 cells and must be rebuilt.
	 */
	private boolean isChildViewValid(View childView) {
		if (childView == null) {
			return false;
		} else {
			// The tag is the ChildRowHolder that genRowView attaches.
			ChildRowHolder holder = (ChildRowHolder) childView.getTag();
			View firstCell = holder.mItemView.getChildAt(0);
			// The check on the first cell's width also rejects rows built with an older nonzero
			// width after a resize.
			return holder.mHasInitValidWidth && firstCell != null
					&& firstCell.getLayoutParams().width == getCellWidth();
		}
	}
	
	private boolean hasInitValidWidth() {
		return (getCellWidth() > 0);
	}
	
	/**
	 * Cell side = (row width - row padding - (columns - 1) * gap) / columns, rounded; e.g. 1080
	 * px, 10 px padding on each side, a 4 px gap and 3 columns give (1060 - 8) / 3 = 350.67, so
	 * 351.
	 */
	private void calculateAdapterSize(int rowTotalWidth) {
		// calculate cell size
		
		if (rowTotalWidth == 0) {
			// A width of 0 means nothing has been measured yet, so the previous cell width is
			// kept.
			return;
		}
		
		
		// subtract the row view's own horizontal padding
		int actualRowWidth = rowTotalWidth;
		// A throwaway row is inflated only to read the padding set in the row layout.
		View rowView = genRowView();
		if (rowView != null) {
			actualRowWidth = rowTotalWidth - rowView.getPaddingLeft() - rowView.getPaddingRight();
		}
		int itemWidth = Math.round((float)(actualRowWidth - (getColumnCount() - 1) * getCellHorizontalSpace())/((float)getColumnCount()));
		
		// Notifying only on a real change keeps repeated measures with the same width from
		// rebinding the list each time.
		if (mItemWidth != itemWidth) {
			mItemWidth = itemWidth;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Does not notify; callers must trigger a refresh after swapping the data.
	 */
	public void setListData(List<PhotoPartition> datas) {
		mPhotoPartitions = datas;
	}
	
	public List<PhotoPartition> getListData() {
		return mPhotoPartitions;
	}
	
	
	@Override
	public Object getItem(int section, int position) {
		return null;
	}
	
	@Override
	public long getItemId(int section, int position) {
		return 0;
	}
	
	
	@Override
	public int getSectionCount() {
		return mPhotoPartitions == null ? 0 : mPhotoPartitions.size();
	}
	
	
	@Override
	public int getCountForSection(int section) {
		// Rows are ceil(photos / columns) in float division; e.g. 7 photos in 3 columns give 3
		// rows.
		int childRowCount = (int) Math.ceil((((float)(mPhotoPartitions.get(section).getChildCount())) / getColumnCount()));
		return childRowCount;
	}
	
	/**
	 * Returns one row of cells for a section and row index, rebuilding the row first when it
	 * cannot be reused.
	 */
	@Override
	public View getItemView(int section, int position, View convertView, ViewGroup parent) {
		// re-use check. check valid width
		if (convertView == null || isChildViewValid(convertView) == false) {
			// A fresh row gets exactly getColumnCount cells at the current width and records
			// whether that width was known, so isChildViewValid can reject it later.
			convertView = genRowView();
			ChildRowHolder holder = (ChildRowHolder) convertView.getTag();
			holder.mHasInitValidWidth = hasInitValidWidth();
			for (int i = 0; i < getColumnCount(); i++) {
				PhotoItemView itemView = new PhotoItemView(mContext);
				itemView.setSectionChangedHandler(this);
				itemView.setOnPhotoCheckChangedListener(mPhotoItemEventHandler);
				itemView.setOnPhotoControlClickListener(mPhotoItemEventHandler);
				itemView.setOnPhotoItemClickListener(mPhotoItemEventHandler);
				itemView.setOnPhotoItemLongClickListener(mPhotoItemEventHandler);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getCellWidth(), getCellHeight());
				// Every cell except the first gets the gap as a left margin, matching the (columns
				// - 1) gaps taken off in calculateAdapterSize.
				if (i != 0) {
					params.leftMargin = getCellHorizontalSpace();
				}
				holder.mItemView.addView(itemView, params);
			}
		}
		// Reused and fresh rows are both rebound to the current data.
		updateAdapterChildItemView(convertView, section, position);
		
		return convertView;
	}
	
	/**
	 * Row index times columns gives the first photo index; e.g. with 7 photos in 3 columns, row 2
	 * starts at 6, and since 6 + 3 > 7 only one cell is filled and the other two are hidden.
	 */
	protected void updateAdapterChildItemView(View convertView, int groupPosition, int childPosition) {
		ChildRowHolder holder = (ChildRowHolder) convertView.getTag();
		// A view without a ChildRowHolder tag is left unchanged.
		if (holder != null) {			
			int position = childPosition * getColumnCount();
			// 更新children view
			int cellCount = getCellCount(groupPosition);
			int itemCount;
			if (position + getColumnCount() <= cellCount) {
				itemCount = getColumnCount();
			} else {
				itemCount = cellCount - position;
			}
			
			for (int i = 0; i < itemCount; i++) {
				PhotoPartition partition = mPhotoPartitions.get(groupPosition);
				final PhotoItem item = partition.getPhotoItem(position + i);
				
				View itemView = holder.mItemView.getChildAt(i);
				// Cells hidden for a short last row are shown again when the row is reused for a
				// fuller one.
				if (itemView.getVisibility() != View.VISIBLE) {
					itemView.setVisibility(View.VISIBLE);
				}
				if (itemView instanceof PhotoItemView) {
					PhotoItemView photoItemView = (PhotoItemView) itemView;
					photoItemView.updateViewData(item, partition, groupPosition, position + i, mMode);
				}
			}
			
			// INVISIBLE keeps the hidden cells' space in the row layout.
			if (holder.mItemView.getChildCount() > itemCount) {
				for (int i = itemCount; i <holder.mItemView.getChildCount(); i++) {
					holder.mItemView.getChildAt(i).setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Inflated with no parent; the ChildRowHolder tag marks the view as a photo row for
	 * isChildViewValid and BasePhotoListView.onMovedToScrapHeap.
	 */
	protected View genRowView() {
		LinearLayout rowView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.photo_list_item_row, null);	
		ChildRowHolder holder = new ChildRowHolder();
		holder.mItemView = rowView;
		rowView.setTag(holder);
		return rowView;
	}
	
	protected View genCellView() {
		View cellView = LayoutInflater.from(mContext).inflate(R.layout.photo_list_item_grid_item, null);
		return cellView;
	}
	
	/**
	 * group header view
	 */
	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		// A holder is built once per inflated header, and the three clickable children share one
		// listener.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.photo_list_item_header, null);
			NormalHeaderHolder holder = new NormalHeaderHolder();
			holder.mLabelText = (TextView) convertView.findViewById(R.id.photo_list_item_header_label);
			holder.mMoreText = (TextView) convertView.findViewById(R.id.photo_list_item_header_more);
			holder.mCountText = (TextView) convertView.findViewById(R.id.photo_list_item_header_count);
			holder.mControlIcon = (ImageView) convertView.findViewById(R.id.photo_list_item_header_control);
			holder.mProgressView = (CircleProgressView) convertView.findViewById(R.id.photo_list_item_header_progress);
			holder.mControlIcon.setOnClickListener(mGroupControlClickListener);
			holder.mProgressView.setOnClickListener(mGroupControlClickListener);
			holder.mCountText.setOnClickListener(mGroupControlClickListener);
			
			convertView.setTag(holder);
		}
	        
		updateAdapterGroupItemView(section, convertView);
		return convertView;
	}
	
	public boolean showCountInfoInNormalMode() {
		return false;
	}
	
	/**
	 * Section indexes out of range are ignored, so a refresh queued for a section that no longer
	 * exists does nothing.
	 */
	protected void updateAdapterGroupItemView(int section, View headerview) {
		if (section < 0 || section >= getSectionCount()) {
			return;
		}
		PhotoPartition item = mPhotoPartitions.get(section);
		Object tag = headerview.getTag();
        
		if (tag instanceof NormalHeaderHolder) {
			NormalHeaderHolder holder = (NormalHeaderHolder) tag;
			// A new EntryHolder is tagged on each clickable child so the shared click listener
			// knows which partition and section it belongs to after the view is reused.
			EntryHolder entryHolder = new EntryHolder();
			entryHolder.mEntry = item;
			entryHolder.mGroupPos = section;
			holder.mControlIcon.setTag(entryHolder);
			
			holder.mProgressView.setTag(entryHolder);
			holder.mCountText.setTag(entryHolder);
			
			
			// In mode 0 the count text appears only when both the partition and
			// showCountInfoInNormalMode allow it, and the latter returns false here unless a
			// subclass overrides it.
			if (mMode == 0) {
				//control  and count info. no progress view.
				holder.mControlIcon.setVisibility(View.VISIBLE);
				holder.mControlIcon.setImageResource(R.drawable.ic_checkbox_select);
				
				holder.mProgressView.setVisibility(View.GONE);
				if (item.isShowCountInfoWhileUploading() && showCountInfoInNormalMode()) {
					holder.mCountText.setVisibility(View.VISIBLE);
					holder.mCountText.setText(item.getCountInfo());					
				} else {
					holder.mCountText.setVisibility(View.GONE);
				}
				
			} else if (mMode == 2) {
				//no control, progress and count info
				holder.mProgressView.setVisibility(View.GONE);
				holder.mCountText.setVisibility(View.GONE);
				holder.mControlIcon.setVisibility(View.INVISIBLE);
			} else if (mMode == 1) {
				holder.mProgressView.setVisibility(View.GONE);
				holder.mCountText.setVisibility(View.GONE);
				holder.mControlIcon.setVisibility(View.VISIBLE);
				holder.mControlIcon.setImageResource(item.isAllItemsChecked() ? R.drawable.ic_checkbox_allselect : R.drawable.ic_checkbox_select);
			} else if (mMode == 3) {
				//no count info
				holder.mCountText.setVisibility(View.GONE);
				// In mode 3, state 3 shows the progress ring, state 4 hides both the ring and the
				// icon, state 2 shows the all-upload icon, and any other state shows the upload
				// icon.
				int uploadState = item.getUploadState();
				if (uploadState == 3 || uploadState == 4) {
					//progress view. no control
					holder.mControlIcon.setVisibility(View.GONE);
					if (uploadState == 3) {
						holder.mProgressView.setVisibility(View.VISIBLE);
						holder.mProgressView.setProgress(item.getProgress());
					} else {
						holder.mProgressView.setVisibility(View.GONE);
					}
					
				} else {
					holder.mProgressView.setVisibility(View.GONE);
					holder.mControlIcon.setVisibility(View.VISIBLE);
					if (uploadState == 2) {
						holder.mControlIcon.setImageResource(R.drawable.ic_item_ctrl_allupload);
					} else {
						holder.mControlIcon.setImageResource(R.drawable.ic_item_ctrl_upload);
					}
				}	
				
			}
			// A null label or extra info is shown as empty text.
			String label = item.getLabel();
			holder.mLabelText.setText(label != null ? label : "");
			
			String more = item.getMoreInfo();
			holder.mMoreText.setText(more != null ? more : "");
			
		}
	}

	
	/**
	 * In modes 1 and 2 a click flips the check state of the whole partition, queues a refresh of
	 * the header and of each of its rows, then reports the change; other modes forward to the
	 * header control listener.
	 */
	private class InternalGroupControlClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			EntryHolder holder = (EntryHolder) v.getTag();
			PhotoPartition partition = (PhotoPartition) holder.mEntry;
			int group = holder.mGroupPos;
			if (mMode == 2 || mMode == 1) {
				boolean newState = partition.isAllItemsChecked() ? false : true; 
				partition.setAllItemsCheckState(newState);
				updateGroupView(group);
				int cellCount = getCountForSection(group);
				for (int i = 0; i < cellCount; i++) {
					updateChildView(group, i);
				}	
				
				handleGroupCheckStateChanged(partition, holder.mGroupPos, newState);				
			} else {				
				handleGroupControlIconClicked(partition, group);
			}
		}
	};

	
	/**
	 * Merges requests: at most one full-refresh message is pending at a time.
	 */
	protected void updateAllViews() {
		if (mHandler.hasMessages(MSG_NOTIFY_DATASET_CHANGED) == false) {
			mHandler.sendEmptyMessage(MSG_NOTIFY_DATASET_CHANGED);
		}
	}
	
	/**
	 * Unlike full refreshes, group and row refreshes are not merged; each call queues its own
	 * message.
	 */
	protected void updateGroupView(int groupPos) {
		Message.obtain(mHandler, MSG_NOTIFY_GROUP_ITEM_UPDATE, groupPos, -1).sendToTarget();
	}
	
	protected void updateChildView(int groupPos, int cellPos) {
		Message.obtain(mHandler, MSG_NOTIFY_CHILD_ITEM_UPDATE, groupPos, cellPos).sendToTarget();
	}
	
	/**
	 * Turns ListView positions into adapter positions by subtracting header views, and clamps the
	 * last one so footers are skipped; a header that is not visible is left alone and is bound
	 * normally when it scrolls into view.
	 */
	private void handleUpdateGroupView(int groupPos) {
		int totalCount = mListView.getAdapter().getCount() - mListView.getHeaderViewsCount() - mListView.getFooterViewsCount();
		int firstPos = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
		int lastPos = mListView.getLastVisiblePosition() - mListView.getHeaderViewsCount();
		if (lastPos >= totalCount) {
			lastPos = totalCount - 1;
		}
		int firstGroup, lastGroup;
		firstGroup = getSectionForPosition(firstPos);
		lastGroup = getSectionForPosition(lastPos);
		if (groupPos >= firstGroup && groupPos <= lastGroup) {
			for (int pos = firstPos; pos <= lastPos; pos++) {
				int group = getSectionForPosition(pos);
				
				if (group == groupPos && isSectionHeader(pos)) {					
					// The child index is the offset from the first visible position, e.g. adapter
					// positions 2 to 9 on screen map position 5 to child 3.
					View headerView = mListView.getChildAt(pos - firstPos);
					updateAdapterGroupItemView(groupPos, headerView);
					return;
		        } 
			}	
		}
	}
	
	/**
	 * cellPos is a row index within the section, matched against getPositionInSectionForPosition,
	 * and only the matching visible row is rebound.
	 */
	private void handleUplateChildView(int groupPos, int cellPos) {
		int totalCount = mListView.getAdapter().getCount() - mListView.getHeaderViewsCount() - mListView.getFooterViewsCount();
		int firstPos = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
		int lastPos = mListView.getLastVisiblePosition() - mListView.getHeaderViewsCount();
		if (lastPos >= totalCount) {
			lastPos = totalCount - 1;
		}
		int firstGroup, lastGroup;
		firstGroup = getSectionForPosition(firstPos);
		lastGroup = getSectionForPosition(lastPos);
		if (groupPos >= firstGroup && groupPos <= lastGroup) {
			for (int pos = firstPos; pos <= lastPos; pos++) {
				// Negative positions belong to the list's own header views and are skipped.
				if (pos >= 0) {
					int group = getSectionForPosition(pos);
					if (group == groupPos) {
						int cell = getPositionInSectionForPosition(pos);
						if (cell == cellPos) {					
							View cellView = mListView.getChildAt(pos - firstPos);
							// 更新cell view
							updateAdapterChildItemView(cellView, groupPos, cellPos);
							return;
						}
					}
				}
				
			}
		}
	}
	

		
	/**
	 * These protected hooks are where subclasses can step in; by default each one forwards to its
	 * listener when one is set.
	 */
	protected void handleGroupCheckStateChanged(PhotoPartition partition, int group, boolean checked) {
		if (mOnHeaderCheckStateChangedListener != null) {
			mOnHeaderCheckStateChangedListener.onHeaderCheckStateChanged(partition, group, checked);
		}
	}
	
	protected  void handleGroupControlIconClicked(PhotoPartition partition, int group) {
		if (mOnHeaderControlClickListener != null) {
			mOnHeaderControlClickListener.onHeaderControlClicked(partition, group);
		}
	}
	
	protected void handleItemCheckStateChanged(PhotoItem item, int group, int cell, boolean checked) {
		if (mOnItemCheckStateChangedListener != null) {
			mOnItemCheckStateChangedListener.onItemCheckStateChanged(item, group, cell, checked);
		}
	}
	
	protected void handleItemClick(View itemview, PhotoItem item, int group, int cell) {
		if (mOnItemClickListener != null) {
			mOnItemClickListener.onItemClicked(item, group, cell);
		}
	}
	
	/**
	 * Returns false when no long-click listener is set.
	 */
	protected boolean handleItemLongClick(View itemview, PhotoItem item, int group, int cell) {
		if (mOnItemLongClickListener != null) {
			return mOnItemLongClickListener.onItemLongClicked(item, group, cell);
		} else {
			return false;
		}
	}
	
	protected void handleItemControlIconClick(View itemview, PhotoItem item, int group, int cell) {
		if (mOnItemControlClickListener != null) {
			mOnItemControlClickListener.onItemControlClicked(item, group, cell);
		}
	}
	
	/**
	 * Called by a PhotoItemView; queues a refresh of that section's header.
	 */
	@Override
	public void notifySectionChanged(int groupPos) {
		updateGroupView(groupPos);
	}
	
	/**
	 * One instance is shared by every cell; a check change also refreshes the section header so
	 * its all-checked icon stays current.
	 */
	class PhotoItemEventHandler implements PhotoItemView.OnPhotoCheckChangedListener, PhotoItemView.OnPhotoControlClickListener, PhotoItemView.OnPhotoItemClickListener, PhotoItemView.OnPhotoItemLongClickListener {
		@Override
		public boolean onPhotoItemLongClick(PhotoItemView view, PhotoItem item, int groupPos, int cellPos) {
			return handleItemLongClick(view, item, groupPos, cellPos);
		}
		
		@Override
		public void onPhotoControlClick(PhotoItemView view, PhotoItem item, int groupPos, int cellPos) {
			 handleItemControlIconClick(view, item, groupPos, cellPos);
		}

		@Override
		public void onPhotoCheckChanged(PhotoItemView view, PhotoItem item, int groupPos, int cellPos, boolean checked) {
			updateGroupView(groupPos);
			handleItemCheckStateChanged(item, groupPos, cellPos, checked);
		}

		@Override
		public void onPhotoItemClick(PhotoItemView view, PhotoItem item, int groupPos, int cellPos) {
			handleItemClick(view, item, groupPos, cellPos);
		}
	}
	
	
	/**
	 * Tagged on the header's clickable children to pair a partition with its section index.
	 */
	public static class EntryHolder {		
		Object mEntry;
		int mGroupPos;
		int mChildPos;
		
		public Object getEntry() {
			return mEntry;
		}
		
		public int getGroupPos() {
			return mGroupPos;
		}
		
		public int getChildPos() {
			return mChildPos;
		}
	}
	
	
	public static class NormalHeaderHolder {
		//normal
		public TextView mLabelText;
		public TextView mMoreText;
		
		public TextView mCountText;
		
		public ImageView mControlIcon;
		public CircleProgressView mProgressView;
	}
	
	/**
	 * mItemView is the row LinearLayout itself; mHasInitValidWidth records whether the cell width
	 * was nonzero when the row was built.
	 */
	public static class ChildRowHolder {
		public LinearLayout mItemView;
		public boolean mHasInitValidWidth;
	}
	
	public interface OnItemClickListener {
		public void onItemClicked(PhotoItem item, int groupPosition, int childPosition);
	}
	
	
	public interface OnItemLongClickListener {
		public boolean onItemLongClicked(PhotoItem item, int groupPosition, int childPosition);
	}
	
	/*
	 * item 选中态控制接口
	 */
	public interface OnItemCheckStateChangedListener {
		public void onItemCheckStateChanged(PhotoItem item, int groupPosition, int childPosition, boolean checked);
	}
	
	/*
	 * item 控制点击接口
	 */
	public interface OnItemControlClickListener {
		public void onItemControlClicked(PhotoItem item, int groupPosition, int childPosition);
	}
	
	/*
	 * header 选中态控制接口
	 */
	public interface OnHeaderCheckStateChangedListener {
		public void onHeaderCheckStateChanged(PhotoPartition partition, int groupPosition, boolean checked);
	}
	
	/*
	 * header 控制点击接口
	 */
	public interface OnHeaderControlClickListener {
		public void onHeaderControlClicked(PhotoPartition partition, int groupPosition);
	}

}
