/*
 * Presents a flat list of photo items as a grid through a list adapter. Each adapter row is a
 * horizontal LinearLayout holding one PhotoSelectItemView per column, and row n shows items
 * n*columns through n*columns+columns-1. setValidRowWidth has to be called with the list's width
 * before cells get a real size: it derives a square item width, and a row built while that width
 * was still 0 is rebuilt on its next getView instead of being reused. Item views report clicks
 * back to this adapter. In normal mode it forwards them to the item click listener; in sort-check
 * mode it toggles the item's checked state, keeps mCheckedDatas and every checkIndex in click
 * order, and reports to the checked-change listener.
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
import java.util.List;

public class PhotoSelectAdapter extends BaseAdapter implements PhotoSelectItemView.PhotoSelectItemViewClickListener{
    /**
     * setMode accepts only values strictly between MIN and MAX, which leaves NORMAL and SORTCHECK
     * as the only valid modes.
     */
    public static final int PHOTOSELECTMODE_MIN = -1;
    public static final int PHOTOSELECTMODE_NORMAL = 0;
    public static final int PHOTOSELECTMODE_SORTCHECK = 1;
    public static final int PHOTOSELECTMODE_MAX = 2;
    /**
     * Default column count; a constructor given more columns than this narrows both spacings from
     * 3 dp to 1 dp.
     */
    public static final int PHOTOSELECT_COLUMNCOUNT = 3;    
    public static final int PHOTOSELECT_ROWCOUNT = 3;

    /**
     * Stored as the tag of each row view; hasValidWidth records whether a positive item width was
     * known when the row's cells were created, and getView reuses only rows where it was.
     */
    public static class RowViewHolder {
        public boolean hasValidWidth;
        public LinearLayout rowView;
    }

    private int mColumCount = PHOTOSELECT_COLUMNCOUNT;
    private int mRowCount = PHOTOSELECT_ROWCOUNT;
    /**
     * Upper limit on the size of mCheckedDatas in sort-check mode; a click on an unchecked item
     * once this many are checked does not check it.
     */
    private int mCheckedMaxCount = 9;
    private int mMode = PHOTOSELECTMODE_NORMAL;
    /**
     * Both spacings are in dp and converted through VLUtils.dip2px; the vertical one becomes each
     * row's bottom padding, the horizontal one the left margin of every cell except the first.
     */
    private int mRowVerticalSpace = 3;
    private int mItemHorizontalSpace = 3;
    /**
     * When true, getCount returns exactly mRowCount rows whatever the data size, and cells without
     * data show a blank image instead of being hidden.
     */
    private boolean mDisplayBlankItem = false;
    private boolean mUseImageFilter = false;
    private ArrayList<PhotoSelectItemData> mDatas;
    /**
     * Checked items in the order they were checked; after every toggle each item's checkIndex
     * equals its position in this list.
     */
    private ArrayList<PhotoSelectItemData> mCheckedDatas;
    protected Context mContext;
    /**
     * Pixel width of one cell, also returned as its height, so cells are square; it stays 0 until
     * setValidRowWidth receives a positive width.
     */
    private int mValidRowWidth;
    private int mItemWidth;
    
    private PhotoSelectCheckedChangeListener mContentChangeListener;
    public interface PhotoSelectCheckedChangeListener{
        public void onPhotoSelectCheckedChange(ArrayList<PhotoSelectItemData> checkedDatas);
        public void onPhotoSelectCheckedReachedMax(int maxCount);
    }
    
    private PhotoSelectItemClickListener mItemClickListener;
    public interface PhotoSelectItemClickListener{
        public void onItemClicked(PhotoSelectItemView itemView);
    }
    
    public PhotoSelectAdapter(Context context) {
        this(context, PHOTOSELECT_COLUMNCOUNT, PHOTOSELECTMODE_NORMAL);
    }
    
    /**
     * setMode runs before mColumCount is assigned; an invalid mode is only logged, so mMode keeps
     * its default of NORMAL.
     */
    public PhotoSelectAdapter(Context context, int columCount, int mode) {
        mContext = context;    
        mCheckedDatas = new ArrayList<PhotoSelectItemData>();
        this.setMode(mode);
        mColumCount = columCount;
        if(columCount > PHOTOSELECT_COLUMNCOUNT) {
            mRowVerticalSpace = 1;
            mItemHorizontalSpace = 1;
        }
    }

    public void setPhotoSelectCheckedChangeListener(PhotoSelectCheckedChangeListener cbl){
        mContentChangeListener = cbl;
    }
    
    public void setItemClickListener(PhotoSelectItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public int getColumnCount() {
        return mColumCount;
    }
    
    public void setRowCount(int rowCount) {
        mRowCount = rowCount;
    }
    
    public int getRowCount() {
        return mRowCount;
    }

    public void setDisplayBlankItem(boolean display) {
        mDisplayBlankItem = display;
    }
    
    public boolean getDisplayBlankItem() {
        return mDisplayBlankItem;
    }

    public void setUseImageFilter(boolean userImageFilter) {
        mUseImageFilter = userImageFilter;
    }
    
    public boolean getUseImageFilter() {
        return mUseImageFilter;
    }
    
    public void setCheckedMaxCount(int maxCount) {
        mCheckedMaxCount = maxCount;
    }

    public int getCheckedMaxCount() {
        return mCheckedMaxCount;
    }
    
    public void setMode(int mode) {
        if(mode > PHOTOSELECTMODE_MIN && mode < PHOTOSELECTMODE_MAX) {
            if(mMode != mode) {
                mMode = mode;
            }
        }else{
            VLDebug.logE("setMode mode arg invalid");
        }
    }

    public void setDatas(ArrayList<PhotoSelectItemData> datas) {
        mDatas = datas;
    }

    public List<PhotoSelectItemData> getDatas() {
        return mDatas;
    }
    
    /**
     * Requires setDatas to have been given a non-null list; unlike getItemData there is no null
     * check here.
     */
    public int getDatasCount() {
        return mDatas.size();
    }

    /**
     * The new list replaces the adapter's own and is reported to the checked-change listener at
     * once, before any redraw.
     */
    public void setCheckedDatas(ArrayList<PhotoSelectItemData> checkedDatas) {
        mCheckedDatas = checkedDatas;
        if(mContentChangeListener != null){
            mContentChangeListener.onPhotoSelectCheckedChange(mCheckedDatas);
        }
    }

    public List<PhotoSelectItemData> getCheckedDatas() {
        return mCheckedDatas;
    }

    /**
     * Returns null when there is no data or the index is out of range, which onItemViewClick
     * treats as nothing to toggle.
     */
    public PhotoSelectItemData getItemData(int positionIndex) {
        return (mDatas != null && positionIndex >= 0 && positionIndex < mDatas.size())?mDatas.get(positionIndex):null;
    }

    /**
     * Recomputes only for a positive width that differs from the last one, so repeated layout
     * passes with the same width cost nothing.
     */
    public void setValidRowWidth(int width) {
        if (width > 0 && mValidRowWidth != width) {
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
        return mItemWidth;
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Example: a width of 1080 px, row padding of 0, 3 columns and a spacing that dip2px turns
     * into 9 px give round((1080 - 2 * 9) / 3) = 354 px per cell. A redraw is requested only when
     * this value changes.
     */
    private void calculateAdapterSize(int activityWidth) {
        if (activityWidth > 0) {
            int validWidth = activityWidth;
            View rowView = generateRowView();
            if (rowView != null) {
                validWidth -= rowView.getPaddingLeft() + rowView.getPaddingRight();
            }
            int itemWidth = Math.round((float)(validWidth - (getColumnCount() - 1) * getItemHorizontalSpace()) / getColumnCount());
            if(mItemWidth != itemWidth) {
                mItemWidth =  itemWidth;
                notifyDataSetChanged();
            }
        }
    }

    private int getItemHorizontalSpace() {
        return VLUtils.dip2px(mItemHorizontalSpace);
    }

    private int getRowVerticalSpace() {
        return VLUtils.dip2px(mRowVerticalSpace);
    }

    /**
     * Inflates a parentless row and attaches a fresh holder as its tag; the row starts with no
     * cells, which getView adds.
     */
    private View generateRowView() {
        LayoutInflater li = LayoutInflater.from(mContext);
        LinearLayout rowView = (LinearLayout) li.inflate(R.layout.photo_list_item_row, null);
        rowView.setPadding(0, 0, 0, getRowVerticalSpace());
        RowViewHolder rovh = new RowViewHolder();
        rovh.rowView = rowView;
        rowView.setTag(rovh);
        return rowView;
    }

    /**
     * Returns false for a null view, a missing tag or a foreign tag, so getView builds a new row
     * in each of those cases.
     */
    private boolean isItemWidthValid(View view) {
        boolean valid = false;
        if (view != null && view.getTag() != null && view.getTag() instanceof RowViewHolder) {
            RowViewHolder rovh = (RowViewHolder) view.getTag();
            if (rovh != null) {
                valid = rovh.hasValidWidth;
            }
        }
        return valid;
    }

    private boolean hasValidWidth() {
        return getItemWidth() > 0;
    }

    @Override
    public int getCount() {
        int rowCount = 0;
        if (mDisplayBlankItem) {
            rowCount = mRowCount;
        } else {
            if(mDatas != null) {
                int photoTotalCount = mDatas.size();
                rowCount = (int) Math.ceil((float) photoTotalCount / getColumnCount());
            }
        }
        return rowCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is built when none is recycled or the recycled one predates a valid width. Each
        // new cell gets square layout params of the current item width and this adapter as its
        // click listener.
        if (convertView == null || !isItemWidthValid(convertView)) {
            convertView = generateRowView();
            RowViewHolder rovh = (RowViewHolder) convertView.getTag();
            rovh.hasValidWidth = hasValidWidth();
            for (int i = 0; i < getColumnCount(); i++) {
                PhotoSelectItemView itemView = new PhotoSelectItemView(mContext);
                itemView.setUseImageFilter(mUseImageFilter);
                itemView.setItemViewClickListener(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getItemWidth(), getItemHeight());
                if (i != 0) {
                    lp.leftMargin = getItemHorizontalSpace();
                }
                rovh.rowView.addView(itemView, lp);
            }
        }
        updateRowView(position, convertView);
        return convertView;
    }

    /**
     * Binds one row. remainCount is the number of data items in this row. Example: 7 items, 3
     * columns, row 2: 3 * 3 = 9 > 7, so remainCount = 7 - (9 - 3) = 1. Cell 0 shows item 6 and
     * cells 1 and 2 are blanked or hidden. A row wholly past the data gets a negative count, so
     * the data loop is skipped and the second loop reaches every cell.
     */
    private void updateRowView(int index, View convertView) {
        if (mDatas != null && convertView.getTag() != null
                && convertView.getTag() instanceof RowViewHolder) {
            RowViewHolder rovh = (RowViewHolder) convertView.getTag();
            int datasCount = mDatas.size();
            int remainCount = 0;
            if ((index + 1) * getColumnCount() > datasCount) {
                remainCount = datasCount -(((index + 1) * getColumnCount()) - getColumnCount());
            } else {
                remainCount = getColumnCount();
            }
            // Only rows built by getView are bound; a row whose child count differs is logged and
            // left unchanged.
            if (rovh.rowView.getChildCount() == getColumnCount()) {
                for (int i = 0; i < remainCount; i++) {
                    View view = rovh.rowView.getChildAt(i);
                    if (view != null && view instanceof PhotoSelectItemView) {
                        PhotoSelectItemView photoView = (PhotoSelectItemView) view;
                        // A recycled cell may have been hidden while it was the tail of a short
                        // last row, so visibility is restored before binding.
                        if (photoView.getVisibility() != View.VISIBLE) {
                            photoView.setVisibility(View.VISIBLE);
                        }
                        // Flat index into mDatas, also handed to the cell so its click can be
                        // mapped back through getItemData.
                        int positionIndex = getColumnCount() * index + i;
                        PhotoSelectItemData itemData = mDatas.get(positionIndex);
                        photoView.updatePhotoViewData(itemData,
                                positionIndex, mMode);
                    }
                }
                if (remainCount < getColumnCount()) {
                    for (int i = remainCount; i < getColumnCount(); i++) {
                        View view = rovh.rowView.getChildAt(i);
                        if (view != null && view instanceof PhotoSelectItemView) {
                            PhotoSelectItemView photoView = (PhotoSelectItemView) view;
                            if (mDisplayBlankItem) {
                                photoView.setBlankImage();
                            } else {
                                photoView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }

            } else {
                VLDebug.logE("RowViewHolder childCount not equal getColumnCount()");
            }
        }
    }

    /**
     * Renumbers checkIndex as 0..n-1 after a removal so the numbers close the gap; removing the
     * second of three checked items turns the third one's index from 2 into 1. A full redraw
     * follows because other cells' numbers change.
     */
    private void updateCheckedItemPositionIndex() {
        if(mCheckedDatas != null) {
            for(int i = 0 ;i < mCheckedDatas.size(); ++i) {
                PhotoSelectItemData itemData = mCheckedDatas.get(i);
                itemData.checkIndex = i;
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void onItemViewClick(PhotoSelectItemView view) {
        switch(getMode()) {
            case PHOTOSELECTMODE_NORMAL:
            {
                if(mItemClickListener != null && !view.isBlankItem()) {
                    mItemClickListener.onItemClicked(view);
                }
            }
            break;
            case PHOTOSELECTMODE_SORTCHECK:
            {
                PhotoSelectItemData itemData = getItemData(view.getPositionIndex());
                if(itemData != null) {
                    if(!itemData.checked) {
                        if(mCheckedDatas.size() >= mCheckedMaxCount) {
                            if(mContentChangeListener != null) {
                                mContentChangeListener.onPhotoSelectCheckedReachedMax(mCheckedMaxCount);
                            }
                        }else{
                            itemData.checked = true;   
                            itemData.checkIndex = mCheckedDatas.size();
                            mCheckedDatas.add(itemData);
                            // Only the clicked cell is refreshed, because checking appends and
                            // leaves the other cells' numbers unchanged.
                            view.updatePhotoViewData(itemData, view.getPositionIndex(), mMode);
                        }
                    }else{
                        itemData.checked = false;
                        itemData.checkIndex = 0;
                        itemData.filterIndex = 0;
                        mCheckedDatas.remove(itemData);
                        updateCheckedItemPositionIndex();
                    }
                    if(mContentChangeListener != null) {
                        mContentChangeListener.onPhotoSelectCheckedChange(mCheckedDatas);
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onItemViewLongClick(PhotoSelectItemView view) {
        boolean result = false;
        switch(getMode()) {
            case PHOTOSELECTMODE_NORMAL:
            {
                
            }
            break;
            case PHOTOSELECTMODE_SORTCHECK:
            {
            }
            break;
        }

        return result; 
    }
}
