package com.yy.yyalbum.face;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's native face-detection library (libfacedetect, not in the tree and not
 * served), registered for every run in robolectric.properties: the library is not loaded, and the
 * detector finds no faces unless a test gives the descriptors for images of a given width.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    public static final Map<Integer, String> FACES_BY_WIDTH = new HashMap<>();

    /**
     * This empty body stands in for FaceDetector's static initializer, which never runs.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected boolean detector_init() {
        return true;
    }

    @Implementation
    protected String detector_fastdetect(ByteBuffer imageData, int imageWidth, int imageHeight, int round) {
        return FACES_BY_WIDTH.get(imageWidth);
    }

    @Implementation
    protected boolean baby_filter(byte[] faceData) {
        return false;
    }
}
