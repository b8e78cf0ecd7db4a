package com.yy.yyalbum.galary;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Gallery pager. Multi-touch zooming in a page can hand the pager a pointer index it no longer
 * tracks; the resulting IllegalArgumentException is swallowed and the event is not taken.
 */
public class PhotoGalaryViewPager extends ViewPager {

	public PhotoGalaryViewPager(Context context) {
		super(context);
	}

	public PhotoGalaryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// False means the pager does not take the gesture; the page keeps it.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// The event is reported as not consumed by the pager.
			return false;
		}
	}
}
