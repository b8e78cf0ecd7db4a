/*
 * Flattens a list of PhotoDataWrap entries into ListView rows, where each entry's type picks one
 * of six row views: section header, left or right cover, plain photo row, load-more row or expand
 * row. getView creates the view for a type when there is none to reuse, then binds the entry's
 * data and hands the adapter's stored listeners to that view on every call. The eight listeners
 * are set here once and forwarded down to the row views, which pass them on to the photo cells.
 * Rows are not enabled, so all interaction goes through the row views' own listeners.
 */
package com.yy.yyalbum.photolist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.yy.yyalbum.vl.VLDebug;

import java.util.List;

/**
 * 图片列表适配器
 */
public class PhotoListAdapter extends BaseAdapter {
    /**
     * Stored as given; null means an empty list.
     */
    private List<PhotoDataWrap> mItems;

    public void setListItems(List<PhotoDataWrap> list) {
        mItems = list;
        // Makes the ListView query counts, types and views again for the new list.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // With no list set this returns null; with a list, a position outside it throws from
        // List.get.
        return mItems == null ? null : mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it does not follow an entry when the list is replaced.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled so the ListView does not handle row clicks or selection itself;
        // taps reach the child views instead.
        return false;
    }

    /**
     * Must match the branches in getView, because the ListView only hands back a convertView made
     * for the same type, which keeps the casts below valid.
     */
    @Override public int getItemViewType(int position) {
        if (mItems == null) {
            return PhotoDataWrap.TYPE_NONE;
        } else {
            PhotoDataWrap data = mItems.get(position);
            return data.type;
        }

    }

    @Override public int getViewTypeCount() {
        // Covers TYPE_NONE through TYPE_EXPAND. TYPE_NONE has no view of its own; it is the value
        // reported when no list is set.
        return PhotoDataWrap.TYPE_MAX;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoDataWrap data = mItems.get(position);
        // A null entry trips the debug assert and gets no view.
        if (data == null) {
            VLDebug.Assert(false);
            return null;
        }
        // A view is only built when nothing is available for reuse; the type decides which class
        // is built.
        if (convertView == null) {
            if (data.type == PhotoDataWrap.TYPE_SEC) {
                convertView = new PhotoSecView(parent.getContext());
            } else if (data.type == PhotoDataWrap.TYPE_COVERL) {
                convertView = new PhotoCoverViewL(parent.getContext());
            } else if (data.type == PhotoDataWrap.TYPE_COVERR) {
                convertView = new PhotoCoverViewR(parent.getContext());
            } else if (data.type == PhotoDataWrap.TYPE_ROW) {
                convertView = new PhotoRowView(parent.getContext());
            } else if (data.type == PhotoDataWrap.TYPE_LOADMORE) {
                convertView = new LoadMoreView(parent.getContext());
            } else if (data.type == PhotoDataWrap.TYPE_EXPAND) {
                convertView = new ExpandSectionView(parent.getContext());
            } else {
                VLDebug.Assert(false);
            }
            // ListView children need AbsListView.LayoutParams; rows fill the width and size their
            // height to their content.
            convertView.setLayoutParams(
                    new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Binding runs for new and reused views alike, so a recycled row never keeps the previous
        // entry's data or listeners.
        if (data.type == PhotoDataWrap.TYPE_SEC) {
            PhotoSecView sec = (PhotoSecView) convertView;
            PhotoSec photoSec = (PhotoSec) data.data;
            sec.setData(photoSec);
            sec.setOnPhotoSecSelListener(mOnPhotoSectionStateListener);
            sec.setOnPhotoSectionClickListener(mOnPhotoSectionClickListener);
        } else if (data.type == PhotoDataWrap.TYPE_COVERL) {
            PhotoCoverViewL coverL = (PhotoCoverViewL) convertView;
            // Cover and row entries carry a List of PhotoItem in data, which is cast without a
            // check.
            List<PhotoItem> photos = (List<PhotoItem>) data.data;
            coverL.setData(photos);
            coverL.setOnPhotoItemClickListener(mOnPhotoItemClickListener);
            coverL.setOnPhotoItemLongClickListener(mOnPhotoItemLongClickListener);
            coverL.setOnPhotoItemSelClickListener(mOnPhotoItemStateListener);
            coverL.setOnPhotoItemMaskListener(mOnPhotoItemMaskListener);
        } else if (data.type == PhotoDataWrap.TYPE_COVERR) {
            PhotoCoverViewR coverR = (PhotoCoverViewR) convertView;
            List<PhotoItem> photos = (List<PhotoItem>) data.data;
            coverR.setData(photos);
            coverR.setOnPhotoItemClickListener(mOnPhotoItemClickListener);
            coverR.setOnPhotoItemLongClickListener(mOnPhotoItemLongClickListener);
            coverR.setOnPhotoItemSelClickListener(mOnPhotoItemStateListener);
            coverR.setOnPhotoItemMaskListener(mOnPhotoItemMaskListener);
        } else if (data.type == PhotoDataWrap.TYPE_ROW) {
            PhotoRowView row = (PhotoRowView) convertView;
            List<PhotoItem> photos = (List<PhotoItem>) data.data;
            row.setData(photos);
            row.setOnPhotoItemClickListener(mOnPhotoItemClickListener);
            row.setOnPhotoItemLongClickListener(mOnPhotoItemLongClickListener);
            row.setOnPhotoItemSelClickListener(mOnPhotoItemStateListener);
            row.setOnPhotoItemMaskListener(mOnPhotoItemMaskListener);
        } else if (data.type == PhotoDataWrap.TYPE_LOADMORE) {
            LoadMoreView load = (LoadMoreView) convertView;
            // Load-more entries carry the section group id, which is passed to the view unchanged.
            Object secGroupId = data.data;
            load.setSecGroupId(secGroupId);
            load.setOnLoadMoreListener(mOnLoadMoreListener);
        } else if (data.type == PhotoDataWrap.TYPE_EXPAND) {
            ExpandSectionView expand = (ExpandSectionView) convertView;
            ExpandItem expandItem = (ExpandItem) data.data;
            expand.setExpand(expandItem);
            expand.setOnExpandChangeListener(mOnExpandChangeListener);
        }
        return convertView;
    }

    /**
     * Forwarded to row views only inside getView, so a listener changed later reaches a row only
     * once it is rebound.
     */
    private PhotoItemView.OnPhotoItemClickListener mOnPhotoItemClickListener;
    private PhotoItemView.OnPhotoItemLongClickListener mOnPhotoItemLongClickListener;
    private PhotoItemView.OnPhotoItemStateListener mOnPhotoItemStateListener;
    private PhotoItemView.OnPhotoItemMaskListener mOnPhotoItemMaskListener;
    private PhotoSecView.OnPhotoSecClickListener mOnPhotoSectionClickListener;
    private PhotoSecView.OnPhotoSecStateListener mOnPhotoSectionStateListener;
    private LoadMoreView.OnLoadMoreListener mOnLoadMoreListener;
    private ExpandSectionView.OnExpandChangeListener mOnExpandChangeListener;

    public void setOnPhotoItemClickListener(PhotoItemView.OnPhotoItemClickListener l) {
        mOnPhotoItemClickListener = l;
    }

    public void setOnPhotoItemLongClickListener(PhotoItemView.OnPhotoItemLongClickListener l) {
        mOnPhotoItemLongClickListener = l;
    }

    public void setOnPhotoItemStateListener(PhotoItemView.OnPhotoItemStateListener l) {
        mOnPhotoItemStateListener = l;
    }

    public void setOnPhotoItemMaskListener(PhotoItemView.OnPhotoItemMaskListener l) {
        mOnPhotoItemMaskListener = l;
    }

    public void setOnPhotoSecStateListener(PhotoSecView.OnPhotoSecStateListener l) {
        mOnPhotoSectionStateListener = l;
    }

    public void setOnPhotoSecClickListener(PhotoSecView.OnPhotoSecClickListener l) {
        mOnPhotoSectionClickListener = l;
    }

    public void setOnLoadMoreListener(LoadMoreView.OnLoadMoreListener l) {
        mOnLoadMoreListener = l;
    }

    public void setOnExpandChangeListener(ExpandSectionView.OnExpandChangeListener l) {
        mOnExpandChangeListener = l;
    }

}
