/*
 * Each test starts its own signalling server and two apps, drives the plugin through
 * WebLayer.resolve or call, and then waits on the events each app recorded. WebLayer.await
 * searches every event received since the app was built or last cleared, so an event that arrived
 * before the await still matches. This is why predicates pick one event by its data, and why
 * clearEvents comes first wherever an earlier event of the same name would match.
 * joinPhoneToLaptop is the shared setup for the tests that need a joined pair and returns the
 * phone's id first, then the laptop's.
 */
package cn.priveria.clipsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.priveria.clipsync.signalling.SignallingServer;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Two apps, called as the web layer calls them, against the signalling replacement on a free port. */
@RunWith(RobolectricTestRunner.class)
public class SignallingJobsTest {

  private SignallingServer server;
  private WebLayer phone;
  private WebLayer laptop;

  @Before
  public void startServerAndApps() throws Exception {
    // Port 0 leaves the choice of port to the server, so the tests always read the address from
    // url() after start.
    server = new SignallingServer(0);
    server.start();
    // With print set to false, events are only recorded, not printed.
    phone = new WebLayer("phone", false);
    laptop = new WebLayer("laptop", false);
  }

  @After
  public void stopServer() {
    // Only the server is stopped here, and tests that need the apps gone destroy them themselves.
    server.stop();
  }

  @Test
  public void initializeConnectsWithTheGivenSettings() throws Exception {
    phone.resolve("initialize", new JSObject().put("signalServerUrl", server.url()).put("deviceName", "Pixel")
        .put("deviceSystem", "Android 15").put("transferMode", "inline").put("iceTransportPolicy", "turn"));
    // The socket connects after initialize resolves, so the connected event, not the call's
    // answer, shows the connection is up.
    phone.await("connected", "the socket to connect", event -> true);

    JSObject state = phone.resolve("getConnectionState", new JSObject());
    assertTrue(state.getBoolean("isConnected"));
    assertEquals(server.url(), state.getString("signalServerUrl"));
    assertEquals("Pixel", state.getString("deviceName"));
    assertEquals("Android 15", state.getString("deviceSystem"));
    assertEquals("inline", state.getString("transferMode"));
    assertEquals("turn", state.getString("iceTransportPolicy"));
  }

  @Test
  public void createSessionTakesASixDigitPreferredCodeAndDropsAShortOne() throws Exception {
    laptop.initialize(server.url());
    // The separators are dropped, so "24-68-02" is expected to become the code 246802.
    laptop.resolve("createSession", new JSObject().put("preferredCode", "24-68-02"));
    JSObject first = laptop.await("sessionUpdated", "code 246802", event -> "246802".equals(event.optString("sessionCode")));
    assertTrue(first.getString("sessionId").length() > 0);

    // "12345" has five digits, so it is not used and the new session (forced by forceNew) gets
    // some other six-digit code.
    laptop.resolve("createSession", new JSObject().put("preferredCode", "12345").put("forceNew", true));
    // The first sessionUpdated is still recorded, so the wait matches only an event with a
    // different sessionId.
    JSObject second = laptop.await("sessionUpdated", "a new session",
        event -> !event.optString("sessionId").equals(first.optString("sessionId")));
    assertTrue(second.getString("sessionCode").matches("\\d{6}"));
    assertNotEquals("246802", second.getString("sessionCode"));
  }

  @Test
  public void joinSessionConnectsBothAppsAndRejectsBadCodes() throws Exception {
    String[] ids = joinPhoneToLaptop();
    // ids[0] is the phone and ids[1] the laptop, so each app waits for the other's id.
    phone.await("peerConnected", "the laptop", event -> ids[1].equals(event.optString("peerId")));
    laptop.await("peerConnected", "the phone", event -> ids[0].equals(event.optString("peerId")));
    phone.await("sessionUpdated", "the laptop listed", event -> lists(event, ids[1]));
    laptop.await("sessionUpdated", "the phone listed", event -> lists(event, ids[0]));

    // "000000" is well formed but names no session, so the call resolves and the failure arrives
    // later as an error event.
    phone.resolve("joinSession", new JSObject().put("code", "000000"));
    phone.await("error", "an unknown code", event -> true);
    // "12-345" has five digits once the dash is dropped, so the call itself is rejected and no
    // event is needed.
    assertEquals("Invalid session code", phone.call("joinSession", new JSObject().put("code", "12-345")).error());
  }

  @Test
  public void restoreSessionByIdAndByItselfAfterReinitialize() throws Exception {
    laptop.initialize(server.url());
    laptop.resolve("createSession", new JSObject().put("preferredCode", "975310"));
    String sessionId = laptop.await("sessionUpdated", "a session", event -> event.optString("sessionId").length() > 0)
        .getString("sessionId");
    phone.initialize(server.url());
    // Without a sessionId the call is rejected at once, before anything reaches the server.
    assertEquals("Missing sessionId", phone.call("restoreSession", new JSObject()).error());

    phone.resolve("restoreSession", new JSObject().put("sessionId", sessionId));
    phone.await("sessionUpdated", "the session", event -> "975310".equals(event.optString("sessionCode")));
    // This status event gives the peer id the phone had under its first connection.
    String oldPhoneId = laptop.await("status", "the phone connected", event -> connected(event)).getString("peerId");

    // The earlier connected status would otherwise match the next wait at once.
    laptop.clearEvents();
    phone.initialize(server.url());
    // Initializing again gives the phone a new peer id, so only a connection with a different id
    // counts.
    laptop.await("status", "the phone connected again",
        event -> connected(event) && !oldPhoneId.equals(event.optString("peerId")));
    // The phone still reports the old session after re-initializing, although it never asked to
    // restore it.
    assertEquals(sessionId, phone.resolve("getConnectionState", new JSObject()).getString("sessionId"));
  }

  @Test
  public void sendPayloadReachesOnePeerOrAll() throws Exception {
    String[] ids = joinPhoneToLaptop();
    JSObject toOne = new JSObject().put("type", "text").put("text", "to laptop");
    // With targetPeerId the text goes to the laptop alone, and ok reports that it was sent.
    JSObject sent = phone.resolve("sendPayload", new JSObject().put("payload", toOne).put("targetPeerId", ids[1]));
    assertTrue(sent.getBoolean("ok"));
    laptop.await("message", "the text from the phone", event -> ids[0].equals(event.optString("fromPeerId"))
        && "to laptop".equals(event.optJSONObject("message").optString("text")));

    // With no target the payload goes to every peer, which here is only the phone.
    laptop.resolve("sendPayload", new JSObject().put("payload", new JSObject().put("type", "text").put("text", "to all")));
    phone.await("message", "the text to all", event -> "to all".equals(event.optJSONObject("message").optString("text")));
  }

  @Test
  public void aDestroyedAppIsSeenLeaving() throws Exception {
    String[] ids = joinPhoneToLaptop();
    // The phone's sessionUpdated events from before the join also lack the laptop, so they are
    // cleared first to keep the final wait from matching one of them.
    phone.clearEvents();
    // Destroying the activity ends the laptop's plugin, which the server reports to the phone as a
    // departure.
    laptop.destroy();
    phone.await("peerDisconnected", "the laptop", event -> ids[1].equals(event.optString("peerId")));
    phone.await("status", "the laptop disconnected",
        event -> ids[1].equals(event.optString("peerId")) && "disconnected".equals(event.optString("status")));
    phone.await("sessionUpdated", "the laptop gone", event -> !lists(event, ids[1]));
  }

  /** Joins the phone to the laptop's session and waits until each has the other's device-info; returns their ids. */
  private String[] joinPhoneToLaptop() throws Exception {
    laptop.initialize(server.url());
    phone.initialize(server.url());
    laptop.resolve("createSession", new JSObject().put("preferredCode", "135790"));
    laptop.await("sessionUpdated", "code 135790", event -> "135790".equals(event.optString("sessionCode")));
    // The spaces and dash are dropped, so this joins session 135790.
    phone.resolve("joinSession", new JSObject().put("code", "135 - 790"));
    // The first connected status on each side names the other app, which is how the ids are
    // learned.
    String laptopId = phone.await("status", "the laptop connected", event -> connected(event)).getString("peerId");
    String phoneId = laptop.await("status", "the phone connected", event -> connected(event)).getString("peerId");
    // Waiting for both device-info messages means messages already flow both ways before any test
    // sends its own payloads.
    phone.await("message", "the laptop's device-info", event -> deviceInfoFrom(event, "laptop"));
    laptop.await("message", "the phone's device-info", event -> deviceInfoFrom(event, "phone"));
    return new String[] {phoneId, laptopId};
  }

  private static boolean connected(JSObject event) {
    return "connected".equals(event.optString("status"));
  }

  private static boolean deviceInfoFrom(JSObject event, String deviceName) {
    JSObject message = (JSObject) event.opt("message");
    return "device-info".equals(message.optString("type")) && deviceName.equals(message.optString("deviceName"));
  }

  private static boolean lists(JSObject event, String peerId) {
    // Each entry of connectedPeers is compared as a string with the given id.
    JSONArray peers = event.optJSONArray("connectedPeers");
    for (int i = 0; i < peers.length(); i++) {
      if (peerId.equals(peers.optString(i))) return true;
    }
    return false;
  }
}
