/*
 * Gallery controller that limits delete and privacy to photos the user owns, judged from the photo
 * database record of the current page. For other photos it shows a rejection message instead, and
 * the dynamic download button check is turned off.
 */
package com.yy.yyalbum.galary;

import android.content.Context;

import com.yy.yyalbum.R;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLResHandler;

public class PhotoGalaryCtrlBaby extends PhotoGalaryCtrlDownloadDeleteUpload {

	public PhotoGalaryCtrlBaby(Context context) {
		super(context);
		
	}

	
	
	/**
	 * Checks the photo on the current page, not any md5 the caller holds. No current photo, or no
	 * database record, counts as not owned.
	 */
	private boolean isMyPhoto() {
		String photoMd5 = getPhotoCurrentMd5();
		if (photoMd5 == null) {
			return false;
		}
		
		PhotoModel photoModel = VLApplication.instance().getModel(PhotoModel.class);
		PhotoInfo photoInfo = photoModel.getPhotoDB(photoMd5);
		
		// owned when it is the user's own cloud photo or present locally
		return photoInfo != null && (photoInfo.mInCloud == 2 || photoInfo.mInLocal != 0);
	}
	
	@Override
	protected boolean dynamicCheckDownloadBtn() {
		return false;
	}
	
	
	
	
	
	@Override
	protected void onDeleteBtnClick() {
		if (isMyPhoto()) {
			super.onDeleteBtnClick();
		} else {
			showAlertDialog(null, getResources().getString(R.string.download_reject), true, null);
		}
	}
	
	
	@Override
	protected void makePhotoPrivacy(String photoMd5) {
		// Ownership is judged on the current page's photo rather than on the photoMd5 argument.
		if (isMyPhoto()) {
			super.makePhotoPrivacy(photoMd5);
		} else {
			// The photo is hidden first and put back once the non-cancelable alert is dismissed.
			removePhotoFromDisplay(photoMd5);
			
			String content = getResources().getString(R.string.privacy_reject);
			
			VLResHandler dialogDismissCallback = new VLResHandler() {
				
				@Override
				protected void handler(boolean bOk) {
					revertRemovedPhoto();
				}
			};
			
			showAlertDialog(null, content, false, dialogDismissCallback);
		}
	}
}
