/*
 * A container whose first child fills it and whose other children form a panel hidden above a
 * fixed top edge; dragging down reveals the panel and dragging up hides it. onInterceptTouchEvent
 * claims a drag once it is mostly vertical, past the slop and approved by PullDownChecker.
 * onTouchEvent then feeds positions to handlePull, which moves the panel at half the finger
 * distance. On release, a Scroller settles it fully open or closed, and ScrollRunnable, posted
 * from dispatchDraw, applies each step. mIsPanelShown changes only through changePanelState, which
 * also notifies the listener.
 */
package com.yy.yyalbum.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.yy.yyalbum.R;
import com.yy.yyalbum.vl.VLUtils;

public class PullDownView extends ViewGroup {
    /**
     * Drag states: in pull state a release snaps the panel closed, and in release state a release
     * opens it fully. Each release resets the state to normal.
     */
    public final int STATE_NORMAL = 0;
    public final int STATE_PULL_TO_SHOW_PANEL = 1;
    public final int STATE_RELEASE_TO_SHOW_PANEL = 2;

    PanelStateChangeListener mPanelListener;
    PullDownChecker mPullDownChecker;
    
    int mStartX;
    int mStartY;
    int mCurX;
    int mCurY;
    int mState = STATE_NORMAL;
    int mTouchSlop;
    /**
     * Y position in pixels where the bottom edge of the panel children sits; it defaults to the
     * tab bar height dimension.
     */
    int mTabFixOffset;
    /**
     * Height of the second child, captured in onLayout, and used as the fully open offset. It
     * stays zero until a layout has at least two children.
     */
    int mPanelHeight;

    boolean mIsBeingDragged = false;
    boolean mIsPanelShown = false;
    boolean mIsAnimating = false;
    
    Scroller mScroller;
    ScrollRunnable mScrollRunnable = new ScrollRunnable();
    /**
     * How far the panel is revealed, from 0 when closed to mPanelHeight when open; the content is
     * scrolled by the negative of this value.
     */
    int mOffset;

    public PullDownView(Context context) {
        super(context);
        init(context);
    }

    public PullDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        mScroller = new Scroller(context);
        mTabFixOffset = context.getResources().getDimensionPixelSize(R.dimen.photo_list_tab_bar_height);
        // Vertical moves shorter than 5 dp are never claimed as a drag.
        mTouchSlop = VLUtils.dip2px(5.0f);
    }

    public int getDefaultTabFixOffset() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.photo_list_tab_bar_height);
    }
    
    public void setTabFixOffset(int offsetPixel) {
        mTabFixOffset = offsetPixel;
    }
    
    /**
     * 设置下拉检测器
     * @param checker
     */
    public void setPullDownChecker(PullDownChecker checker) {
        mPullDownChecker = checker;
    }

    /**
     * 设置Panle状态监听
     * @param listener
     */
    public void setPanelStateChangeListener(PanelStateChangeListener listener) {
        mPanelListener = listener;
    }

    /**
     * 设置Panle是否显示
     * @param isShow
     */    
    public void showPanel(boolean isShow) {
        if (isShow == mIsPanelShown) {
            return;
        }
        
        // The shown flag and the listener update at once, before the animation; ScrollRunnable
        // sets the flag again from the final offset when the scroll ends.
        changePanelState(isShow);
        int offset = 0;
        if (isShow) {
            offset = mPanelHeight;
        }
        
        smoothScrollTo(offset);
    }
    
    protected boolean isReadyForPull() {
        // With no checker set, a pull can never start from the closed state.
        return mPullDownChecker != null ? mPullDownChecker.isReadyForPull() : false;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int child = getChildCount();
        for (int i = 0; i < child; ++i) {
            View childView = getChildAt(i);
            if (childView.getVisibility() == View.GONE) {
                continue;
            }
            
            int offset = 0;
            if (i == 0) {
                childView.layout(0, 0, r - l, b - t);
            } else {
                int height = childView.getMeasuredHeight();
                if (child > 1 && i == 1) {
                    mPanelHeight = height;
                }

                // A child of height h spans from mTabFixOffset minus h to mTabFixOffset, and
                // scrollTo(0, -mOffset) brings it down into view.
                childView.layout(0, mTabFixOffset + offset - height, r - l, mTabFixOffset + offset);
                // Visibility follows the offset, so a closed panel is neither drawn nor touchable.
                if (mOffset > 0) {
                    childView.setVisibility(View.VISIBLE);
                } else {
                    childView.setVisibility(View.GONE);
                }
                offset -= height;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Every draw posts one scroll step. setOffset invalidates, so steps keep coming until the
        // Scroller finishes, and the last post clears the animating flag.
        post(mScrollRunnable);
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int child = getChildCount();
        ViewGroup.LayoutParams lp;
        for (int i = 0; i < child; ++i) {
            if (i == 0) {
                getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
            } else {
                View childView = getChildAt(i);
                lp = childView.getLayoutParams();
                // Panel children are measured at exactly their layout_height, so each needs a
                // fixed pixel height.
                int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
                childView.measure(widthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mCurX = mStartX = (int) ev.getX();
                mCurY = mStartY = (int) ev.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int curX = (int) ev.getX();
                int curY = (int) ev.getY();
                int dY = curY - mStartY;
                int dX = curX - mStartX;
                int distanceY = Math.abs(dY);
                // While animating, a downward move is left to the children and an upward move is
                // claimed at once. mIsBeingDragged stays false, so onTouchEvent ignores that
                // gesture.
                if (mIsAnimating) {
                    if (dY > 0) {
                        break;
                    } else {
                        return true;
                    }
                }

                // An open panel cannot be pulled further down, so downward moves go to the
                // children.
                if (mIsPanelShown && dY > 0) {
                    break;
                }

                if (distanceY < mTouchSlop) {
                    break;
                }

                // With the panel open, an upward move past the slop starts closing it, whatever
                // the direction ratio or the checker's answer.
                if (mIsPanelShown && dY < 0) {
                    mCurX = curX;
                    mCurY = curY;
                    mIsBeingDragged = true;
                    return true;
                }
                
                if (mIsPanelShown && distanceY < mTouchSlop && dY > 0) {
                    break;
                }

                int distanceX = Math.abs(dX);
                // A pull from the closed state needs more vertical than horizontal distance, over
                // 3 pixels downward, and the checker's approval; otherwise the move stays with the
                // children.
                if (! (distanceX < distanceY && dY > 3) || !isReadyForPull()) {
                    if (mIsPanelShown && dY < 0) {
                        mCurX = curX;
                        mCurY = curY;
                        mIsBeingDragged = true;
                        return true;
                    }
                    
                    break;
                }

                // mStartY stays at the touch-down point, so handlePull measures the drag from
                // where the finger first landed.
                mCurX = curX;
                mCurY = curY;
                mIsBeingDragged = true;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
            default:
                break;
        }
        
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (mIsBeingDragged) {
                    mCurX = (int) event.getX();
                    mCurY = (int) event.getY();
                    handlePull();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // A release past the check point opens the panel fully; otherwise it snaps
                    // closed.
                    if (mState == STATE_RELEASE_TO_SHOW_PANEL) {
                        smoothScrollTo(mPanelHeight);
                    } else if (mState == STATE_PULL_TO_SHOW_PANEL) {
                        smoothScrollTo(0);
                    }

                    changeState(STATE_NORMAL);
                }
                break;
            default:
                break;
        }

        return false;
    }

    protected void handlePull() {
        int offset;
        int panelHeight = mPanelHeight;
        // Example with a 300 px panel: from closed, a 240 px downward drag gives offset 120, above
        // the check point of 100, so a release opens it. From open, a 240 px upward drag gives
        // 180, not above 200, so a release closes it.
        int dragDistance = mCurY - mStartY;
        
        if (mIsPanelShown) {
            offset = panelHeight + dragDistance / 2;
        } else {
            offset = dragDistance / 2;
        }
        // Clamped to the range 0 to panelHeight, so overshooting neither passes the panel's height
        // nor pushes the content upward.
        if (offset < 0) {
            offset = 0;
        } else if (offset > panelHeight) {
            offset = panelHeight;
        }
        
        int checkPoint;
        if (mIsPanelShown) {
            // To open from closed, more than a third of the panel must be revealed. To stay open,
            // more than two thirds must remain revealed.
            checkPoint = panelHeight * 2 / 3;
        } else {
            checkPoint = panelHeight / 3;
        }
        int state = offset > checkPoint ? STATE_RELEASE_TO_SHOW_PANEL : STATE_PULL_TO_SHOW_PANEL;
        changeState(state);
        if (mOffset != offset) {
            setOffset(offset);
            // Reaching either end during a drag updates the shown flag and notifies the listener
            // straight away.
            if (mPanelHeight == offset) {
                changePanelState(true);
            }
            
            if (offset == 0) {
                changePanelState(false);
            }
        }
    }
    
    private void setSubViewVisibility(int visibility) {
        for (int i = 1; i < this.getChildCount(); ++i) {
            View child = this.getChildAt(i);
            if (child == null) {
                continue;
            }
            
            if (child.getVisibility() != visibility) {
                child.setVisibility(visibility);
            }
        }
    }
    
    private void setOffset(int offset) {
        mOffset = offset;
        if (mOffset > 0) {
            setSubViewVisibility(View.VISIBLE);
        } else {
            setSubViewVisibility(View.GONE);
        }
        
        // A negative y scroll moves the content down by offset pixels, revealing the panel laid
        // out above it.
        scrollTo(0, -offset);
        invalidate();
    }
    
    private class ScrollRunnable implements Runnable {
        @Override
        public void run() {
            // computeScrollOffset returns false once the scroll is over. Unless a new drag has
            // begun, the animating flag is then cleared and the shown flag follows the final
            // offset.
            if (mScroller.computeScrollOffset()) {
                int offsetY = mScroller.getCurrY();
                setOffset(offsetY);
            } else {
                // 动画结束
                if (! mIsBeingDragged) {
                    mIsAnimating = false;
                    changePanelState(mOffset != 0);
                }
            }
        }
    }

    protected void smoothScrollTo(int offset) {
        mIsAnimating = true;
        // The Scroller animates the offset as its y value, from the current offset to the target
        // over 250 ms. invalidate leads to dispatchDraw, which posts the first step.
        mScroller.startScroll(0, mOffset, 0, (offset - mOffset), 250);
        invalidate();
    }
    
    protected void changeState(int state) {
        if (mState != state) {
            mState = state;
        }
    }
    
    protected void changePanelState(boolean isShown) {
        if (mIsPanelShown != isShown) {
            mIsPanelShown = isShown;
            if (mPanelListener != null) {
                mPanelListener.onPanelStateChanged(isShown);
            }
        }
    }
    
    public interface PullDownChecker {
        boolean isReadyForPull();
    }
    
    public interface PanelStateChangeListener {
        void onPanelStateChanged(boolean isShown);
    }
}
