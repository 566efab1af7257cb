// Stand-in for the web-view app host's Plugin base class (com.getcapacitor): its context, the web layer's
// event listeners, and the destroy hook.
package com.getcapacitor;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {

  private Bridge bridge;
  private final Map<String, List<PluginCall>> eventListeners = new ConcurrentHashMap<>();

  void setBridge(Bridge bridge) {
    this.bridge = bridge;
  }

  public Context getContext() {
    return bridge.getContext();
  }

  /** Keeps the call and resolves it with every later event of the name in "eventName". */
  @PluginMethod
  public void addListener(PluginCall call) {
    String eventName = call.getString("eventName", "");
    eventListeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(call);
  }

  protected void notifyListeners(String eventName, JSObject data) {
    List<PluginCall> calls = eventListeners.get(eventName);
    if (calls == null) return;
    for (PluginCall call : calls) call.resolve(data);
  }

  protected void handleOnDestroy() {
  }
}
