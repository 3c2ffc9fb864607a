/*
 * Stand-in for play-services-vision's Face (not served here): a detected face with its
 * landmarks. The stand-in FaceDetector finds none.
 */
package com.google.android.gms.vision.face;

import java.util.List;

public class Face {
    private final List<Landmark> landmarks;

    public Face(List<Landmark> landmarks) {
        this.landmarks = landmarks;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}
