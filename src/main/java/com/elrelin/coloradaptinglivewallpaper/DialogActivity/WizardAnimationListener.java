/*
 * Plays the animated wizard image of a direct call. When the final image arrives, it forces the
 * drawable's private loop count to 2 by reflection, reads one loop's duration, slides the
 * activity's content view in and starts playback. It then schedules UI message 1009 for when both
 * loops end. A static image triggers nothing, and any reflection failure is only logged. Release
 * is only logged too.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.animated.base.AbstractAnimatedDrawable;
import com.facebook.imagepipeline.image.ImageInfo;

import java.lang.reflect.Field;

/**
 * Plays an animated image twice, slides the content in, and sends 1009 once both loops should be
 * done.
 */
final class WizardAnimationListener extends BaseControllerListener {
   final DirectCallActivity activity;

   WizardAnimationListener(DirectCallActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
      // Passes the cast ImageInfo up before any other work, so the base listener sees the image
      // first.
      super.onFinalImageSet(id, (ImageInfo)imageInfo, animatable);
      DebugLog.logTrace();
      if (animatable != null) {
         // getDeclaredField throws NoSuchFieldException if the drawable class has no field with
         // that name. The catch then skips the animation and 1009 entirely.
         try {
            // play the animation twice by setting the drawable's private loop count
            Field loopCountField = AbstractAnimatedDrawable.class.getDeclaredField("mLoopCount");
            loopCountField.setAccessible(true);
            // Set before start() is called below, so the first playback already uses two loops.
            loopCountField.set(animatable, 2);
            // Read after the loop count is set. It is one loop's length in milliseconds, as the
            // delay below uses it.
            Field durationField = AbstractAnimatedDrawable.class.getDeclaredField("mDurationMs");
            durationField.setAccessible(true);
            int duration = durationField.getInt(animatable);
            StringBuilder logBuilder = (new StringBuilder()).append("webp duration : ");
            String fieldName = durationField.getName();
            logBuilder.append(fieldName).append(" , ").append(duration);
            DebugLog.logTrace();
            Context context = this.activity;
            int animationId = R.anim.anim_slide_down_to_up;
            // Loaded from resources each time an image is set. The content view starts sliding
            // before the image starts playing.
            Animation slideUp = AnimationUtils.loadAnimation(context, animationId);
            View contentView = this.activity.contentView;
            contentView.startAnimation(slideUp);
            // Started only after every reflection step has succeeded, so a failure above leaves
            // the image unstarted.
            animatable.start();
            // Two loops times one loop's length. A duration of 1500 ms sends 1009 after 3000 ms.
            long delay = (long)(duration * 2);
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

   @Override
   public final void onRelease(String id) {
      super.onRelease(id);
      DebugLog.logTrace();
   }
}
