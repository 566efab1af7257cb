// Stand-in for the web-view app host's PluginCall (com.getcapacitor): one call from the web layer, its
// arguments, and its answer, handed to the caller's Callback. A call kept by addListener is resolved once
// per event.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {

  /** Receives each answer: data when resolved, error when rejected. */
  public interface Callback {
    void onResult(JSObject data, String error);
  }

  private final JSObject data;
  private final Callback callback;

  public PluginCall(JSObject data, Callback callback) {
    this.data = data == null ? new JSObject() : data;
    this.callback = callback;
  }

  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public JSObject getObject(String name) {
    Object value = data.opt(name);
    if (!(value instanceof JSONObject)) return null;
    try {
      return JSObject.fromJSONObject((JSONObject) value);
    } catch (JSONException ex) {
      return null;
    }
  }

  public void resolve(JSObject result) {
    callback.onResult(result == null ? new JSObject() : result, null);
  }

  public void reject(String message) {
    callback.onResult(null, message);
  }
}
