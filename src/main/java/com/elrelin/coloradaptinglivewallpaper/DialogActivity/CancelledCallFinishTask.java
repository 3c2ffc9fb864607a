/*
 * Runnable that finishes the DirectCallActivity held by its CallTeardownListener. cancelCall posts
 * it to uiHandler with zero delay after releasing the camera.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

/**
 * Closes the activity once the messages queued before it have been handled.
 */
final class CancelledCallFinishTask implements Runnable {
   final CallTeardownListener listener;

   CancelledCallFinishTask(CallTeardownListener listener) {
      this.listener = listener;
   }

   @Override
   public final void run() {
      // Posted rather than called directly, so the 1005 sent just before runs first.
      this.listener.activity.finish();
   }
}
