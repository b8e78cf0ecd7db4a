/*
 * Fades an ImageView in and out as its drawable is set or cleared. It keeps at most one running
 * job and one waiting job. setInnerImageDrawable turns each call into a show or hide job, and
 * addPendingAnimationJob drops jobs that would repeat what is running or waiting.
 * executeAnimationJob posts the next job to a Handler, which starts the fade. When a fade ends,
 * the listener clears the running job and starts the waiting one, so fades run one at a time, in
 * order. Two images count as the same when their bitmaps encode to identical PNG bytes.
 */
package com.yy.yyalbum.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.yy.yyalbum.R;

import java.io.ByteArrayOutputStream;

public class AnimateImageView extends ImageView 
{
	private Animation mAlphaHideAnimate;
	private Animation mAlphaShowAnimate;
	private CustomAnimationHandler mAnimationHandler;
	private CustomAnimationListener mAnimationListener;
	/**
	 * The job whose fade is running; null when idle, and executeAnimationJob only starts a job
	 * while this is null.
	 */
	private AnimationJob mJobDoing;
	/**
	 * The single job waiting behind mJobDoing; a newer accepted job replaces it.
	 */
	private AnimationJob mJobPending;
	/**
	 * True once the last accepted request was a show. It starts false, so a hide before any show
	 * is ignored.
	 */
	private boolean mReadyToShow = false;
	
	public AnimateImageView(Context context)
	{
		this(context,null);
		init(context);
	}
	
	public AnimateImageView(Context context, AttributeSet attrs) 
	{
		this(context, attrs,0);
		init(context);
	}

	public AnimateImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context)
	{
		mAlphaHideAnimate = AnimationUtils.loadAnimation(context, R.anim.title_bar_image_hide);
		mAlphaShowAnimate = AnimationUtils.loadAnimation(context, R.anim.title_bar_image_show);
		mAnimationHandler = new CustomAnimationHandler();
		mAnimationListener = new CustomAnimationListener();
	}
	
	/**
	 * A null drawable asks for a hide and a non-null one for a show. A show of an image that is
	 * already shown is dropped before it reaches the queue.
	 */
	public void setInnerImageDrawable(Drawable dr)
	{
		int jobtype = 0;
		if(dr == null)
		{
			jobtype = AnimationJob.MESSAGE_HIDE;
			
			// 须已显示图标才能隐藏
			if(!mReadyToShow)
			{
				return;
			}
		}else
		{
			jobtype = AnimationJob.MESSAGE_SHOW;
			
			// 检查图片是否相同
			if(mReadyToShow)
			{
				// getDrawable() is the image now set; checkValidDrawable returns false when both
				// bitmaps encode to the same bytes, so an identical image is not faded in again.
				if(!checkValidDrawable(dr,getDrawable()))
				{
					return;
				}
			}
		}
		
		AnimationJob aJob = new AnimationJob(dr,jobtype);
		
		boolean success = addPendingAnimationJob(aJob);
		
		// The flag changes only when the queue accepts the job, so a rejected duplicate leaves it
		// as it was.
		if(success)
		{
			if(dr == null)
			{
				mReadyToShow = false;
			}else
			{
				mReadyToShow = true;
			}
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
			// Nothing is running or waiting, so the job goes straight through executeAnimationJob
			// and starts at once.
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
			// The new job is first checked against the waiting job, because the waiting job is the
			// state the view will reach next.
			boolean validJob = checkValidAnimationJob(mJobPending, aJob);
			
			// 如果是不合理动画
			if(!validJob)
			{
				return false;
			}
			// If the new job would only repeat the running one, the waiting job is dropped instead
			// of replaced. Example: a show of A is running, a hide is waiting, and a show of A
			// arrives; the view just stays on A.
			mJobPending = checkValidAnimationJob(mJobDoing, aJob) ? aJob : null;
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
			msg.obj = mJobDoing.animationDrawable;
			
			mAnimationHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Returns false when aJob would only repeat orgJob: both are hides, or both are shows of equal
	 * bitmaps. Jobs of different types, or a null orgJob, are always accepted.
	 */
	private boolean checkValidAnimationJob(AnimationJob orgJob,
			AnimationJob aJob)
	{
		if(orgJob != null)
		{
			int orgJobType = orgJob.animationJobType;
			int aJobType = aJob.animationJobType;
			
			// 发送的动作与执行的动作不一致
			if(orgJobType != aJobType)
			{
				return true;
			}
			
			if(orgJobType == AnimationJob.MESSAGE_SHOW)
			{
				Drawable doingJobDrawable = orgJob.animationDrawable;
				Drawable aJobDrawable = aJob.animationDrawable;
				
				// 发送的显示图标与当前显示图标不一致
				if(!checkValidDrawable(doingJobDrawable,aJobDrawable))
				{
					return false;
				}
				
				
			}else if(orgJobType == AnimationJob.MESSAGE_HIDE)
			{
				// 隐藏动画到此已完成隐藏，隐藏动画没有意义
				return false;				
			}
		}
		
		return true;		
	}
	
	/**
	 * Returns false when both drawables are null or both bitmaps encode to the same PNG bytes, and
	 * true when exactly one is null or the bytes differ. Non-null drawables must be
	 * BitmapDrawable, or the cast throws ClassCastException.
	 */
	private boolean checkValidDrawable(Drawable orgDr, Drawable dr)
	{
		if(orgDr == null || dr == null)
		{
			if(orgDr == null && dr == null)
			{
				return false;
			}
		}else
		{
			//判断图片是否一致		            
            BitmapDrawable orgDrBitmapDrawable = (BitmapDrawable)orgDr;
            BitmapDrawable drBitmapDrawable = (BitmapDrawable)dr;
            
            if(orgDrBitmapDrawable != null && drBitmapDrawable != null)
            {            	
            	byte[] orgDrByte= convertBitmap2Bytes(orgDrBitmapDrawable.getBitmap());
            	byte[] drByte = convertBitmap2Bytes(drBitmapDrawable.getBitmap());
            	
            	if(byteEquals(orgDrByte,drByte))
            	{
            		return false;
            	}
            	
            }
		}
		
		return true;
	}
	
	/**
	 * Encodes the whole bitmap on each call, so every comparison costs two full PNG encodings.
	 */
	public static byte[] convertBitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
	
	/**
	 * Arrays of different lengths are unequal. Otherwise the bytes are compared one by one, and
	 * the first mismatch returns false.
	 */
	public static boolean byteEquals(byte[] x, byte[] y)
	{
		if(x.length == y.length)
		{
			for(int i=0;i<x.length;i++)
			{
				Byte xByte = x[i];
				Byte yByte = y[i];
				
				// trim()去除空格、回车、换行等格式
				String xStr = xByte.toString().trim();
				String yStr = yByte.toString().trim();
				
				if(!xStr.equals(yStr))
				{
					return false;
				}
			}
		}else
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Pairs a drawable, which is null for a hide, with the job type that the handler reads from
	 * Message.what.
	 */
	private class AnimationJob
	{
		public static final int MESSAGE_SHOW = 794631;
		public static final int MESSAGE_HIDE = -1040157475;
		public Drawable animationDrawable;
		public int animationJobType;
		
		/**
		 * 
		 * @param dr 动画显示的图片
		 * @param jobtype 动画信息类型
		 */
		public AnimationJob(Drawable dr,int jobtype)
		{
			animationDrawable = dr;
			animationJobType = jobtype;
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
			// The listener also serves as the end hook for both fades. A finished hide leaves the
			// view INVISIBLE.
			if(mAlphaHideAnimate == animation || mAlphaShowAnimate == animation)
			{
				if(mAlphaHideAnimate == animation)
				{
					setVisibility(View.INVISIBLE);	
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
	 * Runs on the looper of the thread that built the view, and starts the fade for the job type
	 * in msg.what.
	 */
	@SuppressLint("HandlerLeak")
	private class CustomAnimationHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// msg.obj carries the job's drawable, which is null for a hide.
			Drawable msgDr = (Drawable)msg.obj;
			
			switch(msg.what)
			{
				case AnimationJob.MESSAGE_HIDE:
				{									
					startAnimation(mAlphaHideAnimate);
					mAlphaHideAnimate.setAnimationListener(mAnimationListener);
					break;
				}
				case AnimationJob.MESSAGE_SHOW:
				{
					// The new image is set and the view made visible before the fade-in starts, so
					// the fade shows the new image.
					setImageDrawable(msgDr);
									
					setVisibility(View.VISIBLE);
					
					startAnimation(mAlphaShowAnimate);
					mAlphaShowAnimate.setAnimationListener(mAnimationListener);
					break;
				}
				default:
					break;
			}
			
			super.handleMessage(msg);	
		}
	}
}
