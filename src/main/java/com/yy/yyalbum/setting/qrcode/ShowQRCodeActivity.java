/*
 * Shows a QR code for either the current user or an album, chosen by the qr_type extra. onCreate
 * reads the extras, then fills the title, avatar and name for that type. It then calls genQRCode,
 * which picks a generation task. The task's bitmap is put into the QR button and made visible. The
 * top bar's right button opens the scan screen.
 */
package com.yy.yyalbum.setting.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.album.AlbumInfo;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.ui.CircleImageView;
import com.yy.yyalbum.user.MiniUserInfo;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

/**
 * 显示二维码
 * 
 */
public class ShowQRCodeActivity extends YYAlbumBaseActivity {
	public final static int ALBUM_TYPE_BABY = 2;
	
	/**
	 * 二维码类型：用户二维码
	 */
	public static final int QR_TYPE_USER = 0;
	/**
	 * 二维码类型：宝宝二维码
	 */
	public static final int QR_TYPE_ALBUM = 1;
	
	/**
	 * 二维码类型
	 */
	public final static String INTENT_KEY_QR_TYPE = "qr_type";
	/**
	 * 用户昵称或者宝宝名字
	 */
	public final static String INTENT_KEY_NAME = "name";
	/**
	 * UID
	 */
	public final static String INTENT_KEY_UID = "uid";
	/**
	 * 宝宝相册
	 */
	public final static String INTENT_KEY_ALBUM = "album";
	
	private ImageButton mShowQrcodeBtn;
	private CircleImageView mAvatar;
	private TextView mName;

	private DefaultRightTopBar mTopbar;
	
	/** 用户昵称或者宝宝名字*/
	private String mNameStr;
	/** 二维码类型*/
	private int mType;
	/** 宝宝的展示信息*/
	private AlbumInfo mAlbum;
	
	/** 我的信息*/
	private MiniUserInfo mMyMiniInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_qrcode);
		mShowQrcodeBtn = (ImageButton)findViewById(R.id.ibt_show_qrcode);
		mAvatar = (CircleImageView)findViewById(R.id.iv_person_avatar);
		mName = (TextView)findViewById(R.id.tv_person_name);
		
		mTopbar = (DefaultRightTopBar) findViewById(R.id.topbar);
		mTopbar.setTitle(R.string.setting_myqrcode_title);
		mTopbar.setRightBtn(R.drawable.setting_scan, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingScanActivity.startActivity(ShowQRCodeActivity.this);
			}
		});
		
		// 收集数据
		Intent intent = getIntent();
		// A missing extra falls back to QR_TYPE_USER, so any other value, not just QR_TYPE_ALBUM,
		// takes the else branch below.
		mType = intent.getIntExtra(INTENT_KEY_QR_TYPE, QR_TYPE_USER);
		mNameStr = intent.getStringExtra(INTENT_KEY_NAME);
		
		if (mType == QR_TYPE_USER) {
			UserInfoModel model = getModel(UserInfoModel.class);
			mMyMiniInfo = model.myMiniInfo();
			mTopbar.setTitle(getString(R.string.setting_myqrcode_title, "我"));
			// The default head icon is set first so the avatar is not empty before the icon URL is
			// applied.
			mAvatar.setImageResource(R.drawable.album_headicon);
			mAvatar.setImageUrl(mMyMiniInfo.iconUrl);
		} else {
			mAlbum = intent.getParcelableExtra(INTENT_KEY_ALBUM);
			mAvatar.setImageResource(R.drawable.tabsort_baby);
			mTopbar.setTitle(getString(R.string.setting_myqrcode_title, "宝宝"));
			// Without an album or cover, the baby placeholder set just above stays in place.
			if (mAlbum != null && mAlbum.cover != null) {
				mAvatar.setPhoto(mAlbum.cover, ImageCat.NORMAL, ImageSizeType.THUMBNAIL);
			}
		}
		
		// display name
		if (TextUtils.isEmpty(mNameStr)) {
			if (mType != QR_TYPE_USER && mAlbum != null) {
				mName.setText(String.valueOf(mAlbum.name));
			} else {
				mName.setText(mMyMiniInfo != null ? mMyMiniInfo.name : "陌生人");
			}
		} else {
			mName.setText(mNameStr);
		}

		genQRCode();
	}
	
	/**
	 * Only a user type with loaded info, or exactly QR_TYPE_ALBUM, gets a task. Any other case,
	 * such as type 2, just logs a warning and the QR button is never updated.
	 */
	private void genQRCode() {
		GenQRCodeTask codeTask = null;
		if (mType == QR_TYPE_USER && mMyMiniInfo != null) {
			codeTask = new GenUserQRCodeTask(this, mMyMiniInfo.uid);
		} else if (mType == QR_TYPE_ALBUM) {
			codeTask = new GenAlbumQRCodeTask(this, mAlbum);
		}
		if (codeTask == null) {
			VLDebug.logW("can not find gen task for type: " + mType);
		} else {
			// 生成二维码
			codeTask.setOnQRCodeListener(new GenQRCodeTask.OnQRCodeListener() {
				@Override
				public void onQRCode(Bitmap bmp) {
					// A null bitmap leaves the button as the layout defined it.
					if (bmp != null) {
						mShowQrcodeBtn.setImageBitmap(bmp);
						mShowQrcodeBtn.setVisibility(View.VISIBLE);
					}
				}
			});
			codeTask.execute(60);
		}
	}
	

}
