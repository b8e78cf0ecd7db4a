/*
 * Supplies quick-scroll entries from a PhotoListDS: each change refills the list from the data
 * source and notifies the scroller, which reads labels and jump positions by entry index.
 */
package com.yy.yyalbum.photolist;

import com.yy.yyalbum.ui.QuickScrollAdapter;

import java.util.ArrayList;
import java.util.List;

public class QuickAdapter extends QuickScrollAdapter implements PhotoListDS.OnPhotoQuickItemsChangeListener {
	private List<QuickItemData> mItems = new ArrayList<QuickItemData>();
	
	@Override
	public void onPhotoQuickItemsChange(PhotoListDS ds) {
		mItems.clear();
		ds.quickItems(mItems);
		notifyDataSetChanged();
	}

	@Override
	public String getLabel(int entryIndex) {
		// entryIndex must lie between 0 and getEntryCount() - 1, or List.get throws.
		return mItems.get(entryIndex).name;
	}

	@Override
	public int getListPosition(int entryIndex) {
		return mItems.get(entryIndex).listIndex;
	}

	@Override
	public int getEntryCount() {
		return mItems.size();
	}

}
