/*
 * Only a callback contract. The implementing call screen decides what each event does, and this
 * interface fixes neither the order in which events arrive nor the thread they arrive on.
 */
package com.elrelin.coloradaptinglivewallpaper.database;

/**
 * Call-screen events of a direct call: how the call ended, and the keyboard height that
 * KeyboardHeightProvider measures while the call shows its chat box.
 */
public interface CallStateListener {
    /**
     * The soft keyboard's height in pixels; 0 when it is hidden.
     */
    void onKeyboardHeightChanged(int heightInPx);

    void onCallFailed();

    void onCallRejected();

    void onCallEnded();

    void onCallFinish();

    void showIncomingCallTimer();

    void onAudioVideoChanged(boolean enabled, String mediaType, String state);
}
