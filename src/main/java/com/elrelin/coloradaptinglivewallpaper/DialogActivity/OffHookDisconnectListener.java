package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

final class OffHookDisconnectListener extends PhoneStateListener {
   final DirectCallActivity this$0;

   OffHookDisconnectListener(DirectCallActivity activity) {
      this.this$0 = activity;
   }

   @Override
   public final void onCallStateChanged(int state, String phoneNumber) {
      if (state == TelephonyManager.CALL_STATE_IDLE) {
         DebugLog.logState();
      } else if (state == TelephonyManager.CALL_STATE_RINGING) {
         DebugLog.logState();
      } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
         // Only answering or placing a phone call, the off-hook state, sends 1001. Idle and
         // ringing are just logged.
         DebugLog.logState();
         this.this$0.uiHandler.sendEmptyMessageDelayed(1001, 0L);
      }

   }
}
