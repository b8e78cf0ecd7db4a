package com.yy.yyalbum.vl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * This class is a square ImageView.
 * You can set it to use either the width to determine height
 * or height to determine width.
 *
 */
public class VLSquareImageView extends ImageView {
	private boolean mFixHeightToWidth = true;
	private int dim = 0;

	public VLSquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VLSquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VLSquareImageView(Context context) {
		super(context);
	}

	/**
	 * True copies width into height; false copies height into width.
	 */
	public void setFixWidthToHeight(boolean fixWidthToHeight){
		this.mFixHeightToWidth = fixWidthToHeight;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int h = getMeasuredHeight();
		int w = getMeasuredWidth();

		// With w 120 and h 80, fixing to width gives 120 by 120.
		int newDim = mFixHeightToWidth ? w : h;
		// super.onMeasure resets the measured size on every pass, so it must be squared each time
		dim = newDim;
		setMeasuredDimension(dim, dim);
	}
}
