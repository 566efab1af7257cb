// Stand-in for Google's WebRTC for Android (org.webrtc), which runs only on a device: the answer to a create or set of a session description.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sessionDescription);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
