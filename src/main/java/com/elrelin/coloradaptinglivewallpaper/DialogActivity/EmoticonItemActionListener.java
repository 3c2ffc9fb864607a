/*
 * Listens to the icon picker of a direct call. A selected item is first checked against the peer's
 * ICON bit in chatSession.featureFlags. If the bit is clear, an alert is shown. If it is set, the
 * item is recorded on the chat session and its .webp file is either played through UI message 1008
 * or fetched through downloadEmoticon. Download requests are ignored, and the picker view is
 * hidden only on the supported path.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.app.AlertDialog;
import android.os.Message;
import android.view.View;

import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.adapter.WizardTabAdapter;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.webrtc.ChatSession;

import java.io.File;

/**
 * Reacts to icon choices. Only download requests do anything, and only if the peer supports icons.
 */
final class EmoticonItemActionListener implements WizardTabAdapter.OnItemActionListener {
   final DirectCallActivity activity;

   EmoticonItemActionListener(DirectCallActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onDownloadRequested(int position, String path) {
   }

   @Override
   public final void onItemSelected(int position, String path) {
      // The animation file sits next to the item path with ".webp" added. For example, "dir/heart"
      // becomes "dir/heart.webp".
      String webpPath = path + ".webp";
      new StringBuilder().append("content : ").append(webpPath);
      DebugLog.logEvent();
      // the peer announces the features it supports as bits of a flag set
      if ((this.activity.chatSession.featureFlags & 1 << ChatSession.DataChannelParams.ChatFeature.ICON.ordinal()) == 0) {
         // Reached when the peer's ICON bit is clear. With ICON at ordinal 2 the mask is 4, so
         // featureFlags 3 gives 3 & 4 = 0.
         AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
         builder.setCancelable(true);
         // DirectCallDismissListener.INSTANCE handles the confirm button. The dialog can also be
         // cancelled with the back key.
         builder.setPositiveButton(this.activity.getString(R.string.LN_CONFIRM), DirectCallDismissListener.INSTANCE);
         // The message tells the user the other side does not support this feature.
         builder.setMessage("상대방이 해당 기능을 지원하지 않습니다.");
         AlertDialog dialog = builder.create();
         dialog.show();
      } else {
         String separator = File.separator;
         // Only the file name after the last separator is used. "dir/heart" gives "heart".
         String fileName = path.substring(path.lastIndexOf(separator) + 1);
         // The position is shifted by one, so item 0 is sent as 1.
         this.activity.chatSession.setSelectedItem(position + 1, fileName);
         // If the file exists it is played right away through 1008. Otherwise downloadEmoticon is
         // asked for it by file name.
         if ((new File(webpPath)).exists()) {
            Message message = new Message();
            // The UI handler receives the full .webp path in obj and 0 in arg1.
            message.what = 1008;
            message.obj = webpPath;
            message.arg1 = 0;
            this.activity.uiHandler.sendMessage(message);
         } else {
            DirectCallActivity activity = this.activity;
            activity.downloadEmoticon(fileName);
         }

         // Hidden in both the play and the download case, but not when the alert is shown, so the
         // picker stays open for another choice.
         View wizardView = this.activity.findViewById(R.id.include_wizard_view);
         wizardView.setVisibility(View.GONE);
      }
   }
}
