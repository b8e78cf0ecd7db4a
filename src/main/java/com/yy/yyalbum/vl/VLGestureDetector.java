/*
 * Wraps the platform GestureDetector so that, besides its usual gestures, a two-finger pinch is
 * turned into a zoom callback. Each touch event goes first to the platform detector, and only
 * events it does not consume are checked for a pinch. The pinch check compares the earliest
 * batched sample of a move with its current one. The result goes to the listener's onZoom as a
 * scale factor plus the old and new finger centers. dumpMotionEvent is a standalone helper that
 * formats an event as text.
 */
package com.yy.yyalbum.vl;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class VLGestureDetector {
    public static class VLGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Default does nothing and reports the event as unhandled; scale is new finger distance
         * over old, and oriX/oriY and newX/newY are the midpoints between the two fingers before
         * and after.
         */
        public boolean onZoom(MotionEvent e, float scale, float oriX, float oriY, float newX, float newY) {
            return false;
        }
    }


    /**
     * Held separately because the platform detector never calls onZoom, so zoom is dispatched
     * through this reference.
     */
    private VLGestureListener mGestureListener;

    private GestureDetector mGestureDetector;


    public VLGestureDetector(Context context, VLGestureListener listener) {
        mGestureListener = listener;
        mGestureDetector = new GestureDetector(context, listener);
    }

    /**
     * Lists every historical sample with each pointer's id and position, then the current
     * positions and raw screen coordinates.
     */
    public static String dumpMotionEvent(MotionEvent motionEvent) {
        StringBuffer sb = new StringBuffer();
        sb.append("action:" + motionEvent.getAction());
        int pointerCount = motionEvent.getPointerCount();
        sb.append(",history{");
        int historySize = motionEvent.getHistorySize();
        for (int t = 0; t < historySize; t++) {
            sb.append("time " + motionEvent.getHistoricalEventTime(t) + ":");
            for (int i = 0; i < pointerCount; i++) {
                sb.append("id:" + motionEvent.getPointerId(i) + ",(" + motionEvent.getHistoricalX(i, t) + "," + motionEvent.getHistoricalY(i, t) + ")");
            }
        }
        sb.append("}");

        sb.append(",current{time " + motionEvent.getEventTime() + ":");
        for (int i = 0; i < pointerCount; i++) {
            sb.append("id:" + motionEvent.getPointerId(i) + ",(" + motionEvent.getX(i) + "," + motionEvent.getY(i) + ")");
        }

        sb.append(",rawX=" + motionEvent.getRawX() + ",rawY=" + motionEvent.getRawY());
        return sb.toString();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Platform gestures take priority; the pinch check runs only when the detector returns
        // false.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        float hisCenX, hisCenY, newCenX, newCenY;
        double oriDist, newDist;
        float hisX0, hisY0, hisX1, hisY1, newX0, newY0, newX1, newY1;
        // Masking drops the pointer-index bits so multi-touch moves still match ACTION_MOVE.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                // Two-finger move: compare the oldest historical sample with the current one to get a pinch scale
                if (event.getPointerCount() == 2) {
                    // Moves batching fewer than two historical samples produce no zoom.
                    if (event.getHistorySize() > 1) {
                        hisX0 = event.getHistoricalX(0, 0);
                        hisY0 = event.getHistoricalY(0, 0);
                        hisX1 = event.getHistoricalX(1, 0);
                        hisY1 = event.getHistoricalY(1, 0);
                        hisCenX = (hisX1 + hisX0) / 2;
                        hisCenY = (hisY1 + hisY0) / 2;
                        newX0 = event.getX(0);
                        newY0 = event.getY(0);
                        newX1 = event.getX(1);
                        newY1 = event.getY(1);
                        newCenX = (newX1 + newX0) / 2;
                        newCenY = (newY1 + newY0) / 2;

                        oriDist = Math.sqrt((hisX1 - hisX0) * (hisX1 - hisX0) + (hisY1 - hisY0) * (hisY1 - hisY0));
                        newDist = Math.sqrt((newX1 - newX0) * (newX1 - newX0) + (newY1 - newY0) * (newY1 - newY0));
                        // Fingers 100 apart at the first sample and 150 now give scale 1.5; if the
                        // old points coincide, dividing by zero gives Infinity or NaN.
                        float scale = (float) (newDist / oriDist);
                        if(mGestureListener != null) {
                            // The listener's answer becomes this method's return value.
                            return mGestureListener.onZoom(event, scale, hisCenX, hisCenY, newCenX, newCenY);
                        }
                    }
                }

                break;
        }
        return false;
    }
}
