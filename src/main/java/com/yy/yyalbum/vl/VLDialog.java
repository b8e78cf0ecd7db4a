/*
 * Builds and shows dialogs over a given Context: alerts, OK/Cancel prompts, indeterminate progress
 * dialogs, a list picker, a multi-choice list, a text input and a bottom comment bar. Results
 * return through a VLResHandler. A picked index, checked state or typed text is stored as its
 * param before handlerSuccess is called. Progress dialogs are returned to the caller, who keeps
 * them for updateProgressDialog and hideProgressDialog. Cancels go to handlerError through the
 * shared cancelListener.
 */
package com.yy.yyalbum.vl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.yy.yyalbum.im.widget.CommonMenuDialog;
import com.yy.yyalbum.widget.CommentBar;

/**
 * Dialogs reporting to a VLResHandler: OK completes it with success; Cancel or back completes it
 * with error -1. Call on the main thread.
 */
public class VLDialog {
	/**
	 * Error code sent with the message "canceled" whenever a dialog reports a cancel to its
	 * handler.
	 */
	private static final int CANCELED = -1;

	/**
	 * Wraps the caller's context so the alert, progress and input dialogs use Holo Light whatever
	 * the activity's own theme is.
	 */
	public static Context getThemeContext(Context context) {
		return new android.view.ContextThemeWrapper(context, android.R.style.Theme_Holo_Light);
	}

	/**
	 * Shows only an OK button; with a null handler both OK and cancel just close the dialog.
	 */
	public static void showAlertDialog(Context context, String title, CharSequence message, boolean cancelable,
			final VLResHandler resHandler) {
		new AlertDialog.Builder(getThemeContext(context))
				.setTitle(title)
				.setMessage(message)
				.setCancelable(cancelable)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (resHandler != null) resHandler.handlerSuccess();
					}
				})
				.setOnCancelListener(cancelListener(resHandler))
				.show();
	}

	/**
	 * The cancel listener fires on back press only when cancelable is true; with false the user
	 * must choose one of the two buttons.
	 */
	public static void showOkCancelDialog(Context context, String title, CharSequence message, String okLabel,
			String cancelLabel, boolean cancelable, final VLResHandler resHandler) {
		new AlertDialog.Builder(getThemeContext(context))
				.setTitle(title)
				.setMessage(message)
				.setCancelable(cancelable)
				.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (resHandler != null) resHandler.handlerSuccess();
					}
				})
				.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The Cancel button reports the same code as back, so the handler cannot
						// tell the two apart.
						if (resHandler != null) resHandler.handlerError(CANCELED, "canceled");
					}
				})
				.setOnCancelListener(cancelListener(resHandler))
				.show();
	}

	/**
	 * Returned so the caller can keep it and later update or hide this exact dialog.
	 */
	public static ProgressDialog showProgressDialog(Context context, String title, String message, boolean cancelable) {
		ProgressDialog dialog = newProgressDialog(context, title, message, cancelable);
		dialog.show();
		return dialog;
	}

	/**
	 * The positive button completes the handler with success, the negative one with error -1; a
	 * null label leaves its button out.
	 */
	public static ProgressDialog showOkCancelProgressDialog(Context context, String title, String message,
			String okLabel, String cancelLabel, boolean cancelable, final VLResHandler resHandler) {
		ProgressDialog dialog = newProgressDialog(context, title, message, cancelable);
		if (okLabel != null) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, okLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (resHandler != null) resHandler.handlerSuccess();
				}
			});
		}
		if (cancelLabel != null) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (resHandler != null) resHandler.handlerError(CANCELED, "canceled");
				}
			});
		}
		// When cancelable, back press reports the same error -1 as the negative button.
		dialog.setOnCancelListener(cancelListener(resHandler));
		dialog.show();
		return dialog;
	}

	/**
	 * A null title keeps the current one, while the message is always set, even to null.
	 */
	public static void updateProgressDialog(ProgressDialog dialog, String title, String message) {
		if (title != null) {
			dialog.setTitle(title);
		}
		dialog.setMessage(message);
	}

	public static void hideProgressDialog(ProgressDialog dialog) {
		// A null or already hidden dialog is left alone, so hiding twice does nothing the second
		// time.
		if (dialog == null || !dialog.isShowing()) return;
		try {
			dialog.dismiss();
		} catch (IllegalArgumentException e) {
			// The activity's window is already gone.
		}
	}

	/**
	 * A pick completes the handler with the item's Integer index as param; dismissing without a
	 * pick does not call it.
	 */
	public static void showSelectListialog(Context context, String title, String[] items, final VLResHandler resHandler) {
		// Built on the raw context, not the themed one.
		CommonMenuDialog dialog = new CommonMenuDialog(context);
		if (title != null) {
			dialog.setTitle(title);
		}
		// items is iterated directly, so it must not be null; each item's position becomes its
		// index.
		for (String item : items) {
			dialog.addItem(item);
		}
		dialog.setMenuDialogListener(new CommonMenuDialog.MenuDialogListener() {
			@Override
			public void onItemClicked(int index) {
				// The handler must be non-null here; picking the third item, for example, sets
				// param Integer 2 before handlerSuccess.
				resHandler.setParam(Integer.valueOf(index));
				resHandler.handlerSuccess();
			}

			@Override
			public void onCancel() {
			}
		});
		dialog.show();
	}

	/**
	 * OK completes the handler with the first item's checked state as a Boolean param.
	 */
	public static void showMultySelectDialog(Context context, String title, String[] items, final boolean[] checked,
			boolean cancelable, final VLResHandler resHandler) {
		new AlertDialog.Builder(getThemeContext(context))
				.setTitle(title)
				.setCancelable(cancelable)
				.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// The caller's array is updated in place on every toggle, so afterwards it
						// holds each item's final state, not only the first.
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// For example, items {A, B} with only B switched on give Boolean.FALSE.
						resHandler.setParam(Boolean.valueOf(checked[0]));
						resHandler.handlerSuccess();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resHandler.handlerError(CANCELED, "canceled");
					}
				})
				.setOnCancelListener(cancelListener(resHandler))
				.show();
	}

	/**
	 * OK completes the handler with the edited text as a String param; at most maxLength
	 * characters can be typed.
	 */
	public static void showInputDialog(Context context, String title, String text, int maxLength, boolean cancelable,
			final VLResHandler resHandler) {
		// One themed context serves both the EditText and the builder, so the field matches the
		// dialog's style.
		Context themed = getThemeContext(context);
		final EditText edit = new EditText(themed);
		// The filter also trims setText below: with maxLength 5, text "abcdefg" shows as "abcde".
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		edit.setText(text);
		if (text != null) {
			// The length comes from the field, not from text, so the cursor stays in range after
			// trimming and lands at the end.
			edit.setSelection(edit.getText().length());
		}
		new AlertDialog.Builder(themed)
				.setTitle(title)
				.setView(edit)
				.setCancelable(cancelable)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resHandler.setParam(edit.getText().toString());
						resHandler.handlerSuccess();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resHandler.handlerError(CANCELED, "canceled");
					}
				})
				.setOnCancelListener(cancelListener(resHandler))
				.show();
	}

	/**
	 * A comment bar at the bottom of the screen with the keyboard up; sending hands the text to
	 * the listener and closes the dialog.
	 */
	public static void showCommentBarDialog(Context context, final CommentBar.SubmitListener listener, String hint) {
		// Uses the raw context; the no-title feature must be requested before setContentView or
		// Android throws.
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		CommentBar bar = new CommentBar(context);
		bar.getContentEditText().setHint(hint);
		bar.setSubmitLister(new CommentBar.SubmitListener() {
			@Override
			public void onSubmit(String content) {
				// The listener gets the text before the dialog is dismissed.
				listener.onSubmit(content);
				dialog.dismiss();
			}
		});
		dialog.setContentView(bar);
		Window window = dialog.getWindow();
		// Anchors the window at the bottom, full width and only as tall as the bar, with the soft
		// keyboard forced visible.
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
		bar.show();
	}

	private static ProgressDialog newProgressDialog(Context context, String title, String message, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(getThemeContext(context));
		// A null or empty title is left unset rather than shown as an empty title.
		if (!TextUtils.isEmpty(title)) {
			dialog.setTitle(title);
		}
		dialog.setMessage(message);
		// Indeterminate, so it shows a spinner rather than a percentage.
		dialog.setIndeterminate(true);
		dialog.setCancelable(cancelable);
		return dialog;
	}

	/**
	 * Called on back press or an outside touch of a cancelable dialog; a null handler is
	 * tolerated.
	 */
	private static DialogInterface.OnCancelListener cancelListener(final VLResHandler resHandler) {
		return new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (resHandler != null) resHandler.handlerError(CANCELED, "canceled");
			}
		};
	}
}
