package com.yy.yyalbum.local;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.yy.yyalbum.YYAlbumApplication;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * For the local-photo job tests: the system media store the app scans (one images table behind
 * content://media, as LocalSyncTask and PhotoDelUtils query it), and real JPEG files (written by the
 * JVM's ImageIO, so their bounds decode under Robolectric) on the shadow external storage.
 */
public class TestMedia extends ContentProvider {
    private SQLiteDatabase mDb;

    /** Registers the media store; call before the app's first scan (before login). */
    public static void install() {
        Robolectric.setupContentProvider(TestMedia.class, MediaStore.AUTHORITY);
    }

    /** Writes a small JPEG of one colour under DCIM/folder, adds its media row, returns its path. */
    public static String addPhoto(String folder, String name, int color, long takenMs) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
        dir.mkdirs();
        File f = new File(dir, name);
        BufferedImage img = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 12; y++) {
                img.setRGB(x, y, color + x * 8 + y * 512);
            }
        }
        ImageIO.write(img, "jpg", f);
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.ImageColumns.DATA, f.getAbsolutePath());
        cv.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, f.lastModified() / 1000 - 3600);
        cv.put(MediaStore.Images.ImageColumns.SIZE, f.length());
        cv.put(MediaStore.Images.ImageColumns.DATE_TAKEN, takenMs);
        YYAlbumApplication.instance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        return f.getAbsolutePath();
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("create table images(_id integer primary key autoincrement, _data text, date_modified integer,"
                + " _size integer, datetaken integer, orientation integer, latitude real, longitude real, media_type integer)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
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
        return mDb.update("images", values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    private void notifyChanged() {
        getContext().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    }
}
