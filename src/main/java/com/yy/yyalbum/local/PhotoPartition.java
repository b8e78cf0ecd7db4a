/*
 * Abstract group of PhotoItems with a label and count and extra info text; subclasses supply the
 * storage and check-state handling. The base class reports progress 0, upload state 0 and no count
 * info while uploading, unless a subclass overrides these. Static helpers collect checked items
 * from a list of partitions and clear all checks.
 */
package com.yy.yyalbum.local;

import java.util.ArrayList;
import java.util.List;

public abstract class PhotoPartition {
    /**
     * Group-level states a subclass may return from getUploadState; the base returns 0,
     * UPLOAD_STATE_UNKNOWN.
     */
    public static final int UPLOAD_STATE_UNKNOWN = 0;
    public static final int UPLOAD_STATE_HAS_LOCAL_CANCELED = 1;
    public static final int UPLOAD_STATE_ALL_LOCAL_IN_QUEUE = 2;
    public static final int UPLOAD_STATE_UPLOADING = 3;
    public static final int UPLOAD_STATE_ALL_IN_CLOUD = 4;

    public abstract String getLabel();
    public abstract List<PhotoItem> getPhotoItems();
    public abstract PhotoItem getPhotoItem(int index);
    public abstract boolean addPhotoItem(PhotoItem photoItem);
    public abstract boolean removePhotoItem(PhotoItem photoItem);
    public abstract boolean removePhotoItem(int index);
    public abstract void removeAllPhotoItem();
    public abstract int getChildCount();
    public abstract boolean isAllItemsChecked();
    public abstract void setAllItemsCheckState(boolean value);
    public abstract String getCountInfo();
    public abstract String getMoreInfo();

    public int getProgress() {
        return 0;
    }
    
    public boolean isShowCountInfoWhileUploading() {
        return false;
    }
    
    public int getUploadState() {
        return 0;
    }
    
    /**
     * Keeps partition order, then item order within each partition. partitionList must be
     * non-null, unlike clearCheckState, which accepts null.
     */
    public static List<PhotoItem> getSelectedItem(List<PhotoPartition> partitionList) {
        List<PhotoItem> selectedList = new ArrayList<PhotoItem>();
        for (PhotoPartition partition : partitionList) {
            for (PhotoItem item : partition.getPhotoItems()) {
                if (item.isChecked()) selectedList.add(item);
            }
        }
        return selectedList;
    }
    
    /**
     * A null list is ignored; otherwise every partition sets all of its items unchecked.
     */
    public static void clearCheckState(List<PhotoPartition> partitionList) {
        if (partitionList != null) {
            for (PhotoPartition p : partitionList) p.setAllItemsCheckState(false);
        }
    }
}
