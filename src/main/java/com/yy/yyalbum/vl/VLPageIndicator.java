/*
 * Draws a row of dots, one per page, with the current page's dot in its own color, and follows a
 * ViewPager's selection. Every change of size, color or index goes through requestLayout, and
 * onMeasure sizes the view as one mSize square per dot.
 */
package com.yy.yyalbum.vl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class VLPageIndicator extends View {

	private Paint mPaint;
	private int mIndex;
	private int mTotal;
	private int mIndexColor;
	private int mOtherColor;
	private int mSize;

	public VLPageIndicator(Context context) {
		super(context);
		init();
	}

	public VLPageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public VLPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPaint = new Paint();
		mTotal = 0;
		mIndex = 0;
		mSize = 40;
		mIndexColor = 0xffff0000;
		mOtherColor = 0xffb7b7b7;
	}

	public void setSizeAndColor(int size, int indexColor, int othexColor) {
		mSize = (size < 0) ? 0 : size;
		mIndexColor = indexColor;
		mOtherColor = othexColor;
		requestLayout();
	}

	/**
	 * Clamps index into 0..total-1, or to 0 when total is 0; index 7 with total 5 becomes 4.
	 */
	private void setIndicator(int index, int total) {
		if (total < 0) {
			total = 0;
		}
		if (index >= total) {
			index = total - 1;
		}

		mIndex = (index < 0) ? 0 : index;
		mTotal = total;
		requestLayout();
	}

	public void setViewPager(ViewPager viewPager) {
		// The page count is read once here, so later adapter changes don't alter the number of
		// dots.
		final int pageCount = viewPager.getAdapter().getCount();
		setIndicator(0, pageCount);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				setIndicator(index, pageCount);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

		});

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each dot is centred in an mSize square: mSize 40 gives radius 10 and centres at x 20,
		// 60, 100 with y 20.
		int x = mSize/2;
		int y = mSize/2;
		int r = mSize/4;
		for (int i=0; i<mTotal; ++i) {
			if (i == mIndex) {
				mPaint.setColor(mIndexColor);
			} else {
				mPaint.setColor(mOtherColor);
			}

			canvas.drawCircle(x, y, r, mPaint);
			x += mSize;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measure specs are ignored: 5 pages at mSize 40 give 200 by 40.
		setMeasuredDimension(mSize*mTotal, mSize);
	}
}
