// Stand-in for Google's WebRTC for Android (org.webrtc), which runs only on a device: nothing in-process needs its contents.
package org.webrtc;

public class AudioSource {
}
