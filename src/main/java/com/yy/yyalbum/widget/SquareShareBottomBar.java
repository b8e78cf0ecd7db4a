package com.yy.yyalbum.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.cache.CacheModel;
import com.yy.yyalbum.file.util.Utils;
import com.yy.yyalbum.im.chat.SelectPhotosActivity;
import com.yy.yyalbum.imagefilter.ImageFilterActivity;
import com.yy.yyalbum.square.SquareUtils;
import com.yy.yyalbum.vl.VLActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * "Share to square" bar: picks photos from the album (request 5532) or takes one with the camera
 * (request 5533); the host hands the result back through afterSelFromAlbum / afterSelFromCamera,
 * which open the photos in the image filter, whose next step is the share screen.
 */
public class SquareShareBottomBar extends LinearLayout implements View.OnClickListener {

	/**
	 * The host's onActivityResult must check these same numbers; they are private, so it repeats
	 * them.
	 */
	private static final int REQ_ALBUM = 5532;
	private static final int REQ_CAMERA = 5533;

	private Fragment mFragment;
	private Activity mActivity;

	public SquareShareBottomBar(Context context) {
		super(context);
		init(context);
	}

	public SquareShareBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.layout_square_share_bar, this);
		findViewById(R.id.sel_from_camera_btn).setOnClickListener(this);
		findViewById(R.id.sel_from_galary_btn).setOnClickListener(this);
	}

	/**
	 * Requests go through the fragment when one is set, so its onActivityResult gets the result.
	 */
	public void setFragment(Fragment f) {
		mFragment = f;
	}

	public void setActivity(Activity a) {
		mActivity = a;
	}

	/**
	 * mActivity is used only when no fragment is set; one of the two must be set before any click.
	 */
	private void startForResult(Intent intent, int requestCode) {
		if (mFragment != null) {
			mFragment.startActivityForResult(intent, requestCode);
		} else {
			mActivity.startActivityForResult(intent, requestCode);
		}
	}

	@Override
	public void onClick(View v) {
		Context ctx = getContext();
		if (v.getId() == R.id.sel_from_galary_btn) {
			startForResult(new Intent(ctx, SelectPhotosActivity.class), REQ_ALBUM);
			return;
		}
		// The camera output file is written to external storage, so capture is refused when it is
		// not mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(ctx, R.string.take_photo_need_sdcard, Toast.LENGTH_SHORT).show();
			return;
		}
		// The path is kept in preferences, so afterSelFromCamera finds it even after a restart.
		String path = SquareUtils.generateCaptureImageFile(ctx);
		// A missing path and a missing camera app both end in the same failure toast.
		try {
			if (path != null) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
				startForResult(intent, REQ_CAMERA);
				return;
			}
		} catch (ActivityNotFoundException e) {
		}
		Toast.makeText(ctx, R.string.share_open_camera_failed, Toast.LENGTH_SHORT).show();
	}

	public void afterSelFromAlbum(Intent data, Activity a) {
		// The picker returns md5s under this key, not paths; a missing or empty list opens
		// nothing.
		ArrayList<String> md5s = data.getStringArrayListExtra("SELECT_MD5S");
		if (md5s != null && !md5s.isEmpty()) {
			startImageFilter(a, md5s);
		}
	}

	/**
	 * Called for every result code of the camera request; only RESULT_OK has a photo. The photo is
	 * known to the cache by its md5 so the filter screen can load it.
	 */
	public void afterSelFromCamera(VLActivity a, int resultCode) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		String path = SquareUtils.getCaptureImageFile(a);
		// If no path is saved or the file cannot be hashed, nothing opens.
		String md5 = path == null ? null : Utils.fileMd5(path);
		if (md5 == null) {
			return;
		}
		YYAlbumApplication.instance().getModel(CacheModel.class).addSpecialExtra(md5, path);
		ArrayList<String> md5s = new ArrayList<String>();
		md5s.add(md5);
		startImageFilter(a, md5s);
	}

	private void startImageFilter(Activity a, final ArrayList<String> md5s) {
		// The same md5 list is passed in both arguments.
		ImageFilterActivity.startActivity(a, () -> md5s, md5s);
	}
}
