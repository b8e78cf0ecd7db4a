/*
 * Abstract base for tasks that run on-device face detection over photos. onCreate obtains the
 * models, initializes the native FaceDetector and registers a battery receiver that keeps
 * mIsBatteryOk and mIsCharging current for subclasses; onDestroy unregisters it. processPhoto
 * decodes a downsampled bitmap, applies the EXIF rotation, turns it into an 8-bit grayscale buffer
 * and passes that to detectFaces, which parses the detector's text output into FaceInfo records.
 * Each face is cropped, turned upright by its in-plane angle, saved as a JPEG named by its md5 and
 * stored through FaceModel if not already known. Counts of stored faces are kept in mAddCount and
 * mChangeCount.
 */
package com.yy.yyalbum.face;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.BatteryManager;

import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLTask;
import com.yy.yyalbum.vl.VLUmengAdapter;
import com.yy.yyalbum.vl.VLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class FaceDetectTask extends VLTask {

    /**
     * Scan rounds are numbered from 1 up to this value; FaceAddMTask loops over the same range.
     */
    public static final int MAX_SCAN_ROUND = 2;
    
    /**
     * Scales the detector's floating confidence into a long; for example, 0.987654321 becomes
     * 987654 after truncation.
     */
    private static final int CONFIDENCE_MULTI = 1000000;

    protected static final int BROAD_CHANGE_STEP = 10;

    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The battery counts as ok only above 20; a missing level extra defaults to 0 and so
            // reads as not ok.
            int level = intent.getIntExtra("level", 0);
            mIsBatteryOk = (level > 20);

            // A full battery also counts as charging; a missing status defaults to not charging.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_NOT_CHARGING);
            mIsCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
        }
    };

    /**
     * Optimistic defaults until the first battery intent arrives. ACTION_BATTERY_CHANGED is a
     * sticky broadcast, so registering delivers the last known state.
     */
    protected boolean mIsBatteryOk = true;
    protected boolean mIsCharging = false;

    private FaceDetector mDetector;
    /**
     * False when native init failed; detectFaces then returns null and processPhoto returns false
     * for every photo.
     */
    private boolean mIsDetectorInit;

    protected FaceModel mFaceModel;
    protected PhotoModel mPhotoModel;
    protected int mAddCount;
    protected int mChangeCount;

    public FaceDetectTask(int scheduleThread, int mode, int delayInMs) {
        super(scheduleThread, mode, delayInMs);
    }

    @Override
    protected void onCreate() {
        mFaceModel = getModel(FaceModel.class);
        mPhotoModel = getModel(PhotoModel.class);

        mDetector = new FaceDetector();
        mIsDetectorInit = mDetector.detector_init();

        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        VLApplication.instance().registerReceiver(mBatteryReceiver, batteryFilter);
    }

    @Override
    protected void onDestroy() {
        VLApplication.instance().unregisterReceiver(mBatteryReceiver);
    }

    // must be multi-thread safe
    private synchronized List<FaceInfo> detectFaces(String photoMd5, ByteBuffer imageData,
            int width, int height, long groupTime, int scanRound) {

        // Returns null, not an empty list, for an uninitialized detector, while a null descriptor
        // string yields an empty list. The method is synchronized, so only one native detection
        // runs at a time on a task instance.
        if (!mIsDetectorInit) {
            return null;
        }

        List<FaceInfo> res = new ArrayList<FaceInfo>();
        String detectDescs = mDetector.detector_fastdetect(imageData, width, height, scanRound);
        if (detectDescs != null) {
            // Output is colon-separated face descriptors. Empty pieces are skipped, so "a:b:"
            // gives two faces.
            String[] values = detectDescs.split(":");
            for (String detectDesc : values) {
                if (detectDesc.length() == 0) {
                    continue;
                }
                
                FaceInfo faceInfo = processDetectDesc(detectDesc, photoMd5, groupTime, scanRound);
                res.add(faceInfo);
            }
        }
        return res;
    }

    private FaceInfo processDetectDesc(String detectDesc, String photoMd5, long groupTime,
            int scanRound) {
        // Each descriptor is comma-separated: fields 0 and 1 are not read, 2-5 are the face
        // rectangle in the photo, 6 is the confidence, 7-9 are yaw, pitch and rip, 10 is the age,
        // and 11-14 are a second rectangle. A short or non-numeric descriptor throws here, and the
        // exception leaves processPhoto.
        String[] components = detectDesc.split(",");
        Rect rectInPhoto = new Rect();
        rectInPhoto.x = Integer.parseInt(components[2]);
        rectInPhoto.y = Integer.parseInt(components[3]);
        rectInPhoto.width = Integer.parseInt(components[4]);
        rectInPhoto.height = Integer.parseInt(components[5]);
        double confidence = Double.parseDouble(components[6]);
        int yaw = Integer.parseInt(components[7]);
        int pitch = Integer.parseInt(components[8]);
        int rip = Integer.parseInt(components[9]);
        int age = Integer.parseInt(components[10]);
        Rect rectInFace = new Rect();
        rectInFace.x = Integer.parseInt(components[11]);
        rectInFace.y = Integer.parseInt(components[12]);
        rectInFace.width = Integer.parseInt(components[13]);
        rectInFace.height = Integer.parseInt(components[14]);

        // The id depends only on the photo md5 and the rectangle, so detecting the same box in the
        // same photo again, in any round, gives the same id.
        String faceId = VLUtils.stringMd5(photoMd5 + "," + rectInPhoto.x + "," + rectInPhoto.y
                + "," + rectInPhoto.width + "," + rectInPhoto.height);

        FaceInfo faceInfo = new FaceInfo();
        faceInfo.mFaceId = faceId;
        faceInfo.mPhotoMd5 = photoMd5;
        faceInfo.mTime = groupTime;
        faceInfo.mScanRound = scanRound;
        faceInfo.mAge = age;
        // Sex and mRotate are fixed at 0, and width and height copy the in-photo rectangle.
        faceInfo.mSex = 0;
        faceInfo.mConfidence = (long) (confidence * CONFIDENCE_MULTI);
        faceInfo.mYaw = yaw;
        faceInfo.mPitch = pitch;
        faceInfo.mRip = rip;

        faceInfo.mWidth = rectInPhoto.width;
        faceInfo.mHeight = rectInPhoto.height;
        faceInfo.mRectInPhoto = rectInPhoto;
        faceInfo.mRectInFace = rectInFace;
        faceInfo.mRotate = 0;
        faceInfo.mLibVer = FaceDetector.LIB_VER;

        return faceInfo;
    }

    /**
     * Returns true when at least one face was detected, even if none was new. Returns false for
     * files under 10 KB, for images under 160 px on either side, when decoding or rotating fails,
     * and when no face is found.
     */
    protected boolean processPhoto(String photoMd5, String filepath, long groupTime, int scanRound) {
        File file = new File(filepath);
        if (!file.isFile() || !file.exists() || file.length() < 10 * 1024) { // 10K
            return false;
        }

        Bitmap photo = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode reads the dimensions without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filepath, options);

            if (options.outWidth < 160 || options.outHeight < 160) {
                // the picture is too small
                return false;
            }

            int width = options.outWidth;
            int height = options.outHeight;

            // The sample size grows by one until the divided size fits 1024x768 (786,432 pixels).
            // Example: for 4000x3000, 3 still gives 1333x1000, and 4 gives 1000x750, so
            // inSampleSize is 4. BitmapFactory rounds a sample size down to a power of two, so
            // 3000x2000 picks 3 but decodes at 2, giving 1500x1000.
            int w = width;
            int h = height;
            int simpleSize = 1;
            while (w * h > 1024 * 768) {
                simpleSize++;
                w = width / simpleSize;
                h = height / simpleSize;
            }
            options.inSampleSize = simpleSize;
            options.inJustDecodeBounds = false;
            // RGB_565 uses half the memory of ARGB_8888, and only luminance is used later.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            photo = BitmapFactory.decodeFile(filepath, options);
            if (photo == null) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        ExifInterface exif = null;
        // A missing or unreadable EXIF leaves rotate at 0.
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException e) {
        }
        int rotate = 0;
        if (exif != null) {
            final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Mirrored and transposed orientations match no case and are treated as 0.
            switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                rotate = 0;
                break;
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
        }

        // The whole photo is rotated before detection, so the detector's rectangles refer to the
        // upright bitmap that the crops below are taken from.
        if (rotate != 0) {
            try {
                Matrix m = new Matrix();
                m.postRotate(rotate);
                Bitmap tempBitmap = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(),
                        photo.getHeight(), m, true);
                photo = tempBitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        if (photo == null) {
            return false;
        }

        // grayscale image data for the detector
        ByteBuffer buf = ByteBuffer.allocateDirect(photo.getWidth() * photo.getHeight());

        // One byte per pixel, row by row, with weights 0.3/0.59/0.11. For example, pure red
        // (255,0,0) gives 76.5, truncated to 76. Grays above 127 become negative Java bytes with
        // the same bit pattern.
        for (int i = 0; i < photo.getHeight(); i++) {
            for (int j = 0; j < photo.getWidth(); j++) {
                int pix = photo.getPixel(j, i);
                int red = Color.red(pix);
                int green = Color.green(pix);
                int blue = Color.blue(pix);
                byte gray = (byte) (0.3 * red + 0.59 * green + 0.11 * blue);
                buf.put(gray);
            }
        }
        // flip sets the limit to the bytes written and the position to 0, so the detector reads
        // from the start.
        buf.flip();

        List<FaceInfo> faceInfos = detectFaces(photoMd5, buf, photo.getWidth(), photo.getHeight(),
                groupTime, scanRound);
        // Counted for every photo that reached detection, whether or not faces were found.
        VLUmengAdapter.onActionEvent(VLApplication.instance(), "TotalPhotoCntCheck", 1);
        if (faceInfos == null || faceInfos.isEmpty()) {
            return false;
        }
        VLUmengAdapter.onActionEvent(VLApplication.instance(), "PhotoWithFace",
                faceInfos.size());

        // New faces are appended to this list, so later faces in the loop below are checked
        // against them as well as against stored ones.
        List<FaceInfo> existFaces = mFaceModel.getFacesByPhotoMd5(photoMd5);
        
        int addCount = 0;
        for (FaceInfo faceInfo : faceInfos) {
            // Crops with the detector's rectangle, in the coordinates of the rotated, downsampled
            // bitmap.
            Bitmap face = Bitmap.createBitmap(photo, faceInfo.mRectInPhoto.x,
                    faceInfo.mRectInPhoto.y, faceInfo.mRectInPhoto.width,
                    faceInfo.mRectInPhoto.height);
            // Snaps rip to a multiple of 90 by integer division, which truncates toward zero: 100
            // gives 90, 89 gives 0 and -100 gives -90. Beyond ±180 it uses 360 minus the angle, or
            // the angle plus 360, so both 200 and -200 give 90. The crop is then rotated by the
            // negative of the result.
            rotate = faceInfo.mRip % 360;

            if (-180 <= rotate && rotate <= 180) {
                rotate = (rotate / 90) * 90;
            } else if (rotate > 180) {
                rotate = ((360 - rotate) / 90) * 90;
            } else {
                rotate = ((rotate + 360) / 90) * 90;
            }

            if (rotate != 0) {
                VLDebug.logV(faceInfo.mFaceId + ", rotate=" + rotate + ", rip=" + faceInfo.mRip);
                Matrix m = new Matrix();
                m.postRotate(-rotate);
                Bitmap tempBitmap = Bitmap.createBitmap(face, 0, 0, face.getWidth(),
                        face.getHeight(), m, true);
                face = tempBitmap;
            }

            if (face != null) {
                String filePath = compressAndSaveBitmapToFile(face, 80);
                face.recycle();

                // The md5 covers the whole file, read 128 KB at a time.
                faceInfo.mFaceMd5 = VLUtils.fileMd5(filePath, 128 * 1024);

                // The JPEG written under a timestamp name is renamed to a path built from its md5,
                // so crops with identical bytes map to the same file.
                File f = new File(filePath);
                File fmd5 = new File(mFaceModel.getFaceFilePath(faceInfo.mFaceMd5));
                f.renameTo(fmd5);

                // An age value of 1 is reported as a baby-face event.
                if (faceInfo.mAge == 1) {
                    VLUmengAdapter.onActionEvent(VLApplication.instance(),
                            "PhotoWithBabyFace", 1);
                }
                
                try {
                    // The crop file is already saved by this point, even if the face turns out to
                    // be known. A store result of 1 counts toward mAddCount and 2 toward
                    // mChangeCount, which subclasses read. A store exception is logged and that
                    // face skipped, and processPhoto still returns true.
                    if (!FaceModel.isExist(existFaces, faceInfo)) {
                        existFaces.add(faceInfo);
                        
                        int ret = mFaceModel.addOrUpdateFaceDB(faceInfo);
                        if (ret == 1) {
                            mAddCount++;
                        }
                        if (ret == 2) {
                            mChangeCount++;
                        }
                        
                        addCount++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
        }

        // Recycled only after the loop, because every crop above is created from this bitmap.
        photo.recycle();

        VLDebug.logD("round=" + scanRound + ", exist=" + existFaces.size() + ", detect="
                + faceInfos.size() + ", new=" + addCount);

        return true;
    }

    /**
     * Writes the bitmap as JPEG at the given quality (0-100) to a path named by the current
     * milliseconds inside faceDir, creating the directory first. The path is returned even when
     * writing threw, or when the file already existed and nothing was written.
     */
    private String compressAndSaveBitmapToFile(Bitmap rawBitmap, int quality) {
        String szDir = mFaceModel.faceDir();
        File dir = new File(szDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String saveFilePath = mFaceModel.getFaceFilePath("" + System.currentTimeMillis());

        File saveFile = new File(saveFilePath);
        if (!saveFile.exists()) {
            // compress and save
            try {
                saveFile.createNewFile();
                FileOutputStream fileOutputStream = null;
                fileOutputStream = new FileOutputStream(saveFile);
                if (fileOutputStream != null) {
                    rawBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
                }

                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return saveFilePath;
    }

}
