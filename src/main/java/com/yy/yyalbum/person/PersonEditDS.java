/*
 * Data source for the person edit list: the base album groups, followed by three fixed groups,
 * similar faces, ungrouped faces and no-face photos. Checked items and an existing album's faces
 * feed a paged similar-face request whose results fill SimilarSec. Checked faces are kept out of
 * the ungrouped group, and checked plain photos out of the no-face group. Photo and face messages
 * reload the ungrouped group and, while it is expanded, the no-face group.
 */
package com.yy.yyalbum.person;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.album.AlbumInfo;
import com.yy.yyalbum.albumui.AlbumEditDS;
import com.yy.yyalbum.albumui.CheckedItem;
import com.yy.yyalbum.face.FaceInfo;
import com.yy.yyalbum.face.FaceModel;
import com.yy.yyalbum.face.proto.PGetSimilarFacesResp;
import com.yy.yyalbum.photolist.DefPhotoItem;
import com.yy.yyalbum.photolist.PhotoItem;
import com.yy.yyalbum.photolist.PhotoSecGroup;
import com.yy.yyalbum.vl.VLDebug;

import java.util.ArrayList;
import java.util.List;

public class PersonEditDS extends AlbumEditDS {
    /**
     * Page size of the similar-face request; a page returned this full triggers a request for the
     * next one.
     */
    private static final int SIMILAR_FACE_LIMIT = 100;
	private FaceModel mFaceModel = getModel(FaceModel.class);
	private SimilarSecGroup mSimilarSecGroup = new SimilarSecGroup(this);
	private SimilarSec mSimilarSec = new SimilarSec(mSimilarSecGroup);
	private UngroupedFaceSecGroup mUngroupedSecGroup;
	private NoFaceSecGroup mNoFaceSecGroup;
	/**
	 * Face ids of the latest similar-face request, replaced each time a new request starts.
	 */
	private List<String> mReqFaceIds;
	
	public PersonEditDS() {
		mSimilarSecGroup.setSimilarSec(mSimilarSec);
		mUngroupedSecGroup = new UngroupedFaceSecGroup(this);
		mNoFaceSecGroup = new NoFaceSecGroup(this);
		mNoFaceSecGroup.setAllActived(true);
		registerMessageIds(YYAlbumConstants.MSG_PHOTOINFO_LOCAL_CHANGED,
                YYAlbumConstants.MSG_PHOTOINFO_ADDED, YYAlbumConstants.MSG_PHOTOINFO_PRIVACY_CHANGED, YYAlbumConstants.MSG_FACES_ADDED,
                YYAlbumConstants.MSG_FACES_REMOVED,
                YYAlbumConstants.MSG_FACES_CHANGE);
	}

	public NoFaceSecGroup noFaceSecGroup() {
		return mNoFaceSecGroup;
	}

	@Override
	public void onMessage(int msgId, Object msgParam) {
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
	        if(mNoFaceSecGroup.isExpand()) {
	            reload(mNoFaceSecGroup.groupId(), false);
	        }
            break;
		}
	}

	@Override
	public void setCheckedPhotos(List<CheckedItem> checked) {
		ArrayList<String> faceIds = new ArrayList<String>();
		ArrayList<String> photoMd5s = new ArrayList<String>();
		// Face items contribute their face id and other items their photo md5. For example, two
		// checked faces and one checked photo give two face ids and one md5.
		for(CheckedItem item : checked) {
			if(item.isFace)
				faceIds.add(item.faceId);
			else
				photoMd5s.add(item.photoMd5);
		}
		loadRecommendFaces(faceIds);
		mUngroupedSecGroup.setExcludes(faceIds);
		mNoFaceSecGroup.setExcludes(photoMd5s);
		super.setCheckedPhotos(checked);
	}
	
	@Override
	public void setAlbumInfo(AlbumInfo info) {
		super.setAlbumInfo(info);
		ArrayList<String> faceIds = new ArrayList<String>();
		// Face ids that are already checked are combined with the album's stored face ids from the
		// database, so similar faces are sought for both.
		for(CheckedItem item : mCheckedSec.getChecked()) {
			if(item.isFace)
				faceIds.add(item.faceId);
		}
		List<String> albumFaceIds = mAlbumModel.getAlbumExtrasDB(info.albumId);
		faceIds.addAll(albumFaceIds);
		loadRecommendFaces(faceIds);
	}

	private ResResultListener<PGetSimilarFacesResp> mSimilarListener = new ResResultListener<PGetSimilarFacesResp>() {

		@Override
		public void onOpSuccess(PGetSimilarFacesResp res) {
		    // Responses that belong to an earlier request are dropped, along with their follow-up pages.
		    if (mReqFaceIds == null || !mReqFaceIds.equals(res.f1face_list)) {
		        return;
		    }
		    List<PhotoItem> ret = new ArrayList<PhotoItem>();
		    for (String faceId : res.f5similar_faces) {
		        FaceInfo face = mFaceModel.getFaceDB(faceId);
		        // Faces missing from the local database, and faces that were part of the request,
		        // are skipped.
		        if (face != null && !mReqFaceIds.contains(faceId)) {
		            DefPhotoItem item = new DefPhotoItem(mSimilarSec);
	                ret.add(item);
	                item.setFace(face.mFaceId, face.mFaceMd5, face.mPhotoMd5);
		        }
		    }
            
		    if (VLDebug.DEBUG) {
                VLDebug.logD("loadRecommendFaces get " + res.f5similar_faces.size()
                        + " results");
                for (String faceId : res.f5similar_faces) {
                    VLDebug.logD(faceId);
                }
            }

		    // A full page means more similar faces may follow; request the next page
		    if (res.f5similar_faces.size() >= SIMILAR_FACE_LIMIT) {
                // The follow-up passes the response's own face list, which equals mReqFaceIds, so
                // its reply still passes the check above. For example, a 100-face page 0 asks for
                // page 1, while a 37-face page ends the chain.
                mFaceModel.getSimilarFaces(res.f1face_list, res.f2page_index + 1,
                        SIMILAR_FACE_LIMIT, mSimilarListener);
            }

		    if (!ret.isEmpty()) {
                VLDebug.logD("loadRecommendFaces listener reload similar");
		        mSimilarSec.addSimilar(ret);
		        // The section's saved check state is dropped before the group reloads with the
		        // added faces.
		        mCheckSaver.remove(mSimilarSec.secId());
		        reload(mSimilarSecGroup.groupId(), false);
		    }
		}

		@Override
		public void onOpFailed(int reqSeq, int reason) {
            VLDebug.logE("loadRecommendFaces fail:" + reason);
		}
	};

    public void loadRecommendFaces(List<String> faceIds) {
        // An empty or null list starts no request and leaves the previous similar faces and
        // mReqFaceIds as they were.
        if (faceIds != null && !faceIds.isEmpty()) {
            // Old results are cleared before the new request, so pages for the new list are
            // appended to an empty section.
            mSimilarSec.clearSimilar();
            mReqFaceIds = faceIds;
            if (VLDebug.DEBUG) {
                VLDebug.logD("loadRecommendFaces with " + faceIds.size() + " faceIds");
                for (String faceId : faceIds) {
                    VLDebug.logD(faceId);
                }
            }
            mFaceModel.getSimilarFaces(faceIds, 0,
                    SIMILAR_FACE_LIMIT, mSimilarListener);
        }
    }
    
	@Override
	protected int secGroupCount() {
		return super.secGroupCount() + 3;
	}

	@Override
	protected List<PhotoSecGroup> doLoadSecGroups(int offset, int limit) {
		List<PhotoSecGroup> ret = super.doLoadSecGroups(offset, limit);
		// Once the page reaches the end of the base groups, the three fixed groups are appended,
		// matching the +3 in secGroupCount.
		if(ret.size() +  offset >= super.secGroupCount()) {
			ret.add(mSimilarSecGroup);
			ret.add(mUngroupedSecGroup);
			ret.add(mNoFaceSecGroup);
		}
		return ret;
	}
}
