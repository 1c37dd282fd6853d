/*
 * Gives the web layer one Capacitor method that decodes base64 content and writes it into the
 * app's own external Downloads directory, inside a folder named after the project title, then
 * answers with the written file's absolute path.
 */
package com.lanviren.app;

import android.os.Environment;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

@CapacitorPlugin(name = "DibaciFiles")
public class DibaciFilesPlugin extends Plugin {
  /**
   * Writes the base64 data to Downloads/project/file, with both names made safe by DownloadNames,
   * replacing a file of the same name.
   */
  @PluginMethod public void save(PluginCall call) {
    try {
      File folder = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
        DownloadNames.project(call.getString("title")));
      // The result of mkdirs is ignored: if the folder can't be made, opening the stream below
      // throws and the call is rejected.
      folder.mkdirs();
      File file = new File(folder, DownloadNames.file(call.getString("name")));
      try (FileOutputStream out = new FileOutputStream(file)) {
        out.write(Base64.decode(call.getString("data", ""), Base64.DEFAULT));
      }
      JSObject response = new JSObject();
      response.put("path", file.getAbsolutePath());
      call.resolve(response);
    } catch (Exception error) {
      // Any failure while naming, decoding or writing gives this same rejection with code
      // FILE_WRITE, and the cause is dropped.
      call.reject("无法保存文件", "FILE_WRITE");
    }
  }
}
