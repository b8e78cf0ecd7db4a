/*
 * Holds the upload and auto-backup settings, keeps them in shared preferences, and decides when
 * backup uploads run. Settings changes, Wi-Fi listener callbacks and battery broadcasts all lead
 * into onStateChanged, which checks isSatisfyAutoBackup and then either resumes backup uploads and
 * runs the AutoBackupTask, or pauses them. Login messages drive the lifecycle: coming online
 * reloads settings, refreshes the photo size totals and registers the battery receiver, while
 * going offline asks the task to terminate and unregisters the receiver. Other methods query the
 * user database for photo counts and sizes, and delete local files of photos picked by their
 * incloud and inlocal flags, reporting through MSG_FILE_DELETED.
 */
package com.yy.yyalbum.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.yy.sdk.req.ResultListener;
import com.yy.yyalbum.YYAlbumBaseModel;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.file.TaskStatus;
import com.yy.yyalbum.file.upload.FileOpType;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.local.BackupModel;
import com.yy.yyalbum.local.BackupNotiManager;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photo.PhotoDelUtils;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLMessageManager;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

public class SettingModel extends YYAlbumBaseModel {
    
    protected final static String TAG = SettingModel.class.getSimpleName();
    protected final static String SETTING_PREFS_NAME = "SETTING_PREFS_NAME";
    /**
     * The two upload flags are written to storage only by saveDataToLocal, while mAutoBackupEnable
     * is written at once by setAutoBckupEnable.
     */
    private boolean mUploadOnlyCharging; 
    private boolean mUploadOnlyWifi; 
    private boolean mAutoBackupEnable;
    /**
     * Totals filled by queryPhotoSizeInfo from photo_info rows with inlocal=1 and is_misc=0; they
     * keep their last values until a later query gets a cursor.
     */
    private long mPhotoSizeInLocalAndInCloud; 
    private long mPhotoSizeOnlyInLocal; 
    private int mPhotoCntOnlyInLocal; 
    
    private BatteryReceiver  mBatteryReceiver;
    private IntentFilter mBatteryFilter;
    /**
     * Set true in onCreate, so the Wi-Fi-only rules are not blocked before any battery broadcast
     * arrives; mCharging starts false, so the charging-only rules wait for one.
     */
    private boolean mBatteryOkay;
    private boolean mCharging;
    /**
     * Forces the next battery broadcast to call onStateChanged even when nothing flipped; set on
     * MSG_LOGIN_ST_ONLINED and cleared after each such call.
     */
    private boolean mBatteryChange;
    private boolean mBatteryRegistered;
    
    private NetworkStatUtils.WifiStateListener mNetworkListener; 
    
    private UploadModel mUploadModel;
    private PhotoModel  mPhotoModel;
    
    private NetModel mNetModel;
    /**
     * Both rates are set once in onCreate and are only returned by their getters.
     */
    private double mUseWifiRate;
    private double mUseAutobackupRate;
    
    private AutoBackupTask mAutoBackupTask;
    
    @Override
    protected void onCreate() {
        super.onCreate();
        mNetModel = getModel(NetModel.class);
        mPhotoModel = getModel(PhotoModel.class);
        mUploadModel = getModel(UploadModel.class);
        mAutoBackupTask = new AutoBackupTask();
        
        // With Math.random() returning 0.5 this gives 91, and the next line adds between 0 and
        // just under 2.9, so mUseAutobackupRate is never below mUseWifiRate and stays under 99.9.
        mUseWifiRate = 85 + Math.random() * 12;  //85% ~ 97%
        mUseAutobackupRate = mUseWifiRate + Math.random() * 2.9;
        
        mBatteryOkay = true;
        // Each Wi-Fi state change re-runs the backup check; the listener is added when the
        // Wi-Fi-only flag is true in setUploadOnlyWifi or loadDataFromLocal, and removed by
        // setUploadOnlyWifi(false).
        mNetworkListener = new NetworkStatUtils.WifiStateListener() {
            
            @Override
            public void onWifiStateChanged(NetworkInfo.State networkState) {
                onStateChanged(); 
            }
            
        };
        
        // Built here but registered only on MSG_LOGIN_ST_ONLINED and unregistered on
        // MSG_LOGIN_ST_OFFLINED, so the receiver is live only between those two.
        mBatteryReceiver = new BatteryReceiver();
        mBatteryFilter = new IntentFilter();
        mBatteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mBatteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        mBatteryFilter.addAction(Intent.ACTION_BATTERY_LOW);
        
        // Fills the flags from preferences before any message arrives; MSG_LOGIN_ST_ONLINED
        // reloads them again.
        loadDataFromLocal();
    }

    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
        
        registerMessageIds(YYAlbumConstants.MSG_PHOTOINFO_ADDED, YYAlbumConstants.MSG_PHOTO_LSYNC_DONE, YYAlbumConstants.MSG_LOGIN_ST_ONLINED, YYAlbumConstants.MSG_LOGIN_ST_OFFLINED, YYAlbumConstants.MSG_PHOTO_LOCAL_SCAN_DONE);
    }
    
    @Override
    public void onMessage(int message, Object obj) {
        super.onMessage(message, obj);
        
        switch (message) {
        // New photo records start a backup run only once local sync is done; before that,
        // MSG_PHOTO_LSYNC_DONE starts it.
        case YYAlbumConstants.MSG_PHOTOINFO_ADDED: 
            if(null != mPhotoModel && mPhotoModel.isLSyncDone()) {
                mAutoBackupTask.wakeup();
                doAutoBackupTask();
            }
            break;
        case YYAlbumConstants.MSG_LOGIN_ST_OFFLINED:
            //当掉线，所有的任务都暂停，重登录后接着完成
                VLDebug.logD("start offline");
                // The offline sender passes a handler collection in obj; the handler taken here is
                // completed from the termination callback when requestTerminate returns true, or
                // right away when it returns false.
                VLMessageManager.VLAsynHandlers vhs = (VLMessageManager.VLAsynHandlers)obj;
                final VLResHandler hAb = vhs.registerHandler(2);
                if(!mAutoBackupTask.requestTerminate(new VLResHandler(2) {
                    
                    @Override
                    protected void handler(boolean succeed) {
                        hAb.handlerSuccess();
                        VLDebug.logD("offline done1");
                    }
                })) {
                   hAb.handlerSuccess();
                   VLDebug.logD("offline done1");
                }
                // Pairs with the registerReceiver on MSG_LOGIN_ST_ONLINED. Going offline can come with
                // no online message first (one dropped while the login notices are held, or a drop
                // before a reconnect's), and unregistering it then throws IllegalArgumentException.
                if(mBatteryRegistered) {
                    app().unregisterReceiver(mBatteryReceiver);
                    mBatteryRegistered = false;
                }
            break;
        case YYAlbumConstants.MSG_LOGIN_ST_ONLINED:
            // Preferences and totals are reloaded before the receiver is registered, and
            // mBatteryChange is set so the first broadcast, which Android delivers at once for the
            // sticky ACTION_BATTERY_CHANGED, re-runs onStateChanged with current battery state.
            loadDataFromLocal();
            queryPhotoSizeInfo();
            app().registerReceiver(mBatteryReceiver, mBatteryFilter);
            mBatteryRegistered = true;
            mBatteryChange = true;
            onStateChanged();
            break;
        case YYAlbumConstants.MSG_PHOTO_LSYNC_DONE:
            // Wakes the task before asking it to run; whether it runs is still decided by
            // isSatisfyAutoBackup inside doAutoBackupTask.
            mAutoBackupTask.wakeup();
            doAutoBackupTask();
            break;
        case YYAlbumConstants.MSG_PHOTO_LOCAL_SCAN_DONE: 
            // The notification needs both the backup notification manager's permission and a
            // positive count; a count of 0 shows nothing.
            if(getModel(BackupModel.class).getNotiManager().canShowNotUploadNotification(app())) {
                PhotoModel photoModel = getModel(PhotoModel.class);
                int count = photoModel.getUnbackupPhotoCount();
                if(count > 0) {
                    BackupNotiManager.instance().showUnbackupNotification(app(), count);
                }
            } 
            break;
        }
    }
    
    /**
     * Unlike onStateChanged, this does not check loginST() and does not pause uploads when
     * conditions fail; it only starts the task when they hold.
     */
    private void doAutoBackupTask() {
        if(isSatisfyAutoBackup()) {
            mAutoBackupTask.requestRun(null, null);
        }
    }
    
    public double getEnableAutoBackupRate() {
        return mUseAutobackupRate;
    }
    
    public double getUseWifiRate() {
        return mUseWifiRate;
    }
    
    public void disableAutoBackup() {
        setAutoBckupEnable(false);
    }
    
    /**
     * Turning backup on also hides any shown unbackup notification; disableAutoBackup leaves it as
     * it is.
     */
    public void enalbeAutoBackup() {
        setAutoBckupEnable(true);
        BackupNotiManager.instance().hideUnbackupNotification(app());
    }
    
    /**
     * Saves to preferences before onStateChanged and MSG_AUTO_BACKUP_SWITCH_CHANGE, so listeners
     * reading storage see the new value.
     */
    protected void setAutoBckupEnable(boolean enable) {
        VLDebug.logD("enable autobackup:" + enable);
        mAutoBackupEnable = enable;
        SharedPreferences sp = app().getSharedPreferences("settingPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("enalbeAutoBackup", enable);
        editor.commit();
        onStateChanged();
        broadcastMessage(YYAlbumConstants.MSG_AUTO_BACKUP_SWITCH_CHANGE, null, null);
    }
    
    public boolean isEnableAutoBackup() {
        return mAutoBackupEnable;
    }
    
    public boolean isUploadOnlyCharging() {
        return mUploadOnlyCharging;
    }
    
    /**
     * Changes only the in-memory flag and re-evaluates; saveDataToLocal must be called to store
     * it.
     */
    public void setUploadOnlyCharging(boolean uploadOnlyCharging) {
        this.mUploadOnlyCharging = uploadOnlyCharging;
        onStateChanged();
    }
    
    public boolean isUploadOnlyWifi() {
        return mUploadOnlyWifi;
    }
    
    /**
     * Adds or removes the Wi-Fi listener to match the flag before re-evaluating, so Wi-Fi changes
     * are watched only while Wi-Fi-only is on; the flag is not stored here.
     */
    public void setUploadOnlyWifi(boolean uploadOnlyWifi) {
        this.mUploadOnlyWifi = uploadOnlyWifi;
        if(true == mUploadOnlyWifi) {
            NetworkStatUtils.addWifiStateListener(mNetworkListener);
        } else {
            NetworkStatUtils.removeWifiStateListener(mNetworkListener);
        }
        onStateChanged();
    }
    
    /**
     * Writes only the two upload flags to settingPrefs; auto-backup is stored by
     * setAutoBckupEnable, and the visited flags live in the separate SETTING_PREFS_NAME file.
     */
    public void saveDataToLocal(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("settingPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("uploadOnlyCharging", mUploadOnlyCharging);
        editor.putBoolean("uploadOnlyWifi", mUploadOnlyWifi);
        editor.commit();
    }
    
    public long getPhotoSizeOfInLocalAndInCloud() {
        return mPhotoSizeInLocalAndInCloud;
    }
    
    public long getPhotoSizeOfOnlyInLocal() {
        return mPhotoSizeOnlyInLocal;
    }
    
    /**
     * Counts rows with incloud=2; returns 0 when there is no database or no result row.
     */
    public int getPhotoCntOfInCloud() {  //云图片总数
        int photoCnt = 0;
        
        SQLiteDatabase db = mNetModel.getUserDatabase();
        String sql = "select count(*) as photo_num from photo_info where incloud = 2;";
        if(null != db) {
            Cursor cursor = db.rawQuery(sql, null);
            if(null != cursor) {
                int idxNum = cursor.getColumnIndex("photo_num");
                if(cursor.moveToNext()) {
                    photoCnt =  cursor.getInt(idxNum);
                }
                
                cursor.close();
            }
        }
        
        return photoCnt;
    }
    
    /**
     * Sums size over rows with inlocal=0 and incloud=2; returns 0 when there is no database.
     */
    public long getFreeTotalSize() {  //可释放的图片总大小
        long totalSize = 0;
        
        SQLiteDatabase db = mNetModel.getUserDatabase();
        String sql = "select sum(size) as total_size from photo_info where inlocal = 0 and incloud =2;";
        if(null != db) {
            Cursor cursor = db.rawQuery(sql, null);
            if(null != cursor) {
                int idxNum = cursor.getColumnIndex("total_size");
                
                if(cursor.moveToNext()) {
                    totalSize =  cursor.getLong(idxNum);
                }
                
                cursor.close();
            }
        }
        
        return totalSize;
    }
    
    public int getPhotoCountOfOnlyInLocal() {
        return mPhotoCntOnlyInLocal;
    }
    
    /**
     * Missing keys default to charging-only off, Wi-Fi-only on and auto-backup enabled.
     */
    public void loadDataFromLocal() {
        SharedPreferences sp = app().getSharedPreferences("settingPrefs", Context.MODE_PRIVATE);
        mUploadOnlyCharging = sp.getBoolean("uploadOnlyCharging", false);
        mUploadOnlyWifi = sp.getBoolean("uploadOnlyWifi", true);
        // As in setUploadOnlyWifi, so Wi-Fi changes re-check the state with the stored setting too.
        if(true == mUploadOnlyWifi) {
            NetworkStatUtils.addWifiStateListener(mNetworkListener);
        }
        mAutoBackupEnable = sp.getBoolean("enalbeAutoBackup", true);
        VLDebug.logD("load enalbeAutoBackup = " + mAutoBackupEnable);
    }
    
    /**
     * Groups local, non-misc photos by incloud; for rows (0, 3 photos, 300), (1, 2, 200) and (2,
     * 5, 500) the result is 500 in local and cloud, 500 only in local and a local-only count of 5.
     */
    public void queryPhotoSizeInfo() {
        SQLiteDatabase db = mNetModel.getUserDatabase();
        
        String sql = "select incloud,count(*) as count,sum(size) as photo_size from photo_info where inlocal=1 and is_misc=0 group by incloud;";
        if(null != db) {
            Cursor cursor = db.rawQuery(sql, null);
            if(null != cursor) {
                // Totals are reset only once a cursor exists, so a missing database leaves the
                // previous values in place.
                mPhotoSizeInLocalAndInCloud = 0;
                mPhotoSizeOnlyInLocal = 0;
                mPhotoCntOnlyInLocal = 0;
                
                int idxIncloud = cursor.getColumnIndex("incloud");
                int idxSize = cursor.getColumnIndex("photo_size");
                int idxCnt = cursor.getColumnIndex("count");
                while(cursor.moveToNext()) {
                    int incloud = cursor.getInt(idxIncloud);
                    long size = cursor.getLong(idxSize);
                    int count = cursor.getInt(idxCnt);
                    
                    // Only the incloud=2 group's size is kept and its count is dropped; every
                    // other incloud group adds to both only-local totals.
                    if(2 == incloud) {
                        mPhotoSizeInLocalAndInCloud = size;
                    } else { 
                        mPhotoSizeOnlyInLocal += size;
                        mPhotoCntOnlyInLocal += count;
                    }
                }
                
                cursor.close();
            }
        }
    } 
    
    /**
     * Selects each photo_info row with incloud=2 and inlocal=1 together with its file_info path;
     * the left join gives a null path for a photo with no file_info row, and each md5 and path
     * pair goes to tryLocalDelete.
     */
    public void deleteUploadedFilesInLocal() {
        SQLiteDatabase db = mNetModel.getUserDatabase();
        String sql = "select photo_info.[photo_md5],file_info.[path] from photo_info left join file_info on photo_info.[photo_md5]=file_info.[photo_md5] where photo_info.[incloud]=2 and photo_info.[inlocal]=1;";
        if(null != db) {
            final Cursor cursor = db.rawQuery(sql, null);
            if(null != cursor) {
                int idxMd5 = cursor.getColumnIndex("photo_md5");
                int idxPath = cursor.getColumnIndex("path");
                // Fixed before the loop and sent as the total in every progress message.
                final int totalCnt = cursor.getCount();  //总的数量
                
                while(cursor.moveToNext()) {
                    String photo_md5 = cursor.getString(idxMd5);
                    String path = cursor.getString((idxPath));
                    PhotoDelUtils.tryLocalDelete(photo_md5, path, 0, new ResultListener() {
                        
                        @Override
                        public void onOpSuccess() {  //删除成功
                            DeletedFileInfo deletedInfo = new DeletedFileInfo();
                            // The position is read from the shared cursor when the success
                            // callback runs, and turned into a 1-based index.
                            deletedInfo.curPosotion = cursor.getPosition() + 1;
                            deletedInfo.totalCount = totalCnt;
                            broadcastMessage(YYAlbumConstants.MSG_FILE_DELETED, deletedInfo, null);
                        }
                        
                        @Override
                        public void onOpFailed(int failCode) {
                        }
                    });
                }
                
                // With nothing to delete a single 0-of-0 progress message still goes out, so
                // listeners always get at least one MSG_FILE_DELETED.
                if(totalCnt == 0) {
                    DeletedFileInfo deletedInfo = new DeletedFileInfo();
                    deletedInfo.curPosotion = totalCnt;
                    deletedInfo.totalCount = totalCnt;
                    broadcastMessage(YYAlbumConstants.MSG_FILE_DELETED, deletedInfo, null);
                }
                
                cursor.close();
            }
        }
    }
    
    /**
     * Removes the photo through PhotoModel before trying to delete each matched file path;
     * MSG_FILE_DELETED is sent here with no DeletedFileInfo, and it is sent even when no row
     * matched.
     */
    public void deleteUploadedFileInLocal(String fileMd5) {
        SQLiteDatabase db = mNetModel.getUserDatabase();
        String sql = "select file_info.[path] from photo_info left join file_info on photo_info.[photo_md5] = "
                   + "file_info.[photo_md5] where photo_info.[incloud]=2 and photo_info.[inlocal]=1 and "
                   + "photo_info.[photo_md5] = ?;";
        if(null != db) {
            Cursor cursor = db.rawQuery(sql, new String[] { fileMd5 });
            if(null != cursor) {
                mPhotoModel.deleteLocalPhoto(fileMd5, null);
                int idxPath = cursor.getColumnIndex("path");
                while(cursor.moveToNext()) {
                    String path = cursor.getString((idxPath));
                    PhotoDelUtils.tryLocalDelete(fileMd5, path, 0, null);
                }
            
                cursor.close();
                broadcastMessage(YYAlbumConstants.MSG_FILE_DELETED, null, null);
            }
        }
    }
    
    /**
     * Runs through VLTaskScheduler: removes this user's upload_list rows with TASK_CANCELLED
     * status, then calls doAutoBackupTask, so the task starts only if isSatisfyAutoBackup holds;
     * without a database nothing happens.
     */
    public void startUploadAllFiles() {
        VLTaskScheduler.instance.schedule(0, 3, new VLBlock() {
            @Override
            protected void process(boolean canceled) {
                SQLiteDatabase db = mNetModel.getUserDatabase();
                String sql = "delete from upload_list where upload_list.[uid] = ? and upload_list.[upload_status] = ?;";
                if(null != db) {
                  int  uid = getModel(NetModel.class).sdkUserData().uid;
                  db.execSQL(sql, new Object[]{uid, TaskStatus.TASK_CANCELLED.getValue()});
                  
                  doAutoBackupTask();
                }
            }
        });
    }
    
    /**
     * Does nothing when UploadModel was not found in onCreate.
     */
    public void pauseUploadFileOnlyInLocal() {
        if(null != mUploadModel) {
            VLTaskScheduler.instance.schedule(0, 3, new VLBlock() {
                @Override
                protected void process(boolean canceled) {
                    VLDebug.logD("pauseUploadFileOnlyInLocal");
                    // Runs through the scheduler rather than on the caller's thread; OP_TYPE_BACKUP
                    // selects which upload tasks are paused and is the same value
                    // continueUploadFileOnlyInLocal resumes.
                    mUploadModel.pauseUploadFile(FileOpType.OP_TYPE_BACKUP);
                }
            });
        }
    }
    
    public void continueUploadFileOnlyInLocal() {
        if(null != mUploadModel) {
            VLTaskScheduler.instance.schedule(0, 3, new VLBlock() {
                @Override
                protected void process(boolean canceled) {
                    VLDebug.logD("continueUploadFileOnlyInLocal");
                    mUploadModel.resumeUploadTasks(FileOpType.OP_TYPE_BACKUP);
                }
            });
        }
    }
    
    /**
     * Needs mAutoBackupEnable, then applies the one rule matching the two flags; Wi-Fi-only rules
     * also need mBatteryOkay and charging-only rules need mCharging. With charging-only on,
     * Wi-Fi-only off, mCharging true and any network up the result is true; the same with
     * mCharging false gives false. wifiOk and netOk are only logged, and each rule queries the
     * network again.
     */
    public boolean isSatisfyAutoBackup() {
        boolean result = false;
        
        boolean wifiOk = NetworkStatUtils.isWifiAvailable(app());
        boolean netOk = NetworkStatUtils.isNetworkAvailable(app());
        
        VLDebug.logD("isSatisfyAutoBackup:mUploadOnlyCharging=" +mUploadOnlyCharging + ",mUploadOnlyWifi=" + mUploadOnlyWifi
                + ",mCharging=" + mCharging + ",mBatteryOkay=" + mBatteryOkay + ",wifiOk=" + wifiOk
                + ",netOk=" + netOk + ",enable autoback = " + mAutoBackupEnable);
        
        if(mAutoBackupEnable) {
            if(!mUploadOnlyCharging && !mUploadOnlyWifi && NetworkStatUtils.isNetworkAvailable(app())) {  //无线、充电无影响
               result = true;
            } else if(true == mUploadOnlyCharging && !mUploadOnlyWifi && mCharging && NetworkStatUtils.isNetworkAvailable(app())) { //仅限充电
               result = true;
            } else if(!mUploadOnlyCharging && true == mUploadOnlyWifi && mBatteryOkay && NetworkStatUtils.isWifiAvailable(app())) {  //仅限无线
                result = true;
            } else if(true == mUploadOnlyCharging && true == mUploadOnlyWifi && mCharging && mBatteryOkay && NetworkStatUtils.isWifiAvailable(app())) {   //无线且充电
                result = true;
            }
        }
        
        return result;
    }
    
    private void onStateChanged() {
        // Does nothing unless loginST() is 2; MSG_LOGIN_ST_ONLINED calls this again so the state
        // is checked after that.
        if(mNetModel.loginST() == 2) {
            // Locks on this so checks coming from the receiver, the Wi-Fi listener and the setters
            // do not interleave their resume and pause decisions.
            synchronized (this) {
                boolean isSatify = isSatisfyAutoBackup();
                VLDebug.logD("isSatisfyAutoBackup = " + isSatify);
                // When conditions hold, paused backup uploads resume first, and the task is woken
                // and run only after local sync is done; otherwise backup uploads are paused.
                if(isSatify) {
                    continueUploadFileOnlyInLocal();
                    if(mPhotoModel.isLSyncDone()) {
                        mAutoBackupTask.wakeup();
                        mAutoBackupTask.requestRun(null, null);
                    }
                } else {
                    pauseUploadFileOnlyInLocal();
                }
            }
        }
    }
    
    /**
     * Progress payload for MSG_FILE_DELETED: curPosotion is 1-based, out of totalCount.
     */
    class DeletedFileInfo {
        public int curPosotion;
        public int totalCount;
    }
    
    public boolean isFAQVisited() {
    	boolean result = app().getSharedPreferences(SETTING_PREFS_NAME, Context.MODE_PRIVATE).getBoolean("isFAQVisited", false);
    	
    	return result;
    }
    
    public boolean isSpaceVisited() {
    	boolean result = app().getSharedPreferences(SETTING_PREFS_NAME, Context.MODE_PRIVATE).getBoolean("isSpaceVisited", false);
    	
    	return result;
    }
    
    public void setFAQVisited() {
    	SharedPreferences sp = app().getSharedPreferences(SETTING_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isFAQVisited", true);
        editor.commit();
	}
    
    public void setSpaceVisited() {
    	SharedPreferences sp = app().getSharedPreferences(SETTING_PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean("isSpaceVisited", true);
    	editor.commit();
    }
    
    /**
     * Turns battery broadcasts into mBatteryOkay and mCharging, and calls onStateChanged only when
     * either flag flips or a re-check is pending in mBatteryChange.
     */
    public class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean preBatteryOkay = mBatteryOkay;
            boolean preCharging = mCharging;
            if(Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
                mBatteryOkay = false;
            } else if(Intent.ACTION_BATTERY_OKAY.equals(intent.getAction())) {
                mBatteryOkay = true;
            } else if(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_NOT_CHARGING);
                
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                
                // EXTRA_LEVEL is compared with 20 directly, so a level of 19 marks the battery low
                // and 20 marks it okay; a missing extra reads as 0.
                mBatteryOkay =  level >= 20;
                
                if(BatteryManager.BATTERY_STATUS_CHARGING == batteryStatus) {
                    mCharging = true;
                } else if(BatteryManager.BATTERY_STATUS_NOT_CHARGING == batteryStatus) {
                    mCharging = false;
                } else {
                    int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
                    boolean acCharge = chargePlug ==BatteryManager.BATTERY_PLUGGED_AC;
                    mCharging = usbCharge || acCharge;
                }
            }
            
            // A pending forced re-check stays set through this test, so it is not lost when
            // nothing flipped.
            if(!mBatteryChange) {
                mBatteryChange = (preBatteryOkay != mBatteryOkay) || (preCharging != mCharging);
            }
            
            if(mBatteryChange) {
                onStateChanged();
                mBatteryChange = false;
            }
        }
    }
}
