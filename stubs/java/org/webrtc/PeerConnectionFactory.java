// Stand-in for the WebRTC Android library (org.webrtc, not served here): makes the stand-in peer
// connections and media sources. There is no engine behind it, so tracing, AEC dumps, hardware
// codec options and network masks have nothing to act on.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {
    public static class Options {
        public int networkIgnoreMask;
    }

    public PeerConnectionFactory(Options options) {
    }

    /**
     * The ICE servers are ignored here, where the library's factory would use them to gather
     * candidates.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public AudioSource createAudioSource() {
        return new AudioSource();
    }

    /**
     * A source fed by the given capturer.
     */
    public VideoSource createVideoSource(VideoCapturer capturer) {
        VideoSource source = new VideoSource();
        if (capturer instanceof Camera1Capturer) {
            ((Camera1Capturer) capturer).source = source;
        }
        return source;
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
    }

    public void stopAecDump() {
    }

    public void dispose() {
    }

    public static void stopInternalTracingCapture() {
    }

    public static void shutdownInternalTracer() {
    }
}
