/*
 * Ends the direct call through DirectCallActivity.disconnect, then queues UI handler messages 1005
 * and 1001 on the same activity.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.view.View;

final class DisconnectClickListener implements View.OnClickListener {
   /**
    * The activity whose call is ended and whose uiHandler receives both messages.
    */
   final DirectCallActivity activity;

   DisconnectClickListener(DirectCallActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      // The call is hung up before the UI messages go out. The queue handles 1005, then 1001.
      DirectCallActivity.disconnect(this.activity);
      this.activity.uiHandler.sendEmptyMessage(1005);
      this.activity.uiHandler.sendEmptyMessage(1001);
   }
}
