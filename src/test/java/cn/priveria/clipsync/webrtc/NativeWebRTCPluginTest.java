/*
 * Builds one app through WebLayer with no signalling server and checks the plugin methods that
 * work without one. The first test plays the system's part for background mode: it takes each
 * intent the plugin starts, runs the service with it, and checks the foreground notification, the
 * channel and the flag reported by getConnectionState. The second checks the state of a fresh app
 * and the answers to calls made before any successful initialize.
 */
package cn.priveria.clipsync.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import cn.priveria.clipsync.R;
import cn.priveria.clipsync.WebLayer;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

/** The plugin's jobs that need no signalling server, called through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class NativeWebRTCPluginTest {

  @Test
  public void backgroundModeRunsTheForegroundServiceWithItsNotificationAndStopsIt() {
    WebLayer app = new WebLayer("phone", false);
    ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

    app.resolve("startBackgroundMode", new JSObject());
    Intent start = application.getNextStartedService();
    // Robolectric only records the intent, so the test starts the service with it.
    assertEquals(WebRtcForegroundService.ACTION_START, start.getAction());
    ServiceController<WebRtcForegroundService> service =
        Robolectric.buildService(WebRtcForegroundService.class, start).create().startCommand(0, 1);
    ShadowService shadow = shadowOf(service.get());
    Notification notification = shadow.getLastForegroundNotification();
    assertNotNull(notification);
    assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
    NotificationManager manager = service.get().getSystemService(NotificationManager.class);
    // The notification's channel must exist once the service has started, or the foreground
    // notification would have nowhere to post.
    assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    // The flag is read while the service is still in the foreground, before stop is asked for.
    assertTrue(app.resolve("getConnectionState", new JSObject()).optBoolean("isForegroundMode"));

    app.resolve("stopBackgroundMode", new JSObject());
    Intent stop = application.getNextStartedService();
    assertEquals(WebRtcForegroundService.ACTION_STOP, stop.getAction());
    // The stop intent reaches the same service instance, so the shadow above shows its result.
    service.withIntent(stop).startCommand(0, 2);
    assertTrue(shadow.isForegroundStopped());
    assertTrue(shadow.isStoppedBySelf());
    assertFalse(app.resolve("getConnectionState", new JSObject()).optBoolean("isForegroundMode"));
  }

  @Test
  public void startedAppAnswersItsStateAndRejectsWhatNeedsAServer() {
    WebLayer app = new WebLayer("phone", false);

    JSObject state = app.resolve("getConnectionState", new JSObject());
    // The default true makes a missing isConnected fail the assertion.
    assertFalse(state.optBoolean("isConnected", true));
    assertEquals(0, state.optJSONArray("connectedPeers").length());
    // With no initialize, the transfer mode is chunk.
    assertEquals("chunk", state.optString("transferMode"));

    // A blank URL is rejected; only that there is some error is checked, not its text.
    assertNotNull(app.call("initialize", new JSObject().put("signalServerUrl", " ")).error());
    // No socket exists because initialize never succeeded, so the session calls are refused.
    assertEquals("Socket not initialized", app.call("createSession", new JSObject()).error());
    assertEquals("Socket not initialized", app.call("joinSession", new JSObject().put("code", "123456")).error());
    assertEquals("Socket not initialized", app.call("restoreSession", new JSObject().put("sessionId", "s")).error());
    assertEquals("Missing payload", app.call("sendPayload", new JSObject()).error());
    JSObject text = new JSObject().put("type", "text").put("text", "hi");
    // With no peers the send resolves with ok false; the default true makes a missing ok fail.
    assertFalse(app.resolve("sendPayload", new JSObject().put("payload", text)).optBoolean("ok", true));
  }
}
