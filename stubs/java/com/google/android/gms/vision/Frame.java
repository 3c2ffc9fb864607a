/*
 * Stand-in for play-services-vision's Frame (not served here): the still image handed to the
 * stand-in FaceDetector.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private final Bitmap bitmap;

    private Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static class Builder {
        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            // Unlike the real builder, which throws when no image data was given, this accepts a
            // null bitmap.
            return new Frame(bitmap);
        }
    }
}
