/*
 * Calls each DibaciPush method through the bridge and checks what it changes in DibaciPushState,
 * WorkManager and the notification settings, and what answers the web layer gets. Each test gets
 * its own AppHost and launched MainActivity, and a login for Fixtures.OWNER is stored through
 * DibaciSecure before any DibaciPush call.
 */
package com.lanviren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DibaciPushPluginTest {
  private AppHost host;

  @Before public void start() throws Exception {
    host = new AppHost(Fixtures.server()).launch(new Intent(Intent.ACTION_MAIN));
    host.call("DibaciSecure", "set", new JSONObject().put("value", Fixtures.login(Fixtures.OWNER, "refresh-1")));
  }

  @After public void stop() {
    host.close();
  }

  private JSONObject push(String method, JSONObject options) throws Exception {
    return host.call("DibaciPush", method, options);
  }

  private JSONObject configure(String owner, String device) throws Exception {
    return push("configure", new JSONObject().put("owner", owner).put("deviceId", device));
  }

  private static JSONObject owner(String owner) throws Exception {
    return new JSONObject().put("owner", owner);
  }

  /**
   * Reads the message of a rejected call; a resolved answer has no error object, so this throws.
   */
  private static String error(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("message");
  }

  @Test public void configureBindsOnlyTheSignedInAccountAndSchedulesTheWorker() throws Exception {
    // Another account, or an empty device id, is refused with the same message and schedules no
    // work.
    assertEquals("账号不匹配", error(configure("bob@example.com", "device-1")));
    assertEquals("账号不匹配", error(configure(Fixtures.OWNER, "")));
    assertTrue(host.works().isEmpty());
    // A differently cased spelling of the signed-in email is accepted, and the bound owner reads
    // back as Fixtures.OWNER.
    assertTrue(configure("Ada@Example.com", "device-1").getBoolean("success"));
    assertEquals(Fixtures.OWNER, DibaciPushState.owner(host.app));
    assertEquals("device-1", DibaciPushState.device(host.app));
    assertEquals(1, host.works().size());
  }

  @Test public void statusReadsTheRealState() throws Exception {
    JSONObject status = push("status", new JSONObject()).getJSONObject("data");
    assertTrue(status.getBoolean("configured"));
    assertFalse(status.getBoolean("googleServices"));
    assertEquals("granted", status.getString("permission"));
    assertFalse(status.getBoolean("registered"));
    // Each flag is read from the live state, so undoing Firebase's start-up, turning notifications
    // off and storing a registration hash flip configured, permission and registered in turn.
    FirebaseApp.clearInstancesForTest();
    shadowOf(host.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    DibaciPushState.prefs(host.app).edit().putString("registered", "hash").commit();
    status = push("status", new JSONObject()).getJSONObject("data");
    assertFalse(status.getBoolean("configured"));
    assertEquals("denied", status.getString("permission"));
    assertTrue(status.getBoolean("registered"));
  }

  @Test public void enableOpensTheSettingsAsksForThePermissionOrSchedules() throws Exception {
    configure(Fixtures.OWNER, "device-1");
    NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
    // Notifications off and the permission denied: no prompt can show, so the settings open.
    host.app.getSharedPreferences("PluginPermStates", 0).edit()
      .putString(Manifest.permission.POST_NOTIFICATIONS, "denied").commit();
    shadowOf(notifications).setNotificationsEnabled(false);
    assertEquals("denied", push("enable", new JSONObject()).getJSONObject("data").getString("permission"));
    // The settings screen opens for this app's package, and the worker is still scheduled although
    // the permission stays denied.
    Intent settings = shadowOf(host.controller.get()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals("com.lanviren.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    assertEquals(1, host.works().size());
    // Without the permission on Android 13 and later, it asks and answers through the result.
    shadowOf(notifications).setNotificationsEnabled(true);
    // The call gets no answer yet; it stays pending until the permission result arrives.
    assertNull(push("enable", new JSONObject()));
    ShadowActivity.PermissionsRequest request = shadowOf(host.controller.get()).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
    shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Feeding the granted result back through the activity resolves the pending call and schedules
    // a second work item.
    host.controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      new int[] { PackageManager.PERMISSION_GRANTED });
    assertTrue(host.settle().stream().anyMatch(message -> message.optString("methodName").equals("enable")
      && message.optJSONObject("data").optString("permission").equals("granted")));
    assertEquals(2, host.works().size());
    // With the permission, it schedules at once.
    assertEquals("granted", push("enable", new JSONObject()).getJSONObject("data").getString("permission"));
    assertEquals(3, host.works().size());
  }

  /**
   * Builds a cursor as a JSON object with fields s, e, r and i, encoded as URL-safe base64 on one
   * line.
   */
  private static String cursor(String session, String round, long r, String i) throws Exception {
    return Base64.encodeToString(new JSONObject().put("s", session).put("e", round).put("r", r).put("i", i)
      .toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
  }

  @Test public void checkpointKeepsTheFurthestCursorOfTheBoundOwner() throws Exception {
    configure(Fixtures.OWNER, "device-1");
    String[] offered = { cursor("ide_1", "e1", 3, "b"), cursor("ide_1", "e1", 2, "z"), cursor("ide_1", "e1", 3, "a"),
      cursor("ide_1", "e1", 3, "c"), cursor("ide_1", "e1", 3, ""), cursor("ide_1", "e1", 3, "d"),
      cursor("ide_1", "e1", 4, "a"), cursor("ide_1", "e2", 1, "a"), cursor("ide_2", "e3", 9, "z") };
    // The offer that stands after each step: a higher "r" wins, then the "i" order; another "e" replaces.
    int[] stored = { 0, 0, 0, 3, 4, 4, 6, 7, 7 };
    // Traced: step 1 has a lower r and step 2 an i below b, so offer 0 stays; c wins at step 3;
    // the empty i at step 4 beats c, and then d at step 5; r 4 wins at step 6; e2 replaces at step
    // 7; and the cursor for ide_2 at step 8 leaves offer 7 in place.
    for (int step = 0; step < offered.length; step++) {
      push("checkpoint", owner(Fixtures.OWNER).put("session", "ide_1").put("cursor", offered[step]));
      assertEquals("step " + step, offered[stored[step]], DibaciPushState.db(host.app).cursor(Fixtures.OWNER, "ide_1"));
    }
    // A checkpoint for an account other than the bound one is refused with an error.
    assertEquals("本地同步进度保存失败", error(push("checkpoint", owner("bob@example.com")
      .put("session", "ide_1").put("cursor", offered[6]))));
  }

  private void savePage(int n) throws Exception {
    // The hash covers the page while page_sha256 is still empty, because canonical runs before put
    // replaces the field.
    JSONObject page = new JSONObject().put("n", n).put("page_sha256", "");
    DibaciPushState.db(host.app).save(host.app, Fixtures.OWNER, DibaciPushState.generation(host.app), "ide_1",
      page.put("page_sha256", DibaciPushState.hash(DibaciPushState.canonical(page))));
  }

  @Test public void pendingListsPagesAndOpenedHintsUntilAcknowledged() throws Exception {
    configure(Fixtures.OWNER, "device-1");
    DibaciPushState state = DibaciPushState.db(host.app);
    // Nine pages are saved, but pending returns eight, starting from n 0.
    for (int n = 0; n < 9; n++) savePage(n);
    for (String event : new String[] { "old", "new" }) {
      host.push(Fixtures.hint(event, "ide_1"));
      state.opened(Fixtures.OWNER, event);
      // The pause keeps the two opened times apart, so their order is fixed and the newer hint is
      // listed first.
      Thread.sleep(5);
    }
    JSONObject pending = push("pending", owner(Fixtures.OWNER)).getJSONObject("data");
    JSONArray pages = pending.getJSONArray("pages");
    assertEquals(8, pages.length());
    assertEquals(0, pages.getJSONObject(0).getJSONObject("page").getInt("n"));
    assertEquals("new", pending.getJSONArray("opened").getJSONObject(0).getString("event_id"));
    assertEquals(2, pending.getJSONArray("opened").length());
    // Acknowledging the event new and the first two page ids leaves seven pages, starting from n
    // 2, and one opened hint.
    push("ack", owner(Fixtures.OWNER).put("event", "new")
      .put("ids", new JSONArray().put(pages.getJSONObject(0).getLong("id")).put(pages.getJSONObject(1).getLong("id"))));
    pending = push("pending", owner(Fixtures.OWNER)).getJSONObject("data");
    assertEquals(7, pending.getJSONArray("pages").length());
    assertEquals(2, pending.getJSONArray("pages").getJSONObject(0).getJSONObject("page").getInt("n"));
    assertEquals(1, pending.getJSONArray("opened").length());
    // Another account gets an error from both pending and ack instead of data.
    assertEquals("通知数据暂不可用", error(push("pending", owner("bob@example.com"))));
    assertEquals("通知确认失败", error(push("ack", owner("bob@example.com"))));
  }

  @Test public void resetWipesTheAccountButTheTokenThenConfigureBindsAfresh() throws Exception {
    configure(Fixtures.OWNER, "device-1");
    String generation = DibaciPushState.generation(host.app);
    // Puts an FCM token in the preferences so the test can check that reset keeps it.
    DibaciPushState.prefs(host.app).edit().putString(DibaciPushState.KEY_TOKEN, "fcm-1").commit();
    host.push(Fixtures.hint("event-1", "ide_1"));
    savePage(1);
    push("checkpoint", owner(Fixtures.OWNER).put("session", "ide_1").put("cursor", cursor("ide_1", "e1", 1, "")));
    // Reset unbinds the owner and wipes the hints, pages, cursors and shown notifications, but
    // keeps the FCM token.
    push("reset", new JSONObject());
    DibaciPushState state = DibaciPushState.db(host.app);
    assertEquals("", DibaciPushState.owner(host.app));
    assertEquals("fcm-1", DibaciPushState.prefs(host.app).getString(DibaciPushState.KEY_TOKEN, ""));
    assertEquals(0, state.hints(Fixtures.OWNER, false).length());
    assertEquals(0, state.pages(Fixtures.OWNER).length());
    assertEquals("", state.cursor(Fixtures.OWNER, "ide_1"));
    assertTrue(host.notifications().isEmpty());
    // Binding the same owner and device again after a reset gives a new generation, unlike a
    // repeat bind while still bound.
    configure(Fixtures.OWNER, "device-1");
    assertEquals(Fixtures.OWNER, DibaciPushState.owner(host.app));
    assertNotEquals(generation, DibaciPushState.generation(host.app));
  }
}
