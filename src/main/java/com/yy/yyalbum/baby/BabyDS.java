/*
 * Extends AlbumDS's paged section list for album type 2 by appending two fixed groups after the
 * last album section: ungrouped baby photos, then photos with no baby. Photo and face messages
 * reload those groups. A privacy change reloads the whole list from offset 0, and so does an album
 * photo change that arrives before the tail groups have been loaded.
 */
package com.yy.yyalbum.baby;

import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.album.AlbumInfo;
import com.yy.yyalbum.albumui.AlbumDS;
import com.yy.yyalbum.photolist.PhotoSecGroup;

import java.util.List;

/**
 * Baby album list: the baby albums first, then the ungrouped baby photos, then the photos with no
 * baby.
 */
public class BabyDS extends AlbumDS {
    private NoBabySecGroup mNoBabySecGroup = new NoBabySecGroup(this);
    private UngroupedBabySecGroup mUngroupedBabySecGroup = new UngroupedBabySecGroup(this);

    public BabyDS() {
        registerMessageIds(YYAlbumConstants.MSG_PHOTOINFO_ADDED, YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED, YYAlbumConstants.MSG_PHOTOINFO_CLOUD_CHANGED, YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED, YYAlbumConstants.MSG_FACES_ADDED, YYAlbumConstants.MSG_FACES_REMOVED, YYAlbumConstants.MSG_FACES_CHANGE);
    }

    public NoBabySecGroup noBabySecGroup() {
        return mNoBabySecGroup;
    }

    @Override
    protected int getAlbumType() {
        return 2;
    }

    @Override
    protected void onAlbumPhotoChange(AlbumInfo album) {
        // The extra groups are only present once every album page is loaded; before that a full
        // reload is needed.
        if (mSecGroups.contains(mNoBabySecGroup)) {
            reloadBabyGroups();
            super.onAlbumPhotoChange(album);
        } else {
            reload(0, false);
        }
    }

    private void reloadBabyGroups() {
        reload(mUngroupedBabySecGroup.groupId(), false);
        if (mNoBabySecGroup.isExpand()) {
            reload(mNoBabySecGroup.groupId(), false);
        }
    }

    @Override
    public void onMessage(int msgId, Object msgParam) {
        // The base class handles the album sections first; this switch only adds the reloads for
        // the tail groups.
        super.onMessage(msgId, msgParam);
        switch (msgId) {
        case YYAlbumConstants.MSG_PHOTOINFO_ADDED:
        case YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED:
        case YYAlbumConstants.MSG_PHOTOINFO_CLOUD_CHANGED:
        case YYAlbumConstants.MSG_FACES_ADDED:
        case YYAlbumConstants.MSG_FACES_REMOVED:
        case YYAlbumConstants.MSG_FACES_CHANGE:
            reloadBabyGroups();
            break;
        case YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED:
            reload(0, false);
            break;
        }
    }

    @Override
    protected int secGroupCount() {
        // The two tail groups are counted so that paging goes on past the albums until both are
        // appended.
        return super.secGroupCount() + 2;
    }

    @Override
    protected List<PhotoSecGroup> doLoadSecGroups(int offset, int limit) {
        List<PhotoSecGroup> ret = super.doLoadSecGroups(offset, limit);
        // The tail groups are added only by the page that ends exactly at the last album. With 25
        // albums, offset 20 and 5 returned gives 25, so both follow; offset 0 with 20 returned
        // gives 20, and nothing is added.
        if (ret.size() + offset == super.secGroupCount()) {
            ret.add(mUngroupedBabySecGroup);
            ret.add(mNoBabySecGroup);
        }
        return ret;
    }
}
