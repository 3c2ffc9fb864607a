/*
 * Runs on the UI thread after ConnectTimeoutTask finds the direct call still unconnected. It
 * reaches the activity through that task, builds the cancel text from resources and sends it as a
 * cancel call message for the static DirectCallActivity.roomId. It then asks the activity's UI
 * handler to handle 1001. The message is sent before 1001 is queued.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.content.res.Resources;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import java.util.Locale;

/**
 * Sends a direct-call cancel message for the current roomId, then sends 1001.
 */
final class ConnectTimeoutCancelTask implements Runnable {
   /**
    * The timer task that posted this runnable. Its activity field is the only state read here.
    */
   final ConnectTimeoutTask task;

   ConnectTimeoutCancelTask(ConnectTimeoutTask task) {
      this.task = task;
   }

   @Override
   public final void run() {
      DebugLog.logState();
      DirectCallActivity activity = this.task.activity;
      int messageType = AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal();
      // The cancel text is taken from resources in activity.languageCode, not the device locale.
      Resources resources = AppUtils.localizedResources(activity, new Locale(activity.languageCode));
      String cancelText = resources.getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL);
      // The message type is passed as the enum ordinal, so the order of
      // AppConfig.DirectMessageType matters.
      DirectCallActivity.sendCallMessage(messageType, DirectCallActivity.roomId, cancelText);
      this.task.activity.uiHandler.sendEmptyMessage(1001);
   }
}
