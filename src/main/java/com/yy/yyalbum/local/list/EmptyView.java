/*
 * Shows a placeholder panel for an empty local photo list in one of three styles, each setting the
 * icon, the message and a clickable jump text. setStyle stores the style in mStyle, and onClick
 * later reads it to choose an action. In the all-uploaded style, a tap on the jump text switches
 * the main page controller to page 1. In the no-photo style, it starts the camera through the
 * helper in com.yy.yyalbum.ui.EmptyView. Callers pass in the controller and fragment through
 * setters; with no controller set, the all-uploaded tap does nothing.
 */
package com.yy.yyalbum.local.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.main.MainPageController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EmptyView extends LinearLayout implements View.OnClickListener {

    ImageView mIvIcon;

    TextView mTvMessage;

    TextView mTvJump;

    MainPageController mPageCtrl;

    /**
     * Holds one of the STYLE_ constants. It starts at 0, which equals STYLE_NO_LOCAL_PHOTO, so
     * before setStyle is called a jump tap takes the camera branch in onClick.
     */
    int mStyle;

    public static final int STYLE_NO_LOCAL_PHOTO = 0;

    public static final int STYLE_ALL_UPLOADED = 1;

    public static final int STYLE_ALL_UPLOADED_IN_FOLDER = 2;

    Fragment mFragment;

    public EmptyView(Context context) {
        super(context);
        init(context);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("NewApi")
    public EmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setMainPageController(MainPageController ctrl) {
        mPageCtrl = ctrl;
    }

    public void setFragment(Fragment frg) {
        mFragment = frg;
    }

    /**
     * Inflates the layout into this view before looking up children, because findViewById searches
     * only the inflated hierarchy. Both the icon and the jump text get this view as click
     * listener, but onClick acts only when the tapped view is mTvJump.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.photo_list_empy_local, this);
        mIvIcon = (ImageView)findViewById(R.id.empty_view_icon);
        mTvMessage = (TextView)findViewById(R.id.empty_view_msg);
        mTvJump = (TextView)findViewById(R.id.empty_view_jump);

        mIvIcon.setOnClickListener(this);
        mTvJump.setOnClickListener(this);
    }

    /**
     * Any value other than the three constants only updates mStyle and leaves every child view as
     * it was.
     */
    public void setStyle(int style) {
        mStyle = style;
        if(style == STYLE_NO_LOCAL_PHOTO) {
            mIvIcon.setVisibility(View.VISIBLE);
            mTvMessage.setVisibility(View.VISIBLE);
            mTvMessage.setText(R.string.local_photo_no_photo_message);
            mTvJump.setVisibility(View.VISIBLE);
            mTvJump.setText(R.string.take_photo_now);
        }
        else if(style == STYLE_ALL_UPLOADED) {
            mIvIcon.setVisibility(View.VISIBLE);
            mTvMessage.setVisibility(View.VISIBLE);
            mTvMessage.setText(R.string.local_photo_all_uploaded_message);
            mTvJump.setVisibility(View.VISIBLE);
            mTvJump.setText(R.string.local_photo_go_to_cloud);
        }
        else if(style == STYLE_ALL_UPLOADED_IN_FOLDER) {
            // INVISIBLE, unlike GONE, keeps the icon's and jump text's space in the layout, so the
            // message stays in the same place as in the other styles.
            mIvIcon.setVisibility(View.INVISIBLE);
            mTvMessage.setVisibility(View.VISIBLE);
            mTvMessage.setText(R.string.local_photo_all_uploaded_in_folder_message);
            mTvJump.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The action depends on the style last passed to setStyle, not on the text currently
        // shown.
        if(v == mTvJump) {
            if(mStyle == STYLE_ALL_UPLOADED) {
                if(mPageCtrl != null) {
                    // The page index 1 is passed as it stands; the call is skipped when no
                    // controller was set.
                    mPageCtrl.setCurrentPage(1);
                }
            }
            else if(mStyle == STYLE_NO_LOCAL_PHOTO) {
                // launch camera..
                com.yy.yyalbum.ui.EmptyView.launchCameraApp(getContext());
            } 
        }
    }

    /**
     * Builds a camera capture intent whose output goes to DCIM/yyalbum/IMG_<yyyyMMdd_HHmmss>.jpg
     * on shared storage, and starts it from mFragment with request code 200, so the result reaches
     * that fragment's onActivityResult. It returns early when no fragment was set.
     */
    @SuppressWarnings("unused")
    private void launchCamera() {
        if(mFragment == null) {
            return;
        }
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        File mediaStorageDir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "yyalbum");
        // The target directory is created first because the capture intent only names a file path
        // for the camera app to write to.
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp
                + ".jpg");
        Uri fileUri = Uri.fromFile(mediaFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        mFragment.startActivityForResult(intent, 200);
    }
}
