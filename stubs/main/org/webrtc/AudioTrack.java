// Stand-in for Google's WebRTC for Android (org.webrtc), which runs only on a device: a track that carries no media.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
}
