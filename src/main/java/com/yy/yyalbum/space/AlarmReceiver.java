/*
 * Receives alarm broadcasts and, only while NetModel reports a logged-in state, starts the
 * recommendation check on SpaceModel for the recommend-check action. Every other case is only
 * logged.
 */
package com.yy.yyalbum.space;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.vl.VLDebug;

public class AlarmReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        // 0 is the logged-out state
        if (YYAlbumApplication.instance().getModel(NetModel.class).loginST() == 0) {
            VLDebug.logD("spaceModel onReceive ST_LOGOUT");
        } else if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            VLDebug.logD("spaceModel onReceive " + action);
            // Any other non-null action is logged above and then ignored.
            if ("com.yy.yyalbum.space.ACTION_ALARM_CHECK_RECOMMEND".equals(action)) {
                SpaceModel spaceModel = YYAlbumApplication.instance().getModel(SpaceModel.class);
                spaceModel.checkRecommend();
            }
        } else {
            // Reached only when logged in but the intent or its action is null.
            VLDebug.logD("spaceModel onReceive null intent " + intent);
        }

    }
}
