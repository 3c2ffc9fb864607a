/*
 * Reacts to call-state events from DirectCallActivity's CallListener by driving the activity's
 * uiHandler. Every event first sends message 1005. After that, switchCall queues 1001, cancelCall
 * releases the camera and posts a finish task, and endCall disconnects.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

final class CallTeardownListener implements DirectCallActivity.CallListener {
   final DirectCallActivity activity;

   CallTeardownListener(DirectCallActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void switchCall() {
      this.activity.uiHandler.sendEmptyMessage(1005);
      // A zero delay still queues 1001 behind 1005, so 1005 is handled first.
      this.activity.uiHandler.sendEmptyMessageDelayed(1001, 0L);
   }

   @Override
   public final void cancelCall(String closedRoomId) {
      // Close events for any room other than the current roomId are ignored.
      if (DirectCallActivity.roomId.equals(closedRoomId)) {
         this.activity.uiHandler.sendEmptyMessage(1005);
         DirectCallActivity.releaseCamera(this.activity);
         this.activity.uiHandler.postDelayed(new CancelledCallFinishTask(this), 0L);
      }

   }

   @Override
   public final void endCall() {
      // 1005 goes first, then the call is torn down.
      this.activity.uiHandler.sendEmptyMessage(1005);
      DirectCallActivity.disconnect(this.activity);
   }
}
