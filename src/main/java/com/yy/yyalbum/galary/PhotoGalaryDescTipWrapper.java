/*
 * Attaches a given view to the bottom of an activity's content area at full width and wrapped
 * height, then slides it in or out with two preloaded animations. Both animations keep their end
 * state, so the view stays where the last animation left it instead of snapping back.
 */
package com.yy.yyalbum.galary;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.yy.yyalbum.R;

public class PhotoGalaryDescTipWrapper {
	private Context mContext;
	private View mInnerView;
	private Animation mShowAnimation;
	private Animation mHideAnimation;

	/**
	 * The context must be an Activity because of the cast below. The view is added right away, so
	 * each view should be wrapped only once: adding a view that already has a parent throws.
	 */
	public PhotoGalaryDescTipWrapper(Context activity, View vieww) {
		mContext = activity;
		mInnerView = vieww;
		mShowAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.editpannel_bottom_show);
		mShowAnimation.setFillAfter(true);
		mHideAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.editpannel_bottom_hide);
		mHideAnimation.setFillAfter(true);
		
		// 将视图贴在界面底部
		FrameLayout.LayoutParams layoutparam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

		Activity activityy = (Activity) mContext;
		
		activityy.addContentView((View)mInnerView, layoutparam);
		
	}
	public void showWholeView() {
		mInnerView.startAnimation(mShowAnimation);
	}

	public void hideToolPanelPart() {
		mInnerView.startAnimation(mHideAnimation);
	}
}
