/*
 * Keeps the user's file_info table in step with the device's external MediaStore image list and
 * reports each added or removed picture to PhotoModel. onCreate registers an observer that
 * requests a run whenever MediaStore signals a change while the user is logged in. doTask walks
 * the MediaStore ids and the table ids side by side, both ascending, like a merge. An id found
 * only in the table goes to onDel, an id found only in MediaStore goes to onNew, and matching ids
 * are skipped. onNew and onManuallyNew share the same probing steps: decode the bounds, hash the
 * file, read EXIF for JPEGs, write the row, notify PhotoModel.
 */
package com.yy.yyalbum.photo;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.drew.lang.GeoLocation;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.misc.MiscModel;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLTask;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.vl.VLUmengAdapter;
import com.yy.yyalbum.vl.VLUtils;

import java.io.File;

public class LocalSyncTask extends VLTask {
    /**
     * Caps how many onNew/onDel calls one doTask run makes; reaching it ends the run through
     * notifyRerun instead of notifyFinish.
     */
    private static final int ROUND_MAX_COUNT = 10;
    private static final String SELECTION_ONNEW = MediaStore.Images.ImageColumns._ID + "=?";
    /**
     * Column order is relied on by index in onNew: 0 path, 1 modified time in seconds, 2 size, 3
     * date taken, 4 orientation, 5 latitude, 6 longitude.
     */
    private static final String[] PROJECTION_ONNEW = new String[] { MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_MODIFIED, MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE };
    private PhotoModel mPhotoModel;
    private NetModel mNetModel;
    private MiscModel mMiscModel;
    private ContentResolver mContentResolver;
    private ContentObserver mContentObserver;

    public LocalSyncTask() {
        super(3, 2, 0);
    }

    @Override
    protected void onCreate() {
        mNetModel = getModel(NetModel.class);
        mPhotoModel = getModel(PhotoModel.class);
        mMiscModel = getModel(MiscModel.class);
        mContentResolver = VLApplication.instance().getContentResolver();
        // Observer callbacks are delivered on the scheduler's handler 3 rather than the thread
        // that registered it.
        mContentObserver = new ContentObserver(VLTaskScheduler.instance.getHandler(3)) {
            @Override
            public void onChange(boolean selfChange) {
                // Forwards the one-argument form so both callback variants go through the same
                // login check.
                this.onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // A loginST of 0 means logged out, and the change is dropped without being queued;
                // nothing is lost, because every run diffs the full lists again.
                if (mNetModel.loginST() == 0) {
                    VLDebug.logW("onChange but logout");
                    return;
                }
                VLDebug.logD("onChange requestRun");
                requestRun(null, null);
            }
        };
        // Registered with notifyForDescendants false and removed in onDestroy, so onCreate and
        // onDestroy must stay paired.
        mContentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mContentObserver);
    }

    @Override
    protected void onDestroy() {
        mContentResolver.unregisterContentObserver(mContentObserver);
    }

    /**
     * Looks up the row's md5, deletes the row, then checks whether another row still holds the
     * same md5. PhotoModel gets inLocal 1 when another copy remains and 0 otherwise. An id with no
     * row only closes the cursor.
     */
    private void onDel(int idDatabase, SQLiteDatabase db) {
        String sql = " select photo_md5 from file_info where id=? ";
        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(idDatabase) });
        if (cursor != null && cursor.moveToNext()) {
            String photoMd5 = cursor.getString(0);
            if (cursor != null) {
                cursor.close();
            }
            sql = " delete from file_info where id=? ";
            db.execSQL(sql, new Object[] { idDatabase });
            int inLocal = 0;
            // For example, if ids 5 and 9 hold the same picture, deleting 5 still finds 9, so
            // inLocal becomes 1.
            sql = " select photo_md5 from file_info where photo_md5=? limit 1 ";
            cursor = db.rawQuery(sql, new String[] { photoMd5 });
            if (cursor != null && cursor.moveToNext()) {
                inLocal = 1;
            }
            if (cursor != null) {
                cursor.close();
            }
            mPhotoModel.onLocalPhotoDel(photoMd5, inLocal, false);
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Records a file by path rather than by MediaStore id. Returns false only when the file does
     * not exist. Otherwise it writes a row and returns true, even when the file could not be
     * decoded and type stays -1.
     */
    protected boolean onManuallyNew(SQLiteDatabase db, int newId, String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }
        int size = (int) file.length();
        VLUmengAdapter.onActionEvent(VLApplication.instance(), "TotalPhotoCnt", 1);

        PhotoExif photoExif = null;
        String photoMd5 = "";
        int type = -1;
        int width = 0, height = 0;
        String camera = "";
        long gtime = 0, otime = 0, lastModification = 0;
        // Both times start from the file's mtime, so gtime equals otime unless otime was reset to
        // 0.
        lastModification = file.lastModified();
        otime = file.lastModified();
        // treat Long.MAX_VALUE as an unknown time
        if (otime == Long.MAX_VALUE) {
            otime = 0;
        }
        gtime = (otime == 0) ? lastModification : otime;

        int rotate = 0, latitude = 0, longitude = 0, altitude = 0;
        String mimeType = "";
        if (filePath != null && filePath.length() > 0 && VLUtils.fileExisted(filePath)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Decodes bounds only. It retries up to five times with 2 s sleeps so a file that is
            // still being written can become readable; if no attempt yields a size, type stays -1.
            for (int i = 0; i < 5; i++) {
                BitmapFactory.decodeFile(filePath, options);
                if (options.outWidth > 0 && options.outHeight > 0) {
                    // This hash becomes photo_md5, the key that PhotoModel and onDel match
                    // pictures by.
                    String md5 = VLUtils.fileMd5(filePath, 128 * 1024);
                    if (md5 != null && md5.length() > 0 && options.outWidth > 0) {
                        if (options.outHeight > 0) {
                            photoMd5 = md5;
                            type = 0;
                            width = options.outWidth;
                            height = options.outHeight;
                            mimeType = options.outMimeType;
                        }
                    }
                    break;
                } else {
                    VLUtils.threadSleep(2 * 1000);
                }
            }

            // EXIF is read only for decoded files whose mime type is jpeg or jpg, compared
            // case-insensitively.
            if (type != -1 && mimeType != null
                    && (mimeType.equalsIgnoreCase("image/jpeg") || mimeType.equalsIgnoreCase("image/jpg"))) {
                photoExif = PhotoExif.decode(filePath);

                // The camera name prefers the make and falls back to the model when the make is
                // empty.
                String tmp = photoExif.getMake();
                if (tmp != null && tmp.length() > 0) {
                    camera = tmp;
                } else {
                    tmp = photoExif.getModel();
                    if (tmp != null && tmp.length() > 0) {
                        camera = tmp;
                    }
                }
                // The original capture time is preferred, with the digitized time as fallback;
                // only a positive parse replaces otime.
                tmp = photoExif.getDateTimeOriginal();
                if (tmp == null || tmp.length() == 0) {
                    tmp = photoExif.getDateTimeDigitized();
                }
                if (tmp != null && tmp.length() > 0) {
                    long time = VLUtils.dateTimeStringToMillis(tmp, "yyyy:MM:dd HH:mm:ss");
                    if (time > 0) {
                        otime = time;
                    }
                }
                // A valid EXIF modify time replaces the file mtime, and it is this value that is
                // stored in the row's lastmodification.
                tmp = photoExif.getLastModifyTime();
                if (tmp != null && tmp.length() > 0) {
                    long time = VLUtils.dateTimeStringToMillis(tmp, "yyyy:MM:dd HH:mm:ss");
                    if (time > 0) {
                        lastModification = time;
                    }
                }

                // treat Long.MAX_VALUE as an unknown time
                if (otime == Long.MAX_VALUE) {
                    otime = 0;
                }
                // Recomputed so gtime reflects the EXIF times rather than the file mtime.
                gtime = (otime == 0) ? lastModification : otime;

                Integer orientation = photoExif.getOrientation();
                if (orientation != null) {
                    rotate = orientation;
                }
                GeoLocation geoLocation = photoExif.getGeoLocation();
                if (geoLocation != null) {
                    // Degrees are stored as int millionths, truncated toward zero; for example,
                    // 31.2304 becomes 31230400.
                    latitude = (int) (geoLocation.getLatitude() * 1E6);
                    longitude = (int) (geoLocation.getLongitude() * 1E6);
                } else {
                    VLUmengAdapter.onActionEvent(VLApplication.instance(), "PhotoWithoutGPS", 1);
                }
            }
        }

        // If the path is already in the table, its existing id is reused, so the insert overwrites
        // that row instead of adding a second one for the same path.
        String sql = "select id from file_info where path=?";
        Cursor cursor = db.rawQuery(sql, new String[] { filePath });
        if (cursor != null && cursor.moveToNext()) {
            newId = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        sql = " insert or replace into file_info(id,path,photo_md5,mime_type,type,lastmodification) values(?,?,?,?,?,?) ";
        db.execSQL(sql, new Object[] { newId, filePath, photoMd5, mimeType, type, lastModification });

        // Undecodable files still get a row with type -1 and an empty md5, but PhotoModel is told
        // only about files that decoded.
        if (type != -1) {
            int isMisc = mMiscModel.isMiscPhoto(filePath, width, height, size, mimeType, photoExif) ? 1 : 0;
            mPhotoModel.onLocalPhotoNew(photoMd5, type, width, height, size, gtime, otime, camera, rotate, latitude,
                    longitude, altitude, isMisc);
        }

        return true;
    }

    /**
     * Rebuilds one MediaStore row into a file_info row. It returns without writing when the id no
     * longer exists or has no path.
     */
    private void onNew(int idContent, SQLiteDatabase db, ContentResolver contentResolver) {
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_ONNEW,
                SELECTION_ONNEW, new String[] { String.valueOf(idContent) }, null);

        if (cursor != null && cursor.moveToNext()) {
            String filePath = cursor.getString(0);
            if (filePath == null || filePath.length() == 0) {
                VLDebug.logE("onNew filePath is null");
                cursor.close();
                return;
            }

            int size = cursor.getInt(2);
            // MediaStore only provides time accuracy in seconds
            long lastModification = cursor.getLong(1) * 1000;
            long nowm = System.currentTimeMillis();
            // seconds since last modification
            long delay = (nowm - lastModification) / 1000;
            // A zero size on a file modified under a minute ago looks like a write in progress.
            // The code waits 2 s and queries once more, and if the row has vanished it returns
            // without recording anything.
            if (size == 0 && delay < 60) {
                cursor.close();
                VLUtils.threadSleep(2 * 1000);
                cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_ONNEW,
                        SELECTION_ONNEW, new String[] { String.valueOf(idContent) }, null);
                if (cursor != null && cursor.moveToNext()) {
                    size = cursor.getInt(2);
                    VLDebug.logW("onNew size=0 sleep 2s size=" + size);
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
            }

            VLUmengAdapter.onActionEvent(VLApplication.instance(), "TotalPhotoCnt", 1);

            PhotoExif photoExif = null;
            String photoMd5 = "";
            int type = -1;
            int width = 0, height = 0;
            String mimeType = "";
            String camera = "";
            long gtime = 0, otime = 0;
            // Read after any re-query, so this comes from the fresh cursor.
            otime = cursor.getLong(3);
            // treat Long.MAX_VALUE as an unknown time
            if (otime == Long.MAX_VALUE) {
                otime = 0;
            }
            gtime = (otime == 0) ? lastModification : otime;
            // Orientation and location start from MediaStore, scaled by 1e6 like the EXIF path,
            // and for JPEGs they are overwritten by EXIF values when present.
            int rotate = cursor.getInt(4), latitude = (int) (cursor.getDouble(5) * 1E6), longitude = (int) (cursor
                    .getDouble(6) * 1E6), altitude = 0;

            // microseconds to milliseconds
            if (gtime > 1000000000000000L && gtime < 5000000000000000L) {
                gtime = gtime / 1000L;
            }

            if (cursor != null) {
                cursor.close();
            }

            if (filePath != null && filePath.length() > 0 && VLUtils.fileExisted(filePath)) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                for (int i = 0; i < 5; i++) {

                    BitmapFactory.decodeFile(filePath, options);
                    // Files older than a minute are hashed and typed 0 on the first pass even when
                    // bounds decoding fails, taking whatever outWidth, outHeight and outMimeType
                    // the decode left. Newer files get up to five tries.
                    if (options.outWidth > 0 && options.outHeight > 0 || delay >= 60) {
                        String md5 = VLUtils.fileMd5(filePath, 128 * 1024);
                        if (md5 != null && md5.length() > 0) {
                            photoMd5 = md5;
                            type = 0;
                            width = options.outWidth;
                            height = options.outHeight;
                            mimeType = options.outMimeType;
                        }
                        break;
                    } else {
                        VLUtils.threadSleep(2 * 1000);
                    }
                }

                if (type != -1 && mimeType != null
                        && (mimeType.equalsIgnoreCase("image/jpeg") || mimeType.equalsIgnoreCase("image/jpg"))) {
                    photoExif = PhotoExif.decode(filePath);

                    String tmp = photoExif.getMake();
                    if (tmp != null && tmp.length() > 0) {
                        camera = tmp;
                    } else {
                        tmp = photoExif.getModel();
                        if (tmp != null && tmp.length() > 0) {
                            camera = tmp;
                        }
                    }
                    tmp = photoExif.getDateTimeOriginal();
                    if (tmp == null || tmp.length() == 0) {
                        tmp = photoExif.getDateTimeDigitized();
                    }
                    if (tmp != null && tmp.length() > 0) {
                        long time = VLUtils.dateTimeStringToMillis(tmp, "yyyy:MM:dd HH:mm:ss");
                        if (time > 0) {
                            otime = time;
                        }
                    }
                    tmp = photoExif.getLastModifyTime();
                    if (tmp != null && tmp.length() > 0) {
                        long time = VLUtils.dateTimeStringToMillis(tmp, "yyyy:MM:dd HH:mm:ss");
                        if (time > 0) {
                            lastModification = time;
                        }
                    }

                    // treat Long.MAX_VALUE as an unknown time
                    if (otime == Long.MAX_VALUE) {
                        otime = 0;
                    }
                    gtime = (otime == 0) ? lastModification : otime;

                    Integer orientation = photoExif.getOrientation();
                    if (orientation != null) {
                        rotate = orientation;
                    }

                    GeoLocation geoLocation = photoExif.getGeoLocation();
                    if (geoLocation != null) {
                        latitude = (int) (geoLocation.getLatitude() * 1E6);
                        longitude = (int) (geoLocation.getLongitude() * 1E6);
                    } else {
                        VLUmengAdapter.onActionEvent(VLApplication.instance(), "PhotoWithoutGPS", 1);
                    }
                }
            }

            // Clears any negative-id row for the same path, which doTask never reads, before the
            // row is stored under its MediaStore id.
            String sql = " delete from file_info where id<0 and path=? ";
            db.execSQL(sql, new Object[] { filePath });

            sql = " insert or replace into file_info(id,path,photo_md5,mime_type,type,lastmodification) values(?,?,?,?,?,?) ";
            db.execSQL(sql, new Object[] { idContent, filePath, photoMd5, mimeType, type, lastModification });

            // Rows with type -1 are still stored under the MediaStore id, so the merge in doTask
            // sees them as matched and does not pass them to onNew again.
            if (type != -1) {
                int isMisc = mMiscModel.isMiscPhoto(filePath, width, height, size, mimeType, photoExif) ? 1 : 0;
                mPhotoModel.onLocalPhotoNew(photoMd5, type, width, height, size, gtime, otime, camera, rotate, latitude,
                        longitude, altitude, isMisc);
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void doTask(Object param) {
        if (mNetModel.loginST() == 0) {
            notifyFinish(false, null, "not login");
            return;
        }

        // Ascending _ID order here and ascending id order in the table query are both needed for
        // the merge walk to pair ids correctly.
        Cursor cursorContent = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.ImageColumns._ID }, null, null, MediaStore.Images.ImageColumns._ID
                        + " ASC");
        SQLiteDatabase db = mNetModel.getUserDatabase();
        if (db == null || !db.isOpen()) {
            notifyFinish(false, null, "db null or not open");
            return;
        }
        String sql = " select id from file_info where id>=0 order by id asc ";
        Cursor cursorDatabase = db.rawQuery(sql, null);

        // -1 marks a side as exhausted, which relies on real ids being non-negative; countNewDel
        // counts only adds and deletes, not matches.
        int idContent = -1, idDatabase = -1, countNewDel = 0;
        boolean hitEnd = false;
        if (cursorContent != null && cursorContent.moveToNext()) {
            idContent = cursorContent.getInt(0);
        }
        if (cursorDatabase != null && cursorDatabase.moveToNext()) {
            idDatabase = cursorDatabase.getInt(0);
        }
        while (true) {
            // If the database closes mid-walk, the round counts as complete and finishes rather
            // than rerunning.
            if (!db.isOpen()) {
                hitEnd = true;
                break;
            }

            if (idContent < 0 && idDatabase < 0) {
                hitEnd = true;
                break;
            }
            // Worked example: MediaStore [1,2,4] and table [1,3,4]. 1 equals 1, so both advance. 2
            // is less than 3, so onNew(2) runs. 4 is greater than 3, so onDel(3) runs. 4 equals 4,
            // so both advance. Both sides are now -1, so hitEnd is set.
            if (idContent < 0 && idDatabase >= 0 || (idDatabase >= 0 && idContent >= 0 && idContent > idDatabase)) { // removed from media store
                onDel(idDatabase, db);
                if (cursorDatabase.moveToNext()) {
                    idDatabase = cursorDatabase.getInt(0);
                } else {
                    idDatabase = -1;
                }
                ++countNewDel;
            } else if (idDatabase < 0 && idContent >= 0 || (idDatabase >= 0 && idContent >= 0 && idContent < idDatabase)) { // added to media store
                onNew(idContent, db, mContentResolver);
                if (cursorContent.moveToNext()) {
                    idContent = cursorContent.getInt(0);
                } else {
                    idContent = -1;
                }
                ++countNewDel;
            } else if (idDatabase >= 0 && idContent >= 0 && idContent == idDatabase) {
                if (cursorContent.moveToNext()) {
                    idContent = cursorContent.getInt(0);
                } else {
                    idContent = -1;
                }
                if (cursorDatabase.moveToNext()) {
                    idDatabase = cursorDatabase.getInt(0);
                } else {
                    idDatabase = -1;
                }
            }

            // Breaking here leaves hitEnd false, so a rerun is requested. The next run restarts
            // from the lowest ids, but rows already handled now match and are skipped.
            if (countNewDel >= ROUND_MAX_COUNT) { // too much work for one round, rerun later
                break;
            }
        }

        if (cursorContent != null) {
            cursorContent.close();
        }
        if (cursorDatabase != null) {
            cursorDatabase.close();
        }

        // The scan-done broadcast is sent only after a complete walk, never after a capped round.
        if (hitEnd) {
            notifyFinish(true, null, null);
            broadcastMessage(YYAlbumConstants.MSG_PHOTO_LOCAL_SCAN_DONE, null, null);
        } else {
            notifyRerun(param);
        }
    }
}
