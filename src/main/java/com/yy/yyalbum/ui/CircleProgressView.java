/*
 * Draws the ImageView's own content, then, unless the progress is negative, a translucent full
 * ring with a blue arc over it; setProgress stores the value and redraws.
 */
package com.yy.yyalbum.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Icon with a progress ring around it for 0..100; -1 shows the icon alone.
 */
public class CircleProgressView extends ImageView {

	private int mProgress = -1;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();

	public CircleProgressView(Context context) {
		super(context);
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The default of -1, or any negative value, leaves only the icon.
		if (mProgress < 0) {
			return;
		}
		// For a 100x80 view the stroke is 8 and r = 40 - 8 = 32, so the ring stays inside the
		// view.
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		float r = Math.min(getWidth(), getHeight()) / 2f - stroke;
		mOval.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(0x80FFFFFF);
		canvas.drawOval(mOval, mPaint);
		mPaint.setColor(0xFF2196F3);
		// The arc starts at 12 o'clock and runs clockwise: 25 sweeps 90 degrees, and values above
		// 100 draw the full circle.
		canvas.drawArc(mOval, -90, Math.min(mProgress, 100) * 3.6f, false, mPaint);
	}
}
