package com.yy.yyalbum.imagefilter;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.yy.yyalbum.TestSession;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.vl.VLUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/**
 * For the editing, sharing and privacy job tests: the system media store (the images table that
 * LocalSyncTask queries) with real small JPEGs on the shadow external storage, found by the app's
 * own scan after login.
 */
public class EditPhotos extends ContentProvider {
    private SQLiteDatabase mDb;

    /** Registers the media store and writes one JPEG per colour; call before login. Returns the paths. */
    public static String[] add(int... colors) throws Exception {
        Robolectric.setupContentProvider(EditPhotos.class, MediaStore.AUTHORITY);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        String[] paths = new String[colors.length];
        for (int i = 0; i < colors.length; i++) {
            File f = new File(dir, "p" + i + "_" + System.nanoTime() + ".jpg");
            Bitmap bmp = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(colors[i]);
            bmp.setPixel(0, 0, Color.rgb(i, 1, 2));
            FileOutputStream out = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.ImageColumns.DATA, f.getAbsolutePath());
            cv.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, f.lastModified() / 1000 - 3600);
            cv.put(MediaStore.Images.ImageColumns.SIZE, f.length());
            cv.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis() - 3600000L * (i + 1));
            YYAlbumApplication.instance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            paths[i] = f.getAbsolutePath();
        }
        return paths;
    }

    /** The photo's md5 once the app's local scan has recorded its file and photo (after login). */
    public static String md5(String path) {
        final String md5 = VLUtils.fileMd5(path, 128 * 1024);
        final PhotoModel pm = YYAlbumApplication.instance().getModel(PhotoModel.class);
        TestSession.waitFor(() -> path.equals(pm.getLocalPhotoPath(md5)) && pm.getPhotoDB(md5) != null);
        return md5;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("create table images(_id integer primary key autoincrement, _data text, date_modified integer,"
                + " _size integer, datetaken integer, orientation integer, latitude real, longitude real)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return mDb.query("images", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert("images", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mDb.delete("images", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return mDb.update("images", values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }
}
