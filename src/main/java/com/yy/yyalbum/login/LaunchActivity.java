/*
 * Splash screen that chooses a layout by distribution channel, waits about SHOW_TIME milliseconds,
 * then opens the main screen or the login screen depending on the login state. It adds a
 * home-screen shortcut once per install, tracked by a flag in preferences. If the launcher starts
 * it inside an existing task where it is not the root, it finishes immediately so the existing
 * task comes to the front.
 */
package com.yy.yyalbum.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.yy.sdk.udata.ConfigUtils;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.main.MainActivity;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;

public class LaunchActivity extends YYAlbumBaseActivity {
    
    private static final String KEY_HAS_CREATED = "has_created";
    private static final String PREF_NAME = "short_cut";
    /**
     * Splash delay in milliseconds.
     */
    private static final int SHOW_TIME = 800;
    
    private long mCreateTime;
    
    @Override
    protected boolean needCheckLoginInfo() {
        return false;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        VLDebug.logD("SplashActivity#onCreate(),taskId:" + getTaskId());
        
        // When launched from the launcher while the task already exists, don't re-create it.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    action != null && action.equals(Intent.ACTION_MAIN)) {
                
                // Finish this activity to bring the existing task to front.
                finish();
                VLDebug.logW("SplashActivity#onCreate() but not task root, finish.taskId:" + getTaskId());
                return;
            }
        }
        
        // Three specific channel names share one layout, one channel has its own, and all others
        // use the default layout.
        String channel = ConfigUtils.getChannel(this);
        if (TextUtils.equals(channel, "lenovo")) {
            setContentView(R.layout.layout_launch_lenovo);
        } else if (TextUtils.equals(channel, "baidu") || TextUtils.equals(channel, "91") || TextUtils.equals(channel, "hiapk")) {
            setContentView(R.layout.layout_launch_baidu_family);
        } else {
            setContentView(R.layout.layout_launch);
        }
        // mCreateTime is taken just before the elapsed time is measured, so useTime is almost 0
        // and the delay is about 800 ms. If 900 ms had passed, the delay would be 0.
        mCreateTime = System.currentTimeMillis();
        
        int useTime = (int)(System.currentTimeMillis() - mCreateTime);
        if(useTime >= SHOW_TIME) {
            useTime = 0;
        } else {
            useTime = SHOW_TIME - useTime;
        }
        // The block receives isTimeout, and the next page opens only when it is false.
        scheduleMain(useTime, new VLBlock() {
            
            @Override
            protected void process(boolean isTimeout) {
                if (!isTimeout) {
                    showNextPage();
                }
            }
        });
        
        // The flag is set right after the broadcast, so later launches never send the shortcut
        // request again.
        if(!hasEverAddShortCut()) {
            addShortCut();
            setHasEverAddShortCut();
        }
    }
    

    /**
     * A nonzero login state calls finishAllActivies and then starts MainActivity. A zero state
     * opens LoginCirclesActivity and finishes this screen.
     */
    private void showNextPage() {
        int loginST = getModel(NetModel.class).loginST();
        if(loginST != 0) {
            VLApplication.instance().finishAllActivies(null);
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, LoginCirclesActivity.class));
            finish();
        }
    }
    
    private boolean hasEverAddShortCut() {
        SharedPreferences sharePref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return sharePref.getBoolean(KEY_HAS_CREATED, false);
    }

    public void setHasEverAddShortCut() {
        SharedPreferences sharePref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = sharePref.edit();
        edit.putBoolean(KEY_HAS_CREATED, true);
        edit.commit();
    }
    
    /**
     * Builds the launcher's install-shortcut broadcast. "duplicate" set to false asks the launcher
     * not to add a second copy, and the icon is supplied under two extras.
     */
    private void addShortCut() {
        Intent addShortCutIntent = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources()
                .getString(R.string.app_name));
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
                .fromContext(getApplicationContext(), R.drawable.ic_launcher);
        addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconRes);
        addShortCutIntent.putExtra("duplicate", false);

        Intent.ShortcutIconResource iconRes2 = Intent.ShortcutIconResource
                .fromContext(this, R.drawable.ic_launcher);
        addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                iconRes2);

        // The shortcut relaunches this activity with ACTION_MAIN and CATEGORY_LAUNCHER. A shortcut
        // tap therefore passes the same not-task-root check in onCreate as a launcher tap.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(this, LaunchActivity.class);

        addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

        sendBroadcast(addShortCutIntent);
    }
}
