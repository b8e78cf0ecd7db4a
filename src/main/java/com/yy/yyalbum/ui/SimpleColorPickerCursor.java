/*
 * Draws a colored ring used as the color picker's position indicator. The ring's oval and stroke
 * are fixed in dp when the view is constructed. Its color changes through setCursorColor, which
 * redraws only when the color actually differs.
 */
package com.yy.yyalbum.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.yy.yyalbum.vl.VLUtils;

public class SimpleColorPickerCursor extends ImageView {
	private RectF mOvalF;
	private Paint mPaint;
	private int mIndicatorColor = Color.WHITE;
	
	public SimpleColorPickerCursor(Context context) {
		super(context);
		initCursor(context);
	}
	
	public SimpleColorPickerCursor(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCursor(context);
	}
	
	public SimpleColorPickerCursor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initCursor(context);
	}
	
	private void initCursor(Context context) {
		int left = VLUtils.dip2px(6);
		int top = VLUtils.dip2px(6.5f);
		int right = VLUtils.dip2px(30);
		int bottom = VLUtils.dip2px(30);
		
		// The oval spans 6 to 30dp horizontally and 6.5 to 30dp vertically. With an 8.5dp stroke
		// centered on that outline, the ring extends past the oval by about 4.25dp on each side.
		mOvalF = new RectF(left, top, right, bottom);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(VLUtils.dip2px(8.5f));
	}
	
	public void setCursorColor(int color) {
		if (mIndicatorColor != color) {
			mIndicatorColor = color;
			// postInvalidate queues the redraw and may be called off the UI thread.
			this.postInvalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setColor(mIndicatorColor);
		// A 360-degree sweep starting at 180 degrees with useCenter false strokes the whole oval
		// outline as a closed ring.
		canvas.drawArc(mOvalF, 180, 360, false, mPaint);
	}
}
