/*
 * Works through image-load jobs queued in CacheModel one at a time and hands each job a Bitmap, or
 * null, through jobDone. A job is first served from its disk cache file. Failing that, avatars
 * come from a URL, and other images come from a face, local or larger cached file or from a
 * download that finishes later in a callback. Decoding is downsampled by calcFileSampleSize, whose
 * target shrinks as out-of-memory errors pile up, and EXIF rotation is applied before caching. On
 * 2G/3G the worker waits on mLock while a dialog asks whether to download, and the answer is kept
 * until reset.
 */
package com.yy.yyalbum.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.face.FaceModel;
import com.yy.yyalbum.file.SimpleDownloadListener;
import com.yy.yyalbum.file.download.DownloadModel;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.photolist.CalcSize;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLActivity;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageLoadTask implements Runnable {

    /**
     * Longest side allowed for a decoded bitmap: the target for ORIGIN, and a hard limit in the
     * sampling loop for every size type.
     */
    private static final int GL_BMP_LIMIT = 2048;
    /**
     * Count of OutOfMemoryErrors caught since run() started; passed to calcFileSampleSize so that
     * later decodes aim smaller.
     */
    private int mOutOfMemoryCount;

    /**
     * Picks a target box from the size type and shrinks it after memory errors. It then returns
     * the integer divisor that fits the image under both the box's pixel count and the per-side
     * limit. Example, ORIGIN 4000x3000 with no errors: the target is 2048x1536, both ratios round
     * to 2, and 12,000,000/4 = 3,000,000 is within the cap of 3,145,728, giving 2000x1500, so the
     * result is 2.
     */
    public static int calcFileSampleSize(int imageWidth, int imageHeight, ImageCat imageCat, ImageSizeType imageSizeType, int outOfMemCount) {

        int reqWidth, reqHeight;
        if (imageSizeType == ImageSizeType.THUMBNAIL) {
            reqWidth = CalcSize.IMAGE_WIDTH;
            reqHeight = CalcSize.IMAGE_HEIGHT;
        } else if (imageSizeType == ImageSizeType.MIDDLE) {
            reqWidth = CalcSize.SCREEN_WIDTH;
            reqHeight = CalcSize.SCREEN_HEIGHT;
        } else {
            // For ORIGIN the longer side is fitted to 2048 and the aspect ratio is kept, so a
            // portrait image is recomputed with the height fixed at 2048.
            reqWidth = GL_BMP_LIMIT;
            reqHeight = imageHeight * reqWidth / imageWidth;
            if (reqHeight > reqWidth) {
                reqHeight = GL_BMP_LIMIT;
                reqWidth = imageWidth * reqHeight / imageHeight;
            }
        }

        // Error counts 1–2 shrink the target to 90%, 3–8 to 80%, 9–17 to 70%, 18–29 to 60%, and 30
        // or more to 50%.
        if (outOfMemCount > 0) {
            if (outOfMemCount < 3) {
                reqWidth = reqWidth * 9 / 10;
                reqHeight = reqHeight * 9 / 10;
            } else if (outOfMemCount < 9) {
                reqWidth = reqWidth * 8 / 10;
                reqHeight = reqHeight * 8 / 10;
            } else if (outOfMemCount < 18) {
                reqWidth = reqWidth * 7 / 10;
                reqHeight = reqHeight * 7 / 10;
            } else if (outOfMemCount < 30) {
                reqWidth = reqWidth * 6 / 10;
                reqHeight = reqHeight * 6 / 10;
            } else {
                reqWidth = reqWidth * 5 / 10;
                reqHeight = reqHeight * 5 / 10;
            }
        }

        int inSampleSize = 1;

        // An image already inside the target box is decoded at full size (returns 1).
        if (imageHeight > reqHeight || imageWidth > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) imageHeight / (float) reqHeight);
            final int widthRatio = Math.round((float) imageWidth / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory. So we need to
            // surpass the reqWidth.
            // this is  because we need the memory alloc on the GL
            float totalPixels = imageWidth * imageHeight;
            final float totalReqPixelsCap = reqWidth * reqHeight;
            // Raises the divisor one step at a time, not by powers of two, until the pixel count
            // and each integer-divided side are within limits.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap || imageWidth / inSampleSize > GL_BMP_LIMIT || imageHeight
                    / inSampleSize > GL_BMP_LIMIT) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * Read by the worker and written by dialog callbacks and the public switches; guarded by
     * mLock.
     */
    private int mCanDownloadOn2G3G = -1; // -1--unset, 0--false ,1--true
    /**
     * Guards mCanDownloadOn2G3G. It is also the monitor the worker waits on until a dialog
     * callback calls notifyAll.
     */
    private Object mLock = new Object();
    /**
     * Once the no-network alert is dismissed it is never shown again by this object; nothing in
     * this class clears the flag.
     */
    private boolean mNoNetAlertShowed;
    protected PhotoModel mPhotoModel = VLApplication.instance().getModel(PhotoModel.class);
    protected FaceModel mFaceModel = VLApplication.instance().getModel(FaceModel.class);
    protected CacheModel mCacheModel = VLApplication.instance().getModel(CacheModel.class);
    protected DownloadModel mDownloadModel = VLApplication.instance().getModel(DownloadModel.class);
    /**
     * Cache files sit directly in the app cache directory, each named by its job key.
     */
    protected String mCacheDir = VLApplication.instance().getCacheDir().getAbsolutePath();

    /**
     * Builds the same path that processJob uses for a job's key.
     */
    public String getCacheFilePath(String key) {
        return mCacheDir + "/" + key;
    }

    @Override
    public void run() {
        mOutOfMemoryCount = 0;
        CacheModel.ImageLoadJob job;
        while (true) {
            job = mCacheModel.headToLoad();
            if (job != null) {
                processJob(job);
            } else {
                return;
            }
        }
    }

    private void incOutOfMemory() {
        mOutOfMemoryCount++;
    }

    /**
     * Each branch either calls jobDone itself and returns, or falls through to the single jobDone
     * at the end. The download branch is the exception: it returns at once, and its callback
     * completes the job later.
     */
    private void processJob(CacheModel.ImageLoadJob job) {

        Bitmap bmp = null;
        String cacheFile = mCacheDir + "/" + job.mKey;
        File diskCache = new File(cacheFile);

        // Cache files are decoded without downsampling. A file that fails to decode is deleted, so
        // the next request rebuilds it.
        if (diskCache.exists()) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 1;
                opts.inJustDecodeBounds = false;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                bmp = BitmapFactory.decodeFile(cacheFile, opts);
            } catch (OutOfMemoryError e) {
                incOutOfMemory();
                VLDebug.logEx(Thread.currentThread(), e);
            } catch (Exception e) {
                VLDebug.logEx(Thread.currentThread(), e);
            }
            if (bmp == null) {
                diskCache.delete();
            }
        } else {
            try {
                // Reports zero progress, with -1 as the total, before any source is tried.
                job.notifyProgress(0, -1);
                // For avatars mPhotoMd5 holds a URL. The stream goes to a _tmp file, which is
                // renamed to the cache path only after the copy completes. Any failure ends the
                // job with a null bitmap.
                if (job.mImageCat == ImageCat.AVATAR) {
                    String tmpFile = cacheFile + "_tmp";
                    File download = new File(tmpFile);
                    try {
                        URL url = new URL(job.mPhotoMd5);
                        InputStream in = url.openStream();
                        FileOutputStream out = new FileOutputStream(download);
                        byte[] buff = new byte[8192];
                        int count = 0;
                        // Stops when read returns -1 at end of stream, and also on a zero-length
                        // read.
                        while ((count = in.read(buff)) > 0) {
                            out.write(buff, 0, count);
                        }
                        in.close();
                        out.close();
                        download.renameTo(diskCache);
                    } catch (Exception e) {
                        mCacheModel.jobDone(job, null);
                        VLDebug.logEx(Thread.currentThread(), e);
                        return;
                    }
                    try {
                        bmp = BitmapFactory.decodeFile(cacheFile);
                    } catch (OutOfMemoryError e) {
                        incOutOfMemory();
                        VLDebug.logEx(Thread.currentThread(), e);
                    } catch (Exception e) {
                        VLDebug.logEx(Thread.currentThread(), e);
                    }
                    mCacheModel.jobDone(job, bmp);
                    return;
                }
                // Source lookup: FACE asks the face model, LOCAL treats mPhotoMd5 as the path
                // itself, and other types try a special extra, then the local photo path, then a
                // larger cached file.
                String filePath = null;
                if (job.mImageCat == ImageCat.FACE) {
                    filePath = mFaceModel.getFaceFilePath(job.mPhotoMd5);
                } else if (job.mImageCat == ImageCat.LOCAL) {
                    filePath = job.mPhotoMd5;
                } else {
                    filePath = mCacheModel.getSpecialExtra(job.mPhotoMd5);
                    if (TextUtils.isEmpty(filePath)) {
                        filePath = mPhotoModel.getLocalPhotoPath(job.mPhotoMd5);
                    }
                    if (TextUtils.isEmpty(filePath)) {
                        filePath = mCacheModel.getBiggerCacheFile(job.mPhotoMd5, job.mImageCat, job.mImageSizeType);
                    }
                }

                // A bounds-only pass reads the dimensions without allocating pixels. The real
                // decode then uses the computed sample size and RGB_565, which needs 2 bytes per
                // pixel.
                if (filePath != null && VLUtils.fileExisted(filePath)) { // 本地或客户端拷贝的文件
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, opts);
                    opts.inSampleSize = calcFileSampleSize(opts.outHeight, opts.outWidth, job.mImageCat, job.mImageSizeType, mOutOfMemoryCount);
                    opts.inJustDecodeBounds = false;
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    bmp = BitmapFactory.decodeFile(filePath, opts);
                    if (bmp != null) {
                        int rotate = getPhotoRotate(filePath);
                        if (rotate != 0) {
                            VLDebug.logD("local image rotate: " + rotate);
                            Matrix mtx = new Matrix();
                            mtx.postRotate(rotate);
                            // For 90 or 270 degrees the new bitmap has width and height swapped.
                            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
                        }
                        // Stores the decoded, rotated image at the cache path; the bitmap itself
                        // reaches the job through the final jobDone.
                        mCacheModel.jobWrite(diskCache.getAbsolutePath(), bmp);
                    }
                } else {
                    // Can block this worker until the user dismisses the no-network alert.
                    showNoNetAlert();
                    // SQUARE and AVATAR download on any network. Other types depend on
                    // candDownloadOnDiffNetCases, which may block on a dialog.
                    if (job.mImageCat == ImageCat.SQUARE || job.mImageCat == ImageCat.AVATAR || candDownloadOnDiffNetCases()) {
                        final File fd = diskCache;
                        final int uid = mPhotoModel.getPhotoUid(job.mPhotoMd5);
                        final String tmpFilePath = cacheFile + "_tmp";
                        // Forwards download progress for this md5 to the job.
                        mDownloadModel.addDownloadListener(job.mPhotoMd5, new SimpleDownloadListener() {

                            @Override
                            public void onProgress(String fileMd5, int downSize, int totalSize) {
                                job.notifyProgress(downSize, totalSize);
                            }
                        });
                        // The handler runs once the download ends. processJob has already returned
                        // by then, so this callback must call jobDone on every path.
                        mDownloadModel.addDownloadTask(job.mPhotoMd5, tmpFilePath, uid, job.mImageCat, job.mImageSizeType, new VLResHandler(2) {

                            @Override
                            protected void handler(boolean succeed) {
                                if (succeed) {
                                    File tmpFile = new File(tmpFilePath);
                                    Bitmap img = null;
                                    boolean needWirteFile = false;
                                    try {
                                        BitmapFactory.Options opts = new BitmapFactory.Options();
                                        opts.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(tmpFilePath, opts);
                                        opts.inSampleSize = calcFileSampleSize(opts.outHeight, opts.outWidth, job.mImageCat, job.mImageSizeType,
                                                mOutOfMemoryCount);
                                        opts.inJustDecodeBounds = false;
                                        opts.inPreferredConfig = Bitmap.Config.RGB_565;
                                        img = BitmapFactory.decodeFile(tmpFilePath, opts);
                                        // A downsampled image is re-encoded so the cache holds the
                                        // smaller version; at sample size 1 the raw download can
                                        // be moved into place.
                                        needWirteFile = opts.inSampleSize > 1;
                                    } catch (OutOfMemoryError e) {
                                        incOutOfMemory();
                                        VLDebug.logEx(Thread.currentThread(), e);
                                    } catch (Exception e) {
                                        VLDebug.logEx(Thread.currentThread(), e);
                                    }
                                    int rotate = getPhotoRotate(tmpFilePath);
                                    if (rotate != 0 && img != null) {
                                        VLDebug.logD("download image rotate: " + rotate + ", imageCat=" + job.mImageCat + ", sizeType="
                                                + job.mImageSizeType);
                                        Matrix mtx = new Matrix();
                                        mtx.postRotate(rotate);
                                        img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), mtx, true);
                                        needWirteFile = true;
                                    }
                                    // Writes a JPEG at quality 70 to the cache path and deletes
                                    // the temporary download first.
                                    if (needWirteFile) { // 如果旋转过的图片或者显示图片过大
                                        tmpFile.delete();
                                        try {
                                            FileOutputStream out = new FileOutputStream(fd);
                                            img.compress(Bitmap.CompressFormat.JPEG, 70, out);
                                            out.close();
                                        } catch (Exception e) {
                                            VLDebug.logEx(Thread.currentThread(), e);
                                        }
                                    } else {
                                        // No re-encoding is needed, so the downloaded file becomes
                                        // the cache file as is.
                                        tmpFile.renameTo(fd);
                                    }
                                    mCacheModel.jobDone(job, img);
                                } else {
                                    // A failed download ends the job with a null bitmap.
                                    mCacheModel.jobDone(job, null);
                                    VLDebug.logE("download fail: imageMd5:" + job.mPhotoMd5 + ", imageCat=" + job.mImageCat + ", imageType:" + job.mImageSizeType + ", errMsg:"
                                            + errorMsg());
                                }
                            }
                        });
                        return;
                    } else {
                        mCacheModel.jobDone(job, null);
                        return;
                    }
                }
            } catch (OutOfMemoryError e) {
                // Counting the error makes later decodes in this run aim for a smaller size.
                incOutOfMemory();
                VLDebug.logEx(Thread.currentThread(), e);
                bmp = null;
            } catch (Exception e) {
                VLDebug.logEx(Thread.currentThread(), e);
                bmp = null;
            }
        }

        // The single completion for cache hits, local-file decodes and errors caught above.
        mCacheModel.jobDone(job, bmp);
    }

    /**
     * Maps the EXIF orientation tag to degrees for postRotate. Flip and transpose values, a
     * missing tag and an unreadable file all give 0.
     */
    private int getPhotoRotate(String filepath) {
        int rotate = 0;
        ExifInterface exif;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException e) {
            VLDebug.logE("get exif failed " + filepath + "," + e);
            return rotate;
        }
        int r = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (r) {
        case ExifInterface.ORIENTATION_ROTATE_90:
            rotate = 90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            rotate = 180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            rotate = 270;
            break;
        }

        return rotate;
    }

    /**
     * Clears the stored answer so the next cellular download asks again, then broadcasts the new
     * value (-1).
     */
    public void resetImageLoadSetting() {
        synchronized (mLock) {
            mCanDownloadOn2G3G = -1;
        }
        YYAlbumApplication.instance().broadcastMessage(YYAlbumConstants.MSG_CACHE_MOBILE_SWITCH_CHANGE, mCanDownloadOn2G3G, null);
    }

    /**
     * True only after the user has declined; an unset answer does not count as off.
     */
    public boolean isMobileNetOff() {
        return mCanDownloadOn2G3G == 0;
    }

    /**
     * Stores a yes without asking and broadcasts the new value (1).
     */
    public void turnonMobileNet() {
        synchronized (mLock) {
            mCanDownloadOn2G3G = 1;
        }
        YYAlbumApplication.instance().broadcastMessage(YYAlbumConstants.MSG_CACHE_MOBILE_SWITCH_CHANGE, mCanDownloadOn2G3G, null);
    }

    /**
     * The dialog is shown while mLock is held, so its callback cannot notify before the wait
     * begins. wait releases the monitor, which lets the callback's synchronized block run.
     */
    private void showNoNetAlert() {
        if (!mNoNetAlertShowed) {
            VLActivity curActivity = YYAlbumApplication.instance().getCurrentActivity();
            if (!NetworkStatUtils.isNetworkAvailable(curActivity)) {
                synchronized (mLock) {
                    curActivity.showAlertDialog("提示", "当前无网络连接，仅在云端的图片可能无法显示", false, new VLResHandler() {

                        @Override
                        protected void handler(boolean yes) {
                            mNoNetAlertShowed = true;
                            synchronized (mLock) {
                                mLock.notifyAll();
                            }
                        }
                    });

                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Wi-Fi always allows downloading. 2G/3G uses the stored answer or asks once and waits for it.
     * Any other state, including no connection, refuses.
     */
    private boolean candDownloadOnDiffNetCases() {
        boolean taskCanSubmit = false;
        VLActivity curActivity = YYAlbumApplication.instance().getCurrentActivity();
        if (NetworkStatUtils.isWifiAvailable(curActivity)) { // wifi无限制
            taskCanSubmit = true;
        } else if (NetworkStatUtils.isNetwork2G(curActivity) || NetworkStatUtils.isNetwork3G(curActivity)) {
            synchronized (mLock) {
                if (mCanDownloadOn2G3G != -1) {
                    taskCanSubmit = mCanDownloadOn2G3G == 1;
                } else {
                    curActivity.showOkCancelDialog("提示", "当前不在WIFI网络下，是否加载云端照片？", "好", "下次再说", false, new VLResHandler() {

                        @Override
                        protected void handler(boolean agree) {
                            synchronized (ImageLoadTask.this.mLock) {
                                ImageLoadTask.this.mCanDownloadOn2G3G = agree ? 1 : 0;
                                ImageLoadTask.this.mLock.notifyAll();
                            }
                            // Tells listeners the switch changed, passing the new three-state
                            // value.
                            YYAlbumApplication.instance().broadcastMessage(YYAlbumConstants.MSG_CACHE_MOBILE_SWITCH_CHANGE, mCanDownloadOn2G3G, null);
                        }
                    });
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reads the answer that the dialog callback stored before notifying.
                    taskCanSubmit = mCanDownloadOn2G3G == 1;
                }
            }
        } else {
            taskCanSubmit = false;
        }
        return taskCanSubmit;
    }

}
