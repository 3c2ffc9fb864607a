/*
 * Dialog button listener that requests one runtime permission again for the chat dialog activity.
 * The permission and request code are fixed at construction, so the result reaches that activity's
 * onRequestPermissionsResult with the same code.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * Confirm button of the permission rationale: asks for the permission again, with the request
 * code that onRequestPermissionsResult maps back to the picker.
 */
final class PermissionRequestListener implements DialogInterface.OnClickListener {
    private final ChatDialogActivity activity;
    private final String permission;
    /**
     * Returned unchanged in the permission result callback.
     */
    private final int requestCode;

    public PermissionRequestListener(ChatDialogActivity activity, String permission, int requestCode) {
        this.activity = activity;
        this.permission = permission;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(this.activity, new String[]{this.permission}, this.requestCode);
    }
}
