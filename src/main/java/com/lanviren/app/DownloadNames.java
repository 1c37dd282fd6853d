/*
 * Turns titles and file names into safe path segments. Input is NFC-normalised and reserved or
 * control characters are replaced. Dots and spaces are trimmed from the ends, and empty input
 * falls back to a default. Oversized names are cut at a code point boundary and tagged with a
 * short hash suffix.
 */
package com.lanviren.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;

final class DownloadNames {
  static String project(String title) {
    return segment(title, "日常对话", 180);
  }

  static String file(String name) {
    return segment(name, "文件", 230);
  }

  private static String segment(String source, String fallback, int maxBytes) {
    String name = Normalizer.normalize(source == null ? "" : source, Normalizer.Form.NFC)
      .replaceAll("[\\\\/<>:\"|?*\\p{Cntrl}]", "_")
      .replaceAll("^[. ]+|[. ]+$", "");
    if (name.isEmpty()) return fallback;
    if (name.getBytes(StandardCharsets.UTF_8).length <= maxBytes) return name;
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
      StringBuilder suffixValue = new StringBuilder();
      // The suffix holds 8 hex characters from the first 4 SHA-256 bytes, so distinct long names
      // that share a prefix stay distinct.
      for (int index = 0; index < 4; index++) suffixValue.append(String.format("%02x", digest[index] & 0xff));
      String suffix = "~" + suffixValue;
      String extension = "";
      int dot = name.lastIndexOf('.');
      // The extension is kept only when the dot is not the first character and the extension is at
      // most 24 bytes.
      if (dot > 0 && name.substring(dot).getBytes(StandardCharsets.UTF_8).length <= 24) {
        extension = name.substring(dot);
        name = name.substring(0, dot);
      }
      // For example, file() with ".pdf" gives 230 - 9 - 4 = 217 bytes for the stem. The suffix is
      // ASCII, so its length equals its byte count.
      int limit = maxBytes - suffix.length() - extension.getBytes(StandardCharsets.UTF_8).length;
      StringBuilder output = new StringBuilder();
      int bytes = 0;
      for (int index = 0; index < name.length();) {
        int codePoint = name.codePointAt(index);
        String value = new String(Character.toChars(codePoint));
        int codeBytes = value.getBytes(StandardCharsets.UTF_8).length;
        // Whole code points are appended until the next would pass the limit, so no surrogate pair
        // or UTF-8 sequence is split.
        if (bytes + codeBytes > limit) break;
        output.append(value);
        bytes += codeBytes;
        index += Character.charCount(codePoint);
      }
      return output + suffix + extension;
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }
}
