/*
 * ListView that reports touch-down and touch-up or cancel to an OnTouchScrollEventListener before
 * normal handling, and puts an inflated blank header in front of the list when an adapter is set.
 * Callers can get that header or remove its spacer text view.
 */
package com.yy.yyalbum.photolist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.main.OnTouchScrollEventListener;

public class PhotoListView extends ListView {

    private Context mContext; 
    private OnTouchScrollEventListener mCallback;
    private LinearLayout mBlankHeader;
    private TextView mSpaceView;

    public PhotoListView(Context context) {
        super(context);
        init(context);
    }

    public PhotoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
    }

    public void setCallback(OnTouchScrollEventListener callback) {
        mCallback = callback;
    }

    /**
     * Other actions such as moves are not reported; the result is always ListView's own.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mCallback != null) {
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCallback.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mCallback.onUpOrCancelMotionEvent();
                break;
            default:
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * The header is added before super.setAdapter; each call inflates and adds a new header.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // 添加 BlankHeader
        mBlankHeader = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.layout_perch_for_pagerfragment, null);
        mSpaceView = (TextView)mBlankHeader.findViewById(R.id.spaceview);
        this.addHeaderView(mBlankHeader);
        super.setAdapter(adapter);
    }

    /**
     * Null until setAdapter has been called.
     */
    public LinearLayout getSpaceHeader() {
        return mBlankHeader;
    }
    
    /**
     * Removes the spacer from its parent and drops the reference, so later calls do nothing; if
     * the spacer has no parent, the reference is kept.
     */
    public void removeHeaderSpaceView() {
        if (mSpaceView != null) {
            ViewGroup parent = (ViewGroup) mSpaceView.getParent();
            if (parent != null) {
                parent.removeView(mSpaceView);
                mSpaceView = null;
            }
        }
    }
}
