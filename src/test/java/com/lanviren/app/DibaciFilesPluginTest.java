/*
 * Saves files through the DibaciFiles plugin the way the web layer calls it, then checks the
 * folder, the names and the bytes on disk.
 */
package com.lanviren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DibaciFilesPluginTest {
  /**
   * Encodes the bytes as one-line base64 and reads the path from the resolved answer's data; a
   * rejected call has no data, so this throws.
   */
  private static File save(AppHost host, String title, String name, byte[] bytes) throws Exception {
    JSONObject answer = host.call("DibaciFiles", "save", new JSONObject().put("title", title).put("name", name)
      .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)));
    return new File(answer.getJSONObject("data").getString("path"));
  }

  @Test public void savesIntoTheProjectFolderUnderSafeNames() throws Exception {
    try (AppHost host = new AppHost(Fixtures.server()).launch(new Intent(Intent.ACTION_MAIN))) {
      File first = save(host, "Report: Q1", "a.txt", new byte[] { 1, 2, 3 });
      File second = save(host, "Report: Q1", "b.bin", new byte[] { 0, -1 });
      assertEquals(first.getParentFile(), second.getParentFile());
      // Both saves share one folder, and the colon in the title became an underscore.
      assertEquals("Report_ Q1", first.getParentFile().getName());
      assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(first.toPath()));
      assertArrayEquals(new byte[] { 0, -1 }, Files.readAllBytes(second.toPath()));
      File fallback = save(host, "", "", new byte[0]);
      // An empty title and an empty name fall back to fixed folder and file names.
      assertEquals("日常对话/文件", fallback.getParentFile().getName() + "/" + fallback.getName());
      String longName = save(host, "x", "长".repeat(100) + ".pdf", new byte[0]).getName();
      // A 100-character stem comes back cut to 72 characters plus a tilde and eight hex digits,
      // and the extension is kept.
      assertTrue(longName, longName.matches("长{72}~[0-9a-f]{8}\\.pdf"));
      assertEquals("FILE_WRITE", host.call("DibaciFiles", "save", new JSONObject().put("data", "a"))
        .getJSONObject("error").getString("code"));
    }
  }
}
