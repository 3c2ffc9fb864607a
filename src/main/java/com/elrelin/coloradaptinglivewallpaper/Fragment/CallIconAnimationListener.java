/*
 * A Fresco controller listener that reads the animated drawable's loop count and frame duration by
 * reflection when the final image is set. It then posts message 1014 to the fragment's uiHandler,
 * delayed by their product. The drawable's own values decide the delay, and this class starts no
 * animation.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.graphics.drawable.Animatable;

import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.animated.base.AbstractAnimatedDrawable;
import com.facebook.imagepipeline.image.ImageInfo;

import java.lang.reflect.Field;

/**
 * Like the other image listener, but it keeps the drawable's own loop count and does not start the
 * animation itself.
 */
final class CallIconAnimationListener extends BaseControllerListener {
    final CallFragment fragment;

    CallIconAnimationListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
        // The cast to ImageInfo sits outside the try, so an imageInfo of another type throws out
        // of this method.
        super.onFinalImageSet(id, (ImageInfo) imageInfo, animatable);
        new StringBuilder().append("CallFragment").append(fragment.hashCode());
        DebugLog.verbose();
        // A null animatable schedules nothing, so 1014 is not sent from here.
        if (animatable != null) {
		try {

            // Private fields of AbstractAnimatedDrawable are read by reflection. A missing field,
            // or an animatable of another class, lands in the catch, and then 1014 is never
            // posted.
            Field loopCountField = AbstractAnimatedDrawable.class.getDeclaredField("mLoopCount");
            loopCountField.setAccessible(true);
            int loopCount = loopCountField.getInt(animatable);

            Field durationField = AbstractAnimatedDrawable.class.getDeclaredField("mDurationMs");
            durationField.setAccessible(true);
            // The delay treats this value as one loop's length in milliseconds.
            int duration = durationField.getInt(animatable);
            // The delay is loop count times duration, for example 3 × 800 = 2400 ms. A zero
            // product sends 1014 at once.
            fragment.uiHandler.sendEmptyMessageDelayed(1014, (long) (loopCount * duration));
		} catch (Exception e) {
            // Failures are only printed and logged, and no fallback message is posted.
            e.printStackTrace();
            new StringBuilder().append("CallFragment").append(fragment.hashCode());
            new StringBuilder().append("ani e : ").append(e.toString());
            DebugLog.verbose();
		}
			
		}
		
	}
}
