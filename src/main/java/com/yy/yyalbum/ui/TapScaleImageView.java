/*
 * Wraps an ImageView so a press shrinks it to 90% around its center and a release animates it back
 * from whatever scale it reached. The view registers itself as its own click and long-click
 * listener on the base class. The public setters only store caller listeners, which are invoked
 * after the animation state is reset. State is shared through mInTap and the two animations.
 */
package com.yy.yyalbum.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public class TapScaleImageView extends ImageView implements
		android.view.View.OnClickListener, android.view.View.OnLongClickListener
{
	View.OnLongClickListener mLongClickListener;
	View.OnClickListener mOnClickListener;
	Interpolator mInterpolator;
	Animation mScaleAnimation;
	Animation mRecoverAnimation;
	/**
	 * True from ACTION_DOWN until a release, so a repeated down does not restart the shrink.
	 */
	boolean mInTap = false;
	boolean mTapScaleEnabled = true;

	public TapScaleImageView(Context context) {
		super(context);
		this.init(context, null);
	}

	public TapScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context, attrs);
	}

	public TapScaleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context, attrs);
	}
	
	/**
	 * Subclasses can override this to start with scaling off. It is called during construction,
	 * before any subclass field initializers have run.
	 */
	protected boolean getDefaultTapScaleEnabled() {
		return true;
	}

	private void init(Context context, AttributeSet attrs) {
		super.setOnLongClickListener(this);
		super.setOnClickListener(this);
		
		this.setup(getDefaultTapScaleEnabled());
	}

	private void setup(boolean enableScale) {
		this.mTapScaleEnabled = enableScale;
		
		if (enableScale) {
			mInterpolator = new DecelerateInterpolator();
			mScaleAnimation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
			mScaleAnimation.setDuration(300);
			// fillAfter keeps the view at 90% once the shrink ends, until a release replaces the
			// animation.
			mScaleAnimation.setFillAfter(true);
			mScaleAnimation.setInterpolator(mInterpolator);
		} else {
			mInterpolator = null;
			// When scaling is disabled, the releaseAction paths that use these animations are
			// never reached.
			mScaleAnimation = null;
		}
	}
	
	public void setTapScaleEnable(boolean enabled) {
		this.setup(enabled);
	}

	public void setOnLongClickListener(OnLongClickListener l) {
		mLongClickListener = l;
	}

	public void setOnClickListener(OnClickListener l) {
		mOnClickListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mTapScaleEnabled) {
			final int action = event.getAction();
    
			if (action == MotionEvent.ACTION_DOWN) {
				if (!mInTap) {
					mInTap = true;
					startAnimation(mScaleAnimation);
				}       
			}
    
			if (action == MotionEvent.ACTION_CANCEL
					|| action == MotionEvent.ACTION_UP) {
				// On ACTION_UP this runs before super.onTouchEvent dispatches the click. onClick
				// then cancels the recovery animation it just started.
				releaseAction(true);
			}
		} 
		
		return super.onTouchEvent(event);
	}
	
	public void notifyContentChanged() {
		if (mTapScaleEnabled) {
			releaseAction(false);
		}
	}

	private void releaseAction(boolean needAnimation) { 
		if (needAnimation) {
			if (mInTap) { 
				mInTap = false; 
				Animation curAnim = mScaleAnimation;
				long delta = getDrawingTime()
						- (curAnim.getStartTime() + curAnim.getStartOffset());

				long duration = mScaleAnimation.getDuration();

				// The elapsed fraction of the shrink is computed so the recovery starts from the
				// current scale. Released after 150 of 300ms, input is 0.5, the decelerate factor
				// is 1 - (1 - 0.5)^2 = 0.75, and the start scale is 1 - 0.075 = 0.925.
				float input = delta / (float) duration;
				if (input > 1.0f) {
					input = 1.0f;
				}
				float factor = mInterpolator
						.getInterpolation(input);

				float xy = 1.0f - (0.1f * factor);

				mRecoverAnimation = new ScaleAnimation(xy, 1.0f, xy, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				mRecoverAnimation.setDuration(200);
				startAnimation(mRecoverAnimation);
			}
		} else {
			// The non-animated path clears both animations and redraws, so the view snaps straight
			// back to full size.
			mInTap = false;
			if (mRecoverAnimation != null) {
				mRecoverAnimation.cancel();
			}
			mScaleAnimation.cancel();
			setAnimation(null);
			invalidate();
		}
	}

	public boolean onLongClick(View v) {
		boolean ret = false;
		if (mLongClickListener != null) {
			ret = mLongClickListener.onLongClick(this);
			// A consumed long press resets the scale at once. An unconsumed one, or no listener at
			// all, returns false so the normal click can still follow.
			if (mTapScaleEnabled && ret) { 
				releaseAction(false);
			} 
		}

		return ret;

	}

	public void onClick(View v) {
		// The snap-back happens before the caller's listener runs, so the listener sees the view
		// at full size.
		if (mTapScaleEnabled) {
			releaseAction(false);
		} 
		
		if (mOnClickListener != null) {
			mOnClickListener.onClick(this);
		}
	}
}
