// Stand-in for Google's WebRTC for Android (org.webrtc), which runs only on a device: one end of an
// in-process data channel. send hands a copy of the buffer to the other end's observer, in order, on the
// stand-in's signalling thread.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

  public static class Init {
    public boolean ordered = true;
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  public enum State {
    CONNECTING, OPEN, CLOSING, CLOSED
  }

  private volatile State state = State.CONNECTING;
  private volatile Observer observer;
  private volatile DataChannel otherEnd;

  public void registerObserver(Observer observer) {
    this.observer = observer;
  }

  public State state() {
    return state;
  }

  public boolean send(Buffer buffer) {
    DataChannel target = otherEnd;
    if (state != State.OPEN || target == null) return false;
    ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
    copy.put(buffer.data.duplicate()).flip();
    Buffer delivered = new Buffer(copy, buffer.binary);
    PeerConnection.post(() -> {
      Observer targetObserver = target.observer;
      if (targetObserver != null && target.state == State.OPEN) targetObserver.onMessage(delivered);
    });
    return true;
  }

  /** Releases this end: its observer hears nothing more. */
  public void dispose() {
    observer = null;
  }

  /** Joins two ends and opens both, on the signalling thread. */
  static void connect(DataChannel one, DataChannel two) {
    one.otherEnd = two;
    two.otherEnd = one;
    PeerConnection.post(() -> {
      one.state = State.OPEN;
      two.state = State.OPEN;
      one.notifyStateChange();
      two.notifyStateChange();
    });
  }

  /** Closes this end and the other one, if any; each observer sees CLOSED once. */
  void closeBothEnds() {
    DataChannel other = otherEnd;
    PeerConnection.post(() -> {
      close();
      if (other != null) other.close();
    });
  }

  private void close() {
    if (state == State.CLOSED) return;
    state = State.CLOSED;
    notifyStateChange();
  }

  private void notifyStateChange() {
    Observer current = observer;
    if (current != null) current.onStateChange();
  }
}
