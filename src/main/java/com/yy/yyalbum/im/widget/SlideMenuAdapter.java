/*
 * Base list adapter whose rows are horizontal scroll views holding a left action, a screen-wide
 * content view and a right action, so that a row can be swiped open to either side. The
 * constructor measures both action views once from a spare inflation of the row layout, and those
 * widths fix the snap points. initEvent wires up a row. At rest the row is scrolled by the left
 * action's width so only the content shows, and on release it snaps to the nearest of three
 * positions. The adapter remembers the open row so that a touch on any other row closes it first.
 */
package com.yy.yyalbum.im.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;

public abstract class SlideMenuAdapter extends LazyAdapter {
	
	private int mScreentWidth;
	/**
	 * The row left open by the last release, or null; restoreScroll closes it.
	 */
	private View currentScrollView = null;
	private int actionLeftWidth;
	private int actionRightWidth;
	private int itemLayoutId;
	private int actionLeftId;
	private int actionRightId;
	private int contentId;
	protected Context mContext;

	public SlideMenuAdapter(Context context, int itemLayoutId, int actionLeftId, int actionRightId, int contentId) {
		mContext = context;
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mScreentWidth = manager.getDefaultDisplay().getWidth();
		this.itemLayoutId = itemLayoutId;
		this.actionLeftId = actionLeftId;
		this.actionRightId = actionRightId;
		this.contentId = contentId;
		initActionWidth();
	}
	
	/**
	 * An id of 0 means there is no such action and leaves its width at 0, as does a GONE view.
	 * Otherwise the view is measured with UNSPECIFIED specs, which gives its natural width.
	 */
	private void initActionWidth(){
		LayoutInflater inflate = LayoutInflater.from(mContext);
		View itemView = inflate.inflate(itemLayoutId, null);
		if(actionLeftId != 0){
			View leftView = itemView.findViewById(actionLeftId);
			if(leftView.getVisibility() == View.GONE){
				actionLeftWidth = 0;
			}else{
				int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				leftView.measure(w, h);
				actionLeftWidth = leftView.getMeasuredWidth();
			}
		}
		if(actionRightId != 0){
			View rightView = itemView.findViewById(actionRightId);
			if(rightView.getVisibility() == View.GONE){
				actionRightWidth = 0;
			}else{
				int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				rightView.measure(w, h);
				actionRightWidth = rightView.getMeasuredWidth();
			}
		}
	}

	/**
	 * Scrolling back to actionLeftWidth closes the remembered row. Nothing happens when v is that
	 * same row.
	 */
	protected void restoreScroll(View v) {
		if (null != currentScrollView && currentScrollView != v) {
			HorizontalScrollView scrollView = ((HorizontalScrollView) currentScrollView);
			scrollView.smoothScrollTo(actionLeftWidth, 0);
			currentScrollView = null;
		}
	}
	
	/**
	 * itemView must be the row's HorizontalScrollView, since the listeners and restoreScroll cast
	 * it. The content width is set to the screen width so that the actions sit just off-screen on
	 * either side.
	 */
	protected void initEvent(final View itemView){
		View mainContent = itemView.findViewById(contentId);
		mainContent.getLayoutParams().width = mScreentWidth;
		mainContent.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean isExclusiveTouch = false;
				// A first pointer with an id other than 0 is consumed here and otherwise ignored.
				if (event.getPointerId(0) > 0) {
					isExclusiveTouch = true;
				}else{
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						restoreScroll(itemView);
						break;
					}
					}
				}
				return isExclusiveTouch;
			}
		});
		itemView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean isNormalTouch = false;
				HorizontalScrollView scrollView = (HorizontalScrollView) v;
				if (event.getPointerId(0) > 0) {
					isNormalTouch = true;
				}else{
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// Touching this row first closes any other open row.
						restoreScroll(v);
						isNormalTouch = true;
						break;
					}
					case MotionEvent.ACTION_UP: {
						// snap to the nearest position: left action open, closed, or right action open
						int changeX = actionLeftWidth;
						int scrollX = scrollView.getScrollX();
						// For example, with a left width of 120 and a right width of 160, a
						// release at 50 snaps to 0, at 80 to 120, at 210 (past 200) to 280, and at
						// 190 to 120.
						if (scrollX < actionLeftWidth) {
							if (scrollX < actionLeftWidth / 2) {
								changeX = 0;
								currentScrollView = v;
							}
							scrollView.smoothScrollTo(changeX, 0);
							isNormalTouch = true;
						} else {
							if (scrollX > actionLeftWidth + actionRightWidth / 2) {
								changeX = actionRightWidth + actionLeftWidth;
								currentScrollView = v;
							}
							scrollView.smoothScrollTo(changeX, 0);
							isNormalTouch = true;
						}
						break;
					}
					}
				}
				return isNormalTouch;
			}
		});
		ViewTreeObserver vto = itemView.getViewTreeObserver(); 
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
		    @Override 
		    public boolean onPreDraw() { 
		    	// Sets the resting position before the first draw, only once, since the listener
		    	// removes itself.
		    	itemView.scrollTo(actionLeftWidth, 0);
		    	itemView.getViewTreeObserver().removeOnPreDrawListener(this); 
		        return true; 
		    } 
		});
	}
}
