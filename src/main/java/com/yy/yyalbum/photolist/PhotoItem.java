/*
 * Contract for a photo or face entry in the photo list: ids and md5 values for the photo and face,
 * its section, and mutable display values such as an int state, mask and notification flags, more
 * count, and local or cloud presence.
 */
package com.yy.yyalbum.photolist;

import com.yy.yyalbum.cache.ImageCat;

public interface PhotoItem {
	public ImageCat imageCat();
	public String photoId();
	public String photoMd5();
	public String faceId();
	public String faceMd5();
	public boolean isFace();
	
	public boolean isLongClickSelEnabed();
	
	public PhotoSec sec();

	public int state();
	public void setState(int state);
	public void setStateN(int state);
	
	public boolean showMask();
	public void setShowMask(boolean show);

	public boolean showNoti();
	public void setShowNoti(boolean show);

	public int moreCount();
	public void setMoreCount(int count);

	public int inLocal();
	public void setInLocal(int local);
	
	public int inCloud();
	public void setInCloud(int cloud);
}
