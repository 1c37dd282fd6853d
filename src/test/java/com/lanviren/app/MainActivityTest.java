/*
 * Starts MainActivity from the tap intent of a posted hint notification. It checks that the three
 * plugins are on the bridge and that the tapped hint is recorded.
 */
package com.lanviren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startsWithThePluginsAndRecordsTheTapThatLaunchedIt() throws Exception {
    try (AppHost host = new AppHost(Fixtures.server())) {
      // The binding and push happen before launch, while no activity is running.
      DibaciPushState.bind(host.app, Fixtures.OWNER, "device-1");
      host.push(Fixtures.hint("event-1", "ide_1"));
      Intent tap = AppHost.tap(host.notifications().get(0));
      host.launch(tap);
      for (String plugin : new String[] { "DibaciSecure", "DibaciFiles", "DibaciPush" })
        assertNotNull(plugin, host.bridge.getPlugin(plugin));
      // Reading hints with true finds event-1, the hint whose notification was tapped.
      assertEquals("event-1", DibaciPushState.db(host.app).hints(Fixtures.OWNER, true)
        .getJSONObject(0).getString("event_id"));
    }
  }
}
