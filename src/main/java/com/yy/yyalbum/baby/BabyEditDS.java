/*
 * Builds the section-group list that the baby album editor shows. The parent's groups come first,
 * then an ungrouped-baby group and a no-baby group, which are always appended at the end. The
 * photos checked through setCheckedPhotos become excludes in both extra groups, so they are not
 * listed twice. Photo and face messages reload the extra groups; the no-baby group is reloaded
 * only while it is expanded.
 */
package com.yy.yyalbum.baby;

import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.albumui.AlbumEditDS;
import com.yy.yyalbum.albumui.CheckedItem;
import com.yy.yyalbum.photolist.PhotoSecGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Baby album edit list: the checked photos, then the ungrouped baby photos, then the photos with
 * no baby; the last two leave out what is already checked.
 */
public class BabyEditDS extends AlbumEditDS {
    /**
     * Created once in the constructor and returned again on every page that reaches the end of the
     * parent's groups.
     */
    private UngroupedBabySecGroup mUngroupedSecGroup;
    private NoBabySecGroup mNoBabySecGroup;

    public BabyEditDS() {
        mUngroupedSecGroup = new UngroupedBabySecGroup(this);
        mNoBabySecGroup = new NoBabySecGroup(this);
        // NoBabySec reads this flag when it is built, so every no-baby section starts with a
        // default state of 2 rather than 0.
        mNoBabySecGroup.setAllActived(true);
        registerMessageIds(YYAlbumConstants.MSG_PHOTOINFO_ADDED, YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED, YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED, YYAlbumConstants.MSG_FACES_ADDED, YYAlbumConstants.MSG_FACES_REMOVED, YYAlbumConstants.MSG_FACES_CHANGE);
    }

    @Override
    public void onMessage(int msgId, Object msgParam) {
        // The parent handles the message first; the switch then adds the reloads for the two extra
        // groups.
        super.onMessage(msgId, msgParam);
        switch (msgId) {
        case YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED:
            reload(0, false);
            break;
        case YYAlbumConstants.MSG_PHOTOINFO_ADDED:
        case YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED:
        case YYAlbumConstants.MSG_FACES_ADDED:
        case YYAlbumConstants.MSG_FACES_REMOVED:
        case YYAlbumConstants.MSG_FACES_CHANGE:
            reload(mUngroupedSecGroup.groupId(), false);
            // A collapsed no-baby group is left alone; it is loaded when it is expanded instead.
            if (mNoBabySecGroup.isExpand()) {
                reload(mNoBabySecGroup.groupId(), false);
            }
            break;
        }
    }

    @Override
    public void setCheckedPhotos(List<CheckedItem> checked) {
        // Only the md5 of each checked item is kept, because the excludes are matched by photo
        // md5.
        ArrayList<String> photoMd5s = new ArrayList<String>();
        for (CheckedItem item : checked) {
            photoMd5s.add(item.photoMd5);
        }
        mUngroupedSecGroup.setExcludes(photoMd5s);
        mNoBabySecGroup.setExcludes(photoMd5s);
        // Both groups get their excludes before the parent takes the checked list.
        super.setCheckedPhotos(checked);
    }

    @Override
    protected int secGroupCount() {
        // The count includes the two extra groups, so it stays consistent with what
        // doLoadSecGroups appends.
        return super.secGroupCount() + 2;
    }

    @Override
    protected List<PhotoSecGroup> doLoadSecGroups(int offset, int limit) {
        List<PhotoSecGroup> ret = super.doLoadSecGroups(offset, limit);
        // The extra groups are appended only when this page reaches the end of the parent's
        // groups. With 3 parent groups and offset 0, a page of 3 gives 3 >= 3, so 5 groups are
        // returned; a page of 2 gives 2 < 3, so nothing is added.
        if (ret.size() + offset >= super.secGroupCount()) {
            ret.add(mUngroupedSecGroup);
            ret.add(mNoBabySecGroup);
        }
        return ret;
    }
}
