/*
 * Reports the soft keyboard's height to a CallStateListener from a hidden popup laid over the
 * activity. The constructor builds the popup and registers for its layout passes. start shows the
 * popup once the content view has a window token. After that, each layout pass compares the
 * display height with the bottom of the popup's visible frame and reports only changes. stop
 * unregisters the listener and dismisses the popup.
 */
package com.elrelin.coloradaptinglivewallpaper.database;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Measures the soft keyboard of a call screen whose window does not resize for it: an invisible,
 * zero-width popup that does resize is laid over the screen, and the part of the screen it loses
 * at the bottom is the keyboard. Each change of that height goes to listener; setting
 * listener to null stops the reports.
 */
public class KeyboardHeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Starts as the activity itself. Each report goes to whatever object is here at the time of
     * the layout pass.
     */
    public CallStateListener listener;
    private final Activity host;
    private final View popupView;
    /**
     * The last reported height, starting at 0. Nothing is reported until the keyboard first
     * appears, and after that a value is reported only when it differs.
     */
    private int keyboardHeight;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.host = activity;
        // The activity must implement CallStateListener, otherwise this cast throws
        // ClassCastException during construction.
        this.listener = (CallStateListener) activity;
        popupView = new View(activity);
        setContentView(popupView);
        // ADJUST_RESIZE makes the popup's window shrink to the space above the keyboard, which is
        // what onGlobalLayout later measures. ALWAYS_VISIBLE asks for the keyboard to be shown.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // INPUT_METHOD_NEEDED ties the popup's window to the keyboard, so the resize takes place.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // Zero width with full height lets the popup span the screen vertically without covering
        // it or catching its touches.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Shows the measuring popup once the screen's window is attached.
     */
    public void start() {
        final View parent = host.findViewById(android.R.id.content);
        // Posting defers showing until the content view's queue runs, by which time it has a
        // window token; showAtLocation needs one.
        parent.post(new Runnable() {
            @Override
            public void run() {
                // Guards against showing twice, showing before the window is attached, or showing
                // while the activity is finishing.
                if (!isShowing() && parent.getWindowToken() != null && !host.isFinishing()) {
                    showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
                }
            }
        });
    }

    public void stop() {
        // The layout listener is removed before dismiss, so dismissing the popup produces no
        // report.
        popupView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        dismiss();
    }

    @Override
    public void onGlobalLayout() {
        Point screenSize = new Point();
        host.getWindowManager().getDefaultDisplay().getSize(screenSize);
        Rect visible = new Rect();
        popupView.getWindowVisibleDisplayFrame(visible);
        // Example: a display 1920 pixels tall whose visible frame ends at 1100 gives 820. A frame
        // ending below the display height would give a negative number, which is clamped to 0.
        int height = Math.max(0, screenSize.y - visible.bottom);
        if (height != keyboardHeight) {
            keyboardHeight = height;
            // Read once, so the null check and the call see the same object.
            CallStateListener listener = this.listener;
            if (listener != null) {
                listener.onKeyboardHeightChanged(height);
            }
        }
    }
}
