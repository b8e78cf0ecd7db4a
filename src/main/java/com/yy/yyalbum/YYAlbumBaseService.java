/*
 * Base service that refuses binding by returning null from onBind and exposes the application
 * singleton.
 */
package com.yy.yyalbum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class YYAlbumBaseService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    public YYAlbumApplication app() {
        return (YYAlbumApplication)YYAlbumApplication.instance();
    }
}
