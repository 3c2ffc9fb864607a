/*
 * Shows an HTML notice in a window sized from the screen, with a check option and a close button.
 * The caller must set html before the dialog is created, because onCreate loads it into the web
 * view. When the dialog is dismissed with the option checked, tomorrow's date is saved as a
 * yyyy-MM-dd string under the pref_ignore_notice_date key through AppUtils.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckedTextView;

import com.elrelin.coloradaptinglivewallpaper.Base.ScaledDialog;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class NoticeDialog extends ScaledDialog {

    /**
     * Read only in onCreate, when the page is loaded.
     */
    public String html;
    private final String tag = "NoticeDialog";
    private CheckedTextView visibleOption;

    public NoticeDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_notice);

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // The width is the screen width less scale(20); the height is 70% of the screen, e.g.
        // 1920 px becomes 1344.
        int padding = scale(20);
        screenWidth -= padding;
        double height = screenHeight;
        height *= 0.7;

        getWindow().setLayout(screenWidth, (int) height);
        // Back presses and touches outside the window don't close the dialog.
        setCancelable(false);
    }

    public static void toggleVisibleOption(NoticeDialog dialog) {
        // Flips the check on each tap; the state is only read later, in dismiss.
        dialog.visibleOption.setChecked(!dialog.visibleOption.isChecked());
    }

    @Override
    public final void dismiss() {
        super.dismiss();

        // Store tomorrow's date when the option is checked.
        if (visibleOption.isChecked()) {
            Calendar today = Calendar.getInstance();
            // Calendar rolls the day over month and year ends, so the last day of a month gives
            // the first of the next.
            today.add(Calendar.DAY_OF_MONTH, 1);
            // The date is formatted after the rollover, so the saved string is always one day
            // ahead of now.
            String str = new SimpleDateFormat("yyyy-MM-dd").format(today.getTime());
            AppUtils.putSharedString(getContext().getString(R.string.pref_ignore_notice_date), str);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        visibleOption = (CheckedTextView) findViewById(R.id.notice_visible_option);
        visibleOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                toggleVisibleOption(NoticeDialog.this);
            }
        });

        WebView webView = (WebView) findViewById(R.id.notice_view);
        String baseUserAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(baseUserAgent + " ARGO_ANDROID");
        webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");

        View btn = findViewById(R.id.notice_close);
        btn.setOnClickListener(new DismissClickListener(this));
    }

}
