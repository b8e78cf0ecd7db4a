package com.yy.yyalbum.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring showing progress of max as a clockwise arc from the top. Values can be large (KB of a
 * card), so the angle is computed in float. The finish flag switches the arc to a "done" color.
 */
public class CircleProgressBar extends View {

	private int mMax = 100;
	private int mProgress;
	private boolean mFinished;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();

	public CircleProgressBar(Context context) {
		super(context);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMaxProgress(int max) {
		mMax = max;
		invalidate();
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	public void setFinishFlag(boolean finished) {
		mFinished = finished;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is a twelfth of the shorter side, and the radius leaves room for it. For
		// example, 120 px gives a 10 px stroke and a 50 px radius.
		float stroke = Math.min(getWidth(), getHeight()) / 12f;
		float r = Math.min(getWidth(), getHeight()) / 2f - stroke;
		mOval.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(0xFFE0E0E0);
		canvas.drawOval(mOval, mPaint);
		mPaint.setColor(mFinished ? 0xFF4CAF50 : 0xFF808AFF);
		// A max of zero or less draws no arc, and progress above max is capped at a full ring. For
		// example, 30 of 120 sweeps 90 degrees from -90, the top.
		float sweep = mMax <= 0 ? 0 : Math.min(1f, (float) mProgress / mMax) * 360f;
		canvas.drawArc(mOval, -90, sweep, false, mPaint);
	}
}
