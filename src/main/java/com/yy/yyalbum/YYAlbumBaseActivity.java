/*
 * Base activity that checks stored login info before a screen opens and counts the logged-in
 * screens that are alive. On creation it either closes all activities and opens the login screen,
 * or registers for kick-off events and increments a shared counter. It then sends linkd whether
 * that counter is above zero as the foreground flag; onDestroy undoes both steps. A kick-off shows
 * a warning only on the top live activity, and dismissing it restarts at the launch screen. A tip
 * guide overlay can be attached to the content root and removed again.
 */
package com.yy.yyalbum;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yy.yyalbum.login.LaunchActivity;
import com.yy.yyalbum.login.LoginCirclesActivity;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.vl.VLActivity;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLResHandler;

/**
 * Activity基类
 */
public class YYAlbumBaseActivity extends VLActivity implements NetModel.OnUserKickedOffListener {
    protected NetModel mNetModel;

    // 当前已创建且处于登录状态的Activity数量，用于判断应用是否在前台
    private static int sActiveCount = 0;

    // 本Activity是否已计入sActiveCount
    private boolean mCountedActive = false;
    
    private View mTipGuideView;

    public YYAlbumApplication app() {
        return (YYAlbumApplication)YYAlbumApplication.instance();
    }
    
    /**
     * Static, so it answers for all screens: true while at least one counted activity has not yet
     * been destroyed.
     */
    public static boolean isForeground() {
        return sActiveCount > 0;
    }

    /**
     * 是否需要在onCreate阶段验证用户信息
     * @return
     */
    protected boolean needCheckLoginInfo() {
        // Subclasses return false to open without a valid login.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mNetModel = getModel(NetModel.class);

        // 没有有效的登录信息时，关闭所有Activity并跳转到登录页
        if (needCheckLoginInfo() && !mNetModel.sdkUserData().hasValidLoginInfo()) {
            VLDebug.logE("Force login:" + getClass());
            // The screen sent to login is neither registered as a listener nor counted, which is
            // why mCountedActive stays false for it.
            VLApplication.instance().finishAllActivies(null);
            Intent intent = new Intent(this, LoginCirclesActivity.class);
            intent.putExtra("start_reason", 1);
            startActivity(intent);
        }
        else {
            mNetModel.addOnUserKickedOffListener(this);
            
            // 如果用户已经登录的情况下打开Activity，则设置应用为前台状态
            sActiveCount++;
            mCountedActive = true;
            mNetModel.linkd().setForeground(sActiveCount > 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mNetModel.removeOnUserKickedOffListener(this);
        
        // Only activities that incremented the counter decrement it. Without this flag, a screen
        // redirected to login would lower sActiveCount on destroy even though it never raised it.
        if (mCountedActive) {
            sActiveCount--;
            mCountedActive = false;
        }
        // Example: two counted screens give 2. After one onDestroy the count is 1 and linkd stays
        // foreground; after the second it is 0 and setForeground(false) is sent.
        mNetModel.linkd().setForeground(sActiveCount > 0);
    }

    @Override
    public boolean onUserKickedOff() {
        // Only the top, unfinished activity shows the dialog and returns true; any other returns
        // false and does nothing.
        if (!isFinished() && VLApplication.instance().isTopActivity(this)) {
            showAlertDialog(getString(R.string.warning), getString(R.string.user_kicked_off), false,
                new VLResHandler() {
                    @Override
                    protected void handler(boolean succeed) {
                        // Runs whatever the dialog result: it closes every activity and reopens
                        // the launch screen.
                        VLApplication.instance().finishAllActivies(null);
                        startActivity(new Intent(YYAlbumBaseActivity.this, LaunchActivity.class));
                    }
                });
            return true;
        }

        return false;
    }
    
    public void showTipGuide(String msg) {
        // The overlay is inflated and attached only once, and later calls just replace its text.
        // hideTipGuide nulls the field, so the next call builds a new overlay.
        if (mTipGuideView == null) {
            mTipGuideView = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.layout_tip_guide, null);
    
            ViewGroup root = (ViewGroup)findViewById(android.R.id.content);
            root.addView(mTipGuideView);
        }
        
        // Looked up through the whole activity, so it finds the text view inside the overlay once
        // that overlay is attached.
        TextView tip_msg = (TextView)findViewById(R.id.tip_message);
        tip_msg.setText(msg);
    }
    
    public void finishTipGuide(int type) {
        UserInfoModel userModel = getModel(UserInfoModel.class);
        
        // Marks the guide type done only the first time, then removes the overlay in every case.
        if (!userModel.isGuideFinish(type)) {
            userModel.finishThisGuide(type);
        }
        
        hideTipGuide();
    }
    
    public boolean isGuideShowing() {
        return mTipGuideView != null;
    }
    
    public void hideTipGuide() {
        if (mTipGuideView != null) {
            ViewGroup root = (ViewGroup)findViewById(android.R.id.content);
            root.removeView(mTipGuideView);
            mTipGuideView = null;
        }
    }
}
