package com.yy.yyalbum.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.yy.yyalbum.R;

/**
 * Avatar view: draws its image clipped to a circle, with an optional ring (styleable
 * CircleImageView: border_width, border_color) and the official badge at the bottom right.
 */
public class CircleImageView extends NetworkImageView {

	private int mBorderWidth;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mMask = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mSrcIn = new Paint();
	private boolean mOfficial;
	private Drawable mOfficialBadge;

	public CircleImageView(Context context) {
		super(context);
		init(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		// The width defaults to 0, which means no ring is drawn in onDraw.
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		mPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, 0xFFFFFFFF));
		a.recycle();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mBorderWidth);
		// This paint is used as the image layer's paint in onDraw, keeping only the pixels inside
		// the circle.
		mSrcIn.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	}

	public void setBorderColor(int argb) {
		mPaint.setColor(argb);
		invalidate();
	}

	/**
	 * An empty URL shows the default head.
	 */
	@Override
	public void setImageUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			// Dropping the pending load keeps a late download from replacing the default head.
			releaseLoader();
			setImageResource(R.drawable.album_headicon);
		} else {
			super.setImageUrl(url);
		}
	}

	public void setImageUrl(String url, boolean isOfficial) {
		mOfficial = isOfficial;
		setImageUrl(url);
		// The badge depends on mOfficial, so redraw even when the image itself stays the same.
		invalidate();
	}

	/**
	 * Drops any pending URL load first, so a late download cannot replace this image in a recycled
	 * row.
	 */
	public void setImageResource(int resId, boolean isOfficial) {
		releaseLoader();
		mOfficial = isOfficial;
		setImageResource(resId);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius is half the shorter side, so the circle fits the view. A 100x80 view gives r
		// = 40.
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		// The circle is drawn first, then the image is laid over it keeping only the circle's
		// pixels (SRC_IN), which keeps the edge anti-aliased.
		int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		canvas.drawCircle(cx, cy, r, mMask);
		canvas.saveLayer(0, 0, getWidth(), getHeight(), mSrcIn);
		super.onDraw(canvas);
		// This pops both layers and composites the clipped image onto the canvas before the ring
		// and badge are drawn.
		canvas.restoreToCount(save);
		if (mBorderWidth > 0) {
			// A stroke is centred on its path, so pulling the radius in by half the width keeps
			// the ring inside the circle. With r = 40 and width 4 it covers 36..40.
			canvas.drawCircle(cx, cy, r - mBorderWidth / 2f, mPaint);
		}
		if (mOfficial) {
			if (mOfficialBadge == null) {
				// The badge is loaded on first use only, then reused.
				mOfficialBadge = getResources().getDrawable(R.drawable.official);
			}
			// The badge side is 60% of the radius, placed at the view's corner. With r = 40 it is
			// a 24px square.
			int size = (int) (r * 0.6f);
			mOfficialBadge.setBounds(getWidth() - size, getHeight() - size, getWidth(), getHeight());
			mOfficialBadge.draw(canvas);
		}
	}
}
