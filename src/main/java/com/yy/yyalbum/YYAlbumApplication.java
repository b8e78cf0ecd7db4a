/*
 * Application subclass that prepares the process at startup. It computes sizes and, when
 * VLDebug.DEBUG is set, turns on StrictMode logging. It then picks a log level and clears
 * notifications this app left behind. It registers seventeen model classes with the model manager,
 * which other code fetches by class through getModel, and it configures log rotation and retention
 * on its own. Its update checker sends the running version to the LBS service, compares the reply
 * with the running version code and fills a VLUpdateCheckRes. On every outcome handled here,
 * including a failed request, it then reports success to a non-null handler.
 */
package com.yy.yyalbum;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;

import com.yy.sdk.lbs.proto.PAppCheckVersionRes;
import com.yy.sdk.req.ResResultListener;
import com.yy.sdk.util.DebugNotify;
import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.cache.CacheModel;
import com.yy.yyalbum.face.FaceModel;
import com.yy.yyalbum.file.download.DownloadModel;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.gram.GramModel;
import com.yy.yyalbum.im.ImModel;
import com.yy.yyalbum.imagefilter.ImageFilterModel;
import com.yy.yyalbum.local.BackupModel;
import com.yy.yyalbum.misc.MiscModel;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.photolist.CalcSize;
import com.yy.yyalbum.privacy.PrivacyModel;
import com.yy.yyalbum.setting.SettingModel;
import com.yy.yyalbum.sns.share.ShareModel;
import com.yy.yyalbum.space.SpaceModel;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLUpdateChecker;

import org.json.JSONException;
import org.json.JSONObject;

public class YYAlbumApplication extends VLApplication {

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();

        CalcSize.calc(this);

        // StrictMode exists from API level 9, hence the SDK check; both policies use penaltyLog
        // alone, so violations are logged rather than ending the process.
        if (VLDebug.DEBUG && Build.VERSION.SDK_INT >= 9) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }

        if (VLDebug.DEBUG) {
            VLDebug.setLogLevel(5);
        }
        else {
            VLDebug.setLogLevel(3);
        }
        
        // cancelAll removes each notification this app has posted, so none from an earlier run
        // stays visible after a restart.
        NotificationManager notifyManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notifyManager.cancelAll();
    }

    @Override
    public void onTerminate() {
        DebugNotify.hideConnNotification(this);
        
        super.onTerminate();
    }

    @Override
    protected void onConfigLogger() {
        VLDebug.setLogLevel(5);
        // Worked numbers: 1024 * 1024 * 10 = 10,485,760 bytes per log file before rotation, and 3
        // * 24 * 3600 = 259,200 seconds, which is three days of kept logs.
        VLDebug.setLogRotateSize(1024 * 1024 * 10);
        VLDebug.setLogPreserveSecs(3 * 24 * 3600);
    }

    @Override
    public void onConfigModels() {
        // Classes later looked up with getModel, such as NetModel in the update checker below,
        // appear in this list.
        mModelManager.registerModel(NetModel.class);
        mModelManager.registerModel(UserInfoModel.class);
        mModelManager.registerModel(PhotoModel.class);
        mModelManager.registerModel(FaceModel.class);
        mModelManager.registerModel(AlbumModel.class);
        mModelManager.registerModel(CacheModel.class);
        mModelManager.registerModel(UploadModel.class);
        mModelManager.registerModel(DownloadModel.class);
        mModelManager.registerModel(ShareModel.class);
        mModelManager.registerModel(SettingModel.class);
        mModelManager.registerModel(ImModel.class);
        mModelManager.registerModel(MiscModel.class);
        mModelManager.registerModel(PrivacyModel.class);
        mModelManager.registerModel(ImageFilterModel.class);
        mModelManager.registerModel(GramModel.class);
        mModelManager.registerModel(SpaceModel.class);
        mModelManager.registerModel(BackupModel.class);
    }

    @Override
    protected VLUpdateChecker onConfigUpdateChecker() {
        return new VLUpdateChecker() {
            // Keys read from the JSON object carried in the reply's jsonData field.
            private static final String KEY_VER_NAME = "VersionName";
            private static final String KEY_MD5 = "md5";
            private static final String KEY_EXPLAIN = "Explain";

            @Override
            protected void onUpdateCheck(final VLUpdateCheckRes checkRes, final VLResHandler resHandler) {
                // mCheckRes starts at 0, and each branch below that offers no update writes 0
                // again. The title and labels set here are defaults; only the title is replaced
                // when a newer version is found.
                checkRes.mCheckRes = 0;
                checkRes.mPromptTitle = "YY相册升级";
                checkRes.mPromptMessageNoNeed = "您使用的已经是最新版本";
                checkRes.mPromptLabelUpdate = "立即下载";
                checkRes.mPromptLabelIgnore = "以后再说";
                checkRes.mPromptLabelBackgroundDownload = "后台下载";
                checkRes.mPromptLabelCancelDownload = "取消";

                final String curVerName = appVersionName();
                final int curVerCode = appVersionCode();

                final NetModel netModel = getModel(NetModel.class);

                netModel.lbs().checkVersion(netModel.sdkUserData().uid, curVerCode, curVerName, new ResResultListener<PAppCheckVersionRes>() {
                    @Override
                    public void onOpSuccess(PAppCheckVersionRes res) {
                        // A reply missing either the download url or the JSON payload counts as no
                        // update: the result stays 0 and the handler is still told of success.
                        if (TextUtils.isEmpty(res.url) || TextUtils.isEmpty(res.jsonData)) {
                            checkRes.mCheckRes = 0;
                            if (resHandler != null) {
                                resHandler.handlerSuccess();
                            }
                            return;
                        }

                        try {
                            String downloadUrl = res.url;
                            // getString throws JSONException when a key is absent, which reaches
                            // the catch below with result 0. All three values are read before any
                            // field of checkRes changes, so a partial reply leaves no download
                            // data behind.
                            JSONObject json = new JSONObject(res.jsonData);
                            String newVerName = json.getString(KEY_VER_NAME);
                            String md5 = json.getString(KEY_MD5);
                            String updateText = json.getString(KEY_EXPLAIN);

                            // The minimum test comes first. With minimum 100 and versionCode 130,
                            // a running code of 95 or 100 gets 2 with the forced message, 120 gets
                            // 1 with the suggest message, and 130 or more falls to 0.
                            if (curVerCode <= res.minimum) {
                                checkRes.mCheckRes = 2;
                                checkRes.mNewVersionCode = res.versionCode;
                                checkRes.mPromptTitle = "新版本 " + newVerName;
                                checkRes.mPromptMessageForced = updateText;
                                checkRes.mDownloadUrl = downloadUrl;
                                // Both update branches use the same fixed file under external
                                // storage and store the md5 from the reply beside it.
                                checkRes.mDownloadFilepath = Environment.getExternalStorageDirectory().getPath() + "/yyalbum/update/yyalbum.apk";
                                checkRes.mDownloadFileMd5 = md5;
                            }
                            else if (curVerCode < res.versionCode) {
                                checkRes.mCheckRes = 1;
                                checkRes.mNewVersionCode = res.versionCode;
                                checkRes.mPromptTitle = "新版本 " + newVerName;
                                checkRes.mPromptMessageSuggest = updateText;
                                checkRes.mDownloadUrl = downloadUrl;
                                checkRes.mDownloadFilepath = Environment.getExternalStorageDirectory().getPath() + "/yyalbum/update/yyalbum.apk";
                                checkRes.mDownloadFileMd5 = md5;
                            }
                            else {
                                checkRes.mCheckRes = 0;
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            checkRes.mCheckRes = 0;
                        }

                        if (resHandler != null) {
                            resHandler.handlerSuccess();
                        }
                    }

                    @Override
                    public void onOpFailed(int reqSeq, int reason) {
                        checkRes.mCheckRes = 0;
                        if (resHandler != null) {
                            resHandler.handlerSuccess();
                        }
                    }
                });
            }
        };
    }
}
