/*
 * Stand-in for play-services-vision's FaceDetector (not served here; its face model comes with
 * Google Play services on a device). There is no model here: detect() finds no faces, as the
 * real detector does while its model is unavailable.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {
    public static final int ALL_LANDMARKS = 1;

    private FaceDetector() {
    }

    public SparseArray<Face> detect(Frame frame) {
        return new SparseArray<Face>();
    }

    /** Nothing is held here; on a device this frees the native detector. */
    public void release() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /**
         * Tracking and landmark settings are ignored, because detect never finds a face to apply
         * them to.
         */
        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
