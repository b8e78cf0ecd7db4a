/*
 * Supplies quick-scroll labels as a list of entries, each pairing a label with a list row
 * position. setEntriesFromPartitions rebuilds the list from date partitions, and the three getters
 * read it by entry index.
 */
package com.yy.yyalbum.local.list;

import com.yy.yyalbum.local.DatePartition;
import com.yy.yyalbum.local.PhotoPartition;
import com.yy.yyalbum.ui.QuickScrollAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeScrollBarAdapter extends QuickScrollAdapter {
    List<Entry> entries = new ArrayList<TimeScrollBarAdapter.Entry>();

    @Override
    public String getLabel(int entryIndex) {
        return entries.get(entryIndex).label;
    }

    @Override
    public int getListPosition(int entryIndex) {
        return entries.get(entryIndex).listPos;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    /**
     * Walks the partitions in order while counting list rows. An empty partition adds one row; a
     * non-empty one adds a header row plus ceil(children / columns) grid rows, so 10 photos in 4
     * columns add 3 + 1 = 4 rows. Every element is cast to DatePartition.
     */
    public void setEntriesFromPartitions(List<PhotoPartition> partitionList, int columnCount) {
        List<Entry> idxList = new ArrayList<TimeScrollBarAdapter.Entry>();
        Calendar calendar = Calendar.getInstance();
        // Starting from the current year means partitions in this year get month labels, and the
        // first year label appears only when the year changes. lastMonth starts at -1 so the first
        // month seen always gets a label.
        int lastYear = calendar.get(Calendar.YEAR);
        int lastMonth = -1;
        int listPos = 0;
        for (int i = 0; i < partitionList.size(); i++) {
            DatePartition partition = (DatePartition)partitionList.get(i);
            if (partition.getChildCount() == 0) {
                listPos += 1;
            } else {
                calendar.setTime(partition.mDate);
                int currYear = calendar.get(Calendar.YEAR);
                int currMonth = calendar.get(Calendar.MONTH);
                if(currYear != lastYear) {
                    Entry entry = new Entry();
                    entry.label = String.valueOf(currYear);
                    entry.listPos = listPos;
                    idxList.add(entry);
                    lastYear = currYear;
                    lastMonth = currMonth;
                }
                else if(currMonth != lastMonth) {
                    Entry entry = new Entry();
                    // Calendar months are zero-based, so 1 is added; the 月 suffix follows the
                    // month number.
                    entry.label = String.valueOf(currMonth + 1) + "月";
                    entry.listPos = listPos;
                    idxList.add(entry);
                    lastMonth = currMonth;
                }
                int childCount = (int)Math.ceil(partition.getChildCount() / (float)columnCount);
                listPos += childCount + 1;
            }

        }
        // The new list replaces the old one in a single assignment, so the getters never see a
        // half-built list.
        entries = idxList;
    }

    class Entry {
        String label;
        int listPos;
    }
}
