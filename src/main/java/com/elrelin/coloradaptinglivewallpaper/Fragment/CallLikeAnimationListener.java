/*
 * Runs on Fresco's final-image callback and works on three things the fragment owns: contentView
 * gets the slide-down-to-up animation, the animatable is started, and uiHandler receives 1014. The
 * order of steps matters. The loop count is written before start(), and the delay comes from the
 * duration read just before the slide starts. onRelease only logs, and it does not cancel a 1014
 * already queued.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.graphics.drawable.Animatable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.animated.base.AbstractAnimatedDrawable;
import com.facebook.imagepipeline.image.ImageInfo;

import java.lang.reflect.Field;

/**
 * Image listener for the like effect. It plays the animation twice and schedules message 1014
 * after both loops.
 */
final class CallLikeAnimationListener extends BaseControllerListener {
    final CallFragment fragment;

    CallLikeAnimationListener(CallFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
        // The cast happens before the null check and outside the try, so an imageInfo of another
        // type throws out of this method.
        super.onFinalImageSet(id, (ImageInfo) imageInfo, animatable);
        new StringBuilder().append("CallFragment").append(fragment.hashCode());
        DebugLog.verbose();
        // A null animatable means nothing is started and no 1014 is sent.
        if (animatable != null) {
            try {
                // Reads private fields by reflection. If either field is missing, the catch runs,
                // and the animation is neither started nor 1014 scheduled.
                Field loopCountField = AbstractAnimatedDrawable.class.getDeclaredField("mLoopCount");
                loopCountField.setAccessible(true);
                // Forces two loops, which is why the delay below doubles the duration.
                loopCountField.set(animatable, 2);

                Field durationField = AbstractAnimatedDrawable.class.getDeclaredField("mDurationMs");
                durationField.setAccessible(true);
                // The delay below treats this as one loop's length in milliseconds.
                int duration = durationField.getInt(animatable);
                new StringBuilder().append("CallFragment").append(fragment.hashCode());
                new StringBuilder().append("webp duration : ").append(durationField.getName()).append(" , ").append(duration);
                DebugLog.verbose();
                // This needs the fragment's Context and contentView. An exception from either is
                // caught, and then neither start() nor the 1014 message happens.
                Animation animation = AnimationUtils.loadAnimation(fragment.getContext(), R.anim.anim_slide_down_to_up);
                fragment.contentView.startAnimation(animation);
                animatable.start();
                // The delay is two loop lengths, for example 1500 ms gives 3000 ms.
                fragment.uiHandler.sendEmptyMessageDelayed(1014, (long) (duration * 2));
            } catch (Exception e) {
                e.printStackTrace();
                new StringBuilder().append("CallFragment").append(fragment.hashCode());
                new StringBuilder().append("ani e : ").append(e.toString());
                DebugLog.verbose();
			}
		}
	}

    @Override
    public final void onRelease(String s) {
        super.onRelease(s);
        new StringBuilder().append("CallFragment").append(fragment.hashCode());
        DebugLog.verbose();
	}
}
