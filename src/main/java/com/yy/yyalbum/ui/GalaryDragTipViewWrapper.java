/*
 * Displays a pair of tip views over an Activity's content, one pinned to the top and one to the
 * bottom. Each view is driven by its own AnimationShowHideViewWrapper, with this object as the
 * callback. mDragTipShown stops a second show from adding another pair. When a wrapper reports its
 * view as INVISIBLE, the references to that view and wrapper are dropped and the callback is
 * cleared.
 */
package com.yy.yyalbum.ui;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.yy.yyalbum.R;

public class GalaryDragTipViewWrapper implements AnimationShowHideViewWrapper.ViewWrapperCallback {
	private boolean mDragTipShown = false;
	private View mTopTipView;
	private View mBottomTipView;
	private AnimationShowHideViewWrapper mTopViewWrapper;
	private AnimationShowHideViewWrapper mBottomViewWrapper;
	
	private Context mContext;
	
	public GalaryDragTipViewWrapper(Context context){
		mContext = context;
	}
	
	public void showDragTipView() {
		if (mDragTipShown == false) {
			mDragTipShown = true;
			
			// mContext must be an Activity for the addContentView casts below; both views fill the
			// width and wrap their height.
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			mTopTipView = inflater.inflate(R.layout.galary_dragaction_sharetip, null);
			
			mTopViewWrapper = new AnimationShowHideViewWrapper(mTopTipView);
			mTopViewWrapper.setCallback(this);
			
			FrameLayout.LayoutParams layoutparam = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
			((Activity)mContext).addContentView(mTopTipView, layoutparam);
			mTopViewWrapper.show();
			
			mBottomTipView = inflater.inflate(R.layout.galary_dragaction_privacytip, null);
			
			mBottomViewWrapper = new AnimationShowHideViewWrapper(mBottomTipView);
			mBottomViewWrapper.setCallback(this);
			
			FrameLayout.LayoutParams layoutparam1 = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			((Activity)mContext).addContentView(mBottomTipView, layoutparam1);
			mBottomViewWrapper.show();
			
		}
	}
	
	/**
	 * Does nothing unless showDragTipView has run; the references are released later, in
	 * onVisibilityChange.
	 */
	public void hideDragTipView(){
		if (mDragTipShown) {
			mTopViewWrapper.hide();
			mBottomViewWrapper.hide();
		}
	}
	
	private void removeViewFromParent(View view){
		if (view != null && view.getParent() != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
			mDragTipShown = false;
		}
	}


	@Override
	public void onVisibilityChange(
			AnimationShowHideViewWrapper viewWrapper, int visibility) {
		
		// The wrapper is matched by identity; visibility values other than INVISIBLE leave
		// everything in place.
		if (viewWrapper == mTopViewWrapper) {
			if (visibility == View.INVISIBLE) {
				mTopTipView = null;
				mTopViewWrapper.setCallback(null);
				mTopViewWrapper = null;
			}
		} else if (viewWrapper == mBottomViewWrapper){
			if (visibility == View.INVISIBLE) {
				mBottomTipView = null;
				mBottomViewWrapper.setCallback(null);
				mBottomViewWrapper = null;
			}
		}
		
	}
	
	

}
