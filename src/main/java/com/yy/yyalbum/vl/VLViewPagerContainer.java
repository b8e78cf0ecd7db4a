/*
 * Hosts a ViewPager inside a FrameLayout and draws without child clipping, so pages beside the
 * current one can show beyond the pager's margins. init must be called first: it builds the pager,
 * sets its margins and registers this container as its page listener. Touches anywhere on the
 * container are shifted so each gesture starts at the container's center, then passed to the
 * pager. While a scroll is in progress each scroll callback invalidates the container so the
 * visible neighbour pages are redrawn.
 */
package com.yy.yyalbum.vl;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

public class VLViewPagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener{

	private ViewPager mViewPager;
	private boolean mNeedsRedraw = true;
	
	private Point mCenter = new Point();
	private Point mInitialTouch = new Point();
	
	public VLViewPagerContainer(Context context) {
		super(context);
	}
	
	public VLViewPagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public VLViewPagerContainer(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	
	/**
	 * The margins shrink the pager inside the container. Until this runs mViewPager is null and
	 * touches fall back to FrameLayout handling.
	 */
	public void init (int marginLeft, int marginRight, int margintop, int marginBottom){
 
		setClipChildren(false);
		
		// Add clipChildren support
        ViewGroup vg = this;
        // setLayerType is looked up and called by reflection with a software layer; any failure is
        // ignored.
        try {
            Method method = vg.getClass().getMethod("setLayerType", int.class, Paint.class);
            method.invoke(vg, 1/*View.LAYER_TYPE_SOFTWARE*/, null);        
        } catch (Exception e) {
        }
        
        mViewPager = new ViewPager(getContext());
        mViewPager.setId(4096);
        mViewPager.setPageMargin(50);
        mViewPager.setOnPageChangeListener(this);
        
        // Redraw stays off until the pager reports a non-idle scroll state.
        mNeedsRedraw = false;
    	mCenter = new Point();
    	mInitialTouch = new Point();
    	
    	LayoutParams vpParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		vpParam.gravity = Gravity.CENTER_HORIZONTAL;
		vpParam.leftMargin = marginLeft;
		vpParam.rightMargin = marginRight;
		vpParam.topMargin = margintop;
		vpParam.bottomMargin = marginBottom;
        this.addView(mViewPager, vpParam);
        
		
	}
	
	 public ViewPager getViewPager(){
		 return mViewPager;
	 }
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mCenter.x = w / 2;
        mCenter.y = h / 2;
    }
	
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mInitialTouch.x = (int) ev.getX();
            mInitialTouch.y = (int) ev.getY();
        }
        
        // Every event is shifted by (center − down point). With center (200,300) and a down at
        // (50,310), the offset is (150,−10), so a later move at (80,310) reaches the pager as
        // (230,300).
        ev.offsetLocation(mCenter.x - mInitialTouch.x, mCenter.y - mInitialTouch.y);
        if(null!=mViewPager)
        	return mViewPager.dispatchTouchEvent(ev);
        else 
        	return super.onTouchEvent(ev);
    }
    
    
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		   if (mNeedsRedraw) invalidate();
	}
	@Override
	public void onPageSelected(int position) {
		
	}
	@Override
	public void onPageScrollStateChanged(int state) {
		// State 0 is the pager's idle state, so invalidation happens only while dragging or
		// settling.
		mNeedsRedraw = (state != 0);
	}
	
}
