// Stand-in for Google's WebRTC for Android (org.webrtc), which runs only on a device: a peer connection that
// pairs with another one in the same JVM. Its SDP and its one ICE candidate name it; two connections pair
// once each has both descriptions and the other's candidate. ICE servers and the transport policy are kept
// and never contacted. Every callback runs on the stand-in's own signalling thread, never inside the call
// that caused it.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {

  public enum IceTransportsType {
    NONE, RELAY, NOHOST, ALL
  }

  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  public enum IceConnectionState {
    NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
  }

  public enum IceGatheringState {
    NEW, GATHERING, COMPLETE
  }

  public enum PeerConnectionState {
    NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED
  }

  public static class IceServer {
    public final List<String> urls;

    private IceServer(List<String> urls) {
      this.urls = urls;
    }

    public static Builder builder(String url) {
      return new Builder(url);
    }

    public static class Builder {
      private final String url;

      private Builder(String url) {
        this.url = url;
      }

      public IceServer createIceServer() {
        return new IceServer(Collections.singletonList(url));
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onStandardizedIceConnectionChange(IceConnectionState newState);

    void onConnectionChange(PeerConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onSelectedCandidatePairChanged(CandidatePairChangeEvent event);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
  }

  private static final ExecutorService SIGNALLING_THREAD = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "webrtc-stand-in-signalling");
    thread.setDaemon(true);
    return thread;
  });
  private static final Pattern SDP_ORIGIN = Pattern.compile("^o=- (\\d+) ", Pattern.MULTILINE);
  private static final Pattern CANDIDATE = Pattern.compile("^candidate:(\\d+) ");
  /** Guards every connection's state; never held while a callback runs. */
  private static final Object LOCK = new Object();
  private static final Map<Long, PeerConnection> CONNECTIONS = new HashMap<>();
  private static long nextId = 1;

  private final long id;
  private final RTCConfiguration configuration;
  private final Observer observer;
  private final List<DataChannel> channels = new ArrayList<>();
  private final Set<Long> remoteCandidates = new HashSet<>();
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private PeerConnection paired;
  private boolean closed;

  PeerConnection(RTCConfiguration configuration, Observer observer) {
    this.configuration = configuration;
    this.observer = observer;
    synchronized (LOCK) {
      id = nextId++;
      CONNECTIONS.put(id, this);
    }
  }

  static void post(Runnable callback) {
    SIGNALLING_THREAD.execute(callback);
  }

  /**
   * The constraints are ignored, and the SDP only names this connection's id in its o= line, with
   * one data-channel section; WebRTC builds an offer from the connection's tracks, transceivers
   * and constraints.
   */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp());
    post(() -> sdpObserver.onCreateSuccess(offer));
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp());
    post(() -> sdpObserver.onCreateSuccess(answer));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
    synchronized (LOCK) {
      // Setting a local description fails unless its o= line names this connection; WebRTC has no
      // such check.
      if (named(SDP_ORIGIN, description.description) != this) {
        post(() -> sdpObserver.onSetFailure("local SDP does not name this connection"));
        return;
      }
      boolean first = localDescription == null;
      localDescription = description;
      post(sdpObserver::onSetSuccess);
      if (first) {
        // One fixed loopback host candidate is given, only on the first local description, and
        // onIceGatheringChange is never called; WebRTC gathers candidates and reports its
        // gathering state.
        IceCandidate candidate = new IceCandidate("0", 0, "candidate:" + id + " 1 udp 2122260223 127.0.0.1 9 typ host");
        post(() -> observer.onIceCandidate(candidate));
      }
      tryPair();
    }
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
    synchronized (LOCK) {
      if (named(SDP_ORIGIN, description.description) == null) {
        post(() -> sdpObserver.onSetFailure("remote SDP names no connection"));
        return;
      }
      remoteDescription = description;
      post(sdpObserver::onSetSuccess);
      tryPair();
    }
  }

  public SessionDescription getRemoteDescription() {
    synchronized (LOCK) {
      return remoteDescription;
    }
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    synchronized (LOCK) {
      // Returns false when the candidate's foundation names no connection in this JVM; WebRTC
      // accepts a candidate it can parse once a remote description is set.
      PeerConnection from = named(CANDIDATE, candidate.sdp);
      if (from == null) return false;
      remoteCandidates.add(from.id);
      tryPair();
      return true;
    }
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    // The label and init are ignored, unlike WebRTC, whose channels carry them.
    DataChannel channel = new DataChannel();
    synchronized (LOCK) {
      channels.add(channel);
    }
    return channel;
  }

  /** Closes both ends of this connection's channels; the paired connection goes DISCONNECTED. */
  public void close() {
    synchronized (LOCK) {
      if (closed) return;
      closed = true;
      for (DataChannel channel : channels) channel.closeBothEnds();
      PeerConnection other = paired;
      if (other != null && !other.closed) post(() -> other.observer.onConnectionChange(PeerConnectionState.DISCONNECTED));
    }
  }

  public void dispose() {
    close();
    synchronized (LOCK) {
      CONNECTIONS.remove(id);
    }
  }

  private String sdp() {
    return "v=0\r\no=- " + id + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
        + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\n";
  }

  private static PeerConnection named(Pattern pattern, String text) {
    Matcher matcher = pattern.matcher(text == null ? "" : text);
    return matcher.find() ? CONNECTIONS.get(Long.parseLong(matcher.group(1))) : null;
  }

  /** True when this side has both descriptions, the remote one from other, and other's candidate. */
  private boolean readyFor(PeerConnection other) {
    return !closed && paired == null && localDescription != null && remoteDescription != null
        && named(SDP_ORIGIN, remoteDescription.description) == other && remoteCandidates.contains(other.id);
  }

  private void tryPair() {
    PeerConnection other = remoteDescription == null ? null : named(SDP_ORIGIN, remoteDescription.description);
    if (other == null || !readyFor(other) || !other.readyFor(this)) return;
    paired = other;
    other.paired = this;
    // Only CONNECTED here, and DISCONNECTED on close, reach onConnectionChange; onSignalingChange
    // and the ICE state callbacks are never called, though WebRTC calls them.
    post(() -> observer.onConnectionChange(PeerConnectionState.CONNECTED));
    post(() -> other.observer.onConnectionChange(PeerConnectionState.CONNECTED));
    List<DataChannel> created = new ArrayList<>(channels);
    openOtherEnds(new ArrayList<>(other.channels), this);
    openOtherEnds(created, other);
  }

  /** Each channel made on one side gets its other end on receiver, through onDataChannel. */
  private static void openOtherEnds(List<DataChannel> created, PeerConnection receiver) {
    for (DataChannel channel : created) {
      DataChannel otherEnd = new DataChannel();
      receiver.channels.add(otherEnd);
      post(() -> receiver.observer.onDataChannel(otherEnd));
      DataChannel.connect(channel, otherEnd);
    }
  }
}
