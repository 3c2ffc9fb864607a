/*
 * Copies the text of the profile ID view to the clipboard on a long press and confirms it with a
 * toast.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;

final class ProfileIdLongClickListener implements View.OnLongClickListener {
    final MyProfileDialogActivity activity;
    final TextView idView;

    ProfileIdLongClickListener(MyProfileDialogActivity activity, TextView idView) {
        this.activity = activity;
        this.idView = idView;
    }

    @Override
    public boolean onLongClick(View view) {
        MyProfileDialogActivity currentActivity = this.activity;

        String clipString = this.idView.getText().toString();

        ((ClipboardManager) currentActivity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("label", clipString));
        AppUtils.showToastFromResource(currentActivity, R.string.LN_FRIEND_COPY_CLIPBOARD);
        // Returning false leaves the long press unconsumed, so the view does not treat it as
        // handled.
        return false;
    }
}
