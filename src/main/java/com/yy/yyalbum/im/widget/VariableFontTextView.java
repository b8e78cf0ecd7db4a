/*
 * Text view whose text size follows a font-size setting stored in the app's private IM
 * preferences, read once when the view is built. It also catches activity launch failures when
 * links in its text are tapped.
 */
package com.yy.yyalbum.im.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.yy.yyalbum.R;

public class VariableFontTextView extends TextView {
	public static final String IM_SETTING_PREFERENCE = "im_setting_pref";
	public static final String SETTING_GENERAL_FONT_SIZE = "font_size";

	public VariableFontTextView(Context context) {
		this(context, null);
	}

	public VariableFontTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VariableFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		SharedPreferences prefs = context
				.getSharedPreferences(IM_SETTING_PREFERENCE, Context.MODE_PRIVATE);
		// A missing key defaults to 1, the middle size.
		mFontSizeIndex = prefs.getInt(SETTING_GENERAL_FONT_SIZE, 1);
		setTextFontSize();
	}

	/**
	 * Any other failure from the default handling is swallowed; the method then returns false, as
	 * if the event had not been handled.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		try {
			boolean touchResult = super.onTouchEvent(event);
			return touchResult;
		} catch (ActivityNotFoundException e) {
			// a tapped e-mail link without a mail handler falls back to the mailbox view
			if (e.getMessage().contains("@")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("content://ui.email.android.com/view/mailbox"));
				// FLAG_ACTIVITY_NEW_TASK is needed when the context is not an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					getContext().startActivity(intent);
				} catch (Exception ignored) {

				}
			}
		} catch (Exception e) {

		}

		return false;
	}

	/**
	 * Maps 0, 2 and 3 to the small, large and extra-large styles; 1 and any other value get the
	 * middle style.
	 */
	private void setTextFontSize() {
		switch (mFontSizeIndex) {
		case 0:
			setTextAppearance(mContext, R.style.smallTextSize);
			break;
		case 2:
			setTextAppearance(mContext, R.style.largeTextSize);
			break;
		case 3:
			setTextAppearance(mContext, R.style.extraLargeTextSize);
			break;
		case 1:
		default:
			setTextAppearance(mContext, R.style.middleTextSize);
			break;
		}
	}

	/**
	 * Field initializers run after super() returns but before the constructor body, so the values
	 * assigned in the body are not overwritten.
	 */
	private int mFontSizeIndex = 1;
	private Context mContext;
}
