package com.yy.yyalbum.widget.topbar;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yy.yyalbum.R;

/**
 * Title bar with a left button (back by default), a centered title and an optional right button
 * with a badge (tv_notification) over it.
 */
public class DefaultRightTopBar extends FrameLayout {

	/**
	 * The click listeners sit on these container layouts, not on the image views, so the whole
	 * layout area takes the tap.
	 */
	private View mLeftLayout;
	private ImageView mLeftBtn;
	private TextView mTitle;
	private View mRightLayout;
	private ImageView mRightBtn;

	public DefaultRightTopBar(Context context) {
		super(context);
		init(context);
	}

	public DefaultRightTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DefaultRightTopBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Inflating with this as root attaches the layout's children to this bar, so the
		// findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.topbar_right_default, this);
		mLeftLayout = findViewById(R.id.layout_left);
		mLeftBtn = (ImageView) findViewById(R.id.left_btn);
		mTitle = (TextView) findViewById(R.id.center_txt);
		mRightLayout = findViewById(R.id.layout_right);
		mRightBtn = (ImageView) findViewById(R.id.right_btn);
		// onBackPressed rather than finish, so screens that handle back themselves (web history,
		// fragments) get the press.
		mLeftLayout.setOnClickListener(new View.OnClickListener() {
			// getContext() must be an Activity; any other context throws ClassCastException on the
			// first tap.
			@Override
			public void onClick(View v) {
				((Activity) getContext()).onBackPressed();
			}
		});
	}

	/**
	 * resId must name a string resource.
	 */
	public void setTitle(int resId) {
		mTitle.setText(resId);
	}

	public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}

	/**
	 * Hiding layout_left also takes away its click target, so back can no longer be tapped.
	 */
	public void setBackBtnVisibility(int visibility) {
		mLeftLayout.setVisibility(visibility);
	}

	/**
	 * A null listener keeps the back behaviour and only changes the icon. The listener gets the
	 * layout_left view.
	 */
	public void setLeftBtn(int drawableRes, View.OnClickListener l) {
		mLeftBtn.setImageResource(drawableRes);
		if (l != null) {
			mLeftLayout.setOnClickListener(l);
		}
	}

	/**
	 * Shows the right button; it may be called from any thread.
	 */
	public void setRightBtn(final int drawableRes, final View.OnClickListener l) {
		// Off the main thread the call is posted to this view and run again there; the second run
		// passes this check, so it repeats once at most.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			post(new Runnable() {
				@Override
				public void run() {
					setRightBtn(drawableRes, l);
				}
			});
			return;
		}
		mRightBtn.setImageResource(drawableRes);
		// Unlike setLeftBtn, a null listener is set as given, and the layout is shown either way.
		mRightLayout.setOnClickListener(l);
		mRightLayout.setVisibility(View.VISIBLE);
	}
}
