package com.yy.yyalbum.privacy;

import android.text.TextUtils;

import com.yy.sdk.udata.PwdUtils;
import com.yy.yyalbum.YYAlbumBaseModel;
import com.yy.yyalbum.albumui.PhotoUploadUtils;
import com.yy.yyalbum.file.SimpleUploadListener;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photo.PhotoDelUtils;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The privacy album. A private photo is a cloud photo with the privacy bit of its mask set
 * (PhotoModel keeps the bit in the database and sends it to the server). Making a photo private
 * first uploads it when it is not in the cloud yet; once marked, its local copies are deleted,
 * but only on runPrivacyDelayDelete, so the gallery can still undo. The album is opened with the
 * user's login password.
 */
public class PrivacyModel extends YYAlbumBaseModel {

	public static class PrivacyUploadProgressData {
		/** 0..100; 100 means the photo is private now. */
		public int mProgress;

		public PrivacyUploadProgressData(int progress) {
			mProgress = progress;
		}
	}

	/** May be called on worker threads. */
	public interface UploadProgressDataChangeListener {
		void onProgressDataChanged(String photoMd5, PrivacyUploadProgressData data);

		void onStart(String photoMd5);

		void onSuccess(String photoMd5);

		void onFailure(String photoMd5);

		void onFinish(String photoMd5);
	}

	/**
	 * Read from worker threads. Each callback copies it to a local first, so a concurrent set to
	 * null cannot fall between the check and the call.
	 */
	private volatile UploadProgressDataChangeListener mListener;
	/** Marked private, local copies not deleted yet. */
	private final Set<String> mDelayDeleteMd5s = new LinkedHashSet<String>();
	/** Uploading to become private; an md5 leaves the set when its upload is cancelled. */
	private final Set<String> mPendingMd5s = Collections.synchronizedSet(new HashSet<String>());

	public void setUploadProgressDataChangeListener(UploadProgressDataChangeListener l) {
		mListener = l;
	}

	/** True when the password is the user's login password. */
	public boolean checkPassword(String password) {
		String stored = getModel(NetModel.class).sdkUserData().passwordMd5();
		// The stored value is an md5 hex string, compared without case. An empty input or a
		// missing stored hash never matches.
		return !TextUtils.isEmpty(password) && stored != null && stored.equalsIgnoreCase(PwdUtils.md5(password));
	}

	public void setPhotoPrivacy(final String photoMd5, boolean privacy) {
		PhotoModel photoModel = getModel(PhotoModel.class);
		if (!privacy) {
			// Dropping the pending md5 makes a still running upload end without marking the photo
			// private.
			mPendingMd5s.remove(photoMd5);
			photoModel.markPrivacy(photoMd5, false);
			return;
		}
		PhotoInfo info = photoModel.getPhotoDB(photoMd5);
		// Already in the cloud: it is marked at once, with no upload and no progress calls.
		if (info != null && info.mInCloud == PhotoInfo.INCLOUD_ADDED) {
			markPrivate(photoMd5);
			return;
		}
		mPendingMd5s.add(photoMd5);
		getModel(UploadModel.class).addUploadListener(photoMd5, new SimpleUploadListener() {
			@Override
			public void onStart(String fileMd5) {
				UploadProgressDataChangeListener l = mListener;
				if (l != null) {
					l.onStart(fileMd5);
				}
			}

			@Override
			public void onProgress(String fileMd5, int bytesWritten) {
				UploadProgressDataChangeListener l = mListener;
				int total = getModel(UploadModel.class).getUploadInfo(fileMd5).totalSize;
				if (l != null && total > 0) {
					// 100 is kept for the moment the photo is marked private.
					int progress = (int) Math.min(99L, bytesWritten * 100L / total);
					l.onProgressDataChanged(fileMd5, new PrivacyUploadProgressData(progress));
				}
			}
		});
		new PhotoUploadUtils.AddToCloudJob(photoMd5).execute(new VLResHandler(2) {
			@Override
			protected void handler(boolean succeed) {
				// A cancel or un-private during the upload has removed the md5, so the result is
				// dropped. Removing it here also ensures that only one outcome is ever reported.
				if (!mPendingMd5s.remove(photoMd5)) {
					return;
				}
				if (succeed) {
					markPrivate(photoMd5);
				} else {
					UploadProgressDataChangeListener l = mListener;
					if (l != null) {
						l.onFailure(photoMd5);
						l.onFinish(photoMd5);
					}
				}
			}
		});
	}

	public void setPhotosPrivacy(List<String> photoMd5s, boolean privacy) {
		if (privacy) {
			for (String md5 : photoMd5s) {
				// One by one, because each photo may need its own upload.
				setPhotoPrivacy(md5, true);
			}
		} else {
			// Cleared first so that uploads still running do not mark these photos private when
			// they end.
			mPendingMd5s.removeAll(photoMd5s);
			getModel(PhotoModel.class).batchMarkPrivacy(photoMd5s, false);
		}
	}

	private void markPrivate(String photoMd5) {
		getModel(PhotoModel.class).markPrivacy(photoMd5, true);
		synchronized (mDelayDeleteMd5s) {
			mDelayDeleteMd5s.add(photoMd5);
		}
		UploadProgressDataChangeListener l = mListener;
		if (l != null) {
			l.onSuccess(photoMd5);
			l.onFinish(photoMd5);
		}
	}

	/** Deletes the local copies of every photo made private since the last run. */
	public void runPrivacyDelayDelete() {
		final List<String> md5s;
		synchronized (mDelayDeleteMd5s) {
			if (mDelayDeleteMd5s.isEmpty()) {
				return;
			}
			// Copied and cleared under the lock. Photos marked while the deletes run wait for the
			// next run, and the deletes themselves run outside the lock.
			md5s = new ArrayList<String>(mDelayDeleteMd5s);
			mDelayDeleteMd5s.clear();
		}
		VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				for (String md5 : md5s) {
					PhotoDelUtils.deletePhotoFromLocalSilent(md5, null);
				}
			}
		});
	}

	/** Undo: the photo keeps its local copies. */
	public void removeFromPrivacyDelayList(String photoMd5) {
		synchronized (mDelayDeleteMd5s) {
			// No effect once runPrivacyDelayDelete has taken the md5; its local copies are then
			// deleted anyway.
			mDelayDeleteMd5s.remove(photoMd5);
		}
	}

	/** Undo before the upload finished: the photo is neither uploaded nor made private. */
	public void cancelPrivacyPhotoUpload(String photoMd5) {
		// Removed before cancelling, so the job's handler reports neither success nor failure
		// however the cancel ends it.
		mPendingMd5s.remove(photoMd5);
		getModel(UploadModel.class).cancelUploadTask(photoMd5);
	}
}
