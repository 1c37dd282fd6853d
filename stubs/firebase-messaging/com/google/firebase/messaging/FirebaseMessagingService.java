/*
 * Stand-in for firebase-messaging's FirebaseMessagingService: a Service that hands the extras of an
 * incoming com.google.firebase.MESSAGING_EVENT intent to onMessageReceived, as FCM does.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction()))
      onMessageReceived(new RemoteMessage(intent.getExtras()));
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  public void onMessageReceived(RemoteMessage message) {
  }

  public void onNewToken(String token) {
  }
}
