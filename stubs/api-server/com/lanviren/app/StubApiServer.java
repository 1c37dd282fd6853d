/*
 * Stand-in for the app's API backend, which can't be had here: a small server on the JDK's
 * com.sun.net.httpserver, started in-process by the tests and the example on the port of
 * DibaciCredentials.ORIGIN. It serves what it is given at start:
 *   {"accounts": {email: refresh_token},
 *    "sessions": {id: {"owner": email, "messages": [...], "state": {...}} or {..., "inactive": true}}}
 * Pages carry the digest that the app checks, over DibaciPushState.canonical; a session may also
 * carry a fixed "page_sha256", which is then served in place of the real digest.
 */
package com.lanviren.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class StubApiServer implements AutoCloseable {
  private final HttpServer server;
  private final JSONObject sessions;
  private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  /** What PUT /api/devices/push-token recorded, by account email. */
  final Map<String, JSONObject> pushTokens = new ConcurrentHashMap<>();

  StubApiServer(JSONObject data) throws Exception {
    sessions = data.optJSONObject("sessions") == null ? new JSONObject() : data.getJSONObject("sessions");
    JSONObject accounts = data.getJSONObject("accounts");
    for (int index = 0; index < accounts.length(); index++) {
      String email = accounts.names().getString(index);
      refreshTokens.put(accounts.getString(email), email);
    }
    server = HttpServer.create(new InetSocketAddress("localhost", URI.create(DibaciCredentials.ORIGIN).getPort()), 0);
    server.createContext("/api/", this::handle);
    server.start();
  }

  @Override public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    JSONObject answer = new JSONObject();
    try {
      String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
      String email = tokens.get(bearer.replaceFirst("^Bearer ", ""));
      if (route.equals("POST /api/auth/refresh")) {
        String account = refreshTokens.remove(new JSONObject(body).optString("refresh_token"));
        if (account == null) status = 401;
        else {
          String token = UUID.randomUUID().toString();
          String refresh = UUID.randomUUID().toString();
          tokens.put(token, account);
          refreshTokens.put(refresh, account);
          answer.put("email", account).put("token", token).put("refresh_token", refresh);
        }
      } else if (email == null) {
        status = 401;
      } else if (route.equals("PUT /api/devices/push-token")) {
        pushTokens.put(email, new JSONObject(body));
      } else if (route.startsWith("GET /api/native-history/")) {
        String id = route.substring("GET /api/native-history/".length());
        JSONObject session = sessions.optJSONObject(id);
        if (session == null || !email.equals(session.optString("owner"))) status = 404;
        else answer = page(id, session, exchange.getRequestURI().getQuery());
      } else {
        status = 404;
      }
    } catch (Exception error) {
      status = 400;
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  /** The last "limit" messages, the state if there is one, and the page's digest. */
  private static JSONObject page(String id, JSONObject session, String query) throws Exception {
    if (session.optBoolean("inactive")) return new JSONObject().put("inactive", true);
    JSONArray messages = session.optJSONArray("messages") == null ? new JSONArray() : session.getJSONArray("messages");
    int limit = Integer.parseInt(query.replaceAll(".*limit=(\\d+).*", "$1"));
    JSONArray last = new JSONArray();
    for (int index = Math.max(0, messages.length() - limit); index < messages.length(); index++) last.put(messages.get(index));
    JSONObject page = new JSONObject().put("session_id", id).put("messages", last)
      .put("preview", query.contains("preview=1")).put("page_sha256", "");
    if (session.has("state")) page.put("state", session.get("state"));
    return page.put("page_sha256", session.optString("page_sha256",
      DibaciPushState.hash(DibaciPushState.canonical(page))));
  }
}
