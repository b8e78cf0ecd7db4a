/*
 * A ViewPager that does not intercept touches starting in a bottom strip as tall as the quick
 * scroll bar, provided a callback reports the bar as available. Those gestures then reach the bar
 * instead of turning pages. Any other touch is left to ViewPager, and an exception thrown there is
 * treated as no interception.
 */
package com.yy.yyalbum.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.yy.yyalbum.R;

/**
 * 预处理触摸事件的ViewPager：触摸点位于底部快速滚动条区域且滚动条可用时不拦截事件.
 *
 */
public class PreHandleTouchEventViewPager extends ViewPager {
   
    QuickScrollBarCallback mScrollBarCallback;
    int mScrollBarHeight;
    public PreHandleTouchEventViewPager(Context context) {
        super(context);
        init(context);
    }

    public PreHandleTouchEventViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        mScrollBarHeight = context.getResources().getDimensionPixelSize(R.dimen.photo_list_quick_scroll_bar_height);
    }

    public void setQuickScrollBarCallback(QuickScrollBarCallback callback) {
        mScrollBarCallback = callback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent arg0) {
        int startY = (int) arg0.getY();
        int height = getHeight();
        // Example: with height 1000 and bar height 48, a touch at y 960 gives 1008 > 1000, so with
        // the bar available it falls through to false. A touch at y 900 gives 948 <= 1000 and goes
        // to the pager.
        if (startY + mScrollBarHeight <= height || mScrollBarCallback == null || !mScrollBarCallback.isQuickScrollBarAvailable()) {
            try {
                return super.onInterceptTouchEvent(arg0);
            } catch (Exception e) {
            }
        }
        return false;
    }
    
    public interface QuickScrollBarCallback {
        boolean isQuickScrollBarAvailable();
    }
}
