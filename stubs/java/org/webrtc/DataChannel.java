// Stand-in for the WebRTC Android library (org.webrtc, not served here): a data channel. It opens
// when its PeerConnection is connected. A message sent on it goes to the channel of the same label
// on the other PeerConnection when both run in this process; otherwise it is dropped.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    /**
     * This stub's Observer has no onBufferedAmountChange, which the library's DataChannel.Observer
     * also declares, so implementations here need not provide it.
     */
    public interface Observer {
        void onStateChange();

        void onMessage(Buffer buffer);
    }

    /**
     * There is no CLOSING state here, unlike the library's enum, which has CONNECTING, OPEN,
     * CLOSING and CLOSED.
     */
    public enum State { CONNECTING, OPEN, CLOSED }

    private final PeerConnection owner;
    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection owner, String label) {
        this.owner = owner;
        this.label = label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public State state() {
        return state;
    }

    /**
     * Returns false when the channel is not open.
     */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        DataChannel remote = owner.remoteChannel(label);
        if (remote != null && remote.state == State.OPEN) {
            ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
            copy.put(buffer.data.duplicate()).flip();
            final Buffer delivered = new Buffer(copy, buffer.binary);
            PeerConnection.post(() -> {
                Observer target = remote.observer;
                if (target != null && remote.state == State.OPEN) {
                    target.onMessage(delivered);
                }
            });
        }
        return true;
    }

    /**
     * Releases the channel without telling its own observer.
     */
    public void dispose() {
        observer = null;
        state = State.CLOSED;
    }

    void setState(State newState) {
        if (state == newState || state == State.CLOSED) {
            return;
        }
        state = newState;
        PeerConnection.post(() -> {
            Observer target = observer;
            if (target != null) {
                target.onStateChange();
            }
        });
    }
}
