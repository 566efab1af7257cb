// Stand-in for Google's WebRTC for Android (org.webrtc), which runs only on a device: an ICE candidate as the signalling carries it.
package org.webrtc;

public class IceCandidate {

  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }
}
