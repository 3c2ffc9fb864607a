/*
 * Sets up the WebRTC session for one call from a CallEventInfo. It stores the info on the activity
 * and builds the peer connection. It then either creates an offer, or applies a received offer,
 * answers it and adds any remote ICE candidates. Activity fields are read directly, so chatSession
 * and eglBase must be non-null before this runs.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import com.elrelin.coloradaptinglivewallpaper.signaling.SignalingClient.CallEventInfo;

import org.webrtc.IceCandidate;

final class DirectCallSessionTask implements Runnable {
    private final DirectCallActivity activity;
    private final CallEventInfo callEventInfo;

    public DirectCallSessionTask(DirectCallActivity directCallActivity, CallEventInfo callEventInfo) {
        this.activity = directCallActivity;
        this.callEventInfo = callEventInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DirectCallActivity activity = this.activity;
        CallEventInfo callEventInfo = this.callEventInfo;
        // Session setup changes the activity's call state, so it is meant for the main thread, as
        // checkIsOnMainThread asserts.
        DirectCallActivity.checkIsOnMainThread(activity);
        activity.callEventInfo = callEventInfo;
        // This runs before the offer, description and candidate calls below, which all act on the
        // session it sets up.
        activity.chatSession.createPeerConnection(activity.eglBase.getEglBaseContext(),
                activity.mainRelay, activity.renderCallbacks, activity.videoCapturer, callEventInfo);
        // The initiating side sends the offer; the other side answers it
        if (activity.callEventInfo.initiator) {
            activity.chatSession.createOffer();
            return;
        }
        // A non-initiator with no offerSdp creates no answer, but it still adds any candidates
        // below.
        if (callEventInfo.offerSdp != null) {
            activity.chatSession.setRemoteDescription(callEventInfo.offerSdp);
            activity.chatSession.createAnswer();
        }
        if (callEventInfo.iceCandidates != null) {
            for (IceCandidate candidate : callEventInfo.iceCandidates) {
                // Candidates are added one by one in list order. A null list is skipped entirely.
                activity.chatSession.addRemoteIceCandidate(candidate);
            }
        }
    }
}
