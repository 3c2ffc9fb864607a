package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

final class CallTeardownListener implements DirectCallActivity.CallListener {
   final DirectCallActivity this$0;

   CallTeardownListener(DirectCallActivity activity) {
      this.this$0 = activity;
   }

   @Override
   public final void switchCall() {
      this.this$0.uiHandler.sendEmptyMessage(1005);
      this.this$0.uiHandler.sendEmptyMessageDelayed(1001, 0L);
   }

   @Override
   public final void cancelCall(String closedRoomId) {
      // Close events for any room other than the current roomId are ignored.
      if (DirectCallActivity.roomId.equals(closedRoomId)) {
         this.this$0.uiHandler.sendEmptyMessage(1005);
         DirectCallActivity.releaseCamera(this.this$0);
         this.this$0.uiHandler.postDelayed(new CancelledCallFinishTask(this), 0L);
      }

   }

   @Override
   public final void endCall() {
      // 1005 goes first, then the call is torn down.
      this.this$0.uiHandler.sendEmptyMessage(1005);
      DirectCallActivity.disconnect(this.this$0);
   }
}
