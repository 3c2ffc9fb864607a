package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

final class DisconnectClickListener implements View.OnClickListener {
   final DirectCallActivity this$0;

   DisconnectClickListener(DirectCallActivity activity) {
      this.this$0 = activity;
   }

   @Override
   public final void onClick(View view) {
      // The call is hung up before the UI messages go out. The queue handles 1005, then 1001.
      DirectCallActivity.disconnect(this.this$0);
      this.this$0.uiHandler.sendEmptyMessage(1005);
      this.this$0.uiHandler.sendEmptyMessage(1001);
   }
}
