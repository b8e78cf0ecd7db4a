/*
 * Supplies the privacy photo list as a single PrivacySecGroup, added only for the first page. When
 * a photo's privacy flag changes or a photo is removed from the cloud, it reloads from offset 0.
 */
package com.yy.yyalbum.privacy;

import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.photolist.PhotoListDS;
import com.yy.yyalbum.photolist.PhotoSecGroup;

import java.util.ArrayList;
import java.util.List;

public class PrivacyDS extends PhotoListDS {

	public PrivacyDS() {
		// Privacy changes and removals from the cloud both make this source reload from offset 0.
		registerMessageIds(YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED, YYAlbumConstants.MSG_PHOTO_REMOVED_FROM_CLOUD);
	}

	@Override
	public void onMessage(int messageId, Object data) {
		// The base class handles the message before the reload starts.
		super.onMessage(messageId, data);
		switch (messageId) {
		case YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED:
		case YYAlbumConstants.MSG_PHOTO_REMOVED_FROM_CLOUD:
			reload(0, false);
			break;

		}
	}

	@Override
	protected int secGroupCount() {
		// One group in total, matching the single group that doLoadSecGroups adds at offset 0.
		return 1;
	}

	@Override
	protected List<PhotoSecGroup> doLoadSecGroups(int offset, int pageCount) {
		ArrayList<PhotoSecGroup> secList = new ArrayList<PhotoSecGroup>();

		// Later pages return an empty list, so the group never appears twice.
		if (offset == 0)
		{
			// 只在第1页加入
			 secList.add(new PrivacySecGroup(this));
		}

		return secList;
	}

}
