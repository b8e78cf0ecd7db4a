/*
 * Custom view that draws one line of text, or a hint when the text is empty. The text is rotated
 * about a movable center and sized to fit a target width and height. While mAdjusting is set, a
 * frame and a round handle at its bottom-right corner are drawn around the text. Touch input
 * drives all edits: a press on the handle starts rotate-and-scale, a press on a narrow strip
 * through the center opens an input dialog for the text, a press elsewhere in the frame starts a
 * drag, and a press outside turns adjusting off. Each edit updates the public fields, redraws and
 * notifies the OnChangeListener.
 */
package com.yy.yyalbum.vl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VLFreeStyleTextView extends View {
	public interface OnChangeListener {
		void onChange(VLFreeStyleTextView freeStyleTextView);
	}
	
	/**
	 * When false, the hint and frame are not drawn and touches go to the default View handling.
	 */
	public boolean mEnabled;
	
	public String mHintText;
	public int mHintColor;
	public String mText;
	/**
	 * Rotation in degrees about the text center; rotate gestures keep it within [-180, 180].
	 */
	public int mTextRotate;
	public int mTextCenterX;
	public int mTextCenterY;
	public int mTextColor;
	/**
	 * Target size for the text. onDraw replaces it with the bounds of the text actually fitted,
	 * and scale gestures set a new target.
	 */
	public int mTextWidth;
	public int mTextHeight;
	public int mFrameStrokeWidth;
	public int mFrameColor;
	public int mFramePadding;
	public int mFrameControlRadius;
	
	/**
	 * Controls whether the frame and handle are drawn and whether the handle and edit-strip touch
	 * regions respond.
	 */
	public boolean mAdjusting;

	private Paint mPaint;
	private Rect mFrameRect;
	private OnChangeListener mOnChangeListener;

	/**
	 * Drag mode chosen on ACTION_DOWN: 0 none, 1 move, 2 rotate and scale. It is reset to 0 on
	 * ACTION_UP.
	 */
	private int mMoving = 0;
	/**
	 * Snapshot taken on ACTION_DOWN; moves and rotate-scale steps are computed from these values,
	 * not added up event by event.
	 */
	private int mOriOriginX;
	private int mOriOriginY;
	private int mOriCenterX;
	private int mOriCenterY;
	private int mOriRotate;
	private int mOriTextWidth;
	private int mOriTextHeight;

	public VLFreeStyleTextView(Context context) {
		super(context);
		init();
	}

	public VLFreeStyleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VLFreeStyleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Fires the listener at once when the view already has a size, so a listener set after layout
	 * sees the current state.
	 */
	public void setOnChangeListener(OnChangeListener onChangeListener) {
		mOnChangeListener = onChangeListener;
		if (getWidth() > 0 || getHeight() > 0) {
			if (onChangeListener != null) {
				onChangeListener.onChange(this);
			}
		}
	}
	
	private void init() {
		mEnabled = true;
		
		mPaint = new Paint();
		mFrameRect = new Rect();

		mOnChangeListener = null;
		
		mAdjusting = true;
		mHintText = "编辑文字";
		mHintColor = Color.GRAY;
		mText = "";
		mTextRotate = 0;
		mTextCenterX = 400;
		mTextCenterY = 400;
		mTextColor = Color.BLUE;

		// Seeds mTextWidth and mTextHeight by measuring the hint at size 90, because mText is
		// still empty here.
		Rect bounds = new Rect();
		mPaint.setTextSize(90);
		String text = "";
		if (mText.length() > 0) {
			text = mText;
		}
		else {
			text = mHintText;
		}
		mPaint.getTextBounds(text, 0, text.length(), bounds);
		mTextWidth = bounds.width();
		mTextHeight = bounds.height();
		
		mFrameStrokeWidth = 5;
		mFrameColor = Color.GREEN;
		mFramePadding = 40;
		
		mFrameControlRadius = 40;
	}

	// Binary-searches the text size that best fits the given box, reports the resulting bounds back and draws the text centered.
	private static void drawTextInRect(Canvas canvas, Paint paint, String text, int centerX, int centerY, int minTextSize, int maxTextSize, int[] textWidthHeight) {
		int textSize;
		// textWidthHeight is both input, the box to fit, and output, the bounds actually used.
		int maxWidth = textWidthHeight[0];
		int maxHeight = textWidthHeight[1];
		Rect bounds = new Rect();
		
		// Binary search over sizes: with 12 and 512 the first try is 262; if that overflows the
		// box, max becomes 262 and the next try is 137. This repeats until min and max differ by
		// one, or stops early when the text fills the box exactly in both directions.
		while (true) {
			textSize = (minTextSize + maxTextSize) / 2;
			paint.setTextSize(textSize);
			paint.getTextBounds(text, 0, text.length(), bounds);
			if (bounds.width() <= maxWidth && bounds.height() <= maxHeight) {
				if (bounds.width() >= maxWidth && bounds.height() >= maxHeight) {
					break;
				}
				minTextSize = textSize;
				if (maxTextSize - minTextSize == 1) {
					break;
				}
			} else {
				maxTextSize = textSize;
				if (maxTextSize - minTextSize == 1) {
					// When the last try overflows, it falls back to the smaller size and measures
					// again, so the bounds match what is drawn.
					textSize = minTextSize;
					paint.setTextSize(textSize);
					paint.getTextBounds(text, 0, text.length(), bounds);
					break;
				}
			}
		}

		textWidthHeight[0] = bounds.width();
		textWidthHeight[1] = bounds.height();
		// Subtracting bounds.left and bounds.top turns the baseline-based draw position into one
		// that centers the measured glyph box on the center point.
		canvas.drawText(text, centerX - bounds.left - bounds.width() / 2, centerY - bounds.top - bounds.height() / 2, paint);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Rotating the canvas about the text center turns the text, frame and handle together.
		canvas.rotate(mTextRotate, mTextCenterX, mTextCenterY);
		
		mPaint.setColor(mText.length() > 0 ? mTextColor : mHintColor);
		mPaint.setStyle(Paint.Style.FILL);
		// The hint is drawn only while enabled; real text is drawn in both cases.
		if (mText.length() > 0 || mEnabled) {
			final String text = mText.length() > 0 ? mText : mHintText;
			int[] rect = new int[] {mTextWidth, mTextHeight};
			// The previous fitted size is passed back in as the target, so it holds steady between
			// redraws until a scale gesture changes it.
			drawTextInRect(canvas, mPaint, text, mTextCenterX, mTextCenterY, 12, 512, rect);
			mTextWidth = rect[0];
			mTextHeight = rect[1];
		}
				
		if (mAdjusting && mEnabled) {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(mFrameColor);
			mPaint.setStrokeWidth(mFrameStrokeWidth);
			int left = mTextCenterX - mFramePadding - mTextWidth / 2;
			int top = mTextCenterY - mFramePadding - mTextHeight / 2;
			int right = mTextCenterX + mTextWidth / 2 + mFramePadding;
			int bottom = mTextCenterY + mTextHeight / 2 + mFramePadding;
			mFrameRect.set(left, top, right, bottom);
			canvas.drawRect(mFrameRect, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(mFrameColor);
			// The handle sits on the frame's bottom-right corner, the same point the ACTION_DOWN
			// handle test checks.
			canvas.drawCircle(right, bottom, mFrameControlRadius, mPaint);
		}

		super.onDraw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mEnabled) {
			// Lets the parent intercept touches again while editing is disabled.
			getParent().requestDisallowInterceptTouchEvent(false);
			return super.onTouchEvent(event);
		}
			
		int action = event.getAction();
		int x;
		int y;
		double ang;
		int xx;
		int yy;
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mMoving = 0;
			mOriOriginX = (int)event.getX();
			mOriOriginY = (int)event.getY();
			mOriCenterX = mTextCenterX;
			mOriCenterY = mTextCenterY;
			mOriRotate = mTextRotate;
			mOriTextWidth = mTextWidth;
			mOriTextHeight = mTextHeight;

			// check pt inside rb
			x = (int)event.getX();
			y = (int)event.getY();
			ang = mTextRotate * Math.PI / 180;
			// Rotates the touch point by minus the text rotation about the center, putting it in
			// the text's unrotated frame so the region tests below are axis-aligned. With rotation
			// 90 and a touch 100 pixels below the center, xx becomes the center x plus 100 and yy
			// the center y.
			xx = (int) ((x - mTextCenterX) * Math.cos(ang) + (y - mTextCenterY) * Math.sin(ang) + mTextCenterX);
			yy = (int) (- (x - mTextCenterX) * Math.sin(ang) + (y - mTextCenterY) * Math.cos(ang) + mTextCenterY);
			// Handle hit test: a square with sides twice the handle radius, centered on the
			// frame's bottom-right corner.
			if (xx >= mTextCenterX + mTextWidth / 2 + mFramePadding - mFrameControlRadius &&
				xx <  mTextCenterX + mTextWidth / 2 + mFramePadding + mFrameControlRadius &&
				yy >= mTextCenterY + mTextHeight / 2 + mFramePadding - mFrameControlRadius &&
				yy <  mTextCenterY + mTextHeight / 2 + mFramePadding + mFrameControlRadius &&
				mAdjusting) {
				mMoving = 2;
			
				// Keeps the parent from taking over the gesture once the handle is grabbed.
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
			// The edit region is a strip 2 * mFramePadding wide through the center, as tall as the
			// frame. It is tested before the general frame, so taps there open the dialog instead
			// of starting a drag.
			if (mAdjusting &&
				xx >= mTextCenterX - mFramePadding &&
				xx <  mTextCenterX + mFramePadding &&
				yy >= mTextCenterY - mTextHeight / 2 - mFramePadding &&
				yy <  mTextCenterY + mTextHeight / 2 + mFramePadding) {
				VLDialog.showInputDialog(getContext(), null, mText, 32, true, new VLResHandler(0) {
					@Override
					protected void handler(boolean succeed) {
						// The text changes and the listener fires only when the dialog reports
						// success.
						if (succeed) {
							mText = (String)param();
							if (mOnChangeListener != null) {
								mOnChangeListener.onChange(VLFreeStyleTextView.this);
							}
							invalidate();
						}
					}
				});
				return true;
			}
			else if (xx >= mTextCenterX - mTextWidth / 2 - mFramePadding
				&& xx < mTextCenterX + mTextWidth / 2 + mFramePadding
				&& yy >= mTextCenterY - mTextHeight / 2 - mFramePadding
				&& yy < mTextCenterY + mTextHeight / 2 + mFramePadding) {
				mMoving = 1;
				
				mAdjusting = true;
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
			else if (mAdjusting) {
				mAdjusting = false;
				invalidate();
			}
			break;
					
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			x = (int)event.getX();
			y = (int)event.getY();
			// Uses the rotation saved on ACTION_DOWN, so the whole gesture is measured in one
			// fixed frame even as mTextRotate changes.
			ang = mOriRotate * Math.PI / 180;
			xx = (int) ((x - mTextCenterX) * Math.cos(ang) + (y - mTextCenterY) * Math.sin(ang) + mTextCenterX);
			yy = (int) (- (x - mTextCenterX) * Math.sin(ang) + (y - mTextCenterY) * Math.cos(ang) + mTextCenterY);

			// moving
			if (mMoving == 1) {
				// Moves by the total finger offset since the press, added to the center saved at
				// that time.
				mTextCenterX = mOriCenterX + (int)event.getX() - mOriOriginX;
				mTextCenterY = mOriCenterY + (int)event.getY() - mOriOriginY;
				invalidate();
				if (mOnChangeListener != null) {
					mOnChangeListener.onChange(this);
				}
			}
			
			// scale & rotating
			else if (mMoving == 2) {
		        // rotate
				int orix = mTextCenterX + mOriTextWidth / 2 + mFramePadding;
				// orix and oriy give the handle position at press time in the unrotated frame; the
				// new rotation is the angle swept from there to the current point.
				int oriy = mTextCenterY + mOriTextHeight / 2 + mFramePadding;
		        int s, e;
		        // atan covers only -90 to 90 degrees, so points left of the center are shifted by
		        // 180 to get their full direction.
		        s = (int)(Math.atan((double)(yy - mTextCenterY) / (double)(xx - mTextCenterX)) * 180.0 / Math.PI);
		        if (xx - mTextCenterX < 0 && yy - mTextCenterY >= 0) {
		        	s += 180;
		        }
		        else if (xx - mTextCenterX < 0 && yy - mTextCenterY < 0) {
		        	s -= 180;
		        }
		        e = (int)(Math.atan((double)(oriy - mTextCenterY) / (double)(orix - mTextCenterX)) * 180.0 / Math.PI);
		        if (orix - mTextCenterX < 0 && oriy - mTextCenterY > 0) {
		        	e += 180;
		        }
		        else if (orix - mTextCenterX < 0 && oriy - mTextCenterY < 0) {
		        	e -= 180;
		        }
		        // Adds the swept angle to the starting rotation, then wraps into [-180, 180): 170
		        // plus a 30 degree sweep gives 200, stored as -160.
		        mTextRotate = mOriRotate + s - e;
	        	if (mTextRotate >= 180) mTextRotate -= 360;
	        	else if (mTextRotate < -180) mTextRotate += 360;
		        // Snaps to 0, 90, -90 or 180 when within 5 degrees, so 93 becomes 90.
		        if (mTextRotate < 5 && mTextRotate > -5) {
		        	mTextRotate = 0;
		        }
		        else if (mTextRotate < 95 && mTextRotate > 85) {
		        	mTextRotate = 90;
		        }
		        else if (mTextRotate < -85 && mTextRotate > -95) {
		        	mTextRotate = -90;
		        }
		        else if (mTextRotate > 175 || mTextRotate < -175) {
		        	mTextRotate = 180;
		        }
		        
		        // scale
		        int oscl = (int)Math.sqrt((orix - mTextCenterX) * (orix - mTextCenterX) + (oriy - mTextCenterY) * (oriy - mTextCenterY));
		        // The scale factor is the current handle distance from the center divided by the
		        // distance at press time.
		        int cscl = (int)Math.sqrt((xx - mTextCenterX) * (xx - mTextCenterX) + (yy - mTextCenterY) * (yy - mTextCenterY));
				// The factor scales the whole frame, padding included, and the padding is then
				// removed: width 200 with padding 40 gives a 280 frame, a factor of 1.5 makes it
				// 420, and the text target becomes 340. Multiplying before dividing keeps integer
				// precision.
				mTextWidth = (mOriTextWidth + mFramePadding * 2) * cscl / oscl - mFramePadding * 2;
		        mTextHeight = (mOriTextHeight + mFramePadding * 2) * cscl / oscl - mFramePadding * 2;
		        
		        invalidate();
				if (mOnChangeListener != null) {
					mOnChangeListener.onChange(this);
				}
			}

			// Releasing the finger ends the gesture; move events keep the current mode.
			if (action == MotionEvent.ACTION_UP) {
				mMoving = 0;
			}
			return true;
		}

		// Actions other than down, move and up are not consumed.
		return false;
	}

}
