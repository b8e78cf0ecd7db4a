/*
 * Maps md5s to file paths through PhotoModel and hands each file to UploadModel, or cancels tasks
 * by md5, all through the shared application models. Files of 20 MiB or more are not queued. The
 * caller's set is modified in place, so the start broadcast carries only md5s that were not
 * skipped.
 */
package com.yy.yyalbum.local;

import android.text.TextUtils;

import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.file.PhotoType;
import com.yy.yyalbum.file.upload.FileOpType;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.photo.FileInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.vl.VLResHandler;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Queues and cancels uploads by md5, broadcasting MSG_PHOTO_BACKUP_START on queue and MSG_PHOTO_BACKUP_CANCEL on cancel.
 */
public class UploadHelper {
	/**
	 * 20 × 1024 × 1024 = 20,971,520 bytes. A file of exactly this size is skipped because the test
	 * is strictly less than.
	 */
	private static final long MAX_SIZE = 20 * 1024 * 1024;
	
    protected static <T> T getModel(Class<T> cls) {
        return YYAlbumApplication.instance().getModel(cls);
    }

    protected static void broadcastMessage(int code, Object param, VLResHandler resHandler) {
        YYAlbumApplication.instance().broadcastMessage(code, param, resHandler);
    }

	public static int uploadPhoto(Set<String> photoMd5Set) {
		UploadModel uploadModel = getModel(UploadModel.class);
		PhotoModel photoModel = getModel(PhotoModel.class);
		Map<String, List<FileInfo>> pathMap = photoModel.getPhotoFileInfo(photoMd5Set);
		Set<String> skipSet = new HashSet<String>();
		Set<Map.Entry<String, List<FileInfo>>> entrySet = pathMap.entrySet();
		for (Map.Entry<String, List<FileInfo>> entry : entrySet) {
			String md5 = entry.getKey();
			List<FileInfo> infoList = entry.getValue();
			String path = null;
			String mimeType = null;
			// Only the first FileInfo of an md5 is used. An empty md5 or an empty list leaves path
			// null, so the entry is neither queued nor counted as skipped, and it stays in the
			// broadcast set.
			if (!TextUtils.isEmpty(md5) && infoList != null && infoList.size() > 0) {
				FileInfo info = infoList.get(0);
				path = info.mPath;
				mimeType = info.mMimeType; 
			}
			if (!TextUtils.isEmpty(path)) {
				File file = new File(path);
				if (file.length() < MAX_SIZE) {
					uploadModel.addUploadTask(md5, path, ImageCat.NORMAL, PhotoType.mimeType2PhotoType(mimeType), FileOpType.OP_TYPE_BACKUP_NO_AUTO);
				} else {
					skipSet.add(md5);
				}
			}
		}
		// Example: 5 md5s with 2 oversized files queues 3, shrinks the set to 3 and returns 2.
		photoMd5Set.removeAll(skipSet);
		broadcastMessage(YYAlbumConstants.MSG_PHOTO_BACKUP_START, photoMd5Set, null);
		return skipSet.size();
	}

	/**
	 * Cancels every task listed for OP_TYPE_BACKUP and broadcasts all of their md5s together.
	 */
	public static void cancelAllBackup() {
		Set<String> photoMd5Set = new HashSet<String>();
		UploadModel uploadModel = getModel(UploadModel.class);
		List<UploadModel.UploadInfo> infos = uploadModel.getUploadList(FileOpType.OP_TYPE_BACKUP);
		for (UploadModel.UploadInfo info : infos) {
			photoMd5Set.add(info.fileMd5);
			uploadModel.cancelUploadTask(info.fileMd5);
		}
		broadcastMessage(YYAlbumConstants.MSG_PHOTO_BACKUP_CANCEL, photoMd5Set, null);
	}

	/**
	 * Calls cancel for each given md5 and broadcasts the whole set unchanged.
	 */
	public static void cancelPhotoUpload(Set<String> photoMd5Set) {
		UploadModel uploadModel = getModel(UploadModel.class);
		for (String md5 : photoMd5Set) {
			uploadModel.cancelUploadTask(md5);
		}
		broadcastMessage(YYAlbumConstants.MSG_PHOTO_BACKUP_CANCEL, photoMd5Set, null);
	}
}
