// Stand-in for the WebRTC Android library (org.webrtc, not served here): the callbacks of
// PeerConnection's createOffer/createAnswer and setLocal/RemoteDescription.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
