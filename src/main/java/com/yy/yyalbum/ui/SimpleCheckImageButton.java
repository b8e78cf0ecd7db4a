/*
 * Makes an ImageButton act as a two-state toggle showing one of two drawables taken from the
 * SimpleCheckImageButton styleable. The class installs its own click listener on the base view and
 * keeps any caller listener as a delegate. Each click first flips the state, unless
 * mCheckedCtrlOutside is set, then notifies the callback, then forwards the click to the delegate.
 */
package com.yy.yyalbum.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.yy.yyalbum.R;

public class SimpleCheckImageButton extends ImageButton {
	private int mCheckedResId = 0;
	private int mUncheckResId = 0;
	private SimpleOnClickListener mClickListener = new SimpleOnClickListener();
	private OnClickListener mClickDelegate = null;
	private boolean mChecked = false;
	private SimpleCheckImageButtonCallback mCallback = null;
	/**
	 * When true, clicks no longer toggle the state. The owner must call setChecked itself.
	 */
	private boolean mCheckedCtrlOutside = false;
	public interface SimpleCheckImageButtonCallback {
		public void onSimpleButtonCheckedChanged(SimpleCheckImageButton checkbutton, boolean bChecked);
	}
	
	public SimpleCheckImageButton(Context context) {
		super(context);
		initButton(context, null, 0);
	}

	public SimpleCheckImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initButton(context, attrs, 0);
	}

	public SimpleCheckImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initButton(context, attrs, defStyle);
	}

	private void initButton(Context context, AttributeSet attrs,
			int defStyle) {
		final TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.SimpleCheckImageButton);
		// Styleable indexes 0 and 1 hold the checked and unchecked drawables. If an attribute is
		// absent, the id stays 0.
		mCheckedResId = typedArray.getResourceId(0, mCheckedResId);
		mUncheckResId = typedArray.getResourceId(1, mUncheckResId);
		
		typedArray.recycle();
		
		// The listener is registered through super because the overridden setOnClickListener only
		// stores a delegate.
		super.setOnClickListener(mClickListener);
		// Applies the unchecked image at construction without firing the callback.
		setChecked(mChecked);
	}
	
	@Override
	public void setOnClickListener(OnClickListener listener) {
		// Stores the caller's listener instead of replacing the internal toggle listener. It runs
		// after the toggle on each click.
		this.mClickDelegate = listener;
	}
	
	public void setCheckButtonCallback(SimpleCheckImageButtonCallback l) {
		this.mCallback = l;
	}
	
	public boolean getChecked() {
		return this.mChecked;
	}
	
	public void setChecked(boolean bchecked) {
		// Programmatic changes default to no callback. Only the two-argument form with true
		// notifies.
		setChecked(bchecked, false);
	}
	
	public void setChecked(boolean bchecked, boolean bNeedCallback) {
		mChecked = bchecked;
		if (bchecked) {
			setImageResource(mCheckedResId);
		} else {
			setImageResource(mUncheckResId);
		}
		
		// The callback fires even when the new state equals the old one.
		if (bNeedCallback && mCallback != null) {
			mCallback.onSimpleButtonCheckedChanged(this, bchecked);
		}
	}
	
	public void setCheckedCtrlOutside(boolean ctrloutside) {
		this.mCheckedCtrlOutside = ctrloutside;
	}
	
	private class SimpleOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (mCheckedCtrlOutside == false) {
				// Passes true so the callback hears about user-driven toggles.
				setChecked(!mChecked, true);
			}
			
			if (mClickDelegate != null) {
				mClickDelegate.onClick(v);
			}
		}
		
	}
}
