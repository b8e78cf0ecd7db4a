/*
 * Shows one panel at a time as an overlay added to an Activity's content, pinned to the top or
 * bottom edge with a matching slide-in animation, and removes it after the matching hide
 * animation. Both showEditPannel variants first detach any panel still attached, then record the
 * context and the position that hideEditPannel later uses to choose the hide animation. The
 * Context passed in must be an Activity, because it is cast for inflation and for addContentView.
 * The wrapper registers itself as the panel's touch listener.
 */
package com.yy.yyalbum.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.yy.yyalbum.R;

public class EditPannelWrapper implements View.OnTouchListener {

	public static final int EDITPANNEL_POSITION_TOP = 0;
	public static final int EDITPANNEL_POSITION_BOTTOM = 1;
	private int mPosition = EDITPANNEL_POSITION_TOP;
	private Context mContext;
	private View mInnerPannel;

	/**
	 * The four animations are loaded once and reused for every panel this wrapper shows.
	 */
	private Animation mTopShowAnimation;
	private Animation mTopHideAnimation;

	private Animation mBottomShowAnimation;
	private Animation mBottomHideAnimation;
	
	public EditPannelWrapper(Context context){
		mContext = context;
		mTopShowAnimation = AnimationUtils.loadAnimation(context, R.anim.editpannel_top_show);
		mTopHideAnimation = AnimationUtils.loadAnimation(context, R.anim.editpannel_top_hide);

		mBottomShowAnimation = AnimationUtils.loadAnimation(context, R.anim.editpannel_bottom_show);
		mBottomHideAnimation = AnimationUtils.loadAnimation(context, R.anim.editpannel_bottom_hide);
	
	}

	public View showEditPannel(Context context, int resId) {
		return showEditPannel(context, resId, 0);
	}

	public View showEditPannel(Context context, int resId, int position) {
		// A previous panel that is still attached is removed at once, without its hide animation;
		// one with no parent is simply overwritten below.
		if (null != mInnerPannel) {
			ViewGroup parent = (ViewGroup) mInnerPannel.getParent();
			if (null != parent) {
				parent.removeView(mInnerPannel);
				mInnerPannel = null;
			}
		}

		mContext = context;
		mPosition = position;

		LayoutInflater inflater = LayoutInflater.from((Activity) mContext);
		mInnerPannel = inflater.inflate(resId, null);
		int layoutGravity = Gravity.TOP;
		Animation showAnimation = mTopShowAnimation;
		if (null != mInnerPannel) {
			// Any position other than the two constants keeps the TOP defaults set above.
			switch (position) {
			case EDITPANNEL_POSITION_TOP:
				layoutGravity = Gravity.TOP;
				showAnimation = mTopShowAnimation;
				break;
			case EDITPANNEL_POSITION_BOTTOM:
				layoutGravity = Gravity.BOTTOM;
				showAnimation = mBottomShowAnimation;
				break;
			}
			// The panel takes the full width and its content height, anchored by gravity inside
			// the Activity's content frame.
			FrameLayout.LayoutParams layoutparam = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, layoutGravity);
			((Activity) mContext).addContentView(mInnerPannel, layoutparam);
			mInnerPannel.startAnimation(showAnimation);
			mInnerPannel.setOnTouchListener(this);
		}
		return mInnerPannel;
	}

	/**
	 * Works like the resource variant but shows a view the caller built; a null view returns null
	 * and leaves any current panel in place.
	 */
	public View showEditPannel(Context context, View innerView, int position) {
		if (null == innerView) {
			return null;
		}

		if (null != mInnerPannel) {
			ViewGroup parent = (ViewGroup) mInnerPannel.getParent();
			if (null != parent) {
				parent.removeView(mInnerPannel);
				mInnerPannel = null;
			}
		}

		mContext = context;
		mPosition = position;
		mInnerPannel = innerView;
		int layoutGravity = Gravity.TOP;
		Animation showAnimation = mTopShowAnimation;
		if (null != mInnerPannel) {
			switch (position) {
			case EDITPANNEL_POSITION_TOP:
				layoutGravity = Gravity.TOP;
				showAnimation = mTopShowAnimation;
				break;
			case EDITPANNEL_POSITION_BOTTOM:
				layoutGravity = Gravity.BOTTOM;
				showAnimation = mBottomShowAnimation;
				break;
			}
			FrameLayout.LayoutParams layoutparam = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, layoutGravity);
			((Activity) mContext).addContentView(mInnerPannel, layoutparam);
			mInnerPannel.startAnimation(showAnimation);
			mInnerPannel.setOnTouchListener(this);
		}
		return mInnerPannel;
	}

	public void hideEditPannel() {
		if (null != mInnerPannel) {
			ViewGroup parent = (ViewGroup) mInnerPannel.getParent();
			if (null != parent) {
				Animation hideAnimation = mTopHideAnimation;
				// Uses the position recorded by the last show call.
				switch (mPosition) {
				case EDITPANNEL_POSITION_TOP:
					hideAnimation = mTopHideAnimation;
					break;
				case EDITPANNEL_POSITION_BOTTOM:
					hideAnimation = mBottomHideAnimation;
					break;
				}

				final View innerPannel = mInnerPannel;
				innerPannel.startAnimation(hideAnimation);
				// The hide Animation objects are shared, so this replaces any listener that an
				// earlier hide set.
				hideAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Removal is deferred to a later message on the thread that receives the
						// end callback, rather than done inside the callback.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								// Skips removal if another panel has been shown since this hide
								// began, so the newer panel is not taken down.
								if (mInnerPannel == innerPannel) {
									if (mInnerPannel.getParent() instanceof ViewGroup) {
										final ViewGroup parent = (ViewGroup) mInnerPannel
												.getParent();
										if (null != parent) {
											parent.removeView(mInnerPannel);
											mInnerPannel = null;
										}
									}
								}
							}
						});
					}
				});
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes touches that reach the panel itself, so they do not pass through
		// to the content beneath it.
		return true;
	}

}
