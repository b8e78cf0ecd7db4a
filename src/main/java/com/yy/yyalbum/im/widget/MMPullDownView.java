/*
 * Wraps a scrollable list so the user can drag past its top or bottom edge to reveal a loading
 * view, then springs back and can trigger a data refresh. onLayout stacks the children vertically
 * between two loading views it inserts, then scrolls by the top view's height so the top one
 * starts off-screen. While no animation runs, dispatchTouchEvent asks the two edge listeners
 * whether the list sits at its top or bottom and feeds the gesture detector, whose onScroll moves
 * the whole view by half the finger distance. On release startScroll animates back through the
 * Scroller. When a refresh was scheduled, computeScroll posts a delayed message whose handler
 * calls refreshData and restores the resting offset.
 */
package com.yy.yyalbum.im.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.yy.yyalbum.R;

@SuppressLint("HandlerLeak")
public class MMPullDownView extends FrameLayout implements
		GestureDetector.OnGestureListener {
	private static final String TAG = MMPullDownView.class.getSimpleName();
	/**
	 * Milliseconds: spring-back animations run for half of it (200 ms), and the refresh message is
	 * posted this long after an animation ends.
	 */
	private static final int timeInterval = 400;
	private int mTopViewHeight;
	private int mBottomViewHeight;
	/**
	 * 0 after a top refresh was scheduled, 1 after a bottom one; the handler reads it to pick its
	 * action.
	 */
	private int mScrollType;
	/**
	 * Mirrors mScroller.isFinished() as of the last computeScroll, and is cleared when a refresh
	 * is scheduled; while false, dispatchTouchEvent swallows every event.
	 */
	private boolean mIsFristTouch = true;
	/**
	 * Set together with mScrollType so that the next finished Scroller seen in computeScroll posts
	 * exactly one refresh message, after which it is cleared.
	 */
	private boolean mIsScrollStoped;
	/**
	 * Answer from the top listener, refreshed on each event handled while idle; enables the second
	 * branch of onScroll.
	 */
	private boolean mIsScrollToTop;
	/**
	 * Answer from the bottom listener, refreshed the same way; enables the first branch of
	 * onScroll.
	 */
	private boolean mIsScrollFarTop;
	/**
	 * Makes the initial scrollTo that hides the top loading view happen only once.
	 */
	private boolean mIsHideTopView;
	/**
	 * True when the last onScroll had a positive distanceY, that is, when scrollY was growing;
	 * startScroll resets it.
	 */
	private boolean mIsMoveDown;
	private boolean mIsCloseTopAllowRefersh = true;
	private boolean hasbottomViewWithoutscroll = true;
	/**
	 * Set after the two loading views are inserted so that later layout passes do not add them
	 * again.
	 */
	private boolean mIsLoadingViewLayout;
	private Scroller mScroller;
	private GestureDetector mGestureDetector;
	private Context mContext;
	private View mTopView;
	private View mBottomView;
	/**
	 * Requested visibilities; only VISIBLE makes dispatchTouchEvent show or hide the matching
	 * loading view at the start of each idle touch.
	 */
	private int bottomViewInitializeVisibility = View.INVISIBLE;
	private int topViewInitializeVisibility = View.INVISIBLE;
	private OnListViewTopListener mOnListViewTopListener;
	private OnListViewBottomListener mOnListViewBottomListener;
	private OnRefreshAdapterDataListener mOnRefreshAdapterDataListener;
	/**
	 * Runs on the main looper. The message's what is always 0, so the action comes from
	 * mScrollType. For a top refresh it calls refreshData and, if the top view is showing, jumps
	 * back to the resting offset mTopViewHeight; a bottom refresh jumps to mBottomViewHeight. The
	 * final startScroll springs back any offset still outside the resting range.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (mScrollType) {
			case 0:
				Log.d(TAG, "mHandler--scrollType=0");
				if (mOnRefreshAdapterDataListener != null) {
					mOnRefreshAdapterDataListener.refreshData();
				}
				if (MMPullDownView.this.mTopView.getVisibility() == View.VISIBLE) {
					MMPullDownView.this.scrollTo(0, mTopViewHeight);
				}
				break;
			case 1:
				Log.d(TAG, "mHandler--scrollType=1");
				if (mBottomView.getVisibility() == View.VISIBLE) {
					MMPullDownView.this.scrollTo(0, mBottomViewHeight);
				}
				break;
			default:
				break;
			}
			startScroll();
		}
	};

	public boolean isScrollStoped() {
		return mIsScrollStoped;
	}

	public MMPullDownView(Context context) {
		this(context, null);
	}

	public MMPullDownView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MMPullDownView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.mScroller = new Scroller(context,
				new AccelerateInterpolator());
		this.mGestureDetector = new GestureDetector(this);
		mContext = context;
	}

	/**
	 * Called each frame while an animation runs: it applies the Scroller position and requests
	 * another frame. Once the Scroller has finished and a refresh was scheduled, it clears
	 * mIsScrollStoped so that the refresh message is posted only once.
	 */
	public void computeScroll() {
		super.computeScroll();
		if (!this.mScroller.computeScrollOffset()) {
			Log.d(TAG, "computeScroll()--loading ---01***************");
			if (mIsScrollStoped) {
				mIsScrollStoped = false;
				mHandler.sendEmptyMessageDelayed(0, timeInterval);
			}
		} else {
			Log.d(TAG, "computeScroll()  load success--00***************");
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
		// Touch handling resumes only after the animation ends.
		mIsFristTouch = this.mScroller.isFinished();
	}

	/**
	 * While an animation runs, mIsFristTouch is false, and the event is reported handled without
	 * reaching the children or the gesture detector.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		Log.d(TAG, "dispatchTouchEvent***************");
		boolean handled = true;
		if (mIsFristTouch) {
			if (mOnListViewTopListener != null) {
				mIsScrollToTop = mOnListViewTopListener.getIsListViewToTop();
			} else {
				mIsScrollToTop = false;
			}
			if (mOnListViewBottomListener != null) {
				mIsScrollFarTop = mOnListViewBottomListener
						.getIsListViewToBottom();
			} else {
				mIsScrollFarTop = false;
			}
			// Applies the visibility requested by setTopViewInitialize. With
			// mIsCloseTopAllowRefersh false the top view shows, which makes startScroll open it
			// fully and schedule a refresh.
			if (topViewInitializeVisibility == View.VISIBLE) {
				if (!mIsCloseTopAllowRefersh) {
					mTopView.setVisibility(View.VISIBLE);
				} else {
					mTopView.setVisibility(View.INVISIBLE);
				}
			}
			// Same rule for the bottom view, controlled by hasbottomViewWithoutscroll.
			if (bottomViewInitializeVisibility == View.VISIBLE) {
				if (!hasbottomViewWithoutscroll) {
					mBottomView.setVisibility(View.VISIBLE);
				} else {
					mBottomView.setVisibility(View.INVISIBLE);
				}
			}
			switch (event.getAction()) {
			// Either ACTION_UP or ACTION_CANCEL springs the view back. ACTION_UP is still passed
			// on so children can finish a click.
			case MotionEvent.ACTION_UP:
				startScroll();
				handled = super.dispatchTouchEvent(event);
				break;
			case MotionEvent.ACTION_CANCEL:
				startScroll();
				break;
			default:
				// onScroll returns true once it moves this view, while onDown returns false, so a
				// down event reaches the children as is.
				if (!this.mGestureDetector.onTouchEvent(event)) {
					handled = super.dispatchTouchEvent(event);
				} else {
					// the gesture is consumed here, so children get a cancel
					event.setAction(MotionEvent.ACTION_CANCEL);
					handled = super.dispatchTouchEvent(event);
				}
				break;
			}
		}
		return handled;
	}

	public int getTopViewHeight() {
		return mTopViewHeight;
	}

	/**
	 * Stops any running spring-back so that the finger takes over at the current offset.
	 */
	public boolean onDown(MotionEvent e) {
		Log.d(TAG, "onDown***************");
		if (!mScroller.isFinished()) {
			this.mScroller.abortAnimation();
		}
		return false;
	}

	public boolean onFling(MotionEvent e1,
			MotionEvent e2, float velocityX, float velocityY) {
		Log.d(TAG, "onFling***************");
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Moves the view by half the finger distance, rounded toward zero but at least one pixel:
	 * distanceY 7 gives dy 3, and 0.8 gives 1. The first branch applies when the list is at its
	 * bottom; it follows positive distances freely and, on the way back, stops at mTopViewHeight.
	 * The second applies when the list is at its top and stops upward movement at that same
	 * offset. A true result makes dispatchTouchEvent send the children a cancel instead.
	 */
	public boolean onScroll(MotionEvent e1,
			MotionEvent e2, float distanceX, float distanceY) {
		Log.d(TAG, "onScroll***************");
		boolean isScrolled = false;
		if (distanceY <= 0.0F) {
			mIsMoveDown = false;
		} else {
			mIsMoveDown = true;
		}
		if (((mIsMoveDown) && (mIsScrollFarTop))
				|| ((!mIsMoveDown) && (getScrollY() - mTopViewHeight > 0) && (mIsScrollFarTop))) {
			int dy = (int) (distanceY * 0.5);
			if (dy == 0) {
				if (distanceY > 0.0F) {
					dy = 1;
				} else {
					dy = -1;
				}
			}
			// On the way back from the bottom edge, a move ends at the resting offset: scrollY 105
			// with top height 100 and dy -10 becomes dy -5.
			if (getScrollY() + dy < mTopViewHeight && !mIsMoveDown) {
				dy = mTopViewHeight - getScrollY();
			}
			isScrolled = true;
			scrollBy(0, dy);
			Log.d(TAG, "onScroll()--02--scrollBy(0," + dy + ")");
		} else if (((!mIsMoveDown) && (mIsScrollToTop))
				|| ((mIsMoveDown) && (getScrollY() - mTopViewHeight < 0) && (mIsScrollToTop))) {
			int dy = (int) (distanceY * 0.5);
			if (dy == 0) {
				if (distanceY > 0.0F) {
					dy = 1;
				} else {
					dy = -1;
				}
			}
			// An upward drag ends exactly at the resting offset, e.g. scrollY 90 with top height
			// 100 and dy 15 becomes dy 10.
			if (getScrollY() + dy > mTopViewHeight) {
				dy = mTopViewHeight - getScrollY();
			}
			isScrolled = true;
			scrollBy(0, dy);
			Log.d(TAG, "onScroll()--01--scrollBy(0," + dy + ")");
		}
		return isScrolled;
	}

	public void onShowPress(MotionEvent e) {
		Log.d(TAG, "onShowPress***************");
	}

	public boolean onSingleTapUp(MotionEvent e) {
		Log.d(TAG, "onSingleTapUp***************");
		return false;
	}

	/**
	 * Reached when no child consumed the event. Returning true keeps the rest of the gesture
	 * coming here. On release it records which edge is exposed and springs back.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		Log.d(TAG, "onTouchEvent***************");
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (getScrollY() - mTopViewHeight < 0) {
				mIsScrollToTop = true;
			}
			if (getScrollY() > mBottomViewHeight) {
				mIsScrollFarTop = true;
			}
			startScroll();
			break;
		default:
			break;
		}
		return true;
	}

	public void setHasbottomViewWithoutscroll(boolean hasBottomViewWithoutScroll) {
		this.hasbottomViewWithoutscroll = hasBottomViewWithoutScroll;
	}

	public void setIsCloseTopAllowRefersh(boolean isCloseTopAllowRefresh) {
		this.mIsCloseTopAllowRefersh = isCloseTopAllowRefresh;
	}

	public void setOnListViewBottomListener(
			OnListViewBottomListener listener) {
		this.mOnListViewBottomListener = listener;
	}

	public void setOnListViewTopListener(
			OnListViewTopListener listener) {
		this.mOnListViewTopListener = listener;
	}

	public void setOnRefreshAdapterDataListener(
			OnRefreshAdapterDataListener listener) {
		this.mOnRefreshAdapterDataListener = listener;
	}

	/**
	 * Before the first layout mTopView is null; the stored value is then applied by
	 * dispatchTouchEvent.
	 */
	public void setTopViewInitialize(boolean isVisibale) {
		if (!isVisibale) {
			topViewInitializeVisibility = View.INVISIBLE;
		} else {
			topViewInitializeVisibility = View.VISIBLE;
		}
		if (mTopView != null) {
			mTopView.setVisibility(topViewInitializeVisibility);
		}
	}

	/**
	 * Runs the same top-edge logic as startScroll, but regardless of the current offset. With
	 * mIsCloseTopAllowRefersh false it reads mTopView, which is set only in onLayout.
	 */
	public void startTopScroll() {
		Log.d(TAG, "mIsCloseTopAllowRefersh:" + mIsCloseTopAllowRefersh);
		if (!mIsCloseTopAllowRefersh) {
			if (mTopView.getVisibility() == View.INVISIBLE) {
				mScroller.startScroll(0, getScrollY(), 0, 0 - getScrollY()
						+ mTopViewHeight, timeInterval / 2);
			}
			if (mTopView.getVisibility() == View.VISIBLE) {
				mScroller.startScroll(0, getScrollY(), 0, 0 - getScrollY(),
						timeInterval / 2);
			}
			mScrollType = 0;
			mIsScrollStoped = true;
			mIsFristTouch = false;
		} else {
			mScroller.startScroll(0, getScrollY(), 0, 0 - getScrollY()
					+ mTopViewHeight, timeInterval / 2);
		}
		this.postInvalidate();
	}

	/**
	 * Lays the children out top to bottom like a vertical list, each at its measured size, so the
	 * content sits below the top loading view and above the bottom one.
	 */
	protected void onLayout(boolean changed, int left, int top,
			int right, int bottom) {
		Log.d(TAG, "onLayout***************");
		// Both loading views come from the same layout. The top one goes to index 0 and the bottom
		// one to the end, which is why child 0 and the last child are used below.
		if (!mIsLoadingViewLayout) {
			View topLoadingView = inflate(mContext, R.layout.im_loading_view,
					null);
			View bottomLoadingView = inflate(mContext, R.layout.im_loading_view,
					null);
			this.addView(topLoadingView, 0,
					new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			this.addView(bottomLoadingView,
					new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			mIsLoadingViewLayout = true;
		}
		int childCount = getChildCount();
		int childTop = 0;
		for (int i = 0; i < childCount; i++) {
			View view = getChildAt(i);
			int childHeight = view.getMeasuredHeight();
			// A GONE child takes no space, because childTop is not advanced.
			if (view.getVisibility() == View.GONE)
				continue;
			int childBottom = childTop + childHeight;
			view.layout(0, childTop, view.getMeasuredWidth(), childBottom);
			childTop = childBottom;
		}
		mTopView = getChildAt(0);
		mBottomView = getChildAt(getChildCount() - 1);
		// Reset on every layout; dispatchTouchEvent shows them again when requested.
		mTopView.setVisibility(View.INVISIBLE);
		mBottomView.setVisibility(View.INVISIBLE);
		mTopViewHeight = mTopView.getHeight();
		Log.d(TAG, "onLayout()--topViewHeight-->" + mTopViewHeight);
		mBottomViewHeight = mBottomView.getHeight();
		// The one-time hide waits for a pass in which the top height is nonzero. A scrollY of
		// mTopViewHeight is the resting offset, with the top view just off-screen.
		if ((!mIsHideTopView) && (mTopViewHeight != 0)) {
			mIsHideTopView = true;
			scrollTo(0, mTopViewHeight);
		}
	}

	protected void onScrollChanged(int l, int t, int oldl,
			int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		Log.d(TAG, "onScrollChanged***************");
	}

	/**
	 * Springs back after a release. Above the resting offset (scrollY below mTopViewHeight) it
	 * animates to mTopViewHeight. With mIsCloseTopAllowRefersh false it schedules a refresh, and a
	 * visible top view is opened fully to 0 instead. For example, with top height 100 and release
	 * at 40, it animates from 40 to 0 over 200 ms, then calls refreshData 400 ms later and jumps
	 * back to 100. Past mBottomViewHeight it works the same way toward the bottom.
	 */
	private void startScroll() {
		Log.d(TAG, "startScroll***************");
		if (getScrollY() - mTopViewHeight < 0) {
			if (!mIsCloseTopAllowRefersh) {
				// The two checks cannot both apply, because visibility does not change between
				// them.
				if (mTopView.getVisibility() == View.INVISIBLE) {
					mScroller.startScroll(0, getScrollY(), 0, 0 - getScrollY()
							+ mTopViewHeight, timeInterval / 2);
				}
				if (mTopView.getVisibility() == View.VISIBLE) {
					mScroller.startScroll(0, getScrollY(), 0, 0 - getScrollY(),
							timeInterval / 2);
				}
				mScrollType = 0;
				mIsScrollStoped = true;
				mIsFristTouch = false;
			} else {
				mScroller.startScroll(0, getScrollY(), 0, 0 - getScrollY()
						+ mTopViewHeight, timeInterval / 2);
			}
			this.postInvalidate();
		}
		if (getScrollY() > mBottomViewHeight) {
			if (!this.hasbottomViewWithoutscroll) {
				if (mBottomView.getVisibility() == View.INVISIBLE) {
					mScroller.startScroll(0, getScrollY(), 0, mBottomViewHeight
							- getScrollY(), timeInterval / 2);
				}
				if (mBottomView.getVisibility() == View.VISIBLE) {
					// The distance is relative, so mBottomViewHeight - scrollY + mBottomViewHeight
					// lands at twice mBottomViewHeight.
					mScroller.startScroll(0, getScrollY(), 0, mBottomViewHeight
							- getScrollY() + mBottomViewHeight,
							timeInterval / 2);
				}
				mScrollType = 1;
				mIsScrollStoped = true;
				mIsFristTouch = false;
			} else {
				mScroller.startScroll(0, getScrollY(), 0, mBottomViewHeight
						- getScrollY(), timeInterval / 2);
			}
			this.postInvalidate();
		}
		mIsMoveDown = false;
	}

	/**
	 * Called from the handler after a top-edge refresh animation ends.
	 */
	public static interface OnRefreshAdapterDataListener {
		public abstract void refreshData();
	}

	/**
	 * Polled on every event while idle; true allows pulling down at the top.
	 */
	public static abstract interface OnListViewTopListener {
		public abstract boolean getIsListViewToTop();
	}

	/**
	 * Polled the same way; true allows pulling up at the bottom.
	 */
	public static abstract interface OnListViewBottomListener {
		public abstract boolean getIsListViewToBottom();
	}
}
