/*
 * Wraps any view to fade it in and out with 300 ms alpha animations. It uses a queue of one
 * running job and one waiting job, but jobs carry only a type, so any repeat of the same type is
 * rejected. show and hide with useAnimation false set visibility at once and leave the queue
 * alone. With true, they enqueue a job, and the handler starts the fade. When a fade ends, the
 * listener sets GONE after a hide, tells the callback, and starts the waiting job. The callback
 * gets VISIBLE when a show fade starts and GONE when a hide fade ends.
 */
package com.yy.yyalbum.ui;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationShowHideViewWrapper 
{
	private View mInnerView;
	private Animation mShowAnimation;
	private Animation mHideAnimation;
	
	private AnimationJob mJobDoing;
	private AnimationJob mJobPending;
	private CustomAnimationHandler mAnimationHandler;
	private CustomAnimationListener mAnimationListener;
	
	private ViewWrapperCallback mCallback;
	
	public AnimationShowHideViewWrapper(View view)
	{
		if (view == null || !(view instanceof View))
		{
			throw new IllegalArgumentException();
		}
		mInnerView = view;
														
		// Alpha goes from 0 to 1 over 300 ms; the hide animation below is the reverse.
		mShowAnimation = new AlphaAnimation(0, 1);
		mShowAnimation.setDuration(300l);
		
		mHideAnimation = new AlphaAnimation(1, 0);
		mHideAnimation.setDuration(300l);

		mAnimationHandler = new CustomAnimationHandler();
		mAnimationListener = new CustomAnimationListener();							
	}
	
	public void setCallback(ViewWrapperCallback callback)
	{
		mCallback = callback;
	}
	
	public View getInnerView()
	{
		return mInnerView;
	}
	
	public void show() 
	{
		show(true);		
	}
	
	public void hide()
	{
		hide(true);
	}
	
	/**
	 * Without animation the queue is untouched, so a fade that is already running or waiting still
	 * finishes afterwards. The callback is not called on this path.
	 */
	public void show(boolean useAnimation) 
	{
		if (useAnimation)
		{
			addPendingAnimationJob(new AnimationJob(AnimationJob.MESSAGE_SHOW));
		} else
		{			
			mInnerView.setVisibility(View.VISIBLE);					
		}
		
	}
	
	public void hide(boolean useAnimation) 
	{
		if (useAnimation)
		{
			addPendingAnimationJob(new AnimationJob(AnimationJob.MESSAGE_HIDE));
			
		} else
		{					
			mInnerView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 增加挂起动画
	 */
	private boolean addPendingAnimationJob(AnimationJob aJob)
	{
		// 当前没有动画在等待，且没有动画在执行
		if(mJobDoing == null && mJobPending == null)
		{
			mJobPending = aJob;			
			executeAnimationJob();
		}
		// 当前有动画在执行，但没有动画在等待
		else if(mJobDoing != null && mJobPending == null)
		{
			boolean validJob = checkValidAnimationJob(mJobDoing, aJob);
			
			// 如果是不合理动画
			if(!validJob)
			{
				return false;
			}
			
			mJobPending = aJob;
		}
		// 当前有动画在执行，有动画在等待
		else if(mJobDoing != null && mJobPending != null)
		{
			// Example: a show is running, a hide is waiting, and a show arrives. It differs from
			// the waiting hide, so it passes, but it matches the running show.
			boolean validJob = checkValidAnimationJob(mJobPending, aJob);
			
			// 如果是不合理动画
			if(!validJob)
			{
				return false;
			}
			// The new job repeats the running one, so it only cancels the waiting job.
			if(!checkValidAnimationJob(mJobDoing, aJob))
			{
				mJobPending = null;
				return true;
			}
			mJobPending = aJob;
		}
		
		return true;
	}
	
	/**
	 * 执行动画
	 */
	private void executeAnimationJob()
	{
		if(mJobDoing == null && mJobPending != null)
		{
			mJobDoing = mJobPending;
			mJobPending = null;
			
			Message msg = new Message();
			msg.what = mJobDoing.animationJobType;
			// The handler reads only msg.what; the job object in obj is not used there.
			msg.obj = mJobDoing;
			
			mAnimationHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Only the types are compared: a job of the same type as orgJob is rejected, and a null orgJob
	 * accepts anything.
	 */
	protected boolean checkValidAnimationJob(AnimationJob orgJob,
			AnimationJob aJob)
	{
		if(orgJob != null)
		{
			int orgJobType = orgJob.animationJobType;
			int aJobType = aJob.animationJobType;
			
			// 发送的动作与执行的动作一致，则取消合理动画执行
			if(orgJobType == aJobType)
			{
				return false;
			}				
		}
		
		return true;		
	}
	
	@SuppressLint("HandlerLeak")
	private class CustomAnimationHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			
			switch(msg.what)
			{
				case AnimationJob.MESSAGE_HIDE:
				{									
					mInnerView.startAnimation(mHideAnimation);
					mHideAnimation.setAnimationListener(mAnimationListener);
					break;						
				}
				case AnimationJob.MESSAGE_SHOW:
				{
					// The view must be visible before the fade-in or nothing would be seen. The
					// callback hears VISIBLE when the fade starts, not when it ends.
					mInnerView.setVisibility(View.VISIBLE);
					if (mCallback != null)
					{
						mCallback.onVisibilityChange(AnimationShowHideViewWrapper.this,View.VISIBLE);
					}
					
					mInnerView.startAnimation(mShowAnimation);
					mShowAnimation.setAnimationListener(mAnimationListener);
					break;
				}
				default:
					break;
			}
			
			super.handleMessage(msg);	
		}
	}
	
	private class CustomAnimationListener implements Animation.AnimationListener
	{
		@Override
		public void onAnimationStart(Animation animation) 
		{
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Clearing mJobDoing must come before executeAnimationJob, which starts the waiting
			// job only while nothing is running.
			if(mHideAnimation == animation || mShowAnimation == animation)
			{
				if(mHideAnimation == animation)
				{
					// GONE is applied only when the hide fade finishes, so the view stays in
					// layout for the whole fade.
					mInnerView.setVisibility(View.GONE);	
					if (mCallback != null)
					{
						mCallback.onVisibilityChange(AnimationShowHideViewWrapper.this,View.GONE);
					}
				}
				
				// 清除已完成的工作
				mJobDoing = null;
				
				// 做动画工作
				executeAnimationJob();
			}			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}		
		
	}
	
	/**
	 * An inner non-static class, so each instance belongs to a wrapper.
	 */
	public class AnimationJob
	{
		public static final int MESSAGE_SHOW = 794631;
		public static final int MESSAGE_HIDE = -1040157475;
		
		public int animationJobType;
		
		/**
		 * 
		 * @param jobtype 动画信息类型
		 */
		public AnimationJob(int jobtype)
		{
			
			animationJobType = jobtype;
		}
	}
	
	public interface ViewWrapperCallback
	{
		public void onVisibilityChange(AnimationShowHideViewWrapper wrapper,int visibility);
	}
	
	
}
