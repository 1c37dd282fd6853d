/*
 * Stand-in for firebase-messaging's RemoteMessage: the data payload of one FCM message.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Map<String, String> data = new HashMap<>();

  RemoteMessage(Bundle extras) {
    if (extras != null)
      for (String key : extras.keySet())
        if (extras.get(key) instanceof String) data.put(key, extras.getString(key));
  }

  public Map<String, String> getData() {
    return data;
  }
}
