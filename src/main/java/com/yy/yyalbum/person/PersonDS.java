/*
 * Data source for the person album list: the albums from AlbumDS, followed by two fixed groups,
 * ungrouped faces and then no-face photos. Photo and face change messages reload only those two
 * groups, and the no-face group only while it is expanded, whereas privacy changes reload
 * everything. secGroupCount and doLoadSecGroups must stay in step, because the count reports two
 * groups beyond the base count.
 */
package com.yy.yyalbum.person;

import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.album.AlbumInfo;
import com.yy.yyalbum.albumui.AlbumDS;
import com.yy.yyalbum.face.FaceModel;
import com.yy.yyalbum.photolist.PhotoSecGroup;

import java.util.List;

public class PersonDS extends AlbumDS {
    protected FaceModel mFaceModel = getModel(FaceModel.class);
    private NoFaceSecGroup mNoFaceSecGroup = new NoFaceSecGroup(this);
    private UngroupedFaceSecGroup mUngroupedFaceSecGroup = new UngroupedFaceSecGroup(this);

	public PersonDS() {
		registerMessageIds(YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED, YYAlbumConstants.MSG_PHOTOINFO_CLOUD_CHANGED,
				YYAlbumConstants.MSG_PHOTOINFO_ADDED, YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED, YYAlbumConstants.MSG_FACES_ADDED,
				YYAlbumConstants.MSG_FACES_REMOVED, YYAlbumConstants.MSG_FACES_CHANGE);
	}
	
	public NoFaceSecGroup noFaceSecGroup() {
        return mNoFaceSecGroup;
    }

    @Override
    protected int getAlbumType() {
        return 1;
    }
    
    @Override
    protected void onAlbumPhotoChange(AlbumInfo album) {
        // The no-face group is appended last, so finding it in mSecGroups shows that the whole
        // list is loaded and targeted reloads can find their groups. Otherwise the whole list is
        // reloaded.
        boolean allLoaded = mSecGroups.contains(mNoFaceSecGroup);
        if (allLoaded) {
            reload(mUngroupedFaceSecGroup.groupId(), false);
            if(mNoFaceSecGroup.isExpand()) {
                reload(mNoFaceSecGroup.groupId(), false);
            }
        	super.onAlbumPhotoChange(album);
        } else
            reload(0, false);
    }
	@Override
	public void onMessage(int msgId, Object msgParam) {
		super.onMessage(msgId, msgParam);
		switch (msgId) {
		case YYAlbumConstants.MSG_PHOTOINFO_ADDED:
		case YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED:
		case YYAlbumConstants.MSG_PHOTOINFO_CLOUD_CHANGED:
		case YYAlbumConstants.MSG_FACES_ADDED:
	    case YYAlbumConstants.MSG_FACES_REMOVED:
        case YYAlbumConstants.MSG_FACES_CHANGE:
		    reload(mUngroupedFaceSecGroup.groupId(), false);
            if (mNoFaceSecGroup.isExpand()) {
                reload(mNoFaceSecGroup.groupId(), false);
            }
            break;
		case YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED:
			// MSG_PHOTOINFO_PRIVACY_CHANGED reloads everything, while the other registered ids reload
			// only the face groups.
			reload(0, false);
			break;
		}
	}

	@Override
	protected int secGroupCount() {
		return super.secGroupCount() + 1 + 1;
	}
	
	@Override
	protected List<PhotoSecGroup> doLoadSecGroups(int offset, int limit) {
		List<PhotoSecGroup> ret = super.doLoadSecGroups(offset, limit);
		// The fixed groups are added only on the page whose end lands exactly on the last album
		// group. For example, with 12 albums, a page with offset 10 that returns 2 items gets
		// them.
		if(ret.size() + offset == super.secGroupCount()) {
			ret.add(mUngroupedFaceSecGroup);
			ret.add(mNoFaceSecGroup);
		}
		return ret;
	}
}
