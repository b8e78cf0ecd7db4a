/*
 * Hosts a ShareFragment for a list of photo MD5s passed in the intent and reports the outcome to
 * the caller under REQ_SHARE. Callers launch it through the static helpers. onCreate reads the
 * list, attaches or reuses the fragment, and wires the back and done buttons. Done delegates to
 * the fragment's clickShareToSquare, and the listener callback onShareToSquareClicked closes the
 * activity with RESULT_OK. Back closes it with RESULT_CANCELED.
 */
package com.yy.yyalbum.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.imagefilter.ImageFilterModel;
import com.yy.yyalbum.sns.bind.SNS;
import com.yy.yyalbum.sns.bind.SNSType;
import com.yy.yyalbum.square.SquareUtils;
import com.yy.yyalbum.vl.VLDebug;

import java.util.ArrayList;

public class ShareActivity extends YYAlbumBaseActivity implements View.OnClickListener, ShareFragment.OnShareToSquareClickedListener {
    public static final int REQ_SHARE = 0x01dc;
    private static final String SHARE_PHOTO_MD5S = "SHARE_PHOTO_MD5S";
    public static final int MAX_SHARE_PHOTO_NUM = 9;

    /**
     * The request is started from the host activity, so the result arrives in that activity's
     * onActivityResult, not in the fragment's.
     */
    public static void startActivityForResult(Fragment f, ArrayList<String> md5s) {
        startActivityForResult(f.getActivity(), md5s);
    }

    public static void startActivityForResult(Activity a, ArrayList<String> md5s) {
        Intent i = new Intent(a, ShareActivity.class);
        i.putExtra(SHARE_PHOTO_MD5S, md5s);
        a.startActivityForResult(i, REQ_SHARE);
    }

    private View mDoneView;
    private ArrayList<String> mPhotoMd5s;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        Intent intent = getIntent();
        mPhotoMd5s = intent.getStringArrayListExtra(SHARE_PHOTO_MD5S);

        mDoneView = findViewById(R.id.share_done);

        // A missing list shows a toast and asks the activity to finish.
        if (mPhotoMd5s == null) {
            showToast(R.string.share_no_selected_photos);
            finish();
        }

        if (mPhotoMd5s != null) {
            for (String md5 : mPhotoMd5s) {
                VLDebug.logD("photo " + md5);
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so this lookup
        // finds it and no second one is added. Only a newly created fragment gets the MD5 list as
        // arguments.
        mShareFragment = (ShareFragment) fm.findFragmentById(R.id.share_fragment_container);
        if (null == mShareFragment) {
            mShareFragment = new ShareFragment();
            fm.beginTransaction().add(R.id.share_fragment_container, mShareFragment).commit();

            Bundle params = new Bundle();
            params.putStringArrayList(SHARE_PHOTO_MD5S, mPhotoMd5s);
            mShareFragment.setArguments(params);
        }
        ImageButton backBtn = (ImageButton) findViewById(R.id.share_back_btn);
        backBtn.setOnClickListener(this);

        mDoneView.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // The result must be set before the superclass finishes the activity, or the caller would
        // not receive it.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.share_back_btn) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v.getId() == mDoneView.getId()) {
            if (mShareFragment != null) {
                mShareFragment.clickShareToSquare();
            }
        }
    }

    ShareFragment mShareFragment;

    /**
     * Resets the square's last refresh time, returns RESULT_OK and deletes the cached filtered
     * images before closing.
     */
    @Override
    public void onShareToSquareClicked() {
        // 那么此时要刷新广场
        SquareUtils.resetLastRefreshTime(this);
        setResult(RESULT_OK);
        ImageFilterModel model = getModel(ImageFilterModel.class);
        model.clearImageFilteredFiles(); // 清理掉滤镜照片缓存文件, 占用空间
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped here and never reach the superclass. OK results
        // with the SSO request code are first passed to SNS.
        if (resultCode == RESULT_OK) {
        	// Sina Weibo SSO request code
        	if (requestCode == 32973) {
        		SNS.onActivityResult(requestCode, resultCode, data, SNSType.SNSSinaWeibo);
        	}
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
