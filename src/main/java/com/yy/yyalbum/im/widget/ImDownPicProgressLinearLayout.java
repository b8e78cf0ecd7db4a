/*
 * Shows a tap-to-download tip and a progress bar for a set of photos identified by md5, and hides
 * the whole view when the total is one. Tapping the tip checks the network, asks for confirmation
 * when not on wifi, resets the counters and schedules a task that walks the md5 list. That task
 * counts photos already local and queues downloads for the rest. Each download callback either
 * renames the file with its detected extension, triggers a media scan and adds to the success
 * count, or adds to the fail count. Both routes end in checkAllFinish, which refreshes the view
 * and fires onSuccess once every photo has succeeded.
 */
package com.yy.yyalbum.im.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.albumui.PhotoUploadUtils;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.file.download.DownloadModel;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLActivity;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ImDownPicProgressLinearLayout extends ImPicProgressLinearLayout {
	private ImageView mTip;
	private ProgressBar mPb;
	/**
	 * Count of failed downloads or renames in the current run; it is reset to 0 on each tap of the
	 * tip.
	 */
	private AtomicInteger mFailCnt;
	private DownloadModel mDownloadModel;
	private PhotoModel mPhotoModel;
	
	public ImDownPicProgressLinearLayout(Context context) {
		super(context);
		
		// init also runs from the base constructor through this override, so it runs twice; the
		// second run replaces the counters and models with fresh ones.
		init();
	}
	
	public ImDownPicProgressLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	public ImDownPicProgressLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}

	@Override
	public void setMd5s(List<String> md5s) {
		super.setMd5s(md5s);
		// mTotal comes from setTotalCount, so that must be called before this; if it was not,
		// mTotal is still 0 and the tip is set up.
		if (1 == mTotal) {//只有一张图片不用显示这个
			setVisibility(View.GONE);
		} else {
			mTip = (ImageView) this.findViewById(R.id.iv_down_pic_tip);
			if (mTip != null) {
				mTip.setVisibility(VISIBLE);
				mTip.setOnClickListener(mDownListener);
				mPb = (ProgressBar) this.findViewById(R.id.pb_down_pic);
				if (mPb != null) {
					mPb.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void updateProgress() {
		// Both views are looked up only in setMd5s when more than one photo is expected, so until
		// then nothing is drawn.
		if (mTip == null || mPb == null) {
			return ;
		}
			
		int cur = mCurrent.get();
		int fail = mFailCnt.get();
		// Example: a total of 5 with 3 done and 1 failed is still running, so the bar shows 3 of
		// 5.
		if (cur + fail < mTotal) {
			mPb.setVisibility(VISIBLE);
			mPb.setMax(mTotal);
			mPb.setProgress(cur);
		} else {
			if (fail == 0) {
				// The visibility check means the completion toast shows only once, because the
				// view is hidden right after it.
				if (getVisibility() == VISIBLE) {
					this.setVisibility(View.GONE);
					Toast.makeText(this.getContext(), "下载完成", Toast.LENGTH_SHORT).show();
				}
			} else {
				// When some photos failed, the tip is shown again so the whole set can be retried.
				Toast.makeText(this.getContext(), "下载完成，" + cur + "下载成功，" 
								+ fail + " 张下载失败", Toast.LENGTH_SHORT).show();
				mTip.setVisibility(VISIBLE);
			}
		}

		super.updateProgress();
	}

	@Override
	protected void init() {
		super.init();
		mPhotoModel = YYAlbumApplication.instance().getModel(PhotoModel.class);
		mDownloadModel = YYAlbumApplication.instance().getModel(DownloadModel.class);
		mFailCnt = new AtomicInteger(0);
	}

	private OnClickListener mDownListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(!NetworkStatUtils.isNetworkAvailable(getContext())) {
				Toast.makeText(getContext(), getContext().getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();
			} else if (!NetworkStatUtils.isWifiAvailable(getContext())) {
				VLActivity curActivity = YYAlbumApplication.instance().getCurrentActivity();
				curActivity.showOkCancelDialog("提示", "您未连接WIFI，将耗费较多手机流量，是否继续？", "是", "否", false, new VLResHandler() {

						@Override
						protected void handler(boolean resOk) {
							if (true == resOk) {								
								// Photos not in mMd5s count as already done: a total of 10 with 4
								// md5s starts at 6, clamped to 0 if the list is longer than the
								// total.
								mCurrent.set(Math.max(0, mTotal - mMd5s.size()));
								mFailCnt.set(0);
								updateProgress();
								startDownloadImPic();
								mTip.setVisibility(GONE);
							}
						}
	            });
			} else {
				mCurrent.set(Math.max(0, mTotal - mMd5s.size()));
				mFailCnt.set(0);
				updateProgress();
				startDownloadImPic();
				mTip.setVisibility(GONE);
			}				
		}
	};
	
	private void startDownloadImPic() {
		if (mPhotoModel == null || mDownloadModel == null) {
			return ;
		}
		
		// Hands the loop to VLTaskScheduler. Each md5 is either counted at once or queues a
		// download whose handler reports later.
		VLTaskScheduler.instance.schedule(0, 3, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				if (!canceled) {
					for (String md5 : mMd5s) {
						PhotoInfo pi = mPhotoModel.getPhotoDB(md5);
						// Records whose mInLocal equals 2 are counted as done without downloading.
						if (pi != null && pi.mInLocal == 2) {
							mCurrent.incrementAndGet();
							checkAllFinish();
						} else {
							int uid = mPhotoModel.getPhotoUid(md5);
							final String path = PhotoUploadUtils.getDownloadFilePath(md5);
							mDownloadModel.addDownloadTask(md5, path, uid, ImageCat.NORMAL, ImageSizeType.ORIGIN, new VLResHandler() {
								@Override
								protected void handler(boolean succ) {
									if (!succ) {
										handleFail();
									} else {
										File file = new File(path);
										String type = PhotoUploadUtils.PhotoTypeUtils.getFileType(path);
										if (TextUtils.isEmpty(type)) {
											// Falls back to jpg when no type is detected, so the
											// renamed file always has an extension.
											type = "jpg";
										}
										String newPath = path + "." + type;
										// A failed rename counts as a failure even though the
										// download itself succeeded.
										boolean renameSucc = file.renameTo(new File(newPath));
										if (!renameSucc) {
											handleFail();
										} else {
											handleDownloadSuccess(newPath);
											mCurrent.incrementAndGet();
											checkAllFinish();
										}
									}
								}
							});
						}
					}
				}
			}
		});
	}
	

	private void checkAllFinish() {
		updateProgress();
		// Acts only once successes plus failures reach the total, and calls onSuccess only when
		// none failed.
		if ((mFailCnt.get() + mCurrent.get()) >= mTotal 
				&& mListener != null) {
			boolean sucess = (mFailCnt.get() == 0);
			if (sucess) {
				mListener.onSuccess();
			}
		}
	}

	private void handleFail() {
		mFailCnt.incrementAndGet();
		checkAllFinish();
	}

	private void handleDownloadSuccess(String path) {
		File file = new File(path);
		Uri uriFile = Uri.fromFile(file);
		// Asks the media scanner to index the renamed file.
		Intent scanImIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uriFile);
		YYAlbumApplication.instance().sendBroadcast(scanImIntent);
	}

}
