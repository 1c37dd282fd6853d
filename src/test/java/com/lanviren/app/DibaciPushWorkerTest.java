/*
 * Drives the push worker end to end through AppHost against the stub API server. Each test pushes
 * FCM hints and runs WorkManager. It then checks the push token the server recorded, the pages
 * DibaciPush reports as pending and the hints DibaciPushState still lists. Setup signs OWNER in
 * and binds push to device-1; three of the tests then break that binding: with a bad digest,
 * another saved account or a rebind mid-run.
 */
package com.lanviren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DibaciPushWorkerTest {
  private AppHost host;

  @Before public void start() throws Exception {
    host = new AppHost(Fixtures.server()).launch(new Intent(Intent.ACTION_MAIN));
    // The login has an empty access token and refresh-1, which the stub server accepts once for
    // OWNER.
    host.call("DibaciSecure", "set", new JSONObject().put("value", Fixtures.login(Fixtures.OWNER, "refresh-1")));
    host.call("DibaciPush", "configure", new JSONObject().put("owner", Fixtures.OWNER).put("deviceId", "device-1"));
  }

  @After public void stop() {
    host.close();
  }

  private JSONObject pending() throws Exception {
    return host.call("DibaciPush", "pending", new JSONObject().put("owner", Fixtures.OWNER)).getJSONObject("data");
  }

  @Test public void registersTheTokenQueuesVerifiedPagesAndMarksEveryHintFetched() throws Exception {
    // Only ide_1 has a page on the stub server: web_2 is unknown and answers 404, and ide_gone
    // answers inactive, yet every run must still succeed.
    for (String session : new String[] { "ide_1", "web_2", "ide_gone" }) host.push(Fixtures.hint("event-" + session, session));
    for (WorkInfo work : host.runWork()) assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
    JSONObject registered = host.server.pushTokens.get(Fixtures.OWNER);
    assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), registered.getString("token"));
    assertEquals("device-1", registered.getString("device_id"));
    JSONArray pages = pending().getJSONArray("pages");
    assertEquals(1, pages.length());
    assertEquals("ide_1", pages.getJSONObject(0).getString("session"));
    // The stub sets preview to true only when the request query contains preview=1.
    assertTrue(pages.getJSONObject(0).getBoolean("preview"));
    assertEquals("done", pages.getJSONObject(0).getJSONObject("page").getJSONObject("state").getString("status"));
    // Reading the owner's hints with false comes back empty once all three pushed hints were
    // handled.
    assertEquals(0, DibaciPushState.db(host.app).hints(Fixtures.OWNER, false).length());
  }

  @Test public void aPageWhoseDigestFailsIsNotQueuedAndTheRunRetries() throws Exception {
    host.push(Fixtures.hint("event-1", "ide_bad"));
    // The stub serves the fixed digest 0000 for ide_bad, so the check fails and the work is
    // ENQUEUED again after one attempt.
    assertTrue(host.runWork().stream().anyMatch(work -> work.getState() == WorkInfo.State.ENQUEUED
      && work.getRunAttemptCount() == 1));
    assertEquals(0, pending().getJSONArray("pages").length());
    assertEquals(1, DibaciPushState.db(host.app).hints(Fixtures.OWNER, false).length());
  }

  @Test public void anotherSignedInAccountDropsTheRun() throws Exception {
    host.push(Fixtures.hint("event-1", "ide_1"));
    // The saved login is now bob's, while the hint's tag and the push binding are OWNER's.
    DibaciCredentials.save(host.app, Fixtures.login("bob@example.com", "refresh-2"));
    host.runWork();
    assertTrue(host.server.pushTokens.isEmpty());
    assertEquals(0, pending().getJSONArray("pages").length());
    assertEquals(1, DibaciPushState.db(host.app).hints(Fixtures.OWNER, false).length());
  }

  /** Whether some thread, in the given state if one is given, is inside a method of that name. */
  private static boolean inThread(String method, Thread.State state) {
    return Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> (state == null || thread.getKey().getState() == state)
      && Arrays.stream(thread.getValue()).anyMatch(call -> call.getMethodName().equals(method)));
  }

  @Test public void aRebindDuringTheRunDropsItsWork() throws Exception {
    host.push(Fixtures.hint("event-1", "ide_1"));
    // The run waits for the credentials lock in session(); the rebind happens while it waits.
    synchronized (DibaciCredentials.LOCK) {
      host.meetConstraints();
      // There is no set number of looper passes before the run reaches session, so idle and check
      // again until a thread is BLOCKED there.
      do shadowOf(Looper.getMainLooper()).idle();
      while (!inThread("session", Thread.State.BLOCKED));
      DibaciPushState.bind(host.app, Fixtures.OWNER, "device-2");
    }
    while (inThread("doWork", null)) Thread.sleep(10);
    assertTrue(host.server.pushTokens.isEmpty());
    assertEquals("", DibaciPushState.prefs(host.app).getString("registered", ""));
  }
}
