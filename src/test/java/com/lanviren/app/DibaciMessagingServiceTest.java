/*
 * Delivers FCM data messages through AppHost and checks three things: which hints
 * DibaciMessagingService stores, notifies and syncs; when the session on screen stays silent; and
 * what a notification tap does.
 */
package com.lanviren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DibaciMessagingServiceTest {
  private AppHost host;

  @Before public void start() throws Exception {
    host = new AppHost(Fixtures.server());
    // Binding the owner and device first lets receive accept hints tagged with that owner's hash.
    DibaciPushState.bind(host.app, Fixtures.OWNER, "device-1");
  }

  @After public void stop() {
    host.close();
  }

  @Test public void aNewValidHintIsStoredNotifiedOnceAndSynced() throws Exception {
    // Only the first event-1 counts: the repeat is not new, event-2 is tagged for another account
    // and event-3 has an unknown kind, so there is one notification, one stored hint and one work
    // item.
    host.push(Fixtures.hint("event-1", "ide_1"));
    host.push(Fixtures.hint("event-1", "ide_1"));
    host.push(Fixtures.hint("event-2", "ide_1").put("account_tag", DibaciPushState.hash("bob@example.com")));
    host.push(Fixtures.hint("event-3", "ide_1").put("kind", "marketing"));
    assertEquals(1, host.notifications().size());
    Notification notification = host.notifications().get(0);
    assertEquals("Dibaci", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    Intent tap = AppHost.tap(notification);
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("event-1", tap.getStringExtra(DibaciPushState.EXTRA_EVENT));
    assertEquals(DibaciPushState.hash(Fixtures.OWNER), tap.getStringExtra(DibaciPushState.EXTRA_OWNER));
    assertEquals(1, DibaciPushState.db(host.app).hints(Fixtures.OWNER, false).length());
    assertEquals(1, host.works().size());
  }

  @Test public void theSessionOnScreenGetsNoNotification() throws Exception {
    // Launching resumes MainActivity, so the service counts as foreground and compares each hint's
    // session with the one the web layer marked visible.
    host.launch(new Intent(Intent.ACTION_MAIN));
    host.call("DibaciPush", "visible", new JSONObject().put("session", "ide_1"));
    host.push(Fixtures.hint("event-1", "ide_1"));
    assertTrue(host.notifications().isEmpty());
    host.push(Fixtures.hint("event-2", "ide_2"));
    assertEquals(1, host.notifications().size());
    // Once paused, the app is no longer foreground, so the visible session gets a notification
    // again.
    host.controller.pause();
    host.push(Fixtures.hint("event-3", "ide_1"));
    assertEquals(2, host.notifications().size());
  }

  @Test public void aTapMarksTheHintOpenedAndTellsTheWebLayer() throws Exception {
    host.launch(new Intent(Intent.ACTION_MAIN));
    host.call("DibaciPush", "addListener", new JSONObject().put("eventName", "available"));
    host.push(Fixtures.hint("event-1", "ide_1"));
    Intent tap = AppHost.tap(host.notifications().get(0));
    // Drains the earlier messages so the later checks see only what the taps cause.
    host.news();
    // A tap that carries another account's hash marks nothing opened and sends nothing to the web
    // layer.
    host.controller.newIntent(new Intent(tap).putExtra(DibaciPushState.EXTRA_OWNER, DibaciPushState.hash("bob@example.com")));
    assertEquals(0, DibaciPushState.db(host.app).hints(Fixtures.OWNER, true).length());
    assertTrue(host.news().isEmpty());
    host.controller.newIntent(tap);
    assertEquals("event-1", host.call("DibaciPush", "pending", new JSONObject().put("owner", Fixtures.OWNER))
      .getJSONObject("data").getJSONArray("opened").getJSONObject(0).getString("event_id"));
    assertTrue(host.news().stream().anyMatch(message -> message.optString("methodName").equals("addListener")));
  }
}
