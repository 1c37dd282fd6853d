package com.lanviren.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Keeps the login that the web layer hands over (JSON with "email", "token" and "refresh_token")
 * in an app-private preferences file, and talks to the API server with it.
 */
final class DibaciCredentials {
  /**
   * The API origin. It points at the stub server that the tests and the example start on this
   * machine (stubs/api-server).
   */
  static final String ORIGIN = "http://localhost:18080";
  static final Object LOCK = new Object();
  private static final String REFRESH = "/api/auth/refresh";

  static final class AuthFailure extends Exception {
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("dibaci-secure", Context.MODE_PRIVATE);
  }

  static String read(Context context) {
    return prefs(context).getString("login", "");
  }

  static void save(Context context, String value) {
    prefs(context).edit().putString("login", value).commit();
  }

  static void clear(Context context) {
    prefs(context).edit().clear().commit();
  }

  /**
   * Renews the saved login with its refresh_token, merges the answer into it and saves it. No saved
   * login, or a refresh the server refuses, throws AuthFailure.
   */
  static JSONObject session(Context context) throws Exception {
    synchronized (LOCK) {
      String saved = read(context);
      if (saved.isEmpty()) throw new AuthFailure();
      JSONObject login = new JSONObject(saved);
      JSONObject renewed = http(REFRESH, "POST",
        new JSONObject().put("refresh_token", login.optString("refresh_token")), null, null);
      for (Iterator<String> keys = renewed.keys(); keys.hasNext();) {
        String key = keys.next();
        login.put(key, renewed.get(key));
      }
      save(context, login.toString());
      return login;
    }
  }

  /**
   * Sends one JSON request and returns the answer as a JSONObject, {} for an empty body. 401, and
   * 403 from the refresh, throw AuthFailure; any other status that isn't 2xx throws.
   */
  static JSONObject http(String path, String method, JSONObject body, String token, String deviceId)
      throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
    try {
      connection.setRequestMethod(method);
      if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
      if (deviceId != null) connection.setRequestProperty("X-Device-Id", deviceId);
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      if (status == 401 || status == 403 && path.equals(REFRESH)) throw new AuthFailure();
      if (status / 100 != 2) throw new Exception("HTTP " + status);
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1;) text.write(buffer, 0, count);
      }
      String answer = text.toString("UTF-8").trim();
      return answer.isEmpty() ? new JSONObject() : new JSONObject(answer);
    } finally {
      connection.disconnect();
    }
  }
}
