/*
 * Crop screen for the head icon. If there is no path or the image cannot be decoded, onCreate ends
 * the screen cancelled before the view ever gets a bitmap. The rotate buttons turn the image 90
 * degrees either way. Save writes the clipped bitmap as JPEG into the app cache and returns the
 * file's path; discard or a failed save ends cancelled.
 */
package com.yy.yyalbum.setavatar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.vl.VLDebug;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Head icon crop screen. Shows the image given under "image_path", lets the user move, zoom and
 * rotate it under the round frame, and hands back the clipped square as a JPEG file whose path is
 * the result's "image_path".
 */
public class ClipImageActivity extends YYAlbumBaseActivity implements View.OnClickListener {
	public static final String KEY_IMAGE_PATH = "image_path";
	/**
	 * The name is fixed, so each save overwrites the previous clip.
	 */
	private static final String CLIP_FILE_NAME = "clip_head_icon.jpg";

	private String mImagePath;
	private ClipImageView mClipView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImagePath = getIntent().getStringExtra(KEY_IMAGE_PATH);
		setContentView(R.layout.layout_clip_image);
		mClipView = (ClipImageView) findViewById(R.id.clip_image_view);
		findViewById(R.id.btn_rotate_left).setOnClickListener(this);
		findViewById(R.id.btn_rotate_right).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_discard).setOnClickListener(this);

		Bitmap bm = mImagePath == null ? null : decodeSampled(mImagePath);
		if (bm == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mClipView.setImageBitmap(bm);
	}

	public String getImagePath() {
		return mImagePath;
	}

	/** Decodes at a power-of-two sample size that keeps the image near screen size. */
	private Bitmap decodeSampled(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first pass only reads the image size and allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int max = Math.max(dm.widthPixels, dm.heightPixels);
		int sample = 1;
		// Example: a 4000x3000 photo on a 1920-pixel-long screen. 4000/2 = 2000 >= 1920 gives
		// sample 2; 4000/4 = 1000 < 1920 stops. The image decodes at 2000x1500, so the longer side
		// never drops below the screen's.
		while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= max) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		try {
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			VLDebug.logEx(Thread.currentThread(), e);
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_rotate_left:
			mClipView.rotateImage(-90f);
			break;
		case R.id.btn_rotate_right:
			mClipView.rotateImage(90f);
			break;
		case R.id.btn_save:
			saveAndFinish();
			break;
		case R.id.btn_discard:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	private void saveAndFinish() {
		File out = new File(getCacheDir(), CLIP_FILE_NAME);
		try {
			// An exception from clipping, opening the file or closing it lands in the catch and
			// ends the screen cancelled.
			Bitmap clipped = mClipView.clipImage(true);
			FileOutputStream fos = new FileOutputStream(out);
			try {
				clipped.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} finally {
				// The stream is closed even when compress throws.
				fos.close();
			}
			// The result is set only after the stream is closed, so the file is complete when the
			// caller reads the path.
			setResult(RESULT_OK, new Intent().putExtra(KEY_IMAGE_PATH, out.getPath()));
		} catch (Exception e) {
			VLDebug.logEx(Thread.currentThread(), e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
