package com.lanviren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DibaciPushStateTest {
  @Test public void canonicalSortsKeysAndNormalizesNumbersAndEscapes() throws Exception {
    JSONObject value = new JSONObject("{\"b\":[1.50,100,1E21,1E-7,0.000,-0.0,true,null],"
      + "\"a\":\"\\\"\\\\\\b\\f\\n\\r\\t\\u0001<>&\\u2028\\u2029é\"}");
    assertEquals("{\"a\":\"\\\"\\\\\\b\\f\\n\\r\\t\\u0001\\u003c\\u003e\\u0026\\u2028\\u2029é\","
      + "\"b\":[1.5,100,1e+21,1e-7,0,0,true,null]}", DibaciPushState.canonical(value));
  }

  private static Map<String, String> hint(String event, String session, String kind, String seq, String owner)
      throws Exception {
    Map<String, String> data = new HashMap<>();
    data.put("event_id", event);
    data.put("session_id", session);
    data.put("kind", kind);
    if (seq != null) data.put("account_seq", seq);
    data.put("account_tag", DibaciPushState.hash(owner));
    return data;
  }

  @Test public void receiveTakesOnlyValidHintsOfTheBoundOwnerOnce() throws Exception {
    try (AppHost host = new AppHost(Fixtures.server())) {
      DibaciPushState state = DibaciPushState.db(host.app);
      String owner = Fixtures.OWNER;
      assertEquals(false, state.receive(host.app, hint("e0", "s", "agent_message", "1", owner)));
      DibaciPushState.bind(host.app, owner, "device-1");
      Object[][] cases = {
        { true, hint("e".repeat(1024), "s".repeat(512), "agent_approval", "1", owner) },
        { false, hint("e".repeat(1024), "s", "agent_message", "2", owner) },
        { false, hint("e1", "s", "agent_file", "1", "bob@example.com") },
        { false, hint("", "s", "agent_file", "1", owner) },
        { false, hint("e".repeat(1025), "s", "agent_file", "1", owner) },
        { false, hint("e1", "", "agent_file", "1", owner) },
        { false, hint("e1", "s".repeat(513), "agent_file", "1", owner) },
        { false, hint("e1", "s", "agent_note", "1", owner) },
        { false, hint("e1", "s", "agent_error", "0", owner) },
        { false, hint("e1", "s", "agent_error", "x", owner) },
        { false, hint("e1", "s", "agent_error", null, owner) },
        { true, hint("e1", "s", "agent_error", "7", owner) },
      };
      for (int index = 0; index < cases.length; index++)
        assertEquals("case " + index, cases[index][0], state.receive(host.app, (Map<String, String>) cases[index][1]));
    }
  }

  @Test public void bindKeepsTheGenerationOnlyForTheSameOwnerAndDevice() throws Exception {
    try (AppHost host = new AppHost(Fixtures.server())) {
      DibaciPushState.bind(host.app, Fixtures.OWNER, "device-1");
      String first = DibaciPushState.generation(host.app);
      DibaciPushState.bind(host.app, Fixtures.OWNER, "device-1");
      assertEquals(first, DibaciPushState.generation(host.app));
      DibaciPushState.bind(host.app, Fixtures.OWNER, "device-2");
      String second = DibaciPushState.generation(host.app);
      assertNotEquals(first, second);
      DibaciPushState.bind(host.app, "bob@example.com", "device-2");
      assertNotEquals(second, DibaciPushState.generation(host.app));
    }
  }
}
