/*
 * Lets the user pick a new avatar by camera or gallery, crops it, and uploads it. A subclass calls
 * startSetAvatar, which opens the choice dialog. onActivityResult then moves the image through one
 * temp file: the camera writes to it, or the gallery image is copied into it. Cropping runs next,
 * and its result path goes to uploadHeadIcon. Uploads share a retry counter and a timeout flag.
 * onUploadAvatarSuc and onUploadAvatarFail are the hooks a subclass can override.
 */
package com.yy.yyalbum.setavatar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.util.ExternalStorageUtil;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLDialog;
import com.yy.yyalbum.vl.VLResHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 负责：更新头像的功能
 */
public class SetAvatarBaseActivity extends YYAlbumBaseActivity {
	public static final int ACTION_TAKE_PHOTO = 3344;
	public static final int ACTION_SELECT_FROM_ALBUM = 3345;
	public static final int ACTION_CROP_PHOTO = 4400;
	public static final String TEMP_PHOTO_FILE_NAME = ".temp_photo";
	private static final int TIMEOUT = 10000;// 超时时间10s
	
	/**
	 * Single working file for every step; its location is fixed in onCreate, so no other method
	 * may run before onCreate.
	 */
	private File mTempPhotoFile;
	/**
	 * Fallback cookie, used only when the NetModel user data has no cookie.
	 */
	private byte[] mTmpCookie;
	private Handler mUIHandler ;
	/**
	 * Counts down once per upload attempt. Starting at 2, a failing upload runs automatically
	 * three times before the retry dialog appears: 1, then 0, then -1.
	 */
	private int retryTimes;
	
	public SetAvatarBaseActivity() {
		super();
		mUIHandler = new Handler();
		retryTimes = 2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 缓存文件的目录
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Falls back to the app's private files directory when external storage is not
			// mounted.
			mTempPhotoFile = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME);
		} else {
			mTempPhotoFile = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
		}
	}

	/**
	 * 调用这个方法开始设置头像
	 * @param cookie 临时用的cookie
	 */
	protected void startSetAvatar(byte[] cookie) {
		// Stored before the network check, so it is kept even when the dialog is not shown.
		mTmpCookie = cookie;
		if (NetworkStatUtils.checkNetworkStatOrToast(this)) {
			showChoiceDialog(mTempPhotoFile);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed picker, camera or crop results end the flow silently.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case ACTION_TAKE_PHOTO:
			cropPhoto(mTempPhotoFile);
			break;
		case ACTION_SELECT_FROM_ALBUM:
			// 复制到统一的位置
			InputStream is = null;
			FileOutputStream fos = null;
			// Copies the picked image into the temp file in 1 KB chunks, so cropping always reads
			// the same path whatever the source was.
			try {
				is = getContentResolver().openInputStream(data.getData());
				fos = new FileOutputStream(mTempPhotoFile);
				byte[] buf = new byte[1024];
				while (true) {
					int i = is.read(buf);
					if (i == -1) {
						break;
					} else {
						fos.write(buf, 0, i);
					}
				}

			} catch (Exception e) {
				// Any read or write error stops here without cropping; the finally block still
				// closes both streams.
				return;
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (Exception e) {
				}
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (Exception e) {
				}
			}
			cropPhoto(mTempPhotoFile);
			break;
		case ACTION_CROP_PHOTO:
			// The crop screen hands back its output path under the same key that
			// getCropImageIntentByUri sent.
			String path = data.getStringExtra("image_path");
			uploadHeadIcon(path);
			break;
		default:
			break;
		}
	}

	private void uploadHeadIcon(final String path) {
		// Decremented before any checks, so an attempt that stops early for a null path or no
		// network still uses up a retry.
		retryTimes--;
		
		if (path == null || (!NetworkStatUtils.checkNetworkStatOrToast(this))) {
			VLDebug.logE("uploadHeadIcon but null path");
			return;
		}

		NetModel model = getModel(NetModel.class);
		byte[] cookie = model.sdkUserData().cookie;
		if(cookie == null){
			cookie = mTmpCookie;
		}
		if(cookie == null){
			VLDebug.logE("uploadHeadIcon but null cookie");
			return;
		}
		
		showProgressDialog(getString(R.string.warning_title), getString(R.string.uploading_avatar), false);
		
		// Set once the timeout has fired, so a late result is ignored instead of reporting a
		// second outcome.
		final AtomicBoolean bTimeout = new AtomicBoolean(false);//已经显示超时的标志
		final Runnable timeout = new Runnable() {
			@Override
			public void run() {
				bTimeout.set(true);
				onUploadAvatarFail(path);
			}
		}; 
		// Tracks time since the last sign of activity. onProgress re-arms it, so ten seconds
		// without progress counts as a failure.
		mUIHandler.postDelayed(timeout, TIMEOUT);
		
		HttpUtils.uploadHeadIconWithThumb(cookie, this, path, new HttpUtils.OnHttpFile() {
			@Override
			public void onResult(int ret, String result) {
				VLDebug.logE("upload headicon res:"+ret+", result:"+result);

				mUIHandler.removeCallbacks(timeout);
				// Covers the race where the timeout already ran onUploadAvatarFail.
				if (bTimeout.get()) return;
				
				switch (ret) {
				case 1:
					Pair<String,String> urlPair = HttpUtils.parseUrlAndThumbFromResult(result);
					// Success needs both the image URL and the thumbnail URL to be non-empty;
					// otherwise it is treated as a failure.
					if (urlPair == null || TextUtils.isEmpty(urlPair.first) || TextUtils.isEmpty(urlPair.second)) {
						onUploadAvatarFail(path);
					} else {
						Bitmap bmp = BitmapFactory.decodeFile(path);
						onUploadAvatarSuc(bmp, urlPair.first, urlPair.second);
					}
					break;
				case 2:
				case 3:
					onUploadAvatarFail(path);
					break;
				// Any other code does nothing here, so the progress dialog stays up.
				default:
					break;
				}
			}

			@Override
			public void onProgress(int uploadSize, int totalSize) {
				mUIHandler.removeCallbacks(timeout);
				// Once the last byte is reported, no timer is re-armed, so the wait for onResult
				// has no timeout.
				if (bTimeout.get() || uploadSize == totalSize) return;
				
				mUIHandler.postDelayed(timeout, TIMEOUT);
			}
		});
	}

	protected void onUploadAvatarSuc(Bitmap bmp, String url, String thumbUrl) {
		// Base behaviour: drops the temp image and closes the progress dialog. The decoded bitmap
		// and the URLs are for overriding subclasses.
		mTempPhotoFile.delete();
		hideProgressDialog();
	};
	
	protected void onUploadAvatarFail(final String path) {
		hideProgressDialog();
		// Retries automatically while the counter allows it. After that, each retry needs the user
		// to confirm it in the dialog.
		if(retryTimes >= 0){
			uploadHeadIcon(path);
		} else {
			showOkCancelDialog(getString(R.string.info), getString(R.string.uploading_avatar_failure), getString(R.string.retry), getString(R.string.cancel), false, new VLResHandler(0) {
				@Override
				protected void handler(boolean succeed) {
					if(succeed){
						uploadHeadIcon(path);
					}
				}
			});
		}
	}

	
	/**
	 * 弹出设置头像对话框
	 */
	public void showChoiceDialog(final File tempPhotoFile) {
		String items[] = new String[] { getString(R.string.take_photo), getString(R.string.choose_from_album), getString(R.string.cancel) };
		VLDialog.showSelectListialog(SetAvatarBaseActivity.this, getString(R.string.please_choose), items, new VLResHandler(0) {
			@Override
			protected void handler(boolean succeed) {
				// param() carries the tapped row: 0 takes a photo, 1 opens the album, and 2
				// (cancel) falls through with no action.
				int index = Integer.valueOf(((Integer) param()).intValue());
				if (index == 0) {
					// 启动照相程序
					if (!ExternalStorageUtil.isSDCardExist()) {
						Toast.makeText(SetAvatarBaseActivity.this, getString(R.string.take_photo_need_sdcard), Toast.LENGTH_SHORT)
								.show();
					} else {
						takePhoto(tempPhotoFile);
					}
				} else if (index == 1) {
					// 从相册选择
					selectPhotoFromAlbum();
				}
			}
		});
	}

	public void cropPhoto(File tempPhotoFile) {
		// 使用自带的裁剪界面
		String path = tempPhotoFile.getPath();
		if (!TextUtils.isEmpty(path)) {
			final Intent tempIntent = getCropImageIntentByUri(path);
			try {
				startActivityForResult(tempIntent, ACTION_CROP_PHOTO);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private Intent getCropImageIntentByUri(String path) {
		// Cropping uses the app's own ClipImageActivity, given the file path under the
		// "image_path" key.
		Intent intent = new Intent(this, ClipImageActivity.class);
		intent.putExtra("image_path", path);
		return intent;
	}

	/**
	 * 用相机拍照，结果写入给定的临时文件
	 */
	public void takePhoto(File tempPhotoFile) {
		try {
			Intent tempIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String state = Environment.getExternalStorageState();
			Uri mImageCaptureUri;
			// When storage is mounted, the camera writes straight into the temp file that
			// onActivityResult later crops. Otherwise a fixed content URI is passed.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mImageCaptureUri = Uri.fromFile(tempPhotoFile);
			} else {
				mImageCaptureUri = Uri.parse("content://eu.janmuller.android.simplecropimage.example/");
			}
			tempIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			tempIntent.putExtra("return-data", true);
			startActivityForResult(tempIntent, ACTION_TAKE_PHOTO);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * 从相册选一张照片来用
	 */
	public void selectPhotoFromAlbum() {
		Intent photoIntent = new Intent(Intent.ACTION_PICK);
		photoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		try {
			startActivityForResult(photoIntent, ACTION_SELECT_FROM_ALBUM);
		} catch (ActivityNotFoundException e) {
			// No album app available: shows a toast instead of crashing.
			Toast.makeText(this, "无法打开相册程序", Toast.LENGTH_SHORT).show();
		}
	}

}
