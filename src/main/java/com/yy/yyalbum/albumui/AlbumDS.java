/*
 * Lists the albums of one album type as section groups, one AlbumSecGroup per album. Subclasses
 * supply the type through getAlbumType. doLoadSecGroups pages albums from the album model's DB
 * queries, and secGroupCount sizes the list from that same type. onListItemsRebuild orders the
 * groups by descending group time before the base rebuild. onMessage turns album add, remove,
 * change and photo-change messages into reload calls on the base class.
 */
package com.yy.yyalbum.albumui;

import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.album.AlbumInfo;
import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.photolist.PhotoListDS;
import com.yy.yyalbum.photolist.PhotoSecGroup;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class AlbumDS extends PhotoListDS {
	
	public AlbumDS() {
		// The album info and album photo messages are the only ones onMessage reacts to beyond
		// what the base class handles.
		registerMessageIds(YYAlbumConstants.MSG_ALBUMINFO_ADD, YYAlbumConstants.MSG_ALBUMINFO_CHANGED, YYAlbumConstants.MSG_ALBUMINFO_REMOVE, YYAlbumConstants.MSG_ALBUMPHOTO_CHANGED);
	}
	
	protected PhotoModel mPhotoModel = getModel(PhotoModel.class);
	protected AlbumModel mAlbumModel = getModel(AlbumModel.class);
	
	/**
	 * Hook for a photo change in an album of this type; the default reloads that album's id with
	 * false, and subclasses may override it.
	 */
	protected void onAlbumPhotoChange(AlbumInfo album) {
		reload(album.albumId, false);
	}
	
	@Override
	public void onMessage(int msgId, Object msgParam) {
		super.onMessage(msgId, msgParam);
		
		switch (msgId) {
		case YYAlbumConstants.MSG_ALBUMINFO_ADD:
		case YYAlbumConstants.MSG_ALBUMINFO_REMOVE:
			reload(0, false);
			break;
		case YYAlbumConstants.MSG_ALBUMINFO_CHANGED:
		{
			// A null parameter gives no album to look up, so reload gets 0 in place of an album
			// id.
			if (msgParam == null) {
				reload(0, true);
				break;
			}
			Long albumId = (Long)msgParam;
			AlbumInfo ai = mAlbumModel.getAlbumByIdDB(albumId);
			// Albums that are no longer found, or that belong to another album type, are ignored.
			if (ai != null && ai.albumType == getAlbumType()) {
				reload(ai.albumId, true);
			}
		}
			break;
		case YYAlbumConstants.MSG_ALBUMPHOTO_CHANGED:
		{
			Long albumId = (Long)msgParam;
			AlbumInfo ai = mAlbumModel.getAlbumByIdDB(albumId);
			if (ai != null && ai.albumType == getAlbumType()) {
				onAlbumPhotoChange(ai);
			}
		}
			break;
		}
	}

	
	public void clearNewPhotoFlag() {
		// Hands the by-type flag clear to VLTaskScheduler as a VLBlock, so the DB call runs inside
		// process rather than inline on the caller.
		VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
			@Override
			protected void process(boolean cancelflag) {
				mAlbumModel.clearNewPhotoFlagByTypeDB(getAlbumType());
			}
			
		});
	}
	
	@Override
	protected void onListItemsRebuild(List<PhotoSecGroup> secGroups) {
		Collections.sort(secGroups, new Comparator<PhotoSecGroup>() {

			@Override
			public int compare(PhotoSecGroup lhs, PhotoSecGroup rhs) {
				// Groups that are not AlbumSecGroup get Long.MIN_VALUE, so they sort after album
				// groups with any larger time.
				long ltime = Long.MIN_VALUE;
				long rtime = Long.MIN_VALUE;
				if (lhs instanceof AlbumSecGroup) {
					ltime = ((AlbumSecGroup) lhs).mGroupTime;
				}
				if (rhs instanceof AlbumSecGroup) {
					rtime = ((AlbumSecGroup) rhs).mGroupTime;
				}
				
				// Compares instead of subtracting, since ltime - rtime can overflow with
				// Long.MIN_VALUE; e.g. times 5 and 9 give 1, putting 9 first.
				return ltime > rtime ? -1 : ltime < rtime ? 1 : 0;
			}
			
		});
		// Sorting is done before the base rebuild so the base receives the ordered list.
		super.onListItemsRebuild(secGroups);
	}


	abstract protected int getAlbumType();

	@Override
	protected int secGroupCount() {
		// Counts with the same album type that doLoadSecGroups queries, so paging by offset and
		// count matches the total.
		return mAlbumModel.getAlbumCountByTypeDB(getAlbumType());
	}
	

	protected AlbumSecGroup createSecGroup(long albumId) {
		return new AlbumSecGroup(albumId, this);
	}

	@Override
	protected List<PhotoSecGroup> doLoadSecGroups(int offset, int count) {
		ArrayList<PhotoSecGroup> ret = new ArrayList<PhotoSecGroup>();
		
		//get albums 
		List<AlbumInfo> albums = mAlbumModel.getAlbumsByTypeDB(getAlbumType(), offset, count);
		for (AlbumInfo ai : albums) {
			// Goes through createSecGroup so subclasses can substitute their own group for each
			// album.
			AlbumSecGroup secGroup = createSecGroup(ai.albumId);
			ret.add(secGroup);
		}
		
		return ret;
	}

	
}
