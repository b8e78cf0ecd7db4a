package com.yy.yyalbum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.yy.yyalbum.R;
import com.yy.yyalbum.vl.VLActivity;
import com.yy.yyalbum.vl.VLUtils;

/**
 * Comment input with a send button that hands the text to a SubmitListener (empty text included;
 * listeners check it).
 */
public class CommentBar extends LinearLayout {

	public interface SubmitListener {
		void onSubmit(String content);
	}

	private EditText mEdit;
	private VLActivity mActivity;
	private SubmitListener mListener;

	public CommentBar(Context context) {
		super(context);
		init(context);
	}

	public CommentBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.layout_comment_bar, this);
		mEdit = (EditText) findViewById(R.id.comment_bar_content_et);
		findViewById(R.id.comment_bar_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// The text goes out untrimmed and possibly empty. The input is not cleared
					// here; hide() does that.
					mListener.onSubmit(mEdit.getText().toString());
				}
			}
		});
	}

	public void setActivity(VLActivity activity) {
		mActivity = activity;
	}

	public void setSubmitLister(SubmitListener l) {
		mListener = l;
	}

	public EditText getContentEditText() {
		return mEdit;
	}

	/**
	 * Focuses the input and opens the keyboard.
	 */
	public void show() {
		mEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEdit, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Clears the input and closes the keyboard; the bar itself stays. It may be called from any
	 * thread.
	 */
	public void hide() {
		// Off the main thread this reposts itself to the view and returns at once, so the text is
		// cleared later, not before the call returns.
		if (!VLUtils.threadInMain()) {
			post(new Runnable() {
				@Override
				public void run() {
					hide();
				}
			});
			return;
		}
		mEdit.setText("");
		// Without setActivity the text is cleared but the keyboard stays open.
		if (mActivity != null) {
			mActivity.hideKeyboard();
		}
	}
}
