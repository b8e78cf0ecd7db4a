package com.yy.yyalbum.widget;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * A clickable span over part of a TextView's text, calling back without a view.
 */
public class ClickSpan extends ClickableSpan {

	public interface OnClickListener {
		void onClick();
	}

	private OnClickListener mListener;

	public ClickSpan(OnClickListener l) {
		mListener = l;
	}

	@Override
	public void onClick(View widget) {
		if (mListener != null) {
			mListener.onClick();
		}
	}

	/**
	 * Makes clickableText inside the view's text clickable; when the text does not contain it, the
	 * view's text becomes clickableText.
	 */
	public static void clickify(TextView view, String clickableText, OnClickListener l) {
		String text = view.getText().toString();
		// Only the first occurrence becomes clickable.
		int start = text.indexOf(clickableText);
		// When the text is not found, the view's text is replaced, so the whole text becomes the
		// link.
		if (start < 0) {
			text = clickableText;
			start = 0;
		}
		SpannableString s = new SpannableString(text);
		s.setSpan(new ClickSpan(l), start, start + clickableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(s);
		// Without a link movement method the span receives no clicks.
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
