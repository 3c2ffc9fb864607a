// Stand-in for the WebRTC Android library (org.webrtc, not served here): a peer connection without
// a media engine or network. It writes offer and answer SDP from the media and data channels added
// to it (and, for an answer, from the remote offer), gathers one loopback host candidate once its
// local description is set, and reports ICE CHECKING then CONNECTED once both descriptions are set.
// When both ends run in this process (found by the session id in the remote SDP), their data
// channels open together and carry each other's messages, and each end is handed the other's video
// sources (onAddStream); disposing one end closes the other's
// channels and reports it DISCONNECTED. Callbacks run on one thread of their own.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + "[" + username + ":" + password + "]";
        }
    }

    /**
     * COMPLETED and FAILED are missing, though the library's IceConnectionState has them, so no
     * end here ever reports a failed connection.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, CLOSED }

    /**
     * The library's Observer declares more callbacks (signaling, gathering and receiving changes,
     * removed candidates, data channels, renegotiation), and its onAddStream takes a MediaStream,
     * not a VideoSource; implementations here need only the two abstract ones.
     */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        /**
         * The other end's camera source, once both ends are connected in this process.
         */
        default void onAddStream(VideoSource remoteVideo) {
        }
    }

    private static final Object LOCK = new Object();
    private static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<String, PeerConnection> LIVE = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_PORT = new AtomicInteger(50000);
    private static final Random RANDOM = new Random();

    private final Observer observer;
    private final String sessionId = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
    private final String ufrag = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
    private final String pwd = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36) + Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
    private final List<String> kinds = new ArrayList<>();
    private final Map<String, DataChannel> channels = new LinkedHashMap<>();
    private final List<VideoSource> videoSources = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private PeerConnection remote;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private volatile boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
        LIVE.put(sessionId, this);
    }

    static void post(Runnable task) {
        CALLBACKS.execute(task);
    }

    /**
     * The library's addTrack takes a MediaStreamTrack and returns an RtpSender; this stub takes
     * the source itself, returns nothing, and only records its kind for the SDP and, for video,
     * the source to hand to the other end.
     */
    public void addTrack(MediaSource source) {
        synchronized (LOCK) {
            if (!kinds.contains(source.kind)) {
                kinds.add(source.kind);
            }
            if (source instanceof VideoSource) {
                videoSources.add((VideoSource) source);
            }
        }
    }

    /**
     * Unlike the library, this takes no DataChannel.Init, and a second channel with the same label
     * replaces the first in the map, so only the newer one opens and receives messages.
     */
    public DataChannel createDataChannel(String label) {
        synchronized (LOCK) {
            DataChannel channel = new DataChannel(this, label);
            channels.put(label, channel);
            return channel;
        }
    }

    public SessionDescription getLocalDescription() {
        synchronized (LOCK) {
            return localDescription;
        }
    }

    public SessionDescription getRemoteDescription() {
        synchronized (LOCK) {
            return remoteDescription;
        }
    }

    /**
     * There is no MediaConstraints argument, unlike the library's createOffer and createAnswer;
     * the offer's media lines come only from added sources and data channels.
     */
    public void createOffer(SdpObserver sdpObserver) {
        synchronized (LOCK) {
            if (closed) {
                post(() -> sdpObserver.onCreateFailure("PeerConnection is closed"));
                return;
            }
            List<String> mids = new ArrayList<>(kinds);
            if (!channels.isEmpty()) {
                mids.add("data");
            }
            SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, buildSdp(mids, "actpass"));
            post(() -> sdpObserver.onCreateSuccess(offer));
        }
    }

    public void createAnswer(SdpObserver sdpObserver) {
        synchronized (LOCK) {
            if (closed || remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                post(() -> sdpObserver.onCreateFailure("No remote offer to answer"));
                return;
            }
            SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER,
                    buildSdp(sdpValues(remoteDescription.description, "a=mid:"), "active"));
            post(() -> sdpObserver.onCreateSuccess(answer));
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (LOCK) {
            if (closed) {
                post(() -> sdpObserver.onSetFailure("PeerConnection is closed"));
                return;
            }
            localDescription = sdp;
            post(sdpObserver::onSetSuccess);
            List<String> mids = sdpValues(sdp.description, "a=mid:");
            IceCandidate candidate = new IceCandidate(mids.isEmpty() ? "0" : mids.get(0), 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + NEXT_PORT.getAndIncrement() + " typ host generation 0 ufrag " + ufrag);
            post(() -> {
                if (!closed) {
                    observer.onIceCandidate(candidate);
                }
            });
            connectIfReady();
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (LOCK) {
            boolean answerWithoutOffer = sdp.type != SessionDescription.Type.OFFER
                    && (localDescription == null || localDescription.type != SessionDescription.Type.OFFER);
            if (closed || answerWithoutOffer) {
                post(() -> sdpObserver.onSetFailure(closed ? "PeerConnection is closed" : "No local offer for this answer"));
                return;
            }
            remoteDescription = sdp;
            List<String> origin = sdpValues(sdp.description, "o=");
            String[] originFields = origin.isEmpty() ? new String[0] : origin.get(0).split(" ");
            remote = originFields.length > 1 ? LIVE.get(originFields[1]) : null;
            post(sdpObserver::onSetSuccess);
            connectIfReady();
        }
    }

    /**
     * Candidates are only stored, and the connection here never depends on them, whereas the
     * library uses remote candidates for its connectivity checks.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (LOCK) {
            if (closed || remoteDescription == null) {
                return false;
            }
            remoteCandidates.add(candidate);
            return true;
        }
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        synchronized (LOCK) {
            boolean removed = false;
            for (IceCandidate candidate : candidates) {
                for (int i = remoteCandidates.size() - 1; i >= 0; i--) {
                    if (remoteCandidates.get(i).sdp.equals(candidate.sdp)) {
                        remoteCandidates.remove(i);
                        removed = true;
                    }
                }
            }
            return removed;
        }
    }

    public void dispose() {
        synchronized (LOCK) {
            if (closed) {
                return;
            }
            closed = true;
            LIVE.remove(sessionId);
            iceState = IceConnectionState.CLOSED;
            for (DataChannel channel : channels.values()) {
                channel.dispose();
            }
            PeerConnection peer = remote;
            if (peer != null && peer.remote == this && !peer.closed) {
                for (DataChannel channel : peer.channels.values()) {
                    channel.setState(DataChannel.State.CLOSED);
                }
                if (peer.iceState == IceConnectionState.CONNECTED) {
                    peer.setIceState(IceConnectionState.DISCONNECTED);
                }
            }
        }
    }

    /**
     * The channel of this label on the other end, when that end runs in this process.
     */
    DataChannel remoteChannel(String label) {
        synchronized (LOCK) {
            PeerConnection peer = remote;
            return peer != null && peer.remote == this && !peer.closed ? peer.channels.get(label) : null;
        }
    }

    private boolean ready() {
        return !closed && localDescription != null && remoteDescription != null;
    }

    private void connectIfReady() {
        if (!ready() || iceState != IceConnectionState.NEW) {
            return;
        }
        setIceState(IceConnectionState.CHECKING);
        setIceState(IceConnectionState.CONNECTED);
        // Data channels open when both ends are connected. An end in another process is not seen,
        // so then this end's channels open alone.
        PeerConnection peer = remote;
        if (peer == null) {
            openChannels();
        } else if (peer.remote == this && peer.ready()) {
            openChannels();
            peer.openChannels();
            peer.showVideo(videoSources);
            showVideo(peer.videoSources);
        }
    }

    private void showVideo(List<VideoSource> remoteVideo) {
        for (VideoSource source : remoteVideo) {
            post(() -> {
                if (!closed) {
                    observer.onAddStream(source);
                }
            });
        }
    }

    private void openChannels() {
        for (DataChannel channel : channels.values()) {
            channel.setState(DataChannel.State.OPEN);
        }
    }

    private void setIceState(IceConnectionState state) {
        iceState = state;
        post(() -> {
            if (!closed) {
                observer.onIceConnectionChange(state);
            }
        });
    }

    private String buildSdp(List<String> mids, String setup) {
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n")
                .append("a=group:BUNDLE ").append(String.join(" ", mids)).append("\r\n");
        for (String mid : mids) {
            if (mid.equals("data")) {
                sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
            } else {
                sdp.append("m=").append(mid).append(mid.equals("audio") ? " 9 UDP/TLS/RTP/SAVPF 111\r\n" : " 9 UDP/TLS/RTP/SAVPF 96\r\n");
            }
            sdp.append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                    .append("a=ice-pwd:").append(pwd).append("\r\n")
                    .append("a=setup:").append(setup).append("\r\n")
                    .append("a=mid:").append(mid).append("\r\n");
            if (mid.equals("audio")) {
                sdp.append(kinds.contains(mid) ? "a=sendrecv\r\n" : "a=recvonly\r\n").append("a=rtpmap:111 opus/48000/2\r\n");
            } else if (mid.equals("video")) {
                sdp.append(kinds.contains(mid) ? "a=sendrecv\r\n" : "a=recvonly\r\n").append("a=rtpmap:96 VP8/90000\r\n");
            }
        }
        return sdp.toString();
    }

    /**
     * The rest of each SDP line that starts with prefix.
     */
    private static List<String> sdpValues(String sdp, String prefix) {
        List<String> values = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                values.add(line.substring(prefix.length()));
            }
        }
        return values;
    }
}
