/*
 * Offers hide, cut out and restore actions for one named user, and picks which buttons show from
 * the user state string cached under CASH_KEY_USER_STATE_TYPE. Each button gets its own click
 * listener bound to this dialog. hideUser, cutoutUser and restoreUser each call the matching
 * UserStateListener method and then dismiss. confirmCutout builds a confirm alert whose positive
 * button gets a CutoutConfirmClickListener bound to this dialog. The restore button's label
 * changes with the state, so one button serves both undoing a hide and undoing a cut out.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Base.ScaledDialog;
import com.elrelin.coloradaptinglivewallpaper.Others.CashKey;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;

public final class UserStateDialog extends ScaledDialog {

    private final UserStateListener listener;
    private final String userName;
    /**
     * Holds the same view as the back-to-friendlist button, so onCreate can change its label by
     * state.
     */
    private Button statusButton;

    public UserStateDialog(Context context, String userName, UserStateListener listener) {
        super(context);
        this.userName = userName;
        this.listener = listener;
    }

    static void noop() {
        // Do nothing...
    }

    public static void hideUser(UserStateDialog dialog) {
        // The listener runs before dismiss, while the dialog is still showing.
        dialog.listener.onHideRequested();
        dialog.dismiss();
    }

    public static void confirmCutout(UserStateDialog dialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(dialog.getContext());
        builder.setMessage(dialog.getContext().getString(R.string.LN_CHAT_EXIT_CUTOUT_MSG));
        builder.setPositiveButton(dialog.getContext().getString(R.string.LN_CONFIRM), new CutoutConfirmClickListener(dialog));
        // The cancel button shares one static listener instance, while the confirm button gets a
        // listener tied to this dialog.
        builder.setNegativeButton(dialog.getContext().getString(R.string.LN_CANCEL), CutoutCancelClickListener.instance);
        AlertDialog alertDialog = builder.create();
        // Requested before show, while the alert's content is not yet installed.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();
    }

    /**
     * Runs when the cutout is confirmed.
     */
    public static void cutoutUser(UserStateDialog dialog) {
        // Runs the listener first and then closes, in the same order as hideUser and restoreUser.
        dialog.listener.onCutoutRequested();
        dialog.dismiss();
    }

    /**
     * Runs for the restore (back to the friend list) button.
     */
    public static void restoreUser(UserStateDialog dialog) {
        // Used for both hidden and cut out users; the listener gets the same call in both states.
        dialog.listener.onRestoreRequested();
        dialog.dismiss();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_state_control);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView textName = (TextView) findViewById(R.id.dialog_text_name);
        textName.setText(userName);

        statusButton = (Button) findViewById(R.id.dialog_text_back_to_friendlist);
        findViewById(R.id.dialog_text_hide).setOnClickListener(new HideUserClickListener(this));
        findViewById(R.id.dialog_text_cutout).setOnClickListener(new CutoutUserClickListener(this));
        findViewById(R.id.dialog_text_back_to_friendlist).setOnClickListener(new RestoreUserClickListener(this));

        // The cached value is cast to String and compared against three fixed names.
        String userState = (String) CacheManager.getInstance().get(CashKey.CASH_KEY_USER_STATE_TYPE);
        // Any other value leaves the layout's default visibility and the button's default label.
        switch (userState) {
            case "CASH_KEY_USER_STATE_NORMAL":
                findViewById(R.id.dialog_text_hide).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_text_cutout).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_text_back_to_friendlist).setVisibility(View.GONE);
                break;
            case "CASH_KEY_USER_STATE_HIDE":
                findViewById(R.id.dialog_text_hide).setVisibility(View.GONE);
                findViewById(R.id.dialog_text_cutout).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_text_back_to_friendlist).setVisibility(View.VISIBLE);
                // In the hidden state, the button reads as restore and hiding is no longer
                // offered.
                statusButton.setText(R.string.LN_FRIEND_MANAGER_RESTORE);
                break;
            case "CASH_KEY_USER_STATE_CUTOUT":
                findViewById(R.id.dialog_text_hide).setVisibility(View.GONE);
                // A cut out user can't be hidden or cut out again, so only the undo button
                // remains.
                findViewById(R.id.dialog_text_cutout).setVisibility(View.GONE);
                findViewById(R.id.dialog_text_back_to_friendlist).setVisibility(View.VISIBLE);
                statusButton.setText(R.string.LN_FRIEND_MANAGER_NO_CUTOUT);
                break;
        }
    }

    public interface UserStateListener {
        void onHideRequested();

        void onRestoreRequested();

        void onCutoutRequested();
    }
}
