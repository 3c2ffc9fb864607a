/*
 * Watches the phone state during a direct call. When the device goes off-hook for a regular phone
 * call, it sends UI message 1001 to the activity with no delay. Idle and ringing are only logged,
 * and other states are ignored.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

final class OffHookDisconnectListener extends PhoneStateListener {
   /**
    * Only its uiHandler is used.
    */
   final DirectCallActivity activity;

   OffHookDisconnectListener(DirectCallActivity activity) {
      this.activity = activity;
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
         this.activity.uiHandler.sendEmptyMessageDelayed(1001, 0L);
      }

   }
}
