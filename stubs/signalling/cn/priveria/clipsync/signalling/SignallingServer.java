// A small working replacement for the app's signalling server, another program that is not here: a socket.io
// v4 server on 127.0.0.1 that speaks NativeWebRTCPlugin's protocol. Peer ids are the socket ids; a session
// lasts as long as the server. Run it alone with main [port].
package cn.priveria.clipsync.signalling;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class SignallingServer {

  private final SocketIOServer server;
  private final int port;
  private final Random random = new Random();
  private final Map<String, String> sessionByCode = new HashMap<>();
  private final Map<String, String> codeBySession = new HashMap<>();
  private final Map<String, Map<UUID, SocketIOClient>> membersBySession = new HashMap<>();
  private final Map<UUID, String> sessionByClient = new HashMap<>();

  /** Listens on port, or on a free one when port is 0. */
  public SignallingServer(int port) throws IOException {
    if (port == 0) {
      try (ServerSocket probe = new ServerSocket(0)) {
        port = probe.getLocalPort();
      }
    }
    this.port = port;
    Configuration config = new Configuration();
    config.setHostname("127.0.0.1");
    config.setPort(port);
    server = new SocketIOServer(config);
    server.addEventListener("session:create", Map.class, (client, data, ack) -> create(client, data));
    server.addEventListener("session:join", Map.class,
        (client, data, ack) -> join(client, sessionByCode(data.get("code")), "session:joined"));
    server.addEventListener("session:restore", Map.class,
        (client, data, ack) -> join(client, String.valueOf(data.get("sessionId")), "session:restored"));
    server.addEventListener("signal", Map.class, (client, data, ack) -> relay(client, data));
    server.addDisconnectListener(this::leave);
  }

  public static void main(String[] args) throws Exception {
    SignallingServer signalling = new SignallingServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    signalling.start();
    System.out.println("Signalling server listening on " + signalling.url());
    Thread.currentThread().join();
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop();
  }

  public String url() {
    return "http://127.0.0.1:" + port;
  }

  /** Gives a socket already in a session that session back, unless forceNew; else a new session. */
  private synchronized void create(SocketIOClient client, Map<?, ?> data) {
    String sessionId = sessionByClient.get(client.getSessionId());
    if (sessionId == null || Boolean.TRUE.equals(data.get("forceNew"))) {
      Object preferred = data.get("code");
      String code = preferred instanceof String && !sessionByCode.containsKey(preferred) ? (String) preferred : newCode();
      sessionId = UUID.randomUUID().toString();
      sessionByCode.put(code, sessionId);
      codeBySession.put(sessionId, code);
      membersBySession.put(sessionId, new LinkedHashMap<>());
      moveTo(client, sessionId);
    }
    client.sendEvent("session:created", sessionEvent(sessionId));
  }

  private synchronized String sessionByCode(Object code) {
    return sessionByCode.get(String.valueOf(code));
  }

  private synchronized void join(SocketIOClient client, String sessionId, String answer) {
    Map<UUID, SocketIOClient> members = membersBySession.get(sessionId);
    if (members == null) {
      client.sendEvent("session:error", Map.of("message", "Session not found"));
      return;
    }
    moveTo(client, sessionId);
    List<String> peers = new ArrayList<>();
    for (SocketIOClient member : members.values()) {
      if (member == client) continue;
      peers.add(member.getSessionId().toString());
      member.sendEvent("peer:joined", Map.of("peerId", client.getSessionId().toString()));
    }
    client.sendEvent(answer, sessionEvent(sessionId));
    client.sendEvent("peers:list", Map.of("peers", peers));
  }

  /** Hands a signal to the member of the sender's session that it names, from the sender. */
  private synchronized void relay(SocketIOClient client, Map<?, ?> data) {
    Map<UUID, SocketIOClient> members = membersBySession.get(sessionByClient.get(client.getSessionId()));
    if (members == null) return;
    for (SocketIOClient member : members.values()) {
      if (!member.getSessionId().toString().equals(data.get("to"))) continue;
      Map<Object, Object> signal = new LinkedHashMap<>(data);
      signal.remove("to");
      signal.put("from", client.getSessionId().toString());
      member.sendEvent("signal", signal);
    }
  }

  private void moveTo(SocketIOClient client, String sessionId) {
    if (sessionId.equals(sessionByClient.get(client.getSessionId()))) return;
    leave(client);
    sessionByClient.put(client.getSessionId(), sessionId);
    membersBySession.get(sessionId).put(client.getSessionId(), client);
  }

  /** Takes a socket out of its session and tells the other members. */
  private synchronized void leave(SocketIOClient client) {
    String sessionId = sessionByClient.remove(client.getSessionId());
    if (sessionId == null) return;
    Map<UUID, SocketIOClient> members = membersBySession.get(sessionId);
    members.remove(client.getSessionId());
    for (SocketIOClient member : members.values()) {
      member.sendEvent("peer:left", Map.of("peerId", client.getSessionId().toString()));
    }
  }

  private Map<String, Object> sessionEvent(String sessionId) {
    return Map.of("sessionId", sessionId, "code", codeBySession.get(sessionId));
  }

  private String newCode() {
    String code;
    do {
      code = String.format("%06d", random.nextInt(1_000_000));
    } while (sessionByCode.containsKey(code));
    return code;
  }
}
