/*
 * Builds quick-scroll index entries from LocationGroups and maps each entry to a row position in
 * the location list. update must run before the other methods. It merges runs of equal group names
 * into one entry and records the group index where each run starts. getListPosition turns that
 * index into a row position by adding up the rows of all earlier groups.
 */
package com.yy.yyalbum.location;

import com.yy.yyalbum.ui.QuickScrollAdapter;
import com.yy.yyalbum.vl.VLDebug;

import java.util.ArrayList;
import java.util.List;

public class LocationQuickScrollAdapter extends QuickScrollAdapter {
    private LocationGroups mData;
    /**
     * mNames and mIndexes are parallel lists: entry k names a run of groups that begins at group
     * mIndexes[k].
     */
    private List<String> mNames = new ArrayList<String>();
    private List<Integer> mIndexes = new ArrayList<Integer>();
    
    // ------------------------------ methods -----------------------------------
    public void update(LocationGroups data) {
        mData = data;
        mNames.clear();
        mIndexes.clear();
        
        for (int i = 0; i < mData.mLocationGroups.size(); i++) {
            String name = mData.mLocationGroups.get(i).mName;
            // Only adjacent duplicates merge: names A, A, B, A give the entries A(0), B(2) and
            // A(3).
            if (mNames.size() == 0 || !mNames.get(mNames.size() - 1).equals(name)) {
                mNames.add(name);
                mIndexes.add(i);
            }
        }
        
        notifyDataSetChanged();
    }
    
    // ------------------------------ methods of QuickScrollAdapter -----------------------------------
    @Override
    public String getLabel(int entryIndex) {
        // Strips a trailing one-character suffix and then a trailing five-character suffix, so the
        // label is shorter than the group name.
        String name = mNames.get(entryIndex);
        if (name.endsWith("市")) {
            name = name.substring(0, name.length() - 1);
        }
        if (name.endsWith("特别行政区")) {
            name = name.substring(0, name.length() - 5);
        }
        
        return name;
    }

    @Override
    public int getEntryCount() {
        return mNames.size();
    }

    @Override
    public int getListPosition(int entryIndex) {
        int listPosition = 0;
        VLDebug.Assert(entryIndex >= 0 && entryIndex < mNames.size());
        
        if (mData.mLocationGroups.size() == 0)
            return listPosition;
        
        int i = mIndexes.get(entryIndex);
        
        // Two rows come before the first group in the list.
        listPosition += 2;
        for (int j = 0; j < i && j < mData.mLocationGroups.size(); j++) {
            LocationGroups.LocationGroup item = mData.mLocationGroups.get(j);
            // A collapsed group takes 2 rows, plus 1 more when mCoverRow1Type is non-negative.
            if (!item.mExpanded) {
                listPosition += item.mCoverRow1Type >= 0 ? 1 : 0;
                listPosition += 2;
            } else {
                for (LocationGroups.DateGroup dateGroup : item.mDateGroups) {
                    // Each date group takes one header row plus its photos in rows of 3, rounded
                    // up. For example, 7 photos give (6/3)+1 = 3 rows, so 4 rows in all. An empty
                    // date group still counts one photo row, because -1/3 is 0 in Java.
                    int rowCount = (dateGroup.mPhotoMd5s.size() - 1) / 3 + 1;
                    listPosition += 1 + rowCount;
                }
            }
        }

        return listPosition;
    }

}
