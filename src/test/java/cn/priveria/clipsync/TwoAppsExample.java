/*
 * Builds two printing apps against a local signalling server and takes them through one whole
 * sequence: connect, create a session, join by code, send a text, optionally send a file, start
 * and stop background mode, print each app's state, and end with the laptop's departure. Each step
 * waits on the other app's event before going on, so a step that never happens ends the run with
 * WebLayer's timeout error. The server is stopped in the finally block even when a wait fails.
 */
package cn.priveria.clipsync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import cn.priveria.clipsync.signalling.SignallingServer;
import cn.priveria.clipsync.webrtc.WebRtcForegroundService;

import com.getcapacitor.JSObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: plays the web layer's part for two apps, each a MainActivity under Robolectric, against the
 * signalling replacement on a free port. Not part of the test suite; run it with
 * mvn test -Dtest=TwoAppsExample [-Dexample.phone=..] [-Dexample.laptop=..] [-Dexample.text=..] [-Dexample.file=..]
 */
@RunWith(RobolectricTestRunner.class)
public class TwoAppsExample {

  @Test
  public void run() throws Exception {
    SignallingServer server = new SignallingServer(0);
    server.start();
    System.out.println("signalling server: " + server.url());
    // With print set to true, each event is printed as it arrives, with data URLs masked.
    WebLayer phone = new WebLayer(System.getProperty("example.phone", "phone"), true);
    WebLayer laptop = new WebLayer(System.getProperty("example.laptop", "laptop"), true);
    try {
      phone.initialize(server.url());
      laptop.initialize(server.url());
      phone.await("connected", "the signalling server", event -> true);
      laptop.await("connected", "the signalling server", event -> true);

      phone.resolve("createSession", new JSObject());
      // The wait skips any sessionUpdated whose code is not yet six characters long.
      String code = phone.await("sessionUpdated", "a session code", event -> event.optString("sessionCode").length() == 6)
          .getString("sessionCode");
      laptop.resolve("joinSession", new JSObject().put("code", code));
      phone.await("message", "the other app's device-info", event -> deviceInfo(event));
      laptop.await("message", "the other app's device-info", event -> deviceInfo(event));

      String text = System.getProperty("example.text", "Hello from the phone");
      phone.resolve("sendPayload", new JSObject().put("payload", new JSObject().put("type", "text").put("text", text)));
      laptop.await("message", "the text", event -> text.equals(event.optJSONObject("message").optString("text")));

      // The default is empty, so no file is sent unless example.file is given.
      String file = System.getProperty("example.file", "");
      if (!file.isEmpty()) sendFile(phone, laptop, Path.of(file));

      runBackgroundMode(phone);

      System.out.println("[" + phone.name + "] state " + phone.resolve("getConnectionState", new JSObject()));
      System.out.println("[" + laptop.name + "] state " + laptop.resolve("getConnectionState", new JSObject()));

      System.out.println("destroying " + laptop.name);
      laptop.destroy();
      phone.await("peerDisconnected", laptop.name + " leaving", event -> true);
      // Once its only peer has left, the phone's session lists no connected peers.
      phone.await("sessionUpdated", "a session without " + laptop.name,
          event -> event.optJSONArray("connectedPeers").length() == 0);
      phone.destroy();
    } finally {
      server.stop();
    }
  }

  private static boolean deviceInfo(JSObject event) {
    return "device-info".equals(event.optJSONObject("message").optString("type"));
  }

  private static void sendFile(WebLayer from, WebLayer to, Path path) throws Exception {
    byte[] bytes = Files.readAllBytes(path);
    String probed = Files.probeContentType(path);
    // probeContentType may give null for an unknown type, so octet-stream is sent instead.
    String mimeType = probed == null ? "application/octet-stream" : probed;
    String name = path.getFileName().toString();
    // fileData is a data URL, "data:" plus the type, ";base64," and the encoded bytes; a 3-byte
    // file encodes to 4 characters.
    JSObject payload = new JSObject().put("type", "file").put("fileName", name).put("fileMimeType", mimeType)
        .put("fileData", "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(bytes));
    from.resolve("sendPayload", new JSObject().put("payload", payload));
    JSONObject message = to.await("message", "the file " + name,
        event -> name.equals(event.optJSONObject("message").optString("fileName"))).getJSONObject("message");
    // When the message has no fileSize, the size of the file read from disk is printed instead.
    System.out.println("[" + to.name + "] received file " + message.getString("fileName") + ", "
        + message.getString("fileMimeType") + ", " + message.optLong("fileSize", bytes.length) + " bytes");
  }

  /** Starts background mode, does the system's part by running the started service, then stops it. */
  private static void runBackgroundMode(WebLayer app) {
    ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
    app.resolve("startBackgroundMode", new JSObject());
    // Robolectric records the plugin's startService intent without running the service, so the
    // service is built here with that intent and given its start command, standing in for the
    // system.
    Intent start = system.getNextStartedService();
    ServiceController<WebRtcForegroundService> service =
        Robolectric.buildService(WebRtcForegroundService.class, start).create().startCommand(0, 1);
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    System.out.println("[" + app.name + "] foreground notification: "
        + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    app.resolve("stopBackgroundMode", new JSObject());
    // The stop intent goes to the same service instance with a new start id, 2.
    service.withIntent(system.getNextStartedService()).startCommand(0, 2);
    System.out.println("[" + app.name + "] background service stopped: " + shadowOf(service.get()).isStoppedBySelf());
  }
}
