/*
 * Turns app messages about cloud and backup uploads into calls on the BackupNotiManager singleton,
 * which keeps the backup notifications up to date. onAfterCreate subscribes to the upload and
 * cloud messages; onMessage picks a handler by message id and then always passes the message on to
 * the base class. Most handlers cast the parameter to a String; the failure message carries an
 * array of a String and an Integer result code.
 */
package com.yy.yyalbum.local;

import com.yy.yyalbum.YYAlbumBaseModel;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.setting.SettingModel;

public class BackupModel extends YYAlbumBaseModel {

	@Override
	protected void onAfterCreate() {
		super.onAfterCreate();
		// MSG_LOGIN_ST_LGOUTED and MSG_AUTO_BACKUP_SWITCH_CHANGE are handled below but not registered
		// here, so they only arrive if the base class delivers them.
		registerMessageIds(YYAlbumConstants.MSG_PHOTO_ADDED_TO_CLOUD, YYAlbumConstants.MSG_PHOTO_REMOVED_FROM_CLOUD,
				YYAlbumConstants.MSG_BACKUP_ADDED, YYAlbumConstants.MSG_BACKUP_CANCELED, YYAlbumConstants.MSG_BACKUP_FAILED,
				YYAlbumConstants.MSG_BACKUP_PAUSED, YYAlbumConstants.MSG_BACKUP_UPLOADED, YYAlbumConstants.MSG_BACKUP_RESUMED);
	}
	
	@Override
	public void onMessage(int msgId, Object msgParam) {
		if(msgId == YYAlbumConstants.MSG_LOGIN_ST_LGOUTED)
		{
			BackupNotiManager.instance().onLogout();			
		}
		else if(msgId == YYAlbumConstants.MSG_PHOTO_ADDED_TO_CLOUD)
		{
			// The parameter must be a String; any other type throws ClassCastException.
			BackupNotiManager.instance().onAddedToCloud((String)msgParam);
		}
		else if(msgId == YYAlbumConstants.MSG_PHOTO_REMOVED_FROM_CLOUD)
		{
			BackupNotiManager.instance().onRemovedFromCloud((String)msgParam);
		}
		else if(msgId == YYAlbumConstants.MSG_BACKUP_ADDED)
		{
			BackupNotiManager.instance().onUploadAdded((String)msgParam);
		}
		else if(msgId == YYAlbumConstants.MSG_BACKUP_CANCELED)
		{
			BackupNotiManager.instance().onUploadCanceled((String)msgParam);
		}
		else if(msgId == YYAlbumConstants.MSG_BACKUP_UPLOADED)
		{
			BackupNotiManager.instance().onUploadFinish((String)msgParam);
		}
		else if(msgId == YYAlbumConstants.MSG_BACKUP_PAUSED)
		{
			BackupNotiManager.instance().onBackupPaused();
		}
		else if(msgId == YYAlbumConstants.MSG_BACKUP_FAILED)
		{
			//参数为 {String, Integer 结果码}
			Object[] params = (Object[])msgParam;
			// params[1] is unboxed from an Integer, so a null code would throw
			// NullPointerException; resultCode2Reason turns the code into a reason.
			BackupNotiManager.instance().onUploadFailed((String)params[0], BackupNotiManager.resultCode2Reason((Integer)params[1]));
		}
		else if(msgId == YYAlbumConstants.MSG_BACKUP_RESUMED)
		{
			BackupNotiManager.instance().onUploadResume();
		}
		else if(msgId == YYAlbumConstants.MSG_AUTO_BACKUP_SWITCH_CHANGE)
		{
			// Hides the unbackup notification only when auto backup is now on; switching it off
			// changes nothing here.
			if(getModel(SettingModel.class).isEnableAutoBackup())
				getNotiManager().hideUnbackupNotification(app());
		}
		
		// Runs for every message, handled or not, after the handling above.
		super.onMessage(msgId, msgParam);
	}
	
	/**
	 * Returns the same singleton the handlers use, not a new object.
	 */
	public BackupNotiManager getNotiManager()
	{
		return BackupNotiManager.instance();
	}	
}
