/*
 * Runnable carrying a WebRTC SessionDescription. When run, it calls
 * DirectCallActivity.setRemoteDescription with the stored activity and description, on whichever
 * thread the caller posts it to.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import org.webrtc.SessionDescription;

final class SessionDescriptionRunnable implements Runnable {
    private final DirectCallActivity activity;
    private final SessionDescription sessionDescription;

    public SessionDescriptionRunnable(DirectCallActivity activity, SessionDescription sessionDescription) {
        this.activity = activity;
        this.sessionDescription = sessionDescription;
    }

    @Override
    public void run() {
        DirectCallActivity.setRemoteDescription(activity, sessionDescription);
    }
}
