/*
 * Presents an empty-list placeholder with an icon, a message and a clickable action label; every
 * constructor inflates these from a layout into this LinearLayout. Callers set the texts and icon
 * and register an OnActionTriggeredListener, which is told when the action label is clicked. The
 * static helpers open a camera. launchCamera asks for a photo written to a new file under the
 * public DCIM folder and returns the result to a Fragment. launchCameraApp opens the activity that
 * handles image capture as a standalone app, after first trying a manufacturer-specific launch
 * through tryLaunchDefaultCamera and tryLaunchActivity.
 */
package com.yy.yyalbum.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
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
import com.yy.yyalbum.vl.VLDebug;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 空页面视图
 */
public class EmptyView extends LinearLayout implements View.OnClickListener{

    public interface OnActionTriggeredListener{
        public void onActionTriggered(EmptyView emptyView);
    }

    ImageView mIvIcon;
    TextView mTvMsg;
    TextView mTvAction;

    OnActionTriggeredListener mOnActionTriggeredListener;

    @SuppressLint("NewApi")
    public EmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EmptyView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The layout must contain iv_icon, tv_msg and tv_action; clicks on the action label are routed
     * to onClick.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.photolist_empy, this);
        mIvIcon = (ImageView) findViewById(R.id.iv_icon);
        mTvMsg = (TextView) findViewById(R.id.tv_msg);
        mTvAction = (TextView) findViewById(R.id.tv_action);
        mTvAction.setOnClickListener(this);
    }

    public void setMessageText(String txt){
        mTvMsg.setText(txt);
    }

    public void setActionText(String txt){
        mTvAction.setText(txt);
    }

    public void setIcon(int resId){
        mIvIcon.setImageResource(resId);
    }

    /**
     * INVISIBLE keeps the icon's space in the layout, so the surrounding views do not reflow.
     */
    public void hideIcon(){
        mIvIcon.setVisibility(View.INVISIBLE);
    }

    public void showIcon(){
        mIvIcon.setVisibility(View.VISIBLE);
    }

    public void hideActionText() {
        mTvAction.setVisibility(View.INVISIBLE);
    }

    public void showActionText() {
        mTvAction.setVisibility(View.VISIBLE);
    }

    public void setOnActionTriggeredListener(OnActionTriggeredListener listener){
        mOnActionTriggeredListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the action label are forwarded; when no listener is set, the click is
        // ignored.
        if(v == mTvAction && mOnActionTriggeredListener!=null){
            mOnActionTriggeredListener.onActionTriggered(EmptyView.this);
        }
    }

    public static void launchCamera(Fragment fragment, int requestCode) {
        // A null fragment does nothing.
        if (null != fragment) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Photos go to a yyalbum folder under the public DCIM directory, in a file named IMG_
            // followed by a timestamp to the second in the yyyyMMdd_HHmmss pattern, with a .jpg
            // extension.
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "yyalbum");
            // Create the storage directory if it does not exist
            if (! mediaStorageDir.exists()){
                mediaStorageDir.mkdirs();
            }
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
            Uri fileUri = Uri.fromFile(mediaFile);
            // EXTRA_OUTPUT tells the capture activity where to write the full image; the outcome
            // arrives in the fragment's onActivityResult with requestCode.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    public static void launchCameraApp(final Context context) {
        if (tryLaunchDefaultCamera(context)) {
            return;
        }
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Only the resolved component is reused: it is relaunched as a MAIN/LAUNCHER intent in
            // a new task, so it opens as the camera app itself and returns no result. If nothing
            // resolves, resolveActivity returns null, and the exception that follows is caught and
            // logged like any other failure.
            ResolveInfo info = context.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            VLDebug.logD("Unable to launch camera: " + e);
        }

    }

    public static boolean tryLaunchDefaultCamera(Context context) {
        // Returns true only on one manufacturer, compared case-insensitively, and only when the
        // fixed component there can be looked up and started.
        return Build.MANUFACTURER != null && "ZTE".equalsIgnoreCase(Build.MANUFACTURER) && tryLaunchActivity(context, "com.android.gallery3d", "com.android.camera.CameraLauncher");
    }

    public static boolean tryLaunchActivity(Context context, String pkgName, String className) {
        boolean launched = false;
        PackageManager pm = context.getPackageManager();
        try {
            // Throws NameNotFoundException when the component is not installed, which makes the
            // method return false; failures thrown by startActivity are not caught here.
            ActivityInfo info = pm.getActivityInfo(new ComponentName(pkgName, className), PackageManager.GET_META_DATA);
            if (null != info) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(info.packageName, info.name));
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                launched = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            VLDebug.logD("tryLaunchActivity: " + e);
        }
        return launched;
    }



}
