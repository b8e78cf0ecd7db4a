/*
 * Base fragment that records its own lifecycle stage in mFragmentState, hooks into the
 * application-wide message and model managers, and offers helpers for toasts, dialogs and the soft
 * keyboard. Subclasses refresh through two hooks: notifyReload runs onUpdatePrepare and then
 * onUpdateUi, while notifyUpdate runs only onUpdateUi. Both call onUpdateUi only while the
 * fragment is in the resumed stage. onCreateView triggers the first reload and each onResume
 * triggers an update. Handlers registered through registerMessageIds are removed in onDestroy.
 * Each toast and dialog helper does its work directly on the main thread and otherwise hands the
 * same steps to VLTaskScheduler.
 */
package com.yy.yyalbum.vl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class VLFragment extends Fragment implements VLMessageManager.VLMessageHandler {
	/**
	 * The one progress dialog this fragment tracks; the show helpers hide any previous one before
	 * storing the new dialog, and hideProgressDialog sets it back to null.
	 */
	private ProgressDialog mProgressDialog;
	
    /**
     * One value per lifecycle callback; each override below sets the matching value after calling
     * super.
     */
    public enum FragmentState {
        FragmentInited, FragmentAttached, FragmentCreated, FragmentCreateViewed, FragmentStarted, FragmentResumed,
        FragmentPaused, FragmentStopped, FragmentDestroyViewed, FragmentDestroyed, FragmentDetached
    }

	/**
	 * Stays FragmentInited until onAttach runs; notifyReload and notifyUpdate compare it against
	 * FragmentResumed before calling onUpdateUi.
	 */
	private FragmentState mFragmentState = FragmentState.FragmentInited;
	private VLMessageManager mMessageManager;
	private VLModelManager mModelManager;
	
	/**
	 * Set by registerMessageIds so that onDestroy unregisters only when something was registered.
	 */
	private boolean mMessageRegistered;
	
	public VLFragment() {
		super();
		
		// Both managers are read from the VLApplication singleton during construction, so that
		// instance must already exist when a fragment is created.
		mMessageManager = VLApplication.instance().getMessageManager();
		mModelManager = VLApplication.instance().getModelManager();

		mMessageRegistered = false;
	}
	
	/**
	 * Throws ClassCastException if the host activity is not a VLActivity, and yields null while
	 * the fragment is detached.
	 */
	public VLActivity getVLActivity() {
		return (VLActivity)this.getActivity();
	}
	
	public <T> T getModel(Class<T> modelClass) {
		return mModelManager.getModel(modelClass);
	}

	/**
	 * Each call passes its ids to the shared manager; the flag stays true afterwards.
	 */
	public void registerMessageIds(int... messageIds) {
		mMessageManager.registerMessageHandler(this, messageIds);
		mMessageRegistered = true;
	}

	/**
	 * Empty default; subclasses override it to react to the ids they registered.
	 */
	@Override
	public void onMessage(int msgId, Object msgParam) {
		
	}
	
	protected void broadcastMessage(int msgId, Object msgParam, VLResHandler resHandler) {
		mMessageManager.broadcastMessage(msgId, msgParam, resHandler);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        mFragmentState = FragmentState.FragmentAttached;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mFragmentState = FragmentState.FragmentCreated;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		mFragmentState = FragmentState.FragmentCreateViewed;
		// The reload is handed to the scheduler rather than called inline while the view is still
		// being created.
		VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				notifyReload();
			}
		});
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
        mFragmentState = FragmentState.FragmentStarted;
	}

	@Override
	public void onResume() {
		super.onResume();
        mFragmentState = FragmentState.FragmentResumed;
        // The state is set before this call because notifyUpdate returns early unless it is
        // FragmentResumed.
        notifyUpdate();
	}

	
	@Override
	public void onPause() {
		super.onPause();
        mFragmentState = FragmentState.FragmentPaused;
	}

	@Override
	public void onStop() {
		super.onStop();
        mFragmentState = FragmentState.FragmentStopped;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        mFragmentState = FragmentState.FragmentDestroyViewed;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        mFragmentState = FragmentState.FragmentDestroyed;

        // A fragment that never called registerMessageIds skips the manager here.
        if (mMessageRegistered) {
        	mMessageManager.unregisterMessageHandler(this);
        }
	}

	@Override
	public void onDetach() {
		super.onDetach();
        mFragmentState = FragmentState.FragmentDetached;
	}

	/**
	 * Asks the host window to keep the soft keyboard visible; nothing happens while the fragment
	 * is detached.
	 */
	public void showKeyboard() {
		Activity act = getActivity();
		if (act != null) {
			act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}
	
	public void hideKeyboard() {
		Activity act = getActivity();
		if (act == null) return;
		
	    InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Hiding needs a window token, so nothing happens when no view in the activity has focus.
	    View focus = act.getCurrentFocus();
	    if(focus != null) {
	        inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 
	                InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}

	public void showToast(final String msg) {
		// Toasts are dropped when the fragment is not visible or has no activity. The activity is
		// captured in a final local so the scheduled block uses that same instance.
		if (!isVisible()) return;
	
		final Activity act = getActivity();
		if (act == null) return;
		
		if (VLUtils.threadInMain()) {
			Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
		}
		else {
			VLTaskScheduler.instance.run(0, new VLBlock() {
				@Override
				protected void process(boolean canceled) {
					Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Same path as the String overload, using a string resource id instead of text.
	 */
	public void showToast(final int resId) {
		if (!isVisible()) return;

		final Activity act = getActivity();
		if (act == null) return;
		
		if (VLUtils.threadInMain()) {
			Toast.makeText(act, resId, Toast.LENGTH_LONG).show();
		}
		else {
			VLTaskScheduler.instance.run(0, new VLBlock() {
				@Override
				protected void process(boolean canceled) {
					Toast.makeText(act, resId, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	public void showOkCancelProgressDialog(final String title, final String message,
			final String okLabel, final String cancelLabel, final boolean cancelable,
			final VLResHandler resHandler) {
		final Activity act = getActivity();
		// Dialogs need a host activity; while the fragment is detached nothing is shown.
		if (act == null) return;

		if (VLUtils.threadInMain()) {
			// The previously tracked dialog is hidden first, so replacing it does not leave the
			// old one on screen.
			if (mProgressDialog != null) {
				VLDialog.hideProgressDialog(mProgressDialog);
				mProgressDialog = null;
			}
			mProgressDialog = VLDialog.showOkCancelProgressDialog(act, title, message, okLabel, cancelLabel, cancelable, resHandler);
		}
		else {
			// The replace steps are repeated inside the block because the field may change between
			// scheduling and running.
			VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
				@Override
				protected void process(boolean canceled) {
					if (mProgressDialog != null) {
						VLDialog.hideProgressDialog(mProgressDialog);
						mProgressDialog = null;
					}
					mProgressDialog = VLDialog.showOkCancelProgressDialog(act, title, message, okLabel, cancelLabel, cancelable, resHandler);
				}
			});
		}
	}
	
	public void showOkCancelDialog(final String title, final String message,
			final String okLabel, final String cancelLabel, final boolean cancelable,
			final VLResHandler resHandler) {
		final Activity act = getActivity();
		if (act == null) return;

		if (VLUtils.threadInMain()) {
			VLDialog.showOkCancelDialog(act, title, message, okLabel, cancelLabel, false, resHandler);
		}
		else {
			VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
				@Override
				protected void process(boolean canceled) {
					VLDialog.showOkCancelDialog(act, title, message, okLabel, cancelLabel, false, resHandler);
				}
			});
		}
	}

	public void showAlertDialog(final String title, final String message, final boolean cancelable,
			final VLResHandler resHandler) {
		final Activity act = getActivity();
		if (act == null) return;

		if (VLUtils.threadInMain()) {
			VLDialog.showAlertDialog(act, title, message, cancelable, resHandler);
		}
		else {
			VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
				@Override
				protected void process(boolean canceled) {
					VLDialog.showAlertDialog(act, title, message, cancelable, resHandler);
				}
			});
		}
	}

	public void showProgressDialog(final String title, final String message, final boolean cancelable) {
		final Activity act = getActivity();
		if (act == null) return;

		if (VLUtils.threadInMain()) {
			if (mProgressDialog != null) {
				VLDialog.hideProgressDialog(mProgressDialog);
				mProgressDialog = null;
			}
			mProgressDialog = VLDialog.showProgressDialog(act, title, message, cancelable);
		}
		else {
			VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
				@Override
				protected void process(boolean canceled) {
					if (mProgressDialog != null) {
						VLDialog.hideProgressDialog(mProgressDialog);
						mProgressDialog = null;
					}
					mProgressDialog = VLDialog.showProgressDialog(act, title, message, cancelable);
				}
			});
		}
	}

	public void updateProgressDialog(final String title, final String message) {
		final Activity act = getActivity();
		// Returns early when no dialog is tracked. The scheduled block checks the field again
		// because hideProgressDialog may clear it before the block runs.
		if (act == null || mProgressDialog == null) return;

		if (VLUtils.threadInMain()) {
			if (mProgressDialog != null) {
				VLDialog.updateProgressDialog(mProgressDialog, title, message);
			}
		}
		else {
			VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
				@Override
				protected void process(boolean canceled) {
					if (mProgressDialog != null) {
						VLDialog.updateProgressDialog(mProgressDialog, title, message);
					}
				}
			});
		}
	}

	public void hideProgressDialog() {
		// No activity check is needed here because only the stored dialog is touched.
		if (mProgressDialog == null) return;

		if (VLUtils.threadInMain()) {
			if (mProgressDialog != null) {
				VLDialog.hideProgressDialog(mProgressDialog);
				mProgressDialog = null;
			}
		}
		else {
			VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
				@Override
				protected void process(boolean canceled) {
					if (mProgressDialog != null) {
						VLDialog.hideProgressDialog(mProgressDialog);
						mProgressDialog = null;
					}
				}
			});
		}
	}

	/**
	 * Works in two scheduled steps: the first calls onUpdatePrepare whatever the lifecycle stage,
	 * then schedules a second block that calls onUpdateUi only if the fragment is resumed when
	 * that block runs.
	 */
	public void notifyReload() {
		VLTaskScheduler.instance.schedule(0, 1, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				onUpdatePrepare();
				VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
					@Override
					protected void process(boolean canceled) {
						if (mFragmentState == FragmentState.FragmentResumed) {
							onUpdateUi();
						}
					}
				});
			}
		});
	}

	public void notifyUpdate() {
		// The state is checked before scheduling and again inside the block because the fragment
		// can pause in between. A pause in that gap means onUpdateUi is not called.
		if (mFragmentState != FragmentState.FragmentResumed) return;
                
        VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
                if (mFragmentState == FragmentState.FragmentResumed) {
                	onUpdateUi();
                }
			}
		});
	}

	/**
	 * Subclass hook, called from notifyReload before onUpdateUi.
	 */
	protected void onUpdatePrepare() {
		
	}
	
	/**
	 * Subclass hook, reached only while the fragment is in the resumed stage.
	 */
	protected void onUpdateUi() {
		
	}
}
