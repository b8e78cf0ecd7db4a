/*
 * Shows raw scanned text, passed in the "scanContent" intent extra, under a titled top bar. The
 * bar's right button starts a new scan through SettingScanActivity.startActivity, which checks for
 * a camera first.
 */
package com.yy.yyalbum.setting.qrcode;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

public class QRCodeScanResultActivity extends YYAlbumBaseActivity {

	private DefaultRightTopBar mTopbar;
	private TextView mScanContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_qrcode_result);
		mTopbar = (DefaultRightTopBar) findViewById(R.id.topbar);
		mTopbar.setTitle("扫描内容");
		mTopbar.setRightBtn(R.drawable.setting_scan, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingScanActivity.startActivity(QRCodeScanResultActivity.this);
			}
		});
		mScanContent = (TextView) findViewById(R.id.tv_scan_content);
		// A missing extra yields null, which leaves the text view empty.
		String scanContent = getIntent().getStringExtra("scanContent");
		mScanContent.setText(scanContent);
	}

}
