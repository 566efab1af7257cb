package cn.priveria.clipsync;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the web layer's part for one app in the tests and the example: builds its MainActivity, calls the
 * plugin through the bridge, and records every event it gets through addListener.
 */
public class WebLayer {

  public static final long TIMEOUT_MILLIS = 20_000;
  static final String[] EVENTS = {
    "connected", "disconnected", "error", "sessionUpdated", "peerConnected", "peerDisconnected", "status", "message"
  };

  /** One answer to a call: data when resolved, error when rejected. */
  public record Answer(JSObject data, String error) {
  }

  private record Event(String name, JSObject data) {
  }

  public final String name;
  private final boolean print;
  private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  private final List<Event> events = new ArrayList<>();

  public WebLayer(String name, boolean print) {
    this.name = name;
    this.print = print;
    for (String event : EVENTS) {
      JSObject data = new JSObject().put("eventName", event);
      controller.get().getBridge().callPluginMethod("NativeWebRTC", "addListener",
          new PluginCall(data, (result, error) -> record(event, result)));
    }
  }

  public Answer call(String method, JSObject data) {
    Answer[] answer = new Answer[1];
    controller.get().getBridge().callPluginMethod("NativeWebRTC", method,
        new PluginCall(data, (result, error) -> answer[0] = new Answer(result, error)));
    return answer[0];
  }

  public JSObject resolve(String method, JSObject data) {
    Answer answer = call(method, data);
    if (answer.error() != null) throw new AssertionError(name + ": " + method + " rejected: " + answer.error());
    return answer.data();
  }

  public JSObject initialize(String url) {
    return resolve("initialize", new JSObject().put("signalServerUrl", url).put("deviceName", name)
        .put("deviceSystem", "android"));
  }

  /** Waits for an event of that name whose data passes the check, among all that came so far. */
  public synchronized JSObject await(String event, String what, Predicate<JSObject> check) throws InterruptedException {
    long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
    while (true) {
      for (Event seen : events) {
        if (seen.name.equals(event) && check.test(seen.data)) return seen.data;
      }
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) throw new AssertionError(name + ": timed out waiting for " + event + " (" + what + ")");
      wait(left);
    }
  }

  public synchronized void clearEvents() {
    events.clear();
  }

  public void destroy() {
    controller.pause().stop().destroy();
  }

  private synchronized void record(String event, JSObject data) {
    // A data URL is shown as a placeholder: printing a file's data would flood the output.
    if (print) {
      System.out.println("[" + name + "] " + event + " "
          + String.valueOf(data).replaceAll("\"data:[^\"]*\"", "\"<data URL>\""));
    }
    events.add(new Event(event, data));
    notifyAll();
  }
}
