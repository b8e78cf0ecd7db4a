/*
 * Posts a batch of photos to the square feed through GramModel, first uploading any photo that is
 * not yet in the cloud. shareToSquare splits the md5s into cloud photos and local photos,
 * rehashing each local file to get the md5 it will be uploaded under; if every photo is in the
 * cloud, it posts at once. Otherwise it starts one upload per local file. check collects those
 * results, updates the progress dialog and, once every upload has reported, either posts all the
 * photos or reports an upload failure. The ResultListener l passes the post's outcome on to the
 * ShareCallback.
 */
package com.yy.yyalbum.sns.share.square;

import com.yy.sdk.req.ResultListener;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.file.PhotoType;
import com.yy.yyalbum.file.SimpleUploadListener;
import com.yy.yyalbum.file.TaskResult;
import com.yy.yyalbum.file.upload.FileOpType;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.file.util.Utils;
import com.yy.yyalbum.gram.GramModel;
import com.yy.yyalbum.imagefilter.ImageFilterModel;
import com.yy.yyalbum.sns.share.ShareCallback;
import com.yy.yyalbum.sns.share.ShareException;
import com.yy.yyalbum.sns.share.ShareModel;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareSquare {

	private static final int UNKNOW = 0;
	private static final int SUCCESS = 1;
	private static final int FAIL = 2;

	/**
	 * Holds one result per uploading md5. Cloud photos are never added, so its size is the number
	 * of uploads awaited.
	 */
	private Map<String, Integer> mResultMap = new HashMap<String, Integer>();

	private ShareCallback mShareCallback;

	private String mDescription;

	private int mCount = 0;

	/**
	 * Number of photos ready so far, shown as the numerator in the progress dialog; it starts at
	 * the in-cloud count.
	 */
	private int mUploadDoneCount = 0;
	/**
	 * md5s to post, in input order, with each local photo's md5 replaced by its file hash.
	 */
	private List<String> mPhotoMd5s = new ArrayList<String>();

	private ResultListener l = new ResultListener() {

		@Override
		public void onOpSuccess() {
			mShareCallback.onSuccess(ShareModel.ShareType.API);
		}

		@Override
		public void onOpFailed(int code) {
			// The post's failure code becomes the exception's message string.
			mShareCallback.onFailed(new ShareException(2, "" + code));
		}
	};

	private VLFragment mFragment;
	private ImageFilterModel mImageFilterModel;
	private GramModel mGramModel;
	private UploadModel mUploadModel;
	
	public ShareSquare(){
		mImageFilterModel = VLApplication.instance().getModel(ImageFilterModel.class);
		mGramModel = VLApplication.instance().getModel(GramModel.class);
		mUploadModel = VLApplication.instance().getModel(UploadModel.class);
		
	}

	public void shareToSquare(VLFragment f, ArrayList<String> photoMd5s, String description,
			ShareCallback shareCallback) {

		VLDebug.logI("shareToSquare, photoMd5s: " + photoMd5s);

		this.mFragment = f;
		this.mDescription = description;
		this.mShareCallback = shareCallback;

		List<String> inCloudPhotoMd5s = new ArrayList<String>();
		List<OutCloudItem> outCloudItems = new ArrayList<ShareSquare.OutCloudItem>();
		for (String photoMd5 : photoMd5s) {
			if (mImageFilterModel.isPhotoInCloud(photoMd5)) {

				inCloudPhotoMd5s.add(photoMd5);
				mPhotoMd5s.add(photoMd5);

			} else {
				String filePath = mImageFilterModel.getLocalPhotoPath(photoMd5);
				// A photo with neither a cloud copy nor a local file aborts the whole share before
				// any upload starts.
				if (filePath == null) {
					shareCallback.onFailed(ShareException.otherException());
					return;
				} else {
					// The md5 is recomputed from the file, and that value becomes both the upload
					// key and the entry in the post.
					photoMd5 = Utils.fileMd5(filePath);
					outCloudItems.add(new OutCloudItem(photoMd5, filePath));
					mPhotoMd5s.add(photoMd5);
				}
			}
		}

		mUploadDoneCount = inCloudPhotoMd5s.size();
		// True when at least one photo needs uploading. Example: 3 photos with 1 in the cloud give
		// mUploadDoneCount 1, so the dialog first reads 1/3.
		if (inCloudPhotoMd5s.size() < mPhotoMd5s.size()) {
			showUploadProgressDialog();

			for (OutCloudItem item : outCloudItems) {
				mResultMap.put(item.realMd5, UNKNOW);
				uploadPhoto(item.realMd5, item.filePath);
			}

		} else {

			// Every photo is already in the cloud, so the input md5 list is posted with no
			// uploads.
			mGramModel.addPost(photoMd5s, description, l);
		}
	}

	private void uploadPhoto(final String photoMd5, String filePath) {
		mUploadModel.addUploadListener(photoMd5, new SimpleUploadListener() {

			@Override
			public void onSuccess(String md5, TaskResult result) {
				VLDebug.logD("uploadPhoto, md5: " + md5 + ", callback: onSuccess");
				// check keys the result by the md5 the listener receives.
				check(md5, SUCCESS);
			}

			@Override
			public void onStart(String md5) {
				VLDebug.logD("uploadPhoto, md5: " + md5 + ", callback: onStart");
			}

			@Override
			public void onProgress(String md5, int total) {
			}

			@Override
			public void onFinish(String md5) {
				VLDebug.logD("uploadPhoto, md5: " + md5 + ", callback: onFinish");
			}

			@Override
			public void onFailure(String md5, TaskResult result) {
				VLDebug.logE("uploadPhoto, md5: " + md5 + ", callback: onFailure");
				check(md5, FAIL);
			}

			@Override
			public void onCancelled(String md5) {
				VLDebug.logD("uploadPhoto, md5: " + md5 + ", callback: onCancelled");
			}
		});
		mUploadModel.addUploadTask(photoMd5, filePath, ImageCat.SQUARE, PhotoType.JPEG_WITHOUT_EXIF, FileOpType.OP_TYPE_SHARE);
		VLDebug.logD("addUploadTask, md5: " + photoMd5);

	}

	/**
	 * Pairs a local photo's freshly computed md5 with the path of the file it came from.
	 */
	private class OutCloudItem {
		String realMd5;
		String filePath;

		public OutCloudItem(String realMd5, String filePath) {
			this.realMd5 = realMd5;
			this.filePath = filePath;
		}
	}

	/**
	 * Runs once per upload result, and each success also advances the dialog. When mCount reaches
	 * the number of uploads, any entry that is not SUCCESS counts as a failure, and a single
	 * failure cancels the post. Example: 2 uploads, one success and one failure, give failCount 1,
	 * a toast and uploadFailedException.
	 */
	private synchronized void check(String photoMd5, int status) {
		VLDebug.logD("check, md5: " + photoMd5 + ", status: " + status);

		mCount++;

		if (status == SUCCESS) {
			mUploadDoneCount++;
			showUploadProgressDialog();
		}

		VLDebug.logI(mCount+"");

		mResultMap.put(photoMd5, status);

		if (mCount >= mResultMap.size()) {

			int failCount = 0;
			for (String md5 : mResultMap.keySet()) {
				// Entries still marked UNKNOW also count as failures here.
				if (mResultMap.get(md5) != SUCCESS) {
					++failCount;
				}
			}

			if (failCount == 0) {
				// Posts the full list, cloud photos and uploaded photos alike.
				mGramModel.addPost(mPhotoMd5s, mDescription, l);
			} else {

				mFragment.showToast("上传文件失败");
				VLDebug.logD("check, upload: fail, fail_count: " + failCount);
				mShareCallback.onFailed(ShareException.uploadFailedException());
			}
		}
	}

	/**
	 * Shows photos ready out of the total; with 3 photos, 1 in the cloud and one successful
	 * upload, the count reads 2/3.
	 */
	private void showUploadProgressDialog() {
		mFragment.updateProgressDialog(null, "正在上传照片(" + mUploadDoneCount + "/" + mPhotoMd5s.size() + ")");
	}
}
