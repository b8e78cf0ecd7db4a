/*
 * Holds the grid's selection state. It keeps one item per photo id in display order, plus a second
 * list holding those same item objects that are checked, in check order. Each checked item's
 * mCheckIndex is its position in the checked list, and the cell shows it as index + 1.
 * setItemDataChecked keeps that numbering without gaps when an item is unchecked.
 */
package com.yy.yyalbum.imagefilter;

import java.util.ArrayList;

public class PhotoCheckItemDataManager {

    /**
     * An inner class, so each instance belongs to a manager instance.
     */
    public class PhotoCheckItemData {
        public String mPhotoMd5;
        public boolean mChecked;
        /**
         * Zero-based position in the checked list; it is reset to 0 when unchecked, so it only
         * means something while mChecked is true.
         */
        public int mCheckIndex;
        
        public PhotoCheckItemData(String photoMd5) {
            this(photoMd5, false, 0);
        }
        
        public PhotoCheckItemData(String photoMd5, boolean checked, int checkIndex) {
            mPhotoMd5 = photoMd5;
            mChecked = checked;
            mCheckIndex = checkIndex;
        }
    }
    
    private ArrayList<PhotoCheckItemData> mAllDatas;
    /**
     * Holds the same objects as mAllDatas, so a flag change on one item shows up in both lists.
     */
    private ArrayList<PhotoCheckItemData> mCheckedDatas;
    
    public PhotoCheckItemDataManager() {
        super();
        mAllDatas = new ArrayList<PhotoCheckItemData>();
        mCheckedDatas = new ArrayList<PhotoCheckItemData>();
    }
    
    /**
     * Returns null for an index outside the list.
     */
    public PhotoCheckItemData getItemData(int index) {
        PhotoCheckItemData data = null;
        if (index >= 0 && index < mAllDatas.size()) {
            data = mAllDatas.get(index);
        }
        return data;
    }
    
    public int getAllDatasCount() {
        return mAllDatas.size();
    }
    
    public int getCheckedDatasCount() {
        return mCheckedDatas.size();
    }
    
    public ArrayList<String> getCheckedPhotoIds() {
        ArrayList<String> checkedPhotoIds = new ArrayList<String>();
        for (PhotoCheckItemData data : mCheckedDatas) {
            checkedPhotoIds.add(data.mPhotoMd5);
        }
        return checkedPhotoIds;
    }
    
    public void setItemDataChecked(PhotoCheckItemData itemData, boolean checked) {
        // Does nothing for null or for an unchanged state, so repeated calls never add an item to
        // the checked list twice.
        if (itemData != null && itemData.mChecked != checked) {
            if (checked) {
                itemData.mChecked = true;
                itemData.mCheckIndex = mCheckedDatas.size();
                mCheckedDatas.add(itemData);
            } else {
                itemData.mChecked = false;
                itemData.mCheckIndex = 0;
                mCheckedDatas.remove(itemData);
                // 重新设置当前选中项序号
                for (int i =0;i < mCheckedDatas.size();i++) {
                    PhotoCheckItemData checkedItemData = mCheckedDatas.get(i);
                    checkedItemData.mCheckIndex = i;
                }
            }
        }
    }
    
    public void setPhotoIds(ArrayList<String> photoIds, ArrayList<String> checkedIds) {
        if (photoIds != null) {
            int checkedIndex = 0;
            for (String photoId : photoIds) {
                PhotoCheckItemData itemData = new PhotoCheckItemData(photoId);
                // Check numbers follow the order of photoIds, not of checkedIds. Checked ids that
                // are not in photoIds are ignored.
                if (checkedIds != null && checkedIds.contains(photoId)) {
                    itemData.mChecked = true;
                    itemData.mCheckIndex = checkedIndex;
                    mCheckedDatas.add(itemData);
                    checkedIndex++;
                }
                mAllDatas.add(itemData);
            }
        }
    }
    
    /**
     * Builds standalone items that are added to neither of the manager's lists.
     */
    public ArrayList<PhotoCheckItemData> photoCheckItemDatasFromPhotoIds(ArrayList<String> photoIds, boolean checked) {
        ArrayList<PhotoCheckItemData> datas = new ArrayList<PhotoCheckItemData>();
        if (photoIds != null) {
            int checkedIndex = 0;
            for (String photoId : photoIds) {
                PhotoCheckItemData itemData = new PhotoCheckItemData(photoId);
                if (checked) {
                    itemData.mChecked = true;
                    itemData.mCheckIndex = checkedIndex;
                    checkedIndex++;
                }
                datas.add(itemData);
            }
        }
        return datas;
    }
    
}
