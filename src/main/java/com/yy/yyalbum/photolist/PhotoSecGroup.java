/*
 * Contract for a group of photo sections: its id and content flags, section and photo loading,
 * expansion, a normal or download mode, group-wide check and active state, and the CheckSaver and
 * StateSaver it exposes.
 */
package com.yy.yyalbum.photolist;

import java.util.List;

public interface PhotoSecGroup {

	/**
	 * Special group ids take Long.MIN_VALUE to Long.MIN_VALUE + 6, one each, in an order that
	 * differs from the order they are declared in.
	 */
	public static final long PRIVACY_GROUPID = Long.MIN_VALUE;
	
	/** 无人脸序 */
	public static final long NOFACE_GROUPID = Long.MIN_VALUE + 3;
	
	/** 未分组人脸序 */
	public static final long UNGROUPEDFACE_GROUPID = Long.MIN_VALUE + 1;
	
	/** 相似人脸序 */
	public static final long SIMILARFACE_GROUPID = Long.MIN_VALUE + 2;
	
	public static final long CHECKED_GROUPID = Long.MIN_VALUE + 4;
	
	public static final long MYPOST_GROUPID = Long.MIN_VALUE + 6;
	
	public static final long CLOUD_GROUPID = Long.MIN_VALUE + 5;
	
	/** 默认每次加载分组数 */
	public static final int SEC_PER_LOAD = 20;
	
	/**
	 * FLAG_LOCAL and FLAG_CLOUD are powers of two, so each one is a separate bit of a flag value.
	 */
	public static final int FLAG_NONE = 0;
	/** 标记： 包含本地照片 */
	public static final int FLAG_LOCAL = 1;
	/** 标记：包含云端照片 */
	public static final int FLAG_CLOUD = 2;
	
	/** 模式：常规 */
	public static final int MODE_NORMAL = 0;
	/** 模式：云端全部下载 */
	public static final int MODE_DOWNLOAD = 1;
	
	public long groupId();
	
	public int flagType();
	
	/** 是否封面标志位可用 */
	public boolean isEnableCover();
	
	public void reload(boolean force);
	
	public void reportDataChange();
	
	public void loadAllSecs();
	
	public void loadSecs();
	
	public List<PhotoSec> secs();
	
	public int secCount();
	
	public int photoCount();
	
	public int listItems(List<PhotoDataWrap> dataWraps, boolean isExpand);
	
	public boolean isExpand();
	
	public void expand(boolean expand);

	/**
	 * PhotoSecView switches its header to download progress only when this returns MODE_DOWNLOAD.
	 */
	public int mode();
	
	public void setMode(int mode);
	
	public void setAllCheck(boolean isCheck);
	
	/** 子序项全选 */
	public boolean isAllCheck();
	
	public void setAllActived(boolean actived);
	
	public boolean isAllActived();

	public CheckSaver checkSaver();
	
	public void clearState();
	
	public StateSaver stateSaver();
	
	public void getAllPhotoMd5s(List<String> md5s);
}
