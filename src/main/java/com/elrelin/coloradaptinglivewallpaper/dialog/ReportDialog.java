/*
 * Shows report reasons for a user, with a progress view in place of the menu until showMenu is
 * called. showMenu may come before or after onCreate: it always sets reported, which onCreate
 * reads to pick which view to show, and a call after onCreate switches the views directly. Each
 * reason row and the cancel button get their own click listener. submitReport passes userId and
 * the given reason to the ReportSubmitListener, when one was given.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.elrelin.coloradaptinglivewallpaper.Base.ScaledDialog;
import com.elrelin.coloradaptinglivewallpaper.R;

public final class ReportDialog extends ScaledDialog {

    private final ReportSubmitListener listener;
    private final boolean hideVideoOption;
    private String userId;
    /**
     * Stays true once showMenu is called, so a later onCreate opens straight on the menu.
     */
    private boolean reported;

    public ReportDialog(Context context, String userId, boolean hideVideoOption,
                        ReportSubmitListener listener) {
        super(context);
        this.listener = listener;
        this.hideVideoOption = hideVideoOption;
        this.userId = userId;
        this.reported = false;
    }

    public final void showMenu() {
        reported = true;
        // Before onCreate there are no views yet; onCreate then shows the menu itself.
        if (findViewById(R.id.report_menu_container) != null) {
            findViewById(R.id.report_menu_container).setVisibility(View.VISIBLE);
            findViewById(R.id.report_progress).setVisibility(View.GONE);
        }
    }

    public final void submitReport(String reason) {
        // With a null listener, a submit does nothing.
        if (listener != null) {
            listener.onReport(userId, reason);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set here, not in the constructor, so findViewById returns null before
        // onCreate, which the check in showMenu relies on.
        setContentView(R.layout.dialog_report);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        findViewById(R.id.report_reason_profile).setOnClickListener(new ImproperPhotoClickListener(this));
        findViewById(R.id.report_reason_chat).setOnClickListener(new VerbalAbuseClickListener(this));
        findViewById(R.id.report_reason_video).setOnClickListener(new ImproperVideoClickListener(this));
        findViewById(R.id.dialog_report_cancel).setOnClickListener(new CancelClickListener(this));

        if (hideVideoOption) {
            // The row keeps its click listener but can't be tapped while it is gone.
            findViewById(R.id.report_reason_video).setVisibility(View.GONE);
        }

        if (reported) {
            findViewById(R.id.report_menu_container).setVisibility(View.VISIBLE);
            findViewById(R.id.report_progress).setVisibility(View.GONE);
        } else {
            findViewById(R.id.report_menu_container).setVisibility(View.GONE);
            findViewById(R.id.report_progress).setVisibility(View.VISIBLE);
        }
    }

    public interface ReportSubmitListener {
        void onReport(String donee, String reason);
    }
}
