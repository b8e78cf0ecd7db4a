/*
 * Turns a flat list of photo ids into a grid shown by a ListView: each list row is a horizontal
 * LinearLayout holding one item view per column, so the row count is the photo count divided by
 * the column count, rounded up. The list view passes in its usable width through setValidRowWidth,
 * which derives a square item size and refreshes the rows. Rows built before a width was known are
 * rebuilt instead of reused. Taps come back through onItemViewClick, which toggles selection in
 * the shared data manager, enforces the checked maximum and reports the checked ids to the
 * registered listener.
 */
package com.yy.yyalbum.imagefilter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.yy.yyalbum.R;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLUtils;

import java.util.ArrayList;

public class PhotoCheckAdapter extends BaseAdapter implements PhotoCheckItemView.PhotoCheckItemViewClickListener {

    protected Context mContext   = null;
    private int       mColumCount  = PHOTOSELECT_COLUMNCOUNT;
    private int       mCheckedMaxCount = 9; // 默认最多可选择9项

    private int             mValidRowWidth    = 0; // 有效行宽度
    private int             mItemWidth        = 0; // item宽度
    /**
     * Both spacings are in dp and are converted to pixels on each use; the constructor drops them
     * to 1 for grids wider than the default column count.
     */
    private int             mRowVerticalSpace = 3; // 行间距
    private int             mItemHorizontalSpace = 3; // 每项间隔
    
    private PhotoCheckItemDataManager mDataManager = new PhotoCheckItemDataManager();
    
    private PhotoCheckChangeListener mCheckChangeListener;
    
    /**
     * Kept as the row view's tag. hasValidWidth records whether the item width was positive when
     * the row's cells were created, so getView can throw away rows whose cells were sized with a
     * zero width.
     */
    public static class RowViewHolder {
        public LinearLayout rowView;
        public boolean      hasValidWidth;
    }
	
    public static final int PHOTOSELECT_COLUMNCOUNT = 3; // 每行显示数目
    
	public PhotoCheckAdapter(Context context) {
	    this(context, PHOTOSELECT_COLUMNCOUNT);
	}

    public PhotoCheckAdapter(Context context, int columCount) {
        this.mContext = context;
        this.mColumCount = columCount;
        if (columCount > PHOTOSELECT_COLUMNCOUNT) { // 如果每行元素数量多于默认值，则缩小每行之间的距离和元素之间的距离
            mRowVerticalSpace = 1;
            mItemHorizontalSpace = 1;
        }
    }
    
    public void setCheckedChangedListener(PhotoCheckChangeListener l) {
        mCheckChangeListener = l;
    }
    
    public int getColumnCount() {
        return mColumCount;
    }
    
    public void setCheckedMaxCount(int max) {
        mCheckedMaxCount = max;
    }
    
    public int getCheckedMaxCount() {
        return mCheckedMaxCount;
    }
    
    /**
     * The manager appends to its lists, so each call adds items to those it already holds. The
     * listener set beforehand receives the initial checked ids here.
     */
    public void setAllPhotoIds(ArrayList<String> photoIds, ArrayList<String> checkedIds) {
        mDataManager.setPhotoIds(photoIds, checkedIds);
        if (mCheckChangeListener != null) {
            mCheckChangeListener.onPhotoCheckedChange(mDataManager.getCheckedPhotoIds());
        }
    }

    /**
     * Widths of zero or less are ignored, so an early measure pass before layout leaves the item
     * size untouched.
     */
    public void setValidRowWidth(int width) {
        if (width > 0 && mValidRowWidth != width) { // 防止重复计算
            mValidRowWidth = width;
            calculateAdapterSize(width);
        }
    }

    public int getValidRowWidth() {
        return mValidRowWidth;
    }

    public int getItemWidth() {
        return mItemWidth;
    }

    public int getItemHeight() {
        return mItemWidth; // 图片是正方形
    }

    private int getItemHorizontalSpace() {
        return VLUtils.dip2px(mItemHorizontalSpace);
    }
    
    private int getRowVerticalSpace() {
        return VLUtils.dip2px(mRowVerticalSpace);
    }
    
    /**
     * 为每行生成布局样式
     * 
     * @return 每行的样式View
     */
    private View generateRowView() {
        LinearLayout rowView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.photo_list_item_row, null);
        // The bottom padding of each row is what creates the vertical gap between rows.
        rowView.setPadding(0, 0, 0, getRowVerticalSpace());
        RowViewHolder rowViewHolder = new RowViewHolder();
        rowViewHolder.rowView = rowView;
        rowView.setTag(rowViewHolder);
        return rowView;
    }
    
    /**
     * 根据布局的宽度计算每个元素的宽高
     * 
     * @param width
     */
    private void calculateAdapterSize(int width) {
        if (width > 0) {
            int validWidth = width;
            // A throwaway row is inflated only to read the horizontal padding that the row layout
            // declares.
            View view = generateRowView();
            if (view != null) {
                validWidth = width - view.getPaddingLeft() - view.getPaddingRight();
            }
            // Example: 720 px usable, 3 columns and a 3 px gap gives (720 - 2*3) / 3 = 238 px per
            // square item.
            int itemWidth = Math.round((float) (validWidth - (getColumnCount() - 1) * getItemHorizontalSpace()) / getColumnCount());// view宽度/显示的图片个数
            if (mItemWidth != itemWidth) {
                mItemWidth = itemWidth;
                // Refreshes the rows only when the size actually changed; getView then sizes new
                // cells with the new width.
                notifyDataSetChanged(); // 通知更新
            }
        }
    }
    
    /**
     * Returns false for a view without a RowViewHolder tag, or for a row whose cells were built
     * while the item width was still zero.
     */
    private boolean isItemWidthValid(View view) {
        boolean hasValidWidth = false;
        if (view != null && view.getTag() != null && view.getTag() instanceof RowViewHolder) {
            RowViewHolder holder = (RowViewHolder) view.getTag();
            if (holder != null) {
                hasValidWidth = holder.hasValidWidth;
            }
        }
        return hasValidWidth;
    }
    
    // 根据宽度来判断是否是每次重新获取到有效数据。这里防止item重用时，会打开之前布局，导致从竖屏切换到横屏时，出现之前的竖屏样式。
    private boolean hasValidWidth() {
        return getItemWidth() > 0;
    }
    
    @Override
    public int getCount() {
        int listDataSize = 0;
        if (mDataManager == null) {
            listDataSize = 0;
        } else {
            int photoTotalCount = mDataManager.getAllDatasCount();
            // Example: 10 photos in 4 columns gives ceil(2.5) = 3 rows; no photos gives 0 rows.
            listDataSize = (int) Math.ceil((float) photoTotalCount / getColumnCount()); // 总文件数/显示的图片个数
        }
        return listDataSize;
    }

    @Override
    public Object getItem(int position) {
        // A row stands for several photos, so there is no single item object to return.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only if its cells were built with a known width; otherwise a
        // fresh row with one cell per column is created.
        if (convertView == null || !isItemWidthValid(convertView)) {
            convertView = generateRowView();
            // 加入图片
            RowViewHolder holder = (RowViewHolder) convertView.getTag();
            holder.hasValidWidth = hasValidWidth();
            for (int i = 0; i < getColumnCount(); i++) {
                PhotoCheckItemView itemView = new PhotoCheckItemView(mContext);
                itemView.setViewClickListener(this);
                // Every cell gets the current square size, and every cell except the first gets
                // the horizontal gap as its left margin.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getItemWidth(), getItemHeight());
                if (i != 0) {
                    lp.leftMargin = getItemHorizontalSpace();
                }
                holder.rowView.addView(itemView, lp);
            }
        }
        updateRowView(position, convertView);
        return convertView;
    }

    private void updateRowView(int rowIndex, View convertView) {
        if (mDataManager != null && convertView.getTag() != null && convertView.getTag() instanceof RowViewHolder) {
            RowViewHolder holder = (RowViewHolder) convertView.getTag();
            int totalItemCount = mDataManager.getAllDatasCount();
            int rowItemCount;
            // Example: 10 photos in 4 columns, row 2: 12 > 10, so the row shows 10 - (12 - 4) = 2
            // items, and columns 2 and 3 are hidden below.
            if (((rowIndex + 1) * getColumnCount()) > totalItemCount) {
                rowItemCount = totalItemCount - ((rowIndex + 1) * getColumnCount() - getColumnCount()); // 最后一行总数
            } else {
                rowItemCount = getColumnCount(); // 当前行数
            }
            // A row whose cell count differs from the column count is only logged and left
            // unchanged.
            if (holder.rowView.getChildCount() == getColumnCount()) {
                for (int i = 0; i < rowItemCount; i++) {
                    View view = (View) holder.rowView.getChildAt(i);
                    if (view != null && view instanceof PhotoCheckItemView) {
                        PhotoCheckItemView itemView = (PhotoCheckItemView) view;
                        if (itemView.getVisibility() != View.VISIBLE) {
                            // A recycled row may have had trailing cells hidden as a short last
                            // row, so they are shown again here.
                            itemView.setVisibility(View.VISIBLE);
                        }
                        // Flat photo index: columns * row + column. For example, row 1, column 2
                        // in a 4-column grid is photo 6.
                        int positionIndex = getColumnCount() * rowIndex + i;
                        PhotoCheckItemDataManager.PhotoCheckItemData itemData = mDataManager.getItemData(positionIndex);
                        itemView.updatePhotoViewData(itemData, positionIndex);
                    }
                }
                if (rowItemCount < getColumnCount()) {
                    for (int i = rowItemCount; i < getColumnCount(); ++i) {
                        View view = (View) holder.rowView.getChildAt(i);
                        if (view != null && view instanceof PhotoCheckItemView) {
                            PhotoCheckItemView itemView = (PhotoCheckItemView) view;
                            // INVISIBLE rather than GONE keeps the remaining cells in their own
                            // columns.
                            itemView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else {
                VLDebug.logE("RowViewHolder childCount not equal getColumnCount()");
            }
        }
    }

    @Override
    public void onItemViewClick(PhotoCheckItemView itemView) {
        // The position index is the one stored by the last updatePhotoViewData on that cell.
        PhotoCheckItemDataManager.PhotoCheckItemData data = mDataManager.getItemData(itemView.getPositionIndex());
        if (!data.mChecked) { // 未选中以前要判断当前选中数目
            int currentCheckedCount = mDataManager.getCheckedDatasCount();
            // At the limit the listener gets onPhotoCheckedReachedMax, nothing is checked, and no
            // change callback follows.
            if (currentCheckedCount >= mCheckedMaxCount) {
                if (mCheckChangeListener != null) {
                    mCheckChangeListener.onPhotoCheckedReachedMax(mCheckedMaxCount); // 选中总数达到最大回调
                }
                return;
            }
            
            mDataManager.setItemDataChecked(data, true);
            // A newly checked item takes the next number and the others keep theirs, so only the
            // tapped cell needs redrawing.
            itemView.updatePhotoViewData(data, itemView.getPositionIndex());
        } else {
            mDataManager.setItemDataChecked(data, false);
            // 需要重新刷新序号
            notifyDataSetChanged();
        }

        // Runs after either toggle and delivers all checked ids in the order they were checked.
        if (mCheckChangeListener != null) {
            mCheckChangeListener.onPhotoCheckedChange(mDataManager.getCheckedPhotoIds());
        }
    }

    @Override
    public void onItemViewLongClick(PhotoCheckItemView itemView) {
    }
    
    public interface PhotoCheckChangeListener {
        public void onPhotoCheckedChange(ArrayList<String> checkedPhotos); // 选中变化回调
        
        public void onPhotoCheckedReachedMax(int maxCount); // 选中项达到最大回调
    }

}
