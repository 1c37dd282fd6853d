/*
 * Checks the DibaciSecure plugin through AppHost: that set, get and clear keep and drop the stored
 * value, and how refresh reports its outcomes against the stub API server. The refresh test relies
 * on the stub taking back each refresh token once used, so one login renews only once.
 */
package com.lanviren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DibaciSecurePluginTest {
  private AppHost host;

  @Before public void start() throws Exception {
    host = new AppHost(Fixtures.server()).launch(new Intent(Intent.ACTION_MAIN));
  }

  @After public void stop() {
    host.close();
  }

  /**
   * With a null value org.json drops the "value" key, so get, clear and refresh are called without
   * one.
   */
  private JSONObject call(String method, String value) throws Exception {
    return host.call("DibaciSecure", method, new JSONObject().put("value", value));
  }

  @Test public void keepsWhatIsSetUntilCleared() throws Exception {
    call("set", "{\"email\":\"ada@example.com\"}");
    assertEquals("{\"email\":\"ada@example.com\"}", call("get", null).getJSONObject("data").getString("value"));
    call("clear", null);
    assertEquals("", call("get", null).getJSONObject("data").getString("value"));
  }

  @Test public void refreshRenewsTheLoginOrTellsAnExpiredLoginFromBeingOffline() throws Exception {
    call("set", Fixtures.login(Fixtures.OWNER, "refresh-1"));
    JSONObject renewed = call("refresh", null).getJSONObject("data");
    assertEquals(Fixtures.OWNER, renewed.getString("email"));
    assertNotEquals("", renewed.getString("token"));
    // Refresh also saves the renewed login where DibaciCredentials reads it.
    assertEquals(renewed.toString(), DibaciCredentials.read(host.app));
    call("set", Fixtures.login(Fixtures.OWNER, "refresh-1"));
    // The first refresh used up refresh-1, so the stub answers 401.
    assertEquals("AUTH_REQUIRED", call("refresh", null).getJSONObject("error").getString("code"));
    call("clear", null);
    assertEquals("AUTH_REQUIRED", call("refresh", null).getJSONObject("error").getString("code"));
    call("set", renewed.toString());
    host.server.close();
    // The renewed login holds a live refresh token, so only the closed server tells this case from
    // AUTH_REQUIRED.
    assertEquals("NETWORK_UNAVAILABLE", call("refresh", null).getJSONObject("error").getString("code"));
  }
}
