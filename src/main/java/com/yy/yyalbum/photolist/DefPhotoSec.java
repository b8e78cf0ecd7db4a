/*
 * Holds one section of a grouped photo list. It pages PhotoItems in through the subclass's
 * doLoadPhotos, keeps the section's selection state in step with its photos, and turns the photos
 * into a flat list of PhotoDataWrap entries for display. The owning PhotoSecGroup supplies two
 * savers: a StateSaver that remembers how many photos each section had loaded and which cover
 * layout the group uses, and a CheckSaver that records the photo ids of sections in state 1.
 * mPhotos is guarded by synchronizing on the list itself. Built entries are cached in mListItems
 * until invalidateItems is called.
 */
package com.yy.yyalbum.photolist;

import com.yy.yyalbum.photo.PhotoInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class DefPhotoSec implements PhotoSec{
	/**
	 * buildCoverItems switches on these values through LayoutInfo.layout; LAYOUT_NONE and
	 * LAYOUT_NORMAL add no cover entry, only plain rows.
	 */
	public static final int LAYOUT_NONE = 0;
	public static final int LAYOUT_NORMAL = 1;
	public static final int LAYOUT_LEFT_TOP = 2;
	public static final int LAYOUT_RIGHT_TOP = 3;
	public static final int LAYOUT_LEFT_BOT = 4;
	
	private PhotoSecGroup mSecGroup;
	private long mSecId;
	
	public DefPhotoSec(PhotoSecGroup secGroup,long secId) {
		mSecGroup = secGroup;
		mSecId = secId;
	}

	@Override
	public PhotoSecGroup secGroup() {
		return mSecGroup;
	}
	
	@Override
	public long secId() {
		return mSecId;
	}
	
	protected boolean mShowIcon;  //是否显示icon,名称等   
	@Override
	public boolean showIcon() { return mShowIcon;}
	@Override
	public void setShowIcon(boolean show) { mShowIcon = show; }

	protected String mIcon;
	protected String mName;
	protected String mDate;
	protected String mPlace;
	protected boolean mIsTimeSec;
	protected long mDateTime;
	
	@Override public String icon() { return mIcon;}
	@Override public String name() { return mName;}
	@Override public String date() { return mDate;}
	@Override public String place() { return mPlace;} //具体的地点
	@Override public boolean isTimeSec() { return mIsTimeSec;}
	@Override public long datetime() { return mDateTime;}
	
	protected long mQuickId;
	protected String mQuickName;
	protected boolean mShowNoti;
	@Override
	public long quickId() { return mQuickId;}
	@Override
	public String quickName() { return mQuickName;}
	
	@Override
	public boolean showNoti() { return mShowNoti; }
	@Override
	public void setShowNoti(boolean show) { mShowNoti = show; }
	
	/**
	 * State that clearState puts back on every loaded photo.
	 */
	public int mDefState;
	@Override
	public int defState() {
		return mDefState;
	}
	
	protected int mState;
	@Override
	public void setState(int state) {
		// A real change pushes the new state to every loaded photo through setStateN and clears
		// the group's all-check flag; the same state again does nothing.
		if ( mState!=state ){
			secGroup().setAllCheck(false);
			mState = state;
			
			synchronized (mPhotos) {
				for (PhotoItem photo : mPhotos) {
					photo.setStateN(state);
				}	
			}
			
			//仅选中状态保存到checkSaver
			if ( mState==1 )	secGroup().checkSaver().add(this.secId(), this.photoIds());
			else	secGroup().checkSaver().remove(this.secId());
		}
	}
	
	@Override
	public void setStateN(int state) {
		//只更新本sec的状态，不影响photo状态
		if ( mState!=state ){
			mState = state;
		}
	}
	
	/* 根据所有子photos的选择状态来检测本sec当前应有的选择状态 */
	@Override
	public boolean checkStateChange(PhotoItem changedPhoto) {
		// A non-null photo that belongs to another section returns false and leaves the state
		// alone; null forces a full recount.
		if (changedPhoto != null) {
			synchronized (mPhotos) {	
				if (!mPhotos.contains(changedPhoto)) return false;
			}
		}
		int checkCount = 0;
		List<PhotoItem> photos = photos();
		if (photos.isEmpty()) {
			return false;
		}
		for (PhotoItem photo : photos) {
			if (photo.state() == 1) {
				checkCount++;
			}
		}
		// The count is compared with photoCount(), the expected total, not with the loaded size:
		// with photoCount 10 and all 6 loaded photos checked, 6 != 10, so the section goes to
		// state 2. It returns true only when mState actually changes; an empty list returns false
		// with no change.
		if (checkCount > 0 && checkCount == photoCount()) {
			if (mState!=1) {
				mState = 1;
				secGroup().setAllCheck(false);
				return true;
			}
		} else {
			if (mState!=2) {
				mState = 2;
				secGroup().setAllCheck(false);
				return true;
			}
		}
		
		return false;

	}
	
	@Override
	public void setUnckeckIfNone() {
		List<PhotoItem> photos = photos();
		for (PhotoItem photo : photos) {
			// Only photos in state 0 move to 2; photos in any other state keep it.
			if (photo.state() == 0) {
				photo.setState(2);
			}
		}
	}
	
	@Override
	public void clearState() {
		List<PhotoItem> photos = photos();
		for (PhotoItem photo : photos) {
			photo.setState(mDefState);
		}
	}
	
	@Override
	public int state() {
		return mState;
	}
	
	@Override
	public List<String> photoIds() {
		ArrayList<String> ret = new ArrayList<String>();
		synchronized (mPhotos) {
			for (PhotoItem photo : photos()) {
				ret.add(photo.photoId());
			}
		}
		return ret;
	}
	
	/**
	 * Appends the md5 of each loaded photo unless the caller's list already has it, so calling
	 * this for several sections into one list yields no duplicates.
	 */
	@Override
	public void getAllPhotoMd5s(List<String> photoMd5s) {
		synchronized (mPhotos) {
			for (PhotoItem p : mPhotos) {
				if (!photoMd5s.contains(p.photoMd5())) {
					photoMd5s.add(p.photoMd5());
				}
			}
		}
	}
	
	//----------------photo list
	private List<PhotoItem> mPhotos = new ArrayList<PhotoItem>();
	/**
	 * False means mListItems no longer matches mPhotos; listItems rebuilds it on the next call.
	 */
	private boolean mIsListItemsOk = false;
	private ArrayList<PhotoDataWrap> mListItems = new ArrayList<PhotoDataWrap>();
	
	public void resetPhotos(){
		mPhotos.clear();
	}
	
	/**
	 * Helper for subclasses: builds an item owned by this section and copies the md5 and the local
	 * and cloud flags from the PhotoInfo.
	 */
	protected DefPhotoItem createDefPhotoItem(PhotoInfo photo) {
		DefPhotoItem item = new DefPhotoItem(this);
		item.setPhoto(photo.mPhotoMd5);
		item.setInLocal(photo.mInLocal);
		item.setInCloud(photo.mInCloud);
		
		return item;
	}
	
	@Override
	public List<PhotoItem> photos() {
		// Returns a copy, so callers can iterate without holding the mPhotos lock while loads
		// change the list.
		ArrayList<PhotoItem> ret = new ArrayList<PhotoItem>();
		synchronized (mPhotos) {
			ret.addAll(mPhotos);			
		}
		return ret;
	}
	
	
	/**
	 * Expected total photo count of the section, which can exceed the number loaded;
	 * checkStateChange, loadAllPhotos and the more-count in buildListItems compare against it.
	 */
	protected int mPhotoCountDB;
	@Override
	public int photoCount() { return mPhotoCountDB;}
	
	protected int mDownCount;
	@Override
	public int downCount() { return mDownCount; }
	@Override
	public void setDownCount(int count) { mDownCount = count; }
	
	protected abstract void doLoadInfo();
	protected abstract List<PhotoItem> doLoadPhotos(int offset,int limit);
	//手动重新加载，显示条数与当前显示的条数一致
	@Override
	public void reload(boolean onlyInfo) {
		doLoadInfo();
		if (!onlyInfo) {
			// The size requested is the larger of the saved count and the loaded count, but at
			// least 100: saved 40 with 130 loaded gives 130; saved 40 with 20 loaded gives 100.
			// The list is then replaced, not appended to.
			int oriCount = secGroup().stateSaver().photoCount(mSecId);
			synchronized (mPhotos) {
				if (oriCount<mPhotos.size()) oriCount = mPhotos.size();
			}
			if (oriCount<100) oriCount = 100;
			List<PhotoItem> photos = doLoadPhotos(0, oriCount);
			synchronized (mPhotos) {
				mPhotos.clear();
				mPhotos.addAll(photos);			
			}
			invalidateItems();
			checkStateChange(null);		
			secGroup().stateSaver().setPhotoCount(mSecId, mPhotos.size());
		}
	}
	
	@Override
	public void loadPhotos() {
		doLoadInfo();
		int curSize = 0;
		synchronized (mPhotos) {
			curSize = mPhotos.size();
			if (mPhotos.size()!=0) {
				// The current last photo stops showing the more mask because new photos will
				// follow it; buildListItems puts the mask on whichever photo ends up last.
				mPhotos.get(mPhotos.size()-1).setShowMask(false);		
			}
		}
		//首次加载时按保存的数量加载
		int loadCount = 100;
		if (curSize == 0) {
			loadCount = secGroup().stateSaver().photoCount(mSecId);
			if (loadCount<=0) {
				loadCount = 100;
			}
		}
		List<PhotoItem> photos = doLoadPhotos(curSize, loadCount);
		if (!photos.isEmpty()) {
			synchronized (mPhotos) {
				mPhotos.addAll(photos);		
			}
			invalidateItems();
		}
		checkStateChange(null);		
		secGroup().stateSaver().setPhotoCount(mSecId, mPhotos.size());
	}

	@Override
	public void loadAllPhotos() {
		doLoadInfo();
		int curSize = 0;
		synchronized (mPhotos) {
			curSize = mPhotos.size();
			if (mPhotos.size()!=0) {
				mPhotos.get(mPhotos.size()-1).setShowMask(false);
			}
		}
		// The limit is whatever remains of photoCount(); when everything is already loaded it is
		// zero or below and is passed on as it is.
		List<PhotoItem> photos = doLoadPhotos(curSize, photoCount()-curSize);
		if (!photos.isEmpty()) {
			synchronized (mPhotos) {
				mPhotos.addAll(photos);		
			}
			invalidateItems();
		}
		checkStateChange(null);		
		secGroup().stateSaver().setPhotoCount(mSecId, mPhotos.size());
	}
	
	//----------------list item
	
	public static class LayoutInfo {
		public int layout;
		public int rowCount;
	}
	
	/**
	 * Chosen once per section; it is read from and saved to the StateSaver under the group id, not
	 * the section id.
	 */
	protected LayoutInfo mCoverLayoutInfo;

	public static
	LayoutInfo getRandLayout(int photoCount) {
		LayoutInfo ret = new LayoutInfo();
		int random = (int) (Math.random()*10000);
		
		if (photoCount<3) {
			ret.layout = LAYOUT_NORMAL;
			ret.rowCount = 1;
		} else if (photoCount==3) {
			ret.layout = LAYOUT_LEFT_TOP;
			ret.rowCount = 1;				
		} else if (photoCount==4 || photoCount==5) {
			int ran = random%2;
			if (ran==0) {
				ret.layout = LAYOUT_LEFT_TOP;
			} else {
				ret.layout = LAYOUT_RIGHT_TOP;
			}
			ret.rowCount = 2;
		} else if (photoCount==6 || photoCount==7 || photoCount==8) {
			int ran = random%3;
			if (ran==0) {
				ret.layout = LAYOUT_LEFT_TOP;
				ret.rowCount = 2;
			} else if (ran==1) {
				ret.layout = LAYOUT_RIGHT_TOP;
				ret.rowCount = 2;
			} else {
				ret.layout = LAYOUT_LEFT_BOT;
				ret.rowCount = 2;
			}
		} else {
			int ran = random%10;
			if (ran<3) {
				ret.layout = LAYOUT_LEFT_TOP;
				ret.rowCount = 2;
			} else if (ran<6) {
				ret.layout = LAYOUT_RIGHT_TOP;
				ret.rowCount = 2;
			} else if (ran<9) {
				ret.layout = LAYOUT_LEFT_BOT;
				ret.rowCount = 2;
			} else {
				ret.layout = LAYOUT_NORMAL;
				ret.rowCount = 3;
			}
		}
		return ret;
	}	
	
	public static
	boolean isLayoutOK(LayoutInfo info,int photoCount) {
		if (info==null) return false;
		boolean ret = true;
		switch (info.layout) {
		case LAYOUT_LEFT_TOP:
			if (photoCount==3) {
				if (info.rowCount!=1) ret = false;
			} else if (photoCount>4) {
				if (info.rowCount!=2) ret = false;
			} else {
				ret = false;
			}
			break;
		case LAYOUT_RIGHT_TOP:
			if (photoCount<4) ret = false;
			break;
		case LAYOUT_LEFT_BOT:
			if (photoCount<6) ret = false;
			break;
		default:
			if (photoCount>=3) ret = false;
			break;
		}
		
		return ret;
	}
	
	private boolean is1stSec() {
		// Index in a fresh copy of the group's section list; only index 0 gets the icon and the
		// cover.
		return secGroup().secs().indexOf(this)==0;
	}
	
	/**
	 * Adds the header and the cover entries, then rows of 3 until the entries, header included,
	 * reach rowCount + 1 or the photos run out. It returns the index of the first photo not
	 * placed. For example, right-top with 2 rows and 10 photos gives the header, a cover of photos
	 * 0-2 and a row of 3-5, and returns 6.
	 */
	private int buildCoverItems(List<PhotoItem> photos,List<PhotoDataWrap> ret) {
		int offset = 0;
		int count = 0;
		
		PhotoDataWrap secW = new PhotoDataWrap();
		ret.add(secW);
		count++;
		
		secW.type = PhotoDataWrap.TYPE_SEC;
		secW.data = this;
		
		if (mCoverLayoutInfo==null) {
			mCoverLayoutInfo = secGroup().stateSaver().coverLayout(secGroup().groupId());
			// The saved layout is checked against the number of loaded photos, not photoCount().
			if (mCoverLayoutInfo==null || !isLayoutOK(mCoverLayoutInfo, photos.size())) {
				mCoverLayoutInfo = getRandLayout(photos.size());
				secGroup().stateSaver().setCoverLayout(secGroup().groupId(),mCoverLayoutInfo);
			}
		}
		
		switch (mCoverLayoutInfo.layout) {
		case LAYOUT_LEFT_TOP:
			{
			PhotoDataWrap coverLW = new PhotoDataWrap();
			ret.add(coverLW);
			count++;
			
			coverLW.type = PhotoDataWrap.TYPE_COVERL;

			List<PhotoItem> rowList = new ArrayList<PhotoItem>();
			rowList.addAll(photos.subList(offset, 3));
			coverLW.data = rowList;
			
			offset += 3;
			}
			break;
		case LAYOUT_RIGHT_TOP:
			{
			PhotoDataWrap coverRW = new PhotoDataWrap();
			ret.add(coverRW);
			count++;
			
			coverRW.type = PhotoDataWrap.TYPE_COVERR;
			
			List<PhotoItem> rowList = new ArrayList<PhotoItem>();
			rowList.addAll(photos.subList(offset, 3));
			coverRW.data = rowList;
			
			offset += 3;
			}
			break;
		case LAYOUT_LEFT_BOT:
			{
			PhotoDataWrap coverRow = new PhotoDataWrap();
			ret.add(coverRow);
			count++;
			
			coverRow.type = PhotoDataWrap.TYPE_ROW;
			
			List<PhotoItem> rowList = new ArrayList<PhotoItem>();
			rowList.addAll(photos.subList(offset, 3));
			coverRow.data = rowList;
			
			offset += 3;
			
			
			PhotoDataWrap coverBW = new PhotoDataWrap();
			ret.add(coverBW);
			count++;
			
			coverBW.type = PhotoDataWrap.TYPE_COVERL;
			
			List<PhotoItem> rowList1 = new ArrayList<PhotoItem>();
			// This second cover takes photos 3 to 5.
			rowList1.addAll(photos.subList(offset, 6));
			coverBW.data = rowList1;
			
			offset += 3;
			}
			break;
		}
		
		// A one-row layout such as left-top with 3 photos stops here: header plus cover gives 2 >=
		// 1 + 1, and it returns 3.
		if (mCoverLayoutInfo!=null && count>=mCoverLayoutInfo.rowCount+1) {
			return offset;
		}
		
		//剩余的
		while (offset < photos.size()) {
			PhotoDataWrap rowW = new PhotoDataWrap();
			ret.add(rowW);
			count++;
			
			rowW.type = PhotoDataWrap.TYPE_ROW;
	
			List<PhotoItem> rowList = new ArrayList<PhotoItem>();
			if (photos.size()-offset>=3) {
				rowList.addAll(photos.subList(offset, offset+3));
				rowW.data = rowList;
				offset += 3;
			} else {
				rowList.addAll(photos.subList(offset, photos.size()));
				rowW.data = rowList;
				offset = photos.size();
				break;
			}
			
			if (mCoverLayoutInfo!=null && count>=mCoverLayoutInfo.rowCount+1) {
				break;
			}
			
		}

		return offset;
	}
	
	/**
	 * Header plus a single row of up to 3 photos; returns how many photos were placed.
	 */
	private int buildOneRowItems(List<PhotoItem> photos,List<PhotoDataWrap> ret) {
		int offset = 0;
		
		PhotoDataWrap secW = new PhotoDataWrap();
		ret.add(secW);
		
		secW.type = PhotoDataWrap.TYPE_SEC;
		secW.data = this;
		
		PhotoDataWrap rowW = new PhotoDataWrap();
		ret.add(rowW);
		
		rowW.type = PhotoDataWrap.TYPE_ROW;

		List<PhotoItem> rowList = new ArrayList<PhotoItem>();
		if (photos.size()-offset>=3) {
			rowList.addAll(photos.subList(offset, offset+3));
			rowW.data = rowList;
			offset += 3;
		} else {
			rowList.addAll(photos.subList(offset, photos.size()));
			rowW.data = rowList;
			offset = photos.size();
		}
		
		return offset;
	}
	
	private void buildSecItem(List<PhotoDataWrap> ret){
		PhotoDataWrap secW = new PhotoDataWrap();
		ret.add(secW);
		secW.type = PhotoDataWrap.TYPE_SEC;
		secW.data = this;
	}	
	
	/**
	 * Fills rows of 3 from offset to the end, with a shorter last row; it returns photos.size()
	 * unless offset already passed it.
	 */
	private int buildRowItems(int offset,List<PhotoItem> photos,List<PhotoDataWrap> ret){
		while (offset < photos.size()) {
			PhotoDataWrap rowW = new PhotoDataWrap();
			ret.add(rowW);
			
			rowW.type = PhotoDataWrap.TYPE_ROW;

			List<PhotoItem> rowList = new ArrayList<PhotoItem>();
			if (photos.size()-offset>=3) {
				rowList.addAll(photos.subList(offset, offset+3));
				rowW.data = rowList;
				offset += 3;
			} else {
				rowList.addAll(photos.subList(offset, photos.size()));
				rowW.data = rowList;
				offset = photos.size();
				break;
			}
		}
		return offset;
	}
	
	/**
	 * Expanded group: the first section, when the cover is enabled, gets cover entries plus rows
	 * for every remaining photo; any other section gets a header plus rows. Collapsed group: only
	 * the first section adds entries, a cover or one row, and the others add none. The last placed
	 * photo then shows the more mask with the number left.
	 */
	protected void buildListItems(List<PhotoItem> photos,List<PhotoDataWrap> ret) {
		if (photos.isEmpty()) {
			return;
		}
		
		// Only the first section shows its icon and name.
		setShowIcon(is1stSec());
		

		int offset = 0;
		if (secGroup().isExpand()) {
			if (secGroup().isEnableCover() && is1stSec())
			{	
				offset = buildCoverItems(photos, ret);
				offset = buildRowItems(offset, photos, ret);
			} 
			else
			{	buildSecItem(ret); 
				offset = buildRowItems(0, photos, ret);
			}
			
			if (offset > 0) {
				PhotoItem last = photos.get(offset - 1);
				last.setShowMask(photoCount() > offset);
				last.setMoreCount(photoCount() - offset);
			}
			
		} else {
			if ( is1stSec() )
			{	
				if (secGroup().isEnableCover()) {
					offset = buildCoverItems(photos, ret);
				} else {
					offset = buildOneRowItems(photos, ret);
				}
				if (offset > 0) {
					PhotoItem last = photos.get(offset - 1);
					// Collapsed, the count left is taken from the whole group: with 50 photos in
					// the group and 3 placed, the more count is 47.
					last.setShowMask(secGroup().photoCount() > offset);
					last.setMoreCount(secGroup().photoCount() - offset);
				}
			}
					
		}
	}

	@Override
	public void invalidateItems() {
		mIsListItemsOk = false;
	}
	
	@Override
	public int listItems(List<PhotoDataWrap> ret) {
		// Rebuilds under the mPhotos lock only when invalidated. It appends the cached entry
		// objects themselves and returns how many this section adds.
		if (!mIsListItemsOk) {
			mListItems.clear();
			synchronized (mPhotos) {
				buildListItems(mPhotos, mListItems);
			}
			mIsListItemsOk = true;			
		}
		ret.addAll(mListItems);
		return mListItems.size();
	}

}
