/*
 * Runs one WebRTC call at a time through a single shared instance. The public methods record their
 * arguments and queue work on a one-thread daemon executor. The peer connection, SDP and data
 * channel callbacks move onto that same thread, so all of this work runs one task at a time in the
 * order it was queued. isError latches on the first failure and turns later connection work into
 * no-ops until init clears it. From the moment the peer connection is made until both descriptions
 * are set, remote ICE candidates wait in a queue; they are then added in the order they arrived.
 */
package com.elrelin.coloradaptinglivewallpaper.webrtc;

import android.content.Context;

import com.elrelin.coloradaptinglivewallpaper.signaling.SignalingClient.CallEventInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The peer connection of a call, with its media sources and data channel; the app keeps one
 * (getInstance). Callers set factoryOptions, call init, then createPeerConnection once the room
 * is joined, then createOffer or setRemoteDescription and createAnswer. All work runs in order on
 * the session's own thread, and the PeerEventListener hears from that thread.
 *
 * <p>Data channel messages are JSON texts with an MType: 0 announces the sender's features (one
 * bit per ChatFeature ordinal, kept here in featureFlags), 1 is chat {Msg, TMsg}, 2 an icon
 * {IconIndex, Url, ItemId} and 3 a private chat state {State, Msg}.
 */
public class ChatSession {
    /**
     * Made when the class loads; the package-private constructor still lets code in this package
     * build other sessions.
     */
    private static final ChatSession instance = new ChatSession();

    /**
     * The capture size and frame rate that startCapture falls back to when PeerParams gives 0 or
     * less.
     */
    private static final int HD_VIDEO_WIDTH = 1280;
    private static final int HD_VIDEO_HEIGHT = 720;
    private static final int DEFAULT_FPS = 30;

    /**
     * Its single thread gives the ordering that the whole class relies on; marking it as a daemon
     * keeps it from holding the process open once the other threads have ended.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ChatSession");
        thread.setDaemon(true);
        return thread;
    });
    private final PeerObserver pcObserver = new PeerObserver();
    private final SessionObserver sdpObserver = new SessionObserver();

    /**
     * Read once when init is called, so a change made later has no effect until the next init.
     */
    public PeerConnectionFactory.Options factoryOptions;
    /**
     * The features the other side announced, one bit per ChatFeature ordinal.
     */
    public int featureFlags;
    /**
     * Replaced for each peer connection; ChannelObserver compares against it so that callbacks
     * from an older channel are dropped.
     */
    public DataChannel dataChannel;

    PeerConnectionFactory factory;
    PeerParams peerConnectionParameters;
    PeerEventListener events;
    Timer statsTimer;
    PeerConnection peerConnection;
    AudioSource audioSource;
    VideoSource videoSource;
    VideoCapturer videoCapturer;
    /**
     * Set by pause and cleared by startVideoSource, so repeated calls to either one take effect
     * only once.
     */
    boolean videoCapturerStopped;
    VideoRenderer.Callbacks localRenderer;
    List<VideoRenderer.Callbacks> remoteRenderers;
    private CallEventInfo callEventInfo;
    private boolean isInitiator;
    private boolean isError;
    /**
     * Holds the single local offer or answer of the current connection; creating a second one
     * reports an error.
     */
    private SessionDescription localSdp;
    /**
     * Remote candidates that arrive before both descriptions are set.
     */
    private List<IceCandidate> queuedRemoteCandidates;
    /**
     * Written only by setVideoSize while a connection exists; init sets it back to null.
     */
    private Integer videoMaxBitrate;

    ChatSession() {
    }

    public static ChatSession getInstance() {
        return instance;
    }

    /**
     * Starts a new session: the factory is made with the factoryOptions set now.
     */
    public void init(Context context, PeerParams params, PeerEventListener events) {
        // The listener and parameters are set on the caller's thread at once, while the field
        // reset below is queued, so the reset runs after any task queued before this call, such as
        // an earlier close.
        this.peerConnectionParameters = params;
        this.events = events;
        statsTimer = new Timer();
        // Copied now so the factory uses the options as they are at this call, not as they are
        // when the task runs.
        final PeerConnectionFactory.Options options = factoryOptions;
        executor.execute(() -> {
            peerConnection = null;
            dataChannel = null;
            featureFlags = 0;
            isInitiator = false;
            isError = false;
            localSdp = null;
            queuedRemoteCandidates = null;
            videoCapturerStopped = false;
            videoMaxBitrate = null;
            factory = new PeerConnectionFactory(options);
        });
    }

    /**
     * Stores the renderers, capturer and room info on the caller's thread, then queues the build;
     * if init was never called, the queued step finds no factory and reports an error instead.
     */
    public void createPeerConnection(EglBase.Context eglContext, VideoRenderer.Callbacks localRenderer,
                                     List<VideoRenderer.Callbacks> remoteRenderers, VideoCapturer videoCapturer, CallEventInfo callEventInfo) {
        this.localRenderer = localRenderer;
        this.remoteRenderers = remoteRenderers;
        this.videoCapturer = videoCapturer;
        this.callEventInfo = callEventInfo;
        executor.execute(new SetEglContextTask(this, eglContext));
    }

    /**
     * Marks this side as the initiator before the offer is created, which decides what
     * onSetSuccess does with each description that is set.
     */
    public void createOffer() {
        executor.execute(() -> {
            if (peerConnection != null && !isError) {
                isInitiator = true;
                peerConnection.createOffer(sdpObserver);
            }
        });
    }

    /**
     * Needs the remote offer set first through setRemoteDescription; the queue keeps that order
     * when the two are called one after the other.
     */
    public void createAnswer() {
        executor.execute(new CreateAnswerTask(this));
    }

    public void setRemoteDescription(SessionDescription sdp) {
        executor.execute(new SetRemoteDescriptionTask(this, sdp));
    }

    /**
     * A candidate that arrives before createPeerConnection's task has run is dropped, because the
     * queued step finds no connection.
     */
    public void addRemoteIceCandidate(IceCandidate candidate) {
        executor.execute(new AddIceCandidateTask(this, candidate));
    }

    public void removeRemoteIceCandidates(IceCandidate[] candidates) {
        executor.execute(new RemoveIceCandidatesTask(this, candidates));
    }

    public void setVideoMaxBitrate(Integer maxBitrateKbps) {
        executor.execute(new SetVideoSizeTask(this, maxBitrateKbps));
    }

    /**
     * Tells the listener the call has started (onCallStarted).
     */
    public void startCall() {
        executor.execute(new StartCallTask(this));
    }

    /**
     * Restarts the camera after pause.
     */
    public void startVideoSource() {
        executor.execute(new StartRunnable(this));
    }

    /**
     * Stops the camera; startVideoSource restarts it.
     */
    public void pause() {
        // Does nothing when there is no capturer or when it is already stopped.
        executor.execute(() -> {
            if (videoCapturer != null && !videoCapturerStopped) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                videoCapturerStopped = true;
            }
        });
    }

    public void close() {
        executor.execute(new ClosePeerConnectionTask(this));
    }

    /**
     * Sends chat text and its translation over the data channel.
     */
    public void sendMessage(String text, String translated) {
        // With text "hi" and translated "salut", the packet is
        // {"MType":1,"Msg":"hi","TMsg":"salut"}; the JSON is built on the caller's thread and only
        // the send is queued.
        executor.execute(new SendMessageTask(this, packet(1, "Msg", text, "TMsg", translated)));
    }

    /**
     * Sends a private chat state over the data channel: 1 asks for a private chat, 2 cancels it.
     */
    public void sendMessage(int privateChatState, String message) {
        executor.execute(new SendMessageTask(this, packet(3, "State", privateChatState, "Msg", message)));
    }

    /**
     * Sends the icon picked at index, named itemId, over the data channel.
     */
    public void setSelectedItem(int index, String itemId) {
        // Url is always sent empty from here, so the receiving side gets an empty string for it.
        executor.execute(new SendMessageTask(this, packet(2, "IconIndex", index, "Url", "", "ItemId", itemId)));
    }

    // --------------------------------------------------------------------
    // Work run on the session's thread by the task classes.

    static void setEglContext(ChatSession session, EglBase.Context eglContext) {
        // The factory comes from init's queued task; when it is missing, or after an error,
        // nothing is built and the listener hears onPeerError once.
        if (session.factory == null || session.isError) {
            reportError(session, "Peer connection factory is not created.");
            return;
        }
        PeerParams params = session.peerConnectionParameters;
        if (params.hwCodec) {
            // The same EGL context is given for both encoding and decoding.
            session.factory.setVideoHwAccelerationOptions(eglContext, eglContext);
        }
        // The candidate queue exists before the connection does, so from this point on any remote
        // candidate waits until both descriptions are set.
        session.queuedRemoteCandidates = new ArrayList<>();
        session.peerConnection = session.factory.createPeerConnection(session.callEventInfo.iceServers, session.pcObserver);
        if (params.dataChannelParams != null) {
            // Created before any offer or answer, so the channel is part of the session that gets
            // negotiated.
            session.dataChannel = session.peerConnection.createDataChannel(params.dataChannelParams.label);
            session.dataChannel.registerObserver(session.new ChannelObserver(session.dataChannel));
        }
        // Video is added only for video calls that have a capturer; the audio below is added in
        // every case.
        if (params.videoCallEnabled && session.videoCapturer != null) {
            session.videoSource = session.factory.createVideoSource(session.videoCapturer);
            // The local view is attached before capture starts, so it receives the very first
            // frames.
            session.videoSource.addSink(session.localRenderer);
            startCapture(session);
            session.peerConnection.addTrack(session.videoSource);
        }
        session.audioSource = session.factory.createAudioSource();
        session.peerConnection.addTrack(session.audioSource);
        // Fires only after both tracks are on the connection.
        session.events.onMediaReady();
    }

    static void createAnswer(ChatSession session) {
        // Clears the initiator flag so that onSetSuccess sends the answer once it is set locally.
        if (session.peerConnection != null && !session.isError) {
            session.isInitiator = false;
            session.peerConnection.createAnswer(session.sdpObserver);
        }
    }

    static void setRemoteDescription(ChatSession session, SessionDescription sdp) {
        if (session.peerConnection != null && !session.isError) {
            session.peerConnection.setRemoteDescription(session.sdpObserver, sdp);
        }
    }

    /**
     * Queues the candidate while the list exists, and adds it directly once drainCandidates has
     * set the list to null.
     */
    static void addRemoteIceCandidate(ChatSession session, IceCandidate candidate) {
        if (session.peerConnection != null && !session.isError) {
            if (session.queuedRemoteCandidates != null) {
                session.queuedRemoteCandidates.add(candidate);
            } else {
                session.peerConnection.addIceCandidate(candidate);
            }
        }
    }

    static void removeRemoteIceCandidates(ChatSession session, IceCandidate[] candidates) {
        if (session.peerConnection != null && !session.isError) {
            // Queued candidates are added first, so that the removal reaches them too.
            drainCandidates(session);
            session.peerConnection.removeIceCandidates(candidates);
        }
    }

    static void setVideoSize(ChatSession session, Integer maxBitrateKbps) {
        if (session.peerConnection != null && !session.isError) {
            session.videoMaxBitrate = maxBitrateKbps;
        }
    }

    /**
     * Reports the call as started only when a connection exists and no error has been seen.
     */
    static void startCall(ChatSession session) {
        if (session.peerConnection != null && !session.isError) {
            session.events.onCallStarted();
        }
    }

    /**
     * Restarts only a capturer that pause has stopped; a running capturer is left alone.
     */
    static void start(ChatSession session) {
        if (session.videoCapturer != null && session.videoCapturerStopped) {
            startCapture(session);
            session.videoCapturerStopped = false;
        }
    }

    /**
     * Messages are dropped when there is no data channel; the false flag sends them as UTF-8 text
     * rather than as binary data.
     */
    static void sendMessage(ChatSession session, String message) {
        if (session.dataChannel != null) {
            session.dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)), false));
        }
    }

    /**
     * Each value falls back on its own: a width of 640 with height 0 and fps 0 captures at 640x720
     * and 30 fps.
     */
    private static void startCapture(ChatSession session) {
        PeerParams params = session.peerConnectionParameters;
        session.videoCapturer.startCapture(params.videoWidth > 0 ? params.videoWidth : HD_VIDEO_WIDTH,
                params.videoHeight > 0 ? params.videoHeight : HD_VIDEO_HEIGHT, params.videoFps > 0 ? params.videoFps : DEFAULT_FPS);
    }

    /**
     * Adds the queued candidates in arrival order and then drops the queue, so a second call does
     * nothing and later candidates go straight to the connection.
     */
    private static void drainCandidates(ChatSession session) {
        if (session.queuedRemoteCandidates != null) {
            for (IceCandidate candidate : session.queuedRemoteCandidates) {
                session.peerConnection.addIceCandidate(candidate);
            }
            session.queuedRemoteCandidates = null;
        }
    }

    /**
     * Only the first error reaches the listener; the isError latch also stops later queued work on
     * the connection.
     */
    private static void reportError(ChatSession session, String errorMessage) {
        if (!session.isError) {
            session.isError = true;
            session.events.onPeerError(errorMessage);
        }
    }

    /**
     * The arguments must come in pairs, each key followed by its value, and an odd count fails on
     * the last key. For example, packet(2, "IconIndex", 3, "Url", "", "ItemId", "x") gives MType 2
     * plus three pairs. A null value removes its key, so the receiver's optString reads that field
     * as an empty string.
     */
    private static String packet(int type, Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            json.put("MType", type);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json.toString();
    }

    /**
     * Text that is not JSON, or that has no MType, is ignored; missing fields read as 0 or as an
     * empty string through optInt and optString.
     */
    private void onDataChannelMessage(String text) {
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            return;
        }
        switch (json.optInt("MType", -1)) {
            case 0:
                // A peer that announces both features sends 3, since bit 0 is CHAT and bit 1 is
                // ICON.
                featureFlags = json.optInt("Features");
                break;
            case 1:
                events.onChatReceived(json.optString("Msg"), json.optString("TMsg"));
                break;
            case 2:
                // An icon sent without a name is picked by its index alone.
                String itemId = json.optString("ItemId");
                events.onShowIcon(json.optInt("IconIndex"), itemId.isEmpty() ? null : itemId, json.optString("Url"));
                break;
            case 3:
                events.onMediaState(json.optInt("State"));
                break;
            default:
                break;
        }
    }

    // --------------------------------------------------------------------
    // Callbacks of the peer connection and the data channel, moved onto the session's thread.

    private final class PeerObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Each local candidate is handed to the listener to be sent; none are queued on this
            // side.
            executor.execute(() -> events.onLocalIceCandidate(candidate));
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            executor.execute(() -> {
                // Only CONNECTED and DISCONNECTED reach the listener; other states, such as
                // FAILED, are not passed on here.
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    events.onConnected();
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected();
                }
            });
        }

        /**
         * The other side's video goes to the remote renderers.
         */
        @Override
        public void onAddStream(final VideoSource remoteVideo) {
            // remoteRenderers is read on the session thread after createPeerConnection has set it;
            // when there are none, the remote video gets no sink.
            executor.execute(() -> {
                if (remoteRenderers != null) {
                    for (VideoRenderer.Callbacks renderer : remoteRenderers) {
                        remoteVideo.addSink(renderer);
                    }
                }
            });
        }
    }

    private final class SessionObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            executor.execute(() -> {
                // A second local description for the same connection latches the error instead of
                // replacing the first one.
                if (localSdp != null) {
                    reportError(ChatSession.this, "Multiple SDP create.");
                    return;
                }
                localSdp = sdp;
                if (peerConnection != null && !isError) {
                    peerConnection.setLocalDescription(sdpObserver, sdp);
                }
            });
        }

        /**
         * On the answering side, the first success follows the remote offer, finds no local
         * description and does nothing; the second follows the answer, sends it and drains the
         * queue. On the offering side, the first success sends the offer and the second drains the
         * queue.
         */
        @Override
        public void onSetSuccess() {
            executor.execute(() -> {
                if (peerConnection == null || isError) {
                    return;
                }
                if (isInitiator) {
                    // The offer is set first and sent; the answer set later lets the queued
                    // candidates in.
                    if (peerConnection.getRemoteDescription() == null) {
                        events.onLocalDescription(localSdp);
                    } else {
                        drainCandidates(ChatSession.this);
                    }
                } else if (peerConnection.getLocalDescription() != null) {
                    // The remote offer was set before; now the answer is set and sent.
                    events.onLocalDescription(localSdp);
                    drainCandidates(ChatSession.this);
                }
            });
        }

        @Override
        public void onCreateFailure(final String error) {
            executor.execute(() -> reportError(ChatSession.this, "createSDP error: " + error));
        }

        @Override
        public void onSetFailure(final String error) {
            executor.execute(() -> reportError(ChatSession.this, "setSDP error: " + error));
        }
    }

    private final class ChannelObserver implements DataChannel.Observer {
        private final DataChannel channel;

        /**
         * Keeps the channel it watches, so that its callbacks can be told apart from those of a
         * newer channel.
         */
        ChannelObserver(DataChannel channel) {
            this.channel = channel;
        }

        @Override
        public void onStateChange() {
            executor.execute(() -> {
                // Events from a channel that has since been replaced are ignored.
                if (channel != dataChannel) {
                    return;
                }
                if (channel.state() == DataChannel.State.OPEN) {
                    // CHAT has ordinal 0 and ICON has ordinal 1, so features is 1 | 2 = 3; it is
                    // sent before the listener hears that the channel is open.
                    int features = (1 << DataChannelParams.ChatFeature.CHAT.ordinal()) | (1 << DataChannelParams.ChatFeature.ICON.ordinal());
                    sendMessage(ChatSession.this, packet(0, "Features", features));
                    events.onDataChannelOpened();
                } else if (channel.state() == DataChannel.State.CLOSED) {
                    // CONNECTING and CLOSING are not reported; only CLOSED counts as the other
                    // side hanging up.
                    events.onRemoteHangup();
                }
            });
        }

        @Override
        public void onMessage(final DataChannel.Buffer buffer) {
            // The bytes are copied on the callback thread, so the queued task never reads the
            // buffer after the callback has returned.
            byte[] bytes = new byte[buffer.data.remaining()];
            buffer.data.get(bytes);
            final String text = new String(bytes, StandardCharsets.UTF_8);
            executor.execute(() -> {
                if (channel == dataChannel) {
                    onDataChannelMessage(text);
                }
            });
        }
    }

    // --------------------------------------------------------------------

    /**
     * The call settings. videoWidth, videoHeight or videoFps of 0 mean 1280x720 at 30 fps.
     */
    public static class PeerParams {
        public final boolean videoCallEnabled;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int maxVideoBitrate;
        public final String videoCodec;
        public final boolean hwCodec;
        public final boolean captureToTexture;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean enableLevelControl;
        /**
         * Null when the call has no data channel.
         */
        public final DataChannelParams dataChannelParams;

        public PeerParams(boolean videoCallEnabled, boolean tracing, int videoWidth, int videoHeight, int videoFps,
                          int maxVideoBitrate, String videoCodec, boolean hwCodec, boolean captureToTexture,
                          int audioStartBitrate, String audioCodec, boolean noAudioProcessing, boolean aecDump,
                          boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                          boolean disableBuiltInNS, boolean enableLevelControl, DataChannelParams dataChannelParams) {
            this.videoCallEnabled = videoCallEnabled;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.maxVideoBitrate = maxVideoBitrate;
            this.videoCodec = videoCodec;
            this.hwCodec = hwCodec;
            this.captureToTexture = captureToTexture;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.enableLevelControl = enableLevelControl;
            this.dataChannelParams = dataChannelParams;
        }
    }

    /**
     * A non-null instance in PeerParams makes the session open a channel named label. Reordering
     * ChatFeature changes the bits that are sent, since each constant's ordinal is its bit
     * position.
     */
    public static class DataChannelParams {
        /**
         * What a side can show of what the other sends over the data channel.
         */
        public enum ChatFeature { CHAT, ICON }

        public final String label;

        public DataChannelParams(String label) {
            this.label = label;
        }
    }

    /**
     * Events of the session, heard on the session's thread.
     */
    public interface PeerEventListener {
        /**
         * The local offer or answer, once it is set, for the signaling side to send.
         */
        void onLocalDescription(SessionDescription sdp);

        void onLocalIceCandidate(IceCandidate candidate);

        /**
         * Local candidates that are no longer valid.
         */
        void onLocalIceCandidates(IceCandidate[] candidates);

        void onConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        /**
         * Heard at most once per init, because reportError latches.
         */
        void onPeerError(String description);

        /**
         * The local media sources of the new peer connection exist.
         */
        void onMediaReady();

        void onCallStarted();

        /**
         * Called after this side's features packet has been sent on the open channel.
         */
        void onDataChannelOpened();

        /**
         * The other side closed its data channel.
         */
        void onRemoteHangup();

        /**
         * A missing Msg or TMsg arrives as an empty string.
         */
        void onChatReceived(String text, String translated);

        /**
         * An icon from the other side; itemId is null when only the index names it.
         */
        void onShowIcon(int index, String itemId, String url);

        /**
         * A private chat state from the other side: 1 asks for a private chat, 2 cancels it.
         */
        void onMediaState(int state);
    }
}
