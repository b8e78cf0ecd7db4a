package com.yy.yyalbum.vl;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Base activity: reports its lifecycle to VLApplication, routes app-wide messages to onMessage,
 * refreshes in two stages (onUpdatePrepare on thread 1, onUpdateUi on the main thread while
 * resumed) and marshals dialogs and toasts onto the main thread, so they may be called from any
 * thread.
 */
public class VLActivity extends FragmentActivity implements VLMessageManager.VLMessageHandler {
	/**
	 * Only touched on the main thread, through runOnMain or onDestroy.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Set in onResume, cleared in onPause; onUpdateUi runs only while it is true.
	 */
	private boolean mResumed;
	private boolean mFinished;
	/**
	 * Stays false until the first prepare has landed, so notifyUpdate does nothing before that.
	 */
	private boolean mPrepared;

	// Blocks from scheduleMain; those still waiting are cancelled with process(true) on destroy.
	private final ArrayList<VLBlock> mMainBlocks = new ArrayList<VLBlock>();

	/**
	 * The result of the last onUpdatePrepare, set on the main thread before onUpdateUi.
	 */
	protected Object mPreparedData;

	public <T> T getModel(Class<T> modelClass) {
		return VLApplication.instance().getModel(modelClass);
	}

	public VLMessageManager getMessageManager() {
		return VLApplication.instance().getMessageManager();
	}

	public void registerMessageIds(int... msgIds) {
		getMessageManager().registerMessageHandler(this, msgIds);
	}

	@Override
	public void onMessage(int msgId, Object msgParam) {
	}

	protected void broadcastMessage(int msgId, Object msgParam, VLResHandler resHandler) {
		getMessageManager().broadcastMessage(msgId, msgParam, resHandler);
	}

	public boolean isFinished() {
		// mFinished is set in onDestroy; isFinishing covers the time between finish() and destroy.
		return mFinished || isFinishing();
	}

	/**
	 * The list is cleared only on destroy, so every block passed here is kept until then.
	 */
	public VLBlock scheduleMain(int delayInMs, VLBlock block) {
		synchronized (mMainBlocks) {
			mMainBlocks.add(block);
		}
		// Thread 0 is the main thread, which runOnMain and notifyUpdate rely on as well.
		return VLTaskScheduler.instance.schedule(delayInMs, 0, block);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Listed before the subclass goes on, so a finishAllActivies right after super.onCreate
		// finishes this activity too.
		VLApplication.instance().onActivityCreate(this);
		// Posted, so onUpdatePrepare starts only after the subclass's onCreate has finished.
		VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				notifyReload();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		VLApplication.instance().onActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before notifyUpdate, so the posted block sees the activity as resumed.
		mResumed = true;
		VLApplication.instance().onActivityResume(this);
		VLUmengAdapter.onActivityResume(this);
		// Shows data prepared while paused; does nothing while the first prepare is still running.
		notifyUpdate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Prepared data still arrives while paused, but onUpdateUi waits for the next resume.
		mResumed = false;
		VLUmengAdapter.onActivityPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		VLApplication.instance().onActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// From here isFinished is true, so getCurrentActivity skips this activity before it is
		// removed.
		mFinished = true;
		ArrayList<VLBlock> blocks;
		synchronized (mMainBlocks) {
			// Copied and cleared under the lock, then cancelled outside it, because cancelling
			// runs process(true) on each block.
			blocks = new ArrayList<VLBlock>(mMainBlocks);
			mMainBlocks.clear();
		}
		for (VLBlock block : blocks) {
			VLTaskScheduler.instance.cancel(block, true);
		}
		// No app-wide messages reach this activity after this.
		getMessageManager().unregisterMessageHandler(this);
		if (mProgressDialog != null) {
			VLDialog.hideProgressDialog(mProgressDialog);
			mProgressDialog = null;
		}
		VLApplication.instance().onActivityDestroy(this);
	}

	/**
	 * onUpdatePrepare runs on thread 1; its result becomes mPreparedData on the main thread, then
	 * onUpdateUi runs if the activity is resumed.
	 */
	public void notifyReload() {
		VLTaskScheduler.instance.schedule(0, 1, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				// Runs off the main thread, so it must not touch views; the result reaches the UI
				// only through mPreparedData.
				final Object data = onUpdatePrepare();
				VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
					@Override
					protected void process(boolean canceled) {
						// Stored even while paused, so the next resume shows it.
						mPreparedData = data;
						mPrepared = true;
						if (mResumed) {
							onUpdateUi();
						}
					}
				});
			}
		});
	}

	/**
	 * Runs onUpdateUi again with the data already prepared; nothing happens before the first
	 * prepare has finished.
	 */
	public void notifyUpdate() {
		VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				if (mResumed && mPrepared) {
					onUpdateUi();
				}
			}
		});
	}

	protected Object onUpdatePrepare() {
		return null;
	}

	protected void onUpdateUi() {
	}

	public void startActivity(Class<?> activityType) {
		startActivity(new Intent(this, activityType));
	}

	public void showKeyboard() {
		// Stays in force for this window until another soft input mode is set.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	public void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		// Without a focused view there is no window token to hide the keyboard for.
		if (focus != null) {
			inputManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void showToast(final String msg) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(VLActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void showToast(final int resId) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(VLActivity.this, resId, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void showAlertDialog(final String title, final CharSequence message, final boolean cancelable,
			final VLResHandler resHandler) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				VLDialog.showAlertDialog(VLActivity.this, title, message, cancelable, resHandler);
			}
		});
	}

	public void showOkCancelDialog(final String title, final CharSequence message, final String okLabel,
			final String cancelLabel, final boolean cancelable, final VLResHandler resHandler) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				VLDialog.showOkCancelDialog(VLActivity.this, title, message, okLabel, cancelLabel, cancelable, resHandler);
			}
		});
	}

	public void showProgressDialog(String title, String message, boolean cancelable) {
		showProgressDialog(title, message, cancelable, null);
	}

	/**
	 * One progress dialog is tracked; a new one replaces the previous one.
	 */
	public void showProgressDialog(final String title, final String message, final boolean cancelable,
			final DialogInterface.OnCancelListener cancelListener) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// The old dialog is dismissed first; otherwise it would stay on screen with
				// nothing tracking it.
				hideProgressDialogNow();
				mProgressDialog = VLDialog.showProgressDialog(VLActivity.this, title, message, cancelable);
				if (cancelListener != null) {
					// VLDialog.showProgressDialog sets no cancel listener, so this is the only
					// one.
					mProgressDialog.setOnCancelListener(cancelListener);
				}
			}
		});
	}

	/**
	 * Null labels leave out their buttons.
	 */
	public void showOkCancelProgressDialog(final String title, final String message, final String okLabel,
			final String cancelLabel, final boolean cancelable, final VLResHandler resHandler) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				hideProgressDialogNow();
				// This dialog reports back presses to resHandler through its own cancel listener.
				mProgressDialog = VLDialog.showOkCancelProgressDialog(VLActivity.this, title, message, okLabel,
						cancelLabel, cancelable, resHandler);
			}
		});
	}

	public void updateProgressDialog(final String title, final String message) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// Does nothing once the dialog has been hidden or if none was shown.
				if (mProgressDialog != null) {
					VLDialog.updateProgressDialog(mProgressDialog, title, message);
				}
			}
		});
	}

	public void hideProgressDialog() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				hideProgressDialogNow();
			}
		});
	}

	private void hideProgressDialogNow() {
		if (mProgressDialog != null) {
			VLDialog.hideProgressDialog(mProgressDialog);
			mProgressDialog = null;
		}
	}

	// Runs at once on the main thread, otherwise posted to it.
	private void runOnMain(final Runnable r) {
		if (VLUtils.threadInMain()) {
			r.run();
		}
		else {
			VLTaskScheduler.instance.run(0, new VLBlock() {
				@Override
				protected void process(boolean canceled) {
					r.run();
				}
			});
		}
	}
}
