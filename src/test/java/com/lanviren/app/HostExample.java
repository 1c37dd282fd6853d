package com.lanviren.app;

import android.app.Notification;
import android.content.Intent;

import androidx.work.WorkInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test (the plain test command skips it):
 *   mvn test -Dtest=HostExample -Devents=src/test/resources/host-events.jsonl
 * It starts the app through AppHost with the stub server holding Fixtures' accounts and sessions,
 * then replays the host events, one JSON object a line, and prints what comes back for each.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
  @Test public void run() throws Exception {
    try (AppHost host = new AppHost(Fixtures.server())) {
      host.launch(new Intent(Intent.ACTION_MAIN));
      int shown = 0;
      for (String line : Files.readAllLines(Paths.get(System.getProperty("events")))) {
        if (line.isBlank()) continue;
        System.out.println("> " + line);
        JSONObject event = new JSONObject(line);
        if (event.has("call")) {
          String[] name = event.getString("call").split("\\.");
          host.call(name[0], name[1], event.optJSONObject("options") == null ? new JSONObject() : event.getJSONObject("options"));
        } else if (event.has("push")) {
          host.push(event.getJSONObject("push"));
        } else if (event.has("tap")) {
          host.controller.newIntent(AppHost.withExtras(new Intent(host.app, MainActivity.class), event.getJSONObject("tap")));
        } else if (event.has("work")) {
          for (WorkInfo work : host.runWork())
            System.out.println("  work " + work.getId() + " " + work.getState() + ", attempts " + work.getRunAttemptCount());
        } else if (event.has("pause")) {
          host.controller.pause();
        } else if (event.has("resume")) {
          host.controller.resume();
        }
        for (JSONObject message : host.news()) System.out.println("  bridge window.Capacitor.fromNative(" + message + ")");
        List<Notification> notifications = host.notifications();
        for (Notification posted : notifications.subList(shown, notifications.size()))
          System.out.println("  notification " + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
            + posted.extras.getCharSequence(Notification.EXTRA_TEXT) + ", tap " + AppHost.tap(posted).getExtras());
        shown = notifications.size();
      }
    }
  }
}
