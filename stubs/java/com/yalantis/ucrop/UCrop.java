/*
 * Stand-in for uCrop (com.yalantis:ucrop is not served here), written from its callers: a small
 * working replacement with no crop screen. start() opens UCropActivity, which crops the centre of
 * the source image to the asked aspect ratio, scales it down to fit the asked maximum size, writes
 * it to the output Uri in the asked format and quality, and finishes with RESULT_OK and the output
 * Uri (getOutput), or with RESULT_ERROR and the error (getError).
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";
    static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY";
    static final String EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.MaxSizeX";
    static final String EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.MaxSizeY";
    static final String EXTRA_COMPRESSION_FORMAT = "com.yalantis.ucrop.CompressionFormatName";
    static final String EXTRA_COMPRESSION_QUALITY = "com.yalantis.ucrop.CompressionQuality";

    private final Bundle cropExtras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        cropExtras.putParcelable(EXTRA_INPUT_URI, source);
        cropExtras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        cropExtras.putFloat(EXTRA_ASPECT_RATIO_X, x);
        cropExtras.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        cropExtras.putInt(EXTRA_MAX_SIZE_X, width);
        cropExtras.putInt(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    public UCrop withOptions(Options options) {
        cropExtras.putAll(options.optionExtras);
        return this;
    }

    /** The result comes back to the activity's onActivityResult with REQUEST_CROP. */
    public void start(Activity activity) {
        // Only the Activity form exists here. uCrop can also be started from a Fragment.
        activity.startActivityForResult(new Intent(activity, UCropActivity.class).putExtras(cropExtras), REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    public static class Options {
        final Bundle optionExtras = new Bundle();

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            optionExtras.putString(EXTRA_COMPRESSION_FORMAT, format.name());
        }

        public void setCompressionQuality(int quality) {
            optionExtras.putInt(EXTRA_COMPRESSION_QUALITY, quality);
        }

        /** The stand-in has no crop screen, so its look (this and the two below) is not used. */
        public void setStatusBarColor(int color) {
        }

        public void setToolbarTitle(String title) {
        }

        public void setHideBottomControls(boolean hide) {
        }
    }
}
