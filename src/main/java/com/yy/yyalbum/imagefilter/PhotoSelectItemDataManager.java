/*
 * Keeps an ordered list of PhotoSelectItemData in step with a list of photo ids given by the
 * caller, changing at most one entry per call unless the list is empty. An empty list is filled
 * with every given id. Otherwise, when the sizes differ, one id is added or one is removed, and
 * when they are equal nothing changes, even if the ids differ.
 */
package com.yy.yyalbum.imagefilter;

import java.util.ArrayList;

public class PhotoSelectItemDataManager {
    private ArrayList<PhotoSelectItemData> mDatas;
    public PhotoSelectItemDataManager() {
        mDatas = new ArrayList<PhotoSelectItemData>();
    }
    
    public int getDatasCount() {
        return mDatas.size();
    }
    
    /**
     * Returns the manager's own list, not a copy, so changes made by callers change this manager's
     * data.
     */
    public ArrayList<PhotoSelectItemData> getDatas() {
        return mDatas;
    }
    
    public PhotoSelectItemData getItemDataAtIndex(int index) {
        return (index >= 0 && index < mDatas.size())? mDatas.get(index):null;
    }
    
    public ArrayList<String> getPhotoIds() {
        ArrayList<String> photoIds = new ArrayList<String>();
        for(PhotoSelectItemData data : mDatas) {
            photoIds.add(data.photoMd5);
        }
        return photoIds;
    }
    
    /**
     * Example: holding [a, b] and given [a, b, c], addlist becomes [c] and c is appended. Holding
     * [a, b, c] and given [a], dellist becomes [b, c], and only b is removed on this call.
     */
    public void setDatasByPhotoIds(ArrayList<String> addPhotoIds) {
        int dataCount = getDatasCount();
        if(dataCount == 0) {
            for(String photoId : addPhotoIds) {
                PhotoSelectItemData itemData = new PhotoSelectItemData(photoId);
                mDatas.add(itemData);
            }
        }
        else if(dataCount < addPhotoIds.size()) {
            ArrayList<String> addlist = new ArrayList<String>();
            addlist.addAll(addPhotoIds);
            addlist.removeAll(getPhotoIds());
            if(addlist.size() > 0) {
                String photoId = addlist.get(0);
                PhotoSelectItemData itemData = new PhotoSelectItemData(photoId);
                mDatas.add(itemData);
            }
        }
        else if(dataCount > addPhotoIds.size()) {
            ArrayList<String> dellist = getPhotoIds();
            dellist.removeAll(addPhotoIds);
            if(dellist.size() > 0) {
                String photoId = dellist.get(0);
                for(PhotoSelectItemData itemData : mDatas) {
                    if(itemData.photoMd5.equals(photoId)) {
                        // Returning straight after the removal ends the for-each loop before it
                        // can touch the list it just modified, which would otherwise throw
                        // ConcurrentModificationException.
                        mDatas.remove(itemData);
                        return;
                    }
                }
            }
        }
    }
}
