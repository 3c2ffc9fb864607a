/*
 * A two-button dialog whose title, message and confirm label are set from code. Confirm and cancel
 * outcomes go to an optional ConfirmActionListener.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.content.Context;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Base.ScaledDialog;
import com.elrelin.coloradaptinglivewallpaper.R;

public final class ConfirmDialog extends ScaledDialog {
    public interface ConfirmActionListener {
        void onConfirm();
        void onCancel();
    }

    public ConfirmActionListener listener;

    public ConfirmDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_confirm);

        findViewById(R.id.dialog_confirm).setOnClickListener(new ConfirmDialogConfirmClickListener(this));
        findViewById(R.id.dialog_cancel).setOnClickListener(new ConfirmDialogCancelClickListener(this));
    }

    /**
     * The layout is set in the constructor, so these setters work before show. This overloads
     * Dialog.setTitle(CharSequence) rather than overriding it, so only a String argument reaches
     * the layout's title view.
     */
    public final void setTitle(String title) {
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
    }

    public final void setConfirmText(String title) {
        ((TextView) findViewById(R.id.dialog_confirm)).setText(title);
    }

    public final void setContent(String content) {
        ((TextView) findViewById(R.id.dialog_content)).setText(content);
    }

    /**
     * Dismisses before notifying. dismiss does not run cancel(), so a confirmed dialog does not
     * report onCancel.
     */
    public static void onConfirmClicked(ConfirmDialog dialog) {
        dialog.dismiss();
        if (dialog.listener != null)
            dialog.listener.onConfirm();
    }

    /**
     * Dialog sends the back key through cancel(), so onCancel also fires for back presses, not
     * only for explicit calls.
     */
    @Override
    public final void cancel() {
        super.cancel();
        if (listener != null)
            listener.onCancel();
    }
}
