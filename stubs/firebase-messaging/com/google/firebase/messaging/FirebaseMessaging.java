/*
 * Stand-in for firebase-messaging's FirebaseMessaging, which needs Google Play services and
 * Google's push servers. getToken resolves to a registration token made once for the install and
 * then kept.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
  private final Context context;

  private FirebaseMessaging(Context context) {
    this.context = context;
  }

  public static FirebaseMessaging getInstance() {
    return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
  }

  public Task<String> getToken() {
    SharedPreferences prefs = context.getSharedPreferences("firebase-messaging-stand-in", Context.MODE_PRIVATE);
    synchronized (FirebaseMessaging.class) {
      if (!prefs.contains("token")) prefs.edit().putString("token", UUID.randomUUID().toString()).commit();
    }
    return Tasks.forResult(prefs.getString("token", ""));
  }
}
