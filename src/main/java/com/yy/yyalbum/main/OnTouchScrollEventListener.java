package com.yy.yyalbum.main;

/**
 * continuous callback events handler when doing fling 
 * */
public interface OnTouchScrollEventListener {

    /**
     * one finger down on screen event handler
     */
    public void onDownMotionEvent();

    /**
     * finger up or canceled for this motion event, onDownMotionEvent() and
     * onUpOrCancelMotionEvent() is in pair
     */
    public void onUpOrCancelMotionEvent();

    /**
     * scroll callback function
     * 
     * @param vertical
     *            current vertical scroll position of the source
     * @param src
     *            the scroll event source object
     * @param callback
     *            trigger callback event
     */

    public void onScrollChanged(int vertical, Object src, TriggerCallback callback);
}
