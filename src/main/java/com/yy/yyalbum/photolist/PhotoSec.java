/*
 * Contract for one section of the photo list: its identity and owning group, header texts and
 * icon, quick-scroll id and name, selection state, download count, and photo loading and listing.
 */
package com.yy.yyalbum.photolist;

import java.util.List;

public interface PhotoSec {

	/** 默认每次加载项目数 */
	public static final int PHOTO_PER_LOAD = 100;
	
	/** 默认每行显示项目数 */
	public static final int PHOTO_PER_ROW = 3;
	
	/** 相似脸序 */
	public static final long SIMILAR_SECID = Long.MIN_VALUE;
	
	/**
	 * The special section ids take the four lowest long values, Long.MIN_VALUE to Long.MIN_VALUE +
	 * 3, one each.
	 */
	public static final long UNGROUPEDFACE_SECID = Long.MIN_VALUE + 1;
	
	public static final long CHECKED_SECID = Long.MIN_VALUE + 2;
	
	public static final long MYPOST_SECID = Long.MIN_VALUE + 3;
	
	public PhotoSecGroup secGroup();
	
	public long secId();
	
	public String name();
	
	public String date();
	
	public long datetime();
	
	public String place();	
	
	public String icon();
	
	public boolean showNoti();
	
	public void setShowNoti(boolean show);
	
	public boolean showIcon();
	
	public boolean isTimeSec();
	
	/**
	 * Quick-scroll key and label for the section; TimeGroupSec builds them from the section's year
	 * and month.
	 */
	public long quickId();
	public String quickName();
	
	public void setShowIcon(boolean show);
	
	public int state();
	
	public void setState(int state);
	
	public int defState();
	
	public void setStateN(int state);
	
	public int downCount();

	public void setDownCount(int n);
	
	public int photoCount();
	
	public void loadPhotos();
	
	public void loadAllPhotos();

	public List<PhotoItem> photos();
	
	public void reload(boolean force);
	
	public int listItems(List<PhotoDataWrap> dataWraps);
	
	public boolean checkStateChange(PhotoItem photo);
	
	public void clearState();
	
	public void setUnckeckIfNone();
	
	public List<String> photoIds();
	
	public void getAllPhotoMd5s(List<String> md5s);
	
	public void invalidateItems();
}
