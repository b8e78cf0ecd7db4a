package com.yy.yyalbum.webview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that reports taps, vertical flings and the scroll direction to a listener.
 */
public class TapWebView extends WebView {

    public interface OnTapWebViewListener {
        void onTap();

        void onFlingToUp();

        void onFlingToDown();

        void onScrollUp();

        void onScrollDown();
    }

    private OnTapWebViewListener mListener;
    private final GestureDetector mDetector;

    public TapWebView(Context context) {
        super(context);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mListener != null) {
                    mListener.onTap();
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only mostly vertical flings count; a negative velocity moves the finger up.
                if (mListener != null && Math.abs(velocityY) > Math.abs(velocityX)) {
                    if (velocityY < 0) {
                        mListener.onFlingToUp();
                    } else {
                        mListener.onFlingToDown();
                    }
                }
                return false;
            }
        });
    }

    public void setOnTapWebViewListener(OnTapWebViewListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null && t != oldt) {
            if (t > oldt) {
                mListener.onScrollUp();
            } else {
                mListener.onScrollDown();
            }
        }
    }
}
