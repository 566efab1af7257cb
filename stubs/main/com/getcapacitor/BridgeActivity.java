// Stand-in for the web-view app host's BridgeActivity (com.getcapacitor): an Activity that owns the Bridge and
// the plugins registered before onCreate. It shows no web view.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

  protected Bridge bridge;
  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

  public void registerPlugin(Class<? extends Plugin> plugin) {
    initialPlugins.add(plugin);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this, initialPlugins);
  }

  public Bridge getBridge() {
    return bridge;
  }

  @Override
  protected void onDestroy() {
    bridge.onDestroy();
    super.onDestroy();
  }
}
