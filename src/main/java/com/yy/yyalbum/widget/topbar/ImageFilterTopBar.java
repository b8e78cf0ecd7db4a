package com.yy.yyalbum.widget.topbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.yy.yyalbum.R;

/**
 * Image filter screen top bar: cancel, grid (back to the selected photos) and next buttons, all
 * reported to one listener by view id.
 */
public class ImageFilterTopBar extends FrameLayout {

	public ImageFilterTopBar(Context context) {
		super(context);
		init(context);
	}

	public ImageFilterTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageFilterTopBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Inflating with this as root makes the three buttons children of this bar, which
		// setTopbarClickListener relies on.
		LayoutInflater.from(context).inflate(R.layout.topbar_imagefilter, this);
	}

	/**
	 * The listener must tell the buttons apart by v.getId(); a null listener clears all three.
	 */
	public void setTopbarClickListener(View.OnClickListener l) {
		findViewById(R.id.imagefilter_cancelbtn).setOnClickListener(l);
		findViewById(R.id.imagefilter_gridbtn).setOnClickListener(l);
		findViewById(R.id.imagefilter_nextbtn).setOnClickListener(l);
	}
}
