/*
 * Keeps the process in the foreground, with an ongoing notification, while the plugin's background
 * mode is on. Any start command other than ACTION_STOP posts the notification and asks the system
 * to restart the service with START_STICKY. ACTION_STOP removes the notification and stops the
 * service.
 */
package cn.priveria.clipsync.webrtc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import cn.priveria.clipsync.R;

public class WebRtcForegroundService extends Service {

  public static final String ACTION_START = "cn.priveria.clipsync.action.WEBRTC_START";
  public static final String ACTION_STOP = "cn.priveria.clipsync.action.WEBRTC_STOP";
  private static final String CHANNEL_ID = "clipsync_webrtc_channel";
  private static final int NOTIFICATION_ID = 42001;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // After a sticky restart the system may deliver a null intent, which counts as a start.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_STOP.equals(action)) {
      // Passing true removes the notification as well as leaving foreground state.
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }

    ensureChannel();
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("ClipSync 连接中")
      .setContentText("正在保持后台 WebRTC 连接")
      .setSmallIcon(R.mipmap.ic_launcher)
      .setOngoing(true)
      .build();

    // The plugin starts this service with startForegroundService, so this call has to follow on
    // every start path.
    startForeground(NOTIFICATION_ID, notification);
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; the service is controlled only through start intents.
    return null;
  }

  private void ensureChannel() {
    // Notification channels exist only from API 26; older versions post without one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm == null) return;
    NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
    // Returns early if the channel already exists, so the channel is created only once.
    if (existing != null) return;

    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "ClipSync 后台连接",
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("保持 ClipSync 原生连接与重连能力");
    nm.createNotificationChannel(channel);
  }
}
