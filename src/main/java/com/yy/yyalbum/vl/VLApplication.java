package com.yy.yyalbum.vl;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * The application singleton: owns the model, message and database managers and the shared HTTP
 * client, and tracks the live VLActivities.
 */
public abstract class VLApplication extends Application {
	/**
	 * Set in the constructor, so it is null only before the Application object exists.
	 */
	private static VLApplication sInstance;

	protected VLModelManager mModelManager;
	private VLMessageManager mMessageManager;
	private VLDBManager mDBManager;
	private VLHttpClient mHttpClient;
	private VLUpdateChecker mUpdateChecker;

	// Live activities, oldest first; a resumed activity moves to the end.
	private final ArrayList<VLActivity> mActivities = new ArrayList<VLActivity>();
	private int mStartedCount;

	/**
	 * Set here rather than in onCreate: content providers are created before onCreate and may
	 * already ask for the instance.
	 */
	public VLApplication() {
		sInstance = this;
	}

	public static VLApplication instance() {
		return sInstance;
	}

	public static boolean isDebugBuild() {
		// Reads the debuggable flag of the installed package, not BuildConfig.
		return (sInstance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * The managers exist before the models are created, because NetModel.onAfterCreate may
	 * already open the user database and broadcast.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		if (sInstance == null) {
			sInstance = this;
		}
		// Logging is configured first, so the managers and models below can already log.
		onConfigLogger();

		mMessageManager = new VLMessageManager();
		mModelManager = new VLModelManager();
		mDBManager = new VLDBManager(this);
		mHttpClient = new VLHttpClient();
		// Called only for its side effect: the handlers for threads 0 to 3 exist before any model
		// schedules work.
		for (int i = 0; i < 4; i++) {
			VLTaskScheduler.instance.getHandler(i);
		}

		// The subclass registers its models here, before createAndInitModels creates them.
		onConfigModels();
		mModelManager.createAndInitModels();

		VLUmengAdapter.onApplicationCreate(this);
		// Null unless a subclass overrides it; updateCheckStart then does nothing.
		mUpdateChecker = onConfigUpdateChecker();
	}

	protected void onConfigLogger() {
	}

	protected abstract void onConfigModels();

	protected VLUpdateChecker onConfigUpdateChecker() {
		return null;
	}

	public VLModelManager getModelManager() {
		return mModelManager;
	}

	public VLMessageManager getMessageManager() {
		return mMessageManager;
	}

	public VLDBManager getDBManager() {
		return mDBManager;
	}

	public VLHttpClient getHttpClient() {
		return mHttpClient;
	}

	public <T> T getModel(Class<T> modelClass) {
		return mModelManager.getModel(modelClass);
	}

	public void broadcastMessage(int msgId, Object msgParam, VLResHandler resHandler) {
		mMessageManager.broadcastMessage(msgId, msgParam, resHandler);
	}

	/**
	 * A delay of 0 is a manual check, which also reports that no update is needed.
	 */
	public void updateCheckStart(int delayInMs) {
		if (mUpdateChecker != null) {
			mUpdateChecker.start(delayInMs);
		}
	}

	public void showToast(final String msg) {
		// Posted, so this may be called from any thread.
		VLTaskScheduler.instance.run(0, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				Toast.makeText(VLApplication.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	public int screenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public float screenDensity() {
		return getResources().getDisplayMetrics().density;
	}

	/**
	 * The app's folder on external storage, without a trailing slash; created if missing.
	 */
	public String getExternalAppHomeDir() {
		// Built even without a mounted card; mkdirs then fails, and the path is returned anyway.
		String dir = Environment.getExternalStorageDirectory().getPath() + "/yyalbum";
		new File(dir).mkdirs();
		return dir;
	}

	public String appVersionName() {
		PackageInfo info = packageInfo();
		// An empty name and code 0 mean the package info could not be read.
		return info == null ? "" : info.versionName;
	}

	public int appVersionCode() {
		PackageInfo info = packageInfo();
		return info == null ? 0 : info.versionCode;
	}

	private PackageInfo packageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The most recently resumed live activity, or the last created one if none was resumed since;
	 * finishing activities are skipped. Null when there is none.
	 */
	public synchronized VLActivity getCurrentActivity() {
		// Searched from the end, so the most recently resumed live activity wins.
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			VLActivity activity = mActivities.get(i);
			if (!activity.isFinished()) {
				return activity;
			}
		}
		return null;
	}

	public synchronized int getActivityCount() {
		return mActivities.size();
	}

	public boolean isTopActivity(Activity activity) {
		// A finishing activity is never top, since getCurrentActivity skips it.
		return activity == getCurrentActivity();
	}

	/**
	 * Finishes every live activity except the given one (may be null).
	 */
	public void finishAllActivies(Activity except) {
		ArrayList<VLActivity> activities;
		synchronized (this) {
			// Copied under the lock and finished outside it, because each finish ends in
			// onActivityDestroy changing the list.
			activities = new ArrayList<VLActivity>(mActivities);
		}
		for (VLActivity activity : activities) {
			if (activity != except) {
				activity.finish();
			}
		}
	}

	/**
	 * True while no activity is started.
	 */
	public synchronized boolean isBackground() {
		// Counted only from the onStart and onStop of VLActivities.
		return mStartedCount == 0;
	}

	synchronized void onActivityCreate(VLActivity activity) {
		mActivities.add(activity);
	}

	synchronized void onActivityStart(VLActivity activity) {
		mStartedCount++;
	}

	synchronized void onActivityResume(VLActivity activity) {
		// Removing and then adding moves it to the end and keeps at most one entry per activity.
		mActivities.remove(activity);
		mActivities.add(activity);
	}

	synchronized void onActivityStop(VLActivity activity) {
		mStartedCount--;
	}

	synchronized void onActivityDestroy(VLActivity activity) {
		mActivities.remove(activity);
	}
}
