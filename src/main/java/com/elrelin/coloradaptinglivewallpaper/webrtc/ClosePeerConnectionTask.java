/*
 * Tears down a ChatSession's WebRTC objects in a fixed order: stops the AEC dump and stats timer,
 * disposes the data channel, peer connection, audio source, capturer, video source and factory,
 * and clears each session field after its disposal. It then starts NatHelper's close task,
 * notifies the session's events listener and shuts down the internal tracer. Each dispose is
 * behind a null check, so a partly built session simply skips the missing pieces.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import org.webrtc.AudioSource;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;

import com.elrelin.coloradaptinglivewallpaper.network.NatHelper;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

final class ClosePeerConnectionTask implements Runnable {
    private final ChatSession session;

    public ClosePeerConnectionTask(final ChatSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        // The AEC dump is stopped only when it was enabled in the connection parameters, and this
        // happens while the factory reference is still set, before it is disposed and nulled
        // below.
        if (session.factory != null && session.peerConnectionParameters.aecDump) {
            session.factory.stopAecDump();
        }
        new StringBuilder().append(session.hashCode()).append(" Closing peer connection.");
        DebugLog.info();
        session.statsTimer.cancel();
        // Each resource is read into a local, disposed, then cleared on the session, so a second
        // close finds null and skips it.
        DataChannel dataChannel = session.dataChannel;
        if (dataChannel != null) {
            dataChannel.dispose();
            session.dataChannel = null;
        }
        PeerConnection peerConnection = session.peerConnection;
        if (peerConnection != null) {
            peerConnection.dispose();
            session.peerConnection = null;
        }
        new StringBuilder().append(session.hashCode()).append(" Closing audio source.");
        DebugLog.verbose();
        AudioSource audioSource = session.audioSource;
        if (audioSource != null) {
            audioSource.dispose();
            session.audioSource = null;
        }
        new StringBuilder().append(session.hashCode()).append(" Stopping capture.");
        DebugLog.verbose();
        VideoCapturer videoCapturer = session.videoCapturer;
        if (videoCapturer != null) {
            // An interrupted stopCapture is rethrown unchecked, which leaves videoCapturer set and
            // videoCapturerStopped unchanged.
            try {
                videoCapturer.stopCapture();
                session.videoCapturerStopped = true;
                session.videoCapturer.dispose();
                session.videoCapturer = null;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        new StringBuilder().append(session.hashCode()).append(" Closing video source.");
        DebugLog.verbose();
        VideoSource videoSource = session.videoSource;
        if (videoSource != null) {
            videoSource.dispose();
            session.videoSource = null;
        }
        session.localRenderer = null;
        session.remoteRenderers = null;
        new StringBuilder().append(session.hashCode()).append(" Closing peer connection factory.");
        DebugLog.verbose();
        PeerConnectionFactory factory = session.factory;
        if (factory != null) {
            factory.dispose();
            session.factory = null;
        }
        NatHelper natHelper = NatHelper.getInstance();
        natHelper.new CloseTask().execute(new Void[]{null, null, null});
        session.factoryOptions = null;
        new StringBuilder().append(session.hashCode()).append(" Closing peer connection done.");
        DebugLog.verbose();
        session.events.onPeerConnectionClosed();
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }
}
