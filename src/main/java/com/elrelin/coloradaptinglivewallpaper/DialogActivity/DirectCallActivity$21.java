package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

final class DirectCallActivity$21 implements DirectCallActivity.CallListener {
   final DirectCallActivity this$0;

   DirectCallActivity$21(DirectCallActivity activity) {
      this.this$0 = activity;
   }

   @Override
   public final void onRetry() {
      this.this$0.uiHandler.sendEmptyMessage(1005);
      this.this$0.uiHandler.sendEmptyMessageDelayed(1001, 0L);
   }

   @Override
   public final void onRoomClosed(String closedRoomId) {
      // Close events for any room other than the current roomId are ignored.
      if (DirectCallActivity.roomId.equals(closedRoomId)) {
         this.this$0.uiHandler.sendEmptyMessage(1005);
         DirectCallActivity.access$5200(this.this$0);
         this.this$0.uiHandler.postDelayed(new DirectCallActivity$21$1(this), 0L);
      }

   }

   @Override
   public final void onDisconnected() {
      // 1005 goes first, then access$6200 runs.
      this.this$0.uiHandler.sendEmptyMessage(1005);
      DirectCallActivity.access$6200(this.this$0);
   }
}
