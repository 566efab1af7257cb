// Stand-in for Google's WebRTC for Android (org.webrtc), which runs only on a device: no media flows in-process, so a track only answers.
package org.webrtc;

public class MediaStreamTrack {

  public boolean setEnabled(boolean enable) {
    return true;
  }
}
