package com.yy.yyalbum.location;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.yy.yyalbum.vl.VLUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * The device's media store for the place, person and viewer tests: real JPEG files in DCIM/Camera
 * on the shadow external storage and one row each, with the columns LocalSyncTask reads.
 */
public final class MediaPhotos extends ContentProvider {
    private SQLiteDatabase mDb;

    public static MediaPhotos install() {
        return Robolectric.setupContentProvider(MediaPhotos.class, "media");
    }

    /**
     * Writes a noisy width x 200 photo taken at takenMs (lat/lng 0 for none) and returns its md5 as
     * the app keys it. The width tells photos apart (ShadowFaceDetector answers by width).
     */
    public String add(int width, double lat, double lng, long takenMs) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        File f = new File(dir, "IMG_" + width + "_" + takenMs + ".jpg");
        int[] pixels = new int[width * 200];
        Random r = new Random(width);
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | r.nextInt(0x1000000);
        Bitmap b = Bitmap.createBitmap(pixels, width, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        v.put("date_modified", f.lastModified() / 1000);
        v.put("_size", f.length());
        v.put("datetaken", takenMs);
        v.put("orientation", 0);
        v.put("latitude", lat);
        v.put("longitude", lng);
        mDb.insert("images", null, v);
        getContext().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        return VLUtils.fileMd5(f.getPath(), 128 * 1024);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("create table images(_id integer primary key autoincrement, _data text, date_modified integer,"
                + " _size integer, datetaken integer, orientation integer, latitude real, longitude real)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return mDb.query("images", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mDb.delete("images", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
