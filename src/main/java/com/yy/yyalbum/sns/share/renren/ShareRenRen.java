/*
 * Uploads a batch of photos through the RenRen SDK and reports one combined outcome. shareToRenRen
 * registers the platform, marks every photo unknown in mResultMap, then binds; once binding
 * succeeds it starts one asynchronous upload per photo. Each upload result is posted to mHandler
 * and passed to check, which counts replies and, when the count reaches the number of photos,
 * calls the ShareCallback once with success, partial failure or total failure. A failed bind ends
 * the run with an OAuth error and no uploads.
 */
package com.yy.yyalbum.sns.share.renren;

import android.app.Activity;
import android.os.Handler;

import com.renn.rennsdk.RennClient;
import com.renn.rennsdk.RennExecutor;
import com.renn.rennsdk.RennResponse;
import com.renn.rennsdk.exception.RennException;
import com.renn.rennsdk.param.UploadPhotoParam;
import com.yy.yyalbum.sns.bind.SNS;
import com.yy.yyalbum.sns.bind.SNSBase;
import com.yy.yyalbum.sns.bind.SNSCallback;
import com.yy.yyalbum.sns.bind.SNSException;
import com.yy.yyalbum.sns.bind.SNSRenRen;
import com.yy.yyalbum.sns.bind.SNSType;
import com.yy.yyalbum.sns.share.ShareCallback;
import com.yy.yyalbum.sns.share.ShareException;
import com.yy.yyalbum.sns.share.ShareModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShareRenRen {

	private static final int UNKNOW = 0;
	private static final int SUCCESS = 1;
	private static final int FAIL = 2;

	private Map<String, Integer> mResultMap = new HashMap<String, Integer>();

	private ShareCallback mShareCallback;
	
	/**
	 * Created with no looper argument, so it binds to the constructing thread's looper and upload
	 * results run on that thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Number of results received so far; check compares it with the number of photos.
	 */
	private int mCount = 0;

	public void shareToRenRen(final Activity activity, ArrayList<String> photoMd5s, final String description,
			ShareCallback shareCallback) throws SNSException {

		this.mShareCallback = shareCallback;

		SNS.setupPlatform(SNSType.SNSRENREN, "YOUR_RENREN_APP_ID",   // APPID 
				"YOUR_RENREN_API_KEY",      // API_KEY
				"YOUR_RENREN_SECRET_KEY",      // SECRET_KEY
				"publish_feed publish_blog photo_upload");    // scope 

		// 每张图片的分享结果初始为未知
		for (String photoMd5 : photoMd5s) {
			// Duplicate md5s collapse into one entry, so each distinct photo is uploaded once and
			// counted once.
			mResultMap.put(photoMd5, UNKNOW);
		}

		SNS.bindWithCallback(activity, SNSType.SNSRENREN, new SNSCallback() {

			@Override
			public void done(SNSBase snsObj, SNSException e) {
				if (e != null) {
					mShareCallback.onFailed(ShareException.oauthException());
				} else {
					SNSRenRen renren = (SNSRenRen) snsObj;
					RennClient rennClient = renren.getRennClient();

					for (String photoMd5 : mResultMap.keySet()) {
						shareToRenRen(rennClient, photoMd5, description);
					}
				}
			}
		});
	}

	private void shareToRenRen(RennClient rennClient, final String md5, String description) {

		File file = new File(md5);

		UploadPhotoParam uploadPhotoParam = new UploadPhotoParam();
		try {
			uploadPhotoParam.setFile(file);
			uploadPhotoParam.setDescription(description);
		} catch (Exception e1) {}

		try {
			rennClient.getRennService().sendAsynRequest(uploadPhotoParam, new RennExecutor.CallBack() {

				@Override
				public void onSuccess(RennResponse response) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							check(md5, SUCCESS);						
						}
					});
				}

				@Override
				public void onFailed(String errorCode, String errorMessage) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							check(md5, FAIL);
						}
					});
				}

			});
		} catch (RennException e) {

			e.printStackTrace();
			// A request that cannot be sent counts as a failure at once, on the calling thread, so
			// the number of results still reaches the photo count.
			check(md5, FAIL);
		}
	}
	
	/**
	 * Synchronized because results come both from handler posts and from the direct failure path.
	 * Example with 3 photos: SUCCESS, FAIL, SUCCESS give mCount 3 and failCount 1, which is below
	 * 3, so someFailedException(1) is sent; 3 failures give shareException, and 0 failures give
	 * onSuccess.
	 */
	private synchronized void check(String photoMd5, int status) {
		// check result
		mCount++;
		mResultMap.put(photoMd5, status);

		if (mCount >= mResultMap.size()) {

			int failCount = 0;
			for (String md5 : mResultMap.keySet()) {
				if (mResultMap.get(md5) == FAIL) {
					++failCount;
				}
			}

			if (failCount == 0) {

				mShareCallback.onSuccess(ShareModel.ShareType.API);

			} else if (failCount < mResultMap.size()) {

				mShareCallback.onFailed(ShareException.someFailedException(failCount));

			} else {

				mShareCallback.onFailed(ShareException.shareException());
			}

		}
	}
}
