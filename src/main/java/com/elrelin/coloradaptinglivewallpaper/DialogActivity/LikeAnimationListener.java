/*
 * Listens for an animated image to load. When the final image is set, it reads the drawable's loop
 * count and per-loop duration by reflection and schedules UI message 1009 for when playback should
 * end. Nothing is scheduled for a static image, where animatable is null.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.graphics.drawable.Animatable;

import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.animated.base.AbstractAnimatedDrawable;
import com.facebook.imagepipeline.image.ImageInfo;

import java.lang.reflect.Field;

/**
 * Sends 1009 once the animated image has played all of its loops, without changing how it plays.
 */
final class LikeAnimationListener extends BaseControllerListener {
   final DirectCallActivity activity;

   LikeAnimationListener(DirectCallActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
      // imageInfo is cast to ImageInfo for the base call before anything else runs.
      super.onFinalImageSet(id, (ImageInfo)imageInfo, animatable);
      DebugLog.logTrace();
      if (animatable != null) {
         try {
            // The fields are private in AbstractAnimatedDrawable, so setAccessible is needed. If
            // either lookup or read throws, the catch logs it and 1009 is never sent.
            Field loopCountField = AbstractAnimatedDrawable.class.getDeclaredField("mLoopCount");
            loopCountField.setAccessible(true);
            // The drawable's own loop count is read, not set.
            int loopCount = loopCountField.getInt(animatable);
            Field durationField = AbstractAnimatedDrawable.class.getDeclaredField("mDurationMs");
            durationField.setAccessible(true);
            int duration = durationField.getInt(animatable);
            // For example, 3 loops of 800 ms give a delay of 2400 ms. A loop count of 0 gives 0,
            // and 1009 is sent at once.
            long delay = (long)(duration * loopCount);
            this.activity.uiHandler.sendEmptyMessageDelayed(1009, delay);
         } catch (Exception e) {
            e.printStackTrace();
            StringBuilder errorBuilder = (new StringBuilder()).append("ani e : ");
            String errorText = e.toString();
            errorBuilder.append(errorText);
            DebugLog.logTrace();
         }

      }
   }
}
