/*
 * Holds one complaint-list row: its view type, label, checked flag and height in dp. Factory
 * methods fix the defaults for each of the three row kinds.
 */
package com.yy.yyalbum.galary;

public class PhotoGalaryComplaintData {
	public static final int COMPLAINT_DATATYPE_TIPTEXT = 0;
	public static final int COMPLAINT_DATATYPE_SEPERATOR = 1;
	public static final int COMPLAINT_DATATYPE_SELECTITEM = 2;
	/**
	 * Must equal the number of type constants above, which run from 0 to 2, because the adapter
	 * reports this value as its view-type count.
	 */
	public static int ComplaintTypeCount() {
		return 3;
	}
	
	
	public int mDataType;
	public String mTitle;
	public boolean mChecked;
	/**
	 * Height in dp; the adapter converts it to pixels when it binds the row.
	 */
	public int mItemHeight;
	
	public static PhotoGalaryComplaintData newTipTextItem(String title) {
		PhotoGalaryComplaintData itemData = new PhotoGalaryComplaintData();
		itemData.mDataType = COMPLAINT_DATATYPE_TIPTEXT;
		itemData.mTitle = title;
		itemData.mItemHeight = 45;
		
		return itemData;
	}
	

	
	public static PhotoGalaryComplaintData newSeperatorItem() {
		PhotoGalaryComplaintData itemData = new PhotoGalaryComplaintData();
		itemData.mDataType = COMPLAINT_DATATYPE_SEPERATOR;
		// A separator has no title, so mTitle stays null.
		itemData.mItemHeight = 15;
		
		return itemData;
	}
	
	public static PhotoGalaryComplaintData newSelectItem(String title) {
		PhotoGalaryComplaintData itemData = new PhotoGalaryComplaintData();
		itemData.mDataType = COMPLAINT_DATATYPE_SELECTITEM;
		itemData.mTitle = title;
		itemData.mChecked = false;
		itemData.mItemHeight = 45;
		
		return itemData;
	}
}
