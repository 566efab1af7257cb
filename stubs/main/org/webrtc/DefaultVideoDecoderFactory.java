// Stand-in for Google's WebRTC for Android (org.webrtc), which runs only on a device: no video is decoded in-process.
package org.webrtc;

public class DefaultVideoDecoderFactory {

  public DefaultVideoDecoderFactory(Object eglContext) {
  }
}
