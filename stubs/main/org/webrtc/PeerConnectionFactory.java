// Stand-in for Google's WebRTC for Android (org.webrtc), which runs only on a device: creates the in-process
// peer connections and media objects. There is no native library to load.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {

  private volatile boolean disposed;

  public static class InitializationOptions {

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {

      public Builder setEnableInternalTracer(boolean enableInternalTracer) {
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {

    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory videoEncoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }

  /**
   * The options are ignored and nothing is loaded; the library loads its native code here.
   */
  public static void initialize(InitializationOptions options) {
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * These sources and tracks capture and carry nothing, unlike the library's.
   */
  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack();
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack();
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
                                             PeerConnection.Observer observer) {
    if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    return new PeerConnection(configuration, observer);
  }

  /** Like the library's: the factory makes no connection after this. */
  public void dispose() {
    disposed = true;
  }
}
