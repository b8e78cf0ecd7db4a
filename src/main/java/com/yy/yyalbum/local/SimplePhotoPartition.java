/*
 * A partition that holds photo items in a plain list and reports empty label, more-info and count
 * texts. Items keep insertion order and duplicates are allowed. getPhotoItems returns the live
 * list, so changes made through it alter the partition.
 */
package com.yy.yyalbum.local;

import java.util.ArrayList;
import java.util.List;

public class SimplePhotoPartition extends PhotoPartition {
	protected List<PhotoItem> mPhotoItems;
	
	public SimplePhotoPartition() {
		super();
		mPhotoItems = new ArrayList<PhotoItem>();
	}

	@Override
	public String getLabel() {
		return "";
	}

	@Override
	public String getMoreInfo() {
		return "";
	}

	@Override
	public String getCountInfo() {
		return "";
	}
	
	@Override
	public int getChildCount() {
		return mPhotoItems.size();
	}

	@Override
	public PhotoItem getPhotoItem(int index) {
		return mPhotoItems.get(index);
	}

	@Override
	public List<PhotoItem> getPhotoItems() {
		return mPhotoItems;
	}
	
	@Override
	public void setAllItemsCheckState(boolean isChecked) {
		if (mPhotoItems == null || mPhotoItems.size() == 0) {
			return;
		}
		for (PhotoItem pi : mPhotoItems) {
			pi.setChecked(isChecked);
		}
	}

	/**
	 * An empty partition reports false, so an empty group never counts as fully selected.
	 */
	@Override
	public boolean isAllItemsChecked() {
		if (mPhotoItems == null || mPhotoItems.size() == 0) {
			return false;
		}
		for (PhotoItem pi : mPhotoItems) {
			if (!pi.isChecked()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean addPhotoItem(PhotoItem item) {
		return mPhotoItems.add(item);
	}

	@Override
	public boolean removePhotoItem(int index) {
		// An out-of-range index returns false instead of throwing.
		return (index >= 0 && index < mPhotoItems.size()) && (mPhotoItems.remove(index) != null);
	}

	@Override
	public boolean removePhotoItem(PhotoItem item) {
		// Removes only the first element equal to item, and returns false when there is none.
		return mPhotoItems.remove(item);
	}

	@Override
	public void removeAllPhotoItem() {
		mPhotoItems.clear();
	}

}
