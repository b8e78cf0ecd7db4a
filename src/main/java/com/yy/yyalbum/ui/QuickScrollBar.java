/*
 * Wraps a QuickScrollView between two jump buttons that move a ListView to its top or bottom. At
 * init, the inner view is told to report scroll events and total-offset changes back to this bar.
 * The bar uses the scroll events to fade the buttons in or out, then forwards both kinds of event
 * to the optional callbacks that callers register. setup must run before the list scrolls or a
 * button is clicked, because onScroll and onClick read the stored ListView.
 */
package com.yy.yyalbum.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.yy.yyalbum.R;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLUmengAdapter;

public class QuickScrollBar extends RelativeLayout implements View.OnClickListener,
                                                              QuickScrollView.ListViewTotalOffsetCallback,
                                                              QuickScrollView.ScrollListenerCallback{
    /**
     * Both nested interfaces only re-export the inner view's callback types, so callers can
     * register listeners by the bar's own types.
     */
    public static interface ScrollListenerCallback extends QuickScrollView.ScrollListenerCallback {
        ;
    }

    public static interface ScrollOffsetCallback extends QuickScrollView.ListViewTotalOffsetCallback {
        ;
    }

    QuickScrollView mQuickScrollView;
    View mBtnLeft;
    View mBtnRight;
    ListView mListView;

    /**
     * These flags hold the last requested state, not the real visibility. They start false to
     * match the INVISIBLE set in init, so an early setLeftButton(false) or setRightButton(false)
     * does nothing.
     */
    boolean mLeftButtonAvailable = false;
    boolean mRightButtonAvailable = false;

    ScrollListenerCallback mScrollListenerCallback;
    ScrollOffsetCallback mScrollOffsetCallback;


    public QuickScrollBar(Context context) {
        super(context);
        init(context);
    }

    public QuickScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QuickScrollBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setScrollListenerCallback(ScrollListenerCallback l) {
        mScrollListenerCallback = l;
    }

    public void setScrollOffsetCallback(ScrollOffsetCallback l) {
        mScrollOffsetCallback = l;
    }

    protected void init(Context context) {
        // Inflating with the bar as root attaches the layout's children to the bar itself, so the
        // lookups below search the bar's own children.
        View layout = LayoutInflater.from(context).inflate(R.layout.layout_quick_scroll_bar, QuickScrollBar.this);

        mBtnLeft = layout.findViewById(R.id.quick_scroll_left_btn);
        mBtnRight = layout.findViewById(R.id.quick_scroll_right_btn);
        mQuickScrollView = (QuickScrollView) layout.findViewById(R.id.quick_scroll_view);
        mQuickScrollView.setScrollListenerCallback(QuickScrollBar.this);
        mQuickScrollView.setListViewTotalOffsetCallback(QuickScrollBar.this);

        // Buttons start INVISIBLE, which keeps their layout space; after a later fade-out they
        // become GONE instead.
        mBtnLeft.setVisibility(INVISIBLE);
        mBtnRight.setVisibility(INVISIBLE);

        mBtnLeft.setOnClickListener(QuickScrollBar.this);
        mBtnRight.setOnClickListener(QuickScrollBar.this);
    }

    /**
     * The list stored here is dereferenced in onScroll and onClick, so this must be called first.
     */
    public void setup(ListView lv, QuickScrollAdapter adapter) {
        mListView = lv;
        mQuickScrollView.setup(lv, adapter);
    }

    public void noitfyUpdated() {
        mQuickScrollView.noitfyUpdated();
    }

    @Override
    public void onClick(View v) {
        if (mBtnLeft == v) {
            // Both buttons log the same analytics event name with the value 1.
            VLUmengAdapter.onActionEvent(VLApplication.instance(), "UseQuickScroll", 1);
            mListView.setSelection(0);
        } else if (mBtnRight == v) {
            VLUmengAdapter.onActionEvent(VLApplication.instance(), "UseQuickScroll", 1);
            // Passes the adapter count, one past the last index, to jump to the end of the list.
            mListView.setSelection(mListView.getAdapter().getCount());
        }
    }

    /**
     * Always returns true whatever the children did, so the bar claims every gesture that reaches
     * it and touches do not fall through to views beneath it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return true;
    }

    public void setLeftButton(boolean on) {
        // Scroll events arrive many times per second; this guard means only a real change of state
        // starts a fade.
        if (on != mLeftButtonAvailable) {
            mLeftButtonAvailable = on;
            if (on) {
                mBtnLeft.setVisibility(VISIBLE);

                AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                alphaAnim.setDuration(300);
                mBtnLeft.startAnimation(alphaAnim);
            } else {
                AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
                alphaAnim.setDuration(300);
                // Hiding waits for the fade's end so the fade is visible; GONE also frees the
                // button's layout space.
                alphaAnim.setAnimationListener(new AlphaAnimation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mBtnLeft.setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                mBtnLeft.startAnimation(alphaAnim);
            }
        }
    }

    /**
     * Mirrors setLeftButton for the bottom-jump button.
     */
    public void setRightButton(boolean on) {
        if (on != mRightButtonAvailable) {
            mRightButtonAvailable = on;
            if (on) {
                mBtnRight.setVisibility(VISIBLE);

                AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                alphaAnim.setDuration(300);
                mBtnRight.startAnimation(alphaAnim);
            } else {
                AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
                alphaAnim.setDuration(300);
                alphaAnim.setAnimationListener(new AlphaAnimation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mBtnRight.setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                mBtnRight.startAnimation(alphaAnim);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Button state is left unchanged while the list holds nothing but header rows; with one
        // header and a total of 1, neither button is touched.
        if (totalItemCount > mListView.getHeaderViewsCount()) {
            //移动了第一个以后才显示
            if (firstVisibleItem <= mListView.getHeaderViewsCount()) {
                setLeftButton(false);
            } else {
                setLeftButton(true);
            }

            // The right button hides once the last row is on screen: first 10 plus 5 visible
            // reaches a total of 15.
            if ((firstVisibleItem + visibleItemCount >= totalItemCount)) {
                setRightButton(false);
            } else {
                setRightButton(true);
            }
        }

        // Forwarded after the buttons are updated, and also when the header check skipped that
        // update.
        if (mScrollListenerCallback != null) {
            mScrollListenerCallback.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollListenerCallback != null) {
            mScrollListenerCallback.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onListViewTotalOffsetChanged(int totoalOffset) {
        // The offset is passed on unchanged, or dropped when no callback is set.
        if (mScrollOffsetCallback != null) {
            mScrollOffsetCallback.onListViewTotalOffsetChanged(totoalOffset);
        }
    }
}
