/*
 * Keeps list state in memory: photo and download counts per section id, and cover layout, section
 * count and expand flag per group id, each in its own HashMap. A missing key reads as 0, null or
 * false, which the loaders treat as nothing saved.
 */
package com.yy.yyalbum.photolist;

import java.util.HashMap;

public class DefStateSaver implements StateSaver{
	private HashMap<Long, Integer> mPhotoCountMap = new HashMap<Long, Integer>();
	private HashMap<Long, DefPhotoSec.LayoutInfo> mCoverLayoutMap = new HashMap<Long, DefPhotoSec.LayoutInfo>();
	
	private HashMap<Long, Integer> mSecCountMap = new HashMap<Long, Integer>();
	private HashMap<Long, Boolean> mIsExpandMap = new HashMap<Long, Boolean>();
	private HashMap<Long, Integer> mSecDownCountMap = new HashMap<Long, Integer>();

	@Override
	public int photoCount(long secId) {
		Integer val = mPhotoCountMap.get(secId);
		// 0 means nothing saved; loadPhotos then falls back to 100 photos and loadSecs to 20
		// sections.
		return val!=null?val:0;
	}

	@Override
	public DefPhotoSec.LayoutInfo coverLayout(long groupId) {
		// Returns the stored LayoutInfo object itself, so a caller's changes to it show in later
		// reads.
		DefPhotoSec.LayoutInfo val = mCoverLayoutMap.get(groupId);	
		if ( val == null) val = null;
		return val;
	}

	@Override
	public int secCount(long groupId) {
		Integer val = mSecCountMap.get(groupId);
		return val!=null?val:0;		
	}

	@Override
	public boolean isExpand(long groupId) {
		Boolean val = mIsExpandMap.get(groupId);
		return val!=null?val:false;
	}

	@Override
	public int secDownCount(long secId) {
		Integer val = mSecDownCountMap.get(secId);
		return val!=null?val:0;
	}

	@Override
	public void setPhotoCount(long secId, int count) {
		mPhotoCountMap.put(secId, count);
		
	}

	@Override
	public void setCoverLayout(long groupId, DefPhotoSec.LayoutInfo layout) {
		mCoverLayoutMap.put(groupId, layout);	
	}

	@Override
	public void setSecCount(long groupId, int count) {
		mSecCountMap.put(groupId, count);		
	}

	@Override
	public void setIsExpand(long groupId, boolean isExpand) {
		mIsExpandMap.put(groupId, isExpand);		
	}

	@Override
	public void setSecDownCount(long secId, int downCount) {
		mSecDownCountMap.put(secId, downCount);
	}

	@Override
	public void clear() {
		// Empties the photo-count, cover-layout, section-count and download-count maps; saved
		// expand flags stay.
		mPhotoCountMap.clear();
		mCoverLayoutMap.clear();
		mSecCountMap.clear();
		mSecDownCountMap.clear();
	}

}
