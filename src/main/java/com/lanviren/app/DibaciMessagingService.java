package com.lanviren.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * The app's FCM service. Each new, valid hint is stored, shown as a notification unless the app is
 * already showing its session, and followed by a sync.
 */
public class DibaciMessagingService extends FirebaseMessagingService {
  static final String CHANNEL = "dibaci-push";
  /**
   * True only while MainActivity is resumed.
   */
  static volatile boolean foreground;

  static void channel(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
        CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    try {
      Map<String, String> data = message.getData();
      if (!DibaciPushState.db(this).receive(this, data)) return;
      // The session the user is looking at gets no notification.
      if (!foreground || !data.get("session_id")
          .equals(DibaciPushState.prefs(this).getString("visible_session", ""))) notify(data);
      DibaciPushWorker.enqueue(this);
      DibaciPushPlugin.available();
    } catch (Exception ignored) {
    }
  }

  private void notify(Map<String, String> data) {
    String event = data.get("event_id");
    // The tap carries the event and the owner hash that DibaciPushPlugin.capture checks.
    Intent open = new Intent(this, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra(DibaciPushState.EXTRA_EVENT, event)
      .putExtra(DibaciPushState.EXTRA_OWNER, data.get("account_tag"));
    PendingIntent tap = PendingIntent.getActivity(this, event.hashCode(), open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    channel(this);
    NotificationManagerCompat.from(this).notify(event, 0, new NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_dibaci)
      .setContentTitle(getString(R.string.app_name))
      .setContentText(line(data.get("kind")))
      .setAutoCancel(true)
      .setContentIntent(tap)
      .build());
  }

  private static String line(String kind) {
    switch (kind) {
      case "agent_file": return "收到新文件";
      case "agent_error": return "任务出错了";
      case "agent_approval": return "有操作等待确认";
      default: return "有新消息";
    }
  }

  @Override public void onNewToken(String token) {
    DibaciPushWorker.enqueue(this);
  }
}
