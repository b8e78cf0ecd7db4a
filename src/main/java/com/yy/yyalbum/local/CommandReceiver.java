/*
 * Handles the broadcast sent when the reminder notification about photos not backed up is tapped,
 * turning on auto backup through SettingModel.
 */
package com.yy.yyalbum.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.setting.SettingModel;

public class CommandReceiver extends BroadcastReceiver {

	public static final String ACTION_ENABLE_AUTO_BACKUP = "com.yy.yyalbum.local.ACTION_ENABLE_AUTO_BACKUP";
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent == null){
			return;
		}
		
		String action = intent.getAction();
		if (action == null){
			return;
		}
		
		if (ACTION_ENABLE_AUTO_BACKUP.equals(action)){
			SettingModel settingModel = YYAlbumApplication.instance().getModel(SettingModel.class);
			// Switches and shows the toast only while auto backup is off, so repeated taps do
			// nothing more.
			if (!settingModel.isEnableAutoBackup()){
				settingModel.enalbeAutoBackup();
				Toast.makeText(ctx, R.string.toast_auto_backup_enabled, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
