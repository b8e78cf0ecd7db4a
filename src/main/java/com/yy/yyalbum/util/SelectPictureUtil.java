/*
 * Finishes a photo-picking activity with the chosen photo, looked up by its MD5. A photo stored
 * locally is returned at once; otherwise, if the network is up, it is downloaded while a progress
 * dialog shows, and on success the activity finishes with the same kind of result. The result
 * carries the file as intent data for SelectPhotosToAppActivity and as a path extra for any other
 * activity.
 */
package com.yy.yyalbum.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.albumui.PhotoUploadUtils;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.syssel.SelectPhotosToAppActivity;
import com.yy.yyalbum.vl.VLActivity;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;

import java.io.File;

public final class SelectPictureUtil {

	/**
	 * Extra key that carries the local file path in results to callers other than
	 * SelectPhotosToAppActivity.
	 */
	public static final String EXTRA_SELECTED_PATH = "selected_photo_path";
	
	public static final int REQ_SELECT_ALBUM_PHOTO = 101;
	
	public static final void SelectPictureToApp(FragmentActivity activity, String photoMD5) {
		
	    PhotoModel photoModel = YYAlbumApplication.instance().getModel(PhotoModel.class);	    
	    PhotoModel localPhotoModel = VLApplication.instance().getModel(PhotoModel.class);
	    PhotoInfo pi = localPhotoModel.getPhotoDB(photoMD5);	    
	    // A nonzero mInLocal takes the local path branch at once, with no network access.
	    if (pi.mInLocal != 0)
	    {
	        String path = photoModel.getLocalPhotoPath(photoMD5);
	        Intent i = new Intent();
	        // SelectPhotosToAppActivity returns the photo as intent data, other callers get it as an extra
	        if (activity.getClass().equals(SelectPhotosToAppActivity.class))
	        {
	            i.setData(Uri.fromFile(new File(path)));
	        }
	        else
	        {
                i.putExtra(EXTRA_SELECTED_PATH, path);
	        }
            // The result is set before finish so the caller receives it.
            activity.setResult(Activity.RESULT_OK, i);
            activity.finish();
	      }else {
	          
	          VLActivity actv;
	          // Only a VLActivity can show the progress dialog and toast, so other activity types
	          // reach the assertion and nothing is returned.
	          if(activity instanceof VLActivity) {
	              actv = (VLActivity)activity;
	              boolean isNetAvailable = NetworkStatUtils.isNetworkAvailable(activity);
	              if(isNetAvailable) {
	            	  downloadPhotoFromCloud(actv, photoMD5);
	                  actv.showProgressDialog(actv.getString(R.string.select_please_wait), actv.getString(R.string.select_downloading_from_cloud), false);
	              }else {
	                  // With no network the activity stays open and only a toast is shown.
	                  actv.showToast(R.string.network_not_available);
	              }
	          }else {
	        	  VLDebug.Assert(false);
	          }
	      }
	}
	
	/**
	 * The result is returned the same way as for a local copy, and is set only when the
	 * download result is true.
	 */
	private static void downloadPhotoFromCloud(VLActivity actv, String photoMd5) {
		PhotoUploadUtils.PhotoJobExecutor downloadJobExecutor = new PhotoUploadUtils.PhotoJobExecutor(new PhotoUploadUtils.ExecutorListener() {
			
			@Override
			public void onProgress(PhotoUploadUtils.PhotoJobExecutor executor) {
				
			}
			
			@Override
			public void onFinish(PhotoUploadUtils.PhotoJobExecutor executor, boolean result) {
				// On every finish the dialog is hidden first; on failure the activity stays open
				// with no result set.
				if(actv != null) {
					actv.hideProgressDialog();
					if (!result) {
						return;
					}
					
					PhotoModel photoModel = YYAlbumApplication.instance().getModel(PhotoModel.class);
					String path = photoModel.getLocalPhotoPath(photoMd5);
					Intent i = new Intent();					
					if (actv.getClass().equals(SelectPhotosToAppActivity.class)) {
						i.setData(Uri.fromFile(new File(path)));
					} else {
						i.putExtra(EXTRA_SELECTED_PATH, path);
					}
					actv.setResult(Activity.RESULT_OK, i);
					actv.finish();
				}
			}
			
			@Override
			public void onCancel(PhotoUploadUtils.PhotoJobExecutor executor) {
				
			}
		});
        // A single download job of NORMAL category is queued for this MD5 and the executor is
        // started right away.
        downloadJobExecutor.addDownloadJob(new PhotoUploadUtils.DownloadJob(photoMd5, ImageCat.NORMAL));
        downloadJobExecutor.run();
	}
}
