package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.telephony.PhoneStateListener;

import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

final class OffHookDisconnectListener extends PhoneStateListener {
   final DirectCallActivity this$0;

   OffHookDisconnectListener(DirectCallActivity activity) {
      this.this$0 = activity;
   }

   @Override
   public final void onCallStateChanged(int state, String phoneNumber) {
      // States 0, 1 and 2 are CALL_STATE_IDLE, CALL_STATE_RINGING and CALL_STATE_OFFHOOK.
      if (state == 0) {
         DebugLog.logState();
      } else if (state == 1) {
         DebugLog.logState();
      } else if (state == 2) {
         // Only answering or placing a phone call, the off-hook state, sends 1001. Idle and
         // ringing are just logged.
         DebugLog.logState();
         this.this$0.uiHandler.sendEmptyMessageDelayed(1001, 0L);
      }

   }
}
