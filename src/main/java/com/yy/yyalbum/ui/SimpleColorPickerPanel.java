/*
 * Lets the user pick a color by touching a gradient image inflated from layout_colorpickerpanel.
 * Each touch samples the pixel 60px above the finger from a drawing-cache snapshot of that image.
 * It moves the cursor view to follow the finger and, when the sampled pixel differs from the last
 * one, stores it and reports its ARGB components through the callback. The offsets are raw pixels,
 * not dp.
 */
package com.yy.yyalbum.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.yy.yyalbum.R;

/**
* 颜色选择器对通用介绍控件
***/
public class SimpleColorPickerPanel extends LinearLayout implements View.OnTouchListener {
	protected Context mContext;
	private ColorPickerPanelCallback mCallback;
	private ImageView mColorImageView;
	private SimpleColorPickerCursor mColorCursor;
	private Bitmap mColorCacheBitmap;
	private final int CURSORPHOTO_OFFSETX = 36;
	private final int CURSORPHOTO_OFFSETY = 36;
	/** 获取点于触摸点的位置*/
	private final int GETPOINT_TOUCHPOINT_DISTANCE = 60;
	/**
	 * Holds the last sampled pixel and starts as white. A first sample that is pure opaque white
	 * therefore produces no callback.
	 */
	private int mColor = Color.WHITE;  

	/** 
	* 颜色选择更变回调
	 * */
	public interface ColorPickerPanelCallback {
		public void onPickerSelectColorChange(int alpha, int r, int g, int b);
	}

	public SimpleColorPickerPanel(Context context) {
		super(context);
		initPanel(context);
	}

	public SimpleColorPickerPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPanel(context);
	}

	@SuppressLint("NewApi")
	public SimpleColorPickerPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPanel(context);
	}

	private void initPanel(Context context) {
		this.mContext = context;
		LayoutInflater.from(context).inflate(R.layout.layout_colorpickerpanel, this);
		mColorImageView = (ImageView) findViewById(R.id.colorimageview);
		if (mColorImageView != null) {
			mColorImageView.setOnTouchListener(this);
		}
		mColorCursor = (SimpleColorPickerCursor) findViewById(R.id.colorcursor);
	}
	
	/**
	 * 设置颜色选择回调
	 * */
	public void setColorPickerCallback(ColorPickerPanelCallback cb) {
		this.mCallback = cb;
	}
	
	/**
	 * 获取当前选择的颜色int格式
	 * */
	public int getColorInt() {
		return mColor;
	}
	
	/**
	 * 更变指示器的颜色
	 * */
	public void setCursorColor(int color) {
		if (mColorCursor != null) {
			mColorCursor.setCursorColor(color);
		}
	}
	
	/**
	 * mColorImageView 渐变View的快照，快照保存在 mColorCacheBitmap中
	 * 第一次可能为空，或者mColorImageView 的 bitmap 被更新
	 * */
	private Bitmap getColorCacheBitmap() {
		// The snapshot is taken from the image view's drawing cache and retaken only when it is
		// missing or recycled.
		if ((mColorCacheBitmap == null || mColorCacheBitmap.isRecycled()) && mColorImageView != null) {
			mColorImageView.setDrawingCacheEnabled(true);
			mColorCacheBitmap = mColorImageView.getDrawingCache();
			mColorImageView.setOnTouchListener(this);
		}
		
		return mColorCacheBitmap;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int touchPtX = Math.round(event.getX());
		int touchPtY = Math.round(event.getY());
		// 获取点于触摸点的位置
		int getPtX = touchPtX;
		// Sampling above the finger keeps the picked spot visible. Near the top it clamps to row
		// 0, so a touch at y 40 samples y 0.
		int getPtY = Math.max(0, touchPtY - GETPOINT_TOUCHPOINT_DISTANCE);
		Bitmap bmBitmap = getColorCacheBitmap();
		if (bmBitmap == null || bmBitmap.isRecycled()) {
		    return true;
        }
		int colorBitmapWidth = bmBitmap.getWidth();
		int colorBitmapHeight = bmBitmap.getHeight();
		
		if (getPtX < 0 || getPtX >= colorBitmapWidth
				|| getPtY < 0 || getPtY >= colorBitmapHeight) {
			// Touches whose sample point falls outside the snapshot are still consumed but change
			// nothing.
			return true;
		}
		
		int layoutX = touchPtX - CURSORPHOTO_OFFSETX;
		int layoutY = touchPtY - CURSORPHOTO_OFFSETY - GETPOINT_TOUCHPOINT_DISTANCE;
		// The cursor may sit at most 36px above the panel's top. For a touch at (100, 40), x is
		// 100 - 36 = 64 and y is 40 - 36 - 60 = -56, which is raised to -36.
		layoutY = Math.max(-CURSORPHOTO_OFFSETY, layoutY);
		mColorCursor.layout(layoutX, layoutY , layoutX + mColorCursor.getWidth(), layoutY + mColorCursor.getHeight());
		// This applies the color from the previous sample. The new pixel is read just below.
		mColorCursor.setCursorColor(mColor);
		
		// 获取当前位置的像素byte
		int pointByte = bmBitmap.getPixel(getPtX, getPtY);
		// 判断位置 byte是否发生变化，变化的话，回调函数
		if (mColor != pointByte) {
			mColor = pointByte;
			int alphaValue = Color.alpha(pointByte);
			int redValue = Color.red(pointByte);
			int grenValue = Color.green(pointByte);
			int bluementValue = Color.blue(pointByte);
			if (mCallback != null) {
				mCallback.onPickerSelectColorChange(alphaValue, redValue, grenValue, bluementValue);
			}
		}

		// Returning true for every event keeps the move events of the gesture coming to this
		// listener.
		return true;
	}
}
