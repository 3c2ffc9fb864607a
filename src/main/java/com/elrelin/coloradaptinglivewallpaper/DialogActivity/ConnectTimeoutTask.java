/*
 * Timer callback that checks the activity's peerConnectedFlag. If the peer has not connected yet,
 * it hands cancellation to a ConnectTimeoutCancelTask on the UI thread.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import java.util.TimerTask;

/**
 * Timer task that cancels the direct call if it still has not connected when the timer fires.
 */
final class ConnectTimeoutTask extends TimerTask {
   /**
    * Also read by ConnectTimeoutCancelTask through this task.
    */
   final DirectCallActivity activity;

   ConnectTimeoutTask(DirectCallActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Checked when the timer fires, so a call that has connected by then sends no cancel.
      if (!this.activity.peerConnectedFlag) {
         // TimerTask runs on the timer's thread, so the cancel work is posted to the UI thread.
         this.activity.runOnUiThread(new ConnectTimeoutCancelTask(this));
      }

   }
}
