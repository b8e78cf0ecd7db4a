package com.yy.yyalbum.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout that shows each touch to a listener before its children get it; the listener
 * takes the touch from them by returning true.
 */
public class TouchFrameLayout extends FrameLayout {
	public interface OnInterceptTouchListener {
		boolean onTouch(View v, MotionEvent event);
	}

	private OnInterceptTouchListener mListener;

	public TouchFrameLayout(Context context) {
		super(context);
	}

	public TouchFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnInterceptTouchListener(OnInterceptTouchListener l) {
		mListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once this returns true, the children get ACTION_CANCEL and the rest of the gesture goes
		// to this layout's onTouchEvent without passing the listener again.
		if (mListener != null && mListener.onTouch(this, ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
