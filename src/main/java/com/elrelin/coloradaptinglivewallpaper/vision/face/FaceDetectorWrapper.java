/*
 * Holds one FaceDetector and passes detect and release straight through to it, with no state or
 * checks of its own; whoever builds the wrapper chooses how the detector is configured.
 */
package com.elrelin.coloradaptinglivewallpaper.vision.face;

import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

/**
 * Wraps the play-services face detector that MyProfileDialogActivity builds, so the profile photo
 * check runs one still frame through it and gets the found faces keyed by face id, then frees it.
 */
public class FaceDetectorWrapper {
    private final FaceDetector delegate;

    public FaceDetectorWrapper(FaceDetector delegate) {
        this.delegate = delegate;
    }

    public SparseArray<Face> detect(Frame frame) {
        return delegate.detect(frame);
    }

    public void release() {
        delegate.release();
    }
}
