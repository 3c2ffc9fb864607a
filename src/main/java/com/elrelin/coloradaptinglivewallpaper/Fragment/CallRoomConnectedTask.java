/*
 * Runnable that, once a room connection's parameters arrive, sets up video rendering and starts
 * the peer connection for a CallFragment. It writes directly into the fragment's fields: it
 * registers the remote callback relay, creates a camera capturer, lazily creates the EGL context
 * and both renderers, and points the local and remote relays at them. It then asks chatSession to
 * create the peer connection. An initiator creates an offer; otherwise the stored offer is applied
 * and answered, then the stored ICE candidates are added. Any exception in that last stage shows a
 * retry toast and cancels the match on the parent fragment.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.signaling.SignalingClient.CallEventInfo;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import org.webrtc.Camera1Enumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import java.util.Iterator;

final class CallRoomConnectedTask implements Runnable {
    private final CallFragment fragment;
    private final CallEventInfo connectionParams;

    public CallRoomConnectedTask(CallFragment fragment, CallEventInfo params)
    {
        this.fragment = fragment;
        this.connectionParams = params;
    }

    @Override
    public final void run()
    {
        // Log messages are built, but the logger call takes no arguments
        new StringBuilder().append("CallFragment").append(fragment.hashCode());
        new StringBuilder().append("onConnectedToRoomInternal : ").append(fragment.disconnected);
        DebugLog.info();

        // Stops when the fragment has already disconnected or has no call number, so nothing is
        // set up for a call that has ended.
        if (fragment.disconnected || fragment.callNumber == null)
            return;

        // This must happen before createPeerConnection, which receives remoteCallbacks.
        fragment.remoteCallbacks.add(fragment.chatEventRelay);

        Logging.d("CallFragment", "Creating capturer using camera1 API.");
        Camera1Enumerator enumerator = new Camera1Enumerator(true);
        fragment.videoCapturer = CallFragment.createCameraCapturer(enumerator);

        // The EGL context and the renderers are created only when missing, so later runs reuse the
        // existing ones.
        if (fragment.eglBase == null)
        {
            fragment.eglBase = EglBase.create();
        }

        if (fragment.localRenderer == null)
        {
            fragment.localRenderer = (SurfaceViewRenderer) fragment.rootView.findViewById(R.id.local_video_view);
            fragment.localRenderer.init(fragment.eglBase.getEglBaseContext(), null);
            fragment.localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            fragment.localRenderer.setMirror(true);
            fragment.localRenderer.setZOrderMediaOverlay(true);
            fragment.localRenderer.setEnableHardwareScaler(true);
        }

        if (fragment.remoteRenderer == null)
        {
            new StringBuilder().append("CallFragment").append(fragment.hashCode());
            DebugLog.debug();
            fragment.remoteRenderer = (SurfaceViewRenderer) fragment.rootView.findViewById(R.id.remote_video_view);
            // The remote renderer gets a first-frame listener tied to the fragment, while the
            // local one passes null.
            fragment.remoteRenderer.init(fragment.eglBase.getEglBaseContext(), new CallFirstFrameListener(fragment));
            fragment.remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            fragment.remoteRenderer.setMirror(false);
        }

        Logging.d("CallFragment", "setSwappedFeeds: " + false);
        // The local feed goes to localRenderer and the remote feed to remoteRenderer, which is the
        // unswapped layout the log line reports.
        fragment.eventRelay.setTarget(fragment.localRenderer);
        fragment.chatEventRelay.setTarget(fragment.remoteRenderer);
        fragment.remoteRenderer.setMirror(false);
        fragment.localRenderer.setMirror(true);

        try {
            // Checks the inputs to createPeerConnection; throwing here leads into the same
            // retry-and-cancel path as a failure inside the session calls.
            if (fragment.eglBase == null
                    || fragment.localRenderer == null
                    || fragment.remoteRenderer == null
                    || connectionParams == null) {
                throw new IllegalStateException();
            }

            fragment.chatSession.createPeerConnection(fragment.eglBase.getEglBaseContext(), fragment.eventRelay, fragment.remoteCallbacks, fragment.videoCapturer, connectionParams);
            if (connectionParams.initiator) {
                fragment.chatSession.createOffer();
            } else {
                // For a non-initiator, an answer is created only when an offer came with the
                // parameters; stored candidates are still added even without one.
                if (connectionParams.offerSdp != null) {
                    fragment.chatSession.setRemoteDescription(connectionParams.offerSdp);
                    fragment.chatSession.createAnswer();
                }

                if (connectionParams.iceCandidates != null) {
                    Iterator iterator = connectionParams.iceCandidates.iterator();

                    while(iterator.hasNext()) {
                        IceCandidate candidate = (IceCandidate)iterator.next();
                        fragment.chatSession.addRemoteIceCandidate(candidate);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            AppUtils.showToastFromResource(fragment.getContext(), R.string.LN_RETRY);
            ((CallPagerFragment)fragment.getParentFragment()).cancelMatch();
        }
    }
}
