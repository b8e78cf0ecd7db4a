/*
 * Collects sections loaded page by page through the subclass's doLoadSecs and joins their display
 * entries into one list, with a load-more entry when sections remain. Expand state, section count
 * and each section's download count go to the PhotoListDS's StateSaver so later loads and reloads
 * can restore them. The all-check and all-actived flags are applied to each newly loaded section.
 * mSecs is guarded by synchronizing on itself, and secs() hands out a copy.
 */
package com.yy.yyalbum.photolist;

import com.yy.yyalbum.vl.VLDebug;

import java.util.ArrayList;
import java.util.List;

public abstract class DefPhotoSecGroup implements PhotoSecGroup{
	protected List<PhotoSec> mSecs = new ArrayList<PhotoSec>();		
	
	private long mGroupId;
	protected int mMode;
	protected int mFlagType; //分组的标识类型	
	protected boolean mIsEnableCover;
	protected boolean mIsExpand;	
	protected PhotoListDS mDS;;
	protected int mPhotoCountDB;
	protected int mSecCountDB;

	public DefPhotoSecGroup(long groupId,PhotoListDS ds) {
		mGroupId = groupId;
		mDS = ds;
		VLDebug.Assert(mDS!=null);
		// The constructor reads the saved expand flag, so the data source must already supply a
		// StateSaver.
		mIsExpand = stateSaver().isExpand(mGroupId);
	}

	@Override
	public long groupId() {
		return mGroupId;
	}
	@Override
	public void expand(boolean expand) {
		// Every section's cached entries are invalidated because buildListItems lays them out
		// differently when expanded and when collapsed.
		if (mIsExpand!=expand) {
			mIsExpand = expand;
			synchronized (mSecs) {
				for (PhotoSec sec : mSecs) {
					sec.invalidateItems();
				}
			}			
			stateSaver().setIsExpand(mGroupId, mIsExpand);
		}
	}
	@Override
	public boolean isExpand() {
		return mIsExpand;
	}
	
	@Override
	public boolean isEnableCover() {
		return mIsEnableCover;
	}	
	
	@Override
	public List<PhotoSec> secs() {
		ArrayList<PhotoSec> ret = new ArrayList<PhotoSec>();
		synchronized (mSecs) {
			ret.addAll(mSecs);			
		}
		return ret;
	}
	
	@Override
	public int secCount() {
		return mSecCountDB;
	}
	
	@Override
	public int photoCount() { return mPhotoCountDB;}

	protected abstract void doLoadInfo();
	protected abstract List<PhotoSec> doLoadSecs(int offset,int limit);
	
	@Override
	public void reload(boolean onlyInfo) {
		doLoadInfo();
		if (onlyInfo) {
			for (PhotoSec sec : secs()) {
				sec.reload(onlyInfo);
			}		
		} else {
			// The size requested is the larger of the saved and loaded section counts, but at
			// least 20.
			int oriCount = stateSaver().secCount(mGroupId);
			synchronized (mSecs) {
				if (oriCount<mSecs.size()) oriCount = mSecs.size();			
			}
			if (oriCount<20) oriCount = 20;
			// load reads each section's download count back from the saver, so saving the counts
			// first carries them across the reload.
			for (PhotoSec sec : secs()) {
				stateSaver().setSecDownCount(sec.secId(), sec.downCount());
			}		
			load(0, oriCount, false,true);
		}

	}

	@Override
	public void loadSecs() {
		doLoadInfo();
		int curSize = 0;
		synchronized (mSecs) {
			curSize = mSecs.size();	
		}
	
		//首次加载时按保存的数量加载
		int loadCount = 20;
		if (curSize == 0) {
			loadCount = stateSaver().secCount(mGroupId);
			if (loadCount<=0) {
				loadCount = 20;		//表示默认
			}
		}
		load(curSize, loadCount, false,false);
	}

	
	@Override
	public void loadAllSecs() {
		doLoadInfo();
		
		load(0,secCount(), true,false);
	}

	private void load(int offset,int limit,boolean loadAll,boolean isReload) {
		List<PhotoSec> secs = doLoadSecs(offset, limit);		
		for (PhotoSec sec : secs) {
			if (isAllCheck()) {
				// All-actived is applied after all-check, so when both flags are set the section
				// ends in state 2.
				sec.setStateN(1);
			}
			if (isAllActived()) {
				sec.setStateN(2);
			}
			if (isReload) {
				sec.reload(false);
			} else if (loadAll) {
				sec.loadAllPhotos();			
			} else {
				sec.loadPhotos();				
			}
			sec.setDownCount(stateSaver().secDownCount(sec.secId()));
		}
		
		synchronized (mSecs) {
			// Offset 0 replaces the list; any other offset appends. Sections load their photos
			// above, outside the lock.
			if (offset==0) {		
				mSecs.clear();
			}
			mSecs.addAll(secs);		
		}
		stateSaver().setSecCount(mGroupId, mSecs.size());	
	}
	
	@Override
	public int listItems(List<PhotoDataWrap> ret,boolean isDSLoading) {
		int count = 0;
		List<PhotoSec> secs = new ArrayList<PhotoSec>();
		synchronized (mSecs) {
			secs.addAll(mSecs);			
		}
		for (PhotoSec sec : secs) {
			count += sec.listItems(ret);
		}
		// A TYPE_LOADMORE item carrying the group id is added only when the group is expanded,
		// not all sections are loaded, and no load is running.
		if (!isDSLoading && isExpand() && secs.size()<secCount()) {
			PhotoDataWrap moreW = new PhotoDataWrap();
			ret.add(moreW);
			moreW.type = PhotoDataWrap.TYPE_LOADMORE;
			moreW.data = groupId();
			count+=1;
		}
		return count;

	}
	
	@Override
	public boolean isAllCheck(){
		return mIsAllCheck;
	}	
	@Override
	public void setAllCheck(boolean ischeck){
		mIsAllCheck = ischeck;
	}
	private boolean mIsAllCheck;
	
	@Override
	public boolean isAllActived(){
		return mIsAllActived;
	}	
	@Override
	public void setAllActived(boolean isactive){
		mIsAllActived = isactive;
	}
	private boolean mIsAllActived;
	
	@Override
	public void clearState() {
		synchronized (mSecs) {
			for (PhotoSec sec : mSecs) {
				sec.clearState();
			}	
		}
	}
	
	@Override
	public void getAllPhotoMd5s(List<String> photoMd5s) {
		// Shares one list across sections, so an md5 appears once even when it occurs in several
		// sections.
		synchronized (mSecs) {
			for (PhotoSec sec : mSecs) {
				sec.getAllPhotoMd5s(photoMd5s);
			}	
		}
	}

	@Override
	public void reportDataChange() {
		mDS.refresh();		
	}
	
	@Override
	public CheckSaver checkSaver() {
		return mDS.checkSaver();
	}
	@Override
	public StateSaver stateSaver() {
		return mDS.stateSaver();
	}
	
	@Override
	public int mode() {
		return mMode;
	}

	@Override
	public void setMode(int mode) {
		mMode = mode;
	}

	@Override
	public int flagType() {
		return mFlagType;
	}	
}
