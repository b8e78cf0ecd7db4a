/*
 * Runs a camera QR scanner and routes each decoded result. Text that QRCodeHelper cannot decode
 * goes to QRCodeScanResultActivity, a type 0 code opens a user profile, and a type 1 code sends an
 * album join request. Decoding pauses whenever a result or click is handled, and it resumes in
 * onResume, after a failed join, or after a delay when the login check fails. Once layout is
 * measured, a sizing view's bounds become the decode crop and the range of a looping scan-line
 * animation. Two text buttons open ShowQRCodeActivity, one with qr_type 0 and one with qr_type 1
 * and the first album from getAlbumsByTypeDB.
 */
package com.yy.yyalbum.setting.qrcode;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.yy.sdk.req.ResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.album.AlbumInfo;
import com.yy.yyalbum.album.AlbumMessageUtils;
import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.uinfo.UserProfileActivity;
import com.yy.yyalbum.util.MyTextUtil;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.List;
import java.util.Map;

public class SettingScanActivity extends YYAlbumBaseActivity implements
		View.OnClickListener, QRCodeReaderView.OnQRCodeReadListener {

	private TextView mQrcodeMe;
	private TextView mQrcodeBaby;
	private ImageView mSanLine;
	private ImageView mBackBtn;

	private QRCodeReaderView mQRCodeView;

	private View mSizeView;

	private TranslateAnimation mAnim;

	/**
	 * Static entry point: without the camera feature only a toast appears. Otherwise the scanner
	 * starts with FLAG_ACTIVITY_NO_HISTORY, so it leaves the back stack once the user navigates
	 * away.
	 */
	public static void startActivity(Context context) {
		PackageManager pm = context.getPackageManager();
		if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			Toast.makeText(context,
					context.getString(R.string.cannot_open_camera),
					Toast.LENGTH_SHORT).show();
		} else {
			VLDebug.logD("start scan activity:" + "hasSystemFeature ="
					+ pm.hasSystemFeature(PackageManager.FEATURE_CAMERA));
			Intent intent = new Intent(context, SettingScanActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_qrcode);

		mQrcodeMe = (TextView) findViewById(R.id.qrcode_me_text);
		mQrcodeMe.setOnClickListener(this);

		mQrcodeBaby = (TextView) findViewById(R.id.qrcode_baby_text);
		mQrcodeBaby.setOnClickListener(this);

		mSanLine = (ImageView) findViewById(R.id.iv_scan_light);

		mQRCodeView = (QRCodeReaderView) findViewById(R.id.qrcode_view);
		mQRCodeView.setOnQRCodeReadListener(this);

		mSizeView = (View) findViewById(R.id.view_for_size);
		// Posted so it runs after layout, when the sizing view has real bounds. If either
		// dimension is still zero, no crop is set and the scan line never animates.
		mSizeView.post(new Runnable() {
			public void run() {
				if (mSizeView.getWidth() == 0 || mSizeView.getHeight() == 0) {
					return;
				}
				Rect crop = new Rect();
				crop.left = mSizeView.getLeft();
				crop.right = mSizeView.getRight();
				crop.top = mSizeView.getTop();
				crop.bottom = mSizeView.getBottom();
				mQRCodeView.setCrop(crop);

				// Sweeps the line across 95% of the half-gap above and below its start, with
				// integer division before scaling. With a 400 px view and a 20 px line,
				// (-420)/2*0.95 = -199.5 truncates to -199, and 380/2*0.95 = 180.5 truncates to
				// 180.
				mAnim = new TranslateAnimation(0f, 0f, (int) ((-mSizeView.getHeight() - mSanLine.getHeight()) / 2 * 0.95), (int) ((mSizeView.getHeight() - mSanLine.getHeight()) / 2 * 0.95));
				mAnim.setDuration(4000);
				mAnim.setInterpolator(SettingScanActivity.this, android.R.anim.linear_interpolator);
				mAnim.setFillEnabled(false);
				mAnim.setRepeatCount(TranslateAnimation.INFINITE);
				mAnim.setRepeatMode(TranslateAnimation.RESTART);
				mAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation anim) {
						mSanLine.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation anim) {
					}

					@Override
					public void onAnimationEnd(Animation anim) {
					}
				});
				mSanLine.startAnimation(mAnim);
			}
		});

		mBackBtn = (ImageView) findViewById(R.id.scan_back);
		mBackBtn.setOnClickListener(this);

		// Only the first album of the query is kept. With none, the baby button is hidden, so
		// onClick's baby branch is not reached with a null mDefBabyAlbum.
		List<AlbumInfo> albumInfos = getModel(AlbumModel.class)
				.getAlbumsByTypeDB(2, 0, 1);
		if (albumInfos != null && albumInfos.size() > 0) {
			mDefBabyAlbum = albumInfos.get(0);
		}
		if (mDefBabyAlbum == null) {
			mQrcodeBaby.setVisibility(View.GONE);
		}
	}

	private AlbumInfo mDefBabyAlbum;

	@Override
	public void onResume() {
		super.onResume();
		// Decoding and preview restart together here and stop together in onPause, so each return
		// to the screen scans again.
		mQRCodeView.resumeDecode();
		mQRCodeView.getCameraManager().startPreview();
	}

	@Override
	public void onPause() {
		super.onPause();
		mQRCodeView.pauseDecode();
		mQRCodeView.getCameraManager().stopPreview();
	}

	@Override
	public void onDestroy() {
		// mAnim stays null when the posted runnable returned early on a zero-sized view.
		if (mAnim != null) {
			mAnim.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Runs for every click, including the back button, so no frame is decoded while another
		// screen opens.
		mQRCodeView.pauseDecode();
		if (mQrcodeMe == v) {
			Intent intent = new Intent(this, ShowQRCodeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra("qr_type", 0);
			startActivity(intent);

		} else if (mQrcodeBaby == v) {
			Intent intent = new Intent(this, ShowQRCodeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra("qr_type", 1);
			intent.putExtra("album", mDefBabyAlbum);
			intent.putExtra("name", mDefBabyAlbum.name);
			startActivity(intent);
		} else if (v == mBackBtn) {
			finish();
		}
	}

	@Override
	public void onQRCodeRead(String text, PointF[] points) {
		VLDebug.logD("onQRCodeRead: " + text);
		mQRCodeView.pauseDecode();
		handleResult(text);
	}

	@Override
	public void QRCodeNotFoundOnCamImage() {
	}

	@Override
	public void cameraNotFound(String resDesc) {
		// Confirming the alert closes the scanner.
		showAlertDialog(getString(R.string.error), resDesc, false,
				new VLResHandler() {
					protected void handler(boolean confirmed) {
						finish();
					}
				});
	}

	@Override
	public void cameraOpened() {
	}

	private void handleResult(final String result) {
		// An empty result shows an alert and leaves decoding paused.
		if (MyTextUtil.isEmpty(result)) {
			showAlertDialog(getString(R.string.info),
					getString(R.string.not_found_qrcode), false, null);
			return;
		}

		Map<String, Object> decodeResult = QRCodeHelper.decode(result);

		// Not one of our own QR codes: just show the raw content
		if (decodeResult == null) {
			Intent intent = new Intent(this,
					QRCodeScanResultActivity.class);
			intent.putExtra("scanContent", result);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			finish();
			return;
		}

		// Map values are cast directly, so a missing field or a value of another boxed type throws
		// at the cast or unboxing. A type other than 0 or 1 falls through with decoding still
		// paused.
		Object typeObj = decodeResult.get("type");
		if (typeObj != null) {
			int type = (Integer) typeObj;
			if (type == 0) {
				int uid = (Integer) decodeResult.get("uid");
				UserProfileActivity.startActivity(this, uid);
				finish();
			} else if (type == 1) {
				// The album creator id is passed as joinAlbum's uid and becomes the first argument
				// of requestJoinAlbum.
				int albumCreater = (Integer) decodeResult.get("album_creater");
				long albumId = ((Long) decodeResult.get("album_id")).longValue();
				int albumType = (Integer) decodeResult.get("album_type");
				String albumName = (String) decodeResult.get("album_name");
				joinAlbum(albumType, albumCreater, albumId, albumName);
			}
		}
	}

	private void resumeDecodeDelay(int delayMillis) {
		// Resumes decoding after the delay without checking the isCanceled flag.
		VLTaskScheduler.instance.schedule(delayMillis, 0, new VLBlock() {
			@Override
			protected void process(boolean isCanceled) {
				mQRCodeView.resumeDecode();
			}
		});
	}

	private void joinAlbum(final int type, final int uid, final long albumId, final String albumName) {
		int loginSt = getModel(NetModel.class).loginST();
		// Any login state other than 2 shows the not-online toast and resumes scanning after one
		// second.
		if (loginSt != 2) {
			showToast(R.string.baby_album_not_online);
			resumeDecodeDelay(1000);
			return;
		}
		// If the album is already in the local database, the scanner shows the already-member
		// toast and closes without sending a request.
		final AlbumInfo localAlbumInfo = getModel(AlbumModel.class).getAlbumByIdDB(albumId);
		if (localAlbumInfo != null) {
			showToast(R.string.baby_album_already_member);
			finish();
			return;
		}
		// The progress dialog shown here is hidden in both the success and failure callbacks.
		showProgressDialog("", getString(R.string.op_running), true);
		getModel(AlbumModel.class).requestJoinAlbum(uid, albumId, new ResultListener() {
			@Override
			public void onOpSuccess() {
				hideProgressDialog();
				
				String showAlarm = "";
				// Falls back to the generic baby string when the code carried a null or empty
				// album name.
				if (TextUtils.isEmpty(albumName)) {
					showAlarm = getString(R.string.baby_album_join_success, getString(R.string.baby));
				} else {
					showAlarm = getString(R.string.baby_album_join_success, albumName);
				}
				
				showToast(showAlarm);
				// Success notifies other members, returns to MainActivity with 4 and the album id,
				// and closes the scanner.
				AlbumMessageUtils.sendJoinMsgToOthers(albumId);
				MainActivity.backToMain(SettingScanActivity.this,
						4, albumId);
				SettingScanActivity.this.finish();
			}
			
			@Override
			public void onOpFailed(int res) {
				hideProgressDialog();
				// Failure shows the result code and resumes decoding at once so the user can scan
				// again.
				showToast(getString(R.string.baby_album_operation_failed, res));
				mQRCodeView.resumeDecode();
			}
		});
	}

}
