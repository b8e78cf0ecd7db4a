/*
 * Hosts the tab strip with a separator and edge shadows, and fades the whole bar in or out.
 * showTabBar and hideTabBar queue alpha-animation jobs: at most one runs and at most one waits. A
 * job starts by posting its type to a Handler, whose handleMessage plays the matching animation.
 * When an animation ends, the listener clears the running job and starts the waiting one, so fades
 * never overlap. The tab view reports scroll state through onShowSeperatorShadow, which toggles
 * the shadows and the separator.
 */
package com.yy.yyalbum.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.yy.yyalbum.R;

public class PageScrollTabBar extends LinearLayout implements PageScrollTabView.OnShowSeperatorShadowCallback {
	
	private ImageView mSeperator;
	private PageScrollTabView mTabView;
	private View mRightSeperatorShadow;
	private View mLeftSeperatorShadow;
	
	private Animation mTapBarShowAnimation;
	private Animation mTapBarHideAnimation;
	private CustomAnimationListener mAnimationListener;
	private CustomAnimationHandler mAnimationHandler;
	
	private AnimationJob mJobPending;
	private AnimationJob mJobDoing;
	
	/**
	 * Target state after all queued jobs, not the current look. It flips only when a job is
	 * accepted, so repeated show or repeated hide calls add nothing.
	 */
	private boolean mReadyToShow = true;
	private boolean mRightSeperatorShadowShown = true;
	private boolean mLeftSeperatorShadowShown = true;
	
	private class AnimationJob {
		/**
		 * animationJobType holds one of these two codes, and the same value is used as the
		 * Handler's msg.what.
		 */
		public static final int MESSAGE_SHOW = 794631;
		public static final int MESSAGE_HIDE = -1040157475;
		public int animationJobType;
		
		public AnimationJob(int jobtype) {
			animationJobType = jobtype;
		}
	}
	
	@SuppressLint("HandlerLeak")
	private class CustomAnimationHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what) {
			case AnimationJob.MESSAGE_SHOW:
				// The bar is made visible before fading in, because a finished hide leaves it
				// INVISIBLE.
				PageScrollTabBar.this.setVisibility(View.VISIBLE);
				PageScrollTabBar.this.startAnimation(mTapBarShowAnimation);
				mTapBarShowAnimation.setAnimationListener(mAnimationListener);
				break;
			case AnimationJob.MESSAGE_HIDE:
				PageScrollTabBar.this.startAnimation(mTapBarHideAnimation);
				mTapBarHideAnimation.setAnimationListener(mAnimationListener);
				break;
			}
			
			super.handleMessage(msg);
		}
    }
	
	
	private class CustomAnimationListener implements Animation.AnimationListener {
    	
        @Override
        public void onAnimationEnd(Animation animation) {
        	if (animation == mTapBarShowAnimation) {           		
            } else if (animation == mTapBarHideAnimation) {
            	// INVISIBLE keeps the bar's space in the layout after it fades out.
            	PageScrollTabBar.this.setVisibility(View.INVISIBLE);
            }
        	
        	mJobDoing = null;
        	// The waiting job is started only here, which keeps fades strictly one after another.
        	executeAnimationJob();
        }
        
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        
        @Override
        public void onAnimationStart(Animation animation) {        
        }
	}
	
	public PageScrollTabBar(Context context) {
		super(context, null);
		init(context);
	}
	
	@SuppressLint("NewApi")
	public PageScrollTabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	@SuppressLint("NewApi")
	public PageScrollTabBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		View view = LayoutInflater.from(context).inflate(R.layout.tabbar_main, null);
		addView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mTabView = (PageScrollTabView)view.findViewById(R.id.pagescrolltabs);
		mSeperator = (ImageView)view.findViewById(R.id.tabbar_seperator);
		mRightSeperatorShadow = (View)view.findViewById(R.id.tabbar_right_seperator_shadow);
		mLeftSeperatorShadow = (View)view.findViewById(R.id.tabbar_left_seperator_shadow);
		mTabView.setScrollCallback(this);
		showSeperatorShadow(mLeftSeperatorShadowShown, !mRightSeperatorShadowShown);

		mTapBarShowAnimation = new AlphaAnimation(0.0f, 1.0f);
		mTapBarShowAnimation.setDuration(300);
		mTapBarHideAnimation = new AlphaAnimation(1.0f, 0.0f);
		mTapBarHideAnimation.setDuration(300);
		mAnimationHandler = new CustomAnimationHandler();
		mAnimationListener = new CustomAnimationListener();
	}
	
	public void showTabBar() { 
		if (!mReadyToShow) {
			AnimationJob aJob = new AnimationJob(AnimationJob.MESSAGE_SHOW);
			boolean ret = addPendingAnimationJob(aJob);
			if (ret == true) {
				mReadyToShow = true;
			}
		}
		
	}
	
	public void hideTabBar() {
		if (mReadyToShow) {
			AnimationJob aJob = new AnimationJob(AnimationJob.MESSAGE_HIDE);
			boolean ret = addPendingAnimationJob(aJob);
			if (ret == true) {
				mReadyToShow = false;
			}
		}
	}
	
	private boolean addPendingAnimationJob(AnimationJob aJob) {
		// When idle, the job passes through pending straight into running. While one job runs, a
		// new job is kept only if its type differs from the running job's. While another job also
		// waits, the new one is kept only if it differs from the waiting job, which it then
		// replaces. For example, during a hide, showTabBar queues a show, and a later hideTabBar
		// replaces that show with a hide that runs after the current one.
		if (mJobDoing == null && mJobPending == null) {
			mJobPending = aJob;
    		executeAnimationJob();
		 } else if (mJobDoing != null && mJobPending == null) {
			 if (checkValidAnimationJob(mJobDoing, aJob) == false) {
				 return false;
			 }
			 mJobPending = aJob;
		 } else if (mJobDoing != null && mJobPending != null) {
			 if (checkValidAnimationJob(mJobPending, aJob) == false) {
				 return false;
			 }
			 mJobPending = aJob;
		 }
		 return true;
	}
	
	private void executeAnimationJob() {
		// Does nothing while a job runs; the animation listener calls back here when that job
		// ends.
		if (mJobDoing == null && mJobPending != null) {
			mJobDoing = mJobPending;
			
			mJobPending = null;
			
			Message msg = new Message();
			msg.what = mJobDoing.animationJobType;
			mAnimationHandler.sendMessage(msg);
		}
	
	}
	
	private boolean checkValidAnimationJob(AnimationJob orgJob, AnimationJob aJob) {
		// A job of the same type as the one it would follow is refused, and the caller then leaves
		// mReadyToShow unchanged.
		if (orgJob == null || aJob == null || orgJob.animationJobType == aJob.animationJobType) {
			return false;
		}
		return true;
	}

	/**
	 * Each side changes views only when its stored flag differs, so the flags must match what is
	 * on screen. Both flags start true, and init's call with (true, false) hides the right shadow
	 * and shows the separator. Showing the right shadow hides the separator, and hiding the right
	 * shadow shows it again.
	 */
	private void showSeperatorShadow(Boolean leftshow, boolean rightshow) {
		if (leftshow) {
			if (!mLeftSeperatorShadowShown) {
				mLeftSeperatorShadow.setVisibility(View.VISIBLE);
				mLeftSeperatorShadowShown = true;
			}
		} else {
			if (mLeftSeperatorShadowShown) {
				mLeftSeperatorShadow.setVisibility(View.INVISIBLE);
				mLeftSeperatorShadowShown = false;
			}
		}
		
		if (rightshow) {
			if (!mRightSeperatorShadowShown) {
				mRightSeperatorShadow.setVisibility(View.VISIBLE);
				mSeperator.setVisibility(View.INVISIBLE);
				mRightSeperatorShadowShown = true;
			}
		} else {
			if (mRightSeperatorShadowShown) {
				mRightSeperatorShadow.setVisibility(View.INVISIBLE);
				mSeperator.setVisibility(View.VISIBLE);
				mRightSeperatorShadowShown = false;
			}
		}
	}
	
	@Override
	public void onShowSeperatorShadow(boolean leftshow, boolean rightshow) {
		showSeperatorShadow(leftshow, rightshow);
	}
}
