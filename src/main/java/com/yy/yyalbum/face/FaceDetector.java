/*
 * Java binding to the native facedetect library, which is loaded once when the class initializes.
 * FaceDetectTask calls detector_init and then detector_fastdetect, and stamps each resulting face
 * with LIB_VER.
 */
package com.yy.yyalbum.face;

import java.nio.ByteBuffer;

public class FaceDetector {

    public static final int ROTATE_CLOCKWISE_0 = 0;
    public static final int ROTATE_CLOCKWISE_90 = 1;
    public static final int ROTATE_CLOCKWISE_180 = 2;
    public static final int ROTATE_CLOCKWISE_270 = 3;
    public static final int LIB_VER = 2;

    public boolean isInit = false;

    public native String detector_fastdetect(ByteBuffer imageData, int imageWidth, int imageHeight,
            int round);

    public native boolean detector_init();

    public native boolean detector_release();

    public native boolean baby_filter(byte[] faceData);

    static {
        System.loadLibrary("facedetect");
    }

}
