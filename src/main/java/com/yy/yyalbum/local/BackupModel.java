package com.yy.yyalbum.local;

import com.yy.yyalbum.YYAlbumBaseModel;
import com.yy.yyalbum.setting.SettingModel;

public class BackupModel extends YYAlbumBaseModel {

	@Override
	protected void onAfterCreate() {
		super.onAfterCreate();
		// Message 3 and 802 are handled below but not registered here, so they only arrive if the
		// base class delivers them.
		registerMessageIds(106, 107,
				321, 324, 322,
				325, 323, 326);
	}
	
	@Override
	public void onMessage(int msgId, Object msgParam) {
		if(msgId == 3)
		{
			BackupNotiManager.instance().onLogout();			
		}
		else if(msgId == 106)
		{
			BackupNotiManager.instance().onAddedToCloud((String)msgParam);
		}
		else if(msgId == 107)
		{
			BackupNotiManager.instance().onRemovedFromCloud((String)msgParam);
		}
		else if(msgId == 321)
		{
			BackupNotiManager.instance().onUploadAdded((String)msgParam);
		}
		else if(msgId == 324)
		{
			BackupNotiManager.instance().onUploadCanceled((String)msgParam);
		}
		else if(msgId == 323)
		{
			BackupNotiManager.instance().onUploadFinish((String)msgParam);
		}
		else if(msgId == 325)
		{
			BackupNotiManager.instance().onBackupPaused();
		}
		else if(msgId == 322)
		{
			//参数为 {String, Integer 结果码}
			Object[] params = (Object[])msgParam;
			BackupNotiManager.instance().onUploadFailed((String)params[0], BackupNotiManager.resultCode2Reason((Integer)params[1]));
		}
		else if(msgId == 326)
		{
			BackupNotiManager.instance().onUploadResume();
		}
		else if(msgId == 802)
		{
			// The unbacked-photo notification is hidden only when auto backup is on.
			if(getModel(SettingModel.class).isEnableAutoBackup())
				getNotiManager().hideUnbackupNotification(app());
		}
		
		// The base class still gets every message after the branches above.
		super.onMessage(msgId, msgParam);
	}
	
	public BackupNotiManager getNotiManager()
	{
		return BackupNotiManager.instance();
	}	
}
