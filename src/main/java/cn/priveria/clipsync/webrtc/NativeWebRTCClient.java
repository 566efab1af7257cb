/*
 * Runs one WebRTC peer connection per remote peer id, each carrying a single ordered data channel,
 * and passes signaling and data channel traffic to a Listener. One side calls createOffer. The
 * offer, answer and ICE candidate payloads leave through Listener.onSignalOut, and the app
 * delivers them to the other side's handleSignal. Ordinary messages travel as UTF-8 JSON text
 * frames. An image or file whose data URL is large enough is decoded and split into binary chunk
 * packets, then rebuilt into a data URL on the receiving side. Shared state is the peers map keyed
 * by peer id and the recvBinaryBuffers map keyed by transferId, and once close() disposes the
 * factory the client ignores new offers and signals.
 */
package cn.priveria.clipsync.webrtc;

import android.content.Context;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Public methods are synchronized on the instance. Data channel and connection observers run on
 * WebRTC threads and touch peers and recvBinaryBuffers without taking that lock.
 */
public class NativeWebRTCClient {
    /**
     * Compared with the data URL's character count. For example, a 20000-character data URL stays
     * inline in the JSON message, while a 40000-character one is sent as binary chunks.
     */
    private static final int INLINE_DATA_URL_THRESHOLD = 32 * 1024;
    /**
     * Counted in decoded bytes, not characters. A data URL just over the inline threshold decodes
     * to roughly three quarters of that many bytes, so it fits in a single chunk.
     */
    private static final int BINARY_CHUNK_BYTES = 32 * 1024;

    /**
     * Most of these calls come from inside WebRTC observer callbacks rather than from the thread
     * that called into this class.
     */
    public interface Listener {
        /**
         * Payloads have type "offer", "answer" or "candidate"; the receiving side must pass them
         * to its handleSignal.
         */
        void onSignalOut(String peerId, JSONObject payload);
        void onMessage(String peerId, JSONObject payload);
        void onPeerConnected(String peerId);
        void onPeerDisconnected(String peerId);
        /**
         * Status values emitted here are "connecting", "connected", "disconnected" and "failed".
         */
        void onPeerStatus(String peerId, String status);
        void onError(String message);
    }

    private final Context appContext;
    private final Listener listener;
    /**
     * "turn" in any letter case makes connections use relay candidates only; any other value,
     * including the "webrtc" default, leaves candidate types unrestricted.
     */
    private final String icePolicy;
    private final String localDeviceName;
    private final String localDeviceSystem;

    /**
     * Entries are created lazily by getOrCreatePeerState and removed only by closePeerInternal.
     */
    private final Map<String, PeerState> peers = new HashMap<>();
    /**
     * Holds inbound chunked transfers in progress. An entry is created by the first chunk that
     * arrives and removed when the transfer is finalized.
     */
    private final Map<String, BinaryChunkBuffer> recvBinaryBuffers = new HashMap<>();
    /**
     * Set to null by close(); createOffer and handleSignal check for null and return without doing
     * anything after that.
     */
    private PeerConnectionFactory factory;

    public NativeWebRTCClient(Context context, Listener listener, String icePolicy,
                              String localDeviceName, String localDeviceSystem) {
        // Only the application context is kept, so the factory never holds on to a shorter-lived
        // context passed in.
        this.appContext = context.getApplicationContext();
        this.listener = listener;
        // A null policy falls back to "webrtc", which applies no relay restriction.
        this.icePolicy = icePolicy == null ? "webrtc" : icePolicy;
        this.localDeviceName = localDeviceName == null ? "" : localDeviceName;
        this.localDeviceSystem = localDeviceSystem == null ? "" : localDeviceSystem;
        // The factory is built eagerly, so createOffer and handleSignal work straight after
        // construction.
        initFactory();
    }

    /**
     * Initializes the WebRTC library globally, then builds the factory every connection is created
     * from, using the default video encoder and decoder factories.
     */
    private void initFactory() {
        PeerConnectionFactory.InitializationOptions options =
                PeerConnectionFactory.InitializationOptions.builder(appContext)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions();
        PeerConnectionFactory.initialize(options);
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(null, true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(null))
                .createPeerConnectionFactory();
        // Create an audio and a video track on the factory and leave them disabled.
        AudioSource dummyAudioSource = factory.createAudioSource(new MediaConstraints());
        AudioTrack dummyAudioTrack = factory.createAudioTrack("audio", dummyAudioSource);
        VideoSource dummyVideoSource = factory.createVideoSource(false);
        VideoTrack dummyVideoTrack = factory.createVideoTrack("video", dummyVideoSource);
        if (dummyAudioTrack != null) {
            dummyAudioTrack.setEnabled(false);
        }
        if (dummyVideoTrack != null) {
            dummyVideoTrack.setEnabled(false);
        }
    }

    /**
     * Iterates over a copy because closePeerInternal removes entries from peers. Passing false
     * suppresses onPeerDisconnected for each peer. After the factory is disposed the instance
     * cannot open new connections.
     */
    public synchronized void close() {
        for (PeerState peer : new ArrayList<>(peers.values())) {
            closePeerInternal(peer.peerId, false);
        }
        peers.clear();
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
    }

    /**
     * An unknown or already closed peer id does nothing; otherwise onPeerDisconnected is called
     * once the connection is torn down.
     */
    public synchronized void closePeer(String peerId) {
        closePeerInternal(peerId, true);
    }

    /**
     * The data channel is created before the offer so that the offer's SDP includes the data
     * section. The chain runs createOffer, then setLocalDescription, and only then emits the
     * offer. A failure in setLocalDescription goes unreported because SimpleSdpObserver ignores
     * it.
     */
    public synchronized void createOffer(String peerId) {
        if (factory == null) return;
        PeerState peer = getOrCreatePeerState(peerId);
        ensureDataChannel(peer);

        peer.connection.createOffer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
                // Re-reads the volatile field because the peer may have been closed, and its
                // connection set to null, while the offer was being created.
                PeerConnection connection = peer.connection;
                if (connection == null) return;
                connection.setLocalDescription(new SimpleSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        JSONObject payload = new JSONObject();
                        try {
                            payload.put("type", "offer");
                            payload.put("sdp", sdpToJson(description));
                        } catch (JSONException ignored) {
                        }
                        // The emitted shape is
                        // {"type":"offer","sdp":{"type":"offer","sdp":"v=0..."}}; handleSignal on
                        // the other side expects the inner object as its sdp argument.
                        listener.onSignalOut(peerId, payload);
                        listener.onPeerStatus(peerId, "connecting");
                    }
                }, description);
            }

            @Override
            public void onCreateFailure(String error) {
                listener.onError("createOffer failed: " + error);
            }
        }, new MediaConstraints());
    }

    /**
     * A sender not seen before gets a peer entry, which lets an incoming offer work without a
     * local createOffer; the answering side then receives its data channel through onDataChannel.
     * Unknown types, or a type missing its sdp or candidate object, are ignored, though the peer
     * entry is still created.
     */
    public synchronized void handleSignal(String fromPeerId, String type, JSONObject sdp, JSONObject candidate) {
        if (factory == null) return;
        PeerState peer = getOrCreatePeerState(fromPeerId);

        if ("offer".equals(type) && sdp != null) {
            SessionDescription remote = jsonToSdp(SessionDescription.Type.OFFER, sdp);
            peer.connection.setRemoteDescription(new SimpleSdpObserver() {
                @Override
                public void onSetSuccess() {
                    // Candidates queued before the remote description existed can only be applied
                    // now that it is set.
                    flushPendingCandidates(peer);
                    PeerConnection connection = peer.connection;
                    if (connection == null) return;
                    connection.createAnswer(new SimpleSdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription description) {
                            connection.setLocalDescription(new SimpleSdpObserver() {
                                @Override
                                public void onSetSuccess() {
                                    JSONObject payload = new JSONObject();
                                    try {
                                        payload.put("type", "answer");
                                        payload.put("sdp", sdpToJson(description));
                                    } catch (JSONException ignored) {
                                    }
                                    // The answering side emits the answer but no "connecting"
                                    // status; its status changes come only from the connection and
                                    // channel observers.
                                    listener.onSignalOut(fromPeerId, payload);
                                }
                            }, description);
                        }

                        @Override
                        public void onCreateFailure(String error) {
                            listener.onError("createAnswer failed: " + error);
                        }
                    }, new MediaConstraints());
                }

                @Override
                public void onSetFailure(String error) {
                    listener.onError("setRemoteDescription(offer) failed: " + error);
                }
            }, remote);
            return;
        }

        if ("answer".equals(type) && sdp != null) {
            SessionDescription remote = jsonToSdp(SessionDescription.Type.ANSWER, sdp);
            peer.connection.setRemoteDescription(new SimpleSdpObserver() {
                @Override
                public void onSetSuccess() {
                    flushPendingCandidates(peer);
                }

                @Override
                public void onSetFailure(String error) {
                    listener.onError("setRemoteDescription(answer) failed: " + error);
                }
            }, remote);
            return;
        }

        // addIceCandidate needs a remote description. Candidates that arrive before one is set are
        // queued and later applied by flushPendingCandidates.
        if ("candidate".equals(type) && candidate != null) {
            IceCandidate ice = jsonToCandidate(candidate);
            if (ice == null) return;
            if (peer.connection.getRemoteDescription() == null) {
                peer.pendingCandidates.add(ice);
            } else {
                peer.connection.addIceCandidate(ice);
            }
        }
    }

    /**
     * Large image or file payloads try the chunked path first. If that returns false (data too
     * short, no open channel, or a send refused), the whole JSON is sent as text instead. A null
     * or empty target broadcasts, returning true if at least one peer accepted.
     */
    public synchronized boolean sendPayload(JSONObject payload, String targetPeerId) {
        if (payload == null) return false;
        String type = payload.optString("type", "");
        if ("image".equals(type) || "file".equals(type)) {
            if (sendBinaryIfNeeded(payload, targetPeerId)) return true;
        }
        if (targetPeerId != null && !targetPeerId.isEmpty()) {
            PeerState peer = peers.get(targetPeerId);
            // A target id with no entry yields a null peer, which sendToPeer rejects with false.
            return sendToPeer(peer, payload);
        }
        boolean sent = false;
        for (PeerState peer : peers.values()) {
            // The send call is placed first so that short-circuit evaluation never skips the
            // remaining peers once one send has succeeded.
            sent = sendToPeer(peer, payload) || sent;
        }
        return sent;
    }

    /**
     * Reads the data URL from imageData for images and from fileData for files. It returns false
     * when the data URL is empty, shorter than the threshold, or has nothing after its comma.
     */
    private boolean sendBinaryIfNeeded(JSONObject payload, String targetPeerId) {
        String type = payload.optString("type", "");
        String dataKey = "image".equals(type) ? "imageData" : "fileData";
        String dataUrl = payload.optString(dataKey, "");
        if (dataUrl.isEmpty() || dataUrl.length() < INLINE_DATA_URL_THRESHOLD) return false;

        byte[] raw = dataUrlToBytes(dataUrl);
        if (raw.length == 0) return false;

        String transferId = payload.optString("transferId", "");
        // A caller-supplied transferId is kept; otherwise a random one with a "native-" prefix is
        // used.
        if (transferId.isEmpty()) transferId = "native-" + UUID.randomUUID();

        JSONObject extra;
        try {
            // The string round trip makes a separate copy, so removing keys below leaves the
            // caller's payload untouched. The remaining fields travel as "extra" and are merged
            // back into the payload by the receiver.
            extra = new JSONObject(payload.toString());
        } catch (JSONException ignored) {
            extra = new JSONObject();
        }
        extra.remove(dataKey);
        extra.remove("type");
        extra.remove("transferId");

        String kind = "image".equals(type) ? "image" : "file";
        // The name falls back from fileName to imageName and then to the kind ("image" or "file").
        String fileName = payload.optString("fileName", payload.optString("imageName", kind));
        String fileMimeType = payload.optString("fileMimeType", guessMimeTypeFromDataUrl(dataUrl));
        // When the payload has no fileSize, the decoded byte count is used.
        long fileSize = payload.optLong("fileSize", raw.length);

        if (targetPeerId != null && !targetPeerId.isEmpty()) {
            PeerState peer = peers.get(targetPeerId);
            return sendBinaryChunksToPeer(peer, transferId, kind, fileName, fileSize, fileMimeType, extra, raw);
        }

        boolean sent = false;
        for (PeerState peer : peers.values()) {
            sent = sendBinaryChunksToPeer(peer, transferId, kind, fileName, fileSize, fileMimeType, extra, raw) || sent;
        }
        return sent;
    }

    /**
     * Each chunk goes out as its own binary frame carrying a full JSON header. The first refused
     * send aborts the transfer, leaving the receiver with a partial buffer. On success, a text
     * "binary-end" message follows, and the ordered channel delivers it after the chunks.
     */
    private boolean sendBinaryChunksToPeer(PeerState peer, String transferId, String kind, String fileName,
                                           long fileSize, String fileMimeType, JSONObject extra, byte[] raw) {
        if (peer == null || peer.dataChannel == null || peer.dataChannel.state() != DataChannel.State.OPEN) {
            return false;
        }

        // Worked example: 100000 bytes / 32768 = 3.05, rounded up to 4 chunks starting at 0,
        // 32768, 65536 and 98304; the last one holds 1696 bytes.
        int totalChunks = (int) Math.ceil(raw.length / (double) BINARY_CHUNK_BYTES);
        for (int i = 0; i < totalChunks; i++) {
            int start = i * BINARY_CHUNK_BYTES;
            int end = Math.min(start + BINARY_CHUNK_BYTES, raw.length);
            byte[] chunk = Arrays.copyOfRange(raw, start, end);

            JSONObject header = new JSONObject();
            try {
                header.put("v", 1);
                header.put("t", "bin-chunk");
                header.put("transferId", transferId);
                header.put("kind", kind);
                header.put("chunkIndex", i);
                header.put("totalChunks", totalChunks);
                header.put("fileName", fileName);
                header.put("fileSize", fileSize);
                header.put("fileMimeType", fileMimeType);
                // The same extra object is repeated in every chunk, but the receiver only reads it
                // from the first chunk it sees for a transfer.
                header.put("extra", extra);
            } catch (JSONException ignored) {
            }

            byte[] packet = encodeBinaryPacket(header, chunk);
            DataChannel.Buffer buffer = new DataChannel.Buffer(ByteBuffer.wrap(packet), true);
            if (!peer.dataChannel.send(buffer)) return false;
        }

        JSONObject endMsg = new JSONObject();
        try {
            endMsg.put("type", "binary-end");
            endMsg.put("transferId", transferId);
        } catch (JSONException ignored) {
        }
        // The result of the whole transfer is the result of sending this end marker.
        return sendToPeer(peer, endMsg);
    }

    /**
     * Sends a text frame (binary flag false) holding the payload's UTF-8 JSON. It returns false
     * for a missing peer, a missing channel or a channel that is not OPEN.
     */
    private boolean sendToPeer(PeerState peer, JSONObject payload) {
        DataChannel channel = peer == null ? null : peer.dataChannel;
        if (channel == null || channel.state() != DataChannel.State.OPEN) {
            return false;
        }
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        DataChannel.Buffer buffer = new DataChannel.Buffer(ByteBuffer.wrap(bytes), false);
        return channel.send(buffer);
    }

    /**
     * The connection is created before the entry is stored, so any peer found in the map already
     * has a connection assigned.
     */
    private PeerState getOrCreatePeerState(String peerId) {
        PeerState existing = peers.get(peerId);
        if (existing != null) return existing;

        PeerState created = new PeerState(peerId);
        created.connection = createConnection(peerId, created);
        peers.put(peerId, created);
        return created;
    }

    /**
     * Uses a single public STUN server and, for the "turn" policy, relay-only transport. The
     * observer turns connection states into Listener calls, trickles local candidates out as
     * signals, and attaches data channels opened by the remote side.
     */
    private PeerConnection createConnection(String peerId, PeerState peer) {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());

        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
        if ("turn".equalsIgnoreCase(icePolicy)) {
            config.iceTransportsType = PeerConnection.IceTransportsType.RELAY;
        }

        return factory.createPeerConnection(config, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            }

            @Override
            public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState newState) {
            }

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
                // CONNECTED and the data channel's OPEN state both report the peer as connected,
                // so the listener can see the connected status and callback more than once for the
                // same peer.
                if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                    listener.onPeerStatus(peerId, "connected");
                    listener.onPeerConnected(peerId);
                } else if (newState == PeerConnection.PeerConnectionState.DISCONNECTED) {
                    listener.onPeerStatus(peerId, "disconnected");
                } else if (newState == PeerConnection.PeerConnectionState.FAILED) {
                    // closePeer is synchronized, so the new thread waits for any public call in
                    // progress before removing the peer and calling onPeerDisconnected.
                    listener.onPeerStatus(peerId, "failed");
                    // Closing disposes the connection, which must not happen inside its own callback.
                    new Thread(() -> closePeer(peerId)).start();
                } else if (newState == PeerConnection.PeerConnectionState.CLOSED) {
                    listener.onPeerDisconnected(peerId);
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            }

            // Each local candidate is sent as soon as it is gathered, in the same payload shape
            // that handleSignal reads on the other side.
            @Override
            public void onIceCandidate(IceCandidate candidate) {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("type", "candidate");
                    payload.put("candidate", candidateToJson(candidate));
                } catch (JSONException ignored) {
                }
                listener.onSignalOut(peerId, payload);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            }

            @Override
            public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
            }

            // On the answering side, this is the only way the peer gets its data channel, since
            // ensureDataChannel runs only in createOffer.
            @Override
            public void onDataChannel(DataChannel dataChannel) {
                attachDataChannel(peerId, peer, dataChannel);
            }

            @Override
            public void onRenegotiationNeeded() {
            }

            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
            }
        });
    }

    /**
     * Runs at most once per peer. The "clipboard" channel is ordered, so the binary chunks and the
     * "binary-end" marker arrive in the order they were sent.
     */
    private void ensureDataChannel(PeerState peer) {
        if (peer.dataChannel != null) return;
        DataChannel.Init init = new DataChannel.Init();
        init.ordered = true;
        DataChannel channel = peer.connection.createDataChannel("clipboard", init);
        attachDataChannel(peer.peerId, peer, channel);
    }

    /**
     * Stores the channel on the peer before registering the observer, so a state change that fires
     * right away can already send through peer.dataChannel.
     */
    private void attachDataChannel(String peerId, PeerState peer, DataChannel channel) {
        peer.dataChannel = channel;
        channel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
            }

            @Override
            public void onStateChange() {
                DataChannel.State state = channel.state();
                if (state == DataChannel.State.OPEN) {
                    // Device info is sent before the listener hears about the connection, so it is
                    // the first message the remote side receives on this channel.
                    sendDeviceInfo(peer);
                    listener.onPeerConnected(peerId);
                    listener.onPeerStatus(peerId, "connected");
                } else if (state == DataChannel.State.CLOSED) {
                    listener.onPeerDisconnected(peerId);
                    listener.onPeerStatus(peerId, "disconnected");
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                // Binary frames are always treated as chunk packets; text frames must parse as
                // JSON or an error is reported.
                if (buffer.binary) {
                    ByteBuffer data = buffer.data;
                    byte[] bytes = new byte[data.remaining()];
                    data.get(bytes);
                    handleBinaryData(peerId, bytes);
                    return;
                }

                ByteBuffer data = buffer.data;
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                String raw = new String(bytes, StandardCharsets.UTF_8);
                try {
                    JSONObject json = new JSONObject(raw);
                    String jsonType = json.optString("type", "");
                    // A "binary-end" with a transferId is consumed here. Without an id it reaches
                    // the listener like any other message.
                    if ("binary-end".equals(jsonType)) {
                        String transferId = json.optString("transferId", "");
                        if (!transferId.isEmpty()) {
                            finalizeBinaryReceive(peerId, transferId);
                            return;
                        }
                    }
                    listener.onMessage(peerId, json);
                } catch (JSONException err) {
                    listener.onError("Invalid datachannel json: " + err.getMessage());
                }
            }
        });
    }

    /**
     * Applies the queued candidates in arrival order, then empties the queue so they are never
     * added twice.
     */
    private void flushPendingCandidates(PeerState peer) {
        PeerConnection connection = peer.connection;
        if (connection == null || peer.pendingCandidates.isEmpty()) return;
        for (IceCandidate candidate : peer.pendingCandidates) {
            connection.addIceCandidate(candidate);
        }
        peer.pendingCandidates.clear();
    }

    /**
     * Sends the local name and system, each empty if it was null at construction.
     */
    private void sendDeviceInfo(PeerState peer) {
        DataChannel channel = peer == null ? null : peer.dataChannel;
        if (channel == null || channel.state() != DataChannel.State.OPEN) return;
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "device-info");
            payload.put("deviceName", localDeviceName);
            payload.put("deviceSystem", localDeviceSystem);
        } catch (JSONException ignored) {
        }
        sendToPeer(peer, payload);
    }

    /**
     * Removes the peer from the map first, so later lookups miss it. The channel is disposed
     * before the connection is closed and disposed.
     */
    private void closePeerInternal(String peerId, boolean notifyDisconnected) {
        PeerState peer = peers.remove(peerId);
        if (peer == null) return;

        if (peer.dataChannel != null) {
            peer.dataChannel.dispose();
            peer.dataChannel = null;
        }
        if (peer.connection != null) {
            peer.connection.close();
            peer.connection.dispose();
            peer.connection = null;
        }

        if (notifyDisconnected) {
            listener.onPeerDisconnected(peerId);
        }
    }

    /**
     * The first chunk seen for a transferId fixes the metadata, and later headers only supply
     * their index and bytes. An index out of range is dropped, and a repeated index replaces the
     * stored bytes without being counted again. Example with totalChunks 4 and indices 0, 1, 3, 3,
     * 2: the count goes 1, 2, 3, 3, 4, and finalization happens on the last.
     */
    private void handleBinaryData(String fromPeerId, byte[] packetBytes) {
        DecodedBinaryPacket packet = decodeBinaryPacket(packetBytes);
        if (packet == null) return;

        JSONObject header = packet.header;
        String transferId = header.optString("transferId", "");
        if (transferId.isEmpty()) return;

        BinaryChunkBuffer buffer = recvBinaryBuffers.get(transferId);
        if (buffer == null) {
            buffer = new BinaryChunkBuffer();
            buffer.transferId = transferId;
            buffer.kind = header.optString("kind", "file");
            buffer.fileName = header.optString("fileName", "");
            buffer.fileSize = header.optLong("fileSize", packet.chunk.length);
            buffer.fileMimeType = header.optString("fileMimeType", "application/octet-stream");
            buffer.extra = header.optJSONObject("extra");
            // Clamps a missing, zero or negative count to 1, so the chunk array always has at
            // least one slot.
            buffer.totalChunks = Math.max(1, header.optInt("totalChunks", 1));
            buffer.receivedChunks = 0;
            buffer.chunks = new byte[buffer.totalChunks][];
            recvBinaryBuffers.put(transferId, buffer);
        }

        int idx = header.optInt("chunkIndex", -1);
        if (idx < 0 || idx >= buffer.totalChunks) return;
        if (buffer.chunks[idx] == null) {
            buffer.receivedChunks += 1;
        }
        buffer.chunks[idx] = packet.chunk;

        if (buffer.receivedChunks >= buffer.totalChunks) {
            // After finalization removes the buffer, the later "binary-end" marker finds nothing
            // and returns.
            finalizeBinaryReceive(fromPeerId, transferId);
        }
    }

    /**
     * Reached either from the last chunk or from "binary-end". The entry is removed before the
     * check, so if any slot is still empty the partial data is discarded and nothing is delivered.
     */
    private void finalizeBinaryReceive(String fromPeerId, String transferId) {
        BinaryChunkBuffer buffer = recvBinaryBuffers.remove(transferId);
        if (buffer == null) return;

        int total = 0;
        for (byte[] chunk : buffer.chunks) {
            if (chunk == null) return;
            total += chunk.length;
        }

        byte[] merged = new byte[total];
        int offset = 0;
        for (byte[] chunk : buffer.chunks) {
            System.arraycopy(chunk, 0, merged, offset, chunk.length);
            offset += chunk.length;
        }

        // Rebuilds the message the sender started from. An image gets imageData and imageName, a
        // file gets fileData, and a non-empty name also goes into fileName and text. fileSize is
        // set only when positive.
        String dataUrl = bytesToDataUrl(merged, buffer.fileMimeType);
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "image".equals(buffer.kind) ? "image" : "file");
            if ("image".equals(buffer.kind)) {
                payload.put("imageData", dataUrl);
                if (buffer.fileName != null && !buffer.fileName.isEmpty()) {
                    payload.put("imageName", buffer.fileName);
                }
            } else {
                payload.put("fileData", dataUrl);
            }
            if (buffer.fileName != null && !buffer.fileName.isEmpty()) {
                payload.put("fileName", buffer.fileName);
                payload.put("text", buffer.fileName);
            }
            if (buffer.fileSize > 0) payload.put("fileSize", buffer.fileSize);
            if (buffer.fileMimeType != null && !buffer.fileMimeType.isEmpty()) {
                payload.put("fileMimeType", buffer.fileMimeType);
            }
            if (buffer.extra != null) {
                // The extra keys are merged last, so they override any same-named key set above.
                JSONObject extra = new JSONObject(buffer.extra.toString());
                Iterator<String> keys = extra.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    payload.put(key, extra.get(key));
                }
            }
        } catch (JSONException ignored) {
        }

        listener.onMessage(fromPeerId, payload);
    }

    /**
     * Packet layout is a 4-byte little-endian header length, the UTF-8 header JSON, then the raw
     * chunk. For example, a 150-byte header with a 32768-byte chunk makes a 32922-byte packet.
     */
    private byte[] encodeBinaryPacket(JSONObject header, byte[] chunk) {
        byte[] headerBytes = header.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(4 + headerBytes.length + chunk.length).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(headerBytes.length);
        out.put(headerBytes);
        out.put(chunk);
        return out.array();
    }

    private DecodedBinaryPacket decodeBinaryPacket(byte[] packetBytes) {
        // At least 5 bytes are needed: the 4-byte length plus at least one header byte.
        if (packetBytes == null || packetBytes.length < 5) return null;
        ByteBuffer in = ByteBuffer.wrap(packetBytes).order(ByteOrder.LITTLE_ENDIAN);
        int headerLen = in.getInt();
        // Rejects a non-positive length and any header that would run past the end of the packet.
        // The chunk left after the header may be empty.
        if (headerLen <= 0 || 4 + headerLen > packetBytes.length) return null;

        byte[] headerBytes = Arrays.copyOfRange(packetBytes, 4, 4 + headerLen);
        byte[] chunk = Arrays.copyOfRange(packetBytes, 4 + headerLen, packetBytes.length);
        try {
            JSONObject header = new JSONObject(new String(headerBytes, StandardCharsets.UTF_8));
            // Only packets whose header has "t" equal to "bin-chunk" and "v" equal to 1 are
            // accepted; anything else is dropped as if unreadable.
            if (!"bin-chunk".equals(header.optString("t", "")) || header.optInt("v", 0) != 1) {
                return null;
            }
            DecodedBinaryPacket packet = new DecodedBinaryPacket();
            packet.header = header;
            packet.chunk = chunk;
            return packet;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Decodes everything after the first comma as Base64. It returns an empty array when there is
     * no comma or nothing follows it, and the caller treats that as "send inline".
     */
    private byte[] dataUrlToBytes(String dataUrl) {
        int comma = dataUrl.indexOf(',');
        if (comma < 0 || comma + 1 >= dataUrl.length()) return new byte[0];
        String b64 = dataUrl.substring(comma + 1);
        return Base64.decode(b64, Base64.DEFAULT);
    }

    private String bytesToDataUrl(byte[] data, String mimeType) {
        // NO_WRAP keeps the encoded data free of line breaks, so the data URL stays a single line.
        String b64 = Base64.encodeToString(data, Base64.NO_WRAP);
        String mime = (mimeType == null || mimeType.isEmpty()) ? "application/octet-stream" : mimeType;
        return "data:" + mime + ";base64," + b64;
    }

    /**
     * Takes the text between the first colon and the first semicolon after it. For example,
     * "data:image/png;base64,..." gives "image/png", and a string without that pattern gives
     * "application/octet-stream".
     */
    private String guessMimeTypeFromDataUrl(String dataUrl) {
        if (dataUrl == null) return "application/octet-stream";
        int colon = dataUrl.indexOf(':');
        int semi = dataUrl.indexOf(';');
        if (colon >= 0 && semi > colon) return dataUrl.substring(colon + 1, semi);
        return "application/octet-stream";
    }

    /**
     * Produces {"type":"offer"|"answer","sdp":"..."}, which is the shape jsonToSdp reads.
     */
    private JSONObject sdpToJson(SessionDescription description) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", description.type.canonicalForm());
            json.put("sdp", description.description);
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * A "type" field of "offer" or "answer", in any letter case, overrides the fallback; any other
     * value keeps the type implied by the signal. A missing "sdp" gives an empty description.
     */
    private SessionDescription jsonToSdp(SessionDescription.Type fallbackType, JSONObject json) {
        String typeString = json.optString("type", fallbackType.canonicalForm());
        String sdp = json.optString("sdp", "");
        SessionDescription.Type type = fallbackType;
        if ("offer".equalsIgnoreCase(typeString)) type = SessionDescription.Type.OFFER;
        if ("answer".equalsIgnoreCase(typeString)) type = SessionDescription.Type.ANSWER;
        return new SessionDescription(type, sdp);
    }

    private JSONObject candidateToJson(IceCandidate candidate) {
        JSONObject json = new JSONObject();
        try {
            json.put("candidate", candidate.sdp);
            json.put("sdpMid", candidate.sdpMid);
            json.put("sdpMLineIndex", candidate.sdpMLineIndex);
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * Missing sdpMid and sdpMLineIndex default to "0" and 0. An empty candidate string yields
     * null, and the caller drops it.
     */
    private IceCandidate jsonToCandidate(JSONObject json) {
        String sdp = json.optString("candidate", "");
        String sdpMid = json.optString("sdpMid", "0");
        int sdpMLineIndex = json.optInt("sdpMLineIndex", 0);
        if (sdp.isEmpty()) return null;
        return new IceCandidate(sdpMid, sdpMLineIndex, sdp);
    }

    /**
     * connection and dataChannel are volatile because WebRTC callbacks read them while
     * closePeerInternal may be setting them to null. pendingCandidates holds remote candidates
     * until a remote description exists.
     */
    private static class PeerState {
        final String peerId;
        volatile PeerConnection connection;
        volatile DataChannel dataChannel;
        final List<IceCandidate> pendingCandidates = new ArrayList<>();

        PeerState(String peerId) {
            this.peerId = peerId;
        }
    }

    /**
     * Slots in chunks are indexed by chunkIndex. receivedChunks counts slots that have been filled
     * at least once, so it never exceeds totalChunks.
     */
    private static class BinaryChunkBuffer {
        String transferId;
        String kind;
        String fileName;
        long fileSize;
        String fileMimeType;
        JSONObject extra;
        int totalChunks;
        int receivedChunks;
        byte[][] chunks;
    }

    private static class DecodedBinaryPacket {
        JSONObject header;
        byte[] chunk;
    }

    /**
     * Gives every SdpObserver method an empty default, so callers override only what they need.
     * Any failure not overridden, such as a setLocalDescription failure, is dropped silently.
     */
    private abstract static class SimpleSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }
    }
}
