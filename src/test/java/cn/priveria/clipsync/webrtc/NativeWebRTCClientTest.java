/*
 * Two clients are joined with no server: each Side forwards its client's outgoing signals directly
 * to the other client's handleSignal, giving its own id as the sender. Connection changes and
 * errors become strings in one queue and messages go into another, and the test thread polls both
 * with a 20-second limit. The single test follows one offer through connecting, the device-info
 * exchange, a text, a 100,000-byte file and a close seen by both sides.
 */
package cn.priveria.clipsync.webrtc;

import static org.junit.Assert.assertEquals;

import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Two clients whose outgoing signals are handed straight to each other's handleSignal. */
@RunWith(RobolectricTestRunner.class)
public class NativeWebRTCClientTest {

  /** Records what a client reports, one line each, and relays its signals to the other client. */
  private static class Side implements NativeWebRTCClient.Listener {
    final String id;
    final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
    NativeWebRTCClient client;
    Side other;

    Side(String id) {
      this.id = id;
      client = new NativeWebRTCClient(RuntimeEnvironment.getApplication(), this, "webrtc", "device " + id, "android");
    }

    @Override public void onSignalOut(String peerId, JSONObject payload) {
      // The receiver must see the sender as its peer, so this side's id is passed, not the peerId
      // the client named.
      other.client.handleSignal(id, payload.optString("type"), payload.optJSONObject("sdp"), payload.optJSONObject("candidate"));
    }
    @Override public void onMessage(String peerId, JSONObject payload) {
      messages.add(payload);
    }
    @Override public void onPeerConnected(String peerId) {
      reports.add("connected " + peerId);
    }
    @Override public void onPeerDisconnected(String peerId) {
      reports.add("disconnected " + peerId);
    }
    /**
     * Status changes are ignored; only connects, disconnects and errors are queued.
     */
    @Override public void onPeerStatus(String peerId, String status) {
    }
    @Override public void onError(String message) {
      reports.add("error " + message);
    }

    /** Skips other reports until this one comes; a client may report one state more than once. */
    void expect(String report) throws InterruptedException {
      String next;
      do {
        // poll gives null after 20 seconds, which ends the loop and makes the assertion below fail
        // with null.
        next = reports.poll(20, TimeUnit.SECONDS);
      } while (next != null && !next.equals(report));
      assertEquals(report, next);
    }

    JSONObject nextMessage() throws InterruptedException {
      return messages.poll(20, TimeUnit.SECONDS);
    }
  }

  @Test
  public void peersConnectExchangeTextAndALargeFileAndSeeAClose() throws Exception {
    Side a = new Side("a");
    Side b = new Side("b");
    // Both links must be set before createOffer, since each signal is forwarded through other.
    a.other = b;
    b.other = a;

    // Only a makes an offer; b answers through the relayed signals.
    a.client.createOffer("b");
    a.expect("connected b");
    b.expect("connected a");
    // The first message each side gets is the other's device-info, so a sees b's device name.
    assertEquals("device b", a.nextMessage().getString("deviceName"));
    assertEquals("device-info", b.nextMessage().getString("type"));

    a.client.sendPayload(new JSONObject().put("type", "text").put("text", "hello"), "b");
    assertEquals("hello", b.nextMessage().getString("text"));

    byte[] bytes = new byte[100_000];
    // Seed 7 makes the random bytes the same on every run.
    new Random(7).nextBytes(bytes);
    // NO_WRAP keeps the encoding on one line; 100,000 bytes give 33,334 four-character groups,
    // 133,336 characters.
    String dataUrl = "data:application/pdf;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
    JSONObject file = new JSONObject().put("type", "file").put("fileData", dataUrl).put("fileName", "report.pdf");
    // An empty target sends to all peers, which here is only b.
    assertEquals(true, a.client.sendPayload(file, ""));
    JSONObject received = b.nextMessage();
    assertEquals(dataUrl, received.getString("fileData"));
    assertEquals("report.pdf", received.getString("fileName"));
    // No fileMimeType was sent, so the type is expected to come from the data URL's header.
    assertEquals("application/pdf", received.getString("fileMimeType"));
    // fileSize is expected to be the 100,000 decoded bytes, not the length of the base64 text.
    assertEquals(bytes.length, received.getLong("fileSize"));

    // Only a closes, yet both sides must report the disconnect.
    a.client.closePeer("b");
    a.expect("disconnected b");
    b.expect("disconnected a");
  }
}
