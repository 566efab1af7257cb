package cn.priveria.clipsync;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import cn.priveria.clipsync.webrtc.NativeWebRTCPlugin;

/** The app's start: registers the native plugins with the host's bridge before it is created. */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(NativeWebRTCPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
