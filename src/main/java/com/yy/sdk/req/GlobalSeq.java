/*
 * Hands out sequence numbers that count up from a start value taken from the current time in
 * milliseconds.
 */
package com.yy.sdk.req;

public class GlobalSeq {
    /**
     * The millisecond clock is cast down to int to give the starting value.
     */
    private static int _NextSeq = (int)System.currentTimeMillis();

    public static int nextSeq() {
        return _NextSeq++;
    }

}
