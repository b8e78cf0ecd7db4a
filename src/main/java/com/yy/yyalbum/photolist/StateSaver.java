/*
 * Per-group store of section count, section download count, photo count, expand flag and cover
 * layout, each keyed by group id, with paired getters and setters, plus clear.
 */
package com.yy.yyalbum.photolist;

public interface StateSaver {
	
	public void clear();
	
	public int secCount(long groupId);
	
	public void setSecCount(long groupId, int value);
	
	public int secDownCount(long groupId);
	
	public void setSecDownCount(long groupId, int value);
	
	public int photoCount(long groupId);

	public void setPhotoCount(long groupId, int value);

	public boolean isExpand(long groupId);
	
	public void setIsExpand(long groupId, boolean value);
	
	public DefPhotoSec.LayoutInfo coverLayout(long groupId);
	
	public void setCoverLayout(long groupId, DefPhotoSec.LayoutInfo liLayoutInfo);
}
