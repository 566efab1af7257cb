// Stand-in for Google's WebRTC for Android (org.webrtc), which runs only on a device: no video is encoded in-process.
package org.webrtc;

public class DefaultVideoEncoderFactory {

  public DefaultVideoEncoderFactory(Object eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
  }
}
