package com.yy.yyalbum;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.yy.yyalbum.file.util.Utils;
import com.yy.yyalbum.photo.PhotoModel;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * For the job tests over local photos: the system media store the app scans (one images table behind
 * content://media, as LocalSyncTask and PhotoDelUtils query it), and real JPEG files (written by the
 * JVM's ImageIO, so they decode under either graphics mode) on the shadow external storage.
 */
public class TestMedia extends ContentProvider {
    /**
     * Created in onCreate and kept in memory only, so every Robolectric run starts with an empty
     * images table.
     */
    private SQLiteDatabase mDb;

    /** Registers the media store; call before the app's first scan (before login). */
    public static void install() {
        Robolectric.setupContentProvider(TestMedia.class, MediaStore.AUTHORITY);
    }

    /** A 24 x 16 photo of about one colour under DCIM/folder, without a place; returns its path. */
    public static String addPhoto(String folder, String name, int color, long takenMs) throws Exception {
        // The 0x0f0f0f noise flips only the low 4 bits of each channel, so the photo stays close
        // to the colour. Latitude and longitude 0 mean no place.
        return addPhoto(folder, name, 24, 16, color, 0x0f0f0f, 0, 0, takenMs);
    }

    /**
     * A noisy width x 200 photo (over the 10 KB face detection skips) in DCIM/Camera taken at lat/lng
     * (0 for none); returns its md5 as the app keys it (over the whole file, as the upload check and
     * the share take it). The width tells photos apart (ShadowFaceDetector answers by width); from
     * 1200 the file is over 128 KB.
     */
    public static String add(int width, double lat, double lng, long takenMs) throws Exception {
        // The noise is 0xffffff, so every pixel is random and the JPEG compresses poorly. That is
        // why the width drives the file size.
        String path = addPhoto("Camera", "IMG_" + width + "_" + takenMs + ".jpg", width, 200, 0, 0xffffff, lat, lng,
                takenMs);
        return Utils.fileMd5(path);
    }

    /**
     * Writes a JPEG of the colour with the noise bits drawn at random from the name (so files, and
     * crops of them, differ) under DCIM/folder, adds its media row, returns its path.
     */
    private static String addPhoto(String folder, String name, int width, int height, int color, int noise,
            double lat, double lng, long takenMs) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
        dir.mkdirs();
        File f = new File(dir, name);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Seeded from the name, so the same name always gives the same pixels and different names
        // give different files.
        Random r = new Random(name.hashCode());
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // For example, colour 0x804020 with noise bits 0x0a0305 gives 0x8a4325.
                img.setRGB(x, y, color ^ (r.nextInt() & noise));
            }
        }
        ImageIO.write(img, "jpg", f);
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.ImageColumns.DATA, f.getAbsolutePath());
        // DATE_MODIFIED is in seconds while lastModified is in milliseconds. The stored value is
        // one hour before the file's time.
        cv.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, f.lastModified() / 1000 - 3600);
        cv.put(MediaStore.Images.ImageColumns.SIZE, f.length());
        cv.put(MediaStore.Images.ImageColumns.DATE_TAKEN, takenMs);
        cv.put(MediaStore.Images.ImageColumns.LATITUDE, lat);
        cv.put(MediaStore.Images.ImageColumns.LONGITUDE, lng);
        // The insert goes through the resolver, so notifyChanged fires and the app's media
        // observers rescan.
        YYAlbumApplication.instance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        return f.getAbsolutePath();
    }

    /** The photo's md5 once the app's local scan has recorded its file and photo (after login). */
    public static String md5(String path) {
        final String md5 = Utils.fileMd5(path);
        final PhotoModel pm = YYAlbumApplication.instance().getModel(PhotoModel.class);
        // The wait is bounded to 60 s. The md5 is returned even if the scan never recorded the
        // file.
        TestSession.waitFor(() -> path.equals(pm.getLocalPhotoPath(md5)) && pm.getPhotoDB(md5) != null);
        return md5;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        // The column names are the ones the app's media queries select.
        mDb.execSQL("create table images(_id integer primary key autoincrement, _data text, date_modified integer,"
                + " _size integer, datetaken integer, orientation integer, latitude real, longitude real, media_type integer)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The uri is ignored, so every uri reads the one images table.
        return mDb.query("images", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert("images", null, values);
        notifyChanged();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = mDb.delete("images", selection, args);
        notifyChanged();
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Unlike insert and delete, update sends no change notification.
        return mDb.update("images", values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        // Every uri reports image/jpeg.
        return "image/jpeg";
    }

    private void notifyChanged() {
        getContext().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    }
}
