/*
 * Builds the data the tests and the stub API server share: the OWNER account, its sessions, stored
 * logins and FCM hints.
 */
package com.lanviren.app;

import org.json.JSONObject;

/** The account, sessions and hints that the tests share. */
final class Fixtures {
  static final String OWNER = "ada@example.com";

  /**
   * Accounts map email to refresh token; ide_gone is served as inactive, and ide_bad with the
   * fixed digest 0000, which fails the app's check.
   */
  static JSONObject server() throws Exception {
    return new JSONObject()
      .put("accounts", new JSONObject().put(OWNER, "refresh-1").put("bob@example.com", "refresh-2"))
      .put("sessions", new JSONObject()
        .put("ide_1", new JSONObject().put("owner", OWNER).put("state", new JSONObject().put("status", "done"))
          .put("messages", new org.json.JSONArray().put(new JSONObject().put("text", "<a&b> 1.50").put("n", 1.50))))
        .put("ide_gone", new JSONObject().put("owner", OWNER).put("inactive", true))
        .put("ide_bad", new JSONObject().put("owner", OWNER).put("state", new JSONObject())
          .put("page_sha256", "0000")));
  }

  static String login(String email, String refresh) throws Exception {
    // The access token is empty, so only the refresh token can sign in.
    return new JSONObject().put("email", email).put("token", "").put("refresh_token", refresh).toString();
  }

  static JSONObject hint(String event, String session) throws Exception {
    return new JSONObject().put("event_id", event).put("session_id", session).put("kind", "agent_message")
      .put("account_seq", "3").put("account_tag", DibaciPushState.hash(OWNER));
  }
}
