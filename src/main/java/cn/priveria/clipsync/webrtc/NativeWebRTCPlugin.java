/*
 * Bridges JavaScript calls to a Socket.IO signaling server and a native WebRTC client. initialize
 * has to run first: it reads the settings, builds and connects the socket, and recreates the
 * client, and every session call is rejected until a socket exists. Session calls only emit a
 * request and resolve at once. The server's later replies update sessionId and sessionCode and are
 * passed on to JavaScript as plugin events. Client callbacks send outgoing signals through the
 * socket and report peers and messages, and the connectedPeers list they share with the socket
 * handlers is guarded by locking on the list itself.
 */
package cn.priveria.clipsync.webrtc;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "NativeWebRTC")
public class NativeWebRTCPlugin extends Plugin implements NativeWebRTCClient.Listener {

  /**
   * Replaced on every initialize and set to null by teardownSocket. Callbacks copy it to a local
   * first, so a teardown in the middle of a call cannot null it under them.
   */
  private Socket socket;

  private NativeWebRTCClient nativeWebRTCClient;

  private String signalServerUrl = "";
  private String deviceName = "";
  private String deviceSystem = "";
  /**
   * Defaults match the fallbacks in initialize; transferMode is only stored and reported by
   * getConnectionState.
   */
  private String transferMode = "chunk";
  private String iceTransportPolicy = "webrtc";

  /**
   * Filled from session:created, session:joined or session:restored replies. A non-empty value
   * makes every reconnect send session:restore.
   */
  private String sessionId = "";
  private String sessionCode = "";

  /**
   * Tracks the signaling socket only, not any peer connection.
   */
  private boolean socketConnected = false;
  /**
   * Records the last start or stop request, not whether the service is actually running.
   */
  private boolean foregroundMode = false;

  private final List<String> connectedPeers = new ArrayList<>();

  @PluginMethod
  public void initialize(PluginCall call) {
    signalServerUrl = call.getString("signalServerUrl", "");
    deviceName = call.getString("deviceName", "");
    deviceSystem = call.getString("deviceSystem", "");
    transferMode = call.getString("transferMode", "chunk");
    iceTransportPolicy = call.getString("iceTransportPolicy", "webrtc");

    try {
      // The old socket is torn down before the URL is checked, so a failed re-initialize leaves no
      // socket and later session calls reject with "Socket not initialized". A failure here also
      // skips recreating the client.
      setupSocket(signalServerUrl);
      ensureNativeClient();
    } catch (Exception ex) {
      call.reject("Native signal init failed: " + ex.getMessage());
      return;
    }

    JSObject ret = new JSObject();
    ret.put("ok", true);
    call.resolve(ret);
  }

  @PluginMethod
  public void createSession(PluginCall call) {
    // Resolving ok means only that the request was emitted. The session id and code arrive later
    // through session:created and a sessionUpdated event.
    if (!ensureSocketReady(call)) return;

    JSONObject payload = new JSONObject();
    String preferredCode = sanitizeCode(call.getString("preferredCode", ""));
    boolean forceNew = call.getBoolean("forceNew", false);
    try {
      // If the code is too short, sanitizeCode returns "", so the server receives an empty payload
      // rather than an invalid code.
      if (!preferredCode.isEmpty()) payload.put("code", preferredCode);
      if (forceNew) payload.put("forceNew", true);
    } catch (JSONException ignored) {
    }
    socket.emit("session:create", payload);
    JSObject ret = new JSObject();
    ret.put("ok", true);
    call.resolve(ret);
  }

  @PluginMethod
  public void joinSession(PluginCall call) {
    if (!ensureSocketReady(call)) return;

    String normalizedCode = sanitizeCode(call.getString("code", ""));
    if (normalizedCode.isEmpty()) {
      call.reject("Invalid session code");
      return;
    }

    JSONObject payload = new JSONObject();
    try {
      payload.put("code", normalizedCode);
    } catch (JSONException ignored) {
    }
    // The answer comes back as session:joined and is handled by onSessionUpdatedEvent.
    socket.emit("session:join", payload);

    JSObject ret = new JSObject();
    ret.put("ok", true);
    call.resolve(ret);
  }

  @PluginMethod
  public void restoreSession(PluginCall call) {
    if (!ensureSocketReady(call)) return;

    // Unlike a code, the session id is passed through unchanged.
    String restoredSessionId = call.getString("sessionId", "");
    if (restoredSessionId.isEmpty()) {
      call.reject("Missing sessionId");
      return;
    }
    JSONObject payload = new JSONObject();
    try {
      payload.put("sessionId", restoredSessionId);
    } catch (JSONException ignored) {
    }
    socket.emit("session:restore", payload);
    JSObject ret = new JSObject();
    ret.put("ok", true);
    call.resolve(ret);
  }

  @PluginMethod
  public void sendPayload(PluginCall call) {
    JSObject payload = call.getObject("payload");
    if (payload == null) {
      call.reject("Missing payload");
      return;
    }

    String targetPeerId = call.getString("targetPeerId", "");
    // Stays false when no client exists, so the call still resolves and the caller has to check
    // ok. Only a missing payload is rejected.
    boolean ok = false;
    NativeWebRTCClient client = nativeWebRTCClient;
    if (client != null) {
      ok = client.sendPayload(payload, targetPeerId);
    }

    JSObject ret = new JSObject();
    ret.put("ok", ok);
    call.resolve(ret);
  }

  @PluginMethod
  public void startBackgroundMode(PluginCall call) {
    Intent intent = new Intent(getContext(), WebRtcForegroundService.class);
    intent.setAction(WebRtcForegroundService.ACTION_START);
    // ContextCompat.startForegroundService makes the service call startForeground promptly, which
    // its onStartCommand does for this action.
    ContextCompat.startForegroundService(getContext(), intent);
    foregroundMode = true;
    JSObject ret = new JSObject();
    ret.put("ok", true);
    call.resolve(ret);
  }

  @PluginMethod
  public void stopBackgroundMode(PluginCall call) {
    Intent intent = new Intent(getContext(), WebRtcForegroundService.class);
    intent.setAction(WebRtcForegroundService.ACTION_STOP);
    // Stopping goes through startService with ACTION_STOP so that onStartCommand removes the
    // notification and stops the service.
    getContext().startService(intent);
    foregroundMode = false;
    JSObject ret = new JSObject();
    ret.put("ok", true);
    call.resolve(ret);
  }

  @PluginMethod
  public void getConnectionState(PluginCall call) {
    JSObject ret = new JSObject();
    // toJSArray copies the list under its lock, so the reply holds a snapshot.
    ret.put("connectedPeers", toJSArray(connectedPeers));
    ret.put("sessionId", sessionId);
    ret.put("sessionCode", sessionCode);
    ret.put("isConnected", socketConnected);
    ret.put("isForegroundMode", foregroundMode);
    ret.put("signalServerUrl", signalServerUrl);
    ret.put("deviceName", deviceName);
    ret.put("deviceSystem", deviceSystem);
    ret.put("transferMode", transferMode);
    ret.put("iceTransportPolicy", iceTransportPolicy);
    call.resolve(ret);
  }

  @Override
  protected void handleOnDestroy() {
    // The client is closed before the socket goes away.
    if (nativeWebRTCClient != null) {
      nativeWebRTCClient.close();
      nativeWebRTCClient = null;
    }
    teardownSocket();
  }

  // Keeps only digits and requires at least six; returns the first six or "".
  private String sanitizeCode(String code) {
    if (code == null) return "";
    String digits = code.replaceAll("\\D", "");
    if (digits.length() < 6) return "";
    // Example: "12-34 567" becomes "1234567" and then "123456", while "12345" becomes "".
    return digits.substring(0, 6);
  }

  /**
   * Checks only that a socket exists, not socketConnected, so a call can be accepted while the
   * socket is still connecting or reconnecting.
   */
  private boolean ensureSocketReady(PluginCall call) {
    if (socket == null) {
      call.reject("Socket not initialized");
      return false;
    }
    return true;
  }

  /**
   * Closes any earlier client before building a new one, so only one exists. It must run after
   * initialize has set iceTransportPolicy, deviceName and deviceSystem, because they are read
   * here.
   */
  private void ensureNativeClient() {
    if (nativeWebRTCClient != null) {
      nativeWebRTCClient.close();
      nativeWebRTCClient = null;
    }

    nativeWebRTCClient = new NativeWebRTCClient(
      getContext(),
      this,
      iceTransportPolicy,
      deviceName,
      deviceSystem
    );
  }

  private void setupSocket(String rawUrl) throws URISyntaxException {
    teardownSocket();

    if (rawUrl == null || rawUrl.trim().isEmpty()) {
      // initialize catches this and puts the message into its rejection.
      throw new URISyntaxException(String.valueOf(rawUrl), "signalServerUrl is empty");
    }

    IO.Options options = new IO.Options();
    // Reconnects without limit, starting after 1 s and waiting at most 5 s between tries. Each
    // connect attempt times out after 10 s.
    options.reconnection = true;
    options.reconnectionAttempts = Integer.MAX_VALUE;
    options.reconnectionDelay = 1000;
    options.reconnectionDelayMax = 5000;
    options.timeout = 10000;

    socket = IO.socket(rawUrl, options);
    registerSocketListeners(socket);
    socket.connect();
  }

  private void teardownSocket() {
    if (socket == null) return;
    try {
      // Listeners are removed first so the disconnect below does not send a "disconnected" event
      // to JavaScript. Exceptions are ignored, and the fields are reset either way.
      socket.off();
      socket.disconnect();
      socket.close();
    } catch (Exception ignored) {
    }
    socket = null;
    socketConnected = false;
  }

  /**
   * All handlers take their data only from a JSONObject as the first argument (see toJSONObject)
   * and ignore the event otherwise.
   */
  private void registerSocketListeners(Socket s) {
    s.on(Socket.EVENT_CONNECT, args -> {
      socketConnected = true;
      notifyListeners("connected", new JSObject());
      // Rejoin the known session after a (re)connect
      if (sessionId != null && !sessionId.isEmpty()) {
        JSONObject payload = new JSONObject();
        try {
          payload.put("sessionId", sessionId);
        } catch (JSONException ignored) {
        }
        s.emit("session:restore", payload);
      }
    });

    s.on(Socket.EVENT_DISCONNECT, args -> {
      socketConnected = false;
      notifyListeners("disconnected", new JSObject());
    });

    s.on(Socket.EVENT_CONNECT_ERROR, args -> {
      JSObject err = new JSObject();
      // The socket's error details in args are not read, so JavaScript always gets this fixed
      // message.
      err.put("message", "native socket connect error");
      notifyListeners("error", err);
    });

    s.on("session:created", args -> onSessionUpdatedEvent(args));
    s.on("session:joined", args -> onSessionUpdatedEvent(args));
    s.on("session:restored", args -> onSessionUpdatedEvent(args));

    s.on("session:error", args -> {
      String message = "session error";
      JSONObject data = toJSONObject(args);
      if (data != null) {
        // Falls back to "session error" when the server sends no message field.
        message = data.optString("message", message);
      }
      JSObject err = new JSObject();
      err.put("message", message);
      notifyListeners("error", err);
    });

    s.on("peers:list", args -> {
      JSONObject data = toJSONObject(args);
      if (data == null) return;
      JSONArray peers = data.optJSONArray("peers");
      // With no client the listed peers are not recorded, but sessionUpdated still fires. The client
      // is read once, as destroy may null it meanwhile.
      NativeWebRTCClient client = nativeWebRTCClient;
      if (client != null && peers != null) {
        // This side creates an offer for each peer that was already in the session. The
        // peer:joined handler creates none, so it waits for the newcomer's signal instead.
        for (int i = 0; i < peers.length(); i++) {
          String peerId = peers.optString(i, "");
          if (!peerId.isEmpty()) {
            addPeer(peerId);
            client.createOffer(peerId);
            notifyListeners("status", eventWithStatus(peerId, "connecting"));
          }
        }
      }
      emitSessionUpdated();
    });

    s.on("peer:joined", args -> {
      JSONObject data = toJSONObject(args);
      if (data == null) return;
      String peerId = data.optString("peerId", "");
      if (peerId.isEmpty()) return;
      // The peer counts as connected as soon as the server announces it, before any WebRTC link
      // exists. Its status is "connecting".
      addPeer(peerId);
      JSObject event = new JSObject();
      event.put("peerId", peerId);
      notifyListeners("peerConnected", event);
      notifyListeners("status", eventWithStatus(peerId, "connecting"));
      emitSessionUpdated();
    });

    s.on("peer:left", args -> {
      JSONObject data = toJSONObject(args);
      if (data == null) return;
      String peerId = data.optString("peerId", "");
      if (peerId.isEmpty()) return;
      NativeWebRTCClient client = nativeWebRTCClient;
      if (client != null) {
        // The peer's WebRTC connection is closed before it leaves the list. If the peer is not in
        // the list, removal does nothing.
        client.closePeer(peerId);
      }
      removePeer(peerId);
      JSObject event = new JSObject();
      event.put("peerId", peerId);
      notifyListeners("peerDisconnected", event);
      notifyListeners("status", eventWithStatus(peerId, "disconnected"));
      emitSessionUpdated();
    });

    s.on("signal", args -> {
      JSONObject data = toJSONObject(args);
      if (data == null) return;
      NativeWebRTCClient client = nativeWebRTCClient;
      if (client == null) return;

      String from = data.optString("from", "");
      String type = data.optString("type", "");
      JSONObject sdp = data.optJSONObject("sdp");
      JSONObject candidate = data.optJSONObject("candidate");
      // sdp and candidate may each be null; the client gets them as they are, together with the
      // type.
      if (from.isEmpty() || type.isEmpty()) return;

      client.handleSignal(from, type, sdp, candidate);
    });
  }

  private void onSessionUpdatedEvent(Object... args) {
    JSONObject data = toJSONObject(args);
    if (data == null) return;
    // Using the current value as the fallback keeps the old id or code when the reply leaves that
    // field out.
    sessionId = data.optString("sessionId", sessionId);
    sessionCode = data.optString("code", sessionCode);
    emitSessionUpdated();
    // A "connected" event is sent again after every session reply, not only when the socket
    // connects.
    notifyListeners("connected", new JSObject());
  }

  private JSONObject toJSONObject(Object... args) {
    // Only the first argument is read. Anything other than a JSONObject, such as a JSON string,
    // gives null.
    if (args == null || args.length == 0 || args[0] == null) return null;
    Object first = args[0];
    if (first instanceof JSONObject) return (JSONObject) first;
    return null;
  }

  private void setConnectedPeers(JSONArray peers) {
    synchronized (connectedPeers) {
      connectedPeers.clear();
      if (peers == null) return;
      for (int i = 0; i < peers.length(); i++) {
        String peerId = peers.optString(i, "");
        if (!peerId.isEmpty()) connectedPeers.add(peerId);
      }
    }
  }

  @Override
  public void onSignalOut(String toPeerId, JSONObject signalPayload) {
    Socket s = socket;
    // Signals are dropped silently while no socket exists or when the target or payload is
    // missing.
    if (s == null || toPeerId == null || toPeerId.isEmpty() || signalPayload == null) return;

    JSONObject outgoing = new JSONObject();
    try {
      // The target goes in "to", and the type defaults to "". sdp and candidate are copied only
      // when present, matching the fields the signal handler reads from incoming messages.
      outgoing.put("to", toPeerId);
      outgoing.put("type", signalPayload.optString("type", ""));
      if (signalPayload.has("sdp")) {
        outgoing.put("sdp", signalPayload.optJSONObject("sdp"));
      }
      if (signalPayload.has("candidate")) {
        outgoing.put("candidate", signalPayload.optJSONObject("candidate"));
      }
    } catch (JSONException ignored) {
    }

    s.emit("signal", outgoing);
  }

  @Override
  public void onPeerConnected(String peerId) {
    if (peerId == null || peerId.isEmpty()) return;
    // addPeer skips duplicates, so a peer already added by peer:joined or peers:list stays listed
    // once, now with status "connected".
    addPeer(peerId);
    JSObject event = new JSObject();
    event.put("peerId", peerId);
    notifyListeners("peerConnected", event);
    notifyListeners("status", eventWithStatus(peerId, "connected"));
    emitSessionUpdated();
  }

  @Override
  public void onPeerDisconnected(String peerId) {
    if (peerId == null || peerId.isEmpty()) return;
    removePeer(peerId);
    JSObject event = new JSObject();
    event.put("peerId", peerId);
    notifyListeners("peerDisconnected", event);
    notifyListeners("status", eventWithStatus(peerId, "disconnected"));
    emitSessionUpdated();
  }

  @Override
  public void onPeerStatus(String peerId, String status) {
    notifyListeners("status", eventWithStatus(peerId, status));
  }

  @Override
  public void onMessage(String fromPeerId, JSONObject message) {
    JSObject event = new JSObject();
    event.put("fromPeerId", fromPeerId);
    if (message != null) {
      try {
        // If the conversion fails, JavaScript gets an empty message object rather than no message
        // field.
        event.put("message", JSObject.fromJSONObject(message));
      } catch (JSONException ignored) {
        event.put("message", new JSObject());
      }
    } else {
      event.put("message", new JSObject());
    }
    notifyListeners("message", event);
  }

  @Override
  public void onError(String message) {
    JSObject err = new JSObject();
    // A null message is replaced with a fixed text, so every error event has one.
    err.put("message", message == null ? "unknown native webrtc error" : message);
    notifyListeners("error", err);
  }

  private void addPeer(String peerId) {
    synchronized (connectedPeers) {
      // The contains check keeps the list free of duplicates, so repeated announcements of one
      // peer list it only once.
      if (!connectedPeers.contains(peerId)) connectedPeers.add(peerId);
    }
  }

  private void removePeer(String peerId) {
    synchronized (connectedPeers) {
      connectedPeers.remove(peerId);
    }
  }

  private JSArray toJSArray(List<String> peers) {
    JSArray arr = new JSArray();
    // Locks the same list that addPeer and removePeer lock, so the copy cannot interleave with
    // changes made on another thread.
    synchronized (peers) {
      for (String p : peers) arr.put(p);
    }
    return arr;
  }

  /**
   * Every session change and every peer change sends this full snapshot, so listeners can replace
   * their state instead of merging.
   */
  private void emitSessionUpdated() {
    JSObject event = new JSObject();
    event.put("sessionId", sessionId);
    event.put("sessionCode", sessionCode);
    event.put("connectedPeers", toJSArray(connectedPeers));
    notifyListeners("sessionUpdated", event);
  }

  private JSObject eventWithStatus(String peerId, String status) {
    JSObject event = new JSObject();
    event.put("peerId", peerId);
    event.put("status", status);
    return event;
  }
}
