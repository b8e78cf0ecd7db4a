/*
 * Supplies a photo list data source that exposes exactly one section group, the cloud group, and
 * reloads it whenever photo info or sync-completion messages arrive. The constructors build that
 * group and set whether its sections start activated. The message handler reloads the group by its
 * id, and paging returns the group only at offset zero.
 */
package com.yy.yyalbum.cloud;

import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.photolist.PhotoListDS;
import com.yy.yyalbum.photolist.PhotoSecGroup;

import java.util.ArrayList;
import java.util.List;

public class CloudDS extends PhotoListDS {
    
    private CloudSecGroup mCloudSecGroup;
    
    public CloudDS(boolean actived) {
        init(actived);
    }
    
    public CloudDS() {
        init(false);
    }
    
    /**
     * The group is built before the message ids are registered, so a reload triggered by any of
     * them has a group to use; the flag is handed to setAllActived, which CloudSecGroup reads when
     * it builds sections.
     */
    private void init(boolean actived) {
        mCloudSecGroup = new CloudSecGroup(this);
        mCloudSecGroup.setAllActived(actived);
        registerMessageIds(YYAlbumConstants.MSG_PHOTOINFO_CLOUD_CHANGED,
                YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED,
                YYAlbumConstants.MSG_PHOTOINFO_ADDED,
                YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED,
                YYAlbumConstants.MSG_PHOTOINFO_POIGROUP_CHANGED,
                YYAlbumConstants.MSG_PHOTO_DSYNC_DONE);
    }
    
    @Override
    public void onMessage(int msgId, Object msgParam) {
        super.onMessage(msgId, msgParam);
        // Any of the registered messages reloads the single cloud group
        if (msgId == YYAlbumConstants.MSG_PHOTOINFO_CLOUD_CHANGED || 
        msgId == YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED ||
        msgId == YYAlbumConstants.MSG_PHOTOINFO_ADDED ||
        msgId == YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED ||
        msgId == YYAlbumConstants.MSG_PHOTOINFO_POIGROUP_CHANGED ||
        msgId == YYAlbumConstants.MSG_PHOTO_DSYNC_DONE) {
            reload(mCloudSecGroup.groupId(), false);
        }
    }

    @Override
    protected int secGroupCount() {
        return 1;
    }

    @Override
    protected List<PhotoSecGroup> doLoadSecGroups(int offset, int limit) {
        ArrayList<PhotoSecGroup> ret = new ArrayList<PhotoSecGroup>();
        // Only the first page holds the group: offset 0 with any limit returns it, and any later
        // offset returns an empty list, matching the count of 1 above.
        if (offset == 0) {
            ret.add(mCloudSecGroup);
        }
        return ret;
    }

}
